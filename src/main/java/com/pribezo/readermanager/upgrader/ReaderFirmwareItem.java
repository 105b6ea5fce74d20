/*
 * Holds the description, name, size, numeric type, target reader, command prefix, initial command
 * and content lines of one reader firmware file as a mutable bean. Either constructor or the
 * setters fill the fields, and the getters return them unchanged. None of these methods validate
 * input, and a few of the setters use capitalised parameter names.
 */
package com.pribezo.readermanager.upgrader;

public class ReaderFirmwareItem {

	private String fileDescription;
	private String fileName;
	private long fileSize;

	private int fileType;
	private String targettedReader;
	private String commandInitial;
	private String commandPrefix;

	/**
	 * The array reference is stored as given, with no copy, so later changes to the caller's array
	 * show through getFileData.
	 */
	private String[] fileData;

	public ReaderFirmwareItem(String pFileName, String pFileDescription, String pTargettedReader, int pFileType,
			long pFileSize, String pCommandPrefix, String pCommandInitial, String[] pFileData) {
		this.fileName = pFileName;
		this.fileDescription = pFileDescription;
		this.targettedReader = pTargettedReader;
		this.fileType = pFileType;
		this.fileSize = pFileSize;
		this.commandPrefix = pCommandPrefix;
		this.commandInitial = pCommandInitial;
		this.fileData = pFileData;
	}

	/**
	 * Delegates to the full constructor, leaving every string and the data array null and both
	 * numbers zero until the setters fill them.
	 */
	public ReaderFirmwareItem() {
		this(null, null, null, 0, 0, null, null, null);
	}

	public String getCommandInitial() {
		return commandInitial;
	}

	public String getCommandPrefix() {
		return commandPrefix;
	}

	public String[] getFileData() {
		return fileData;
	}

	public String getFileDescription() {
		return fileDescription;
	}

	public String getFileName() {
		return fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public int getFileType() {
		return fileType;
	}

	public String getTargettedReader() {
		return targettedReader;
	}

	public void setCommandInitial(String CommandInitial) {
		this.commandInitial = CommandInitial;
	}

	public void setCommandPrefix(String CommandPrefix) {
		this.commandPrefix = CommandPrefix;
	}

	public void setFileData(String[] FileData) {
		this.fileData = FileData;
	}

	public void setFileDescription(String FileDescription) {
		this.fileDescription = FileDescription;
	}

	public void setFileName(String pFileName) {
		this.fileName = pFileName;
	}

	public void setFileSize(long pFileSize) {
		this.fileSize = pFileSize;
	}

	public void setFileType(int pFileType) {
		this.fileType = pFileType;
	}

	public void setTargettedReader(String pTargettedReader) {
		this.targettedReader = pTargettedReader;
	}

	/**
	 * Reports only the file name and target reader. StringBuffer.append writes null as "null", so
	 * a fileName of "a.bin" with no reader gives "Firmware fileName = a.bin, targettedReader =
	 * null".
	 */
	public String toString() {

		StringBuffer buff = new StringBuffer();

		buff.append(new StringBuffer("Firmware fileName = ").append(getFileName()).toString());
		buff.append(new StringBuffer(", targettedReader = ").append(getTargettedReader()).toString());
		return buff.toString();
	}
}
