package com.pribezo.enterpriseGateway.inventory;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.swing.Utilities;
import com.pribezo.core.util.Preferences;
import com.pribezo.core.util.SoundPlayer;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.ApplicationManager;
import com.pribezo.enterpriseGateway.application.ApplicationPanel;
import com.pribezo.enterpriseGateway.application.PropertyListener;
import com.pribezo.enterpriseGateway.application.PropertyPanel;
import com.pribezo.enterpriseGateway.application.ReaderManager;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseGateway.common.JScrollPopupMenu;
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
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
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
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

/**
 * Inventory screen that shows tags in a grid or a table. Tags come from polling the reader's tag
 * list or from TagStream messages sent to a local listener.
 */
public class HALInventoryApplication extends ApplicationPanel implements ActionListener, MouseListener, MouseMotionListener, PropertyListener, TagTableListener, MessageListener {

	// Constants
	public final static String SELECTED_TAG_COLLECTION = "SelectedTagCollection";

	public final static String PREF_MATRIX_SIZE = "TagGrid_Matrix_Size";

	/**
	 * runApplication drives these states. RESUMING turns the reader modes on and becomes RUNNING;
	 * PAUSING turns them off and becomes PAUSED. pause() and resume() only set the request states.
	 */
	protected static final int STOPPED = 0;

	protected static final int RUNNING = 1;

	protected static final int PAUSING = 2;

	protected static final int PAUSED = 3;

	protected static final int RESUMING = 4;

	// data and GUI elements
	protected AlienClass1Reader reader;

	private boolean isKeepAlive = true;

	private long lastKeepAliveTime;

	private JScrollPopupMenu popupMenu;

	protected TagTable tagTable;

	public int status;

	private int persistTime;

	private boolean isInitialised;

	private boolean isAutoMode;

	private boolean isTagStreaming;

	private boolean isConfigurableReader = true;

	private int streamTickCount;

	/**
	 * streamTickCount indexes this array and always stays below its length of 10.
	 */
	private String[] DOTS = new String[] { "", ".", "..", "...", "....", ".....", "....", "...", "..", "." };

	private MessageListenerService messageListener;

	protected JLabel corporateLabel;

	protected ImageIcon backgroundIcon;

	/**
	 * Reader command lines captured by initializeConnection when RestoreReaderSettings is on, and
	 * sent back in stopApplication.
	 */
	private ArrayList originalReaderSettings = new ArrayList();

	// constants
	private final static int DEFAULT_PERSIST_TIME = 3 * 1000;

	protected static final int MAX_GRID_SIZE = 23;

	private static final int STATUS_IDLE = 0;

	private static final int STATUS_READING = 1;

	private static final int STATUS_CONFIGURING = 2;

	private static final int STATUS_LOOKING = 3;

	private static final int STATUS_PAUSED = 4;

	private static final int STATUS_STREAMING = 5;

	// data structures
	PropertyPanel propertyPanel;

	/**
	 * Filled by queueReaderCommand and drained by runMain. Entries are command Strings, or text
	 * components that receive the reader's reply.
	 */
	private List queuedCommands = Collections.synchronizedList(new ArrayList());

	protected JComboBox sizeComboBox;

	protected JComboBox persistComboBox;

	protected String newAntennaSequence;

	private File lastLogFile = null;

	// GUI elements
	private JPanel centerPanel;

	protected MultiTagInterface multiTagPanel;

	protected MultiTagInterface multiTagGrid;

	protected MultiTagInterface multiTagTable;

	private static final String TAG_GRID_INTERFACE = "TagGrid";

	private static final String TAG_TABLE_INTERFACE = "TagTable";

	// Custom tag formats
	private final String defaultFormatStr = "EPC:%i, Disc:%d %t, Last:%D %T, Count:%r, Ant:%a, Proto:%p, RSSI:${RSSI}";

	private final String dynAuthFormatStr = "EPC:%i, Disc:%d %t, Last:%D %T, Count:%r, Ant:%a, Auth:${AUTH}, RSSI:${RSSI}";

	private final String defaultHHFormatStr = "%k,RSSI=${RSSI}, %a, %D %T, %p";

	// GUI elements
	protected JLabel tagTotalLabel;

	private JButton clearGridButton;

	protected JLabel statusLabel;

	private JMenuItem toggleTagStreamItem;

	private JMenuItem maskSelectedTagItem;

	private JMenuItem clearMaskItem;

	private JMenuItem pauseGridItem;

	private boolean isPaused = false;

	private boolean isDebugCommandQueue = false;

