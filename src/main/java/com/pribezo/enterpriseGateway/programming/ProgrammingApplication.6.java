package com.pribezo.enterpriseGateway.programming;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.swing.Utilities;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.ApplicationManager;
import com.pribezo.enterpriseGateway.application.ApplicationPanel;
import com.pribezo.enterpriseGateway.application.ParamField;
import com.pribezo.enterpriseGateway.application.PropertyListener;
import com.pribezo.enterpriseGateway.application.PropertyPanel;
import com.pribezo.enterpriseGateway.application.ReaderManager;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;
import com.pribezo.enterpriseRFID.reader.AlienReaderCommandErrorException;
import com.pribezo.enterpriseRFID.reader.AlienReaderException;
import com.pribezo.enterpriseRFID.tags.Tag;
import com.pribezo.enterpriseRFID.util.Converters;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ProgrammingApplication 
  extends ApplicationPanel 
  implements ActionListener,PropertyListener, MouseListener
{
  // this class's property panel
  PropertyPanel propertyPanel;

  // this class's GUI elements

  // main panel
  private JTabbedPane mainPanel;


  private JComponent singleTagPanel;
  private JComponent multiTagPanel;
  private JComponent omniDemoPanel;
  private JComponent opsDemoPanel;

  private List queuedCommands = Collections.synchronizedList(new ArrayList());

  // Gen 2 acquire access password
  private ParamField g2AcqAccessPwd;

  // tag grid controls
  private JButton clearTagGridButton;
  private JButton sortTagGridButton;

  // tag grid data programming controls
  private JComboBox progDataUnitCombobox;
  private JComboBox progBlockSizeCombobox;
  private JLabel progBlockSizeLabel;

  private JButton programEPCButton;
  private JTextArea programEPCField;
  private JButton programUserButton;
  private JTextArea programUserField;
  private JButton programAccessButton;
  private JTextArea programAccessField;
  private JButton programKillButton;
  private JTextArea programKillField;

  private JButton killButton;
  private JButton lockButton;

  // Alien image programming and its memory maps
  private JButton programImageButton;
  private JComboBox alienImageMapComboBox;
  private ComboBoxModel OLD_MAPS = new DefaultComboBoxModel(
    new String[] {"EPC96", "EPC128", "EPC96USER64"});
  private ComboBoxModel NEW_H2_MAPS = new DefaultComboBoxModel(
    new String[] {"Higgs2_96", "Higgs2_128", "Higgs2_96U64"});

  // tag grid
  private JTextArea tagEPCLabel;
  private JLabel totalTagsLabel;
  private JList tagGridList;
  private DefaultListModel tagGridModel;

  // omni write demo controls
  private JButton omniWordButton;
  private JButton omniBlockButton;
  private JButton omniBlastButton;
  private JTextArea omniTaglistTextArea;
  private JButton omniTaglistButton;
  private JCheckBox omniDemoCheckbox;
  // Gen 2 ops table
  private TagOpsTagTable opsTagTable;
  private JButton opsButton;
  
  // what thread-initiated action to work on
  private int action;

  public static final Font epcMono40Font = new Font(GatewayUtils.monosp, Font.BOLD, 28);
  public static final Font epcMono48Font = new Font(GatewayUtils.monosp, Font.BOLD, 24);

  private static String NO_PASSWORD_TEXT = ".... ....";
  private static String NO_UTID_DATA_TEXT = ".... .... .... ....";

  private AlienClass1Reader reader;
  private String readerType;
  private boolean readerSupportsAdvancedG2Programming;
  private boolean readerSupportsProgramAlienImage;
  private boolean readerSupportsUserBlockLocks;
  private boolean readerSupportsG2Ops;
  private boolean readerSupportsTagData;

  // what level are the displayed Password, EPC, and UTID data in
  // 0 - hex; 1 - schemed; 2 - raw
  private int epcDisplayMode;

  private KeyListener hexKeyListener;

  // are we processing or paused?
  private boolean isPaused;

  private boolean isDebugActions = false;

  private boolean appIsBusyWorking = false;

  // whether to keep the connection alive
  private boolean isKeepAlive = true;
  private long lastKeepAliveTime;

  // reader function in use before this application started
  private String previousReaderFunction = GatewayUtils.mt;

  private int clickedUserBlock = -1;
  private int permalocks = -1;
  private int readlocks = -1;

  private ApplicationPanel thisPanel;
  
  private ArrayList originalReaderSettings = new ArrayList();


  /**
  Open the reader, save its settings if requested, detect its capabilities,
  configure the panels for it, and start running.
  */
  public void startApplication()
  {
    isPaused = false;

    // no pending action
    action = 0;

    propertyPanel.selectStartStopButton(true);

    // open the selected reader
    try
    {
      reader = ReaderManager.getOpenReader();
      
      // read and hold any settings we'll be changing
      if (Preferences.get("RestoreReaderSettings", false))
      {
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

      readerType = reader.getReaderType();

      // turn off notification and tag persistence, and use Inventory acquire mode
      try
      {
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
        String dataUnit = reader.getProgDataUnit();
        progDataUnitCombobox.setSelectedItem(dataUnit);
        progDataUnitCombobox.setEnabled(true);
        boolean dataUnitIsBlock =
          progDataUnitCombobox.getSelectedItem().equals("Block");
        progBlockSizeCombobox.setEnabled(dataUnitIsBlock);
        progBlockSizeLabel.setEnabled(dataUnitIsBlock);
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

      previousReaderFunction = reader.getReaderFunction();
      reader.setReaderFunction("Programmer"); //$NON-NLS-1$
      propertyPanel.configurePanelForReader(reader);

  	  try
  	  {
        g2AcqAccessPwd.setText(reader.getAcqG2AccessPwd());
  	  }
  	  catch (AlienReaderCommandErrorException arcee)
  	  {
  		  // fall back to an all-zero password
  		  g2AcqAccessPwd.setText("00 00 00 00");
  	  }

      try
      {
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
      GUIAlertBox.displayError(this,
        Messages.getString("ProgrammingApplication.Alert.OpenReader"), e);
      this.stopApplication();
      return;
    }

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
    omniTaglistTextArea.setText(GatewayUtils.mt);

    // read the EPC display mode preference
    epcDisplayMode = Preferences.get("EPC_DisplayMode", 1);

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
    setRunning(false);

    // reset this
    omniDemoCheckbox.setSelected(false);

    super.stopApplication();
    
    // wait up to 5 seconds for any work in progress to finish
    long startTime = System.currentTimeMillis();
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
        String cmd = "set AcqG2Mask = " + (bitPtr + 32) + ", " + bitLen +
          ", " + Converters.reformatTagID(tagID);
        queueReaderCommand(cmd);
        queueReaderCommand("set AcqG2MaskAction = Include");
      }
    }
  }

  public void actionPerformed(ActionEvent event)
  {
    Object eventSource = event.getSource();

    try
    {
      //-----------------------------------------------------------------------
      // Do Omni-Write demo stuff
      if (eventSource == omniWordButton)
      {
        action = 8;
        return;
      }

      if (eventSource == omniBlockButton)
      {
        action = 9;
        return;
      }

      if (eventSource == omniBlastButton)
      {
        action = 10;
        return;
      }

      if (eventSource == omniTaglistButton)
      {
        action = 13;
        return;
      }

      //-------------------------------------------------------------------------
      // Do tag ops stuff
      if (eventSource == opsButton)
      {
        action = 14;
        return;
      }

      // mask actions
      if ("Clear Mask".equals(event.getActionCommand()))
      {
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
        reformatField(programEPCField);
        action = 1;
        return;
      }

      if (eventSource == programUserButton)
      {
        reformatField(programUserField);
        action = 2;
        return;
      }

      if (eventSource == programAccessButton)
      {
        reformatField(programAccessField);
        action = 3;
        return;
      }

      if (eventSource == programKillButton)
      {
        reformatField(programKillField);
        action = 4;
        return;
      }

      if (eventSource == programImageButton)
      {
        reformatField(programEPCField);
        reformatField(programUserField);
        reformatField(programAccessField);
        reformatField(programKillField);
        action = 5;
        return;
      }

      if (eventSource == lockButton)
      {
        action = 6;
        return;
      }

      if (eventSource == killButton)
      {
        action = 7;
        return;
      }

      //-----------------------------------------------------------------------
      // Do universal programmer tab
      if (eventSource == progDataUnitCombobox)
      {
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
    if (isPaused)
    {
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
              commandTextField.setText(reader.getReaderReply());
              commandTextField.selectAll();
            }
            // remove it from the list
            iter.remove();
          }
        }
      }

      appIsBusyWorking = true;
      try
      {
        // if an action to do, then do it
        if (action != 0)
        {
          Utilities.setMouseBusy(this);
          if (isDebugActions)
          {
            reader.setDebugLevel(1);
          }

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
          action = 0;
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
}
