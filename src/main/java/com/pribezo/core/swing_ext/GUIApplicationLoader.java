package com.pribezo.core.swing_ext;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.swing.GUIWindow;
import com.pribezo.core.util.Preferences;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
  *GUIApplicationLoader.java
  *
  *<br>Description: The loader window shown while an application starts. Subclasses
  *<br>overwrite start() to build the main window, reporting each step with setProgress.
  */


public abstract class GUIApplicationLoader extends GUIWindow {
	
	private JLabel nameLabel = new JLabel(" ", JLabel.CENTER);
	private JLabel subTitleLabel = new JLabel(" ", JLabel.CENTER);
	private JLabel versionLabel = new JLabel(" ", JLabel.CENTER);
	private JLabel copyrightLabel = new JLabel(" ", JLabel.CENTER);
	private JLabel docControlLabel = new JLabel(" ", JLabel.CENTER);
	private JLabel statusLabel = new JLabel(" ", JLabel.CENTER);
	private JProgressBar progressBar = new JProgressBar();
	
	/** The name and version of the application loading: the title of its main window. */
	static String applicationTitle;

	/**
	 * Constructor
	 */
	public GUIApplicationLoader(){
		super(null, FRAME);
		getOKButton().getParent().getParent().setVisible(false);
		
		nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD, 24f));
		progressBar.setStringPainted(true);
		
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(20,40,20,40));
		panel.setLayout(new GridLayout(0,1,5,5));
		panel.add(nameLabel);
		panel.add(subTitleLabel);
		panel.add(versionLabel);
		panel.add(progressBar);
		panel.add(statusLabel);
		panel.add(copyrightLabel);
		panel.add(docControlLabel);
		getMainPanel().add(panel);
	}
	
	/**
	 * Builds the application. Called by startLoading().
	 * @return the main window of the application
	 */
	protected abstract Component start();
	
	/**
	 * Applies the Look And Feel preferences, runs start() and closes this window.
	 */
	public void startLoading(){
		GUIPreferenceLookAndFeel.setLookAndFeel();
		GUIPreferenceLookAndFeel.setLookAndFeelFontSize();
		try {
			start();
		} catch (Exception e){
			GUIAlertBox.displayError(this, "start " + nameLabel.getText(), e);
		}
		closeWindow();
	}
	
	public void setApplicationName(String name){
		nameLabel.setText(name);
		setTitle(name);
		setApplicationTitle();
	}
	
	public void setApplicationSubTitle(String subTitle){ subTitleLabel.setText(subTitle); }
	
	public void setApplicationCopyright(String copyright){ copyrightLabel.setText(copyright); }
	
	public void setApplicationDocControl(String docControl){ docControlLabel.setText(docControl); }
	
	public void setApplicationVersion(String version){ versionLabel.setText(version); setApplicationTitle(); }
	
	private void setApplicationTitle(){
		applicationTitle = nameLabel.getText() + (versionLabel.getText().trim().length() > 0 ? ", " + versionLabel.getText() : "");
	}
	
	/**
	 * Sets the name of the directory that holds the application's files.
	 */
	public void setApplicationDirectory(String name){ Preferences.setApplicationDirectory(name); }
	
	public void setForeground(Color color){
		super.setForeground(color);
		if (statusLabel == null)
			return;
		nameLabel.setForeground(color);
		subTitleLabel.setForeground(color);
		versionLabel.setForeground(color);
	}
	
	public void setProgressMaxValue(int max){ progressBar.setMaximum(max); }
	
	/**
	 * Shows the next step of the loading.
	 * @param status the text describing the step
	 */
	public void setProgress(String status){
		progressBar.setValue(progressBar.getValue() + 1);
		statusLabel.setText(status);
		statusLabel.paintImmediately(statusLabel.getVisibleRect());
		progressBar.paintImmediately(progressBar.getVisibleRect());
	}
	
}// end of class
