/*
 * A Swing panel that works as a text terminal to an RFID reader. Commands typed in an editable
 * combo box, or bound to configurable buttons, go through doCommand, which sends them with a line
 * terminator. runApplication polls the reader for reply text, appends it to a colored log and
 * clears the pending-response flag when the "Alien>" prompt arrives. A MessageListenerService
 * hands notification messages to messageReceived, which waits while that flag is set so
 * notifications do not split a command reply. The reader, the flags isNetwork, isLoggedIn and
 * commandResponseExpected, and the editor field set by the first startApplication are shared
 * across all of these paths.
 */
package com.pribezo.enterpriseGateway.cli;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.swing.GUITextArea;
import com.pribezo.core.swing.GUITextField;
import com.pribezo.core.swing.Utilities;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.ApplicationManager;
import com.pribezo.enterpriseGateway.application.ApplicationPanel;
import com.pribezo.enterpriseGateway.application.PropertyListener;
import com.pribezo.enterpriseGateway.application.PropertyPanel;
import com.pribezo.enterpriseGateway.application.ReaderManager;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseGateway.common.ScrollBarScroller;
import com.pribezo.enterpriseGateway.preferences.PreferencesAcquire;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;
import com.pribezo.enterpriseRFID.notify.ErrorMessage;
import com.pribezo.enterpriseRFID.notify.Message;
import com.pribezo.enterpriseRFID.notify.MessageListener;
import com.pribezo.enterpriseRFID.notify.MessageListenerService;
import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;
import com.pribezo.enterpriseRFID.reader.AlienReaderCommandErrorException;
import com.pribezo.enterpriseRFID.reader.AlienReaderConnectionException;
import com.pribezo.enterpriseRFID.reader.AlienReaderException;
import com.pribezo.enterpriseRFID.reader.AlienReaderTimeoutException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * CommandLineApplication implements a panel with a command line interface to a reader.<br>
 * In addition to implementing the command line with history list of previous commands,
 * it also provides a mechanism for setting up buttons to send and receive the reader's 
 * reply and allows to save the logged conversation with the reader.<br>
 * <br>
 * Note that although the 'doCommand()' method is used mainly to send parameters to
 * the reader, it is also used to handle function calls such as 
 * 'ApplicationManager.returnToReaderMenu()'.<br>
 * <br>
 */
public class CommandLineApplication extends ApplicationPanel implements ActionListener, KeyListener, PropertyListener, MessageListener {

	/** 
	 * Class constructor - initialize the CLI panel and property panel.
	 */
	public CommandLineApplication() {
		setName(Messages.getString("CommandLineApplication.PageTitle")); //$NON-NLS-1$
		setSleepTime(10);

		setReaderLevel(5);
		
		setLayout(new BorderLayout(10,0));
		
		// The listener service must exist before the property panel is built, because
		// createListenerPanel reads its port to fill the port field.
		messageListenerService = new MessageListenerService();
		messageListenerService.setMessageListener(this);
		
		add(createCenterPanel(), BorderLayout.CENTER);
		createPropertyPanel();
		add(propertyPanel, BorderLayout.WEST);
		setupKeyBindings();
		
		// Leaves the panel in its stopped state. The listener button already exists at this point,
		// and the reader is still null, so no close is attempted.
		stopApplication();
		
		// Seeds the history with three commands. addToCommandList also rebuilds the combo box
		// model, so commandField must already exist from createCenterPanel.
		commandHistory = new Vector();
		addToCommandList(Messages.getString("CommandLineApplication.CommandButton.GetReaderVersion")); //$NON-NLS-1$
		addToCommandList(Messages.getString("CommandLineApplication.CommandButton.GetReaderName")); //$NON-NLS-1$
		addToCommandList(Messages.getString("CommandLineApplication.CommandButton.GetReaderType")); //$NON-NLS-1$
	
		// A placeholder reader that is not open, so doCommand and runApplication have an object to
		// query before any connection; doCommand then logs that the connection is closed.
		reader = new AlienClass1Reader();
		reader.setValidateOpen(false);	// This turns off reader validation when opened
		isInitialized = false;
	}
	
