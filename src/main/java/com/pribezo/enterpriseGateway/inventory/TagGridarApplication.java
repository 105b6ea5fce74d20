/*
 * Runs a live tag-grid display: it sets up a tag reader to stream its reads to a local
 * MessageListenerService, adds each streamed tag to a TagTable, and relies on the table's add,
 * renew and remove callbacks to update the MultiTagPanel grid. runApplication is the worker body,
 * run on each pass while running, and it moves the status field through RESUMING, RUNNING, PAUSING
 * and PAUSED, switching the tag stream and automode on or off at each transition. Reader commands
 * raised from the UI are queued while running and sent by runMain between passes, or sent at once
 * while paused. startApplication must get a true result from initializeConnection before the
 * worker starts, and stopApplication can replay the reader settings captured while connecting.
 */
package com.pribezo.enterpriseGateway.inventory;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.swing.Utilities;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.ApplicationManager;
import com.pribezo.enterpriseGateway.application.ApplicationPanel;
import com.pribezo.enterpriseGateway.application.PropertyListener;
import com.pribezo.enterpriseGateway.application.PropertyPanel;
import com.pribezo.enterpriseGateway.application.ReaderManager;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseGateway.preferences.PreferencesAcquire;
import com.pribezo.enterpriseRFID.notify.ErrorMessage;
import com.pribezo.enterpriseRFID.notify.Message;
import com.pribezo.enterpriseRFID.notify.MessageListener;
import com.pribezo.enterpriseRFID.notify.MessageListenerService;
import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;
import com.pribezo.enterpriseRFID.reader.AlienReaderCommandErrorException;
import com.pribezo.enterpriseRFID.reader.AlienReaderException;
import com.pribezo.enterpriseRFID.tags.Tag;
import com.pribezo.enterpriseRFID.tags.TagTable;
import com.pribezo.enterpriseRFID.tags.TagTableListener;
import com.pribezo.enterpriseRFID.tags.TagUtil;
import com.pribezo.enterpriseRFID.util.Converters;
import com.pribezo.enterpriseTags.tags.TagCollection;
import com.pribezo.enterpriseTags.tags.TagCollectionManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.sound.sampled.Clip;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;

/**
 * One instance receives its own combo box, button and popup events, mouse events, TagTable
 * callbacks and streamed reader messages, so every handler below works on the same shared fields
 * and status.
 */
public class TagGridarApplication extends ApplicationPanel implements ActionListener, MouseListener, MouseMotionListener, PropertyListener, TagTableListener, MessageListener {

	/**
	 * Preference key under which installTagCollection stores the name of the chosen tag
	 * collection.
	 */
	public static final String SELECTED_TAG_COLLECTION = "SelectedTagCollection";

	/**
	 * Worker state kept in status. These values are separate from the STATUS_* constants, which
	 * only choose the status label's text and colour.
	 */
	protected static final int STOPPED  = 0;
	protected static final int RUNNING  = 1;
	protected static final int PAUSING  = 2;
	protected static final int PAUSED   = 3;
	protected static final int RESUMING = 4;

	protected AlienClass1Reader reader;
	/**
	 * The same string is set as the reader's tag list format and tag stream format and is passed
	 * to TagUtil, and the listener is told its messages use a custom format, so changing this one
	 * field changes all of them together.
	 */
	private String TAGLIST_FORMAT = "Tag:%i, Disc:%d %t, Last:%D %T, Count:%r, Ant:%a, Proto:%p, Vel:%s";
	/**
	 * Keep-alive only applies to network readers. lastKeepAliveTime holds currentTimeMillis of the
	 * last poke and is reset by pause.
	 */
	private boolean isKeepAlive = true;
	private long lastKeepAliveTime;

	private JPopupMenu popupMenu;
	protected TagTable tagTable;
	/**
	 * Written on the UI thread by pause and resume and on the worker thread by runApplication.
	 * pause polls it to see when the worker has finished pausing.
	 */
	public int status;
	/**
	 * Starts at DEFAULT_PERSIST_TIME and can be replaced by a collection's PERSIST-TIME. The
	 * persist combo box sets the table's persist time directly and leaves this field unchanged.
	 */
	private int persistTime;
	private boolean isInitialised;
	private MessageListenerService messageListener;
	protected JLabel corporateLabel;
	protected ImageIcon backgroundIcon;
	protected Clip backgroundSound;
	protected String backgroundSoundName;

	private static final int DEFAULT_PERSIST_TIME = 3000;
	/**
	 * Largest grid side offered. The size combo box lists sides 1 to 32 as their squares, after a
	 * dynamic entry at index 0.
	 */
	protected static final int MAX_GRID_SIZE = 32;

	/**
	 * Label modes for setStatusMode. Only a few of them also set the label's text.
	 */
	private static final int STATUS_IDLE        = 0;
	private static final int STATUS_READING     = 1;
	private static final int STATUS_CONFIGURING = 2;
	private static final int STATUS_LOOKING     = 3;
	private static final int STATUS_PAUSED      = 4;
	private static final int STATUS_STREAMING   = 5;

	PropertyPanel propertyPanel;
	/**
	 * Holds String commands and text components. A text component receives the reader reply to the
	 * command queued just before it, so callers must queue a command before the component that
	 * should show its reply.
	 */
	private List queuedCommands = Collections.synchronizedList(new ArrayList()); //reader commands queued while running, sent by runMain()
	protected JComboBox sizeComboBox;
	protected JComboBox persistComboBox;
	protected String newAntennaSequence;
	private File lastLogFile = null;
	protected MultiTagPanel multiTagPanel;
	protected JLabel tagTotalLabel;
	protected JButton clearGridButton;
	protected JLabel statusLabel;
	private JMenuItem maskSelectedTagItem;
	private JMenuItem pauseGridItem;

	/**
	 * Index into DOTS, advanced modulo DOTS.length (10) for each message that carries tags.
	 * Because of that, the dots on each side of the streaming text grow to five and then shrink
	 * back.
	 */
	private int streamTickCount;
	private String[] DOTS = new String[]{"", ".", "..", "...", "....", ".....", "....", "...", "..", "."};

	/**
	 * UI-side pause flag. It decides whether queueReaderCommand sends a command at once or queues
	 * it, and whether the popup's pause item reads Pause or Resume.
	 */
	private boolean isPaused = false;
	private boolean isDebugCommandQueue=false;//when true, queued reader commands are printed to the console

	/**
	 * Reply lines gathered by initializeConnection when RestoreReaderSettings is on.
	 * stopApplication sends each one back to the reader, in the same order, as a command.
	 */
	private ArrayList originalReaderSettings = new ArrayList();

