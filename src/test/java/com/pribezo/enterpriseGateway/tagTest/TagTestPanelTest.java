/*
 * Drives the Readometer application, TagTestPanel, as the Gateway installs it against a simulated
 * reader opened in setup. It reads the panel's state through its tag label, its antenna indicators
 * and, by reflection, the int fields of its AlienReadometer gauge. The tests check the colour of
 * the read share against the RedCutoff and YellowCutoff preferences and the rate figures the gauge
 * keeps. They also check which reader attributes are changed while running and put back on stop,
 * as the OptimizeReaderSettings and RestoreReaderSettings preferences and the user's answer to the
 * restore prompt decide. Each test gets fresh preferences in a temporary directory.
 */
package com.pribezo.enterpriseGateway.tagTest;

import static com.pribezo.TestSupport.button;
import static com.pribezo.TestSupport.find;
import static com.pribezo.TestSupport.networkReader;
import static com.pribezo.TestSupport.onEDT;
import static com.pribezo.TestSupport.restorePreferences;
import static com.pribezo.TestSupport.usePreferences;
import static com.pribezo.TestSupport.waitFor;
import static com.pribezo.TestSupport.waitForShowing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.ApplicationManager;
import com.pribezo.enterpriseGateway.application.ReaderManager;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import simreader.SimulatedReader;

/** The Readometer as the Gateway installs it: one tag's antenna, share of reads, rate and total; the reader's settings. */
public class TagTestPanelTest {

	/**
	 * A seven-group EPC with spaces; the tag label is checked to contain it as written here.
	 */
	private static final String EPC = "3000 E280 1160 6000 0204 1A2B 3C4D";

	@TempDir
	Path dir;

	private SimulatedReader device;
	private TagTestPanel application;

	@BeforeEach
	void selectTheReader() throws Exception {
		usePreferences(dir);
		device = new SimulatedReader();
		device.start();
		DiscoveryItem di = networkReader(device.getPort());
		ReaderManager.setReader(di, di.getReader());
		// Installed but not started, so each test can set its preferences before calling start().
		application = onEDT(() -> (TagTestPanel) ApplicationManager.installApplication(TagTestPanel.class.getName()));
	}

	@AfterEach
	void stop() {
		application.stopApplication();
		ReaderManager.setReader(null, null);
		device.stop();
		restorePreferences();
	}

	private JLabel tagLabel() {
		// The tag status label is told apart by its 40-point font; get throws if no label has that
		// size.
		return find(application, JLabel.class).stream().filter(l -> l.getFont().getSize() == 40).findFirst().get();
	}

	/** Which antenna indicators say they see the tag, as "0123" digits. */
	private String antennasSeeing() {
		// Collects the digits of each indicator whose tooltip ends with the sees-tags message, in
		// the order find returns them. An indicator reading Antenna 2 adds just 2, and an empty
		// result means no antenna sees the tag.
		String s = "";
		for (AntennaIndicator a : find(application, AntennaIndicator.class))
			if (a.getToolTipText() != null && a.getToolTipText().endsWith(Messages.getString("AntennaIndicator.ToolTip.Antenna.SeesTags")))
				s += a.getText().replaceAll("\\D", "");
		return s;
	}

