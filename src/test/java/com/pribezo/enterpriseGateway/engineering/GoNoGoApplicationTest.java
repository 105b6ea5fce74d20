/*
 * Runs the Go/No-Go application against a simulated reader that starts with no tags. Each test
 * adds and removes tags, or changes AcqG2Cycles to make a tag read well or poorly, then waits for
 * the verdict in the log, the panel image and the totals. @BeforeEach installs the application but
 * does not start it, and finds its tag panel and log once for the test to use. The last test
 * launches the whole Gateway window and checks that both engineering applications appear in its
 * Applications menu.
 */
package com.pribezo.enterpriseGateway.engineering;

import static com.pribezo.TestSupport.closeAlert;
import static com.pribezo.TestSupport.closeGateway;
import static com.pribezo.TestSupport.find;
import static com.pribezo.TestSupport.networkReader;
import static com.pribezo.TestSupport.onEDT;
import static com.pribezo.TestSupport.restorePreferences;
import static com.pribezo.TestSupport.startGateway;
import static com.pribezo.TestSupport.useGatewayPreferences;
import static com.pribezo.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribezo.core.swing.GUILabelPanel;
import com.pribezo.core.swing.GUITextArea;
import com.pribezo.enterpriseGateway.GatewayWindow;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.ApplicationManager;
import com.pribezo.enterpriseGateway.application.ApplicationPanel;
import com.pribezo.enterpriseGateway.application.ReaderManager;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;

import java.nio.file.Path;
import java.util.Collections;

import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import simreader.SimulatedReader;

/** Go/No-Go as the Gateway installs it: a verdict for each new tag, totals and a log; reader errors reported. */
public class GoNoGoApplicationTest {

	/**
	 * The three IDs differ only in their last digit, so each log line can be matched to its own
	 * tag.
	 */
	private static final String A = "3000 1111 2222 3333 4444 0001", B = "3000 1111 2222 3333 4444 0002", C = "3000 1111 2222 3333 4444 0003";

	@TempDir
	Path dir;

	private SimulatedReader device;
	private GoNoGoApplication application;
	private GoNoGoTagPanel panel;
	private GUITextArea log;

	@BeforeEach
	void start() throws Exception {
		useGatewayPreferences(dir);
		device = new SimulatedReader();
		// With an empty tag list, nothing is in the field until a test adds a tag.
		device.setTags(Collections.<String>emptyList());
		device.start();
		DiscoveryItem di = networkReader(device.getPort());
		ReaderManager.setReader(di, di.getReader());
		application = onEDT(() -> (GoNoGoApplication) ApplicationManager.installApplication(GoNoGoApplication.class.getName()));
		panel = onEDT(() -> find(application, GoNoGoTagPanel.class).get(0));
		log = onEDT(() -> find(application, GUITextArea.class).get(0));
	}

	@AfterEach
	void stop() throws Exception {
		application.stopApplication();
		ReaderManager.setReader(null, null);
		device.stop();
		restorePreferences();
	}

	/**
	 * Polls until the log text contains the line, so the verdict has been written before the test
	 * checks the image.
	 */
	private void logged(String line) throws Exception {
		waitFor(() -> log.getText().contains(line));
	}

	/** Passed, failed, intermittent and tested. */
	private String totals() throws Exception {
		return onEDT(() -> {
			String s = "";
			for (GUILabelPanel total : find(application, GUILabelPanel.class)) s += find(total, JLabel.class).get(1).getText();
			return s;
		});
	}

	@Test
	void testTagsInAndOutOfTheFieldPassFailOrAreIntermittent() throws Exception {
		device.setAttribute("AcqG2Cycles", "40"); // about 34 reads for each of the tester's reads: a good tag
		onEDT(() -> { application.startApplication(); return null; });
		device.addTag(A);
		logged(A + " [PASSED][100%]");
		assertEquals(GoNoGoTagPanel.PASSED_IMAGE, panel.getImageName());
		// a tag left in the field is not tested again at once
		waitFor(() -> " (Last Tag Still Visible)".equals(panel.getTagID()));

		// A is removed before B arrives, so the next verdict belongs to B alone.
		device.removeTag(A);
		device.setAttribute("AcqG2Cycles", "10"); // a weak tag
		device.addTag(B);
		logged(B + " [INT'NT]");
		assertEquals(GoNoGoTagPanel.INTERMITTENT_IMAGE, panel.getImageName());

		device.removeTag(B);
		device.setAttribute("AcqG2Cycles", "40");
		device.addTag(C);
		// The test waits until the application has seen C and is waiting to start its test, then
		// removes C at that moment.
		waitFor(() -> application.getMode() == GoNoGoApplication.WAITING_TO_START_TEST);
		device.removeTag(C); // gone before the test starts
		logged(C + " [FAILED][0%]");
		assertEquals(GoNoGoTagPanel.FAILED_IMAGE, panel.getImageName());
		// One passed (A), one failed (C), one intermittent (B), and three tested in all.
		assertEquals("1113", totals());
	}

	@Test
	void testReaderErrorsAreReportedAndTurnTheReaderOff() throws Exception {
		onEDT(() -> { application.startApplication(); return null; });
		// The application must already be reading before the device stops, so the error comes from
		// a read of tags.
		waitFor(() -> String.valueOf(panel.getMessage()).contains("Waiting For Tag"));
		device.stop();
		// closeAlert dismisses the error dialog and returns its text.
		String alert = closeAlert();
		assertTrue(alert.contains("Read Tags"), alert);
		// After the error the application is no longer running and its panel reports that the
		// reader is off.
		waitFor(() -> !application.isRunning() && "[Reader is Off]".equals(panel.getMessage()));
	}

	@Test
	void testGatewayInstallsExternalIOAndGoNoGoInItsApplicationsMenu() throws Exception {
		GatewayWindow window = startGateway();
		try {
			String menu = Messages.getString("GatewayMenuBar.MenuApplications");
			// For each class, the test finds the panel installed in the window and checks that the
			// Applications menu has an item named after it.
			for (Class<?> type : new Class<?>[] {ExternalIOApplication.class, GoNoGoApplication.class}) {
				ApplicationPanel installed = onEDT(() -> (ApplicationPanel) find(window, type).get(0));
				assertNotNull(onEDT(() -> window.getMenuBar().getMenuItem(menu, installed.getName())), installed.getName());
			}
		} finally {
			// The Gateway window is closed even when an assertion fails.
			closeGateway(window);
		}
	}
}
