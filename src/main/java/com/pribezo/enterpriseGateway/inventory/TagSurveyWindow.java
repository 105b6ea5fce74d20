/*
 * Runs an asset survey: a message listener receives tag reads from readers, and each read ID is
 * checked against a list of expected assets loaded from a comma-separated file. A read that
 * matches an asset still in the to-find list is handed to a runnable posted on the event queue,
 * unrecognised IDs collect as unknown-tag entries, and read and unique counts feed a statistics
 * panel. Loading, clearing and messageReceived share three hashtables keyed by the ID form from
 * Converters.reformatTagID. displayWindow starts the listener and closeWindow stops it, while
 * loads and reports stop it and restart it only if it had been running.
 */
package com.pribezo.enterpriseGateway.inventory;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.swing.GUITextField;
import com.pribezo.core.swing.GUIWindow;
import com.pribezo.core.swing.Utilities;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.PropertyListener;
import com.pribezo.enterpriseGateway.application.PropertyPanel;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseGateway.preferences.PreferencesAcquire;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;
import com.pribezo.enterpriseRFID.notify.ErrorMessage;
import com.pribezo.enterpriseRFID.notify.Message;
import com.pribezo.enterpriseRFID.notify.MessageListener;
import com.pribezo.enterpriseRFID.notify.MessageListenerService;
import com.pribezo.enterpriseRFID.tags.Tag;
import com.pribezo.enterpriseRFID.util.Converters;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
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
import java.util.Hashtable;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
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
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Serves as its own action listener for every button, the checkbox and the port field, as the
 * message listener of its MessageListenerService, and as the cell renderer for all three lists, so
 * every list row is drawn by getListCellRendererComponent.
 */
