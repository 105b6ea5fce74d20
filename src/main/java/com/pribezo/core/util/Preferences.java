package com.pribezo.core.util;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Properties;

/**
  *Preferences.java
  *
  *<br>Description: Application preferences, one stored text per key, kept in a file
  *<br>in the application directory. Values are stored as strings, so a key written
  *<br>with one type can be read with another. A missing or unparsable value gives the default.
  *<br>The file is read on first access.
  *<br>
  */


public class Preferences {
	
	/** System property that names the application directory; when set it wins over setApplicationDirectory */
	public static final String DIRECTORY_PROPERTY = "pribezo.preferences.dir";
	
	private static final String FILE_NAME = "preferences.properties";
	private static final String OUTPUT_LOG_FILE = "OutputLogFile";
	
	private static final Properties properties = new Properties();
	private static String applicationName;
	private static File applicationDirectory;
	private static boolean loaded;
	
	private static PrintStream consoleOut;
	private static PrintStream consoleErr;
	private static PrintStream logStream;
	
	private Preferences(){}
	
	/**
	 * Sets the application directory to user.home/.name (unless the system property
	 * pribezo.preferences.dir is set) and forgets the loaded preferences, so they are
	 * read again from the new place on the next access.
	 * @param name the name of the application directory, without the leading dot
	 */
	public static synchronized void setApplicationDirectory(String name){
		applicationName = name;
		loaded = false;
	}
	
	/**
	 * Returns the application directory: the folder named by the system property
	 * pribezo.preferences.dir, else user.home/.name, else the working directory.
	 * It is created when the preferences are written.
	 */
	public static synchronized File getApplicationDirectory(){
		load();
		return applicationDirectory;
	}
	
	/**
	 * Reads the preferences file once, after start-up or after setApplicationDirectory
	 */
	private static void load(){
		if (loaded)
			return;
		loaded = true;
		
		String dir = System.getProperty(DIRECTORY_PROPERTY);
		if (dir != null && dir.length() > 0)
			applicationDirectory = new File(dir);
		else if (applicationName != null && applicationName.length() > 0)
			applicationDirectory = new File(System.getProperty("user.home"), "." + applicationName);
		else
			applicationDirectory = new File(System.getProperty("user.dir"));
		
		properties.clear();
		File file = new File(applicationDirectory, FILE_NAME);
		if (!file.isFile())
			return;
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e){
			System.out.println("Unable to read the preferences " + file + ": " + e.getMessage());
		}
	}
	
	/**
	 * Writes the preferences to the file in the application directory, creating the directory
	 */
	public static synchronized void write(){
		load();
		applicationDirectory.mkdirs();
		File file = new File(applicationDirectory, FILE_NAME);
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, "Preferences");
		} catch (IOException e){
			System.out.println("Unable to write the preferences " + file + ": " + e.getMessage());
		}
	}
	
	/**
	 * Returns the stored text of a key, or def when there is none
	 */
	public static synchronized String get(String key, String def){
		load();
		return properties.getProperty(key, def);
	}
	
	/**
	 * Returns the stored int of a key, or def when missing or not a number
	 */
	public static int get(String key, int def){
		String value = get(key, (String) null);
		if (value == null)
			return def;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e){
			return def;
		}
	}
	
	/**
	 * Returns the stored boolean of a key, or def when missing or neither "true" nor "false"
	 */
	public static boolean get(String key, boolean def){
		String value = get(key, (String) null);
		if (value == null)
			return def;
		value = value.trim();
		if (value.equalsIgnoreCase("true"))
			return true;
		if (value.equalsIgnoreCase("false"))
			return false;
		return def;
	}
	
	/**
	 * Returns the stored Rectangle ("x,y,width,height") of a key, or def when missing or unparsable
	 */
	public static Rectangle get(String key, Rectangle def){
		String value = get(key, (String) null);
		if (value == null)
			return def;
		try {
			String[] parts = value.split(",");
			if (parts.length != 4)
				return def;
			return new Rectangle(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
				Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()));
		} catch (NumberFormatException e){
			return def;
		}
	}
	
	/**
	 * Stores the text of a key; null removes the key
	 */
	public static synchronized void set(String key, String value){
		load();
		if (value == null)
			properties.remove(key);
		else
			properties.setProperty(key, value);
	}
	
	/**
	 * Stores an int as text
	 */
	public static void set(String key, int value){ set(key, String.valueOf(value)); }
	
	/**
	 * Stores a boolean as text
	 */
	public static void set(String key, boolean value){ set(key, String.valueOf(value)); }
	
	/**
	 * Stores a Rectangle as "x,y,width,height"; null removes the key
	 */
	public static void set(String key, Rectangle r){
		set(key, r == null ? null : r.x + "," + r.y + "," + r.width + "," + r.height);
	}
	
	/**
	 * Returns the file named by the "OutputLogFile" preference, a relative name taken
	 * inside the application directory, or null when the preference is empty
	 */
	public static synchronized File getOutputLogFile(){
		String name = get(OUTPUT_LOG_FILE, "").trim();
		if (name.length() == 0)
			return null;
		File file = new File(name);
		return file.isAbsolute() ? file : new File(getApplicationDirectory(), name);
	}
	
	/**
	 * Applies the "OutputLogFile" preference: a file name sends System.out and System.err
	 * to that file (appending); an empty name sends them back to the console.
	 */
	public static synchronized void setOutputLogFile(){
		if (consoleOut == null){
			consoleOut = System.out;
			consoleErr = System.err;
		}
		PrintStream old = logStream;
		logStream = null;
		System.setOut(consoleOut);
		System.setErr(consoleErr);
		
		File file = getOutputLogFile();
		if (file != null){
			try {
				File parent = file.getAbsoluteFile().getParentFile();
				if (parent != null)
					parent.mkdirs();
				logStream = new PrintStream(new FileOutputStream(file, true), true);
				System.setOut(logStream);
				System.setErr(logStream);
			} catch (IOException e){
				System.out.println("Unable to open the output log " + file + ": " + e.getMessage());
			}
		}
		if (old != null)
			old.close();
	}
	
}// end of class
