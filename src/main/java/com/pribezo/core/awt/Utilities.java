package com.pribezo.core.awt;

import java.awt.Component;
import java.awt.Image;

/**
  *Utilities.java
  *
  *<br>Description: Static helpers for AWT components
  *<br>
  */


public class Utilities {
	
	private Utilities(){}
	
	/**
	 * Returns the image dir/file; the same as com.pribezo.core.swing.Utilities.getImage
	 */
	public static Image getImage(Component component, String dir, String file){
		return com.pribezo.core.swing.Utilities.getImage(component, dir, file);
	}
}
