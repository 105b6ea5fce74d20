/*
 * Checks the Swing GUITextField. Integer fields clamp to their range and truncate or zero bad
 * input, text typed straight into the document is normalised on lost focus, and a default field
 * keeps its text verbatim.
 */
package com.pribezo.core.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GUITextFieldTest {

	@Test
	void integerFieldClampsToItsRangeAndReadsUnparsableAsZero() {
		GUITextField field = new GUITextField(GUITextField.INTEGER, 5);
		field.setNumericalRange(10, 0);
		field.setText(25);
		assertEquals("10", field.getText());
		field.setText("-3");
		assertEquals(0, field.getInteger());
		// A decimal is truncated, not rounded: 7.9 shows as 7.
		field.setText("7.9");
		assertEquals("7", field.getText());
		field.setText("abc");
		assertEquals("0", field.getText());
	}

	@Test
	void typedTextIsNormalisedWhenReadAndOnLostFocus() {
		GUITextField field = new GUITextField(GUITextField.INTEGER);
		field.setNumericalRange(0, Math.pow(2, 4) - 1);
		StringBuilder fired = new StringBuilder();
		field.addActionListener(e -> fired.append(field.getText()));
		field.setListenForLostFocus(true);
		// typing goes to the document, past the filter
		field.setCaretPosition(0);
		// replaceSelection goes around setText, so 99 stays until focusLost clamps it to 2^4 - 1 =
		// 15 and fires the listener.
		field.replaceSelection("99");
		field.focusLost(null);
		assertEquals("15", fired.toString());
		assertEquals("15", field.getText());
	}

	@Test
	void textFieldKeepsWhatIsTyped() {
		GUITextField field = new GUITextField();
		field.setNumericalRange(0, 1);
		field.setText(" 12 abc ");
		assertEquals(" 12 abc ", field.getText());
		assertEquals(0, field.getInteger());
	}
}
