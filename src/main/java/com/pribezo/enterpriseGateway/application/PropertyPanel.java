/*
 * Builds a fixed-width Swing side panel of reader controls and turns user edits into text commands
 * for a listener. The constructor and add(int) take a bit mask whose flags pick which widget
 * groups are built, and each group is stacked as a new grid row in a fixed order.
 * configurePanelForReader then reads a connected reader's settings into those widgets, and shows
 * or hides the groups depending on whether a reader is present. actionPerformed and stateChanged
 * turn widget events into command strings such as "set AntennaSequence = 0,1", which
 * notifyListener passes to the PropertyListener. Replies written into the command-line receive
 * field are parsed back into the widgets. The suppressActionEvents flag and the admin* setters,
 * which detach this panel's listeners during programmatic updates, stop those two directions from
 * echoing into each other.
 */
package com.pribezo.enterpriseGateway.application;

import com.pribezo.core.awt.Utilities;
import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.swing.GUITextField;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.FilterRangeSlider;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseGateway.common.HexKeyAdapter;
import com.pribezo.enterpriseGateway.common.SubmitKeyAdapter;
import com.pribezo.enterpriseGateway.discovery.ReaderList;
import com.pribezo.enterpriseGateway.preferences.PreferencesEffects;
import com.pribezo.enterpriseRFID.discovery.AlienDiscoveryUnknownReaderException;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;
import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;
import com.pribezo.enterpriseRFID.reader.AlienReaderCommandErrorException;
import com.pribezo.enterpriseRFID.reader.AlienReaderException;
import com.pribezo.enterpriseRFID.reader.TagMemory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

//
// PropertyPanel
//
//  This class provides as Java Swing panel for controlling an Alien RFID reader.
//
public class PropertyPanel extends JPanel implements ActionListener, ChangeListener, PropertyListener, ItemListener {
	/**
	 * ALL_PROPS is -1, which has every bit set in two's complement, so every (ordinal & FLAG) > 0
	 * test in add(int) passes and all widget groups are built.
	 */
	public static final int ALL_PROPS = -1;
	/**
	 * Each flag is a single bit, so callers combine them with |; for example ANTENNAS | START_STOP
	 * = 34 builds only the antenna box and the start/stop button.
	 */
	public static final int APP_TITLE = 1;
	public static final int ANTENNAS = 2;
	public static final int PROG_ANTENNA = 4;
	public static final int ACQUIRE_PARAMS = 16;
	public static final int START_STOP = 32;
	public static final int RF_ATTENUATION = 64;
	public static final int STICKY_SPACE = 512;
	public static final int COMMAND_LINE = 2048;
	public static final int COMMAND_LINE_RDRS = 4096;
	public static final int G2_MASK = 8192;
	public static final int SPEED_RSSI_FILTER = 16384;

	/**
	 * PANEL_WIDTH fixes the panel's preferred width and also sizes the title label and the acquire
	 * radios, each of which gets 230 / 2 - 20 = 95 pixels.
	 */
	public static final int PANEL_WIDTH = 230;

	/**
	 * These fonts, and the colors below, are public static and mutable, so every panel instance
	 * shares them; reassigning one affects the widgets, labels and borders created after that.
	 */
	public static Font hugeFont = new Font(GatewayUtils.sserif, Font.BOLD, 36);
	public static Font hugeMonoFont = new Font(GatewayUtils.monosp, Font.BOLD, 36);
	public static Font jumboFont = new Font(GatewayUtils.sserif, Font.BOLD, 56);
	public static Font jumboMonoFont = new Font(GatewayUtils.monosp, Font.BOLD, 56);
	public static Font giganticFont = new Font(GatewayUtils.sserif, Font.BOLD, 64);
	public static Font giganticMonoFont = new Font(GatewayUtils.monosp, Font.BOLD, 64);
	public static Font largeFont = new Font(GatewayUtils.sserif, Font.BOLD, 24);
	public static Font largeMonoFont = new Font(GatewayUtils.monosp, Font.BOLD, 26);
	public static Font bigFont = new Font(GatewayUtils.sserif, Font.BOLD, 16);
	public static Font bigBoldFont = new Font(GatewayUtils.sserif, Font.BOLD, 16);
	public static Font bigMonoFont = new Font(GatewayUtils.monosp, Font.BOLD, 18);
	public static Font mediumFont = new Font(GatewayUtils.sserif, Font.BOLD, 12);
	public static Font mediumBoldFont = new Font(GatewayUtils.sserif, Font.BOLD, 12);
	public static Font mediumMonoFont = new Font(GatewayUtils.monosp, Font.BOLD, 14);
	public static Font smallFont = new Font(GatewayUtils.sserif, Font.BOLD, 11);
	public static Font smallMonoFont = new Font(GatewayUtils.monosp, Font.BOLD, 12);
	public static Font tinyFont = new Font(GatewayUtils.sserif, Font.BOLD, 10);
	public static Font tinyMonoFont = new Font(GatewayUtils.monosp, Font.BOLD, 11);
	public static Font teenyFont = new Font(GatewayUtils.sserif, Font.BOLD, 9);

	/**
	 * highlightColor fills the title label background and colors every titled-border caption,
	 * while lineColor draws the border line itself.
	 */
	public static Color highlightColor = new Color(0, 200, 0);
	public static Color lineColor = new Color(120, 120, 50);
	public static Color foregroundColor = Color.yellow;

	/**
	 * optionsPanel holds all widget groups in one column. optionsGBC is kept across calls and its
	 * gridy is advanced after each row, so a later add call appends rows below the earlier ones.
	 */
	private JPanel optionsPanel;
	private GridBagConstraints optionsGBC;

	// start / stop button panel
	private JPanel startStopPanel;

	// title bar
	private JLabel appTitleLabel;

	// antennas
	private JPanel antennaPanel;
	private JCheckBox antenna0Checkbox, antenna1Checkbox, antenna2Checkbox, antenna3Checkbox;
	private JPanel progAntennaPanel;
	private JRadioButton antenna0Radio, antenna1Radio, antenna2Radio, antenna3Radio;

	// acquire params
	private JPanel acqParamsPanel;
	private JRadioButton acquireInventoryRadio, acquireGlobalScrollRadio;
	private JComboBox acqParamsCombo;
	private GUITextField acqParamsValue;
	/**
	 * These AcquireParam objects hold the current value of each acquire setting; the combo box
	 * lists them and the value field edits whichever one is selected.
	 */
	private AcquireParam g2CyclesParam, g2CountParam, g2QParam, g2SelectsParam, g2SessionParam;

	// start stop button
	private JToggleButton startStopButton;

	// rf attenuation
	private JPanel rfPanel;
	private GUITextField rfAttenuationField;
	private JSlider rfAttenuationSlider;

	// command string
	private JPanel commandLinePanel;
	/**
	 * The send field takes a raw command; the receive field shows the reply and is also parsed for
	 * "name = value" replies that update the other widgets.
	 */
	private GUITextField commandLineSendField, commandLineReceiveField;
	/**
	 * readersComboBox is created only by the readers variant of the command-line widget and stays
	 * null otherwise; its first entry is a placeholder string, not a DiscoveryItem.
	 */
	public JComboBox readersComboBox;
	private DefaultComboBoxModel readersComboBoxModel;

	// g2 mask
	private JPanel g2MaskPanel;
	private JComboBox g2MaskBankCombo;
	private ParamField g2MaskBitPtrField;
	private ParamField g2MaskBitLenField;
	private JTextField g2MaskDataField;
	private JLabel g2MaskInvalidLabel;
	private JCheckBox g2MaskExclusiveCheckbox;

	// speed / rssi filter
	private JTabbedPane filterRangePanel;
	private FilterRangeSlider speedFilterSlider;
	private JCheckBox speedFilterEnabledCheckbox;
	private FilterRangeSlider rssiFilterSlider;
	private JCheckBox rssiFilterEnabledCheckbox;

	// misc
	private PropertyListener listener;
	/**
	 * While this is true, actionPerformed returns at once. It is raised around bulk programmatic
	 * updates and around the modal alert, so the widget changes they cause are not sent back as
	 * commands.
	 */
	private boolean suppressActionEvents = false;
	/**
	 * configurePanelForReader fills readerType and readerModel; the model string selects the RF
	 * attenuation scale.
	 */
	private String readerType = "";
	private String readerModel = "";
	/**
	 * isProgrammer must be set before add builds the program-antenna widget, because it picks the
	 * border title there. It also decides whether radio clicks send a ProgAntenna command and
	 * where the selected antenna is read from.
	 */
	public boolean isProgrammer = false;
	/**
	 * Records which command-line variant was built: true sends commands straight to the reader
	 * picked in readersComboBox, false hands them to the listener.
	 */
	public boolean isCLIAnyReader = false;

	/**
	 * Builds the layout skeleton, then the widget groups chosen by optionsOrdinal. The
	 * two-argument add calls here reach JPanel's own add, not the one-argument override below.
	 */
	public PropertyPanel(int optionsOrdinal, PropertyListener listener) {
		super();

		// A null listener is replaced by this panel so notifyListener needs no null check; the
		// panel's own listener methods do nothing, so commands, resume and pause are then dropped.
		if (listener != null) {
			this.listener = listener;
		} else {
			this.listener = this;
		}

		setOpaque(true);
		setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		setLayout(new BorderLayout());
		setPreferredSize(new Dimension(PANEL_WIDTH, 10));

		// create the main options panel
		optionsPanel = new JPanel();
		optionsPanel.setLayout(new GridBagLayout());
		// Each row uses gridx 0, full horizontal fill and no vertical weight, anchored top-left,
		// so rows pack at the top unless the sticky-space filler takes the spare height.
		optionsGBC = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
		// WEST keeps the options column at its preferred width; SOUTH holds the start/stop button
		// below it.
		add(optionsPanel, BorderLayout.WEST);

		startStopPanel = new JPanel();
		add(startStopPanel, BorderLayout.SOUTH);

		// An ordinal of 0 creates no widgets, and groups can be added later with add(int).
		add(optionsOrdinal);
	}

	/**
	 * Creates an empty panel; widget groups must then be added with add(int) or add(Component).
	 */
	public PropertyPanel(PropertyListener listener) {
		this(0, listener);
	}

