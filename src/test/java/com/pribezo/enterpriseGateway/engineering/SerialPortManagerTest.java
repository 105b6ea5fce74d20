/*
 * Bridges a simulated reader's serial port to a fixed device path with a socat process, then opens
 * the Serial Port Manager over a plain main frame. The test scans the serial ports, waits for the
 * scan to list the bridged path with the reader's model and baud rate, then edits the rate in the
 * table. It checks the confirmation alert, the rate the reader reports and the table cell.
 * Teardown closes the windows on the event thread, ends socat and stops the device.
 */
package com.pribezo.enterpriseGateway.engineering;

import static com.pribezo.TestSupport.button;
import static com.pribezo.TestSupport.closeAlert;
import static com.pribezo.TestSupport.find;
import static com.pribezo.TestSupport.onEDT;
import static com.pribezo.TestSupport.socat;
import static com.pribezo.TestSupport.waitForShowing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribezo.enterpriseGateway.Messages;

import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import simreader.SimulatedReader;

/** The Serial Port Manager as the Gateway's menu opens it, with a simulated reader on a serial port (socat). */
public class SerialPortManagerTest {

	/**
	 * The path socat creates and the scan must list in column 0 of the table.
	 */
	private static final String PORT = "/dev/ttyUSB6";

	private SimulatedReader device;
	private Process socat;
	private JFrame mainFrame;
	private SerialPortManager window;

	@BeforeEach
	void bridgeTheSerialReader() throws Exception {
		device = new SimulatedReader();
		device.setSerialPort(0);
		device.start();
		socat = socat(PORT, device.getSerialPort());
	}

	@AfterEach
	void closeTheWindow() throws Exception {
		// Either window may be null if the test failed before creating it.
		if (window != null) SwingUtilities.invokeAndWait(() -> window.closeWindow());
		if (mainFrame != null) SwingUtilities.invokeAndWait(() -> mainFrame.dispose());
		// The test waits for the socat process to exit before it stops the device.
		socat.destroy();
		socat.waitFor();
		device.stop();
	}

	@Test
	void testScanFindsTheReaderAndItsBaudRateAndAPickedRateIsSetOnTheReader() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			mainFrame = new JFrame("Gateway");
			window = new SerialPortManager(mainFrame);
		});
		SwingUtilities.invokeLater(() -> window.displayWindow(mainFrame.getContentPane()));
		waitForShowing(SerialPortManager.class);

		String scanText = Messages.getString("SerialPortManager.Button.ScanSerialPorts");
		JButton scan = onEDT(() -> button(window, JButton.class, scanText));
		JTable table = onEDT(() -> find(window, JTable.class).get(0));
		SwingUtilities.invokeAndWait(() -> scan.doClick());
		// Returns the row whose first column is PORT, or -1 while the scan has not listed it.
		Callable<Integer> portRow = () -> {
			for (int r = 0; r < table.getRowCount(); r++) {
				if (PORT.equals(table.getValueAt(r, 0))) return r;
			}
			return -1;
		};
		// Polls every 100 ms, up to 300 times (about 30 s), until the scan button is enabled again
		// and the port is listed.
		for (int i = 0; i < 300 && !(onEDT(() -> scan.isEnabled() && portRow.call() >= 0)); i++) Thread.sleep(100);

		int row = onEDT(portRow);
		assertTrue(row >= 0, PORT + " is not listed");
		// The button is back to its scan label, so the scan has finished.
		assertEquals(scanText, onEDT(() -> scan.getText()));
		assertEquals("Alien RFID Tag Reader, Model: ALR-9800", onEDT(() -> table.getValueAt(row, 1)));
		assertEquals(115200, onEDT(() -> table.getValueAt(row, 2)));
		assertTrue(onEDT(() -> table.isCellEditable(row, 2)));

		// invokeLater leaves the test thread free to dismiss the alert that setting the rate
		// brings up. invokeAndWait would wait behind that alert.
		SwingUtilities.invokeLater(() -> table.setValueAt("57600", row, 2));
		String alert = closeAlert();
		assertTrue(alert.contains(PORT) && alert.contains("57600"), alert);
		// The new rate reaches the reader itself, and the table then holds it as an Integer.
		assertEquals("57600", device.getAttribute("BaudRate"));
		assertEquals(57600, onEDT(() -> table.getValueAt(row, 2)));
	}
}
