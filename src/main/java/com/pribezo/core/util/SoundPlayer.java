package com.pribezo.core.util;

import java.awt.Component;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

/**
  *SoundPlayer.java
  *
  *<br>Description: Short sound clips, loaded once from the classpath and played by file name.
  *<br>Missing sounds and a missing sound device are ignored.
  *<br>
  */


public class SoundPlayer {
	
	private static final Map<String, Clip> clips = new ConcurrentHashMap<String, Clip>();
	
	private SoundPlayer(){}
	
	/**
	 * Loads the clip /dir/file from the classpath, to be played later by its file name.
	 * A failure prints one line and is otherwise ignored.
	 * @param component the component that uses the sound (not needed for loading)
	 * @param dir the resource folder, e.g. "audio"
	 * @param file the file name, e.g. "zoom.wav"
	 */
	public static void init(Component component, String dir, String file){
		String path = "/" + dir + "/" + file;
		try {
			URL url = SoundPlayer.class.getResource(path);
			if (url == null){
				System.out.println("Sound not found: " + path);
				return;
			}
			try (AudioInputStream in = AudioSystem.getAudioInputStream(url)) {
				Clip clip = AudioSystem.getClip();
				clip.open(in);
				clips.put(file, clip);
			}
		} catch (Exception | LinkageError e){
			System.out.println("Sound not loaded: " + path + " (" + e + ")");
		}
	}
	
	/**
	 * Plays a clip loaded by init from its start; does nothing when it is not loaded
	 * @param file the file name given to init
	 */
	public static void playShortClip(String file){
		Clip clip = (file == null) ? null : clips.get(file);
		if (clip == null)
			return;
		try {
			clip.stop();
			clip.setFramePosition(0);
			clip.start();
		} catch (RuntimeException e){
			// no sound device or a closed line: stay silent
		}
	}
	
}// end of class