	// constructor
	public HALInventoryApplication() {
		// set type
		setName(Messages.getString("HALInventoryApplication.Title"));
		setTooltip(Messages.getString("HALInventoryApplication.ToolTip"));
		setSleepTime(100);
		setReaderLevel(6);

		addMouseListener(this);

		// create instance of custom taglist
		tagTable = new TagTable(true);
		tagTable.setTagTableListener(this);

		// set status
		status = STOPPED;
		isAutoMode = true;

		// set display layout
		setVerticalAlignment(JLabel.CENTER);
		setHorizontalAlignment(JLabel.CENTER);

		// init layout
		setLayout(new BorderLayout(0, 0));

		// and the center panel
		add(createCenterPanel(), BorderLayout.CENTER);

		// create and add the property panel
		propertyPanel = createPropertyPanel();
		add(propertyPanel, BorderLayout.WEST);
		add(getCorporateLabel(), BorderLayout.SOUTH);

		// keep tags displayed for 3 seconds
		persistTime = DEFAULT_PERSIST_TIME;

		// set event listeners
		addMouseMotionListener(this);

		// bind keys
		Action toggleProperties = new AbstractAction("toggleProperties") {
			public void actionPerformed(ActionEvent e) {
				boolean isVisible = propertyPanel.isVisible();
				propertyPanel.setVisible(!isVisible);
			}
		};
		setFocusable(true);
		// The action key must be the same string in the input map and the action map, or F1 does
		// nothing.
		getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "toggleProperies");
		getActionMap().put("toggleProperies", toggleProperties);
	}

	protected PropertyPanel createPropertyPanel() {
		// fill it with values
		PropertyPanel pp = new PropertyPanel(this);

		pp.add(PropertyPanel.APP_TITLE);
		pp.setAppTitle(Messages.getString("HALInventoryApplication.PageTitle"));

		// add the drop-down menus
		String[] entries = new String[MAX_GRID_SIZE + 2];
		entries[0] = Messages.getString("HALInventoryApplication.GridSize.Dynamic");
		for (int i = 1; i <= MAX_GRID_SIZE; i++) {
			// item count of the grid, pluralized for more than one item
			String entry = (i * i) + Messages.getString("HALInventoryApplication.GridSize.Item");
			if (i > 1) {
				entry += Messages.getString("HALInventoryApplication.GridSize.ItemPluralizer");
			}
			entries[i] = entry;
		}
		entries[MAX_GRID_SIZE + 1] = Messages.getString("HALInventoryApplication.GridSize.Tabular");

		sizeComboBox = new JComboBox(entries);
		sizeComboBox.addActionListener(this);
		sizeComboBox.setToolTipText(Messages.getString("HALInventoryApplication.GridSize.ToolTip"));
		sizeComboBox.setMaximumRowCount(entries.length);
		sizeComboBox.setFont(PropertyPanel.smallFont);
		Dimension dim = sizeComboBox.getPreferredSize();
		// A preferred width of 1 keeps the longest entry from widening the property panel. Both
		// combos share this size.
		dim.width = 1;
		sizeComboBox.setPreferredSize(dim);

		String[] times = new String[] { Messages.getString("HALInventoryApplication.Persist1"), Messages.getString("HALInventoryApplication.Persist3"),
				Messages.getString("HALInventoryApplication.Persist5"), Messages.getString("HALInventoryApplication.Persist10"), Messages.getString("HALInventoryApplication.Persist30"),
				Messages.getString("HALInventoryApplication.Persist60"), Messages.getString("HALInventoryApplication.Persist600"), Messages.getString("HALInventoryApplication.PersistForever") };

		persistComboBox = new JComboBox(times);
		persistComboBox.addActionListener(this);
		// Index 2 is 5 s in the mapping in actionPerformed, not DEFAULT_PERSIST_TIME.
		persistComboBox.setSelectedIndex(2);
		persistComboBox.setToolTipText(Messages.getString("HALInventoryApplication.Persist.ToolTip"));
		persistComboBox.setMaximumRowCount(times.length);
		persistComboBox.setFont(PropertyPanel.smallFont);
		persistComboBox.setPreferredSize(dim);

		// combine the two pulldowns into one panel and add to panel
		JPanel pulldownsPanel = new JPanel();
		pulldownsPanel.setLayout(new GridLayout(1, 2, 0, 0));
		pulldownsPanel.add(sizeComboBox);
		pulldownsPanel.add(persistComboBox);
		pp.add(pulldownsPanel);

		// add the standard property controls
		pp.add(PropertyPanel.ANTENNAS);
		pp.add(PropertyPanel.ACQUIRE_PARAMS);
		pp.add(PropertyPanel.RF_ATTENUATION);
		pp.add(PropertyPanel.G2_MASK);
		pp.add(PropertyPanel.SPEED_RSSI_FILTER);
		pp.add(PropertyPanel.COMMAND_LINE);

		// add the tag totals panel
		JPanel tagCountPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
		tagTotalLabel = new JLabel(Messages.getString("HALInventoryApplication.NumTags"), JLabel.LEFT);
		tagTotalLabel.setFont(PropertyPanel.largeFont);
		tagCountPanel.add(tagTotalLabel, gbc);
		gbc.gridx++;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;

		clearGridButton = new JButton(Messages.getString("HALInventoryApplication.Button.ClearGrid"));
		clearGridButton.setActionCommand("Clear Grid");
		clearGridButton.addActionListener(this);
		clearGridButton.setToolTipText(Messages.getString("HALInventoryApplication.ToolTip.ClearGrid"));
		clearGridButton.setFont(PropertyPanel.smallFont);
		clearGridButton.setMnemonic(KeyEvent.VK_C);
		tagCountPanel.add(clearGridButton, gbc);
		pp.add(tagCountPanel);

		// add the status string
		statusLabel = new JLabel(GatewayUtils.spc, JLabel.CENTER);
		statusLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		statusLabel.setFont(PropertyPanel.smallFont);
		pp.add(statusLabel);

		pp.add(PropertyPanel.STICKY_SPACE);

		pp.add(PropertyPanel.START_STOP);

		// return it
		return pp;
	}

	protected Component createCenterPanel() {
		// create different interfaces
		multiTagGrid = new MultiTagGrid();
		multiTagTable = new MultiTagTable(this);

		// ensure table/grid interfaces hear application
		((MultiTagGrid) multiTagGrid).setActionListener(this);

		// ... and for the table, we have to do a little more.
		((MultiTagTable) multiTagTable).setActionListener(this);
		((MultiTagTable) multiTagTable).table.addMouseListener(this);
		((MultiTagTable) multiTagTable).table.addMouseMotionListener(this);

		// create the panel
		centerPanel = new JPanel(new CardLayout());
		centerPanel.add((Component) multiTagGrid, TAG_GRID_INTERFACE);
		centerPanel.add((Component) multiTagTable, TAG_TABLE_INTERFACE);

		multiTagPanel = multiTagGrid;
		return centerPanel;
	}

	public void actionPerformed(ActionEvent event) {
		// prepare for lengthy operations
		Utilities.setMouseBusy(this);

		Object eventSource = event.getSource();

		if ("TagSelected".equals(event.getActionCommand())) {

		}

		// "Clear Mask" also starts with "Clear", so the startsWith check below clears the
		// displayed tags as well as the mask.
		if ("Clear Mask".equals(event.getActionCommand())) {
			// clear mask - favor dynamic masking first
			if (!propertyPanel.setG2Mask(0, 0, 0, GatewayUtils.mt, false)) {
				// revert to static one here if necessary
				queueReaderCommand("mask = All");
			}
		}

		if ("MaskTag".equals(event.getActionCommand())) {
			maskSelectedTag();
		}

		if ("Toggle TagStream".equals(event.getActionCommand())) {
			// reverse value of property for now
			isTagStreaming = !isTagStreaming;
			queueReaderCommand("set TagStreamMode = " + (isTagStreaming ? "On" : "Off"));
		}

		if ("TagCollection".equals(event.getActionCommand())) {
			JMenuItem menuItem = (JMenuItem) eventSource;
			String collectionName = menuItem.getText().trim();
			installTagCollection(collectionName);
		}

		// Indexes up to MAX_GRID_SIZE select the grid with that matrix size; the last index
		// selects the table. Tags are cleared because the new view starts empty.
		if (eventSource == sizeComboBox) {
			int matrixSize = sizeComboBox.getSelectedIndex();
			if (matrixSize <= MAX_GRID_SIZE) {
				CardLayout cl = (CardLayout) (centerPanel.getLayout());
				cl.show(centerPanel, TAG_GRID_INTERFACE);
				multiTagPanel = multiTagGrid;
				multiTagPanel.setMatrixSize(matrixSize);
			} else {
				CardLayout cl = (CardLayout) (centerPanel.getLayout());
				cl.show(centerPanel, TAG_TABLE_INTERFACE);
				multiTagPanel = multiTagTable;
			}

			multiTagPanel.initialize();
			Preferences.set(PREF_MATRIX_SIZE, matrixSize);
			Preferences.write();
			tagTable.clearTagList();
			multiTagPanel.clearTagList();
			tagsRead(null);
		}

		if (eventSource == persistComboBox) {
			// This local shadows the field, so the persistTime field does not change here. Index 0
			// and any unmatched index give 1 s, and index 7 gives -1 for "forever".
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

		// This catches every action command beginning with "Clear", such as "Clear Grid" and
		// "Clear Mask". An empty command does not match.
		if ((event.getActionCommand()).startsWith("Clear")) {
			tagTable.clearTagList();
			multiTagPanel.clearTagList();
			tagsRead(null);
		}

		if ("Save Data".equals(event.getActionCommand())) {
			// Pausing freezes the tag list while it is saved. Reading resumes only if it was not
			// already paused.
			boolean wasPaused = isPaused;
			pause();
			saveTagList();
			if (!wasPaused) {
				resume();
			}
		}

		if ("Pause Reader".equals(event.getActionCommand())) {
			if (isPaused) {
				resume();
			} else {
				pause();
			}
		}

		// return to normal state
		Utilities.setMouseNormal(this);
	}

	private void maskSelectedTag() {
		// get masking format from preferences and selected tag
		int epcDisplayMode = Preferences.get("EPC_DisplayMode", 1);
		Tag tag = multiTagPanel.getSelectedTag();

		// get tag ID in selected format and mask off to tag
		String tagID = (tag == null ? GatewayUtils.mt : tag.getTagID());

		// make sure it's not null
		if (tagID == null) {
			tagID = GatewayUtils.mt;
		}

		// strip spaces and line breaks from the ID
		if (epcDisplayMode != 2) {
			tagID = tagID.replaceAll(GatewayUtils.spc, GatewayUtils.mt).replaceAll(GatewayUtils.nl, GatewayUtils.mt);
		}

		if (GatewayUtils.mt.equals(tagID)) {
			// favor dynamic masking first
			if (!propertyPanel.setG2Mask(0, 0, 0, GatewayUtils.mt, false)) {
				// revert to static one here
				queueReaderCommand("mask = All");
			}
		} else {
			// calculate bitlen: 8 bits per character for display mode 2, 4 otherwise
			int bitsPerChar;
			// Unknown display modes fall through to case 0, so every mode except 2 uses 4 bits per
			// character. Example: the stripped ID "E2001234" gives 8 × 4 = 32 bits.
			switch (epcDisplayMode) {
			default:
			case 0:
				bitsPerChar = 4;
				break;
			case 2:
				bitsPerChar = 8;
				break;
			}
			int bitLen = tagID.length() * bitsPerChar;

			// we have to skip past the CRC at 16, PC at 16, so we start right
			// at EPC field
			int bitPtr = 32;

			// in display mode 2, convert the characters to a hex string here
			if (epcDisplayMode == 2) {
				tagID = Converters.toHexString(tagID.getBytes(), GatewayUtils.mt);
			}

			// check for odd bitlen and make it even, if necessary
			if (tagID.length() % 2 == 1) {
				tagID += "0";
			}

			// favor dynamic masking first
			if (!propertyPanel.setG2Mask(1, bitPtr, bitLen, Converters.reformatTagID(tagID), false)) {
				// revert to static one here if necessary
				String cmd = "set AcqG2Mask = " + bitPtr + ", " + bitLen + ", " + (Converters.reformatTagID(tagID));
				queueReaderCommand(cmd);
				queueReaderCommand("set AcqG2MaskAction = Include");
			}
		}
	}

	private void saveTagList() {
		Tag[] tagList = tagTable.getTagList();
		// A null tag list returns before any dialog is shown.
		if (tagList == null) {
			return;
		}

		StringBuffer tagListString = new StringBuffer();
		if (multiTagPanel == multiTagGrid) {
			tagListString.append(Messages.getString("HALInventoryApplication.SaveTaglistColumnHeader")).append(GatewayUtils.nl);
			// simply the original CompactTag data
			for (int i = 0; i < tagList.length; i++) {
				Tag tag = (Tag) tagList[i];
				tagListString.append(tag.getTagID() + "," + new Date(tag.getDiscoverTime()) + "," + tag.getAntenna() + "," + tag.getRenewCount() + GatewayUtils.nl);
			}
		} else {
			// for tables, do the real data from the tables
			MultiTagTableModel tableModel = ((MultiTagTable) multiTagTable).getTableModel();
			int numColumns = tableModel.getColumnCount();
			int numRows = tableModel.getRowCount();

			// write the headers as they appear on screen
			TableColumnModel colModel = ((MultiTagTable) multiTagTable).getColumnModel();
			Enumeration columns = colModel.getColumns();
			boolean firstColumn = true;
			while (columns.hasMoreElements()) {
				TableColumn column = (TableColumn) columns.nextElement();
				if (!firstColumn) {
					tagListString.append(", ");
				} else {
					firstColumn = false;
				}
				tagListString.append(column.getHeaderValue().toString());
			}
			tagListString.append(GatewayUtils.nl);

			// ... and then append the data
			for (int i = 0; i < numRows; i++) {
				for (int j = 0; j < numColumns; j++) {
					if (j > 0) {
						tagListString.append(", ");
					}
					// Each value is fetched through the column's model index, so the saved column
					// order matches any reordering on screen.
					tagListString.append(tableModel.getValueAt(i, colModel.getColumn(j).getModelIndex()));
				}
				tagListString.append(GatewayUtils.nl);
			}
		}

		// setup filechooser
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setPreferredSize(new Dimension(600, 400));
		fileChooser.setSelectedFile(lastLogFile);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		int returnVal = fileChooser.showSaveDialog(this);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			lastLogFile = fileChooser.getSelectedFile();
		} else {
			return;
		}

		try {
			// Each line is re-read and written with the platform line separator in place of the
			// GatewayUtils.nl breaks. readLine splits on LF, CR or CRLF.
			StringReader stringReader = new StringReader(tagListString.toString());
			BufferedReader bufferedReader = new BufferedReader(stringReader);
			FileWriter fileWriter = new FileWriter(lastLogFile);
			String line = null;
			String newLine = System.getProperty("line.separator");

			do {
				line = bufferedReader.readLine();
				if (line != null) {
					fileWriter.write(line);
					fileWriter.write(newLine);
				}
			} while (line != null);

			fileWriter.close();
		} catch (Exception ex) {
			GUIAlertBox.displayError(this, Messages.getString("HALInventoryApplication.Alert.SaveTaglistFile"), ex);
			// After an error the save dialog opens again. This repeats until a write succeeds or
			// the user cancels.
			saveTagList();
		}
	}

	public void startApplication() {
		if (isInitialised) {
			return;
		}

		tagTable.clearTagList();
		popupMenu = null;

		try {
			installTagCollection(TagCollectionManager.getSelectedTagCollection());
			propertyPanel.selectStartStopButton(true);
			multiTagGrid.clearTagList();
			multiTagTable.clearTagList();
			tagsRead(null);
			// A synthetic event from persistComboBox applies the selected persist time to
			// tagTable. Its empty command matches none of the command checks.
			actionPerformed(new ActionEvent(persistComboBox, 0, GatewayUtils.mt));

			// restore startup preference settings
			boolean isDetailsEnabled = Preferences.get("TagGrid_Details", true);
			multiTagGrid.setDetailsEnabled(isDetailsEnabled);
			multiTagTable.setDetailsEnabled(isDetailsEnabled);

			boolean isSideGuageEnabled = Preferences.get("TagGrid_SideGauge", true);
			boolean isGraphicPersistEnabled = isSideGuageEnabled && Preferences.get("TagGrid_GraphicPersist", true);
			multiTagGrid.setGraphicPersistEnabled(isGraphicPersistEnabled);
			multiTagTable.setGraphicPersistEnabled(isGraphicPersistEnabled);
			boolean isGraphicRSSIEnabled = isSideGuageEnabled && Preferences.get("TagGrid_GraphicRSSI", false);
			multiTagGrid.setGraphicRSSIEnabled(isGraphicRSSIEnabled);
			multiTagTable.setGraphicRSSIEnabled(isGraphicRSSIEnabled);
			boolean isAlienHiliteEnabled = Preferences.get("TagGrid_HiliteAlien", false);
			multiTagGrid.setAlienHiliteEnabled(isAlienHiliteEnabled);
			multiTagTable.setAlienHiliteEnabled(isAlienHiliteEnabled);

			int epcDisplayMode = Preferences.get("EPC_DisplayMode", 1);
			multiTagGrid.setEPCDisplayMode(epcDisplayMode);
			multiTagTable.setEPCDisplayMode(epcDisplayMode);
			int matrixSize = Preferences.get(PREF_MATRIX_SIZE, 0);

			// set default to dynamic if stored type is OOR (out of range)
			if (matrixSize >= sizeComboBox.getItemCount()) {
				matrixSize = 0;
			}

			// force selection of the size
			sizeComboBox.setSelectedIndex(matrixSize);

			// get and set the background image, if we have one
			setIcon(getBackgroundIcon());
			setOpaque(false);

			// connect to the reader
			if (initializeConnection()) {
				isInitialised = true;
				status = RESUMING;
				setRunning(true);
				super.startApplication();
			} else {
				stopApplication();
				ApplicationManager.returnToReaderMenu();
			}
		} catch (Exception e) {
			e.printStackTrace();
			stopApplication();
		}
	}

	public void stopApplication() {
		// On a failed start isInitialised is still false, so the stopApplication call there
		// returns at once.
		if (!isInitialised) {
			return;
		}

		setOpaque(true);
		status = STOPPED;
		propertyPanel.selectStartStopButton(false);
		multiTagGrid.clearTagList();
		multiTagTable.clearTagList();
		tagsRead(null);
		setIcon(null);
		setRunning(false);
		super.stopApplication();

		// turn off AutoMode and TagStreamMode
		if (reader != null) {
			try {
				// The reader may have been closed by an error. It is reopened so auto mode and
				// TagStream can be switched off before the final close.
				if (!reader.isOpen()) {
					reader.open();
				}

				if (isAutoMode) {
					setStatusText(Messages.getString("HALInventoryApplication.Status.StoppingAutomode"));
					reader.setAutoMode(0);
				}

				if (isTagStreaming) {
					setStatusText(Messages.getString("HALInventoryApplication.Status.StoppingTagStreamMode"));
					reader.setTagStreamMode(0);
				}

				// send the saved reader settings back to the reader
				if (Preferences.get("RestoreReaderSettings", false)) {
					// ok we have to do the right thing here - make sure the
					// user really wants to ...
					if (!Preferences.get("RestoreReaderSettingsPrompt", true) || JOptionPane.showConfirmDialog(this, Messages.getString("PreferencesOptimize.PromptMessage"), Messages.getString("PreferencesOptimize.PromptTitle"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
						// Saved settings are replayed in capture order: Acquire, Taglist and
						// AutoMode lines, then the get replies. Each failure is ignored, so one
						// bad line does not stop the rest.
						for (int i = 0; i < originalReaderSettings.size(); i++) {
							String restoringCommand = (String) originalReaderSettings.get(i);
							try {
								reader.doReaderCommand(restoringCommand);
							} catch (AlienReaderException e) {
								// ignore any exceptions here
							}
						}
					}
				}
			} catch (Exception ex) {
				System.out.println("Unable to properly stop the reader before the TagGrid stops. " + ex.getMessage());
			}

			// Finished - but lets try closing the connection
			reader.close();
		}

		if (messageListener != null) {
			messageListener.stopService();
		}

		// clear status
		setStatusText(GatewayUtils.mt);
		isInitialised = false;
	}

	/**
	 * A single call can go through more than one state. RESUMING becomes RUNNING and runMain runs
	 * in the same call, and likewise PAUSING leads into runPause.
	 */
	public void runApplication() {
		try {
			// check for step to running mode
			if (status == RESUMING) {
				// On resume TagStream is started before auto mode. On pause below, the order is
				// reversed.
				if (isTagStreaming) {
					// start up TagStream mode
					setStatusMode(STATUS_CONFIGURING);
					setStatusText(Messages.getString("HALInventoryApplication.Status.StartingTagStreamMode"));
					if (reader != null) {
						reader.setTagStreamMode(1);
					}
				}

				// set statusStr to indicate we're starting auto mode
				// and then issue the reader call to start it.
				if (isAutoMode) {
					setStatusMode(STATUS_CONFIGURING);
					setStatusText(Messages.getString("HALInventoryApplication.Status.StartingAutomode"));
					if (reader != null) {
						reader.setAutoMode(1);
					}
				}

				// if everything went well, set the status to indicate we're
				// done.
				setStatusMode(STATUS_IDLE);
				status = RUNNING;
			}

			// if we get here and we're running, run main loop
			if (status == RUNNING) {
				runMain();
			}

			// check for step to paused mode
			if (status == PAUSING) {
				if (isAutoMode) {
					// set statusStr to indicate we're in the process of coming
					// out of auto mode
					setStatusMode(STATUS_CONFIGURING);
					setStatusText(Messages.getString("HALInventoryApplication.Status.StoppingAutomode"));
					if (reader != null) {
						reader.setAutoMode(0);
					}
				}

				if (isTagStreaming) {
					// stop TagStream mode
					setStatusMode(STATUS_CONFIGURING);
					setStatusText(Messages.getString("HALInventoryApplication.Status.StoppingTagStreamMode"));
					if (reader != null) {
						reader.setTagStreamMode(0);
					}
				}

				// status is idle again and we're in paused mode
				setStatusMode(STATUS_IDLE);
				status = PAUSED;
			}

			// if we get here and we're paused, run pause loop
			if (status == PAUSED) {
				runPause();
			}
		} catch (Exception e) {
			// A reader failure while running closes the reader, stops the application, shows an
			// error and returns to the reader menu. When not running, the exception is dropped.
			Utilities.setMouseBusy(this);
			if (isRunning()) {
				if (reader != null) {
					reader.close();
				}

				stopApplication();
				Utilities.setMouseNormal(this);
				GUIAlertBox.displayError(this, Messages.getString("HALInventoryApplication.Alert.CommunicatingWithReader1") + Messages.getString("HALInventoryApplication.Alert.CommunicatingWithReader2") + "runApplication(), status=" + status, e);
				ApplicationManager.returnToReaderMenu();
			}
		}
	}

	public void runMain() throws Exception {
		// check for queued commands
		synchronized (queuedCommands) {
			if (queuedCommands.size() > 0) {
				setStatusMode(STATUS_CONFIGURING);

				try {
					Iterator iter = queuedCommands.iterator();
					while (iter.hasNext()) {
						Object command = iter.next();
						if (command instanceof String) {
							String commandStr = (String) command;
							setStatusText(commandStr);
							try {
								if (reader != null) {
									reader.doReaderCommand(commandStr);
								}
								if (isDebugCommandQueue) {
									System.out.println("command = " + commandStr);
								}
							} catch (AlienReaderException ex) {
								// don't bother showing pop-up if the issue was masking
								if (commandStr.indexOf("AcqG2Mask") >= 0) {
									propertyPanel.setG2MaskValid(false, ex.getMessage());
								} else {
									System.out.println("Error sending command \"" + command + GatewayUtils.nl + ex.getMessage());
								}
							}
						} else if (command instanceof JTextComponent) {
							JTextComponent commandTextField = (JTextComponent) command;
							String response = reader.getReaderReply();

							if (isDebugCommandQueue) {
								System.out.println("forwarding response [" + response + "] to = " + commandTextField);
							}

							commandTextField.setText(response);
							commandTextField.selectAll();
						}
						// Each entry is removed once handled, even if its command failed. An
						// exception outside the inner try ends the loop and leaves the remaining
						// entries for the next pass.
						iter.remove();
					}
				} catch (Exception ex) {
					System.out.println("TagGrid.runMain(): " + ex);
				}
				setStatusMode(STATUS_IDLE);
			}
		}

		if (status == RUNNING) {
			// remove tags that no longer exist
			tagTable.removeOldTags();

			// are we using the TagStream?
			if (isTagStreaming) {
				// yes, just keep the connection alive
				pokeReader();
			} else {
				// not using TagStream,
				// check for tags
				setStatusMode(STATUS_LOOKING);

				Tag[] tagList = null;
				tagList = reader.getCustomTagList();

				if (tagList != null) {
					// at least some tags
					setStatusMode(STATUS_READING);
					readerReadSomeTags();

					// add tags to global tags list
					for (int i = 0; i < tagList.length; i++) {
						tagTable.addTag(tagList[i]);
					}
				} else {
					// no tags
					setStatusMode(STATUS_LOOKING);
					readerReadNoTags();
				}
			}

			// update tags lists and grids
			tagsRead(tagTable.getTagList());
		}
	}

	public void runPause() throws Exception {
		// refresh the display
		((Component) multiTagPanel).invalidate();
		((Component) multiTagPanel).repaint();

		// show paused status and keep the connection alive
		setStatusMode(STATUS_PAUSED);
		pokeReader();
	}

	private void pokeReader() throws AlienReaderException {
		// poke network readers with an empty command every 10 seconds to keep
		// the connection alive
		if (isKeepAlive && reader != null && reader.getAddress().startsWith("Network") && reader.isOpen()) {
			long now = System.currentTimeMillis();
			final long INTERVAL = 10 * 1000;

			if (now - lastKeepAliveTime > INTERVAL) {
				try {
					reader.doReaderCommand(GatewayUtils.mt);
				} catch (AlienReaderException e) {
					// we don't even care if this doesn't work
				}
				// The timestamp moves on even when the command fails, so a failing poke is retried
				// only once per interval.
				lastKeepAliveTime = now;
			}
		}
	}

	public boolean initializeConnection() {
		// try to open the connection
		setStatusMode(STATUS_CONFIGURING);
		setStatusText(Messages.getString("HALInventoryApplication.Status.Initializing"));

		// set listener port and IP from preferences
		int listenerPort = Preferences.get("Acquire_ListenerPort", 4000);
		String localAddress = Preferences.get("Acquire_ListenerIP", PreferencesAcquire.DEFAULT_LISTENER_IP);

		// An empty listener IP preference means the local IP address is used.
		if ("".equals(localAddress)) {
			localAddress = GatewayUtils.getLocalIPAddress();
		}

		// get a copy of the open reader
		try {
			reader = ReaderManager.getOpenReader();
			isConfigurableReader = true;
		} catch (Exception e) {
			// A reader type containing "ALH-" is handled as a handheld. The user is told the
			// listener address and port, and parsing switches to the handheld format string.
			if (ReaderManager.getDiscoveryItem().getReaderType().indexOf("ALH-") != -1) {
				GUIAlertBox.displayMessage(this, "No controls are available for handheld readers." + "\n\nPlease set the handheld's TagStream to:" + "\n\n   Address: " + localAddress + "\n\n   Port: " + listenerPort + ".");
				isConfigurableReader = false;
				reader = null;
				TagUtil.setCustomFormatString(defaultHHFormatStr);
			}

			// and only bother the user if it's not a handheld
			if (isConfigurableReader) {
				if (!isRunning()) {
					setStatusMode(STATUS_IDLE);
					return false;
				}
				GUIAlertBox.displayError(this, Messages.getString("HALInventoryApplication.Alert.InitializingConnection"), e);
				setStatusMode(STATUS_IDLE);
				return false;
			}
		}

		// set max RSSI value
		((MultiTagGrid) multiTagGrid).MAX_RSSI_VALUE = 40000;

		if (reader != null) {

			if (Preferences.get("RestoreReaderSettings", false)) {
				// First store current value so we can restore it later.
				// Simply get the full Acquire setup parameters and re-submit
				// them later.
				try {
					// The reply is split on CRLF. Lines from the fourth on are kept as commands to
					// send back at stop; a reply of three lines or fewer adds nothing.
					String acquireSetup = reader.doReaderCommand("i Acquire");
					String[] taglistStrs = acquireSetup.split("\r\n");
					if (taglistStrs.length > 3) {
						for (int i = 3; i < taglistStrs.length; i++) {
							originalReaderSettings.add(taglistStrs[i]);
						}
					}
				} catch (AlienReaderException e) {
				}

				// do the same for the Taglist
				try {
					String acquireSetup = reader.doReaderCommand("i Taglist");
					String[] taglistStrs = acquireSetup.split("\r\n");
					if (taglistStrs.length > 3) {
						for (int i = 3; i < taglistStrs.length; i++) {
							originalReaderSettings.add(taglistStrs[i]);
						}
					}
				} catch (AlienReaderException e) {
					// ignore exceptions during initial configuration
				}

				// do the same for the AutoMode
				try {
					String acquireSetup = reader.doReaderCommand("i AutoMode");
					String[] taglistStrs = acquireSetup.split("\r\n");
					if (taglistStrs.length > 3) {
						for (int i = 3; i < taglistStrs.length; i++) {
							originalReaderSettings.add(taglistStrs[i]);
						}
					}
				} catch (AlienReaderException e) {
					// ignore exceptions during initial configuration
				}

				// do the same for the queued commands we send
				try {
					// The reply is stored as it stands and later sent back to the reader as a
					// command.
					originalReaderSettings.add(reader.doReaderCommand("get NotifyMode"));
				} catch (AlienReaderException e) {
					// ignore exceptions during initial configuration
				}

				try {
					originalReaderSettings.add(reader.doReaderCommand("get RFModulation"));
				} catch (AlienReaderException e) {
					// ignore exceptions during initial configuration
				}

				try {
					originalReaderSettings.add(reader.doReaderCommand("get RFAttenuation"));
				} catch (AlienReaderException e) {
					// ignore exceptions during initial configuration
				}

				try {
					originalReaderSettings.add(reader.doReaderCommand("get AntennaSequence"));
				} catch (AlienReaderException e) {
					// ignore exceptions during initial configuration
				}
			}

			// set reader up as we want
			try {
				// change acquire mode if we're supposed to
				if (Preferences.get("OptimizeReaderSettings", true)) {
					reader.setAcquireMode("Inventory");
					reader.setPersistTime(-1);
				}

				// Reset the reader's AutoMode settings
				reader.autoModeReset();
				reader.setNotifyMode(0);
				reader.setTagListFormat("Custom");
				reader.setTagStreamFormat("Custom");

				// set custom format string
				String formatString = defaultFormatStr;
				// The same format string goes to the reader's TagList, its TagStream, and TagUtil,
				// so the tags returned are parsed in the format they were produced in.
				if (Preferences.get("EnableDynAuth", false) && Preferences.get("TagGrid_HiliteAlien", false)) {
					formatString = dynAuthFormatStr;
				}
				reader.setTagListCustomFormat(formatString);
				reader.setTagStreamCustomFormat(formatString);
				TagUtil.setCustomFormatString(formatString);

				// clear tag list
				reader.clearTagList();

				// set max RSSI based on model
				String readerModel = GatewayUtils.extractReaderModel(reader.getReaderType());
				// matches needs the whole model string to fit, and "." matches any character. So
				// "9650" matches, but "96500" does not.
				if (readerModel.matches("96.0")) {
					((MultiTagGrid) multiTagGrid).MAX_RSSI_VALUE = 120;
				}
			} catch (AlienReaderException e) {
			}
		}

		propertyPanel.configurePanelForReader(reader);

		// configure TagStream as needed.
		isTagStreaming = false;
		// The empty value marks "not read yet", so the finally block only restores an address that
		// was actually fetched.
		String previousNotifyAddress = GatewayUtils.mt;
		try {
			// probe the reader for TagStream support
			if (reader != null) {
				// This probes for TagStream support. A command error from the reader is caught
				// ahead of AlienReaderException and means plain polling, with the listener
				// stopped.
				reader.getTagStreamMode();
			}

			messageListener = new MessageListenerService(listenerPort);
			try {
				// If the host cannot be resolved, the listener stays on its default interface.
				messageListener.setListenerInterface(InetAddress.getByName(localAddress));
			} catch (UnknownHostException e) {
				// silently ignore - just use default interface
			}
			messageListener.setMessageListener(this);
			messageListener.setDebug(false);
			messageListener.setIsCustomTagList(true);
			messageListener.startService();

			// handheld readers stream on their own - no configuration needed
			if (!isConfigurableReader) {
				isTagStreaming = true;
			} else {
				// try to set the address and start TagStream - if it works, it
				// works. If not, it craps.
				setStatusText(Messages.getString("HALInventoryApplication.Status.TestingTagStream"));

				// store the original notify address so we can restore it later
				previousNotifyAddress = reader.getNotifyAddress();

				// and do the notify also so we eliminate false detects.
				reader.setNotifyAddress(localAddress, listenerPort);
				reader.notifyNow();

				try {
					reader.setTagStreamAddress(localAddress, listenerPort);
					reader.setTagStreamMode(1);
					isTagStreaming = true;
				} catch (Exception ex) {
					System.out.println("Error configuring TagStream or starting listener. " + ex.getMessage());
					if (messageListener != null) {
						messageListener.stopService();
					}
				}
			}
		} catch (UnknownHostException uhe) {
			System.out.println("Error fetching localIP. " + uhe.getMessage());
			if (messageListener != null) {
				messageListener.stopService();
			}
		} catch (IOException ioe) {
			System.out.println("TagStream listener failed to start. " + ioe.getMessage());
			if (messageListener != null) {
				messageListener.stopService();
			}
		} catch (AlienReaderCommandErrorException arcee) {
			if (messageListener != null) {
				messageListener.stopService();
			}
			// doesn't support TagStream - link normally
		} catch (AlienReaderException are) {
			System.out.println("AlienReaderException configuring TagStream: " + are);
			if (messageListener != null) {
				messageListener.stopService();
			}
		} finally {
			// finally, restore the saved notify address
			if (!previousNotifyAddress.equals(GatewayUtils.mt) && !previousNotifyAddress.equals("(Not Set)")) {
				try {
					reader.setNotifyAddress(previousNotifyAddress);
				} catch (AlienReaderException e) {
					// ah well, nothing we can do at this point
				}
			}
		}

		// The popup may not have been built yet. showPopup also sets this state when it builds the
		// item.
		if (toggleTagStreamItem != null) {
			toggleTagStreamItem.setEnabled(isTagStreaming);
		}

		// initialize currently selected grid interface
		multiTagPanel.initialize();

		// connection was successful
		setStatusMode(STATUS_IDLE);
		return true;
	}

	private void setStatusMode(int statusMode) {
		if (statusLabel == null) {
			return;
		}

		switch (statusMode) {
		case STATUS_IDLE:
			setStatusText(GatewayUtils.spc);
			statusLabel.setForeground(null);
			break;
		case STATUS_READING:
			setStatusText(Messages.getString("HALInventoryApplication.Status.ReadingTags"));
			statusLabel.setForeground(Color.green);
			break;
		// Callers set the text for this mode; only the colour changes here.
		case STATUS_CONFIGURING:
			statusLabel.setForeground(Color.blue);
			break;
		case STATUS_LOOKING:
			setStatusText(Messages.getString("HALInventoryApplication.Status.ScanningForTags"));
			statusLabel.setForeground(Color.green);
			break;
		case STATUS_PAUSED:
			setStatusText(Messages.getString("HALInventoryApplication.Status.Paused"));
			statusLabel.setForeground(Color.red);
			break;
		case STATUS_STREAMING:
			// streamTickCount is kept in range by messageReceived.
			setStatusText(DOTS[streamTickCount] + Messages.getString("HALInventoryApplication.Status.StreamingTags") + DOTS[streamTickCount]);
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
		setStatusMode(STATUS_LOOKING);
	}

	private void updateTagTotal() {
		if (tagTotalLabel != null) {
			int totalTags = ((MultiTagInterface) multiTagPanel).getTagCount();
			tagTotalLabel.setText(Messages.getString("HALInventoryApplication.NumTags") + totalTags);
		}
	}

	/**
	 * Passing null only refreshes the total and repaints, with no tags renewed.
	 */
	public void tagsRead(Tag[] tagList) {
		if (tagList != null) {
			// only update tags we see
			for (int i = 0; i < tagList.length; i++) {
				multiTagPanel.tagRenewed(tagList[i]);
			}
		}

		// update tag total
		updateTagTotal();

		// ... and update the screen
		((Component) multiTagPanel).invalidate();
		((Component) multiTagPanel).repaint();
	}

	public void tagAdded(Tag tag) {
		// play appearance sound, if applicable
		try {
			String sound = (String) TagCollectionManager.getTagInfoValue(tag, "APPEAR-SOUND", GatewayUtils.mt);
			// This is a reference comparison. No sound plays only when the lookup returns the very
			// default object passed in.
			if (sound != GatewayUtils.mt) {
				SoundPlayer.playShortClip(sound);
				Thread.yield();
			}
		} catch (Exception e) {
		}

		multiTagPanel.tagAdded(tag);

		// and update total for added tags
		updateTagTotal();
	}

	public void tagRenewed(Tag tag) {
		// does nothing ...
	}

	public void tagRemoved(Tag tag) {
		// play disappearance sound, if applicable
		try {
			String sound = (String) TagCollectionManager.getTagInfoValue(tag, "DISAPPEAR-SOUND", GatewayUtils.mt);
			if (sound != GatewayUtils.mt) {
				SoundPlayer.playShortClip(sound);
				Thread.yield();
			}
		} catch (Exception e) {
		}

		multiTagPanel.tagRemoved(tag);
		updateTagTotal();
	}

	public void mouseDragged(MouseEvent event) { /* ignore */
	}

	public void mouseMoved(MouseEvent event) {
		int x = event.getX();
		if (propertyPanel.isVisible()) {
			x -= 230;
		}

		int y = event.getY();
		multiTagPanel.mouseMoved(x, y);
	}

	public void mouseEntered(MouseEvent event) {
	}

	public void mouseExited(MouseEvent event) {
	}

	public void mouseClicked(MouseEvent event) {
	}

	public void mousePressed(MouseEvent event) {
		// The coordinates are made relative to the center panel before being passed to the current
		// interface.
		int x = event.getX() - centerPanel.getX();
		int y = event.getY() - ((Component) multiTagPanel).getY();
		multiTagPanel.mousePressed(x, y);

		showPopup(event);
	}

	public void mouseReleased(MouseEvent event) {
		showPopup(event);
	}

	public void showPopup(MouseEvent event) {
		if (!event.isPopupTrigger()) {
			return;
		}

		// Create the pop-up
		if (popupMenu == null) {
			popupMenu = new JScrollPopupMenu();
			popupMenu.setMaxItems(15);
			popupMenu.setScrollSpeed(75);

			JMenuItem clearGridItem = new JMenuItem(Messages.getString("HALInventoryApplication.PopupItem.Clear"));
			clearGridItem.addActionListener(this);
			popupMenu.add(clearGridItem);

			JMenuItem saveGridItem = new JMenuItem(Messages.getString("HALInventoryApplication.PopupItem.Save"));
			saveGridItem.addActionListener(this);
			popupMenu.add(saveGridItem);

			popupMenu.addSeparator();

			maskSelectedTagItem = new JMenuItem(Messages.getString("HALInventoryApplication.PopupItem.MaskSelectedTag"));
			maskSelectedTagItem.addActionListener(this);
			maskSelectedTagItem.setEnabled(true);
			maskSelectedTagItem.setActionCommand("MaskTag");
			popupMenu.add(maskSelectedTagItem);

			clearMaskItem = new JMenuItem(Messages.getString("HALInventoryApplication.PopupItem.ClearMask"));
			clearMaskItem.addActionListener(this);
			popupMenu.add(clearMaskItem);

			popupMenu.addSeparator();

			pauseGridItem = new JMenuItem(Messages.getString("HALInventoryApplication.PopupItem.PauseReader"));
			pauseGridItem.setActionCommand("Pause Reader");
			pauseGridItem.addActionListener(this);
			popupMenu.add(pauseGridItem);

			toggleTagStreamItem = new JMenuItem(Messages.getString("HALInventoryApplication.PopupItem.UseTagStream"));
			toggleTagStreamItem.setActionCommand("Toggle TagStream");
			toggleTagStreamItem.addActionListener(this);
			toggleTagStreamItem.setEnabled(isTagStreaming);
			popupMenu.add(toggleTagStreamItem);

			popupMenu.addSeparator();
			// This header item has no listener and does nothing when chosen.
			popupMenu.add(new JMenuItem(Messages.getString("HALInventoryApplication.PopupItem.TagCollections")));

			// build tag collection popup menu
			JMenuItem menuItem = new JMenuItem(Messages.getString("HALInventoryApplication.PopupItem.DefaultTagCollection"));
			menuItem.setActionCommand("TagCollection");
			menuItem.addActionListener(this);
			popupMenu.add(menuItem);

			for (int i = 0; i < TagCollectionManager.getTagCollectionCount(); i++) {
				TagCollection tagCollection = TagCollectionManager.getTagCollection(i);
				// The leading spaces only indent the entry. actionPerformed trims the text before
				// looking the collection up.
				menuItem = new JMenuItem("  " + tagCollection.toString());
				menuItem.setActionCommand("TagCollection");
				menuItem.addActionListener(this);
				popupMenu.add(menuItem);
			}

			// if we don't have any collections, add the "no collections" entry
			if (TagCollectionManager.getTagCollectionCount() <= 0) {
				menuItem = new JMenuItem(Messages.getString("HALInventoryApplication.PopupItem.NoTagCollections"));
				menuItem.setEnabled(false);
				popupMenu.add(menuItem);
			}
		}

		// enable/disable stuff on the popup menu before we display it (to match
		// other options)
		toggleTagStreamItem.setText((isTagStreaming ? Messages.getString("HALInventoryApplication.PopupItem.DontUseTagStream") : Messages.getString("HALInventoryApplication.PopupItem.UseTagStream")));
		maskSelectedTagItem.setEnabled(propertyPanel.isG2MaskEnabled() && multiTagPanel.getSelectedTag() != null);
		pauseGridItem.setText(isPaused ? Messages.getString("HALInventoryApplication.PopupItem.ResumeReader") : Messages.getString("HALInventoryApplication.PopupItem.PauseReader"));

		// display popup menu where appropriate
		popupMenu.show(this, event.getX(), event.getY());
	}

	/**
	 * While paused, runMain does not drain the queue, so the command is sent right away on the
	 * caller's thread. Otherwise it is queued for runMain. A non-String command must be a
	 * JTextField on the paused path.
	 */
	public synchronized void queueReaderCommand(Object command) {
		if (isPaused) {
			setStatusMode(STATUS_CONFIGURING);
			if (command instanceof String) {
				String commandStr = (String) command;
				setStatusText(commandStr);
				if (isDebugCommandQueue) {
					System.out.println("command = " + commandStr);
				}
				try {
					reader.doReaderCommand(commandStr);
				} catch (Exception ex) {
					// don't bother showing pop-up if the issue was masking
					if (commandStr.indexOf("AcqG2Mask") >= 0) {
						propertyPanel.setG2MaskValid(false, ex.getMessage());
					} else {
						System.out.println("Error sending command \"" + command + GatewayUtils.nl + ex.getMessage());
					}
				}
			} else {
				JTextField commandTextField = (JTextField) command;
				if (isDebugCommandQueue) {
					System.out.println("forwarding response to = " + commandTextField);
				}
				commandTextField.setText(reader.getReaderReply());
				commandTextField.selectAll();
			}
			setStatusMode(STATUS_IDLE);
		} else {
			queuedCommands.add(command);
		}
	}

	/**
	 * Blocks the caller, checking every 100 ms, until runApplication has left auto and TagStream
	 * mode and set PAUSED, or the application stops. If the loop is not RUNNING, the status jumps
	 * straight to PAUSED.
	 */
	public void pause() {
		propertyPanel.selectStartStopButton(false);
		setStatusMode(STATUS_PAUSED);
		isPaused = true;

		if (status == RUNNING && isRunning()) {
			status = PAUSING;
			do {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			} while (status != PAUSED && isRunning());
		} else {
			status = PAUSED;
		}

		// The keep-alive interval starts counting from the moment of pausing.
		lastKeepAliveTime = System.currentTimeMillis();
	}

	/**
	 * Does not block. The next runApplication call sees RESUMING and restarts TagStream and auto
	 * mode.
	 */
	public void resume() {
		propertyPanel.selectStartStopButton(true);
		isPaused = false;
		status = RESUMING;
	}

	/**
	 * The name is saved to preferences even if no collection matches, as with the default entry.
	 * In that case the corporate label stays cleared and no images are loaded.
	 */
	public void installTagCollection(String collectionName) {
		Utilities.setMouseBusy(this);
		TagCollectionManager.setSelectedTagCollectionName(collectionName);
		getCorporateLabel().setIcon(null);
		getCorporateLabel().setText(GatewayUtils.mt);

		// save selected collection to prefs
		Preferences.set(SELECTED_TAG_COLLECTION, collectionName);
		Preferences.write();

		// now find the collection itself
		for (int i = 0; i < TagCollectionManager.getTagCollectionCount(); i++) {
			TagCollection tagCollection = TagCollectionManager.getTagCollection(i);
			if (tagCollection.toString().equals(collectionName)) {
				TagCollectionManager.loadResources(this);
				installTagCollection(tagCollection);
				break;
			}
		}

		// return to normal state
		Utilities.setMouseNormal(this);
	}

	public void installTagCollection(TagCollection tagCollection) {
		// get and set the corporate image, if we have one, or show the
		// collection name otherwise
		try {
			String name = tagCollection.toString();
			String imageName = (String) tagCollection.get("CORPORATE-IMAGE");
			Image image = TagCollectionManager.getImage(this, imageName, false);
			if (image == null) {
				getCorporateLabel().setIcon(null);
				getCorporateLabel().setText(name);
			} else {
				getCorporateLabel().setIcon(new ImageIcon(image));
				getCorporateLabel().setText(GatewayUtils.mt);
			}
		} catch (Exception e) {
			getCorporateLabel().setIcon(null);
		}

		if (getCorporateLabel() != null) {
			Utilities.layoutTree(getCorporateLabel());
		}

		// get and set the background image, if we have one
		try {
			String imageName = (String) tagCollection.get("BACKGROUND-IMAGE");
			Image backgroundImage = TagCollectionManager.getImage(this, imageName, false);
			if (backgroundImage != null) {
				backgroundIcon = new ImageIcon(backgroundImage);
			} else {
				backgroundIcon = null;
			}

			repaint();
		} catch (Exception e) {
		}

		// get and set the persist time
		try {
			// A missing or non-numeric PERSIST-TIME falls back to 5000 ms, and the persistTime
			// field keeps its earlier value.
			String persistString = (String) tagCollection.get("PERSIST-TIME");

			// make sure it's good before setting it
			persistTime = Integer.valueOf(persistString).intValue();
			tagTable.setPersistTime(persistTime);
		} catch (Exception e) {
			// just use default persist time
			tagTable.setPersistTime(5000);
		}

		// clear all cached images
		multiTagPanel.clearImages();
	}

	public JLabel getCorporateLabel() {
		if (corporateLabel == null) {
			corporateLabel = new JLabel();
			corporateLabel.setVerticalAlignment(JLabel.CENTER);
			corporateLabel.setFont(new Font(GatewayUtils.sserif, Font.BOLD | Font.ITALIC, 36));
			corporateLabel.setForeground(new Color(120, 180, 180));
			corporateLabel.setOpaque(false);
		}
		return corporateLabel;
	}

	public void setCorporateLabel(JLabel corporateLabel) {
		this.corporateLabel = corporateLabel;
	}

	public TagTable getTagTable() {
		return tagTable;
	}

	public boolean isAutoMode() {
		return isAutoMode;
	}

	public void setAutoMode(boolean isAutoMode) {
		this.isAutoMode = isAutoMode;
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

	public void setBackgroundIcon(ImageIcon backgroundIcon) {
		this.backgroundIcon = backgroundIcon;
	}

	////////////////////////////////////////////////////////////////////////
	//
	// Message methods
	//
	////////////////////////////////////////////////////////////////////////

	public void messageReceived(Message message) {
		// Stream messages are used only while RUNNING with TagStream on. ErrorMessages and
		// messages arriving during pause are dropped.
		if (status == RUNNING && isTagStreaming && !(message instanceof ErrorMessage)) {
			setStatusMode(STATUS_STREAMING);
			Tag[] tagList = message.getTagList();

			// remove tags that no longer exist
			tagTable.removeOldTags();

			// check tags
			if (tagList != null) {
				// at least some tags
				readerReadSomeTags();

				// add tags to global tags list
				for (int i = 0; i < tagList.length; i++) {
					tagTable.addTag(tagList[i]);
				}

				// The dots advance only when a message carries tags, cycling through the 10 DOTS
				// entries.
				streamTickCount = (streamTickCount + 1) % DOTS.length;
			} else {
				readerReadNoTags();
			}

			// update tags lists and grids
			tagsRead(tagTable.getTagList());
		}
	}
}
