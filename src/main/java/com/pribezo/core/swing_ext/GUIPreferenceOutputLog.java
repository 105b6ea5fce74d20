/*
 * Preference tab that edits the output log file path, stored under the "OutputLogFile" preference
 * key. The constructor builds the layout once, displayPreferences loads the stored value into the
 * field, and each action event from the field writes the text back and saves all preferences.
 */
package com.pribezo.core.swing_ext;

import com.pribezo.core.swing.GUILabelPanel;
import com.pribezo.core.swing.GUITextField;
import com.pribezo.core.util.Preferences;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class GUIPreferenceOutputLog extends GUIPreferencePanel implements ActionListener {
	
	private GUITextField outputLogFile;

	/**
	 * Constructor
	 */
	public GUIPreferenceOutputLog(){
		// setDescription fills the label that the base constructor created, so this text replaces
		// the default description.
		setName("Output Log");
		StringBuffer sb = new StringBuffer();
		sb.append("Define where all user output should be logged to. If set to empty, all ");
		sb.append("output will be piped to the terminal, i.e., stdout and stderr");
		setDescription(sb.toString());
		
		getMainPanel().setLayout(new BorderLayout());
		getMainPanel().add(createOptions(), BorderLayout.CENTER);
		
	}
	
	private Component createOptions(){
		
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new GridLayout(0,1,20,20));
		
		// Output log file
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createTitledBorder("Output Logs"));
		panel.setLayout(new GridLayout(0, 1,20,20));
		topPanel.add(panel);
		
			
			outputLogFile = new GUITextField();
			outputLogFile.addActionListener(this);
			outputLogFile.setListenForLostFocus(true);
			panel.add(new GUILabelPanel(outputLogFile,"Output Log File" ,200));
			
	return topPanel;
		
		
	}
	
	public void displayPreferences(Object component){
		// show the stored output log file
		String file = Preferences.get("OutputLogFile","");
		outputLogFile.setText(file);
	}
	
	
	public void actionPerformed(ActionEvent e){
		//set the output log file
		Preferences.set("OutputLogFile", outputLogFile.getText());

		// save the preferences
		Preferences.write();
		
	}
}// end of class
