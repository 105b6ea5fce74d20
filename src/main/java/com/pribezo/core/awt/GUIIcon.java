/*
 * Paints a line of text inside a one-pixel frame, sized to the text plus padding of 4 pixels on
 * each side and 2 above and below.
 */
package com.pribezo.core.awt;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * A small box of text, such as a tool tip.
 */
public class GUIIcon extends Canvas {

	private String text;

	public GUIIcon(String text) {
		this.text = text;
	}

	public Dimension getPreferredSize() {
		FontMetrics fm = getFontMetrics(getFont());
		return new Dimension(fm.stringWidth(text) + 8, fm.getHeight() + 4);
	}

	public void paint(Graphics g) {
		Dimension d = getSize();
		g.setColor(getBackground());
		g.fillRect(0, 0, d.width, d.height);
		g.setColor(getForeground());
		g.drawRect(0, 0, d.width - 1, d.height - 1);
		// A baseline of 2 plus the ascent puts the top of the text at the 2-pixel padding.
		g.drawString(text, 4, 2 + g.getFontMetrics().getAscent());
	}
}
