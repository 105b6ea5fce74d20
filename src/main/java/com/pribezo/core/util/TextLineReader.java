package com.pribezo.core.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
  *TextLineReader.java
  *
  *<br>Description: Reads a text file line by line. The file is closed at its end.
  *<br>
  */


public class TextLineReader {
	
	private BufferedReader reader;
	
	/**
	 * Opens the file
	 * @param file the text file to read
	 * @throws FileNotFoundException when the file does not exist or cannot be opened
	 */
	public TextLineReader(File file) throws FileNotFoundException {
		reader = new BufferedReader(new FileReader(file));
	}
	
	/**
	 * Returns the next line without its line terminator, or null at the end of the file
	 */
	public String getNextLine() throws IOException {
		if (reader == null)
			return null;
		String line = reader.readLine();
		if (line == null){
			reader.close();
			reader = null;
		}
		return line;
	}
	
}// end of class
