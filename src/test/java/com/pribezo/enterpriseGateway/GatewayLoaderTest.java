/*
 * Starts the Gateway loader on the Swing event thread and, at each progress step, records the
 * bar's value and maximum, the status label's text and whether the loader is showing. It expects
 * four of five steps to report while the loader is visible. After that the loader must be gone and
 * the main window shown, titled with the application name and version.
 */
package com.pribezo.enterpriseGateway;

import static com.pribezo.TestSupport.closeGateway;
import static com.pribezo.TestSupport.find;
import static com.pribezo.TestSupport.onEDT;
import static com.pribezo.TestSupport.restorePreferences;
import static com.pribezo.TestSupport.useGatewayPreferences;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribezo.enterpriseGateway.application.ApplicationManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The loader window, started as GatewayLoader.main starts it. */
class GatewayLoaderTest {

	@TempDir
	Path dir;

	@AfterEach
	void close() throws Exception {
		// Closing the main window and restoring preferences after each test means the next test
		// starts without a gateway window.
		closeGateway(ApplicationManager.mainWindow);
		restorePreferences();
	}

	@Test
	void testLoaderShowsEachStepThenGivesWayToTheMainWindow() throws Exception {
		useGatewayPreferences(dir);
		List<String> shown = new ArrayList<String>();
		// The subclass hooks setProgress so each entry reflects the window right after the status
		// changes; the fourth JLabel found is taken as the status line.
		GatewayLoader loader = onEDT(() -> new GatewayLoader() {
			public void setProgress(String status) {
				super.setProgress(status);
				JProgressBar bar = find(this, JProgressBar.class).get(0);
				shown.add(bar.getValue() + "/" + bar.getMaximum() + " " + find(this, JLabel.class).get(3).getText() + " " + isShowing());
			}
		});
		// Both calls share one EDT task, and the assertions just after expect loading to be
		// complete when that task returns.
		onEDT(() -> { loader.displayWindow(); loader.startLoading(); return null; });

		assertEquals(Arrays.asList("1/5 " + Messages.getString("GatewayLoader.Status.Initializing") + " true",
				"2/5 " + Messages.getString("GatewayLoader.Status.PreDisplay") + " true",
				"3/5 " + Messages.getString("GatewayLoader.Status.PostDisplay") + " true",
				"4/5 " + Messages.getString("GatewayLoader.Status.ReadingTagImageData") + " true"), shown);
		assertFalse(onEDT(() -> loader.isShowing()));
		assertTrue(onEDT(() -> ApplicationManager.mainWindow.isShowing()));
		assertEquals(GatewayLoader.APPLICATION_NAME + ", v2.26.05", onEDT(() -> ApplicationManager.mainWindow.getParentFrame().getTitle()));
	}
}
