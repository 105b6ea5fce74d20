package com.pribezo.core.swing;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JLabel;

/**
  *GUILabel.java
  *
  *<br>Description: A label that shows text, or an image scaled to fit it.
  */


public class GUILabel extends JLabel {
	
	private Image image;

	/**
	 * Constructor
	 * @param text the label text
	 */
	public GUILabel(String text){
		super(text);
	}
	
	/**
	 * Constructor
	 * @param image the image shown, may be null
	 */
	public GUILabel(Image image){
		super();
		setImage(image);
	}
	
	/**
	 * Constructor
	 * @param image the image shown, may be null
	 * @param width the preferred width in pixels, 0 for none
	 * @param height the preferred height in pixels, 0 for none
	 */
	public GUILabel(Image image, int width, int height){
		this(image);
		if (width > 0 && height > 0)
			setPreferredSize(new java.awt.Dimension(width, height));
	}
	
	public Image getImage(){ return image; }
	
	/**
	 * Sets the image, scaled to the label's size when painted.
	 * @param image the new image, or null for none
	 */
	public void setImage(Image image){
		this.image = image;
		repaint();
	}
	
	protected void paintComponent(Graphics g){
		super.paintComponent(g);
		if (image != null)
			g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
	}
	
}// end of class
