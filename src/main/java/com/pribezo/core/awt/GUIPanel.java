/*
 * Paints a panel's background and optional border in paintPanel, then its children over it, either
 * straight to the screen or through an off-screen image the size of the panel. The insets reserve
 * 2 pixels on every side whenever any border is set. An optional fixed size overrides the layout's
 * preferred width or height, one dimension at a time.
 */
package com.pribezo.core.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Rectangle;

/**
 * A panel with a border of one of several types, painted by paintPanel(), and
 * optionally double buffered.
 */
public class GUIPanel extends Panel {

	// border types
	public final static int NO_BORDER = 0;
	public final static int WHITE_BORDER = 2;
	public final static int RAISED_BORDER = 3;
	public final static int ETCHED_BORDER = 7;

	private int borderType = NO_BORDER;
	private Dimension size;
	private boolean doubleBuffered;
	private Image buffer;

	public GUIPanel() {
		setBackground(LookAndFeel.getBackgroundColor());
	}

	// a width or height below 0 is left to the layout
	public GUIPanel(Dimension size) {
		this();
		this.size = size;
	}

	public void setBorderType(int borderType) {
		this.borderType = borderType;
		repaint();
	}

	public void setDoubleBuffered(boolean state) {
		doubleBuffered = state;
	}

	public Dimension getPreferredSize() {
		Dimension preferred = super.getPreferredSize();
		// Each dimension is checked on its own, so a size of (200, -1) fixes the width at 200 and
		// keeps the layout's height.
		if (size != null && size.width >= 0) {
            preferred.width = size.width;
        }
		if (size != null && size.height >= 0) {
            preferred.height = size.height;
        }
		return preferred;
	}

	public Insets getInsets() {
		int border = (borderType == NO_BORDER) ? 0 : 2;
		return new Insets(border, border, border, border);
	}

	// the area inside the border
	public Rectangle getDrawableRectangle() {
		// With a border on a 100 by 50 panel, this gives (2, 2, 96, 46).
		Insets insets = getInsets();
		return new Rectangle(insets.left, insets.top,
		                     getSize().width - insets.left - insets.right,
		                     getSize().height - insets.top - insets.bottom);
	}

	// paints the background and the border; subclasses paint over it
	public void paintPanel(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getSize().width, getSize().height);
		if (borderType == WHITE_BORDER) {
			g.setColor(Color.white);
			g.drawRect(0, 0, getSize().width - 1, getSize().height - 1);
		}
		else if (borderType != NO_BORDER) {
			g.setColor(getBackground());
			g.draw3DRect(0, 0, getSize().width - 1, getSize().height - 1, borderType != ETCHED_BORDER);
		}
	}

	public void update(Graphics g) {
		// Skips the default clearing in update, since paintPanel fills the whole area anyway.
		paint(g);
	}

	public void paint(Graphics g) {
		if (!doubleBuffered || getSize().width <= 0 || getSize().height <= 0) {
			paintPanel(g);
			super.paint(g);
			return;
		}
		// The buffer is rebuilt only when the panel's size has changed, so repaints at a steady
		// size reuse one image.
		if (buffer == null || buffer.getWidth(this) != getSize().width || buffer.getHeight(this) != getSize().height) {
            buffer = createImage(getSize().width, getSize().height);
        }
		Graphics bg = buffer.getGraphics();
		paintPanel(bg);
		super.paint(bg);
		bg.dispose();
		g.drawImage(buffer, 0, 0, this);
	}
}
