/*
 * Builds a Swing panel that checks live tag reads against a loaded list of assets and sorts each
 * tag into found assets or strays. Assets come from a comma-separated file into assetsHash,
 * labelHash and the asset list model. Tag notifications reach messageReceived through the message
 * listener service, which counts reads and hands list changes to worker threads that post
 * runnables to the event queue. startApplication opens the reader, then initializeConnection
 * starts the listener and, when the reader cannot be opened, may show handheld setup text instead.
 * The application loop calls runApplication, which sends a periodic keep-alive and drains queued
 * reader commands, while reports are built from the list models and sent to the clipboard or a
 * text file.
 */
package com.pribezo.enterpriseGateway.inventory;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.swing.GUITextField;
import com.pribezo.core.swing.Utilities;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.Messages;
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
import com.pribezo.enterpriseRFID.reader.AlienReaderException;
import com.pribezo.enterpriseRFID.tags.Tag;
import com.pribezo.enterpriseRFID.tags.TagUtil;
import com.pribezo.enterpriseRFID.util.Converters;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Plays four roles on one shared set of fields: button and field listener, cell renderer for all
 * three lists, application-loop body, and receiver of tag notifications from messageListener.
 */
public class TagSurveyorApplication extends ApplicationPanel implements PropertyListener, ActionListener, ListCellRenderer, MessageListener {
	PropertyPanel propertyPanel;
	/**
	 * Holds Strings to send to the reader and JTextFields to receive its reply; any thread may add
	 * through queueReaderCommand, and runApplication drains it while holding the list's own lock.
	 */
	private List queuedCommands = Collections.synchronizedList (new ArrayList ());

	/**
	 * Registered with this panel as its callback, so every tag notification it receives ends up in
	 * messageReceived.
	 */
	private MessageListenerService messageListener;
	private JLabel hostAddressLabel;
	private GUITextField messageListenerPortField;
    private JButton messageListenerButton;

	/**
	 * The button text also serves as the listener state: actionPerformed compares it with
	 * LISTENER_STOPPED_TEXT to choose between starting and stopping, so the two texts must stay
	 * different.
	 */
	private String LISTENER_STOPPED_TEXT = Messages.getString("CommandLineApplication.ListenerIsStopped");
	private String LISTENER_RUNNING_TEXT = Messages.getString("CommandLineApplication.ListenerIsRunning");

    /**
     * Stays null when no reader could be opened or a handheld is assumed; runApplication checks
     * for null before each use.
     */
    protected AlienClass1Reader reader;
    /**
     * Gates the keep-alive command in runApplication.
     */
    private boolean isKeepAlive = true;
    /**
     * Time in milliseconds of the last keep-alive; pause also stamps it, so the first keep-alive
     * after a resume comes at least 10 seconds after the pause.
     */
    private long lastKeepAliveTime;
    /**
     * Set in initializeConnection when opening the reader fails and the discovered reader type
     * contains "ALH-".
     */
    private boolean isHandheldReader=false;
	/**
	 * Handed to TagUtil.setCustomFormatString when a handheld is assumed.
	 */
	private final String defaultHHFormatStr = "%k,RSSI=${RSSI}, %a, %D %T, %p";
    private JPanel mainPanel;
	private JPanel assetsPanel;
	private JButton loadAssetsButton;		// Button for loading the asset database
	private JButton loadTagSaveButton;		// Button for loading a saved tag list
	private JButton reportAssetsButton;
    private JButton clearAssetsButton;
    private JLabel numAssetsLabel;
    private JList assetList;
	/**
	 * Assets not yet seen; messageReceived counts a tag as newly found only while its asset is
	 * still in this model, and doResetInventory moves found assets back here.
	 */
	DefaultListModel assetsListModel;
	/**
	 * The last file picked in either load dialog; both dialogs open with it preselected.
	 */
	private File lastAssetsFile;
	/**
	 * Passed as the initial selection of the save dialog for every report.
	 */
	private File lastReportFile;

    private JPanel invPanel;
    private JButton reportInvButton;
    private JButton resetInvButton;
    private JLabel numInvLabel;
    private JList invList;   
	DefaultListModel invListModel;

    private JPanel strayPanel;
	private JButton reportStrayButton;
	private JButton clearStrayButton;
	private JLabel numStrayLabel;
	private JList strayList;
	DefaultListModel strayListModel;

	/**
	 * Keys are compact EPCs from Converters.reformatTagID, so file EPCs and reader tag IDs are
	 * looked up in the same form.
	 */
	private Hashtable assetsHash; 			// Mapping of EPC to TaggedAsset in the assets list
	/**
	 * Caches one AssetLabel per compact EPC; the cell renderer returns the cached label and only
	 * builds a new one on a miss.
	 */
	private Hashtable labelHash; 			// Mapping of EPC to AssetLabel
    /**
     * Preferred width in pixels of each list's scroll pane; AssetLabel also reads it when it works
     * out how much of an EPC fits.
     */
    private int listWidth = 260;
    
    /**
     * Set only when initializeConnection returns true from startApplication; stopApplication does
     * nothing until then.
     */
    private boolean isInitialised;
    private boolean isPaused;
    
    private JLabel matchedUniqueLbl;
    private JLabel strayUniqueLbl;
    private JLabel matchedReadsLbl;
    private JLabel strayReadsLbl;
    
    /**
     * Unique counters rise by one per first sighting, read counters by each tag's renew count;
     * doResetStatistics zeroes them and updateStatistics copies them to the labels.
     */
    private int numMatchedUnique = 0;
    private int numStrayUnique = 0;
    private int numMatchedReads = 0;
    private int numStrayReads = 0;

	private JCheckBox showStrayTagsCheckbox;
	/**
	 * Holds every unknown tag seen since the last clear, so a repeated stray only adds reads
	 * instead of creating a second list entry.
	 */
	private Hashtable straysHash; 			// Mapping of EPC to TaggedAsset in strays list
	private JPanel readerControlPanel;


	/**
	 * Constructor.
	 */
	public TagSurveyorApplication() {
		// Field initialisers such as the listener button texts have already run at this point, so
		// the panels built below can use them.
		super();
		
		this.setName( Messages.getString("TagSurveyor.Title") );
		this.setTooltip( Messages.getString("TagSurveyor.ToolTip") );

		setReaderLevel(0);

		// The value is in milliseconds between loop iterations, so runApplication and queued
		// commands run roughly every 100 ms.
		setSleepTime( 100 );	// Run about 10 times a second

		// Use a BorderLayout to make the app scale left-to-right
		setLayout(new BorderLayout(0,0));

		// Setup the notification provider
		this.messageListener = new MessageListenerService();
		// The service must exist before createPropertyPanel runs, because createListenerPanel
		// copies its port into the port field.
		this.messageListener.setMessageListener(this);
		this.messageListener.setDebug(false);

		// Setup the application's data structures
		this.assetsHash = new Hashtable();
		this.labelHash = new Hashtable();
		this.straysHash = new Hashtable();
		
		// Create and add the property panel on the left border
		createPropertyPanel();
		add(propertyPanel, BorderLayout.WEST);
		
		// createMainPanel creates the three list models that doClearAssets and updateStatistics
		// use, so no button can act before the constructor finishes.
		createMainPanel();
		add( mainPanel, BorderLayout.CENTER );		
		
        // Toggle the property panel with F1
        Action toggleProperties = new TagSurveyorApplicationTogglePropertiesAction(this);
        // The action name string links the input map to the action map and has to match in both
        // calls; WHEN_IN_FOCUSED_WINDOW makes F1 work whichever child has focus.
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F1"), "toggleProperies");
        getActionMap().put("toggleProperies", toggleProperties);

	}



