package com.pribezo.readermanager.profiler;

import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;
import com.pribezo.enterpriseRFID.reader.AlienReaderConnectionException;
import com.pribezo.enterpriseRFID.reader.AlienReaderException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class ReaderProfiler {
	public static final String GROUP_PREFIX = "//";
	
	
	/**
	 * Extracts a Profile (a set of Reader Attribute names and their values)
	 * from an {@link AlienClass1Reader} object. The created Profile object is
	 * returned.
	 * 
	 * @param reader The reader to extract a Profile object from.
	 * @param profileName The name to be associated with the new Profile object.
	 * @return A Profile object created from <i>reader</i>.
	 */
	public static Profile extractProfile(AlienClass1Reader reader, String profileName) {
		return extractProfile(reader, profileName, new ProfileMask(ProfileMask.ALL));
	}
	
	public static Profile extractProfile(AlienClass1Reader reader, String profileName, ProfileMask mask) {
		Map settings = getReaderSettings(reader);
		ArrayList settableAttrs = (ArrayList)getSettableAttributes(reader);
		Profile profile = new Profile(profileName, "");
		String currentGroup = "";
		for (int i = 0; i < settableAttrs.size(); i++) {
			String attribute = (String)settableAttrs.get(i);
			String value = null;
			if (attribute.startsWith(GROUP_PREFIX)) {
				currentGroup = attribute;
			}
			if ((value=(String)settings.get(attribute)) != null) {
				if (!value.equals("(Not Set)")) {
					if (mask.allows(attribute)) {
						if (currentGroup != "") {
							profile.addCommand(currentGroup);
							currentGroup = "";
						}
						profile.addSetting(attribute, value);
					} else {
						System.out.println("  mask doesn't allow!");
					}
				} else {
					System.out.println("value=null!!!");
				}
			}
		}
		return profile;
	}
	
	/**
	 * Applies a Profile object to a reader by attempting to set all of the Profile's
	 * attributes to the specified values.
	 * 
	 * @param reader The reader to apply the Profile's attributes to.
	 * @param profile The Profile object to apply to the reader.
	 * @throws Exception When there is an error applying the Profile's attributes to the reader.
	 */
	public static void applyProfile(AlienClass1Reader reader, Profile profile) throws Exception {
		applyProfile(reader, profile, 0);
	}
	
	/**
	 * Applies a Profile object to a reader by attempting to set all of the Profile's
	 * attributes to the specified values.
	 * 
	 * @param reader The reader to apply the Profile's attributes to.
	 * @param profile The Profile object to apply to the reader.
	 * @param extraCommands Bit field of additional commands:
	 * 			0 - none specified
	 * 			1 - Factory Settings
	 * 			2 - AutoMode Reset
	 * 			4 - Save
	 * 
	 * @throws Exception When there is an error applying the Profile's attributes to the reader.
	 */
	public static void applyProfile(AlienClass1Reader reader, Profile profile, 
									int extraCommands) throws Exception {
		List profileData = profile.getData();
		boolean needToTurnAutomodeOn = false;
		try {
			reader.open();
			needToTurnAutomodeOn = reader.getAutoMode()==1;
			if (needToTurnAutomodeOn)
				reader.setAutoMode(0);
		} catch (Exception ex) {
			throw new Exception("Unable to open connection to selected reader.");
		}
		boolean issuedFactorySettings = false; 
		boolean issuedAutoModeReset = false; 
		boolean needToIssueSave = ((extraCommands&4)>0)?true:false;
		try {
		try {
			if ((extraCommands&1)>0 || profile.contains("FactorySettings")) {
				reader.setFactorySettings();
				issuedFactorySettings = true;
			}
			if ((extraCommands&2)>0 || profile.contains("AutoModeReset")) {
				reader.autoModeReset();
				issuedAutoModeReset = true;
			}
		} catch (AlienReaderException ex) {
			throw new Exception("Unable to apply FactorySettings or AutoModeReset.");
		}
		
		Iterator itr = profileData.iterator();
		while (itr.hasNext()) {
			String command = ((String)itr.next()).trim();
			String lowerCaseCommand = command.toLowerCase();
			if (command.equals("") || command.startsWith(GROUP_PREFIX)) {
				continue;
			}
			try {
				if (lowerCaseCommand.equals("factorysettings")) {
					if (!issuedFactorySettings) {
						reader.setFactorySettings(true);
						issuedFactorySettings = true;
					}
					continue;
				} else if (lowerCaseCommand.equals("automodereset") && issuedAutoModeReset) {
					issuedAutoModeReset = true;
					continue;
				} if (lowerCaseCommand.equals("save")) {
					if (!needToIssueSave) {
						needToIssueSave = true;
					}
					continue;
				} if (lowerCaseCommand.startsWith("set automode") || lowerCaseCommand.startsWith("automode")) { 
					if (lowerCaseCommand.substring(command.length()-2).equals("on")) {
						needToTurnAutomodeOn = true;
					} else {
						reader.doReaderCommand(command);
						needToTurnAutomodeOn = false;
						continue;
					}
				} else {
					reader.doReaderCommand(command);
					continue;
				}
			} catch (AlienReaderException ex) {
				throw new Exception("Error sending profile command: \""+command+"\"");
			}
		}
		if (needToTurnAutomodeOn) {
			try {
				reader.doReaderCommand("set AutoMode = On");
			} catch (AlienReaderException ex) {
				throw new Exception("Couldn't send profile command: \"set Automode = On\"");
			}
		}
		if (needToIssueSave) {
			try {
				reader.doReaderCommand("Save");
			} catch (AlienReaderException ex) {
				throw new Exception("Couldn't send profile command: \"Save\"");
			}
		}
		} catch (Exception ex) {
			if (needToTurnAutomodeOn) {
				try { reader.setAutoMode(1); } catch (Exception e) {}
			}
			throw ex;
		} finally {
			reader.close();
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException ex) {}
	}
	
	public static List getSettableAttributes(AlienClass1Reader reader) {
		ArrayList settableAttrs = new ArrayList();
		String groupName = null;
		String attributeName = null;
		try {
			reader.open();
			String readerFunction = reader.getReaderFunction();
			reader.setReaderFunction("Programmer");
			String helpString = reader.doReaderCommand("h");
			String[] lines = helpString.split("\r\n");
			if (lines != null) {
				for (int i = 0; i < lines.length; i++) {
					String line = lines[i];
					if (line.startsWith("*")) {
						continue; // skip over footer
					} else if (line.startsWith(" ")) {
						/*
						** Indented lines describe attributes. A line ending in ":" names
						** an attribute whose settable forms follow on lines indented by
						** five spaces ("     Get|Set"); a line starting with "  Get|Set"
						** is a simple settable attribute whose name follows the prefix.
						*/
						if (line.endsWith(":")) {
							attributeName = line.substring(2,line.length()-1);
						} else {
							if (line.startsWith("  Get|Set")) {
								int endPosition = line.indexOf("(")-1;
								if (endPosition < 0)
									endPosition = line.length();
								attributeName = line.substring(10, endPosition);
								settableAttrs.add(attributeName);
							} else if (line.startsWith("     Get|Set") && attributeName != null) {
								settableAttrs.add(attributeName);
							}
							attributeName = null;
						}
					} else {
						groupName = line;
						if (groupName.endsWith(":"))
							groupName = groupName.substring(0, groupName.length()-1);
						else
							if (groupName.lastIndexOf(" ") >= 0)
								groupName = groupName.substring(0, groupName.lastIndexOf(" "));
						settableAttrs.add(GROUP_PREFIX+groupName);
					}
				}
			}
			reader.setReaderFunction(readerFunction);
		} catch (AlienReaderException ex) {
			System.err.println("ReaderProfiler.getSettableAttributes(): Error getting "+
								"reader's settable attributes.\n"+ex);
		} finally {
			reader.close();
		}
		return settableAttrs;
	}
	
	public static Map getReaderSettings(AlienClass1Reader reader) {
		String readerInformation = null;
		boolean autoModeInitiallyOn = false;
		String readerFunction = null;
		try {
			try {
				reader.open();
				autoModeInitiallyOn = reader.getAutoMode()==1;
				if (autoModeInitiallyOn)
					reader.setAutoMode(0);
				readerFunction = reader.getReaderFunction();
				reader.setReaderFunction("Programmer");
				reader.sendString("\u0001i\r\n");
				readerInformation = reader.receiveString(true).trim();
				reader.setReaderFunction(readerFunction);
				if (autoModeInitiallyOn)
					reader.setAutoMode(1);
			} catch (AlienReaderConnectionException arce) {
				if (arce.getMessage().indexOf("Invalid Username") >= 0) {
					readerInformation = "ReaderName = [invalid username/password]";
				} else if (arce.getMessage().indexOf("Network Connection to this Reader is Busy") >= 0) {
					readerInformation = "ReaderName = [connection refused]";
				} else {
					readerInformation = "ReaderName = [can't connect]";
				}
			} catch (AlienReaderException are) {
				readerInformation = "ReaderName = [can't connect]";
			}
		} finally {
			reader.close();
		}
		Map readerSettings = parseReaderInformation(readerInformation);
		if (autoModeInitiallyOn)
			readerSettings.put("AutoMode", "ON");
		return readerSettings;
	}
		
	private static Map parseReaderInformation(String readerInformation) {
		Map settings = new TreeMap(new Comparator() {
			public int compare(Object element1, Object element2) {
				String lowerE1 = ((String)element1).toLowerCase();
				String lowerE2 = ((String)element2).toLowerCase();
				return lowerE1.compareTo(lowerE2);
		    }
		});
		
		if (readerInformation != null) {
			String[] lines = readerInformation.split("\r\n");
			for (int i = 0; i < lines.length; i++) {
				int delimeterPosition = lines[i].indexOf("=");
				if (delimeterPosition < 0) {
					continue;
				} else {
					String[] keyValuePair = lines[i].split("=", 2);
					String key;
					delimeterPosition = keyValuePair[0].indexOf("(");
					if (delimeterPosition >= 0)
						key = keyValuePair[0].substring(0, delimeterPosition).trim();
					else
						key = keyValuePair[0].trim();
					String value = keyValuePair[1].trim();
					
					// Fix Antenna Sequence
					if (key.equalsIgnoreCase("AntennaSequence"))
						value = fixAntennaSequence(value);
						
					// Fix Notify Address
					if (key.equalsIgnoreCase("NotifyAddress"))
						value = fixNotifyAddress(value);
					
					settings.put(key, value);
				}
			}
			return settings;
		} else {
			return settings;
		}
	}
	
	public static String fixNotifyAddress(String notifyAddressString) {
		if (notifyAddressString == null)
			return null;
		int delimeterPosition = notifyAddressString.lastIndexOf("=");
		String fixedString;
		if (delimeterPosition > -1)
			fixedString = notifyAddressString.substring(delimeterPosition+2);
		else
			fixedString = notifyAddressString;
		// Remove anything from " (" onwards after the address
		delimeterPosition = fixedString.indexOf(" (");
		if (delimeterPosition > -1)
			return fixedString.substring(0, delimeterPosition);
		else
			return fixedString;
	}
	
	public static String fixAntennaSequence(String sequenceString) {
		if (sequenceString == null)
			return null;
		if (sequenceString.startsWith("Error"))
			return null;
		int delimeterPosition = sequenceString.lastIndexOf("=");
		String fixedString;
		if (delimeterPosition > -1)
			fixedString = sequenceString.substring(delimeterPosition+2);
		else
			fixedString = sequenceString;
		// Remove the first "*" marker from the sequence
		delimeterPosition = fixedString.indexOf("*");
		if (delimeterPosition > -1)
			fixedString = fixedString.substring(0, delimeterPosition) +
						  fixedString.substring(delimeterPosition+1);
		return fixedString;
	}
	
}
