package com.pribezo.enterpriseGateway.cli;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.swing.GUITextArea;
import com.pribezo.core.swing.Utilities;
import com.pribezo.core.swing_ext.GUIApplicationWindow;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.common.AbstractWizardLayer;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;
import com.pribezo.enterpriseRFID.reader.AlienClassOEMReader;
import com.pribezo.enterpriseRFID.reader.AlienDLEObject;
import com.pribezo.enterpriseRFID.reader.AlienReaderException;
import com.pribezo.enterpriseRFID.reader.AlienReaderTimeoutException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;

public class StartUpgradeLayer extends AbstractWizardLayer implements ActionListener
{
  private JLabel progressLabel;
  private JProgressBar progressBar;
  private JButton detailsButton;
  private GUITextArea detailsTextArea;
  private JScrollPane detailsScrollPane;
  private JButton appCancelButton;

  private Vector labelVector;

  private Color labelColorNormal = GUIApplicationWindow.DEFAULT_FOREGROUND_COLOR;
  private Color labelColorComplete = Color.gray;
  private Color labelColorActive = Color.green;


  private int stepNumber;

  private AlienClass1Reader reader;
  private String originalReaderName = GatewayUtils.mt;

  private StringBuffer errorMessage;

  private File upgradeLogFile;
  private FileWriter upgradeLogWriter;

  private boolean isBootloader = false;


  public StartUpgradeLayer()
  {
    // init this object
    setTitle(Messages.getString("StartUpgradeLayer.Title.SerialFirmwareUpgrade"));
    setLayout(new BorderLayout());
    setBorder(BorderFactory.createEmptyBorder(10,50,10,50));

    // add the component to this object
    add(createProgressPanel(),BorderLayout.NORTH);

    JPanel temp = new JPanel();
    temp.setLayout(new BorderLayout());
    temp.add(createOptions(),BorderLayout.NORTH);
    temp.add(createDetails(),BorderLayout.CENTER);
    add(temp,BorderLayout.CENTER);
    add(createButtonPanel(),BorderLayout.SOUTH);

    // setup other stuff
    setPreviousLayerClassName("com.pribezo.enterpriseGateway.cli.UpgradeIntroLayer");
    setNextButtonText(Messages.getString("StartUpgradeLayer.NextButton.Finish"));
    setNextLayerClassName(null);

    errorMessage = new StringBuffer(GatewayUtils.nl).append(Messages.getString("StartUpgradeLayer.Error.PleaseTryAgain1")).append(GatewayUtils.nl);
    errorMessage.append(GatewayUtils.nl).append(Messages.getString("StartUpgradeLayer.Error.PleaseTryAgain2")).append(GatewayUtils.nl);

    upgradeLogFile = new File(Preferences.getApplicationDirectory(),"upgradeLog.txt");
  }

  private Component createProgressPanel()
  {
    JPanel temp = new JPanel();
    temp.setLayout(new BorderLayout(10,10));
    temp.setPreferredSize(new Dimension(10,60));

    progressLabel = new JLabel(Messages.getString("StartUpgradeLayer.PleaseWaitDuringUpgrade"),JLabel.CENTER);
    temp.add(progressLabel,BorderLayout.NORTH);

    JPanel temp2 = new JPanel();
    temp2.setLayout(new BorderLayout());
    temp2.setPreferredSize(new Dimension(10,25));
    temp.add(temp2,BorderLayout.SOUTH);

    progressBar = new JProgressBar();
    progressBar.setVisible(false);
    temp2.add(progressBar,BorderLayout.CENTER);

    return temp;
  }

  private Component createOptions()
  {
    JPanel temp = new JPanel();
    temp.setLayout(new GridLayout(0,1));
    temp.setBorder(BorderFactory.createEmptyBorder(10,50,10,50));

    labelVector = new Vector();

    temp.add(new JLabel(""));
    temp.add(createStep(Messages.getString("StartUpgradeLayer.Step.OpeningCommunication")));
    temp.add(createStep(Messages.getString("StartUpgradeLayer.Step.RebootingReader")));
    temp.add(createStep(Messages.getString("StartUpgradeLayer.Step.SendingFirmware1")));
    temp.add(createStep(Messages.getString("StartUpgradeLayer.Step.SendingFirmware2")));
    temp.add(createStep(Messages.getString("StartUpgradeLayer.Step.SendingFirmware3")));
    temp.add(createStep(Messages.getString("StartUpgradeLayer.RebootingReader")));
    temp.add(createStep(Messages.getString("StartUpgradeLayer.CleanUp")));
    temp.add(new JLabel(""));

    return temp;
  }

