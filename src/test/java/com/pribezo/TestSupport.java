package com.pribezo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribezo.core.swing.GUIAlertBox;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/** What the tests share: finding and pressing components, waiting, free ports, socat bridges. */
public final class TestSupport {

	private TestSupport() {
	}

	/** The components of the type inside the container, in the order of the component tree. */
	public static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : container.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) found.addAll(find((Container) child, type));
		}
		return found;
	}

	/** The button (or menu item, check box …) with that text inside the container. */
	public static <T extends AbstractButton> T button(Container container, Class<T> type, String text) {
		for (T button : find(container, type)) {
			if (text.equals(button.getText())) return button;
		}
		throw new AssertionError("no " + type.getSimpleName() + " " + text);
	}

	/** Runs the call on the event thread and returns its result. */
	public static <T> T onEDT(Callable<T> call) throws Exception {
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

	/** Waits up to ten seconds for the condition. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(condition.getAsBoolean(), "waited 10 s in vain");
	}

	/** Waits for a showing window holding a component of the type, and returns that component. */
	public static <T> T waitForShowing(Class<T> type) throws Exception {
		for (int i = 0; i < 100; i++) {
			T found = onEDT(() -> {
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && !find(w, type).isEmpty()) return find(w, type).get(0);
				}
				return null;
			});
			if (found != null) return found;
			Thread.sleep(100);
		}
		throw new AssertionError("no window with a " + type.getSimpleName());
	}

	/** Waits for an alert box, presses its OK button and returns its lines of text. */
	public static String closeAlert() throws Exception {
		GUIAlertBox alert = waitForShowing(GUIAlertBox.class);
		return onEDT(() -> {
			StringBuilder lines = new StringBuilder();
			for (JLabel line : find(alert, JLabel.class)) lines.append(line.getText()).append('\n');
			alert.getOKButton().doClick();
			return lines.toString();
		});
	}

	/** A TCP port free on this machine now. */
	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Bridges a TCP port on 127.0.0.1 to a pseudo-terminal linked as the device, as a serial port. */
	public static Process socat(String device, int port) throws Exception {
		Process socat = new ProcessBuilder("socat", "pty,link=" + device + ",raw,echo=0", "tcp:127.0.0.1:" + port).start();
		waitFor(() -> new File(device).exists());
		return socat;
	}

	/** Runs the program and returns what it printed. */
	public static String output(Runnable program) {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			program.run();
		} finally {
			System.setOut(console);
		}
		return out.toString();
	}
}
