/*
 * Draws the tag test display: the tag ID centred near the top, a message centred near the bottom,
 * and an optional result image centred between them. Setters store a value and repaint, and
 * paintComponent reads those values. Result images are loaded and scaled once, on the first paint,
 * to fit half the panel's size at that moment, and are looked up by file name.
 */
package com.pribezo.enterpriseGateway.engineering;

import com.pribezo.core.swing.Utilities;
import com.pribezo.enterpriseGateway.common.GatewayUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class GoNoGoTagPanel extends JPanel {
	/**
	 * Null, so setImageName(NO_IMAGE) means no image is drawn.
	 */
	public static final String NO_IMAGE = null;
	public static final String PASSED_IMAGE = "passed.gif";
	public static final String FAILED_IMAGE = "failed.gif";
	public static final String INTERMITTENT_IMAGE = "intermittent.gif";
	
	private int textHeight;
	private Hashtable imageTable;
	private String imageName;
	private String tagID;
	private String message;
	
	public GoNoGoTagPanel() {
		setOpaque(false);
		setForeground(new Color(0xEEEEBB));
		setFont(new Font(GatewayUtils.sserif, Font.BOLD, 36));
		setBorder(BorderFactory.createLineBorder(Color.lightGray));
		imageName = null;
		message = null;
		tagID = null;
	}
	
	public String getImageName() { return imageName; }
	public void setImageName(String imageName) {
		this.imageName = imageName;
		invalidate(); repaint();
	}

	public String getTagID() { return tagID; }
	public void setTagID(String tagID) {
		this.tagID = tagID;
		invalidate(); repaint();
	}
	
	public String getMessage() { return message; }
	public void setMessage(String message) {
		this.message = message;
		invalidate(); repaint();
	}	

	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The table is built only once, so images keep the size the panel had at its first paint.
		if (imageTable == null) {
			createImageTable(PASSED_IMAGE);
			createImageTable(FAILED_IMAGE);
			createImageTable(INTERMITTENT_IMAGE);
		}

		textHeight = g.getFontMetrics().getHeight();
		// Text baselines sit one text height plus 10 pixels in from the top and bottom edges.
		paintCenteredText(g, tagID, 10 + textHeight);
		paintCenteredText(g, message, getHeight() - 10 - textHeight);

		try {
			if (imageName != null) {
				Image image = (Image) imageTable.get(imageName);
				int imageWidth = image.getWidth(this);
				int imageHeight = image.getHeight(this);
				int imageX = (getWidth() - imageWidth) / 2;
				int imageY = (getHeight() - imageHeight) / 2; 
				g.drawImage(image, imageX, imageY, this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void paintCenteredText(Graphics g, String text, int y) {
		if (text == null)
			return;
		int stringWidth = g.getFontMetrics().stringWidth(text);
		int cx = (getWidth() - stringWidth) / 2;
		g.setColor(getForeground());
		g.drawString(text, cx, y);
	}

	// Scales the image to fit half the panel size and stores it under its name
	public void createImageTable(String imageName) {
		// Fits the image in half the panel while keeping its aspect ratio with the smaller scale,
		// e.g. a 400x300 panel gives a 200x150 box, so a 100x100 image scales by min(2.0, 1.5) =
		// 1.5 to 150x150.
		int width = getSize().width / 2;
		int height = getSize().height / 2;

		Image originalImage = Utilities.getImage(this, "icons", imageName);
		double xScale = (double) width / originalImage.getWidth(this);
		double yScale = (double) height / originalImage.getHeight(this);
		double scale = Math.min(xScale, yScale);
		width = (int) (originalImage.getWidth(this) * scale);
		height = (int) (originalImage.getHeight(this) * scale);

		if (imageTable == null)
			imageTable = new Hashtable();
			
		Image image = originalImage.getScaledInstance(width, height, Image.SCALE_FAST);
		try {
			// Blocks until the scaled image is ready, so paintComponent can read its real width
			// and height; wait failures are ignored and the image is stored anyway.
			MediaTracker tracker = new MediaTracker(this);
			tracker.addImage(image, 0);
			tracker.waitForAll();
		} catch (Exception e) { }
		
		imageTable.put(imageName, image);

	}

}