	/*****************************************************************
	******************************************************************
	* Section: Property Panel Setup and Initialization
	******************************************************************
	*****************************************************************/

	private void createPropertyPanel() {
		// Sections stack in the order they are added, from the title down to the start/stop
		// control.
		propertyPanel = new PropertyPanel(this);
		propertyPanel.add(PropertyPanel.APP_TITLE);                       // Header
		propertyPanel.setAppTitle( Messages.getString("TagSurveyor.Title") );

		propertyPanel.add(createListenerPanel() );
		propertyPanel.add(createStatsPanel());
		
		// Both load buttons send their events to actionPerformed, which tells them apart by
		// reference.
		JPanel loadPanel = new JPanel();
		loadAssetsButton = new JButton("Load Assets...");
		loadAssetsButton.addActionListener(this);
		loadAssetsButton.setToolTipText(Messages.getString("TagSurveyor.LoadAssetsTip") );
		loadPanel.add( loadAssetsButton );
		loadTagSaveButton = new JButton("Load Tags...");
		loadTagSaveButton.addActionListener(this);
		loadTagSaveButton.setToolTipText(Messages.getString("TagSurveyor.LoadTagsTip") );		
		loadPanel.add( loadTagSaveButton );		
		propertyPanel.add(loadPanel);
		propertyPanel.add(createReaderControlPanel());
		propertyPanel.add(PropertyPanel.COMMAND_LINE);     // Start by default
        propertyPanel.add(PropertyPanel.STICKY_SPACE);      // Exit by default
        propertyPanel.add(PropertyPanel.START_STOP);       // About

	}


	/**
	 * Returns an empty titled panel; the field keeps a reference to it.
	 */
	private JPanel createReaderControlPanel() {
		
		readerControlPanel = new JPanel();
		readerControlPanel.setBorder(PropertyPanel.createTitledBorder("Reader Control"));
		
		return readerControlPanel;
	}





	/**
	 * Lays out a nested grid with labels on row 0 and values on row 1, the address label and the
	 * editable port field, then places the start/stop button for the listener underneath.
	 */
	private JPanel createListenerPanel(){

		// Setup the JPanel containing the TagStream listener
		JPanel listenerPanel = new JPanel(new GridBagLayout());

		listenerPanel.setBorder(PropertyPanel.createTitledBorder(Messages.getString("CommandLineApplication.NotificationListener.Title")));

		// This one constraints object is reused for every add; GridBagLayout copies constraints on
		// add, so later changes to c do not move components already placed.
		GridBagConstraints c = new GridBagConstraints(
				0,0,
				1,1,
				0.0,0.0, 
				GridBagConstraints.FIRST_LINE_START,
				GridBagConstraints.HORIZONTAL,
				new Insets(0,0,0,0),
				0,0);


        // Do a nested layout within a panel at the north end of the box.
        //   This allows the address : port to take up half the width of the box.
		JPanel addressPanel = new JPanel(new GridBagLayout());

 		c.gridx=0; c.gridy=0; 
 		JLabel addressLabel = new JLabel(Messages.getString("CommandLineApplication.Label.ListenAddress"));
		addressLabel.setFont(PropertyPanel.smallFont);
		addressLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		addressPanel.add(addressLabel,c);

 		c.gridx++;
		c.anchor = GridBagConstraints.LINE_START;
		JLabel colon = new JLabel(" : ");
		colon.setFont(PropertyPanel.smallFont);
		addressPanel.add(colon,c);

		c.gridx++;
		JLabel portLabel = new JLabel(Messages.getString("CommandLineApplication.Label.Port"));
		portLabel.setFont(PropertyPanel.smallFont);
		addressPanel.add(portLabel,c);

 		c.gridx=0; c.gridy++;
		hostAddressLabel = new JLabel("0.0.0.0");
		hostAddressLabel.setFont(PropertyPanel.mediumFont);
		hostAddressLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		addressPanel.add(hostAddressLabel,c);

		c.gridx++;
		JLabel colon2 = new JLabel(" : ");
		colon2.setFont(PropertyPanel.mediumFont);
		addressPanel.add(colon2,c);

		c.gridx++;
		c.anchor = GridBagConstraints.LINE_START;
		// Pressing Enter in this field fires actionPerformed, which stores the new port and
		// restarts the listener if it is running.
		this.messageListenerPortField = new GUITextField(2, 5);
		messageListenerPortField.setText(messageListener.getListenerPort());
		// Limits input to the TCP port range, 0 to 65535.
		messageListenerPortField.setNumericalRange(0, 65535);
		messageListenerPortField.setFont(PropertyPanel.mediumFont);
		messageListenerPortField.addActionListener(this);
		addressPanel.add(messageListenerPortField,c);

		// Add the address panel to the listener panel
 		c.anchor = GridBagConstraints.PAGE_START;
		c.insets = new Insets(5,0,5,0);
 		// Row and column are reset because c still carries row 1 from the nested address panel.
 		c.gridx=0; c.gridy=0; 
		listenerPanel.add(addressPanel, c);
		
		
		// The button starts red with the stopped text; initializeConnection, startListener and
		// stopListener keep its colour and text in step with the service.
		this.messageListenerButton = new JButton(LISTENER_STOPPED_TEXT);

		this.messageListenerButton.setBackground(Color.RED);
		this.messageListenerButton.addActionListener(this);
		this.messageListenerButton.setFont(PropertyPanel.mediumFont);
		this.messageListenerButton.setPreferredSize(new Dimension(80,27));
		c.gridy++;
		listenerPanel.add(this.messageListenerButton,c);

		return listenerPanel;
	}


