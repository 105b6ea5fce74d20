package com.pribezo.enterpriseGateway.application;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

//
// ParamPanel
//
//  A label and the component it names (a ParamField, a text field or a combo
//  box), side by side or the label above.
//
public class ParamPanel extends JPanel {
	public ParamPanel(String labelText, JComponent component) {
		this(labelText, component, SwingConstants.LEFT, false);
	}

	/**
	 * @param align SwingConstants.LEFT, CENTER or RIGHT: where the pair sits in the panel
	 * @param labelAbove true puts the label above the component, false before it
	 */
	public ParamPanel(String labelText, JComponent component, int align, boolean labelAbove) {
		this(labelText, component, align, 5, labelAbove);
	}

	/**
	 * @param gap the space between the label and the component, in pixels
	 */
	public ParamPanel(String labelText, JComponent component, int align, int gap, boolean labelAbove) {
		super();
		setAlignmentX(Component.LEFT_ALIGNMENT);

		JLabel label = new JLabel(labelText);
		label.setFont(PropertyPanel.tinyFont);
		label.setLabelFor(component);

		if (labelAbove) {
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			float alignmentX = (align == SwingConstants.RIGHT) ? Component.RIGHT_ALIGNMENT : (align == SwingConstants.LEFT) ? Component.LEFT_ALIGNMENT : Component.CENTER_ALIGNMENT;
			label.setAlignmentX(alignmentX);
			component.setAlignmentX(alignmentX);
			add(label);
			add(Box.createVerticalStrut(gap));
			add(component);
		} else {
			int flowAlign = (align == SwingConstants.RIGHT) ? FlowLayout.RIGHT : (align == SwingConstants.LEFT) ? FlowLayout.LEFT : FlowLayout.CENTER;
			setLayout(new FlowLayout(flowAlign, gap, 0));
			add(label);
			add(component);
		}
	}
}