public class TagSurveyWindow
    extends GUIWindow
    implements PropertyListener, ActionListener, MessageListener, ListCellRenderer
{
    // Acquire Properties panel
    PropertyPanel propertyPanel;
    
    private JLabel hostAddressLabel;
    private GUITextField portField;
    private JToggleButton startStopButton; 
    
    /**
     * Toggle captions and colours picked by resetStartStopButton from the listener's actual
     * running state.
     */
    private String LISTENER_STOPPED_TEXT 
    	= Messages.getString("TCPListenerWindow.ListenerIsStopped"); 
    private String LISTENER_RUNNING_TEXT 
    	= Messages.getString("TCPListenerWindow.ListenerIsRunning");
    private Color LISTENER_STOPPED_COLOR   	= Color.red;
    private Color LISTENER_RUNNING_COLOR   	= Color.green;
    private Color LISTENER_FOREGROUND_COLOR	= Color.black;

    private Color notifyColor = Color.yellow;
    private Color errorColor = Color.red;
    private Font LOG_FONT = new Font("Monospaced", Font.PLAIN, 11);
    private Font TAB_FONT = new Font("Monospaced", Font.BOLD, 11);
    
    /**
     * Preferred window size in pixels, applied at the end of createGUI.
     */
    private int PREF_WIDTH  = 1100;
    private int PREF_HEIGHT = 600;

    /**
     * Delivers reader messages to messageReceived; it is stopped during file loads, reports and
     * window close, and restarted only where it had been running.
     */
    private MessageListenerService listener; 
    private boolean isHandheldReader = false;
    private final String defaultHHFormatStr = "%k,RSSI=${RSSI}, %a, %D %T, %p";
    private JPanel mainPanel; 
    private JPanel assetsPanel; 
    private JButton loadAssetsButton; 
    private JButton loadTagSaveButton; 
    private JButton reportAssetsButton; 
    private JButton clearAssetsButton; 
    private JLabel numAssetsLabel; 
    private JList assetList;
    /**
     * Assets loaded but not yet found; messageReceived counts an asset as newly found only while
     * it is still contained here.
     */
    DefaultListModel assetsListModel;
    /**
     * Last file picked in either load dialog; doLoadAssets and doLoadTags both use it as the
     * chooser's starting selection.
     */
    private File lastAssetsFile;
    private File lastReportFile;
    private JPanel invPanel; 
    private JButton reportInvButton; 
    private JButton resetInvButton; 
    private JLabel numInvLabel; 
    private JList invList;
    /**
     * Found assets; doResetInventory empties it back into assetsListModel, and the asset and
     * inventory reports list it.
     */
    DefaultListModel invListModel;
    private JPanel strayPanel; 
    private JButton reportStrayButton; 
    private JButton clearStrayButton; 
    private JLabel numStrayLabel; 
    private JList strayList;
    /**
     * Unknown-tag entries, each a TaggedAsset whose image path is the "?" marker.
     */
    DefaultListModel strayListModel;
    
    /**
     * Maps the reformatted tag ID to every loaded TaggedAsset, whether still to find or already
     * found, so a read is matched by one lookup; only doClearAssets empties it.
     */
    private Hashtable assetsHash; 
    /**
     * Caches one AssetLabel per reformatted tag ID so the renderer reuses the same component
     * instead of reloading and resizing an image on every repaint.
     */
    private Hashtable labelHash; 
    
    /**
     * Pixel width of each list column, used for the scroll panes' preferred width and by
     * AssetLabel when measuring room for the ID text.
     */
    private int listWidth = 260;
    
    private boolean isInitialised; 
    private boolean isPaused;
    
    private JLabel matchedUniqueLbl;
    private JLabel strayUniqueLbl;
    private JLabel matchedReadsLbl;
    private JLabel strayReadsLbl;
    /**
     * Statistics counters: the unique counts rise once per asset or unknown ID, and the read
     * counts rise by each tag's renew count; the reset methods zero them in pairs.
     */
    private int numMatchedUnique = 0;
    private int numStrayUnique = 0;
    private int numMatchedReads = 0;
    private int numStrayReads = 0;
    
    private JCheckBox showStrayTagsCheckbox;
    private JButton setupNotifyButton;
    private JButton setupStreamButton;
    private JButton setupAutomodeOnButton;
    private JButton setupAutomodeOffButton;
    private JButton setupAutomodeTriggerButton;
    private JButton setupAcquireButton;
    
    /**
     * Maps reformatted ID to each unknown-tag entry so repeated reads of the same unknown tag add
     * to one entry instead of creating new ones.
     */
    private Hashtable straysHash;
    
    private Icon blankIcon;
    private Icon questionIcon;
    
    /**
     * Creates the listener, lookup tables and icons before building the UI; the listener is not
     * started until displayWindow.
     */
    public TagSurveyWindow(Frame parentFrame) 
    {
    	super(parentFrame,5);
        setTitle(Messages.getString("TagSurveyor.Title")); 
        // The base window's button panel is hidden; the controls live in the property panel and
        // the list headers.
        getButtonPanel().setVisible(false);

        // The listener must exist before createGUI, because createListenerPanel seeds the port
        // field from listener.getListenerPort().
        listener = new MessageListenerService();
        listener.setMessageListener(this);
        listener.setDebug(false);
        
        assetsHash = new Hashtable();
        labelHash = new Hashtable();
        straysHash = new Hashtable();
        
        // A zero-size icon; it and the question icon must exist before any AssetLabel is built,
        // since labels take these icons from the window.
        blankIcon = new EmptyIcon(0,0);
        questionIcon = (ImageIcon)UIManager.getIcon("OptionPane.questionIcon");
        createGUI();
    }
    
    /* (non-Javadoc)
     * @see com.pribezo.core.swing.GUIWindow#closeWindow()
     */
    public boolean closeWindow()
    {
        // Stops the listener before the base class closes the window, so no further messages reach
        // this window.
        if (listener != null)
        {
            listener.stopService();
        }        
        return super.closeWindow();
    }
    
    /* (non-Javadoc)
     * @see com.pribezo.core.swing.GUIWindow#displayWindow(java.awt.Component, java.awt.Rectangle)
     */
    public void displayWindow(Component owner, Rectangle bounds)
    {
        // Shows the window, then restores the enclosing frame, syncs the toggle, applies the
        // listener address and port from preferences, starts listening and refreshes the reader
        // list.
        super.displayWindow(owner, bounds);

        // --- hierarchy of components that *should* be Frames ends with one --- //
        Component parent = this;
        // Walks up the parent chain to the first Frame, which may be this window itself, and sets
        // it to NORMAL so a minimised frame is restored; the loop ends at a null parent if there
        // is no Frame.
        do 
        {
            if (parent instanceof Frame)
            {
                Frame parentFrame	= (Frame)parent;
                
                parentFrame.setState(Frame.NORMAL);
                break;
            }
            parent = parent.getParent();
        }
        while (parent != null);

        // Syncs the toggle with the listener's state before the restart below.
        resetStartStopButton();
        
        // An empty preference means no fixed interface, so the machine's local address from
        // GatewayUtils is shown and used instead.
        String localAddress = Preferences.get("Acquire_ListenerIP",
                PreferencesAcquire.DEFAULT_LISTENER_IP);
        if ("".equals(localAddress))
        {
        	localAddress = GatewayUtils.getLocalIPAddress();
        }
        hostAddressLabel.setText(localAddress);
    	
    	// If the address cannot be resolved, the label still shows it but the listener keeps its
    	// previous interface; doSetup later sends this label text to readers as the notification
    	// address.
    	try
    	{
	        listener.setListenerInterface(
	                                   InetAddress.getByName(localAddress));
    	}
    	catch (UnknownHostException uhe)
    	{
    	    // nevermind, keep the listener's current interface
    	}
        // The port comes from preferences, 4000 by default, and goes through the field because
        // startListener reads the port back from portField.
        int listenerPort = Preferences.get("Acquire_ListenerPort", 4000);
        portField.setText(listenerPort);
        // Because of this call, the listener is started every time the window is displayed, not
        // only when the toggle is pressed.
        startListener();

        // re-establish our reader list
        propertyPanel.refreshCommandLineReaders();
    }
    
    private void createGUI()
    {
        // West holds the property panel with all controls; center holds the three list columns
        // side by side.
        setLayout(new BorderLayout());
        
        // [West] ::Controls:: panel
        createPropertyPanel();
        add(propertyPanel, BorderLayout.WEST);
        
        // [Center] main panel
        mainPanel = new JPanel( new GridBagLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
        mainPanel.setOpaque(false);
        // Equal weights on both axes let the assets, found and unknown columns share extra width
        // and height evenly, each filling its cell.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH; 
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        
        // --- [Center]-->[Assets list] Panel
        gbc.gridx = 0; gbc.gridy = 0;
        mainPanel.add(createAssetsPanel(),gbc);

        // --- [Center]-->[Inventory list] Panel
        gbc.gridx++; 
        mainPanel.add(createInventoryPanel(),gbc);
        
        // --- [Center]-->[Strays list] Panel
        gbc.gridx++; 
        mainPanel.add(createStrayPanel(),gbc);
        
        // [Center] main panel
        add(mainPanel, BorderLayout.CENTER);
        
        /*
         * Establish action for shortcut key
         */
        Action toggleProperties = new TagSurveyWindowTogglePropertiesAction(this);
        // F1 toggles the property panel anywhere in the focused window; the action key string must
        // match in the input map and the action map, or the key does nothing.
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW ).put(KeyStroke.getKeyStroke("F1"), "toggleProperies");
        getActionMap().put("toggleProperies",toggleProperties);       
        
        setPreferredSize(new Dimension(PREF_WIDTH,PREF_HEIGHT));
    }
    
    private void createPropertyPanel()
    {
        // Builds the left panel from top to bottom: title, listener address and toggle,
        // statistics, load buttons, the command-line reader list, reader set-up buttons, then
        // trailing space.
        propertyPanel = new PropertyPanel(this);
        propertyPanel.add(PropertyPanel.APP_TITLE);
        propertyPanel.setAppTitle(Messages.getString("TagSurveyor.Title")); 
        propertyPanel.add(createListenerPanel());

        propertyPanel.add(createStatsPanel());

        JPanel loadPanel = new JPanel();
        loadPanel.setBorder(PropertyPanel.createTitledBorder(
                Messages.getString("TagSurveyor.LoadPanel"))); 

        loadAssetsButton = new JButton(Messages.getString("TagSurveyor.LoadAssets")); 
        loadAssetsButton.addActionListener(this);
        loadAssetsButton.setToolTipText(Messages.getString("TagSurveyor.LoadAssetsTip")); 
        loadPanel.add(loadAssetsButton);

        loadTagSaveButton = new JButton(Messages.getString("TagSurveyor.LoadTags")); 
        loadTagSaveButton.addActionListener(this);
        loadTagSaveButton.setToolTipText(Messages.getString("TagSurveyor.LoadTagsTip")); 
        loadPanel.add(loadTagSaveButton);
        
        propertyPanel.add(loadPanel);
        // Adds the reader list; doSetup and issueCommand read the chosen reader from
        // propertyPanel.readersComboBox and do nothing while it is null.
        propertyPanel.add(PropertyPanel.COMMAND_LINE_RDRS);

        JPanel readerControlPanel = new JPanel();
        readerControlPanel.setLayout(new BoxLayout(readerControlPanel, BoxLayout.PAGE_AXIS));
        readerControlPanel.setBorder(PropertyPanel.createTitledBorder(
                Messages.getString("TagSurveyor.ReaderControlPanel"))); 
 
        // The notify and stream buttons both go to doSetup, with prefixes "Notify" and
        // "TagStream", to point the selected reader at this listener.
        JPanel setupPanel = new JPanel();
        JLabel setupLabel = new JLabel(Messages.getString("TagSurveyor.ConfigLabel")); 
        setupLabel.setFont(PropertyPanel.smallFont);
        setupPanel.add(setupLabel);

        setupNotifyButton = new JButton(Messages.getString("TagSurveyor.ConfigNotify")); 
        setupNotifyButton.addActionListener(this);
        setupNotifyButton.setToolTipText(Messages.getString("TagSurveyor.ConfigNotifyTip")); 
        setupPanel.add(setupNotifyButton);
        
        JLabel orLabel = new JLabel(Messages.getString("TagSurveyor.ConfigOrLabel")); 
        orLabel.setFont(PropertyPanel.tinyFont);
        setupPanel.add(orLabel);
        
        setupStreamButton = new JButton(Messages.getString("TagSurveyor.ConfigStream")); 
        setupStreamButton.addActionListener(this);
        setupStreamButton.setToolTipText(Messages.getString("TagSurveyor.ConfigStreamTip")); 
        setupPanel.add(setupStreamButton);
        
        readerControlPanel.add(setupPanel);
        
        // Two-by-two grid of single-command buttons: automode on and off show the reader's reply,
        // while trigger and acquire do not.
        JPanel readerButtonPanel = new JPanel(new GridLayout(2,2,0,0));
        
        setupAutomodeOnButton = new JButton(Messages.getString("TagSurveyor.ConfigAutomodeOn")); 
        setupAutomodeOnButton.setFont(PropertyPanel.tinyFont);
        setupAutomodeOnButton.addActionListener(this);
        setupAutomodeOnButton.setToolTipText(Messages.getString("TagSurveyor.ConfigAutomodeOnTip")); 
        readerButtonPanel.add(setupAutomodeOnButton);

        setupAutomodeOffButton = new JButton(Messages.getString("TagSurveyor.ConfigAutomodeOff")); 
        setupAutomodeOffButton.setFont(setupAutomodeOnButton.getFont());
        setupAutomodeOffButton.addActionListener(this);
        setupAutomodeOffButton.setToolTipText(Messages.getString("TagSurveyor.ConfigAutomodeOffTip")); 
        readerButtonPanel.add(setupAutomodeOffButton);

        setupAutomodeTriggerButton = new JButton(Messages.getString("TagSurveyor.ConfigAutomodeTrigger")); 
        setupAutomodeTriggerButton.setFont(setupAutomodeOnButton.getFont());
        setupAutomodeTriggerButton.addActionListener(this);
        setupAutomodeTriggerButton.setToolTipText(Messages.getString("TagSurveyor.ConfigAutomodeTriggerTip")); 
        readerButtonPanel.add(setupAutomodeTriggerButton);

        setupAcquireButton = new JButton(Messages.getString("TagSurveyor.ConfigAcquire")); 
        setupAcquireButton.setFont(setupAutomodeOnButton.getFont());
        setupAcquireButton.addActionListener(this);
        setupAcquireButton.setToolTipText(Messages.getString("TagSurveyor.ConfigAcquireTip")); 
        readerButtonPanel.add(setupAcquireButton);
        
        readerControlPanel.add(readerButtonPanel);
        
        propertyPanel.add(readerControlPanel);
        propertyPanel.add(PropertyPanel.STICKY_SPACE);
    }

    /**
     * A Panel that lets us specify the address and port of the notification listener
     *
     * @return  Panel with listener address, port and start/stop button
     */
    private JPanel createListenerPanel()
    {
        // addressPanel has two rows, with captions on top and the host label, a colon and the
        // editable port field below; the toggle sits under the panel.
        JPanel listenerPanel = new JPanel(new GridBagLayout());
        
        listenerPanel.setBorder(PropertyPanel.createTitledBorder(
            Messages.getString(
                "CommandLineApplication.NotificationListener.Title"))); //$NON-NLS-1$
        
        // Host panel
        GridBagConstraints c = new GridBagConstraints(
            0,0,1,1,0.0,0.0,
            GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0);   
        
        JPanel addressPanel = new JPanel(new GridBagLayout());
        
        c.gridx = 0; c.gridy = 0;
        JLabel addressLabel = 
            new JLabel(Messages.getString(
                "CommandLineApplication.Label.ListenAddress")); //$NON-NLS-1$
        addressLabel.setFont(PropertyPanel.smallFont);
        addressLabel.setHorizontalAlignment(JLabel.RIGHT);
        addressPanel.add(addressLabel,c);

        c.gridx++; 
        c.anchor = GridBagConstraints.LINE_START;
        JLabel colon = new JLabel(" : "); 
        colon.setFont(PropertyPanel.smallFont);
        addressPanel.add(colon,c);

        c.gridx++; 
        JLabel portLabel = 
            new JLabel(Messages.getString(
                "CommandLineApplication.Label.Port")); //$NON-NLS-1$
        portLabel.setFont(PropertyPanel.smallFont);
        addressPanel.add(portLabel,c);
        
        c.gridx = 0; c.gridy++; 
        // Placeholder until displayWindow writes the preferred or local address here.
        hostAddressLabel = new JLabel("0.0.0.0"); 
        hostAddressLabel.setFont(PropertyPanel.mediumFont);
        hostAddressLabel.setHorizontalAlignment(JLabel.RIGHT);
        addressPanel.add(hostAddressLabel,c);
        
        c.gridx++; 
        JLabel colon2 = new JLabel(" : "); 
        colon2.setFont(PropertyPanel.mediumFont);
        addressPanel.add(colon2,c);

        c.gridx++; 
        c.anchor = GridBagConstraints.LINE_START;
        portField = new GUITextField(2,5);
        portField.setText(listener.getListenerPort());
        // Limits the port to 0..65535, the TCP port range.
        portField.setNumericalRange(0,65535);
        portField.setFont(PropertyPanel.mediumFont);
        // Pressing Enter in the field fires actionPerformed, which restarts a running listener on
        // the new port.
        portField.addActionListener(this);
        addressPanel.add(portField,c);

        c.anchor = GridBagConstraints.PAGE_START;
        c.insets = new Insets(5, 0, 5, 0);
        c.gridx = 0; c.gridy = 0; 
        listenerPanel.add(addressPanel,c);
        
        // Starts unselected and red to match a stopped listener; resetStartStopButton sets the
        // real state later.
        startStopButton = new JToggleButton(LISTENER_STOPPED_TEXT, false);
        startStopButton.setBackground(Color.RED);
        startStopButton.addActionListener(this);
        startStopButton.setFont(PropertyPanel.mediumFont);
        startStopButton.setPreferredSize(new Dimension(80,27));

        c.gridy++;
        listenerPanel.add(startStopButton, c); 
        
        return listenerPanel;
    }
    
    private JPanel createStatsPanel()
    {
        // Three-column grid: column 0 holds the row captions, column 1 the asset counts and column
        // 2 the unknown-tag counts; updateStatistics writes the four number labels.
        JPanel statsPanel = new JPanel(new GridBagLayout());
        statsPanel.setBorder(PropertyPanel.createTitledBorder("Statistics")); 

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.ipadx = 3;
        gbc.ipady = 2;
        gbc.gridx = 1; gbc.gridy = 0;
        
        JLabel matchedLbl = new JLabel("Assets");
        matchedLbl.setFont(PropertyPanel.bigBoldFont);
        statsPanel.add(matchedLbl, gbc);
        
        gbc.gridx = 2;
        JLabel strayLbl = new JLabel("Unknown");
        strayLbl.setFont(PropertyPanel.bigBoldFont);
        statsPanel.add(strayLbl, gbc);
        
        gbc.gridx = 0; gbc.gridy = 1;
        JLabel uniqueLbl = new JLabel("Unique:");
        uniqueLbl.setFont(PropertyPanel.bigBoldFont);
        statsPanel.add(uniqueLbl, gbc);
        
        gbc.gridx = 1; 
        matchedUniqueLbl = new JLabel("0");
        statsPanel.add(matchedUniqueLbl, gbc);
        
        gbc.gridx = 2; 
        strayUniqueLbl = new JLabel("0");
        statsPanel.add(strayUniqueLbl, gbc);
        
        gbc.gridx = 0; gbc.gridy = 2;
        JLabel countsLbl = new JLabel("Reads:");
        countsLbl.setFont(PropertyPanel.bigBoldFont);
        statsPanel.add(countsLbl, gbc);
        
        gbc.gridx = 1; 
        matchedReadsLbl = new JLabel("0");
        statsPanel.add(matchedReadsLbl, gbc);
        
        gbc.gridx = 2; 
        strayReadsLbl = new JLabel("0");
        statsPanel.add(strayReadsLbl, gbc);
        
        gbc.gridx = 0; gbc.gridy = 3;
        gbc.gridwidth = 3;
        gbc.anchor = GridBagConstraints.WEST;
        // Checked at start; unchecking hides the whole unknown-tags column, but unknown reads are
        // still counted and stored.
        showStrayTagsCheckbox = new JCheckBox("Display Unknown Tags", true);
        showStrayTagsCheckbox.addActionListener(this);
        statsPanel.add(showStrayTagsCheckbox, gbc);
        
        return statsPanel;
    }

    private JPanel createAssetsPanel()
    {
        // The header row holds Report, the count of assets still to find, and Clear; Clear runs
        // doClearAssets, which empties every list, not only this one.
        assetsPanel = new JPanel(new GridBagLayout());
        assetsPanel.setBorder(PropertyPanel.createTitledBorder("Assets to Find",
            		PropertyPanel.bigBoldFont,true)); 

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0; gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 0.5;
        reportAssetsButton = new JButton("Report");
        reportAssetsButton.addActionListener(this);
        assetsPanel.add(reportAssetsButton, gbc);
        
        gbc.gridx++;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.CENTER;
        numAssetsLabel = new JLabel("0");
        numAssetsLabel.setFont(PropertyPanel.bigBoldFont);
        numAssetsLabel.setForeground(Color.YELLOW);
        assetsPanel.add(numAssetsLabel, gbc);

        gbc.gridx++;
        gbc.weightx = 0.5;
        gbc.anchor = GridBagConstraints.EAST;
        clearAssetsButton = new JButton("Clear");
        clearAssetsButton.addActionListener(this);
        assetsPanel.add(clearAssetsButton, gbc);

        // The list spans all three header columns and takes the remaining height; a preferred
        // height of 0 leaves the height to the layout weights.
        gbc.gridx = 0; gbc.gridy++;
        gbc.gridwidth = 3;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        assetsListModel = new DefaultListModel();
        assetList = new JList(assetsListModel);  
        assetList.setCellRenderer(this);
        JScrollPane assetScroller = new JScrollPane(assetList);
        assetScroller.setPreferredSize(new Dimension(listWidth,0));
        assetsPanel.add(assetScroller, gbc);
        
        return assetsPanel;
    }    
    
    private JPanel createInventoryPanel()
    {
        // Same layout as the assets column, but its right-hand button moves found assets back to
        // the to-find list instead of clearing them.
        invPanel = new JPanel(new GridBagLayout());
        invPanel.setBorder(PropertyPanel.createTitledBorder("Found Assets",
        		PropertyPanel.bigBoldFont,true)); 
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0; gbc.gridy = 0;
        gbc.weightx = 0.5;
        gbc.anchor = GridBagConstraints.WEST;
        reportInvButton = new JButton("Report");
        reportInvButton.addActionListener(this);
        invPanel.add(reportInvButton, gbc);

        gbc.gridx++;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.CENTER;
        numInvLabel = new JLabel("0");
        numInvLabel.setFont(PropertyPanel.bigBoldFont);
        numInvLabel.setForeground(Color.YELLOW);
        invPanel.add(numInvLabel, gbc);

        gbc.gridx++;
        gbc.weightx = 0.5;
        gbc.anchor = GridBagConstraints.EAST;
        resetInvButton = new JButton("Reset");
        resetInvButton.addActionListener(this);
        invPanel.add(resetInvButton, gbc);

        gbc.gridx = 0; gbc.gridy++;
        gbc.gridwidth = 3;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        invListModel = new DefaultListModel();
        invList = new JList(invListModel);  
        invList.setCellRenderer(this);
        JScrollPane invScroller = new JScrollPane(invList);
        invScroller.setPreferredSize(new Dimension(listWidth,0));
        invPanel.add(invScroller, gbc);

        return invPanel;
    }
    
    private JPanel createStrayPanel()
    {
        // Same layout again; Clear here removes only unknown tags and their counters.
        strayPanel = new JPanel(new GridBagLayout());
        strayPanel.setBorder(PropertyPanel.createTitledBorder("Unknown Tags",
        		PropertyPanel.bigBoldFont,true)); 
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0; gbc.gridy = 0;
        gbc.weightx = 0.5;
        gbc.anchor = GridBagConstraints.WEST;
        reportStrayButton = new JButton("Report");
        reportStrayButton.addActionListener(this);
        strayPanel.add(reportStrayButton, gbc);

        gbc.gridx++;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.CENTER;
        numStrayLabel = new JLabel("0");
        numStrayLabel.setFont(PropertyPanel.bigBoldFont);
        numStrayLabel.setForeground(Color.YELLOW);
        strayPanel.add(numStrayLabel, gbc);

        gbc.gridx++;
        gbc.weightx = 0.5;
        gbc.anchor = GridBagConstraints.EAST;
        clearStrayButton = new JButton("Clear");
        clearStrayButton.addActionListener(this);
        strayPanel.add(clearStrayButton, gbc);

        gbc.gridx = 0; gbc.gridy++;
        gbc.gridwidth = 3;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        strayListModel = new DefaultListModel();
        strayList = new JList(strayListModel);  
        strayList.setCellRenderer(this);
        JScrollPane strayScroller = new JScrollPane(strayList);
        strayScroller.setPreferredSize(new Dimension(listWidth,0));
        strayPanel.add(strayScroller, gbc);

        return strayPanel;
    }
    
    private void resetStartStopButton()
    {
        // Takes the toggle's selection, caption and colour from listener.isRunning() rather than
        // from the click, so a failed start leaves the toggle showing stopped.
        if (listener.isRunning())
        {
            startStopButton.setSelected(true);
            startStopButton.setText(LISTENER_RUNNING_TEXT);
            startStopButton.setBackground(LISTENER_RUNNING_COLOR);
        }
        else {
            startStopButton.setSelected(false);
            startStopButton.setText(LISTENER_STOPPED_TEXT);
            startStopButton.setBackground(LISTENER_STOPPED_COLOR);
        }        
    }
    
    // -------- Utility Functions ------------------ //
    
    /*
     * Handle the "Load Assets" button
     */
    private void doLoadAssets()
    {
    	// Values from the latest "*" line, applied to later lines that omit the name or image
    	// path.
    	String defaultName = null;
    	String defaultPath = null;
    	
        // Change mouse cursor to busy while we load 
        Utilities.setMouseBusy(this);
        
        // The listener is stopped while the dialog is open and the lists are rebuilt, so no read
        // is matched against a half-loaded list; afterwards it is restarted only if it was
        // running.
        boolean listenerWasRunning = listener.isRunning();
        listener.stopService();        
            
        // Choose the file to load.
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setSelectedFile(lastAssetsFile);
        fileChooser.setPreferredSize(new Dimension(600,400));
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        
        int returnVal = fileChooser.showOpenDialog(this);
        
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            lastAssetsFile = fileChooser.getSelectedFile();
            Utilities.setMouseBusy(this);
            
            // Relative image paths below are resolved against this folder, the one holding the
            // chosen file.
            File parentFolder = new File(lastAssetsFile.getParent());
            
            // read the assets from a comma-separated file
            try
            {
                FileInputStream fis 		= new FileInputStream(lastAssetsFile);
                BufferedReader fbr 			= new BufferedReader(new InputStreamReader(fis));
                
                // Old assets, found items, unknown tags and counters are cleared only after the
                // file has opened; an error part-way through keeps the lines read so far.
                doClearAssets();

                String line = null;
                while ((line = fbr.readLine()) != null)
                {
                	if ("".equals(line)) continue;

                	// comma separator
                	String[] parts = line.split(" *, *"); 
                	// The split takes commas with any surrounding spaces, so "A , B,C" gives A, B
                	// and C; a line of only commas gives an empty array and fails the length
                	// check.
                	int numHeaderParts = 1; 
                	// Lines whose first field starts with # are comments; otherwise the fields are
                	// ID, name and image path.
                	if ((parts != null) && (parts.length >= numHeaderParts) && (!parts[0].startsWith("#"))) 
	            	{
                		String epc = parts[0];
                		// Missing fields fall back to the defaults; for example, after "*, Pallet,
                		// pics/p.png" the line "ID1" gets the name Pallet and that image path.
                		String name = parts.length > 1 ? parts[1] : defaultName;
                		String path = parts.length > 2 ? parts[2] : defaultPath;

                		// A line whose first field starts with * only sets defaults; a * line that
                		// lacks a field keeps the earlier default for that field.
                		if (epc.startsWith("*"))
                		{
                			// default line -- not an actual asset to include
                			defaultName = name;
                			defaultPath = path;
                			continue; 
                		}

                		// The reformatted ID is the key for assetsHash and labelHash;
                		// messageReceived reformats incoming IDs the same way, so both sides must
                		// use it, while the list shows the ID as written in the file.
                		String epcCompact = Converters.reformatTagID(epc);
                		
                		// resolve a relative image path against the asset file's folder
                		if (path != null)
                		{
                			File imageFile = new File(path);
                			// A path counts as relative when its absolute form differs from the
                			// text, and is then joined to the file's folder and canonicalised; for
                			// example, "img/a.png" listed in /data/assets.csv becomes
                			// /data/img/a.png.
                			if (!imageFile.getAbsolutePath().equals(path))
                			{
                				File absolutePath = new File(parentFolder,path);
                				path = absolutePath.getCanonicalPath();
                			}
                		}
                		
                		// add the asset to our data model
                		TaggedAsset ta = new TaggedAsset(epc,name,path); 
                			
                		// Each asset goes into both the list and the hash; a later line with the
                		// same reformatted ID replaces the hash entry but leaves both rows in the
                		// list.
                		assetsListModel.addElement(ta);
                		assetsHash.put(epcCompact,ta);
                		
                		// Building the label here loads the image once; if it throws a
                		// NullPointerException, the alert names the image path, the asset stays
                		// loaded, and the renderer builds the label again when the row is drawn.
                		try 
                		{
                			AssetLabel assetLabel = new AssetLabel(this, ta);
	                		labelHash.put(epcCompact, assetLabel);
                		}
                		catch (NullPointerException npe)
                		{
                			GUIAlertBox.displayError(this, Messages.getString(
                		            "TagSurveyor.Alert.LoadAssetFile"), //$NON-NLS-1$
                					new Exception("Possible trouble loading an image at "+ta.getImagePath())); //$NON-NLS-1$
                		}
	            	}
                }
                
            	fbr.close();
            }
            catch (Exception ex)
            {
                  GUIAlertBox.displayError(this, Messages.getString(
                            "TagSurveyor.Alert.LoadAssetFile"), //$NON-NLS-1$
                            ex);
            }
        }

        // Restarts the listener only if it was running when the load began.
        try
        {                        
        	if (listenerWasRunning)
        		listener.startService();
        }
        catch (IOException ioex)
        {
        }
        // Change cursor back to normal
        Utilities.setMouseNormal(this);
    }
        
    /*
     * Handle the "Load Tags" button
     */
    private void doLoadTags()
    {
        // Change mouse cursor to busy while we load 
        Utilities.setMouseBusy(this);
        
        // Loads a plain list of tag IDs with the same stop, choose, clear, parse and restart steps
        // as doLoadAssets, but only the first field of each line is used, "*" lines get no special
        // handling, and entries get no name.
        boolean listenerWasRunning = listener.isRunning();
        listener.stopService();        
            
        // Choose the file to load.
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setSelectedFile(lastAssetsFile);
        fileChooser.setPreferredSize(new Dimension(600,400));
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        
        int returnVal = fileChooser.showOpenDialog(this);
        
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            lastAssetsFile = fileChooser.getSelectedFile();
            Utilities.setMouseBusy(this);

            new File(lastAssetsFile.getParent());
            
            // read the tags from a comma-separated file
            try
            {
                FileInputStream fis 		= new FileInputStream(lastAssetsFile);
                BufferedReader fbr 			= new BufferedReader(new InputStreamReader(fis));

                doClearAssets();

                String line = null;
                while ((line = fbr.readLine()) != null)
                {
                	if ("".equals(line)) continue;

                	// comma separator
                	String[] parts = line.split(" *, *"); 
                	int numHeaderParts = 1; 
                	if ((parts != null) && (parts.length >= numHeaderParts) && (!parts[0].startsWith("#"))) 
                	{
                		String epc = parts[0];
                		String epcCompact = Converters.reformatTagID(epc);

                		// The "-" image path marks an entry from a tag file; AssetLabel draws it
                		// with a blank icon and no name line.
                		TaggedAsset ta = new TaggedAsset(epc,null,"-");

                		assetsListModel.addElement(ta);
                		assetsHash.put(epcCompact,ta);

                		AssetLabel assetLabel = new AssetLabel(this, ta);
                    	labelHash.put(epcCompact, assetLabel);

                	}
                }
                
            	fbr.close();
            }
            catch (Exception ex)
            {
                  GUIAlertBox.displayError(this, Messages.getString(
                            "TagSurveyor.Alert.LoadTagFile"), //$NON-NLS-1$
                            ex);
            }
        }
            
        try
        {                        
        	if (listenerWasRunning)
        		listener.startService();
        }
        catch (IOException ioex)
        {
        }
        // Change cursor back to normal
        Utilities.setMouseNormal(this);
    }

    /**
     * Zeroes all four counters and refreshes the labels, which also pick up the current list
     * sizes.
     */
    private void doResetStatistics()
    {
        numStrayUnique = 0;
        numMatchedUnique = 0;
        numStrayReads = 0;
        numMatchedReads = 0;
        updateStatistics();
    }
    
    /*
     * Clear assets (and inventory and strays too!)
     */
    private void doClearAssets()
    {
        // Clears every list, both lookup hashes and the label cache, so renderers for old IDs are
        // dropped too.
        assetsListModel.clear();
        assetsHash.clear();
        labelHash.clear();
        straysHash.clear();
        invListModel.clear();
        strayListModel.clear();
        
        doResetStatistics();
    }
    
    private void doResetInventory()
    {
        // Moves found assets back one at a time from index 0 to the end of the to-find list and
        // zeroes their read counts. Only the matched counters reset, and the assets stay in
        // assetsHash, so they can be found again.
        while (invListModel.getSize() > 0)
        {
            TaggedAsset ta = (TaggedAsset)invListModel.getElementAt(0);
            if (ta != null)
            {
                invListModel.removeElement(ta);
                ta.setReadCount(0);
                assetsListModel.addElement(ta);
            }
        }
        
        numMatchedUnique = 0;
        numMatchedReads = 0;
        updateStatistics();
    }
    
    private void doClearStrays()
    {
        // Clears only unknown-tag state; assets and found items stay.
        straysHash.clear();
        strayListModel.clear();
        
        numStrayUnique = 0;
        numStrayReads = 0;
        updateStatistics();
    }
    
    private int displayReportDialog(String title, String message)
    {
        // JOptionPane returns the index of the pressed button, here 0 for clipboard, 1 for text
        // file and 2 for Cancel, or CLOSED_OPTION (-1) when the dialog is closed.
        String[] buttonOptions = {"Clipboard", ".txt File", "Cancel"};
        int choice = JOptionPane.showOptionDialog(this,
                    message, title,
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null, buttonOptions, buttonOptions[0]);
        return choice;
    }   
    
    private void doReportAssets()
    {
        // Stops the listener while the report is built so the lists do not change under the loops
        // below.
        boolean listenerWasRunning = listener.isRunning();
        listener.stopService();        

        // How do they want the report?
        int choice = displayReportDialog("Asset Report", "How would you like your Asset report?"); 
        
        if (choice != 3)
        {
            // The report starts with #-prefixed header lines, then has one "ID, name, reads" line
            // per found asset, then the same for assets not yet found; a found asset X named Box
            // read 12 times gives "X, Box, 12".
            StringBuffer strBuff = new StringBuffer("# Asset Inventory Report:");
            strBuff.append(System.getProperty("line.separator"));
            strBuff.append("#").append(System.getProperty("line.separator"));
            strBuff.append("# Seen Assets (EPC, Name, Reads)"); 
            strBuff.append(System.getProperty("line.separator"));
            for (int i=0; i<invListModel.getSize(); i++)
            {
                TaggedAsset ta = (TaggedAsset)invListModel.get(i);
                strBuff.append(ta.getEPC()).append(", ");
                strBuff.append(ta.getName()).append(", ");
                strBuff.append(ta.getReadCount()).append(System.getProperty("line.separator"));                
            }

            strBuff.append("#").append(System.getProperty("line.separator"));
            strBuff.append("# Unseen Assets (EPC, Name, Reads");
            strBuff.append(System.getProperty("line.separator"));
            for (int i=0; i<assetsListModel.getSize(); i++)
            {
                TaggedAsset ta = (TaggedAsset)assetsListModel.get(i);
                strBuff.append(ta.getEPC()).append(", ");
                strBuff.append(ta.getName()).append(", ");
                strBuff.append(ta.getReadCount()).append(System.getProperty("line.separator"));                
            }

            // Button 0 puts the text on the clipboard and button 1 opens a save dialog.
            if (choice == 0)
            {
                // Copy to Clipboard
                copyStringToClipboard(strBuff.toString());
            }
            else if (choice == 1)
            {
                // Save to txt file somewhere
                saveStringToFile(strBuff.toString(), lastReportFile);
            }
        }

        try
        {                        
            if (listenerWasRunning)
                listener.startService();
        }
        catch (IOException ioex)
        {
        }
    }
    
    private void doReportInventory()
    {
        // Same stop, ask, build and restart steps as doReportAssets, listing only the found
        // assets.
        boolean listenerWasRunning = listener.isRunning();
        listener.stopService();        
        
        int choice = displayReportDialog("Inventory Report", "How would you like your Inventory report?"); 
        
        if (choice != 3)
        {
            StringBuffer strBuff = new StringBuffer("# Inventory Report (EPC, Name, Reads)");
            strBuff.append(System.getProperty("line.separator"));
            for (int i=0; i<invListModel.getSize(); i++)
            {
                TaggedAsset ta = (TaggedAsset)invListModel.get(i);
                strBuff.append(ta.getEPC()).append(", ");
                strBuff.append(ta.getName()).append(", ");
                strBuff.append(ta.getReadCount()).append(System.getProperty("line.separator"));                
            }
            
            if (choice == 0)
            {
                // Copy to Clipboard
                copyStringToClipboard(strBuff.toString());
            }
            else if (choice == 1)
            {
                // Save to txt file somewhere
                saveStringToFile(strBuff.toString(), lastReportFile);
            }
        }

        try
        {                        
            if (listenerWasRunning)
                listener.startService();
        }
        catch (IOException ioex)
        {
        }
    }
    
    private void doReportStrays()
    {
        // Lists unknown tags as "ID, reads" lines with no name column, since unknown entries carry
        // no name.
        boolean listenerWasRunning = listener.isRunning();
        listener.stopService();        
        
        int choice = displayReportDialog("Unknown Tag Report", "How would you like your Unknown Tag report?");
        
        if (choice != 3)
        {
            StringBuffer strBuff = new StringBuffer("# Unknown Tags");
            strBuff.append(" (EPC, Reads)").append(System.getProperty("line.separator"));
            for (int i=0; i<strayListModel.getSize(); i++)
            {
                TaggedAsset ta = (TaggedAsset)strayListModel.get(i);
                strBuff.append(ta.getEPC()).append(", ");
                strBuff.append(ta.getReadCount()).append(System.getProperty("line.separator"));                

            }
            
            if (choice == 0)
            {
                // Copy to Clipboard
                copyStringToClipboard(strBuff.toString());
            }
            else if (choice == 1)
            {
                // Save to txt file somewhere
                saveStringToFile(strBuff.toString(), lastReportFile);
            }
        }

        try
        {                        
            if (listenerWasRunning)
                listener.startService();
        }
        catch (IOException ioex)
        {
        }
    }
    
    /**
     * Opens the selected reader, points its notify or stream output at this window's listener
     * address and port, then shows the commands sent; the finally block closes the reader whatever
     * happens.
     */
    private void doSetup(String methodPrefix)
    {
        //Selected object should be DiscoveryItem
        if ( propertyPanel.readersComboBox == null)	// if there is no combo, punt
        {
        	return; 
        }

        // Index 0 of the reader list is not taken as a reader, so the user is asked to choose one.
        if (propertyPanel.readersComboBox.getSelectedIndex() == 0)
        {
            GUIAlertBox.displayMessage(this, "Please select a reader from the list first!");
            return;
        }
        
        // Only DiscoveryItem entries supply a reader; anything else only prints a console note.
        if (propertyPanel.readersComboBox.getSelectedItem() instanceof DiscoveryItem)
        {
            DiscoveryItem readerDI = (DiscoveryItem)propertyPanel.readersComboBox.getSelectedItem();
            
            com.pribezo.enterpriseRFID.reader.AlienClass1Reader reader = null;
            try
            {
                reader = readerDI.getReader();
                if ((reader.getUsername() == null)
                    || (reader.getUsername().equals("")))
                {
                    reader.setUsername("alien");
                    reader.setPassword("password");
                }
                // The reader must be opened before any doReaderCommand.
                reader.open();

                // The address comes from the on-screen host label and port field; for example,
                // prefix "Notify" with port 4000 sends "NotifyAddress = <host>:4000".
                String address = hostAddressLabel.getText() + ":" + portField.getText();
                
                String addressCmd = methodPrefix + "Address = " + address;
                String formatCmd = methodPrefix + "Format = Text";
                String modeCmd = methodPrefix + "Mode = On";
                String trigger = "";
                
                // Address and format are sent before the mode is switched on, so the reader
                // already has its destination and text format when it starts sending.
                reader.doReaderCommand(addressCmd);	
                reader.doReaderCommand(formatCmd);
                // Only the notify set-up also sets a notify trigger, and that setting is added to
                // the confirmation message.
                if (methodPrefix.equalsIgnoreCase("notify"))
                {
                    reader.setNotifyTrigger("truefalse");
                    trigger = "\n    NotifyTrigger=TrueFalse";
                }

                reader.doReaderCommand(modeCmd);
                
                GUIAlertBox.displayMessage(this, "Configured reader at "+readerDI.getReaderAddress()+" with:" +
                        "\n    " + addressCmd + "\n    " + formatCmd + "\n    " + modeCmd + trigger);
            }
            catch (com.pribezo.enterpriseRFID.reader.AlienReaderException are)
            {
                GUIAlertBox.displayMessage(this, "Reader Error: " + are.getMessage());
            }
            catch (com.pribezo.enterpriseRFID.discovery.AlienDiscoveryUnknownReaderException adure)
            {
                GUIAlertBox.displayMessage(this, "Reader Error: " + adure.getMessage());
            }
            finally
            {
                if (reader != null)
                {
                    reader.close();
                }
            }
        }
        else
        {
            System.out.println("Selected reader doesn't look like a DiscoveryItem?");
            return;
        }

        
    }

    /**
     * Opens the selected reader after the same checks as doSetup, sends one command, shows the
     * reader's reply if asked, and closes the reader in the finally block.
     */
    private void issueCommand(String command, boolean reportAnswer)
    {
        //Selected object should be DiscoveryItem
        if ( propertyPanel.readersComboBox == null)	// if there is no combo, punt
        {
        	return; 
        }

        if (propertyPanel.readersComboBox.getSelectedIndex() == 0)
        {
            GUIAlertBox.displayMessage(this, "Please select a reader from the list first!");
            return;
        }
        
        if (propertyPanel.readersComboBox.getSelectedItem() instanceof DiscoveryItem)
        {
            DiscoveryItem readerDI = (DiscoveryItem)propertyPanel.readersComboBox.getSelectedItem();
            
            com.pribezo.enterpriseRFID.reader.AlienClass1Reader reader = null;
            try
            {
                reader = readerDI.getReader();
                if ((reader.getUsername() == null)
                    || (reader.getUsername().equals("")))
                {
                    reader.setUsername("alien");
                    reader.setPassword("password");
                }
                reader.open();

                reader.doReaderCommand(command);	
                
                // Automode on and off pass true so the reply is shown; trigger and acquire pass
                // false.
                if (reportAnswer)
                    GUIAlertBox.displayMessage(this, reader.getReaderReply());
            }
            catch (com.pribezo.enterpriseRFID.reader.AlienReaderException are)
            {
                GUIAlertBox.displayMessage(this, "Reader Error: " + are.getMessage());
            }
            catch (com.pribezo.enterpriseRFID.discovery.AlienDiscoveryUnknownReaderException adure)
            {
                GUIAlertBox.displayMessage(this, "Reader Error: " + adure.getMessage());
            }
            finally
            {
                if (reader != null)
                {
                    reader.close();
                }
            }
        }
        else
        {
            System.out.println("Selected reader doesn't look like a DiscoveryItem?");
            return;
        }

        
    }

    private void copyStringToClipboard(String strToCopy)
    {
        // Puts the report on the system clipboard with no owner to be told when it is replaced.
        StringSelection stringSelection = new StringSelection(strToCopy);
        Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
        clpbrd.setContents(stringSelection,null);        
    }
    
    /**
     * Asks for a destination file, starting from the given one, and writes the text with
     * FileWriter, which uses the platform default encoding and overwrites an existing file; write
     * errors are shown in an alert.
     */
    private void saveStringToFile(String strToSave, File fileToSaveTo)
    {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setSelectedFile(fileToSaveTo);
        fileChooser.setPreferredSize(new Dimension(600,400));
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        
        int returnVal = fileChooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            fileToSaveTo = fileChooser.getSelectedFile();
            
            // write the contents to a disk file
            try
            {
                FileWriter fileWriter = new FileWriter(fileToSaveTo);
                fileWriter.write(strToSave);
                fileWriter.close();
            }
            catch (Exception ex)
            {
                  GUIAlertBox.displayError(this, Messages.getString(
                            "HALInventoryApplication.Alert.SaveTaglistFile"), //$NON-NLS-1$
                            ex);
            }
        }         
    }
    
    /**
     * Applies the port currently in the field, then starts the service and shows an alert if that
     * fails; the toggle is resynced either way so it shows whether the start worked.
     */
    private void startListener() 
    {
        setBusyMouse(true);
      
        // getInteger reads the field, whose 0..65535 range is set in createListenerPanel.
        listener.setListenerPort(portField.getInteger());
        
        try
        {
            listener.startService();
        }
        catch (IOException ioe) 
        {
            GUIAlertBox.displayError(this, Messages.getString(
            	"TCPListenerWindow.Alert.StartTheListener"), ioe); //$NON-NLS-1$
        }
        
        resetStartStopButton();        
        setBusyMouse(false);
    }

    /**
     * Stops the service and resyncs the toggle to stopped.
     */
    private void stopListener() 
    {
        setBusyMouse(true);
        
        listener.stopService();
        
        resetStartStopButton();
        setBusyMouse(false);
    }
    
    
    // ---------------------------------------------------------------- //
    // ---- ActionListener implementation --------------------------- //
    // --------------------------------------------------------------- //
    
    public void actionPerformed(ActionEvent event)
    {
        // The base window handles the event first; then the source is compared by identity against
        // each control.
        super.actionPerformed(event);
        Object eventSource = event.getSource();
        
        if (eventSource == loadAssetsButton)
        {
            doLoadAssets();
        }
        else if (eventSource == loadTagSaveButton)
        {
            doLoadTags();
        }
        else if (eventSource == reportAssetsButton)
        {
            doReportAssets();
        }
        else if (eventSource == clearAssetsButton)
        {
            doClearAssets();
        }
        else if (eventSource == reportInvButton)
        {
            doReportInventory();
        }
        else if (eventSource == resetInvButton)
        {
            doResetInventory();
        }
        else if (eventSource == reportStrayButton)
        {
            doReportStrays();
        }
        else if (eventSource == clearStrayButton)
        {
            doClearStrays();
        }
        else if (eventSource == showStrayTagsCheckbox)
        {
            // Only shows or hides the unknown-tags column; messageReceived keeps counting unknown
            // tags either way.
            strayPanel.setVisible(showStrayTagsCheckbox.isSelected());
        }
        else if (eventSource == setupNotifyButton)
        {
            // The prefix becomes the start of each command name that doSetup sends.
            doSetup("Notify");
        }
        else if (eventSource == setupStreamButton)
        {
            doSetup("TagStream");
        }
        else if (eventSource == setupAutomodeOnButton)
        {
            issueCommand("Automode = On", true);
        }
        else if (eventSource == setupAutomodeOffButton)
        {
            issueCommand("Automode = Off", true);
        }
        else if (eventSource == setupAutomodeTriggerButton)
        {
            issueCommand("AutomodeTriggerNow", false);
        }
        else if (eventSource == setupAcquireButton)
        {
            issueCommand("Acquire", false);
        }
        else if (eventSource == startStopButton)
        {
            // The toggle's selection has already flipped on the click, so selected means the user
            // asked to start.
            if (startStopButton.isSelected()) 
            {
                startListener();
            }
            else 
            {
                stopListener();
            }
        }
        else if (eventSource == portField)
        {
            // Enter in the port field: a running listener is stopped and restarted so
            // startListener picks up the new port, while a stopped one only records the port for
            // its next start.
            setBusyMouse(true);
            if (listener.isRunning())
            {
                stopListener();
                startListener();                
            }
            else
            {
                listener.setListenerPort(portField.getInteger());   
            }
            setBusyMouse(false);
        }
    }

    // --------------------------------------------------------------------------
    // ---- ListCellRenderer interface implementation ---------------------------
    // --------------------------------------------------------------------------

    public Component getListCellRendererComponent(JList jlist, Object value, int index,
            boolean isSelected, boolean cellHasFocus)
    {
        // Every list holds TaggedAsset values; the same cached AssetLabel is returned whatever the
        // selection or focus, so rows show no selection highlight.
        TaggedAsset ta = (TaggedAsset)value;

        // reuse if exists
        // create/put if it doesn't
        AssetLabel assetLabel = (AssetLabel)labelHash.get(Converters.reformatTagID(ta.getEPC()));
        // Labels missing from the cache, such as those for unknown tags or those whose creation
        // failed at load time, are built on first draw; if construction throws, null is returned.
        if (assetLabel == null)
        {
	        try 
	        {
	            assetLabel = new AssetLabel(this, ta);
	        	labelHash.put(Converters.reformatTagID(ta.getEPC()), assetLabel);
	        }
	        catch (Exception e)
	        {
	            // not much we can do, return null
	        }
        }
        
    	return assetLabel;
    }    
    
    // --------------------------------------------------------------------------
    // ---- Utility methods -----------------------------------------------------
    // --------------------------------------------------------------------------

    private void setBusyMouse(boolean isBusy)
    {
        if (isBusy)
            Utilities.setMouseBusy(this);
        else
            Utilities.setMouseNormal(this);
    }    
    // --------------------------------------------------------------------------
    // ---- Reader Communication Methods ----------------------------------------
    // --------------------------------------------------------------------------

    /**
     * For implementing com.pribezo.enterpriseRFID.notify.MessageListener
     *
     * @see com.pribezo.enterpriseRFID.notify.Message
     * @param   message sent in from the <code>MessageListenerService</code>
     */
    public void messageReceived(Message message)
    {
        Tag[]      taglist 	= null;
    	Tag		   tag		= null; 
    	    	
        // Error messages only log their reason; any other message is walked tag by tag, counters
        // and read counts are updated here, and list changes are handed to worker threads.
        if (!(message instanceof ErrorMessage))
        {	        
            taglist = message.getTagList();
            // A message without a tag list returns without touching the counters or labels.
            if (taglist == null)
            {
                return;
            }
        
	        for (int i = 0; i < taglist.length; i++)
	        {
	            tag = taglist[i]; 
	            // The renew count is how many reads one tag entry stands for, so the read totals
	            // grow by it rather than by one.
	            int tagCount = tag.getRenewCount();
	            
	            String epc = tag.getTagID();
	            String epcCompact = Converters.reformatTagID(epc);
	
	            // For a known asset still to find, a tag with renew count 3 adds 3 to
	            // numMatchedReads and to the asset's count, adds 1 to numMatchedUnique, and starts
	            // a MarkAssetWorkerThread; once the asset has left the to-find list, a later read
	            // adds only reads.
	            TaggedAsset ta = (TaggedAsset)assetsHash.get(epcCompact);
	            if (ta != null)
	            {
	                numMatchedReads += tagCount;
	                ta.addReadCounts(tagCount);
	          
	                // remove from assets list
	                if (assetsListModel.contains(ta))
	                {
	                    numMatchedUnique++;
	                    (new MarkAssetWorkerThread(this,ta)).start();
	                }
	            }
	            else 
	            {
	                // first look for repeaters in stray list
	                numStrayReads += tagCount;
	                // For an unknown tag, the reads are counted first, and an ID already in
	                // straysHash just adds to its entry.
	                ta = (TaggedAsset)straysHash.get(epcCompact);
	                if (ta != null)
	                {
	                    ta.addReadCounts(tagCount);
	                }
	                else
	                {
	                    // For a new unknown ID, the entry goes into straysHash at once, so a
	                    // repeat in the same message finds it, while adding it to the list is
	                    // queued through AddStrayWorkerThread.
	                    numStrayUnique++;
		                ta = new TaggedAsset(epc,null,"?"); 
		                ta.setReadCount(tagCount);
	
		                straysHash.put(epcCompact,ta);
		                (new AddStrayWorkerThread(this,ta)).start();
	                }
	            }         
	        }
	
	        // update numbers
	        updateStatistics();
        }
	    else
	    {
	        // Error messages without a reason are dropped without output.
	        if (message.getReason() != null)
	            System.err.println("Error message? "+((Message)message).getReason());
	    }
    }        
    
    /**
     * Carries one asset and the window to TagSurveyWindowMarkAssetRunnable, which is given this
     * thread and can read these package-visible fields; run only posts that runnable to the AWT
     * event queue and returns.
     */
    public static class MarkAssetWorkerThread extends Thread
    {
    	final TaggedAsset asset;
    	final TagSurveyWindow window;
    	
        public MarkAssetWorkerThread(TagSurveyWindow window,TaggedAsset assetToMark)
        {
            this.window = window;
            this.asset = assetToMark;
        }
        
        public void run()
        {
            EventQueue.invokeLater(new TagSurveyWindowMarkAssetRunnable(this));
        }
    }

    /**
     * Carries one new unknown-tag entry and the window to TagSurveyWindowAddStrayRunnable, which
     * is given this thread; run only posts that runnable to the AWT event queue.
     */
    public static class AddStrayWorkerThread extends Thread
    {
    	final TaggedAsset asset;
    	final TagSurveyWindow window;
    	
        public AddStrayWorkerThread(TagSurveyWindow window,TaggedAsset strayToAdd)
        {
        	this.window = window;
            this.asset = strayToAdd;
        }
        
        public void run()
        {
            EventQueue.invokeLater(new TagSurveyWindowAddStrayRunnable(this));
        }
    }

    /**
     * Copies the four counters and the current sizes of the three list models into their labels.
     */
    final void updateStatistics()
    {
        matchedUniqueLbl.setText(""+ numMatchedUnique);
        strayUniqueLbl.setText(""+ numStrayUnique);
        matchedReadsLbl.setText(""+ numMatchedReads);
        strayReadsLbl.setText(""+ numStrayReads);

        numAssetsLabel.setText(""+ assetsListModel.getSize());
        numInvLabel.setText(""+ invListModel.getSize());        
        numStrayLabel.setText(""+ strayListModel.getSize());   
    }
    
    /**
     * Renderer for an individual asset
     */
    public static class AssetLabel extends JLabel 
    {
        private ImageIcon assetImage;
        
        private TaggedAsset taggedAsset;
        private FontMetrics fontMetrics;
        private int marginX;
        private int marginY;
        private int iconW;
        private int iconH;
        final TagSurveyWindow window;
        
        /**
         * Builds a two-line HTML label: an icon chosen by the image path marker, the ID (cut with
         * an ellipsis when wider than the space left), and a gray name line for named assets.
         */
        public AssetLabel(TagSurveyWindow window,TaggedAsset taggedAsset)
        {
        	this.window  = window;
            // Sets 5-pixel margins and a 32 by 32 icon, which fix the label's maximum height at 32
            // + 2*5 = 42 pixels.
            marginX = 5;
            marginY = 5;
            iconW   = 32;
            iconH   = 32;
        
            this.taggedAsset = taggedAsset;
            
            setBorder(BorderFactory.createEmptyBorder(marginY,marginX,marginY,marginX));
            setForeground(Color.green);
            setBackground(Color.black);
           	// Image path markers: "?" is an unknown tag (blank icon, gray text), "-" an entry from
           	// a tag file (blank icon), any other path is loaded as an image, and null gets a blank
           	// icon.
           	if (taggedAsset.getImagePath() != null)
           	{
	           	if (taggedAsset.getImagePath().equals("?"))
            	{
	           		setIcon(window.blankIcon);
	           		setForeground(Color.GRAY);
            	}
           		else
           		{
                    if (taggedAsset.getImagePath().equals("-"))
                    {
                        setIcon(window.blankIcon);
                    }
                    else
                    {
		           		try
		           		{
		                    BufferedImage img = null; 
		                    // The image is scaled to 32 by 32; any failure in loading or scaling
		                    // shows the option-pane question icon instead.
		                    BufferedImage origImg = Utilities.loadImage(taggedAsset.getImagePath());
		                    img = Utilities.resizeImage(origImg,iconW,iconH,1);
	                        setIcon(new ImageIcon(img));
                        }
                        catch (Exception e)
                        {
                            // can't get the image
                        	setIcon(window.questionIcon);
                        }
                    }
           		}
           	}
           	else
           	{
           		// With no image path, the blank zero-size icon is used and the gap grows by the
           		// 32-pixel icon width, so the text starts where it would after a real icon.
           		setIcon(window.blankIcon);
           		setIconTextGap(getIconTextGap() + iconW);
           	}
            // Font metrics come from the label's current font and are used to measure the ID.
            fontMetrics = getFontMetrics(getFont());
            
            setMaximumSize(new Dimension(800,iconH+2*marginY));
            
            // HTML-based string
            String epc = taggedAsset.getEPC();
            int maxEPCWidth = window.listWidth - iconW - 2 * marginX - fontMetrics.charWidth('\u2026') - 10 + 9999;

            try
            {
                StringBuffer text = new StringBuffer("<HTML>");                
                // If the ID's full width reaches the limit, characters are summed until their
                // width passes it, and the text is cut before that character; at 7 pixels a
                // character and a limit of 20, the third character makes 21, so two are kept.
                int totalWidth = SwingUtilities.computeStringWidth(fontMetrics,epc);
                
                // if the whole EPC is too wide to display
                // cut it off at the index where it oversteps
                if (totalWidth >= maxEPCWidth)
                {
                    // find the index where we exceed
                    totalWidth = 0;
                    int nChars;
                    
                    for (nChars=0; nChars<epc.length(); nChars++)
                    {
                        totalWidth += fontMetrics.charWidth(epc.charAt(nChars));
                        if (totalWidth > maxEPCWidth)
                            break;
                    }
                    text.append(epc.substring(0,nChars)).append(Messages.getString("ReaderLabel.DotDotDot")); //$NON-NLS-1$
                }
                else
                {
                    text.append(taggedAsset.getEPC());
                }
                
              // Unknown tags and tag-file entries show only the ID line.
              if ((taggedAsset.getImagePath() != null)
                  && 
                  ((taggedAsset.getImagePath().equals("?")) || (taggedAsset.getImagePath().equals("-"))))
              {
                  // unknown tags and plain tag entries get no name line
              }
              else
              {
                // Named assets get a gray second line; a missing name becomes &nbsp; so each such
                // row keeps two lines.
                text.append("<BR><FONT COLOR=\"#999999\">").append(((taggedAsset.getName() != null) ? taggedAsset.getName() : "&nbsp;")).append("</FONT>");
              }
                text.append("</HTML>");
                setText(text.toString());
                setToolTipText(taggedAsset.getEPC());
                // The one-pixel dark-gray bottom line separates rows and replaces the empty margin
                // border set earlier; an exception while building the text leaves the label as far
                // as it got.
                setBorder(BorderFactory.createMatteBorder(0,0,1,0,Color.DARK_GRAY));
            }
            catch (Exception ex)
            {
                // not much we can do if something goes wrong
            }
            
        }
        
    }
    
    /**
     * Icon that draws nothing
     */
    public final class EmptyIcon implements Icon
    {
        private int width;
        private int height;
        
        /**
         * With no arguments the icon is 0 by 0, so a label using it takes no icon space.
         */
        public EmptyIcon()
        {
            this(0,0);
        }
        
        /**
         * Stores a fixed size that Swing reads for layout; paintIcon draws nothing, so only the
         * reserved space shows.
         */
        public EmptyIcon (int width, int height)
        {
            this.width = width;
            this.height = height;
        }
        
        /**
         * return the configured height
         */
        public int getIconHeight()
        {
            return height; 
        }

        /** 
         * return the configured width
         */
        public int getIconWidth()
        {
            return width; 
        }
        
        /**
         * does nothing since there is nothing to draw
         */
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
        }
    }

    /* (non-Javadoc)
     * @see com.pribezo.enterpriseGateway.application.PropertyListener#queueReaderCommand(java.lang.Object)
     */
    public void queueReaderCommand(Object command)
    {
        
    }

    /* (non-Javadoc)
     * @see com.pribezo.enterpriseGateway.application.PropertyListener#resume()
     */
    public void resume()
    {
    	// no action introduced here
        
    }

    /* (non-Javadoc)
     * @see com.pribezo.enterpriseGateway.application.PropertyListener#pause()
     */
    public void pause()
    {
    	// no action introduced here
        
    }
    
}
