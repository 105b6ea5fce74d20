package com.pribezo.enterpriseGateway;

import com.pribezo.core.swing.GUIMenuBar;
import com.pribezo.enterpriseGateway.application.ApplicationManager;
import com.pribezo.enterpriseGateway.application.ApplicationPanel;

import java.util.Iterator;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The Gateway's menu bar: the core File menu, an Applications menu with every
 * installed application, and a Tools menu with the tool windows. Every item's
 * command reaches GatewayWindow.actionPerformed.
 */
public class GatewayMenuBar extends GUIMenuBar implements MenuListener {
	public static JMenuItem DEBUG_MENU_ITEM = new JMenuItem("Debug Output Log");

	private JMenu applicationsMenu;

	public GatewayMenuBar() {
		super();
		// The applications are installed after the menu bar is made.
		applicationsMenu = addMenu(Messages.getString("GatewayMenuBar.MenuApplications"));
		applicationsMenu.addMenuListener(this);

		JMenu toolsMenu = addMenu("Tools");
		addMenuItem(toolsMenu, "TCP Listener");
		addMenuItem(toolsMenu, "Tag Survey");
		addMenuItem(toolsMenu, "Serial Port Manager");
		toolsMenu.addSeparator();
		DEBUG_MENU_ITEM.addActionListener(this);
		toolsMenu.add(DEBUG_MENU_ITEM);
	}

	/**
	 * Adds an item for each installed application that has none yet.
	 */
	private void addApplicationItems() {
		for (Iterator itr = ApplicationManager.getApplications().iterator(); itr.hasNext();) {
			String name = ((ApplicationPanel)itr.next()).getName();
			if (super.getMenuItem(applicationsMenu.getText(), name) == null) {
				addMenuItem(applicationsMenu, name);
			}
		}
	}

	public JMenuItem getMenuItem(String menuText, String itemText) {
		addApplicationItems();
		return super.getMenuItem(menuText, itemText);
	}

	public void menuSelected(MenuEvent e) {
		addApplicationItems();
	}

	public void menuDeselected(MenuEvent e) {
	}

	public void menuCanceled(MenuEvent e) {
	}
}
