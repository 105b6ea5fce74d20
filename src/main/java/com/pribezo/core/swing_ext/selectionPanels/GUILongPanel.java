package com.pribezo.core.swing_ext.selectionPanels;

import com.pribezo.core.swing.Utilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A Generic Panel that stacks its components left-to-right, then top-to-bottom.
 */
public class GUILongPanel extends JPanel implements ComponentListener {
	/**
	 * alignment constants
	 */
	public static final int LEFT = 0;
	public static final int CENTER = 1;
	public static final int RIGHT = 2;
	/**
	 * Holds the children; its null layout leaves all positions to layoutPanel.
	 */
	private GUILongPanelMainPanel mainPanel;
	private JScrollPane scrollPane;
	protected int hgap;
	protected int vgap;
	private int alignment;

	public GUILongPanel() {
		setLayout(new BorderLayout());
		setOpaque(false);

		mainPanel = new GUILongPanelMainPanel(this);
		mainPanel.setLayout(null);
		mainPanel.setOpaque(false);
		// Only a resize of this outer panel triggers layoutPanel; adding or removing components
		// does not.
		addComponentListener(this);

		scrollPane = new JScrollPane(mainPanel);
		add(scrollPane,BorderLayout.CENTER);
		hgap = 5;
		vgap = 5;
		setAlignment(LEFT);

	}

	public JComponent getMainPanel() {
		return mainPanel;
	}
	public JScrollPane getScrollPane() {
		return scrollPane;
	}

	/**
	 * Support the add() method
	 */
	public Component add(Component component) {
		// Children go to the inner panel, not this one, and are not placed until layoutPanel next
		// runs.
		getMainPanel().add(component);
		return component;
	}

	/**
	 * Support remove(component) method
	 */
	public void remove(Component component) {
		getMainPanel().remove(component);
	}
	/**
	 * Support the removeAll() method
	 */
	public void removeAll() {
		getMainPanel().removeAll();
	}

	/**
	 * support for setAlignment(int)
	 */
	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}
	/**
	 * Support for the getAlignment() method
	 */
	public int getAlignment() {
		return alignment;
	}

	/**
	 * layout the panel
	 */
	public void layoutPanel() {
		// get the visible size of the scroll panel
		Dimension oldSize = getScrollPane().getViewport().getSize();
		// Width comes from the viewport so lines wrap at the visible width; height is the inner
		// panel's current height, so the size check below sees only a change in height.
		oldSize.height = getMainPanel().getSize().height;
		Insets insets = getMainPanel().getInsets();

		int maxLineWidth = oldSize.width;
		// The first pass finds the widest line so every line gets the same alignment offset. With
		// hgap 5, no insets and widths 40 and 60, a line is 5+5+40+5+60+5 = 120.
		int widestLine = 0;
		int startIndex = 0;
		int endIndex = 0;

		// figure out how wide the lines are
		do {
			// find out how many components are on this line
			Dimension currentLineSize = new Dimension(0,0);
			endIndex = fitComponentsToLine(startIndex, maxLineWidth, currentLineSize);
			startIndex = endIndex+1;
			widestLine = Math.max(widestLine, currentLineSize.width);
		} while (endIndex < getMainPanel().getComponentCount());

		startIndex = 0;
		endIndex = 0;
		int y = vgap + insets.top;
		do {
			// place the components on this line
			Dimension currentLineSize = new Dimension(0,0);
			endIndex = fitComponentsToLine(startIndex, maxLineWidth, currentLineSize);
			layoutComponents(startIndex, endIndex, widestLine, maxLineWidth, y);
			// Lines are stacked using hgap as the gap between them.
			y = y + hgap + currentLineSize.height;
			startIndex = endIndex+1;
		} while (endIndex < getMainPanel().getComponentCount());
		y = y+ insets.bottom;

		// adjust the size of the main panel
		Dimension newSize = new Dimension(oldSize.width,y);
		// make sure to fire a proper event
		if (!newSize.equals(oldSize)) {
			getMainPanel().setSize(newSize);
			// The preferred size is what the scroll pane's viewport uses for the scroll extent.
			getMainPanel().setPreferredSize(newSize);
		}

		// for displays
		Utilities.layoutTree(getMainPanel());
	}
	/**
	 * Internal tool used to place components on the panel.
	 * Returns the component count once the components run out.
	 */
	private int fitComponentsToLine(int startIndex, int maxLineWidth, Dimension currentLineSize) {
		Insets insets = getMainPanel().getInsets();
		int index = startIndex;
		// start with the horizontal margins
		int width = hgap+hgap+insets.left+insets.right;
		Dimension size;
		Component component;

		try {
			while (true) {
				component = getMainPanel().getComponent(index);
				size = component.getPreferredSize();
				if (component.isVisible()==false) {
					// Hidden components take no space but still add an hgap.
					size = new Dimension(0,0);
				}
				width = width + size.width;
				if (width > maxLineWidth) {
					if (index == startIndex) {
						// at least try to display this component
						currentLineSize.width = width;
						currentLineSize.height = size.height;
						return index;
					}
					break;
				}
				width = width + hgap;
				currentLineSize.height = Math.max(currentLineSize.height, size.height);
				currentLineSize.width = width;
				index++;
			}
		} catch (Exception e) {
			return index;
		}
		return index-1;
	}
	/**
	 * Internal tool used to layout the components on a particular line
	 */
	private void layoutComponents(int startIndex, int endIndex, int lineWidth, int maxLineWidth, int y) {
		Insets insets = getMainPanel().getInsets();
		int xOffset = 0;
		if (getAlignment() == CENTER) {
			xOffset = (maxLineWidth - lineWidth)/2;
		}
		if (getAlignment() == RIGHT) {
			xOffset = maxLineWidth - lineWidth;
		}
		// start with the horizontal margins
		int x = xOffset+hgap+insets.left;
		Dimension size;
		Component component;

		for (int index=startIndex; index <= endIndex; index++) {
			try {
				component = getMainPanel().getComponent(index);
				size = component.getPreferredSize();
				if (component.isVisible()==false) {
					size = new Dimension(0,0);
				}

				component.setSize(size.width, size.height);
				component.setLocation(x,y);
				x = x+ size.width;
				x = x+ hgap;
			}catch (Exception e) {
			}
		}
	}

	/**
	 * Hook drawn over the inner panel's background; draws nothing here.
	 */
	public void paintMainPanel(Graphics g, Component mainPanel) {

	}
	public void componentResized(ComponentEvent e) {
		layoutPanel();
	}
	public void componentMoved(ComponentEvent e) {
	}
	public void componentHidden(ComponentEvent e) {
	}
	public void componentShown(ComponentEvent e) {
	}

}
