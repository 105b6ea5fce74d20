package com.pribezo.enterpriseGateway.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.text.JTextComponent;

/**
 * Makes Enter in a text field or area submit it: either an action event (source
 * the field, command its text) to a listener, or a click of a button. The Enter
 * key itself is consumed, so a text area gets no new line.
 */
public class SubmitKeyAdapter extends KeyAdapter {
	private JTextComponent field;
	private ActionListener listener;
	private AbstractButton button;

	public SubmitKeyAdapter(JTextComponent field, ActionListener listener) {
		this.field = field;
		this.listener = listener;
	}

	public SubmitKeyAdapter(JTextComponent field, AbstractButton button) {
		this.field = field;
		this.button = button;
	}

	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() != KeyEvent.VK_ENTER)
			return;
		e.consume();
		if (listener != null)
			listener.actionPerformed(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, field.getText()));
		if (button != null)
			button.doClick();
	}
}
