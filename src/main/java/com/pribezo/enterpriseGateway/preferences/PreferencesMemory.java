/*
 * Provides a preference panel whose single button opens a shared memory-monitor window. The static
 * displayWindow builds that window once and keeps it in MEMORY_WINDOW until hideWindow closes and
 * clears it. The window shows GUIMemoryLog's memory label, an initially empty TIMER_LABEL, and the
 * start time recorded in uptime.
 */
package com.pribezo.enterpriseGateway.preferences;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.swing.Utilities;
import com.pribezo.core.swing_ext.GUIMemoryLog;
import com.pribezo.core.swing_ext.GUIPreferencePanel;
import com.pribezo.enterpriseGateway.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the memory utilized by the application.
 */
public class PreferencesMemory extends GUIPreferencePanel implements ActionListener
{
	public static JLabel TIMER_LABEL;
	public static GUIAlertBox MEMORY_WINDOW;

	/**
	 * Set each time a panel is constructed and read when the monitor window is built; a later
	 * panel replaces it, but a window already built keeps the old text.
	 */
	private static Date uptime;

	public PreferencesMemory()
	{
		super();
		setName(Messages.getString("PreferencesMemory.Title"));

		uptime = new Date();

		StringBuffer sb = new StringBuffer();
		sb.append(Messages.getString("PreferencesMemory.Instructions"));
		setDescription(sb.toString());

		getMainPanel().setLayout(new BorderLayout());
		getMainPanel().add(createOptions(), BorderLayout.CENTER);
	}

	private Component createOptions()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(20, 5, 20, 5));

		JButton button = new JButton(Messages.getString("PreferencesMemory.Button.Show"));
		button.addActionListener(this);
		panel.add(button);

		return panel;
	}

	public void displayPreferences(Object o)
	{
	}

	/**
	 * The Show button is the only registered source, so any action opens the window parented to
	 * this panel's frame.
	 */
	public void actionPerformed(ActionEvent ev)
	{
		displayWindow(this);
	}

	/**
	 * Displays the MemoryLog window for the user to view.
	 * @param parentComponent the visual parent of the memory window
	 */
	public static GUIAlertBox displayWindow(Component parentComponent)
	{
		// Built only on first use or after hideWindow; otherwise the existing window, with its
		// labels, is shown again.
		if (MEMORY_WINDOW == null)
		{
			MEMORY_WINDOW = new GUIAlertBox(Utilities.getParentFrame(parentComponent), 7, Messages.getString("PreferencesMemory.MemoryMonitorWindow.Title"));
			JPanel panel = new JPanel();
			panel.setLayout(new GridLayout(0, 1));
			panel.add(GUIMemoryLog.getMemoryDisplayLabel());
			TIMER_LABEL = new JLabel();
			panel.add(TIMER_LABEL);
			JLabel author = new JLabel(Messages.getString("PreferencesMemory.ApplicationStartedAt") + uptime.toString());
			panel.add(author);

			MEMORY_WINDOW.setComponent(panel);
		}
		MEMORY_WINDOW.displayWindow();
		return MEMORY_WINDOW;
	}

	/**
	 * Hides the MemoryLog window.
	 */
	public static void hideWindow()
	{
		if (MEMORY_WINDOW != null)
		{
			MEMORY_WINDOW.closeWindow();
			// Clearing the field makes the next displayWindow build a fresh window and a new
			// TIMER_LABEL.
			MEMORY_WINDOW = null;
		}
	}
}
