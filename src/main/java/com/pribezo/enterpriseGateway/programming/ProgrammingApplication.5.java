package com.pribezo.enterpriseGateway.programming;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.ApplicationPanel;
import com.pribezo.enterpriseGateway.application.ParamField;
import com.pribezo.enterpriseGateway.application.PropertyListener;
import com.pribezo.enterpriseGateway.application.PropertyPanel;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseGateway.common.SubmitKeyAdapter;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

public class ProgrammingApplication extends ApplicationPanel implements ActionListener, PropertyListener, MouseListener {

	/* --- Variables --- */
	private JButton programEPCButton;
	private JTextArea programEPCField;
	private JComboBox programEPCDataIncComboBox;

	private JButton programUserButton;
	private JTextArea programUserField;
	private JComboBox programUserDataIncComboBox;

	private JButton programAccessButton;
	private JTextArea programAccessField;

	private JButton programKillButton;
	private JTextArea programKillField;

	private JButton killButton;

	private JButton lockButton;
	private JComboBox lockBankComboBox;
	private JComboBox lockTypeComboBox;

	private JButton programImageButton;

    private JLabel alienImageMapWarningLabel;
	private JComboBox alienImageMapComboBox;
	private ComboBoxModel OLD_MAPS = new DefaultComboBoxModel(new String[] {"EPC96","EPC128","EPC96USER64"});
    
    private ParamField programRepsField;
    
    private JLabel successRateLabel;
    private JLabel elapsedTimeLabel;
    private JLabel timePerOperationLabel;
    private JLabel operationsPerSecLabel;

    // some fonts
	public final static Font teenyFont = new Font(GatewayUtils.sserif, Font.BOLD, 10);
	public final static Font tinyFont = new Font(GatewayUtils.sserif, Font.BOLD, 12);
	public final static Font medMonoFont = new Font(GatewayUtils.monosp, Font.BOLD, 17);
	public final static Font smallMonoFont = new Font(GatewayUtils.monosp, Font.BOLD, 12);

    
    // some listeners
    private KeyListener hexKeyListener;
    private FocusListener fieldFormatterFocusListener;
    
	/* --- Code --- */
	public JPanel createButtonPanel() {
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
	
}
