package com.pribezo.core.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
  *GUILabelPanel.java
  *
  *<br>Description: A field with its label on the left, the label of a fixed width.
  */


public class GUILabelPanel extends JPanel {
	
	/**
	 * Constructor
	 * @param field the field, placed right of the label
	 * @param label the label text
	 * @param labelWidth the width of the label in pixels
	 */
	public GUILabelPanel(Component field, String label, int labelWidth){
		super();
		setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		JLabel text = new JLabel(label);
		text.setPreferredSize(new Dimension(labelWidth, text.getPreferredSize().height));
		add(text);
		add(field);
	}
	
}// end of class
