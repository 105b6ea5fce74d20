package com.pribezo.enterpriseGateway.common;

import com.pribezo.core.swing.GUIWindow;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks the user a question, with a line of input (or, after hideInput(), just
 * OK / Cancel). A modal window: after displayWindow() returns, getExitButton()
 * tells whether OK was pressed and getInput() gives the text.
 */
public class PromptWindow extends GUIWindow {
	private JTextField inputField = new JTextField(25);

	public PromptWindow(Frame parentFrame, String title, String message) {
		super(parentFrame, MODAL_DIALOG);
		setTitle(title);
		getCloseButton().setVisible(false);

		JPanel panel = new JPanel();
		panel.setLayout(new GridLayout(0, 1, 5, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 5, 15));
		panel.add(new JLabel(message));
		panel.add(inputField);
		getMainPanel().add(panel);

		// Enter in the field is OK.
		inputField.addActionListener(this);
	}

	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == inputField)
			okButtonPressed();
	}

	/** Sets the text offered in the input line; null offers none. */
	public void setInput(String input) {
		inputField.setText(input == null ? GatewayUtils.mt : input);
	}

	/** The text of the input line, never null. */
	public String getInput() {
		return inputField.getText();
	}

	/** Shows the question with no input line. */
	public void hideInput() {
		inputField.setVisible(false);
	}
}
