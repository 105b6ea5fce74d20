/*
 * Runs the Smart Shelf application against a simulated reader, with a tag collection written to
 * the preference directory and selected before install. The two sound clips are replaced by
 * proxies that record each start, and the real map is restored afterwards. The test moves tags
 * between antennas and waits for the large centre panel's tag and banner, the small panels' tag
 * order and the sounds played. It also checks the antenna sequence that each mode sends to the
 * reader.
 */
package com.pribezo.enterpriseGateway.inventory;

import static com.pribezo.TestSupport.find;
import static com.pribezo.TestSupport.networkReader;
import static com.pribezo.TestSupport.onEDT;
import static com.pribezo.TestSupport.restorePreferences;
import static com.pribezo.TestSupport.usePreferences;
import static com.pribezo.TestSupport.waitFor;
import static com.pribezo.enterpriseGateway.inventory.HALInventoryApplicationTest.DRILL;
import static com.pribezo.enterpriseGateway.inventory.HALInventoryApplicationTest.LADDER;
import static com.pribezo.enterpriseGateway.inventory.HALInventoryApplicationTest.PUMP;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pribezo.core.util.Preferences;
import com.pribezo.core.util.SoundPlayer;
import com.pribezo.enterpriseGateway.application.ApplicationManager;
import com.pribezo.enterpriseGateway.application.ReaderManager;
import com.pribezo.enterpriseGateway.preferences.PreferencesData;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;
import com.pribezo.enterpriseTags.tags.TagCollectionManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.Clip;
import javax.swing.JComboBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import simreader.SimulatedReader;

/** Smart Shelf as the Gateway installs it: tags seen on the add antennas join the shelf, on the remove antennas leave it. */
public class SmartShelfInventoryApplicationTest {

	@TempDir
	Path dir;

	private SimulatedReader device;
	private SmartShelfInventoryApplication app;
	/**
	 * clips is SoundPlayer's static map. loaded keeps a copy so teardown can restore it.
	 */
	private Map<String, Clip> clips, loaded;
	/**
	 * The proxies add to this list from whichever thread plays a clip while the test thread reads
	 * it, so a copy-on-write list is used.
	 */
	private final List<String> played = new java.util.concurrent.CopyOnWriteArrayList<String>();

