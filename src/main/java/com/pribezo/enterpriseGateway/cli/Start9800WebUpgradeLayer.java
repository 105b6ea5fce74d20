/*
 * Runs a six-step firmware upgrade of a network reader from a wizard page. It opens the reader,
 * posts the upgrade file to the reader's upgrade CGI over HTTP or HTTPS, then reads the reader's
 * line-based replies for unpacking and installing, waits for it to reboot and checks the new
 * version. stepNumber carries the state: each runLayer call runs the step it names, and a
 * successful step increments it so the next call runs the next one, while stopUpgrade sets it to
 * -1 to end the run. displayLayer must come first, because startUpgrade there sets step 1, fetches
 * the cancel button and opens the log. The reply stream opened after the upload is shared by the
 * unpack and install steps, and appendDetails mirrors every status line to the details pane and
 * the log file.
 */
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
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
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
 * Wizard page whose runLayer acts as the step engine; as an ActionListener it reacts only to its
 * own details button.
 */
public class Start9800WebUpgradeLayer
    extends AbstractWizardLayer
    implements ActionListener
{
  //==========================================================================

  private int FILE_UPLOAD_BUFFER_SIZE = 4096;

  /**
   * Values captured from the reader in openReaderCommunication, where all but readerType are reset
   * to null before each open attempt. Later steps use the type, address and login to build the
   * upgrade URL and its authorization.
   */
  private String      readerType;
  private String      readerIPAddress;
  private String      readerMACAddress;
  private String      readerVersion;
  private String      readerUsername;
  private String      readerPassword;
  /**
   * Reply body of the upgrade POST, opened at the end of sendFirmwareFile and left open so
   * unpackFirmware and installFirmware can each read one or two lines from it; failure paths close
   * it and set it to null.
   */
  private BufferedReader readerInputReader;

  private JButton     detailsButton;
  private JLabel      progressLabel;
  private JProgressBar progressBar;
  private GUITextArea detailsTextArea;
  private JScrollPane textAreaScrollPane;
  private JButton     appCancelButton;

  /**
   * One label per step in display order, so the label at index i belongs to step i + 1; runLayer
   * and stopUpgrade recolor them by that index.
   */
  private Vector      labelVector;
  /**
   * Normal marks steps still to come, gray marks finished steps and the idle state, and green
   * marks the step now running.
   */
  private Color       labelColorNormal    = GUIApplicationWindow.DEFAULT_FOREGROUND_COLOR;
  private Color       labelColorComplete  = Color.gray;
  private Color       labelColorActive    = Color.green;
  /**
   * Values 1 to 6 name the step the next runLayer call performs, and -1 means stopped. 0 arises
   * when a step method calls stopUpgrade and then increments, and runLayer treats it as stopped
   * too.
   */
  private int         stepNumber;
  /**
   * Shared reader taken from the intro page; it is closed and reopened around the reboot and again
   * in finish, so its connection state changes across steps.
   */
  private AlienClass1Reader reader;
  /**
   * Log in the application directory; startUpgrade opens it in append mode, so each run is added
   * after earlier runs.
   */
  private File        upgradeLogFile;
  /**
   * Null when the log could not be opened; appendDetails and stopUpgrade check for that before
   * writing.
   */
  private FileWriter  upgradeLogWriter;

  //==========================================================================

  public Start9800WebUpgradeLayer()
  {
    setTitle(Messages.getString("Start9800WebUpgradeLayer.Title"));

    JPanel panel;
    setLayout(new BorderLayout());
    setBorder(BorderFactory.createEmptyBorder(10, 50, 10, 50));
    add(createProgressPanel(), BorderLayout.NORTH); 

    panel = new JPanel();
    panel.setLayout(new BorderLayout());
    panel.add(createOptions(), BorderLayout.NORTH);
    panel.add(createDetails(), BorderLayout.CENTER);
    add(panel, BorderLayout.CENTER); 
    add(createButtonPanel(), BorderLayout.SOUTH);
    // Back leads to the intro page while idle; startUpgrade clears this during a run and
    // stopUpgrade restores it. The null next layer makes this the last page.
    setPreviousLayerClassName("com.pribezo.enterpriseGateway.cli.UpgradeIntroLayer");
    setNextButtonText(Messages.getString("Start9800WebUpgradeLayer.Finish"));
    setNextLayerClassName(null);

    upgradeLogFile = new File(Preferences.getApplicationDirectory(), "upgradeLog.txt");
  }

  //==========================================================================

  private Component createProgressPanel()
  {
    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout(10, 10));
    panel.setPreferredSize(new Dimension(10, 60));
    progressLabel = new JLabel(Messages.getString("Start9800WebUpgradeLayer.ReaderisUpgradingPleaseWait"), JLabel.CENTER);
    panel.add(progressLabel, BorderLayout.NORTH); 

    JPanel temp = new JPanel();
    temp.setLayout(new BorderLayout());
    temp.setPreferredSize(new Dimension(10, 25));
    panel.add(temp, BorderLayout.SOUTH);

    // Hidden until a step needs it: sendFirmwareFile sets values 0 to 100, while later steps
    // switch it to indeterminate mode instead.
    progressBar = new JProgressBar();
    progressBar.setMinimum(-1);
    progressBar.setMaximum(100);
    progressBar.setVisible(false);
    temp.add(progressBar, BorderLayout.CENTER);

    return panel;
  }

  //==========================================================================

  private Component createOptions()
  {
    JPanel panel = new JPanel();
    panel.setLayout(new GridLayout(0, 1));
    panel.setBorder(BorderFactory.createEmptyBorder(10, 50, 10, 50));
    // Created here, so the numbers that createStep prefixes start at 1.
    labelVector = new Vector();

    // Blank labels pad the grid above and below the six steps; they are not in labelVector, so
    // they are never recolored.
    panel.add(new JLabel(""));
    panel.add(createStep(Messages.getString("Start9800WebUpgradeLayer.Step.OpeningCommunication")));
    panel.add(createStep(Messages.getString("Start9800WebUpgradeLayer.Step.UploadingFirmware")));
    panel.add(createStep(Messages.getString("Start9800WebUpgradeLayer.Step.UnpackingFirmware")));
    panel.add(createStep(Messages.getString("Start9800WebUpgradeLayer.Step.InstallingFirmware")));
    panel.add(createStep(Messages.getString("Start9800WebUpgradeLayer.Step.RebootingReader")));
    panel.add(createStep(Messages.getString("Start9800WebUpgradeLayer.Step.Finishing")));
    panel.add(new JLabel(""));

    return panel;
  }

  //--------------------------------------------------------------------------

  private JComponent createStep(String labelText)
  {
    // The number comes from how many steps were added before; the third call produces "3.  "
    // followed by its text.
    int num = labelVector.size() + 1;
    JLabel label = new JLabel(num + ".  " + labelText);
    // Steps start gray, the same look stopUpgrade restores, until runLayer colors them by
    // progress.
    label.setForeground(labelColorComplete);
    labelVector.addElement(label);
    return label;
  }

  //==========================================================================

  private Component createDetails()
  {
    detailsTextArea = new GUITextArea();
    detailsTextArea.setEditable(false);
    detailsTextArea.setBackground(Color.black);
    detailsTextArea.setForeground(labelColorNormal);
    detailsTextArea.setFont(new Font(GatewayUtils.sserif, Font.BOLD, 12));
    textAreaScrollPane = new JScrollPane(detailsTextArea);
    // Hidden until the details button is pressed, although text is still appended while it is
    // hidden.
    textAreaScrollPane.setVisible(false);
    return textAreaScrollPane;
  }

  //==========================================================================

  private Component createButtonPanel()
  {
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new BorderLayout());

    buttonPanel.add(new JLabel(GatewayUtils.spc), BorderLayout.NORTH);

    JPanel mainBPanel = new JPanel();
    mainBPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
    buttonPanel.add(mainBPanel, BorderLayout.EAST);

    detailsButton = new JButton(Messages.getString("Start9800WebUpgradeLayer.Button.ShowDetails"));
    // This layer is the listener, so actionPerformed toggles the details pane.
    detailsButton.addActionListener(this);
    buttonPanel.add(detailsButton, BorderLayout.WEST);

    return buttonPanel;
  }

  //==========================================================================

  public void displayLayer()
  {
    setNextButtonText(Messages.getString("Start9800WebUpgradeLayer.Finish"));
    // Clears the pane of any earlier run; the log file keeps that text.
    detailsTextArea.setText("");

    // The cast requires the wizard's action listener to be an UpgradeWizardApplication. Its cancel
    // button is stored so startUpgrade can disable it during the run and stopUpgrade can enable it
    // again.
    UpgradeWizardApplication wizardApp = (UpgradeWizardApplication)getActionListener();
    appCancelButton = wizardApp.getCancelButton();
    startUpgrade();
  }

  //==========================================================================

  public boolean exitButtonPressed(JButton button)
  {
    // Leaving the page ends any run: stopUpgrade closes the reader and the log and resets the
    // page.
    stopUpgrade();
    return true;
  }

  //==========================================================================

  public void actionPerformed(ActionEvent event)
  {
    // The busy cursor is set for every event, but only the details button changes anything; the
    // normal cursor is restored at the end in either case.
    Utilities.setMouseBusy(this);
    if (event.getSource() == detailsButton)
    {
      if (textAreaScrollPane.isVisible())
      {
        textAreaScrollPane.setVisible(false);
        detailsButton.setText(Messages.getString("Start9800WebUpgradeLayer.Button.ShowDetails"));
      }
      else
      {
        textAreaScrollPane.setVisible(true);
        detailsButton.setText(Messages.getString("Start9800WebUpgradeLayer.22"));
      }
      // Relayout so the pane's new visibility takes effect in the surrounding panel.
      Utilities.layoutTree(textAreaScrollPane);
    }
    Utilities.setMouseNormal(this);
  }

  //==========================================================================

  private void startUpgrade()
  {
    // Cancel is disabled and no previous layer is set while the upgrade runs; stopUpgrade restores
    // both.
    appCancelButton.setEnabled(false);
    setPreviousLayerClassName(null);
    setNextButtonText(Messages.getString("Start9800WebUpgradeLayer.Finish"));
    // The next runLayer call starts with step 1, opening communication.
    stepNumber = 1;

    // Reset first so a failed open leaves null, and appendDetails then writes only to the screen.
    upgradeLogWriter = null;
    try
    {
      upgradeLogWriter = new FileWriter(upgradeLogFile, true);
    }
    catch (IOException ex)
    {
      // A log that cannot be opened is reported, but the upgrade still goes ahead.
      GUIAlertBox.displayError(this, Messages.getString("Start9800WebUpgradeLayer.Alert.OpenTheUpgradeLog"), ex);
    }
  }

  //==========================================================================

  private void stopUpgrade()
  {
    // With -1, any later runLayer call only clears the progress display and returns.
    stepNumber = -1;
    try
    {
      // Any exception from close is swallowed so that the page reset below always runs, even if
      // the reader was never opened.
      reader.close();
    }
    catch (Exception ex)
    {
    }
    appCancelButton.setEnabled(true);
    setPreviousLayerClassName("com.pribezo.enterpriseGateway.cli.UpgradeIntroLayer");
    setNextButtonText(Messages.getString("Start9800WebUpgradeLayer.Finish"));
    progressLabel.setText(GatewayUtils.mt);
    progressBar.setVisible(false);

    // All step labels go gray, the idle look.
    for (int i=0; i<labelVector.size(); i++)
    {
      JComponent component = (JComponent)labelVector.elementAt(i);
      component.setForeground(labelColorComplete);
    }

    fireActionEvent();
    if (upgradeLogWriter != null)
    {
      try
      {
        // The separator goes through appendDetails while the writer is still open, so it reaches
        // both the pane and the log before the two newlines and the close.
        appendDetails("--------------------------------------------------------------------------------\n");
        upgradeLogWriter.write(GatewayUtils.nl + GatewayUtils.nl);
        upgradeLogWriter.close();
      }
      catch (IOException ex)
      {
      }
    }
  }

  //==========================================================================

  public void runLayer()
  {
    // 0 occurs after a failed or finished step calls stopUpgrade and then increments -1, and it is
    // folded into the stopped state here. It is also the initial value, so runLayer does nothing
    // until startUpgrade has set 1.
    if (stepNumber == 0)
    {
      stepNumber = -1;
    }

    // When stopped, the progress text is cleared and the bar hidden without running a step.
    if (stepNumber < 0)
    {
      progressLabel.setText(GatewayUtils.mt);
      if (progressBar.isVisible())
      {
        progressBar.setVisible(false);
      }
      return;
    }

    // Example with stepNumber 3: labels 1 and 2 turn gray, label 3 turns green and labels 4 to 6
    // take the normal color.
    for (int i=0; i<labelVector.size(); i++)
    {
      JComponent component = (JComponent)labelVector.elementAt(i);
      if (i + 1 == stepNumber)
      {
        component.setForeground(labelColorActive);
      }
      else if (i + 1 < stepNumber)
      {
        component.setForeground(labelColorComplete);
      }
      else
      {
        component.setForeground(labelColorNormal);
      }
    }

    // The busy cursor is used only for a positive step number; it is restored after the switch
    // whether the step succeeded or not.
    if ((stepNumber > 0) && (stepNumber < 99))
    {
      Utilities.setMouseBusy(this);
    }
    // Each step method advances stepNumber itself on success, so one call runs exactly one step;
    // values outside 1 to 6 match no case.
    switch (stepNumber)
    {
      // The pane is cleared at the start of each run before openReaderCommunication writes this
      // run's header.
      case 1: detailsTextArea.setText(GatewayUtils.mt);
              openReaderCommunication();
              break;
      case 2: sendFirmwareFile();
              break;
      case 3: unpackFirmware();
              break;
      case 4: installFirmware();
              break;
      case 5: rebootReader();
              break;
      case 6: finish();
              break;
    }
    Utilities.setMouseNormal(this);
  }

  //==========================================================================

  private void openReaderCommunication()
  {
    // The reader chosen on the intro page is used as it is; cached details are cleared so nothing
    // from an earlier run survives a failed open.
    reader = UpgradeIntroLayer.SELECTED_READER;
    readerIPAddress = null;
    readerMACAddress = null;
    readerVersion = null;
    readerUsername = null;
    readerPassword = null;

    progressLabel.setText(Messages.getString("Start9800WebUpgradeLayer.Progress.OpeningCommunication"));
    appendDetails("--------------------------------------------------------------------------------\n");
    appendDetails(Messages.getString("Start9800WebUpgradeLayer.Status.OpeningCommunication"));
    try
    {
      // The open must succeed before the getters, which supply the type, address, MAC, version and
      // login that later steps use.
      reader.open();
      readerType = reader.getReaderType();
      readerIPAddress = reader.getIPAddress();
      readerMACAddress = reader.getMACAddress();
      readerVersion = reader.getReaderVersion();
      readerUsername = reader.getUsername();
      readerPassword = reader.getPassword();

      appendDetails(Messages.getString("Start9800WebUpgradeLayer.Status.Success") + GatewayUtils.nl);
      // Header lines in the pane and the log record the address, MAC, date, type and version
      // before the upgrade; finish later compares readerVersion with the new version.
      appendDetails(Messages.getString("Start9800WebUpgradeLayer.Status.BeginNetworkUpgrade") + readerIPAddress + GatewayUtils.nl);
      appendDetails(Messages.getString("Start9800WebUpgradeLayer.Status.MAC") + Messages.getString("Start9800WebUpgradeLayer.Status.Equals") + readerMACAddress + GatewayUtils.nl);
      appendDetails(Messages.getString("Start9800WebUpgradeLayer.Status.Date") + Messages.getString("Start9800WebUpgradeLayer.Status.Equals") + new Date().toString() + GatewayUtils.nl);
      appendDetails(Messages.getString("Start9800WebUpgradeLayer.Status.GatewayVersion") + Messages.getString("Start9800WebUpgradeLayer.Status.Equals") + "v2.26.05" + GatewayUtils.nl);
      appendDetails(Messages.getString("Start9800WebUpgradeLayer.Status.ReaderType") + Messages.getString("Start9800WebUpgradeLayer.Status.Equals") + reader.getReaderType() + GatewayUtils.nl);
      appendDetails(Messages.getString("Start9800WebUpgradeLayer.Status.ReaderVersion") + Messages.getString("Start9800WebUpgradeLayer.Status.Equals") + readerVersion + GatewayUtils.nl);
    }
    catch (Exception ex)
    {
      appendDetails(Messages.getString("Start9800WebUpgradeLayer.Status.Failed") + GatewayUtils.nl);
      appendDetails(ex + GatewayUtils.nl);

      // readerIPAddress is still null here if the failure came before it was read, so the alert
      // may end with null.
      GUIAlertBox.displayError(this, Messages.getString("Start9800WebUpgradeLayer.Alert.ConnectToReader") + readerIPAddress, ex);
      // The timeout is set to 5000 ms before stopping; stopUpgrade then closes the reader.
      reader.setTimeOutMilliseconds(5000);
      stopUpgrade();
      return;
    }

    // Reached only on success, moving on to the upload step.
    stepNumber++;
  }

  //==========================================================================

  private void sendFirmwareFile()
  {
    progressBar.setValue(0);
    progressBar.setVisible(true);
    progressLabel.setText(Messages.getString("Start9800WebUpgradeLayer.Progress.UploadingFirmware"));
    FileInputStream inputStream = null;
    OutputStream outputStream = null;
    readerInputReader = null;
    // Multipart boundary; each delimiter line in the body is two dashes followed by this value.
    String CONTENT_BOUNDARY = "--pflxm";
    // Path of the firmware file from preferences, or empty if it was never set; an empty path
    // fails when the file is opened below.
    String filePath = Preferences.get("UpgradeFile", "");

//CONNECT!
    File downloadFile;

    // Models that GatewayUtils.extractReaderModel reports as exactly F800 or F900 are reached over
    // HTTPS, and all others over HTTP.
    String wwwPrefix = (GatewayUtils.extractReaderModel(readerType).matches("F[89]00") ? "https://" : "http://");
    int webPort = Preferences.get("UpgradeWebPort", 0);    // 0: the scheme's own port
    String readerURL = wwwPrefix + readerIPAddress + (webPort > 0 ? ":" + webPort : "") + "/cgi-bin/upgrade.cgi";
    appendDetails(Messages.getString("Start9800WebUpgradeLayer.Status.OpeningCommunicationTo") + readerURL + GatewayUtils.nl);
    URLConnection conn = null;
    try
    {
      URL postURL = new URL(readerURL);
      conn = postURL.openConnection();

      // HTTP Basic authentication: the header is "Basic " followed by the encoded
      // username:password pair that was captured when the reader was opened.
      String userpass = readerUsername + ":" + readerPassword;
      String encoding = Base64Coder.encodeString(userpass);
      conn.setRequestProperty("Authorization", "Basic " + encoding);

      // Output must be enabled before getOutputStream so the request carries a body; the multipart
      // type tells the CGI where the file part starts and ends.
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + CONTENT_BOUNDARY);

      // Any IOException while setting up the connection or opening its output stream ends the run
      // at the connect stage.
      outputStream = conn.getOutputStream();
    }
    catch (IOException ioe)
    {
      appendDetails(Messages.getString("Start9800WebUpgradeLayer.Status.ErrorConnecting") + GatewayUtils.nl);
      appendDetails(ioe.getMessage() + GatewayUtils.nl);

      GUIAlertBox.displayError(this, Messages.getString("Start9800WebUpgradeLayer.Alert.ConnectToRUS") + readerURL, ioe);
      stopUpgrade();
      return;
    }
