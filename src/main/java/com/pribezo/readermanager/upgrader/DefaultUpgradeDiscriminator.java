package com.pribezo.readermanager.upgrader;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 
 * DefaultUpgradeDiscriminator - selects the firmware files in a firmware
 * directory that apply to a given reader.
 */
public class DefaultUpgradeDiscriminator 
	implements UpgradeDiscriminator {

	/**
	 * Rebuilt by every getFirmwareFiles call and then narrowed in place by the filter methods.
	 * Concurrent calls on one instance would therefore share it.
	 */
	private ArrayList firmwareList;		// result of getDirectoryFiles
	private File firmwareDirectory;
	private boolean isDebug = false;

	public DefaultUpgradeDiscriminator(File firmwareDirectory) {
		setFirmwareDirectory(firmwareDirectory);
	}
	
	public DefaultUpgradeDiscriminator(String firmwareDirectoryPath) {
		this(new File(firmwareDirectoryPath));
	}

	public DefaultUpgradeDiscriminator() {
		// "AlienFirmware" is resolved against the working directory.
		this(new File("AlienFirmware"));
	}
	
	/**
	 * Returns null when the directory is null or missing, and otherwise an array that may be
	 * empty. The filters must run in this order: model, then newest per application, then newer
	 * than the reader. The later two rely on the application ID that filterBasedOnModel assigns.
	 */
	public File[] getFirmwareFiles(ReaderUpgradeInfo readerInfo) {

		if (isDebug)
			System.out.println("DefaultUpgradeDiscriminator: Received reader info: " + readerInfo);
		
		// Check the firmware directory for consistency/existence
		if (firmwareDirectory == null) {
			System.err.println("DefaultUpgradeDiscriminator: Firmware directory is <null>");
			return null;
		}
		if (!firmwareDirectory.exists()) {
			System.err.println("DefaultUpgradeDiscriminator: Firmware directory, \"" + 
					firmwareDirectory.getAbsolutePath() + "\", does not exist");
			return null;
		}
		
		// get all of the files in the directory
		// firmwareList is a list of FirmwareItem
		firmwareList = getDirectoryFiles(firmwareDirectory, false);
		
		if (firmwareList == null) {
			return null;
		}

		if (isDebug) {
			System.out.println("\nDetected firmware files:");
			Iterator iter = firmwareList.iterator();
			while (iter.hasNext())
				System.out.println(iter.next());
			System.out.println("");
		}
		
		// filter the list of firmware images based on model number
		filterBasedOnModel(readerInfo.getModel());
		
		if (isDebug) {
			System.out.println("\nModel-filtered firmware files:");
			Iterator iter = firmwareList.iterator();
			while (iter.hasNext())
				System.out.println(iter.next());
			System.out.println("");
		}
		
		// filter based on latest application version available
		filterBasedOnApplication();
		
		if (isDebug) {
			System.out.println("\nApplication-filtered firmware files:");
			Iterator iter = firmwareList.iterator();
			while (iter.hasNext())
				System.out.println(iter.next());
			System.out.println("");
		}
		
		// filter based on application version of the reader
		filterBasedOnVersion(readerInfo.getApplicationVersion(1),
				readerInfo.getApplicationVersion(2),
				readerInfo.getApplicationVersion(3));
		
		if (isDebug) {
			System.out.println("\nVersion-filtered firmware files:");
			Iterator iter = firmwareList.iterator();
			while (iter.hasNext())
				System.out.println(iter.next());
			System.out.println("");
		}

		// create a File array to return
		File[] fileList = new File[firmwareList.size()];
		for (int i = 0; i < firmwareList.size(); i++)
			fileList[i] = ((FirmwareItem) firmwareList.get(i)).getFile();
		
		return fileList;
	}
	
	private ArrayList getDirectoryFiles(File file, boolean recursive) {
		
		ArrayList localList = new ArrayList();
		
		File[] localFiles = file.listFiles();
		for (int i = 0; i < localFiles.length; i++) {
			File localFile = localFiles[i];
			
			// make recursive calls for subdirectories
			if (localFile.isDirectory()) {
				// Subdirectories are entered only when recursive is true.
				if (recursive)
					// add all Files from the child path to this List
					localList.addAll(getDirectoryFiles(localFile, true));
			} else { 
				// build a FirmwareItem entry for this file
				if (localFile.getName().endsWith(".zip") == false) {
					FirmwareItem firmwareItem = new FirmwareItem(localFile);
					localList.add(firmwareItem);
				}
			}
		}
		
	    // return the List object
		return localList;
	}

	// Uses regular expressions find a list of valid model numbers.
	// It will set the matchingModels field of FirmwareItem with any
	// detected model numbers.
	private void filterBasedOnModel(String readerModelName) {
		
		// define the RegExp we will use to check the file name
		String regExp = ".*[aA][lL][rR]-?([x0-9]{4})(-?[A-Z])?_([a-zA-z])(b?)_.*$";
		// The whole name must match. Example: "ALR-9780_R_05-01-12.hex" gives group 1 = "9780",
		// group 3 = "R" and group 4 = "". "ALR9650_Pb_1-0.hex" gives "9650", "P" and "b".
		Pattern p = Pattern.compile(regExp);

		Matcher m;					// matcher is used to apply RegExp to file name
		String fileModelNumber;		// result of applying RegExp to file name
		String matchingModels;		// computed string of compatible modesl
		
		// loop over firmwareList and look at each file name
		Iterator iter = firmwareList.iterator();
		while (iter.hasNext()) {
			FirmwareItem firmwareItem = (FirmwareItem) iter.next();
			String fileName = firmwareItem.getFileName();
			
			matchingModels = null;
			int applicationID = 0;
			
			m = p.matcher(fileName);
			if (m.matches()) {
				if (isDebug)
					System.out.print("Discriminator: Firmware file \"" + fileName + "\" looks valid.");
				
				fileModelNumber = m.group(1);
				String fileFirmwareComponent = m.group(3);
				
				// Group 4 is always "b" or empty, never null.
				boolean isBootloader = m.group(4).equals("b");
				
				// ignore bootloaders, except for "P" component files
				if (!isBootloader || fileFirmwareComponent.equals("P")) {
				
					// if Rabbit application file
					if (fileFirmwareComponent.equals("R")) {
						applicationID = FirmwareItem.RABBIT;
						// models ending in 50 only match themselves
						if (fileModelNumber.matches("..50"))
							matchingModels = fileModelNumber; 
						else
							// any other model also matches x780 and x64x readers
							matchingModels = "(" + fileModelNumber + ")|(x780)|(x64x)";
					}
					
					// DSP application file
					if (fileFirmwareComponent.equals("D")) {
						// The "d" branch further down sets the same values for the 9750. It works
						// only because that check comes after this one.
						if (fileModelNumber.equals("9750"))				// the 9750 is handled by the "d" case below
							fileFirmwareComponent = "d";
						else {
							applicationID = FirmwareItem.DSP;
							matchingModels = fileModelNumber;
						}
					}
					
					// "P" component files are DSP firmware for x93x and 964x readers
					if (fileFirmwareComponent.equals("P")) {
						applicationID = FirmwareItem.DSP;
						matchingModels = "(x93x)|(964x)";
					}
					
					// Microprocessor application file
					if (fileFirmwareComponent.equalsIgnoreCase("m")) {
						applicationID = FirmwareItem.MICRO;
						matchingModels = fileModelNumber;
					}
					
					// DSP application file for the 9750
					if (fileFirmwareComponent.equals("d")) {
						applicationID = FirmwareItem.DSP;
						matchingModels = fileModelNumber;
					}
				}
				
			} else {
				if (isDebug)
					System.out.print("Discriminator: Firmware file \"" + fileName + "\" doesn't look valid.");
				
				// If the file name does not match the defined syntax,
				// attempt to detect firmware based on file suffixes
				if (fileName.endsWith(".zip")) {
				}
				else if (fileName.endsWith(".HEX")) {
					// uppercase .HEX extension: Rabbit firmware
					applicationID = FirmwareItem.RABBIT;
					matchingModels = "xxxx";
				}
				else if (fileName.endsWith(".hex")) {
					// lowercase .hex extension: microprocessor firmware
					applicationID = FirmwareItem.MICRO;
					matchingModels = "(9750)|(2750)";
				}
				else if (fileName.toUpperCase().endsWith(".BNM")) {
					applicationID = FirmwareItem.DSP;
					matchingModels = "(9750)|(2750)";
				}
				else if (fileName.toUpperCase().endsWith(".M00")) {
					applicationID = FirmwareItem.DSP;
					matchingModels = "(x780)|(2x50)";
				}
			}
			
			if (isDebug)
				System.out.println(" Matches models " + matchingModels);
			
			// Files with no recognised component are dropped before model matching.
			if (matchingModels == null) {
				iter.remove();
				continue;
			}
			
			// remove all non-matching files ("x" is a wildcard digit)
			String matchingModelsRegExp = matchingModels.replaceAll("x", "."); 
			if (readerModelName.matches(matchingModelsRegExp) == false)
				iter.remove();
			
			// set the matchingModels and applicationID field of this firmwareItem
			firmwareItem.setMatchingModels(matchingModels);
			firmwareItem.setApplicationID(applicationID);
		}
	}
	
	/**
	 * Keeps one item per application ID: the one with the highest version. Only IDs 1 to 3 reach
	 * here, because every item that survives model filtering was given one.
	 */
	private void filterBasedOnApplication() {

		// keep a list of the latest Rabbit, DSP, and Microprocessor firmware,
		// indexed by application ID
		FirmwareItem[] latestAppFirmware = new FirmwareItem[4]; 
		latestAppFirmware[0] = null;
		latestAppFirmware[1] = null;
		latestAppFirmware[2] = null;
		latestAppFirmware[3] = null;
		
		Iterator iter = firmwareList.iterator();
		while (iter.hasNext()) {
			FirmwareItem firmwareItem = (FirmwareItem) iter.next();
			String fileVersion = firmwareItem.getVersion();
			int appID = firmwareItem.getApplicationID();
			
			// See if this is the latest microprocessor, DSP, or Rabbit firmware
			if (latestAppFirmware[appID] == null) {	
				// if no previous application image exists, add this item
				latestAppFirmware[appID] = firmwareItem;
			} else {
				// compare the version of the firmware in the array with the new version
				String currentLatestVersion = parseFileVersion(latestAppFirmware[appID].getFileName());
				if (laterVersion(currentLatestVersion, fileVersion))
					latestAppFirmware[appID] = firmwareItem;
			}
		}
		
		// empty the List, so we can refill it
		firmwareList.clear();
		
		// add the latest firmware files back into the firmwareList
		for (int i = 0; i < latestAppFirmware.length; i++) {
			if (latestAppFirmware[i] != null)
				firmwareList.add(latestAppFirmware[i]);
		}
	}
	
	/**
	 * Keeps only files strictly newer than the reader's installed version. If the reader version
	 * is null or empty, the file is removed.
	 */
	private void filterBasedOnVersion(String rabbitVersion,
			String dspVersion, String microVersion) {
		
		Iterator iter = firmwareList.iterator();
		while (iter.hasNext()) {
			FirmwareItem firmwareItem = (FirmwareItem) iter.next();
			String fileVersion = firmwareItem.getVersion();
			String appVersion = "";
			switch (firmwareItem.getApplicationID()) {
				case 1:
					appVersion = rabbitVersion;
					break;
				case 2:
					appVersion = dspVersion;
					break;
				case 3:
					appVersion = microVersion;
					break;
			}
			
			if (laterVersion(appVersion, fileVersion) == false)
				iter.remove();
		}
	}
	
	// the version is the text between the last "_" and the last "."
	private String parseFileVersion(String fileName) {
		if (fileName == null)
			return "";
		
		String version = "";

		// parse out the version in the filename
		int startPos = fileName.lastIndexOf("_") + 1;
		if (startPos > 0) {
			int endPos = fileName.lastIndexOf(".");
			if (endPos > startPos)
				version = fileName.substring(startPos, endPos);
		}
		
		version = version.replaceAll("-", ".");
		
		return version;
	}
	
	// return true if version2 is a later version than version1
	private boolean laterVersion(String version1, String version2) {

		// if version1 is "" or null, version2 is not considered later
		if (version1 == null || version1 == "")
			return false;
		
		// chop the versions into string arrays
		String[] v1 = version1.split("\\.");
		String[] v2 = version2.split("\\.");
		
		// pad the shorter version string with zeros so both
		// have the same number of parts
		for (int i = v1.length; i < v2.length; i++)
			version1 += ".0";
		for (int i = v2.length; i < v1.length; i++)
			version2 += ".0";
		
		// re-split the modified strings
		v1 = version1.split("\\.");
		v2 = version2.split("\\.");
		
		// verify the versions are the same length
		if (v1.length != v2.length) {
			System.err.println("Oops. v1 and v2 have different lengths.");
		}

		int v1Part, v2Part;
		for (int i = 0; i < v2.length; i++) {
			
			try {
				v1Part = new Integer(v1[i]).intValue();
				v2Part = new Integer(v2[i]).intValue();
				
				if (v2Part > v1Part)
					return true;
				else if (v2Part < v1Part)
					return false;
			}
			// skip version parts that aren't numbers
			catch (NumberFormatException e) {
			}
		}
		
		return false;
	}

	/**
	 * @return the firmwareDirectory
	 */
	public File getFirmwareDirectory() {
		return firmwareDirectory;
	}

	/**
	 * @param firmwareDirectory the firmwareDirectory to set
	 */
	public void setFirmwareDirectory(File firmwareDirectory) {
		this.firmwareDirectory = firmwareDirectory;
		if (isDebug)
			System.out.println("Discriminator: setFirmwareDirectory=" + firmwareDirectory);
	}

	/**
	 * @param firmwareDirectoryPath the path of the firmwareDirectory to set
	 */
	public void setFirmwareDirectory(String firmwareDirectoryPath) {
		setFirmwareDirectory(new File(firmwareDirectoryPath));
	}

   // define a nested class we will use when processing the firmware files
    private class FirmwareItem {
    	
    	/**
    	 * These IDs also index latestAppFirmware and the switch in filterBasedOnVersion. 0 means
    	 * no component has been assigned yet.
    	 */
    	protected static final int RABBIT = 1;
    	protected static final int DSP = 2;
    	protected static final int MICRO = 3;
    	
    	private File file;
    	private String fileName;
    	private String matchingModels;
    	private int applicationID;
    	private String version;

    	public FirmwareItem(File file,
    			String matchingModels,
    			int applicationID) {
    		this.file = file;
    		this.fileName = file.getName();
			this.matchingModels = matchingModels;
			this.applicationID = applicationID;
			// The version is parsed once here, and again only by setFile, so it always follows the
			// file's name.
			this.version = parseFileVersion(fileName);
    	}

    	public FirmwareItem(File file) {
    		this(file, "", 0);
    	}
    	
    	public FirmwareItem() {
    		this(null, "", 0);
    	}

		public File getFile() {
			return file;
		}

		public void setFile(File file) {
			this.file = file;
			this.fileName = file.getName();
			this.version = parseFileVersion(fileName);
		}

		public String getFileName() {
			if (file == null)
				return null;
			else
				return file.getName();
		}

		public String getVersion() {
			return version;
		}

		public String getMatchingModels() {
			return matchingModels;
		}

		public void setMatchingModels(String matchingModels) {
			this.matchingModels = matchingModels;
		}

		public int getApplicationID() {
			return applicationID;
		}

		public void setApplicationID(int applicationID) {
			this.applicationID = applicationID;
		}
		
		public String toString() {
			return getFileName() + ", Models=" + matchingModels + 
				", App=" + applicationID + ", V=" + version;
		}
    }
}
