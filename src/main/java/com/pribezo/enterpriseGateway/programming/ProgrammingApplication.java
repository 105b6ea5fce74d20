/*
 * Swing panel that reads RFID tags through an open reader and writes EPC data, user memory, access
 * and kill passwords, lock states, kills and image maps to them, in single-tag, multi-tag grid,
 * omni-write demo and tag-ops tabs. Button and menu handlers mostly just store an action code or
 * queue a reader command. runApplication then sends the queued commands and either performs the
 * pending action for the selected tab or polls tags and extra tag data. startApplication must run
 * first: it opens the reader, saves settings to restore later, probes capabilities and applies the
 * EPC display mode. stopApplication restores those settings and closes the reader.
 */
package com.pribezo.enterpriseGateway.programming;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.swing.Utilities;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.ApplicationManager;
import com.pribezo.enterpriseGateway.application.ApplicationPanel;
import com.pribezo.enterpriseGateway.application.ParamField;
import com.pribezo.enterpriseGateway.application.ParamPanel;
import com.pribezo.enterpriseGateway.application.PropertyListener;
import com.pribezo.enterpriseGateway.application.PropertyPanel;
import com.pribezo.enterpriseGateway.application.ReaderManager;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseGateway.common.HexKeyAdapter;
import com.pribezo.enterpriseGateway.common.SubmitKeyAdapter;
import com.pribezo.enterpriseGateway.preferences.PreferencesEffects;
import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;
import com.pribezo.enterpriseRFID.reader.AlienReaderCommandErrorException;
import com.pribezo.enterpriseRFID.reader.AlienReaderException;
import com.pribezo.enterpriseRFID.tags.Tag;
import com.pribezo.enterpriseRFID.tags.TagUtil;
import com.pribezo.enterpriseRFID.util.Converters;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

/**
 * The panel is its own ActionListener for most buttons, combos and menu items, and its own
 * MouseListener for the single-tag labels. It is also passed as the PropertyListener to the
 * ParamField and PropertyPanel constructors, so events from those fields reach actionPerformed as
 * well.
 */
