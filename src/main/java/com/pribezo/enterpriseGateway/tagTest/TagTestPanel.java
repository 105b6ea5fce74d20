/*
 * Drives a single-reader tag test screen: it opens the reader, optionally saves and then tunes its
 * acquire settings, and repeatedly polls the tag list to show one tag's EPC, antenna and read
 * strength. startApplication runs initializeConnection before the base class loop starts, and each
 * runApplication pass first sends queued commands, then either polls tags or, while paused, keeps
 * a network reader alive. Commands from the property panel reach the reader through
 * queueReaderCommand. A command is sent at once when paused, or otherwise queued for the next
 * pass. stopApplication optionally replays the saved settings and closes the reader.
 */
package com.pribezo.enterpriseGateway.tagTest;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.ApplicationPanel;
import com.pribezo.enterpriseGateway.application.PropertyListener;
import com.pribezo.enterpriseGateway.application.PropertyPanel;
import com.pribezo.enterpriseGateway.application.ReaderManager;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseGateway.preferences.PreferencesEffects;
import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;
import com.pribezo.enterpriseRFID.reader.AlienClassBPTReader;
import com.pribezo.enterpriseRFID.reader.AlienReaderException;
import com.pribezo.enterpriseRFID.tags.Tag;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * <BR/>
 * Name: TagTestPanel<BR/>
 * Description: GUI interface that shows tags as they are read in.<BR/>
 */
