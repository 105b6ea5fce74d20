/*
 * Starts the whole Gateway with the Tag Surveyor enabled and a simulated reader made known through
 * heartbeats, then drives the application as a user would. Setup points preferences at a temporary
 * folder, starts the reader's heartbeats to the Gateway's port, starts the Gateway and looks the
 * application up by its title. The test opens the application from the Gateway window, loads an
 * asset file and cancels a second load. It then turns the reader's tag stream on through the
 * command line and checks the three list models and the yellow counts.
 */
package com.pribezo.enterpriseGateway.inventory;

import static com.pribezo.TestSupport.button;
import static com.pribezo.TestSupport.closeGateway;
import static com.pribezo.TestSupport.find;
import static com.pribezo.TestSupport.heartbeating;
import static com.pribezo.TestSupport.onEDT;
import static com.pribezo.TestSupport.restorePreferences;
import static com.pribezo.TestSupport.startGateway;
import static com.pribezo.TestSupport.useGatewayPreferences;
import static com.pribezo.TestSupport.waitFor;
import static com.pribezo.TestSupport.waitForShowing;
import static com.pribezo.enterpriseGateway.inventory.HALInventoryApplicationTest.DRILL;
import static com.pribezo.enterpriseGateway.inventory.HALInventoryApplicationTest.LADDER;
import static com.pribezo.enterpriseGateway.inventory.HALInventoryApplicationTest.PUMP;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pribezo.core.swing.GUITextField;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.GatewayWindow;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.ApplicationManager;
import com.pribezo.enterpriseGateway.application.ReaderManager;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import simreader.SimulatedReader;

/** Tag Surveyor (Asset Surveyor) opened from the Gateway's reader list: an asset file, and the reader's tags sorted into found, missing and stray. */
public class TagSurveyorApplicationTest {

	private static final String STRAY = "3000 0000 0000 0000 0000 0099";

	@TempDir
	Path dir;

	private SimulatedReader device;
	private GatewayWindow window;
	private TagSurveyorApplication app;

	@BeforeEach
	void startTheGatewayHearingTheReader() throws Exception {
		int heartbeatPort = useGatewayPreferences(dir);
		// Set before the Gateway starts, since the application is looked up right after startup.
		Preferences.set("TagSurveyor", true);
		device = new SimulatedReader();
		device.setTags(Arrays.asList(DRILL, LADDER, STRAY));
		heartbeating(device, heartbeatPort);
		window = startGateway();
		app = (TagSurveyorApplication) ApplicationManager.getApplication(Messages.getString("TagSurveyor.Title"));
		waitFor(() -> ReaderManager.getDiscoveryItem() != null); // the list selects the one reader it hears
	}

	@AfterEach
	void stop() throws Exception {
		closeGateway(window);
		device.stop();
		restorePreferences();
	}

	/**
	 * Reads the model's EPCs on the event thread.
	 */
	private static List<String> epcs(DefaultListModel model) throws Exception {
		return onEDT(() -> {
			List<String> epcs = new ArrayList<String>();
			for (int i = 0; i < model.size(); i++) epcs.add(((TaggedAsset) model.get(i)).getEPC());
			return epcs;
		});
	}

	/** The yellow counts above the three lists. */
	private List<String> counts() throws Exception {
		return onEDT(() -> {
			List<String> counts = new ArrayList<String>();
			// Labels are picked by their yellow foreground, in the order find returns them. The
			// assertions expect missing, then found, then stray.
			for (JLabel label : find(app, JLabel.class)) if (Color.YELLOW.equals(label.getForeground())) counts.add(label.getText());
			return counts;
		});
	}

	/** Sends a command from the property panel's command line. */
	private void send(String command) throws Exception {
		// Each label reading Send marks a command line. The first text field beside it gets the
		// command, and postActionEvent fires it as Enter would.
		onEDT(() -> {
			for (JLabel label : find(app, JLabel.class))
				if (Messages.getString("PropertyPanel.CommandLine.Send").equals(label.getText())) {
					GUITextField field = find(label.getParent(), GUITextField.class).get(0);
					field.setText(command);
					field.postActionEvent();
				}
			return null;
		});
	}

	@Test
	void testAnAssetFileAndTheReadersTagsSortIntoFoundMissingAndStray() throws Exception {
		File assets = Files.write(dir.resolve("assets.csv"), Arrays.asList("# EPC, name, image",
				DRILL + ", Drill", LADDER + ", Ladder", PUMP + ", Pump")).toFile();
		// a reader heard by its heartbeat, with no login of its own: the Gateway asks none for this application
		onEDT(() -> { button(window, JButton.class, Messages.getString("TagSurveyor.Title")).doClick(); return null; });
		// The listener port is read from preferences after the click, for the stream address sent
		// below.
		int port = Preferences.get("Acquire_ListenerPort", 0);
		waitFor(() -> app.isRunning());

		// The button is found by its literal caption, not by a message key.
		JButton load = onEDT(() -> button(app, JButton.class, "Load Assets..."));
		// Uses invokeLater because the file chooser is modal.
		SwingUtilities.invokeLater(load::doClick);
		JFileChooser chooser = waitForShowing(JFileChooser.class);
		onEDT(() -> { chooser.setSelectedFile(assets); chooser.approveSelection(); return null; });
		waitFor(() -> app.assetsListModel.size() == 3);
		// Three assets missing, none found, none stray.
		assertEquals(Arrays.asList("3", "0", "0"), counts());
		SwingUtilities.invokeLater(load::doClick); // a cancelled load leaves the listener running
		JFileChooser again = waitForShowing(JFileChooser.class);
		onEDT(() -> { again.cancelSelection(); return null; });

		// The address is set first, so turning the stream on sends the tags to this Gateway's
		// listener.
		send("set TagStreamAddress = 127.0.0.1:" + port);
		send("TagStreamMode = On");
		waitFor(() -> "On".equals(device.getAttribute("TagStreamMode")));
		// The reader then streams DRILL and LADDER, which match assets, and STRAY, which matches
		// none.
		waitFor(() -> app.invListModel.size() == 2 && app.strayListModel.size() == 1);
		assertEquals(Arrays.asList(PUMP), epcs(app.assetsListModel));
		List<String> found = epcs(app.invListModel);
		found.sort(null);
		assertEquals(Arrays.asList(DRILL, LADDER), found);
		assertEquals(Arrays.asList(STRAY), epcs(app.strayListModel));
		// PUMP is left missing, two tags are found and one is stray.
		assertEquals(Arrays.asList("1", "2", "1"), counts());
	}
}