	/**
	 * Builds a grid with column 1 for assets and column 2 for strays, and rows for unique tags and
	 * total reads; the checkbox spans all three columns on row 3.
	 */
	private JPanel createStatsPanel(){
		JPanel statsPanel = new JPanel(new GridBagLayout());

		statsPanel.setBorder(PropertyPanel.createTitledBorder("Statistics"));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.ipadx=3; gbc.ipady=2;	// Small horizontal and vertical padding
		gbc.gridx=1; gbc.gridy=0;
		JLabel matchedLbl = new JLabel("Assets");
		matchedLbl.setFont(PropertyPanel.bigBoldFont);
		statsPanel.add(matchedLbl,gbc);

		gbc.gridx = 2;
		JLabel strayLbl = new JLabel("Stray");
		strayLbl.setFont(PropertyPanel.bigBoldFont);
		statsPanel.add(strayLbl,gbc);

		gbc.gridx=0; gbc.gridy=1;
		JLabel uniqueLbl = new JLabel("Unique:");
		uniqueLbl.setFont(PropertyPanel.bigBoldFont);
		statsPanel.add(uniqueLbl,gbc);

		gbc.gridx = 1;
		this.matchedUniqueLbl = new JLabel("0");
		statsPanel.add(this.matchedUniqueLbl,gbc);

		gbc.gridx = 2;
		this.strayUniqueLbl = new JLabel("0");
		statsPanel.add(this.strayUniqueLbl,gbc);

		gbc.gridx=0; gbc.gridy=2;
		JLabel countsLbl = new JLabel("Reads:");
		countsLbl.setFont(PropertyPanel.bigBoldFont);
		statsPanel.add(countsLbl,gbc);

		gbc.gridx = 1;
		this.matchedReadsLbl = new JLabel("0");
		statsPanel.add(this.matchedReadsLbl,gbc);

		gbc.gridx = 2;
		this.strayReadsLbl = new JLabel("0");
		statsPanel.add(this.strayReadsLbl,gbc);
		
		gbc.gridx=0; gbc.gridy=3;
		gbc.gridwidth=3;
		gbc.anchor=GridBagConstraints.WEST;
		// Starts checked to match the stray panel, which is visible by default; actionPerformed
		// shows or hides the panel from this state.
		this.showStrayTagsCheckbox = new JCheckBox("Display Stray Tags",true);
		this.showStrayTagsCheckbox.addActionListener(this);
		statsPanel.add(this.showStrayTagsCheckbox,gbc);

		return statsPanel;
	}



