/*
 * Drives the Gateway main window that startGateway builds, with five test applications that each
 * need a different reader level. The tests check which applications a selected reader's type
 * enables through buttons and the Applications menu. They also check that removing a heartbeating
 * simulated reader takes those applications away until it is heard again, and that opening an
 * application goes through the reader login. The last test checks that the frame bounds survive a
 * restart through Preferences. Each test runs with gateway preferences in a temporary directory,
 * then closes the window, the simulated reader and the manual reader file.
 */
package com.pribezo.enterpriseGateway;

import static com.pribezo.TestSupport.button;
import static com.pribezo.TestSupport.choosePopupItem;
import static com.pribezo.TestSupport.closeAlert;
import static com.pribezo.TestSupport.closeGateway;
import static com.pribezo.TestSupport.heartbeating;
import static com.pribezo.TestSupport.networkReader;
import static com.pribezo.TestSupport.onEDT;
import static com.pribezo.TestSupport.restorePreferences;
import static com.pribezo.TestSupport.startGateway;
import static com.pribezo.TestSupport.useGatewayPreferences;
import static com.pribezo.TestSupport.waitFor;
import static com.pribezo.TestSupport.waitForShowing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.application.ApplicationManager;
import com.pribezo.enterpriseGateway.application.ApplicationPanel;
import com.pribezo.enterpriseGateway.application.ReaderManager;
import com.pribezo.enterpriseGateway.discovery.ReaderList;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;

import java.awt.Rectangle;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import simreader.SimulatedReader;

/** The Gateway's main window as GatewayLoader builds it: applications per reader type, login, window position. */
class GatewayWindowTest {

	/** Applications needing reader level 0, 1, 3, 4 or 6. */
	public static class L0 extends ApplicationPanel {
		public L0() { this(0); }
		/**
		 * Each test application is named after its level, so its button and its Applications menu
		 * item can be looked up by that name.
		 */
		L0(int level) { setName("Level " + level); setReaderLevel(level); }
	}
	public static class L1 extends L0 { public L1() { super(1); } }
	public static class L3 extends L0 { public L3() { super(3); } }
	public static class L4 extends L0 { public L4() { super(4); } }
	public static class L6 extends L0 { public L6() { super(6); } }

	@TempDir
	Path dir;

	/**
	 * Port returned by useGatewayPreferences; the simulated reader's heartbeats are aimed at it.
	 */
	private int heartbeatPort;
	private GatewayWindow window;
	private SimulatedReader device;

	@BeforeEach
	void useTempPreferences() throws Exception {
		heartbeatPort = useGatewayPreferences(dir);
	}

	@AfterEach
	void close() throws Exception {
		if (window != null) closeGateway(window);
		if (device != null) device.stop();
		// The first test writes manualreaders.txt to the working directory, so it is removed here.
		Files.deleteIfExists(Paths.get("manualreaders.txt"));
		restorePreferences();
	}

	/**
	 * Installs each class through the window, one EDT task per application.
	 */
	private void install(Class<?>... applications) throws Exception {
		for (Class<?> application : applications)
			onEDT(() -> { window.installApplication(application.getName(), true, null); return null; });
	}

	/** The test applications whose button shows, and (after a "|") those whose Applications menu item is enabled. */
	private String offered() throws Exception {
		// For example, 0146|0146 means levels 0, 1, 4 and 6 each have a visible, enabled button
		// and an enabled menu item.
		return onEDT(() -> {
			String buttons = "", items = "";
			for (int level : new int[] {0, 1, 3, 4, 6}) {
				JButton button = button(window, JButton.class, "Level " + level);
				if (button.isVisible() && button.isEnabled()) buttons += level;
				if (window.getMenuBar().getMenuItem(Messages.getString("GatewayMenuBar.MenuApplications"), "Level " + level).isEnabled()) items += level;
			}
			return buttons + "|" + items;
		});
	}

	@Test
	void testSelectedReaderOffersTheApplicationsItsTypeAllows() throws Exception {
		// Each line gives address and port, a name and a reader type, tab separated; ports 1 to 4
		// match networkReader(i + 1) below.
		Files.write(Paths.get("manualreaders.txt"), Arrays.asList("127.0.0.1:1\tFixed\tALR-9800", "127.0.0.1:2\tOlder\tALR-9650",
				"127.0.0.1:3\tHandheld\tALH-9010", "127.0.0.1:4\tBattery\tAlien Class BPT Reader"));
		window = startGateway();
		install(L0.class, L1.class, L3.class, L4.class, L6.class);

		// Expected offers in file order: Fixed 0,1,4,6; Older 0,1,6; Handheld 0,6; Battery
		// 0,1,3,6. Levels 0 and 6 are offered for all four.
		String[] expected = {"0146|0146", "016|016", "06|06", "0136|0136"};
		for (int i = 0; i < expected.length; i++) {
			DiscoveryItem reader = networkReader(i + 1); // the same reader as the one on that port in the file
			onEDT(() -> { ReaderList.getList().setSelectedValue(reader, false); return null; });
			assertEquals(expected[i], offered(), "reader on port " + (i + 1));
		}
		onEDT(() -> { ReaderList.getList().clearSelection(); return null; });
		// With no reader selected, only the level 0 application is offered.
		assertEquals("0|0", offered());
	}

