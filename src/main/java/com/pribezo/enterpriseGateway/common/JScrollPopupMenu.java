package com.pribezo.enterpriseGateway.common;

import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A popup menu that shows at most a given number of items at a time. The
 * others come into view with the mouse wheel, or while the pointer rests on
 * the first or last item shown: then the menu scrolls by one item every
 * scroll-speed milliseconds.
 */
public class JScrollPopupMenu extends JPopupMenu implements MouseWheelListener, ActionListener {
	private int maxItems = Integer.MAX_VALUE;
	private int firstItem;
	private Timer timer = new Timer(100, this);

	public JScrollPopupMenu() {
		super();
		addMouseWheelListener(this);
	}

	/** The number of items shown at a time. */
	public void setMaxItems(int maxItems) {
		this.maxItems = Math.max(1, maxItems);
	}

	/** The time in milliseconds between two steps of scrolling under a resting pointer. */
	public void setScrollSpeed(int milliseconds) {
		timer.setDelay(milliseconds);
	}

	public void setVisible(boolean visible) {
		if (visible) {
			firstItem = 0;
			showItems();
			timer.start();
		} else {
			timer.stop();
		}
		super.setVisible(visible);
	}

	public void mouseWheelMoved(MouseWheelEvent e) {
		scroll(e.getWheelRotation());
	}

	/** A timer step: scroll when the pointer rests on the first or last item shown. */
	public void actionPerformed(ActionEvent e) {
		if (!isShowing() || MouseInfo.getPointerInfo() == null)
			return;
		Point point = MouseInfo.getPointerInfo().getLocation();
		SwingUtilities.convertPointFromScreen(point, this);
		Component item = getComponentAt(point);
		Component[] items = getComponents();
		if (firstItem > 0 && item == items[firstItem])
			scroll(-1);
		else if (firstItem + maxItems < items.length && item == items[firstItem + maxItems - 1])
			scroll(1);
	}

	private void scroll(int items) {
		int first = Math.max(0, Math.min(getComponentCount() - maxItems, firstItem + items));
		if (first == firstItem)
			return;
		firstItem = first;
		showItems();
		pack();
	}

	private void showItems() {
		Component[] items = getComponents();
		for (int i = 0; i < items.length; i++)
			items[i].setVisible(i >= firstItem && i < firstItem + maxItems);
	}
}
