package com.pribezo.enterpriseGateway.common;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Lets only hex digits and spaces be typed into a text field or area; control
 * keys (backspace, enter...) pass.
 */
public class HexKeyAdapter extends KeyAdapter {

	public void keyTyped(KeyEvent e) {
		char c = e.getKeyChar();
		if (Character.digit(c, 16) < 0 && c != ' ' && !Character.isISOControl(c))
			e.consume();
	}
}
