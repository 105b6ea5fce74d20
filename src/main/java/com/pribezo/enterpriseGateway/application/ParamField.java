package com.pribezo.enterpriseGateway.application;

import com.pribezo.core.swing.GUITextField;

import java.awt.event.ActionListener;

//
// ParamField
//
//  A small text field for one reader parameter: a whole number kept within a
//  range, or free text (a hex password). The listener hears Enter and the
//  loss of the focus.
//
public class ParamField extends GUITextField {

	/**
	 * A number field; a value outside min..max is set to the nearer end.
	 */
	public ParamField(ActionListener listener, int min, int max) {
		super(GUITextField.INTEGER, 4);
		setNumericalRange(min, max);
		init(listener);
	}

	/**
	 * A free text field.
	 */
	public ParamField(ActionListener listener) {
		super(GUITextField.TEXT, 8);
		init(listener);
	}

	private void init(ActionListener listener) {
		setFont(PropertyPanel.tinyFont);
		setListenForLostFocus(true);
		if (listener != null) {
			addActionListener(listener);
		}
	}
}