	/**
	 * WHEN_IN_FOCUSED_WINDOW makes F1 and Ctrl+L fire whenever the window holding this panel has
	 * focus, not only when the panel itself does. Each action key string must match between the
	 * input map and the action map.
	 */
	private void setupKeyBindings() {
		Action toggleProperties = new CommandLineApplicationTogglePropertiesAction(this);
		this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F1"), "toggleProperies");
		this.getActionMap().put("toggleProperies", toggleProperties);
		
		Action doLoginAction = new CommandLineApplicationLoginAction(this);
		this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("control L"), "doLogin");
		this.getActionMap().put("doLogin", doLoginAction);
	}
	
	/**
	 * Notification text is drawn in orange, and status or error lines in red.
	 */
	private Color notifyColor = Color.orange;
	private Color errorColor = Color.red;

	/**
	 * Create the property panel for the application.
	 */
	private void createPropertyPanel() {
		propertyPanel = new PropertyPanel(this);
		propertyPanel.add(PropertyPanel.APP_TITLE);
		
		propertyPanel.setAppTitle(Messages.getString("CommandLineApplication.WindowTitle")); //$NON-NLS-1$
		
		// Reader Address
		JPanel addressPanel = new JPanel();
		addressPanel.setBorder(PropertyPanel.createTitledBorder(Messages.getString("CommandLineApplication.ReaderAddress.Title"))); //$NON-NLS-1$
		addressPanel.setLayout(new BorderLayout(0,0));

		// Pressing Enter in this field reaches actionPerformed, which opens a connection at the
		// typed address.
		addressField = new GUITextField(0, 12);
		addressField.setText("0.0.0.0:0"); //$NON-NLS-1$
		addressField.addActionListener(this);
		addressField.setFont(PropertyPanel.mediumFont);
		addressPanel.add(addressField, BorderLayout.CENTER);
		
		connectButton = createActionButton(Messages.getString("CommandLineApplication.Button.Connect")); //$NON-NLS-1$
		addressPanel.add(connectButton, BorderLayout.EAST);
		
		loginButton = createActionButton(Messages.getString("CommandLineApplication.Button.LoginAsAlien"), 'L'); //$NON-NLS-1$
		addressPanel.add(loginButton, BorderLayout.SOUTH);

		propertyPanel.add(addressPanel);
		
		// Field initializers run before the constructor body, so isKeepAlive is already true here
		// and the box starts checked.
		keepAliveCheckBox = new JCheckBox(Messages.getString("CommandLineApplication.Checkbox.KeepConnectionAlive"), isKeepAlive); //$NON-NLS-1$
		keepAliveCheckBox.addActionListener(this);
		keepAliveCheckBox.setFont(PropertyPanel.smallFont);
		propertyPanel.add(keepAliveCheckBox);
		
		propertyPanel.add(createListenerPanel());
		propertyPanel.add(createCustomizableButtonsPanel());
		
		propertyPanel.add(PropertyPanel.STICKY_SPACE);
		propertyPanel.add(createCommandsPanel());
	}
	
	/**
	 * Builds a labels row ("address : port") above a values row (local IP : editable port), then
	 * places the start/stop button under them.
	 */
	private JPanel createListenerPanel() {
		JPanel listenerPanel = new JPanel(new GridBagLayout());
		listenerPanel.setBorder(PropertyPanel.createTitledBorder(Messages.getString("CommandLineApplication.NotificationListener.Title"))); //$NON-NLS-1$
		
		// One constraints object is reused and changed step by step, so an anchor or insets value
		// set for one cell carries over to every later add until it is reset.
		GridBagConstraints c = new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.FIRST_LINE_START,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0);
		
		JPanel addressPanel = new JPanel(new GridBagLayout());
		c.gridx = 0; c.gridy = 0;
		JLabel addressLabel = new JLabel(Messages.getString("CommandLineApplication.Label.ListenAddress")); //$NON-NLS-1$
		addressLabel.setFont(PropertyPanel.smallFont); 
		addressLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		addressPanel.add(addressLabel, c);
		
		c.gridx ++;
		c.anchor = GridBagConstraints.LINE_START;
		JLabel colon = new JLabel(" : "); //$NON-NLS-1$
		colon.setFont(PropertyPanel.smallFont); 
		addressPanel.add(colon, c);
		
		c.gridx ++;
		JLabel portLabel = new JLabel(Messages.getString("CommandLineApplication.Label.Port")); //$NON-NLS-1$
		portLabel.setFont(PropertyPanel.smallFont); 
		addressPanel.add(portLabel, c);

		c.gridx = 0; c.gridy ++;
		hostAddressLabel = new JLabel("0.0.0.0"); //$NON-NLS-1$
		hostAddressLabel.setFont(PropertyPanel.mediumFont); 
		hostAddressLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		addressPanel.add(hostAddressLabel, c);
		
		c.gridx ++;
		JLabel colon2 = new JLabel(" : "); //$NON-NLS-1$
		colon2.setFont(PropertyPanel.mediumFont); 
		addressPanel.add(colon2, c);

		c.gridx ++;
		c.anchor = GridBagConstraints.LINE_START;
		// Ports are limited to 0–65535. Enter in this field goes to actionPerformed, which
		// restarts a running listener on the new port.
		messageListenerPortField = new GUITextField(2, 5);
		messageListenerPortField.setText(messageListenerService.getListenerPort());
		messageListenerPortField.setNumericalRange(0, 65535);
		messageListenerPortField.setFont(PropertyPanel.mediumFont);
		messageListenerPortField.addActionListener(this);
		addressPanel.add(messageListenerPortField, c);
		
		// The same constraints are reset to cell (0,0) and reused for the outer panel, with
		// vertical insets added.
		c.anchor = GridBagConstraints.PAGE_START;
		c.insets = new Insets(5,0,5,0);
		c.gridx = 0; c.gridy = 0;
		listenerPanel.add(addressPanel, c);
		
		// The button text also serves as the listener's state: actionPerformed compares it with
		// LISTENER_STOPPED_TEXT to decide whether to start or stop.
		messageListenerButton = createActionButton(LISTENER_STOPPED_TEXT);
		messageListenerButton.setPreferredSize(new Dimension(80,27));
		c.gridy ++;
		listenerPanel.add(messageListenerButton, c);
		
		return listenerPanel;
	}

	/**
	 * Ten buttons are built from two parallel arrays, where index i pairs a label with the text it
	 * sends. Preferences keys "CLI_Btn<i>_Name" and "CLI_Btn<i>_Action" override the defaults; for
	 * example, button 3 sends "get ReaderName" unless CLI_Btn3_Action is set. The last four
	 * default to an empty action, which doCommand sends as a bare line terminator.
	 */
	private Component createCustomizableButtonsPanel() {
		JPanel panel = new JPanel(new GridLayout(0,1,2,2));
		panel.setBorder(PropertyPanel.createTitledBorder(Messages.getString("CommandLineApplication.CustomizableButtons"))); //$NON-NLS-1$
		panel.setOpaque(false);
		final String defaultCmdNames[] = new String[] {
				Messages.getString("CommandLineApplication.CustomButton.Help"),
				Messages.getString("CommandLineApplication.CustomButton.Information"),
				Messages.getString("CommandLineApplication.CustomButton.GetTaglist"),
				Messages.getString("CommandLineApplication.CustomButton.GetReaderName"),
				Messages.getString("CommandLineApplication.CustomButton.GetReaderType"),
				Messages.getString("CommandLineApplication.CustomButton.GetReaderVersion"),
				Messages.getString("CommandLineApplication.CustomButton.ClickToEdit"),
				Messages.getString("CommandLineApplication.CustomButton.ClickToEdit"),
				Messages.getString("CommandLineApplication.CustomButton.ClickToEdit"),
				Messages.getString("CommandLineApplication.CustomButton.ClickToEdit"),
		};
		final String defaultCmdActions[] = new String[] {
				"h",
				"i",
				"t",
				"get ReaderName",
				"get ReaderType",
				"get ReaderVersion",
				"",
				"",
				"",
				"",
		};
		
		for (int i = 0; i < defaultCmdNames.length; i++) {
			panel.add(new CommandButton(this, i, Preferences.get("CLI_Btn" + i + "_Name", defaultCmdNames[i]), Preferences.get("CLI_Btn" + i + "_Action", defaultCmdActions[i]), this));
		}
		
		return panel;
	}

	private Component createCommandsPanel() {
		JPanel panel = new JPanel(new GridLayout(0,1,2,2));
		panel.setOpaque(false);
		
		Box fontBox = Box.createHorizontalBox();		
		// A Box uses BoxLayout, which places children in the order they are added, so the
		// BorderLayout constraints have no effect. The buttons appear bigger, default, smaller
		// from left to right.
		fontBox.add(createActionButton(Messages.getString("CommandLineApplication.Button.BiggerSize")), BorderLayout.EAST); //$NON-NLS-1$
		fontBox.add(createActionButton(Messages.getString("CommandLineApplication.Button.DefaultSize")), BorderLayout.CENTER); //$NON-NLS-1$
		fontBox.add(createActionButton(Messages.getString("CommandLineApplication.Button.SmallerSize")), BorderLayout.WEST); //$NON-NLS-1$
		panel.add(fontBox);
				
		// actionPerformed recognizes these buttons by comparing their label text with the same
		// message strings.
		panel.add(createActionButton(Messages.getString("CommandLineApplication.Button.SaveLog"), 'S')); //$NON-NLS-1$
		panel.add(createActionButton(Messages.getString("CommandLineApplication.Button.ClearLog"), 'C')); //$NON-NLS-1$		
		return panel;
	}
	
	/**
	 * Create the CLI panel: a text display and a command field below.
	 * @return JPanel with text and command fields. 
	 */
	private Component createCenterPanel() {
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new BorderLayout(10,10));
			
		// Green bold monospaced text on black. The font set here is the one setDefaultFont
		// restores.
		textPane = new GUITextArea();
		textPane.setEditable(false);
		textPane.setFont(DEFAULT_LOG_FONT);
		textPane.setForeground(Color.green);
		textPane.setBackground(Color.black);
		textPane.setMaxChars(100000);
		
		scrollPane = new JScrollPane(textPane);
		
		panel.add(scrollPane, BorderLayout.CENTER);
		
		// The model is replaced on each addToCommandList. Action events from this combo reach
		// actionPerformed but match no branch there; Enter is handled in keyTyped on the editor
		// component.
		commandField = new JComboBox();
		commandField.setMaximumRowCount(12); 
		commandField.setEditable(true);
		commandField.addActionListener(this);
		panel.add(commandField, BorderLayout.SOUTH);

		return panel;
	}

	/**
	 * Start the application.<br>
	 * Clear the log, set up the notification listener and connect
	 * to the selected reader. 
	 */
	public void startApplication() {
		textPane.setText(""); //$NON-NLS-1$
		commandResponseExpected = false;
		
		setRunning(true);
		// The key listener is attached only on the first start, so restarting the panel does not
		// add a second listener and send each command twice.
		if (! isInitialized) {
			commandTextField = (javax.swing.JTextField) commandField.getEditor().getEditorComponent();
			commandTextField.addKeyListener(this);
		}
		commandTextField.setText(""); //$NON-NLS-1$
		commandTextField.requestFocus();

		// The listener port comes from preferences with a default of 4000 and is shown in the
		// field and given to the service. The service is not started here.
		int listenerPort = Preferences.get("Acquire_ListenerPort", 4000); //$NON-NLS-1$
		messageListenerPortField.setText(listenerPort);
		messageListenerService.setListenerPort(listenerPort);
		String localAddress = Preferences.get("Acquire_ListenerIP", PreferencesAcquire.DEFAULT_LISTENER_IP); //$NON-NLS-1$
		// An empty IP preference falls back to the local address. An unresolvable name leaves the
		// service's interface unchanged, because the exception is ignored.
		if ("".equals(localAddress)) { //$NON-NLS-1$
			localAddress = GatewayUtils.getLocalIPAddress();
		}
		hostAddressLabel.setText(localAddress);
		try {
			messageListenerService.setListenerInterface(InetAddress.getByName(localAddress));
		} catch (UnknownHostException e) {}

		isInitialized = true;
		
		try {
			DiscoveryItem selectedDI = ReaderManager.getDiscoveryItem();
			String address = selectedDI.getReaderAddress();
			// Network readers get ":port" appended, for example reader address plus command port
			// 23 gives "<address>:23". openReaderAt treats a nonzero port after a colon as network
			// mode, while any other connection type keeps the bare address.
			if (selectedDI.getConnection().equals("Network")) {
				address += ":" + selectedDI.getCommandPort();
			}
			
			openReaderAt(address);
			// Restarts the keep-alive clock so the first keep-alive comes about 10 s after
			// connecting. If anything here throws, the stack trace is printed and
			// super.startApplication is skipped.
			lastKeepAliveTime = System.currentTimeMillis();
			super.startApplication();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Stop the application.
	 */
	public void stopApplication() {
		if (messageListenerService != null) {
			// Resets the button text so the next click starts the service again.
			messageListenerButton.setText(LISTENER_STOPPED_TEXT);
			messageListenerService.stopService();
		}

		commandResponseExpected = false;
		setRunning(false);
		super.stopApplication();
		// The reader is null only when this runs from the constructor.
		if (reader != null) reader.close();
	}

	/** keyPressed is required to implement KeyListener for the application */
	public void keyPressed(KeyEvent e) {}
	/** keyReleased is required to implement KeyListener for the application */
	public void keyReleased(KeyEvent event) {}
	/**
	 * If the Enter key is typed, send the command to the reader.
	 * @param event
	 */
	public void keyTyped(KeyEvent event) {
		// Ctrl-B is sent raw, with no line terminator, and shown in the log as a marker.
		if (event.getKeyChar()==2) {			// 2 = Ctrl-B character
			appendLog("[CTRL-B]\n"); //$NON-NLS-1$
			try {
				reader.sendString("" + event.getKeyChar()); //$NON-NLS-1$
			} catch (Exception ex) {}
			return;
		} 
		// Enter sends the combo's selected item, then selects the editor text so the next typing
		// replaces it.
		if (event.getKeyChar() == '\n')	{		// User hit the Enter key, so send this command to the reader
			doCommand(commandField.getSelectedItem().toString());
			commandTextField.selectAll();
		}
	}

	/**
	 * Perform action called because of actions user performed, such as Open a reader
	 * or send a command to the reader. 
	 * @param event
	 */
	public void actionPerformed(ActionEvent event) {
		// Dispatches on the event source. CommandButton is a JButton, so its branch must come
		// before the generic JButton branch, or its label would be sent instead of its stored
		// action.
		Object source = event.getSource();
		if ((source == addressField) || (source == connectButton)) {
			setBusyMouse(true);
			try {
				openReaderAt(addressField.getText());
			} catch (Exception ex) {
				GUIAlertBox.displayError(this, Messages.getString("CommandLineApplication.Alert.ConnectToReader"), ex); //$NON-NLS-1$
			}
			setBusyMouse(false);
		} else if (source == loginButton) {
			setBusyMouse(true);
			doLogin();				
			setBusyMouse(false);
		} else if (source == keepAliveCheckBox) {
			isKeepAlive = keepAliveCheckBox.isSelected();
		} else if (source == messageListenerPortField) {
			setBusyMouse(true);
			// A running listener is stopped, moved to the new port and restarted. The button text
			// stays "running" on success and is reset only on failure. A stopped listener just
			// records the port for its next start.
			if (messageListenerService.isRunning()) {
				messageListenerService.stopService();
				messageListenerService.setListenerPort(messageListenerPortField.getInteger());
				try {
					messageListenerService.startService();
				} catch (IOException ioe) {
					messageListenerButton.setText(LISTENER_STOPPED_TEXT);
					GUIAlertBox.displayError(this, Messages.getString("CommandLineApplication.Alert.StartTCPListener"), ioe);
				}
			} else {
				messageListenerService.setListenerPort(messageListenerPortField.getInteger());
			}
			setBusyMouse(false);
		} else if (source == messageListenerButton) {
			setBusyMouse(true);
			if (messageListenerButton.getText().equals(LISTENER_STOPPED_TEXT)) {
				try {
					messageListenerService.startService();
					messageListenerButton.setText(LISTENER_RUNNING_TEXT);
				} catch (IOException ioe) {
					messageListenerButton.setText(LISTENER_STOPPED_TEXT);
					GUIAlertBox.displayError(this, Messages.getString("CommandLineApplication.Alert.StartTCPListener"), ioe);
				}
			} else {
				messageListenerService.stopService();
				messageListenerButton.setText(LISTENER_STOPPED_TEXT);
			}
			setBusyMouse(false);
		} else if (source instanceof CommandButton) {
			CommandButton clickedButton = (CommandButton) source;
			doCommand(clickedButton.getCommandAction());			
		} else if (source instanceof JButton) {
			// Buttons are told apart by their text. Any JButton that matches none of these labels
			// has its text sent to the reader as a command.
			if (event.getActionCommand().equals(Messages.getString("CommandLineApplication.Button.ClearLog"))) { //$NON-NLS-1$
				textPane.setText(""); //$NON-NLS-1$
			} else if (event.getActionCommand().equals(Messages.getString("CommandLineApplication.Button.BiggerSize"))) { //$NON-NLS-1$
				setBiggerFont();
			} else if (event.getActionCommand().equals(Messages.getString("CommandLineApplication.Button.SmallerSize"))) { //$NON-NLS-1$
				setSmallerFont();
			} else if (event.getActionCommand().equals(Messages.getString("CommandLineApplication.Button.DefaultSize"))) { //$NON-NLS-1$
				setDefaultFont();
			} else if (event.getActionCommand().equals(Messages.getString("CommandLineApplication.Button.SaveLog"))) { //$NON-NLS-1$
				saveLog();
			} else {	// This is the actual user command.
				doCommand(event.getActionCommand());
			}
		} 
		// After every action except the combo's own events, focus returns to the command editor
		// with its text selected. isInitialized guards this because commandTextField is null
		// before the first startApplication.
		if (isInitialized) {
			if (source != commandField) {
				commandTextField.requestFocus();
				commandTextField.selectAll();
			}
		}
	}

	/**
	 * Perform login procedure: send 'alien' and 'password' to reader.<br>
	 */
	final void doLogin() {
		// Sends the user name and then the password as CRLF lines, 500 ms apart, on the calling
		// thread; from a button this holds the UI for that time. Connection errors are ignored.
		// isLoggedIn is set later by appendReaderReply, once the prompt appears in a reply.
		try {
			reader.sendString("alien\r\n"); //$NON-NLS-1$
			try {
				Thread.sleep(500);		// Give the reader time before sending the password
			} catch (InterruptedException e) {}
			reader.sendString("password\r\n"); //$NON-NLS-1$
		} catch (AlienReaderConnectionException ex) {
		}
	}
	
	/**
	 * Set the smaller font of the CLI. The smallest allowed size is 5.
	 */
	private static final float FONT_SCALING_FACTOR = (float) 1.1;
	/**
	 * Divides the size by 1.1, for example 12 gives 10.909. The step is applied only if the result
	 * is at least 5. The whole document also gets the truncated integer size (10), with
	 * replace=false so colors already in the text are kept.
	 */
	private void setSmallerFont() {
		Font currentFont = textPane.getFont();
		int fontSize = currentFont.getSize();
		
		float newSize = fontSize / FONT_SCALING_FACTOR;
		if (newSize >= 5.0) {			
			textPane.setFont(currentFont.deriveFont(newSize));
			SimpleAttributeSet attrs = new SimpleAttributeSet();
			StyleConstants.setFontSize(attrs, (int)newSize);
			StyledDocument sdoc = textPane.getStyledDocument();
			sdoc.setCharacterAttributes(0, sdoc.getLength(), attrs, false);
		}
	}		
	
	/** Default font of the log display */
	private Font DEFAULT_LOG_FONT = new Font("Monospaced", Font.BOLD, 12); //$NON-NLS-1$
	
	/**
	 * Set CLI to default font.
	 */
	private void setDefaultFont() {
		// Restores size 12 on the component and on all existing text. Other character attributes
		// are kept.
		textPane.setFont(DEFAULT_LOG_FONT);
		SimpleAttributeSet attrs = new SimpleAttributeSet();
		StyleConstants.setFontSize(attrs, (int)DEFAULT_LOG_FONT.getSize());
		StyledDocument sdoc = textPane.getStyledDocument();
		sdoc.setCharacterAttributes(0, sdoc.getLength(), attrs, false);
	}

	/**
	 * Set the bigger font of the CLI. The largest allowed size is 80.
	 */
	private void setBiggerFont() {
		// Multiplies the size by 1.1, for example 12 gives 13.2. The step is applied only while
		// the result is at most 80.
		Font currentFont = textPane.getFont();
		int fontSize = currentFont.getSize();
		
		float newSize = fontSize * FONT_SCALING_FACTOR;
		if (newSize <= 80) {			
			textPane.setFont(currentFont.deriveFont(newSize));
			SimpleAttributeSet attrs = new SimpleAttributeSet();
			StyleConstants.setFontSize(attrs, (int)newSize);
			StyledDocument sdoc = textPane.getStyledDocument();
			sdoc.setCharacterAttributes(0, sdoc.getLength(), attrs, false);
		}		

	}
	
	/**
	 * Save CLI text displayed in textPane to a file.
	 */
	private void saveLog() {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setPreferredSize(new Dimension(600,400));
		fileChooser.setCurrentDirectory(new File("", "")); //$NON-NLS-1$ //$NON-NLS-2$
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		
		int returnVal = fileChooser.showSaveDialog(this);
		// The log is copied line by line with the platform line separator, so each stored "\n"
		// becomes that separator, and a separator follows the last line too.
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();
			try {
				StringReader stringReader = new StringReader(textPane.getText());
				BufferedReader bufferedReader = new BufferedReader(stringReader);
				FileWriter fileWriter = new FileWriter(file);
				String line = null;
				String newLine = System.getProperty("line.separator"); //$NON-NLS-1$
				do {
					line = bufferedReader.readLine();
					if (line != null) {
						fileWriter.write(line);
						fileWriter.write(newLine);
					}
				} while (line != null);
				fileWriter.close();				
			} catch (Exception ex) {
				GUIAlertBox.displayError(this, Messages.getString("CommandLineApplication.Alert.SaveCLILog"), ex); //$NON-NLS-1$
			}			
		}
	}
	
	/**
	 * Add a new command to the command history.
	 * @param command String with command to add to command history.
	 */
	public void addToCommandList(String command) {
		// Null and blank commands are ignored. A case-insensitive match is removed before
		// appending, so the history keeps no duplicates, newest last. Above 10 entries the oldest
		// is dropped. For example, [a, b, c] plus "B" gives [a, c, B].
		if (command==null)
			command = ""; //$NON-NLS-1$
		if (command.trim().equals("")) //$NON-NLS-1$
			return;
		
		for (int i=0; i<commandHistory.size(); i++) 
			if (commandHistory.elementAt(i).toString().equalsIgnoreCase(command)) 
				commandHistory.removeElementAt(i);
		commandHistory.add(command);
		if (commandHistory.size()>10)
			commandHistory.removeElementAt(0);
		
		// The new model selects the command just added, so it shows in the editor.
		DefaultComboBoxModel model = new DefaultComboBoxModel(commandHistory);
		commandField.setModel(model);
		model.setSelectedItem(command);
	}
	
	/**
	 * Issue a command to the reader.<br>
	 * If the command is 'q', return to the reader menu after sending it.
	 */
	public void doCommand(String command) {
		// With a closed reader, only a red notice is logged and the command is not added to the
		// history.
		if (!reader.isOpen()) { 
			appendLog(GatewayUtils.nl + Messages.getString("CommandLineApplication.Message.ReaderConnectionIsClosed") + GatewayUtils.nl, errorColor); //$NON-NLS-1$
			return;
		}
		
		if (command==null)
			command = ""; //$NON-NLS-1$
		
		addToCommandList(command);

		try {
			setBusyMouse(true);
			// Set before sending so messageReceived holds off. runApplication clears it when the
			// prompt arrives or on a timeout, and a send failure clears it below. The busy cursor
			// set here is also reset by runApplication when the prompt arrives.
			commandResponseExpected = true;
			// Network links end a command with CRLF, serial links with CR alone. isNetwork comes
			// from openReaderAt.
			if (isNetwork)
				reader.sendString(command + "\r\n"); //$NON-NLS-1$
			else
				reader.sendString(command + "\r"); //$NON-NLS-1$
			
			// "q" in any case is sent first, and then the panel returns to the reader menu.
			if ("q".equalsIgnoreCase(command)) {
				ApplicationManager.returnToReaderMenu();
			};
			
		} catch (Exception e) {
			commandResponseExpected = false;
			GUIAlertBox.displayError(this, Messages.getString("CommandLineApplication.Alert.SendACommand")+command, e);  //$NON-NLS-1$
		}
	}
	
	/**
	 * Run the application thread to read the reply, if any, from the reader,
	 * and send keep-alive messages when enabled.
	 */
	public void runApplication() {
		if (reader == null) return;
		
		try { 
			// Each poll appends whatever reply text arrived. A reply ending in "Alien>" after
			// trimming marks the command as complete.
			String readerReply = reader.receiveString(false);
			appendReaderReply(readerReply);
			if (readerReply!=null && (readerReply.trim().endsWith("Alien>"))) { //$NON-NLS-1$
				setBusyMouse(false);
				commandResponseExpected = false;
			}
		} catch (AlienReaderCommandErrorException cee) {
			// Command errors whose message contains "stream closed" are not shown, and no error is
			// shown once the panel has stopped.
			if (isRunning() && cee.getMessage().toLowerCase().indexOf("stream closed")<0) //$NON-NLS-1$
				GUIAlertBox.displayError(this, Messages.getString("CommandLineApplication.Alert.IssueAReaderCommand"), cee);  //$NON-NLS-1$
		} catch (AlienReaderTimeoutException toe) {
			// A timeout clears the pending flag, shows an alert, logs a notice and closes the
			// reader, so later doCommand calls report a closed connection.
			commandResponseExpected = false;
			if (isRunning()) {
				GUIAlertBox.displayError(this, Messages.getString("CommandLineApplication.Alert.IssueAReaderCommand2"), toe);  //$NON-NLS-1$
				appendLog(GatewayUtils.nl+Messages.getString("CommandLineApplication.Message.ConnectionHasTimedOut")+GatewayUtils.nl, errorColor);  //$NON-NLS-1$
				reader.close();
			}
		}
		// Keep-alive runs only for logged-in network sessions with the box checked. It sends \001
		// plus CRLF once more than 10000 ms have passed since the last one. The timestamp is
		// updated even when the send fails, so a failure does not retry on every poll.
		if ((isKeepAlive) && (isNetwork) && (isLoggedIn)) {
			long now = System.currentTimeMillis();
			if ((now - lastKeepAliveTime) > 10*1000) {
				try {
					reader.sendString("\001\r\n"); //$NON-NLS-1$
				} catch (AlienReaderException ex) {}
				lastKeepAliveTime = now;
			}
		}
	}

	/**
	 * CR and Ctrl-B (\002) characters are mapped to 0 and then dropped, for example "Alien>\r\n"
	 * is logged as "Alien>\n". A reply that is empty after filtering is not logged.
	 */
	private void appendReaderReply(String reply) {
		if (reply==null) return;
		StringBuffer newReply = new StringBuffer();
		for (int i=0; i < reply.length(); i++) {
			char c = reply.charAt(i);
			if ((c == '\r') || (c == '\002'))
				c = 0;
			if (c != 0)
				newReply.append(c);
		}
		if (newReply.length() > 0) {
			appendLog(newReply.toString());
		}
		// The login check looks at the unfiltered reply and accepts the prompt with or without a
		// space before ">".
		if (! isLoggedIn) {
			if ((reply.indexOf("Alien>") != -1) || (reply.indexOf("Alien >") != -1)) //$NON-NLS-1$ //$NON-NLS-2$
				isLoggedIn = true;
		}
	}

	private void appendLog(String msg) {
		appendLog(msg, null);
	}
	private void appendLog(String msg, Color color) {
		JScrollBar vScrollBar = scrollPane.getVerticalScrollBar();
		// Counts as "at end" when the scroll value is within a tenth of the maximum of the bottom.
		// For example, maximum 1000 and visible 200 give a threshold of 1000-200-100 = 700. Only
		// then is the view scrolled after appending, so a user reading earlier output is not
		// pulled down.
		boolean scrollerWasAtEnd = vScrollBar.getValue() >= vScrollBar.getMaximum() - vScrollBar.getVisibleAmount() - (vScrollBar.getMaximum() / 10);
		
		if (color==null) {
			textPane.append(msg);
		} else {
			textPane.append(msg, color);
		}
				
		if (scrollerWasAtEnd) {
			// Text containing the prompt waits 150 ms on the calling thread before the scroll is
			// queued. invokeLater runs the scroll after events already pending on the event
			// thread.
			if (msg.indexOf("Alien>")>=0) { //$NON-NLS-1$
				try {Thread.sleep(150);} catch (InterruptedException e) {}
			}
			SwingUtilities.invokeLater(new ScrollBarScroller(vScrollBar));
		}
	}
	
	/**
	 * Open a reader at the specified address.
	 */
	public void openReaderAt(String address) {
		// Separates a new session from earlier log text with a blank line.
		if (! textPane.getText().equals(""))  //$NON-NLS-1$
			appendLog("\n\n"); //$NON-NLS-1$

		if ((reader != null) && (reader.isOpen())) {
			appendLog(Messages.getString("CommandLineApplication.ClosingConnectionAt") + reader.getAddress() + GatewayUtils.nl, errorColor); //$NON-NLS-1$
			reader.close();
		}
		
		// A new connection must see the prompt again before keep-alive starts.
		isLoggedIn = false;
		addressField.setText(address);
		
		// An empty address only stops the panel. The old reader has already been closed above.
		if (address.equals("")) { //$NON-NLS-1$
			setRunning(false);
			return;
		}
		
		appendLog(Messages.getString("CommandLineApplication.ConnectedTo")+address+"... ", errorColor); //$NON-NLS-1$ //$NON-NLS-2$
		
		// The port is whatever follows the first colon. Non-numeric text leaves it at 0. For
		// example, "host:23" is network mode, while an address without a colon is serial mode.
		int port = 0;
		int index = address.indexOf(":"); //$NON-NLS-1$
		if (index != -1) {
			try {
				port = new Integer(address.substring(index+1)).intValue();
			} catch (Exception e) {}
		}
		isNetwork = (port != 0);
		
		reader = ReaderManager.getReaderAtAddress(address);
		// When no reader is found for the address, a fresh unopened reader takes its place so the
		// other methods keep working against a closed connection.
		if (reader == null) {
			reader = new AlienClass1Reader();
			appendLog(Messages.getString("CommandLineApplication.Message.Failed") + GatewayUtils.nl + GatewayUtils.nl, errorColor);  //$NON-NLS-1$
			setRunning(false);
			return;
		}

		// Connect to the reader
		try {
			reader.setValidateOpen(false);
			reader.open();			
			appendLog(Messages.getString("CommandLineApplication.Message.Connected") + GatewayUtils.nl, errorColor);  //$NON-NLS-1$
			setRunning(true);
			// On serial links an empty command is sent, which transmits a bare CR.
			if (! isNetwork)
				doCommand(""); //$NON-NLS-1$
		} catch (AlienReaderException ex) {
			appendLog(Messages.getString("CommandLineApplication.Message.Failed") + GatewayUtils.nl + GatewayUtils.nl, errorColor);  //$NON-NLS-1$
			setRunning(false);
			return;
		}
		// With preferences enabled, the timeout is the preferred number of seconds times 1000, for
		// example the default 15 gives 15000 ms. It is set after the open.
		if (Preferences.get("Acquire_Use Preferences", true)) //$NON-NLS-1$
			reader.setTimeOutMilliseconds(1000*Preferences.get("Communication Timeout (sec)", 15)); //$NON-NLS-1$
		commandTextField.requestFocus();
	}
	
	
	/**
	 * Spin the mouse button when something is happening and set it back to normal when finished.
	 * @param isBusy set to true to spin mouse button, false to set it back to normal.
	 */
	private void setBusyMouse(boolean isBusy) {
		if (isBusy) Utilities.setMouseBusy(this); else Utilities.setMouseNormal(this);
	}

	/**
	 * Common routine to send a command to a reader, not implemented in CLI.
	 */
	public void queueReaderCommand(Object command) {
	}

	/** 
	 * Resume the reader application.<br>
	 * Not used in CLI.
	 */
	public void resume() {
	}
	
	/** 
	 * Pause the reader application.<br>
	 * Not used in CLI.
	 */
	public void pause() {
	}
	
	/**
	 * Instance fields initialized before the constructor body, so createListenerPanel can use
	 * them. Their text is compared by equality to track the listener's state.
	 */
	private String LISTENER_STOPPED_TEXT = Messages.getString("CommandLineApplication.ListenerIsStopped"); //$NON-NLS-1$
	private String LISTENER_RUNNING_TEXT = Messages.getString("CommandLineApplication.ListenerIsRunning"); //$NON-NLS-1$

	public void messageReceived(Message message) {
		while(commandResponseExpected);	// Wait until the pending command response has arrived
		
		// Messages whose reason is "IO STREAM" or "TAG STREAM" are logged without the start/end
		// banners. Error messages also log their reason before the raw data.
		boolean isStream = "IO STREAM".equals(message.getReason()) || "TAG STREAM".equals(message.getReason());
		
		if (! isStream) {
			appendLog(GatewayUtils.nl + Messages.getString("CommandLineApplication.NotifyMsg.Start") , notifyColor); //$NON-NLS-1$
			appendLog(GatewayUtils.nl + Messages.getString("CommandLineApplication.NotifyMsg.Received"), notifyColor); //$NON-NLS-1$
		}		
		if (message instanceof ErrorMessage) {
			appendLog(GatewayUtils.nl + Messages.getString("CommandLineApplication.NotifyMsg.ErrorDecoding") + GatewayUtils.nl, notifyColor); //$NON-NLS-1$
			appendLog(message.getReason() + GatewayUtils.nl, notifyColor);
		}	
		appendLog(GatewayUtils.nl);
		appendLog(message.getRawData(), notifyColor);
		if (! isStream) {
			appendLog(GatewayUtils.nl + Messages.getString("CommandLineApplication.NotifyMsg.EndOfMessage"), notifyColor); //$NON-NLS-1$
			appendLog(GatewayUtils.nl + Messages.getString("CommandLineApplication.NotifyMsg.End") + GatewayUtils.nl, notifyColor); //$NON-NLS-1$
		}
		// An empty append only repeats the scroll-to-end check after the last chunk.
		appendLog(""); //$NON-NLS-1$
	}	
	/**
	 * Create a JButton and add this as action listener.<br>
	 * Set the button's font for consistency as well.
	 * @param command String with button's text. 
	 * @return JButton with text and properties. 
	 */
	private JButton createActionButton(String command) {
		JButton button = new JButton(command);
		button.addActionListener(this);
		button.setFont(PropertyPanel.mediumFont);
		return button;
	}
	
	/**
	 * Create a JButton and add this as action listener.<br>
	 * Set the button's font for consistency as well.
	 * @param command String with button's text.
	 * @param keyMnemonic mnemonic key used to issue the equivalent command from the keyboard. 
	 * @return JButton with text and properties. 
	 */
	private JButton createActionButton(String command, int keyMnemonic) {
		JButton button = createActionButton(command);
		button.setMnemonic(keyMnemonic);
		return button;
	}
	
	/**
	 * A button that holds a display name and a command action. Right-clicking opens a dialog to
	 * edit both and saves them to preferences under its buttonID. Stored actions use <LF> and <CR>
	 * tokens, which are turned into real characters here and back into tokens when saved.
	 */
	public static class CommandButton extends JButton implements MouseListener {
		private int buttonID;
		private String commandName;
		private String commandAction;
		final CommandLineApplication application; // Pointer to CLI Panel
		
		public CommandButton(CommandLineApplication application, int buttonID, String command, ActionListener actionListener) {
			// Uses the same text as both label and action.
			this(application, buttonID, command, command, actionListener);
		}
		
		public CommandButton(CommandLineApplication application, int buttonID, String commandName, String commandAction, ActionListener actionListener) {
			super(commandName);
			this.application = application;
			this.buttonID = buttonID;
			this.commandName = commandName;
			this.commandAction = commandAction.replaceAll("<LF>", GatewayUtils.nl).replaceAll("<CR>", "\r");
			setFont(PropertyPanel.mediumFont);
			if (actionListener != null) addActionListener(actionListener);
			addMouseListener(this);
		}
		
		public String getCommandAction() {
			return commandAction;
		}

		public String getCommandName() {
			return commandName;
		}

		public void mouseClicked(MouseEvent e) {
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		/**
		 * The popup trigger is checked on both press and release, because platforms differ on
		 * which event carries it.
		 */
		public void mousePressed(MouseEvent e) {
			if (e.isPopupTrigger()) showPopup(e);
		}

		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger()) showPopup(e);
		}

		public void showPopup(MouseEvent e) {
			CommandButtonDialog buttonDialog = new CommandButtonDialog(this, commandName, commandAction);
			GatewayUtils.showOrSetVisible(buttonDialog, true);
			// Only OK updates the label, the action and the stored preferences, and then writes
			// the preferences out.
			if (buttonDialog.okWasPressed()) {
				commandName = buttonDialog.getName();
				commandAction = buttonDialog.getAction();
				setText(commandName);
				Preferences.set("CLI_Btn" + buttonID + "_Name", commandName);
				Preferences.set("CLI_Btn" + buttonID + "_Action", commandAction.replaceAll("\n", "<LF>").replaceAll("\r", "<CR>"));
				Preferences.write();
			}		
		}
	}

	private GUITextField addressField;
	
	private JButton connectButton;
	
	private JButton loginButton;
	
	private GUITextArea textPane;
	
	private JScrollPane scrollPane;
	
	PropertyPanel propertyPanel;
	
	private JComboBox commandField;
	
	/**
	 * The combo box's editor component. It is null until the first startApplication sets it.
	 */
	private JTextField commandTextField;
	
	private Vector commandHistory;

	/**
	 * Replaced by openReaderAt on each connect. It is never null after the constructor.
	 */
	private AlienClass1Reader reader;

	/**
	 * volatile, because messageReceived reads it in a loop while other methods change it.
	 */
	private volatile boolean commandResponseExpected;

	private boolean isKeepAlive = true;

	/**
	 * Time in milliseconds of the last keep-alive, or of the last start.
	 */
	private long lastKeepAliveTime;

	private JCheckBox keepAliveCheckBox;

	/**
	 * Set once a reply shows the prompt and reset on each new connection. It enables keep-alive.
	 */
	private boolean isLoggedIn;

	/**
	 * True when the address had a nonzero port. It selects CRLF over CR and allows keep-alive.
	 */
	private boolean isNetwork;
	
	/**
	 * Becomes true after the first startApplication, once commandTextField is set.
	 */
	private boolean isInitialized;

	private MessageListenerService messageListenerService;

	private JLabel hostAddressLabel;

	private GUITextField messageListenerPortField;

	private JButton messageListenerButton;
	
}
