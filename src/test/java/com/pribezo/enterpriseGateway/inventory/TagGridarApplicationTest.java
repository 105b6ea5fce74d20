/*
 * Runs the TagGridar application against a simulated reader that streams three tags to a listener
 * on a free loopback port. Setup points preferences at a temporary folder, gives two of the tags
 * opposite speeds, selects the reader and installs the application on the event thread. Teardown
 * undoes these steps in reverse. The test starts the application, checks the tag-stream attributes
 * it wrote to the reader, and then checks each tag's smoothed speed and position as the stream
 * keeps updating them.
 */
package com.pribezo.enterpriseGateway.inventory;

import static com.pribezo.TestSupport.freePort;
import static com.pribezo.TestSupport.networkReader;
import static com.pribezo.TestSupport.onEDT;
import static com.pribezo.TestSupport.restorePreferences;
import static com.pribezo.TestSupport.usePreferences;
import static com.pribezo.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.application.ApplicationManager;
import com.pribezo.enterpriseGateway.application.ReaderManager;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;
import com.pribezo.enterpriseRFID.tags.Tag;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import simreader.SimulatedReader;

/** TagGridar as the Gateway installs it: the tags of the simulated reader's tag stream, with speed and distance. */
public class TagGridarApplicationTest {

	@TempDir
	Path dir;

	private SimulatedReader device;
	private TagGridarApplication app;

	@BeforeEach
	void selectTheReader() throws Exception {
		usePreferences(dir);
		Preferences.set("Acquire_ListenerIP", "127.0.0.1");
		Preferences.set("Acquire_ListenerPort", freePort());
		device = new SimulatedReader();
		device.setTags(Arrays.asList(HALInventoryApplicationTest.DRILL, HALInventoryApplicationTest.LADDER, HALInventoryApplicationTest.PUMP));
		// A positive speed moves the tag away and a negative one brings it closer. The test
		// expects the drill's smoothed position to grow and the ladder's to stay at zero.
		device.getTag(HALInventoryApplicationTest.DRILL).setSpeed(0.5);
		device.getTag(HALInventoryApplicationTest.LADDER).setSpeed(-0.4);
		device.start();
		DiscoveryItem di = networkReader(device.getPort());
		ReaderManager.setReader(di, di.getReader());
		app = onEDT(() -> (TagGridarApplication) ApplicationManager.installApplication(TagGridarApplication.class.getName()));
	}

	@AfterEach
	void stop() throws Exception {
		// The application is stopped on the event thread first, while its reader is still set.
		// Only then are the reader cleared and the device stopped.
		onEDT(() -> { app.stopApplication(); return null; });
		ReaderManager.setReader(null, null);
		device.stop();
		restorePreferences();
	}

	private Tag tag(String epc) {
		// Scans the table's tag list for an exact ID match and gives null when that tag has not
		// been read yet.
		for (Tag tag : app.getTagTable().getTagList()) if (tag.getTagID().equals(epc)) return tag;
		return null;
	}

	@Test
	void testTheTagsShowWithTheirSpeedAndDistanceFromTheTagStream() throws Exception {
		onEDT(() -> { app.startApplication(); return null; });
		waitFor(() -> app.multiTagPanel.numTags == 3);
		assertEquals("Tag:%i, Disc:%d %t, Last:%D %T, Count:%r, Ant:%a, Proto:%p, Vel:%s", device.getAttribute("TagStreamCustomFormat"));
		assertEquals("On", device.getAttribute("TagStreamMode"));
		assertEquals("Off", device.getAttribute("StreamHeader"));
		waitFor(() -> "Tags: 3".equals(app.tagTotalLabel.getText()));

		Tag drill = tag(HALInventoryApplicationTest.DRILL), ladder = tag(HALInventoryApplicationTest.LADDER);
		// Smoothing approaches the set speeds gradually, so the wait asks only for values past 0.3
		// and below -0.2 rather than 0.5 and -0.4. The raw speed is then checked exactly.
		waitFor(() -> drill.getSmoothSpeed() > 0.3 && ladder.getSmoothSpeed() < -0.2);
		assertEquals(0.5, drill.getSpeed(), 0.001);
		assertEquals(0, tag(HALInventoryApplicationTest.PUMP).getSmoothSpeed(), 0.001);
		double away = drill.getSmoothPosition();
		// The sleep gives the stream time to move the drill away. The test asks only for a rise of
		// more than 0.2 over that second.
		Thread.sleep(1000);
		assertTrue(drill.getSmoothPosition() > away + 0.2, drill.getSmoothPosition() + " after " + away);
		assertEquals(0, ladder.getSmoothPosition(), 0.001); // coming closer from where it was first read
	}
}
