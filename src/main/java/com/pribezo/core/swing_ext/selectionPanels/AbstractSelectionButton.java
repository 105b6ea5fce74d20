/*
 * Builds a bordered tile that acts as one selectable item. It has a small top caption, a bottom
 * caption that holds the text property, and a central label that callers fill through
 * getMainPanel. Selection is a plain flag shown only through the border: raised when off, lowered
 * when on. setSelected always sets the highlight to match, while setHighlighted changes only the
 * look. intersects and contains test the tile's bounds, so points and rectangles must be in the
 * parent's coordinates.
 */
package com.pribezo.core.swing_ext.selectionPanels;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

public abstract class AbstractSelectionButton extends JPanel {
	private JLabel topTextLabel;
	private JLabel bottomTextLabel;
	/**
	 * A JLabel used as a container; its BorderLayout lets content components be placed inside it.
	 */
	private JLabel mainPanel;
	private boolean isHighlighted;
	private boolean isSelected;

	public AbstractSelectionButton() {
		setLayout(new BorderLayout());
		setOpaque(true);

		JPanel centerPanel = new JPanel();
		centerPanel.setOpaque(false);
		centerPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		centerPanel.setLayout(new BorderLayout(0,2));
		add(centerPanel, BorderLayout.CENTER);

		topTextLabel = new JLabel();
		topTextLabel.setVerticalAlignment(JLabel.CENTER);
		topTextLabel.setHorizontalAlignment(JLabel.CENTER);
		topTextLabel.setFont(new Font("Dialog",Font.PLAIN,9));
		centerPanel.add(topTextLabel,BorderLayout.NORTH);

		bottomTextLabel = new JLabel();
		bottomTextLabel.setVerticalAlignment(JLabel.CENTER);
		bottomTextLabel.setHorizontalAlignment(JLabel.CENTER);
   		bottomTextLabel.setFont(new Font("Dialog",Font.PLAIN,9));
		centerPanel.add(bottomTextLabel,BorderLayout.SOUTH);

		mainPanel = new JLabel();
		mainPanel.setLayout(new BorderLayout());
		mainPanel.setOpaque(false);
		centerPanel.add(mainPanel, BorderLayout.CENTER);

		// Starting unselected also installs the raised bevel border.
		setSelected(false);
	}

	public JLabel getMainPanel() {
		return mainPanel;
	}
	public JLabel getTopTextLabel() {
		return topTextLabel;
	}
	public JLabel getBottomTextLabel() {
		return bottomTextLabel;
	}

	public void setText(String text) {
		bottomTextLabel.setText(text);
	}
	public String getText() {
		return bottomTextLabel.getText();
	}

	/**
	 * change my selection state
	 */
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
		setHighlighted(isSelected);
	}

	/**
	 * @return my selection state
	 */
	public boolean isSelected() {
		return isSelected;
	}

	/**
	 * show the highlight state but do not change my selected state
	 */
	protected void setHighlighted(boolean isHighlighted) {
		this.isHighlighted = isHighlighted;

		Border border = BorderFactory.createRaisedBevelBorder();
		if (isHighlighted) {
			border = BorderFactory.createLoweredBevelBorder();
		}
		setBorder(border);
	}

	protected boolean isHighlighted() {
		return isHighlighted;
	}

	public boolean intersects(Rectangle rectangle) {
		Rectangle test = getBounds();
		if (rectangle.intersects(test)) {
			return true;
		}
		return false;
	}

	/**
	 * Tests against getBounds, so the point is in the parent's coordinates rather than this
	 * component's own; a tile at (100,50) sized 40x40 contains parent point (120,60).
	 */
	public boolean contains(Point point) {
		Rectangle test = getBounds();
		if (test.contains(point)) {
			return true;
		}
		return false;
	}

	public void dispose() {
		try {
			finalize();
		} catch (Throwable e) {
			System.out.println("Error in finalize of Abstract Selection Button");
			System.out.println(e.toString());
		}
	}
}