	@Test
	void testRemovingTheSelectedReaderTakesItsApplicationsAwayUntilItIsHeardAgain() throws Exception {
		window = startGateway();
		install(L0.class, L1.class, L3.class, L4.class, L6.class);
		JButton last = onEDT(() -> button(window, JButton.class, "Level 6"));
		// The simulated reader heartbeats to the gateway's port, so the reader list discovers it.
		device = heartbeating(new SimulatedReader(), heartbeatPort);
		waitFor(last::isEnabled); // the list selects the one reader it hears
		assertEquals("0146|0146", offered());

		// Heartbeats stop first, so the reader is not heard again straight after its removal.
		device.setHeartbeat("off");
		JList list = ReaderList.getList();
		choosePopupItem(list, 0, Messages.getString("ReaderList.Popup.Item.Remove"));
		assertEquals(0, list.getModel().getSize());
		assertEquals("0|0", offered());
		// Removing the selected reader also clears the reader manager's discovery item.
		assertNull(ReaderManager.getDiscoveryItem());

		device.setHeartbeat("127.0.0.1:" + heartbeatPort);
		waitFor(last::isEnabled);
		assertEquals("0146|0146", offered());
	}

	@Test
	void testOpeningAnApplicationAsksTheLoginAndReportsAWrongPassword() throws Exception {
		device = heartbeating(new SimulatedReader(), heartbeatPort);
		window = startGateway();
		install(L1.class);
		ApplicationPanel application = ApplicationManager.getApplication("Level 1");
		JButton open = onEDT(() -> button(window, JButton.class, "Level 1"));
		waitFor(open::isEnabled); // the list selects the one reader it hears

		// The click is posted to the EDT so this thread stays free to wait for the login window.
		SwingUtilities.invokeLater(open::doClick);
		ReaderLoginWindow login = waitForShowing(ReaderLoginWindow.class);
		onEDT(() -> { login.setPassword("wrong"); login.getOKButton().doClick(); return null; });
		// A wrong password shows an alert and leaves no application open or running.
		assertTrue(closeAlert().contains("Invalid Username and/or Password"));
		assertNull(onEDT(() -> window.getApplication()));
		assertFalse(application.isRunning());

		SwingUtilities.invokeLater(open::doClick);
		ReaderLoginWindow again = waitForShowing(ReaderLoginWindow.class);
		// The second attempt keeps the user name and password that the window fills in.
		onEDT(() -> { again.getOKButton().doClick(); return null; }); // alien / password, as the window offers them
		waitFor(() -> application.isRunning());
		String title = onEDT(() -> window.getParentFrame().getTitle());
		// A running application appends " : reader name@address" to the frame title.
		assertTrue(title.endsWith(" : " + SimulatedReader.DEFAULT_NAME + "@127.0.0.1"), title);

		// The close button stops the application, restores the plain title and shows the
		// application buttons again.
		onEDT(() -> { window.getCloseButton().doClick(); return null; });
		assertFalse(application.isRunning());
		assertNull(onEDT(() -> window.getApplication()));
		assertEquals(GatewayLoader.APPLICATION_NAME + ", v2.26.05", onEDT(() -> window.getParentFrame().getTitle()));
		assertTrue(onEDT(() -> open.isShowing()));
	}

	@Test
	void testWindowPositionIsSavedOnExitAndRestoredAtTheNextStart() throws Exception {
		window = startGateway();
		Rectangle bounds = new Rectangle(30, 40, 600, 420);
		onEDT(() -> { window.getParentFrame().setBounds(bounds); return null; });
		closeGateway(window);
		window = null;

		// Switching the application directory makes Preferences reload from file, as a restart
		// would, so the saved bounds are read from disk.
		Preferences.setApplicationDirectory("test"); // a restart reads the preferences file again
		assertEquals("30,40,600,420", Preferences.get("MainWindow", ""));
		window = startGateway();
		assertEquals(bounds, onEDT(() -> window.getParentFrame().getBounds()));
	}
}