	public TagGridarApplication() {
		setName(Messages.getString("TagGridarApplication.Title")); //$NON-NLS-1$
		setTooltip(Messages.getString("TagGridarApplication.ToolTip")); //$NON-NLS-1$
		setSleepTime(10);
		setReaderLevel(4);

		addMouseListener(this);

		// The table reports its add, renew and remove events to this object, which forwards them
		// to the grid.
		tagTable = new TagTable();
		tagTable.setTagTableListener(this);
		status = STOPPED;

		setVerticalAlignment(SwingConstants.CENTER);
		setHorizontalAlignment(SwingConstants.CENTER);
		// The grid fills the centre and the property panel sits to the west. The grid is built
		// first, so multiTagPanel already exists when the property panel's controls are created.
		setLayout(new BorderLayout(0, 0));

		// add the grid panel
		add(createCenterPanel(), BorderLayout.CENTER);

		// add the property panel
		propertyPanel = createPropertyPanel();
		add(propertyPanel, BorderLayout.WEST);

		persistTime = DEFAULT_PERSIST_TIME;

		addMouseMotionListener(this);

		Action toggleProperties = new TagGridarApplicationTogglePropertiesAction(this);

		setFocusable(true);
		// WHEN_IN_FOCUSED_WINDOW makes F1 work whenever any component in the window has focus. The
		// input-map key must be the same string as the action-map key registered next.
		this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F1"), "toggleProperies"); //$NON-NLS-1$
		this.getActionMap().put("toggleProperies", toggleProperties); //$NON-NLS-1$
	}

	protected PropertyPanel createPropertyPanel() {
		PropertyPanel pp = new PropertyPanel(this);

		pp.add(PropertyPanel.APP_TITLE);
		pp.setAppTitle(Messages.getString("TagGridarApplication.PageTitle")); //$NON-NLS-1$

		// Index 0 is the dynamic entry. Index i shows i*i followed by the item text, and the
		// pluralizer is added from i = 2 on. For example, index 1 gives "1"+Item and index 5 gives
		// "25"+Item+pluralizer. The selected index is later passed unchanged to setMatrixSize.
		String[] entries = new String[MAX_GRID_SIZE + 1];
		entries[0] = Messages.getString("TagGridarApplication.GridSize.Dynamic"); //$NON-NLS-1$
		for (int i = 1; i <= MAX_GRID_SIZE; i++) {
			String entry = new StringBuffer().append(i * i).append(Messages.getString("TagGridarApplication.GridSize.Item")).toString(); //$NON-NLS-1$
			if (i > 1)
				entry = new StringBuffer(String.valueOf(entry)).append(Messages.getString("TagGridarApplication.GridSize.ItemPluralizer")).toString(); //$NON-NLS-1$
			entries[i] = entry;
		}

		sizeComboBox = new JComboBox(entries);
		sizeComboBox.addActionListener(this);
		sizeComboBox.setSelectedIndex(0);
		sizeComboBox.setToolTipText(Messages.getString("TagGridarApplication.GridSize.ToolTip")); //$NON-NLS-1$
		sizeComboBox.setMaximumRowCount(entries.length);
		sizeComboBox.setFont(PropertyPanel.smallFont);

		// ------------------------------------------------------------------------
		String times[] = new String[]{Messages.getString("TagGridarApplication.Persist1"), Messages.getString("TagGridarApplication.Persist3"), Messages.getString("TagGridarApplication.Persist5"), Messages.getString("TagGridarApplication.Persist10"), Messages.getString("TagGridarApplication.Persist30"), Messages.getString("TagGridarApplication.Persist60"), Messages.getString("TagGridarApplication.Persist600"), Messages.getString("TagGridarApplication.PersistForever")}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		persistComboBox = new JComboBox(times);
		persistComboBox.addActionListener(this);
		persistComboBox.setSelectedIndex(2); //default is 5 seconds
		persistComboBox.setToolTipText(Messages.getString("TagGridarApplication.Persist.ToolTip")); //$NON-NLS-1$
		persistComboBox.setMaximumRowCount(times.length);
		persistComboBox.setFont(PropertyPanel.smallFont);

		JPanel p = new JPanel();
		p.setLayout(new GridLayout(1, 2, 5, 0));
		p.add(sizeComboBox);
		p.add(persistComboBox);
		pp.add(p);
		// ------------------------------------------------------------------------

		pp.add(PropertyPanel.ANTENNAS);
		pp.add(PropertyPanel.ACQUIRE_PARAMS);
		pp.add(PropertyPanel.RF_ATTENUATION);
		pp.add(PropertyPanel.G2_MASK);
		pp.add(PropertyPanel.SPEED_RSSI_FILTER);
		pp.add(PropertyPanel.COMMAND_LINE);

		JPanel tagCountPanel = new JPanel(new GridBagLayout());
		// The tag-count label sits in column 0 and stretches horizontally. The button then goes
		// into column 1 at its natural size, anchored east.
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
		tagTotalLabel = new JLabel(Messages.getString("TagGridarApplication.NumTags"), SwingConstants.LEFT); //$NON-NLS-1$
		tagTotalLabel.setFont(PropertyPanel.largeFont);
		tagCountPanel.add(tagTotalLabel, gbc);

		gbc.gridx++;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		clearGridButton = new JButton(Messages.getString("TagGridarApplication.Button.ClearGrid")); //$NON-NLS-1$
		clearGridButton.setActionCommand("Clear Grid"); //$NON-NLS-1$
		clearGridButton.addActionListener(this);
		clearGridButton.setToolTipText(Messages.getString("TagGridarApplication.ToolTip.ClearGrid")); //$NON-NLS-1$
		clearGridButton.setFont(PropertyPanel.smallFont);
		clearGridButton.setMnemonic(KeyEvent.VK_C);
		tagCountPanel.add(clearGridButton, gbc);
		pp.add(tagCountPanel);

		// Its text and colour are changed only through setStatusMode and setStatusText, and both
		// of them check for null first.
		statusLabel = new JLabel(GatewayUtils.spc, SwingConstants.CENTER);
		statusLabel.setAlignmentX(CENTER_ALIGNMENT);
		statusLabel.setFont(PropertyPanel.smallFont);
		pp.add(statusLabel);

		pp.add(PropertyPanel.STICKY_SPACE);
		pp.add(PropertyPanel.START_STOP);

		return pp;
	}

	/**
	 * Create the center panel holding the tag grid
	 *
	 * @return Component
	 */
	protected Component createCenterPanel() {
		// Must run before anything else uses multiTagPanel. The constructor calls it before the
		// property panel is created.
		multiTagPanel = new MultiTagPanel();
		multiTagPanel.isRadarPanel = true;
		return multiTagPanel;
	}

