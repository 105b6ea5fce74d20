package com.pribezo.core.swing;

import java.awt.Component;

import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
  *GUILookAndFeel.java
  *
  *<br>Description: Switches the Swing look and feel. A look and feel that cannot be
  *<br>set leaves the current one in place.
  *<br>
  */


public class GUILookAndFeel {
	
	/** The class name of the look and feel now set; null until one is set here */
	public static String currentLookAndFeel;
	
	private GUILookAndFeel(){}
	
	/**
	 * Sets the look and feel by class name; on failure prints one line and keeps the current one
	 * @param root a component whose tree is updated to the new look and feel, or null
	 * @param lafClassName the class name of the look and feel
	 */
	public static void setLookAndFeel(Component root, String lafClassName){
		try {
			UIManager.setLookAndFeel(lafClassName);
			if (root != null)
				SwingUtilities.updateComponentTreeUI(root);
		} catch (Exception | LinkageError e){
			System.out.println("Look and feel not set: " + lafClassName + " (" + e + ")");
		}
		LookAndFeel laf = UIManager.getLookAndFeel();
		currentLookAndFeel = (laf == null) ? null : laf.getClass().getName();
	}
	
	/**
	 * Sets the look and feel of the platform
	 * @param root a component whose tree is updated, or null
	 */
	public static void setNativePlatformLookAndFeel(Component root){
		setLookAndFeel(root, UIManager.getSystemLookAndFeelClassName());
	}
	
	/**
	 * Sets the cross-platform (Metal) look and feel
	 * @param root a component whose tree is updated, or null
	 */
	public static void setCrossPlatformLookAndFeel(Component root){
		setLookAndFeel(root, UIManager.getCrossPlatformLookAndFeelClassName());
	}
	
}// end of class