public class TagTestPanel extends ApplicationPanel implements
		PropertyListener {
	/**
	 * Label backgrounds for the read-strength bands chosen in setDisplayLabelText, from weakest
	 * (red) to strongest (green).
	 */
	public static final Color RED_COLOR = new Color(150, 0, 0);

	public static final Color YELLOW_COLOR = Color.yellow;

	public static final Color GREEN_COLOR = Color.green;

	public static final Color BLUE_COLOR = Color.blue;

	/**
	 * Upper bound, in percent, of the red band; loaded from Preferences on every startApplication
	 * call, default 5.
	 */
	private int RED_CUTOFF;

	/**
	 * Upper bound, in percent, of the yellow band; default 20, so with defaults 6 to 20 percent
	 * shows yellow.
	 */
	private int YELLOW_CUTOFF;

	PropertyPanel propertyPanel;

	/**
	 * Holds String commands and JTextFields awaiting runApplication; iteration must hold the
	 * list's own lock because a synchronized list only locks single calls such as add.
	 */
	private List queuedCommands = Collections
			.synchronizedList(new ArrayList());

	// Main Panel Items.
	private JPanel mainPanel;

	private AntennaIndicator antenna0Indicator;

	private AntennaIndicator antenna1Indicator;

	private AntennaIndicator antenna2Indicator;

	private AntennaIndicator antenna3Indicator;

	private JLabel tagLabel;

	private AlienReadometer readometer;

	/**
	 * Reader taken from ReaderManager in initializeConnection; every command and tag poll goes
	 * through it.
	 */
	private AlienClass1Reader reader;

	/**
	 * Guards against a second start or stop: set only after a successful connection and cleared
	 * once the reader is closed.
	 */
	private boolean isInitialised;

	/**
	 * While true, runApplication sends keep-alives instead of polling tags, and the display and
	 * readometer setters return without effect.
	 */
	private boolean isPaused;

	/**
	 * Count passed to getTagList on each poll.
	 */
	private int scrollN;

	/**
	 * G2Cycles times G2Count, the denominator that turns a tag's renew count into a percentage.
	 */
	private int acquireMultiplier;

	// keep alive
	private boolean isKeepAlive = true;

	/**
	 * Display mode passed to PreferencesEffects.reformatEPC; loaded in startApplication, default
	 * 1.
	 */
	private int epcDisplayMode;

	/**
	 * Time of the last keep-alive, or of the pause; the next keep-alive waits until more than
	 * 10000 ms after it.
	 */
	private long lastKeepAliveTime;

	/**
	 * Strings captured from the reader before tuning; stopApplication sends them back in the same
	 * order.
	 */
	private ArrayList originalReaderSettings = new ArrayList();

	// //////////////
	// Methods //
	// //////////////

	public TagTestPanel() {
		// Builds both panels, placing the property panel west of the main panel, then binds F1 to
		// show or hide the property panel.
		this.setName(Messages.getString("TagTestPanel.Title"));
		this.setTooltip(Messages.getString("TagTestPanel.ToolTip"));
		this.setSleepTime(10);

		this.scrollN = 1;
		this.setLayout(new BorderLayout(0, 0));
		this.createPropertyPanel();
		this.add(propertyPanel, BorderLayout.WEST);
		this.createMainPanel();
		this.add(mainPanel, BorderLayout.CENTER);
		// Hooking into to the Properties.
		Action toggleProperties = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (TagTestPanel.this.propertyPanel != null) {
					TagTestPanel.this.propertyPanel
							.setVisible(!TagTestPanel.this.propertyPanel
									.isVisible());
				}
			}
		};
		// The key name must be identical in the input map and the action map, or F1 finds no
		// action.
		this.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke("F1"), "toggleProperies");
		this.getActionMap().put("toggleProperies", toggleProperties);

	}

	/**
	 * Selects the property panel's sections by repeated add calls and sets its title to the same
	 * text as this panel's name.
	 */
	private void createPropertyPanel() {
		propertyPanel = new PropertyPanel(this);

		propertyPanel.add(PropertyPanel.APP_TITLE);
		propertyPanel.setAppTitle(Messages.getString("TagTestPanel.Title"));
		propertyPanel.add(PropertyPanel.PROG_ANTENNA);
		propertyPanel.isProgrammer = false;
		propertyPanel.add(PropertyPanel.ACQUIRE_PARAMS);
		propertyPanel.add(PropertyPanel.RF_ATTENUATION);
		propertyPanel.add(PropertyPanel.COMMAND_LINE);
		propertyPanel.add(PropertyPanel.STICKY_SPACE);
		propertyPanel.add(PropertyPanel.START_STOP);

	} // end createPropertyPanel().

	/**
	 * Lays out the antenna row at the top, the large tag label in the middle and the readometer at
	 * the bottom.
	 */
	private void createMainPanel() {
		mainPanel = new JPanel(new BorderLayout(0, 0));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		mainPanel.setOpaque(false);

		// Antenna Indicators
		this.antenna0Indicator = new AntennaIndicator(0);
		this.antenna1Indicator = new AntennaIndicator(1);
		this.antenna2Indicator = new AntennaIndicator(2);
		this.antenna3Indicator = new AntennaIndicator(3);
		// Indicator built with -1, placed between antennas 1 and 2 so the row shows 0 and 1 on the
		// left and 2 and 3 on the right.
		AntennaIndicator blankAntenna = new AntennaIndicator(-1);

		// bottom panel with the readometer display
		this.readometer = new AlienReadometer();
		readometer.setPreferredSize(new Dimension(500, 200));
		readometer.setOpaque(false);
		mainPanel.add(readometer, BorderLayout.SOUTH);

		// these are at top of panel
		JPanel antennaPanel = new JPanel(new GridBagLayout());
		// Each cell has weightx 1.0, so the five indicator cells share the row width equally;
		// gridx moves one column for each add.
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0);
		antennaPanel.setOpaque(false);

		{
			gbc.anchor = GridBagConstraints.NORTHWEST;
			antennaPanel.add(antenna0Indicator, gbc);
			gbc.gridx++;
			gbc.anchor = GridBagConstraints.NORTH;
			antennaPanel.add(antenna1Indicator, gbc);
			gbc.gridx++;
			gbc.anchor = GridBagConstraints.NORTH;
			antennaPanel.add(blankAntenna, gbc);
			gbc.gridx++;
			gbc.anchor = GridBagConstraints.NORTH;
			antennaPanel.add(antenna2Indicator, gbc);
			gbc.gridx++;
			gbc.anchor = GridBagConstraints.NORTHEAST;
			antennaPanel.add(antenna3Indicator, gbc);
		}

		mainPanel.add(antennaPanel, BorderLayout.NORTH);

		// this is tag name in center
		JPanel tagPanel = new JPanel(new GridBagLayout());
		// Fresh constraints with a 50-pixel top inset and horizontal fill, so the label spans the
		// centre panel's width.
		gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(50, 0, 10, 0), 0, 0);
		tagPanel.setOpaque(false);

		// Opaque so the band colour set in setDisplayLabelText shows as the label background.
		tagLabel = new JLabel(GatewayUtils.mt);
		tagLabel
				.setBorder(BorderFactory.createEmptyBorder(10, 10,
						10, 10));
		tagLabel.setOpaque(true);
		tagLabel.setHorizontalAlignment(SwingConstants.CENTER);
		tagLabel.setVerticalAlignment(SwingConstants.CENTER);
		tagLabel.setForeground(new Color(250, 0, 0));
		tagLabel.setFont(new Font(GatewayUtils.sserif, Font.BOLD,
				40));
		tagPanel.add(tagLabel, gbc);
		mainPanel.add(tagPanel, BorderLayout.CENTER);

	} // end createMainPanel().

	public void startApplication() {
		// Preferences are read before the isInitialised check, so a start while already running
		// still refreshes the cutoffs and display mode without reconnecting.
		RED_CUTOFF = Preferences.get("RedCutoff", 5);
		YELLOW_CUTOFF = Preferences.get("YellowCutoff", 20);
		epcDisplayMode = Preferences.get("EPC_DisplayMode", 1);

		if (isInitialised) {
			return;
		}
		isPaused = false;
		this.propertyPanel.selectStartStopButton(true);
		this.setDisplayLabelText(Messages
				.getString("TagTestPanel.Status.Starting"), -1, 0);
		this.readometer.reset();
		// Only a successful connection marks the panel initialised and starts the base class loop;
		// otherwise the else branch calls stopApplication.
		if (this.initializeConnection()) {
			this.isInitialised = true;
			this.setRunning(true);
			super.startApplication();
		} else { // failed on initialization. Force a stop.
			this.stopApplication();
		}
	}

	public void stopApplication() {
		if (!isInitialised) {
			return;
		}

		super.stopApplication();

		this.propertyPanel.selectStartStopButton(false);
		this.setDisplayLabelText(GatewayUtils.spc, -1, 0);
		this.setRunning(false);

		// restore reader settings
		if (Preferences.get("RestoreReaderSettings", false)) {
			// Because of the short-circuit, the yes/no dialog appears only when
			// RestoreReaderSettingsPrompt is true; when it is false the settings are restored
			// without asking.
			if (!Preferences.get("RestoreReaderSettingsPrompt", true)
					|| JOptionPane.showConfirmDialog(this,
							Messages.getString("PreferencesOptimize.PromptMessage"), Messages
									.getString("PreferencesOptimize.PromptTitle"),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {

				String restoringCommand;
				// Each saved string is sent verbatim as a reader command; a failing one is skipped
				// and the rest still run.
				for (int i = 0; i < originalReaderSettings.size(); i++) {
					restoringCommand = (String) originalReaderSettings.get(i);
					try {
						reader.doReaderCommand(restoringCommand);
					}
					catch (AlienReaderException ex) {
					}
				}
			}
		}

		// Closed after the restore so the replayed commands can still reach the reader.
		this.reader.close();

		this.isInitialised = false;
	} // end stopApplication().

	public void pause() {
		this.isPaused = true;

		// clear display
		this.setDisplayLabelText(GatewayUtils.spc, -1, 0);
		this.readometer.reset();
		this.readometer.repaint();

		// Starts the keep-alive clock, so the first keep-alive is sent more than 10 seconds after
		// pausing.
		lastKeepAliveTime = System.currentTimeMillis();
	}

	public void resume() {
		this.isPaused = false;
	}

	/**
	 * One pass of the polling loop; a reader error from any step lands in the outer catch, which
	 * zeroes the rate and clears the label.
	 */
	public void runApplication() {
		try {
			// Dispatch Marked Commands.
			synchronized (queuedCommands) {
				// Queued items run in insertion order, so a JTextField queued after a String
				// receives the reply that follows that command.
				if (queuedCommands.size() > 0) {
					Iterator iter = queuedCommands.iterator();
					while (iter.hasNext()) {
						Object command = iter.next();
						if (command instanceof String) {
							String commandStr = (String) command;
							try {
								this.reader.doReaderCommand(commandStr);
							}
							catch (AlienReaderException ex) {
								// A failed command containing AcqG2Mask is reported to the
								// property panel as an invalid mask; other failures only go to
								// standard output.
								if (commandStr.indexOf("AcqG2Mask") >= 0) {
									propertyPanel.setG2MaskValid(false, ex
											.getMessage());
								}
								else {
									System.out.println("Error sending command \""
											+ command + GatewayUtils.nl + ex.getMessage());
								}
							}

						}
						else {
							JTextField commandTextField = ((JTextField) command);
							commandTextField.setText(this.reader
									.getReaderReply());
							commandTextField.selectAll();
						}
						iter.remove();
					}
					// Recomputed after any batch of commands, so percentages use the reader's
					// G2Cycles and G2Count as they stand after those commands.
					this.calculateScrollMultiplier();
				}
			}

			if (isPaused) {
				// keep network reader alive
				if (isKeepAlive
						&& reader.getAddress().startsWith("Network")
						&& reader.isOpen()) {

					long now = System.currentTimeMillis();
					if (now - lastKeepAliveTime > 10000) {
						try {
							// Sends GatewayUtils.mt as the keep-alive command; a failure is
							// ignored, and the clock still advances so the next try waits another
							// 10 seconds.
							reader.doReaderCommand(GatewayUtils.mt);
						}
						catch (AlienReaderException ex) {
							// do nothing on failed keep alive
						}
						lastKeepAliveTime = now;
					}
				}
			}
			else {
				// Get the list of tags.
				Tag[] taglist = this.reader.getTagList(this.scrollN);
				// A null list shows the no-tag status and more than one tag shows a warning, so
				// the EPC and strength appear only in the else branch.
				if (taglist == null) {
					this.setDisplayLabelText(Messages
							.getString("TagTestPanel.Status.NoTag"), -1, 0);
				}
				else if (taglist.length > 1) {
					this.setDisplayLabelText(Messages
							.getString("TagTestPanel.Status.MoreThanOneTag"),
							-1, 0);
				}
				else {
					Tag tag = (Tag) taglist[0];
					incrementTotalReads(tag.getRenewCount());
					// Integer percentage of acquire cycles that saw the tag: with 100 cycles times
					// count 1 the divisor is 100, so renew count 15 gives 15 percent, yellow under
					// default cutoffs, and 3 gives 3 percent, red.
					int percent = 100 * tag.getRenewCount() / acquireMultiplier;
					this.setDisplayLabelText(PreferencesEffects.reformatEPC(tag
							.getTagID(), epcDisplayMode), tag.getAntenna(),
							percent);

					// Show Reads Per Second.
					try {
						String timerString = this.reader
								.doReaderCommand("get timer");
						// A reply starting with "Time " is treated as unusable: the thrown
						// Exception sends control to the catch, which sets the rate to 0.
						if (timerString.startsWith("Time ")) {
							throw new Exception();
						}
						int index = timerString.indexOf("Reads/Sec");
						// The number is parsed from 10 characters past the start of "Reads/Sec",
						// one past the 9-character label; e.g. label at index 20 means parsing
						// starts at 30. Any parse failure also yields 0.
						Integer value = new Integer(timerString
								.substring(index + 10));
						this.setCurrentRate(value.intValue());
					}
					catch (Exception ex) {
						this.setCurrentRate(0);
					}
				} // end if more than one tag.
			} // end if !isPaused.
		}
		catch (AlienReaderException e) {
			this.setCurrentRate(0);
			this.setDisplayLabelText(GatewayUtils.spc, -1, 0);

			// The alert and pause happen only while the base class reports running, so an error
			// after a stop raises no dialog; pausing then stops further tag polls.
			if (isRunning()) {
				GUIAlertBox
						.displayError(
								this,
								Messages.getString("TagTestPanel.Alert.CommunicateWithReader"),
								e);
				this.pause();
			}
		}
		this.readometer.repaint();

	} // end runApplication().

	/**
	 * Initialize the connection to the reader
	 */
	public boolean initializeConnection() {
		// Returns true once the reader is open and configured, and false after showing an alert
		// for any exception.
		this.setDisplayLabelText(Messages
				.getString("TagTestPanel.Status.Initializing"), -1, 0);

		try {
			// Grab the one reader that should be open.
			this.reader = ReaderManager.getOpenReader();

			// The backup happens before the optimize block, so it captures the reader's settings
			// as they were before this panel changed them.
			if (Preferences.get("RestoreReaderSettings", false)) {
				// backup old settings
				try {
					String sSettings = reader.doReaderCommand("i Acquire");
					String[] taglistStrs = sSettings.split("\r\n");
					// The first three lines of the "i Acquire" reply are skipped and each later
					// line is saved; a reply of three lines or fewer saves nothing.
					int nbInfoLines = 3;
					if (taglistStrs.length > nbInfoLines) {
						for (int i = nbInfoLines; i < taglistStrs.length; i++) {
							originalReaderSettings.add(taglistStrs[i]);
						}
					}
				}
				catch (AlienReaderException ex) {
				}
				try {
					// Each get reply is stored as returned, and stopApplication later sends it
					// back unchanged as a command; every query has its own try so one failure
					// skips only that setting.
					originalReaderSettings.add(reader
							.doReaderCommand("get AutoMode"));
				}
				catch (AlienReaderException ex) {
				}
				try {
					originalReaderSettings.add(reader
							.doReaderCommand("get NotifyMode"));
				}
				catch (AlienReaderException ex) {
				}

				try {
					originalReaderSettings.add(reader
							.doReaderCommand("get TaglistFormat"));
				}
				catch (AlienReaderException ex) {
				}

				try {
					originalReaderSettings.add(reader
							.doReaderCommand("get TaglistAntennaCombine"));
				}
				catch (AlienReaderException ex) {
				}

				try {
					originalReaderSettings.add(reader
							.doReaderCommand("get RFModulation"));
				}
				catch (AlienReaderException ex) {
				}

				try {
					originalReaderSettings.add(reader
							.doReaderCommand("get RFAttenuation"));
				}
				catch (AlienReaderException ex) {
				}
			}

			// optimize reader settings
			if (Preferences.get("OptimizeReaderSettings", true)) {
				// Each tuning step has its own try, so a setting the reader rejects does not stop
				// the remaining ones; the cycles and count set here give a multiplier of 100.
				try {
					reader.setAutoMode(0);
				}
				catch (AlienReaderException ex) {
				}

				try {
					reader.setNotifyMode(0);
				}
				catch (AlienReaderException ex) {
				}

				try {
					reader.setDefaultTagListFormat();
				}
				catch (AlienReaderException ex) {
				}

				try {
					reader.setAcquireMode("Global Scroll");
				}
				catch (AlienReaderException ex) {
				}

				try {
					reader.setAcquireG2Cycles(100);
				}
				catch (AlienReaderException ex) {
				}

				try {
					reader.setAcquireG2Count(1);
				}
				catch (AlienReaderException ex) {
				}

				try {
					reader.setTagListAntennaCombine(0);
				}
				catch (AlienReaderException ex) {
				}

				try {
					reader.setRFModulation("HS");
				}
				catch (AlienReaderException ex) {
				}

				try {
					reader.clearTagList();
				}
				catch (AlienReaderException ex) {
				}

			} // end optimize.

			// Runs after tuning, so the property panel sees the reader as configured above.
			this.propertyPanel.configurePanelForReader(this.reader);
			if (Preferences.get("Acquire_Use Preferences", true)) {
				// The preference is in seconds; the default 15 becomes a 15000 ms timeout.
				reader.setTimeOutMilliseconds( 1000 * Preferences.get("Communication Timeout (sec)",15) );
			}

			this.antenna0Indicator.hideAntenna();
			this.antenna1Indicator.hideAntenna();
			this.antenna2Indicator.hideAntenna();
			this.antenna3Indicator.hideAntenna();
			this.scrollN = 1;
			if (this.reader instanceof AlienClassBPTReader) {
				this.scrollN = 20;
			}
			// acquireMultiplier takes scrollN's value here and keeps it only if the next call's
			// G2Cycles or G2Count getter throws.
			this.acquireMultiplier = this.scrollN;
			this.calculateScrollMultiplier();
			return true;
		}
		catch (Exception ex) {
			GUIAlertBox
					.displayError(
							this,
							Messages.getString("TagTestPanel.Alert.InitializeConnectionToReader"),
							ex);
			return false;
		}
	} // end initializeConnection().

	/**
	 * Reset "scroll n" to 1 and calculate the acquire multiplier as
	 * G2Cycles * G2Count.
	 */
	private void calculateScrollMultiplier() {
		// On an exception scrollN is already 1, but acquireMultiplier keeps its earlier value.
		try {
			this.scrollN = 1;
			this.acquireMultiplier = this.reader.getAcquireG2Cycles()
					* this.reader.getAcquireG2Count();
		}
		catch (Exception ex) {
			// ignore.
		}
	} // end calculateScrollMultiplier().

	// ///////////////////
	// Display Set Items //
	// ///////////////////

	/**
	 * Set the total reads indicator
	 * 
	 * @param currentReads
	 *            the new reads
	 */
	private void incrementTotalReads(int currentReads) {
		// Skipped while paused, so the readometer stays as pause() reset it.
		if (!isPaused) {
			this.readometer.incrementTotalReads(currentReads);
		}
	} // end incrementTotalReads().

	/**
	 * Set the current rate indicator
	 * 
	 * @param currentRate
	 *            the current rate
	 */
	private void setCurrentRate(int currentRate) {
		// Skipped while paused, like incrementTotalReads.
		if (!isPaused) {
			this.readometer.setCurrentRate(currentRate);
		}
	} // end setCurrentRate().

	/**
	 * Set the display label text
	 */
	public void setDisplayLabelText(String tagID, int antenna, int readPercent) {
		// Returns at once while paused, leaving the label and indicators unchanged.
		if (isPaused) {
			return;
		}

		if (tagID == null) {
			tagID = GatewayUtils.spc;
		}

		// Add HTML tag to break line for long EPCs
		tagLabel.setText(new StringBuffer("<html>").append(tagID).append(
				"</html>").toString());

		// Zero and values up to RED_CUTOFF show red, up to YELLOW_CUTOFF yellow, and above that
		// green; status messages pass 0 and so always show red.
		if (readPercent == 0) {
			tagLabel.setForeground(Color.black);
			tagLabel.setBackground(RED_COLOR);
		}
		else if (readPercent <= RED_CUTOFF) {
			tagLabel.setForeground(Color.black);
			tagLabel.setBackground(RED_COLOR);
		}
		else if (readPercent <= YELLOW_CUTOFF) {
			tagLabel.setForeground(Color.black);
			tagLabel.setBackground(YELLOW_COLOR);
		}
		else {
			tagLabel.setForeground(Color.black);
			tagLabel.setBackground(GREEN_COLOR);
		}

		// Only the indicator matching antenna is shown and the other three are hidden, so -1 hides
		// all of them.
		if (antenna == 0) {
			antenna0Indicator.showAntenna();
		}
		else {
			antenna0Indicator.hideAntenna();
		}
		if (antenna == 1) {
			antenna1Indicator.showAntenna();
		}
		else {
			antenna1Indicator.hideAntenna();
		}
		if (antenna == 2) {
			antenna2Indicator.showAntenna();
		}
		else {
			antenna2Indicator.hideAntenna();
		}
		if (antenna == 3) {
			antenna3Indicator.showAntenna();
		}
		else {
			antenna3Indicator.hideAntenna();
		}

	}

	// ////////////////////////////////////
	// Command Queue Impplementings //
	// ////////////////////////////////////

	/**
	 * If a reader is paused, then an immediate dispatch is done. Otherwise the
	 * command is queued for execution with other diagnostics tasks.
	 * 
	 * @param command
	 *            Text or Object that needs to be dispatched.
	 */
	public synchronized void queueReaderCommand(Object command) {
		// When paused the command runs on the caller's thread, because runApplication does not
		// drain the queue in the same pass as polling; a JTextField gets the reader's latest
		// reply.
		if (isPaused) {
			if (command instanceof String) {
				String commandStr = (String) command;
				try {
					this.reader.doReaderCommand(commandStr);
				}
				catch (Exception ex) {
					// This path catches any Exception, while the queued path catches only reader
					// exceptions; the mask and logging handling is otherwise the same.
					if (commandStr.indexOf("AcqG2Mask") >= 0) {
						propertyPanel.setG2MaskValid(false, ex.getMessage());
					}
					else {
						System.out.println("Error sending command \"" + command
								+ GatewayUtils.nl + ex.getMessage());
					}
				}
			}
			else {
				JTextField commandTextField = ((JTextField) command);
				commandTextField.setText(this.reader.getReaderReply());
				commandTextField.selectAll();

			}
		}
		else {
			// Added through the synchronized list, so the add waits while runApplication holds the
			// list during a drain.
			queuedCommands.add(command);
		}

	}
} // end class TagTestPanel().