	/**
	 * ActionListener implementation
	 *
	 * @param e
	 */
	public void actionPerformed(ActionEvent e) {
		// Each action branch below is a separate if. startApplication also calls this method
		// directly, with the persist combo box as the source and GatewayUtils.mt as the command.
		Utilities.setMouseBusy(this);

		Object source = e.getSource();

	    // The Clear Mask and Clear Grid popup items set no action command, so Swing reports their
	    // label text. These comparisons therefore depend on those labels, whereas the Clear Grid
	    // button sets its command explicitly.
	    if ("Clear Mask".equals(e.getActionCommand())) {
	    	// When setG2Mask returns false, the mask is cleared by queueing the raw reader command
	    	// instead.
	    	if (!propertyPanel.setG2Mask(0, 0, 0, GatewayUtils.mt, false)) {
				queueReaderCommand("mask = All");
	    	}
		}

	    if ("MaskTag".equals(e.getActionCommand())) {
			maskSelectedTag();
		}

	    // Collection menu items carry two leading spaces for indentation, and trim removes them to
	    // recover the collection name.
	    if ("TagCollection".equals(e.getActionCommand())) {
	    	JMenuItem menuItem = (JMenuItem) source;
			String collectionName = menuItem.getText().trim();
			installTagCollection(collectionName);
		}

		if (source == sizeComboBox) {
			// The index is used directly as the grid side: 0 is dynamic and index 6 gives a 6 by 6
			// grid of 36 cells. Clearing both the table and the panel keeps them consistent after
			// a resize.
			int matrixSize = sizeComboBox.getSelectedIndex();
			multiTagPanel.setMatrixSize(matrixSize);
			tagTable.clearTagList();
			multiTagPanel.clearTagList();
		}

		if (source == persistComboBox) {
			// Maps the selected index to milliseconds. For example, index 4 gives 30000, index 6
			// gives 600000, and index 7 (the last entry) gives -1. Index 0 keeps the starting
			// value of 1000.
			int persistTime = 1000;
			if (persistComboBox.getSelectedIndex() == 1) {
				persistTime = 3000;
			}
			if (persistComboBox.getSelectedIndex() == 2) {
				persistTime = 5000;
			}
			if (persistComboBox.getSelectedIndex() == 3) {
				persistTime = 10000;
			}
			if (persistComboBox.getSelectedIndex() == 4) {
				persistTime = 30000;
			}
			if (persistComboBox.getSelectedIndex() == 5) {
				persistTime = 60000;
			}
			if (persistComboBox.getSelectedIndex() == 6) {
				persistTime = 600000;
			}
			if (persistComboBox.getSelectedIndex() == 7) {
				persistTime = -1;
			}
			tagTable.setPersistTime(persistTime);
		}

		if ("Clear Grid".equals(e.getActionCommand())) {
			tagTable.clearTagList();
			multiTagPanel.clearTagList();
		}

        // One menu command toggles between pausing and resuming, based on isPaused.
        if ("Pause Reader".equals(e.getActionCommand())) {
        	if (isPaused) {
        		resume();
        	}
			else {
				pause();
			}
		}

		Utilities.setMouseNormal(this);
	}

	/**
	 * Builds a Gen2 inclusion mask from the grid's selected tag. The mask starts at a fixed bit
	 * pointer, and its length comes from how the EPC is currently displayed.
	 */
	private void maskSelectedTag() {
		int epcDisplayMode = Preferences.get("EPC_DisplayMode", 1);

		Tag tag = multiTagPanel.getSelectedTag();
		// If no tag is selected or the tag has a null ID, tagID becomes GatewayUtils.mt, and that
		// takes the clear-mask branch below.
		String tagID = ((tag == null) ? GatewayUtils.mt : tag.getTagID());
		if (tagID == null) {
			tagID = GatewayUtils.mt;
		}

		// Outside display mode 2, the spc and nl strings are removed, so only the remaining
		// characters count toward bitLen.
		if (epcDisplayMode != 2) {
			tagID = tagID.replaceAll(GatewayUtils.spc, GatewayUtils.mt).replaceAll(GatewayUtils.nl, GatewayUtils.mt);
		}

		if (GatewayUtils.mt.equals(tagID)) {
			if (!propertyPanel.setG2Mask(0, 0, 0, GatewayUtils.mt, false)) {
				queueReaderCommand("mask = All");
			}
		}
		else {
			int ignoreEveryNthChar;
			int bitsPerChar;

			// Modes 0 and 1 show hex digits, so each character is 4 bits. Mode 2 counts each
			// character as one byte of 8 bits, and the ID is converted from its bytes to hex
			// below.
			switch (epcDisplayMode) {
				case 0:
					ignoreEveryNthChar = 3;
					bitsPerChar = 4;
					break;
				case 2:
					ignoreEveryNthChar = Short.MAX_VALUE;
					bitsPerChar = 8;
					break;
				default:
					ignoreEveryNthChar = 5;
					bitsPerChar = 4;
			}

			int startChar = 0;
			// Measured before the mode 2 hex conversion. For example, 24 hex characters in mode 1
			// give 96 bits, and 12 characters in mode 2 also give 96 bits, which become 24 hex
			// digits after conversion.
			int bitLen = tagID.length() * bitsPerChar;
			// The same fixed bit offset is passed to setG2Mask and to the fallback AcqMask
			// command.
			int bitPtr = 32;

			if (epcDisplayMode == 2) {
				tagID = Converters.toHexString(tagID.getBytes(), GatewayUtils.mt);
			}

			// Pads to an even digit count without changing bitLen. For example, "ABC" becomes
			// "ABC0" while bitLen stays 12 in mode 1.
			if (tagID.length() % 2 == 1) {
				tagID = new StringBuffer(String.valueOf(tagID)).append("0").toString(); //$NON-NLS-1$
			}

			// If setG2Mask returns false, the mask and the include action are queued as two reader
			// commands in that order, for example "set AcqMask = 96, 32, <reformatted ID>".
			if (!propertyPanel.setG2Mask(1, bitPtr, bitLen, Converters.reformatTagID(tagID), false)) {
				String cmd = new StringBuffer("set AcqMask = ").append(bitLen).append(", ").append(bitPtr).append(", ").append(Converters.reformatTagID(tagID)).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				queueReaderCommand(cmd);
				queueReaderCommand("set AcqG2MaskAction = Include"); //$NON-NLS-1$
			}
		}
	}