	/** A number the gauges draw. */
	private static int gauge(AlienReadometer meter, String name) {
		// Reads a private int field by name. A wrong name fails the test with an AssertionError
		// rather than a checked exception.
		try {
			Field f = AlienReadometer.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.getInt(meter);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the Readometer and waits for its first reading, which follows the settings its panel queued. */
	private void start() throws Exception {
		onEDT(() -> { application.startApplication(); return null; });
		// Polls until the label no longer shows the initializing status.
		waitFor(() -> !tagLabel().getText().contains(Messages.getString("TagTestPanel.Status.Initializing")));
	}

	@Test
	void testShowsTheTagsAntennaShareRateAndTotalAndRestoresTheReadersSettings() throws Exception {
		Preferences.set("RedCutoff", 69);
		Preferences.set("YellowCutoff", 100);
		Preferences.set("RestoreReaderSettings", true);
		Preferences.set("RestoreReaderSettingsPrompt", false);
		device.setAttribute("RFModulation", "DRM");
		device.setTags(List.of(EPC));
		device.getTag(EPC).setAntenna(2);
		start();
		JLabel tag = tagLabel();
		AlienReadometer meter = find(application, AlienReadometer.class).get(0);
		// the reading thread shows the text, the colour, then the antennas
		waitFor(() -> tag.getText().contains(EPC) && gauge(meter, "curRate") > 0 && antennasSeeing().equals("2"));
		// Global Scroll with 1 cycle x 10 counts: 7..10 reads of 10, 70..100 %: yellow between the cut-offs 69 and 100
		assertEquals(TagTestPanel.YELLOW_COLOR, onEDT(() -> tag.getBackground()));
		// Total reads keep rising while the tag stays in view, so a later, larger value is awaited
		// instead of a fixed count.
		int total = gauge(meter, "totalReads");
		waitFor(() -> gauge(meter, "totalReads") > total);
		assertEquals("Global Scroll", device.getAttribute("AcquireMode"));
		assertEquals("HS", device.getAttribute("RFModulation"));

		// A second tag, differing in its last digit, makes the panel report more than one tag,
		// clear the antennas and turn red.
		device.addTag("3000 E280 1160 6000 0204 1A2B 3C4E");
		waitFor(() -> tag.getText().contains(Messages.getString("TagTestPanel.Status.MoreThanOneTag")) && antennasSeeing().isEmpty());
		assertEquals(TagTestPanel.RED_COLOR, onEDT(() -> tag.getBackground()));
		device.setTags(List.of());
		waitFor(() -> tag.getText().contains(Messages.getString("TagTestPanel.Status.NoTag")));

		// With the prompt turned off, stopping restores the settings before returning, so the
		// attributes can be checked at once.
		application.stopApplication();
		assertEquals("Inventory", device.getAttribute("AcquireMode"));
		assertEquals("DRM", device.getAttribute("RFModulation"));
		assertEquals("TagListAntennaCombine = On", device.execute("get TagListAntennaCombine"));
		assertEquals("0 1 2 3", device.getAttribute("AntennaSequence"));
		assertEquals("1", device.getAttribute("AcqG2Count"));
	}

	@Test
	void testCurrentAverageOfTheLastFiveMinimumMaximumScaleAndTotalReads() throws Exception {
		AlienReadometer meter = new AlienReadometer();
		meter.setCurrentRate(100);
		meter.setCurrentRate(0);
		assertEquals(100, gauge(meter, "avgRate")); // zero rates are not averaged
		for (int rate : new int[] {300, 50, 250, 140, 80})
			meter.setCurrentRate(rate);
		assertEquals(80, gauge(meter, "curRate"));
		assertEquals((80 + 140 + 250 + 50 + 300) / 5, gauge(meter, "avgRate"));
		assertEquals(50, gauge(meter, "minRate"));
		assertEquals(300, gauge(meter, "maxRate"));
		assertEquals(300, gauge(meter, "RATE_MAXIMUM")); // grown from 200 to the next hundred
		meter.setCurrentRate(-5);
		assertEquals(0, gauge(meter, "curRate"));
		assertEquals(50, gauge(meter, "minRate"));
		meter.incrementTotalReads(7);
		meter.incrementTotalReads(5);
		assertEquals(12, gauge(meter, "totalReads"));
		meter.reset();
		assertEquals(0, gauge(meter, "totalReads") + gauge(meter, "maxRate") + gauge(meter, "avgRate"));
		assertEquals(200, gauge(meter, "RATE_MAXIMUM"));
	}

	@Test
	void testShareColoursFollowTheColorsCutoffsAndOneAntennaShows() throws Exception {
		Preferences.set("RedCutoff", 30);
		Preferences.set("YellowCutoff", 60);
		start();
		application.stopApplication();
		Object[][] cases = {{0, TagTestPanel.RED_COLOR}, {30, TagTestPanel.RED_COLOR}, {31, TagTestPanel.YELLOW_COLOR},
				{60, TagTestPanel.YELLOW_COLOR}, {61, TagTestPanel.GREEN_COLOR}, {100, TagTestPanel.GREEN_COLOR}};
		for (Object[] c : cases) {
			Color shown = onEDT(() -> { application.setDisplayLabelText(EPC, 3, (Integer) c[0]); return tagLabel().getBackground(); });
			assertEquals(c[1], shown, c[0] + " %");
		}
		assertEquals("3", antennasSeeing());
		onEDT(() -> { application.setDisplayLabelText(EPC, 0, 50); return null; });
		assertEquals("0", antennasSeeing());
	}

	@Test
	void testSettingsAreOptimizedSavedAndRestoredAsThePreferencesAndTheUserSay() throws Exception {
		// not optimized, not restored
		Preferences.set("OptimizeReaderSettings", false);
		start();
		application.stopApplication();
		assertEquals("Inventory", device.getAttribute("AcquireMode"));
		// optimized, not restored
		Preferences.set("OptimizeReaderSettings", true);
		start();
		application.stopApplication();
		assertEquals("Global Scroll", device.getAttribute("AcquireMode"));
		// restored when the user says yes
		device.setAttribute("AcquireMode", "Inventory");
		Preferences.set("RestoreReaderSettings", true);
		// the prompt clears its answer when its dialog's shown event is handled: the answer is given after that
		AtomicBoolean shown = new AtomicBoolean();
		// Listens to every component event in the application, so only shown events from a JDialog
		// count. It is registered once for the loop and removed after it.
		AWTEventListener promptShown = e -> { if (e.getID() == ComponentEvent.COMPONENT_SHOWN && e.getSource() instanceof JDialog) shown.set(true); };
		Toolkit.getDefaultToolkit().addAWTEventListener(promptShown, AWTEvent.COMPONENT_EVENT_MASK);
		for (String answer : new String[] {"No", "Yes"}) {
			start();
			assertEquals("Global Scroll", device.getAttribute("AcquireMode"));
			// Cleared before each stop so the wait below sees this round's dialog, not the
			// previous one's.
			shown.set(false);
			// stopApplication waits on the modal prompt, so it runs on its own thread while the
			// test answers. join then waits up to 5 seconds for the restore to finish.
			Thread stopping = new Thread(application::stopApplication);
			stopping.start();
			JOptionPane prompt = waitForShowing(JOptionPane.class);
			waitFor(shown::get);
			onEDT(() -> { button(prompt, JButton.class, answer).doClick(); return null; });
			stopping.join(5000);
			assertEquals(answer.equals("Yes") ? "Inventory" : "Global Scroll", device.getAttribute("AcquireMode"), answer);
			// Puts Inventory back so the next round starts from the same setting.
			device.setAttribute("AcquireMode", "Inventory");
		}
		Toolkit.getDefaultToolkit().removeAWTEventListener(promptShown);
	}
}