	/**
	 * Builds each group whose bit is set and appends it as a new row. The vertical order comes
	 * from the order of these tests, not from the bit values, so COMMAND_LINE_RDRS (4096) lands
	 * above STICKY_SPACE (512). Asking for the same group twice builds a second one and overwrites
	 * the field references, so later methods reach only the newest group.
	 */
	public void add(int optionsOrdinal) {
		if ((optionsOrdinal & APP_TITLE) > 0) {
			optionsPanel.add(createAppTitleWidget(), optionsGBC);
			optionsGBC.gridy++;
		}
		if ((optionsOrdinal & ANTENNAS) > 0) {
			optionsPanel.add(createAntennasWidget(), optionsGBC);
			optionsGBC.gridy++;
		}
		if ((optionsOrdinal & PROG_ANTENNA) > 0) {
			optionsPanel.add(createProgAntennaWidget(), optionsGBC);
			optionsGBC.gridy++;
		}
		if ((optionsOrdinal & ACQUIRE_PARAMS) > 0) {
			optionsPanel.add(createAcquireParamsWidget(), optionsGBC);
			optionsGBC.gridy++;
		}
		// The start/stop button goes into the south panel, not a grid row, so gridy is not
		// advanced; createStartStopWidget also ignores repeated requests.
		if ((optionsOrdinal & START_STOP) > 0) {
			createStartStopWidget();
		}
		if ((optionsOrdinal & RF_ATTENUATION) > 0) {
			optionsPanel.add(createRFAttenuationWidget(), optionsGBC);
			optionsGBC.gridy++;
		}
		if ((optionsOrdinal & COMMAND_LINE) > 0) {
			optionsPanel.add(createCommandLineWidget(false), optionsGBC);
			optionsGBC.gridy++;
		}
		if ((optionsOrdinal & COMMAND_LINE_RDRS) > 0) {
			optionsPanel.add(createCommandLineWidget(true), optionsGBC);
			optionsGBC.gridy++;
		}
		// An empty label with vertical weight 1.0 absorbs all spare height and pushes later rows
		// (mask, filters, later add calls) to the bottom. weighty and anchor are restored
		// afterwards so those later rows do not stretch too.
		if ((optionsOrdinal & STICKY_SPACE) > 0) {
			optionsGBC.weighty = 1.0;
			optionsGBC.anchor = GridBagConstraints.LAST_LINE_START;
			optionsPanel.add(new JLabel(""), optionsGBC);
			optionsGBC.weighty = 0.0;
			optionsGBC.anchor = GridBagConstraints.FIRST_LINE_START;
			optionsGBC.gridy++;
		}
		if ((optionsOrdinal & G2_MASK) > 0) {
			optionsPanel.add(createG2MaskWidget(), optionsGBC);
			optionsGBC.gridy++;
		}
		if ((optionsOrdinal & SPEED_RSSI_FILTER) > 0) {
			optionsPanel.add(createSpeedRSSIFilterWidget(), optionsGBC);
			optionsGBC.gridy++;
		}
	}

	/**
	 * Overrides the one-argument Container.add so that outside components join the options column
	 * as the next row, instead of going into this panel's BorderLayout.
	 */
	public Component add(Component c) {
		optionsPanel.add(c, optionsGBC);
		optionsGBC.gridy++;
		return c;
	}

	/**
	 * The title label starts hidden and appears only once setAppTitle supplies its text.
	 */
	private JLabel createAppTitleWidget() {
		appTitleLabel = new JLabel("", SwingConstants.CENTER);
		appTitleLabel.setBackground(PropertyPanel.highlightColor);
		appTitleLabel.setForeground(Color.BLACK);
		appTitleLabel.setOpaque(true);
		appTitleLabel.setVisible(false);
		appTitleLabel.setPreferredSize(new Dimension(PANEL_WIDTH, 20));
		return appTitleLabel;
	}

	/**
	 * Requires the APP_TITLE group to exist, since appTitleLabel is otherwise null.
	 */
	public void setAppTitle(String title) {
		appTitleLabel.setText(title);
		appTitleLabel.setVisible(true);
	}

	/**
	 * Antenna 0 starts ticked and the rest unticked. Each box reports to actionPerformed, which
	 * rebuilds the whole sequence from all four.
	 */
	private JPanel createAntennasWidget() {
		antennaPanel = new JPanel(new GridBagLayout());
		antennaPanel.setBorder(createTitledBorder(Messages.getString("PropertyPanel.Antennas"))); //$NON-NLS-1$
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

		// antenna controls
		antenna0Checkbox = new JCheckBox(Messages.getString("PropertyPanel.Ant0"), true); //$NON-NLS-1$
		antenna1Checkbox = new JCheckBox(Messages.getString("PropertyPanel.Ant1"), false); //$NON-NLS-1$
		antenna2Checkbox = new JCheckBox(Messages.getString("PropertyPanel.Ant2"), false); //$NON-NLS-1$
		antenna3Checkbox = new JCheckBox(Messages.getString("PropertyPanel.Ant3"), false); //$NON-NLS-1$

		// Mnemonics 0 to 3 let Alt plus a digit toggle the matching antenna.
		antenna0Checkbox.setMnemonic(KeyEvent.VK_0);
		antenna1Checkbox.setMnemonic(KeyEvent.VK_1);
		antenna2Checkbox.setMnemonic(KeyEvent.VK_2);
		antenna3Checkbox.setMnemonic(KeyEvent.VK_3);

		antenna0Checkbox.addActionListener(this);
		antenna1Checkbox.addActionListener(this);
		antenna2Checkbox.addActionListener(this);
		antenna3Checkbox.addActionListener(this);

		antenna0Checkbox.setFont(PropertyPanel.smallFont);
		antenna1Checkbox.setFont(PropertyPanel.smallFont);
		antenna2Checkbox.setFont(PropertyPanel.smallFont);
		antenna3Checkbox.setFont(PropertyPanel.smallFont);

		antennaPanel.add(antenna0Checkbox, gbc);
		gbc.gridx += 1;
		antennaPanel.add(antenna1Checkbox, gbc);
		gbc.gridx += 1;
		antennaPanel.add(antenna2Checkbox, gbc);
		gbc.gridx += 1;
		antennaPanel.add(antenna3Checkbox, gbc);

		return antennaPanel;
	}

	/**
	 * Does nothing when the antenna group was never built, and ignores numbers outside 0 to 3. The
	 * enabled state matters beyond the display, because sequence parsing and the empty-sequence
	 * fallback tick only enabled boxes.
	 */
	public void enableAntenna(int antnum, boolean state) {
		if (antenna0Checkbox != null) {
			switch (antnum) {
				case 0 :
					antenna0Checkbox.setEnabled(state);
					break;
				case 1 :
					antenna1Checkbox.setEnabled(state);
					break;
				case 2 :
					antenna2Checkbox.setEnabled(state);
					break;
				case 3 :
					antenna3Checkbox.setEnabled(state);
					break;
			}
		}
	}

	/**
	 * Changes only the checkboxes and sends nothing, because setSelected on a checkbox does not
	 * fire an action event.
	 */
	public void setAntennaSequence(String antennaSequenceStr) {
		deconstructAntennaSequence(antennaSequenceStr);
	}

	/**
	 * One ButtonGroup holds the four radios, so exactly one antenna is chosen. The border text
	 * depends on isProgrammer as it is at the moment this runs.
	 */
	private JPanel createProgAntennaWidget() {
		progAntennaPanel = new JPanel(new GridBagLayout());
		if (isProgrammer) {
			progAntennaPanel.setBorder(createTitledBorder(Messages.getString("PropertyPanel.ProgramAntenna"))); //$NON-NLS-1$
		} else {
			progAntennaPanel.setBorder(createTitledBorder(Messages.getString("PropertyPanel.TransmitAntenna"))); //$NON-NLS-1$
		}
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

		// antenna radios
		ButtonGroup antennaRadioGroup = new ButtonGroup();
		antenna0Radio = new JRadioButton(Messages.getString("PropertyPanel.Ant0"), true); //$NON-NLS-1$
		antenna1Radio = new JRadioButton(Messages.getString("PropertyPanel.Ant1"), false); //$NON-NLS-1$
		antenna2Radio = new JRadioButton(Messages.getString("PropertyPanel.Ant2"), false); //$NON-NLS-1$
		antenna3Radio = new JRadioButton(Messages.getString("PropertyPanel.Ant3"), false); //$NON-NLS-1$

		antenna0Radio.setMnemonic(KeyEvent.VK_0);
		antenna1Radio.setMnemonic(KeyEvent.VK_1);
		antenna2Radio.setMnemonic(KeyEvent.VK_2);
		antenna3Radio.setMnemonic(KeyEvent.VK_3);

		antenna0Radio.addActionListener(this);
		antenna1Radio.addActionListener(this);
		antenna2Radio.addActionListener(this);
		antenna3Radio.addActionListener(this);

		antenna0Radio.setFont(PropertyPanel.smallFont);
		antenna1Radio.setFont(PropertyPanel.smallFont);
		antenna2Radio.setFont(PropertyPanel.smallFont);
		antenna3Radio.setFont(PropertyPanel.smallFont);

		antennaRadioGroup.add(antenna0Radio);
		antennaRadioGroup.add(antenna1Radio);
		antennaRadioGroup.add(antenna2Radio);
		antennaRadioGroup.add(antenna3Radio);

		progAntennaPanel.add(antenna0Radio, gbc);
		gbc.gridx += 1;
		progAntennaPanel.add(antenna1Radio, gbc);
		gbc.gridx += 1;
		progAntennaPanel.add(antenna2Radio, gbc);
		gbc.gridx += 1;
		progAntennaPanel.add(antenna3Radio, gbc);

		return progAntennaPanel;
	}

	/**
	 * Same guards as enableAntenna: nothing happens when the radios were never built or when the
	 * number is outside 0 to 3.
	 */
	public void enableProgAntenna(int antnum, boolean state) {
		if (antenna0Radio != null) {
			switch (antnum) {
				case 0 :
					antenna0Radio.setEnabled(state);
					break;
				case 1 :
					antenna1Radio.setEnabled(state);
					break;
				case 2 :
					antenna2Radio.setEnabled(state);
					break;
				case 3 :
					antenna3Radio.setEnabled(state);
					break;
			}
		}
	}

	/**
	 * Selects the radio for the antenna. With doActionEvent true, the action handler runs first
	 * and sends AntennaSequence, plus ProgAntenna on a programmer, for that antenna. The reply
	 * parser passes false so that a value read back from the reader is not sent again.
	 */
	public void setProgAntenna(int antenna, boolean doActionEvent) {
		if (antenna0Radio != null) {
			switch (antenna) {
				case 0 :
					if (doActionEvent) {
						actionPerformed(new ActionEvent(antenna0Radio, ActionEvent.ACTION_PERFORMED, "ant0")); //$NON-NLS-1$
					}
					antenna0Radio.setSelected(true);
					break;
				case 1 :
					if (doActionEvent) {
						actionPerformed(new ActionEvent(antenna1Radio, ActionEvent.ACTION_PERFORMED, "ant1")); //$NON-NLS-1$
					}
					antenna1Radio.setSelected(true);
					break;
				case 2 :
					if (doActionEvent) {
						actionPerformed(new ActionEvent(antenna2Radio, ActionEvent.ACTION_PERFORMED, "ant2")); //$NON-NLS-1$
					}
					antenna2Radio.setSelected(true);
					break;
				case 3 :
					if (doActionEvent) {
						actionPerformed(new ActionEvent(antenna3Radio, ActionEvent.ACTION_PERFORMED, "ant3")); //$NON-NLS-1$
					}
					antenna3Radio.setSelected(true);
					break;
			}
		}
	}