	/**
	 * Creates the top-level mainPanel, which houses all the others.
	 */
	private void createMainPanel() {

        // Places the three list panels in columns 0 to 2 with weightx 0, so they keep their
        // preferred width, and puts an empty label in column 3 that takes all extra width, keeping
        // the lists packed to the left.
        mainPanel = new JPanel(new GridBagLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
        mainPanel.setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();

		// Create the assets panel
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 0.0;
        gbc.weighty = 1.0;
        gbc.gridx = 0; gbc.gridy = 0;
		mainPanel.add(createAssetsPanel(),gbc);

        gbc.gridx++;  
		mainPanel.add(createInventoryPanel(), gbc);
		
        gbc.gridx++;  
		mainPanel.add(createStrayPanel(), gbc);

        gbc.gridx++; 
        gbc.weightx=1.0;
        gbc.fill = GridBagConstraints.BOTH;
		mainPanel.add(new JLabel(), gbc);
	}



	/**
	 * Header row is Report, asset count and Clear; the second row is the asset list spanning all
	 * three columns and filling the remaining height.
	 */
	private JPanel createAssetsPanel(){

		assetsPanel = new JPanel(new GridBagLayout());

		assetsPanel.setBorder(PropertyPanel.createTitledBorder("Assets to Find",PropertyPanel.bigBoldFont,true));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx=0; gbc.gridy=0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 0.5;	// allocate extra space for the report button			
        this.reportAssetsButton = new JButton("Report");
        this.reportAssetsButton.addActionListener(this);
        assetsPanel.add(reportAssetsButton,gbc);
        
        gbc.gridx++;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.CENTER;
		this.numAssetsLabel = new JLabel("0");
		this.numAssetsLabel.setFont(PropertyPanel.bigBoldFont);
		this.numAssetsLabel.setForeground(Color.YELLOW);
		assetsPanel.add(this.numAssetsLabel,gbc);
        
        gbc.gridx++;
        gbc.weightx = 0.5;	// allocate extra space for the clear button
        gbc.anchor = GridBagConstraints.EAST;
        this.clearAssetsButton = new JButton("Clear");
        this.clearAssetsButton.addActionListener(this);
        assetsPanel.add(clearAssetsButton,gbc);

        gbc.gridx = 0; gbc.gridy++; gbc.gridwidth = 3;
        gbc.weightx=1.0;
		gbc.weighty=1.0;
		gbc.fill = GridBagConstraints.BOTH;
		this.assetsListModel = new DefaultListModel();
        this.assetList = new JList(this.assetsListModel);
		this.assetList.setCellRenderer(this);
		JScrollPane assetScroller = new JScrollPane(this.assetList);
		// A height of 0 is fine because weighty and fill BOTH stretch the scroll pane vertically.
		assetScroller.setPreferredSize(new Dimension(this.listWidth, 0));
		assetsPanel.add(assetScroller, gbc);
		
		return assetsPanel;
	}

	
	
	/**
	 * Builds the same layout as the assets panel for found assets, with Reset in place of Clear.
	 */
	private JPanel createInventoryPanel(){
		
        invPanel = new JPanel(new GridBagLayout());
        invPanel.setBorder( PropertyPanel.createTitledBorder("Found Assets",PropertyPanel.bigBoldFont,true) );

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0; gbc.gridy = 0;
		gbc.weightx = 0.5;
		gbc.anchor = GridBagConstraints.WEST;
		this.reportInvButton = new JButton("Report");
        this.reportInvButton.addActionListener(this);
        invPanel.add(this.reportInvButton,gbc);
        
        gbc.gridx++;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.CENTER;
		this.numInvLabel = new JLabel("0");
		this.numInvLabel.setFont(PropertyPanel.bigBoldFont);
		this.numInvLabel.setForeground(Color.YELLOW);
		invPanel.add(this.numInvLabel,gbc);
        
        gbc.gridx++;
        gbc.weightx = 0.5;
		gbc.anchor = GridBagConstraints.EAST;	
		this.resetInvButton = new JButton("Reset");
        this.resetInvButton.addActionListener(this);
        invPanel.add(this.resetInvButton,gbc);

        gbc.gridx = 0; gbc.gridy++; gbc.gridwidth = 3;
        gbc.weightx=1.0;
		gbc.weighty=1.0;
		gbc.fill = GridBagConstraints.BOTH;
		this.invListModel = new DefaultListModel();
        this.invList = new JList(this.invListModel);
		this.invList.setCellRenderer(this);
		JScrollPane invScroller = new JScrollPane(this.invList);
		invScroller.setPreferredSize( new Dimension(this.listWidth,0) );

		invPanel.add(invScroller,gbc);
        
        return invPanel;
	}

	
	
	/**
	 * Builds the same layout for stray tags; the checkbox in the statistics panel controls whether
	 * it is visible.
	 */
	private JPanel createStrayPanel(){

        strayPanel = new JPanel(new GridBagLayout());

        strayPanel.setBorder( PropertyPanel.createTitledBorder("Stray Tags",PropertyPanel.bigBoldFont,true) );

        GridBagConstraints gbc = new GridBagConstraints();
 		gbc.gridx=0; gbc.gridy=0;
 		gbc.weightx = 0.5;	// allocate extra space for the report button			
 		gbc.anchor = GridBagConstraints.WEST;
 		this.reportStrayButton = new JButton("Report");
        this.reportStrayButton.addActionListener(this);
        strayPanel.add(this.reportStrayButton,gbc);
        
        gbc.gridx++;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.CENTER;
		this.numStrayLabel = new JLabel("0");
		this.numStrayLabel.setFont(PropertyPanel.bigBoldFont);
		this.numStrayLabel.setForeground(Color.YELLOW);
		strayPanel.add(this.numStrayLabel,gbc);
        
        gbc.gridx++;
        gbc.weightx = 0.5;	// allocate extra space for the clear button
        gbc.anchor = GridBagConstraints.EAST;
		this.clearStrayButton = new JButton("Clear");
        this.clearStrayButton.addActionListener(this);
        strayPanel.add(this.clearStrayButton,gbc);

        gbc.gridx = 0; gbc.gridy++; gbc.gridwidth = 3;
        gbc.weightx=1.0;
		gbc.weighty=1.0;
		gbc.fill = GridBagConstraints.BOTH;
		this.strayListModel = new DefaultListModel();
        this.strayList = new JList(this.strayListModel);
		this.strayList.setCellRenderer(this);
		JScrollPane strayScroller = new JScrollPane(this.strayList);
		strayScroller.setPreferredSize( new Dimension(this.listWidth,0) );
		strayPanel.add(strayScroller,gbc);
        
        return strayPanel;
	}
	
	
	
	/*****************************************************************
	******************************************************************
	* Section: ApplicationPanel implementation
	******************************************************************
	*****************************************************************/

	/**
	 * Called in initialization of application panel.
	 * Also called if user presses the Start/Stop button.
	 */
	public void startApplication() { 
		// Opens the reader and adapts the property panel to it before anything else starts.
		try {
			this.reader = ReaderManager.getOpenReader();   // Connect to the reader
			this.propertyPanel.configurePanelForReader(this.reader);

		} catch (Exception e) {
			this.reader = null;
			// When the reader fails to open, startup continues only if the discovered reader type
			// contains "ALH-"; otherwise it returns with isInitialised unchanged, so
			// stopApplication will do nothing.
			if (ReaderManager.getDiscoveryItem() == null
					|| ReaderManager.getDiscoveryItem().getReaderType().indexOf("ALH-")==-1) return;
		}

        this.isPaused = false;
		this.propertyPanel.selectStartStopButton(true);

		// initializeConnection starts the listener and tries the reader again; the panel runs even
		// when it returns false, but isInitialised stays false.
		if (initializeConnection())
			this.isInitialised = true; 

		setRunning( true );
		// Switched on here and back off in stopApplication, so it matches the running state.
		TagUtil.setAcceptTerseFormat(true);

		super.startApplication();  
	}


	/**
	 * Called if the user presses the start/stop button.
	 */
	public void stopApplication() {
		// Skips teardown when startup never got through initializeConnection.
		if (!this.isInitialised) return;

		super.stopApplication();

		this.propertyPanel.selectStartStopButton(false);
		setRunning( false );
		TagUtil.setAcceptTerseFormat(false);
		// The reader is closed before the listener stops; the listener button then shows the
		// stopped state.
		ReaderManager.close();
		stopListener();
	}

	
	/**
	 * Stops incoming notifications and stamps the keep-alive time; resume restarts the listener
	 * through startListener.
	 */
	public void pause() {
		this.isPaused = true;
		stopListener();
		lastKeepAliveTime = System.currentTimeMillis();
	}

	
	public void resume() {
		this.isPaused = false;
		startListener();
	}
	
	
	/**
	 * Called on each iteration of the application loop.
	 */ 
	public void runApplication() {
		
		// Send a keep alive command for network connections
        if( this.isKeepAlive && (this.reader != null) 
        		&& this.reader.getAddress().startsWith("Network") && this.reader.isOpen() ) {
            // Keep-alives go only to open readers whose address starts with "Network", at most
            // once every 10000 ms: with the last one at 1000 and now at 11001 the difference is
            // 10001, so a command is sent.
            long now = System.currentTimeMillis();
            if( now - this.lastKeepAliveTime > 10000 ) {
                try {
                    this.reader.doReaderCommand(GatewayUtils.mt);
                } catch (AlienReaderException e) {
                    // ignore...
                }
                // Updated even when the command fails, so a failing reader is tried again only
                // after another 10 seconds.
                lastKeepAliveTime = now;
            }
		}
		
		// Iterating a synchronized list needs an explicit lock on the list; while this block runs,
		// queueReaderCommand waits to add.
		synchronized(queuedCommands) {
			if (queuedCommands.size()>0) {			// There are commands waiting to be run
				Iterator iter = queuedCommands.iterator(); 
				while (iter.hasNext()) {			// Iterate through each command
					Object command = iter.next();
					
					// A String is sent to the reader as a command, and errors are dropped.
					if (command instanceof String) { 
				        String commandStr = (String)command;
						try {
							if (reader!=null)
								reader.doReaderCommand(commandStr);					
						} catch (AlienReaderException e) {
							/* eat it for now */
						}
					} else { // source is JTextField
						// Any other entry must be a JTextField; it gets the reader's latest reply,
						// or a placeholder when no reader is open, with the text selected.
						JTextField commandTextField = (JTextField)command;
						commandTextField.setText((this.reader!=null)?this.reader.getReaderReply():"<reader not connected>");
						commandTextField.selectAll();
					}
					// Removing through the iterator empties the queue as it goes, so each command
					// runs once.
					iter.remove();
				}
			}
		}		
	}



	/**
	 * Prepare the TagListener for incoming TagStream messages.
	 * Also connect to a reader, if available.
	 */
	public boolean initializeConnection() {
		// Read in the port and address for the TagStream listener
		int listenerPort= Preferences.get("Acquire_ListenerPort", 4000);
		String localAddress = Preferences.get("Acquire_ListenerIP", PreferencesAcquire.DEFAULT_LISTENER_IP);
		
		if ("".equals(localAddress))
			localAddress = GatewayUtils.getLocalIPAddress();

		this.messageListenerPortField.setText(listenerPort);

		// Configure and start the message listener
		this.messageListener.setListenerPort(listenerPort);
		this.hostAddressLabel.setText(localAddress);
		
		try {
			// An address that cannot be resolved is ignored, and the service keeps whatever
			// interface it had.
			this.messageListener.setListenerInterface(InetAddress.getByName(localAddress));
		} catch (UnknownHostException e) { /* eat it */ }
		
		try {
			// On success the button turns green; on failure the service is stopped and the button
			// keeps its previous text and colour.
			this.messageListener.startService();

			this.messageListenerButton.setText(LISTENER_RUNNING_TEXT);
			this.messageListenerButton.setBackground(Color.GREEN);

		} catch (UnknownHostException uhe) {
			System.out.println("Error fetching localIP. " + uhe.getMessage());
			
			if (this.messageListener!=null)
				this.messageListener.stopService();

		} catch (IOException ioe) {
			// Can't bind to the port specified. Could be in use.
			System.out.println("TagStream listener failed to start. " + ioe.getMessage());

			if (this.messageListener!=null)
				this.messageListener.stopService();
		}

		try {
			// A second attempt at the reader; on success any handheld assumption is cleared.
			this.reader = ReaderManager.getOpenReader();	// Attempt to get reader
	        this.isHandheldReader = false;
		}
		catch(Exception e) {
			// If we get here, then there's something wrong with the connection 
			
			// Go ahead and set the Tag Stream parameters so the user can plug them into an Alien Handheld
			String readerType = ReaderManager.getDiscoveryItem().getReaderType();

			// A reader type containing "ALH-" is treated as a handheld: the user is shown the
			// listener address and port, the reader stays null and a shorter custom format string
			// is installed.
			if (readerType.indexOf("ALH-")!=-1) {  // if the user has selected a handheld...
				GUIAlertBox.displayMessage(this, "No controls are available for handheld readers.\n\n"
						+ "Please set the handheld's TagStream to:\n\n   Address: " + localAddress + "\n\n   Port: " + listenerPort + ".");
		        this.isHandheldReader = true;		// Mark that we think the user has a handheld
		        this.reader = null;					// We do NOT have a reader
		        TagUtil.setCustomFormatString(this.defaultHHFormatStr);	// Supply a 'short' HH format string
			}

			// For other readers the method returns false, with an error dialog only when the
			// application is already running.
			if (!this.isHandheldReader) { 						// It's not a handheld
				if (!isRunning()) return false;
				else { GUIAlertBox.displayError(this, Messages.getString("HALInventoryApplication.Alert.InitializingConnection"), e); return false; }
			}
		}

		// Runs for a real reader and for the handheld case; there the reader is null and the
		// method still returns true.
		this.propertyPanel.configurePanelForReader(this.reader);
		
		return true;
	}
	
	
	/**
	 * Schedules commands to be executed on the reader connection at the next runApplication iteration.
	 * @param command A String or a JTextField.
	 */
	public void queueReaderCommand(Object command) {
		// The command runs on the next runApplication pass, roughly within one 100 ms sleep; it
		// must be a String or a JTextField.
		queuedCommands.add(command);
	}
	
	
	/**
	 * The listener is stopped while the modal dialog and the file load run, so messageReceived
	 * cannot touch the hashes and models half-built; it restarts only if it was running before.
	 */
	private void doLoadAssets() {
		Utilities.setMouseBusy(this);
		boolean listenerWasRunning = this.messageListener.isRunning();
		this.messageListener.stopService();
		
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setSelectedFile( this.lastAssetsFile );
        fileChooser.setPreferredSize(new Dimension(600, 400));
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int returnVal = fileChooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            this.lastAssetsFile = fileChooser.getSelectedFile();
            Utilities.setMouseBusy(this);
			File parentFolder = new File(this.lastAssetsFile.getParent());
			try {
				FileInputStream fis = new FileInputStream(this.lastAssetsFile);  
				BufferedReader fbr = new BufferedReader(new InputStreamReader(fis));
				// Existing assets, found assets, strays and counters are cleared only after the
				// file opened, so a file that cannot be opened leaves the old data in place.
				doClearAssets();
				
				String line = null;
				while ((line = fbr.readLine()) != null) {
					
					if ("".equals(line)) continue; 			// Blank line: skip to next
					// Fields are EPC, optional name and optional image path, with spaces around
					// commas trimmed: "E1 , Laptop , img/a.png" gives three parts; a line of just
					// "," gives an empty array, which the length check skips.
					String[] parts = line.split(" *, *"); 	// Split the line's parts
					
					int numHeaderParts = 1;
					if ( (parts != null) 					// the array is NOT null
							&& (parts.length >= numHeaderParts) 	// There are at least as many parts as there are header columns
							&& (!parts[0].startsWith("#")) ) {		// The line does NOT start with '#'
												
						String epc = parts[0];
						String name = (parts.length>1) ? parts[1] : null;
						String path = (parts.length>2) ? parts[2] : null;
						String epcCompact = Converters.reformatTagID(epc);
						
						if (path != null) {
							File imageFile = new File(path);
							// A path equal to its absolute form is left as is; a relative one is
							// resolved against the asset file's folder, so img/a.png next to
							// /data/assets.csv becomes /data/img/a.png.
							if (!imageFile.getAbsolutePath().equals(path)) {
								// this is a relative path... resolve it against the asset file's folder
								File absolutePath = new File(parentFolder,path);
								path = absolutePath.getCanonicalPath();
							}
						}
						
						// Create an instance of our TaggedAsset class
						TaggedAsset ta = new TaggedAsset(epc, name, path);
						// A repeated EPC adds a second list entry, while both hashes keep only the
						// later object under the same key.
						this.assetsListModel.addElement(ta);
						
						this.assetsHash.put(epcCompact,ta);

						// Make a custom AssetLabel instance
						AssetLabel assetLabel = new AssetLabel(this,ta);
						// The label is built ahead of time, which loads and scales the asset's
						// image once instead of on each repaint.
						this.labelHash.put(epcCompact, assetLabel);
					}
				}
				
				fbr.close();
				updateStatistics();
			} catch (Exception ex) {
				GUIAlertBox.displayError(this,Messages.getString("TagSurveyor.Alert.LoadAssetFile"),ex);
			}
        }
			
		try {
			if (listenerWasRunning) this.messageListener.startService();
		} catch (IOException e) { /* eat it */	}
		
		Utilities.setMouseNormal(this);
	}

	
	/**
	 * Works like doLoadAssets, but only the first column is used, so assets have no name or image
	 * and their labels get a blank icon gap.
	 */
	private void doLoadTags() {
		Utilities.setMouseBusy(this);
		boolean listenerWasRunning = this.messageListener.isRunning();
		this.messageListener.stopService();
		
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setSelectedFile( this.lastAssetsFile );
        fileChooser.setPreferredSize(new Dimension(600, 400));
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int returnVal = fileChooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            this.lastAssetsFile = fileChooser.getSelectedFile();
            Utilities.setMouseBusy(this);
			new File(this.lastAssetsFile.getParent());
			try {
				FileInputStream fis = new FileInputStream(this.lastAssetsFile);  
				BufferedReader fbr = new BufferedReader(new InputStreamReader(fis));
				doClearAssets();
				
				String line = null;
				while ((line = fbr.readLine()) != null) {
					
					if ("".equals(line)) continue; 			// Blank line: skip to next
					String[] parts = line.split(" *, *"); 	// Split the line's parts
					
					int numHeaderParts = 1;
					if ( (parts != null) 					// the array is NOT null
							&& (parts.length >= numHeaderParts) 	// There are at least as many parts as there are header columns
							&& (!parts[0].startsWith("#")) ) {		// The line does NOT start with '#'
												
						String epc = parts[0];
						String epcCompact = Converters.reformatTagID(epc);
						
						// Create an instance of our TaggedAsset class
						TaggedAsset ta = new TaggedAsset(epc);
						this.assetsListModel.addElement(ta);
						
						this.assetsHash.put(epcCompact,ta);

						// Make a custom AssetLabel instance
						AssetLabel assetLabel = new AssetLabel(this,ta);
						this.labelHash.put(epcCompact, assetLabel);
					}
				}
				
				fbr.close();
			} catch (Exception ex) {
				GUIAlertBox.displayError(this,Messages.getString("TagSurveyor.Alert.LoadTagFile"),ex);
			}
        }
			