public class ProgrammingApplication extends ApplicationPanel
	implements ActionListener, PropertyListener, MouseListener
{
	/**
	 * Action codes that the event handlers store in action and that runApplication passes to the
	 * handler for the selected tab. ACTION_NONE makes the next pass poll tags instead. The
	 * single-tag and multi-tag tabs use PROGRAM_EPC through KILL_TAG, the omni tab uses the
	 * ACTION_OMNI_ codes, and the ops tab uses ACTION_OPS_WRITE.
	 */
	public static final int ACTION_NONE = 0;
	public static final int PROGRAM_EPC = 1;
	public static final int PROGRAM_USER = 2;
	public static final int PROGRAM_ACCESS = 3;
	public static final int PROGRAM_KILL = 4;
	public static final int PROGRAM_IMAGE = 5;
	public static final int LOCK_TAG = 6;
	public static final int KILL_TAG = 7;
	public static final int ACTION_OMNI_WORD = 8;
	public static final int ACTION_OMNI_BLOCK = 9;
	public static final int ACTION_OMNI_BLAST = 10;
	public static final int ACTION_unused1 = 11;
	public static final int ACTION_unused2 = 12;
	public static final int ACTION_OMNI_TAGLIST = 13;
	public static final int ACTION_OPS_WRITE = 14;
	public static final int ACTION_OPS_TAGLIST = 15;

	//RFID properties
    PropertyPanel propertyPanel;

    /**
     * Tab order matters. Index 0 must be the single-tag tab and index 1 the multi-tag tab, because
     * populationModeIsSingle and panelNeedsButtons test the selected index. startApplication
     * appends the tag-ops and omni tabs after them.
     */
    private JTabbedPane mainPanel;
    private JComponent buttonPanel;
    private JComponent singleTagPanel;
    private JComponent multiTagPanel;
    private JComponent omniDemoPanel;
    private JComponent opsDemoPanel;

    /**
     * Holds commands queued by queueReaderCommand while the panel is running. Each entry is either
     * a String to send or a JTextField that should receive the reader's last reply. runApplication
     * drains the list in order under the list's own lock and removes each entry once it is
     * handled.
     */
    private List queuedCommands = Collections.synchronizedList(new ArrayList());

	/**
	 * Field for the acquire access password. startApplication fills it from the reader. When the
	 * field fires an event, actionPerformed sends its text with setAcqG2AccessPwd.
	 */
	private ParamPanel g2AcqAccessPwdPanel;
	private ParamField g2AcqAccessPwd;

	//"MULTI_TAGS" TAB
	private JPanel tagGridButtonPanel;
	private JButton clearTagGridButton;
	private JButton sortTagGridButton;
	private JCheckBox getAdditionalTagDataCheckBox;

	//"SINGLE_TAG_PROGRAMMING" TAB
	private JComboBox progDataUnitCombobox;
	/**
	 * Enabled only while the data unit is Block. actionPerformed parses the selected string with
	 * Integer.parseInt and sends the result as the reader's block size.
	 */
	private JComboBox progBlockSizeCombobox;
	private JLabel progBlockSizeLabel;

	private JPanel progDataUnitPanel;
	private JButton programEPCButton, programUserButton, programAccessButton, programKillButton;
	private JTextArea programEPCField, programUserField, programAccessField, programKillField;
	/**
	 * incrementData compares this combo's item text with the Increment.* messages, so the items
	 * and those messages must stay identical or no increment rule will match.
	 */
	private JComboBox programEPCDataIncComboBox;
	/**
	 * When this box is visible, enabled and selected, incrementData and incrementOmniEPC add one
	 * to every byte separately instead of counting the whole field up with a carry.
	 */
	private JCheckBox incEachByteCheckBox;
	/**
	 * When visible, enabled and selected, this makes incrementData count each nibble 0–9 only, so
	 * the digits A–F never appear. It is hidden on the omni and ops tabs, so it has no effect
	 * there.
	 */
	private JCheckBox incSkipLettersCheckBox;
	private JComboBox programUserDataIncComboBox;

	private JButton lockButton, killButton;
	private JComboBox lockBankComboBox, lockTypeComboBox;

	private JButton programImageButton;
	private JLabel alienImageMapWarningLabel;
	private JComboBox alienImageMapComboBox;

	/**
	 * Image map choices that are swapped into alienImageMapComboBox. OLD_MAPS is used when the
	 * reader cannot report a data unit, NEW_H2_MAPS when it can, and runExtraTagData switches
	 * between NEW_H2_MAPS and NEW_H3_MAPS according to the tag model it reads. Three of these
	 * names make the programming actions also send user data.
	 */
	private ComboBoxModel OLD_MAPS = new DefaultComboBoxModel(new String[] { "EPC96", "EPC128", "EPC96USER64" });
	private ComboBoxModel NEW_H2_MAPS = new DefaultComboBoxModel(new String[] { "Higgs2_96", "Higgs2_128", "Higgs2_96U64" });
	private ComboBoxModel NEW_H3_MAPS = new DefaultComboBoxModel(new String[] { "Higgs3", "Higgs3_96" });

	private JPopupMenu maskPopupMenu;
	private JMenuItem maskMenuItem;
	private JMenuItem useThisDataMenuItem;

	private JMenuItem hideBlockMenuItem;
	private JMenuItem permalockBlockMenuItem;

	//"Tag Info" Panel
	private JTextArea tagEPCLabel;
	private JLabel accessPwdLabel;
	private JLabel killPwdLabel;
	private JLabel higgsUTIDLabel;
	private JLabel userDataLabel;

	private JPanel lockStatePanel;
	private JLabel manufacturerLabel, tagModelLabel;
	private JLabel lockAccessLabel, lockKillLabel, lockEPCLabel, lockUserLabel;

	private JLabel totalTagsLabel, selectedTagsLabel;
	private JList  tagGridList;
	private DefaultListModel tagGridModel;
	private ParamField programRepsField;

private JLabel successRateLabel, elapsedTimeLabel, timePerOperationLabel, operationsPerSecLabel;

private JButton  omniWordButton, omniBlockButton, omniBlastButton;
private JLabel   omniWordDataLabel, omniBlockDataLabel, omniBlastDataLabel;
private JLabel   omniWordResultsLabel, omniBlockResultsLabel, omniBlastResultsLabel;

private byte[] omniNextEPC= new byte[10];


/**
 * Remembers whether the property panel was visible when the user left for the omni or ops tab. The
 * single-tag and multi-tag tabs set the panel back to this value when they are selected again.
 */
boolean propertyPanelWasVisible = true;

private JTextArea omniTaglistTextArea;
public static JTextArea gTaglistTextArea;

private JButton omniTaglistButton;
private ParamPanel omniEPCDataPanel, omniEPCWordOffsetPanel;
private JTextField omniEPCDataField;
private ParamField omniEPCWordOffsetField;
/**
 * Swing timer that fills result labels with changing placeholder figures every 50 ms while an omni
 * or ops command runs. Both demos share it, and each stops it before writing the real results.
 */
private Timer blurTimer;

private JLabel randomCounterLabel;
private JLabel randomTimerLabel;
/**
 * Time at which the placeholder timer started. The timer subtracts it from the current time to
 * show the elapsed milliseconds.
 */
private long randomTimerStartTime;
private Color oldCounterColor;

/**
 * Custom tag list format given both to the reader and to TagUtil.decodeCustomTagList. The two must
 * match, otherwise the decoded tags lose their ops results and every tag counts as a success.
 */
private String OMNI_CUSTOM_FORMAT= "%i Ops=${G2Ops} Ops1=${G2Ops1}";
/**
 * updateOpsCustomFormat rebuilds this before each ops run, adding one field for each enabled op
 * slot.
 */
private String OPS_CUSTOM_FORMAT= GatewayUtils.mt;

/**
 * Cleared the first time the omni tab is opened, so the warning dialog appears only once for each
 * panel instance.
 */
private boolean omniWarningNeedsDisplaying= true;
private JCheckBox omniDemoCheckbox;
/**
 * Step counter for the automatic omni demo. runTagRead moves it 1→2→3→4 and wraps 4 back to 1, so
 * the actions cycle blast, block, word, blast, and so on.
 */
private int omniDemoState= 0;
/**
 * Time in milliseconds before which the automatic demo waits. A value of 0 lets the next due pass
 * act at once; the demo checkbox and both delay fields set it to 0 through their shared listener.
 */
private long omniDemoNextActionTime= 0;
private ParamPanel omniDemoDelayOnePanel;
private ParamPanel omniDemoDelayTwoPanel;
private ParamField omniDemoDelayOneField;
private ParamField omniDemoDelayTwoField;

private JLabel opsRateLabel;
private JLabel opsResultsTagsLabel;
private JLabel opsResultsTimeLabel;
/**
 * Table showing the tags and op results from the last ops run. Its mouse listener opens the mask
 * popup.
 */
private TagOpsTagTable opsTagTable;
private JButton opsButton;
/**
 * Eight op slots, sent to the reader as numbers 1 to 8 (getAcquireG2Ops(i + 1)). They start
 * disabled until configureTagOpsControls loads them from the reader.
 */
private TagopsControl [] tagopsControls= new TagopsControl[8];
private JCheckBox opsViewKPCheckBox;
private JCheckBox opsViewAPCheckBox;
private JCheckBox opsViewEPCCheckBox;
private JCheckBox opsViewTIDCheckBox;
private JCheckBox opsViewUserCheckBox;
private ParamField opsViewEPCPtrField;
private ParamField opsViewEPCLenField;
private ParamField opsViewTIDPtrField;
private ParamField opsViewTIDLenField;
private ParamField opsViewUserPtrField;
private ParamField opsViewUserLenField;


/**
 * Built lazily the first time a popup trigger occurs over the ops table, then reused for later
 * popups.
 */
private JPopupMenu opsPopupMenu;
private JMenuItem  opsMaskSelectedTagItem;
private JMenuItem  opsClearMaskItem;


    // current action, one of the int constants above
    private int action;

	/**
	 * Bold sans-serif sizes shared by this panel's components and by TagGridCellRenderer, which
	 * uses smallMonoFont.
	 */
	public static final Font teenyFont = new Font(GatewayUtils.sserif, Font.BOLD, 10);
	public static final Font tinyFont = new Font(GatewayUtils.sserif, Font.BOLD, 12);
    public static final Font smallFont = new Font(GatewayUtils.sserif, Font.BOLD, 15);
    public static final Font medFont = new Font(GatewayUtils.sserif, Font.BOLD, 18);

    /**
     * startApplication gives the EPC area 40 columns with epcMono40Font in modes 1 and 2, and 48
     * columns with the smaller epcMono48Font in mode 0.
     */
    public static final Font epcMono40Font = new Font(GatewayUtils.monosp, Font.BOLD, 28);
    public static final Font epcMono48Font = new Font(GatewayUtils.monosp, Font.BOLD, 24);
    public static final Font medMonoFont = new Font(GatewayUtils.monosp, Font.BOLD, 17);
    public static final Font smallMonoFont = new Font(GatewayUtils.monosp, Font.BOLD, 12);
    public static final Font tinyMonoFont = new Font(GatewayUtils.monosp, Font.PLAIN, 11);

	/**
	 * Placeholder texts. NO_PASSWORD_TEXT and NO_UTID_DATA_TEXT are static and not final;
	 * startApplication reassigns them to match the grouping of the display mode (dot pairs per
	 * byte in mode 0, groups of four otherwise), and the change applies to every instance.
	 */
	private static String NO_LOCK_DATA_TEXT = "..";
	private static String NO_PASSWORD_TEXT = ".... ....";
	private static String NO_UTID_DATA_TEXT = ".... .... .... ....";

    /**
     * Opened by startApplication through ReaderManager and closed by stopApplication. The handlers
     * use it without null checks, so they rely on startApplication having run.
     */
    private AlienClass1Reader reader;

    /**
     * Reader type string. If it contains 9650 or 9680, startApplication clears
     * readerSupportsProgramAlienImage.
     */
    private String readerType;
    /**
     * Capability flags set by probing in startApplication. Each starts false and becomes true only
     * if its probe command succeeds. The user block lock flag is the exception: it becomes true
     * when its probe fails with an error other than Error 1.
     */
    private boolean readerSupportsAdvancedG2Programming;
    private boolean readerSupportsProgramAlienImage;
    private boolean readerSupportsUserBlockLocks;
    private boolean readerSupportsG2Ops;
    private boolean readerSupportsTagData;

	/**
	 * Display mode read from the EPC_DisplayMode preference (default 1) at start. Mode 0 shows hex
	 * bytes separated by spaces, mode 1 shows four-digit hex words, and mode 2 shows ASCII text.
	 * Every formatter, parser and mask calculation in this class branches on it.
	 */
	private int epcDisplayMode;

	/**
	 * Shared HexKeyAdapter. The access and kill fields keep it permanently. The EPC and user
	 * fields get it only in hex modes: startApplication adds it there and stopApplication removes
	 * it, so each start adds at most one copy.
	 */
	private KeyListener hexKeyListener;
	private FocusListener fieldFormatterFocusListener;

	/**
	 * isPaused limits runApplication to keep-alive pings and makes queueReaderCommand send
	 * commands immediately. isDebugActions, when true, surrounds each action with reader debug
	 * level 1 and then 0.
	 */
	private boolean isPaused, isDebugActions= false;
	/**
	 * True while runApplication is performing an action or a poll. stopApplication waits up to 5 s
	 * for it to become false before restoring the reader's settings.
	 */
	private boolean appIsBusyWorking = false;
	private boolean isKeepAlive = true;

	/**
	 * Time of the last empty keep-alive command. pause() also sets it, so the first keep-alive
	 * after pausing waits the full 10 s.
	 */
	private long lastKeepAliveTime;

	/**
	 * Record whether the last poll gave a readable value for each area. They enable or disable the
	 * popup's copy item and decide whether user data is read and shown.
	 */
	private boolean isEPCValid = false;
	private boolean isUserValid = false;
	private boolean isAccessValid = false;
	private boolean isKillValid = false;

	/**
	 * Reader function saved by startApplication just before it switches the reader to Programmer.
	 */
	private String previousReaderFunction = GatewayUtils.mt;
	/**
	 * Layout of the user memory display: numBlocks blocks of bytesPerUserBlock bytes, with
	 * numBlocksPerRow blocks on each line. highlightStuff and showPopup convert clicks into block
	 * numbers using the same values that setUserLabelData used to draw the label.
	 */
	private int numBlocks = 0;
	private int bytesPerUserBlock = 4;
	private int numBlocksPerRow = 2;
	/**
	 * Block under the last click or popup, or -1 when there is none. setUserLabelData highlights
	 * it, and the permalock and hide actions use it.
	 */
	private int clickedUserBlock = -1;
	/**
	 * Lock masks for user blocks 0 to 7, with block b at bit 7 - b, so block 0 is 0x80. A value of
	 * -1 means unknown, and the permalock, hide and reveal actions then refuse to act.
	 */
	private int permalocks = -1, readlocks = -1;
	/**
	 * Reference to the outer panel, used by anonymous listeners as the parent of their error
	 * dialogs.
	 */
	private ApplicationPanel thisPanel;
	private Font coolFont;

	/**
	 * Formats numbers with thousands separators, e.g. 12345 becomes 12,345.
	 */
	private DecimalFormat bigNumFormatter = new DecimalFormat("#,###");

	//the following is used for restoring original reader state
	private ArrayList originalReaderSettings = new ArrayList();

	/**
	 * Builds every tab and control up front. The parts that depend on the reader or the display
	 * mode (extra tabs, placeholders, hex key filters) are set later in startApplication.
	 */
	public ProgrammingApplication()
    {
        setName( Messages.getString("ProgrammingApplication.Title") );
    	setTooltip( Messages.getString("ProgrammingApplication.ToolTip") );

        setLayout(new BorderLayout(0,0));
        setSleepTime(10);
        thisPanel = this;

        // used by our controls
        hexKeyListener = new HexKeyAdapter();
		// One shared focus listener reformats each programming text area when it loses focus.
		fieldFormatterFocusListener = new ProgrammingApplicationFieldFormatter(this);

		// Loads the display font from a class-path resource. On any failure it falls back to the
		// property panel's monospaced font, so opsRateLabel always gets a usable font.
		try {
			coolFont = Font.createFont(Font.TRUETYPE_FONT, this.getClass().getResourceAsStream("fonts/DS-DIGIT.TTF") );
			// Font.createFont returns a 1-point font, so it has to be scaled to 36 points before
			// use.
			coolFont = coolFont.deriveFont(36f);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Failed to load cool font :-(");
			coolFont = PropertyPanel.hugeMonoFont;
		}

        // Edge with tab panel.
        createPropertyPanel();
        // createPropertyPanel, called just above, creates the checkboxes and panels that the tab
        // change listener shows and hides, so it must run before the tabs exist.
        add( propertyPanel, BorderLayout.WEST );

        JPanel contentPanel= new JPanel(new BorderLayout(0,0));
        add(contentPanel, BorderLayout.CENTER);

        //TABBED PANEL
		singleTagPanel = createSingleTagPanel();
		multiTagPanel = createMultiTagPanel();

		// The omni and ops tabs are built here, but only startApplication adds them to mainPanel,
		// and only when the reader supports G2 ops.
		omniDemoPanel = createOmniDemoPanel();
		opsDemoPanel = createOpsDemoPanel();

		mainPanel = new JTabbedPane();
		mainPanel.addTab(Messages.getString("ProgrammingApplication.Tab.SingleTag"), singleTagPanel);
 		mainPanel.addTab(Messages.getString("ProgrammingApplication.Tab.ManyTags"), multiTagPanel);
 		mainPanel.setSelectedIndex(0);
 		mainPanel.setFont(smallFont);
		// On each tab switch, shows the controls that tab uses and reconfigures the reader for it.
		// The single-tag and multi-tag tabs set the tag list format, the omni tab shows its
		// one-time warning, and the ops tab reloads its slots from the reader. Leaving for omni or
		// ops records the property panel's visibility; returning to the first two tabs restores
		// it.
		mainPanel.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent event)
			{
				if (singleTagPanel == mainPanel.getSelectedComponent())
				{
					getAdditionalTagDataCheckBox.setVisible(true);
					tagGridButtonPanel.setVisible(false);
					propertyPanel.setVisible(propertyPanelWasVisible);
					incEachByteCheckBox.setVisible(true);
				    incSkipLettersCheckBox.setVisible(true);
				    omniEPCDataPanel.setVisible(false);
					omniEPCWordOffsetPanel.setVisible(false);
					omniDemoCheckbox.setVisible(false);
					omniDemoDelayOnePanel.setVisible(false);
					omniDemoDelayTwoPanel.setVisible(false);
					progDataUnitPanel.setVisible(true);

					setupReaderForSingleTag();
				}
				else if (multiTagPanel == mainPanel.getSelectedComponent())
				{
					getAdditionalTagDataCheckBox.setVisible(false);
					tagGridButtonPanel.setVisible(true);
					propertyPanel.setVisible(propertyPanelWasVisible);
					incEachByteCheckBox.setVisible(true);
				    incSkipLettersCheckBox.setVisible(true);
				    omniEPCDataPanel.setVisible(false);
					omniEPCWordOffsetPanel.setVisible(false);
					omniDemoCheckbox.setVisible(false);
					omniDemoDelayOnePanel.setVisible(false);
					omniDemoDelayTwoPanel.setVisible(false);
					progDataUnitPanel.setVisible(true);

					setupReaderForMultiTag();
				}
				else if(omniDemoPanel == mainPanel.getSelectedComponent())
				{
					getAdditionalTagDataCheckBox.setVisible(false);
					tagGridButtonPanel.setVisible(false);
					propertyPanelWasVisible = propertyPanel.isVisible();
					incEachByteCheckBox.setVisible(true);
				    incSkipLettersCheckBox.setVisible(false);
				    omniEPCDataPanel.setVisible(true);
					omniEPCWordOffsetPanel.setVisible(true);
				    omniDemoCheckbox.setVisible(true);
					omniDemoDelayOnePanel.setVisible(true);
					omniDemoDelayTwoPanel.setVisible(true);
					progDataUnitPanel.setVisible(false);

				    showOmniWarning();
				}
				else if(opsDemoPanel == mainPanel.getSelectedComponent())
				{
					getAdditionalTagDataCheckBox.setVisible(false);
					tagGridButtonPanel.setVisible(false);
					propertyPanelWasVisible = propertyPanel.isVisible();

					incEachByteCheckBox.setVisible(false);
				    incSkipLettersCheckBox.setVisible(false);
				    omniEPCDataPanel.setVisible(false);
					omniEPCWordOffsetPanel.setVisible(false);
				    omniDemoCheckbox.setVisible(false);
					omniDemoDelayOnePanel.setVisible(false);
					omniDemoDelayTwoPanel.setVisible(false);
					progDataUnitPanel.setVisible(true);

					configureTagOpsControls();
				}

				// Only the first two tabs (index below 2) show the programming button panel.
				buttonPanel.setVisible(panelNeedsButtons());
			}
		});


        contentPanel.add( mainPanel, BorderLayout.CENTER );

        // Created after the change listener is registered. This works because the listener reads
        // buttonPanel only when a tab actually changes, and by then buttonPanel is set.
        buttonPanel = createButtonPanel();
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);

		// Set the F1 key to toggle the properties panel
		Action toggleProperties = new ProgrammingApplicationTogglePropertiesAction(this);
		// Registered in the focused-window input map so that F1 works whichever child has focus.
		// The key string joins the input map entry to the action map entry on the next line, so
		// the two strings must match.
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F1"), "toggleProperies");
		getActionMap().put("toggleProperies", toggleProperties);
    }

	/**
	 * Joins the eight warning message parts into one dialog. The flag is cleared before the dialog
	 * opens, so later switches to the omni tab never show it again.
	 */
	private void showOmniWarning()
	{
	    if (omniWarningNeedsDisplaying)
	    {
	        omniWarningNeedsDisplaying= false;
		    GUIAlertBox.displayMessage( this,
		    		new StringBuffer(String.valueOf(Messages.getString("ProgrammingApplication.OmniWarning1")))
		    			.append(Messages.getString("ProgrammingApplication.OmniWarning2"))
		    				.append(Messages.getString("ProgrammingApplication.OmniWarning3"))
		    					.append(Messages.getString("ProgrammingApplication.OmniWarning4"))
		    						.append(Messages.getString("ProgrammingApplication.OmniWarning5"))
		    							.append(Messages.getString("ProgrammingApplication.OmniWarning6"))
		    								.append(Messages.getString("ProgrammingApplication.OmniWarning7"))
		    									.append(Messages.getString("ProgrammingApplication.OmniWarning8"))
		    										.toString() );
	    }
	}

  /**
   * Create the panels and components used within.
   */
  private void createPropertyPanel()
    {
    // Built-in property sections are added first, then the programming controls box, then the
    // sticky spacer and the start/stop control. isProgrammer is set before PROG_ANTENNA is added.
    propertyPanel = new PropertyPanel(this);
    propertyPanel.add(PropertyPanel.APP_TITLE);
    propertyPanel.setAppTitle(Messages.getString("ProgrammingApplication.PageTitle"));
    propertyPanel.isProgrammer = true;
    propertyPanel.add(PropertyPanel.PROG_ANTENNA);
    propertyPanel.add(PropertyPanel.ACQUIRE_PARAMS);
    propertyPanel.add(PropertyPanel.RF_ATTENUATION);
    propertyPanel.add(PropertyPanel.G2_MASK);
    propertyPanel.add(PropertyPanel.COMMAND_LINE);

	  JPanel programmerControlsPanel = new JPanel();
	  programmerControlsPanel.setLayout(new BoxLayout(programmerControlsPanel,
	      BoxLayout.PAGE_AXIS));
	  programmerControlsPanel.setBorder(PropertyPanel
	      .createTitledBorder(Messages.getString("ProgrammingApplication.ProgrammingControls")));
	  propertyPanel.add(programmerControlsPanel);
    // Passing this as the listener makes the field's events reach actionPerformed, which sends the
    // value to the reader.
    g2AcqAccessPwd = new ParamField(this);
    
	  g2AcqAccessPwdPanel = new ParamPanel(
	      Messages.getString("ProgrammingApplication.CurrentAccessPwd"), g2AcqAccessPwd);
	  programmerControlsPanel.add(g2AcqAccessPwdPanel);
	  
	  progDataUnitPanel = new JPanel();
	  progDataUnitPanel.setLayout(new BoxLayout(progDataUnitPanel, BoxLayout.LINE_AXIS));
	  progDataUnitPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
	  
	  JLabel progDataUnitLabel = new JLabel(Messages.getString("ProgrammingApplication.ProgramDataUnit.Label"));
	  progDataUnitLabel.setFont(PropertyPanel.tinyFont);
	  progDataUnitPanel.add(progDataUnitLabel);
	  
	  // The item texts Word and Block are sent unchanged to setProgDataUnit, and startApplication
	  // selects the reader's reply against them.
	  progDataUnitCombobox = 
        new JComboBox(new String[]{"Word","Block"});
    progDataUnitCombobox.addActionListener(this);
    progDataUnitCombobox.setFont(PropertyPanel.tinyFont);
    progDataUnitCombobox.setToolTipText(Messages.getString("ProgrammingApplication.ProgramDataUnit.ToolTip"));
    progDataUnitPanel.add(progDataUnitCombobox);
	  progDataUnitPanel.add(Box.createHorizontalStrut(10));

    // Block sizes are stored as strings; actionPerformed parses the selected one to an int before
    // sending it.
    progBlockSizeCombobox = 
		  new JComboBox(new String[]{"0","2","4","8","16","32"});
	  progBlockSizeCombobox.addActionListener(this);
	  progBlockSizeCombobox.setFont(PropertyPanel.tinyFont);
	  progBlockSizeCombobox.setToolTipText(Messages.getString("ProgrammingApplication.ProgramBlockSize.ToolTip"));
	  progDataUnitPanel.add(progBlockSizeCombobox);
	  progBlockSizeLabel=new JLabel(Messages.getString("ProgrammingApplication.ProgramBlockSize.Label"));
	  progBlockSizeLabel.setFont(PropertyPanel.tinyFont);
	  progDataUnitPanel.add(progBlockSizeLabel);
	  progDataUnitPanel.add(Box.createHorizontalGlue());
	  
	  programmerControlsPanel.add(progDataUnitPanel);
	  
	  getAdditionalTagDataCheckBox = new JCheckBox(Messages.getString("ProgrammingApplication.ShowAdditionalTagData"), true);
    getAdditionalTagDataCheckBox.setFont(PropertyPanel.tinyFont);
    getAdditionalTagDataCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
	  programmerControlsPanel.add(getAdditionalTagDataCheckBox);
	  
	  incEachByteCheckBox = new JCheckBox(Messages.getString("ProgrammingApplication.IncrementEachByte"), false);
	  incEachByteCheckBox.setFont(PropertyPanel.tinyFont);
	  incEachByteCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
	  programmerControlsPanel.add(incEachByteCheckBox);
	  
	  incSkipLettersCheckBox = new JCheckBox(Messages.getString("ProgrammingApplication.IncrementSkipLetters"), false);
	  incSkipLettersCheckBox.setFont(PropertyPanel.tinyFont);
	  incSkipLettersCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
	  programmerControlsPanel.add(incSkipLettersCheckBox);
	  
	  // Hex data written by the omni actions. incrementOmniEPC may rewrite it after each run.
	  omniEPCDataField = new JTextField("0000 0000 0000 0000");
	  omniEPCDataField.addKeyListener(new HexKeyAdapter());
	    
	  omniEPCDataField.setFont(PropertyPanel.tinyFont);
	  omniEPCDataField.setColumns(5);
	  
	  omniEPCDataPanel = new ParamPanel(
	        Messages.getString("ProgrammingApplication.EPCData"), 
	        omniEPCDataField, 
	        4,
	        false);
	  omniEPCDataPanel.setVisible(false);
	  programmerControlsPanel.add(omniEPCDataPanel);
	  	  
	  // doOmniTagAction adds this value to 2 to get the word pointer of the write.
	  omniEPCWordOffsetField = new ParamField(null, 0, 16);
	  omniEPCWordOffsetField.setColumns(2);
	  omniEPCWordOffsetField.setText(0);
	  
	  omniEPCWordOffsetPanel = new ParamPanel(
	        Messages.getString("ProgrammingApplication.WordPtr"), 
	        omniEPCWordOffsetField, 
	        4,
	        false);
	  omniEPCWordOffsetPanel.setVisible(false);
	  programmerControlsPanel.add(omniEPCWordOffsetPanel);
	  
	  // Shared by the demo checkbox and both delay fields. Any change sets omniDemoNextActionTime
	  // to 0, so the demo acts on its next pass using the new settings.
	  ActionListener omniDemoActionListener = 
	    new ActionListener() 
	      { public void actionPerformed(ActionEvent event) 
          {
          //reset the omni demo timing
            omniDemoNextActionTime = 0;
          }//actionPerformed(ActionEvent event)
        };
	   //omni demo checkbox
     omniDemoCheckbox = 
       new JCheckBox(Messages.getString("ProgrammingApplication.OmniDemoCheckbox"), false);
	   omniDemoCheckbox.setFont(PropertyPanel.tinyFont);
	   omniDemoCheckbox.setAlignmentX(Component.LEFT_ALIGNMENT);
     omniDemoCheckbox.setVisible(false);
     omniDemoCheckbox.addActionListener(omniDemoActionListener);

	   programmerControlsPanel.add(omniDemoCheckbox);
	   
	   //omni demo delay 1
	   omniDemoDelayOneField = new ParamField(this, 0, 99);
	   omniDemoDelayOneField.setColumns(2);
	   omniDemoDelayOneField.setText(0);
     omniDemoDelayOneField.addActionListener(omniDemoActionListener);
	  
	   omniDemoDelayOnePanel = new ParamPanel(
	        Messages.getString("ProgrammingApplication.OmniDemoDelay1"),
	        omniDemoDelayOneField,
	        4,
	        2,
	        false);
	   omniDemoDelayOnePanel.setVisible(false);
	   programmerControlsPanel.add(omniDemoDelayOnePanel);

	   //omni demo delay 2
	   omniDemoDelayTwoField = new ParamField(this, 0, 99);
     omniDemoDelayTwoField.setColumns(2);
     omniDemoDelayTwoField.setText(0);
     omniDemoDelayTwoField.addActionListener(omniDemoActionListener);
    
     omniDemoDelayTwoPanel = new ParamPanel(
          Messages.getString("ProgrammingApplication.OmniDemoDelay2"),
          omniDemoDelayTwoField,
          4,
          2,
          false);
     omniDemoDelayTwoPanel.setVisible(false);
     programmerControlsPanel.add(omniDemoDelayTwoPanel);

	   //Tag Grid Buttons...
	   tagGridButtonPanel = new JPanel(new GridLayout(1, 2, 0, 0));
     tagGridButtonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
     tagGridButtonPanel.setVisible(false);

	   clearTagGridButton =
        new JButton(Messages.getString("ProgrammingApplication.Button.ClearGrid"));
      clearTagGridButton.addActionListener(this);
      clearTagGridButton.setFont(PropertyPanel.smallFont);

      sortTagGridButton =
        new JButton(Messages.getString("ProgrammingApplication.Button.SortGrid"));
      sortTagGridButton.addActionListener(this);
      sortTagGridButton.setFont(PropertyPanel.smallFont);
      
      tagGridButtonPanel.add(clearTagGridButton);
      tagGridButtonPanel.add(sortTagGridButton);
      programmerControlsPanel.add(tagGridButtonPanel);
	   
	   // The spacer and start/stop control are added after the programmer box, so they come after
	   // it in the panel.
	   propertyPanel.add(PropertyPanel.STICKY_SPACE);
	   propertyPanel.add(PropertyPanel.START_STOP);
 	  }//createPropertyPanel()


	//	single-tag view
    public JComponent createSingleTagPanel()
	{
    	// Four-column grid. Row 0 holds the EPC area across all four columns. Column 0 of rows 1–2
    	// holds the tag status panel. Row 1 holds the access password, kill password and UTID in
    	// columns 1–3, and row 2 holds the user data across columns 1–3. gbc is reused, so each
    	// section resets every field it depends on.
    	JPanel singleTagPanel = new JPanel(new GridBagLayout());
    	GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
    			GridBagConstraints.CENTER, GridBagConstraints.NONE,
        		new Insets(0, 0, 0, 0), 0, 0);
    	
    	//	section 1 - tag EPC
    	gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 4;
		gbc.gridheight = 1;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.NONE;
		// A read-only text area is used instead of a label so the user can select part of the EPC
		// for masking. It starts with a single space.
		tagEPCLabel = new JTextArea(GatewayUtils.spc, 4, 40);
		tagEPCLabel.setEditable(false);
		tagEPCLabel.setOpaque(true);
		tagEPCLabel.setFont(epcMono40Font);
		tagEPCLabel.setForeground(Color.green);
		tagEPCLabel.setSelectionColor(Color.yellow);
		tagEPCLabel.setSelectedTextColor(Color.black);
        tagEPCLabel.setLineWrap(true);
        tagEPCLabel.setWrapStyleWord(true);
		tagEPCLabel.setBorder(PropertyPanel.createTitledBorder(Messages.getString("ProgrammingApplication.EPCArea"), //$NON-NLS-1$
		        smallFont, true));
		// This panel's mouse handlers open the popup for this area on release.
		tagEPCLabel.addMouseListener(this);
		singleTagPanel.add(tagEPCLabel, gbc);
		
		//	section 2 - tag lock state
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 2;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.VERTICAL;
		// The status panel takes the extra horizontal space. The weight is set back to 0 after it
		// is added.
		gbc.weightx = 1.0;
		
		//	tag manufacturer, tag model, lock EPC, access, kill and user 
	    lockStatePanel = new JPanel();
		lockStatePanel.setBorder(PropertyPanel.createTitledBorder(Messages.getString("ProgrammingApplication.TagStatusArea"), //$NON-NLS-1$
				smallFont, true));
		lockStatePanel.setAlignmentY(JComponent.TOP_ALIGNMENT);
		lockStatePanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc2 = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
	    		GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
	    		new Insets(0, 0, 0, 0), 0, 0);
		gbc2.gridx = 0;
		gbc2.gridy = 0;
		gbc2.gridwidth = 2;
		manufacturerLabel = new JLabel(GatewayUtils.spc, SwingConstants.CENTER);
	    manufacturerLabel.setFont(medMonoFont);
	    lockStatePanel.add(manufacturerLabel, gbc2);
	    gbc2.gridx = 0;
	    gbc2.gridy++;
	    gbc2.gridwidth = 2;
	    tagModelLabel = new JLabel(GatewayUtils.spc, SwingConstants.CENTER);
	    tagModelLabel.setFont(medMonoFont);
	    lockStatePanel.add(tagModelLabel, gbc2);
	    gbc2.gridx = 0;
	    gbc2.gridy++;
	    gbc2.gridwidth = 1;
	    JLabel epcHeadingLabel = new JLabel(Messages.getString("ProgrammingApplication.Lock.EPC"));
	    epcHeadingLabel.setFont(medMonoFont);
	    epcHeadingLabel.setHorizontalAlignment(SwingConstants.RIGHT);
	    lockStatePanel.add(epcHeadingLabel, gbc2);
	    gbc2.gridx++;
	    lockEPCLabel = new JLabel(NO_LOCK_DATA_TEXT);
	    lockEPCLabel.setFont(medMonoFont);
	    lockEPCLabel.setForeground(Color.yellow);
	    lockStatePanel.add(lockEPCLabel, gbc2);
	    gbc2.gridx = 0;
	    gbc2.gridy++;
	    gbc2.gridwidth = 1;
	    JLabel accessHeadingLabel = new JLabel(Messages.getString("ProgrammingApplication.Lock.Access"));
	    accessHeadingLabel.setFont(medMonoFont);
	    accessHeadingLabel.setHorizontalAlignment(SwingConstants.RIGHT);
	    lockStatePanel.add(accessHeadingLabel, gbc2);
	    gbc2.gridx++;
	    lockAccessLabel = new JLabel(NO_LOCK_DATA_TEXT);
	    lockAccessLabel.setFont(medMonoFont);
	    lockAccessLabel.setForeground(Color.yellow);
	    lockStatePanel.add(lockAccessLabel, gbc2);
	    gbc2.gridx = 0;
	    gbc2.gridy++;
	    gbc2.gridwidth = 1;
	    JLabel killHeadingLabel = new JLabel(Messages.getString("ProgrammingApplication.Lock.Kill"));
	    killHeadingLabel.setFont(medMonoFont);
	    killHeadingLabel.setHorizontalAlignment(SwingConstants.RIGHT);
	    lockStatePanel.add(killHeadingLabel, gbc2);
	    gbc2.gridx++;
	    lockKillLabel = new JLabel(NO_LOCK_DATA_TEXT);
	    lockKillLabel.setFont(medMonoFont);
	    lockKillLabel.setForeground(Color.yellow);
	    lockStatePanel.add(lockKillLabel, gbc2);
	    gbc2.gridx = 0;
	    gbc2.gridy++;
	    gbc2.gridwidth = 1;
	    JLabel userHeadingLabel = new JLabel(Messages.getString("ProgrammingApplication.Lock.User"));
	    userHeadingLabel.setFont(medMonoFont);
	    userHeadingLabel.setHorizontalAlignment(SwingConstants.RIGHT);
	    lockStatePanel.add(userHeadingLabel, gbc2);
	    gbc2.gridx++;
	    lockUserLabel = new JLabel(NO_LOCK_DATA_TEXT);
	    lockUserLabel.setFont(medMonoFont);
	    lockUserLabel.setForeground(Color.yellow);
	    lockStatePanel.add(lockUserLabel, gbc2);
	    singleTagPanel.add(lockStatePanel, gbc);
	    
	    // Set back so the password cells take no extra width.
	    gbc.weightx = 0.0;

    	//	section 3 - access and kill passwords
	    gbc.gridx = 1;
	    gbc.gridy = 1;
	    gbc.gridwidth = 1;
	    gbc.gridheight = 1;
	    gbc.anchor = GridBagConstraints.CENTER;
	    gbc.fill = GridBagConstraints.BOTH;
	    accessPwdLabel = new JLabel(NO_PASSWORD_TEXT, SwingConstants.CENTER);
	    accessPwdLabel.setBorder(PropertyPanel.createTitledBorder(Messages.getString("ProgrammingApplication.AccessPwdArea"),
	    		smallFont, true));
	    accessPwdLabel.setFont(medMonoFont);
	    accessPwdLabel.setForeground(Color.yellow);
	    // The password and user labels start hidden. runExtraTagData shows them once it has read a
	    // single tag's extra data.
	    accessPwdLabel.setVisible(false);
	    accessPwdLabel.addMouseListener(this);
	    singleTagPanel.add(accessPwdLabel, gbc);

    	gbc.gridx = 2;
	    gbc.gridy = 1;
	    gbc.gridwidth = 1;
	    gbc.gridheight = 1;
	    gbc.anchor = GridBagConstraints.CENTER;
	    gbc.fill = GridBagConstraints.BOTH;
	    killPwdLabel = new JLabel(NO_PASSWORD_TEXT, SwingConstants.CENTER);
	    killPwdLabel.setBorder(PropertyPanel.createTitledBorder(Messages.getString("ProgrammingApplication.KillPwdArea"),
	    		smallFont, true));
	    killPwdLabel.setFont(medMonoFont);
	    killPwdLabel.setForeground(Color.yellow);
	    killPwdLabel.setVisible(false);
	    killPwdLabel.addMouseListener(this);
	    singleTagPanel.add(killPwdLabel, gbc);
	    
    	//	section 4 - UTID
    	gbc.gridx = 3;
	    gbc.gridy = 1;
	    gbc.gridwidth = 1;
	    gbc.gridheight = 1;
	    gbc.anchor = GridBagConstraints.WEST;
	    gbc.fill = GridBagConstraints.NONE;
	    // The UTID cell takes the remaining width on the right, and weightx is reset below.
	    gbc.weightx = 1.0;
	    higgsUTIDLabel = new JLabel(NO_UTID_DATA_TEXT, SwingConstants.CENTER);
	    higgsUTIDLabel.setBorder(PropertyPanel.createTitledBorder(Messages.getString("ProgrammingApplication.UTIDArea"),
	    		smallFont, true));
	    higgsUTIDLabel.setFont(medMonoFont);
	    higgsUTIDLabel.setForeground(Color.yellow);
	    singleTagPanel.add(higgsUTIDLabel, gbc);
	    
	    gbc.weightx = 0.0;
	    
    	//	section 5 - user data
    	gbc.gridx = 1;
	    gbc.gridy = 2;
	    gbc.gridwidth = 3;
	    gbc.gridheight = 1;
	    gbc.anchor = GridBagConstraints.WEST;
	    gbc.fill = GridBagConstraints.NONE;
	    userDataLabel = new JLabel(GatewayUtils.mt, SwingConstants.CENTER);
	    userDataLabel.setBorder(PropertyPanel.createTitledBorder(Messages.getString("ProgrammingApplication.UserArea"), smallFont, true));
	    userDataLabel.setFont(medMonoFont);
	    userDataLabel.setForeground(Color.yellow);
	    userDataLabel.setVisible(false);
	    userDataLabel.addMouseListener(this);
	    // Renders the placeholder layout for an empty user bank so the label has content and a
	    // size before any tag is read.
	    setUserLabelData(GatewayUtils.mt);
	    singleTagPanel.add(userDataLabel, gbc);

    	//	mask popup menu
        maskPopupMenu = new JPopupMenu(Messages.getString("ProgrammingApplication.Popup.Mask")); //$NON-NLS-1$
        maskMenuItem = new JMenuItem(Messages.getString("ProgrammingApplication.PopupItem.MaskOnSelection")); //$NON-NLS-1$
        // Masks reader acquisition to the selected EPC characters, or clears the mask when nothing
        // is selected. Character positions become bit positions by removing separator characters.
        // Mode 0 has a separator every 3rd character and 4 bits per character, mode 1 every 5th,
        // and ASCII mode none, with 8 bits per character.
        maskMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String selection = tagEPCLabel.getSelectedText();
                if (selection == null)
                    selection = GatewayUtils.mt;
                // Outside ASCII mode, spaces and newlines are removed so the length counts only
                // data characters.
                if (epcDisplayMode != 2)
                    selection = selection.replaceAll(GatewayUtils.spc, GatewayUtils.mt).replaceAll(GatewayUtils.nl, GatewayUtils.mt);
                if (selection.equals(GatewayUtils.mt))
                {
                	// The property panel gets the first chance to apply the mask. Only when
                	// setG2Mask returns false does this code write the mask to the reader itself.
                	if (!propertyPanel.setG2Mask(0, 0, 0, GatewayUtils.mt, false)) {
	                    // 0 mask value turns masking off
	                    try
	                    {
	                        reader.setAcqG2Mask("0");
	                    }
	                    catch (AlienReaderException ex)
	                    {
	                    	GUIAlertBox.displayError(thisPanel,
	                    			"Communicate with the Reader\nPlease check that the Reader is switched on and plugged in.", ex);
	                    	// After the error dialog, a reader failure here sends the user back to
	                    	// the reader menu.
	                    	ApplicationManager.returnToReaderMenu();
	                    }
                	}
                }
                else
                {
                    int ignoreEveryNthChar, bitsPerChar;
                    switch (epcDisplayMode)
                    {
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
                        break;
                    }
                    // Example in mode 1 with "1001 1002 1003": selecting "1002" gives start 5, and
                    // 5 - 5/5 = 4 data characters, so bitPtr is 16 and bitLen is 16. The mask is
                    // then set at bit 48 (16 + 32).
                    int startChar = tagEPCLabel.getSelectionStart();
                    startChar = startChar - (startChar / ignoreEveryNthChar);
                    int bitLen = selection.length() * bitsPerChar;
                    int bitPtr = startChar * bitsPerChar;
                    if (epcDisplayMode == 2)
                        selection = Converters.toHexString(selection.getBytes(), GatewayUtils.mt);
                    // An odd number of hex characters is padded with a 0 to make whole bytes, e.g.
                    // ABC becomes ABC0, while bitLen still limits the mask to 12 bits.
                    if ((selection.length() % 2) == 1)
                    	selection = selection + "0";
                    if (!propertyPanel.setG2Mask(1, bitPtr + 32,
                            bitLen, Converters.reformatTagID(selection), false))
                    {
						try
						{
	                        reader.setAcqG2Mask(1, bitPtr + 32,
	                                bitLen, Converters.reformatTagID(selection));
						}
						catch (AlienReaderException ex)
						{
	                    	GUIAlertBox.displayError(thisPanel,
	                    			"Communicate with the Reader\nPlease check that the Reader is switched on and plugged in.", ex);
	                    	ApplicationManager.returnToReaderMenu();
						}
                    }
                    // Clears the selection after masking.
                    tagEPCLabel.select(0, 0);
                }
            }
        });
        useThisDataMenuItem = new JMenuItem(Messages.getString("ProgrammingApplication.PopupItem.CopyThisEPC")); //$NON-NLS-1$
        // The action command, which showPopup sets to EPC, Access, Kill or User, chooses which
        // displayed value is copied into the matching programming field and onto the system
        // clipboard. Any other command copies nothing.
        useThisDataMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String cmd = e.getActionCommand();
                String data = null;
                if (cmd.equals("EPC")) {
                	// getEPCLabelEPC turns the display text back into raw form for the programming
                	// field.
                	data = getEPCLabelEPC();
                	programEPCField.setText(data);
                	programEPCField.grabFocus();
                }
                else if (cmd.equals("Access")) {
                	data = accessPwdLabel.getText();
                	programAccessField.setText(data);
                	programAccessField.grabFocus();
                }
                else if (cmd.equals("Kill")) {
                	data = killPwdLabel.getText();
                	programKillField.setText(data);
                	programKillField.grabFocus();
                }
                else if (cmd.equals("User")) {
                	data = getUserLabelData();
                	programUserField.setText(data);
                	programUserField.grabFocus();
                }
                if (data != null) {
                	Toolkit toolKit = getToolkit();
                	Clipboard clipboard = toolKit.getSystemClipboard();
                	clipboard.setContents(new StringSelection(data), null);
                }
            }
        });
        // showPopup sets this item's action command to HideBlock or RevealBlock, and
        // actionPerformed matches on that text.
        hideBlockMenuItem = new JMenuItem(Messages.getString("ProgrammingApplication.PopupItem.HideThisBlock")); //$NON-NLS-1$
        hideBlockMenuItem.addActionListener(this);
        permalockBlockMenuItem = new JMenuItem(Messages.getString("ProgrammingApplication.PopupItem.PermalockThisBlock")); //$NON-NLS-1$
        // A fixed action command lets actionPerformed recognise this item by its text.
        permalockBlockMenuItem.setActionCommand("PermalockBlock");
        permalockBlockMenuItem.addActionListener(this);
        maskPopupMenu.add(useThisDataMenuItem);
        maskPopupMenu.add(maskMenuItem);
        maskPopupMenu.add(hideBlockMenuItem);
        maskPopupMenu.add(permalockBlockMenuItem);
        return singleTagPanel;
	}


    //	multi-tag view
    public JComponent createMultiTagPanel()
	{
    	// The grid is a JList of TagGridElement entries that runTagRead fills. doMultiTagAction
    	// programs the selected entries.
    	JPanel multiPanel = new JPanel(new BorderLayout(0, 0));

        //create a tag grid list with a vertical wrap orientation
        tagGridModel = new DefaultListModel<>();
        tagGridList = new JList<>(tagGridModel);
        // VERTICAL_WRAP with a visible row count of -1 fills each column top to bottom and then
        // moves right, using as many rows as the viewport height allows.
        tagGridList.setLayoutOrientation(JList.VERTICAL_WRAP);
        tagGridList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        tagGridList.setVisibleRowCount(-1);
        
        // set renderer and background color
        tagGridList.setBackground(Color.black);
        // The renderer colours entries by the programmed and error flags that doMultiTagAction
        // sets.
        tagGridList.setCellRenderer(new TagGridCellRenderer(this));
        tagGridList.addListSelectionListener(new MyListSelectionHandler());
        
        //add the tag grid to a scroller
        JScrollPane tagGridScroller = new JScrollPane(tagGridList, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
        		ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        tagGridScroller.setBorder(PropertyPanel.createTitledBorder(Messages.getString("ProgrammingApplication.CurrentTaglist"), //$NON-NLS-1$
        			medFont, true));
        multiPanel.add(tagGridScroller, BorderLayout.CENTER);

		// the south component has the tag totals status
        JPanel statusPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        multiPanel.add(statusPanel, BorderLayout.SOUTH);

        JLabel totalTagsHeader = new JLabel(Messages.getString("ProgrammingApplication.TotalTags")); //$NON-NLS-1$
        JLabel selectedTagsHeader = new JLabel(Messages.getString("ProgrammingApplication.SelectedTags")); //$NON-NLS-1$
        totalTagsLabel = new JLabel("0"); //$NON-NLS-1$
        selectedTagsLabel = new JLabel("0"); //$NON-NLS-1$
        totalTagsHeader.setFont(tinyFont);
		selectedTagsHeader.setFont(tinyFont);
		totalTagsLabel.setFont(tinyFont);
		selectedTagsLabel.setFont(tinyFont);
		totalTagsLabel.setForeground(Color.yellow);
		selectedTagsLabel.setForeground(Color.yellow);
        statusPanel.add(totalTagsHeader);
        statusPanel.add(totalTagsLabel);
        statusPanel.add(selectedTagsHeader);
        statusPanel.add(selectedTagsLabel);

        return multiPanel;
	}
   

   /**
    * Forwards both press and release events. showOpsPopup checks isPopupTrigger, which some
    * platforms report on press and others on release.
    */
   private static class opsPopupListener extends MouseAdapter {

	   final ProgrammingApplication owner;
	   
	    private opsPopupListener(ProgrammingApplication application) {
			super();
			owner = application;
	    }
	    
	    public void mousePressed(MouseEvent e) {
	        owner.showOpsPopup(e);
	    }

	    public void mouseReleased(MouseEvent e) {
	        owner.showOpsPopup(e);
	    }
   }
   
	   /**************************************************
     * Builds the omni write demo panel: a title on top, the
     * blast/block/word buttons with their result labels in a
     * gridbag in the center, and a refreshable tag list on the right.
     ***************************************************/
    public JComponent createOmniDemoPanel() {
    	
        // Fixed button sizes keep the three omni rows the same height whether or not the icons
        // load.
        final Dimension btnMinSize = new Dimension(209, 130);
        final Dimension btnPrefSize = new Dimension(252, 164);
        
        JPanel omniPanel = new JPanel(new BorderLayout(0, 0));

        JLabel omniWriteLabel = new JLabel(Messages.getString("ProgrammingApplication.OmniWriteLabelHTML"));
        omniWriteLabel.setFont(new Font(GatewayUtils.sserif, Font.BOLD, 72));
        omniWriteLabel.setForeground(PropertyPanel.foregroundColor);
        omniWriteLabel.setHorizontalAlignment(SwingConstants.CENTER);
        omniPanel.add(omniWriteLabel, BorderLayout.NORTH);

       /**************************************************
        * Gridbag panel to control buttons & labels
        ***************************************************/
       JPanel omniTestPanel = new JPanel();
       omniPanel.add(omniTestPanel, BorderLayout.CENTER);
       omniTestPanel.setLayout(new GridBagLayout());
       final Insets normalInset = new Insets(5,5,5,5);
       final Insets leftIndentInset = new Insets(5,25,5,5);
       GridBagConstraints gbc = new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.CENTER,
    		   GridBagConstraints.NONE,normalInset,0,0); 

       // sizing weights and fill modes for the button and label columns
       final double weightButton = 0.5;
       final double weightLabel = 0.5;
       final int fillButton = GridBagConstraints.NONE;
       final int fillLabel = GridBagConstraints.BOTH;

       /* first row, button column */
       gbc.gridx = 0;
       gbc.gridy = 0;
       gbc.weightx = weightButton;
       gbc.fill = fillButton;
       gbc.insets = normalInset;

       /*****************************
        * OMNI BLAST button & labels
        *****************************/
       omniBlastButton = new JButton(Messages.getString("ProgrammingApplication.Button.Omni.BlastH4"));
       // The three omni buttons only store an action code; doOmniTagAction does the work on the
       // next application pass.
       omniBlastButton.addActionListener(this);
       omniBlastButton.setFont(PropertyPanel.hugeFont);
       omniBlastButton.setForeground(Color.yellow);
       omniBlastButton.setMinimumSize(btnMinSize);
       omniBlastButton.setPreferredSize(btnPrefSize);
       omniBlastButton.setSize(btnPrefSize);
       // If loading the icons fails, the message is printed and the button stays text-only.
       try {
           ImageIcon icn1 = new ImageIcon(ImageIO.read(getClass().getResource("icons/blast1.jpg")));
           ImageIcon icn2 = new ImageIcon(ImageIO.read(getClass().getResource("icons/blast2.jpg")));
           omniBlastButton.setIcon(icn1);
           omniBlastButton.setPressedIcon(icn2);
           omniBlastButton.setIconTextGap(0);
           omniBlastButton.setHorizontalTextPosition(SwingConstants.CENTER);
       }
       catch(Exception e) {
           System.err.println(e.getMessage());
       }
       omniTestPanel.add(omniBlastButton, gbc);

       // With zero arguments, formatOmniData and formatOmniResults render the dash placeholders.
       omniBlastDataLabel = new JLabel(formatOmniData(0, 0));
       omniBlastDataLabel.setFont(PropertyPanel.largeFont);
       omniBlastDataLabel.setForeground(PropertyPanel.foregroundColor);

       omniBlastResultsLabel = new JLabel(formatOmniResults(0, 0));
       omniBlastResultsLabel.setFont(PropertyPanel.hugeFont);
       omniBlastResultsLabel.setForeground(Color.green);
       omniBlastResultsLabel.setVisible(true);

       JPanel omniBlastResultsPanel = new JPanel();
       omniBlastResultsPanel.setLayout(new BoxLayout(omniBlastResultsPanel, BoxLayout.PAGE_AXIS));
       omniBlastResultsPanel.add(omniBlastDataLabel);
       omniBlastResultsPanel.add(omniBlastResultsLabel);

       gbc.gridx++;
       gbc.weightx = weightLabel;
       gbc.fill = fillLabel;
       gbc.insets = leftIndentInset;
       omniTestPanel.add(omniBlastResultsPanel, gbc);

       /*****************************
        * OMNI BLOCK button & labels
        *****************************/
       gbc.gridx = 0;
       gbc.gridy++;
       gbc.weightx = weightButton;
       gbc.fill = fillButton;
       gbc.insets = normalInset;

       omniBlockButton = new JButton(Messages.getString("ProgrammingApplication.Button.Omni.Block"));
       omniBlockButton.addActionListener(this);
       omniBlockButton.setFont(PropertyPanel.hugeFont);
       omniBlockButton.setForeground(Color.yellow);
       omniBlockButton.setMinimumSize(btnMinSize);
       omniBlockButton.setPreferredSize(btnPrefSize);
       omniBlockButton.setSize(btnPrefSize);
       try {
           ImageIcon icn1 = new ImageIcon(ImageIO.read(getClass().getResource("icons/bricks_block.jpg")));
           ImageIcon icn2 = new ImageIcon(ImageIO.read(getClass().getResource("icons/bricks_block_gray.jpg")));
           omniBlockButton.setIcon(icn1);
           omniBlockButton.setPressedIcon(icn2);
           omniBlockButton.setIconTextGap(0);
           omniBlockButton.setHorizontalTextPosition(SwingConstants.CENTER);
           omniBlockButton.setVerticalTextPosition(SwingConstants.BOTTOM);
       }
       catch(Exception e) {
           System.err.println(e.getMessage());
       }
       omniTestPanel.add(omniBlockButton, gbc);

       omniBlockDataLabel = new JLabel(formatOmniData(0, 0));
       omniBlockDataLabel.setFont(PropertyPanel.largeFont);
       omniBlockDataLabel.setForeground(PropertyPanel.foregroundColor);

       omniBlockResultsLabel = new JLabel(formatOmniResults(0, 0));
       omniBlockResultsLabel.setFont(PropertyPanel.hugeFont);
       omniBlockResultsLabel.setForeground(Color.green);

       JPanel omniBlockResultsPanel = new JPanel();
       omniBlockResultsPanel.setLayout(new BoxLayout(omniBlockResultsPanel, BoxLayout.PAGE_AXIS));
       omniBlockResultsPanel.add(omniBlockDataLabel);
       omniBlockResultsPanel.add(omniBlockResultsLabel);

       gbc.gridx++;
       gbc.weightx = weightLabel;
       gbc.fill = fillLabel;
       gbc.insets = leftIndentInset;
       omniTestPanel.add(omniBlockResultsPanel, gbc);
       
      /********************************
       * OMNI WORD button & labels
       ********************************/
       gbc.gridx = 0;
       gbc.gridy++;
       gbc.weightx = weightButton;
       gbc.fill = fillButton;
       gbc.insets = normalInset;

       omniWordButton = new JButton(Messages.getString("ProgrammingApplication.Button.Omni.Word"));
       omniWordButton.addActionListener(this);
       omniWordButton.setFont(PropertyPanel.hugeFont);
       omniWordButton.setForeground(Color.yellow);
       omniWordButton.setMinimumSize(btnMinSize);
       omniWordButton.setSize(btnPrefSize);
       omniWordButton.setPreferredSize(btnPrefSize);
       try {
           ImageIcon icn1 = new ImageIcon(ImageIO.read(getClass().getResource("icons/bricks_word.jpg")));
           ImageIcon icn2 = new ImageIcon(ImageIO.read(getClass().getResource("icons/bricks_word_gray.jpg")));
           omniWordButton.setIcon(icn1);
           omniWordButton.setPressedIcon(icn2);
           omniWordButton.setIconTextGap(0);
           omniWordButton.setHorizontalTextPosition(SwingConstants.CENTER);
           omniWordButton.setVerticalTextPosition(SwingConstants.BOTTOM);
       }
       catch(Exception e) {
           System.err.println(e.getMessage());
       }
       omniTestPanel.add(omniWordButton, gbc);

       omniWordDataLabel = new JLabel(formatOmniData(0, 0));
       omniWordDataLabel.setFont(PropertyPanel.largeFont);
       omniWordDataLabel.setForeground(PropertyPanel.foregroundColor);

       omniWordResultsLabel = new JLabel(formatOmniResults(0, 0));
       omniWordResultsLabel.setFont(PropertyPanel.hugeFont);
       omniWordResultsLabel.setForeground(Color.green);

       JPanel omniWordResultsPanel = new JPanel();
       omniWordResultsPanel.setLayout(new BoxLayout(omniWordResultsPanel, BoxLayout.PAGE_AXIS));
       omniWordResultsPanel.add(omniWordDataLabel);
       omniWordResultsPanel.add(omniWordResultsLabel);

       gbc.gridx++;
       gbc.weightx = weightLabel;
       gbc.fill = fillLabel;
       gbc.insets = leftIndentInset;
       omniTestPanel.add(omniWordResultsPanel, gbc);

       /*
        * Create a refresh button and a textarea for the omni panel
        */
       JPanel taglistPanel = new JPanel();
       taglistPanel.setLayout(new BoxLayout(taglistPanel, BoxLayout.PAGE_AXIS));
       taglistPanel.add(Box.createGlue());

       // Refreshes the text area through ACTION_OMNI_TAGLIST on the next pass instead of reading
       // the reader directly.
       omniTaglistButton = new JButton(Messages.getString("ProgrammingApplication.Button.Omni.RefreshTaglist"));
       omniTaglistButton.addActionListener(this);
       omniTaglistButton.setFont(PropertyPanel.largeFont);
       omniTaglistButton.setAlignmentX(Component.CENTER_ALIGNMENT);
       // A large maximum size lets BoxLayout stretch the button to the column's width.
       omniTaglistButton.setMaximumSize(new Dimension(999, 999));
       taglistPanel.add(omniTaglistButton);

       omniTaglistTextArea = new JTextArea();
       omniTaglistTextArea.setFont(PropertyPanel.smallMonoFont);

       JScrollPane omniTaglistScroller =
    	   new JScrollPane(omniTaglistTextArea,
    			   ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
    			   ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
       omniTaglistScroller.setAlignmentX(Component.CENTER_ALIGNMENT);
       omniTaglistScroller.setPreferredSize(new Dimension(300, 700));
       taglistPanel.add(omniTaglistScroller);
       taglistPanel.add(Box.createGlue());
       omniPanel.add(taglistPanel, BorderLayout.EAST);

       return omniPanel;
    }

    /**
     * The rate is tags per minute: 50 tags in 1,500 ms gives 50 * 60000 / 1500 = 2,000. A zero
     * time or tag count shows dashes, so the division never runs with zero.
     */
    private void displayOpsResults(long time, int numTags) {
    	opsRateLabel.setText(time > 0 ? bigNumFormatter.format(numTags * 60000 / time) : "--");
    	opsResultsTagsLabel.setText(numTags > 0 ? bigNumFormatter.format(numTags) : "--");
		opsResultsTimeLabel.setText(time > 0 ? bigNumFormatter.format(time) : "---");
    }
    
    /**
     * Resets the figures to dashes, then uses the tags label to show the message.
     */
    private void displayOpsResults(String message) {
    	displayOpsResults(0, 0);
		opsResultsTagsLabel.setText(message);
    }

    /**
     * Left column: the Go button and the tag, time and rate figures. Middle: the eight op slots.
     * Centre of the panel: the results table.
     */
    private JPanel createOpsDemoPanel() {

    	JPanel opsDemoPanel = new JPanel(new BorderLayout(0, 0));
    	
        Box topBox = Box.createHorizontalBox();
        opsDemoPanel.add(topBox, BorderLayout.NORTH);

    	Box opsResultsBox = Box.createVerticalBox();
    	topBox.add(opsResultsBox);
    	opsResultsBox.add(Box.createVerticalGlue());

    	opsButton = new JButton(Messages.getString("ProgrammingApplication.Button.TagOpsGo"));
    	opsButton.addActionListener(this);
    	opsButton.setFont(PropertyPanel.largeFont);
    	opsButton.setForeground(Color.black);
    	opsButton.setBackground(Color.green);
    	opsButton.setHorizontalAlignment(SwingConstants.CENTER);
    	opsButton.setAlignmentX(Component.LEFT_ALIGNMENT);
    	opsButton.setPreferredSize(new Dimension(120, 60));
    	opsButton.setMaximumSize(new Dimension(120, 60));
    	opsResultsBox.add(opsButton);
    	opsResultsBox.add(Box.createVerticalGlue());

    	opsResultsTagsLabel = new JLabel("--");
    	opsResultsTagsLabel.setFont(PropertyPanel.largeFont);
    	opsResultsTagsLabel.setForeground(new Color(104, 153, 255));
    	opsResultsTagsLabel.setAlignmentY(1.0f);
    	JLabel opsResultsTagsUnitsLabel = new JLabel(Messages.getString("ProgrammingApplication.OpsResultsTags"));
    	opsResultsTagsUnitsLabel.setFont(PropertyPanel.mediumFont);
    	opsResultsTagsUnitsLabel.setForeground(PropertyPanel.foregroundColor);
    	opsResultsTagsUnitsLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 0));
    	opsResultsTagsUnitsLabel.setAlignmentY(1.0f);
    	Box opsTagsBox = Box.createHorizontalBox();
    	opsTagsBox.add(Box.createHorizontalStrut(10));
    	opsTagsBox.add(opsResultsTagsLabel);
    	opsTagsBox.add(opsResultsTagsUnitsLabel);
    	opsTagsBox.setAlignmentX(Component.LEFT_ALIGNMENT);
    	opsTagsBox.setMaximumSize(new Dimension(200, 20));
    	opsResultsBox.add(opsTagsBox);

    	opsResultsTimeLabel = new JLabel("--");
    	opsResultsTimeLabel.setFont(PropertyPanel.largeFont);
    	opsResultsTimeLabel.setForeground(new Color(0xcc0000));
    	opsResultsTimeLabel.setAlignmentY(1.0f);
    	JLabel opsResultsEndUnitsLabel = new JLabel(Messages.getString("ProgrammingApplication.OpsResults.msec"));
    	opsResultsEndUnitsLabel.setFont(PropertyPanel.mediumFont);
    	opsResultsEndUnitsLabel.setForeground(PropertyPanel.foregroundColor);
    	opsResultsEndUnitsLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 0));
    	opsResultsEndUnitsLabel.setAlignmentY(1.0f);
    	Box opsResultsTimeBox = Box.createHorizontalBox();
    	opsResultsTimeBox.add(Box.createHorizontalStrut(10));
    	opsResultsTimeBox.add(opsResultsTimeLabel);
    	opsResultsTimeBox.add(opsResultsEndUnitsLabel);
    	opsResultsTimeBox.setAlignmentX(Component.LEFT_ALIGNMENT);
    	opsResultsTimeBox.setMaximumSize(new Dimension(200, 20));
    	opsResultsBox.add(opsResultsTimeBox);

    	opsRateLabel = new JLabel("--");
    	opsRateLabel.setFont(coolFont);
    	opsRateLabel.setForeground(Color.green);
    	opsRateLabel.setAlignmentY(1.0f);
    	opsRateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    	JLabel opsRateUnitsLabel = new JLabel(Messages.getString("ProgrammingApplication.OpsResults.tpm"));
    	opsRateUnitsLabel.setFont(PropertyPanel.mediumFont);
    	opsRateUnitsLabel.setForeground(PropertyPanel.foregroundColor);
    	opsRateUnitsLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 3, 0));
    	opsRateUnitsLabel.setAlignmentY(1.0f);
    	opsRateUnitsLabel.setHorizontalAlignment(SwingConstants.LEFT);
    	Box opsRateBox = Box.createHorizontalBox();
    	opsRateBox.add(Box.createHorizontalStrut(10));
    	opsRateBox.add(opsRateLabel);
    	opsRateBox.add(opsRateUnitsLabel);
    	opsRateBox.setAlignmentX(Component.LEFT_ALIGNMENT);
    	opsRateBox.setMaximumSize(new Dimension(200, 20));
    	opsResultsBox.add(opsRateBox);

    	// Shows dashes until the first run.
    	displayOpsResults(0, 0);

    	/*
    	 * Actual Tagops
    	 */
    	opsResultsBox.add(Box.createVerticalGlue());

    	Box tagopsBox = Box.createVerticalBox();
    	topBox.add(tagopsBox);

    	// small gap above the tagops controls
    	tagopsBox.add(Box.createVerticalStrut(3));

    	// Slots are numbered from 1 for the reader. Each starts as a disabled G2Read placeholder
    	// until configureTagOpsControls loads the real op.
    	for (int i = 0; i < tagopsControls.length; ++i) {
    		tagopsControls[i] = new TagopsControl(i + 1, "G2Read");
    		tagopsControls[i].setEnabled(false);
    		tagopsBox.add(tagopsControls[i]);
    	}

    	topBox.add(Box.createHorizontalGlue());
    	topBox.add(Box.createHorizontalGlue());
    	
    	opsTagTable = new TagOpsTagTable();
    	opsTagTable.setBorder(PropertyPanel.createTitledBorder(Messages.getString("ProgrammingApplication.TagOpsResults")));
    	opsTagTable.setEPCDisplayMode(epcDisplayMode);
    	opsTagTable.setDetailsEnabled(false);
    	opsTagTable.setGraphicPersistEnabled(false);
    	// Popup handling goes through opsPopupListener, which calls showOpsPopup on this panel.
    	opsTagTable.table.addMouseListener(new opsPopupListener(this));
    	opsDemoPanel.add(opsTagTable, BorderLayout.CENTER);

    	return opsDemoPanel;
    }
    
    /**
     * Loads each slot's op from the reader. A slot whose read fails is only logged and keeps its
     * previous setting, and the remaining slots still load. It needs an open reader.
     */
    private void configureTagOpsControls() {
        for (int i = 0; i < tagopsControls.length; ++i) {
            try {
                String ops = reader.getAcquireG2Ops(i + 1);
                tagopsControls[i].configureControlForReaderOps(ops);
            } catch (AlienReaderException e) {
                e.printStackTrace();
            }
        }
    }
    
	/* --- Code --- */
	public JPanel createButtonPanel() {
		// Four grid columns: EPC and user data; access and kill passwords with the kill button;
		// locking above image programming; and the results panel. The image warning sits under
		// column 2 and spans two cells.
		Font commonButtonPanelFont = tinyFont; // default font
		Dimension maxDim = new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridBagLayout());
		
		// set up the constraints
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0);

		// ----- column 1 -----
		// column 1 has the EPC/User block boxed up
		Box epcUserBox = Box.createVerticalBox();

		// add to the button box
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridheight = 2;
		buttonPanel.add(epcUserBox, gbc);

		/**
		 * ##################################################################################
		 * ##################################################################################
		 * 		EPC Data Programming
		 * ##################################################################################
		 * ##################################################################################
		 */
		JPanel epcControlPanel = new JPanel();
		epcControlPanel.setBorder(PropertyPanel.createTitledBorder(Messages.getString("ProgrammingApplication.EPCData"), tinyFont, false));
		epcControlPanel.setFont(medMonoFont);
		epcControlPanel.setForeground(Color.yellow);

		SpringLayout epcSprings = new SpringLayout();
		epcControlPanel.setLayout(epcSprings);

		epcUserBox.add(epcControlPanel);
		
		// EPC Data Programming Button ----------------------------------------------------------------
		programEPCButton = new JButton(Messages.getString("ProgrammingApplication.Button.ProgramEPC")); //$NON-NLS-1$
		programEPCButton.addActionListener(this);
		programEPCButton.setFont(commonButtonPanelFont);
		programEPCButton.setMnemonic(KeyEvent.VK_P);
		
		// EPC Data Text Entry Field ----------------------------------------------------------------
		programEPCField = new JTextArea("1001 1002 1003 1004 1005 1006", 4, 80); //$NON-NLS-1$
		programEPCField.setFont(smallMonoFont);
		programEPCField.addKeyListener(new SubmitKeyAdapter(programEPCField, programEPCButton));
		programEPCField.addFocusListener(fieldFormatterFocusListener);
		programEPCField.setLineWrap(true);
		programEPCField.setWrapStyleWord(true);
		programEPCField.setBorder(BorderFactory.createLineBorder(PropertyPanel.foregroundColor, 1));
		programEPCField.setMaximumSize(new Dimension(600, 70));
		// Passing null makes the area inherit its container's traversal keys, so Tab moves focus
		// instead of being typed into the text.
		programEPCField.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		programEPCField.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
		
		// EPC Increment Label ----------------------------------------------------------------
		JLabel incrementEPCLabel = new JLabel(Messages.getString("ProgrammingApplication.Increment.abbreviated")); //$NON-NLS-1$
		incrementEPCLabel.setFont(tinyFont);
		incrementEPCLabel.setForeground(PropertyPanel.foregroundColor);

		// EPC Increment ComboBox ----------------------------------------------------------------
        programEPCDataIncComboBox = new JComboBox(new String[] { 
	    		Messages.getString("ProgrammingApplication.Increment.Off"), //$NON-NLS-1$
	    		Messages.getString("ProgrammingApplication.Increment.Always"), //$NON-NLS-1$
	    		Messages.getString("ProgrammingApplication.Increment.Success"), //$NON-NLS-1$
	    		Messages.getString("ProgrammingApplication.Increment.Fail") //$NON-NLS-1$
	    });
	    // The default increment rule is to increment after a successful write.
	    programEPCDataIncComboBox.setSelectedItem(Messages.getString("ProgrammingApplication.Increment.Success")); //$NON-NLS-1$
		programEPCDataIncComboBox.setFont(commonButtonPanelFont);

		// ----- add ALL to boxed panels -----
		epcControlPanel.add(programEPCField);
		epcControlPanel.add(programEPCButton);
		epcControlPanel.add(incrementEPCLabel);
		epcControlPanel.add(programEPCDataIncComboBox);
		
		// ----- constraints -----
		epcSprings.putConstraint(SpringLayout.NORTH, programEPCField, 0, SpringLayout.NORTH, epcControlPanel);
		epcSprings.putConstraint(SpringLayout.WEST, programEPCField, 2, SpringLayout.WEST, epcControlPanel);
		epcSprings.putConstraint(SpringLayout.EAST, epcControlPanel, 2, SpringLayout.EAST, programEPCField);

		epcSprings.putConstraint(SpringLayout.NORTH, programEPCButton, 3, SpringLayout.SOUTH, programEPCField);
		epcSprings.putConstraint(SpringLayout.WEST, programEPCButton, 0, SpringLayout.WEST, programEPCField);
		
		epcSprings.putConstraint(SpringLayout.NORTH, programEPCDataIncComboBox, 0, SpringLayout.NORTH, programEPCButton);
		epcSprings.putConstraint(SpringLayout.EAST, programEPCDataIncComboBox, 0, SpringLayout.EAST, programEPCField);
		epcSprings.putConstraint(SpringLayout.SOUTH, epcControlPanel, 1, SpringLayout.SOUTH, programEPCButton);

		// The label is placed just left of the combo, with its bottom 3 pixels above the combo's
		// bottom.
		epcSprings.putConstraint(SpringLayout.SOUTH, incrementEPCLabel, -3, SpringLayout.SOUTH, programEPCDataIncComboBox);
		epcSprings.putConstraint(SpringLayout.EAST, incrementEPCLabel, 1, SpringLayout.WEST, programEPCDataIncComboBox);

		/**
		 * ##################################################################################
		 * ##################################################################################
		 * 		User Data Programming
		 * ##################################################################################
		 * ##################################################################################
		 */
		JPanel userControlPanel = new JPanel();
		userControlPanel.setBorder(PropertyPanel.createTitledBorder(Messages.getString("ProgrammingApplication.UserData"), tinyFont, false)); //$NON-NLS-1$
		userControlPanel.setFont(medMonoFont);
		userControlPanel.setForeground(Color.yellow);
		
		SpringLayout userSprings = new SpringLayout();
		userControlPanel.setLayout(userSprings);
		
		epcUserBox.add(userControlPanel);
		
		// User Data Button ----------------------------------------------------------------
        programUserButton = new JButton(Messages.getString("ProgrammingApplication.Button.ProgramUser")); //$NON-NLS-1$
		programUserButton.addActionListener(this);
		programUserButton.setFont(commonButtonPanelFont);
		programUserButton.setMnemonic(KeyEvent.VK_U);

		// User Data Text Entry Field ----------------------------------------------------------------
		programUserField = new JTextArea("A001 A002 A003 A004 A005 A006 A007 A008", 4, 100); //$NON-NLS-1$
		programUserField.setFont(smallMonoFont);
		programUserField.addKeyListener(new SubmitKeyAdapter(programUserField, programUserButton));
		programUserField.addFocusListener(fieldFormatterFocusListener);
		programUserField.setLineWrap(true);
		programUserField.setWrapStyleWord(true);
		programUserField.setBorder(BorderFactory.createLineBorder(PropertyPanel.foregroundColor, 1));
		programUserField.setMaximumSize(new Dimension(600, 70));
		programUserField.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		programUserField.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);

		// User Data Increment Label ----------------------------------------------------------------
		JLabel incrementUserLabel = new JLabel(Messages.getString("ProgrammingApplication.Increment.abbreviated")); //$NON-NLS-1$
		incrementUserLabel.setFont(tinyFont);
		incrementUserLabel.setForeground(PropertyPanel.foregroundColor);

		// User Data Increment ComboBox ----------------------------------------------------------------
        programUserDataIncComboBox = new JComboBox(new String[] { 
        		Messages.getString("ProgrammingApplication.Increment.Off"), //$NON-NLS-1$
	    		Messages.getString("ProgrammingApplication.Increment.Always"), //$NON-NLS-1$
	    		Messages.getString("ProgrammingApplication.Increment.Success"), //$NON-NLS-1$
	    		Messages.getString("ProgrammingApplication.Increment.Fail") //$NON-NLS-1$
	    });
        programUserDataIncComboBox.setSelectedItem(Messages.getString("ProgrammingApplication.Increment.Success")); //$NON-NLS-1$
		programUserDataIncComboBox.setFont(commonButtonPanelFont);
		
		// ----- add ALL to boxed panels -----
		userControlPanel.add(programUserField);
		userControlPanel.add(programUserButton);
		userControlPanel.add(incrementUserLabel);
		userControlPanel.add(programUserDataIncComboBox);
		
		// ----- constraints -----
		userSprings.putConstraint(SpringLayout.NORTH, programUserField, 0, SpringLayout.NORTH, userControlPanel);
		userSprings.putConstraint(SpringLayout.WEST, programUserField, 2, SpringLayout.WEST, userControlPanel);
		userSprings.putConstraint(SpringLayout.EAST, userControlPanel, 2, SpringLayout.EAST, programUserField);

		userSprings.putConstraint(SpringLayout.NORTH, programUserButton, 3, SpringLayout.SOUTH, programUserField);
		userSprings.putConstraint(SpringLayout.WEST, programUserButton, 0, SpringLayout.WEST, programUserField);
		
		userSprings.putConstraint(SpringLayout.NORTH, programUserDataIncComboBox, 0, SpringLayout.NORTH, programUserButton);
		userSprings.putConstraint(SpringLayout.EAST, programUserDataIncComboBox, 0, SpringLayout.EAST, programUserField);
		userSprings.putConstraint(SpringLayout.SOUTH, userControlPanel, 1, SpringLayout.SOUTH, programUserButton);

		userSprings.putConstraint(SpringLayout.SOUTH, incrementUserLabel, -3, SpringLayout.SOUTH, programUserDataIncComboBox);
		userSprings.putConstraint(SpringLayout.EAST, incrementUserLabel, 1, SpringLayout.WEST, programUserDataIncComboBox);

		// ----- column 2 -----
		// column 2 has the Access/Kill block boxed up 
		Box accessKillBox = Box.createVerticalBox();

		// add to the button box
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.gridheight = 2;
		buttonPanel.add(accessKillBox, gbc);

		/**
		 * BOXED EDIT PANEL
		 * ##################################################################################
		 * ##################################################################################
		 * 		Access Password Programming
		 * ##################################################################################
		 * ##################################################################################
		 * 
		 */

		Box accessControlBox = Box.createVerticalBox();
		accessControlBox.setBorder(PropertyPanel.createTitledBorder(Messages.getString("ProgrammingApplication.AccessPassword"), tinyFont, false)); //$NON-NLS-1$
		accessControlBox.setFont(medMonoFont);
		accessControlBox.setForeground(Color.yellow);
		accessControlBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		accessControlBox.setMaximumSize(maxDim);

		accessKillBox.add(accessControlBox);

		// Access Password Button ----------------------------------------------------------------
		programAccessButton = new JButton(Messages.getString("ProgrammingApplication.Button.ProgramAccessPassword")); //$NON-NLS-1$
		programAccessButton.addActionListener(this);
		programAccessButton.setFont(commonButtonPanelFont);
		programAccessButton.setMnemonic(KeyEvent.VK_A);
		programAccessButton.setAlignmentX(Component.LEFT_ALIGNMENT);
		programAccessButton.setMaximumSize(maxDim);

		// Access Password Text Entry Field ----------------------------------------------------------------
		programAccessField = new JTextArea("0000 0000", 1, 11); //$NON-NLS-1$

		programAccessField.addKeyListener(hexKeyListener);
		programAccessField.setFont(smallMonoFont);
		programAccessField.addKeyListener(new SubmitKeyAdapter(programAccessField, programAccessButton));
		programAccessField.addFocusListener(fieldFormatterFocusListener);
		programAccessField.setLineWrap(false);
		programAccessField.setAlignmentX(Component.LEFT_ALIGNMENT);
		programAccessField.setBorder(BorderFactory.createLineBorder(PropertyPanel.foregroundColor, 1));
		programAccessField.setMaximumSize(maxDim);
		programAccessField.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		programAccessField.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);

		// ----- add ALL to boxed panels -----
		accessControlBox.add(programAccessField);
		accessControlBox.add(Box.createVerticalStrut(4));
	    accessControlBox.add(programAccessButton);

	    accessKillBox.add(Box.createVerticalStrut(10));

	    /**
	     * BOXED EDIT PANEL
	     * ##################################################################################
		 * ##################################################################################
		 * 		Kill Password Programming
		 * ##################################################################################
		 * ##################################################################################

		 */
		Box killControlBox = Box.createVerticalBox();
		killControlBox.setBorder(PropertyPanel.createTitledBorder(Messages.getString("ProgrammingApplication.KillPassword"), tinyFont, false)); //$NON-NLS-1$
		killControlBox.setFont(medMonoFont);
		killControlBox.setForeground(Color.yellow);
	    killControlBox.setAlignmentX(Component.LEFT_ALIGNMENT);
	    killControlBox.setMaximumSize(maxDim);
	    
		accessKillBox.add(killControlBox);

	    // Kill Password Programming Button ----------------------------------------------------------------
		programKillButton = new JButton(Messages.getString("ProgrammingApplication.Button.ProgramKillPassword")); //$NON-NLS-1$
		programKillButton.addActionListener(this);
		programKillButton.setFont(commonButtonPanelFont);
		programKillButton.setMnemonic(KeyEvent.VK_K);

		programKillButton.setMaximumSize(maxDim);
		programKillButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		// Kill Password Text Entry Field ----------------------------------------------------------------
		programKillField = new JTextArea("0000 0000", 1, 11); //$NON-NLS-1$
		programKillField.addKeyListener(hexKeyListener);
		programKillField.setFont(smallMonoFont);
		programKillField.addKeyListener(new SubmitKeyAdapter(programKillField, programKillButton));
		programKillField.addFocusListener(fieldFormatterFocusListener);
		programKillField.setLineWrap(false);
	    programKillField.setAlignmentX(Component.CENTER_ALIGNMENT);
	    programKillField.setMaximumSize(maxDim);
	    programKillField.setBorder(BorderFactory.createLineBorder(PropertyPanel.foregroundColor, 1));
		programKillField.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		programKillField.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);

		// Kill Tag Button ----------------------------------------------------------------
		killButton = new JButton(Messages.getString("ProgrammingApplication.Button.KillTag")); //$NON-NLS-1$
		killButton.addActionListener(this);
		killButton.setFont(commonButtonPanelFont);
	    killButton.setAlignmentX(Component.CENTER_ALIGNMENT);

	    // ----- add ALL to boxed panels -----
		killControlBox.add(programKillField);
		killControlBox.add(Box.createVerticalStrut(4));
		killControlBox.add(programKillButton);
		killControlBox.add(Box.createVerticalStrut(24));
		killControlBox.add(killButton);

		/* ----- column 3 ----- */
		// column 3 has the Lock and Image blocks boxed up 
		Box lockImageBox = Box.createVerticalBox();

		// add to the button box
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.gridheight = 1;
		buttonPanel.add(lockImageBox, gbc);

		/**
		 * BOXED EDIT PANEL
		 * ##################################################################################
		 * ##################################################################################
		 * 		Locking
		 * ##################################################################################
		 * ##################################################################################

		 */
		Box lockControlBox = Box.createVerticalBox();
		lockControlBox.setBorder(PropertyPanel.createTitledBorder(Messages.getString("ProgrammingApplication.Locking"), tinyFont, false)); //$NON-NLS-1$
		lockControlBox.setFont(medMonoFont);
		lockControlBox.setForeground(Color.yellow);
		lockControlBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		lockControlBox.setMaximumSize(maxDim);
		
		lockImageBox.add(lockControlBox);
		
		//  Lock Type ComboBox ----------------------------------------------------------------
		lockTypeComboBox = new JComboBox(new String[] { "Lock","PermaLock","Unlock","PermaUnlock" });
	    lockTypeComboBox.setSelectedItem(Messages.getString("ProgrammingApplication.LockType.Lock")); //$NON-NLS-1$
		lockTypeComboBox.setFont(commonButtonPanelFont);
		lockTypeComboBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		lockTypeComboBox.setMaximumSize(maxDim);
		
		// Lock Bank ComboBox (Memory) ------------------------------------------------------
		lockBankComboBox = new JComboBox(new String[] {
	    		Messages.getString("ProgrammingApplication.Bank.EPC"), //$NON-NLS-1$
	    		Messages.getString("ProgrammingApplication.Bank.AccessPassword"), //$NON-NLS-1$
	    		Messages.getString("ProgrammingApplication.Bank.KillPassword"), //$NON-NLS-1$
	    		Messages.getString("ProgrammingApplication.Bank.User") //$NON-NLS-1$
	    }); 
	    // The bank texts come from Messages and are appended to Lock or Unlock to form the reader
	    // command, so they must be the bank names the reader expects.
	    lockBankComboBox.setSelectedItem(Messages.getString("ProgrammingApplication.Bank.EPC")); //$NON-NLS-1$
	    lockBankComboBox.setFont(commonButtonPanelFont);
	    lockBankComboBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		lockBankComboBox.setMaximumSize(maxDim);

	    // Lock Button ----------------------------------------------------------------
		lockButton = new JButton(Messages.getString("ProgrammingApplication.Button.LockUnlock")); //$NON-NLS-1$
		lockButton.addActionListener(this);
		lockButton.setFont(commonButtonPanelFont);
		lockButton.setMnemonic(KeyEvent.VK_L);
	    lockButton.setAlignmentX(Component.LEFT_ALIGNMENT);
	    lockButton.setMaximumSize(maxDim);
		
		// ----- add ALL to boxed panels -----
		lockControlBox.add(lockTypeComboBox);
		lockControlBox.add(Box.createVerticalStrut(4));
		lockControlBox.add(lockBankComboBox);
		lockControlBox.add(Box.createVerticalStrut(4));
	    lockControlBox.add(lockButton);
	    
		lockImageBox.add(Box.createVerticalStrut(10));
		
		/**
		 * BOXED EDIT PANEL
		 * ##################################################################################
		 * ##################################################################################
		 * 	Load Alien Image To Tag
		 * ##################################################################################
		 * ##################################################################################
		 */
		JPanel loadImageControlPanel = new JPanel();
		loadImageControlPanel.setBorder(PropertyPanel.createTitledBorder(Messages.getString("ProgrammingApplication.LoadAlienImage"), tinyFont, false)); //$NON-NLS-1$
		loadImageControlPanel.setFont(medMonoFont);
		loadImageControlPanel.setForeground(Color.yellow);
		BoxLayout loadImageLayout = new BoxLayout(loadImageControlPanel, BoxLayout.PAGE_AXIS);
		loadImageControlPanel.setLayout(loadImageLayout);
		loadImageControlPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		loadImageControlPanel.setMaximumSize(maxDim);

		lockImageBox.add(loadImageControlPanel);
		
		// Alien Image Map ComboBox ------------------------------------------------------------------------
        alienImageMapComboBox = new JComboBox(OLD_MAPS); 
        // Starts with OLD_MAPS. startApplication and runExtraTagData replace the model to suit the
        // reader and the tag.
        alienImageMapComboBox.setSelectedIndex(0);
        alienImageMapComboBox.setFont(commonButtonPanelFont);
        alienImageMapComboBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        
		// Program Image From Map Button ----------------------------------------------------------------
		programImageButton = new JButton(Messages.getString("ProgrammingApplication.Button.ProgramImage")); //$NON-NLS-1$
		programImageButton.addActionListener(this);
		programImageButton.setFont(commonButtonPanelFont);
		programImageButton.setMnemonic(KeyEvent.VK_I);
	    programImageButton.setAlignmentX(Component.LEFT_ALIGNMENT);

		// ----- add ALL to boxed panels -----
		loadImageControlPanel.add(alienImageMapComboBox);
		loadImageControlPanel.add(Box.createVerticalStrut(4));
		loadImageControlPanel.add(programImageButton);
		
		// Alien Image Programming Warning
		gbc.gridx = 2;
		gbc.gridy = 1;
		gbc.gridwidth = 2;
		gbc.gridheight = 1;
		alienImageMapWarningLabel = new JLabel(Messages.getString("ProgrammingApplication.Warning.ProgramImageHTML")); //$NON-NLS-1$
		alienImageMapWarningLabel.setFont(teenyFont);
		
		buttonPanel.add(alienImageMapWarningLabel, gbc);
		
		/**
		 * ##################################################################################
		 * ##################################################################################
		 * 		Program Results
		 * ##################################################################################
		 * ##################################################################################
		 */
		JPanel resultsPanel;

		// ----- add to the button box -----
		gbc.gridx = 3;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		
		resultsPanel = new JPanel();
		resultsPanel.setBorder(PropertyPanel.createTitledBorder(Messages.getString("ProgrammingApplication.ProgramResults"), tinyFont, false)); //$NON-NLS-1$
		
		buttonPanel.add(resultsPanel, gbc);

		resultsPanel.setLayout(new GridBagLayout());

		// set up
		GridBagConstraints gbc2 = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0);

		// programRepsHeadingLabel ----------------------------------------------
		gbc2.gridx = 0;
		gbc2.gridy = 0;
		gbc2.anchor = GridBagConstraints.EAST;
		JLabel programRepsHeadingLabel = new JLabel(Messages.getString("ProgrammingApplication.ProgramResults.RepetitionsEquals")); //$NON-NLS-1$

		programRepsHeadingLabel.setFont(commonButtonPanelFont);
		programRepsHeadingLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		programRepsHeadingLabel.setAlignmentY(0.5f);
		resultsPanel.add(programRepsHeadingLabel, gbc2);

		// programRepsField --------------------------------------------------
		gbc2.gridx ++;
		gbc2.anchor = GridBagConstraints.WEST;
		// Number of repetitions for doSingleTagAction. Multi-tag runs ignore it and act once per
		// selected tag.
		programRepsField = new ParamField(this, 1, 100);
		programRepsField.setText(1);
		programRepsField.setAlignmentY(0.5f);
		resultsPanel.add(programRepsField, gbc2);

		// successRateHeadingLabel ----------------------------------------------
		gbc2.gridx = 0;
		gbc2.gridy ++;
		gbc2.anchor = GridBagConstraints.EAST;
		JLabel successRateHeadingLabel = new JLabel(Messages.getString("ProgrammingApplication.ProgramResults.GoodAndTotal")); //$NON-NLS-1$
		successRateHeadingLabel.setFont(commonButtonPanelFont);
		successRateHeadingLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		resultsPanel.add(successRateHeadingLabel, gbc2);

		// successRateLabel --------------------------------------------------
		gbc2.gridx ++;
		gbc2.anchor = GridBagConstraints.WEST;
		// The results panel labels are rewritten after every repetition or tag by both programming
		// handlers.
		successRateLabel = new JLabel("0 / 0"); //$NON-NLS-1$
		successRateLabel.setFont(commonButtonPanelFont);
		successRateLabel.setForeground(Color.yellow);
		resultsPanel.add(successRateLabel, gbc2);

		// elapsedTimeHeadingLabel ----------------------------------------------
		gbc2.gridx = 0;
		gbc2.gridy ++;
		gbc2.anchor = GridBagConstraints.EAST;
		JLabel elapsedTimeHeadingLabel = new JLabel(Messages.getString("ProgrammingApplication.ProgramResults.MsecTotalEquals")); //$NON-NLS-1$
		elapsedTimeHeadingLabel.setFont(commonButtonPanelFont);
		elapsedTimeHeadingLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		resultsPanel.add(elapsedTimeHeadingLabel, gbc2);

		// elapsedTimeLabel --------------------------------------------------
		gbc2.gridx ++;
		gbc2.anchor = GridBagConstraints.WEST;
		elapsedTimeLabel = new JLabel("0"); //$NON-NLS-1$
		elapsedTimeLabel.setFont(commonButtonPanelFont);
		elapsedTimeLabel.setForeground(Color.yellow);
		resultsPanel.add(elapsedTimeLabel, gbc2);

		// timePerOperationHeadingLabel ----------------------------------------
		gbc2.gridx = 0;
		gbc2.gridy ++;
		gbc2.anchor = GridBagConstraints.EAST;
		JLabel timePerOperationHeadingLabel = new JLabel(Messages.getString("ProgrammingApplication.ProgramResults.MsecPerRepetition")); //$NON-NLS-1$
		timePerOperationHeadingLabel.setFont(commonButtonPanelFont);
		timePerOperationHeadingLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		resultsPanel.add(timePerOperationHeadingLabel, gbc2);

		// timePerOperationLabel --------------------------------------------------
		gbc2.gridx ++;
		gbc2.anchor = GridBagConstraints.WEST;
		timePerOperationLabel = new JLabel("0"); //$NON-NLS-1$
		timePerOperationLabel.setFont(commonButtonPanelFont);
		timePerOperationLabel.setForeground(Color.yellow);
		resultsPanel.add(timePerOperationLabel, gbc2);

		// operationsPerSecHeadingLabel --------------------------------------------------
		gbc2.gridx = 0;
		gbc2.gridy ++;
		gbc2.anchor = GridBagConstraints.EAST;
		JLabel operationsPerSecHeadingLabel = new JLabel(Messages.getString("ProgrammingApplication.ProgramResults.RepetitionsPerSecond")); //$NON-NLS-1$
		operationsPerSecHeadingLabel.setFont(commonButtonPanelFont);
		operationsPerSecHeadingLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		resultsPanel.add(operationsPerSecHeadingLabel, gbc2);

		// operationsPerSecLabel --------------------------------------------------
		gbc2.gridx ++;
		gbc2.anchor = GridBagConstraints.WEST;
		operationsPerSecLabel = new JLabel("0"); //$NON-NLS-1$
		operationsPerSecLabel.setFont(commonButtonPanelFont);
		operationsPerSecLabel.setForeground(Color.yellow);
		resultsPanel.add(operationsPerSecLabel, gbc2);
		
		return buttonPanel;
	}


  /**
  Open the reader, save its settings if requested, detect its capabilities,
  configure the panels for it, and start running.
  */
  public void startApplication()
  {
    // Clearing isPaused lets runApplication start working instead of only sending keep-alives.
    isPaused = false;

    // no pending action
    action = ACTION_NONE;

    propertyPanel.selectStartStopButton(true);

    // open the selected reader
    try
    {
      reader = ReaderManager.getOpenReader();
      
      // read and hold any settings we'll be changing
      if (Preferences.get("RestoreReaderSettings", false))
      {
        // Each info command's reply is split into lines, and the lines from index 3 on are stored
        // exactly as received. stopApplication later sends each stored line as a command. If a
        // command fails, only that group is skipped.
        try
        {
          String[] taglistStrs = reader.doReaderCommand("i Taglist").split("\r\n");
          if (taglistStrs.length > 3)
          {
            for (int i = 3; i < taglistStrs.length; i++)
            {
              originalReaderSettings.add(taglistStrs[i]);
            }
          }
        }
        catch (AlienReaderException are)
        {
        }

        try
        {
          String[] taglistStrs = reader.doReaderCommand("i Acquire").split("\r\n");
          if (taglistStrs.length > 3)
          {
            for (int i = 3; i < taglistStrs.length; i++)
            {
              originalReaderSettings.add(taglistStrs[i]);
            }
          }
        }
        catch (AlienReaderException are)
        {
        }

        try
        {
          String[] taglistStrs = reader.doReaderCommand("i Program").split("\r\n");
          if (taglistStrs.length > 3)
          {
            for (int i = 3; i < taglistStrs.length; i++)
            {
              originalReaderSettings.add(taglistStrs[i]);
            }
          }
        }
        catch (AlienReaderException are)
        {
        }

        try
        {
          // Replies to get commands are stored whole and replayed the same way.
          originalReaderSettings.add(reader.doReaderCommand("get NotifyMode"));
        }
        catch (AlienReaderException are)
        {
        }

        try
        {
          originalReaderSettings.add(reader.doReaderCommand("get RFModulation"));
        }
        catch (AlienReaderException are)
        {
        }

        try
        {
          originalReaderSettings.add(reader.doReaderCommand("get RFAttenuation"));
        }
        catch (AlienReaderException are)
        {
        }
        
        try
        {
          originalReaderSettings.add(reader.doReaderCommand("get AntennaSequence"));
        }
        catch (AlienReaderException are)
        {
        }
      }

      // configure the reader for application settings
      // Auto mode 0 in case it's not expected
      reader.setAutoMode(0);
      // load the default tag list format
      reader.setDefaultTagListFormat();
      // set the reader's command timeout
      reader.setTimeOutMilliseconds(30000);

      // Read before the capability probes because the image capability check below looks at it.
      readerType = reader.getReaderType();

      // turn off notification and tag persistence, and use Inventory acquire mode
      try
      {
        // All three calls share one try, so a failure in the first call skips the other two.
        reader.setNotifyMode(0);
        reader.setPersistTime(-1);
        reader.setAcquireMode("Inventory");
      }
      catch (AlienReaderException are)
      {
        // do nothing, since old readers may not support these commands
      }

      /*
      Figure out what capabilities the reader has.  Capability set includes:
        Gen 2 programming
        Alien image
      */
      readerSupportsAdvancedG2Programming = false;
      readerSupportsProgramAlienImage = false;
      // getProgG2AccessPwd serves as the probe. If it throws, both flags stay false.
      try
      {
        reader.getProgG2AccessPwd();
        readerSupportsAdvancedG2Programming = true;
        readerSupportsProgramAlienImage = true;
        // these reader types don't program the Alien image
        if ((readerType.indexOf("9650") >= 0) ||
          (readerType.indexOf("9680") >= 0))
        {
          readerSupportsProgramAlienImage = false;
        }
      }
      catch (AlienReaderException are)
      {
        // do nothing, since old readers may not support these commands
      }

      /*
      If the data unit can be read, enable the data unit and block size
      controls and use the Higgs 2 image maps; otherwise disable them and
      use the old image maps.
      */
      try
      {
        // setSelectedItem ignores a value that is not in the Word/Block list, so the block-size
        // check reads back what the combo actually shows. The selection also fires
        // actionPerformed, which writes the same unit back to the reader.
        String dataUnit = reader.getProgDataUnit();
        progDataUnitCombobox.setSelectedItem(dataUnit);
        progDataUnitCombobox.setEnabled(true);
        boolean dataUnitIsBlock =
          progDataUnitCombobox.getSelectedItem().equals("Block");
        progBlockSizeCombobox.setEnabled(dataUnitIsBlock);
        progBlockSizeLabel.setEnabled(dataUnitIsBlock);
        // The block size is turned into text to match the string items; selecting it also fires
        // actionPerformed, which sends the size back.
        progBlockSizeCombobox.setSelectedItem(
          GatewayUtils.mt + reader.getProgBlockSize());
        alienImageMapComboBox.setModel(NEW_H2_MAPS);
      }
      catch (AlienReaderException are)
      {
        // old readers won't support these commands
        progDataUnitCombobox.setEnabled(false);
        progBlockSizeCombobox.setEnabled(false);
        progBlockSizeLabel.setEnabled(false);
        alienImageMapComboBox.setModel(OLD_MAPS);
      }

      /*
      Probe for the HideAlienUserBlocks command.  A command error other
      than "Error 1" means the reader supports user block locks.
      */
      readerSupportsUserBlockLocks = false;
      try
      {
        // Any exception type other than a command error leaves the flag false.
        reader.doReaderCommand("HideAlienUserBlocks");
      }
      catch (AlienReaderCommandErrorException arcee)
      {
        if (!arcee.getMessage().startsWith("Error 1"))
        {
          readerSupportsUserBlockLocks = true;
        }
      }
      catch (AlienReaderException are)
      {
        // the reader doesn't support user block locks
      }

      /*
      Check whether the reader supports Gen 2 tag ops; if so, use
      Gen 2 acquire session 2.
      */
      readerSupportsG2Ops = false;
      try
      {
        // If the read succeeds the reader supports ops, and the acquire session is then set to 2.
        reader.getAcquireG2Ops();
        readerSupportsG2Ops = true;
        reader.setAcquireG2Session(2);
      }
      catch (AlienReaderException are)
      {
        // do nothing, since old readers may not support these commands
      }

      // check whether the reader supports Gen 2 tag data acquisition
      readerSupportsTagData = false;
      try
      {
        reader.getAcquireG2TagData();
        readerSupportsTagData = true;
      }
      catch (AlienReaderException are)
      {
        // do nothing, since old readers may not support these commands
      }

      // Saved first because the next line changes the reader function to Programmer.
      previousReaderFunction = reader.getReaderFunction();
      reader.setReaderFunction("Programmer"); //$NON-NLS-1$
      propertyPanel.configurePanelForReader(reader);

  	  try
  	  {
        // If the reader rejects the command, the field falls back to the literal shown below.
        g2AcqAccessPwd.setText(reader.getAcqG2AccessPwd());
  	  }
  	  catch (AlienReaderCommandErrorException arcee)
  	  {
  		  // fall back to an all-zero password
  		  g2AcqAccessPwd.setText("00 00 00 00");
  	  }

      try
      {
        // A map the combo does not list leaves the current selection; a command error selects the
        // first map.
        String mapStr = reader.getProgAlienImageMap();
        alienImageMapComboBox.setSelectedItem(mapStr);
      }
      catch (AlienReaderCommandErrorException arcee)
      {
        // fall back to the first map
        alienImageMapComboBox.setSelectedIndex(0);
      }
    }
    catch (Exception e)
    {
      // Any failure while opening or configuring the reader shows an alert and stops the
      // application, which also closes the reader.
      GUIAlertBox.displayError(this,
        Messages.getString("ProgrammingApplication.Alert.OpenReader"), e);
      this.stopApplication();
      return;
    }

    // Readers that support ops get the TagOps tab, plus OmniWrite when the ProgOmniWrite
    // preference is set. Readers without ops lose both tabs if an earlier start added them.
    if (readerSupportsG2Ops)
    {
      if (mainPanel.indexOfTab(Messages.getString("ProgrammingApplication.Tab.OmniWrite")) < 0)
      {
        mainPanel.addTab(Messages.getString("ProgrammingApplication.Tab.TagOps"), opsDemoPanel);
        if (Preferences.get("ProgOmniWrite", false))
        {
          mainPanel.addTab(Messages.getString("ProgrammingApplication.Tab.OmniWrite"), omniDemoPanel);
        }
      }
    }
    else
    {
      if (mainPanel.indexOfTab(Messages.getString("ProgrammingApplication.Tab.TagOps")) >= 0)
      {
        mainPanel.removeTabAt(
          mainPanel.indexOfTab(Messages.getString("ProgrammingApplication.Tab.TagOps")));
      }
      if (mainPanel.indexOfTab(Messages.getString("ProgrammingApplication.Tab.OmniWrite")) >= 0)
      {
        mainPanel.removeTabAt(
          mainPanel.indexOfTab(Messages.getString("ProgrammingApplication.Tab.OmniWrite")));
      }
    }

    // reset these in case we have data from before
    tagGridModel.removeAllElements();
    // Clears tag data left over from an earlier session before polling starts.
    omniTaglistTextArea.setText(GatewayUtils.mt);

    // read the EPC display mode preference
    epcDisplayMode = Preferences.get("EPC_DisplayMode", 1);

    // ASCII mode removes the hex key filter so any character can be typed. Both hex modes add it
    // back and choose the EPC font, column count and placeholders.
    if (epcDisplayMode == 2)
    {
      // remove the hex display filters
      programEPCField.removeKeyListener(hexKeyListener);
      programUserField.removeKeyListener(hexKeyListener);

      // set the EPC font and number of columns
      tagEPCLabel.setFont(epcMono40Font);
      tagEPCLabel.setColumns(40);

      // placeholder text for passwords and UTID data
      NO_PASSWORD_TEXT = ".... ....";
      NO_UTID_DATA_TEXT = ".... .... .... ....";
    }
    else
    {
      // add on the hex display filters
      programEPCField.addKeyListener(hexKeyListener);
      programUserField.addKeyListener(hexKeyListener);

      if (epcDisplayMode == 1)
      {
        // set the EPC font and number of columns
        tagEPCLabel.setFont(epcMono40Font);
        tagEPCLabel.setColumns(40);

        // placeholder text for passwords and UTID data
        NO_PASSWORD_TEXT = ".... ....";
        NO_UTID_DATA_TEXT = ".... .... .... ....";
      }
      else
      if (epcDisplayMode == 0)
      {
        // set the EPC font and number of columns
        tagEPCLabel.setFont(epcMono48Font);
        tagEPCLabel.setColumns(48);

        // placeholder text for passwords and UTID data
        NO_PASSWORD_TEXT = ".. .. .. ..";
        NO_UTID_DATA_TEXT = ".. .. .. .. .. .. .. ..";
      }
    }
    // The ops table follows the same display mode as the rest of the panel.
    opsTagTable.setEPCDisplayMode(epcDisplayMode);

    setRunning(true);

    super.startApplication();
  }


  /**
  Stop running, wait for any work in progress, restore the saved reader
  settings if requested, and close the reader.
  */
  public void stopApplication()
  {
    // Running is cleared first, so runApplication's error handler ignores exceptions raised while
    // the reader is being shut down.
    setRunning(false);

    // reset this
    omniDemoCheckbox.setSelected(false);

    super.stopApplication();
    
    // wait up to 5 seconds for any work in progress to finish
    long startTime = System.currentTimeMillis();
    // Checks every 100 ms for at most 5 s. If work is still running after that, the settings are
    // restored anyway.
    while (appIsBusyWorking && (System.currentTimeMillis() - startTime < 5000))
    {
      try
      {
        Thread.sleep(100);
      }
      catch (InterruptedException ie)
      {
      }
    }

    if (Preferences.get("RestoreReaderSettings", false))
    {
      // Settings are replayed in the order they were saved, and failures are ignored.
      for (int i = 0; i < originalReaderSettings.size(); i++)
      {
        String restoringCommand = (String)originalReaderSettings.get(i);
        try
        {
          reader.doReaderCommand(restoringCommand);
        }
        catch (AlienReaderException are)
        {
        }
      }
    }

    // The hex filters are removed to match what startApplication added, so the next start adds
    // only one copy.
    ReaderManager.close();
    programEPCField.removeKeyListener(hexKeyListener);
    programUserField.removeKeyListener(hexKeyListener);
    propertyPanel.selectStartStopButton(false);
  }


  /**
  Mask the Gen 2 ops tag in the Gen 2 ops demo table tab.
  */
  private void maskSelectedOpsTag()
  {
    // Re-reads the display mode from preferences instead of using the field.
    int epcDisplayMode = Preferences.get("EPC_DisplayMode", 1);
    // get the selected tag's ID
    Tag tag = opsTagTable.getSelectedTag();
    String tagID = (tag == null) ? GatewayUtils.mt : tag.getTagID();
    if (tagID == null)
    {
      tagID = GatewayUtils.mt;
    }

    // remove any whitespace characters in case they're present
    if (epcDisplayMode != 2)
    {
      tagID = tagID.replaceAll(GatewayUtils.spc, GatewayUtils.mt)
                   .replaceAll(GatewayUtils.nl, GatewayUtils.mt);
    }

    // An empty ID clears the mask. If the property panel does not handle it, a mask = All command
    // is queued.
    if (GatewayUtils.mt.equals(tagID))
    {
      // clear the mask
      if (!propertyPanel.setG2Mask(0, 0, 0, GatewayUtils.mt, false))
      {
        queueReaderCommand("mask = All");
      }
    }
    else
    {
      int bitPtr;
      int bitLen;

      int bitsPerChar;
      switch (epcDisplayMode)
      {
        case 0:
          bitsPerChar = 4;
          break;
        case 2:
          bitsPerChar = 8;
          break;
        default:
          bitsPerChar = 4;
      }

      // The whole ID is masked: in mode 1, "1001 1002" becomes 8 characters × 4 = 32 bits,
      // starting at bit 32.
      bitLen = tagID.length() * bitsPerChar;
      bitPtr = epcDisplayMode == 1 ? 32 : 32;

      if (epcDisplayMode == 2)
      {
        tagID = Converters.toHexString(tagID.getBytes(), GatewayUtils.mt);
      }

      // ensure an even number of hex characters
      if ((tagID.length() % 2) == 1)
      {
        tagID = tagID + "0";
      }

      if (!propertyPanel.setG2Mask(1, bitPtr, bitLen,
        Converters.reformatTagID(tagID), false))
      {
        // The commands go through queueReaderCommand, so they are sent on the next pass, or
        // immediately while paused. The mask action is then set to Include.
        String cmd = "set AcqG2Mask = " + bitPtr + ", " + bitLen +
          ", " + Converters.reformatTagID(tagID);
        queueReaderCommand(cmd);
        queueReaderCommand("set AcqG2MaskAction = Include");
      }
    }
  }

  /**
   * Buttons that program, lock, kill or run demos only store an action code and return.
   * runApplication performs the action on its next pass, so a second click before then replaces
   * the first. Reader-setting controls and user-block menu items call the reader here directly,
   * and any reader error is shown in a dialog. The finally block restores the cursor on every
   * path, including the early returns.
   */
  public void actionPerformed(ActionEvent event)
  {
    Object eventSource = event.getSource();

    try
    {
      //-----------------------------------------------------------------------
      // Do Omni-Write demo stuff
      if (eventSource == omniWordButton)
      {
        action = ACTION_OMNI_WORD;
        return;
      }

      if (eventSource == omniBlockButton)
      {
        action = ACTION_OMNI_BLOCK;
        return;
      }

      if (eventSource == omniBlastButton)
      {
        action = ACTION_OMNI_BLAST;
        return;
      }

      if (eventSource == omniTaglistButton)
      {
        action = ACTION_OMNI_TAGLIST;
        return;
      }

      //-------------------------------------------------------------------------
      // Do tag ops stuff
      if (eventSource == opsButton)
      {
        action = ACTION_OPS_WRITE;
        return;
      }

      // mask actions
      if ("Clear Mask".equals(event.getActionCommand()))
      {
        // The mask items from the ops popup do not return; the later checks do not match their
        // commands, so control falls through to finally.
        if (!propertyPanel.setG2Mask(0, 0, 0, "", false))
        {
          queueReaderCommand("mask = All");
        }
      }

      if ("Mask Tag".equals(event.getActionCommand()))
      {
        maskSelectedOpsTag();
      }

      //-----------------------------------------------------------------------
      // Do user block manipulation
      if ("PermalockBlock".equals(event.getActionCommand()))
      {
        // Adds the clicked block's bit to the mask and sends the whole byte. For example, block 2
        // with permalocks 0x80 gives 0x80 | 0x20 = 0xA0.
        if (permalocks >= 0)
        {
          Utilities.setMouseBusy(this);
          permalocks = permalocks | (1 << (7 - clickedUserBlock));
          reader.lockUserBlocks((byte)permalocks);
        }
        else
        {
          System.out.println("    Can't deal with permalocks < 0 (" + permalocks + ")");
        }
        return;
      }

      if ("HideBlock".equals(event.getActionCommand()))
      {
        if (readlocks >= 0)
        {
          Utilities.setMouseBusy(this);
          readlocks = readlocks | (1 << (7 - clickedUserBlock));
          reader.hideAlienUserBlocks((byte)readlocks);
        }
        else
        {
          System.out.println("   Can't deal with readlocks < 0 (" + readlocks + ")");
        }
        return;
      }

      if ("RevealBlock".equals(event.getActionCommand()))
      {
        if (readlocks >= 0)
        {
          Utilities.setMouseBusy(this);
          // Clears only the clicked block's bit. For example, readlocks 0xA0 with block 0 gives
          // 0x20.
          readlocks = readlocks & ~(1 << (7 - clickedUserBlock));
          reader.hideAlienUserBlocks((byte)readlocks);
        }
        else
        {
          System.out.println("    Can't deal with readlocks < 0 (" + readlocks + ")");
        }
        return;
      }

      //-----------------------------------------------------------------------
      // Get the data to program and let the thread do it
      if (eventSource == programEPCButton)
      {
        // Each field is normalised before the action code is stored, so the background pass reads
        // tidy text.
        reformatField(programEPCField);
        action = PROGRAM_EPC;
        return;
      }

      if (eventSource == programUserButton)
      {
        reformatField(programUserField);
        action = PROGRAM_USER;
        return;
      }

      if (eventSource == programAccessButton)
      {
        reformatField(programAccessField);
        action = PROGRAM_ACCESS;
        return;
      }

      if (eventSource == programKillButton)
      {
        reformatField(programKillField);
        action = PROGRAM_KILL;
        return;
      }

      if (eventSource == programImageButton)
      {
        // Image programming uses all four fields, so all four are reformatted.
        reformatField(programEPCField);
        reformatField(programUserField);
        reformatField(programAccessField);
        reformatField(programKillField);
        action = PROGRAM_IMAGE;
        return;
      }

      if (eventSource == lockButton)
      {
        action = LOCK_TAG;
        return;
      }

      if (eventSource == killButton)
      {
        action = KILL_TAG;
        return;
      }

      //-----------------------------------------------------------------------
      // Do universal programmer tab
      if (eventSource == progDataUnitCombobox)
      {
        // The data unit is written to the reader at once. The block size combo and its label are
        // enabled only for Block.
        Utilities.setMouseBusy(this);
        String dataUnit = (String)progDataUnitCombobox.getSelectedItem();
        reader.setProgDataUnit(dataUnit);
        progBlockSizeCombobox.setEnabled("Block".equals(dataUnit));
        progBlockSizeLabel.setEnabled("Block".equals(dataUnit));
        return;
      }

      if (eventSource == progBlockSizeCombobox)
      {
        Utilities.setMouseBusy(this);
        reader.setProgBlockSize(
          Integer.parseInt((String)progBlockSizeCombobox.getSelectedItem()));
        return;
      }

      //-----------------------------------------------------------------------
      // Gen 2 acquire access password entry component
      if (eventSource == g2AcqAccessPwd)
      {
        // The acquire access password is sent as typed.
        Utilities.setMouseBusy(this);
        reader.setAcqG2AccessPwd(g2AcqAccessPwd.getText());
        return;
      }

      //-------------------------------------------------------------------------
      // Do tag grid tricks
      if (eventSource == clearTagGridButton)
      {
        // clear the tag grid
        tagGridModel.removeAllElements();
        omniTaglistTextArea.setText(GatewayUtils.mt);
        totalTagsLabel.setText("0");
      }

      // Sorts by tag ID using TagGridElement.compareTo and writes the entries back into the model
      // in place. It then reselects the same entries, found by equal tag ID, at their new indices.
      if (eventSource == sortTagGridButton)
      {
        Utilities.setMouseBusy(this);

        int numItems = tagGridModel.getSize();
        TagGridElement[] gridArray = new TagGridElement[numItems];

        // get the tag grid into an array
        for (int i = 0; i < numItems; i++)
        {
          gridArray[i] = (TagGridElement)tagGridModel.getElementAt(i);
        }

        // save which list elements were selected
        Object[] selectedElements = tagGridList.getSelectedValues();

        // sort the array
        Arrays.sort(gridArray);

        // put the tag grid array back into the list
        for (int i = 0; i < numItems; i++)
        {
          tagGridModel.setElementAt(gridArray[i], i);
        }

        // restore which list objects were selected
        tagGridList.clearSelection();
        if (selectedElements != null)
        {
          for (int i = 0; i < selectedElements.length; i++)
          {
            // The model compares entries with equals, which matches on tag ID, so each selected
            // entry is found again after sorting.
            int selectionIndex = tagGridModel.indexOf(selectedElements[i]);
            tagGridList.addSelectionInterval(selectionIndex, selectionIndex);
          }
        }

        return;
      }
    }
    catch (AlienReaderException are)
    {
      GUIAlertBox.displayError(thisPanel,
        Messages.getString("ProgrammingApplication.Alert.CommunicateWithReader"), are);
    }
    finally
    {
      Utilities.setMouseNormal(this);
    }
  }


  /**
  Actually run the application.

  If paused, keep a network connection alive: when the reader is on a
  network and open, send an empty command if more than 10 seconds have
  elapsed since the last one.

  If not paused, send any queued commands, then perform the pending action,
  or read tags and extra tag data if there is none.
  */
  public void runApplication()
  {
    // While paused, the only reader traffic is a network keep-alive, sent at most once every 10 s.
    if (isPaused)
    {
      // Only network readers that are open get the empty command.
      if (isKeepAlive && reader.getAddress().startsWith("Network") && reader.isOpen())
      {
        long now = System.currentTimeMillis();
        if ((now - lastKeepAliveTime) > 10000)
        {
          try
          {
            reader.doReaderCommand(GatewayUtils.mt);
          }
          catch (AlienReaderException are) {}
          lastKeepAliveTime = now;
        }
      }
    }
    else
    {
      // deal with any queued reader commands
      synchronized (queuedCommands)
      {
        // The list's own lock is held while iterating, as a synchronizedList requires, and this
        // also makes additions from queueReaderCommand wait until the drain has finished.
        if (queuedCommands.size() > 0)
        {
          Iterator iter = queuedCommands.iterator();
          while (iter.hasNext())
          {
            Object command = iter.next();
            if (command instanceof String)
            {
              String commandStr = (String)command;
              try
              {
                // send the command for execution, but don't worry about the results
                reader.doReaderCommand(commandStr);
              }
              catch (AlienReaderException ex)
              {
                // A failed mask command marks the property panel's mask invalid with the reader's
                // message. Other failures are only printed.
                if (commandStr.indexOf("AcqG2Mask") >= 0)
                {
                  propertyPanel.setG2MaskValid(false, ex.getMessage());
                }
                else
                {
                  System.out.println("Error sending command \"" + command + GatewayUtils.nl +
                    ex.getMessage());
                }
              }
            }
            else
            {
              // otherwise it's a JTextField, so put the response in
              JTextField commandTextField = (JTextField)command;
              // Text field entries receive the reader's most recent reply, and the whole text is
              // then selected.
              commandTextField.setText(reader.getReaderReply());
              commandTextField.selectAll();
            }
            // remove it from the list
            iter.remove();
          }
        }
      }

      // Set for the whole action or poll, so stopApplication can wait for it to finish.
      appIsBusyWorking = true;
      try
      {
        // if an action to do, then do it
        if (action != ACTION_NONE)
        {
          Utilities.setMouseBusy(this);
          if (isDebugActions)
          {
            reader.setDebugLevel(1);
          }

          // The action goes to the handler for the tab that is selected when the pass runs.
          if (singleTagPanel == mainPanel.getSelectedComponent())
          {
            doSingleTagAction(action);
          }
          else 
          if (multiTagPanel == mainPanel.getSelectedComponent())
          {
            doMultiTagAction(action);
          }
          else
          if (omniDemoPanel == mainPanel.getSelectedComponent())
          {
            doOmniTagAction(action);
          }
          else
          if (opsDemoPanel == mainPanel.getSelectedComponent())
          {
            doOpsTagAction(action);
          }

          if (isDebugActions)
          {
            reader.setDebugLevel(0);
          }
          // The action is cleared after the handler finishes, so a click that arrives during the
          // work is dropped.
          action = ACTION_NONE;
          Utilities.setMouseNormal(this);
        }
        else
        {
          // no action pending: read tags
          runTagRead();

          // then read any extra tag data
          runExtraTagData();
        }
      }
      catch (Exception e)
      {
        // Errors are reported only while running. appIsBusyWorking is cleared before
        // stopApplication, so its wait loop ends at once.
        if (isRunning())
        {
          GUIAlertBox.displayError(this,
            Messages.getString("ProgrammingApplication.Alert.OperateReader"), e);
          appIsBusyWorking = false;
          stopApplication();
          ApplicationManager.returnToReaderMenu();
        }
      }
      appIsBusyWorking = false;
    }
  }

	private void setupReaderForSingleTag()
	{
		try {
			// The single-tag tab reads plain text tag lists.
			reader.setTagListFormat("Text"); //$NON-NLS-1$
		}
		catch (AlienReaderException e) {
			System.err.println("Error setting up reader for single tag. " + e.getMessage()); //$NON-NLS-1$
		}
	}

	private void setupReaderForMultiTag()
	{
		try {
			reader.setTagListFormat("Text"); //$NON-NLS-1$

			// Readers with tag data support use a custom list with format %i. TagUtil gets the
			// same format so getCustomTagList can decode it.
			if (readerSupportsTagData) {
				reader.setTagListFormat("Custom"); //$NON-NLS-1$
				reader.doReaderCommand("AcqG2TagData = 0"); //$NON-NLS-1$
				reader.setTagListCustomFormat("%i"); //$NON-NLS-1$
				TagUtil.setCustomFormatString("%i"); //$NON-NLS-1$
			} else
				reader.setTagListFormat("Text"); //$NON-NLS-1$
		}
		catch (AlienReaderException e) {
			System.err.println("Error setting up reader for multi tag. " + e.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * Reads the TID words that identify one tag and returns them with their byte offset and length
	 * for later masking. The manufacturer prefix read earlier decides which words to read. Unknown
	 * prefixes, unmatched layout codes and read errors all return an empty TagUTID.
	 */
	private TagUTID fetchUTID(String manufID) {
		try {
			if (manufID.matches("E200341[24]")) { //$NON-NLS-1$
				// Reads 4 words from word 2, which is 8 bytes, and records them as byte offset 4
				// and length 8.
				byte[] data = reader.g2Read(2, 2, 4);
				return new TagUTID(Converters.toHexString(data, 0, 8, GatewayUtils.spc), 4, 8);
			} else if (manufID.matches("(?i)E2[08]03811")) { //$NON-NLS-1$
				// Reads 11 words, which is 22 bytes, so data[21] is the last byte. Its low nibble
				// chooses the span: 0xa gives bytes 6–15, 0xb bytes 6–13, and 0xc either bytes
				// 6–11 or 6–13 depending on bytes 14 and 15.
				byte[] data = reader.g2Read(2, 0, 11);

				// the low nibble of byte 21 selects the UTID layout
				switch (data[21] & 0x0f) {
				case 0xa:
					return new TagUTID(Converters.toHexString(data, 6, 10, GatewayUtils.spc), 6, 10);
				case 0xb:
					return new TagUTID(Converters.toHexString(data, 6, 8, GatewayUtils.spc), 6, 8);
				case 0xc:
					if (data[14] == 0x0 && data[15] == 0x0)
						return new TagUTID(Converters.toHexString(data, 6, 6, GatewayUtils.spc), 6, 6);
					else
						return new TagUTID(Converters.toHexString(data, 6, 8, GatewayUtils.spc), 6, 8);
				}
			} else if (manufID.matches("(?i)E2[08]03821") || manufID.matches("(?i)E2[08]03813")) { //$NON-NLS-1$ //$NON-NLS-2$
				// Reads 3 words from word 3, which are bytes 6–11.
				byte[] data = reader.g2Read(2, 3, 3);
				return new TagUTID(Converters.toHexString(data, 0, 6, GatewayUtils.spc), 6, 6);
			}
		}
		catch (AlienReaderException e) {
			System.err.println("Error fetching tag UTID. " + e.getMessage()); //$NON-NLS-1$
		}

		return new TagUTID();
	}

	/**
	 * Polls tags for the selected tab. On the single-tag tab, one tag shows its EPC and enables
	 * programming, while several tags show a message. On the multi-tag tab, new IDs are added to
	 * the grid and each entry without a UTID gets one. The omni tab advances the demo when it is
	 * due and otherwise sends keep-alives; the ops tab only sends keep-alives.
	 */
	public void runTagRead() throws Exception {
		if (singleTagPanel == mainPanel.getSelectedComponent()) {
			Tag[] taglist = reader.getTagList();
			// A null list means no tag was read. Both that case and the several-tag case clear
			// isEPCValid, which stops runExtraTagData.
			if (taglist != null) {
				if (taglist.length > 1) {
					setEPCLabelCenteredText(Messages.getString("ProgrammingApplication.EPCMessage.MoreThanOneTag")); //$NON-NLS-1$
					isUserValid = false;
					isEPCValid = false;
					enableProgramButtonsForNumTags(taglist.length);
				}
				else {
					enableProgramButtonsForNumTags(1);
					isEPCValid = true;
					Tag tag = taglist[0];
					setEPCLabelEPC(tag.getTagID());
				}
			}
			else {
				enableProgramButtonsForNumTags(0);
				setEPCLabelCenteredText(Messages.getString("ProgrammingApplication.EPCMessage.NoTag")); //$NON-NLS-1$
				isUserValid = false;
				isEPCValid = false;
			}
			tagEPCLabel.setForeground(Color.green);
		}

		else if (multiTagPanel == mainPanel.getSelectedComponent()) {
			// Readers with tag data support return the custom list set up by
			// setupReaderForMultiTag.
			Tag[] taglist = readerSupportsTagData ? reader.getCustomTagList() : reader.getTagList();
			if (taglist != null) {
				// The current mask is saved because reading each tag's UTID masks the reader to
				// that one tag. The saved mask is restored after the loop.
				String oldG2Mask = reader.getAcqG2Mask();
				for (int i = 0; i < taglist.length; i++) {
					TagGridElement element = new TagGridElement(taglist[i]);
					// contains uses equals on the tag ID, so a tag seen again in later polls is
					// not added twice.
					if (!tagGridModel.contains(element)) {
						tagGridModel.addElement(element);
						totalTagsLabel.setText(GatewayUtils.mt + tagGridModel.size());
					}

					int indexOfElement = tagGridModel.indexOf(element);
					if (indexOfElement >= 0) {
						// The entry stored in the model is updated, not the new instance, so its
						// UTID and programming flags persist.
						element = (TagGridElement) tagGridModel.getElementAt(indexOfElement);

						if (element.utid == null || element.utid.utid == null) {
							try {
								reader.setTagMask(element.tagID);

								// The first two TID words as hex with no separator give the prefix
								// that fetchUTID matches.
								String manufID = Converters.toHexString(reader.g2Read(2, 0, 2), GatewayUtils.mt);
								element.utid = fetchUTID(manufID);
							}
							catch (Exception e) {
								System.err.println(element.tagID + " Error reading tag TID. " + e.getMessage()); //$NON-NLS-1$
							}
						}
					}

				}
				reader.setAcqG2Mask(oldG2Mask);
			}
			// A non-empty grid counts as one tag, which enables the programming buttons for the
			// selected entries.
			enableProgramButtonsForNumTags(tagGridModel.getSize() > 0 ? 1 : 0);
		}

		else if (omniDemoPanel == mainPanel.getSelectedComponent()) {
			// On each due pass omniDemoState is incremented: 1 sets blast, 2 block, 3 word, and 4
			// wraps to 1 and sets blast. Starting from 0 the order is blast, block, word, blast…
			// doOmniTagAction then moves omniDemoNextActionTime forward by the delays.
			if (omniDemoCheckbox.isSelected()) {
				if (System.currentTimeMillis() > omniDemoNextActionTime) {
					// step through the demo states
					switch (++omniDemoState) {
					case 1:	    break;

					case 2:	    action = ACTION_OMNI_BLOCK;
					return;

					case 3:	    action = ACTION_OMNI_WORD;
					return;

					case 4:	    omniDemoState = 1;  break;
					default:   	return;
					}
					
					action = ACTION_OMNI_BLAST;
				}
			}

			else {
				// When the demo is off, the same 10 s network keep-alive as the paused state is
				// used.
				if (reader.getAddress().startsWith("Network") && reader.isOpen()) { //$NON-NLS-1$
					long now = System.currentTimeMillis();
					if (now - lastKeepAliveTime > 10L * 1000) {
						try { reader.doReaderCommand(GatewayUtils.mt); } catch (AlienReaderException e) {}
						lastKeepAliveTime = now;
					}
				}
			}
		}

		else if (opsDemoPanel == mainPanel.getSelectedComponent()) {
			if (reader.getAddress().startsWith("Network") && reader.isOpen()) { //$NON-NLS-1$
				long now = System.currentTimeMillis();
				if (now - lastKeepAliveTime > 10L * 1000) {
					try { reader.doReaderCommand(GatewayUtils.mt); } catch (AlienReaderException e) {}
					lastKeepAliveTime = now;
				}
			}
		}
	}

	/**
	 * Only exactly one tag enables the programming buttons, while the fields stay editable. The
	 * image button is only ever disabled here; runExtraTagData enables it for tags that allow it.
	 * Password, lock, kill and user controls also need readerSupportsAdvancedG2Programming.
	 */
	private void enableProgramButtonsForNumTags(int numTags) {
			boolean oneTag = (numTags == 1);
			programEPCButton.setEnabled(oneTag);
			if (!oneTag) programImageButton.setEnabled(false);
			programEPCField.setEnabled(true);
			programUserButton.setEnabled(oneTag && readerSupportsAdvancedG2Programming);
			programUserField.setEnabled(readerSupportsAdvancedG2Programming);
			programUserDataIncComboBox.setEnabled(readerSupportsAdvancedG2Programming);
			programAccessButton.setEnabled(oneTag && readerSupportsAdvancedG2Programming);
			programAccessField.setEnabled(readerSupportsAdvancedG2Programming);
			programKillButton.setEnabled(oneTag && readerSupportsAdvancedG2Programming);
			programKillField.setEnabled(readerSupportsAdvancedG2Programming);
			killButton.setEnabled(oneTag && readerSupportsAdvancedG2Programming);
			lockButton.setEnabled(oneTag && readerSupportsAdvancedG2Programming);
			lockButton.setText(Messages.getString("ProgrammingApplication.Button.LockUnlock")); //$NON-NLS-1$
			lockBankComboBox.setEnabled(readerSupportsAdvancedG2Programming);
			lockTypeComboBox.setEnabled(readerSupportsAdvancedG2Programming);
			g2AcqAccessPwd.setEnabled(readerSupportsAdvancedG2Programming);
	}

  // Reads passwords, lock states, tag model and user data from the single tag in the field
  // and fills in the extra tag data labels, or hides them when they do not apply.
  public void runExtraTagData() {
    // In ASCII mode, passwords and UTID are still formatted as mode 1 hex words.
    int tagDisplayMode = epcDisplayMode;
    if (epcDisplayMode == 2) {
      tagDisplayMode = 1;
    }

    // Extra data is read only when the EPC is valid, the checkbox is on and the single-tag tab is
    // selected. Otherwise the else branch at the end hides every extra area.
    if(this.isEPCValid && this.getAdditionalTagDataCheckBox.isSelected() && this.populationModeIsSingle()) {

      // without advanced G2 programming support the extra tag data stays hidden
      if(!this.readerSupportsAdvancedG2Programming) {
        this.accessPwdLabel.setVisible(false);
        this.killPwdLabel.setVisible(false);
        this.lockStatePanel.setVisible(false);
        this.userDataLabel.setVisible(false);
        this.higgsUTIDLabel.setVisible(false);
        return;
      }
      
      // The user label's visibility follows the previous pass's isUserValid until it is
      // recalculated below.
      this.accessPwdLabel.setVisible(true);
      this.killPwdLabel.setVisible(true);
      
      this.lockStatePanel.setVisible(true);
      this.userDataLabel.setVisible(this.isUserValid);
      this.higgsUTIDLabel.setVisible(true);

      try {
        // The access password is read from words 2–3 of bank 0 and the kill password from words
        // 0–1. A failed read shows the placeholder and clears the matching valid flag, which
        // disables copying it.
        this.accessPwdLabel.setText(
            PreferencesEffects.reformatEPC(
                Converters.toHexString(
                    this.reader.g2Read(0, 2, 2), GatewayUtils.spc, true),
                    tagDisplayMode)
            );
        this.isAccessValid = true;
      } catch (AlienReaderException are) {
        this.accessPwdLabel.setText(ProgrammingApplication.NO_PASSWORD_TEXT);
        this.isAccessValid = false;
      }

      try {
        this.killPwdLabel.setText(
            PreferencesEffects.reformatEPC(
                Converters.toHexString(
                    this.reader.g2Read(0, 0, 2), GatewayUtils.spc, true),
                    tagDisplayMode)
            );
        this.isKillValid = true;
      } catch (AlienReaderException are) {
        this.killPwdLabel.setText(ProgrammingApplication.NO_PASSWORD_TEXT);
        this.isKillValid = false;
      }

      // read the start of the TID bank to identify the tag chip
      try {
        // This read's reply text, with spaces removed, is the prefix tested below. The lock masks
        // and block size are reset first, so values from the previous tag do not carry over.
        this.reader.g2Read(2, 0, 2);
        String EPC = this.reader.getReaderReplyValueString().replaceAll(GatewayUtils.spc, GatewayUtils.mt);

        this.permalocks = -1;
        this.readlocks = -1;
        this.bytesPerUserBlock = 4;

        this.isUserValid = true;
        // Each recognised prefix sets the manufacturer and model labels and the lock state labels,
        // and for some models the user block locks, block size and UTID. The image controls are
        // enabled only where both the advanced programming and image capability flags are true.
        if(EPC.equalsIgnoreCase("E2003411")) {
          this.manufacturerLabel.setText(new StringBuffer(" Alien ").append(EPC.substring(4)).append(GatewayUtils.spc).toString());
          this.higgsUTIDLabel.setText(ProgrammingApplication.NO_UTID_DATA_TEXT);
          this.isUserValid = false;
          if(this.readerSupportsAdvancedG2Programming && this.readerSupportsProgramAlienImage) {
            this.programImageButton.setEnabled(true);
            this.alienImageMapComboBox.setEnabled(true);
          }
          else {
            this.programImageButton.setEnabled(false);
            this.alienImageMapComboBox.setEnabled(false);
          }
          this.alienImageMapComboBox.setModel(this.NEW_H2_MAPS);
          // Reads one word at word 2; its first byte chooses the model text and which lock labels
          // are filled. For example, 0x42 has bit 1 set and takes the first branch, while 0x80 has
          // bit 1 clear and top bits 10, so it takes the second.
          byte[] blob = this.reader.g2Read(2, 2, 1);

          if( (blob[0]&0x02) == 0x02) {
            // 96
            this.tagModelLabel.setText("Higgs2 96");
            this.lockAccessLabel.setText(this.getH2LockState(blob[0], 0));
            this.lockKillLabel.setText(this.getH2LockState(blob[0], 2));
            this.lockEPCLabel.setText(this.getH2LockState(blob[0], 4));
            this.lockUserLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);
          }
          else if( (blob[0]&0xC2) == 0x80) {
            // 128
            this.tagModelLabel.setText("Higgs2 128");
            this.lockAccessLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);
            this.lockKillLabel.setText(this.getH2LockState(blob[0], 2));
            this.lockEPCLabel.setText(this.getH2LockState(blob[0], 4));
            this.lockUserLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);
          }
          else if( (blob[0]&0xC2) == 0x40) {
            // 96/64
            this.tagModelLabel.setText("Higgs2 96/64");
            this.lockAccessLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);
            this.lockKillLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);
            this.lockEPCLabel.setText(this.getH2LockState(blob[0], 4));
            this.lockUserLabel.setText(this.getH2LockState(blob[0], 2));
          }
          else {
            this.tagModelLabel.setText("Higgs2");
            this.lockAccessLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);
            this.lockKillLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);
            this.lockEPCLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);
            this.lockUserLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);
          }
          
          
        } else if(EPC.equalsIgnoreCase("E2003412")) {
          this.manufacturerLabel.setText(new StringBuffer(" Alien ").append(EPC.substring(4)).append(GatewayUtils.spc).toString());
          this.tagModelLabel.setText("Higgs3");
          this.bytesPerUserBlock = 8;
          if(this.readerSupportsAdvancedG2Programming && this.readerSupportsProgramAlienImage) {
            this.programImageButton.setEnabled(true);
            this.alienImageMapComboBox.setEnabled(true);
          }
          else {
            this.programImageButton.setEnabled(false);
            this.alienImageMapComboBox.setEnabled(false);
          }
          this.alienImageMapComboBox.setModel(this.NEW_H3_MAPS);

          // get TID
          byte tid[] = this.reader.g2Read(2, 0, 11);

          // update lock info panel
          this.lockAccessLabel.setText(this.getH3LockState(tid[18], 7, tid[19], 0));
          // Each label combines one bit from byte 18 or 19 of the TID with another bit (see
          // getH3LockState); bytes 20 and 21 hold the block masks read next.
          this.lockKillLabel.setText(this.getH3LockState(tid[18], 3, tid[18], 4));
          this.lockEPCLabel.setText(this.getH3LockState(tid[18], 5, tid[18], 6));
          this.lockUserLabel.setText(this.getH3LockState(tid[19], 1, tid[19], 2));

          // The bytes are inverted, so a set bit means locked in the layout setUserLabelData
          // reads. For example, tid[20] = 0xF0 gives 0x0F, which marks blocks 4–7.
          this.permalocks = (~tid[20]&0xFF);
          this.readlocks = (~tid[21]&0xFF);

          // update UTID
          this.setHiggsUTIDLabelData(PreferencesEffects.reformatEPC(
              Converters.toHexString(tid, 4, 8, GatewayUtils.spc, true),
              tagDisplayMode));

          this.higgsUTIDLabel.setVisible(true);

        } else if(EPC.equalsIgnoreCase("E2003414")) {
          this.manufacturerLabel.setText(new StringBuffer(" Alien ").append(EPC.substring(4)).append(GatewayUtils.spc).toString());
          this.tagModelLabel.setText("Higgs4");
          this.programImageButton.setEnabled(false);
          this.alienImageMapComboBox.setEnabled(false);

          // get TID
          byte tid[] = this.reader.g2Read(2, 0, 11);

          // update lock info panel
          this.lockKillLabel.setText(this.getH3LockState(tid[19], 0, (byte)~tid[21], 0));
          // The second bit comes from tid[21] inverted, using the same bit position as the first.
          this.lockEPCLabel.setText(this.getH3LockState(tid[19], 1, (byte)~tid[21], 1));
          this.lockAccessLabel.setText(this.getH3LockState(tid[19], 2, (byte)~tid[21], 2));
          this.lockUserLabel.setText(this.getH3LockState(tid[19], 3, (byte)~tid[21], 3));

          // Only the top four bits are kept, so only user blocks 0–3 can show as locked.
          this.permalocks = tid[20]&0xF0;
          this.readlocks = (~tid[18])&0xF0;

          // update UTID
          this.setHiggsUTIDLabelData(PreferencesEffects.reformatEPC(
              Converters.toHexString(tid, 4, 8, GatewayUtils.spc, true),
              tagDisplayMode));

          this.higgsUTIDLabel.setVisible(true);

        } else if(EPC.matches("(?i)E2[08]03811")) {
          this.manufacturerLabel.setText(new StringBuffer(" Alien ").append(EPC.substring(4)).append(GatewayUtils.spc).toString());
          this.programImageButton.setEnabled(false);
          this.alienImageMapComboBox.setEnabled(false);

          // get TID
          byte tid[] = this.reader.g2Read(2, 0, 13);

          // update lock status
          this.lockKillLabel.setText(this.getH3LockState(tid[23], 0, (byte)~tid[25], 0));
          // Same layout as above but shifted: bit states come from bytes 23 and 25 of a 13-word
          // (26-byte) read, and the block masks from bytes 24 and 22.
          this.lockEPCLabel.setText(this.getH3LockState(tid[23], 1, (byte)~tid[25], 1));
          this.lockAccessLabel.setText(this.getH3LockState(tid[23], 2, (byte)~tid[25], 2));
          this.lockUserLabel.setText(this.getH3LockState(tid[23], 3, (byte)~tid[25], 3));

          // The top nibble only, so user blocks 0–3 at most.
          this.permalocks = tid[24]&0xF0;
          this.readlocks = (~tid[22])&0xF0;

          
          String mask = "";
          int offset = 6;
          int len = 6;
          // The low nibble of tid[21] chooses the model suffix and the UTID length. 0x0C depends
          // on whether bytes 14 and 15 are zero. Any other value keeps an empty suffix and 6 bytes
          // from offset 6.
          switch(tid[21]&0xF) {
            case 0x0A: // EC1
              mask = "1";
              len = 10;
              break;
            
            case 0x0B: // == HiggsEC3
              mask = "3";
              len = 8;
              break;
              
            case 0x0C: // == HiggsEC4v1 or HiggsEC4
              if(tid[14] == 0 && tid[15] == 0)
                len = 6;
              else {
                mask = "4v1";
                len = 8;                
              }
              break;
          }
          this.tagModelLabel.setText(new StringBuffer("HiggsEC").append(mask).toString());
          this.setHiggsUTIDLabelData(PreferencesEffects.reformatEPC(Converters.toHexString(tid, offset, len, GatewayUtils.spc, true), tagDisplayMode));
          this.higgsUTIDLabel.setVisible(true);

          
        } else if(EPC.matches("(?i)E2[08]03821")) {
          // Higgs9
          this.manufacturerLabel.setText(new StringBuffer(" Alien ").append(EPC.substring(4)).append(GatewayUtils.spc).toString());
          this.tagModelLabel.setText("Higgs9");
          this.bytesPerUserBlock = 32;
          this.programImageButton.setEnabled(false);
          this.alienImageMapComboBox.setEnabled(false);

          // get TID
          byte tid[] = this.reader.g2Read(2, 0, 12);

          // update lock status
          this.lockKillLabel.setText(this.getH3LockState(tid[21], 0, (byte)~(tid[23]|(tid[23]>>4)), 4));
          // The second source ORs tid[23] with itself shifted down four bits and then inverts;
          // positions 4–7 select its low nibble. For example, 0x10 becomes 0x11 and then 0xEE, so
          // position 7 reads 0.
          this.lockEPCLabel.setText(this.getH3LockState(tid[21], 1, (byte)~(tid[23]|(tid[23]>>4)), 5));
          this.lockAccessLabel.setText(this.getH3LockState(tid[21], 2, (byte)~(tid[23]|(tid[23]>>4)), 6));
          this.lockUserLabel.setText(this.getH3LockState(tid[21], 3, (byte)~(tid[23]|(tid[23]>>4)), 7));

          // Reads 12 words, which is 24 bytes; the UTID is the 6 bytes from offset 6.
          this.permalocks = tid[22]&0xF0;
          this.readlocks = (~tid[20])&0xF0;
          
          // update UTID
          this.setHiggsUTIDLabelData(PreferencesEffects.reformatEPC(Converters.toHexString(tid, 6, 6, GatewayUtils.spc, true), tagDisplayMode));
          this.higgsUTIDLabel.setVisible(true);

        } else if(EPC.matches("(?i)E2[08]03813")) {
          // Higgs10
          this.manufacturerLabel.setText(new StringBuffer(" Alien ").append(EPC.substring(4)).append(GatewayUtils.spc).toString());
          this.tagModelLabel.setText("Higgs10");
          this.bytesPerUserBlock = 4;
          this.programImageButton.setEnabled(false);
          this.alienImageMapComboBox.setEnabled(false);

          // get TID
          byte tid[] = this.reader.g2Read(2, 0, 10);

          // update lock status
          this.lockKillLabel.setText(this.getH3LockState(tid[19], 0, (byte)~tid[19], 4));
          // Both bits come from tid[19]: positions 0–3 plain, and 4–7 inverted.
          this.lockEPCLabel.setText(this.getH3LockState(tid[19], 1, (byte)~tid[19], 5));
          this.lockAccessLabel.setText(this.getH3LockState(tid[19], 2, (byte)~tid[19], 6));
          this.lockUserLabel.setText(this.getH3LockState(tid[19], 3, (byte)~tid[19], 7));

          // Shifting left by 2 moves bits 5–2 into the top nibble. For example, tid[18] = 0x3C
          // gives 0xF0, which marks blocks 0–3.
          this.permalocks = (tid[18]<<2)&0xF0;
          this.readlocks = (~tid[18])&0xF0;

          // update UTID
          this.setHiggsUTIDLabelData(PreferencesEffects.reformatEPC(Converters.toHexString(tid, 6, 6, GatewayUtils.spc, true), tagDisplayMode));
          this.higgsUTIDLabel.setVisible(true);

        } else {
          // gen2 tag
          if(EPC.length() == 8) {
            // For an 8-character prefix, the last four characters are kept and the first of them
            // chooses the manufacturer text. Any other length shows the raw reply.
            EPC = EPC.substring(4);
            if(EPC.startsWith("1"))
              this.manufacturerLabel.setText(new StringBuffer(" Impinj ").append(EPC).toString());
            else if(EPC.startsWith("2"))
              this.manufacturerLabel.setText(new StringBuffer("   TI ").append(EPC).append("  ").toString());
            else if(EPC.startsWith("3"))
              this.manufacturerLabel.setText(new StringBuffer(" Alien ").append(EPC).append(" ").toString());
            else if(EPC.startsWith("4"))
              this.manufacturerLabel.setText(new StringBuffer("Intelleflex ").append(EPC).toString());
            else if(EPC.startsWith("5"))
              this.manufacturerLabel.setText(new StringBuffer(" Atmel ").append(EPC).toString());
            else if(EPC.startsWith("6"))
              this.manufacturerLabel.setText(new StringBuffer("  NXP ").append(EPC).append("  ").toString());
            else if(EPC.startsWith("7"))
              this.manufacturerLabel.setText(new StringBuffer("   ST ").append(EPC).append("  ").toString());
            else if(EPC.startsWith("8"))
              this.manufacturerLabel.setText(new StringBuffer("   EP ").append(EPC).toString());
            else if(EPC.startsWith("9"))
              this.manufacturerLabel.setText(new StringBuffer("Motorola ").append(EPC).toString());
            else if(EPC.startsWith("A"))
              this.manufacturerLabel.setText(new StringBuffer("Sentech ").append(EPC).toString());
            else if(EPC.startsWith("B"))
              this.manufacturerLabel.setText(new StringBuffer("   EM ").append(EPC).toString());
            else if(EPC.startsWith("C"))
              this.manufacturerLabel.setText(new StringBuffer("Renesas ").append(EPC).toString());
            else if(EPC.startsWith("D"))
              this.manufacturerLabel.setText(new StringBuffer(" Mstar ").append(EPC).toString());
            else if(EPC.startsWith("E"))
              this.manufacturerLabel.setText(new StringBuffer(" Tyco ").append(EPC).toString());
            else if(EPC.startsWith("F"))
              this.manufacturerLabel.setText(new StringBuffer("Quanray ").append(EPC).toString());
            else
              this.manufacturerLabel.setText(new StringBuffer("    ").append(EPC).append("    ").toString());

          } else
            // non gen2 tag found (or no tag at all)
            this.manufacturerLabel.setText(EPC);

          // leave the rest as dots
          this.tagModelLabel.setText(" ");
          // Unrecognised models get placeholders everywhere, and image programming is disabled.
          this.lockAccessLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);
          this.lockKillLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);
          this.lockEPCLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);
          this.lockUserLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);

          this.higgsUTIDLabel.setText(ProgrammingApplication.NO_UTID_DATA_TEXT);
          this.programImageButton.setEnabled(false);
          this.alienImageMapComboBox.setEnabled(false);
        }

      } catch(AlienReaderException are) {
        // reset the labels to their empty text
        this.manufacturerLabel.setText("            ");
        this.tagModelLabel.setText(GatewayUtils.spc);

        this.lockAccessLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);
        this.lockKillLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);
        this.lockEPCLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);
        this.lockUserLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);

        this.higgsUTIDLabel.setText(ProgrammingApplication.NO_UTID_DATA_TEXT);
        this.programImageButton.setEnabled(false);
        this.alienImageMapComboBox.setEnabled(false);
      }

      // Blocks per row depend on the block size: 8 bytes give 2 per row, larger blocks 1, and
      // smaller blocks 4.
      if(this.bytesPerUserBlock == 8)
        this.numBlocksPerRow = 2;
      else if(this.bytesPerUserBlock > 8)
        this.numBlocksPerRow = 1;
      else
        this.numBlocksPerRow = 4;
      // Reset here; setUserLabelData recalculates it from the data it renders.
      this.numBlocks = 1;
      
      // user data
      try {
        if(this.isUserValid) {
          // A single read of bank 3 with length 0. If it fails, the catch below chooses a fallback
          // based on the error text.
          byte[] binary = this.reader.g2Read(3, 0, 0);
          this.isUserValid = true;
          this.setUserLabelData(binary);
        } else {
          this.setUserLabelData((String)GatewayUtils.mt);
          this.userDataLabel.setVisible(false);
        }

      } catch (AlienReaderException are) {
        this.isUserValid = false;

        // An Invalid format reply falls back to reading one word at a time until some read fails.
        if(are.getMessage().indexOf("Invalid format") >= 0) {

          // try to read the user bank word by word
          try {
            // read first word
            int wordcounter = 0;
            // The first word must read successfully, otherwise the bank is shown as empty.
            this.reader.g2Read(3, wordcounter++, 1);
            StringBuffer array = new StringBuffer(this.reader.getReaderReplyValueString());
            this.isUserValid = true;

            // read all next words
            while(true) {
              try {
                this.reader.g2Read(3, wordcounter, 1);
                array.append(new StringBuffer(String.valueOf(GatewayUtils.spc))
                  .append(this.reader.getReaderReplyValueString()).toString());
              } catch (Exception e) {
                // A locked word (Error 260) is shown as FF FF and reading continues. Any other
                // error ends the loop.
                if(e.getMessage().indexOf("Error 260") >= 0) {
System.out.println(new StringBuffer("Skipping locked word at ").append(wordcounter-1).toString());
                  // word was locked, just set to FF FF
                  // next word, next try
                  array.append(" FF FF");
                } else
                  break;
              }

              // Caps the loop: at most words 0 to 101 are read.
              if(wordcounter++ > 100) {
System.out.println("Out of control!");
                break;
              }
            }

            this.setUserLabelData(array.toString());
          } catch(AlienReaderException are2) {
            // no data at all, empty
            this.setUserLabelData((String)GatewayUtils.mt);
          }

        } else if(are.getMessage().indexOf("Error 260") >= 0) {

          // user block was locked
          StringBuffer array = new StringBuffer();
          // Makes eight reads of 4 words each, at word offsets 0, 4, … 28. A locked chunk becomes
          // eight FF bytes; any other error stops the reads.
          for(int i=0; i<8; i++) {
            try {
              this.reader.g2Read(3, i*4, 4);
              this.isUserValid = true;
              array.append(new StringBuffer(String.valueOf(GatewayUtils.spc))
                .append(this.reader.getReaderReplyValueString()).toString());
            } catch (AlienReaderException are2) {
              if(are2.getMessage().indexOf("Error 260") >= 0) {
                // value locked, so set it to FF
                array.append(" FF FF FF FF FF FF FF FF");
              }
              else
                break;
            }
          }

          this.setUserLabelData(array.toString());
        } else
          // no user data at all, empty
          this.setUserLabelData((String)GatewayUtils.mt);
      }

      // The label is visible only when some user data was read in this pass.
      this.userDataLabel.setVisible(this.isUserValid);
      
    } else {
      // Hides every extra area when the conditions above are not met.
      this.accessPwdLabel.setVisible(false);
      this.killPwdLabel.setVisible(false);
      this.userDataLabel.setVisible(false);
      this.lockStatePanel.setVisible(false);
      this.higgsUTIDLabel.setVisible(false);
      return;
    }
  }

  /**
   * Builds a 0–3 index from one bit of each byte, where bitPos counts from the most significant
   * bit (0 is 0x80) and byte1's bit becomes the high bit. Both bits clear gives 0 (PL), only the
   * first set gives 2 (PU), and both set gives 3 (UL).
   */
  private String getH3LockState(byte byte1, int bitPos1, byte byte2, int bitPos2)
  {
    String label[] = {"PL","LK","PU","UL"};

    byte sel = (byte)(((byte1>>(7-bitPos1))&0x1)<<1);
    sel |= ((byte2>>(7-bitPos2)&0x1));

    return label[sel];
  }

  /**
   * Reads a 2-bit field whose high bit is bitPos places from the left. Shifting right by 6 -
   * bitPos moves it to bits 1–0. For example, 0x30 with bitPos 2 shifts by 4 to 0x3, which is PL.
   * Positions outside 0–6 give ??.
   */
  private String getH2LockState(byte byt, int bitPos)
  {
    String lockStates[] = {"UL", "PU", "LK", "PL"};

    if(bitPos < 0 || bitPos > 6)
      return "??";

    // Sign extension of a negative byte during the shift does not matter, because the mask keeps
    // only the two low bits.
    byt >>= (6-bitPos);
    byt &= 0x3;

    return lockStates[byt];
  }

  private void setHiggsUTIDLabelData(String data)
  {
    this.higgsUTIDLabel.setText(data);
  }

  /**
   * Parses the hex text into bytes and renders them.
   */
  private void setUserLabelData(String user)
  {
    this.setUserLabelData(Converters.fromHexString(user));
  }

    /**
     * Renders the user bytes as HTML in userDataLabel and sets numBlocks for click mapping.
     */
    private void setUserLabelData(byte[] userBytes) {
        StringBuffer buf = new StringBuffer("<HTML>");

        // For example, 10 bytes at 4 bytes per block with valid user data gives 10 / 4 + 1 = 3
        // blocks. Invalid data always gives 1.
        numBlocks = (isUserValid) ? (userBytes.length / bytesPerUserBlock) + ((userBytes.length % bytesPerUserBlock == 0) ? 0 : 1) : 1;

        if(epcDisplayMode == 2) {   //ASCII display, broken into lines of fixed length
            String userASCII = GatewayUtils.mt;
            // ASCII text is split into lines of 44 characters joined by <P>. Empty data shows a
            // row of dots.
            int i, linelength = 44;
            if(userBytes==null || userBytes.length==0)
                userASCII = "................................................................";
            else
                userASCII = PreferencesEffects.reformatEPC(Converters.toHexString(userBytes, GatewayUtils.spc), 2);
            // For example, with 100 characters the loop emits pieces at 0 and 44, and the rest
            // from 88 is appended after the loop.
            for(i=0; i<userASCII.length()-linelength; i += linelength)
                buf.append(userASCII.substring(i, i+44)).append("<P>");
            buf.append(userASCII.substring(i));
        }
        else { //separate lines with blocks usually 32 bits within each line separated by spaces

            // Mode 1 groups the hex into words and mode 0 into bytes, and the placeholders below
            // match that grouping.
            boolean isDisplayWords = (epcDisplayMode == 1);

            int blockCountInRow = 0;

            String noDataWordStr = "----";
            String noDataByteStr = "-- --";
            String allFsWordStr = "FFFF";
            String allFsByteStr = "FF FF";
            String allQsWordStr = "????";
            String allQsByteStr = "?? ??";

            // With 4 bytes per block the loop runs once, giving "---- ----". With 8 bytes it runs
            // three times, giving four groups.
            for(int i=1; i < bytesPerUserBlock/2; i++){ //start at i==1 because block size is initialized at one word
                noDataWordStr = new StringBuffer(noDataWordStr).append(" ----").toString();
                noDataByteStr = new StringBuffer(noDataByteStr).append(" -- --").toString();
                allFsWordStr = new StringBuffer(allFsWordStr).append(" FFFF").toString();
                allFsByteStr = new StringBuffer(allFsByteStr).append(" FF FF").toString();
                allQsWordStr = new StringBuffer(allQsWordStr).append(" ????").toString();
                allQsByteStr = new StringBuffer(allQsByteStr).append(" ?? ??").toString();
            }

            for (int block = 0; block < numBlocks; block++) {
                // If the converter returns GatewayUtils.mt for a block, that block shows the dash
                // placeholder.
                String userBlockStr = Converters.toHexString(userBytes, block*bytesPerUserBlock, bytesPerUserBlock, GatewayUtils.spc, isDisplayWords);
                if (GatewayUtils.mt.equals(userBlockStr)) {
                    userBlockStr = (isDisplayWords) ? noDataWordStr : noDataByteStr;
                }

                boolean isClickedBlock = (block == clickedUserBlock);
                // Block b's flags are bit 7 - b, so only blocks 0–7 can show lock marks.
                // Permalocked blocks are underlined and italic, read-locked blocks grey, and the
                // clicked block gets a dark red background.
                boolean isReadLocked = (readlocks >= 0) && ((readlocks & (1 << (7-block))) > 0);
                boolean isPermaLocked = (permalocks >= 0) && ((permalocks & (1 << (7-block))) > 0);

                if(isPermaLocked) {
                    buf.append("<U><I>");
                }

                if(isReadLocked) {
                    buf.append("<FONT COLOR='#999999'>");
                }

                if(isClickedBlock) {
                    buf.append("<FONT  BGCOLOR='#990000'>");
                }

                if(isReadLocked) {
                    if(isDisplayWords) {
                        if(allFsWordStr.equals(userBlockStr)) {
                            userBlockStr = allQsWordStr;
                        }
                    }
                    else {
                        if(allFsByteStr.equals(userBlockStr)) {
                            userBlockStr = allQsByteStr;
                        }
                    }
                }

                buf.append(userBlockStr);


                if(isClickedBlock) {
                    buf.append("</FONT>");
                }

                if(isReadLocked) {
                    buf.append("</FONT>");
                }

                if(isPermaLocked) {
                    buf.append("</I></U>");
                }


                // Starts a new line after numBlocksPerRow blocks; otherwise the blocks are
                // separated by two spaces.
                blockCountInRow++;
                if (blockCountInRow == numBlocksPerRow) {
                    buf.append("<P>");
                    blockCountInRow = 0;
                }
                else {
                    buf.append("  ");
                }
            }
        }
        // Spaces become &nbsp; because HTML would collapse them. getUserLabelData turns them back
        // into spaces.
        buf.append("</HTML>");

        //substitute html space references for regular spaces
        userDataLabel.setText(buf.toString().replaceAll(GatewayUtils.spc, "&nbsp;"));
    }



    /**
     * Rebuilds plain text from the label's HTML. Entities become spaces, dot placeholders and
     * markup are removed, double spaces are collapsed, and <P> becomes a space (or nothing in
     * ASCII mode). In hex modes the result is then normalised with reformatEPC mode 1.
     */
    private String getUserLabelData() {
        //turn the html-formatted user data back into normal format

        //first, figure out which EPC display mode we are in
        String pReplacement = (epcDisplayMode == 2) ? GatewayUtils.mt : GatewayUtils.spc;

        String text = userDataLabel.getText();

        // Runs of four dots are removed before pairs, so the placeholder groups disappear
        // completely.
        text = text.replaceAll("&nbsp;", GatewayUtils.spc).replaceAll("\\.\\.\\.\\.", GatewayUtils.mt).replaceAll("\\.\\.", GatewayUtils.mt);

        //collapse double spaces to single spaces
        text = text.replaceAll("  ", GatewayUtils.spc);

        //now strip the HTML tags that may exist in the label
        text = text.replaceAll("<HTML>", GatewayUtils.mt).replaceAll("</HTML>", GatewayUtils.mt).replaceAll(GatewayUtils.nl, GatewayUtils.mt);
        // In ASCII mode the line breaks were only for display, so they are removed without leaving
        // a space.
        text = text.replaceAll("<P>", pReplacement);
        text = text.replaceAll("</?FONT.*?>", GatewayUtils.mt).replaceAll("</?U>", GatewayUtils.mt).replaceAll("</?I>", GatewayUtils.mt);

        if(epcDisplayMode == 2) {
            return text;  //return the EPC data immediately
        }
        else { //otherwise, we have to reformat the EPC
            return PreferencesEffects.reformatEPC(text, 1);	//last arg determines regular or hex mode
        }
    }


    // tagEPCLabel has a titled border: changing its text from the application thread while the event thread paints it deadlocks
    private void setEPCLabelCenteredText(String text) {
        // A call made off the event thread is posted back to it with the same text and returns at
        // once; invokeLater runs the posted updates in order.
        if (!SwingUtilities.isEventDispatchThread()) { SwingUtilities.invokeLater(() -> setEPCLabelCenteredText(text)); return; }
        if (text == null || text.equals(GatewayUtils.mt)) {
            tagEPCLabel.setText(GatewayUtils.spc);  //display a single space
        }
        else if(text.length() <= tagEPCLabel.getColumns()) { //message fits, so pad it to center it
            // Messages that fit are centred with leading spaces. For example, with 40 columns a
            // 10-character message gets (40 - 10) / 2 = 15 spaces. Longer messages are set as they
            // are and wrap.
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < (tagEPCLabel.getColumns() - text.length()) / 2; i++) {
                buf.append(GatewayUtils.spc);
            }
            buf.append(text);
            tagEPCLabel.setText(buf.toString());
        }
        else {
            tagEPCLabel.setText(text);
        }
    }

    //formats the EPC for display, keeping the current selection
    private void setEPCLabelEPC(String epc) {
        // The selection is saved before setText and restored after it, so a partial selection made
        // for masking survives each poll.
        if (!SwingUtilities.isEventDispatchThread()) { SwingUtilities.invokeLater(() -> setEPCLabelEPC(epc)); return; }
        synchronized (tagEPCLabel) {
            // Locking the text area keeps getEPCLabelEPC from reading between the text change and
            // the selection restore.
            int selectStart = tagEPCLabel.getSelectionStart();
            int selectEnd = tagEPCLabel.getSelectionEnd();

            tagEPCLabel.setText(PreferencesEffects.reformatEPC(epc, epcDisplayMode));

            tagEPCLabel.setSelectionStart(selectStart);
            tagEPCLabel.setSelectionEnd(selectEnd);
        }
    }

    //gets the raw form of the epc (out of tagEPCLabel text area) for programming operations
    private String getEPCLabelEPC() {
        String text;
        // Returns the displayed text itself in ASCII mode, or the text normalised to mode 1 hex
        // otherwise.
        synchronized (tagEPCLabel) { text = tagEPCLabel.getText(); } // the event thread may be setting it
        if(epcDisplayMode == 2) {
            return text;  //return the EPC data immediately
        }
        else { //otherwise, we have to reformat the EPC
            return PreferencesEffects.reformatEPC(text, 1);	//last arg determines regular or hex mode
        }
    }


    /*
     Using a valid AlienClass1Reader instance, this method performs programming, locking and killing operations
     for the ProgrammingApplication GUI, repeated as many times as the repetitions field asks.

     @param thisAction the value indicating which 'type' of operation the user wishes to perform
     */
    private void doSingleTagAction(int thisAction) {
        //initially set color green, make yellow if error, etc.
        Color newColor = Color.green;

        //default operation label
        String newLabel = GatewayUtils.mt;

        // Only the reader call is timed: each case records the start and stop around it and adds
        // the difference, and a failure adds the time since the last recorded start.
        long startTime = 0, stopTime = 0, elapsedTime = 0;
        // Number of repetitions from the results panel field.
        int numOperations = programRepsField.getInteger(); //how many times the operation is repeated
        int operationCount = 0;
        int successCount = 0;

        //whether the chosen alien image also writes user memory
        boolean imageWritesUser = false;

        // The first switch only prepares the reader for image programming. Other known actions
        // need no setup, and an unknown code returns without changing the labels.
        switch (thisAction) {
            case PROGRAM_EPC: //handle regular EPC programming

                break;

            case PROGRAM_USER: //handle regular USER programming


                break;

            case PROGRAM_ACCESS: //handle access password programming


                break;

            case PROGRAM_KILL: //handle kill password programming


                break;

            case LOCK_TAG: //G2 lock

                break;

            case KILL_TAG: //kill tag

                break;

            case PROGRAM_IMAGE: //alien image programming

                //Gather programming parameters (all others irrelevant to Alien Image)
                try {
                    //these are unique to Image Programming cases only
                    reader.setProgG2AccessPwd(Converters.reformatTagID(programAccessField.getText()));
                    reader.setProgG2KillPwd(Converters.reformatTagID(programKillField.getText()));
                    // The image programming settings are sent once, before the repetitions begin.
                    reader.setProgAlienImageNSI("00 00");

                    //alien image map (tells us which image to burn)
                    String imageMap = alienImageMapComboBox.getSelectedItem().toString();
                    // The chosen map tells the reader which image to write. Three map names
                    // include user memory, and only for those is user data sent and incremented.
                    reader.setProgAlienImageMap(imageMap);

                    //important flag to determine whether user data will be involved in programming
                    imageWritesUser = "EPC96USER64".equals(imageMap) || "Higgs2_96U64".equals(imageMap) || "Higgs3".equals(imageMap);

                } catch (AlienReaderException ex) {
                    // A configuration error shows its message for about one second of busy waiting
                    // and returns before any repetition.
                    setEPCLabelCenteredText(Messages.getString("ProgrammingApplication.EPCMessage.ErrorConfiguringReader"));
                    long now = System.currentTimeMillis();
                    while (System.currentTimeMillis() - now < 1000) ; //delay for 1 sec
                    setEPCLabelCenteredText(GatewayUtils.mt); //clear message
                    return;
                }
                break;

            default:
                return;
        }

        //record starting time, perform operation, record end time
        for (operationCount = 1; operationCount <= numOperations; operationCount++) {
            // Each repetition shows a progress message, does the reader call, and afterwards shows
            // the result and statistics.
            try {
                switch (thisAction) {
                    //Program EPC
                    case PROGRAM_EPC:
                        setEPCLabelCenteredText(Messages.getString("ProgrammingApplication.EPCMessage.ProgrammingEPC"));
                        String dataStr;
                        // In ASCII mode the typed characters are sent as their byte values in hex.
                        if (epcDisplayMode != 2) {
                            dataStr = Converters.reformatTagID(programEPCField.getText());
                        }
                        else { //we have to change this from ASCII to hex for the command to work
                            dataStr = Converters.toHexString(programEPCField.getText().getBytes(), GatewayUtils.spc);
                        }
                        startTime = System.currentTimeMillis();
                        reader.programTag(dataStr);
                        stopTime = System.currentTimeMillis();
                        elapsedTime += stopTime - startTime;

                        newLabel = Messages.getString("ProgrammingApplication.EPCMessage.EPCProgrammed");
                        // The EPC field is incremented after success according to its increment
                        // rule.
                        incrementEPCData(true);
                        break;

                    //Program USER
                    case PROGRAM_USER:
                        setEPCLabelCenteredText(Messages.getString("ProgrammingApplication.EPCMessage.ProgrammingUSER"));
                        if (epcDisplayMode != 2) {
                            dataStr = Converters.reformatTagID(programUserField.getText());
                        }
                        else { //we have to change this from ASCII to hex for the command to work
                            dataStr = Converters.toHexString(programUserField.getText().getBytes(), GatewayUtils.spc);
                        }
                        startTime = System.currentTimeMillis();
                        reader.programUser(dataStr);
                        stopTime = System.currentTimeMillis();
                        elapsedTime += stopTime - startTime;

                        newLabel = Messages.getString("ProgrammingApplication.EPCMessage.USERProgrammed");

                        incrementUserData(true);
                        break;

                    //Program Access Password
                    case PROGRAM_ACCESS:
                        setEPCLabelCenteredText(Messages.getString("ProgrammingApplication.EPCMessage.ProgrammingAccessPassword"));

                        dataStr = Converters.reformatTagID(programAccessField.getText());
                        startTime = System.currentTimeMillis();
                        reader.programAccessPwd(dataStr);
                        stopTime = System.currentTimeMillis();
                        elapsedTime += stopTime - startTime;

                        newLabel = Messages.getString("ProgrammingApplication.EPCMessage.AccessPasswordProgrammed");
                        break;

                    //Program Kill Password
                    case PROGRAM_KILL:
                        setEPCLabelCenteredText(Messages.getString("ProgrammingApplication.EPCMessage.ProgrammingKillPassword"));

                        dataStr = Converters.reformatTagID(programKillField.getText());
                        startTime = System.currentTimeMillis();
                        reader.programKillPwd(dataStr);
                        stopTime = System.currentTimeMillis();
                        elapsedTime += stopTime - startTime;

                        newLabel = Messages.getString("ProgrammingApplication.EPCMessage.KillPasswordProgrammed");
                        break;

                    //Program Alien Image
                    case PROGRAM_IMAGE:
                        setEPCLabelCenteredText(Messages.getString("ProgrammingApplication.EPCMessage.ProgrammingAlienImage"));
                        if (epcDisplayMode != 2) {
                            reader.setProgEPCData(Converters.reformatTagID(programEPCField.getText()));
                            if(imageWritesUser) reader.setProgUserData(Converters.reformatTagID(programUserField.getText()));
                        }
                        else { //we have to change this from ASCII to hex for the command to work
                            reader.setProgEPCData(Converters.toHexString(programEPCField.getText().getBytes(), GatewayUtils.spc));
                            if(imageWritesUser) reader.setProgUserData(Converters.toHexString(programUserField.getText().getBytes(), GatewayUtils.spc));
                        }

                        startTime = System.currentTimeMillis();
                        reader.programAlienImage();
                        stopTime = System.currentTimeMillis();
                        elapsedTime += stopTime - startTime;

                        newLabel = Messages.getString("ProgrammingApplication.EPCMessage.AlienImageProgrammed");
                        incrementEPCData(true);
                        if(imageWritesUser) incrementUserData(true);
                        break;

                    //G2 LOCK
                    case LOCK_TAG:
                        // Unlock is sent as a single Unlock<bank> command. Lock, PermaLock and
                        // PermaUnlock first set the lock type (when supported) and then send
                        // Lock<bank>. For example, if the bank text were EPC with PermaLock, the
                        // reader would get setProgG2LockType(PermaLock) and then LockEPC.
                        String lockBank = lockBankComboBox.getSelectedItem().toString();
                        String lockType = lockTypeComboBox.getSelectedItem().toString();

                        //unlocking is done with a single Unlock<bank> command
                        if(lockType.equalsIgnoreCase("Unlock")) {
                            setEPCLabelCenteredText(Messages.getString("ProgrammingApplication.EPCMessage.Unlocking")+lockBank);
                            startTime = System.currentTimeMillis();
                            reader.doReaderCommand("Unlock"+lockBank);
                            stopTime = System.currentTimeMillis();
                            elapsedTime += stopTime - startTime;

                            newLabel = lockBank+Messages.getString("ProgrammingApplication.EPCMessage.Unlocked");
                            break;
                        }
                        else {
                            if (readerSupportsAdvancedG2Programming) {
                                reader.setProgG2LockType(lockType);
                            }

                            setEPCLabelCenteredText(lockType + Messages.getString("ProgrammingApplication.EPCMessage.MakeLockVerbSoundContinuous") + lockBank);
                            String lockCmd = GatewayUtils.mt;
                            lockCmd = "Lock" + lockBank;

                            startTime = System.currentTimeMillis();
                            reader.doReaderCommand(lockCmd);
                            stopTime = System.currentTimeMillis();
                            elapsedTime += stopTime - startTime;

                            newLabel = lockBank + GatewayUtils.spc + lockType + Messages.getString("ProgrammingApplication.EPCMessage.LockVerbPastTense");
                            break;
                        }

                    //KILL TAG
                    case KILL_TAG:
                        // The EPC comes from the displayed label, converted from ASCII when
                        // needed. The kill password field text is appended after a space.
                        if (epcDisplayMode != 2) {
                            dataStr = Converters.reformatTagID(getEPCLabelEPC());
                        }
                        else { //we have to change this from ASCII to hex for the command to work
                            dataStr = Converters.toHexString(getEPCLabelEPC().getBytes(), GatewayUtils.spc);
                        }

                        setEPCLabelCenteredText(Messages.getString("ProgrammingApplication.EPCMessage.KillingTag"));

                        startTime = System.currentTimeMillis();
                        reader.killTag(dataStr + GatewayUtils.spc + programKillField.getText());
                        stopTime = System.currentTimeMillis();
                        elapsedTime += stopTime - startTime;

                        newLabel = Messages.getString("ProgrammingApplication.EPCMessage.TagKilled");
                        break;

                    default:
                }

                // Reached only when the reader call did not throw.
                successCount++;
            }
            catch (Exception e) {
                // A failure turns the message yellow, shows the exception text, and applies the
                // on-failure increment rule to the fields that were being written.
                stopTime = System.currentTimeMillis();
                elapsedTime += stopTime - startTime;

                newColor = Color.yellow;
                newLabel = e.getMessage();

                switch (thisAction) {
                    //Program EPC, Program Alien Image
                    case PROGRAM_EPC:
                    case PROGRAM_IMAGE:
                        incrementEPCData(false);
                        if(imageWritesUser) incrementUserData(false);
                        break;

                    //Program USER
                    case PROGRAM_USER:
                        incrementUserData(false);
                        break;

                    default:
                }
            }

            tagEPCLabel.setForeground(newColor);
            setEPCLabelCenteredText(newLabel);

            // The statistics are shown after every repetition: successes / total, total ms, ms per
            // repetition and repetitions per second. For example, 3 repetitions in 600 ms show 200
            // and 1000 * 3 / 600 = 5. A zero elapsed time is raised to 1 ms before the division.
            successRateLabel.setText(new StringBuffer().append(successCount).append(" / ").append(operationCount).toString());
            elapsedTimeLabel.setText(GatewayUtils.mt + elapsedTime);
            timePerOperationLabel.setText(GatewayUtils.mt + elapsedTime / operationCount);
            if (elapsedTime == 0) {
                System.out.println("elapsedTime = 0? startTime=" + startTime + ", stopTime=" + stopTime);
                elapsedTime = 1;
            }
            operationsPerSecLabel.setText(new StringBuffer().append(1000 * operationCount / elapsedTime).toString());

        }

        // Busy-waits for one second so the last message stays visible, then clears it.
        long now = System.currentTimeMillis();
        while (System.currentTimeMillis() - now < 1000) ; //delay for 1 sec
        setEPCLabelCenteredText(GatewayUtils.mt); //clear message
    }

    /**
     * Runs the action once for each selected grid entry. It masks the reader to that tag first, by
     * UTID when known and otherwise by EPC, and restores the original acquire mask at the end.
     * Entries are marked programmed or error for the renderer, and the results panel is updated
     * after each tag.
     */
    private void doMultiTagAction(int thisAction) {
        String data = "";
        String originalMask = "All";
        long startTime = 0;
        long stopTime = 0;
        long elapsedTime = 0;
        boolean imageWritesUser = false;

        // Action 0 means no action
        if (thisAction == ACTION_NONE) {
            return;
        }

        // Only image programming needs the reader prepared before the loop.
        switch (thisAction) {
        case PROGRAM_IMAGE: // Alien image
            try {
                reader.setProgG2AccessPwd(Converters.reformatTagID(programAccessField.getText()));
                reader.setProgG2KillPwd(Converters.reformatTagID(programKillField.getText()));
                reader.setProgAlienImageNSI("00 00");
                String imageMap = alienImageMapComboBox.getSelectedItem().toString();
                reader.setProgAlienImageMap(imageMap);
                imageWritesUser = "EPC96USER64".equals(imageMap) || "Higgs2_96U64".equals(imageMap) || "Higgs3".equals(imageMap);
            } catch (AlienReaderException are) {
                System.out.println("Couldn't setup image.");
                return;
            }
            break;
        }

        // Indices are taken once; killing a tag shifts them, which the KILL_TAG case adjusts for.
        int selectedIndices[] = tagGridList.getSelectedIndices();
        if (selectedIndices == null) {
            System.out.println("Select a tag from the list first!");
            return;
        }

        // Old marks on the selected entries are cleared, so the colours reflect only this run.
        for (int i=0; i<selectedIndices.length; i++) {
            TagGridElement selectedElement = ((TagGridElement)tagGridModel.getElementAt(selectedIndices[i]));
            selectedElement.isError = false;
            selectedElement.isProgrammed = false;
        }

        // Save current reader settings
        try {
            originalMask = reader.getAcqG2Mask();
            // A mask reply containing All, or equal to 0 or -1, counts as no mask and is restored
            // as All.
            if ((originalMask.indexOf("All") >= 0) || originalMask.equals("0") || originalMask.equals("-1")) {
                // Don't permanently change the reader's mask - just reset it when we're done.
                originalMask = "All";
            }
        } catch (AlienReaderException are) {
            System.err.println("Couldn't get tag mask. " + are.getMessage());
            return;
        }

        int numOperations = selectedIndices.length;
        int operationCount = 1;
        int successCount = 0;

        for (int i=0; i<numOperations; i++, operationCount++) {
            TagGridElement selectedElement = ((TagGridElement)tagGridModel.getElementAt(selectedIndices[i]));
            if (selectedElement == null) {
                return;
            }
            try {
                // Mask to this tag alone, so subsequent commands affect only it.
                if ((selectedElement.utid != null) && (selectedElement.utid.utid != null) && !selectedElement.utid.utid.equals(GatewayUtils.mt)) {
                    // UTID offsets are stored in bytes and converted to bits here. For example,
                    // bptr 6 and blen 6 mask bank 2 from bit 48 for 48 bits.
                    reader.setAcqG2Mask(2, selectedElement.utid.bptr*8, selectedElement.utid.blen*8, selectedElement.utid.utid);
                } else {
                    reader.setTagMask(selectedElement.tagID);
                }

            } catch (AlienReaderException are) {
                System.err.println("Couldn't set tag mask. " + are.getMessage());
                return;
            }

            // Now process the requested command
            try {
                switch (thisAction) {
                case PROGRAM_EPC: // EPC
                    if ((epcDisplayMode != 2)) {
                        data = Converters.reformatTagID(programEPCField.getText());
                    } else {
                        data = Converters.toHexString(programEPCField.getText().getBytes(), GatewayUtils.spc);
                    }
                    startTime = System.currentTimeMillis();
                    reader.programTag(data);
                    stopTime = System.currentTimeMillis();
                    elapsedTime += (stopTime - startTime);
                    selectedElement.isProgrammed = true;
                    // The entry takes the EPC just written, so later masks and kills find the tag
                    // by its new ID.
                    selectedElement.tagID = Converters.toHexString(Converters.fromHexString(data), GatewayUtils.spc, true);
                    incrementEPCData(true);
                    break;
                case PROGRAM_USER: // User memory
                    if (epcDisplayMode != 2) {
                        data = Converters.reformatTagID(programUserField.getText());
                    } else {
                        data = Converters.toHexString(programUserField.getText().getBytes(), GatewayUtils.spc);
                    }
                    startTime = System.currentTimeMillis();
                    reader.programUser(data);
                    stopTime = System.currentTimeMillis();
                    elapsedTime += (stopTime - startTime);
                    selectedElement.isProgrammed = true;
                    incrementUserData(true);
                    break;
                case PROGRAM_ACCESS: // Access password
                    data = Converters.reformatTagID(programAccessField.getText());
                    startTime = System.currentTimeMillis();
                    reader.programAccessPwd(data);
                    stopTime = System.currentTimeMillis();
                    elapsedTime += (stopTime - startTime);
                    selectedElement.isProgrammed = true;
                    break;
                case PROGRAM_KILL: // Kill password
                    data = Converters.reformatTagID(programKillField.getText());
                    startTime = System.currentTimeMillis();
                    reader.programKillPwd(data);
                    stopTime = System.currentTimeMillis();
                    elapsedTime += (stopTime - startTime);
                    selectedElement.isProgrammed = true;
                    break;
                case PROGRAM_IMAGE: // Alien image
                    if (epcDisplayMode != 2) {
                        data = Converters.reformatTagID(programEPCField.getText());
                        reader.setProgEPCData(data);
                        if (imageWritesUser) {
                            reader.setProgUserData(Converters.reformatTagID(programUserField.getText()));
                        }
                    } else {
                        data = Converters.toHexString(programEPCField.getText().getBytes(), GatewayUtils.spc);
                        reader.setProgEPCData(data);
                        if (imageWritesUser) {
                            reader.setProgUserData(Converters.toHexString(programUserField.getText().getBytes(), GatewayUtils.spc));
                        }
                    }
                    startTime = System.currentTimeMillis();
                    reader.programAlienImage();
                    stopTime = System.currentTimeMillis();
                    elapsedTime += (stopTime - startTime);
                    selectedElement.tagID = Converters.toHexString(Converters.fromHexString(data), GatewayUtils.spc, true);
                    incrementEPCData(true);
                    if (imageWritesUser) {
                        incrementUserData(true);
                    }
                    selectedElement.isProgrammed = true;
                    break;
                case LOCK_TAG: // Lock / unlock
                    String lockBank = lockBankComboBox.getSelectedItem().toString();
                    String lockType = lockTypeComboBox.getSelectedItem().toString();
                    // Same lock and unlock command forms as the single-tag path.
                    if (lockType.equalsIgnoreCase("Unlock")) {
                        startTime = System.currentTimeMillis();
                        reader.doReaderCommand("Unlock" + lockBank);
                        stopTime = System.currentTimeMillis();
                        elapsedTime += (stopTime - startTime);
                    } else {
                        if (readerSupportsAdvancedG2Programming) {
                            reader.setProgG2LockType(lockType);
                        }
                        String cmd = GatewayUtils.mt;
                        cmd = "Lock" + lockBank;
                        startTime = System.currentTimeMillis();
                        reader.doReaderCommand(cmd);
                        stopTime = System.currentTimeMillis();
                        elapsedTime += (stopTime - startTime);
                    }
                    selectedElement.isProgrammed = true;
                    break;
                case KILL_TAG: // Kill tag
                    if ((epcDisplayMode != 2)) {
                        data = Converters.reformatTagID(selectedElement.tagID);
                    } else {
                        data = Converters.toHexString(selectedElement.tagID.getBytes(), GatewayUtils.spc);
                    }
                    startTime = System.currentTimeMillis();
                    reader.killTag(data + GatewayUtils.spc + programKillField.getText());
                    stopTime = System.currentTimeMillis();
                    elapsedTime += (stopTime - startTime);
                    selectedElement.tagID = Converters.toHexString(Converters.fromHexString(data), GatewayUtils.spc, true);
                    // Killed tags are removed from the grid. For example, with selection [2, 5],
                    // removing row 2 turns the later index into 4.
                    tagGridModel.removeElement(selectedElement);
                    for (int k = i + 1; k < numOperations; k++) selectedIndices[k]--; // the later rows moved up by one
                    break;
                }
                successCount++;

            } catch (Exception e2) {
                stopTime = System.currentTimeMillis();
                elapsedTime += (stopTime - startTime);
                switch (thisAction) {
                case PROGRAM_EPC:
                    incrementEPCData(false);
                    break;
                case PROGRAM_USER:
                    incrementUserData(false);
                    break;
                case PROGRAM_IMAGE:
                    incrementEPCData(false);
                    if (imageWritesUser) {
                        incrementUserData(false);
                    }
                    break;
                }
                // Marks the entry so the renderer draws it red.
                selectedElement.isError = true;
            }
            tagGridList.repaint();
            // The same statistics as the single-tag action, counted per selected tag.
            successRateLabel.setText(successCount + " / " + operationCount);
            elapsedTimeLabel.setText(GatewayUtils.mt + elapsedTime);
            timePerOperationLabel.setText(GatewayUtils.mt + elapsedTime/operationCount);
            if (elapsedTime == 0) {
                elapsedTime = 1;
            }
            operationsPerSecLabel.setText(GatewayUtils.mt + (operationCount*1000) / (elapsedTime));

        }

        // Restore the original tag mask.
        try {
            // Puts back the mask saved before the loop, or All when there was none.
            reader.setAcqG2Mask(originalMask);
        } catch (AlienReaderException are) {
            System.err.println("Couldn't restore original tag mask. " + are.getMessage());
            return;
        }
    }

    //------ Omni -------

    private String incrementOmniEPC() {
        // Adds one to each byte separately, e.g. "01 FF" becomes "02 00" with no carry. When the
        // checkbox is off the text is returned unchanged.
        if (incEachByteCheckBox.isVisible() && incEachByteCheckBox.isEnabled() && incEachByteCheckBox.isSelected()) {
            byte b[] = Converters.fromHexString(omniEPCDataField.getText());
            for (int i=0; i<b.length; i++) {
                b[i]++;
            }
            omniEPCDataField.setText(Converters.toHexString(b, GatewayUtils.spc, true));
        }
        return omniEPCDataField.getText();
    }

    /**
     * Normalises the omni data field for use in the write op.
     */
    private String getOmniEPC() {
        return Converters.reformatTagID(omniEPCDataField.getText());
    }

    //---- Test for how many successful operations were performed. -----

    private int numSuccessesFromOpsTaglist(Tag taglist[]) {
        // Counts tags whose first op result succeeded. The text before the first | is split on
        // spaces, and when it has at least two parts and the second is 00 the tag counts. If no
        // tag has two parts, every tag counts, so three tags with empty op text give 3. A null
        // list gives 0.
        if (taglist == null) {
            return 0;
        }
        int numSuccesses = 0;
        boolean foundSomeOpsResults = false;
        for (int i=0; i < taglist.length; i++) {
            Tag tag = taglist[i];
            String g2ops = tag.getG2Ops(0);
            String opsResults[] = g2ops.split("\\|");
            if ((opsResults != null) && (opsResults.length > 0)) {
                String opsResult = opsResults[0];
                String opsResultParts[] = opsResult.split(GatewayUtils.spc);
                if ((opsResultParts != null) && (opsResultParts.length >= 2)) {
                    foundSomeOpsResults = true;
                    String opResult = opsResultParts[1];
                    if (opResult.equals("00")) {
                        numSuccesses++;
                    }
                }
            }
        }

        if (!foundSomeOpsResults) {
            numSuccesses = taglist.length;
        }

        return numSuccesses;
    }

    /**
     * For example, 12 tags in 2,500 ms shows a blue 12, and DF3 formats 2.5 for the red seconds.
     * Zero values show dashes.
     */
    private String formatOmniData(int numSuccesses, long time) {
        StringBuffer buf = new StringBuffer("<html><b><font size='36' color='#6899FF'>");
        buf.append(numSuccesses > 0 ? "" + numSuccesses : "--");
        buf.append("</font> ");
        buf.append(Messages.getString("ProgrammingApplication.OmniResults.TagsIn"));
        buf.append("<font size='24' color='red'>");
        buf.append(time > 0 ? GatewayUtils.DF3.format(time/1000.0) : "--");
        buf.append("</font> ");
        buf.append(Messages.getString("ProgrammingApplication.OmniResults.Seconds.abbreviated"));
        buf.append("</b></html>");
        return buf.toString();
    }

    /**
     * Tags per minute: 30 tags in 4,000 ms gives 60 * 30 / 4.0 = 450. Zero time shows dashes. Zero
     * successes with a non-zero time show the time itself, which the random counter uses to
     * display its changing figures.
     */
    private String formatOmniResults(int numSuccesses, long time) {
        StringBuffer buf = new StringBuffer("<html><b>");
        if (time == 0) {
            buf.append("--");
        } else if (numSuccesses == 0) {
            buf.append(bigNumFormatter.format(time));
        } else {
            buf.append(bigNumFormatter.format(60*numSuccesses / (time / 1000.0)));
        }
        String label = Messages.getString("ProgrammingApplication.OmniResults.TagsPerMinute.abbreviated");
        buf.append(" <font color='yellow'>").append(label).append("</font></b></html>");
        return buf.toString();
    }

    /**
     * Switches the reader's tag list format to Text before reading, and sorts the tags.
     */
    private void displayTaglist(JTextArea targetTextArea) {
        targetTextArea.setText(GatewayUtils.mt);
        try {
            reader.setTagListFormat("Text");
            Tag taglist[] = reader.getTagList();
            if (taglist != null) {
                Arrays.sort(taglist);

                StringBuffer strBuf = new StringBuffer();
                for (int i=0; i< taglist.length; i++) {
                    if (!taglist[i].getTagID().equals("")) {
                        // Lines are numbered from 1, with a leading space for 1–9 so "9:" and
                        // "10:" line up. Empty IDs are skipped but still use up a number and are
                        // counted in totalTagsLabel.
                        strBuf.append((i<9?" ":"") + (i+1) + ":  " + taglist[i].getTagID() + GatewayUtils.nl);
                    }
                }
                targetTextArea.append(strBuf.toString());
                totalTagsLabel.setText(GatewayUtils.mt + taglist.length);
            }
        } catch (AlienReaderException are) {
            are.printStackTrace();
            targetTextArea.setText(are.getMessage());
        }
    }

    /**
     * Darkens the counter label and starts a 50 ms timer with no initial delay. The timer shows
     * random figures of 1,000–2,999 in the counter label and the time since now in the timer
     * label. A null counter label returns before any timer starts.
     */
    public void startRandomCounterInLabel(JLabel counterLabel, JLabel timerLabel) {
        randomCounterLabel = counterLabel;
        randomTimerLabel = timerLabel;
        randomTimerStartTime = System.currentTimeMillis();

        if (randomCounterLabel == null) {
            return;
        }
        oldCounterColor = randomCounterLabel.getForeground();

        // Four darker() steps make the figures clearly dim; stopRandomCounter restores the saved
        // colour.
        randomCounterLabel.setForeground(oldCounterColor.darker().darker().darker().darker());

        // The timer runs on the event thread, so it can set label text directly.
        blurTimer = new Timer(50, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (randomCounterLabel != null) {
                    long rnd = (long)(Math.random() * 2000 + 1000);
                    randomCounterLabel.setText(formatOmniResults(0, rnd));
                }
                if (randomTimerLabel != null) {
                    long dt = (long)(System.currentTimeMillis() - randomTimerStartTime);
                    randomTimerLabel.setText(formatOmniData(0, dt));
                }
            }
        });
        blurTimer.setInitialDelay(0);
        blurTimer.start();
    }

    /**
     * Stops the timer, then restores the counter's colour.
     */
    private void stopRandomCounter() {
        if (blurTimer != null) {
            blurTimer.stop();
        }
        try { SwingUtilities.invokeAndWait(() -> { }); } catch (Exception e) { } // a tick already queued must not cover the results
        if (randomCounterLabel != null) {
            randomCounterLabel.setForeground(oldCounterColor);
        }
    }

    /**
     * Replaces the table contents with the decoded tags; null leaves the table empty.
     */
    private void displayOpsTaglist(Tag[] taglist) {
        opsTagTable.clearTagList();
        if (taglist == null) {
            return;
        }
        for (int i=0; i<taglist.length; i++) {
            Tag tag = taglist[i];
            opsTagTable.tagAdded(tag);
        }
    }

    /**
     * Sets up a single acquire op, a g2write in Word or Block unit or a blast write, then reads
     * with the custom format and reports successful ops and timing. The tag list action only
     * refreshes the text area. While the reader works, placeholder figures keep changing.
     */
    private void doOmniTagAction(int thisAction) {
        long startTime = 0;
        long stopTime = 0;
        long elapsedTime = 0;
        String g2OpsData = GatewayUtils.mt;
        String readerReply = GatewayUtils.mt;
        JButton actionButton = null;
        JLabel actionDataLabel = null;
        JLabel actionResultsLabel = null;
        try {
            // The field's word offset is added to 2. For example, offset 3 gives "1 5, " followed
            // by the normalised omni EPC.
            g2OpsData = "1 " + (2 + omniEPCWordOffsetField.getInteger()) + ", " + getOmniEPC();

            switch (thisAction) {
                case ACTION_OMNI_WORD:  // word write
                case ACTION_OMNI_BLOCK:  // block write
                case ACTION_OMNI_BLAST: // blast write
                    // The ops are set to "0" before op 1 is written.
                    reader.setAcquireG2Ops("0");
                    switch (thisAction) {
                    case ACTION_OMNI_WORD:
                        actionButton = omniWordButton;
                        actionButton.setForeground(Color.red);
                        actionDataLabel = omniWordDataLabel;
                        actionResultsLabel = omniWordResultsLabel;
                        reader.setProgDataUnit("Word");
                        reader.setAcquireG2Ops(1, "g2write", g2OpsData);
                        break;
                    case ACTION_OMNI_BLOCK:
                        actionButton = omniBlockButton;
                        actionButton.setForeground(Color.red);
                        actionDataLabel = omniBlockDataLabel;
                        actionResultsLabel = omniBlockResultsLabel;
                        reader.setProgDataUnit("Block");
                        reader.setAcquireG2Ops(1, "g2write", g2OpsData);
                        break;
                    case ACTION_OMNI_BLAST:
                        actionButton = omniBlastButton;
                        actionButton.setForeground(Color.red);
                        actionDataLabel = omniBlastDataLabel;
                        actionResultsLabel = omniBlastResultsLabel;
                        reader.setAcquireG2Ops(1, "alieng2blastwrite", g2OpsData);
                        break;
                    }

                    // The same format string is given to the decoder below, so the results can be
                    // matched.
                    reader.setTagListFormat("Custom");
                    reader.setTagListCustomFormat(OMNI_CUSTOM_FORMAT);

                    if (actionDataLabel != null) {
                        actionDataLabel.setText(formatOmniData(0, 0));
                    }
                    if (actionResultsLabel != null) {
                        actionResultsLabel.setText(formatOmniResults(0, 0));
                    }

                    // The random figures run until the reader replies.
                    startRandomCounterInLabel(actionResultsLabel, actionDataLabel);

                    startTime = System.currentTimeMillis();
                    // The to command is timed from just before sending to its reply.
                    readerReply = reader.doReaderCommand("to");
                    stopTime = System.currentTimeMillis();

                    if (actionButton != null) {
                        actionButton.setForeground(Color.yellow);
                    }

                    break;

                case ACTION_OMNI_TAGLIST: // refresh the tag list
                    displayTaglist(omniTaglistTextArea);
                    return;

                default:
                    return;
            }
        } catch (Exception e) {
            // On error the counter is stopped and the message appears in the data label. The demo
            // timing and data field stay unchanged.
            stopRandomCounter();
            stopTime = System.currentTimeMillis();
            if (actionDataLabel != null) {
                actionDataLabel.setText(e.getMessage());
            }
            return;
        }

        stopRandomCounter();
        elapsedTime = (stopTime - startTime);

        // The reply is decoded with the same format the reader was given.
        Tag taglist[] = TagUtil.decodeCustomTagList(readerReply, OMNI_CUSTOM_FORMAT);
        int numGood = numSuccessesFromOpsTaglist(taglist);

        if (actionDataLabel != null) {
            actionDataLabel.setText(formatOmniData(numGood, elapsedTime));
        }
        if (actionResultsLabel != null) {
            actionResultsLabel.setText(formatOmniResults(numGood, elapsedTime));
        }

        // Now refresh the list of tags, in case they could be affected by an op from the above command.
        displayTaglist(omniTaglistTextArea);

        // The data field moves on after each completed write, whatever the success count.
        incrementOmniEPC();

        // The next demo action comes delay 1 seconds after this run ends, plus delay 2 after a
        // word write. For example, delays 3 and 5 after a word write wait 8 s.
        if (omniDemoCheckbox.isSelected()) {
            omniDemoNextActionTime = stopTime + omniDemoDelayOneField.getInteger() * 1000;
            if (thisAction == ACTION_OMNI_WORD) {
                omniDemoNextActionTime += omniDemoDelayTwoField.getInteger() * 1000;
            }
        }
    }

    /**
     * For example, with slots 1 and 3 enabled this gives "%i Ant=%a, Count=%r, OP1=${G2Ops1},
     * OP3=${G2Ops3}".
     */
    private void updateOpsCustomFormat() {
        OPS_CUSTOM_FORMAT = "%i Ant=%a, Count=%r";
        for (int i=0; i< tagopsControls.length; i++) {
            TagopsControl op = tagopsControls[i];
            if (op.getEnabled()) {
                OPS_CUSTOM_FORMAT += ", OP" + (i + 1) + "=${G2Ops" + (i + 1) + "}";
            }
        }
    }



	/**
	 * Sends every slot's op to the reader, reads once with a custom format built from the enabled
	 * slots, then shows the count of successful tags, the time and the rate, and lists the tags.
	 * The Go button is disabled for the run and restored in finally. The slots are reloaded from
	 * the reader afterwards, even after an error.
	 */
	private void doOpsTagAction(int thisAction) {
		long startTime = 0;
		long stopTime = 0;
		long elapsedTime = 0;
		int numTags  = 0;
		String readerReply = GatewayUtils.mt;

		try {

			switch (thisAction) {
			case ACTION_OPS_WRITE:

				// A dark green, disabled button shows a run in progress.
				opsButton.setBackground(new Color(0,102,0));
				opsButton.setEnabled(false);

				// Every slot's string is sent, including disabled slots.
				for (int i = 0; i < tagopsControls.length; i++) {
					reader.setAcquireG2Ops(tagopsControls[i].toString());
				}

                // The format is built after the ops are set, and only enabled slots add fields.
                updateOpsCustomFormat();
                reader.setTagListFormat("Custom");
                reader.setTagListCustomFormat(OPS_CUSTOM_FORMAT);

				// Colours are saved and dimmed during the run and restored once the reply arrives.
				Color oldRateColor    = opsRateLabel.getForeground();
				Color oldNumTagsColor = opsResultsTagsLabel.getForeground();
				Color oldTimeColor    = opsResultsTimeLabel.getForeground();
				opsRateLabel.setForeground(oldRateColor.darker().darker());
				opsResultsTagsLabel.setForeground(oldNumTagsColor.darker().darker());
				opsResultsTimeLabel.setForeground(oldTimeColor.darker().darker());
				displayOpsResults(0,0);

				// Shows changing placeholder figures while the reader performs the operations
				randomTimerStartTime = System.currentTimeMillis();
				// Every 50 ms the rate label shows a random 1,000–3,999 figure with each digit 1
				// replaced by 8, and the time label shows the elapsed ms.
				blurTimer = new Timer(50, new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							double rnd = Math.random() * 3000 + 1000;
							String rndStr = bigNumFormatter.format(rnd).replace('1','8');
				            opsRateLabel.setText(rndStr);
							long dt = System.currentTimeMillis() - ProgrammingApplication.this.randomTimerStartTime;
							opsResultsTimeLabel.setText(bigNumFormatter.format(dt));
				        }
					});
				blurTimer.setInitialDelay(0);
				blurTimer.start();



				startTime = System.currentTimeMillis();
				readerReply = reader.doReaderCommand("to");
				stopTime = System.currentTimeMillis();
				elapsedTime = stopTime - startTime;

				// Decoded with the same format string the reader was given.
				Tag[] taglist = TagUtil.decodeCustomTagList(readerReply, OPS_CUSTOM_FORMAT);
				numTags = numSuccessesFromOpsTaglist(taglist);

				// Colours are restored before the timer stops.
				opsRateLabel.setForeground(oldRateColor);
				opsResultsTagsLabel.setForeground(oldNumTagsColor);
				opsResultsTimeLabel.setForeground(oldTimeColor);

				blurTimer.stop();
				try { SwingUtilities.invokeAndWait(() -> { }); } catch (Exception e) { } // a tick already queued must not cover the results
				displayOpsResults(elapsedTime, numTags);

				displayOpsTaglist(taglist);
				break;
			}

		} catch (Exception ex) {
			if (blurTimer != null) {
				blurTimer.stop();
			}
			ex.printStackTrace();
            GUIAlertBox.displayError(thisPanel,Messages.getString("ProgrammingApplication.Alert.PerformTagOp"),ex);
		}
		finally{
            opsButton.setEnabled(true);
            opsButton.setBackground(Color.green);
		}
		// Reads the slots back from the reader after every run, whether it succeeded or failed.
		configureTagOpsControls();
	}





    /**
     * Applies the EPC increment rule chosen in its combo.
     */
    public void incrementEPCData(boolean progResult) {
		incrementData(progResult, programEPCField, programEPCDataIncComboBox.getSelectedItem().toString());
	}

    public void incrementUserData(boolean progResult) {
		incrementData(progResult, programUserField, programUserDataIncComboBox.getSelectedItem().toString());
	}

	/**
	 * Applies a field's increment rule: Always increments after any result, the success rule only
	 * after success, the fail rule only after failure, and Off never. The field is parsed as hex,
	 * or as raw characters in ASCII mode, incremented from the last byte, and written back in the
	 * same form.
	 */
	public void incrementData(boolean progResult, JTextComponent dataField,
			String incCondition) {
		// Skip letters counts only while the checkbox is visible, so the omni and ops tabs never
		// use it.
		boolean skipLetters = incSkipLettersCheckBox.isVisible() && incSkipLettersCheckBox.isEnabled()
		                      && incSkipLettersCheckBox.isSelected();
		if ((progResult && (incCondition.equalsIgnoreCase(Messages.getString("ProgrammingApplication.Increment.Success")) ||
				            incCondition.equalsIgnoreCase(Messages.getString("ProgrammingApplication.Increment.Always"))))
			|| (!progResult && (incCondition.equalsIgnoreCase(Messages.getString("ProgrammingApplication.Increment.Fail")) ||
					            incCondition.equalsIgnoreCase(Messages.getString("ProgrammingApplication.Increment.Always"))))) {
			byte[] byteArray;
			// In ASCII mode the character codes are incremented, e.g. A becomes B.
			if (epcDisplayMode == 2)
				byteArray = dataField.getText().getBytes();
			else
				byteArray = Converters.fromHexString(dataField.getText());

			// Each byte on its own: "09 FF" becomes "0A 00". With skip letters, each nibble counts
			// 0–9, so 09 becomes 10 and 99 becomes 00.
			if (incEachByteCheckBox.isVisible() && incEachByteCheckBox.isEnabled() && incEachByteCheckBox.isSelected()) {
				for (int i = (byteArray.length-1); i >= 0; i--) {
					if (!skipLetters) {
						byteArray[i]++;
					} else {
						// Decimal increment of each nibble, skipping hex digits A-F
						int nib1 = (byteArray[i] & 0x0F) + 1;
						int nib2 = (byteArray[i] & 0xF0) >> 4;
						if (nib1 > 9) {
							nib1 = 0;
							nib2++;
						}
						if (nib2 > 9) {
							nib2 = 0;
						}
						byteArray[i] = (byte) ((nib1) + (nib2 << 4));
					}
				}
			} else {
				// Ripple counting from the last byte: "00 FF" becomes "01 00". With skip letters,
				// "00 99" becomes "01 00". A carry out of the first byte is dropped, so "FF FF"
				// becomes "00 00".
				int carry = 1;
				for (int i = (byteArray.length-1); i >= 0; i--) {
					if (!skipLetters) {
						int value = (byteArray[i] & 0x00FF) + carry;
						if (value > 0xFF) {
							value = 0;
							carry = 1;
						} else {
							carry = 0;
						}
						byteArray[i] = (byte) (value & 0xFF);
					} else {
						int nib1 = (byteArray[i] & 0x0F) + carry;
						int nib2 = (byteArray[i] & 0xF0) >> 4;
						if (nib1 > 9) {
							nib1 = 0;
							nib2++;
						}
						if (nib2 > 9) {
							nib2 = 0;
							carry = 1;
						} else {
							carry = 0;
						}
						byteArray[i] = (byte) (nib1 + (nib2 << 4));
					}
				}
			}

			// Written back in the same form it was read.
			if (epcDisplayMode == 2)
				dataField.setText(new String(byteArray));
			else
				dataField.setText(Converters.toHexString(byteArray, GatewayUtils.spc, true));
		}
	}




	/**
	 * True only for the first tab (the single-tag tab).
	 */
	private boolean populationModeIsSingle() {
		if (mainPanel.getSelectedIndex() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * The single-tag and multi-tag tabs, indices 0 and 1, show the programming buttons.
	 */
	private boolean panelNeedsButtons() {
	      if (mainPanel.getSelectedIndex() < 2) {
		      return true;
		  }
		  return false;
	}

    /**
     * Lets runApplication send queued commands and act again.
     */
    public void resume() {
		isPaused = false;
	}

	/**
	 * Starting the keep-alive clock now delays the first empty command by 10 s.
	 */
	public void pause() {
		isPaused = true;
		lastKeepAliveTime = System.currentTimeMillis();
	}







	/**
	 * UTID hex text with its byte offset and length in the TID bank. doMultiTagAction multiplies
	 * the offset and length by 8 to get a bit mask. The default instance holds GatewayUtils.mt
	 * with zero offset and length, and doMultiTagAction then masks by EPC.
	 */
	class TagUTID {
		public String utid = GatewayUtils.mt;
		public int bptr = 0;
		public int blen = 0;
		TagUTID() {
		}
		TagUTID(String utid, int bptr, int blen) {
			this.utid = utid;
			this.bptr = bptr;
			this.blen = blen;
		}
	}


	/**
	 * Grid entry keyed by tag ID. equals and compareTo compare only tagID, so the grid holds one
	 * entry per ID and sorts by the ID text. The programming and error flags and the UTID live on
	 * the entry that the model holds.
	 */
	class TagGridElement implements Comparable {
		public TagGridElement(String tagID) {
			this.tagID = tagID;
			this.isProgrammed = false;
			this.isError     = false;
		}
		/**
		 * A tag with G2 data from the custom list gets a UTID holding that data, with zero offset
		 * and length. Because utid.utid is then set, runTagRead does not call fetchUTID for it.
		 */
		public TagGridElement(Tag tag) {
               this(GatewayUtils.mt);
               if (tag != null) {
                   this.tagID = tag.getTagID();
                   String g2Data = tag.getG2Data(0);
                   if (g2Data != null && !g2Data.equals(GatewayUtils.mt)) {
                       if (utid == null) {
                           utid = new TagUTID();
                       }
                       utid.utid = Converters.reformatTagID(g2Data);
                   }
            }
        }

		public boolean isProgrammed = false;
		public boolean isError = false;
		public String  tagID;
		public TagUTID utid;
		public boolean equals(Object object) {
			if (!(object instanceof TagGridElement) || object == null) {
				return false;
			}
			TagGridElement otherTagGridElement = (TagGridElement) object;
			if (otherTagGridElement.tagID == null) {
				return false;
			}
			return otherTagGridElement.tagID.equals(this.tagID);
		}
        /**
         * The text follows the panel's current display mode, so the grid shows IDs the same way as
         * the rest of the panel.
         */
        public String toString() {
             return PreferencesEffects.reformatEPC(tagID, epcDisplayMode);
        }

		/**
		 * Sorting uses the plain ID text order.
		 */
		public int compareTo(Object object) {
			if (!(object instanceof TagGridElement) || object == null) {
				return -1;
			}
			TagGridElement otherTagGridElement = (TagGridElement) object;
			return this.tagID.compareTo(otherTagGridElement.tagID);
		}
	}


	/**
	 * Draws grid entries in yellow, red for errors and green for programmed entries.
	 */
	static class TagGridCellRenderer extends DefaultListCellRenderer {
		final ProgrammingApplication application;
		TagGridCellRenderer(ProgrammingApplication application) {
			this.application = application;
		}

		public Component getListCellRendererComponent(
		                                              JList list,
		                                              Object value,
		                                              int index,
		                                              boolean isSelected,
		                                              boolean hasFocus)
		{
			// isSelected is passed to super as false so the default selection background is not
			// used; a yellow line border marks selection instead.
			super.getListCellRendererComponent(list, value, index, false, hasFocus);
			setFont(smallMonoFont);
			setForeground(Color.yellow);
			if (isSelected) {
				setBorder(
				          BorderFactory.createCompoundBorder(
				                                             BorderFactory.createLineBorder(Color.yellow),
				                                             BorderFactory.createEmptyBorder(0,8,0,8))
				);
        	} else {
				setBorder(
				          BorderFactory.createCompoundBorder(
				                                             BorderFactory.createLineBorder(Color.black),
				                                             BorderFactory.createEmptyBorder(0,8,0,8))
				);
			}

			if (value instanceof TagGridElement) {
				TagGridElement element = (TagGridElement) value;
				if (element.isError) {
					setForeground(Color.red);
				} else if (element.isProgrammed) {
					setForeground(Color.green);
				}
			}
			return this;
		}
	}


	/**
	 * Shows the number of selected grid entries and ignores events that are still adjusting.
	 */
	class MyListSelectionHandler implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			if (e.getValueIsAdjusting()) {
				return;
			}
			int[] selectedIndices = tagGridList.getSelectedIndices();
			if (selectedIndices == null) {
				selectedTagsLabel.setText("0");
			} else {
				selectedTagsLabel.setText(GatewayUtils.mt+selectedIndices.length);
			}
		}
	}



	/**
	 * Maps a click on the user label to a block number, skipping a 20-pixel strip at the top. For
	 * example, a 200×80 label with 8 blocks at 4 per row has 2 rows and 60 usable pixels; a click
	 * at (150, 60) gives row (40 * 2) / 60 = 1, so 4, plus column (150 * 4) / 200 = 3, which is
	 * block 7.
	 */
	private void highlightStuff(MouseEvent event) {
		Component comp = event.getComponent();
		clickedUserBlock = -1;
	    if (comp == userDataLabel) {
			int deadY = 20;
			int clickX = event.getX();
			int clickY = event.getY() - deadY;
			int compWidth  = comp.getWidth();
			int compHeight = comp.getHeight() - deadY;
			if (clickY > 0) {
				int nx = numBlocksPerRow;
			    int ny = numBlocks / numBlocksPerRow + ((numBlocks % numBlocksPerRow)==0 ? 0 : 1);
				int blockNum = ((clickY * ny) / compHeight) * nx;
				blockNum += (clickX * nx) / compWidth;
				clickedUserBlock = blockNum;
			}
	    }
	}

	/**
	 * Sets up the shared popup for the clicked component. The EPC area gets the copy and mask
	 * items, the passwords get copy, and the user label gets hide/reveal and permalock items for
	 * the block under the pointer.
	 */
	private void showPopup(MouseEvent event) {
		Component comp = event.getComponent();

		// Masking is offered only over the EPC area while it shows a valid EPC.
		maskMenuItem.setVisible(comp == tagEPCLabel && isEPCValid);

		hideBlockMenuItem.setVisible(false);
		hideBlockMenuItem.setEnabled(false);
		hideBlockMenuItem.setText(Messages.getString("ProgrammingApplication.PopupItem.HideRevealUserBlock"));
		permalockBlockMenuItem.setVisible(false);
		permalockBlockMenuItem.setEnabled(false);
		permalockBlockMenuItem.setText(Messages.getString("ProgrammingApplication.PopupItem.PermalockUserBlock"));
		if (comp == tagEPCLabel) {
          useThisDataMenuItem.setText(Messages.getString("ProgrammingApplication.PopupItem.CopyThisEPC"));
		  useThisDataMenuItem.setActionCommand("EPC");
		  useThisDataMenuItem.setEnabled(isEPCValid);
		} else if (comp == accessPwdLabel) {
          useThisDataMenuItem.setText(Messages.getString("ProgrammingApplication.PopupItem.CopyThisAccessPwd"));
		  useThisDataMenuItem.setActionCommand("Access");
		  useThisDataMenuItem.setEnabled(isAccessValid);
		} else if (comp == killPwdLabel) {
          useThisDataMenuItem.setText(Messages.getString("ProgrammingApplication.PopupItem.CopyThisKillPwd"));
		  useThisDataMenuItem.setActionCommand("Kill");
		  useThisDataMenuItem.setEnabled(isKillValid);
		} else if (comp == userDataLabel) {
          useThisDataMenuItem.setText(Messages.getString("ProgrammingApplication.PopupItem.CopyThisUser"));
		  useThisDataMenuItem.setActionCommand("User");
		  useThisDataMenuItem.setEnabled(isUserValid);
		  hideBlockMenuItem.setVisible(true);
		  permalockBlockMenuItem.setVisible(true);
		  // Without reader support, or in ASCII mode, the block items stay visible but disabled,
		  // with text giving the reason.
		  if (isUserValid) {
			  if (!readerSupportsUserBlockLocks) {
					permalockBlockMenuItem.setText(Messages.getString("ProgrammingApplication.PopupItem.BlockPermalockNotSupported"));
					hideBlockMenuItem.setText(Messages.getString("ProgrammingApplication.PopupItem.HidingNotSupported"));
			  } else {
					if (epcDisplayMode == 2) {
						clickedUserBlock = -1;
						permalockBlockMenuItem.setText(Messages.getString("ProgrammingApplication.PopupItem.PermalockNotAllowedInASCIIMode"));
						hideBlockMenuItem.setText(Messages.getString("ProgrammingApplication.PopupItem.HidingNotAllowedInASCIIMode"));
					} else {
						// The block is found the same way as in highlightStuff.
						int deadY = 20;
						int clickX = event.getX();
						int clickY = event.getY() - deadY;
						int compWidth  = comp.getWidth();
						int compHeight = comp.getHeight() - deadY;
						if (clickY > 0) {
							int nx = numBlocksPerRow;
							int ny = numBlocks / numBlocksPerRow + ((numBlocks % numBlocksPerRow)==0 ? 0 : 1);
							int blockNum = ((clickY * ny) / compHeight) * nx;
							blockNum += (clickX * nx) / compWidth;
							clickedUserBlock = blockNum;
							hideBlockMenuItem.setEnabled(true);
						    // A set read-lock bit turns the item into Reveal; otherwise it offers
						    // Hide.
						    if ((readlocks & (0x01 << (7 - clickedUserBlock))) > 0) {
								hideBlockMenuItem.setActionCommand("RevealBlock");
								hideBlockMenuItem.setText(Messages.getString("ProgrammingApplication.PopupItem.RevealUserBlockNumber")+clickedUserBlock);
						    } else {
								hideBlockMenuItem.setActionCommand("HideBlock");
								hideBlockMenuItem.setText(Messages.getString("ProgrammingApplication.PopupItem.HideUserBlock")+clickedUserBlock);
						    }
						    // A block that is already permalocked disables the permalock item.
						    if ((permalocks & (0x01 << (7 - clickedUserBlock))) > 0) {
								permalockBlockMenuItem.setText(Messages.getString("ProgrammingApplication.PopupItem.UserBlockNumberAlreadyPermalocked1")+clickedUserBlock+Messages.getString("ProgrammingApplication.PopupItem.UserBlockNumberAlreadyPermalocked2"));
								permalockBlockMenuItem.setEnabled(false);
						    } else {
								permalockBlockMenuItem.setText(Messages.getString("ProgrammingApplication.PopupItem.PermalockUserBlockNumber")+clickedUserBlock);
								permalockBlockMenuItem.setEnabled(true);
						    }
						} else {
							clickedUserBlock = -1;
						}
					}
			  }
		  }
		} else {
          useThisDataMenuItem.setText(Messages.getString("ProgrammingApplication.PopupItem.CopyThisData"));
		  useThisDataMenuItem.setActionCommand("???");
		  useThisDataMenuItem.setEnabled(false);
		}
		// The menu opens at the click point over the component that was clicked.
		maskPopupMenu.show(event.getComponent(), event.getX(), event.getY());
	}


	public void mouseEntered(MouseEvent event) { }
	public void mouseExited(MouseEvent event) { }
	/**
	 * A click only records the block under the pointer. setUserLabelData highlights it the next
	 * time the label is rendered.
	 */
	public void mouseClicked(MouseEvent event) {
		highlightStuff(event);
	}
	public void mousePressed(MouseEvent event) { }
	/**
	 * Popups open on release when the platform reports the trigger there.
	 */
	public void mouseReleased(MouseEvent event) {
		if (event.isPopupTrigger()) showPopup(event);
    }










	/**
	 * Normalises a field's text to mode 1 hex words. Password fields are always normalised; other
	 * fields only outside ASCII mode, where the text is literal characters.
	 */
	final void reformatField(JTextComponent comp) {
           if (comp == programAccessField || comp == programKillField || epcDisplayMode != 2) {
               comp.setText(PreferencesEffects.reformatEPC(comp.getText(), 1));
		   }
	}

	/**
	 * While paused, runApplication does not drain the queue, so commands are sent here
	 * immediately; while running they wait for the next pass. A JTextField receives the reader's
	 * last reply instead of being sent.
	 */
	public synchronized void queueReaderCommand(Object command) {
		if (isPaused)  {
			if (command instanceof String) {
				String commandStr = (String) command;
				try {
					reader.doReaderCommand(commandStr);
				} catch (Exception ex) {
                   if (commandStr.indexOf("AcqG2Mask")>=0) {
                       propertyPanel.setG2MaskValid(false,ex.getMessage());
                   } else {
					      System.out.println("Error sending command \""+
					    		                command+GatewayUtils.nl+ex.getMessage());
				   }
				}
			} else {
				JTextField commandTextField = (JTextField) command;
				commandTextField.setText(reader.getReaderReply());
				commandTextField.selectAll();
			}
		} else {
			// The add waits if runApplication is draining, because the drain holds the list's
			// lock.
			queuedCommands.add(command);
		}
	}




	/**
	 * Ignores events that are not popup triggers. The menu is built on the first trigger and
	 * reused after that.
	 */
	private void showOpsPopup(MouseEvent event) {
		if (!event.isPopupTrigger()) {
			return;
		}
		if (opsPopupMenu == null) {
			opsPopupMenu = new JPopupMenu(Messages.getString("ProgrammingApplication.Popup.TagOpsOptions"));
			opsMaskSelectedTagItem = new JMenuItem(Messages.getString("ProgrammingApplication.PopupItem.MaskSelectedTag"));
			opsMaskSelectedTagItem.addActionListener(this);
			opsMaskSelectedTagItem.setEnabled(true);
			opsMaskSelectedTagItem.setActionCommand("Mask Tag");
			opsPopupMenu.add(opsMaskSelectedTagItem);
			opsClearMaskItem = new JMenuItem(Messages.getString("ProgrammingApplication.PopupItem.ClearMask"));
			opsClearMaskItem.addActionListener(this);
			opsClearMaskItem.setActionCommand("Clear Mask");
			opsPopupMenu.add(opsClearMaskItem);
		}
		// Masking is offered only when the property panel's mask is enabled and a table row is
		// selected.
		opsMaskSelectedTagItem.setEnabled(propertyPanel.isG2MaskEnabled() && opsTagTable.getSelectedTag() != null);
	    opsPopupMenu.show(opsTagTable.table, event.getX(), event.getY());
	}
}
