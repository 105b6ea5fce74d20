/*
 * Drives the firmware upgrade wizard down each of its upgrade paths against a SimulatedReader and
 * checks the version the reader ends with. A test starts the simulator and writes a firmware file
 * into the temporary directory. It then hands startWizard a network or serial DiscoveryItem, logs
 * in for network readers, types the file with chooseFile, presses Start Upgrade and reads the
 * final alert through alert(). Serial readers are reached through a socat process kept in bridge.
 * The fields device, wizard, window and bridge fill as a test goes, and stop() tears down
 * whichever are set.
 */
package com.pribezo.enterpriseGateway.cli;

import static com.pribezo.TestSupport.button;
import static com.pribezo.TestSupport.find;
import static com.pribezo.TestSupport.freePort;
import static com.pribezo.TestSupport.onEDT;
import static com.pribezo.TestSupport.socat;
import static com.pribezo.TestSupport.waitFor;
import static com.pribezo.TestSupport.waitForShowing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.swing.GUITextArea;
import com.pribezo.core.swing.GUITextField;
import com.pribezo.core.swing.GUIWindow;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.ReaderLoginWindow;
import com.pribezo.enterpriseGateway.application.ApplicationManager;
import com.pribezo.enterpriseGateway.application.ApplicationPanel;
import com.pribezo.enterpriseGateway.application.ReaderManager;
import com.pribezo.enterpriseGateway.common.AbstractWizardLayer;
import com.pribezo.enterpriseGateway.discovery.ReaderList;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;

import java.awt.Rectangle;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import simreader.SimulatedReader;

/** The firmware upgrade wizard as the Gateway installs it, run on each path against a simulated reader. */
class UpgradeWizardTest {

	/**
	 * The device path the socat bridge creates for serial readers. It is also the serial item's
	 * address and the suffix of the reader input thread name that stop() waits on.
	 */
	private static final String DEVICE = "/dev/ttyUSB5";

	@TempDir
	Path dir;

	private SimulatedReader device;
	private ApplicationPanel wizard;
	private GUIWindow window;
	/**
	 * The socat process of a serial test. Network tests leave it null, which is how stop() knows
	 * to skip the bridge teardown.
	 */
	private Process bridge;

	@BeforeEach
	void settings() {
		// Preferences is static state shared by every test, so both values are set again before
		// each one. The network test checks that the reader was given this loopback listener
		// address.
		Preferences.set("Acquire_ListenerIP", "127.0.0.1");
		Preferences.set("UpgradeFile", "");
	}

