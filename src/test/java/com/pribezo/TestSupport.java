package com.pribezo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.GatewayWindow;
import com.pribezo.enterpriseGateway.discovery.ReaderList;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import simreader.SimulatedReader;

/** What the tests share: finding and pressing components, waiting, free ports, socat bridges, preferences, the Gateway. */
public final class TestSupport {

	/**
	 * The directory property as it was before usePreferences; null means it was unset and is
	 * cleared again on restore.
	 */
	private static String preferencesBefore;

	private TestSupport() {
	}

	/** The components of the type inside the container, in the order of the component tree. */
	public static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : container.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			// Depth first: a matching container comes before its contents, and a child's
			// descendants before its later siblings.
			if (child instanceof Container) found.addAll(find((Container) child, type));
		}
		return found;
	}

	/** The button (or menu item, check box …) with that text inside the container. */
	public static <T extends AbstractButton> T button(Container container, Class<T> type, String text) {
		for (T button : find(container, type)) {
			// The first button in tree order whose text matches exactly is returned.
			if (text.equals(button.getText())) return button;
		}
		throw new AssertionError("no " + type.getSimpleName() + " " + text);
	}

	/** Runs the call on the event thread and returns its result. */
	public static <T> T onEDT(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		// Exceptions are caught inside and rethrown as they are; an Error still arrives wrapped by
		// invokeAndWait.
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

	/** Waits up to ten seconds for the condition. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 500 polls of 20 ms make the ten seconds; the condition is checked once more for the
		// assertion.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(20);
		assertTrue(condition.getAsBoolean(), "waited 10 s in vain");
	}

	/** Waits for a showing window holding a component of the type, and returns that component. */
	public static <T> T waitForShowing(Class<T> type) throws Exception {
		for (int i = 0; i < 500; i++) {
			// The search runs on the event thread; between tries only this thread sleeps.
			T found = onEDT(() -> {
				for (Window w : Window.getWindows()) {
					// Hidden windows are skipped even if they still hold such a component.
					if (w.isShowing() && !find(w, type).isEmpty()) return find(w, type).get(0);
				}
				return null;
			});
			if (found != null) return found;
			Thread.sleep(20);
		}
		throw new AssertionError("no window with a " + type.getSimpleName());
	}

	/** Waits for an alert box, presses its OK button and returns its lines of text. */
	public static String closeAlert() throws Exception {
		GUIAlertBox alert = waitForShowing(GUIAlertBox.class);
		return onEDT(() -> {
			StringBuilder lines = new StringBuilder();
			// The text is gathered before OK is pressed, one line per label in tree order.
			for (JLabel line : find(alert, JLabel.class)) lines.append(line.getText()).append('\n');
			alert.getOKButton().doClick();
			return lines.toString();
		});
	}

	/** Opens the list's popup menu on the row, as a right-click does, and chooses the item. */
	public static void choosePopupItem(JList list, int row, String item) throws Exception {
		onEDT(() -> {
			// The row must exist: getCellBounds gives null otherwise.
			Rectangle cell = list.getCellBounds(row, row);
			// popupTrigger is true and the point lies 5 pixels inside the cell, as a right-click
			// on that row.
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, 0, 0, cell.x + 5, cell.y + 5, 1, true));
			return null;
		});
		JPopupMenu popup = waitForShowing(JPopupMenu.class);
		onEDT(() -> {
			button(popup, JMenuItem.class, item).doClick();
			// Hiding it keeps it out of later waitForShowing searches.
			popup.setVisible(false);
			return null;
		});
	}

	/** A TCP port free on this machine now. */
	public static int freePort() throws Exception {
		// Port 0 lets the system choose; the port is released on return, so another process may
		// take it before it is used.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** A UDP port free on this machine now. */
	public static int freeUdpPort() throws Exception {
		try (DatagramSocket socket = new DatagramSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Fails unless a listener can bind the port within ten seconds, as the program's listeners bind it (reusing the
	 * address). A closed listener's port is released when its accepting thread has returned.
	 */
	public static void assertPortFree(int port) throws Exception {
		waitFor(() -> {
			try (ServerSocket socket = new ServerSocket()) {
				// With reuse set, a port left in TIME_WAIT by a closed connection still binds.
				socket.setReuseAddress(true);
				socket.bind(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port));
				return true;
			} catch (java.io.IOException e) {
				return false;
			}
		});
	}

	/** Bridges a TCP port on 127.0.0.1 to a pseudo-terminal linked as the device, as a serial port. */
	public static Process socat(String device, int port) throws Exception {
		Process socat = new ProcessBuilder("socat", "pty,link=" + device + ",raw,echo=0", "tcp:127.0.0.1:" + port).start();
		// socat creates the link after it starts; the device is usable only once its path exists.
		waitFor(() -> new File(device).exists());
		return socat;
	}

	/** Runs the program and returns what it printed. */
	public static String output(Runnable program) {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// System.out is global, so output from other threads during the run is captured as well.
		System.setOut(new PrintStream(out, true));
		try {
			program.run();
		} finally {
			// Restored even when the program throws, so later tests print to the console again.
			System.setOut(console);
		}
		return out.toString();
	}

	/** Keeps the preferences in the folder, read afresh, until restorePreferences(). */
	public static void usePreferences(Path folder) {
		preferencesBefore = System.getProperty(Preferences.DIRECTORY_PROPERTY);
		System.setProperty(Preferences.DIRECTORY_PROPERTY, folder.toString());
		// Setting the application directory again is what makes Preferences read afresh from the
		// new property.
		Preferences.setApplicationDirectory("test");
	}

	/** Goes back to the preferences folder of before usePreferences, read afresh. */
	public static void restorePreferences() {
		if (preferencesBefore == null)
			System.clearProperty(Preferences.DIRECTORY_PROPERTY);
		else
			System.setProperty(Preferences.DIRECTORY_PROPERTY, preferencesBefore);
		Preferences.setApplicationDirectory("test");
	}

	/** Gateway preferences in the folder: console output, 127.0.0.1, free listener ports, no serial scan. Returns the heartbeat port. */
	public static int useGatewayPreferences(Path folder) throws Exception {
		usePreferences(folder);
		// The heartbeat port is UDP; the acquire listener port below is TCP, taken from freePort.
		int heartbeatPort = freeUdpPort();
		Preferences.set("InHouseDebug", true); // keeps the output on the console
		Preferences.set("Acquire_ListenerIP", "127.0.0.1");
		Preferences.set("Acquire_ListenerPort", freePort());
		Preferences.set("ListenerEnabled", true);
		Preferences.set("ListenerPort", heartbeatPort);
		Preferences.set("SerialEnabled", false);
		Preferences.set("ScanAllSerialPorts", false);
		// Written because values that are only set are lost when Preferences reloads.
		Preferences.write();
		return heartbeatPort;
	}

	/** The Gateway's main window, built and shown as GatewayLoader.start does it, with no reader heard by an earlier one. */
	public static GatewayWindow startGateway() throws Exception {
		ReaderList.networkDiscoveryListenerService = null;
		ReaderList.serialDiscoveryListenerService = null;
		return onEDT(() -> {
			GatewayWindow window = new GatewayWindow();
			window.initPreDisplay();
			window.displayWindow();
			window.initPostDisplay();
			return window;
		});
	}

	/** Closes the Gateway's main window (an open application first) without ending the VM. */
	public static void closeGateway(GatewayWindow window) throws Exception {
		// closeWindow is repeated until it reports true; a call may first close an open
		// application.
		onEDT(() -> {
			window.setStandAlone(false);
			while (!window.closeWindow());
			return null;
		});
	}

	/** The simulated reader, started, sending its heartbeat every second to the port on 127.0.0.1. */
	public static SimulatedReader heartbeating(SimulatedReader device, int port) throws Exception {
		// One second between heartbeats lets waitFor's ten seconds cover several of them.
		device.setHeartbeatTime(1);
		device.setHeartbeat("127.0.0.1:" + port);
		device.start();
		return device;
	}

	/** A network reader on 127.0.0.1 at the port, named and typed as the simulated reader, with the default login. */
	public static DiscoveryItem networkReader(int port) {
		DiscoveryItem di = new DiscoveryItem();
		di.setReaderName(SimulatedReader.DEFAULT_NAME);
		di.setReaderType(SimulatedReader.DEFAULT_TYPE);
		di.setReaderAddress("127.0.0.1");
		di.setCommandPort(port);
		di.setConnection("Network");
		di.setUsername("alien");
		di.setPassword("password");
		return di;
	}
}
