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
import com.pribezo.readermanager.upgrader.ReaderUpgradeInfo;
import com.pribezo.readermanager.upgrader.ReaderUpgradeListener;
import com.pribezo.readermanager.upgrader.ReaderUpgradeService;
import com.pribezo.readermanager.upgrader.UpgradeDiscriminator;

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

/**
* This class is the layer that forces the selected reader to update via network-upgrade.
*/

public class StartNetworkUpgradeLayer extends AbstractWizardLayer implements ActionListener, UpgradeDiscriminator, ReaderUpgradeListener {

  private String UPGRADE_IP_ADDRESS;                  //This is the upgrade server (the PC) IP.
  private int UPGRADE_PORT;                           //This is the port that the upgrade server listens on for connections from the upgrade service on the reader.

  private String readerIPAddress;
  private String readerMACAddress;
  private String firmwareFileName;

  private ReaderUpgradeService rus;

  private boolean waitingForReaderToConnect;          //Flag set to true when we're waiting for the reader's upgrade service to connect for a network upgrade.
  private boolean waitingForUpgradeToFinish;          //Flag set to true when we're waiting for the reader to finish all download from/upload to upgrade server.
  private boolean waitingForUpgradeToComplete;        //Flag set to true when we're waiting for the reader to reboot and leave bootloader firmware.

  private JButton detailsButton;
  private JLabel progressLabel;
  private JProgressBar progressBar;
  private GUITextArea detailsTextArea;
  private JScrollPane textAreaScrollPane;
  private JButton appCancelButton;                    //The cancel button from the UpgradeWizardApplication.

  private Vector labelVector;
  private Color labelColorNormal = GUIApplicationWindow.DEFAULT_FOREGROUND_COLOR;
  private Color labelColorComplete = Color.gray;
  private Color labelColorActive = Color.green;

  private int stepNumber;                             //-1=cancelled, 0=not started, 1=open communication, 2=put reader in bootloader, 3=send firmware file, 4=finish + cleanup.

  private AlienClass1Reader reader;
  private String originalReaderName = GatewayUtils.mt;

  private File upgradeLogFile;
  private FileWriter upgradeLogWriter;

  /**
  * Constructor.  Creates all of the labels necessary for the status display.
  */

  public StartNetworkUpgradeLayer() {

    setTitle(Messages.getString("StartNetworkUpgradeLayer.Title.NetworkFirmwareUpgrade"));
    setLayout(new BorderLayout());
    setBorder(BorderFactory.createEmptyBorder(10, 50, 10, 50));

    add(createProgressPanel(), BorderLayout.NORTH);

    JPanel centerPanel = new JPanel();
    centerPanel.setLayout(new BorderLayout());

    centerPanel.add(createOptions(), BorderLayout.NORTH);
    centerPanel.add(createDetails(), BorderLayout.CENTER);

    add(centerPanel, BorderLayout.CENTER);
    add(createButtonPanel(), BorderLayout.SOUTH);

    setPreviousLayerClassName("com.pribezo.enterpriseGateway.cli.UpgradeIntroLayer");
    setNextButtonText(Messages.getString("StartNetworkUpgradeLayer.Finish"));
    setNextLayerClassName(null);


    //set up network upgrade service.
    rus = new ReaderUpgradeService();
    // This layer supplies the firmware files and receives the upgrade events.
    rus.setDiscriminator(this);
    rus.addUpgradeListener(this);
    rus.setDebug(false);

    //Locate the upgrade log file; it is opened when the upgrade starts.
    upgradeLogFile = new File(Preferences.getApplicationDirectory(), "upgradeLog.txt");
  }


  /**
  * Instantiates and returns a panel with the progress labels and status.
  * @return Component The component representing the step-by-step progress labels.
  */

  private Component createProgressPanel() {

    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout(10, 10));
    // Under BorderLayout.NORTH only the preferred height (60) matters, and the width is stretched.
    panel.setPreferredSize(new Dimension(10, 60));

    progressLabel = new JLabel(Messages.getString("StartNetworkUpgradeLayer.Progress.ReaderIsUpgradingPleaseWait"), JLabel.CENTER);

    panel.add(progressLabel, BorderLayout.NORTH);

    JPanel container = new JPanel();
    container.setLayout(new BorderLayout());
    container.setPreferredSize(new Dimension(10, 25));

    panel.add(container, BorderLayout.SOUTH);

