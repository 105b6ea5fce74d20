package com.pribezo.core.swing_ext;

import com.pribezo.core.swing.GUIWindow;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
  *GUIPreferencesWindow.java
  *
  *<br>Description: Application Preferences
  *<br>
  */


public class GUIPreferencesWindow extends GUIWindow implements ChangeListener {
	
	/**
	 * Shared by every window, so each panel is a single instance. A Swing component has only one
	 * parent, so adding it to a second window's tabs removes it from the first.
	 */
	private static Vector preferencesList;
	
	private JTabbedPane tabPane;

	/**
	 * Constructor
	 * @param owner the parent frame
	 */
	public GUIPreferencesWindow(Frame owner){
		super(owner, 7);
		// Buttons are hidden because each panel saves its values on every action.
		getOKButton().setVisible(false);
		getCancelButton().setVisible(false);
		
		setTitle("Preferences");

		
		tabPane = new JTabbedPane();
		tabPane.setPreferredSize(new Dimension(700,450));
		tabPane.setBorder(BorderFactory.createEmptyBorder(20,5,5,5));
		tabPane.addChangeListener(this);
		getMainPanel().add(tabPane,BorderLayout.CENTER);
	}

	/**
	 * Adds a Preference Panel to this window.
	 * @param pref a GUIPreferencePanel
	 */
	public static void addPreference(GUIPreferencePanel pref){
		
		//if list does not exist create it and add preferences that should come after introduced options
		if (preferencesList == null){
			// Built-in panels are created on the first call. Later panels are inserted at index 0,
			// so the last one added comes first. Adding A and then B gives B, A, LookAndFeel,
			// OutputLog.
			preferencesList = new Vector();
			preferencesList.addElement(new GUIPreferenceLookAndFeel());
			preferencesList.addElement(new GUIPreferenceOutputLog());
		}
		
		// add input preference at beginning of list
		if (pref != null)
			preferencesList.insertElementAt(pref, 0);
	}
	
	public static void removePreferences(){
		// Leaves an empty non-null list, so the built-in panels are not re-added. Tabs already
		// built in a window stay.
		preferencesList = new Vector();
	}
	
	public void displayWindow(Component src, Rectangle size){
		
		// first make sure there are preferences
		if (preferencesList == null) 
			addPreference(null);
			
		// Tabs are built only once per window, so panels added afterwards do not appear in a
		// window that already has tabs.
		if (tabPane.getTabCount()<= 0){
			for (int i=0; i<preferencesList.size(); i++){
				
				try {
					GUIPreferencePanel pref = (GUIPreferencePanel) preferencesList.elementAt(i);
					tabPane.add(pref.getName(),pref);
					
				} catch (Exception e){
					System.out.println("Error Adding Preference Panel");
					System.out.println(e.toString());
				}
			}
			// Fills the initially selected panel from stored preferences even if adding tabs fired
			// no change event.
			stateChanged(null);
		}
		
		super.displayWindow(src,size);
	}
	
	/**
	 * Will display the preference panel of the new tab that is selected
	 */
	public void stateChanged(ChangeEvent e){
		// Each panel reloads its stored values whenever its tab is selected. A missing selection
		// or any error is ignored.
		try {
			GUIPreferencePanel panel= (GUIPreferencePanel) tabPane.getSelectedComponent();
			panel.displayPreferences(null);
		} catch (Exception exc){}
	}
}// end of class
