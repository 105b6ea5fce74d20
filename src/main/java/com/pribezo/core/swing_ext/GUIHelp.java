package com.pribezo.core.swing_ext;

import com.pribezo.core.swing.Utilities;
import com.pribezo.core.util.Preferences;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
  *GUIHelp.java
  *
  *<br>Description: Help windows; shows the output log
  *<br>
  */


public class GUIHelp {
	
	private GUIHelp(){}
	
	/**
	 * Shows the output log file (the "OutputLogFile" preference) in a non-modal dialog
	 * @param component a component of the window that owns the dialog
	 */
	public static void displayOutputLog(Component component){
		File file = Preferences.getOutputLogFile();
		String text;
		if (file == null)
			text = "No output log file is set; output goes to the console.";
		else if (!file.isFile())
			text = "The output log file " + file + " does not exist.";
		else {
			try {
				text = new String(Files.readAllBytes(file.toPath()));
			} catch (IOException e){
				text = "Unable to read the output log file " + file + ": " + e.getMessage();
			}
		}
		
		JTextArea area = new JTextArea(text, 30, 80);
		area.setEditable(false);
		area.setCaretPosition(text.length());
		
		JDialog dialog = new JDialog(Utilities.getParentFrame(component),
			"Output Log" + (file == null ? "" : " - " + file), false);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.getContentPane().add(new JScrollPane(area));
		dialog.pack();
		dialog.setLocationRelativeTo(component);
		dialog.setVisible(true);
	}
	
}// end of class