  private JComponent createStep(String labelText)
  {
    int index = labelVector.size()+1;
    JLabel temp = new JLabel(new StringBuffer(GatewayUtils.mt).append(index).append(".  ").append(labelText).toString());
    temp.setForeground(labelColorComplete);
    labelVector.addElement(temp);
    return temp;
  }

  private Component createDetails()
  {
    // init objects
    detailsTextArea = new GUITextArea();
    detailsTextArea.setEditable(false);
    detailsTextArea.setBackground(Color.black);
    detailsTextArea.setForeground(labelColorNormal);
    detailsTextArea.setFont(new Font(GatewayUtils.sserif,Font.BOLD,12));

    detailsScrollPane = new JScrollPane(detailsTextArea);
    detailsScrollPane.setVisible(false);

    return detailsScrollPane;
  }

  private Component createButtonPanel()
  {
    // init the button panel
    JPanel temp = new JPanel();
    temp.setLayout(new BorderLayout());
    temp.add(new JLabel(GatewayUtils.spc),BorderLayout.NORTH);

    // add the button items
    JPanel mainBPanel = new JPanel();
    mainBPanel.setLayout(new FlowLayout(FlowLayout.RIGHT,5,0));
    temp.add(mainBPanel,BorderLayout.EAST);

    detailsButton = new JButton(Messages.getString("StartUpgradeLayer.Button.ShowDetails"));
    detailsButton.addActionListener(this);
    temp.add(detailsButton,BorderLayout.WEST);

    // return the component
    return temp;
  }

  public void displayLayer()
  {
    setNextButtonText(Messages.getString("StartUpgradeLayer.NextButton.Finish"));
    clearDetails();

    // get the applications original cancel button
    UpgradeWizardApplication wizardApp = (UpgradeWizardApplication)getActionListener();
    appCancelButton = wizardApp.getCancelButton();

    startUpgrade();
  }

  public boolean exitButtonPressed(JButton aButton)
  {
    stopUpgrade();
    return true;
  }

  public void actionPerformed(ActionEvent ae)
  {
    Utilities.setMouseBusy(this);

    if (ae.getSource() == detailsButton)
    {
      if (detailsScrollPane.isVisible())
      {
        detailsScrollPane.setVisible(false);
        detailsButton.setText(Messages.getString("StartUpgradeLayer.Button.ShowDetails"));
      }
      else
      {
        detailsScrollPane.setVisible(true);
        detailsButton.setText(Messages.getString("StartUpgradeLayer.Button.HideDetails"));
      }
      Utilities.layoutTree(detailsScrollPane);
    }

    Utilities.setMouseNormal(this);
  }

  private void startUpgrade()
  {
    // set up the gui
    appCancelButton.setEnabled(false);
    setPreviousLayerClassName(null);
    setNextButtonText(Messages.getString("StartUpgradeLayer.NextButton.Finish"));

    stepNumber = 1;
    fireActionEvent();

    // open/create the log file
    upgradeLogWriter = null;
    try
    {
      upgradeLogWriter = new FileWriter(upgradeLogFile, true);
    }
    catch (IOException ee)
    {
      GUIAlertBox.displayError(this,Messages.getString("StartUpgradeLayer.Error.NoUpgradeLog"),ee);
    }
  }

  private void stopUpgrade()
  {
    stepNumber = -1;
    try
    {
      reader.close();
    }
    catch (Exception ee)
    {
    }

    appCancelButton.setEnabled(true);
    setPreviousLayerClassName("com.pribezo.enterpriseGateway.cli.UpgradeIntroLayer");
    setNextButtonText(Messages.getString("StartUpgradeLayer.NextButton.Finish"));
    progressLabel.setText(GatewayUtils.mt);
    progressBar.setVisible(false);

    for (int i=0; i<labelVector.size(); i++)
    {
      JComponent temp = (JComponent)labelVector.elementAt(i);
      temp.setForeground(labelColorComplete);
    }
    
    fireActionEvent();

    if (upgradeLogWriter != null)
    {
      try
      {
        appendDetails("--------------------------------------------------------------------------------\n");
        upgradeLogWriter.write(GatewayUtils.nlnl);
        upgradeLogWriter.close();
      }
      catch (IOException ee)
      {
      }
    }
  }

