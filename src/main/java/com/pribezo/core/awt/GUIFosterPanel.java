package com.pribezo.core.awt;

import java.awt.Component;

/**
 * A panel fostering a set of components, such as the buttons of a Selector.
 */
public class GUIFosterPanel extends GUIPanel {

	public Component[] getComponentArray() {
		return getComponents();
	}

	// repaints one of the fostered components
	public void paintComponent(Component component) {
		component.repaint();
	}
}