	/**
	 * Builds the acquire-mode radios and a parameter combo with a value field. Choosing an entry
	 * in the combo loads its value into the field, and committing the field stores the value in
	 * the parameter and sends it.
	 */
	private JComponent createAcquireParamsWidget() {
		// show the title
		acqParamsPanel = new JPanel();
		acqParamsPanel.setBorder(createTitledBorder(Messages.getString("PropertyPanel.AcquireParams"))); //$NON-NLS-1$
		acqParamsPanel.setLayout(new BoxLayout(acqParamsPanel, BoxLayout.PAGE_AXIS));

		// show the Inventory / Global Scroll radios
		acquireInventoryRadio = new JRadioButton(Messages.getString("PropertyPanel.Inventory"), true); //$NON-NLS-1$
		acquireInventoryRadio.addActionListener(this);
		acquireInventoryRadio.setFont(PropertyPanel.smallFont);
		acquireInventoryRadio.setToolTipText(Messages.getString("PropertyPanel.SelectAcquireMode")); //$NON-NLS-1$
		acquireInventoryRadio.setPreferredSize(new Dimension(PropertyPanel.PANEL_WIDTH / 2 - 20, 14));
		acquireGlobalScrollRadio = new JRadioButton(Messages.getString("PropertyPanel.GlobalScroll"), false); //$NON-NLS-1$
		acquireGlobalScrollRadio.addActionListener(this);
		acquireGlobalScrollRadio.setFont(PropertyPanel.smallFont);
		acquireGlobalScrollRadio.setToolTipText(Messages.getString("PropertyPanel.SelectAcquireMode")); //$NON-NLS-1$
		acquireGlobalScrollRadio.setPreferredSize(new Dimension(PropertyPanel.PANEL_WIDTH / 2 - 20, 14));
		ButtonGroup acquireGroup = new ButtonGroup();
		acquireGroup.add(acquireInventoryRadio);
		acquireGroup.add(acquireGlobalScrollRadio);
		JPanel radioPanel = new JPanel();
		radioPanel.add(acquireInventoryRadio);
		radioPanel.add(acquireGlobalScrollRadio);
		acqParamsPanel.add(radioPanel);

		// the combobox for the acquire params
		g2CyclesParam = new AcquireParam(Messages.getString("PropertyPanel.AcqG2Cycles"), 1, 100, 1); //$NON-NLS-1$
		g2CountParam = new AcquireParam(Messages.getString("PropertyPanel.AcqG2Count"), 1, 100, 3); //$NON-NLS-1$
		g2QParam = new AcquireParam(Messages.getString("PropertyPanel.AcqG2Q"), 0, 7, 3); //$NON-NLS-1$
		g2SelectsParam = new AcquireParam(Messages.getString("PropertyPanel.AcqG2Select"), 0, 5, 1); //$NON-NLS-1$
		g2SessionParam = new AcquireParam(Messages.getString("PropertyPanel.AcqG2Session"), 0, 3, 1); //$NON-NLS-1$

		acqParamsCombo = new JComboBox();
		acqParamsCombo.setFont(PropertyPanel.tinyMonoFont);
		acqParamsCombo.setToolTipText(Messages.getString("PropertyPanel.Tooltip.SelectAcqParams")); //$NON-NLS-1$
		acqParamsCombo.setMaximumRowCount(15);
		acqParamsCombo.addItem(g2CyclesParam);
		acqParamsCombo.addItem(g2CountParam);
		acqParamsCombo.addItem(g2QParam);
		acqParamsCombo.addItem(g2SelectsParam);
		acqParamsCombo.addItem(g2SessionParam);
		// The combo reports action events, which load the chosen value, and item events, which
		// flag the selected AcquireParam.
		acqParamsCombo.addActionListener(this);
		acqParamsCombo.addItemListener(this);
		AcquireParam.ComboBoxRenderer renderer = new AcquireParam.ComboBoxRenderer();
		acqParamsCombo.setRenderer(renderer);
		// Only the width is overridden; the combo keeps its own preferred height.
		Dimension dim = acqParamsCombo.getPreferredSize();
		dim.width = 120;
		acqParamsCombo.setPreferredSize(dim);

		// the acquire param value
		acqParamsValue = new GUITextField(2, 2);
		acqParamsValue.setFont(PropertyPanel.smallFont);
		acqParamsValue.addActionListener(this);
		acqParamsValue.setListenForLostFocus(true);

		// put the combo and value text field into a panel and add it to the widget
		JPanel paramPanel = new JPanel();
		paramPanel.add(acqParamsCombo);
		paramPanel.add(acqParamsValue);
		acqParamsPanel.add(paramPanel);

		return acqParamsPanel;
	}

	/**
	 * Matches "Inventory" case-insensitively; any other text, including null, selects Global
	 * Scroll. No command is sent, because setSelected fires no action event.
	 */
	public void setAcquireMode(String acqMode) {
		if (acquireInventoryRadio != null) {
			boolean isInventory = "Inventory".equalsIgnoreCase(acqMode); //$NON-NLS-1$
			acquireInventoryRadio.setSelected(isInventory);
			acquireGlobalScrollRadio.setSelected(!isInventory);
		}
	}

