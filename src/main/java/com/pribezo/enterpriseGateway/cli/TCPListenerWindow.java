/*
 * Shows a window that runs a TCP message listener service and logs each message it delivers into a
 * tab chosen by the sending reader's IP address and the message reason. The constructor registers
 * the window as the service's MessageListener, displayWindow loads the interface address and port
 * from preferences, and the start/stop toggle and port field drive startService and stopService.
 * messageReceived builds a tab title, reuses or creates a scrolling log tab, appends the raw data
 * with colored markers, and keeps the view at the bottom if it was already there. The tag list of
 * each message also goes to an optional database layer, which openDB sets up when the listener
 * starts and closeDB tears down when it stops; every part of it returns at once while useODBC is
 * false.
 */
package com.pribezo.enterpriseGateway.cli;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.swing.GUITextArea;
import com.pribezo.core.swing.GUITextField;
import com.pribezo.core.swing.GUIWindow;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.PropertyPanel;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseGateway.common.ScrollBarScroller;
import com.pribezo.enterpriseGateway.preferences.PreferencesAcquire;
import com.pribezo.enterpriseRFID.notify.ErrorMessage;
import com.pribezo.enterpriseRFID.notify.Message;
import com.pribezo.enterpriseRFID.notify.MessageListener;
import com.pribezo.enterpriseRFID.notify.MessageListenerService;
import com.pribezo.enterpriseRFID.tags.Tag;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * Serves as the ActionListener for its own controls and as the MessageListener for the listener
 * service, so one instance receives button, port field and network events.
 */