  public void runLayer()
  {
    if (stepNumber == 0)
    {
      stepNumber = -1;
    }

    if (stepNumber < 0)
    {
      progressLabel.setText(GatewayUtils.mt);
      if (progressBar.isVisible())
      {
        progressBar.setVisible(false);
      }
      return;
    }

    for (int i=0; i<labelVector.size(); i++)
    {
      JComponent temp = (JComponent)labelVector.elementAt(i);
      if ((i+1) == stepNumber)
      {
        temp.setForeground(labelColorActive);
      }
      else if ((i+1) < stepNumber)
      {
        temp.setForeground(labelColorComplete);
      }
      else
      {
        temp.setForeground(labelColorNormal);
      }
    }

    if (stepNumber > 0 && stepNumber < 99)
    {
      Utilities.setMouseBusy(this);
    }

    switch (stepNumber)
    {
    case 1:
      clearDetails();
      openReaderCommunication();
      break;

    case 2:
      rebootToBootloader();
      break;
      
    case 3:
      sendFirmwareFile(0);
      break;
      
    case 4:
      sendFirmwareFile(1);
      break;
      
    case 5:
      sendFirmwareFile(2);
      break;
      
    case 6:
      rebootToMain();
      break;
      
    case 7:
      finish();
      break;
    }

    Utilities.setMouseNormal(this);
  }

