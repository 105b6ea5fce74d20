package com.pribezo.core.awt;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;

/**
  *Utilities.java
  *
  *<br>Description: Static helpers for AWT components
  *<br>
  */


public class Utilities {
	
	private static Applet parentApplet;
	
	private Utilities(){}
	
	/**
	 * Returns the image dir/file; the same as com.pribezo.core.swing.Utilities.getImage
	 */
	public static Image getImage(Component component, String dir, String file){
		return com.pribezo.core.swing.Utilities.getImage(component, dir, file);
	}
	
	/**
	 * Remembers the applet the AWT windows run in
	 */
	public static void setParentApplet(Applet applet){
		parentApplet = applet;
	}
	
	/**
	 * Returns the pop-up manager of the window holding the component, or null if it has none
	 */
	public static GUIPopUpManager getPopUpManager(Component component){
		Container top = (component instanceof Container) ? (Container) component : component.getParent();
		while (top != null && top.getParent() != null)
			top = top.getParent();
		return (top == null) ? null : findPopUpManager(top);
	}
	
	private static GUIPopUpManager findPopUpManager(Container container){
		Component[] children = container.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof GUIPopUpManager)
				return (GUIPopUpManager) children[i];
			if (children[i] instanceof Container && findPopUpManager((Container) children[i]) != null)
				return findPopUpManager((Container) children[i]);
		}
		return null;
	}
}