//END CONNECT

    // if logged in OK, start to send the file
    try
    {
      downloadFile = new File(filePath);
      inputStream = new FileInputStream(downloadFile);

      // Part header: the delimiter, the form field uploadedFile with the local path as filename, a
      // text/plain type and a blank line, after which the raw file bytes follow. If the file
      // cannot be opened, nothing has been written yet.
      outputStream.write(("--" + CONTENT_BOUNDARY + GatewayUtils.crnl +
               "Content-Disposition: form-data; name=\"uploadedFile\"; filename=\"" + filePath + "\"\r\n" +
               "Content-Type: text/plain\r\n" +
               "\r\n").getBytes());
    }
    catch (IOException ioe)
    {
      appendDetails(Messages.getString("Start9800WebUpgradeLayer.Status.ErrorStartingPost") + GatewayUtils.nl);
      appendDetails(ioe.getMessage() + GatewayUtils.nl);

      GUIAlertBox.displayError(this, Messages.getString("Start9800WebUpgradeLayer.Alert.StartTheFilePost") + readerURL, ioe);
      stopUpgrade();
      return;
    }

    // The label switches to a monospaced font while it shows byte counts, and every exit path from
    // here restores oldFont.
    Font oldFont = progressLabel.getFont();
    progressLabel.setFont(new Font("Monospaced", Font.BOLD, 12));
    int numBytesRead = -1;
    int totalBytesRead = 0;
    // The file length is read once and serves as the divisor for the percentage.
    long fileSize = downloadFile.length();
    try
    {
      byte[] fileBuffer = new byte[FILE_UPLOAD_BUFFER_SIZE];
      numBytesRead = inputStream.read(fileBuffer, 0, fileBuffer.length);
      while (numBytesRead != -1)
      {
        totalBytesRead += numBytesRead;
        outputStream.write(fileBuffer, 0, numBytesRead);

        // The percentage of bytes sent is computed in double, so 100 times a large count cannot
        // overflow an int; 8192 of 20480 bytes gives 40. An empty file never enters the loop, so
        // no division by zero occurs.
        int progress = (int)(100.0 * totalBytesRead / fileSize);
        progressBar.setValue(progress);
        progressLabel.setText(Messages.getString("Start9800WebUpgradeLayer.Progress.UploadingFirmware") + totalBytesRead + "/" + fileSize);

        numBytesRead = inputStream.read(fileBuffer, 0, fileBuffer.length);
      }

      // The closing delimiter ends the multipart body: CRLF, the delimiter line, then two trailing
      // dashes.
      outputStream.write(("\r\n--" + CONTENT_BOUNDARY + "--\r\n").getBytes());
    }
    catch (IOException ioe)
    {
      appendDetails(Messages.getString("Start9800WebUpgradeLayer.Status.ErrorPostingFile") + GatewayUtils.nl);
      appendDetails(ioe.getMessage() + GatewayUtils.nl);

      GUIAlertBox.displayError(this, Messages.getString("Start9800WebUpgradeLayer.Alert.PostTheUpgradeFile") + readerURL, ioe);
      progressLabel.setText(GatewayUtils.mt);
      progressLabel.setFont(oldFont);
      progressBar.setVisible(false);
      stopUpgrade();
      return;
    }
    finally
    {
      // Both streams are closed on success and on failure; closing the output here finishes the
      // request body before the reply is read below.
      if (inputStream != null)
      {
        try
        {
          inputStream.close();
        }
        catch (Exception ex)
        {
        }
      }
      if (outputStream != null)
      {
        try
        {
          outputStream.close();
        }
        catch (Exception ex)
        {
        }
      }
      inputStream = null;
      outputStream = null;
    }

    appendDetails(Messages.getString("Start9800WebUpgradeLayer.Status.UploadComplete"));

