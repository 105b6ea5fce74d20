package com.pribezo.enterpriseGateway.application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The parameter fields of the panels: numbers within a range, or free text. */
public class ParamFieldTest {

	@Test
	void testNumberFieldsKeepToTheirRangeAndTextFieldsKeepTheText() {
		List<String> heard = new ArrayList<String>();
		// the G2 mask's bit length field
		ParamField length = new ParamField(e -> heard.add(((ParamField) e.getSource()).getText()), 0, 255);
		length.setText(300);
		assertEquals(255, length.getInteger());
		length.setText("-4");
		assertEquals("0", length.getText());
		length.setText("12");
		length.postActionEvent();
		assertEquals("[12]", heard.toString());

		// a field without a listener, and the access password field
		ParamField offset = new ParamField(null, 0, 16);
		offset.setText(17);
		assertEquals(16, offset.getInteger());
		// Without a range, the text is kept as typed, spaces included.
		ParamField password = new ParamField(null);
		password.setText("00 11 22 33");
		assertEquals("00 11 22 33", password.getText());
	}
}