	/**
	 * Returns the localized mode label, not the reader's raw value, and reports Inventory when no
	 * acquire group exists.
	 */
	public String getAcquireMode() {
		if (acquireInventoryRadio != null) {
			return acquireInventoryRadio.isSelected() ? Messages.getString("PropertyPanel.Inventory") : Messages.getString("PropertyPanel.GlobalScroll"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			return Messages.getString("PropertyPanel.Inventory"); // by default //$NON-NLS-1$
		}
	}

	/**
	 * Selects the first acquire param in the combo box and shows its value.
	 */
	public void selectAcquireParam(int paramOrdinal) {
		if (acqParamsCombo != null && acqParamsCombo.getItemCount() > 0) {
			acqParamsCombo.setSelectedIndex(0);
			AcquireParam param = (AcquireParam) acqParamsCombo.getSelectedItem();
			acqParamsValue.setText(param.getValue());
		}
	}

	/**
	 * Only the combo is checked for null; the value field is built together with it.
	 */
	public void enableAcquireParams(boolean state) {
		if (acqParamsCombo != null) {
			acqParamsCombo.setEnabled(state);
			acqParamsValue.setEnabled(state);
		}
	}

	/**
	 * Returns true when no acquire group exists or when stored preferences were applied and sent.
	 * Returns false, changing and sending nothing, when the use-preferences setting is off. Only
	 * Cycles, Count and Q come from preferences, while Selects and Session keep their values. The
	 * mode is compared with the localized Inventory label, and any other text takes the Global
	 * Scroll keys.
	 */
	private boolean populateAcquireParamsWidget(String acquireMode) {
		// restores the acquire params for the given mode from the preferences and sends them to the reader
		if (acqParamsCombo == null) {
			return true;
		}
		if (Preferences.get("Acquire_Use Preferences", true)) { //$NON-NLS-1$
			if (Messages.getString("PropertyPanel.Inventory").equals(acquireMode)) { //$NON-NLS-1$
				g2CyclesParam.setValue(Preferences.get("Acquire_Inventory_G2 - Cycles", 1)); //$NON-NLS-1$
				g2CountParam.setValue(Preferences.get("Acquire_Inventory_G2 - Count", 1)); //$NON-NLS-1$
				g2QParam.setValue(Preferences.get("Acquire_Inventory_G2 - Q", 3)); //$NON-NLS-1$
			} else { // Global Scroll
				g2CyclesParam.setValue(Preferences.get("Acquire_Global Scroll_G2 - Cycles", 1)); //$NON-NLS-1$
				g2CountParam.setValue(Preferences.get("Acquire_Global Scroll_G2 - Count", 10)); //$NON-NLS-1$
				g2QParam.setValue(Preferences.get("Acquire_Gloval_Scroll_G2 - Q", 0)); //$NON-NLS-1$
			}
			// The three values go out as separate commands in this order, each built from the
			// value just stored in its parameter.
			notifyListener("set AcqG2Cycles = " + g2CyclesParam.getValue()); //$NON-NLS-1$
			notifyListener("set AcqG2Count = " + g2CountParam.getValue()); //$NON-NLS-1$
			notifyListener("set AcqG2Q = " + g2QParam.getValue()); //$NON-NLS-1$
			return true;
		}
		return false;
	}

	/**
	 * The null check makes repeated START_STOP requests harmless. The toggle shows one image when
	 * selected and the other when not, with border and fill turned off so only the image is drawn.
	 */
	private void createStartStopWidget() {
		if (startStopButton == null) {
			ImageIcon alienImage = new ImageIcon(Utilities.getImage(this, "icons", "alien_small_wavy.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			ImageIcon alienBWImage = new ImageIcon(Utilities.getImage(this, "icons", "alien_bw.gif")); //$NON-NLS-1$ //$NON-NLS-2$

			startStopButton = new JToggleButton();
			startStopButton.setIcon(alienBWImage);
			startStopButton.setSelectedIcon(alienImage);
			startStopButton.setMargin(new Insets(0, 0, 0, 0));
			startStopButton.setFocusPainted(false);
			startStopButton.setBorderPainted(false);
			startStopButton.setVerticalAlignment(SwingConstants.TOP);
			startStopButton.setOpaque(false);
			startStopButton.setContentAreaFilled(false);
			startStopButton.addActionListener(this);
			startStopButton.setToolTipText(Messages.getString("PropertyPanel.TurnReaderOnOff")); //$NON-NLS-1$
			startStopButton.setMnemonic(KeyEvent.VK_SPACE);
			startStopPanel.add(startStopButton);
		}
	}

	/**
	 * This changes only the toggle's look; no action event fires, so resume and pause are not
	 * called.
	 */
	public void selectStartStopButton(boolean state) {
		if (startStopButton != null) {
			startStopButton.setSelected(state);
		}
	}

	/**
	 * Builds a 0 to 160 slider with a number field beside it, both in tenths of a dB, so slider
	 * value 40 is labelled 4dB. configurePanelForReader later resets the maximum, the labels and
	 * the field range to suit the reader.
	 */
	private Component createRFAttenuationWidget() {
		rfPanel = new JPanel();
		rfPanel.setLayout(new BorderLayout(5, 0));
		rfPanel.setBorder(createTitledBorder(Messages.getString("PropertyPanel.RFAttenuation"))); //$NON-NLS-1$

		// subcomponent: the title for the number box
		JLabel sliderLabel = new PropertyPanel.SmallLabel(this, "dB/10"); //$NON-NLS-1$
		sliderLabel.setAlignmentX(0.5f);

		// subcomponent: number box
		rfAttenuationField = new GUITextField(2, 1);
		rfAttenuationField.setText(0);
		rfAttenuationField.setNumericalRange(0, 160);
		rfAttenuationField.setColumns(1);
		rfAttenuationField.setListenForLostFocus(true);
		rfAttenuationField.setFont(PropertyPanel.smallFont);
		rfAttenuationField.addActionListener(this);
		rfAttenuationField.setAlignmentX(0.5f);

		// add the number box and its title to a panel
		JPanel textFieldPanel = new JPanel();
		textFieldPanel.setLayout(new BoxLayout(textFieldPanel, BoxLayout.PAGE_AXIS));
		textFieldPanel.setAlignmentY(0.5f);
		textFieldPanel.add(rfAttenuationField);
		textFieldPanel.add(sliderLabel);

		// add the panel with the inserted title over the number box panel
		// to another panel using a border layout; the layout manager fills out nicely
		JPanel textFieldSuperPanel = new JPanel(new BorderLayout(0, 0));
		textFieldSuperPanel.add(textFieldPanel, BorderLayout.NORTH);

		// ----------------------

		// subcomponent: slider
		rfAttenuationSlider = new JSlider(JSlider.HORIZONTAL, 0, 160, 0);
		// Maps slider positions to the label drawn at each of them, keyed by Integer value.
		Hashtable attenuationTable = new Hashtable();
		attenuationTable.put(new Integer(0), new PropertyPanel.TinyLabel(this, "0dB")); //$NON-NLS-1$
		attenuationTable.put(new Integer(40), new PropertyPanel.TinyLabel(this, "4dB")); //$NON-NLS-1$
		attenuationTable.put(new Integer(80), new PropertyPanel.TinyLabel(this, "8dB")); //$NON-NLS-1$
		attenuationTable.put(new Integer(120), new PropertyPanel.TinyLabel(this, "12dB")); //$NON-NLS-1$
		attenuationTable.put(new Integer(160), new PropertyPanel.TinyLabel(this, "16dB")); //$NON-NLS-1$
		rfAttenuationSlider.setLabelTable(attenuationTable);
		// With snap-to-ticks and a major spacing of 10, a released slider settles on a multiple of
		// 10, which is a whole dB.
		rfAttenuationSlider.setMajorTickSpacing(10);
		rfAttenuationSlider.setPaintTicks(true);
		rfAttenuationSlider.setPaintLabels(true);
		rfAttenuationSlider.setPaintTrack(true);
		rfAttenuationSlider.setSnapToTicks(true);
		rfAttenuationSlider.setFont(PropertyPanel.teenyFont);
		rfAttenuationSlider.addChangeListener(this);
		rfAttenuationSlider.setAlignmentY(1.0f);
		rfAttenuationSlider.setPreferredSize(new Dimension(180, 40));

		// add the slider and the number box panel
		rfPanel.add(rfAttenuationSlider, BorderLayout.CENTER);
		rfPanel.add(textFieldSuperPanel, BorderLayout.EAST);

		return rfPanel;
	}

	/**
	 * Requires the RF attenuation group to have been added.
	 */
	public void enableRFAttenuation(boolean state) {
		rfAttenuationSlider.setEnabled(state);
		rfAttenuationField.setEnabled(state);
	}

	/**
	 * Updates the field and the slider without this panel hearing about it. Removing the listeners
	 * first stops slider.setValue from reaching stateChanged and sending the value again; they are
	 * re-added afterwards. It is used both for values read back from the reader and by
	 * stateChanged itself.
	 */
	public void adminSetRFAttenuation(int level) {
		if (rfAttenuationField == null) {
			return;
		}
		rfAttenuationField.removeActionListener(this);
		rfAttenuationSlider.removeChangeListener(this);

		setRFAttenuation(level);

		rfAttenuationField.addActionListener(this);
		rfAttenuationSlider.addChangeListener(this);
	}

	/**
	 * Keeps the number field and the slider in step. Unlike adminSetRFAttenuation it leaves the
	 * listeners attached, so a change in the slider value reaches stateChanged and, when the
	 * slider is not being dragged, is sent on.
	 */
	public void setRFAttenuation(int level) {
		if (rfAttenuationField != null) {
			rfAttenuationField.setText(level);
			rfAttenuationSlider.setValue(level);
		}
	}

	/**
	 * Builds the Send and Recv fields, optionally with a reader picker above them. Building either
	 * variant sets isCLIAnyReader, so the variant built last decides how commands are routed.
	 */
	private JPanel createCommandLineWidget(boolean showReadersCombo) {
		isCLIAnyReader = showReadersCombo;

		commandLinePanel = new JPanel(new GridBagLayout());
		commandLinePanel.setBorder(createTitledBorder(Messages.getString("PropertyPanel.CommandLine.Title"))); //$NON-NLS-1$
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

		if (showReadersCombo) {
			gbc.anchor = GridBagConstraints.LINE_END;
			JLabel readerLabel = new JLabel(Messages.getString("PropertyPanel.CommandLine.Reader")); //$NON-NLS-1$
			readerLabel.setFont(PropertyPanel.smallFont);
			commandLinePanel.add(readerLabel, gbc);
			gbc.gridx++;

			gbc.anchor = GridBagConstraints.LINE_START;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			readersComboBox = new JComboBox();
			readersComboBox.setFont(PropertyPanel.tinyFont);
			// Discovered readers are shown as a model-and-address label with the full reader type
			// as tooltip; the placeholder string is shown through its toString.
			readersComboBox.setRenderer(new ListCellRenderer() {
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					// the first list element is not a DiscoveryItem
					JLabel label = new JLabel(value.toString());
					// set to DiscoveryItem representation
					if (value instanceof DiscoveryItem) {
						DiscoveryItem di = (DiscoveryItem) value;
						// the label shall show the model & address only
						label.setText("ALR-" + GatewayUtils.extractReaderModel(di.getReaderType()) + " @" + di.getReaderAddress());
						// the tooltip shall show the type
						label.setToolTipText(di.getReaderType());
					}
					return label;
				}
			});
			commandLinePanel.add(readersComboBox, gbc);
			gbc.gridx = 0;
			gbc.gridy++;
		}

		gbc.anchor = GridBagConstraints.LINE_END;
		gbc.fill = GridBagConstraints.NONE;
		JLabel sendLabel = new JLabel(Messages.getString("PropertyPanel.CommandLine.Send")); //$NON-NLS-1$
		sendLabel.setFont(PropertyPanel.smallFont);
		commandLinePanel.add(sendLabel, gbc);
		gbc.gridx += 1;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		commandLineSendField = new GUITextField(0, 8);
		commandLineSendField.addActionListener(this);
		commandLineSendField.setListenForLostFocus(false);
		commandLineSendField.setText(""); //$NON-NLS-1$
		commandLineSendField.setFont(PropertyPanel.smallFont);
		commandLinePanel.add(commandLineSendField, gbc);
		gbc.gridx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.LINE_END;
		gbc.gridy++;

		gbc.weightx = 0.0;
		JLabel recvLabel = new JLabel(Messages.getString("PropertyPanel.CommandLine.Recv")); //$NON-NLS-1$
		recvLabel.setFont(PropertyPanel.smallFont);
		commandLinePanel.add(recvLabel, gbc);
		gbc.gridx += 1;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		commandLineReceiveField = new GUITextField(0, 8);
		commandLineReceiveField.setText(""); //$NON-NLS-1$
		commandLineReceiveField.setFont(PropertyPanel.smallFont);
		commandLineReceiveField.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent evt) {
			}

			public void keyReleased(KeyEvent evt) {
			}
		});
		// Each insertion into the reply field is parsed as "name = value", and a matching name
		// updates its widget without sending anything back, so settings changed through the
		// command line show up in the panel.
		commandLineReceiveField.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent de) {
			}

			public void removeUpdate(DocumentEvent de) {
			}

			public void insertUpdate(DocumentEvent de) {
				// Only text containing " = " yields two or more parts. For example "RFAttenuation
				// = 40" gives "RFAttenuation" and "40", while other replies are ignored. Names are
				// compared case-insensitively.
				String[] replyParts = commandLineReceiveField.getText().split(" = "); //$NON-NLS-1$
				if (replyParts.length >= 2) {
					String cmd = replyParts[0];
					String val = replyParts[1];

					if (cmd.equalsIgnoreCase("rfattenuation")) { //$NON-NLS-1$
						adminSetRFAttenuation(Integer.parseInt(val));
					} else if (cmd.equalsIgnoreCase("rflevel")) { //$NON-NLS-1$
						// we need to convert from RF Level to RF attenuation
						int rfAtt = 316 - Integer.parseInt(val);
						// Attenuation is 316 minus the reported level, so a reply "RFLevel = 300"
						// sets the attenuation controls to 16.
						adminSetRFAttenuation(rfAtt);
					} else if (cmd.equalsIgnoreCase("acquiremode")) { //$NON-NLS-1$
						setAcquireMode(val);
					} else if (cmd.equalsIgnoreCase("antennasequence")) { //$NON-NLS-1$
						// The raw value, such as "0, 1", is parsed by deconstructAntennaSequence.
						setAntennaSequence(val);
					} else if (cmd.equalsIgnoreCase("acqg2mask")) { //$NON-NLS-1$
						adminSetG2Mask(val);
					} else if (cmd.equalsIgnoreCase("acqg2maskaction")) { //$NON-NLS-1$
						if (g2MaskExclusiveCheckbox != null) {
							// The box is ticked only for exactly "Exclude"; setSelected fires no
							// action event, so nothing is sent.
							g2MaskExclusiveCheckbox.setSelected(val.equals("Exclude")); //$NON-NLS-1$
						}
					} else if (cmd.equalsIgnoreCase("progantenna")) { //$NON-NLS-1$
						// Passing false stops setProgAntenna from sending the value back to the
						// reader.
						setProgAntenna(Integer.parseInt(val), false);
					}
				}
			}
		});
		commandLinePanel.add(commandLineReceiveField, gbc);

		return commandLinePanel;
	}

	/**
	 * Rebuilds the model from the current discovery results on every call, then mirrors the
	 * selection of the main reader list. If nothing is selected there, the combo keeps the new
	 * model's default selection.
	 */
	public void refreshCommandLineReaders() {
		if (readersComboBox != null) {
			// rebuild the reader list
			readersComboBoxModel = new DefaultComboBoxModel(generateReaderList());
			readersComboBox.setModel(readersComboBoxModel);

			// select the reader that is selected in the reader list
			DiscoveryItem selectedDI = (DiscoveryItem) ReaderList.getList().getSelectedValue();
			if (selectedDI != null) {
				if (selectedDI.getConnection().equals("Serial")) { //$NON-NLS-1$
					readersComboBox.setSelectedItem(selectedDI.getReaderAddress());
				}
				readersComboBox.setSelectedItem(selectedDI);
			}
		}
	}

	/**
	 * Index 0 is always the localized no-reader placeholder, followed by serial, then network,
	 * then manually added readers. Each source is skipped when its service or list is null.
	 */
	private Vector generateReaderList() {
		Vector readerLocationList = new Vector();
		readerLocationList.addElement(Messages.getString("PropertyPanel.CommandLine.NoReader")); //$NON-NLS-1$

		// now add the discovered reader items
		if (ReaderList.serialDiscoveryListenerService != null) {
			DiscoveryItem[] serialReaders = ReaderList.serialDiscoveryListenerService.getDiscoveryItems();
			if (serialReaders != null) {
				for (int i = 0; i < serialReaders.length; i++) {
					readerLocationList.addElement(serialReaders[i]);
				}
			}
		}
		if (ReaderList.networkDiscoveryListenerService != null) {
			DiscoveryItem[] networkReaders = ReaderList.networkDiscoveryListenerService.getDiscoveryItems();
			if (networkReaders != null) {
				for (int i = 0; i < networkReaders.length; i++) {
					readerLocationList.addElement(networkReaders[i]);
				}
			}
		}

		if (ReaderList.MANUALLY_ADDED_READER_LIST != null) {
			DiscoveryItem di;
			for (int i = 0; i < ReaderList.MANUALLY_ADDED_READER_LIST.size(); i++) {
				di = (DiscoveryItem) ReaderList.MANUALLY_ADDED_READER_LIST.get(i);
				readerLocationList.addElement(di);
			}
			return readerLocationList;
		}
		return readerLocationList;
	}

	/**
	 * The bank combo's index is the bank number sent in the mask, with index 0 meaning no mask.
	 * The pointer field takes 0 to 2097151 and the length field 0 to 255 bits.
	 */
	public JPanel createG2MaskWidget() {
		g2MaskPanel = new JPanel(new GridBagLayout());
		g2MaskPanel.setBorder(createTitledBorder(Messages.getString("PropertyPanel.Mask.Title"))); //$NON-NLS-1$

		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0);
		gbc.gridx = 0;
		gbc.gridy = 0;

		// BANK:
		String[] bankItems = {Messages.getString("PropertyPanel.Mask.Bank.NoMask"), Messages.getString("PropertyPanel.Mask.Bank.EPC"), Messages.getString("PropertyPanel.Mask.Bank.TID"), Messages.getString("PropertyPanel.Mask.Bank.USER")}; //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-1$
		g2MaskBankCombo = new JComboBox(bankItems);
		g2MaskBankCombo.setFont(PropertyPanel.tinyFont);
		g2MaskBankCombo.addActionListener(this);
		g2MaskBankCombo.setMaximumSize(new Dimension(10, 10));
		Dimension dim = g2MaskBankCombo.getPreferredSize();
		dim.width = 70;
		g2MaskBankCombo.setPreferredSize(dim);
		g2MaskPanel.add(g2MaskBankCombo, gbc);
		gbc.gridx++;

		// BIT POINTER:
		g2MaskBitPtrField = new ParamField(this, 0, 2097151);
		g2MaskBitPtrField.setColumns(2);
		g2MaskPanel.add(new ParamPanel(Messages.getString("PropertyPanel.Mask.BitPointer"), g2MaskBitPtrField, 2, false), gbc); //$NON-NLS-1$
		gbc.gridx++;

		// LENGTH:
		g2MaskBitLenField = new ParamField(this, 0, 255);
		g2MaskBitLenField.setColumns(2);
		g2MaskPanel.add(new ParamPanel(Messages.getString("PropertyPanel.Mask.BitLength"), g2MaskBitLenField, 2, false), gbc); //$NON-NLS-1$
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = 3;

		// DATA:
		g2MaskDataField = new JTextField();
		g2MaskDataField.addActionListener(this);
		// add a keyadapters for hex parsing and for enter handling
		g2MaskDataField.addKeyListener(new HexKeyAdapter());
		g2MaskDataField.addKeyListener(new SubmitKeyAdapter(g2MaskDataField, this));
		g2MaskDataField.setFont(PropertyPanel.tinyFont);
		g2MaskDataField.setColumns(2);
		// add a focus listener to do the reformatting as soon as there is a focus lost to the EPC field
		g2MaskDataField.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent fe) {
			}

			// Leaving the data field runs the field's first action listener as if Enter were
			// pressed, with the field text as the command, so the mask is reformatted and sent
			// without pressing Enter.
			public void focusLost(FocusEvent fe) {
				if (fe.getComponent() instanceof JTextField) {
					// fire the field's first action listener with the current text
					JTextField tf = (JTextField) fe.getComponent();
					ActionEvent ae = new ActionEvent(tf, 0, tf.getText());
					if (tf.getActionListeners() != null) {
						(tf.getActionListeners())[0].actionPerformed(ae);
					}
				}
			}
		});
		g2MaskPanel.add(new ParamPanel(Messages.getString("PropertyPanel.Mask.Data"), g2MaskDataField, 2, false), gbc); //$NON-NLS-1$
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.NONE;

		// FEEDBACK ERROR LABEL:
		g2MaskInvalidLabel = new JLabel(Messages.getString("PropertyPanel.Mask.ErrorMaskInvalid")); //$NON-NLS-1$
		// The red invalid-mask label stays hidden until setG2MaskValid(false) shows it, and any
		// accepted mask edit hides it again.
		g2MaskInvalidLabel.setFont(PropertyPanel.mediumFont);
		g2MaskInvalidLabel.setForeground(Color.red);
		g2MaskInvalidLabel.setVisible(false);
		g2MaskPanel.add(g2MaskInvalidLabel, gbc);
		gbc.gridx = 1;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.EAST;

		// INCLUDE / EXCLUDE CHECKBOX:
		g2MaskExclusiveCheckbox = new JCheckBox(Messages.getString("PropertyPanel.Mask.Exclusive"), false); //$NON-NLS-1$
		g2MaskExclusiveCheckbox.addActionListener(this);
		g2MaskExclusiveCheckbox.setHorizontalTextPosition(SwingConstants.LEADING);
		g2MaskExclusiveCheckbox.setFont(PropertyPanel.tinyFont);
		g2MaskPanel.add(g2MaskExclusiveCheckbox, gbc);

		return g2MaskPanel;
	}

	/**
	 * Parses a mask string through TagMemory into bank, pointer, length and data, and applies it
	 * while keeping the current Exclusive tick. Requires the mask group to exist.
	 */
	public boolean setG2Mask(String memoryString) {
		TagMemory tm = new TagMemory(memoryString);
		return setG2Mask(tm.getBank(), tm.getPtr(), tm.getLen(), tm.getData(), g2MaskExclusiveCheckbox.isSelected());
	}

	/**
	 * Applies a mask read back from the reader while this panel is detached from all five mask
	 * controls, so the bank selection and field updates cannot trigger actionPerformed and resend
	 * the mask. Returns false when no mask group exists.
	 */
	public boolean adminSetG2Mask(String memoryString) {
		if (g2MaskBankCombo == null) {
			return false;
		}
		g2MaskBankCombo.removeActionListener(this);
		g2MaskBitPtrField.removeActionListener(this);
		g2MaskBitLenField.removeActionListener(this);
		g2MaskDataField.removeActionListener(this);
		g2MaskExclusiveCheckbox.removeActionListener(this);

		boolean setMaskResult = setG2Mask(memoryString);

		g2MaskBankCombo.addActionListener(this);
		g2MaskBitPtrField.addActionListener(this);
		g2MaskBitLenField.addActionListener(this);
		g2MaskDataField.addActionListener(this);
		g2MaskExclusiveCheckbox.addActionListener(this);

		return setMaskResult;
	}

	/**
	 * Returns false and does nothing when the mask group is absent or disabled, which
	 * configurePanelForReader sets when the reader cannot report its mask. Bank 0 clears and
	 * disables the detail controls; any other bank fills and enables them. The bank is selected
	 * last, after the fields hold their new values, because selecting it can fire the combo's
	 * action event, which reads those fields.
	 */
	public boolean setG2Mask(int bank, int ptr, int len, String data, boolean inverse) {
		if (g2MaskBankCombo != null && g2MaskBankCombo.isEnabled()) {
			if (bank == 0) {
				g2MaskBitPtrField.setText(0);
				g2MaskBitLenField.setText(0);
				g2MaskDataField.setText("00"); //$NON-NLS-1$
				g2MaskExclusiveCheckbox.setSelected(false);
				g2MaskBitPtrField.setEnabled(false);
				g2MaskBitLenField.setEnabled(false);
				g2MaskDataField.setEnabled(false);
				g2MaskExclusiveCheckbox.setEnabled(false);
				g2MaskBankCombo.setSelectedIndex(bank);
			} else {
				// Lengths above the 255-bit field limit are clamped to 255, and the data text is
				// cut to its first 95 characters.
				if (len > 255) {
					len = 255;
					data = data.substring(0, 95);
				}
				g2MaskBitLenField.setText(len);
				g2MaskDataField.setText(data);
				g2MaskBitPtrField.setText(ptr);
				g2MaskExclusiveCheckbox.setSelected(inverse);
				g2MaskBitPtrField.setEnabled(true);
				g2MaskBitLenField.setEnabled(true);
				g2MaskDataField.setEnabled(true);
				g2MaskExclusiveCheckbox.setEnabled(true);
				g2MaskBankCombo.setSelectedIndex(bank);
			}
			return true;
		}
		return false;
	}

	public void setG2MaskValid(boolean maskOK) {
		setG2MaskValid(maskOK, null);
	}

	/**
	 * Shows or hides the invalid-mask label and, when a message is given, shows it in a modal
	 * alert.
	 */
	public void setG2MaskValid(boolean maskOK, String message) {
		g2MaskInvalidLabel.setVisible(!maskOK);
		if (message != null) {
			// filter out the user message from the reply (" E:" etc.)
			int colonPosition = message.indexOf(':');
			// A reply such as "Error 7: bad mask" has its colon at index 7 and is longer than 9
			// characters, so it becomes " bad mask". The text stays whole when the colon is
			// missing or at index 0, or when fewer than two characters follow it.
			if (colonPosition > 0 && message.length() > colonPosition + 2) {
				message = message.substring(colonPosition + 1);
			}
			// show a message dialog
			suppressActionEvents = true;
			// Focus moving to the modal alert can make the mask data field's focus listener fire
			// an action; with the flag raised, actionPerformed drops it, so the rejected mask is
			// not sent again.
			GUIAlertBox.displayMessage(this, message);
			suppressActionEvents = false;
		}
	}

	/**
	 * False when the mask group was never built or when the reader could not report a mask.
	 */
	public boolean isG2MaskEnabled() {
		if (g2MaskBankCombo != null && g2MaskBankCombo.isEnabled()) {
			return true;
		}
		return false;
	}

	/**
	 * Each tab pairs a two-ended range slider with an Enabled checkbox. The sliders start disabled
	 * and stay so until the reader reports an active filter or the user ticks the box.
	 */
	private JComponent createSpeedRSSIFilterWidget() {
		// this is a tab bed panel - it has one widget for Speed Filter, and another tab for RSSI Filter
		// each of which have two components: (1) a double-ended slider, and (2) an enabled checkbox

		filterRangePanel = new JTabbedPane(SwingConstants.TOP);
		filterRangePanel.setFont(PropertyPanel.smallFont);

		filterRangePanel.add(Messages.getString("PropertyPanel.SpeedFilter.Title"), createSpeedFilter()); //$NON-NLS-1$
		filterRangePanel.add(Messages.getString("PropertyPanel.RSSIFilter.Title"), createRSSIFilter()); //$NON-NLS-1$

		return filterRangePanel;
	}

	private JComponent createSpeedFilter() {
		JPanel speedFilterPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.CENTER;

		speedFilterSlider = new FilterRangeSlider(-10.0, 10.0, -5.0, 5.0, -3.0, 3.0);
		speedFilterSlider.setNumTicks(10);
		speedFilterSlider.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
		speedFilterSlider.setActionListener(this);
		speedFilterSlider.setEnabled(false);
		speedFilterPanel.add(speedFilterSlider, gbc);

		gbc.gridy++;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		speedFilterEnabledCheckbox = new JCheckBox(Messages.getString("PropertyPanel.Enabled"), false); //$NON-NLS-1$
		speedFilterEnabledCheckbox.setHorizontalTextPosition(SwingConstants.LEFT);
		speedFilterEnabledCheckbox.setFont(PropertyPanel.tinyFont);
		speedFilterEnabledCheckbox.setHorizontalAlignment(SwingConstants.RIGHT);
		speedFilterEnabledCheckbox.addActionListener(this);
		speedFilterPanel.add(speedFilterEnabledCheckbox, gbc);

		return speedFilterPanel;
	}

	private JComponent createRSSIFilter() {
		JPanel rssiFilterPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.CENTER;

		rssiFilterSlider = new FilterRangeSlider(0.0, 60000.0, 0.0, 60000.0, 0.0, 60000.0);
		rssiFilterSlider.setNumTicks(4);
		rssiFilterSlider.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
		rssiFilterSlider.setActionListener(this);
		rssiFilterSlider.setEnabled(false);
		rssiFilterPanel.add(rssiFilterSlider, gbc);

		gbc.gridy++;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		rssiFilterEnabledCheckbox = new JCheckBox(Messages.getString("PropertyPanel.Enabled"), false); //$NON-NLS-1$
		rssiFilterEnabledCheckbox.setHorizontalTextPosition(SwingConstants.LEFT);
		rssiFilterEnabledCheckbox.setFont(PropertyPanel.tinyFont);
		rssiFilterEnabledCheckbox.setHorizontalAlignment(SwingConstants.RIGHT);
		rssiFilterEnabledCheckbox.addActionListener(this);
		rssiFilterPanel.add(rssiFilterEnabledCheckbox, gbc);

		return rssiFilterPanel;
	}

	/**
	 * Reads the reader's settings into each built widget, with suppressActionEvents raised for the
	 * whole call so the programmatic changes do not become commands. The steps run in order
	 * because the antenna boxes must be enabled before the sequence is parsed, as parsing ticks
	 * only enabled boxes. Most optional settings have their own try, so a query that fails there
	 * disables just its widget, while any other exception is printed and ends configuration early.
	 */
	public void configurePanelForReader(AlienClass1Reader reader) {
		suppressActionEvents = true;

		// show the widgets only when there is a reader
		setWidgetsAreEnabled(reader != null);
		// A null reader hides the groups and returns; the title, the start/stop button and added
		// outside components stay visible.
		if (reader == null) {
			suppressActionEvents = false;
			return;
		}

		try {
			// TYPE
			readerType = reader.getReaderType();
			readerModel = GatewayUtils.extractReaderModel(readerType);

			// Start with only antenna 0 enabled; the higher antennas are enabled below from the
			// antenna index.
			enableAntenna(0, true);
			enableAntenna(1, false);
			enableAntenna(2, false);
			enableAntenna(3, false);

			enableProgAntenna(0, true);
			enableProgAntenna(1, false);
			enableProgAntenna(2, false);
			enableProgAntenna(3, false);

			// maxAntenna is the highest usable antenna index, not a count: 3 enables all four, 0
			// only antenna 0.
			int maxAntenna = 1;
			// When the reader cannot report it, the index is guessed by matching the reader type
			// text against model patterns, with 1 as the default.
			try {
				maxAntenna = reader.getMaxAntenna();
			} catch (AlienReaderException e) {
				// fall back to using the model number
				if (readerType.matches(".*ALR-..8.*") || readerType.matches(".*ALR-.77.*")) { // four antennas //$NON-NLS-1$ //$NON-NLS-2$
					maxAntenna = 3;
				} else if (readerType.matches(".*Class BPT.*")) { // a single antenna
					maxAntenna = 0;
				} else if (readerType.matches(".*ALR-..4.*")) { // two antennas
					maxAntenna = 1;
				} else {
					//:TODO: this could be invalid, and needs to be addressed
					maxAntenna = 1;
				}
			}

			// Depending on the reader add additional functions
			if (maxAntenna >= 1) {
				enableAntenna(1, true);
				enableProgAntenna(1, true);
			}
			if (maxAntenna >= 2) {
				enableAntenna(2, true);
				enableProgAntenna(2, true);
			}
			if (maxAntenna >= 3) {
				enableAntenna(3, true);
				enableProgAntenna(3, true);
			}

			if (antenna0Checkbox != null) {
				String sequenceStr = reader.getAntennaSequence();
				setAntennaSequence(sequenceStr);
			}

			if (antenna0Radio != null) {
				// A failed query leaves progAntenna at 0.
				int progAntenna = 0;
				try {
					if (isProgrammer) {
						progAntenna = reader.getProgAntenna();
					} else {
						// assume that the first antenna in the antenna sequence is the transmit antenna
						String txAntStr = reader.getAntennaSequence().substring(0, 1);
						// Without a programmer, the first character of the reader's antenna
						// sequence is used, so "2,3" gives antenna 2.
						progAntenna = Integer.parseInt(txAntStr);
					}
				} catch (AlienReaderException e) {
				}
				// The radio is set without sending, and the reader is then told to use only that
				// antenna, for example sequence "2", so the radio and the reader agree.
				setProgAntenna(progAntenna, false);
				reader.setAntennaSequence("" + progAntenna); //$NON-NLS-1$
			}

			reader.setTagType(16);

			if (acquireInventoryRadio != null) {
				if ("Inventory".equalsIgnoreCase(reader.getAcquireMode())) { //$NON-NLS-1$
					acquireInventoryRadio.setSelected(true);
					acquireGlobalScrollRadio.setSelected(false);
				} else {
					acquireInventoryRadio.setSelected(false);
					acquireGlobalScrollRadio.setSelected(true);
				}
			}

			if (acqParamsCombo != null) {
				enableAcquireParams(true);

				// If any of the five queries fails with a command error, the values already set
				// stay, the combo and field are disabled and preferences are not applied. When the
				// use-preferences setting is on, Cycles, Count and Q read from the reader are
				// replaced by the values stored for the reader's mode and sent back to it. The
				// first parameter is shown in either case.
				try {
					// these params might not be queryable
					g2CyclesParam.setValue(reader.getAcquireG2Cycles());
					g2CountParam.setValue(reader.getAcquireG2Count());
					g2QParam.setValue(reader.getAcquireG2Q());
					g2SelectsParam.setValue(reader.getAcquireG2Selects());
					g2SessionParam.setValue(reader.getAcquireG2Session());

					populateAcquireParamsWidget(reader.getAcquireMode());
				} catch (AlienReaderCommandErrorException e) {
					// if the command query for those params fails,
					// simply set the combo box disabled
					enableAcquireParams(false);
				}
				selectAcquireParam(0);
			}

			if (rfAttenuationField != null) {
				try {
					int att = reader.getRFAttenuation();
					enableRFAttenuation(true);
					// matches needs the whole model string to fit. ".780" matches any
					// four-character model ending in 780, and "96.0" any four-character model that
					// starts with 96 and ends in 0. The slider maximum, labels and field range are
					// reset before the value is set, so the reading lands on the new scale.
					if (readerModel.matches(".780")) { //$NON-NLS-1$
						// .780 models use a 16dB (160) attenuation scale
						rfAttenuationSlider.setMaximum(160);
						Hashtable attenuationTable = new Hashtable();
						attenuationTable.put(new Integer(0), new PropertyPanel.TinyLabel(this, "0")); //$NON-NLS-1$
						attenuationTable.put(new Integer(30), new PropertyPanel.TinyLabel(this, "3dB")); //$NON-NLS-1$
						attenuationTable.put(new Integer(60), new PropertyPanel.TinyLabel(this, "6dB")); //$NON-NLS-1$
						attenuationTable.put(new Integer(90), new PropertyPanel.TinyLabel(this, "9dB")); //$NON-NLS-1$
						attenuationTable.put(new Integer(120), new PropertyPanel.TinyLabel(this, "12dB")); //$NON-NLS-1$
						attenuationTable.put(new Integer(160), new PropertyPanel.TinyLabel(this, "16dB")); //$NON-NLS-1$
						rfAttenuationSlider.setLabelTable(attenuationTable);
						rfAttenuationField.setNumericalRange(0, 160);
						setRFAttenuation(att);
					} else if (readerModel.matches("96.0")) { //$NON-NLS-1$
						// 96.0 models use a 12dB (120) attenuation scale
						rfAttenuationSlider.setMaximum(120);
						Hashtable attenuationTable = new Hashtable();
						attenuationTable.put(new Integer(0), new PropertyPanel.TinyLabel(this, "0")); //$NON-NLS-1$
						attenuationTable.put(new Integer(30), new PropertyPanel.TinyLabel(this, "3dB")); //$NON-NLS-1$
						attenuationTable.put(new Integer(60), new PropertyPanel.TinyLabel(this, "6dB")); //$NON-NLS-1$
						attenuationTable.put(new Integer(90), new PropertyPanel.TinyLabel(this, "9dB")); //$NON-NLS-1$
						attenuationTable.put(new Integer(120), new PropertyPanel.TinyLabel(this, "12dB")); //$NON-NLS-1$
						rfAttenuationSlider.setLabelTable(attenuationTable);
						rfAttenuationField.setNumericalRange(0, 120);
						setRFAttenuation(att);
					} else {
						// other readers use a 15dB (150) attenuation scale
						rfAttenuationSlider.setMaximum(150);
						Hashtable attenuationTable = new Hashtable();
						attenuationTable.put(new Integer(0), new PropertyPanel.TinyLabel(this, "0")); //$NON-NLS-1$
						attenuationTable.put(new Integer(30), new PropertyPanel.TinyLabel(this, "3dB")); //$NON-NLS-1$
						attenuationTable.put(new Integer(60), new PropertyPanel.TinyLabel(this, "6dB")); //$NON-NLS-1$
						attenuationTable.put(new Integer(90), new PropertyPanel.TinyLabel(this, "9dB")); //$NON-NLS-1$
						attenuationTable.put(new Integer(120), new PropertyPanel.TinyLabel(this, "12dB")); //$NON-NLS-1$
						attenuationTable.put(new Integer(150), new PropertyPanel.TinyLabel(this, "15dB")); //$NON-NLS-1$
						rfAttenuationSlider.setLabelTable(attenuationTable);
						rfAttenuationField.setNumericalRange(0, 150);
						setRFAttenuation(att);
					}
				} catch (AlienReaderException e) {
					enableRFAttenuation(false);
				}
			}

			if (g2MaskBankCombo != null) {
				try {
					// The bank combo is enabled here because setG2Mask and isG2MaskEnabled refuse
					// to act while it is disabled. The Exclusive box is ticked when the reader's
					// action equals the localized Exclude text.
					TagMemory tm = new TagMemory(reader.getAcqG2Mask());
					String action = reader.getAcqG2MaskAction();
					boolean include = Messages.getString("PropertyPanel.Mask.Exclude").equals(action); //$NON-NLS-1$
					g2MaskBankCombo.setSelectedIndex(tm.getBank());
					g2MaskBankCombo.setEnabled(true);
					if (tm.getBank() == 0) {
						g2MaskBitPtrField.setText(0);
						g2MaskBitPtrField.setEnabled(false);
						g2MaskBitLenField.setText(0);
						g2MaskBitLenField.setEnabled(false);
						g2MaskDataField.setText("00"); //$NON-NLS-1$
						g2MaskDataField.setEnabled(false);
						g2MaskExclusiveCheckbox.setSelected(false);
						g2MaskExclusiveCheckbox.setEnabled(false);
					} else {
						g2MaskBitPtrField.setText(tm.getPtr());
						g2MaskBitPtrField.setEnabled(true);
						g2MaskBitLenField.setText(tm.getLen());
						g2MaskBitLenField.setEnabled(true);
						g2MaskDataField.setText(tm.getData());
						g2MaskDataField.setEnabled(true);
						g2MaskExclusiveCheckbox.setSelected(include);
						g2MaskExclusiveCheckbox.setEnabled(true);
					}
				} catch (AlienReaderException e) {
					// A reader that cannot report a mask gets a disabled no-mask state, which also
					// blocks later setG2Mask calls.
					g2MaskBankCombo.setSelectedIndex(0);
					g2MaskBankCombo.setEnabled(false);
					g2MaskBitPtrField.setText(0);
					g2MaskBitPtrField.setEnabled(false);
					g2MaskBitLenField.setText(0);
					g2MaskBitLenField.setEnabled(false);
					g2MaskDataField.setText("00"); //$NON-NLS-1$
					g2MaskDataField.setEnabled(false);
					g2MaskExclusiveCheckbox.setSelected(false);
					g2MaskExclusiveCheckbox.setEnabled(false);
				}
			}

			if (speedFilterSlider != null) {
				try {
					String sfval = reader.getSpeedFilter();
					speedFilterSlider.setFilterRange(sfval);
					// An empty, "0" or "0 0" reply means the filter is off. The range text is
					// passed to the slider before this check, whichever way it goes.
					if ("".equals(sfval) || "0".equals(sfval) || "0 0".equals(sfval)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						speedFilterSlider.setEnabled(false);
						speedFilterEnabledCheckbox.setSelected(false);
					} else {
						speedFilterSlider.setEnabled(true);
						speedFilterEnabledCheckbox.setSelected(true);
					}
				} catch (AlienReaderException e) {
					// A failed query also disables the Enabled box, so the user cannot switch on a
					// filter the reader did not report.
					speedFilterSlider.setEnabled(false);
					speedFilterEnabledCheckbox.setSelected(false);
					speedFilterEnabledCheckbox.setEnabled(false);
				}
			}
			if (rssiFilterSlider != null) {
				try {
					String sfval = reader.getRSSIFilter();
					rssiFilterSlider.setFilterRange(sfval);
					if ("".equals(sfval) || "0".equals(sfval) || "0 0".equals(sfval)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						rssiFilterSlider.setEnabled(false);
						rssiFilterEnabledCheckbox.setSelected(false);
					} else {
						rssiFilterSlider.setEnabled(true);
						rssiFilterEnabledCheckbox.setSelected(true);
					}
				} catch (AlienReaderException e) {
					rssiFilterSlider.setEnabled(false);
					rssiFilterEnabledCheckbox.setSelected(false);
					rssiFilterEnabledCheckbox.setEnabled(false);
				}
			}
		} catch (Exception e) {
			// Any other failure is printed and ends configuration, leaving the remaining widgets
			// as they were; the flag is still cleared below.
			System.out.println("PP: Error opening reader.\n" + e); //$NON-NLS-1$
			e.printStackTrace();
		}
		suppressActionEvents = false;
	}

	/**
	 * Despite its name, this switches the groups' visibility, not their enabled state.
	 */
	private void setWidgetsAreEnabled(boolean b) {
		if (antennaPanel != null) {
			antennaPanel.setVisible(b);
		}
		if (progAntennaPanel != null) {
			progAntennaPanel.setVisible(b);
		}
		if (acqParamsPanel != null) {
			acqParamsPanel.setVisible(b);
		}
		if (rfPanel != null) {
			rfPanel.setVisible(b);
		}
		if (g2MaskPanel != null) {
			g2MaskPanel.setVisible(b);
		}
		if (filterRangePanel != null) {
			filterRangePanel.setVisible(b);
		}
		if (commandLinePanel != null) {
			commandLinePanel.setVisible(b);
		}
	}

	/**
	 * Turns a widget event into one or more command strings for the listener, picking the branch
	 * by comparing the event source with each widget field. It does nothing while
	 * suppressActionEvents is set. Widgets that were never built leave their fields null, so they
	 * never match a real source.
	 */
	public void actionPerformed(ActionEvent ae) {
		if (suppressActionEvents) {
			return;
		}
		Object source = ae.getSource();
		// Choosing a parameter loads its stored value, limits the value field to that parameter's
		// range and moves focus to the field for editing.
		if (source == acqParamsCombo) {
			AcquireParam param = (AcquireParam) acqParamsCombo.getSelectedItem();
			acqParamsValue.setText(param.getValue());
			acqParamsValue.setNumericalRange(param.getMinimum(), param.getMaximum());
			acqParamsValue.requestFocusInWindow();
		} else if (source == acqParamsValue) {
			AcquireParam param = (AcquireParam) acqParamsCombo.getSelectedItem();
			int value = acqParamsValue.getInteger();
			param.setValue(value);
			// The command is "set AcqG2" plus the trimmed parameter name, " = " and the value. The
			// value is stored in the AcquireParam first, so it is kept when the user switches
			// entries.
			notifyListener("set " + "AcqG2" + param.getName().trim() + " = " + value); //$NON-NLS-1$ //$NON-NLS-2$
		} else if ((source == antenna0Checkbox) || (source == antenna1Checkbox) || (source == antenna2Checkbox) || (source == antenna3Checkbox)) {
			// Any antenna box change resends the whole sequence; for example, boxes 1 and 3 ticked
			// give "set AntennaSequence = 1,3".
			String antennaSequence = constructAntennaSequence();
			notifyListener("set AntennaSequence = " + antennaSequence); //$NON-NLS-1$
		} else if (source == antenna0Radio) {
			// A radio sends a one-antenna sequence, and on a programmer it also sends the matching
			// ProgAntenna command after that.
			notifyListener("set AntennaSequence = 0"); //$NON-NLS-1$
			if (isProgrammer)
				notifyListener("set ProgAntenna = 0"); //$NON-NLS-1$
		} else if (source == antenna1Radio) {
			notifyListener("set AntennaSequence = 1"); //$NON-NLS-1$
			if (isProgrammer)
				notifyListener("set ProgAntenna = 1"); //$NON-NLS-1$
		} else if (source == antenna2Radio) {
			notifyListener("set AntennaSequence = 2"); //$NON-NLS-1$
			if (isProgrammer)
				notifyListener("set ProgAntenna = 2"); //$NON-NLS-1$
		} else if (source == antenna3Radio) {
			notifyListener("set AntennaSequence = 3"); //$NON-NLS-1$
			if (isProgrammer)
				notifyListener("set ProgAntenna = 3"); //$NON-NLS-1$
		}

		// acquire mode
		else if (source == acquireInventoryRadio) {
			// After the mode command, the acquire parameters stored for that mode are applied and
			// sent, when preferences allow.
			notifyListener("set AcquireMode = Inventory"); //$NON-NLS-1$
			populateAcquireParamsWidget("Inventory"); //$NON-NLS-1$
		} else if (source == acquireGlobalScrollRadio) {
			notifyListener("set AcquireMode = Global Scroll"); //$NON-NLS-1$
			populateAcquireParamsWidget("Global Scroll"); //$NON-NLS-1$
		}

		// rf attenuation
		else if (source == rfAttenuationField) {
			// A committed number moves the slider, and the slider's change event then sends the
			// command through stateChanged.
			int level = rfAttenuationField.getInteger();
			rfAttenuationSlider.setValue(level);
		}

		// command line
		else if (source == commandLineSendField) {
			// Empty text sends nothing. Otherwise the reply field is cleared first, so its insert
			// event parses only the new reply.
			if (!commandLineSendField.getText().equals(""))
			{
				commandLineReceiveField.setText(null);

				//--------------------------------------------------------------------
				//--- parse command and send to the reader
				//--------------------------------------------------------------------
				if (isCLIAnyReader) {
					// Index 0 is the placeholder entry, so a real reader must be picked before
					// anything is sent.
					if (readersComboBox.getSelectedIndex() == 0) {
						GUIAlertBox.displayMessage(this, "Please select a reader from the list first.");
					} else {
						if (readersComboBox.getSelectedItem() instanceof DiscoveryItem) {
							DiscoveryItem readerDI = (DiscoveryItem) readersComboBox.getSelectedItem();
							AlienClass1Reader reader = null;
							String response;
							// The command goes straight to the picked reader over a connection
							// opened for this one command and closed in finally. On a command
							// error the field shows the reader's error reply instead. Writing into
							// the receive field triggers its parser, so known settings also update
							// the panel.
							try { // doReaderComand locally
								reader = readerDI.getReader();
								// the reader might not have authentication until now so we set the default login
								if (reader.getUsername() == null || reader.getUsername().equals("")) { //$NON-NLS-1$
									// A reader with no username is given a default login before it
									// is opened.
									reader.setUsername("alien"); //$NON-NLS-1$
									reader.setPassword("password"); //$NON-NLS-1$
								}
								reader.open();
								response = reader.doReaderCommand(commandLineSendField.getText());
								commandLineReceiveField.setText(response);
							} catch (AlienReaderCommandErrorException areEx) {
								// show the reader's error reply
								commandLineReceiveField.setText(reader.getReaderReply());
							} catch (AlienDiscoveryUnknownReaderException e) {
								GUIAlertBox.displayMessage(this, "Reader Error: " + e.getMessage());
							} catch (AlienReaderException e) {
								GUIAlertBox.displayMessage(this, "Reader Error: " + e.getMessage());
							} finally {
								if (reader != null) {
									reader.close();
								}
							}
						} else {
							System.out.println("Selected reader doesn't look like a DiscoveryItem?");
						}
					}
				} else {
					//--------------------------------------------------------------------
					//--- send command to the application, which distributes to the reader
					//--------------------------------------------------------------------
					notifyListener(commandLineSendField.getText());
					// After the command text, the receive field itself is passed through the
					// Object form of queueReaderCommand.
					notifyListener(commandLineReceiveField);
				}
			}
		} else if (source == startStopButton) {
			// The toggle state after the click decides the call: selected resumes, unselected
			// pauses.
			if (startStopButton.isSelected()) {
				listener.resume();
			} else {
				listener.pause();
			}
		} else if (source == g2MaskBankCombo || source == g2MaskBitPtrField || source == g2MaskBitLenField || source == g2MaskDataField) {
			// A change to bank, pointer, length or data rebuilds and resends the mask. Bank 0
			// resets the details and sends a cleared mask "00" with Include. Otherwise the data is
			// reformatted in place, and the mask is sent as bank, pointer and length separated by
			// spaces, with the data added only when the length is above 0; for example bank 1,
			// pointer 32, length 0 gives "AcqG2Mask = 1 32 0 ".
			if (g2MaskBankCombo.getSelectedIndex() == 0) {
				g2MaskBitPtrField.setText(0);
				g2MaskBitPtrField.setEnabled(false);
				g2MaskBitLenField.setText(0);
				g2MaskBitLenField.setEnabled(false);
				g2MaskDataField.setText("00"); //$NON-NLS-1$
				g2MaskDataField.setEnabled(false);
				g2MaskExclusiveCheckbox.setSelected(false);
				g2MaskExclusiveCheckbox.setEnabled(false);
				notifyListener("AcqG2Mask = 00"); //$NON-NLS-1$
				notifyListener("AcqG2MaskAction = Include"); //$NON-NLS-1$
			} else {
				g2MaskBitPtrField.setEnabled(true);
				g2MaskBitLenField.setEnabled(true);
				g2MaskDataField.setEnabled(true);
				g2MaskExclusiveCheckbox.setEnabled(true);
				g2MaskDataField.setText(PreferencesEffects.reformatEPC(g2MaskDataField.getText(), 0));
				StringBuffer maskStrBuf = new StringBuffer();
				maskStrBuf.append(g2MaskBankCombo.getSelectedIndex()).append(" "); //$NON-NLS-1$
				maskStrBuf.append(g2MaskBitPtrField.getText()).append(" "); //$NON-NLS-1$
				maskStrBuf.append(g2MaskBitLenField.getText()).append(" "); //$NON-NLS-1$
				if (g2MaskBitLenField.getInteger() > 0) {
					maskStrBuf.append(g2MaskDataField.getText());
				}
				// A new edit clears any earlier invalid-mask warning before the new mask is sent.
				setG2MaskValid(true);
				notifyListener("AcqG2Mask = " + maskStrBuf.toString()); //$NON-NLS-1$
				notifyListener("AcqG2MaskAction = " + (g2MaskExclusiveCheckbox.isSelected() ? "Exclude" : "Include")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		} else if (source == g2MaskExclusiveCheckbox) {
			// Toggling Exclusive sends only the action and leaves the mask unchanged.
			notifyListener("AcqG2MaskAction = " + (g2MaskExclusiveCheckbox.isSelected() ? "Exclude" : "Include")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		// filters
		else {
			// The filter handlers fall through. Ticking an Enabled box enables its slider and
			// switches source to that slider, so the current range is sent at once; unticking
			// sends 0 and stops.
			if (source == speedFilterEnabledCheckbox) {
				if (!speedFilterEnabledCheckbox.isSelected()) {
					speedFilterSlider.setEnabled(false);
					notifyListener("set SpeedFilter = 0"); //$NON-NLS-1$
					return;
				} else {
					speedFilterSlider.setEnabled(true);
					source = speedFilterSlider;
				}
			}

			if (source == speedFilterSlider) {
				String val = "";
				// An inverted slider sends its high value first; otherwise the low value, a comma
				// and space, then the high value.
				if (speedFilterSlider.isInverted()) {
					val = speedFilterSlider.getHighValueNice() + ", " + speedFilterSlider.getLowValueNice(); //$NON-NLS-1$
				} else {
					val = speedFilterSlider.getLowValueNice() + ", " + speedFilterSlider.getHighValueNice(); //$NON-NLS-1$
				}
				notifyListener("set SpeedFilter = " + val); //$NON-NLS-1$
				return;
			}

			if (source == rssiFilterEnabledCheckbox) {
				if (!rssiFilterEnabledCheckbox.isSelected()) {
					rssiFilterSlider.setEnabled(false);
					notifyListener("set RSSIFilter = 0"); //$NON-NLS-1$
					return;
				} else {
					rssiFilterSlider.setEnabled(true);
					source = rssiFilterSlider;
				}
			}

			if (source == rssiFilterSlider) {
				String val = "";
				if (rssiFilterSlider.isInverted()) {
					val = rssiFilterSlider.getHighValueNice() + ", " + rssiFilterSlider.getLowValueNice(); //$NON-NLS-1$
				} else {
					val = rssiFilterSlider.getLowValueNice() + ", " + rssiFilterSlider.getHighValueNice(); //$NON-NLS-1$
				}
				notifyListener("set RSSIFilter = " + val); //$NON-NLS-1$
			} else {
				// A source that matches no widget above is only logged.
				System.out.println("ActionPerformed - unknown component: " + source); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Builds a comma-separated list of the ticked antennas in ascending order: boxes 1 and 3 give
	 * ",1,3", which becomes "1,3" once the leading comma is dropped. If no box is ticked, the
	 * first enabled box is ticked again and returned alone; if all boxes are disabled the result
	 * is "".
	 */
	private String constructAntennaSequence() {
		String val = ""; //$NON-NLS-1$
		if (antenna0Checkbox.isSelected()) {
			val = "0"; //$NON-NLS-1$
		}
		if (antenna1Checkbox.isSelected()) {
			val += ",1"; //$NON-NLS-1$
		}
		if (antenna2Checkbox.isSelected()) {
			val += ",2"; //$NON-NLS-1$
		}
		if (antenna3Checkbox.isSelected()) {
			val += ",3"; //$NON-NLS-1$
		}
		if (val.equals("")) { //$NON-NLS-1$
			if (antenna0Checkbox.isEnabled()) {
				antenna0Checkbox.setSelected(true);
				val = "0"; //$NON-NLS-1$
			} else if (antenna1Checkbox.isEnabled()) {
				antenna1Checkbox.setSelected(true);
				val = "1"; //$NON-NLS-1$
			} else if (antenna2Checkbox.isEnabled()) {
				antenna2Checkbox.setSelected(true);
				val = "2"; //$NON-NLS-1$
			} else if (antenna3Checkbox.isEnabled()) {
				antenna3Checkbox.setSelected(true);
				val = "3"; //$NON-NLS-1$
			}
		}
		if (val.startsWith(",")) { //$NON-NLS-1$
			// antenna 0 is not selected, drop the leading separator
			val = val.substring(1);
		}
		return val;
	}

	/**
	 * Clears all four boxes, then ticks the ones named in a sequence reply. Text from the first
	 * "|" onward is dropped unless the bar is at index 0, and the rest is split on runs of commas
	 * and spaces, so "0, 2" and "00 02" both tick antennas 0 and 2. Numbers for disabled boxes are
	 * ignored, and if nothing was ticked the first enabled box is.
	 */
	private void deconstructAntennaSequence(String sequence) {
		if (antenna0Checkbox != null) {
			antenna0Checkbox.setSelected(false);
			antenna1Checkbox.setSelected(false);
			antenna2Checkbox.setSelected(false);
			antenna3Checkbox.setSelected(false);

			int barPos = sequence.indexOf("|"); //$NON-NLS-1$
			if (barPos > 0) {
				sequence = sequence.substring(0, barPos);
			}

			String[] antennas = sequence.split("[, ]+"); //$NON-NLS-1$
			boolean noAntennasSelected = true;
			if (antennas != null)
				for (int i = 0; i < antennas.length; i++) {
					String antenna = antennas[i].trim();
					if (antenna.matches("0?0")) { //$NON-NLS-1$
						if (antenna0Checkbox.isEnabled()) {
							antenna0Checkbox.setSelected(true);
							noAntennasSelected = false;
						}
					} else if (antenna.matches("0?1")) { //$NON-NLS-1$
						if (antenna1Checkbox.isEnabled()) {
							antenna1Checkbox.setSelected(true);
							noAntennasSelected = false;
						}
					} else if (antenna.matches("0?2")) { //$NON-NLS-1$
						if (antenna2Checkbox.isEnabled()) {
							antenna2Checkbox.setSelected(true);
							noAntennasSelected = false;
						}
					} else if (antenna.matches("0?3")) { //$NON-NLS-1$
						if (antenna3Checkbox.isEnabled()) {
							antenna3Checkbox.setSelected(true);
							noAntennasSelected = false;
						}
					}
				}
			if (noAntennasSelected) {
				if (antenna0Checkbox.isEnabled()) {
					antenna0Checkbox.setSelected(true);
				} else if (antenna1Checkbox.isEnabled()) {
					antenna1Checkbox.setSelected(true);
				} else if (antenna2Checkbox.isEnabled()) {
					antenna2Checkbox.setSelected(true);
				} else if (antenna3Checkbox.isEnabled()) {
					antenna3Checkbox.setSelected(true);
				}
			}
		}
	}

	/**
	 * Every command passes through here to the listener; with the default self-listener it is
	 * discarded.
	 */
	private void notifyListener(Object strOrComponent) {
		listener.queueReaderCommand(strOrComponent);
	}

	/**
	 * The three PropertyListener methods do nothing, so the panel can act as its own listener when
	 * none is given.
	 */
	public void queueReaderCommand(Object strOrComponent) {
		// nothing to do when the panel is its own listener
		return;
	}

	public void resume() {
		// nothing to do by default
		return;
	}

	public void pause() {
		// nothing to do by default
		return;
	}

	/**
	 * Each slider movement copies the value into the number field straight away, with listeners
	 * detached. "set RFAttenuation = value" is sent only once the value is no longer adjusting, so
	 * a drag from 0 to 80 sends one command, for 80, on release.
	 */
	public void stateChanged(ChangeEvent evt) {
		Object source = evt.getSource();

		// rf attenuation
		if (source == rfAttenuationSlider) {
			int rfa = rfAttenuationSlider.getValue();

			adminSetRFAttenuation(rfa);
			// only send the command to the reader once the user released the slider
			if (!rfAttenuationSlider.getValueIsAdjusting()) {
				notifyListener("set RFAttenuation = " + rfa); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Uses smallFont and the default left justification.
	 */
	public static TitledBorder createTitledBorder(String title) {
		return createTitledBorder(title, smallFont, false);
	}

	public static TitledBorder createTitledBorder(String title, Font font, boolean centered) {
		// The title is padded with one space before and two after so the caption stands clear of
		// the border line; the caption is drawn in highlightColor.
		TitledBorder titledBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(lineColor), " " + title + "  ", centered ? TitledBorder.CENTER : TitledBorder.DEFAULT_JUSTIFICATION, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				TitledBorder.DEFAULT_POSITION, font, highlightColor);
		return titledBorder;
	}

	/**
	 * Tick labels for the RF slider, drawn in teenyFont.
	 */
	private static class TinyLabel extends JLabel {
		final PropertyPanel owner;

		private TinyLabel(PropertyPanel owner, String title) {
			super(title);
			this.owner = owner;
			setFont(PropertyPanel.teenyFont);
		}
	}

	/**
	 * The caption under the RF number field, drawn in smallFont.
	 */
	private static class SmallLabel extends JLabel {
		final PropertyPanel owner;

		private SmallLabel(PropertyPanel owner, String title) {
			super(title);
			this.owner = owner;
			setFont(PropertyPanel.smallFont);
		}
	}

	/**
	 * Changing the combo entry fires DESELECTED for the old item and SELECTED for the new one, so
	 * the selected flag ends up true only on the current AcquireParam.
	 */
	public void itemStateChanged(ItemEvent e) {
		Object source = e.getSource();
		if (source == acqParamsCombo) {
			AcquireParam changed = (AcquireParam) e.getItem();
			changed.setSelected(e.getStateChange() == ItemEvent.SELECTED);
		}
	}

}
