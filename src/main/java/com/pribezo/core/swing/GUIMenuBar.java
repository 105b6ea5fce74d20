package com.pribezo.core.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
  *GUIMenuBar.java
  *
  *<br>Description: The menu bar of a GUIWindow. It starts with a File menu holding
  *<br>Preferences, About and Exit; subclasses add their own menus with addMenu and
  *<br>addMenuItem. Every item's action reaches the listeners of the menu bar.
  */


public class GUIMenuBar extends JMenuBar implements ActionListener {
	
	public static final String PREFERENCES = "Preferences";
	public static final String ABOUT = "About";
	public static final String EXIT = "Exit";
	
	private Vector listeners = new Vector();

	/**
	 * Constructor
	 */
	public GUIMenuBar(){
		super();
		JMenu file = addMenu("File");
		addMenuItem(file, PREFERENCES);
		addMenuItem(file, ABOUT);
		file.addSeparator();
		addMenuItem(file, EXIT);
	}
	
	/**
	 * Adds a menu at the end of the bar.
	 * @param text the menu title
	 */
	public JMenu addMenu(String text){
		JMenu menu = new JMenu(text);
		add(menu);
		return menu;
	}
	
	/**
	 * Adds an item whose text is also its action command.
	 * @param menu the menu to hold it
	 * @param text the item text
	 */
	public JMenuItem addMenuItem(JMenu menu, String text){
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(this);
		menu.add(item);
		return item;
	}
	
	/**
	 * Returns the item of the given text in the menu of the given title, or null.
	 */
	public JMenuItem getMenuItem(String menuText, String itemText){
		for (int i=0; i<getMenuCount(); i++){
			JMenu menu = getMenu(i);
			if (menu == null || !menu.getText().equals(menuText))
				continue;
			for (int j=0; j<menu.getItemCount(); j++){
				JMenuItem item = menu.getItem(j);
				if (item != null && item.getText().equals(itemText))
					return item;
			}
		}
		return null;
	}
	
	public void addActionListener(ActionListener l){
		listeners.addElement(l);
	}
	
	/**
	 * Hands an item's action on to the listeners.
	 */
	public void actionPerformed(ActionEvent e){
		for (int i=0; i<listeners.size(); i++)
			((ActionListener) listeners.elementAt(i)).actionPerformed(e);
	}
	
}// end of class
