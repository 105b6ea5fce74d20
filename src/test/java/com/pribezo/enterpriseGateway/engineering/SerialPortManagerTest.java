package com.pribezo.enterpriseGateway.engineering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.enterpriseGateway.Messages;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import simreader.SimulatedReader;

/** The Serial Port Manager as the Gateway's menu opens it, with a simulated reader on a serial port (socat). */
public class SerialPortManagerTest {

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
		socat = new ProcessBuilder("socat", "pty,link=" + PORT + ",raw,echo=0", "tcp:127.0.0.1:" + device.getSerialPort()).start();
		for (int i = 0; i < 50 && !new File(PORT).exists(); i++) Thread.sleep(100);
		assertTrue(new File(PORT).exists());
	}

	@AfterEach
	void closeTheWindow() throws Exception {
		if (window != null) SwingUtilities.invokeAndWait(() -> window.closeWindow());
		if (mainFrame != null) SwingUtilities.invokeAndWait(() -> mainFrame.dispose());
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
		for (int i = 0; i < 50 && !onEDT(() -> window.isShowing()); i++) Thread.sleep(100);

		String scanText = Messages.getString("SerialPortManager.Button.ScanSerialPorts");
		JButton scan = onEDT(() -> find(window, JButton.class).stream().filter(b -> scanText.equals(b.getText())).findFirst().get());
		JTable table = onEDT(() -> find(window, JTable.class).get(0));
		SwingUtilities.invokeAndWait(() -> scan.doClick());
		Callable<Integer> portRow = () -> {
			for (int r = 0; r < table.getRowCount(); r++) {
				if (PORT.equals(table.getValueAt(r, 0))) return r;
			}
			return -1;
		};
		for (int i = 0; i < 300 && !(onEDT(() -> scan.isEnabled() && portRow.call() >= 0)); i++) Thread.sleep(100);

		int row = onEDT(portRow);
		assertTrue(row >= 0, PORT + " is not listed");
		assertEquals(scanText, onEDT(() -> scan.getText()));
		assertEquals("Alien RFID Tag Reader, Model: ALR-9800", onEDT(() -> table.getValueAt(row, 1)));
		assertEquals(115200, onEDT(() -> table.getValueAt(row, 2)));
		assertTrue(onEDT(() -> table.isCellEditable(row, 2)));

		SwingUtilities.invokeLater(() -> table.setValueAt("57600", row, 2));
		String alert = closeAlert();
		assertTrue(alert.contains(PORT) && alert.contains("57600"), alert);
		assertEquals("57600", device.getAttribute("BaudRate"));
		assertEquals(57600, onEDT(() -> table.getValueAt(row, 2)));
	}

	/** Waits for an alert, presses its OK button and returns its text. */
	private static String closeAlert() throws Exception {
		for (int i = 0; i < 100; i++) {
			String text = onEDT(() -> {
				for (Window w : Window.getWindows()) {
					List<GUIAlertBox> alerts = find(w, GUIAlertBox.class);
					if (w.isShowing() && !alerts.isEmpty()) {
						StringBuilder lines = new StringBuilder();
						for (JLabel line : find(alerts.get(0), JLabel.class)) lines.append(line.getText()).append('\n');
						alerts.get(0).getOKButton().doClick();
						return lines.toString();
					}
				}
				return null;
			});
			if (text != null) return text;
			Thread.sleep(100);
		}
		throw new AssertionError("no alert");
	}

	static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : container.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) found.addAll(find((Container) child, type));
		}
		return found;
	}

	static <T> T onEDT(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) throw failure.get();
		return result.get();
	}
}
