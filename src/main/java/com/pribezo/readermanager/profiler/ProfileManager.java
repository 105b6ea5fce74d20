package com.pribezo.readermanager.profiler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the reader profiles, each in a file "&lt;name&gt;.profile" in the profile
 * directory (the data directory). The file's first line is "#Profile = &lt;name&gt;",
 * then one command per line.
 */
public abstract class ProfileManager {
	public static final String FILE_SUFFIX = ".profile";
	private static final String NAME_LINE = "#Profile = ";
	
	/**
	 * Profiles in load and add order; names stay unique because addProfile replaces a profile of
	 * the same name.
	 */
	private static List profiles = new ArrayList();
	/**
	 * A relative path, so "data" resolves against the working directory until it is changed.
	 */
	private static String profileDirectory = "data";
	
	/**
	 * Clears the list only; the profile files stay on disk.
	 */
	public static synchronized void removeAllProfiles() {
		profiles.clear();
	}
	
	public static synchronized void setProfileDirectory(String directory) {
		profileDirectory = directory;
	}
	
	public static synchronized void loadProfiles(String directory) {
		setProfileDirectory(directory);
		loadProfiles();
	}
	
	/**
	 * Reads every profile file of the profile directory.
	 */
	public static synchronized void loadProfiles() {
		File[] files = new File(profileDirectory).listFiles();
		// listFiles gives null when the directory is missing or unreadable; then nothing is
		// loaded.
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			if (!files[i].getName().endsWith(FILE_SUFFIX)) {
				continue;
			}
			try {
				List lines = new ArrayList(Files.readAllLines(files[i].toPath()));
				String name = files[i].getName();
				// Without a name line the name is the file name less its suffix, e.g. "gate
				// 1.profile" gives "gate 1".
				name = name.substring(0, name.length() - FILE_SUFFIX.length());
				if (!lines.isEmpty() && ((String)lines.get(0)).startsWith(NAME_LINE)) {
					// The name line is taken out so it is not kept as a command.
					name = ((String)lines.remove(0)).substring(NAME_LINE.length());
				}
				// Files read later replace earlier profiles of the same name.
				addProfile(new Profile(name, lines));
			} catch (IOException ex) {
				System.out.println("ProfileManager: unable to read " + files[i] + ": " + ex.getMessage());
			}
		}
	}
	
	public static synchronized int getProfileCount() {
		return profiles.size();
	}
	
	public static synchronized Profile getProfile(int index) {
		return (Profile)profiles.get(index);
	}
	
	/**
	 * Returns the profile of that name, or null.
	 */
	public static synchronized Profile getProfile(String name) {
		for (Iterator itr = profiles.iterator(); itr.hasNext();) {
			Profile profile = (Profile)itr.next();
			if (profile.getName().equals(name)) {
				return profile;
			}
		}
		return null;
	}
	
	/**
	 * Adds a profile; one of the same name is replaced.
	 */
	public static synchronized void addProfile(Profile profile) {
		Profile old = getProfile(profile.getName());
		if (old != null) {
			profiles.set(profiles.indexOf(old), profile);
		} else {
			profiles.add(profile);
		}
	}
	
	/**
	 * Writes the profile of that name to its file.
	 */
	public static synchronized void saveProfile(String name) {
		Profile profile = getProfile(name);
		if (profile == null) {
			return;
		}
		File file = getProfileFile(name);
		file.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(file, StandardCharsets.UTF_8)) {
			// The name is written as given, so loading restores it even where the file name had
			// characters replaced.
			writer.write(NAME_LINE + name + "\n");
			for (Iterator itr = profile.getData().iterator(); itr.hasNext();) {
				writer.write(itr.next() + "\n");
			}
		} catch (IOException ex) {
			System.out.println("ProfileManager: unable to write " + file + ": " + ex.getMessage());
		}
	}
	
	/**
	 * Removes the profile of that name and deletes its file.
	 */
	public static synchronized void deleteProfile(String name) {
		Profile profile = getProfile(name);
		if (profile != null) {
			profiles.remove(profile);
		}
		// The file is deleted even when no profile of that name is loaded.
		getProfileFile(name).delete();
	}
	
	private static File getProfileFile(String name) {
		// Anything but letters, digits, space, dot, underscore and hyphen becomes "_", e.g. "a/b"
		// is stored as "a_b.profile".
		return new File(profileDirectory, name.replaceAll("[^A-Za-z0-9 ._-]", "_") + FILE_SUFFIX);
	}
}
