/*
 * Exercises this package's AWT widgets. It covers text fields that filter what is set into them by
 * type, a Selector that tracks a panel's selected buttons from their mouse clicks, and a progress
 * bar's action listeners. The Selector test drives the buttons through the click helper, which
 * dispatches a synthetic press and release so the listener reacts as to a real click.
 */
package com.pribezo.core.awt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AwtWidgetsTest {

	@Test
	void textFieldsFilterTheirInputByType() {
		GUITextField integer = new GUITextField(GUITextField.INTEGER, 5);
		// Bounds are given larger first; the test expects 250 to come back clamped to 100, and
		// unparsable text to read as 0.
		integer.setNumericalRange(100, -5);
		integer.setText("250");
		assertEquals("100", integer.getText());
		integer.setText("x");
		assertEquals(0, integer.getInteger());
		GUITextField decimal = new GUITextField(GUITextField.DOUBLE);
		decimal.setText("2.5");
		assertEquals(2.5, decimal.getDouble());
		GUITextField file = new GUITextField(GUITextField.FILENAME, 10);
		// The filename filter is expected to drop the slash and the question mark, leaving
		// mylog.txt.
		file.setText("my/log?.txt");
		assertEquals("mylog.txt", file.getText());
	}

	@Test
	void selectorSelectsOneOrAGroupOfButtons() {
		GUIFosterPanel panel = new GUIFosterPanel();
		GUIButton[] buttons = new GUIButton[5];
		Selector selector = new Selector(panel);
		for (int i = 0; i < buttons.length; i++) {
			buttons[i] = new GUIButton("b" + i);
			buttons[i].addActionListener(selector);
			panel.add(buttons[i]);
		}
		click(buttons[1], 1, 0);
		click(buttons[3], 1, 0);
		// In the default mode a second click replaces the first selection.
		assertArrayEquals(new GUIButton[] {buttons[3]}, selector.getSelectedArray());

		selector.setSelectionMode(Selector.MULTIPLE_SELECTION);
		click(buttons[1], 1, 0);
		click(buttons[3], 1, ActionEvent.CTRL_MASK);
		assertArrayEquals(new GUIButton[] {buttons[1], buttons[3]}, selector.getSelectedArray());
		// The test expects shift to select from the last clicked button, 3, through to 4, dropping
		// button 1.
		click(buttons[4], 1, ActionEvent.SHIFT_MASK);
		assertArrayEquals(new GUIButton[] {buttons[3], buttons[4]}, selector.getSelectedArray());
		click(buttons[0], 1, 0);
		assertArrayEquals(new GUIButton[] {buttons[0]}, selector.getSelectedArray());
		// A double click is expected to add to the selection, as a ctrl click does.
		click(buttons[2], 2, 0);
		assertArrayEquals(new GUIButton[] {buttons[0], buttons[2]}, selector.getSelectedArray());
	}

	private static void click(GUIButton button, int clicks, int modifiers) {
		button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_PRESSED, 0, modifiers, 5, 5, clicks, false));
		button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_RELEASED, 0, modifiers, 5, 5, clicks, false));
	}

	@Test
	void progressBarListenersCanBeRemoved() {
		GUIProgressBar bar = new GUIProgressBar();
		List<String> heard = new ArrayList<String>();
		java.awt.event.ActionListener first = e -> heard.add("first");
		bar.addActionListener(first);
		bar.addActionListener(e -> heard.add("second"));
		bar.removeActionListener(first);
		bar.fireActionEvent("DisplayProgress");
		assertEquals(List.of("second"), heard);
	}
}