	@AfterEach
	void stop() throws Exception {
		// Each step checks for null because a test can fail before it sets that field.
		if (wizard != null) wizard.stopApplication();
		ReaderManager.close(); // as the Gateway does when it leaves an application
		if (window != null) onEDT(() -> window.closeWindow());
		if (device != null) device.stop();
		if (bridge != null) {
			bridge.destroy();
			// Waiting for socat to exit first means its device file is already gone when the check
			// for the reader thread starts.
			bridge.waitFor();
			// a reader the wizard left open loses its line: no serial port stays open for the next test
			waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("reader input " + DEVICE)));
		}
	}

	/** A firmware file for the simulated reader: a version line and some hex records. */
	private String firmware(String name, String version) throws Exception {
		List<String> lines = new ArrayList<String>(List.of("; test firmware", "Version: " + version));
		// Each record carries the address i*16 as four hex digits and ends with i as two: i = 3
		// gives ":100030" at the start and "03" at the end.
		for (int i = 0; i < 20; i++) lines.add(String.format(":10%04X0000112233445566778899AABBCCDDEEFF%02X", i * 16, i));
		return Files.write(dir.resolve(name), lines).toString();
	}

	/** The reader selected in the reader list as the Gateway selects it, the wizard installed and started. */
	private void startWizard(DiscoveryItem di) throws Exception {
		// The reader list is built and filled on the event thread. The static list of manually
		// added readers is cleared first, so items from earlier tests do not remain, and only
		// network items are put into it.
		onEDT(() -> {
			new ReaderList(null);
			ReaderList.MANUALLY_ADDED_READER_LIST.clear();
			if (di.getConnection().equals("Network")) ReaderList.MANUALLY_ADDED_READER_LIST.add(di);
			ReaderList.getList().setListData(new Object[] {di});
			ReaderList.getList().setSelectedIndex(0);
			return null;
		});
		ReaderManager.setReader(di, di.getReader());
		wizard = ApplicationManager.installApplication("com.pribezo.enterpriseGateway.cli.UpgradeWizardApplication");
		onEDT(() -> {
			window = new GUIWindow();
			window.getMainPanel().add(wizard);
			window.displayWindow(null, new Rectangle(0, 0, 900, 700));
			return null;
		});
		// Posting the start, instead of running it inside onEDT, leaves the test thread free to
		// reach login() while the login window is up.
		SwingUtilities.invokeLater(wizard::startApplication); // the intro layer may ask for the login
	}

	private DiscoveryItem networkReader() {
		// The item points at the simulator's command port on loopback and copies the ReaderType
		// attribute the simulator reports.
		DiscoveryItem di = new DiscoveryItem();
		di.setReaderAddress("127.0.0.1");
		di.setCommandPort(device.getPort());
		di.setConnection("Network");
		di.setReaderName("Dock Door");
		di.setReaderType(device.getAttribute("ReaderType"));
		return di;
	}

	private DiscoveryItem serialReader() throws Exception {
		// The bridge is started and stored in the field first, so stop() kills it even if the test
		// fails later. The item's address is the bridged device path rather than a host.
		bridge = socat(DEVICE, device.getSerialPort());
		DiscoveryItem di = new DiscoveryItem();
		di.setReaderAddress(DEVICE);
		di.setConnection("Serial");
		di.setReaderType(device.getAttribute("ReaderType"));
		return di;
	}

	private void login() throws Exception {
		ReaderLoginWindow login = waitForShowing(ReaderLoginWindow.class);
		onEDT(() -> {
			login.setUsername("alien");
			login.setPassword("password");
			login.getOKButton().doClick();
			return null;
		});
	}

	/** Types the file into the intro layer (as Enter does) and waits for the alert about it that has the text. */
	private void chooseFile(String file, String text) throws Exception {
		// The intro layer may appear only after the login, so the method waits for it. The first
		// text field found is taken as the file field.
		waitFor(() -> !find(wizard, UpgradeIntroLayer.class).isEmpty());
		GUITextField field = find(wizard, GUITextField.class).get(0);
		// The text is set and fired later on the event thread because the action can open a modal
		// alert. alert() then reads that alert and closes it within 20 seconds.
		SwingUtilities.invokeLater(() -> {
			field.setText(file);
			field.postActionEvent();
		});
		alert(text, 20);
	}

	/** Presses the wizard's button with that text (later: it may open modal alerts). */
	private void press(String text) throws Exception {
		JButton b = onEDT(() -> button(wizard, JButton.class, text));
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Closes alerts until one contains the text, and returns that one's lines; fails after the seconds. */
	private String alert(String text, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			// Each pass takes the first showing window that holds a GUIAlertBox, gathers its label
			// texts one per line and presses OK. An alert without the wanted text is closed and
			// dropped, so intermediate alerts are passed over.
			String shown = onEDT(() -> {
				for (Window w : Window.getWindows()) {
					List<GUIAlertBox> boxes = w.isShowing() ? find(w, GUIAlertBox.class) : List.of();
					if (boxes.isEmpty()) continue;
					StringBuilder lines = new StringBuilder();
					for (JLabel l : find(boxes.get(0), JLabel.class)) lines.append(l.getText()).append('\n');
					boxes.get(0).getOKButton().doClick();
					return lines.toString();
				}
				return null;
			});
			if (shown != null && shown.contains(text)) return shown;
			// Polls every 100 ms; reaching the deadline, for example 40000 ms for 40 seconds,
			// fails with the awaited text.
			Thread.sleep(100);
		}
		throw new AssertionError("no alert with \"" + text + "\"");
	}

	/**
	 * Checked exceptions from onEDT become AssertionError, so layer() can be called inside waitFor
	 * lambdas and assertions. It returns the first wizard layer found.
	 */
	private AbstractWizardLayer layer() {
		try {
			return onEDT(() -> find(wizard, AbstractWizardLayer.class).get(0));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	void testNetworkUpgradeTheReaderFetchesFromTheUpgradeService() throws Exception {
		device = new SimulatedReader();
		device.start();
		String file = firmware("ALR-9800_R_12-1-0.HEX", "12.1.0");
		startWizard(networkReader());
		login();
		chooseFile(file, "ALR-9800 Enterprise Firmware");
		press("Start Upgrade");

		String done = alert("The reader upgrade is complete", 40);
		assertTrue(layer() instanceof StartNetworkUpgradeLayer);
		assertTrue(done.contains("12.1.0"), done);
		assertEquals("12.1.0", device.getAttribute("ReaderVersion"));
		assertEquals("127.0.0.1", device.getAttribute("UpgradeIPAddress")); // the setting Acquire_ListenerIP
	}

	@Test
	void testWebUpgradePostsTheServicesFileToTheReadersPage() throws Exception {
		// The same free port goes to the Gateway preference and to the simulator's web server, so
		// the two meet.
		int web = freePort();
		Preferences.set("UpgradeWebPort", web);
		device = new SimulatedReader();
		device.setWebPort(web);
		device.start();
		String file = firmware("ALR-9800_Services_14-0-2.tar.aef", "14.0.2");
		startWizard(networkReader());
		login();
		chooseFile(file, "ALR-x800/x900/9650/F800 Services");
		press("Start Upgrade");

		String done = alert("The reader upgrade is complete", 40);
		assertTrue(layer() instanceof Start9800WebUpgradeLayer);
		assertTrue(done.contains("New version: 14.0.2"), done);
		assertEquals("14.0.2", device.getAttribute("ReaderVersion"));
	}

	@Test
	void testSerialUpgradeRunsTheReadersBootloader() throws Exception {
		device = new SimulatedReader();
		device.setType("Alien RFID Tag Reader, Model: ALR-9780 (Four Antenna / Gen 2 / 902-928 MHz)");
		device.setSerialPort(0);
		device.start();
		String file = firmware("ALR-9780_R_9-2-1.HEX", "9.2.1");
		// The serial tests choose the file without calling login() first.
		startWizard(serialReader());
		chooseFile(file, "ALR-9780 Enterprise Firmware");
		press("Start Upgrade");

		String done = alert("The reader upgrade is complete", 30);
		assertTrue(layer() instanceof StartUpgradeLayer);
		assertTrue(done.contains("9.2.1"), done);
		assertEquals("9.2.1", device.getAttribute("ReaderVersion"));
	}

	@Test
	void testOemModuleTakesTheFileLineByLine() throws Exception {
		device = new SimulatedReader();
		device.setSerialPort(0);
		device.setOem(true);
		device.start();
		String file = firmware("ALR-9650_R_4-1-7.HEX", "4.1.7");
		startWizard(serialReader());
		chooseFile(file, "ALR-9650 Enterprise Firmware");
		press("Start Upgrade");

		String done = alert("The reader upgrade is complete", 40);
		assertTrue(layer() instanceof StartUpgradeLayer);
		assertTrue(done.contains("4.1.7"), done);
		// 22 is every line firmware() writes: two header lines and 20 records.
		assertEquals(22, device.getFirmwareLines());
		assertEquals("4.1.7", device.getAttribute("ReaderVersion"));
	}

	@Test
	void testAReaderTheServiceTurnsAwayEndsTheNetworkUpgrade() throws Exception {
		device = new SimulatedReader();
		device.start();
		startWizard(networkReader());
		login();
		chooseFile(firmware("ALR-9800_R_12-1-0.HEX", "12.1.0"), "ALR-9800 Enterprise Firmware");
		press("Start Upgrade");
		// the service allows the MAC the reader had; the reader that connects back has another one
		waitFor(() -> "On".equals(device.getAttribute("NetworkUpgrade")));
		device.setAttribute("MACAddress", "00:80:66:10:FF:FF");

		// The upgrade is over once Cancel is enabled and the shown layer names a previous one; the
		// details text then gives the reason.
		JButton cancel = ((UpgradeWizardApplication) wizard).getCancelButton();
		waitFor(() -> cancel.isEnabled() && layer().getPreviousLayerClassName() != null);
		String details = onEDT(() -> find(wizard, GUITextArea.class).get(0).getText());
		assertTrue(details.contains("MAC/IP filter"), details);
		// The version is still the simulator's own, not the file's 12.1.0.
		assertEquals("11.11.23", device.getAttribute("ReaderVersion"));
	}

	@Test
	void testEachKindOfFileLeadsToItsLayer() throws Exception {
		device = new SimulatedReader();
		device.start();
		startWizard(networkReader());
		login();
		UpgradeIntroLayer intro = onEDT(() -> find(wizard, UpgradeIntroLayer.class).get(0));

		chooseFile(firmware("ALR-9800_R_12-1-0.HEX", "12.1.0"), "ALR-9800 Enterprise Firmware");
		// After each file, the static FILE_TYPES[0] holds the constant for the detected kind, so
		// it is checked right after the alert.
		assertEquals(UpgradeIntroLayer.RABBIT, UpgradeIntroLayer.FILE_TYPES[0]);
		assertEquals("Flash Core", UpgradeIntroLayer.COMMAND_INITIAL[0]);
		waitFor(() -> "com.pribezo.enterpriseGateway.cli.StartNetworkUpgradeLayer".equals(intro.getNextLayerClassName())); // set after the alert closes

		chooseFile(firmware("ALR-9800_Services_14-0-2.tar.aef", "14.0.2"), "Services");
		assertEquals(UpgradeIntroLayer.ALRx800_SERVICES, UpgradeIntroLayer.FILE_TYPES[0]);
		waitFor(() -> "com.pribezo.enterpriseGateway.cli.Start9800WebUpgradeLayer".equals(intro.getNextLayerClassName())); // set after the alert closes

		chooseFile(Files.writeString(dir.resolve("notes.txt"), "not firmware\n").toString(), "Not A Valid Reader Upgrade File");
		// Pressing Start Upgrade on the invalid file raises the same alert again, which the next
		// line closes.
		press("Start Upgrade"); // the intro layer stays
		alert("Not A Valid Reader Upgrade File", 10);
		// The pause gives any layer change time to happen before the check that the intro layer is
		// still shown.
		Thread.sleep(300);
		assertTrue(layer() instanceof UpgradeIntroLayer);
	}
}