	@BeforeEach
	void selectTheReader() throws Exception {
		usePreferences(dir);
		// DRILL has its own appear text and sound, LADDER has appear and disappear text, and PUMP
		// is not in the collection.
		Files.write(dir.resolve("shelf.aln"), Arrays.asList("# RFID Gateway tag collection", "NAME = Shelf",
				"[TAG]", "TAGID = " + DRILL, "NAME = Cordless Drill", "APPEAR-TEXT = NEW DRILL", "APPEAR-SOUND = drill.au",
				"[TAG]", "TAGID = " + LADDER, "NAME = Step Ladder", "APPEAR-TEXT = LADDER IN", "DISAPPEAR-TEXT = LADDER OUT"));
		Preferences.set(PreferencesData.DATA_DIRECTORY, dir.toString());
		Preferences.set(PreferencesData.SELECTED_TAG_COLLECTION, "Shelf");
		PreferencesData.initTagCollectionData(null);
		// the sound clips, as recorders of what is played
		Field f = SoundPlayer.class.getDeclaredField("clips");
		f.setAccessible(true);
		clips = (Map<String, Clip>) f.get(null);
		loaded = new java.util.HashMap<String, Clip>(clips);
		for (String name : new String[] {"appear.au", "drill.au"})
			clips.put(name, (Clip) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Clip.class}, (p, m, a) -> {
				if (m.getName().equals("start")) played.add(name);
				return null;
			}));
		device = new SimulatedReader();
		device.setTags(Arrays.asList(DRILL, LADDER, PUMP));
		// LADDER starts on antenna 2 and PUMP on antenna 3, so in the first mode only DRILL is on
		// an add antenna.
		device.getTag(LADDER).setAntenna(2);
		device.getTag(PUMP).setAntenna(3);
		device.start();
		DiscoveryItem di = networkReader(device.getPort());
		ReaderManager.setReader(di, di.getReader());
		app = onEDT(() -> (SmartShelfInventoryApplication) ApplicationManager.installApplication(SmartShelfInventoryApplication.class.getName()));
	}

	@AfterEach
	void stop() throws Exception {
		onEDT(() -> { app.stopApplication(); return null; });
		ReaderManager.setReader(null, null);
		device.stop();
		// The recording proxies are replaced by the clips loaded before the test.
		clips.clear();
		clips.putAll(loaded);
		TagCollectionManager.removeAllTagCollections();
		TagCollectionManager.setSelectedTagCollectionName(null);
		restorePreferences();
	}

	/**
	 * bannerText is private in TagPanel, so reflection reads it. A reflection failure becomes an
	 * AssertionError so the test fails.
	 */
	private static String banner(TagPanel panel) {
		try {
			Field f = TagPanel.class.getDeclaredField("bannerText");
			f.setAccessible(true);
			return (String) f.get(panel);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The tag IDs of the shelf's small panels, most recent first. */
	private static List<String> shelf(List<TagPanel> panels) {
		List<String> ids = new ArrayList<String>();
		for (TagPanel panel : panels.subList(1, panels.size()))
			if (panel.getTag() != null) ids.add(panel.getTag().getTagID());
		return ids;
	}

	/** Waits until the large panel shows the tag with the banner and the shelf holds the tags. */
	private static void waitForShelf(List<TagPanel> panels, String tag, String banner, String... shelf) throws Exception {
		TagPanel center = panels.get(0);
		waitFor(() -> center.getTag() != null && tag.equals(center.getTag().getTagID()) && banner.equals(banner(center))
				&& shelf(panels).equals(Arrays.asList(shelf)));
	}

	@Test
	void testTagsJoinAndLeaveTheShelfWithTheirPanelBannerAndSound() throws Exception {
		onEDT(() -> { app.startApplication(); return null; });
		List<TagPanel> panels = find(app, TagPanel.class);
		TagPanel center = panels.get(0);
		// One centre panel plus eight small shelf panels.
		assertEquals(9, panels.size());
		waitForShelf(panels, DRILL, "NEW DRILL", DRILL);
		assertEquals("Cordless Drill", onEDT(() -> center.getNameLabel().getText()));
		// DRILL names its own sound, so drill.au plays instead of appear.au.
		assertEquals(Arrays.asList("drill.au"), played);
		assertEquals("0 1", device.getAttribute("AntennaSequence")); // Add mode: antennas 0 and 1

		JComboBox mode = onEDT(() -> find(app, JComboBox.class).get(0));
		onEDT(() -> { mode.setSelectedIndex(2); return null; }); // add on 0 and 1, remove on 2 and 3
		waitFor(() -> "0 1 2 3".equals(device.getAttribute("AntennaSequence")));
		// Antenna 1 is an add antenna, so LADDER joins the shelf ahead of DRILL.
		device.getTag(LADDER).setAntenna(1);
		waitForShelf(panels, LADDER, "LADDER IN", LADDER, DRILL);
		// LADDER names no sound, so the default appear.au plays.
		assertEquals(Arrays.asList("drill.au", "appear.au"), played);
		waitFor(() -> center.getTag() == null && banner(center) == null); // the newest tag stays three seconds

		// Antenna 2 is a remove antenna in this mode, so LADDER leaves the shelf and shows its
		// disappear text.
		device.getTag(LADDER).setAntenna(2);
		waitForShelf(panels, LADDER, "LADDER OUT", DRILL);
		// The removal plays appear.au as well.
		assertEquals(Arrays.asList("drill.au", "appear.au", "appear.au"), played);
	}
}