	public void startApplication() {
		// Guards against a second start. Only a successful start sets isInitialised, and
		// stopApplication clears it again.
		if (isInitialised) {
			return;
		}

		// remove old data
		tagTable.clearTagList();

		// menu items and menus need to be re-created since the tag collections may have changed
		popupMenu = null;

		try {
			// Installing the collection sets the table's persist time from PERSIST-TIME. The
			// synthetic persist combo box event that follows then replaces it, so the combo box
			// selection is the value that takes effect.
			this.installTagCollection(TagCollectionManager.getSelectedTagCollection());

			propertyPanel.selectStartStopButton(true);

			// clear the tag grid
			multiTagPanel.clearTagList();

			// set the initial persist time
			actionPerformed(new ActionEvent(persistComboBox, 0, GatewayUtils.mt));

			// Configure the Graphic Persistence...
			multiTagPanel.setDetailsEnabled(Preferences.get("TagGrid_Details", true));

			// Graphic persistence is enabled only when both the side-gauge and graphic-persist
			// preferences are true, and both default to true.
			boolean isSideGuageEnabled = Preferences.get("TagGrid_SideGauge", true);
			multiTagPanel.setGraphicPersistEnabled(isSideGuageEnabled && Preferences.get("TagGrid_GraphicPersist", true));

			multiTagPanel.setEPCDisplayMode(Preferences.get("EPC_DisplayMode", 1));

			setIcon(getBackgroundIcon());
			setOpaque(false); // so that the backgound image can come through

			// Initialize the connection
			if (initializeConnection()) {
				// RESUMING makes the first runApplication pass turn on the tag stream and automode
				// before reading begins.
				isInitialised = true;
				status = RESUMING;
			}
			else {
				// A failed connection returns to the reader menu without starting the worker.
				stopApplication();
				ApplicationManager.returnToReaderMenu();
				return;
			}

			// Start the thread
			setRunning(true);

			// The base class is started only after setRunning(true).
			super.startApplication();
		}
		catch (Exception e) {
			// Any exception during startup is printed and followed by stopApplication.
			e.printStackTrace();
			stopApplication();
		}
	}

