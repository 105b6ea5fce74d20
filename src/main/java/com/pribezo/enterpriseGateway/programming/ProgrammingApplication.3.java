package com.pribezo.enterpriseGateway.programming;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.ApplicationManager;
import com.pribezo.enterpriseGateway.application.ApplicationPanel;
import com.pribezo.enterpriseGateway.application.PropertyListener;
import com.pribezo.enterpriseGateway.application.PropertyPanel;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;
import com.pribezo.enterpriseRFID.reader.AlienReaderException;
import com.pribezo.enterpriseRFID.util.Converters;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ProgrammingApplication extends ApplicationPanel implements ActionListener, PropertyListener, MouseListener
{
    //	UI variables
	PropertyPanel  propertyPanel;
	
    private JTextArea programEPCField;
    private JTextArea programUserField;
    private JTextArea programAccessField;
    private JTextArea programKillField;

    //  mask popup menu
    private JPopupMenu maskPopupMenu;
    private JMenuItem maskMenuItem;
	private JMenuItem useThisDataMenuItem;
	private JMenuItem hideBlockMenuItem;
	private JMenuItem permalockBlockMenuItem;

	//	for single tag view
	private JTextArea tagEPCLabel;
	private JLabel accessPwdLabel;
	private JLabel killPwdLabel;
	private JLabel higgsUTIDLabel;
	private JLabel userDataLabel;
	private JPanel lockStatePanel;
	private JLabel manufacturerLabel;
	private JLabel tagModelLabel;
	private JLabel lockAccessLabel;
	private JLabel lockKillLabel;
	private JLabel lockEPCLabel;
	private JLabel lockUserLabel;
	private JLabel totalTagsLabel;
	private JLabel selectedTagsLabel;
    private JList tagGridList;
    private DefaultListModel tagGridModel;

    //	fonts
    public static final Font tinyFont = new Font(GatewayUtils.sserif, Font.BOLD, 12);
    public static final Font smallFont = new Font(GatewayUtils.sserif, Font.BOLD, 15);
    public static final Font medFont = new Font(GatewayUtils.sserif, Font.BOLD, 18);
    public static final Font epcMono40Font = new Font(GatewayUtils.monosp, Font.BOLD, 28);
    public static final Font medMonoFont = new Font(GatewayUtils.monosp, Font.BOLD, 17);
    
    //	Lock status feedback strings
    private static String NO_LOCK_DATA_TEXT = "..";
    private static String NO_PASSWORD_TEXT = ".... ....";
    private static String NO_UTID_DATA_TEXT = ".... .... .... ....";

    //	used to send commands to the reader via this application
	private AlienClass1Reader reader;
    private int epcDisplayMode;

	private ApplicationPanel thisPanel;



    class MyListSelectionHandler implements ListSelectionListener
    {
        public void valueChanged(ListSelectionEvent e)
        {
            if (e.getValueIsAdjusting())
                return;
            int[] selectedIndices = tagGridList.getSelectedIndices();
            if (selectedIndices == null)
                selectedTagsLabel.setText("0");
            else
                selectedTagsLabel.setText(GatewayUtils.mt + selectedIndices.length);
        }
    }


	//	single-tag view
    public JComponent createSingleTagPanel()
	{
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
		tagEPCLabel.addMouseListener(this);
		singleTagPanel.add(tagEPCLabel, gbc);
		
		//	section 2 - tag lock state
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 2;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.VERTICAL;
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
	    setUserLabelData(GatewayUtils.mt);
	    singleTagPanel.add(userDataLabel, gbc);

    	//	mask popup menu
        maskPopupMenu = new JPopupMenu(Messages.getString("ProgrammingApplication.Popup.Mask")); //$NON-NLS-1$
        maskMenuItem = new JMenuItem(Messages.getString("ProgrammingApplication.PopupItem.MaskOnSelection")); //$NON-NLS-1$
        maskMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String selection = tagEPCLabel.getSelectedText();
                if (selection == null)
                    selection = GatewayUtils.mt;
                if (epcDisplayMode != 2)
                    selection = selection.replaceAll(GatewayUtils.spc, GatewayUtils.mt).replaceAll(GatewayUtils.nl, GatewayUtils.mt);
                if (selection.equals(GatewayUtils.mt))
                {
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
                    int startChar = tagEPCLabel.getSelectionStart();
                    startChar = startChar - (startChar / ignoreEveryNthChar);
                    int bitLen = selection.length() * bitsPerChar;
                    int bitPtr = startChar * bitsPerChar;
                    if (epcDisplayMode == 2)
                        selection = Converters.toHexString(selection.getBytes(), GatewayUtils.mt);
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
                    tagEPCLabel.select(0, 0);
                }
            }
        });
        useThisDataMenuItem = new JMenuItem(Messages.getString("ProgrammingApplication.PopupItem.CopyThisEPC")); //$NON-NLS-1$
        useThisDataMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String cmd = e.getActionCommand();
                String data = null;
                if (cmd.equals("EPC")) {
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
        hideBlockMenuItem = new JMenuItem(Messages.getString("ProgrammingApplication.PopupItem.HideThisBlock")); //$NON-NLS-1$
        hideBlockMenuItem.addActionListener(this);
        permalockBlockMenuItem = new JMenuItem(Messages.getString("ProgrammingApplication.PopupItem.PermalockThisBlock")); //$NON-NLS-1$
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
    	JPanel multiPanel = new JPanel(new BorderLayout(0, 0));

        //create a tag grid list with a vertical wrap orientation
        tagGridModel = new DefaultListModel<>();
        tagGridList = new JList<>(tagGridModel);
        tagGridList.setLayoutOrientation(JList.VERTICAL_WRAP);
        tagGridList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        tagGridList.setVisibleRowCount(-1);
        
        // set renderer and background color
        tagGridList.setBackground(Color.black);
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

}
