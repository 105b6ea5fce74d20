package com.pribezo.core.swing_ext;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.swing.GUIMenuBar;
import com.pribezo.core.swing.GUIWindow;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
  *GUIApplicationWindow.java
  *
  *<br>Description: The main window of an application. A top level frame with a menu bar;
  *<br>closing it ends the application. The File menu opens the Preferences window.
  */


public class GUIApplicationWindow extends GUIWindow {
	
	public static final Color DEFAULT_FOREGROUND_COLOR = new Color(0, 153, 255);
	public static final Color DEFAULT_BACKGROUND_COLOR = Color.black;

	/**
	 * Constructor
	 */
	public GUIApplicationWindow(){
		super(null, FRAME);
		if (GUIApplicationLoader.applicationTitle != null)
			setTitle(GUIApplicationLoader.applicationTitle);
		setStandAlone(true);
		getOKButton().setVisible(false);
		getCancelButton().setVisible(false);
		createMenuBar();
	}
	
	/**
	 * Creates the menu bar. Subclasses overwrite this to install their own GUIMenuBar.
	 */
	public void createMenuBar(){
		setMenuBar(new GUIMenuBar());
	}
	
	/**
	 * Sets the menu bar; this window listens to all of its items.
	 */
	public void setMenuBar(GUIMenuBar menuBar){
		super.setMenuBar(menuBar);
		if (menuBar != null)
			menuBar.addActionListener(this);
	}
	
	/**
	 * Handles the exit buttons and the File menu.
	 */
	public void actionPerformed(ActionEvent e){
		super.actionPerformed(e);
		String command = e.getActionCommand();
		if (GUIMenuBar.PREFERENCES.equals(command)) {
			new GUIPreferencesWindow(getParentFrame()).displayWindow(this);
		} else if (GUIMenuBar.ABOUT.equals(command)) {
			GUIAlertBox.displayMessage(this, ((JFrame) getParentFrame()).getTitle());
		} else if (GUIMenuBar.EXIT.equals(command)) {
			closeButtonPressed();
		}
	}
	
}// end of class
