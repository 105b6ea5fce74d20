package com.pribezo.enterpriseGateway.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.swing.GUITextField;
import com.pribezo.core.swing.GUIWindow;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.ReaderLoginWindow;
import com.pribezo.enterpriseGateway.application.ApplicationManager;
import com.pribezo.enterpriseGateway.application.ApplicationPanel;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import simreader.SimulatedReader;

/** The discovery wizard as the program installs it, driven as a user drives it, against simulated readers. */
class DiscoveryWizardTest {

	private SimulatedReader device;
	private ApplicationPanel wizard;
	private GUIWindow window;

	@AfterEach
	void stop() throws Exception {
		if (wizard != null) wizard.stopApplication();
		if (window != null) onEdt(() -> { window.closeWindow(); return null; });
		if (device != null) device.stop();
	}

	/** The wizard as ApplicationManager installs it, shown in a window and started. */
	private void startWizard() throws Exception {
		wizard = ApplicationManager.installApplication("com.pribezo.enterpriseGateway.discovery.DiscoveryWizardApplication");
		assertNotNull(wizard);
		onEdt(() -> {
			window = new GUIWindow();
			window.getMainPanel().add(wizard);
			window.displayWindow(null, new java.awt.Rectangle(0, 0, 790, 590));
			wizard.startApplication();
			return null;
		});
	}

	@Test
	void testSerialScanFindsTheReaderOnTheBridgedPort() throws Exception {
		device = new SimulatedReader();
		device.setName("Serial Sim");
		device.setSerialPort(0);
		device.start();
		Process socat = new ProcessBuilder("socat", "pty,link=/dev/ttyUSB8,raw,echo=0",
				"tcp:127.0.0.1:" + device.getSerialPort()).start();
		try {
			waitFor(() -> new File("/dev/ttyUSB8").exists(), 5000);
			assertTrue(new File("/dev/ttyUSB8").exists(), "socat made no /dev/ttyUSB8");
			Preferences.set("MaxSerialPort", 8);
			startWizard();

			click(find(wizard, JRadioButton.class, "Look for readers on the serial ports"));
			click(find(wizard, AbstractButton.class, "Next"));
			// the scan starts by itself; its button comes back when the scan is over
			waitFor(() -> onEdtQuietly(() -> find(wizard, AbstractButton.class, "Scan Serial Ports").isEnabled()), 30000);

			String results = onEdt(() -> {
				for (JLabel label : findAll(wizard, JLabel.class))
					if (String.valueOf(label.getText()).contains("/dev/ttyUSB8")) return label.getText();
				return "";
			});
			assertTrue(results.contains("<B>/dev/ttyUSB8 : </B> Serial Sim : <I>" + SimulatedReader.DEFAULT_TYPE + "</I>"), results);
		} finally {
			socat.destroy();
			socat.waitFor();
		}
	}

	@Test
	void testAddingAReaderByAddressPutsItAmongTheManualReadersAndClosesTheWizard() throws Exception {
		device = new SimulatedReader();
		device.setName("Far Reader");
		device.start();
		onEdt(() -> new ReaderList(null)); // the program's reader list, with no manualreaders.txt here
		ReaderList.MANUALLY_ADDED_READER_LIST.clear();
		long rememberedBefore = new File("manualreaders.txt").length();
		startWizard();

		click(find(wizard, AbstractButton.class, "Next")); // the network is the default choice
		onEdt(() -> {
			List<GUITextField> fields = findAll(wizard, GUITextField.class);
			fields.get(0).setText("127.0.0.1");
			fields.get(1).setText(Integer.toString(device.getPort()));
			return null;
		});
		click(find(wizard, AbstractButton.class, "Discover Reader"));

		// the layer asks for the login, then offers to remember the reader
		ReaderLoginWindow login = (ReaderLoginWindow) waitForDialog(ReaderLoginWindow.class);
		onEdt(() -> {
			login.setUsername("alien");
			login.setPassword("password");
			login.getOKButton().doClick();
			return null;
		});
		GUIAlertBox remember = (GUIAlertBox) waitForDialog(GUIAlertBox.class);
		click(remember.getCancelButton()); // "No": manualreaders.txt stays as it is

		waitFor(() -> !window.isShowing(), 5000);
		assertFalse(window.isShowing(), "the wizard's window is still open");
		assertEquals(1, ReaderList.MANUALLY_ADDED_READER_LIST.size());
		DiscoveryItem item = (DiscoveryItem) ReaderList.MANUALLY_ADDED_READER_LIST.get(0);
		assertEquals("127.0.0.1", item.getReaderAddress());
		assertEquals(String.valueOf(device.getPort()), String.valueOf(item.getCommandPort()));
		assertEquals("Far Reader", item.getReaderName());
		assertEquals(SimulatedReader.DEFAULT_TYPE, item.getReaderType());
		assertEquals("Network", item.getConnection());
		assertEquals("Manual", item.getDiscoveryMethod());
		assertEquals(rememberedBefore, new File("manualreaders.txt").length());
	}

	// ------------------------------------------------------------------ helpers

	static <T> T onEdt(Callable<T> call) throws Exception {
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

	static boolean onEdtQuietly(Callable<Boolean> call) {
		try {
			return onEdt(call);
		} catch (Exception e) {
			return false;
		}
	}

	static void click(AbstractButton button) throws Exception {
		onEdt(() -> { button.doClick(); return null; });
	}

	static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(50);
	}

	/** The content of the showing modal dialog of that type. */
	static Container waitForDialog(Class<? extends GUIWindow> type) throws Exception {
		AtomicReference<Container> found = new AtomicReference<Container>();
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && type.isInstance(((JDialog) w).getContentPane()))
					found.set(((JDialog) w).getContentPane());
			return found.get() != null;
		}, 15000);
		assertNotNull(found.get(), "no " + type.getSimpleName() + " showed");
		return found.get();
	}

	static <T extends Component> List<T> findAll(Container root, Class<T> type) {
		List<T> all = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && c.isShowing()) all.add(type.cast(c));
			if (c instanceof Container) all.addAll(findAll((Container) c, type));
		}
		return all;
	}

	/** The showing button or label of that type whose text is the given one. */
	static <T extends Component> T find(Container root, Class<T> type, String text) {
		for (T c : findAll(root, type)) {
			String t = c instanceof AbstractButton ? ((AbstractButton) c).getText() : ((JLabel) c).getText();
			if (text.equals(t)) return c;
		}
		throw new AssertionError("no " + type.getSimpleName() + " \"" + text + "\" shows");
	}
}
