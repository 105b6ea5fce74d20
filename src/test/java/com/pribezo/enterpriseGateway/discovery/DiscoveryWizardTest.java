/*
 * Drives the discovery wizard, as ApplicationManager installs it, inside a GUIWindow against
 * simulated readers. One test scans the serial ports and finds a reader bridged by socat. The
 * other adds a network reader by address, logs in, declines to remember it and checks the item
 * placed in the static list of manually added readers. The helpers look only at showing components
 * and match buttons and labels by their text, and stop() undoes whatever a test set up.
 */
package com.pribezo.enterpriseGateway.discovery;

import static com.pribezo.TestSupport.onEDT;
import static com.pribezo.TestSupport.socat;
import static com.pribezo.TestSupport.waitFor;
import static com.pribezo.TestSupport.waitForShowing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribezo.TestSupport;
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
import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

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
		// Each step checks for null because a test can fail before it sets that field.
		if (wizard != null) wizard.stopApplication();
		if (window != null) onEDT(() -> { window.closeWindow(); return null; });
		if (device != null) device.stop();
	}

	/** The wizard as ApplicationManager installs it, shown in a window and started. */
	private void startWizard() throws Exception {
		wizard = ApplicationManager.installApplication("com.pribezo.enterpriseGateway.discovery.DiscoveryWizardApplication");
		assertNotNull(wizard);
		onEDT(() -> {
			window = new GUIWindow();
			window.getMainPanel().add(wizard);
			window.displayWindow(null, new java.awt.Rectangle(0, 0, 790, 590));
			// Started in the same event-thread task that shows the window.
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
		// The bridge is killed in the finally block, whether or not the test passes.
		Process socat = socat("/dev/ttyUSB8", device.getSerialPort());
		try {
			// 8 matches the ttyUSB8 device the bridge creates.
			Preferences.set("MaxSerialPort", 8);
			startWizard();

			click(find(wizard, JRadioButton.class, "Look for readers on the serial ports"));
			click(find(wizard, AbstractButton.class, "Next"));
			// the scan starts by itself; its button comes back when the scan is over
			for (int i = 0; i < 300 && !onEdtQuietly(() -> find(wizard, AbstractButton.class, "Scan Serial Ports").isEnabled()); i++) Thread.sleep(100);

			// After at most 300 polls of 100 ms, about 30 seconds, the first showing label that
			// mentions the port gives the result. It is "" if there is none, so the assertion
			// message shows what was found.
			String results = onEDT(() -> {
				for (JLabel label : findAll(wizard, JLabel.class))
					if (String.valueOf(label.getText()).contains("/dev/ttyUSB8")) return label.getText();
				return "";
			});
			// The expected line has the port in bold, then the reader name, then the type in
			// italics.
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
		onEDT(() -> new ReaderList(null)); // the program's reader list, with no manualreaders.txt here
		ReaderList.MANUALLY_ADDED_READER_LIST.clear();
		// File.length is 0 for a missing file, so the later comparison holds whether or not the
		// file exists.
		long rememberedBefore = new File("manualreaders.txt").length();
		startWizard();

		click(find(wizard, AbstractButton.class, "Next")); // the network is the default choice
		onEDT(() -> {
			// The first two showing text fields are the address and the port.
			List<GUITextField> fields = findAll(wizard, GUITextField.class);
			fields.get(0).setText("127.0.0.1");
			fields.get(1).setText(Integer.toString(device.getPort()));
			return null;
		});
		click(find(wizard, AbstractButton.class, "Discover Reader"));

		// the layer asks for the login, then offers to remember the reader
		ReaderLoginWindow login = waitForShowing(ReaderLoginWindow.class);
		onEDT(() -> {
			login.setUsername("alien");
			login.setPassword("password");
			login.getOKButton().doClick();
			return null;
		});
		GUIAlertBox remember = waitForShowing(GUIAlertBox.class);
		click(remember.getCancelButton()); // "No": manualreaders.txt stays as it is

		// A successful add closes the window.
		waitFor(() -> !window.isShowing());
		assertEquals(1, ReaderList.MANUALLY_ADDED_READER_LIST.size());
		DiscoveryItem item = (DiscoveryItem) ReaderList.MANUALLY_ADDED_READER_LIST.get(0);
		assertEquals("127.0.0.1", item.getReaderAddress());
		// Both sides are compared as strings, so the check does not depend on the type
		// getCommandPort returns.
		assertEquals(String.valueOf(device.getPort()), String.valueOf(item.getCommandPort()));
		assertEquals("Far Reader", item.getReaderName());
		assertEquals(SimulatedReader.DEFAULT_TYPE, item.getReaderType());
		assertEquals("Network", item.getConnection());
		assertEquals("Manual", item.getDiscoveryMethod());
		assertEquals(rememberedBefore, new File("manualreaders.txt").length());
	}

	// ------------------------------------------------------------------ helpers

	static boolean onEdtQuietly(Callable<Boolean> call) {
		// Any exception from the lookup counts as false, so the caller keeps polling.
		try {
			return onEDT(call);
		} catch (Exception e) {
			return false;
		}
	}

	static void click(AbstractButton button) throws Exception {
		onEDT(() -> { button.doClick(); return null; });
	}

	static <T extends Component> List<T> findAll(Container root, Class<T> type) {
		List<T> all = TestSupport.find(root, type);
		// The list from TestSupport.find is filtered in place, dropping components that are not
		// showing.
		all.removeIf(c -> !c.isShowing());
		return all;
	}

	/** The showing button or label of that type whose text is the given one. */
	static <T extends Component> T find(Container root, Class<T> type, String text) {
		for (T c : findAll(root, type)) {
			// Anything that is not a button is cast to JLabel, so only button or label types may
			// be passed.
			String t = c instanceof AbstractButton ? ((AbstractButton) c).getText() : ((JLabel) c).getText();
			if (text.equals(t)) return c;
		}
		// Fails the test when no showing component of that type has the text.
		throw new AssertionError("no " + type.getSimpleName() + " \"" + text + "\" shows");
	}
}