    progressBar = new JProgressBar();
    progressBar.setMinimum(-1);
    progressBar.setMaximum(100);
    progressBar.setVisible(false);

    container.add(progressBar, BorderLayout.CENTER);

    return panel;
  }


  /**
  * Instantiates and returns the component with the list of required steps for this wizard.
  * @return Component The component containing the step-by-step definitions.
  */

  private Component createOptions() {

    JPanel panel = new JPanel();
    panel.setLayout(new GridLayout(0, 1));
    panel.setBorder(BorderFactory.createEmptyBorder(10, 50, 10, 50));

    labelVector = new Vector();  //This vector is populated by createStep.

    // The blank labels pad the grid above and below the four step rows.
    panel.add(new JLabel(GatewayUtils.mt));

    panel.add(createStep(Messages.getString("StartNetworkUpgradeLayer.Step.OpeningCommunication")));
    panel.add(createStep(Messages.getString("StartNetworkUpgradeLayer.Step.RebootingReader")));
    panel.add(createStep(Messages.getString("StartNetworkUpgradeLayer.Step.SendingFirmware")));
    panel.add(createStep(Messages.getString("StartNetworkUpgradeLayer.Step.CleanUp")));
    panel.add(new JLabel(GatewayUtils.mt));

    return panel;
  }


  /**
  * Instantiates and returns a label with a the sequential step number and text.  Called from createOptions.
  * @param labelText String The text of the step label.
  * @return JComponent The created component for the single step.
  */

  private JComponent createStep(String labelText) {
    // Numbers start at 1, so label N matches stepNumber N in runLayer.
    int index = labelVector.size() + 1;
    JLabel label = new JLabel(new StringBuffer(GatewayUtils.mt).append(index).append(".  ").append(labelText).toString());
    // Every step starts gray, the same color stopUpgrade resets them to.
    label.setForeground(labelColorComplete);
    labelVector.addElement(label);
    return label;
  }


  /**
  * Instantiates and returns the details text area and scroll pane.
  * @return Component The component containing the details text area.
  */

  private Component createDetails() {

    detailsTextArea = new GUITextArea();
    detailsTextArea.setEditable(false);
    detailsTextArea.setBackground(Color.black);
    detailsTextArea.setForeground(labelColorNormal);
    detailsTextArea.setFont(new Font(GatewayUtils.sserif, Font.BOLD, 12));

    textAreaScrollPane = new JScrollPane(detailsTextArea);
    textAreaScrollPane.setVisible(false);

    return textAreaScrollPane;
  }


  /**
  * Instantiates and returns the button panel with the panel's buttons.
  * @return Component The panel containing this layer's buttons.
  */

  private Component createButtonPanel() {

    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new BorderLayout());
    buttonPanel.add(new JLabel(GatewayUtils.spc), BorderLayout.NORTH);

    JPanel mainBPanel = new JPanel();
    mainBPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
    buttonPanel.add(mainBPanel, BorderLayout.EAST);

    detailsButton = new JButton(Messages.getString("StartNetworkUpgradeLayer.Button.ShowDetails"));
    detailsButton.addActionListener(this);
    buttonPanel.add(detailsButton, BorderLayout.WEST);

    return buttonPanel;
  }


  /**
  * This method is inherited from the AbstractWizardLayer.
  */

  public void displayLayer() {
    setNextButtonText(Messages.getString("StartNetworkUpgradeLayer.Finish")); // all UI elements are initialized in the ctor
    detailsTextArea.setText(GatewayUtils.mt);

    //get reference to Cancel button in the UpgradeWizardApplication window
    UpgradeWizardApplication wizardApp = (UpgradeWizardApplication) getActionListener();
    // The cast assumes the action listener is the UpgradeWizardApplication and throws
    // ClassCastException otherwise.
    appCancelButton = wizardApp.getCancelButton();

    startUpgrade();
  }


  /**
  * This method is inherited from the AbstractWizardLayer.
  * We're overriding it to ensure that the upgradeService is stopped when the user leaves the layer.
  * @return boolean Always true.
  */

  public boolean exitButtonPressed(JButton button) {
    // The service is always stopped on exit, so it does not keep listening after the layer is
    // left.
    stopUpgrade();
    return true;
  }


  /**
  * The ActionListener listener.  Called when buttons are pressed.
  * @param event ActionEvent The event that is passed in.
  */

  public void actionPerformed(ActionEvent event) {

    Utilities.setMouseBusy(this);

    // Only the details button is handled here. Other sources just toggle the busy cursor.
    if (event.getSource() == detailsButton) {
      if (textAreaScrollPane.isVisible()) {
        textAreaScrollPane.setVisible(false);
        detailsButton.setText(Messages.getString("StartNetworkUpgradeLayer.Button.ShowDetails"));
      }
      else {
        textAreaScrollPane.setVisible(true);
        detailsButton.setText(Messages.getString("StartNetworkUpgradeLayer.Button.HideDetails"));
      }
      Utilities.layoutTree(textAreaScrollPane);
    }

    Utilities.setMouseNormal(this);
  }


  /**
  * Initializes data so that the layer begins the upgrade at step 1.
  */

  private void startUpgrade() {

    //disable cancel button
    appCancelButton.setEnabled(false);

    //update other UI
    setPreviousLayerClassName(null);
    setNextButtonText(Messages.getString("StartNetworkUpgradeLayer.Finish"));

    UPGRADE_PORT = 3989;
    // An unset preference equals GatewayUtils.mt, and the local address is used instead.
    UPGRADE_IP_ADDRESS = Preferences.get("Acquire_ListenerIP", GatewayUtils.mt);   //the PC's address for readers
    if (UPGRADE_IP_ADDRESS.equals(GatewayUtils.mt))
      UPGRADE_IP_ADDRESS = GatewayUtils.getLocalIPAddress();
    stepNumber = 1;

    //write out to the upgrade log.
    upgradeLogWriter = null;
    try {
      // The file is opened in append mode, so each attempt adds to the same log. On failure the
      // writer stays null and only the text area is written.
      upgradeLogWriter = new FileWriter(upgradeLogFile, true);
    }
    catch (IOException ie) {
      GUIAlertBox.displayError(this, Messages.getString("StartNetworkUpgradeLayer.Alert.CannotOpenUpgradeLog"), ie);
    }
  }


  /**
  * Stops the upgrade and sets up the layer for a new upgrade attempt if time (after canceled or failed).
  */

  private void stopUpgrade() {
    // This is set first, so loops and alert checks still running see the stop.
    stepNumber = -1;

    try {
      // If no reader was ever opened, the call fails and the empty catch ignores it, so
      // stopUpgrade still completes.
      reader.close();
    }
    catch (Exception e) {
    }

    rus.stopService();

    //update other UI elements
    appCancelButton.setEnabled(true);
    setPreviousLayerClassName("com.pribezo.enterpriseGateway.cli.UpgradeIntroLayer");
    setNextButtonText(Messages.getString("StartNetworkUpgradeLayer.Finish"));

    progressLabel.setText(GatewayUtils.mt);
    progressBar.setVisible(false);

    //set step labels to gray
    for (int i = 0; i < labelVector.size(); i++) {
      JComponent jc = (JComponent) labelVector.elementAt(i);
      jc.setForeground(labelColorComplete);
    }

    fireActionEvent();

    //close out the upgrade log
    if (upgradeLogWriter != null) {
      try {
        appendDetails("--------------------------------------------------------------------------------\n");
        upgradeLogWriter.write(new StringBuffer(GatewayUtils.nl).append(GatewayUtils.nl).toString());
        upgradeLogWriter.close();
      }
      catch (IOException e) {
      }
    }
  }


  /**
  * Runs one of the four stages of reader upgrade (stepNumber).
  */

  public void runLayer() {

    //set label colors.
    if (stepNumber == 0)
      stepNumber = -1;

    // A step that increments after stopUpgrade set -1 leaves stepNumber at 0, and the check above
    // folds that back to -1. Any value at or below zero only clears the progress display and runs
    // no step.
    if (stepNumber < 0) {
      progressLabel.setText(GatewayUtils.mt);

      if (progressBar.isVisible())
        progressBar.setVisible(false);

      return;
    }

    for (int i = 0; i < labelVector.size(); i++) {
      JComponent jc = (JComponent) labelVector.elementAt(i);

      // For step 3, labels 1 and 2 are gray, 3 is green, and 4 keeps the normal color.
      if (i + 1 == stepNumber)
        jc.setForeground(labelColorActive);
      else if (i + 1 < stepNumber)
        jc.setForeground(labelColorComplete);
      else
        jc.setForeground(labelColorNormal);
    }

    if (stepNumber > 0 && stepNumber < 99)
      Utilities.setMouseBusy(this);

    switch (stepNumber) {
      case 1:
        detailsTextArea.setText(GatewayUtils.mt);
        openReaderCommunication();
        break;
      case 2:
        rebootToBootloader();
        break;
      case 3:
        sendFirmwareFile();
        break;
      case 4:
        finish();
        break;
    }

    Utilities.setMouseNormal(this);
  }


  /**
  * Opens communication with the reader (without using the ReaderManager) and configures it for network upgrade.
  */

  private void openReaderCommunication() {

    // The reader is taken from UpgradeIntroLayer.SELECTED_READER each time step 1 runs.
    reader = UpgradeIntroLayer.SELECTED_READER;
    readerIPAddress = null;
    readerMACAddress = null;

    progressLabel.setText(new StringBuffer(Messages.getString("StartNetworkUpgradeLayer.Progress.OpeningCommunicationAt")).append(reader.getAddress()).toString());
    appendDetails("--------------------------------------------------------------------------------\n");
    appendDetails(new StringBuffer(Messages.getString("StartNetworkUpgradeLayer.Status.OpeningCommunication")).append(reader.getAddress()).append("...").toString());

    try {
      reader.open();

      readerIPAddress = reader.getIPAddress();
      readerMACAddress = reader.getMACAddress();
      appendDetails(new StringBuffer(Messages.getString("StartNetworkUpgradeLayer.Success")).append(GatewayUtils.nl).toString());
      appendDetails(new StringBuffer(Messages.getString("StartNetworkUpgradeLayer.Status.BeginningNetworkUpgrade")).append(readerIPAddress).append(GatewayUtils.nl).toString());

      //Dump reader information to the details textarea.
      appendDetails(new StringBuffer(Messages.getString("StartNetworkUpgradeLayer.Status.MACAddress")).append(Messages.getString("StartNetworkUpgradeLayer.Status.Equals")).append(readerMACAddress).append(GatewayUtils.nl).toString());
      appendDetails(new StringBuffer(Messages.getString("StartNetworkUpgradeLayer.Status.Date")).append(Messages.getString("StartNetworkUpgradeLayer.Status.Equals")).append(new Date().toString()).append(GatewayUtils.nl).toString());
      appendDetails(new StringBuffer(Messages.getString("StartNetworkUpgradeLayer.Status.GatewayVersion")).append(Messages.getString("StartNetworkUpgradeLayer.Status.Equals")).append("v2.26.05").append(GatewayUtils.nl).toString());
      appendDetails(new StringBuffer(Messages.getString("StartNetworkUpgradeLayer.Status.ReaderType")).append(Messages.getString("StartNetworkUpgradeLayer.Status.Equals")).append(reader.getReaderType()).append(GatewayUtils.nl).toString());
      appendDetails(new StringBuffer(Messages.getString("StartNetworkUpgradeLayer.Status.InitialReaderVersion")).append(Messages.getString("StartNetworkUpgradeLayer.Status.Equals")).append(reader.getReaderVersion()).append(GatewayUtils.nl).toString());

      // The name is kept so finish can set it back on the reader after the upgrade.
      originalReaderName = reader.getReaderName();

      //Ok, now start the actual reader upgrade service, so that it can respond to the reader immediately after its command modes stops,
      //and upgrades again automatically.
      appendDetails(new StringBuffer(GatewayUtils.nl).append(Messages.getString("StartNetworkUpgradeLayer.Status.StartingReaderUpgradeService")).append(GatewayUtils.nl).toString());
      rus.setListenerPort(UPGRADE_PORT);
      // Only a reader with this MAC address is accepted by the service.
      rus.allowReaderWithMAC(readerMACAddress);
      // The service is started before the ping and the reboot, so the port is already being
      // listened on when the reader tries it.
      rus.startService();

      //Ping the server to verify the firewall is open.
      appendDetails(new StringBuffer(GatewayUtils.nl).append(Messages.getString("StartNetworkUpgradeLayer.Status.CheckingNetworkConnection")).toString());
      // The reader is asked to reach this PC on the upgrade port. Any reply containing "Error:" is
      // treated as a blocked path and stops the upgrade before the reader is reconfigured.
      String str = reader.ping(UPGRADE_IP_ADDRESS, UPGRADE_PORT);

      if (str.indexOf("Error:") >= 0) {
        appendDetails(new StringBuffer(Messages.getString("StartNetworkUpgradeLayer.Status.Failed")).append(GatewayUtils.nl).append(str).append(GatewayUtils.nl).toString());
        GUIAlertBox.displayMessage(this, new StringBuffer(Messages.getString("StartNetworkUpgradeLayer.Alert.TCPVerificationWithReaderFailed")).append(UPGRADE_PORT).append(".").toString());
        stopUpgrade();
        return;
      }
      else
        appendDetails(new StringBuffer(Messages.getString("StartNetworkUpgradeLayer.Status.Succeeded")).append(GatewayUtils.nl).toString());

      //Now, configure the reader.
      appendDetails(new StringBuffer(GatewayUtils.nl).append(Messages.getString("StartNetworkUpgradeLayer.Status.ConfiguringReaderForNetworkUpgrade")).append(GatewayUtils.nl).toString());

      // These settings point the reader at this PC and port. The save keeps them through the
      // reboot that follows in step 2.
      doReaderCommand(new StringBuffer("set UpgradeIPAddress = ").append(UPGRADE_IP_ADDRESS).toString(), true, true);
      doReaderCommand(new StringBuffer("set UpgradePort = ").append(UPGRADE_PORT).toString(), true, true);
      doReaderCommand("set NetworkUpgrade = ON", true, true);
      doReaderCommand("save", true, true);
    }
    catch (Exception e) {
      appendDetails(new StringBuffer(Messages.getString("StartNetworkUpgradeLayer.Status.Failed")).append(GatewayUtils.nl).toString());
      appendDetails(new StringBuffer().append(e).append(GatewayUtils.nl).toString());
      GUIAlertBox.displayError(this, new StringBuffer(Messages.getString("StartNetworkUpgradeLayer.Alert.ConnectToReader")).append(readerIPAddress).toString(), e);
      reader.setTimeOutMilliseconds(5000);
      stopUpgrade();
      return;
    }

    // All three flags are raised only after the reader is configured. Each is cleared by its own
    // service callback, and each gates the wait loop of one later step.
    waitingForReaderToConnect = true;
    waitingForUpgradeToFinish = true;
    waitingForUpgradeToComplete = true;
    stepNumber++;
  }


  /**
  * Initiates the upgrade process by issuing the reboot command to the reader.
  */

  private void rebootToBootloader() {

    if (stepNumber < 0)
      return;

    progressLabel.setText(Messages.getString("StartNetworkUpgradeLayer.Progress.RebootingReader"));
    appendDetails(new StringBuffer(GatewayUtils.nl).append(Messages.getString("StartNetworkUpgradeLayer.Status.RebootingReader")).append(GatewayUtils.nl).toString());

    try {

      //phase 1: reboot into bootloader mode.
      doReaderCommand("reboot", true, true);
      // The command connection is released before waiting for the reader to contact the upgrade
      // service.
      reader.close();   //So, we can listen.

      //Now wait for the reader to reboot.
      String dots = GatewayUtils.mt;
      long startTime = System.currentTimeMillis();

      while (waitingForReaderToConnect) {
        // The dots run from one to five, then restart from GatewayUtils.mt.
        dots = new StringBuffer(dots).append(".").toString();

        if (dots.length() > 5)
          dots = GatewayUtils.mt;

        progressLabel.setText(new StringBuffer(dots).append(Messages.getString("StartNetworkUpgradeLayer.Progress.RebootingReader")).append(dots).toString());

        // Each pass pauses for about 500 ms, so the dots advance twice a second and the 30 s limit
        // is checked at that rate.
        long lnow = System.currentTimeMillis();

        while ((System.currentTimeMillis() - lnow) < (long) 500);

        // Hitting this limit lands in the catch below, which logs the message and stops the
        // upgrade.
        if (System.currentTimeMillis() - startTime > (long) 30000)
          throw new Exception("Timeout waiting for reader to reconnect.");
      }
    }
    catch (Exception e) {

      appendDetails(new StringBuffer(Messages.getString("StartNetworkUpgradeLayer.Status.ErrorWaitingForReader")).append(e.getMessage()).append("\"").append(GatewayUtils.nl).toString());

      // If a callback already ran stopUpgrade, stepNumber is -1 and no second alert is shown.
      if (stepNumber > 0)
        GUIAlertBox.displayError(this, Messages.getString("StartNetworkUpgradeLayer.Alert.EnterTheBootloader"), e);

      stopUpgrade();
      return;
    }

    stepNumber++;

  }


  /**
  * Sends the firmware file to the reader. This method blocks until the reade indicates that it's done.
  */

  private void sendFirmwareFile() {

    progressBar.setValue(0);
    progressBar.setVisible(true);

    int upgradeProgress;

    // The finishing callback clears the flag, and the cancel and fail callbacks call stopUpgrade,
    // which drops stepNumber to -1. Either one ends this polling.
    while (waitingForUpgradeToFinish && stepNumber > 0) {   //a failed or cancelled upgrade ends the wait
      upgradeProgress = 0;

      try {
        // Progress is looked up by the reader's IP address. On failure the bar shows 0 for that
        // pass.
        upgradeProgress = rus.getUpgradeProgress(readerIPAddress);
      }
      catch (Exception e) {
        appendDetails(new StringBuffer(Messages.getString("StartNetworkUpgradeLayer.Status.ErrorGettingProgress")).append(e.getMessage()).append("\"").append(GatewayUtils.nl).toString());
      }

      progressBar.setValue(upgradeProgress);

      // Progress is polled about every 100 ms.
      long startTime = System.currentTimeMillis();

      while ((System.currentTimeMillis() - startTime) < (long) 100);
    }

    progressLabel.setText(GatewayUtils.mt);
    progressBar.setVisible(false);

    // This also runs after a cancel or failure ended the loop, turning -1 into 0, which runLayer
    // then treats as stopped.
    stepNumber++;
  }


  /**
  * Cleans up after firmware file has been sent.
  */

  private void finish() {

    progressLabel.setText(Messages.getString("StartNetworkUpgradeLayer.Progress.CleaningUp"));
    appendDetails(new StringBuffer(GatewayUtils.nl).append(Messages.getString("StartNetworkUpgradeLayer.Status.CleaningUp")).append(GatewayUtils.nl).toString());
    progressBar.setVisible(true);
    appendDetails(new StringBuffer(Messages.getString("StartNetworkUpgradeLayer.Status.WaitingForReaderToReboot")).append(GatewayUtils.nl).toString());

    long startFinishTime = System.currentTimeMillis();
    long now;
    int progressValue;

    try {

      // Only readerUpgradeComplete clears this flag. Otherwise the 90 s check below ends the loop
      // with an exception.
      while (waitingForUpgradeToComplete) {

        long lnow = System.currentTimeMillis();

        while ((System.currentTimeMillis() - lnow) < (long) 100);  // sleep for 1/10 second

        now = System.currentTimeMillis();
        // The reboot bar fills over 45 s, then halves once past 100 and climbs again until the 90
        // s limit. For example, 30 s gives 66, 60 s gives 133 which is halved to 66, and 90 s
        // gives 200 which is halved to 100.
        progressValue = (int) (100 * (double) (now - startFinishTime) / (double) 45000);

        if (progressValue > 100)
          progressValue = (progressValue * 45) / 90;

        progressBar.setValue(progressValue);

        if (now - startFinishTime > (long) 90000)  // 90 second timeout is in place
          throw new Exception("Timeout waiting for reader to reboot and reset. It may have a different IP Address now.");
      }
    }
    catch (Exception e) {
      appendDetails(new StringBuffer(String.valueOf(e.getMessage())).append(GatewayUtils.nl).toString());
      stopUpgrade();
      // As at the end of a normal finish, -1 plus one gives 0, which runLayer maps back to the
      // stopped state.
      stepNumber++;
      return;
    }

    try {
      progressBar.setValue(100);
      // This is a fixed 10 s pause after completion, before the command connection is reopened.
      long lnow = System.currentTimeMillis();
      while ((System.currentTimeMillis() - lnow) < (long) 10000);  // sleep for 10 seconds

      appendDetails(new StringBuffer(GatewayUtils.nl).append(Messages.getString("StartNetworkUpgradeLayer.Status.CheckingNewReaderVersion")).append(GatewayUtils.nl).toString());

      //Reopen the reader object's command-connection since it should be coming out of bootloader now.
      reader.open();

      //Make sure AutoMode is off.
      doReaderCommand("set AutoMode = off", false, false);
      doReaderCommand(new StringBuffer("set ReaderName = ").append(originalReaderName).toString(), true, true);
      doReaderCommand("save", true, true);

      //Read back the new firmware version.
      doReaderCommand("get ReaderVersion", true, true);
      // This reads the reply of the last command sent, "get ReaderVersion".
      String newVersion = reader.getReaderReplyValueString();

      progressLabel.setText(Messages.getString("StartNetworkUpgradeLayer.Progress.Finished"));
      progressBar.setVisible(false);

      GUIAlertBox.displayMessage(this, new StringBuffer(Messages.getString("StartNetworkUpgradeLayer.Alert.ReaderUpgradeComplete")).append(GatewayUtils.nlnl).append(newVersion).toString());
    }
    catch (Exception e) {
      appendDetails(new StringBuffer(Messages.getString("StartNetworkUpgradeLayer.Status.ErrorCheckingNewReaderVersion")).append(e.getMessage()).append("\"").append(GatewayUtils.nl).toString());

      // No alert is shown when the upgrade was already stopped by a callback.
      if (stepNumber > 0)
        GUIAlertBox.displayError(this, Messages.getString("StartNetworkUpgradeLayer.Alert.VerifyUpgrade"), e);
    }

    // This runs on both the success and the error path of the version check.
    reader.setTimeOutMilliseconds(10000);   //restore the reader's timeout.

    stopUpgrade(); // Sets "stepNumber" equal to -1.

    // stopUpgrade has already set -1, so this increment yields 0, which the next runLayer treats
    // as stopped rather than as a new step.
    stepNumber++;
  }


  /**
  * Sends a reader command and returns the reply.  Handles logging to the details pane.
  * @param command String The command to perform.
  * @param showInput boolean Whether the user input should be logged to the details text area.
  * @param showOutput boolean Whether the reader output should be logged to the details text area.
  * @return String The reader reply.
  */

  private String doReaderCommand(String command, boolean showInput, boolean showOutput) throws Exception {

    if (showInput)
      appendDetails(new StringBuffer(">>> ").append(command).append(GatewayUtils.nl).toString());

    try {
      String readerReply = reader.doReaderCommand(command);

      if (showOutput)
        appendDetails(new StringBuffer("<<< ").append(readerReply).append(GatewayUtils.nl).toString());

      return readerReply;
    }
    catch (Exception e) {
      // The error message is logged whatever showOutput says, then rethrown so the caller's step
      // fails.
      appendDetails(new StringBuffer(String.valueOf(e.getMessage())).append(GatewayUtils.nl).toString());
      throw e;
    }
  }


  /**
  * Appends a string to the details text area.  Replaces STX characters with [CTRL][B],
  * and removes all carriage returns and the other control characters below tab.
  * This method also handles log writing for the details as a group.
  * @param str String The string to be appended.
  */

  private void appendDetails(String str) {

    if (str == null)
      return;

    StringBuffer newReply = new StringBuffer();

    int i;
    char ch;

    for (i = 0; i < str.length(); i++) {
      ch = str.charAt(i);

      // A carriage return is dropped. STX becomes the text [CTRL][B] and is itself dropped by the
      // next check. Tab and newline pass through. For example, "A" STX "B" CR LF becomes
      // "A[CTRL][B]B" LF.
      if (ch == '\r')
        ch = 0;

      if (ch == 2)
        newReply.append("[CTRL][B]");

      if (ch < 9)    //Eliminate all preceding control characters.
        ch = 0;

      if (ch != 0)
        newReply.append(ch);
    }

    // If filtering leaves nothing, neither the text area nor the log is touched.
    if (newReply.length() > 0) {
      String s = newReply.toString();

      detailsTextArea.append(s);

      // The writer is null when the log could not be opened, and the text then goes only to the
      // text area.
      if (upgradeLogWriter != null) {
        try {
          upgradeLogWriter.write(s);
          // Flushing after every append keeps the log complete up to the last line even if the run
          // ends abruptly.
          upgradeLogWriter.flush();
        }
        catch (IOException e) {
        }
      }
    }
  }

  /**
  * This method is from the UpgradeDiscriminator implementation.  It returns the firmware
  * file selected by the user.
  * @param readerUpgradeInfo ReaderUpgradeInfo The upgrade info object from the requesting reader.
  * @return File[] The firmware file that the reader requested.
  */

  public File[] getFirmwareFiles(ReaderUpgradeInfo readerUpgradeInfo) {

      // The same single file from the "UpgradeFile" preference is returned for any request, and
      // readerUpgradeInfo is not consulted.
      File[] firmwareFile = new File[1];
      firmwareFileName = Preferences.get("UpgradeFile", GatewayUtils.mt);
      firmwareFile[0] = new File(firmwareFileName);
      return firmwareFile;
  }


  /**
  * This is called from the ReaderUpgradeService.
  * @param readerAddress String The address of the reader that has contacted this listener.
  */

  public void readerUpgradeContact(String readerAddress) {

    // Contacts are ignored until step 2, so one arriving before the reboot command, or after a
    // stop (-1), leaves the wait in rebootToBootloader untouched.
    if (stepNumber < 2)
      return;

    appendDetails(new StringBuffer(String.valueOf(readerAddress)).append(Messages.getString("StartNetworkUpgradeLayer.Update.Connected")).append(GatewayUtils.nl).toString());
    appendDetails(new StringBuffer(GatewayUtils.nl).append(Messages.getString("StartNetworkUpgradeLayer.Update.SendingFirmware")).append(GatewayUtils.nl).toString());
    // This is the only place the flag is cleared, so without a contact the wait in
    // rebootToBootloader ends only on its 30 s timeout.
    waitingForReaderToConnect = false;  //Wake up from main listener loop.
  }


  /**
  * This is called from the ReaderUpgradeService.
  * @param readerAddress String The address of the reader that has contacted this listener.
  * @param reason String The reason the upgrade was cancelled.
  */

  public void readerUpgradeCancelled(String readerAddress, String reason) {
    appendDetails(new StringBuffer(String.valueOf(readerAddress)).append(Messages.getString("StartNetworkUpgradeLayer.Update.Cancelled")).append(reason).append(GatewayUtils.nl).toString());
    // stopUpgrade sets stepNumber to -1, which ends the step loops and suppresses their alerts.
    stopUpgrade();
  }


  /**
  * This is called from the ReaderUpgradeService.
  * @param info ReaderUpgradeInfo The upgrade info object from the requesting reader.
  * @param fileName String The name of the file being upgraded.
  */

  public void readerUpgradeBegin(ReaderUpgradeInfo info, String fileName) {
    appendDetails(new StringBuffer(String.valueOf(info.getAddress())).append(Messages.getString("StartNetworkUpgradeLayer.Update.UpgradeBeginning")).append(fileName).append(GatewayUtils.nl).toString());
    progressLabel.setText(new StringBuffer(Messages.getString("StartNetworkUpgradeLayer.Update.SendingFirmwareFile")).append(fileName).toString());
    progressBar.setValue(0);
    progressBar.setVisible(true);
  }


  /**
  * This is called from the ReaderUpgradeService.
  * @param info ReaderUpgradeInfo The upgrade info object from the requesting reader.
  * @param fileName String The name of the file being upgraded.
  */

  public void readerUpgradeSuccess(ReaderUpgradeInfo info, String fileName) {
    appendDetails(new StringBuffer(String.valueOf(info.getAddress())).append(Messages.getString("StartNetworkUpgradeLayer.Update.UpgradeSucceeded")).append(fileName).append(GatewayUtils.nl).toString());
  }


  /**
  * This is called from the ReaderUpgradeService.
  * @param info ReaderUpgradeInfo The upgrade info object from the requesting reader.
  * @param fileName String The name of the file being upgraded.
  */

  public void readerUpgradeFail(ReaderUpgradeInfo info, String fileName) {
    appendDetails(new StringBuffer(String.valueOf(info.getAddress())).append(Messages.getString("StartNetworkUpgradeLayer.Update.UpgradeFailed")).append(fileName).append(GatewayUtils.nl).toString());
    // As with a cancel, stopUpgrade ends any waiting loop by making stepNumber negative.
    stopUpgrade();
  }


  /**
  * This is called from the ReaderUpgradeService.
  * @param readerAddress String The address of the reader that has contacted this listener.
  */

  public void readerUpgradeFinishing(String readerAddress) {
    appendDetails(new StringBuffer(String.valueOf(readerAddress)).append(Messages.getString("StartNetworkUpgradeLayer.Update.UpgradeFinishing")).toString());
    // This ends the polling loop in sendFirmwareFile.
    waitingForUpgradeToFinish = false;  // wake up from main listener loop
  }


  /**
  * This is called from the ReaderUpgradeService.
  * @param readerAddress String The address of the reader that has contacted this listener.
  */

  public void readerUpgradeComplete(String readerAddress) {

    appendDetails(new StringBuffer(String.valueOf(readerAddress)).append(Messages.getString("StartNetworkUpgradeLayer.Update.Complete")).toString());
    // This ends the wait in finish.
    waitingForUpgradeToComplete = false;  // wake up from main listener loop
  }
}