	public void stopApplication() {
		// Returns at once unless a start succeeded, so repeated calls are harmless.
		if (!isInitialised) {
			return;
		}

		setOpaque(true); // so that the screen gets refreshed
		// Set early because runApplication matches no branch for STOPPED, so any further worker
		// pass does nothing.
		status = STOPPED;

		propertyPanel.selectStartStopButton(false);
		multiTagPanel.clearTagList();
		setIcon(null);

		setRunning(false);
		super.stopApplication();

		// Restore the reader's original settings if requested
		try {
			// Settings can only be replayed over an open connection, so a closed reader is
			// reopened first.
			if(!reader.isOpen() ) reader.open();

			if (Preferences.get("RestoreReaderSettings", false)) {
				// Settings are restored when the preference is on and either prompting is disabled
				// or the user answers yes. A failing command is skipped so that the remaining ones
				// are still sent.
				if (!Preferences.get("RestoreReaderSettingsPrompt", true) || (JOptionPane.showConfirmDialog(this, Messages.getString("PreferencesOptimize.PromptMessage"), Messages.getString("PreferencesOptimize.PromptTitle"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)) { //$NON-NLS-1$ //$NON-NLS-2$
					for (int i = 0;i < originalReaderSettings.size(); i += 1) {
						String restoringCommand = (String)originalReaderSettings.get(i);
						try {
							reader.doReaderCommand(restoringCommand);
						}
						catch (AlienReaderException are) {
						}
					}
				}
			}

		}
		catch (Exception e) {
			// Failures are only logged. The reader is still closed and the listener stopped
			// afterwards.
			System.out.println(new StringBuffer("Unable to properly stop the reader before the TagRadar stops. ").append(e.getMessage()).toString()); //$NON-NLS-1$
		}
		reader.close();

		if (messageListener != null) {
			messageListener.stopService();
		}

		setStatusText(GatewayUtils.mt);
		// Cleared last, which allows startApplication to run again.
		isInitialised = false;
	}

	/**
	 * Thread implementation
	 */
	public void runApplication() {
		// The ifs run in sequence and are not chained with else, so a transition and the work of
		// the new state happen in the same call. For example, a RESUMING call turns the stream on,
		// turns automode on, sets RUNNING and then runs runMain.
		try {
			// Starting or resuming: turn the tag stream and automode on.
			if (status == RESUMING) {
				// Resuming turns the tag stream on before automode, and pausing undoes this in the
				// reverse order.
				setStatusMode(STATUS_CONFIGURING);
				setStatusText(Messages.getString("TagGridarApplication.Status.StartingTagStreamMode")); //$NON-NLS-1$
				reader.setTagStreamMode(1);

				setStatusMode(STATUS_CONFIGURING);
				setStatusText(Messages.getString("TagGridarApplication.Status.StartingAutomode")); //$NON-NLS-1$
				reader.setAutoMode(1);

				setStatusMode(STATUS_IDLE);
				status = RUNNING;
			}

			// This is called every time while we're running..
			if (status == RUNNING) {
				runMain();
			}

			// Pausing: turn the automode and tag stream off.
			if (status == PAUSING) {
				setStatusMode(STATUS_CONFIGURING);
				setStatusText(Messages.getString("TagGridarApplication.Status.StoppingAutomode")); //$NON-NLS-1$
				reader.setAutoMode(0);

				setStatusMode(STATUS_CONFIGURING);
				setStatusText(Messages.getString("TagGridarApplication.Status.StoppingTagStreamMode")); //$NON-NLS-1$
				reader.setTagStreamMode(0);

				setStatusMode(STATUS_IDLE);
				status = PAUSED;
			}

			// This is called every time while we're paused..
			if (status == PAUSED) {
				runPause();
			}
		}
		catch (Exception e) {
			// Errors are handled only while still running. Once the worker has been stopped, an
			// exception from a pass in progress is ignored.
			Utilities.setMouseBusy(this);
			if (isRunning()) {
				reader.close();
				stopApplication();
				Utilities.setMouseNormal(this);
				GUIAlertBox.displayError(this, new StringBuffer(String.valueOf(Messages.getString("TagGridarApplication.Alert.CommunicateWithReader1"))).append(Messages.getString("TagGridarApplication.Alert.CommunicateWithReader2")).append("runApplication(), status=").append(status).toString(), e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				ApplicationManager.returnToReaderMenu();
			}
		}
	}

	public void runMain() throws Exception {
		// issue any reader commands queued while running
		synchronized(queuedCommands) {
		    if (queuedCommands.size() > 0) {
				// Automode is off while queued commands are sent and is turned back on after the
				// whole batch.
				setStatusMode(STATUS_CONFIGURING);
				try {
					setStatusText("set AutoMode = OFF"); //$NON-NLS-1$
					reader.setAutoMode(0);
					for (Iterator iter = queuedCommands.iterator(); iter.hasNext(); ) {
						Object command = iter.next();
						if (command instanceof String) {
							String commandStr = (String) command;
							setStatusText(commandStr);
							try {
								reader.doReaderCommand(commandStr);
								if (isDebugCommandQueue) {
									System.out.println(new StringBuffer("command = ").append(commandStr).toString()); //$NON-NLS-1$
								}
							}
							catch (AlienReaderException are) {
								// A failing command that mentions AcqG2Mask marks the property
								// panel's mask invalid and shows the reader's message. Other
								// failures are printed, and the loop continues either way.
								if ((commandStr.indexOf("AcqG2Mask") >= 0)) {  //$NON-NLS-1$
									propertyPanel.setG2MaskValid(false, are.getMessage());
								}
								else {
									System.out.println(new StringBuffer("Error sending command \"").append(command).append(GatewayUtils.nl).append(are.getMessage()).toString()); //$NON-NLS-1$
								}
							}
						}
						else if (command instanceof JTextComponent) {
							// Shows the reader's reply to the most recent command sent, then
							// selects it.
							JTextComponent commandTextField = (JTextComponent)command;
							if (isDebugCommandQueue) {
								System.out.println(new StringBuffer("forwarding response to = ").append(commandTextField).toString()); //$NON-NLS-1$
							}
							commandTextField.setText(reader.getReaderReply());
							commandTextField.selectAll();
						}
						// Each entry is removed only after it has been handled. An exception
						// outside the inner catch stops the loop and leaves the later entries
						// queued for the next call.
						iter.remove(); // remove the command from queue
					}
					setStatusText("set AutoMode = ON"); //$NON-NLS-1$
					reader.setAutoMode(1);
				}
				catch (Exception ex) {
					System.out.println(new StringBuffer("TagRadar.runMain(): ").append(ex).toString()); //$NON-NLS-1$
				}
				setStatusMode(STATUS_IDLE);
		    }
		}

		// Checked again because pause() on another thread may have changed status while the
		// commands were being sent.
		if (status == RUNNING) {
			// Runs on every pass, not only when messages arrive, so old tags are checked even when
			// no reads come in.
			tagTable.removeOldTags();
			pokeReader();

			if (tagTotalLabel != null) {
				tagTotalLabel.setText(new StringBuffer(String.valueOf(Messages.getString("TagGridarApplication.NumTags"))).append(tagTable.size()).toString()); //$NON-NLS-1$
			}

			// invalidate and repaint multiTagPanel
			multiTagPanel.invalidate();
			multiTagPanel.repaint();
		}
	}

	/**
	 * While paused, this only repaints the grid and keeps a network connection alive. No tags are
	 * read.
	 */
	public void runPause() throws Exception {
		// invalidate and repaint multiTagPanel
		multiTagPanel.invalidate();
		multiTagPanel.repaint();

		pokeReader();
	}

	/**
	 * Send keepAlive (empty command) to a network reader periodically
	 * @throws AlienReaderException
	 */
	private void pokeReader() throws AlienReaderException {
		// Applies only to open readers whose address starts with "Network". The interval test is
		// strict: with the last poke at 0, nothing is sent at 10000 and a poke is sent at 10001. A
		// failed poke still updates the time, so it is not retried until the next interval.
		if (isKeepAlive && reader.getAddress().startsWith("Network") && reader.isOpen()) { //$NON-NLS-1$
			long now = System.currentTimeMillis();
			if ((now - lastKeepAliveTime) > 10000) { // every 10 seconds
				try {
					reader.doReaderCommand(GatewayUtils.mt);
				}
				catch (AlienReaderException are) {
				}
				lastKeepAliveTime = now;
			}
		}
	}

	public boolean initializeConnection() {
		setStatusMode(STATUS_CONFIGURING);
		setStatusText(Messages.getString("TagGridarApplication.Status.Initializing")); //$NON-NLS-1$

		try {
			// If this fails, it returns false. The error box appears only when the worker is
			// already running.
			reader = ReaderManager.getOpenReader();
		}
		catch (Exception e) {
			if (!isRunning()) {
				setStatusMode(STATUS_IDLE);
				return false;
			}

			GUIAlertBox.displayError(this, Messages.getString("TagGridarApplication.Alert.InitializeConnection"), e); //$NON-NLS-1$
			setStatusMode(STATUS_IDLE);
			return false;
		}

		// Captures settings only when RestoreReaderSettings is on. Each query has its own try, so
		// one failure does not skip the others.
		if (Preferences.get("RestoreReaderSettings", false)) {
			String[] taglistStrs;
			try {
				// The reply is split on CRLF and entries from index 3 on are kept. For example, a
				// 7-line reply saves 4 entries, and a reply of 3 lines or fewer saves none.
				taglistStrs = reader.doReaderCommand("i Acquire").split("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
				
				if (taglistStrs.length > 3) {
					for (int i = 3; i < taglistStrs.length; i += 1) {
						originalReaderSettings.add(taglistStrs[i]);
					}
				}
			}
			catch (AlienReaderException are) {
			}
			try {
				taglistStrs = reader.doReaderCommand("i Taglist").split("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
				if (taglistStrs.length > 3) {
					for (int i = 3; i < taglistStrs.length; i += 1) {
						originalReaderSettings.add(taglistStrs[i]);
					}
				}
			}
			catch (AlienReaderException are) {
			}
			try {
				taglistStrs = reader.doReaderCommand("i Automode").split("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
				if (taglistStrs.length > 3) {
					for (int i = 3; i < taglistStrs.length; i += 1) {
						originalReaderSettings.add(taglistStrs[i]);
					}
				}
			}
			catch (AlienReaderException are) {
			}
			try {
				// Unlike the info queries above, get replies are stored whole, as a single entry
				// each.
				originalReaderSettings.add(reader.doReaderCommand("get NotifyMode")); //$NON-NLS-1$
			}
			catch (AlienReaderException are) {
			}
			
			try {
				originalReaderSettings.add(reader.doReaderCommand("get RFModulation")); //$NON-NLS-1$
			}
			catch (AlienReaderException are) {
			}
			
			try {
				originalReaderSettings.add(reader.doReaderCommand("get RFAttenuation")); //$NON-NLS-1$
			}
			catch (AlienReaderException are) {
			}
			
			try {
				originalReaderSettings.add(reader.doReaderCommand("get AntennaSequence"));
			}
			catch (AlienReaderException are) {
			}
		}		

		// One try covers every setting, so the first call that fails skips all the ones after it,
		// and the failure is ignored.
		try {
			reader.autoModeReset();
			reader.setNotifyMode(0);
			reader.setTagListMillis(1);
			reader.setPersistTime(-1);
			reader.clearTagList();
			reader.setAcquireMode("Inventory"); //$NON-NLS-1$
			reader.setTagType(16);
			reader.setAcquireG2Cycles(1);
			reader.setAcquireG2Count(3);
			reader.setAcquireG2Q(3);
			reader.setAcquireG2Selects(1);
			reader.setAcquireG2Session(1);
			reader.setRFModulation("DRM");
			reader.setTagListFormat("Custom"); //$NON-NLS-1$
			reader.setTagListCustomFormat(TAGLIST_FORMAT);
			// The reader's format string is also passed to TagUtil.
			TagUtil.setCustomFormatString(TAGLIST_FORMAT);
		}
		catch (AlienReaderException are) {
		}

		propertyPanel.configurePanelForReader(reader);

		// Starts as GatewayUtils.mt so that the finally block skips restoring when a failure
		// happens before the backup is taken.
		String previousNotifyAddress = GatewayUtils.mt;
		try {
			// Queried before any listener is created, so a reader error here reaches the catch
			// blocks below before a service has been started.
			reader.getTagStreamMode();

			int listenerPort = Preferences.get("Acquire_ListenerPort", 4000);
			messageListener = new MessageListenerService(listenerPort);

			// localIP is used internally to be sent to the reader
			String localAddress = Preferences.get("Acquire_ListenerIP", PreferencesAcquire.DEFAULT_LISTENER_IP);
			if (GatewayUtils.mt.equals(localAddress)) { // if blank, use the local IP
				localAddress = GatewayUtils.getLocalIPAddress();
			}

			// Now we can start the listening service
			try {
				// A bad listener IP is swallowed here, so it does not stop the listener from
				// starting.
				messageListener.setListenerInterface(InetAddress.getByName(localAddress));
			}
			catch (UnknownHostException uhe) {
			}

			messageListener.setMessageListener(this);
			messageListener.setDebug(false);
			messageListener.setMessageListener(this);
			messageListener.setIsCustomTagList(true);
			// A start failure with IOException ends in the IOException catch below, which shows an
			// alert and returns false.
			messageListener.startService();

			setStatusText(Messages.getString("TagGridarApplication.Status.TestingTagStream")); //$NON-NLS-1$

			// Backup then temporarily have the reader send an initial test datagram using the new settings
			previousNotifyAddress = reader.getNotifyAddress();
			reader.setNotifyAddress(localAddress, listenerPort);
			try {
				// This test datagram is sent to the temporary notify address. A command error
				// stops the listener and returns false, and the finally block still restores the
				// old address.
				reader.notifyNow();
			}
			catch (AlienReaderCommandErrorException arcee) {
				if (messageListener != null) {
					messageListener.stopService();
				}

				 GUIAlertBox.displayError(this, Messages.getString("TagGridarApplication.Alert.TurnOnTagStream.CannotCommunicate"), arcee); //$NON-NLS-1$
				return false;
			}

			// The reader is communicating, so start the TagStream
			try {
				// A failure while configuring the stream is only logged and the listener stopped.
				// The method goes on and still returns true.
				reader.setStreamHeader(0); // disabled
				reader.setTagStreamFormat("Custom"); //$NON-NLS-1$
				reader.setTagStreamCustomFormat(TAGLIST_FORMAT);
				reader.setTagStreamAddress(localAddress, listenerPort);
				reader.setTagStreamMode(1);
			}
			catch (Exception e) {
				System.out.println(new StringBuffer("Error configuring TagStream or starting listener. ").append(e.getMessage()).toString()); //$NON-NLS-1$

				if (messageListener != null) {
					messageListener.stopService();
				}
			}
		}
		catch (UnknownHostException uhe) {
			System.out.println(new StringBuffer("Error fetching localIP. ").append(uhe.getMessage()).toString()); //$NON-NLS-1$

			if (messageListener != null) {
				messageListener.stopService();
			}

	        GUIAlertBox.displayError(this, Messages.getString("TagGridarApplication.Alert.FetchLocalIP"), uhe); //$NON-NLS-1$
			return false;
		}
		catch (IOException ioe) {
			System.out.println(new StringBuffer("TagStream listener failed to start. ").append(ioe.getMessage()).toString()); //$NON-NLS-1$

			if (messageListener != null) {
				messageListener.stopService();
			}

	        GUIAlertBox.displayError(this, Messages.getString("TagGridarApplication.Alert.StartTagStreamListener"), ioe); //$NON-NLS-1$
			return false;
		}
		catch (AlienReaderCommandErrorException arcee) {
			if (messageListener != null) {
				messageListener.stopService();
			}

	        GUIAlertBox.displayError(this, Messages.getString("TagGridarApplication.Alert.TurnOnTagStream.ReaderNoSupport"), arcee); //$NON-NLS-1$
			return false;
		}
		catch (AlienReaderException are) {
			System.out.println(new StringBuffer("AlienReaderException configuring TagStream: ").append(are).toString()); //$NON-NLS-1$

			if (messageListener != null) {
				messageListener.stopService();
			}

	        GUIAlertBox.displayError(this, Messages.getString("TagGridarApplication.Alert.TurnOnTagStream.ReaderMightNotSupport"), are); //$NON-NLS-1$
			return false;
		}
		finally {
			// Return to the previous notify settings
			if (!previousNotifyAddress.equals(GatewayUtils.mt)) {
				try {
					reader.setNotifyAddress(previousNotifyAddress);
				}
				catch (AlienReaderException are) {
				}
			}
		}

		// Reached only after the reader has answered the notify test.
		setStatusMode(STATUS_IDLE);
		return true;
	}

	private void setStatusMode(int statusMode) {
		// statusLabel exists only after createPropertyPanel has run, so calls made before that do
		// nothing.
		if (statusLabel == null) {
			return;
		}

		switch (statusMode) {
			case STATUS_IDLE:
				setStatusText(GatewayUtils.spc);
				statusLabel.setForeground(null);
				break;
			case STATUS_READING:
				setStatusText(Messages.getString("TagGridarApplication.Status.ReadingTags")); //$NON-NLS-1$
				statusLabel.setForeground(Color.green);
				break;
			case STATUS_CONFIGURING:
				// Configuring only turns the label blue, and callers set the text right after.
				// Streaming puts DOTS[streamTickCount] on both sides of the text, so with tick 2
				// it shows ".." + text + "..".
				statusLabel.setForeground(Color.blue);
				break;
			case STATUS_LOOKING:
				setStatusText(Messages.getString("TagGridarApplication.Status.ScanningForTags")); //$NON-NLS-1$
				statusLabel.setForeground(Color.green);
				break;
			case STATUS_PAUSED:
				setStatusText(Messages.getString("TagGridarApplication.Status.Paused")); //$NON-NLS-1$
				statusLabel.setForeground(Color.red);
				break;
			case STATUS_STREAMING:
				setStatusText(new StringBuffer(String.valueOf(DOTS[streamTickCount])).append(Messages.getString("TagGridarApplication.Status.StreamingTags")).append(DOTS[streamTickCount]).toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				statusLabel.setForeground(Color.green);
				break;
		}
	}

	private void setStatusText(String statusString) {
		if (statusLabel != null) {
			statusLabel.setText(statusString);
		}
	}

	public void readerReadSomeTags() {
	}

	public void readerReadNoTags() {
		// Used when a message carries no tag list. The label then shows the scanning text in
		// green.
		setStatusMode(STATUS_LOOKING);
	}

	/**
	 * TagTable callbacks are forwarded unchanged to the grid, which keeps the grid's contents
	 * matching the table.
	 */
	public void tagAdded(Tag tag) {
		multiTagPanel.tagAdded(tag);
	}

	public void tagRenewed(Tag tag) {
		multiTagPanel.tagRenewed(tag);
	}

	public void tagRemoved(Tag tag) {
		multiTagPanel.tagRemoved(tag);
	}

	/**
	 * MouseListener and MouseMotionListener implementation
	 * @param e
	 */
	public void mouseDragged(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
		// Converts the event point from this panel's coordinates to the grid's coordinates by
		// subtracting the grid's position.
		int x = e.getX() - multiTagPanel.getX();
		int y = e.getY() - multiTagPanel.getY();
		multiTagPanel.mouseMoved(x, y);
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * The popup is checked on clicked, pressed and released, because Swing reports the popup
	 * trigger on different events on different platforms.
	 */
	public void mouseClicked(MouseEvent e) {
		showPopup(e);
	}

	public void mousePressed(MouseEvent e) {
		// Besides checking for the popup, this forwards the translated press point to the grid.
		showPopup(e);
		int x = e.getX() - multiTagPanel.getX();
		int y = e.getY() - multiTagPanel.getY();
		multiTagPanel.mousePressed(x, y);
	}

	public void mouseReleased(MouseEvent e) {
		showPopup(e);
	}

	/**
	 * PopupMenu implementation
	 *
	 * @param e
	 */
	public void showPopup(MouseEvent e) {
		if (!e.isPopupTrigger()) {
			return;
		}

		// The menu is built once and then reused. startApplication sets it to null so that the
		// next popup rebuilds the tag collection list.
		if (popupMenu == null) {
			popupMenu = new JPopupMenu(Messages.getString("TagGridarApplication.Popup.Options")); //$NON-NLS-1$

			// "Clear Grid" menu item
			JMenuItem clearGridItem = new JMenuItem(Messages.getString("TagGridarApplication.PopupItem.ClearGrid")); //$NON-NLS-1$
			clearGridItem.addActionListener(this);
			popupMenu.add(clearGridItem);
			popupMenu.addSeparator();

			maskSelectedTagItem = new JMenuItem(Messages.getString("TagGridarApplication.PopupItem.MaskSelectedTag")); //$NON-NLS-1$
			maskSelectedTagItem.addActionListener(this);
			maskSelectedTagItem.setEnabled(true);
			maskSelectedTagItem.setActionCommand("MaskTag"); //$NON-NLS-1$
			popupMenu.add(maskSelectedTagItem);

			// "Clear Mask" menu item
			JMenuItem clearMaskItem = new JMenuItem(Messages.getString("TagGridarApplication.PopupItem.ClearMask")); //$NON-NLS-1$
			clearMaskItem.addActionListener(this);
			popupMenu.add(clearMaskItem);

			popupMenu.addSeparator();
			// Pause menu item
			pauseGridItem = new JMenuItem(Messages.getString("TagGridarApplication.PopupItem.Pause")); //$NON-NLS-1$
			pauseGridItem.setActionCommand("Pause Reader"); //$NON-NLS-1$
			pauseGridItem.addActionListener(this);
			popupMenu.add(pauseGridItem);

			popupMenu.addSeparator();

			// This item is a header with no listener attached.
			JMenuItem menuItem = new JMenuItem(Messages.getString("TagGridarApplication.PopupItem.TagCollections")); //$NON-NLS-1$
			popupMenu.add(menuItem);

			// Default tag collection item
			menuItem = new JMenuItem(Messages.getString("TagGridarApplication.PopupItem.TagCollectionDefault")); //$NON-NLS-1$
			menuItem.setActionCommand("TagCollection"); //$NON-NLS-1$
			menuItem.addActionListener(this);
			popupMenu.add(menuItem);

			for (int i = 0; i < TagCollectionManager.getTagCollectionCount(); i++) {
				TagCollection tagCollection = TagCollectionManager.getTagCollection(i);

				menuItem = new JMenuItem(new StringBuffer("  ").append(tagCollection.toString()).toString()); //$NON-NLS-1$
				menuItem.setActionCommand("TagCollection"); //$NON-NLS-1$
				menuItem.addActionListener(this);
				popupMenu.add(menuItem);
			}

			// With no collections available, a disabled placeholder item is added instead.
			if (TagCollectionManager.getTagCollectionCount() <= 0) {
				menuItem = new JMenuItem(Messages.getString("TagGridarApplication.PopupItem.TagCollection.NoCollections")); //$NON-NLS-1$
				menuItem.setEnabled(false);
				popupMenu.add(menuItem);
			}
		}

		// Refreshed on every showing: the pause item follows isPaused, and mask-selected-tag is
		// enabled only when the mask is enabled and a tag is selected.
		pauseGridItem.setText(isPaused ? Messages.getString("TagGridarApplication.PopupItem.Resume") : Messages.getString("TagGridarApplication.PopupItem.Pause")); //$NON-NLS-1$ //$NON-NLS-2$
		maskSelectedTagItem.setEnabled(propertyPanel.isG2MaskEnabled() && (multiTagPanel.getSelectedTag() != null));

		popupMenu.show(this, e.getX(), e.getY());
	}

	/**
	 * While paused, the command is sent at once on the caller's thread, because the worker is not
	 * draining the queue. Otherwise it is queued for runMain.
	 */
	public synchronized void queueReaderCommand(Object command) {
		if (isPaused) {
			setStatusMode(STATUS_CONFIGURING);
			if (command instanceof String) {
				String commandStr = (String)command;
				setStatusText(commandStr);
				if (isDebugCommandQueue) {
					System.out.println(new StringBuffer("command = ").append(commandStr).toString()); //$NON-NLS-1$
				}
				try {
					reader.doReaderCommand(commandStr);
				}
				catch (Exception e) {
					if ((commandStr.indexOf("AcqG2Mask") >= 0)) { //$NON-NLS-1$
						propertyPanel.setG2MaskValid(false, e.getMessage());
					}
					else {
						System.out.println(new StringBuffer("Error sending command \"").append(command).append(GatewayUtils.nl).append(e.getMessage()).toString()); //$NON-NLS-1$
					}
				}
			}
			else {
				// Anything other than a String is treated as a JTextField and receives the
				// reader's latest reply.
				JTextField commandTextField = (JTextField)command;
				if (isDebugCommandQueue) {
					System.out.println(new StringBuffer("forwarding response to = ").append(commandTextField).toString()); //$NON-NLS-1$
				}
				commandTextField.setText(reader.getReaderReply());
				commandTextField.selectAll();
			}
			setStatusMode(STATUS_IDLE);
		}
		else {
			queuedCommands.add(command);
		}
	}

	public void pause() {
		propertyPanel.selectStartStopButton(false);
		setStatusMode(STATUS_PAUSED);
		// Set before waiting, so commands issued from this point on bypass the queue.
		isPaused = true;

		// When the worker is running, this waits in 100 ms steps until runApplication reaches
		// PAUSED or the thread stops. When it is not running, status goes straight to PAUSED.
		if (status == RUNNING && isRunning()) {
			status = PAUSING;
			do {
				try {
					Thread.sleep(100);
				}
				catch (Exception e) {
				}
			}
			while ((status != PAUSED) && isRunning());
		}
		else {
			status = PAUSED;
		}

		// restart the keep-alive interval
		lastKeepAliveTime = System.currentTimeMillis();
	}

	/**
	 * The next runApplication pass sees RESUMING and turns the stream and automode back on.
	 */
	public void resume() {
		propertyPanel.selectStartStopButton(true);
		isPaused = false;

		status = RESUMING;
	}

	/**
	 * Selects, stores and installs the tag collection with the given name
	 *
	 * @param collectionName
	 */
	public void installTagCollection(String collectionName) {
		Utilities.setMouseBusy(this);

		// The name is selected, stored and written to preferences before any lookup. A name that
		// matches no collection, such as the default item's label, is stored but installs nothing.
		TagCollectionManager.setSelectedTagCollectionName(collectionName);
		Preferences.set(SELECTED_TAG_COLLECTION, collectionName);
		Preferences.write();

		for (int i = 0; i < TagCollectionManager.getTagCollectionCount(); i++) {
			TagCollection tagCollection = TagCollectionManager.getTagCollection(i);
			if (tagCollection.toString().equals(collectionName)) {
				// Resources are loaded before the matched collection is installed.
				TagCollectionManager.loadResources(this);
				installTagCollection(tagCollection);
				break;
			}
		}

		Utilities.setMouseNormal(this);
	}

	/**
	 * Installs the corporate label, background and persist time of a tag collection
	 *
	 * @param tagCollection
	 */
	public void installTagCollection(TagCollection tagCollection) {
		// install corporate label
		try {
			// Shows the CORPORATE-IMAGE when it loads, otherwise the collection name as text. If
			// an exception occurs, only the icon is cleared.
			String name = tagCollection.toString();
			String imageName = (String) tagCollection.get("CORPORATE-IMAGE");
			Image image = TagCollectionManager.getImage(this, imageName, false);
			if (image == null) {
				getCorporateLabel().setIcon(null);
				getCorporateLabel().setText(name);
			}
			else {
				getCorporateLabel().setIcon(new ImageIcon(image));
				getCorporateLabel().setText(GatewayUtils.mt);
			}
		}
		catch (Exception e) {
			getCorporateLabel().setIcon(null);
		}

		if (getCorporateLabel() != null) {
			Utilities.layoutTree(getCorporateLabel());
		}

		// install background
		try {
			// A missing image sets backgroundIcon to null. startApplication uses this field for
			// the panel's icon.
			String imageName = (String) tagCollection.get("BACKGROUND-IMAGE");
			Image backgroundImage = TagCollectionManager.getImage(this, imageName, false);
			if (backgroundImage != null) {
				backgroundIcon = new ImageIcon(backgroundImage);
			}
			else {
				backgroundIcon = null;
			}
			repaint();
		}
		catch (Exception e) {
		}

		// install persist time
		try {
			// For example, "3000" gives 3000 ms for the table and the field. A missing or
			// non-numeric value sets the table to 5000 and leaves the field unchanged.
			String persistString = (String) tagCollection.get("PERSIST-TIME");
			persistTime = new Integer(persistString).intValue();
			tagTable.setPersistTime(persistTime);
		}
		catch (Exception e) {
			tagTable.setPersistTime(5000);
		}

		// Clears the grid's images after the collection's label, background and persist time have
		// been set.
		multiTagPanel.clearImages();
	}

	public JLabel getCorporateLabel() {
		// Created on first use, so callers always get a label, and setCorporateLabel can replace
		// it.
		if (corporateLabel == null) {
			corporateLabel = new JLabel();
			corporateLabel.setVerticalAlignment(SwingConstants.CENTER);
			corporateLabel.setFont(new Font(GatewayUtils.sserif, Font.BOLD | Font.ITALIC, 36));
			corporateLabel.setForeground(new Color(120, 180, 180));
			corporateLabel.setOpaque(false);
		}
		return corporateLabel;
	}
	public void setCorporateLabel(JLabel corporateLabel) {this.corporateLabel = corporateLabel;}

	public TagTable getTagTable() {
		return tagTable;
	}

	public int getPersistTime() {
		return persistTime;
	}

	public void setPersistTime(int persistTime) {
		this.persistTime = persistTime;
	}

	public ImageIcon getBackgroundIcon() {
		return backgroundIcon;
	}
	public void setBackgroundIcon(ImageIcon backgroundIcon) {this.backgroundIcon = backgroundIcon;}

	public String getBackgroundSoundName() {
		return backgroundSoundName;
	}

	public void setBackgroundSoundName(String backgroundSoundName) {
		this.backgroundSoundName = backgroundSoundName;
	}

	/**
	 * MessageListener implementation
	 *
	 * @param message
	 */
	public void messageReceived(Message message) {
		// Messages are used only while RUNNING and not ErrorMessage, so streamed data that arrives
		// while resuming, pausing or paused is dropped.
		if (status == RUNNING && !(message instanceof ErrorMessage)) {
			setStatusMode(STATUS_STREAMING);

			Tag[] tagList = message.getTagList();
			// Old tags are removed before the new batch is added.
			tagTable.removeOldTags();
			if (tagList != null) {
				readerReadSomeTags();
				for (int i = 0; i < tagList.length; i++) {
					tagTable.addTag(tagList[i]);
				}

				// Advances only for messages that carry a tag list.
				streamTickCount = (streamTickCount + 1) % DOTS.length;
			}
			else {
				readerReadNoTags();
			}
		}
	}
}
