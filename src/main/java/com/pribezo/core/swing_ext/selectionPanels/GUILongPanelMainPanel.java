/*
 * Content panel of a GUILongPanel that, after normal painting, hands its Graphics to the owner's
 * paintMainPanel hook so the owner can draw on top.
 */
package com.pribezo.core.swing_ext.selectionPanels;

import java.awt.Graphics;

import javax.swing.JPanel;

public class GUILongPanelMainPanel extends JPanel {
	private GUILongPanel parentPanel;

	public GUILongPanelMainPanel(GUILongPanel parentPanel) {
		this.parentPanel = parentPanel;
	}

	/**
	 * Paint the screen
	 */
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		parentPanel.paintMainPanel(g,this);
	}
}