  private void openReaderCommunication()
  {
    // find the com port
    String address = Preferences.get("UpgradeAddress",GatewayUtils.mt);
    isBootloader = false;
    
    appendDetails("--------------------------------------------------------------------------------\n");
    appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.BeginSerialUpgrade")).append(address).append(GatewayUtils.nl).toString());
    appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.Date")).append(Messages.getString("StartUpgradeLayer.Status.Equals")).append(new Date().toString()).append(GatewayUtils.nl).toString());
    appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.GatewayVersion")).append(Messages.getString("StartUpgradeLayer.Status.Equals")).append("v2.26.05").append(GatewayUtils.nl).toString());

    progressLabel.setText(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.OpeningCommunicationAt")).append(address).toString());
    appendDetails(new StringBuffer().append(GatewayUtils.nl).append(Messages.getString("StartUpgradeLayer.Status.OpeningCommunicationWithReader")).toString());
    reader = new AlienClass1Reader(address);
    try
    {
      reader.setTimeOutMilliseconds(1000);
      reader.setValidateOpen(false);
      reader.open();
      reader.sendString(GatewayUtils.crnl);
      Thread.sleep(10);
      reader.sendString(GatewayUtils.crnl);
      String data = reader.receiveString(true);
      data = reader.receiveString(true).trim();

      if (data.startsWith("Alien"))
      {
        try
        {
          // get the reader name
          reader.close();
          reader.open();
          originalReaderName = reader.getReaderName();
          appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.Success")).append(GatewayUtils.nl).toString());
        }
        catch (Exception ee)
        {
        }
      }
      else if (data.startsWith("Bootloader"))
      {
        reader.close();
        reader.open();
        appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.SuccessBootloader")).append(GatewayUtils.nl).toString());
        isBootloader = true;
      }
    }
    catch (AlienReaderTimeoutException toe)
    {
      reader.close();
      try
      {
        // try the OEM reader instead
        reader = new AlienClassOEMReader(address);
        reader.setTimeOutMilliseconds(1000);
        reader.setValidateOpen(false);
        reader.open();

        // check, see if it falls right through this code
        reader.getReaderVersion();
        appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.SuccessOEM")).append(GatewayUtils.nl).toString());
      }
      catch (Exception ee)
      {
        appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.Failed")).append(GatewayUtils.nl).toString());
        appendDetails(new StringBuffer().append(ee).append(GatewayUtils.nl).toString());
        GUIAlertBox.displayError(this,new StringBuffer().append(Messages.getString("StartUpgradeLayer.Error.ConnectToReader")).append(address).toString(),ee);
        reader.setTimeOutMilliseconds(5000);
        stopUpgrade();
        return;
      }
    }
    catch (Exception ee)
    {
      appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.Failed")).append(GatewayUtils.nl).toString());
      appendDetails(new StringBuffer().append(ee).append(GatewayUtils.nl).toString());
      GUIAlertBox.displayError(this,new StringBuffer().append(Messages.getString("StartUpgradeLayer.Error.ConnectToReader")).append(address).toString(),ee);
      reader.setTimeOutMilliseconds(5000);
      stopUpgrade();
      return;
    }

    reader.setTimeOutMilliseconds(5000);

    // log some info
    try
    {
      appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.ReaderType")).append(reader.getReaderType()).append(GatewayUtils.nl).toString());
      appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.InitialReaderVersion")).append(reader.getReaderVersion()).append(GatewayUtils.nl).toString());
    }
    catch (AlienReaderException ee)
    {
    }

    // make the system go to the next layer
    stepNumber++;
  }

  private void rebootToBootloader()
  {
    boolean exit = false;
    
    // if we are already in bootloader mode, skip:
    if (isBootloader) {
      stepNumber++;
      return;
    }

    // say what we are doing
    progressLabel.setText(Messages.getString("StartUpgradeLayer.Status.EnteringBootloader"));
    appendDetails(new StringBuffer().append(GatewayUtils.nl).append(Messages.getString("StartUpgradeLayer.Status.RebootingIntoBootloader")).append(GatewayUtils.nl).toString());

    // don't reboot the OEM system
    if (!(reader instanceof AlienClassOEMReader))
    {
      try
      {
        // send the reboot command, and wait until the bootloader says ready
        sendReader("\u0001reboot\r\n");
        long testStartTime = System.currentTimeMillis();
        String dots = "";
        
        do
        {
          dots += ".";
          if (dots.length() > 5)
          {
            dots = GatewayUtils.mt;
          }
          progressLabel.setText(new StringBuffer().append(dots).append(Messages.getString("StartUpgradeLayer.Progress.EnteringBootloader")).append(dots).toString());

          String data = reader.receiveLine();
          appendDetails(new StringBuffer().append("<<< ").append(data).toString());
  
          if (data.indexOf("CTRL") >= 0)
          {
            sendReader("\u0002\r\n");
          }
  
          if (data.startsWith("Bootloader> Ready"))
          {
            exit = true;
          }
          
          if ((System.currentTimeMillis()-testStartTime) > 15000)
          {
            throw new Exception(Messages.getString("StartUpgradeLayer.Error.TimeoutEnteringBootloader"));
          }
          
          if (stepNumber < 0)
          {
            exit = true;
          }
          
          // sleep a little
          try
          {
            Thread.sleep(100);
          }
          catch (java.lang.InterruptedException eee)
          {
          }
          
        } while (!exit);

        reader.close();
        reader.open();
      }
      catch (Exception ee)
      {
        appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Error.EnteringBootloader")).append(GatewayUtils.nl).append(ee.getMessage()).toString());
        if (stepNumber > 0)
        {
          GUIAlertBox.displayError(this,new StringBuffer().append(Messages.getString("StartUpgradeLayer.Error.EnterBootloader")).append(GatewayUtils.nl).append(errorMessage.toString()).toString(),ee);
        }
        stopUpgrade();
        return;
      }
    }

    // make the system go to the next layer
    stepNumber++;
  }

  private void sendFirmwareFile(int fileType)
  {
    Font orgFont = progressLabel.getFont();
    String[] fileData = (String[])null;

    // if we have the data to send, do so
    try
    {
      if (UpgradeIntroLayer.FILE_TYPES[fileType] == 0)
      {
        // skip this step
        stepNumber++;
        return;
      }

      appendDetails(new StringBuffer().append(GatewayUtils.nl).append(Messages.getString("StartUpgradeLayer.Status.SendingFirmware")).append(GatewayUtils.nl).toString());
      appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.File")).append(UpgradeIntroLayer.FILE_NAMES[fileType]).append("\"").append(GatewayUtils.nl).toString());
      appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.Description")).append(UpgradeIntroLayer.FILE_DESCRIPTIONS[fileType]).append("\"").append(GatewayUtils.nl).toString());

      fileData = (String[])UpgradeIntroLayer.FILE_DATA.elementAt(fileType);
      if (fileData == null)
      {
        appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.FileSkipped.NoData")).append(GatewayUtils.nl).toString());
        stepNumber++;
        return;
      }
      if (fileData.length <= 0)
      {
        appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.FileSkipped.NoData")).append(GatewayUtils.nl).toString());
        stepNumber++;
        return;
      }
    }
    catch (Exception ee)
    {
      appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.FileSkipped")).append(ee.getMessage()).append(GatewayUtils.nl).toString());
      stepNumber++;
      return;
    }


    // send the "prepare for reprogram" command
    String message = Messages.getString("StartUpgradeLayer.Status.PreppingFirmware");
    message += UpgradeIntroLayer.FILE_DESCRIPTIONS[fileType];
    progressLabel.setText(message);
    reader.setTimeOutMilliseconds(60000);
    
    try
    {
      sendUpgradePrepCommand(fileType);
    }
    catch (InterruptedException ee)
    {
      // do nothing!!
    }
    catch (Exception ee)
    {
      if (stepNumber > 0)
      {
        GUIAlertBox.displayError(this,new StringBuffer().append(Messages.getString("StartUpgradeLayer.Error.PreparingReaderForUpgrading")).append(GatewayUtils.nl).toString(),ee);
      }
      appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.ErrorPrepingReader")).append(ee.getMessage()).append(GatewayUtils.nl).toString());
      stopUpgrade();
      return;
    }


    // send the "here comes the file" command
    appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.SendingFirmwareData")).append(GatewayUtils.nl).toString());

    message = new StringBuffer().append(GatewayUtils.nl).append(Messages.getString("StartUpgradeLayer.Status.SendingFirmware")).append(GatewayUtils.nl).toString();
    message += UpgradeIntroLayer.FILE_DESCRIPTIONS[fileType];
    message += " / ";
    message += UpgradeIntroLayer.FILE_SIZES[fileType];
    message += Messages.getString("StartUpgradeLayer.Bytes");
    progressLabel.setText(message);
    progressBar.setMaximum(fileData.length);
    progressBar.setMinimum(0);
    progressBar.setValue(0);
    progressBar.setVisible(true);
    progressLabel.setFont(new Font("Monospaced",Font.BOLD,12));
    reader.setTimeOutMilliseconds(3000);


    // send the data file
    for (int i=0; i<fileData.length; i++)
    {
      progressLabel.setText(new StringBuffer().append(UpgradeIntroLayer.FILE_DESCRIPTIONS[fileType]).append(" - ").append(fileData[i]).toString());
      int repeatCount = 0;
      boolean doneFileUpload = false;

      do
      {
        try
        {
          sendUpgradeFileData(fileType, fileData[i]);
          doneFileUpload = true;
        }
        catch (Exception ee)
        {
          // the reader didn't accept the line, so repeat
          doneFileUpload = false;
          repeatCount++;
          appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.StatusError.FailedSendingLine")).append(repeatCount).append(").\n").toString());
          appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.StatusError.RepeatingSend")).append(GatewayUtils.nl).toString());
          if (repeatCount > 2)
          {
            if (stepNumber > 0)
            {
              GUIAlertBox.displayError(this,new StringBuffer().append(Messages.getString("StartUpgradeLayer.Error.SendFirmwareUpgradeToReader")).append(GatewayUtils.nl).toString(),ee);
            }
            appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.StatusError.FirmwareUpgradeFailed")).append(GatewayUtils.nl).toString());
            stopUpgrade();
            return;
          }
        }
      }
      while (!doneFileUpload);

      progressBar.setValue(i);
    }

    sendUpgradeDoneCommand();

    // say we are done
    progressLabel.setText(GatewayUtils.mt);
    progressLabel.setFont(orgFont);
    progressBar.setVisible(false);

    stepNumber++;
  }

  private void sendUpgradeDoneCommand()
  {
    if (reader instanceof AlienClassOEMReader)
    {
      appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.FileTransferDoneOEM")).append(GatewayUtils.nl).toString());
    }
    else
    {
      try
      {
        appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.FileTransferDone")).append(GatewayUtils.nl).toString());
        doReaderCommand("DONE",true,true);
      }
      catch (Exception ee)
      {
        appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Error.SendingDone")).append(ee.getMessage()).append(GatewayUtils.nl).toString());
      }
    }
  }

  private void rebootToMain()
  {
    boolean exit = false;
    long testStartTime = System.currentTimeMillis();

    // do the OEM reprogramming differently
    progressLabel.setText(Messages.getString("StartUpgradeLayer.Progress.RebootingReader"));

    if (!(reader instanceof AlienClassOEMReader))
    {
      try
      {
        // allow up to 15 seconds per reply while the reader restarts
        reader.setTimeOutMilliseconds(15000);

        // run the main function
        appendDetails(new StringBuffer().append(GatewayUtils.nl).append(Messages.getString("StartUpgradeLayer.Status.RunningMainApplication")).append(GatewayUtils.nl).toString());
        doReaderCommand("RUN",true,true);

        // wait until "Boot> Ready" appears
        String dots = GatewayUtils.mt;
        do
        {
          dots += ".";
          if (dots.length() > 5)
          {
            dots = GatewayUtils.mt;
          }
          progressLabel.setText(new StringBuffer().append(dots).append(Messages.getString("StartUpgradeLayer.Progress.RebootingReader")).append(dots).toString());

          String data = reader.receiveLine();
          appendDetails(new StringBuffer().append("<<< ").append(data).toString());

          if (data.indexOf("Boot> Ready") != -1)
          {
            // send a carriage return to ask if the user wants to automatically boot
            sendReader(GatewayUtils.nl);

            exit = true;
          }

          if ((System.currentTimeMillis()-testStartTime) > 35000)
          {
            throw new Exception("Timeout Trying to Reboot Reader");
          }
          if (stepNumber < 0)
          {
            exit = true;
          }
        } while (!exit);

        // suck up any extra data
        reader.receiveString(false);
      }
      catch (Exception ee)
      {
        if (stepNumber > 0)
        {
          GUIAlertBox.displayError(this,Messages.getString("StartUpgradeLayer.Error.RebootingReader"),ee);
        }
        appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.UnableToReboot")).append(ee.getMessage()).append("\"").append(GatewayUtils.nl).toString());
        stopUpgrade();
        return;
      }
    }

    // make the system go to the next layer
    stepNumber++;
  }

  private void finish()
  {
    progressLabel.setText(Messages.getString("StartUpgradeLayer.Progress.CleaningUp"));

    appendDetails(new StringBuffer().append(GatewayUtils.nl).append(Messages.getString("StartUpgradeLayer.Status.Finishing")).append(GatewayUtils.nl).toString());
    if (reader instanceof AlienClassOEMReader)
    {
      try
      {
        appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.CheckingReaderVersionOEM")).append(GatewayUtils.nl).toString());
        String msg = reader.getReaderVersion();
        appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.ReaderVersionEquals")).append(msg).append(GatewayUtils.nl).toString());
        GUIAlertBox.displayMessage(this,new StringBuffer().append(Messages.getString("StartUpgradeLayer.Alert.ReaderUpgradeComplete")).append("\n  \n").append(msg).toString());

        // restore the OEM reader's baud rate
        resetOEMBaudRate();
        stopUpgrade();
      }
      catch (Exception ee)
      {
        try
        {
          appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.FailedGettingReaderVersion")).append(GatewayUtils.nl).toString());
          AlienClassOEMReader dleReader = (AlienClassOEMReader)reader;
          appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.ResettingBaudRate")).append(GatewayUtils.nl).toString());
          dleReader.resetBaudRate();
          appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.CheckingNewReaderVersionOEM")).append(GatewayUtils.nl).toString());
          dleReader.open();
          String msg = dleReader.getReaderVersion();
          appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.ReaderVersionEquals")).append(msg).append(GatewayUtils.nl).toString());
          GUIAlertBox.displayMessage(this,new StringBuffer().append(Messages.getString("StartUpgradeLayer.Alert.ReaderUpgradeComplete")).append(msg).toString());

          resetOEMBaudRate();
          stopUpgrade();
        }
        catch (Exception eee)
        {
          appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.FailedToResetBaudRate")).append(GatewayUtils.nl).toString());
          if (stepNumber > 0)
          {
            GUIAlertBox.displayError(this,Messages.getString("StartUpgradeLayer.Alert.VerifyUpgrade.FailedToGetReaderVersion"),eee);
          }
          stopUpgrade();
        }
      }
    }
    else
    {
      try
      {
        // discard any pending data
        reader.receiveString(false);

        // reset to factory settings
        appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.SettingFactorysettings")).append(GatewayUtils.nl).toString());
        doReaderCommand("FactorySettings",true,true);

        String line = reader.getReaderReply();
        if (line.indexOf("Rebooting System...") >= 0)
        {
          // wait for the reboot
          boolean exit = false;
          long startTime = System.currentTimeMillis();
          String dots = GatewayUtils.mt;
          do
          {
            dots += ".";
            if (dots.length() > 5)
            {
              dots = GatewayUtils.mt;
            }
            progressLabel.setText(new StringBuffer().append(dots).append(Messages.getString("StartUpgradeLayer.Progress.CleaningUp")).append(dots).toString());

            String data = reader.receiveLine();
            appendDetails(new StringBuffer().append("<<< ").append(data).toString());

            if (data.indexOf("Boot> Ready") != -1)
            {
              reader.doReaderCommand(GatewayUtils.mt);
              exit = true;
            }

            // check on timeout
            if ((System.currentTimeMillis()-startTime) > 40000)
            {
              throw new AlienReaderTimeoutException("Timeout Waiting for Reader to Reboot");
            }
          }
          while(!exit);
        }

        // suck up the rest of the responses
        reader.receiveString(false);

        // reset the reader name back to what is was before
        if (!originalReaderName.equals(""))
        {
          appendDetails(new StringBuffer().append(GatewayUtils.nl).append(Messages.getString("StartUpgradeLayer.Status.ResettingReadername")).append(GatewayUtils.nl).toString());
          doReaderCommand("set ReaderName = " + originalReaderName,true,true);
          try
          {
            appendDetails(new StringBuffer().append(GatewayUtils.nl).append(Messages.getString("StartUpgradeLayer.Status.SavingSettings")).append(GatewayUtils.nl).toString());
            doReaderCommand("save",true,true);
          }
          catch (AlienReaderException eee)
          {
            appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.SaveCommandNotSupported")).append(GatewayUtils.nl).toString());
          }
        }
      }
      catch (Exception ee)
      {
        if (stepNumber > 0)
        {
          appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.ErrorFinishingUpgrade")).append(ee.getMessage()).append("\"").append(GatewayUtils.nl).toString());
          GUIAlertBox.displayError(this,Messages.getString("StartUpgradeLayer.Alert.VerifyUpgrade.FailedToResetReaderSettings"),ee);
        }
        reader.setTimeOutMilliseconds(10000);
        stopUpgrade();
        return;
      }

      try
      {
        // double check the reader version and get reader information
        appendDetails(new StringBuffer().append(GatewayUtils.nl).append(Messages.getString("StartUpgradeLayer.Status.CheckingNewReaderVersion")).append(GatewayUtils.nl).toString());
        doReaderCommand("get ReaderVersion",true,true);
        String msg = reader.getReaderReplyValueString();
        GUIAlertBox.displayMessage(this,new StringBuffer().append(Messages.getString("StartUpgradeLayer.Alert.ReaderUpgradeComplete")).append(msg).toString());
      }
      catch (Exception ee)
      {
        appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.ErrorCheckingNewReaderVersion")).append(ee.getMessage()).append("\"").append(GatewayUtils.nl).toString());
        if (stepNumber > 0)
        {
          GUIAlertBox.displayError(this,Messages.getString("StartUpgradeLayer.Alert.VerifyUpgrade.FailedToGetReaderVersion"),ee);
        }
        return;
      }
      finally
      {
        reader.setTimeOutMilliseconds(10000);
        stopUpgrade();
      }
    }
  }

  private void resetOEMBaudRate() throws AlienReaderException
  {
    int originalBaudRate = Preferences.get("UpgradeOEMBaud",115200);
    if (originalBaudRate != 115200)
    {
      String oldBaudText = new StringBuffer().append(originalBaudRate).append(" bps").toString();
      String newBaudText = "115200 bps";
      GUIAlertBox confirmBox = new GUIAlertBox(Utilities.getParentFrame(this),Messages.getString("StartUpgradeLayer.Alert.ResetModuleBaudRate"));
      confirmBox.getOKButton().setText(oldBaudText);
      confirmBox.getCancelButton().setVisible(true);
      confirmBox.getCancelButton().setText(newBaudText);
      JPanel tempPanel = new JPanel();
      String confirmMessage = new StringBuffer().append("<html>Your OEM Module originally had its baud rate set to ").append(originalBaudRate).append(" bps.").append("<p><p>Press \"").append(oldBaudText).append("\" to put it back to ").append(originalBaudRate).append(" bps.").append("<p>Press \"").append(newBaudText).append("\" to leave it at 115200 bps.").toString();
      tempPanel.add(new JLabel(confirmMessage));
      confirmBox.setComponent(tempPanel);
      confirmBox.displayWindow(this);
      if (confirmBox.getExitButtonText().equals(oldBaudText))
      {
        AlienClassOEMReader dleReader = (AlienClassOEMReader)reader;
        dleReader.setBaudRate(originalBaudRate);
      }
    }
  }

  private void sendUpgradePrepCommand(int fileType) throws Exception
  {
    if (reader instanceof AlienClassOEMReader)
    {
      appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.PreppingReaderForUpgradeOEM")).append(GatewayUtils.nl).toString());

      // send the initial command
      AlienClassOEMReader dleReader = (AlienClassOEMReader)reader;
      dleReader.open();
      AlienDLEObject rc = new AlienDLEObject();
      rc.prepareGenericCommand(209);
      dleReader.issueReaderCommand(rc);

      // was it successful?
      if (rc.replyValueInt != 0)
      {
        appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.FailedToEnterBootloader")).append(GatewayUtils.nl).toString());
        throw new Exception("Couldn't enter bootloader mode");
      }

      // pause before resetting the baud rate
      try
      {
        Thread.sleep(10);
      }
      catch(java.lang.InterruptedException ee)
      {
      }

      // reset the baud rate
      dleReader.resetBaudRate();
    }
    else
    {
      appendDetails(new StringBuffer().append(Messages.getString("StartUpgradeLayer.Status.PreppingReader")).append(GatewayUtils.nl).toString());
      doReaderCommand(UpgradeIntroLayer.COMMAND_INITIAL[fileType],true,true);
    }
  }

  private void sendUpgradeFileData(int fileType, String data) throws Exception
  {
    if (reader instanceof AlienClassOEMReader)
    {
      AlienClassOEMReader dleReader = (AlienClassOEMReader)reader;
      AlienDLEObject rc = new AlienDLEObject();

      // send the characters as a byte array
      byte[] bytes = data.getBytes();
      rc.prepareGenericCommand(210,bytes);
      dleReader.issueReaderCommand(rc);
      int commType = rc.replyValueInt;

      if (commType == 129)
      {
        throw new Exception("Upload Line: Unknown Length");
      }
      if (commType == 143)
      {
        throw new Exception("Upload Line:  Error");
      }
    }
    else
    {
      // send the line of char data
      doReaderCommand(new StringBuffer().append(UpgradeIntroLayer.COMMAND_PREFIX[fileType]).append(data).toString(),false,false);
    }
  }

  private String doReaderCommand(String command, boolean keepOutput, boolean keepInput) throws Exception
  {
    if (keepOutput)
    {
      appendDetails(new StringBuffer().append(">>> ").append(command).append(GatewayUtils.nl).toString());
    }
    try
    {
      String value = reader.doReaderCommand(command);
      if (keepInput)
      {
        appendDetails(new StringBuffer().append("<<< ").append(value).append(GatewayUtils.nl).toString());
      }
      return value;
    }
    catch (Exception ee)
    {
      appendDetails(new StringBuffer().append(ee.getMessage()).append(GatewayUtils.nl).toString());
      throw ee;
    }
  }

  private void sendReader(String s) throws Exception
  {
    appendDetails(new StringBuffer().append(">>> ").append(s).toString());
    reader.sendString(s);
  }

  private void clearDetails()
  {
    detailsTextArea.setText(GatewayUtils.mt);
  }

  private void appendDetails(String s)
  {
    if (s == null)
    {
      return;
    }

    StringBuffer temp = new StringBuffer();
    for (int i=0; i<s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '\r')
        c = 0;
      if (c == '\002')
        temp.append("[CTRL][B]");
      if (c < 9)
        c = 0;
      if (c != 0)
      {
        temp.append(c);
      }
    }

    if (temp.length() > 0)
    {
      // show it and log it to a file
      detailsTextArea.append(temp.toString());
      if (upgradeLogWriter != null)
      {
        try
        {
          upgradeLogWriter.write(temp.toString());
          upgradeLogWriter.flush();
        }
        catch (IOException ee)
        {
        }
      }
    }
  }

}