//CONNECT AND READ INPUT
    try
    {
      // Reading the reply sends the request if it has not gone yet; with HTTP, an error status
      // such as 401 makes getInputStream throw an IOException.
      readerInputReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
    }
    catch (IOException ioe)
    {
      appendDetails(Messages.getString("Start9800WebUpgradeLayer.Status.ErrorUploadingFile") + GatewayUtils.nl);
      appendDetails(ioe.getMessage() + GatewayUtils.nl);
      // we may get HTTP response code: 401, this is bad.
      if (ioe.getMessage().indexOf("HTTP response code: 401") > 0)
      {
          // A rejected login gets a plain message instead of the error dialog with exception
          // details.
          GUIAlertBox.displayMessage(this, Messages.getString("Start9800WebUpgradeLayer.Alert.ErrorConnectingToReaderUpgrader"));
      }
      else
      {
          GUIAlertBox.displayError(this, Messages.getString("Start9800WebUpgradeLayer.Alert.UploadTheFile") + readerURL, ioe);
      }
      try
      {
        readerInputReader.close();
      }
      catch (Exception ex)
      {
      }
      readerInputReader = null;
      progressLabel.setText(GatewayUtils.mt);
      progressLabel.setFont(oldFont);
      progressBar.setVisible(false);
      stopUpgrade();
      return;
    }

    // The reply stream stays open here so that steps 3 and 4 can read the reader's status lines.
    progressLabel.setText(GatewayUtils.mt);
    progressLabel.setFont(oldFont);
    progressBar.setVisible(false);
    // Advance to unpacking.
    stepNumber++;
  }

  //==========================================================================

  private void unpackFirmware()
  {
    progressLabel.setText(Messages.getString("Start9800WebUpgradeLayer.Progress.UnpackingFirmware"));
    // Unpacking gives no byte counts, so the bar runs in indeterminate mode while readLine blocks
    // on the reply.
    progressBar.setIndeterminate(true);
    progressBar.setVisible(true);

    appendDetails(Messages.getString("Start9800WebUpgradeLayer.Status.WaitingForReaderToUnpack"));
    String readerResponse = null;
    try
    {
      // The first reply line is the unpack status, and the call blocks until the reader sends it.
      // A null line (reply ended) makes equals below throw, and the catch treats that as a
      // failure.
      readerResponse = readerInputReader.readLine();
      appendDetails("<<< " + readerResponse + GatewayUtils.nl);

      // Here is the response from the reader.
      // 0 = all good.
      // anything else is an error, followed by a line of error text.

      if (!readerResponse.equals("0"))
      {
        // On failure, a second line carries the error text, which becomes the exception message
        // shown in the dialog.
        String errorText = readerInputReader.readLine();
        appendDetails(Messages.getString("Start9800WebUpgradeLayer.Status.UploadResponseEquals") + readerResponse + "'" + GatewayUtils.nl);
        appendDetails("<<< " + errorText + GatewayUtils.nl);

        throw new Exception(errorText);
      }
      appendDetails(Messages.getString("Start9800WebUpgradeLayer.Status.UnpackingSucceeded") + GatewayUtils.nl);
    }
    catch (Exception ex)
    {
      progressBar.setIndeterminate(false);
      progressBar.setVisible(false);
      appendDetails(Messages.getString("Start9800WebUpgradeLayer.Status.ErrorUnpacking") + GatewayUtils.nl);
      appendDetails(ex.getMessage() + GatewayUtils.nl);

      GUIAlertBox.displayError(this, Messages.getString("Start9800WebUpgradeLayer.Alert.UnpackTheFirmware"), ex);
      try
      {
        readerInputReader.close();
      }
      catch (IOException ioe)
      {
      }
      readerInputReader = null;
      stopUpgrade();
    }
    // This runs after both success and the catch. After a failure, stopUpgrade has set -1, so the
    // increment leaves 0, which runLayer treats as stopped.
    progressLabel.setText(GatewayUtils.mt);
    progressBar.setVisible(false);
    stepNumber++;
  }

  //==========================================================================

  private void installFirmware()
  {
    progressLabel.setText(Messages.getString("Start9800WebUpgradeLayer.Progress.InstallingFirmware"));
    progressBar.setIndeterminate(true);
    progressBar.setVisible(true);

    appendDetails(Messages.getString("Start9800WebUpgradeLayer.Status.WaitingForReaderToInstall"));

    String readerResponse = null;
    try
    {
      // The next line of the same reply stream is the install result.
      readerResponse = readerInputReader.readLine();
      appendDetails("<<< " + readerResponse + GatewayUtils.nl);
    }
    catch (Exception ex)
    {
      progressBar.setIndeterminate(false);
      progressBar.setVisible(false);
      appendDetails(Messages.getString("Start9800WebUpgradeLayer.Status.ErrorWaitingForInstall") + GatewayUtils.nl);
      appendDetails(ex.getMessage() + GatewayUtils.nl);

      GUIAlertBox.displayError(this, Messages.getString("Start9800WebUpgradeLayer.Alert.WaitForInstall"), ex);
      try
      {
        readerInputReader.close();
      }
      catch (IOException ioe)
      {
      }
      readerInputReader = null;
      stopUpgrade();
      return;
    }
    // Install = 0 good
    // Don't reboot -1 or -256
    // Error any other than that.
    if (readerResponse != null && (readerResponse.equals("0") || readerResponse.equals("-1") || readerResponse.equals("-256")))
    {
      appendDetails(Messages.getString("Start9800WebUpgradeLayer.Status.InstallationSucceeded") + GatewayUtils.nl);
      // -1 and -256 mean no reboot is needed, so the reboot step is skipped.
      if (readerResponse.equals("-1") || readerResponse.equals("-256"))
      {
          appendDetails(Messages.getString("Start9800WebUpgradeLayer.Status.NoRebootRequired"));
          // Extra increment: together with the one at the end, stepNumber goes from 4 to 6, so
          // runLayer next runs finish instead of rebootReader.
          stepNumber++;
      }
    }
    else
    {
    try
    {
      // Any other status, including a null line, is followed by a line of error text. Throwing it
      // sends that text through the same failure handling as a read error.
      String errorText = readerInputReader.readLine();
      appendDetails("<<< " + errorText + GatewayUtils.nl);

      throw new Exception(errorText);
    }
    catch (Exception ex2)
    {
      progressBar.setIndeterminate(false);
      progressBar.setVisible(false);
      appendDetails(Messages.getString("Start9800WebUpgradeLayer.Status.InstallFailed") + GatewayUtils.nl);
      appendDetails(ex2.getMessage() + GatewayUtils.nl);

      GUIAlertBox.displayError(this, Messages.getString("Start9800WebUpgradeLayer.Alert.InstallTheFirmware"), ex2);
      try
      {
        readerInputReader.close();
      }
      catch (IOException ioe)
      {
      }
      readerInputReader = null;
      stopUpgrade();
    }
    }
    progressLabel.setText(GatewayUtils.mt);
    progressBar.setIndeterminate(false);
    progressBar.setVisible(false);
    // On success this moves 4 to 5, or to 6 after the skip above; after a failure it turns -1 into
    // 0.
    stepNumber++;
  }

  //==========================================================================

  private void rebootReader()
  {
    progressLabel.setText(Messages.getString("Start9800WebUpgradeLayer.Progress.Rebooting"));
    appendDetails(Messages.getString("Start9800WebUpgradeLayer.Status.Rebooting"));
    try
    {
      appendDetails(Messages.getString("Start9800WebUpgradeLayer.Status.WaitingForReboot"));

      // The connection is closed while the reader restarts; reopening it below is the test that
      // the reader is back.
      reader.close();
      boolean exit = false;
      // The one-minute limit counts from here, so it includes the initial 10-second wait.
      long startTime = System.currentTimeMillis();

      progressBar.setIndeterminate(true);
      progressBar.setVisible(true);

      // give the reader a chance to actually do something!
      try
      {
        // No reopen is tried during the first 10 seconds.
        Thread.sleep(10000);
      }
      catch (InterruptedException iex)
      {
      }

      do
      {
        try
        {
          // Checks then come every 2 seconds, starting about 12 seconds in.
          Thread.sleep(2000);
        }
        catch (InterruptedException iex)
        {
        }
        appendDetails(Messages.getString("Start9800WebUpgradeLayer.Status.StillWaitingForReboot"));
        // Once more than 60 seconds have passed since startTime, the wait ends with a timeout
        // instead of another attempt.
        if (System.currentTimeMillis() - startTime > 60 * 1000) // one minute
        {
          throw new AlienReaderTimeoutException("Timeout Waiting for Reader to Reboot");
        }
        // check whether the reader is back up
        try
        {
          // A successful open ends the loop; failures are ignored and retried on the next pass.
          reader.open();
          exit = true;
        }
        catch (Exception ex)
        {
          // Just ignore....
        }
      }
      while (!exit);

    }
    catch (AlienReaderException err)
    {
      // A timeout or reader error stops the run, and the increment then turns -1 into 0.
      appendDetails(GatewayUtils.nl + Messages.getString("Start9800WebUpgradeLayer.Status.ErrorWaitingForReboot") + GatewayUtils.nl);
      progressBar.setVisible(false);
      progressBar.setIndeterminate(false);
      stopUpgrade();
      stepNumber++;
      return;
    }
    progressBar.setVisible(false);
    progressBar.setIndeterminate(false);
    // The reader is open again, so finish can query it.
    stepNumber++;
  }

  //==========================================================================

  private void finish()
  {
    progressLabel.setText(Messages.getString("Start9800WebUpgradeLayer.Progress.Finishing"));
    appendDetails(GatewayUtils.nl + Messages.getString("Start9800WebUpgradeLayer.Status.Finishing") + GatewayUtils.nl);

    // Computed before reconnecting: true when the reader object holds any login other than
    // alien/password.
    boolean authWasDifferent = !reader.getUsername().equals("alien") || !reader.getPassword().equals("password");
    boolean authWasChanged = false;
    try
    {
      // reconnect to the reader
      reader.close();
      // Closing and reopening gives a fresh connection after the reboot, using the credentials
      // stored in the reader object.
      reader.open();
    }
    catch (AlienReaderException are)
    {
      // unable to reconnect; retry with the default login if another one was in use
      try
      {
        // Retrying with the defaults helps only when a non-default login was in use; if the
        // defaults were the ones that failed, the original error is rethrown to the handler below.
        if (authWasDifferent)
        {
          // we need to reset it
          reader.setUsername("alien");
          reader.setPassword("password");
          reader.close();
          reader.open();
          // Records that the reader now answers to the default login, so a notice is shown after
          // the version check.
          authWasChanged = true;
        }
        else
        {
          throw are;
        }
      }
      catch (AlienReaderException ex2)
      {
        appendDetails(Messages.getString("Start9800WebUpgradeLayer.Status.ErrorReconnecting") + reader.getAddress() + Messages.getString("Start9800WebUpgradeLayer.Status.ErrorReconnecting2") + GatewayUtils.nl);
        // stepNumber is 6 while finish runs, so the alert is shown.
        if (stepNumber > 0)
        {
            GUIAlertBox.displayError(this, Messages.getString("Start9800WebUpgradeLayer.Alert.VerifyTheUpgrade"), ex2);
        }
        stopUpgrade();
        return;
      }
    }

    String newVersion;
    try
    {
        appendDetails(GatewayUtils.nl + Messages.getString("Start9800WebUpgradeLayer.Status.CheckingNewReaderversion") + GatewayUtils.nl);
        // The command and its reply are echoed to the pane and the log; the parsed value is then
        // taken from the reader's last reply.
        doReaderCommand("get ReaderVersion", true, true);
        newVersion = reader.getReaderReplyValueString();
        // Shows the version recorded in openReaderCommunication next to the one read now.
        GUIAlertBox.displayMessage(this,
            Messages.getString("Start9800WebUpgradeLayer.Alert.ReaderUpgradeCompleted") + GatewayUtils.nl +  Messages.getString("Start9800WebUpgradeLayer.Alert.ReaderUpgradeCompleted2") + readerVersion + GatewayUtils.nl +  Messages.getString("Start9800WebUpgradeLayer.Alert.ReaderUpgradeCompleted3") + newVersion);
        
        if (authWasChanged)
        {
          GUIAlertBox.displayMessage(this, Messages.getString("Start9800WebUpgradeLayer.Alert.UsernamePasswordReset"));
        }
    }
    catch (Exception ex2)
    {
        // A failed version check is logged and reported, but the normal stop below still runs.
        appendDetails(Messages.getString("Start9800WebUpgradeLayer.Status.ErrorCheckingNewReaderversion") + ex2.getMessage() + "\"" + GatewayUtils.nl);
        if (stepNumber > 0)
        {
            GUIAlertBox.displayError(this, Messages.getString("Start9800WebUpgradeLayer.Alert.VerifyTheUpgrade2"), ex2);
        }
    }
    // The shared reader's timeout is set to 10000 ms before stopUpgrade closes it.
    reader.setTimeOutMilliseconds(10000);
    stopUpgrade();
    // stopUpgrade set -1, so this leaves 0, which runLayer treats as stopped.
    stepNumber++;
    return;
  }

  //==========================================================================

  private String doReaderCommand(String command, boolean keepOutput, boolean keepInput) throws Exception
  {
    // keepOutput echoes the command with ">>> ", and keepInput echoes the reply with "<<< ".
    if (keepOutput)
    {
      appendDetails(">>> " + command + GatewayUtils.nl);
    }

    try
    {
      String result = reader.doReaderCommand(command);
      if (keepInput)
      {
        appendDetails("<<< " + result + GatewayUtils.nl);
      }

      return result;
    }
    catch (Exception e)
    {
      // The failure text is logged before the exception is rethrown to the caller, which decides
      // how to handle it.
      appendDetails(e.getMessage() + GatewayUtils.nl);
      throw e;
    }
  }

  //==========================================================================

  private void appendDetails(String text)
  {
    // Null text, such as a null exception message, is ignored.
    if (text == null)
    {
      return;
    }

    StringBuffer newReply = new StringBuffer();
    int textLen = text.length();
    for (int i=0; i<textLen; i++)
    {
      char c = text.charAt(i);

      // Carriage returns are dropped, so CRLF lines become plain LF in the pane and the log.
      if (c == '\r')
      {
        c = 0;
      }

      // Character code 2 is shown as the visible marker [CTRL][B]; code 2 followed by A gives
      // "[CTRL][B]A".
      if (c == 2)
      {
        newReply.append("[CTRL][B]");
      }
      // Other codes below 9 are dropped as well, while tab (9), newline (10) and everything above
      // are kept.
      if (c < 9)
      {
        c = 0;
      }

      if (c != 0)
      {
        newReply.append(c);
      }
    }

    // Text that filters down to nothing writes nothing to either place.
    if (newReply.length() > 0)
    {
      detailsTextArea.append(newReply.toString());

      if (upgradeLogWriter != null)
      {
        try
        {
          upgradeLogWriter.write(newReply.toString());
          // The log is flushed after each write, so it holds every line so far even if the program
          // ends mid-upgrade; write errors are ignored.
          upgradeLogWriter.flush();
        }
        catch (IOException ex)
        {
        }
      }
    }
  }

  //==========================================================================

}
