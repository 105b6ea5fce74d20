package com.pribezo.enterpriseGateway.programming;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.ApplicationPanel;
import com.pribezo.enterpriseGateway.application.ParamField;
import com.pribezo.enterpriseGateway.application.ParamPanel;
import com.pribezo.enterpriseGateway.application.PropertyListener;
import com.pribezo.enterpriseGateway.application.PropertyPanel;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseGateway.common.HexKeyAdapter;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ProgrammingApplication extends ApplicationPanel implements
    ActionListener, PropertyListener, MouseListener

  {
  PropertyPanel propertyPanel;

//Access password controls
  private ParamPanel g2AcqAccessPwdPanel;
  private ParamField g2AcqAccessPwd;

//Tag Grid Table Controls
  private JPanel tagGridButtonPanel;
  private JButton clearTagGridButton;
  private JButton sortTagGridButton;

  private JCheckBox getAdditionalTagDataCheckBox;

  //Program data unit: word or block, and block size
  private JComboBox progDataUnitCombobox;
  private JComboBox progBlockSizeCombobox;
  private JLabel progBlockSizeLabel;
  private JPanel progDataUnitPanel;
  private JCheckBox incEachByteCheckBox;
  private JCheckBox incSkipLettersCheckBox;
  
  //Omni direction demo options
  private ParamPanel omniEPCDataPanel;
  private ParamPanel omniEPCWordOffsetPanel;
  private JTextField omniEPCDataField;
  private ParamField omniEPCWordOffsetField;
  
  private JCheckBox omniDemoCheckbox;
  private long omniDemoNextActionTime = 0;
  private ParamPanel omniDemoDelayOnePanel, omniDemoDelayTwoPanel;
  private ParamField omniDemoDelayOneField, omniDemoDelayTwoField;

  public static final Font tinyFont = new Font(GatewayUtils.sserif, Font.BOLD, 12);
  public static final Font smallFont = new Font(GatewayUtils.sserif, Font.BOLD, 15);

  /**
   * Create the panels and components used within.
   */
  private void createPropertyPanel()
    {
    propertyPanel = new PropertyPanel(this);
    propertyPanel.add(1);
    propertyPanel.setAppTitle(Messages.getString("ProgrammingApplication.PageTitle"));
    propertyPanel.isProgrammer = true;
    propertyPanel.add(4);
    propertyPanel.add(16);
    propertyPanel.add(64);
    propertyPanel.add(8192);
    propertyPanel.add(2048);

	  JPanel programmerControlsPanel = new JPanel();
	  programmerControlsPanel.setLayout(new BoxLayout(programmerControlsPanel,
	      BoxLayout.PAGE_AXIS));
	  programmerControlsPanel.setBorder(PropertyPanel
	      .createTitledBorder(Messages.getString("ProgrammingApplication.ProgrammingControls")));
	  propertyPanel.add(programmerControlsPanel);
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
	  
	  progDataUnitCombobox = 
        new JComboBox(new String[]{"Word","Block"});
    progDataUnitCombobox.addActionListener(this);
    progDataUnitCombobox.setFont(PropertyPanel.tinyFont);
    progDataUnitCombobox.setToolTipText(Messages.getString("ProgrammingApplication.ProgramDataUnit.ToolTip"));
    progDataUnitPanel.add(progDataUnitCombobox);
	  progDataUnitPanel.add(Box.createHorizontalStrut(10));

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
     omniDemoDelayTwoField.setVisible(false);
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
	   
	   propertyPanel.add(512);
	   propertyPanel.add(32);
 	  }//createPropertyPanel()
  }