public class TCPListenerWindow
    extends GUIWindow
    implements ActionListener, MessageListener
{
    // Gui widgets
    private GUITextField portField;
    private JToggleButton startStopButton;
    private JButton removeTabButton;
    private JButton clearTabButton;
    private JButton saveTabButton;
    private JTabbedPane tabbedPane;  
    private String lastSavePath;
    private JLabel addressLabel;

    /**
     * Captions and background colors that resetStartStopButton and actionPerformed switch between
     * to show whether the listener is running.
     */
    private String LISTENER_STOPPED_TEXT = Messages.getString("TCPListenerWindow.ListenerIsStopped");
    private String LISTENER_RUNNING_TEXT = Messages.getString("TCPListenerWindow.ListenerIsRunning");
    private Color LISTENER_STOPPED_COLOR = Color.red;
    private Color LISTENER_RUNNING_COLOR = Color.green;
    private Color LISTENER_FOREGROUND_COLOR = Color.black;
    /**
     * Color for notification markers and raw message data; errorColor marks decode errors.
     */
    private Color notifyColor = Color.yellow;
    private Color errorColor = Color.red;
    private Font LOG_FONT = new Font("Monospaced", Font.PLAIN, 11);
    private Font TAB_FONT = new Font("Monospaced", Font.BOLD, 11);
    private int PREF_WIDTH = 500;
    private int PREF_HEIGHT = 400;
    
    /**
     * Owned by this window: created in the constructor and stopped in closeWindow, so the service
     * does not outlive the window.
     */
    private MessageListenerService listener;

  // alternate database persistence
  private boolean useODBC = false;
  /**
   * useODBC gates every database method; useExcel picks which address, table and column quoting
   * openDB uses.
   */
  private boolean useExcel = false;
  private String dbSQLAddress = "jdbc:mysql://localhost/alien?user=alienuser&password=password";
  private String dbSQLTable = "ALIEN.GATEWAY";
  private String dbExcelAddress = "jdbc:odbc:tags_xldb";
  private String dbExcelTable = "[Sheet1$]";

  /**
   * JDBC objects shared by openDB, the tag handlers and closeDB; openDB fills them when the
   * listener is started and closeDB closes them when it is stopped.
   */
  private Connection connect = null;
  private PreparedStatement preparedInsert = null;
  private PreparedStatement preparedUpdate = null;
  private PreparedStatement preparedQuery = null;
  /**
   * Reused for both the startup table dump and each per-tag query, so it holds whichever result
   * was produced last.
   */
  private ResultSet resultSet = null;
    
  public TCPListenerWindow(java.awt.Frame parentFrame)
  {
    super(parentFrame, 5);
    
    // set window title on GUIDialog
    setTitle(Messages.getString("TCPListenerWindow.Title.TCPListener"));
    // The inherited button panel is hidden; all controls live in the panels built by createGUI.
    getButtonPanel().setVisible(false);

    listener = new MessageListenerService();
    // Registers this window so the service calls messageReceived for each incoming message, with
    // its debug output turned off.
    listener.setMessageListener(this);
    listener.setDebug(false);
    
    // Widgets must exist before displayWindow, which writes to addressLabel and portField.
    createGUI();
  }
  
  
  public boolean closeWindow() 
  {
    if (listener != null) 
    {
      // Stops the service before the window closes so it does not keep running without a window to
      // log into.
      listener.stopService();
    }

    return super.closeWindow();
  }


  public void displayWindow(Component owner, Rectangle bounds) 
  {
    super.displayWindow(owner, bounds);

    // deiconify this frame
    Component comp = this;
    // Walks from this component up through its parents to the first Frame and restores it from an
    // iconified state; the walk stops there, or ends when no parent is left.
    do {
      if (comp instanceof Frame) {
        Frame frame = (Frame) comp;
        frame.setState(Frame.NORMAL);
        break;
      }
      comp = comp.getParent();
    } while (comp != null);  

    // reflect the current listener state on the start/stop button
    resetStartStopButton();

    // update the local IP address
    String localAddress = Preferences.get("Acquire_ListenerIP", PreferencesAcquire.DEFAULT_LISTENER_IP);
    // An empty preference means no interface was chosen, so the local host address from
    // GatewayUtils is used instead.
    if ("".equals(localAddress)) {    
      localAddress = GatewayUtils.getLocalIPAddress();
    }
    // The label shows this address even if the lookup below fails and the listener keeps its
    // previous interface.
    addressLabel.setText(localAddress + " :");

    try {      
      listener.setListenerInterface(InetAddress.getByName(localAddress));
    } catch (UnknownHostException uhe) {
      // keep the previous listener interface
    }
        
    // update the port number
    int listenerPort = Preferences.get("Acquire_ListenerPort", 4000);
    // The port defaults to 4000 when the preference is unset and is pushed into both the field and
    // the service so they match when the window opens.
    portField.setText(listenerPort);
    listener.setListenerPort(listenerPort);
  }
    
    
  private void createGUI()
  { 
    setLayout(new BorderLayout(0,5));
    
    // top controls
    JPanel controlPanel = new JPanel();
    // Controls stack vertically: the listener row first, then the row of tab buttons.
    controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.PAGE_AXIS));
    add(controlPanel, BorderLayout.NORTH);

    // Listener controls
    JPanel listenerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
    controlPanel.add(listenerPanel);
    
    addressLabel = new JLabel(" :");
    addressLabel.setFont(PropertyPanel.smallFont);
    listenerPanel.add(addressLabel);
        
    portField = new GUITextField(2, 5);
    // Restricts input to valid TCP port numbers, 0 through 65535, which actionPerformed later
    // reads with getInteger.
    portField.setNumericalRange(0, 65535);
    portField.setFont(PropertyPanel.smallFont);
    // The field's action event lets actionPerformed apply a new port at once, restarting the
    // service if it is running.
    portField.addActionListener(this);
    listenerPanel.add(portField);

    // Starts unselected with the stopped caption and color; resetStartStopButton brings it in line
    // with the service when the window is shown.
    startStopButton = new JToggleButton(LISTENER_STOPPED_TEXT, false);
    startStopButton.addActionListener(this);
    startStopButton.setFont(PropertyPanel.smallFont);
    startStopButton.setForeground(LISTENER_FOREGROUND_COLOR);
    startStopButton.setBackground(LISTENER_STOPPED_COLOR);
    listenerPanel.add(startStopButton);
    
    // Tab controls
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
    controlPanel.add(buttonPanel);
    
    removeTabButton = new JButton(Messages.getString("TCPListenerWindow.Button.RemoveTab"));
    removeTabButton.addActionListener(this);
    removeTabButton.setFont(PropertyPanel.tinyFont);
    // Tab buttons stay disabled until addListenerTab creates the first tab, and are disabled again
    // when the last tab is removed.
    removeTabButton.setEnabled(false);
    buttonPanel.add(removeTabButton);

    clearTabButton = new JButton(Messages.getString("TCPListenerWindow.Button.ClearTab"));
    clearTabButton.addActionListener(this);
    clearTabButton.setFont(PropertyPanel.tinyFont);
    clearTabButton.setEnabled(false);
    buttonPanel.add(clearTabButton);
    
    saveTabButton = new JButton(Messages.getString("TCPListenerWindow.Button.SaveTab"));
    saveTabButton.addActionListener(this);
    saveTabButton.setFont(PropertyPanel.tinyFont);
    saveTabButton.setEnabled(false);
    buttonPanel.add(saveTabButton);
    
    // center the tabbed pane
    tabbedPane = new JTabbedPane(JTabbedPane.LEFT, JTabbedPane.WRAP_TAB_LAYOUT);
    tabbedPane.setFont(TAB_FONT);
    tabbedPane.setPreferredSize(new Dimension(PREF_WIDTH, PREF_HEIGHT));
    add(tabbedPane, BorderLayout.CENTER);
  }
    
    
  /**
   * Takes the toggle's selected state, caption and color from listener.isRunning rather than from
   * the click, so it also puts the button back to stopped when startService has failed.
   */
  private void resetStartStopButton() 
  {
    if (listener.isRunning()) 
    {
      startStopButton.setSelected(true);
      startStopButton.setText(LISTENER_RUNNING_TEXT);
      startStopButton.setBackground(LISTENER_RUNNING_COLOR);
    }
    else 
    {
      startStopButton.setSelected(false);
      startStopButton.setText(LISTENER_STOPPED_TEXT);
      startStopButton.setBackground(LISTENER_STOPPED_COLOR);
    }
  }
  

  /**
   * Wraps a new log text area in a scroll pane and appends it as the last tab; the tooltip later
   * serves as the default file name in saveSelectedTab. Adding any tab enables all three tab
   * buttons.
   */
  private JScrollPane addListenerTab(String tabTitle, String toolTip)  
  {
    JScrollPane scroller;
    GUITextArea logArea;
        
    logArea = new GUITextArea();
    logArea.setFont(LOG_FONT);
    logArea.setWordWrap(false);
    logArea.setMaxChars(50000);
    scroller = new JScrollPane(logArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    tabbedPane.addTab(tabTitle, null, scroller, toolTip);
        
    // enable tab buttons
    removeTabButton.setEnabled(true);
    clearTabButton.setEnabled(true);
    saveTabButton.setEnabled(true);
        
    return scroller;
  }
  

  /**
   * Opens the JDBC connection and prepares the query, insert and update statements for the chosen
   * table, then prints the table's columns and rows to standard output. Any exception is printed
   * and the method returns, keeping whichever fields were set before it.
   */
  private void openDB()
  {
    if (!useODBC) {
      return;
    }
    
    try {
      // load the Java/MySQL driver
      Class.forName("com.mysql.jdbc.Driver");
      
      String dbTable = "";
      
      // setup the SQL database
      if (useExcel) {
        // The spreadsheet target uses a sheet name as its table and bracketed column names, so it
        // gets its own statement texts; the query is scrollable so handleTagDB can rewind its
        // results after printing them.
        dbTable = dbExcelTable;
        
        // setup the EXCEL database
        connect = DriverManager.getConnection(dbExcelAddress);

        // setup statements with result set
        preparedQuery =
          connect.prepareStatement("SELECT * FROM " + dbTable + " WHERE [epc]=?",
            ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);

        // setup preparedStatements using '?'
        preparedInsert =
          connect.prepareStatement("INSERT INTO " + dbTable + " ([EPC], [COUNT], [ANTENNA], [DATE], [TIME]) VALUES (?, ?, ?, ?, ?)");
                
        preparedUpdate = 
          connect.prepareStatement("UPDATE " + dbTable + " SET [count]=?, [date]=?, [time]=? WHERE [epc] LIKE ?");
      }
      else {
        // Same three statements with plain column names; the query matches the EPC by equality and
        // the update by LIKE.
        dbTable = dbSQLTable;
        
        // setup the MySQL database
        connect = DriverManager.getConnection(dbSQLAddress);
        
        // setup statements with result set
        preparedQuery = connect.prepareStatement("SELECT * FROM " + dbTable + " WHERE epc=?",
            ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
        
        // setup preparedStatements using '?'
        preparedInsert =
              connect.prepareStatement("INSERT INTO " + dbTable + " (EPC, COUNT, ANTENNA, DATE, TIME) VALUES (?, ?, ?, ?, ?)");
                
        preparedUpdate = 
          connect.prepareStatement("UPDATE " + dbTable + " SET count=?, date=?, time=? WHERE epc LIKE ?");
      }

      // dump the table layout and contents to stdout
      Statement queryStatement = connect.createStatement();
      // The whole table is read here only for the printout; the result stays in the shared
      // resultSet field until it is replaced or closed.
      resultSet = queryStatement.executeQuery("SELECT * FROM " + dbTable);
      writeMetaData(resultSet);
      writeResultSet(resultSet); 
        
    }catch (Exception e) {
      e.printStackTrace();
    }
  }
    
    
  /**
   * Prints the table name reported for column 1, then each column's name and SQL type, using
   * 1-based JDBC column indexes.
   */
  private void writeMetaData(ResultSet resultSet) throws SQLException {
    //  Now get some metadata from the database
    
    System.out.println("\nThe columns in the table are: ");

    System.out.println("   Table: " + resultSet.getMetaData().getTableName(1));
    for  (int i = 1; i<= resultSet.getMetaData().getColumnCount(); i++)
    {
      System.out.println("      Column " +i  + " "+ resultSet.getMetaData().getColumnName(i) + " (" + resultSet.getMetaData().getColumnTypeName(i) + ")");
    }
  }

  /**
   * Advances the cursor through every row to the end, reading EPC, DATE, TIME, ANTENNA and COUNT
   * by name; a caller that needs the rows again must rewind it.
   */
  private void writeResultSet(ResultSet resultSet) throws SQLException {
    // ResultSet is initially before the first data set
    System.out.println("Result Set:");
    while (resultSet.next()) {
      // It is possible to get the columns via name
      // also possible to get the columns via the column number
      // which starts at 1
      String epc = resultSet.getString("EPC");
      Date date = resultSet.getDate("DATE");
      Time time = resultSet.getTime("TIME");
      int antenna = resultSet.getInt("ANTENNA");
      int count = resultSet.getInt("COUNT");
      System.out.println("   Tag:" + epc
          + ", Last:" + date + " " + time
          + ", Ant:" + antenna + ", Count:" + count);
    }
  }


  /**
   * Adds a row for the tag holding its ID, renew count, antenna and the discovery timestamp split
   * into date and time columns; the binding order must match the five placeholders in
   * preparedInsert.
   */
  private void insertTag(Tag tag)
  {
    if (!useODBC) {
      return;
    }
    
    try {
      // bind the values using '?'
      preparedInsert.setString(1, tag.getTagID());
      preparedInsert.setInt(2, tag.getRenewCount());
      preparedInsert.setInt(3, tag.getAntenna());
      // Date and time are both built from the same millisecond discovery timestamp, so the two
      // columns describe one instant.
      preparedInsert.setDate(4, new java.sql.Date(tag.getDiscoverTime()));
      preparedInsert.setTime(5, new java.sql.Time(tag.getDiscoverTime()));
      preparedInsert.executeUpdate();

    } catch (SQLException sqe) {
      sqe.printStackTrace();
    }
  }
  
  
  /**
   * Writes the tag's renew count and discovery time into the row whose EPC matches; the ID is
   * parameter 4 because the WHERE clause comes last in preparedUpdate.
   */
  private void updateTag(Tag tag)
  {
    if (!useODBC) {
      return;
    }
    
    try { 
      // bind the new values and update SQL using '?'
      preparedUpdate.setInt(1, tag.getRenewCount());
      preparedUpdate.setDate(2, new java.sql.Date(tag.getDiscoverTime()));
      preparedUpdate.setTime(3, new java.sql.Time(tag.getDiscoverTime()));
      preparedUpdate.setString(4, tag.getTagID());
      preparedUpdate.executeUpdate();
    }
    catch (Exception e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
    }
  }
    

  /**
   * Merges one tag into the table: queries its row by ID, prints the matches, then either adds the
   * stored count to the tag's count and updates the row, or inserts a new row when none exists. A
   * null tag is ignored.
   */
  private void handleTagDB(Tag tag)
  {
    if (!useODBC) {
      return;
    }
    
    if (tag == null) {
      return;
    }
    
    // With insertEvents false, the query-then-merge branch below is the one taken, and insertTag
    // is reached only when no row matches.
    boolean insertEvents = false;
    if (insertEvents) {
      insertTag(tag);
    }
    else 
    {
      try { 
        // Insert a value here where the '?' character is
        preparedQuery.setString(1, tag.getTagID());
      
        // Query the database to get the row for the Tag ID
        resultSet = preparedQuery.executeQuery();
        System.out.print("Matching rows ");
        // writeResultSet leaves the cursor past the last row, so the result is rewound before
        // next() checks for a match.
        writeResultSet(resultSet);
              
        // rewind the result set after printing it
        resultSet.beforeFirst();

        // check if we found the row for the Tag ID
        // before working with the returned Resultset.
        if (resultSet.next()) 
        {  
          // get count
          int oldCount = resultSet.getInt("count");
              
          // update count and make call to update tag in database
          tag.setRenewCount(oldCount + tag.getRenewCount());
          // Example: a stored count of 7 and a tag renew count of 3 set the tag to 10, and 10 is
          // written back; the Tag object keeps the summed value afterwards.
          updateTag(tag);
        }
        else 
        {  // tag did not exist - just insert it with current count
          insertTag(tag);
        }
            
      } catch (SQLException sqe) {
        sqe.printStackTrace();
      }
    }
  }
    
    
  /**
   * Passes each tag of a message to handleTagDB in array order; a null list does nothing.
   */
  private void handleTagsDB(Tag[] taglist)
  {
    if (!useODBC) {
      return;
    }
    
    if (taglist != null) {
      for (int i=0; i<taglist.length; i++) {
        handleTagDB(taglist[i]);
      }
    }
  }
    
    
  /**
   * Closes the result set, the three statements and then the connection, each in its own try block
   * so a failure on one does not stop the others from closing.
   */
  private void closeDB()
  {
    if (!useODBC) {
      return;
    }
    
    if (resultSet != null) {
      try {
        resultSet.close();
      } catch(Exception e) {
        e.printStackTrace();
      } 
    }
    if (preparedQuery != null) {
      try {
        preparedQuery.close();
      } catch(Exception e) {
        e.printStackTrace();
      } 
    }
    if (preparedInsert != null) {
      try {
        preparedInsert.close();
      } catch(Exception e) {
        e.printStackTrace();
      } 
    }
    if (preparedUpdate != null) {
      try {
        preparedUpdate.close();
      } catch(Exception e) {
        e.printStackTrace();
      } 
    }
    if (connect != null) {
      try {
        connect.close();
      } catch(Exception e) {
        e.printStackTrace();
      } 
    }
  }

  
  /**
   * Calls the GUIWindow handler first, then dispatches on the event source: the toggle starts or
   * stops the service, the port field changes the port, and the three tab buttons act on the
   * selected tab.
   */
  public void actionPerformed(ActionEvent event)
  {
    super.actionPerformed(event);
    
    Object eventSource = event.getSource();
  
    // Start or stop the listener
    if (eventSource == startStopButton)
    {
      // start the listener
      if (startStopButton.isSelected()) 
      {
        // The port is read from the field just before the service starts.
        listener.setListenerPort(portField.getInteger());
        try {
          listener.startService();
        } catch (IOException ioe) {
          GUIAlertBox.displayError(this, Messages.getString("TCPListenerWindow.Alert.StartTheListener"), ioe);
        }
        // openDB runs whether or not startService succeeded; resetStartStopButton then sets the
        // toggle from the service's actual state.
        openDB();
        
        resetStartStopButton();
      }
      // stop the listener
      else 
      {
        // The click has already deselected the toggle, so only its caption and color are changed
        // here.
        listener.stopService();
        startStopButton.setText(LISTENER_STOPPED_TEXT);
        startStopButton.setBackground(LISTENER_STOPPED_COLOR);
        closeDB();
      }
    }
    
    // Change the listener port
    else if (eventSource == portField)
    {
      // if running, stop the listener, change the port, and restart it
      if (listener.isRunning()) 
      {
        // A running service is stopped, given the new port and restarted; if the restart fails the
        // toggle is set back to stopped here, since resetStartStopButton is not called on this
        // path.
        listener.stopService();
        listener.setListenerPort(portField.getInteger());
        try {
          listener.startService();
        } catch (IOException ioe) {
          startStopButton.setText(LISTENER_STOPPED_TEXT);
          startStopButton.setBackground(LISTENER_STOPPED_COLOR);
          startStopButton.setSelected(false);
          GUIAlertBox.displayError(this, Messages.getString("TCPListenerWindow.Alert.StartTheListener"), ioe);
        }
      }
      // if not running, just change the port
      else 
      {
        // While stopped, the port is only stored and takes effect on the next start.
        listener.setListenerPort(portField.getInteger());
      }
    }
    
    // Remove the selected tab
    else if (eventSource == removeTabButton)
    {
      // This button is disabled whenever no tabs exist, so there is a selected tab to remove; once
      // the last one goes, all three tab buttons are disabled again.
      tabbedPane.remove(tabbedPane.getSelectedIndex());
      if (tabbedPane.getComponentCount() == 0) 
      {
        removeTabButton.setEnabled(false);
        clearTabButton.setEnabled(false);
        saveTabButton.setEnabled(false);
      }
    }
    
    // Clear the selected tab
    else if (eventSource == clearTabButton)
    {
      // Each tab component is the JScrollPane made by addListenerTab, whose view is the log
      // GUITextArea.
      JScrollPane scroller = (JScrollPane) tabbedPane.getSelectedComponent();
      GUITextArea logArea = (GUITextArea) scroller.getViewport().getView();
      logArea.setText("");
    }
    
    // Save the selected tab
    else if (eventSource == saveTabButton)
    {     
      saveSelectedTab();
    }
  }
    
  
  /**
   * Writes the selected tab's text to a file chosen in a save dialog, one line at a time, dropping
   * blank lines and ending each with the platform line separator; an empty log returns without
   * opening the dialog.
   */
  private void saveSelectedTab() 
  {
    JScrollPane scroller = (JScrollPane) tabbedPane.getSelectedComponent();
    GUITextArea logArea = (GUITextArea) scroller.getViewport().getView();
    
    // return if the textArea is empty
    if (logArea.getText() == null || (logArea.getText().equals(""))) return;
    
    // Create a file chooser
    JFileChooser fileChooser = new JFileChooser(lastSavePath);
    fileChooser.setPreferredSize(new Dimension(600, 400));
    // The default name is the tab tooltip plus .txt, so a tag stream tab's log is offered as the
    // reader address followed by _tagstream.txt.
    String filename = tabbedPane.getToolTipTextAt(tabbedPane.getSelectedIndex()) + ".txt";
    fileChooser.setSelectedFile(new File(lastSavePath, filename));
    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fileChooser.setDialogTitle(Messages.getString("TCPListenerWindow.Dialog.SaveLog.Title"));
    
    // Open the file chooser in save mode
    int returnVal = fileChooser.showSaveDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION) 
    {
      File file = fileChooser.getSelectedFile();
      // The full path of the chosen file is remembered and used as the starting location for the
      // next save dialog.
      lastSavePath = file.getAbsolutePath();
      try 
      {
        // read the text area as a string and use a bufferedReader to read line by line
        StringReader stringReader = new StringReader(logArea.getText());
        BufferedReader bufferedReader = new BufferedReader(stringReader);
        FileWriter fileWriter = new FileWriter(file); 
        String line = null;
                
        String newLine = System.getProperty("line.separator");

        // write a line at a time, ending each with the platform line separator
        do
        {
          // readLine returns null at the end of the text, which ends the loop, so the null check
          // guards the final pass.
          line = bufferedReader.readLine(); 
          if (line != null) 
          {
            line.replaceAll(GatewayUtils.nl, "");
            line.replaceAll(GatewayUtils.cr, "");

            // blank lines are skipped
            if (!line.equals("")) 
            {
              fileWriter.write(line);
              fileWriter.write(newLine);
            }
          }
                    
        }while (line != null);
                
        // The writer is closed after the last line; if reading or writing throws, the alert box
        // reports it instead.
        fileWriter.close();
      }
      catch (Exception ex) 
      {
        GUIAlertBox.displayError(this, Messages.getString("TCPListenerWindow.Alert.SaveListenerLog"), ex);
      }
    }

  }
    
    
    
  //------------------------------------
  // MessageListener implementation
  //------------------------------------
  /**
   * Runs the code necessary to respond to a notification message from the listener service.
   * 
   */
  public synchronized void messageReceived(Message message) 
  {
    JScrollPane scroller;
    GUITextArea logArea = null;
    boolean isANotification = false;
    boolean scrollerWasAtEnd = false;
    String tabTitle;
    String tabTip;
        
    if (message == null) 
    {
      return;
    }
        
    // get the tag of the tab to match by using the IP address of the reader and the reason for the notification
    tabTitle = "<html>" + message.getReaderIPAddress();      
    // The title, wrapped in HTML to show two lines, identifies the tab; the tooltip is the plain
    // address with a suffix for the message kind and doubles as the save file name.
    tabTip = message.getReaderIPAddress();
    
    // The reason picks the tab kind: TAG STREAM and IO STREAM get their own tabs, a reason equal
    // to GatewayUtils.mt gets an unlabeled notify tab without markers, and any other reason, null
    // included, becomes a marked notification.
    if ((message.getReason() != null) && (message.getReason().equals("TAG STREAM"))) 
    {
      tabTitle += "<br>" + Messages.getString("TCPListenerWindow.TabTitle.TagStream") + "</html>";
      tabTip += "_tagstream";
    }
    else if ((message.getReason() != null) && (message.getReason().equals("IO STREAM"))) 
    {
      tabTitle += "<br>" + Messages.getString("TCPListenerWindow.TabTitle.IOStream") + "</html>";
      tabTip += "_iostream";
    }
    else if (GatewayUtils.mt.equals(message.getReason())) 
    {
      isANotification = false;      
      tabTitle += "<br></html>";
      tabTip += "_notify";
    }
    else 
    {
      isANotification = true;
      tabTitle += "<br>" + Messages.getString("TCPListenerWindow.TabTitle.Notification") + "</html>";
      tabTip += "_notify";
    }
    
    // find the correct log tab - if the tab does not exist create a new one
    int tabPos = tabbedPane.indexOfTab(tabTitle);
    // indexOfTab matches the exact title, so messages with the same reader and kind share one tab
    // and a new pair gets a new tab.
    if (tabPos == -1) 
    {
      scroller = addListenerTab(tabTitle, tabTip);
    }
    else 
    {
      scroller = (JScrollPane) tabbedPane.getComponentAt(tabPos);
    }
    
    // calculate if the scroller is at the bottom before adding the text to the logArea
    JScrollBar vScrollBar = scroller.getVerticalScrollBar();
    int scrollValue = vScrollBar.getValue();
    int scrollMax = vScrollBar.getMaximum();
    int scrollVis = vScrollBar.getVisibleAmount();
    // The view counts as at the end when it is within an eighth of the range of the bottom:
    // maximum 800 and visible 200 give 800 - 200 - 100 = 500, so any value of 500 or more counts.
    scrollerWasAtEnd = (scrollValue >= (scrollMax - scrollVis - (scrollMax/8)));

    // only the notification tabs will be marked up if necessary - other tabs will get straight text
    logArea = (GUITextArea) scroller.getViewport().getView();
    // Only marked notifications get begin and end marker lines around their data.
    if (isANotification) 
    {
      // information notification
      logArea.append(GatewayUtils.nl + Messages.getString("TCPListenerWindow.NotifyMsg.Begin"), notifyColor);
      logArea.append(GatewayUtils.nl + Messages.getString("TCPListenerWindow.NotifyMsg.MessageReceived") + GatewayUtils.nl, notifyColor);
    }
    
    // check for error
    if (message instanceof ErrorMessage)
    {
      // A decode error adds a heading and the message reason in the error color before the raw
      // data.
      logArea.append(GatewayUtils.nl + Messages.getString("TCPListenerWindow.NotifyMsg.ErrorDecoding") +
          GatewayUtils.nl, errorColor);
      logArea.append(message.getReason() + GatewayUtils.nl, errorColor);
    }

    // add the text to the log
    logArea.append(message.getRawData(), notifyColor);
    
    if (isANotification) 
    {
      // information notification
      logArea.append(GatewayUtils.nl + Messages.getString("TCPListenerWindow.NotifyMsg.EndOfMessage"), notifyColor);
      logArea.append(GatewayUtils.nl + Messages.getString("TCPListenerWindow.NotifyMsg.End"), notifyColor);
    }
    // Every message ends with GatewayUtils.nl; after the scroll check, the tags it carries go to
    // handleTagsDB, which returns at once unless useODBC is set.
    logArea.append(GatewayUtils.nl);
    
    // scroll the scrollBar to its end if it was at the end before adding the text
    if (scrollerWasAtEnd)
    {
      // The scroll is queued with invokeLater so it runs after the text appended here has been
      // processed and the scrollbar range has grown.
      SwingUtilities.invokeLater(new ScrollBarScroller(vScrollBar));
    }

    // insert into or update database
    handleTagsDB(message.getTagList());
  }

}
