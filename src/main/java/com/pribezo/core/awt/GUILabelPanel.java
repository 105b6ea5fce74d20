package com.pribezo.core.awt;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Label;

/**
 * A field with its label on the left.
 */
public class GUILabelPanel extends GUIPanel {

	public GUILabelPanel(java.awt.Component field, String label) {
		setLayout(new BorderLayout(5, 0));
		Label text = new Label(label);
		text.setFont(LookAndFeel.getLabelFont());
		add(text, BorderLayout.WEST);
		add(field, BorderLayout.CENTER);
	}

	// adds a labelled text field to the container and returns the field
	public static GUITextField createTextField(Container container, String label) {
		GUITextField field = new GUITextField();
		container.add(new GUILabelPanel(field, label));
		return field;
	}
}
