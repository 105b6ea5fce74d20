package com.pribezo.readermanager.profiler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A reader profile: a named, ordered list of reader command lines, mostly
 * settings ("set Attribute = value"), plus commands such as "Save" and group
 * comment lines ("//General"). Commands and attribute names ignore case.
 */
public class Profile {
	private String name;
	private List data = new ArrayList();
	
	/**
	 * Creates a Profile from text, one command per line.
	 */
	public Profile(String name, String text) {
		this.name = name;
		String[] lines = text.split("\r\n|\r|\n");
		for (int i = 0; i < lines.length; i++) {
			addLine(lines[i]);
		}
	}
	
	/**
	 * Creates a Profile from a List of command lines.
	 */
	public Profile(String name, List lines) {
		this.name = name;
		for (Iterator itr = lines.iterator(); itr.hasNext();) {
			addLine((String)itr.next());
		}
	}
	
	private void addLine(String line) {
		if (line != null && !line.trim().equals("")) {
			data.add(line.trim());
		}
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Returns the command lines, in order.
	 */
	public List getData() {
		return data;
	}
	
	/**
	 * Appends a command, unless the Profile already holds it.
	 */
	public void addCommand(String command) {
		if (!contains(command)) {
			addLine(command);
		}
	}
	
	public void removeCommand(String command) {
		for (Iterator itr = data.iterator(); itr.hasNext();) {
			if (((String)itr.next()).equalsIgnoreCase(command.trim())) {
				itr.remove();
			}
		}
	}
	
	/**
	 * Returns true if the Profile holds the command.
	 */
	public boolean contains(String command) {
		for (Iterator itr = data.iterator(); itr.hasNext();) {
			if (((String)itr.next()).equalsIgnoreCase(command.trim())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sets an attribute: replaces the attribute's setting where the Profile
	 * already has one, or appends "set Attribute = value".
	 */
	public void addSetting(String attribute, String value) {
		String setting = "set " + attribute + " = " + value;
		int index = indexOfSetting(attribute);
		if (index >= 0) {
			data.set(index, setting);
		} else {
			data.add(setting);
		}
	}
	
	public void removeSetting(String attribute) {
		int index;
		while ((index = indexOfSetting(attribute)) >= 0) {
			data.remove(index);
		}
	}
	
	/**
	 * Returns the index of the line that sets the attribute ("set X = v" or "X = v"), or -1.
	 */
	private int indexOfSetting(String attribute) {
		for (int i = 0; i < data.size(); i++) {
			String line = (String)data.get(i);
			int equals = line.indexOf('=');
			if (equals < 0) {
				continue;
			}
			String setting = line.substring(0, equals).trim();
			if (setting.toLowerCase().startsWith("set ")) {
				setting = setting.substring(4).trim();
			}
			if (setting.equalsIgnoreCase(attribute.trim())) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Returns the name and all command lines, one per line.
	 */
	public String toLongString() {
		StringBuffer buffer = new StringBuffer("Profile: ").append(name);
		for (Iterator itr = data.iterator(); itr.hasNext();) {
			buffer.append("\n  ").append(itr.next());
		}
		return buffer.toString();
	}
	
	public String toString() {
		return name;
	}
}
