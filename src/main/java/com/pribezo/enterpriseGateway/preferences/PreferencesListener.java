/*
 * Builds a two-column preference panel: the left half controls network discovery (an on/off
 * checkbox, a heartbeat port field and a reset button), and the right half controls serial
 * discovery (on/off, scan every detected port or only a typed list, and a baud rate).
 * displayPreferences copies stored values from Preferences into the widgets and enables or
 * disables them to match. actionPerformed goes the other way: it stores the changed value, asks
 * the GatewayWindow to restart the matching discovery, then writes the preferences. The
 * isAdjusting flag is shared by the two methods, so widget updates made while loading are not
 * taken as user edits.
 */
package com.pribezo.enterpriseGateway.preferences;

import com.pribezo.core.swing.GUITextField;
import com.pribezo.core.swing_ext.GUIApplicationWindow;
import com.pribezo.core.swing_ext.GUIPreferencePanel;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.GatewayWindow;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseRFID.util.SerialManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class PreferencesListener extends GUIPreferencePanel implements ActionListener {
	/**
	 * Keys under which this panel's settings are stored in Preferences; being public, the same
	 * names are available to other classes.
	 */
	public static final String LISTENER_ENABLED = "ListenerEnabled";
	public static final String LISTENER_PORT = "ListenerPort";	
	public static final String SERIAL_ENABLED = "SerialEnabled";
	public static final String MAX_SERIAL_PORT = "MaxSerialPort";	
	public static final String SELECTED_SERIAL_PORTS = "SelectedSerialPorts";
	public static final String SCAN_ALL_SERIAL_PORTS = "ScanAllSerialPorts";
	public static final String SERIAL_BAUD_RATE = "SerialBaudRate";	
	/**
	 * Turned into text to form the stored baud-rate default in displayPreferences; it also appears
	 * as the last entry of the combo box list.
	 */
	public static final int DEFAULT_SERIAL_BAUD_RATE = 115200;

	/**
	 * Receives restartNetworkDiscovery or restartSerialDiscovery after each stored change.
	 */
	private GatewayWindow gatewayWindow;
	
	private JCheckBox enableListenerCheckbox;
	private GUITextField listenerField;
	private JButton defaultButton;
	
	private JLabel noSerialWarningLabel;
	private JCheckBox enableSerialCheckbox;
	private JRadioButton serialPortsDetectedRadio;
	private JRadioButton serialPortsSelectedRadio;
	private int numSerialPorts = 10;
	private GUITextField serialPortsDetectedField;
	private GUITextField serialPortsSelectedField;
	private JComboBox serialBaudComboBox;
	
	public static Font smallFont = new Font(GatewayUtils.sserif, Font.BOLD, 12);
	public static Font tinyFont = new Font(GatewayUtils.sserif, Font.BOLD, 11);
	public static Color foregroundColor = GUIApplicationWindow.DEFAULT_FOREGROUND_COLOR;
	/**
	 * True only while displayPreferences is filling the widgets. actionPerformed returns at once
	 * while it is set, because a programmatic JComboBox.setSelectedItem fires an ActionEvent.
	 * Without the flag, that event would store the value again and restart serial discovery.
	 */
	private boolean isAdjusting = false;
	
	public PreferencesListener(GatewayWindow gatewayWindow) {
		super();
		setName(Messages.getString("PreferencesListener.Title"));
		this.gatewayWindow = gatewayWindow;

		StringBuffer sb = new StringBuffer();
		sb.append(Messages.getString("PreferencesListener.DiscoveryInstructions1"));
		sb.append(Messages.getString("PreferencesListener.DiscoveryInstructions2"));
		sb.append(Messages.getString("PreferencesListener.DiscoveryInstructions3"));
		setDescription(sb.toString());

		// One row of two equal columns: network options on the left, serial options on the right.
		// Both builders assign the widget fields, so they must run before displayPreferences is
		// called.
		getMainPanel().setLayout(new GridLayout(1, 2));
		getMainPanel().add(createNetworkOptions());
		getMainPanel().add(createSerialOptions());
	}

	private Component createNetworkOptions() {
		JPanel panel = new JPanel();
		Border border1 = BorderFactory.createLineBorder(foregroundColor);
		TitledBorder border = BorderFactory.createTitledBorder(border1, Messages.getString("PreferencesListener.NetworkDiscovery"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, smallFont, foregroundColor);
		panel.setBorder(border);
	    panel.setLayout(new BorderLayout());

		StringBuffer sb = new StringBuffer();
		sb.append(Messages.getString("PreferencesListener.NetworkDiscoveryInstructions1"));
		sb.append(Messages.getString("PreferencesListener.NetworkDiscoveryInstructions2"));
		sb.append(Messages.getString("PreferencesListener.NetworkDiscoveryInstructions3"));
		sb.append(Messages.getString("PreferencesListener.NetworkDiscoveryInstructions4"));
		JLabel instructions = new JLabel(sb.toString());
		instructions.setFont(smallFont);
		panel.add(instructions, BorderLayout.NORTH);

		JPanel networkPanel = new JPanel();
	    networkPanel.setLayout(new BoxLayout(networkPanel, BoxLayout.PAGE_AXIS));

		enableListenerCheckbox = new JCheckBox(Messages.getString("PreferencesListener.Checkbox.EnableNetworkDiscovery"));
		enableListenerCheckbox.addActionListener(this);
		networkPanel.add(enableListenerCheckbox);

		JPanel listenerPortPanel = new JPanel();
		JLabel portLabel = new JLabel(Messages.getString("PreferencesListener.HeartbeatPort"));
		portLabel.setFont(smallFont);
		listenerPortPanel.add(portLabel);
		listenerField = new GUITextField(2, 5);
		// Accepted port numbers run from 1 to 65535, the span of non-zero TCP/UDP ports.
		listenerField.setNumericalRange(1, 65535);
		listenerField.addActionListener(this);
		listenerField.setFont(smallFont);
		listenerField.setListenForLostFocus(true);
		listenerPortPanel.add(listenerField);
		networkPanel.add(listenerPortPanel);

		defaultButton = new JButton(Messages.getString("PreferencesListener.Button.RestoreDefaults"));
		defaultButton.addActionListener(this);
		defaultButton.setFont(smallFont);
		networkPanel.add(defaultButton);

		networkPanel.add(Box.createVerticalGlue());
		
		panel.add(networkPanel, BorderLayout.CENTER);
		return panel;
	}
	
	private Component createSerialOptions() {
		JPanel panel = new JPanel();
		Border border1 = BorderFactory.createLineBorder(foregroundColor);
		TitledBorder border = BorderFactory.createTitledBorder(border1, Messages.getString("PreferencesListener.SerialDiscovery"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, smallFont, foregroundColor);
		panel.setBorder(border);
	    panel.setLayout(new BorderLayout());

		StringBuffer sb = new StringBuffer();
		sb.append(Messages.getString("PreferencesListener.SerialDiscoveryInstructions1"));
		sb.append(Messages.getString("PreferencesListener.SerialDiscoveryInstructions2"));
		sb.append(Messages.getString("PreferencesListener.SerialDiscoveryInstructions3"));
		JLabel instructions = new JLabel(sb.toString());
		instructions.setFont(smallFont);
		panel.add(instructions, BorderLayout.NORTH);

		JPanel serialPanel = new JPanel();
		serialPanel.setLayout(new BoxLayout(serialPanel, BoxLayout.PAGE_AXIS));
		serialPanel.add(Box.createVerticalGlue());
	    noSerialWarningLabel = new JLabel(Messages.getString("PreferencesListener.Warning.SerialDiscoveryNotAvailable"));
	    // Stays hidden until displayPreferences finds neither serial library on the class path.
	    noSerialWarningLabel.setVisible(false);
	    noSerialWarningLabel.setFont(smallFont);
	    noSerialWarningLabel.setForeground(Color.red);
		serialPanel.add(noSerialWarningLabel);

		JPanel enableSerialPanel = new JPanel();	
		enableSerialCheckbox = new JCheckBox(Messages.getString("PreferencesListener.Checkbox.EnableSerialDiscovery"));
		enableSerialCheckbox.addActionListener(this);
		enableSerialCheckbox.setAlignmentX(0.5f);
		enableSerialPanel.add(enableSerialCheckbox);
		serialPanel.add(enableSerialPanel);

		JPanel detectedPortsPanel = new JPanel();
		serialPortsDetectedRadio = new JRadioButton(Messages.getString("PreferencesListener.Radio.ScanAllPorts"), true);
		serialPortsDetectedRadio.addActionListener(this);
		serialPortsDetectedRadio.setFont(smallFont);
		detectedPortsPanel.add(serialPortsDetectedRadio);
		serialPortsDetectedField = new GUITextField(0, 25);
	    // Read-only display of the detected port names; nothing here ever enables it.
	    serialPortsDetectedField.setEnabled(false);
		detectedPortsPanel.add(serialPortsDetectedField);
		serialPanel.add(detectedPortsPanel);

		JPanel selectedPortsPanel = new JPanel();
		serialPortsSelectedRadio = new JRadioButton(Messages.getString("PreferencesListener.Radio.ScanSelectedPorts"), false);
		serialPortsSelectedRadio.addActionListener(this);
		serialPortsSelectedRadio.setFont(smallFont);
		selectedPortsPanel.add(serialPortsSelectedRadio);
		serialPortsSelectedField = new GUITextField(0, 25);
	    serialPortsSelectedField.addActionListener(this);
	    serialPortsSelectedField.setListenForLostFocus(true);
		selectedPortsPanel.add(serialPortsSelectedField);
		serialPanel.add(selectedPortsPanel);

		// The group makes the two radios mutually exclusive; each one still fires its own
		// ActionEvent, and actionPerformed handles each separately.
		ButtonGroup radioGroup = new ButtonGroup();
		radioGroup.add(serialPortsDetectedRadio);
		radioGroup.add(serialPortsSelectedRadio);

		serialPanel.add(Box.createVerticalGlue());
		
		JPanel serialBaudPanel = new JPanel();
		JLabel serialBaudLabel = new JLabel(Messages.getString("PreferencesListener.Button.SetDefaultBaud"));
		serialBaudLabel.setFont(smallFont);
		serialBaudPanel.add(serialBaudLabel);
		String serialBaudList[] = {"9600", "19200", "38400", "57600", "115200"};
		serialBaudComboBox = new JComboBox(serialBaudList);
		serialBaudComboBox.setFont(smallFont);
		serialBaudComboBox.addActionListener(this);
		// Editable, so a rate outside the list can be typed; actionPerformed stores whatever text
		// the selected item gives.
		serialBaudComboBox.setEditable(true);
		serialBaudComboBox.setFont(smallFont);
		serialBaudPanel.add(serialBaudComboBox);
		serialPanel.add(serialBaudPanel);

		serialPanel.add(Box.createVerticalGlue());
		
		panel.add(serialPanel, BorderLayout.CENTER);
		return panel;
	}

	public void displayPreferences(Object o) {
		isAdjusting = true;
		// Defaults used when nothing is stored: listener on, port 3988, serial on, and scan all
		// ports.
		boolean listenerEnabled = Preferences.get(LISTENER_ENABLED, true);
		enableListenerCheckbox.setSelected(listenerEnabled);
		listenerField.setEnabled(listenerEnabled);
		
		int listenerPort = Preferences.get(LISTENER_PORT, 3988);
		listenerField.setText(listenerPort);
		
		boolean serialEnabled = Preferences.get(SERIAL_ENABLED, true);
		// Serial discovery is offered when either the javax.comm or the gnu.io CommPort class can
		// be loaded; gnu.io is tried only if javax.comm is missing. With neither, the checkbox is
		// locked, the warning is shown and serialEnabled is forced false for display only. The
		// stored SERIAL_ENABLED value is left unchanged.
		try {
			Class.forName("javax.comm.CommPort");
			enableSerialCheckbox.setEnabled(true);
			noSerialWarningLabel.setVisible(false);
		}
		catch (ClassNotFoundException cnfe) {
			try {
				Class.forName("gnu.io.CommPort");
				enableSerialCheckbox.setEnabled(true);
				noSerialWarningLabel.setVisible(false);
			}
			catch (ClassNotFoundException cnfe2) {
				enableSerialCheckbox.setEnabled(false);
				noSerialWarningLabel.setVisible(true);
				serialEnabled = false;
			}
		}
		enableSerialCheckbox.setSelected(serialEnabled);
		serialPortsDetectedRadio.setEnabled(serialEnabled);
		serialPortsSelectedRadio.setEnabled(serialEnabled);
		serialBaudComboBox.setEnabled(serialEnabled);
		
		// Joins the names returned by SerialManager with ", ", so COM1 and COM3 give "COM1, COM3";
		// when nothing is appended, a placeholder text is shown instead.
		Vector ports = SerialManager.getSerialPortList();
		StringBuffer portsBuf = new StringBuffer();
		for (int i = 0; i < ports.size(); i++) {
			if (i != 0)
				portsBuf.append(", ");
			portsBuf.append(ports.get(i).toString());
		}
		if (portsBuf.length() == 0)
			portsBuf.append("(no ports, or port discovery not supported)");
		serialPortsDetectedField.setText(portsBuf.toString());

		String selectedSerialPorts = Preferences.get(SELECTED_SERIAL_PORTS, GatewayUtils.mt);
		serialPortsSelectedField.setText(selectedSerialPorts);

		// The selected-ports field is editable only in "selected ports" mode.
		boolean scanAllPorts = Preferences.get(SCAN_ALL_SERIAL_PORTS, true);
		if (scanAllPorts) {
			serialPortsDetectedRadio.setSelected(true);
			serialPortsSelectedRadio.setSelected(false);
			disableAllSerialPorts();
		}
		else {
			serialPortsDetectedRadio.setSelected(false);
			serialPortsSelectedRadio.setSelected(true);
			enableValidSerialPorts();
		}
		
		// The baud rate is stored as text, so the int default is turned into a String by
		// concatenation. setSelectedItem then picks the matching list entry, or, since the combo
		// is editable, shows the stored text as it is.
		String serialBaudRate = Preferences.get(SERIAL_BAUD_RATE, GatewayUtils.mt + DEFAULT_SERIAL_BAUD_RATE);
		serialBaudComboBox.setSelectedItem(serialBaudRate);
		isAdjusting = false;
	}

	/**
	 * Handles one widget event. The branch whose widget is the event source stores the new value,
	 * updates the dependent widgets and restarts the affected discovery. Preferences.write then
	 * runs for every event that gets past the isAdjusting check, whether or not a branch matched.
	 */
	public void actionPerformed(ActionEvent ev) {
		if (isAdjusting)
			return;

		Object o = ev.getSource();
		
		if (o == enableListenerCheckbox) {
			boolean isEnabled = enableListenerCheckbox.isSelected();
			listenerField.setEnabled(isEnabled);
			Preferences.set(LISTENER_ENABLED, isEnabled);
			gatewayWindow.restartNetworkDiscovery();
		}
		
		if (o == listenerField) {
			int port = listenerField.getInteger();
			Preferences.set(LISTENER_PORT, port);
			gatewayWindow.restartNetworkDiscovery();
		}

		if (o == defaultButton) {
			// Same default port and enabled state that displayPreferences falls back to; both the
			// widgets and the stored values are reset.
			int port = 3988;
			listenerField.setText(port);
			Preferences.set(LISTENER_PORT, port);
			enableListenerCheckbox.setSelected(true);
			Preferences.set(LISTENER_ENABLED, true);
			gatewayWindow.restartNetworkDiscovery();
		}

		if (o == enableSerialCheckbox) {
			boolean isEnabled = enableSerialCheckbox.isSelected();
			// Only the radios and the baud box follow this checkbox; the selected-ports field
			// keeps the state set by the radios.
			serialPortsDetectedRadio.setEnabled(isEnabled);
			serialPortsSelectedRadio.setEnabled(isEnabled);
			serialBaudComboBox.setEnabled(isEnabled);
			Preferences.set(SERIAL_ENABLED, isEnabled);
			gatewayWindow.restartSerialDiscovery();
		}

		if (o == serialPortsDetectedRadio) {
			Preferences.set(SCAN_ALL_SERIAL_PORTS, true);
			disableAllSerialPorts();
			gatewayWindow.restartSerialDiscovery();
		}

		if (o == serialPortsSelectedRadio) {
			Preferences.set(SCAN_ALL_SERIAL_PORTS, false);
			enableValidSerialPorts();
			gatewayWindow.restartSerialDiscovery();
		}

		if (o == serialPortsSelectedField) {
			StringBuffer selectedPortsBuf = new StringBuffer();
			// Splits on runs of spaces, commas, semicolons or colons, then rebuilds a list
			// separated by ", ". Example: "1; com3 ttyS0" gives "COM1, COM3, ttyS0". A leading
			// separator yields an empty first piece that adds nothing, so ", 2" becomes "COM2",
			// and a blank field stays blank.
			String selectedPorts[] = serialPortsSelectedField.getText().split("[ ,;:]+");
			for (int i = 0; i < selectedPorts.length; i++) {
				String portName = selectedPorts[i];
				// for convenience, accept a port name given as a plain number
				try {
					// Leading zeros drop out here, so "07" parses to 7 and becomes "COM7".
					int portNum = Integer.parseInt(portName);
					portName = "COM" + portNum;
				} catch (Exception ex) {};
				// for convenience, convert 'com1' to 'COM1'

				if (portName.toLowerCase().startsWith("com"))
					portName = portName.toUpperCase();
				// The separator is added only after something has been written, which is what lets
				// empty pieces vanish.
				if (selectedPortsBuf.length() > 0)
					selectedPortsBuf.append(", ");
				selectedPortsBuf.append(portName);
			}
			// The cleaned text is written back to the field, and that same text is what gets
			// stored.
			serialPortsSelectedField.setText(selectedPortsBuf.toString());
			Preferences.set(SELECTED_SERIAL_PORTS, serialPortsSelectedField.getText());
			gatewayWindow.restartSerialDiscovery();
		}
		
		if (o == serialBaudComboBox) {
			// Stored as the item's text, so a typed rate is kept exactly as entered.
			String serialBaud = serialBaudComboBox.getSelectedItem().toString();
			Preferences.set(SERIAL_BAUD_RATE, serialBaud);
			gatewayWindow.restartSerialDiscovery();
		}
		
		// Runs even when no branch matched, so every accepted event ends with a write.
		Preferences.write();
	}

	/**
	 * Used for scan-all mode; only the typed list is locked, and its text is kept for a later
	 * switch back.
	 */
	private void disableAllSerialPorts() {
		serialPortsSelectedField.setEnabled(false);
    }

	/**
	 * Counterpart for selected-ports mode; the field is re-enabled as it is, without checking its
	 * text.
	 */
	private void enableValidSerialPorts() {
	    serialPortsSelectedField.setEnabled(true);
    }

}
