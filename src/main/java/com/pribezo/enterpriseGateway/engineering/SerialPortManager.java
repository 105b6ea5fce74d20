/*
 * Lets a user find RFID readers on the host's serial ports and change a found reader's baud rate.
 * The scan button starts a worker thread running run(), which clears the table model and calls
 * scanSerialPorts(). That method probes each port through scanSerialPort(), which reports progress
 * and results into SerialTableModel through updateSerialPort(). Editing the baud cell of a found
 * reader calls setValueAt(), which reprograms the device through changeReaderBaudRate(). The
 * window and the worker share workerThread and isRunning, which closeWindow() uses to stop a scan
 * and wait for it to end.
 */
package com.pribezo.enterpriseGateway.engineering;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.swing.GUIWindow;
import com.pribezo.core.swing.Utilities;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.PropertyPanel;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;
import com.pribezo.enterpriseRFID.reader.AlienReaderConnectionException;
import com.pribezo.enterpriseRFID.reader.AlienReaderException;
import com.pribezo.enterpriseRFID.reader.AlienReaderTimeoutException;
import com.pribezo.enterpriseRFID.util.SerialManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class SerialPortManager extends GUIWindow implements ActionListener, Runnable {
	
	/**
	 * Relabelled during a scan to show the port being probed, and disabled while run() executes so
	 * a second scan cannot start.
	 */
	private JButton scanButton;
	private SerialTableModel tableModel;

	/**
	 * Set to null by closeWindow() as a stop signal; scanSerialPorts() checks it before each port.
	 */
	private Thread workerThread;
	/**
	 * True from the start to the end of run(); closeWindow() polls it to know when the worker has
	 * returned.
	 */
	private boolean isRunning;

	private static final String SCAN_BUTTON_TEXT = Messages.getString("SerialPortManager.Button.ScanSerialPorts"); //$NON-NLS-1$
	private static final String NO_READER_NAME = Messages.getString("SerialPortManager.ReaderName.NoReader"); //$NON-NLS-1$
	private static final String PORT_BUSY_NAME = Messages.getString("SerialPortManager.ReaderName.SerialPortBusy"); //$NON-NLS-1$

	/**
	 * Hides the inherited button panel, since the scan button and the table carry all interaction,
	 * and puts the title panel above the center panel.
	 */
	public SerialPortManager(Frame parentFrame) {
		super(parentFrame, 6);

		getButtonPanel().setVisible(false);
		setTitle(Messages.getString("SerialPortManager.Title")); //$NON-NLS-1$
		setLayout(new BorderLayout(10, 10));
		add(createTitlePanel(), BorderLayout.NORTH);
		add(createCenterPanel(), BorderLayout.CENTER);
	}

	public boolean closeWindow() {
	    Utilities.setMouseBusy(this);
        // Clearing the reference does not interrupt the thread: the port being probed is finished,
        // and the loop in scanSerialPorts() returns before the next port.
        workerThread = null;
	    // Polls every 100 ms until run() clears the flag, so the window is only closed after the
	    // worker has stopped touching the button and table.
	    while (isRunning) {
	        try {
	            Thread.sleep(100);
	        } catch (InterruptedException e) {}
	    }
	    Utilities.setMouseNormal(this);
		return super.closeWindow();
	}

	/**
	 * Walks up the parent chain to the first Frame and sets it to NORMAL, which restores it if it
	 * was minimized.
	 */
	public void displayWindow(Component owner, Rectangle rectangle) {
		super.displayWindow(owner, rectangle);

		// Restore the enclosing frame in case it is minimized
		Component c = this;
		do {
			if (c instanceof Frame) {
				Frame f = (Frame) c;
				f.setState(Frame.NORMAL);
				break;
			}
			c = c.getParent();
		} while (c != null);
		// Resets the flag each time the window is shown, so a later closeWindow() does not wait on
		// a stale value.
		isRunning = false;
	}

	private Component createTitlePanel() {
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

		// Title
		JLabel jl = new JLabel(Messages.getString("SerialPortManager.PageTitle")); //$NON-NLS-1$
		jl.setFont(new Font(GatewayUtils.sserif, Font.BOLD, 28));
		jl.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.add(jl);

		// Instructions
		StringBuffer sb = new StringBuffer("<HTML>"); //$NON-NLS-1$
		sb.append(Messages.getString("SerialPortManager.InstructionsHTML1")); //$NON-NLS-1$
		sb.append(Messages.getString("SerialPortManager.InstructionsHTML2")); //$NON-NLS-1$
		sb.append(Messages.getString("SerialPortManager.InstructionsHTML3")); //$NON-NLS-1$
		sb.append(Messages.getString("SerialPortManager.InstructionsHTML4")); //$NON-NLS-1$
		// Inserts the scan button's own label between the fifth and sixth message parts, so the
		// instructions name the button exactly as it appears.
		sb.append(Messages.getString("SerialPortManager.InstructionsHTML5") + SCAN_BUTTON_TEXT + Messages.getString("SerialPortManager.InstructionsHTML6")); //$NON-NLS-1$ //$NON-NLS-2$
		JLabel instructions = new JLabel(sb.toString(), SwingConstants.CENTER);
		instructions.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.add(instructions);

		return panel;
	}

	private Component createCenterPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		// One constraint object is reused: the button goes in row 0, then gridy is advanced so the
		// table sits below it.
		GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(20, 10, 0, 10), 2, 2);

		// Scan button
		this.scanButton = new JButton(SerialPortManager.SCAN_BUTTON_TEXT);
		this.scanButton.setPreferredSize(new Dimension(200, 30));
		this.scanButton.addActionListener(this);
		panel.add(this.scanButton, c);

		// Table
		this.tableModel = new SerialTableModel(this, this);
		// The model is shared with scanSerialPort(), which fills it from the worker thread while
		// this table displays it.
		JTable table = new JTable(this.tableModel);
		table.getColumnModel().getColumn(0).setPreferredWidth(100);
		table.getColumnModel().getColumn(1).setPreferredWidth(350);
		table.getColumnModel().getColumn(2).setPreferredWidth(100);
		table.setRowHeight(30);
		table.setCellSelectionEnabled(false);
		table.getTableHeader().setReorderingAllowed(false);

		// Column 2 holds the baud rate; the combo box editor limits edits to the five rates that
		// scanSerialPort() also probes.
		TableColumn baudColumn = table.getColumnModel().getColumn(2);
		JComboBox comboBox = new JComboBox();
		comboBox.addItem("115200"); //$NON-NLS-1$
		comboBox.addItem("57600"); //$NON-NLS-1$
		comboBox.addItem("38400"); //$NON-NLS-1$
		comboBox.addItem("19200"); //$NON-NLS-1$
		comboBox.addItem("9600"); //$NON-NLS-1$
		baudColumn.setCellEditor(new DefaultCellEditor(comboBox));
		// The renderer shows a combo box only for rows that have a baud rate; other rows render as
		// a plain label.
		baudColumn.setCellRenderer(new ComboBoxRenderer(this));

		// ScrollPane
		JScrollPane scrollPane = new JScrollPane(table);
		Border lineBorder = BorderFactory.createLineBorder(PropertyPanel.foregroundColor);
		TitledBorder titleBorder = BorderFactory.createTitledBorder(lineBorder, Messages.getString("SerialPortManager.DiscoveredReaders")); //$NON-NLS-1$
		titleBorder.setTitleColor(PropertyPanel.foregroundColor);
		scrollPane.setBorder(BorderFactory.createCompoundBorder(titleBorder, BorderFactory.createEmptyBorder(10, 10, 10, 10)));
		c.gridy++;
		scrollPane.setPreferredSize(new Dimension(650, 200));
		scrollPane.setMinimumSize(new Dimension(600, 200));
		panel.add(scrollPane, c);

		return panel;
	}

	/**
	 * Probes ports in the order SerialManager lists them and restores the button text when the
	 * list is finished; a null list leaves the table empty.
	 */
	private void scanSerialPorts() {
		new SerialManager();
		Vector serialPortList = SerialManager.getSerialPortList();
		if (serialPortList != null) {
			for (int i = 0; i < serialPortList.size(); i++) {
			    // Stop point for closeWindow(): checked once per port, so a close request takes
			    // effect between ports, not during one.
			    if (workerThread == null) {return;}
				String serialPortName = (String) serialPortList.elementAt(i);
				this.scanButton.setText(Messages.getString("SerialPortManager.Button.Scanning") + GatewayUtils.spc + serialPortName); //$NON-NLS-1$
				scanSerialPort(serialPortName);
			}
		}
		this.scanButton.setText(SerialPortManager.SCAN_BUTTON_TEXT);
	}

	/**
	 * Tries each baud rate from fastest to slowest and stops at the first that answers. For
	 * example, a reader at 38400 times out at 115200 and 57600, then is recorded at 38400. Every
	 * attempt ends in the finally block, so the port is released before the next rate or the next
	 * port.
	 */
	private void scanSerialPort(String serialPortName) {
		AlienClass1Reader reader = new AlienClass1Reader(serialPortName);

		// Same rates as the baud editor's combo box, so a detected rate can always be selected
		// there.
		int[] baudrates	= { 115200, 57600, 38400, 19200, 9600 };

		for (int i = 0; i < baudrates.length; i++) {
		    try {
	    		// Shows the rate being tried in the reader column, with baud 0, which leaves the
	    		// baud cell without a value.
	    		this.tableModel.updateSerialPort(serialPortName, Messages.getString("SerialPortManager.Checking")+baudrates[i]+Messages.getString("SerialPortManager.DotDotDot"), 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				reader.setSerialBaudRate(baudrates[i]);
				// The 200 ms timeout keeps a silent port from stalling the scan; each rate costs
				// about that much when nothing answers.
				reader.setTimeOutMilliseconds(200);
				// Skips the open-time check, so open() succeeds on a port whose device has not yet
				// been identified; the prompt check below decides instead.
				reader.setValidateOpen(false);
				reader.open();

				// Two line endings, 10 ms apart, make a listening reader print its prompt.
				reader.sendString(GatewayUtils.crnl);
				Thread.sleep(10);
				reader.sendString(GatewayUtils.crnl);

				// The first reply is discarded and only the second is tested, so the test reads
				// the reply to the second line ending.
				String response = reader.receiveString(true).trim();
				response = reader.receiveString(true).trim();
				// A reply starting with "Alien" counts as a detected reader; any other reply
				// closes the port and moves on to the next rate.
				if (response.startsWith("Alien")) { //$NON-NLS-1$
					String readerType = reader.getReaderType();
					// Cuts the type at " (". For example, "Model (extra)" gives breakPos 5 and is
					// shown as "Model"; a type without " (" is kept whole.
					int breakPos = readerType.indexOf(" ("); //$NON-NLS-1$
					if (breakPos < 0) {breakPos = readerType.length();}
		    		this.tableModel.updateSerialPort(serialPortName, reader.getReaderType().substring(0, breakPos), baudrates[i]);
		    		return;
				} else {
					reader.close();
				}
			} catch (AlienReaderTimeoutException toe) {
				// do nothing
			} catch (AlienReaderConnectionException arce) {
	    		// A connection failure means the port could not be opened, so the port is marked
	    		// busy and no other rates are tried.
	    		this.tableModel.updateSerialPort(serialPortName, SerialPortManager.PORT_BUSY_NAME, 0);
	    		return;
			} catch (Exception e) {
				// Any other failure shows an error naming the port and ends the probe for that
				// port, so the row keeps its last "Checking" text.
				GUIAlertBox.displayError(this, new StringBuffer("detect a reader at ").append(serialPortName).toString(), e); //$NON-NLS-1$
	    		return;
			} finally {
				// Runs on every path, including the early returns, so the port is never left open.
				reader.close();
			}
		}
		// Reached only when every rate timed out or gave a non-matching reply.
		this.tableModel.updateSerialPort(serialPortName, SerialPortManager.NO_READER_NAME, 0);
	}

	// ---------- ActionListener ----------

	public void actionPerformed(ActionEvent event) {
		// Each click starts a new thread; run() disables the button, which keeps two scans from
		// running at once.
		this.workerThread = new Thread(this);
		this.workerThread.start();
	}

	// ---------- Inner-Classes ----------

	static class SerialTableModel extends AbstractTableModel {

		// Members
		protected int NUM_COLUMNS;
		protected int START_NUM_ROWS;
		/**
		 * Count of updateSerialPort() calls since the last clear(); it bounds the search for an
		 * existing row.
		 */
		protected int nextEmptyRow;
		/**
		 * Row count reported to the table. It grows only when an update adds a record and numRows
		 * is not above nextEmptyRow.
		 */
		protected int numRows;
		String portName, readerName, baudName;
		/**
		 * Holds ReaderSerialRecord entries in display order; getValueAt() reads row n from element
		 * n.
		 */
		protected Vector readerList;
		protected Component parentComponent;

		// Constructors
		public SerialTableModel(final SerialPortManager serialPortManager, Component parent) {
			this.serialPortManager = serialPortManager;
			this.NUM_COLUMNS = 3;
			this.START_NUM_ROWS = 0;
			this.nextEmptyRow = 0;
			this.numRows = 0;
			this.portName = Messages.getString("SerialPortManager.Column.Port"); //$NON-NLS-1$
			this.readerName = Messages.getString("SerialPortManager.Column.Reader"); //$NON-NLS-1$
			this.baudName = Messages.getString("SerialPortManager.Column.Baud"); //$NON-NLS-1$
			this.readerList = null;
			this.readerList = new Vector();
			this.parentComponent = parent;
		}

		// Methods of the class
		public String getColumnName(int c) {
			// Out-of-range columns get GatewayUtils.mt as their header.
			switch (c) {
				case 0:
					return (this.portName);
				case 1:
					return (this.readerName);
				case 2:
					return (this.baudName);
				default:
					return (GatewayUtils.mt);
			}
		}

		public synchronized int getColumnCount() {
			return (this.NUM_COLUMNS);
		}

		public synchronized int getRowCount() {
			// With START_NUM_ROWS at 0, the table shows exactly numRows rows.
			if (this.numRows < this.START_NUM_ROWS) {
				return (this.START_NUM_ROWS);
			} else {
				return (this.numRows);
			}
		}

		public synchronized Object getValueAt(int row, int col) {
			try {
				// Any exception, such as a row beyond the list or a baud string that cannot be
				// parsed into an Integer, falls through and returns GatewayUtils.mt.
				ReaderSerialRecord readerRecord = (ReaderSerialRecord) this.readerList.elementAt(row);
				switch (col) {
					case 0:
						return (readerRecord.serialPort);
					case 1:
						return (readerRecord.readerName);
					case 2: {
					    Integer integer = new Integer(readerRecord.baudRate);
						return integer;
					}
					default:
						break;
				}
			} catch (Exception e) {}

			return GatewayUtils.mt;
		}

		public Class getColumnClass(int c) {
			// Uses row 0 to decide each column's class. On an empty table, getValueAt() returns
			// GatewayUtils.mt, so its class is used.
			return this.getValueAt(0, c).getClass();
		}


		public boolean isCellEditable(int row, int col) {
			// Only the baud column can be edited, and only on rows naming a detected reader, not
			// on the no-reader or busy markers.
			if (col!=2)
			    {return(false);}

			String readerName=(String)getValueAt(row,1);
			return(!(SerialPortManager.NO_READER_NAME.equals (readerName)) && !(SerialPortManager.PORT_BUSY_NAME.equals (readerName)));
		}

		public void setValueAt(Object value, int row, int col) {
			// Ignores writes to rows outside the reported row count.
			if ((row<0)||(row>=this.getRowCount())){
			    return;
			}

			ReaderSerialRecord readerRecord = (ReaderSerialRecord)this.readerList.elementAt(row);
			String svalue = value.toString();

			switch(col)
			{
				case 0:
					readerRecord.serialPort=svalue; break;
				case 1:
					readerRecord.readerName=svalue; break;
				case 2:{
					// The old rate is kept because the device must be opened at the rate it is
					// currently using before it can be switched.
					String oldBaud = readerRecord.baudRate;
					readerRecord.baudRate=svalue;
					changeReaderBaudRate(readerRecord.serialPort, oldBaud, svalue);
					break;
				}
			}
			fireTableCellUpdated(row,col);
		}

		private void changeReaderBaudRate(String serialPort, String oldBaudString, String newBaudString){
			AlienClass1Reader reader = new AlienClass1Reader(serialPort);
			int oldBaudRate = (new Integer(oldBaudString)).intValue();
			int newBaudRate = (new Integer(newBaudString)).intValue();
			// Choosing the rate the reader already uses changes nothing and opens no port.
			if (oldBaudRate==newBaudRate){return;}
		    Utilities.setMouseBusy(parentComponent);
			try {
				// The sequence opens at the old rate, sets the new rate on the device, saves it,
				// and reboots the reader; the reader only answers at the new rate after the
				// reboot.
				reader.setSerialBaudRate(oldBaudRate);
				reader.open();
				reader.setReaderBaudRate(newBaudRate);
				reader.saveSettings();
				reader.reboot(false);
				GUIAlertBox.displayMessage(this.parentComponent, Messages.getString("SerialPortManager.Alert.BaudChanged1")+serialPort+Messages.getString("SerialPortManager.Alert.BaudChanged2")+newBaudString+Messages.getString("SerialPortManager.Alert.BaudChanged3")+GatewayUtils.nlnl+Messages.getString("SerialPortManager.Alert.BaudChanged4") ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} catch (NumberFormatException ex) {
				GUIAlertBox.displayError(this.parentComponent, Messages.getString("SerialPortManager.Alert.ConvertBaudString"), ex); //$NON-NLS-1$
			} catch (AlienReaderException are) {
				GUIAlertBox.displayError(this.parentComponent,  Messages.getString("SerialPortManager.Alert.SwitchBaudRate"), are); //$NON-NLS-1$
			} finally {
				reader.close();
			}
		    Utilities.setMouseNormal(parentComponent);

		}

		public synchronized void updateSerialPort(String serialPort, String readerName, int baudRate) {
			// A baud of 0 or less stores GatewayUtils.mt, which the renderer shows as a plain
			// label and which isCellEditable() does not test.
			String baudRateString = baudRate > 0 ? GatewayUtils.mt + baudRate : GatewayUtils.mt;
			ReaderSerialRecord readerRecord = serialPortManager.new ReaderSerialRecord(serialPort, readerName, baudRateString);

			ReaderSerialRecord module = null;
			int index = -1;		
			boolean found = false;
			boolean addedRow = false;

			// Searches only the first min(nextEmptyRow, size) records, so it never reads past the
			// vector. The port name is compared by reference, which matches because
			// scanSerialPort() passes the same String object for every update of a port.
			for (int i = 0; (found == false) && (i < Math.min(this.nextEmptyRow, this.readerList.size())); i++) {
				module = (ReaderSerialRecord)this.readerList.elementAt(i);	
				if (module.serialPort == serialPort) {
					found = true;
					index = i;
				}
			}

			// A match replaces the record in place, which is how a port's "Checking" row becomes
			// its final result.
			if (found) {
				this.readerList.setElementAt(readerRecord, index);
				this.fireTableRowsUpdated(index, index);
			} else {
				if (this.numRows <= this.nextEmptyRow) {
					this.numRows++; 
					addedRow = true;
				}

				index = this.nextEmptyRow;
				this.readerList.addElement(readerRecord);
				this.fireTableRowsInserted(index,index);
			}
			// Advances on every call, whether a row was replaced or added.
			this.nextEmptyRow++;

		}

		/**
		 * Called at the start of each scan. It empties the list and resets the counters so the
		 * next updateSerialPort() starts again at the first row.
		 */
		public synchronized void clear() {
			int oldNumRows = this.numRows;
			this.numRows = this.START_NUM_ROWS;
			this.readerList.removeAllElements();
			this.nextEmptyRow = 0;
			if (oldNumRows > this.START_NUM_ROWS) {
				this.fireTableRowsDeleted(this.START_NUM_ROWS, oldNumRows - 1);
			}
			this.fireTableRowsUpdated(0, this.START_NUM_ROWS - 1);
		}

		final SerialPortManager serialPortManager;
	} // class SerialTableModel

	/**
	 * One table row: the port, the text in the reader column (a reader type or a status message),
	 * and the baud rate as a string.
	 */
	private class ReaderSerialRecord {
		public ReaderSerialRecord(String serial, String name, String baud) {
			this.serialPort = serial;
			this.readerName = name;
			this.baudRate = baud;
		}
		public String serialPort;
		public String readerName;
		public String baudRate;
	}

	/**
	 * A single combo box is reused to paint every baud cell; its selection is set to the cell's
	 * value just before each paint.
	 */
	private static class ComboBoxRenderer extends JComboBox implements TableCellRenderer {

		public ComboBoxRenderer(final SerialPortManager serialPortManager) {
			this.serialPortManager = serialPortManager;
			this.addItem("9600"); //$NON-NLS-1$
			this.addItem("19200"); //$NON-NLS-1$
			this.addItem("38400"); //$NON-NLS-1$
			this.addItem("57600"); //$NON-NLS-1$
			this.addItem("115200"); //$NON-NLS-1$
		}


		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
			String svalue = value.toString();

			// Rows without a baud rate get a new label instead of the combo box, so they do not
			// look editable.
			if (svalue.equals(GatewayUtils.mt)) {
				return new JLabel(GatewayUtils.mt);
			} else {
				// Selects the matching item. A value not among the five listed rates leaves the
				// selection unchanged.
				this.setSelectedItem(svalue);
				this.setToolTipText(Messages.getString("SerialPortManager.ToolTip.ChangeBaudRate")); //$NON-NLS-1$
				return this;
			}
		}

		final SerialPortManager serialPortManager;

	} // class ComboBoxRenderer

	// ---------- Runnable interface ----------

	public void run() {
		// Raised before any other work, so closeWindow() waits for the whole scan, including the
		// final button restore.
		this.isRunning = true;
		this.scanButton.setText(Messages.getString("SerialPortManager.Button.Scanning")); //$NON-NLS-1$
		this.scanButton.setBackground(new Color(150, 0, 0));
		this.scanButton.setEnabled(false);
		// Clearing first means each scan's table shows only the results of that scan.
		this.tableModel.clear();
		scanSerialPorts();
		this.scanButton.setText(SerialPortManager.SCAN_BUTTON_TEXT);
		this.scanButton.setEnabled(true);
		this.scanButton.setBackground(Color.black);
		this.isRunning = false;
	}

} // class SerialPortManager
