/*
 * Offers three checkboxes for reader settings (optimize, restore, and a restore prompt) plus a
 * reset button, each saved under the keys below. displayPreferences loads the stored states into
 * the boxes. Every action, from any box or from the button, writes all three current states back
 * and persists them.
 */
package com.pribezo.enterpriseGateway.preferences;

import com.pribezo.core.swing_ext.GUIPreferencePanel;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class PreferencesOptimize extends GUIPreferencePanel implements ActionListener {
	public static final String OPTIMIZE_STRING = "OptimizeReaderSettings";
	public static final String RESTORE_STRING = "RestoreReaderSettings";
	/**
	 * The stored defaults are optimize on, restore off and prompt on; the reset button applies the
	 * same set.
	 */
	public static final String RESTOREPROMPT_STRING = "RestoreReaderSettingsPrompt";
	
	private JButton defaultButton;
	private JCheckBox optimizeCheckBox;
	private JCheckBox restoreCheckBox;
	private JCheckBox restorePromptCheckBox;

	public PreferencesOptimize() {
		super();
		setName(Messages.getString("PreferencesOptimize.Title"));

		StringBuffer sb = new StringBuffer();
		sb.append(Messages.getString("PreferencesOptimize.Instructions1"));
		sb.append(Messages.getString("PreferencesOptimize.Instructions2"));
		sb.append(Messages.getString("PreferencesOptimize.Instructions3"));
		sb.append(Messages.getString("PreferencesOptimize.Instructions4"));
		setDescription(sb.toString());

		getMainPanel().setLayout(new BorderLayout());
		getMainPanel().add(createOptions(), BorderLayout.CENTER);
	}

	private Component createOptions() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(20, 5, 20, 5));

		JPanel checkboxPanel = new JPanel();
		checkboxPanel.setLayout(new BoxLayout(checkboxPanel, BoxLayout.PAGE_AXIS));
		panel.add(checkboxPanel, BorderLayout.CENTER);

		optimizeCheckBox = new JCheckBox(Messages.getString("PreferencesOptimize.CheckBox.OptimizeSettings"));
		optimizeCheckBox.addActionListener(this);
		checkboxPanel.add(optimizeCheckBox);

		restoreCheckBox = new JCheckBox(Messages.getString("PreferencesOptimize.CheckBox.RestoreSettings"));
		restoreCheckBox.addActionListener(this);
		checkboxPanel.add(restoreCheckBox);

		restorePromptCheckBox = new JCheckBox(Messages.getString("PreferencesOptimize.CheckBox.RestorePromptSettings"));
		restorePromptCheckBox.addActionListener(this);
		// The 20-pixel left margin indents the prompt box beneath the restore box.
		restorePromptCheckBox.setMargin(new Insets(0, 20, 0, 0));
		checkboxPanel.add(restorePromptCheckBox);

		defaultButton = new JButton(Messages.getString("PreferencesOptimize.Button.RestoreDefaults"));
		defaultButton.addActionListener(this);
		panel.add(defaultButton, BorderLayout.SOUTH);

		return panel;
	}

	public void displayPreferences(Object o) {
		// Loading needs no guard flag: JCheckBox.setSelected raises item events, not action
		// events, so it never triggers actionPerformed.
		boolean optimizeValue = Preferences.get(OPTIMIZE_STRING, true);
		optimizeCheckBox.setSelected(optimizeValue);
		boolean restoreValue = Preferences.get(RESTORE_STRING, false);
		restoreCheckBox.setSelected(restoreValue);
		boolean restorePromptValue = Preferences.get(RESTOREPROMPT_STRING, true);
		restorePromptCheckBox.setSelected(restorePromptValue);
	}

	public void actionPerformed(ActionEvent ev) {
		// The reset only changes the boxes; the shared code below then stores them, so a reset and
		// a manual click take the same save path.
		if (ev.getSource() == defaultButton) {
			optimizeCheckBox.setSelected(true);
			restoreCheckBox.setSelected(false);
			restorePromptCheckBox.setSelected(true);
		}
		// All three keys are written on every event, not just the one that changed, so after any
		// click the stored values match the checkboxes.
		Preferences.set(OPTIMIZE_STRING, optimizeCheckBox.isSelected());
		Preferences.set(RESTORE_STRING, restoreCheckBox.isSelected());
		Preferences.set(RESTOREPROMPT_STRING, restorePromptCheckBox.isSelected());
		Preferences.write();
	}
}
