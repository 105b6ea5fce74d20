package com.pribezo.enterpriseGateway.programming;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.ApplicationPanel;
import com.pribezo.enterpriseGateway.application.ParamField;
import com.pribezo.enterpriseGateway.application.ParamPanel;
import com.pribezo.enterpriseGateway.application.PropertyListener;
import com.pribezo.enterpriseGateway.application.PropertyPanel;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseGateway.common.HexKeyAdapter;
import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ProgrammingApplication extends ApplicationPanel
	implements ActionListener, PropertyListener, MouseListener
{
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

    private JTabbedPane mainPanel;
    private JComponent buttonPanel;
    private JComponent singleTagPanel;
    private JComponent multiTagPanel;
    private JComponent omniDemoPanel;
    private JComponent opsDemoPanel;

    private List queuedCommands = Collections.synchronizedList(new ArrayList());

	private ParamPanel g2AcqAccessPwdPanel;
	private ParamField g2AcqAccessPwd;

	//"MULTI_TAGS" TAB
	private JPanel tagGridButtonPanel;
	private JButton clearTagGridButton;
	private JButton sortTagGridButton;
	private JCheckBox getAdditionalTagDataCheckBox;

	//"SINGLE_TAG_PROGRAMMING" TAB
	private JComboBox progDataUnitCombobox;
	private JComboBox progBlockSizeCombobox;
	private JLabel progBlockSizeLabel;

	private JPanel progDataUnitPanel;
	private JButton programEPCButton, programUserButton, programAccessButton, programKillButton;
	private JTextArea programEPCField, programUserField, programAccessField, programKillField;
	private JComboBox programEPCDataIncComboBox;
	private JCheckBox incEachByteCheckBox;
	private JCheckBox incSkipLettersCheckBox;
	private JComboBox programUserDataIncComboBox;

	private JButton lockButton, killButton;
	private JComboBox lockBankComboBox, lockTypeComboBox;

	private JButton programImageButton;
	private JLabel alienImageMapWarningLabel;
	private JComboBox alienImageMapComboBox;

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


boolean propertyPanelWasVisible = true;

private JTextArea omniTaglistTextArea;
public static JTextArea gTaglistTextArea;

private JButton omniTaglistButton;
private ParamPanel omniEPCDataPanel, omniEPCWordOffsetPanel;
private JTextField omniEPCDataField;
private ParamField omniEPCWordOffsetField;
private Timer blurTimer;

private JLabel randomCounterLabel;
private JLabel randomTimerLabel;
private long randomTimerStartTime;
private Color oldCounterColor;

private String OMNI_CUSTOM_FORMAT= "%i Ops=${G2Ops} Ops1=${G2Ops1}";
private String OPS_CUSTOM_FORMAT= GatewayUtils.mt;

private boolean omniWarningNeedsDisplaying= true;
private JCheckBox omniDemoCheckbox;
private int omniDemoState= 0;
private long omniDemoNextActionTime= 0;
private ParamPanel omniDemoDelayOnePanel;
private ParamPanel omniDemoDelayTwoPanel;
private ParamField omniDemoDelayOneField;
private ParamField omniDemoDelayTwoField;

private JLabel opsRateLabel;
private JLabel opsResultsTagsLabel;
private JLabel opsResultsTimeLabel;
private TagOpsTagTable opsTagTable;
private JButton opsButton;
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


private JPopupMenu opsPopupMenu;
private JMenuItem  opsMaskSelectedTagItem;
private JMenuItem  opsClearMaskItem;


    // current action, one of the int constants above
    private int action;

	public static final Font teenyFont = new Font(GatewayUtils.sserif, Font.BOLD, 10);
	public static final Font tinyFont = new Font(GatewayUtils.sserif, Font.BOLD, 12);
    public static final Font smallFont = new Font(GatewayUtils.sserif, Font.BOLD, 15);
    public static final Font medFont = new Font(GatewayUtils.sserif, Font.BOLD, 18);

    public static final Font epcMono40Font = new Font(GatewayUtils.monosp, Font.BOLD, 28);
    public static final Font epcMono48Font = new Font(GatewayUtils.monosp, Font.BOLD, 24);
    public static final Font medMonoFont = new Font(GatewayUtils.monosp, Font.BOLD, 17);
    public static final Font smallMonoFont = new Font(GatewayUtils.monosp, Font.BOLD, 12);
    public static final Font tinyMonoFont = new Font(GatewayUtils.monosp, Font.PLAIN, 11);

	private static String NO_LOCK_DATA_TEXT = "..";
	private static String NO_PASSWORD_TEXT = ".... ....";
	private static String NO_UTID_DATA_TEXT = ".... .... .... ....";

    private AlienClass1Reader reader;

    private String readerType;
    private boolean readerSupportsAdvancedG2Programming;
    private boolean readerSupportsProgramAlienImage;
    private boolean readerSupportsUserBlockLocks;
    private boolean readerSupportsG2Ops;
    private boolean readerSupportsTagData;

	private int epcDisplayMode;

	private KeyListener hexKeyListener;
	private FocusListener fieldFormatterFocusListener;

	private boolean isPaused, isDebugActions= false;
	private boolean appIsBusyWorking = false;
	private boolean isKeepAlive = true;

	private long lastKeepAliveTime;

	private boolean isEPCValid = false;
	private boolean isUserValid = false;
	private boolean isAccessValid = false;
	private boolean isKillValid = false;

	private String previousReaderFunction = GatewayUtils.mt;
	private int numBlocks = 0;
	private int bytesPerUserBlock = 4;
	private int numBlocksPerRow = 2;
	private int clickedUserBlock = -1;
	private int permalocks = -1, readlocks = -1;
	private ApplicationPanel thisPanel;
	private Font coolFont;

	private DecimalFormat bigNumFormatter = new DecimalFormat("#,###");

	//the following is used for restoring original reader state
	private ArrayList originalReaderSettings = new ArrayList();

	public ProgrammingApplication()
    {
        setName( Messages.getString("ProgrammingApplication.Title") );
    	setTooltip( Messages.getString("ProgrammingApplication.ToolTip") );

        setLayout(new BorderLayout(0,0));
        setSleepTime(10);
        thisPanel = this;

        // used by our controls
        hexKeyListener = new HexKeyAdapter();
		fieldFormatterFocusListener = new ProgrammingApplicationClosure(this);

		try {
			coolFont = Font.createFont(Font.TRUETYPE_FONT, this.getClass().getResourceAsStream("fonts/DS-DIGIT.TTF") );
			coolFont = coolFont.deriveFont(36f);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Failed to load cool font :-(");
			coolFont = PropertyPanel.hugeMonoFont;
		}

        // Edge with tab panel.
        createPropertyPanel();
        add( propertyPanel, BorderLayout.WEST );

        JPanel contentPanel= new JPanel(new BorderLayout(0,0));
        add(contentPanel, BorderLayout.CENTER);

        //TABBED PANEL
		singleTagPanel = createSingleTagPanel();
		multiTagPanel = createMultiTagPanel();

		omniDemoPanel = createOmniDemoPanel();
		opsDemoPanel = createOpsDemoPanel();

		mainPanel = new JTabbedPane();
		mainPanel.addTab(Messages.getString("ProgrammingApplication.Tab.SingleTag"), singleTagPanel);
 		mainPanel.addTab(Messages.getString("ProgrammingApplication.Tab.ManyTags"), multiTagPanel);
 		mainPanel.setSelectedIndex(0);
 		mainPanel.setFont(smallFont);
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

				buttonPanel.setVisible(panelNeedsButtons());
			}
		});


        contentPanel.add( mainPanel, BorderLayout.CENTER );

        buttonPanel = createButtonPanel();
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);

		// Set the F1 key to toggle the properties panel
		Action toggleProperties = new ProgrammingApplicationClosure3(this);
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F1"), "toggleProperies");
		getActionMap().put("toggleProperies", toggleProperties);
    }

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
}