		try {
			if (listenerWasRunning) this.messageListener.startService();
		} catch (IOException e) { /* eat it */	}
		
		Utilities.setMouseNormal(this);
	}

	/**
	 * Zeroes all four counters and refreshes the labels.
	 */
	private void doResetStatistics() {
		this.numStrayUnique = 0;        
		this.numMatchedUnique = 0;
		this.numStrayReads = 0;        
		this.numMatchedReads = 0;
	    updateStatistics();
	}
	
	
	/**
	 * Empties all three lists and all three hashes, then zeroes the counters.
	 */
	private void doClearAssets() {
		this.assetsListModel.clear();
		this.assetsHash.clear();
		this.labelHash.clear();
		this.straysHash.clear();
		this.invListModel.clear();
		this.strayListModel.clear();
		doResetStatistics();
	}
	
	
	/**
	 * Moves each found asset from index 0 back to the assets list with its read count set to zero,
	 * until the inventory list is empty; stray data and stray counters are left as they are.
	 */
	private void doResetInventory() {
		while (invListModel.getSize() > 0) {
			TaggedAsset ta = (TaggedAsset)invListModel.getElementAt(0);
			if (ta != null) {
				invListModel.removeElement(ta);
				ta.setReadCount(0);
				assetsListModel.addElement(ta);
			}
		}
		this.numMatchedUnique = 0;
		this.numMatchedReads = 0;
		updateStatistics();
	}
	
	
	private void doClearStrays() {
		this.straysHash.clear();
		this.strayListModel.clear();
		this.numStrayUnique = 0;
		this.numStrayReads = 0;
		updateStatistics();
	}
	
	
	/**
	 * Returns the index of the button picked, 0 for Clipboard, 1 for file and 2 for Cancel, or
	 * JOptionPane.CLOSED_OPTION when the dialog is closed.
	 */
	private int displayReportDialog(String title, String message){
		String[] buttonOptions = {"Clipboard",".txt File","Cancel"};
		int choice = JOptionPane.showOptionDialog(this, message, title, 
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, 
				null, buttonOptions, buttonOptions[0]);
		return choice;
	}
	
	
	/**
	 * Writes seen assets from the inventory list, then unseen ones from the assets list, one "EPC,
	 * name, reads" line each with the platform line separator, such as "E1, Laptop, 3"; a null
	 * name is written as "null".
	 */
	private void doReportAssets(){
		boolean listenerWasRunning = this.messageListener.isRunning();
		this.messageListener.stopService();
		
		int choice = displayReportDialog("Asset Report", "How would you like your asset report?");
		
		if (choice != 3){
			StringBuffer strBuff = new StringBuffer("# Asset Inventory Report:");
			strBuff.append(System.getProperty("line.separator")).append("#");
			strBuff.append(System.getProperty("line.separator")).append("# Seen Assets (EPC, Name, Reads)");
			strBuff.append(System.getProperty("line.separator"));
			
			for (int i=0; i<invListModel.getSize(); i++){
				TaggedAsset ta = (TaggedAsset)invListModel.get(i);
				strBuff.append(ta.getEPC()).append(", ");
				strBuff.append(ta.getName()).append(", ");
				strBuff.append(ta.getReadCount()).append(System.getProperty("line.separator"));
			}
			
			strBuff.append("#").append(System.getProperty("line.separator"));
			strBuff.append("# Unseen Assets (EPC, Name, Reads").append(System.getProperty("line.separator"));
			
			for (int i=0; i<assetsListModel.getSize(); i++){
				TaggedAsset ta = (TaggedAsset)assetsListModel.get(i);
				strBuff.append(ta.getEPC()).append(", ");
				strBuff.append(ta.getName()).append(", ");
				strBuff.append(ta.getReadCount()).append(System.getProperty("line.separator"));
			}	
			
			// Only choices 0 and 1 deliver the text; every other value discards it.
			if (choice == 0)
				copyStringToClipboard(strBuff.toString());
			else if (choice == 1)
				saveStringToFile(strBuff.toString(), this.lastReportFile);
		}

		try {
			if (listenerWasRunning) this.messageListener.startService();
		} catch (IOException e) { /* eat it */  }
	}
	
	
	/**
	 * Lists only found assets, one "EPC, name, reads" line each, pausing the listener as the other
	 * reports do.
	 */
	private void doReportInventory(){
		boolean listenerWasRunning = this.messageListener.isRunning();
		this.messageListener.stopService();
		
		int choice = displayReportDialog("Inventory Report", "How would you like your inventory report?");
		
		if (choice != 3){
			StringBuffer strBuff = new StringBuffer("# Inventory Report (EPC, Name, Reads)");
			strBuff.append(System.getProperty("line.separator"));
						
			for (int i = 0; i < invListModel.getSize(); i++) {
				TaggedAsset ta = (TaggedAsset)invListModel.get(i);
				strBuff.append(ta.getEPC()).append(", ");
				strBuff.append(ta.getName()).append(", ");
				strBuff.append(ta.getReadCount()).append(System.getProperty("line.separator"));
			}

			if (choice == 0)
				copyStringToClipboard(strBuff.toString());
			else if (choice == 1)
				saveStringToFile(strBuff.toString(), this.lastReportFile);
		}

		try {
			if (listenerWasRunning) this.messageListener.startService();
		} catch (IOException e) { /* eat it */  }
	}
	
	
	/**
	 * Lists strays as "EPC, reads" lines, since strays have no name.
	 */
	private void doReportStrays(){
		boolean listenerWasRunning = this.messageListener.isRunning();
		this.messageListener.stopService();
		
		int choice = displayReportDialog("Stray Tag Report", "How would you like your stray tag report?");
		
		if (choice != 3){
			StringBuffer strBuff = new StringBuffer("# Stray Tags");
			strBuff.append(" (EPC, Reads)").append(System.getProperty("line.separator"));
						
			for (int i = 0; i < strayListModel.getSize(); i++) {
				TaggedAsset ta = (TaggedAsset)strayListModel.get(i);
				strBuff.append(ta.getEPC()).append(", ");
				strBuff.append(ta.getReadCount()).append(System.getProperty("line.separator"));
			}

			if (choice == 0)
				copyStringToClipboard(strBuff.toString());
			else if (choice == 1)
				saveStringToFile(strBuff.toString(), this.lastReportFile);
		}

		try {
			if (listenerWasRunning) this.messageListener.startService();
		} catch (IOException e) { /* eat it */  }
	}

	
	private void copyStringToClipboard(String strToCopy){
		StringSelection stringSelection = new StringSelection(strToCopy);
		Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
		// A null owner means no callback is made when another program replaces the clipboard
		// contents.
		clpbrd.setContents(stringSelection, null);
	}
	
	
	/**
	 * Opens a save dialog with the given file preselected and writes the text with FileWriter,
	 * replacing any existing file; the chosen file only lives in a local variable, so the caller's
	 * field keeps its value.
	 */
	private void saveStringToFile(String strToSave, File fileToSaveTo) {
        JFileChooser fileChooser = new JFileChooser();
		fileChooser.setSelectedFile( fileToSaveTo );
        fileChooser.setPreferredSize(new Dimension(600, 400));
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int returnVal = fileChooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            fileToSaveTo = fileChooser.getSelectedFile();
            try {
				FileWriter fileWriter = new FileWriter(fileToSaveTo);
				fileWriter.write(strToSave);
				fileWriter.close();
			} catch (Exception ex) {
				GUIAlertBox.displayError(this,Messages.getString("HALInventoryApplication.Alert.SaveTaglistFile"),ex);
			} 			
        } 
	}
	
	/**
	 * Events are routed by comparing the source reference with each control.
	 */
	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		if (source == this.loadAssetsButton) {
			doLoadAssets();
		} else if (source == this.loadTagSaveButton) {
			doLoadTags();
		} else if (source == this.reportAssetsButton) {
			doReportAssets();
		} else if (source == this.clearAssetsButton) {
			doClearAssets();
		} else if (source == this.reportInvButton) {
			doReportInventory();
		} else if (source == this.resetInvButton) {
			doResetInventory();
		} else if (source == this.reportStrayButton) {
			doReportStrays();
		} else if (source == this.clearStrayButton) {
			doClearStrays();
		} else if (source == this.showStrayTagsCheckbox){
			// Only hides or shows the stray panel; strays are still counted and listed while it is
			// hidden.
			this.strayPanel.setVisible( this.showStrayTagsCheckbox.isSelected() );
		} else if (source == this.messageListenerPortField) {
            setBusyMouse(true); // busy
    	    
            // Catch error and restart listener...
    		if (this.messageListener.isRunning()) {
				this.messageListener.stopService();
				this.messageListener.setListenerPort(this.messageListenerPortField.getInteger());

 				try {
 					this.messageListener.startService();
				} catch (IOException ioe) {
					this.messageListenerButton.setText(LISTENER_STOPPED_TEXT);
					this.messageListenerButton.setBackground(Color.RED);
					GUIAlertBox.displayError(this, Messages.getString("CommandLineApplication.Alert.StartTCPListener"), ioe);
				}     			
     		}	else {
 				this.messageListener.setListenerPort(this.messageListenerPortField.getInteger());     			
    		} 
    		setBusyMouse(false); // normal 
        } else if (source == this.messageListenerButton) {

            setBusyMouse(true); // busy

    		// The button's current text decides the direction, so it must always be one of the two
    		// listener texts.
    		if (this.messageListenerButton.getText().equals(LISTENER_STOPPED_TEXT)) {
				startListener();
			} else {
				stopListener();
			}
			
            setBusyMouse(false); // normal
		}
	}

	
	/**
	 * On success the button turns green and the start/stop control is selected; on a bind failure
	 * the button turns red and an error dialog appears.
	 */
	private void startListener() {
		try {
			this.messageListener.startService();
			this.messageListenerButton.setText(LISTENER_RUNNING_TEXT);
			this.messageListenerButton.setBackground(Color.GREEN);
			
			this.propertyPanel.selectStartStopButton(true);
			
		} catch (IOException ioe) {
			this.messageListenerButton.setText(LISTENER_STOPPED_TEXT);
			this.messageListenerButton.setBackground(Color.RED);
			GUIAlertBox.displayError(this, Messages.getString("CommandLineApplication.Alert.StartTCPListener"), ioe);
		}
	}
	

	/**
	 * Stops the service and puts the button and the start/stop control in the stopped state.
	 */
	private void stopListener() {
		this.messageListener.stopService();
		this.messageListenerButton.setText(LISTENER_STOPPED_TEXT);
		this.messageListenerButton.setBackground(Color.RED);
		
		this.propertyPanel.selectStartStopButton(false);
	}
	
	// Provide custom rendering for the tag list
	public Component getListCellRendererComponent(JList jlist, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// Returns the cached label for the entry's compact EPC and builds one on a miss; selection
		// and focus are ignored, so selected rows look the same as any other row.
		TaggedAsset ta = (TaggedAsset)value;
		AssetLabel assetLabel = (AssetLabel)this.labelHash.get(Converters.reformatTagID(ta.getEPC()));
		if (assetLabel == null) {
			assetLabel = new AssetLabel(this,ta);
			this.labelHash.put(Converters.reformatTagID(ta.getEPC()), assetLabel);
		}

		return assetLabel;
    }

	private void setBusyMouse(boolean isBusy) {
		if (isBusy) {
			Utilities.setMouseBusy(this);    		
		} else {
			Utilities.setMouseNormal(this);    		
		}
	}
	
	
	/* ******************************************************************************************************
	 * Section: MessageListener implementation
	 * ******************************************************************************************************
	 */

	public void messageReceived(Message message) {
		// Called by the listener service with each incoming message.
		Tag tag = null;

		if( message instanceof ErrorMessage ) {
			// Alert user that one of the listeners is giving an error
			String reason = message.getReason();
			// Error messages without a reason are dropped; those with one are only printed to
			// standard error.
			if( reason == null ) return;
			System.err.println("Error message? " + reason);
			
		} else {
			// This is a NOT error message; it should be a tag notification...
			
			Tag[] taglist = message.getTagList();
			if (taglist==null) return; // shouldn't happen, but just in case

			for (int i=0; i<taglist.length; i++ ) { // Iterate through each tag in the list

				tag = taglist[i];
				// The renew count gives the reads carried by one notification, so a tag reported
				// with a count of 3 adds 3 reads, not 1.
				int tagCount = tag.getRenewCount();
				
				String epc = tag.getTagID();
				String epcCompact = Converters.reformatTagID(epc);
				
	            TaggedAsset ta = (TaggedAsset)this.assetsHash.get(epcCompact);

			    // A known asset still in the assets list counts as a new unique match and is
			    // handed to a worker thread that moves it to the found list; once moved, it only
			    // gains reads.
			    if (ta != null) {
			    	this.numMatchedReads += tagCount;        
			        ta.addReadCounts(tagCount);
	        		if (this.assetsListModel.contains(ta)) {
	        			this.numMatchedUnique++;        
		        		new MarkAssetWorkerThread(this, ta).start();
		        	}
	        	} else {
			    	this.numStrayReads += tagCount;
	        		ta = (TaggedAsset)this.straysHash.get(epcCompact);
	        		if (ta != null) {	// We know the stray, so just add read counts to it
	        			ta.addReadCounts(tagCount);
	        		} else {	// It's a new stray!
	        			this.numStrayUnique++;
	        			// The "?" image path makes AssetLabel show the question icon in gray,
	        			// marking the entry as a stray.
	        			ta = new TaggedAsset(epc, null, "?");
		        		ta.setReadCount(tagCount);
		        		this.straysHash.put(epcCompact, ta);
		        		new AddStrayWorkerThread(this, ta).start();
	        		}
			    }
		    }

			// The labels are refreshed once per message, after all of its tags are counted.
			updateStatistics();
		}
	}

	
	/**
	 * Thread move the scanned asset from the assets list to the inventory list.
	 */
	public static class MarkAssetWorkerThread extends Thread {

		final TaggedAsset asset;
		final TagSurveyorApplication application;
		
		public MarkAssetWorkerThread(TagSurveyorApplication application, TaggedAsset assetToMark) {
			this.application = application;
			this.asset = assetToMark;
		}

		/**
		 * Updates the lists on the users screen. These need to be
		 * done in the event thread.
		 */
		public void run() {
			EventQueue.invokeLater(new TagSurveyorApplicationMarkAssetRunnable(this));
		}
	}	

	/**
	 * Thread that adds a new stray tag to the strays list.
	 */
	public static class AddStrayWorkerThread extends Thread {

		final TaggedAsset asset;
		final TagSurveyorApplication application;
		
		public AddStrayWorkerThread(TagSurveyorApplication application, TaggedAsset strayToAdd) {
			this.application = application;
			this.asset = strayToAdd;
		}

		/**
		 * Updates the lists on the users screen. These need to be
		 * done in the event thread.
		 */
		public void run() {
			EventQueue.invokeLater(new TagSurveyorApplicationAddStrayRunnable(this));
		}
	}	

	
	/**
	 * Copies the four counters and the sizes of the three list models into their labels; package
	 * access lets the runnables call it after they change a list.
	 */
	final void updateStatistics() {
		this.matchedUniqueLbl.setText(""+this.numMatchedUnique);
		this.strayUniqueLbl.setText(""+this.numStrayUnique);
		this.matchedReadsLbl.setText(""+this.numMatchedReads);
		this.strayReadsLbl.setText(""+this.numStrayReads);
		this.numAssetsLabel.setText(""+this.assetsListModel.getSize());
		this.numInvLabel.setText(""+this.invListModel.getSize());
		this.numStrayLabel.setText(""+this.strayListModel.getSize());
	}
	
	
	/**
	 * This is the custom label we will use for our ItemList rendering.
	 */
	public static class AssetLabel extends JLabel {

		final TagSurveyorApplication application;

		private ImageIcon assetImage;
		private TaggedAsset taggedAsset;
		private FontMetrics fontMetrics;
		private int marginX, marginY, iconW, iconH;

		public AssetLabel(TagSurveyorApplication application, TaggedAsset taggedAsset) {
			super();
			
			this.application = application;
			this.marginX = 5;
			this.marginY = 5;
			this.iconW = 32;
			this.iconH = 32;
			this.taggedAsset = taggedAsset;
			this.setBorder( BorderFactory.createEmptyBorder(this.marginY, this.marginX, this.marginY, this.marginX) );
			this.setForeground(Color.green);
			this.setBackground(Color.black);

			// A null image path gets an empty icon with the text gap widened by the icon width, so
			// its text lines up with rows that do have an icon.
			if (taggedAsset.getImagePath() != null) {
				if( taggedAsset.getImagePath().equals("?") ) {
					this.setIcon( UIManager.getIcon("OptionPane.questionIcon") );
					this.setForeground(Color.GRAY);
				}
				else {
				
		    		BufferedImage img = null;
				    BufferedImage origImg = Utilities.loadImage( taggedAsset.getImagePath() );
				    
				    // The loaded image is scaled to 32 by 32 pixels to fit the fixed icon size.
				    img = Utilities.resizeImage(origImg,32,32,1);
					this.setIcon( new ImageIcon(img) );
				}
			} 
			else {
				this.setIcon( new ImageIcon() ); // empty
				this.setIconTextGap(this.getIconTextGap() + this.iconW);
			}
			
			this.fontMetrics = this.getFontMetrics(this.getFont());
			// The height limit is the icon height plus both margins, 32 + 2 × 5 = 42 pixels.
			this.setMaximumSize(new Dimension(800,this.iconH + 2 * this.marginY));

			String epc = taggedAsset.getEPC();
			int maxEPCWidth = this.application.listWidth - this.iconW - 2 * this.marginX 
								- this.fontMetrics.charWidth('\u2026') - 10 + 9999;
			try {
				StringBuffer text = new StringBuffer("<HTML>");
				int totalWidth = SwingUtilities.computeStringWidth( this.fontMetrics, epc );
				
				// When the EPC is too wide, characters are counted until the running width passes
				// maxEPCWidth; with 7-pixel characters and a limit of 30, the loop stops at index
				// 4, keeping 4 characters before the ellipsis text.
				if( totalWidth >= maxEPCWidth ) {
					totalWidth = 0;
					int nChars;
					for( nChars = 0; nChars < epc.length(); nChars++ ) {
						totalWidth += this.fontMetrics.charWidth( epc.charAt( nChars ) );
						if( totalWidth > maxEPCWidth ) break;			
					}
					text.append(epc.substring(0, nChars) + Messages.getString("ReaderLabel.DotDotDot"));
				} else {
					text.append(taggedAsset.getEPC());
				}
				// A non-breaking space stands in for a missing name, so every label keeps two
				// lines of height.
				text.append("<BR><FONT COLOR=\"#999999\">")
					.append((taggedAsset.getName()!=null) ? taggedAsset.getName():"&nbsp;")
					.append("</FONT>");
				text.append("</HTML>");

				this.setText(text.toString());
				
				// The tooltip always shows the full EPC, even when the text is cut short.
				this.setToolTipText(taggedAsset.getEPC());
				// This one-pixel bottom divider replaces the empty margin border set in the
				// constructor.
				this.setBorder( BorderFactory.createMatteBorder(0,0,1,0,Color.DARK_GRAY) );
				
			} catch (Exception e) {
				/* eat it for now */ 
			} 

		}
	}
}
