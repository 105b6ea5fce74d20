package com.pribezo.enterpriseGateway;

import com.pribezo.core.swing.GUILabelPanel;
import com.pribezo.core.swing.GUIWindow;

import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks for the username and password of a reader. A modal window: after
 * displayWindow() returns, getExitButton() tells whether OK was pressed.
 */
public class ReaderLoginWindow extends GUIWindow {
	private JTextField usernameField = new JTextField(15);
	private JPasswordField passwordField = new JPasswordField(15);

	public ReaderLoginWindow(Frame parentFrame) {
		super(parentFrame, MODAL_DIALOG);
		setTitle("Reader Login");
		getCloseButton().setVisible(false);

		JPanel panel = new JPanel();
		panel.setLayout(new GridLayout(0, 1, 5, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 5, 15));
		panel.add(new GUILabelPanel(usernameField, "Username", 100));
		panel.add(new GUILabelPanel(passwordField, "Password", 100));
		getMainPanel().add(panel);

		// Enter in either field is OK.
		usernameField.addActionListener(this);
		passwordField.addActionListener(this);
	}

	public void actionPerformed(java.awt.event.ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == usernameField || e.getSource() == passwordField) {
			okButtonPressed();
		}
	}

	/** Sets the username shown; null shows the readers' default, "alien". */
	public void setUsername(String username) {
		usernameField.setText(username == null ? "alien" : username);
	}

	/** Sets the password shown; null shows the readers' default, "password". */
	public void setPassword(String password) {
		passwordField.setText(password == null ? "password" : password);
	}

	public String getUsername() {
		return usernameField.getText();
	}

	public String getPassword() {
		return new String(passwordField.getPassword());
	}
}
