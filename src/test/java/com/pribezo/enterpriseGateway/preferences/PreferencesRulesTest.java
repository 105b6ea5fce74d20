/*
 * Checks the rules behind four Gateway preference panels by building each one alone in a
 * preferences window and driving its widgets on the event thread. Each test gives Preferences a
 * fresh folder under the temporary directory, and teardown closes any open window and restores the
 * earlier preferences. Fields are reached by their field names and changed with the type and drag
 * helpers shared with PreferencesWindowTest. The checks read both the widget and the stored
 * preference, so a panel that shows one value and stores another fails.
 */
package com.pribezo.enterpriseGateway.preferences;

import static com.pribezo.TestSupport.onEDT;
import static com.pribezo.TestSupport.restorePreferences;
import static com.pribezo.TestSupport.usePreferences;
import static com.pribezo.enterpriseGateway.preferences.PreferencesWindowTest.drag;
import static com.pribezo.enterpriseGateway.preferences.PreferencesWindowTest.field;
import static com.pribezo.enterpriseGateway.preferences.PreferencesWindowTest.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribezo.core.swing_ext.GUIPreferencePanel;
import com.pribezo.core.swing_ext.GUIPreferencesWindow;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.DoubleRangeSlider;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.common.VisualInetAddress;
import com.pribezo.enterpriseTags.tags.TagCollection;
import com.pribezo.enterpriseTags.tags.TagCollectionWriter;
import com.pribezo.readermanager.profiler.Profile;
import com.pribezo.readermanager.profiler.ProfileManager;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the preferences panels rest on: cut-offs kept in order, the data directory's counts,
 * the interface choice, and the restore-defaults buttons.
 */
class PreferencesRulesTest {

	@TempDir
	Path dir;

	private GUIPreferencesWindow window;

	@BeforeEach
	void useTempPreferences() {
		usePreferences(dir.resolve("preferences"));
	}

	@AfterEach
	void closeWindows() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			if (window != null) window.closeWindow();
		});
		restorePreferences();
	}

	@Test
	void colorCutoffsStayInOrder() throws Exception {
		// stored out of order: mended and written when the panel is made
		Preferences.set(PreferencesColors.RED_CUTOFF, 50);
		Preferences.set(PreferencesColors.YELLOW_CUTOFF, 10);
		// Making the panel lowers red to one below yellow, so 50 with yellow at 10 becomes 9. Both
		// values are written back.
		PreferencesColors panel = show(PreferencesColors::new);
		JTextField red = field(panel, "redField");
		JTextField yellow = field(panel, "yellowField");
		DoubleRangeSlider slider = field(panel, "colorSlider");
		onEDT(() -> {
			assertEquals("9", red.getText());
			assertEquals("10", yellow.getText());
			assertCutoffs(9, 10);

			// typed past the other cut-off: stops one short of it
			type(yellow, "40");
			type(red, "70");
			// Red typed as 70 with yellow at 40 is held at 39. Yellow typed as 10 with red at 39
			// is then held at 40, one above red.
			assertEquals("39", red.getText());
			assertCutoffs(39, 40);
			type(yellow, "10");
			assertEquals("40", yellow.getText());
			assertCutoffs(39, 40);

			// dragged past the other handle: the slider stops it one short
			type(red, "20");
			// Dragging red from 20 to 80 stops at 39, one below yellow's 40. After red is typed
			// back to 20, dragging yellow from 40 down to 5 stops at 21.
			drag(slider, 20, 80);
			assertEquals("39", red.getText());
			type(red, "20");
			drag(slider, 40, 5);
			assertEquals("21", yellow.getText());
			assertCutoffs(20, 21);

			// defaults from cut-offs both below the red default: the slider moves the yellow handle out of the way
			type(red, "2");
			type(yellow, "4");
			((AbstractButton) field(panel, "defaultButton")).doClick();
			// Defaults give red 5 and yellow 20, even though yellow stood at 4, below the new red.
			assertEquals("5", red.getText());
			assertEquals("20", yellow.getText());
			assertCutoffs(5, 20);
			// the handles are at 5 and 20: dragging them from there moves them
			drag(slider, 5, 10);
			drag(slider, 20, 25);
			// Each drag starts at a handle's current value, so 5 to 10 and 20 to 25 leave cut-offs
			// of 10 and 25.
			assertCutoffs(10, 25);
			return null;
		});
	}

	@Test
	void dataCountsTheCollectionsAndProfilesOfItsDirectory() throws Exception {
		// The directory holds two tag collections written as .aln files, one saved profile and an
		// unrelated text file. The panel is expected to count 2 and 1.
		File data = dir.resolve("mydata").toFile();
		for (String name : new String[] { "Shelf 1", "Dock" }) {
			TagCollection collection = new TagCollection();
			collection.put("NAME", name);
			collection.put("PATHNAME", data.getPath());
			collection.put("FILENAME", name + ".aln");
			new TagCollectionWriter().writeTagCollection(collection);
		}
		// Clears the profiles ProfileManager holds before pointing it at the new directory, so
		// Door is the only one it holds when saved.
		ProfileManager.removeAllProfiles();
		ProfileManager.setProfileDirectory(data.getPath());
		ProfileManager.addProfile(new Profile("Door", "set ReaderName = Door"));
		ProfileManager.saveProfile("Door");
		Files.write(data.toPath().resolve("notes.txt"), "not data".getBytes());

		PreferencesData panel = show(PreferencesData::new);
		JTextField fileField = field(panel, "fileField");
		JLabel collections = field(panel, "tagCollectionResultLabel");
		JLabel profiles = field(panel, "profileResultLabel");
		onEDT(() -> {
			type(fileField, data.getPath());
			// The label text is the message followed directly by the count.
			assertEquals(Messages.getString("PreferencesData.TotalTagImageCollections") + 2, collections.getText());
			assertEquals(Messages.getString("PreferencesData.TotalReaderProfiles") + 1, profiles.getText());

			String missing = new File(data, "missing").getPath();
			// A directory that does not exist is still stored, and both counts drop to 0.
			type(fileField, missing);
			assertEquals(missing, Preferences.get(PreferencesData.DATA_DIRECTORY, ""));
			assertEquals(Messages.getString("PreferencesData.TotalTagImageCollections") + 0, collections.getText());
			assertEquals(Messages.getString("PreferencesData.TotalReaderProfiles") + 0, profiles.getText());

			((AbstractButton) field(panel, "defaultButton")).doClick();
			assertEquals("data", fileField.getText());
			assertEquals("data", Preferences.get(PreferencesData.DATA_DIRECTORY, ""));
			return null;
		});
	}

	@Test
	void acquireOffersAutomaticThenEachInterfaceAddressAndRestoresItsDefaults() throws Exception {
		Preferences.set(PreferencesAcquire.LISTENER_IP, "127.0.0.1");
		Preferences.set(PreferencesAcquire.LISTENER_PORT, 4010);
		PreferencesAcquire panel = show(PreferencesAcquire::new);
		// Item 0 is Automatic and every later item an interface address. The loopback address must
		// be among them and, being the stored listener IP, selected.
		JComboBox combo = field(panel, "interfaceComboBox");
		onEDT(() -> {
			assertEquals(Messages.getString("PreferencesAcquire.IPAutomatic"), combo.getItemAt(0));
			boolean loopback = false;
			for (int i = 1; i < combo.getItemCount(); i++) {
				assertTrue(combo.getItemAt(i) instanceof VisualInetAddress);
				loopback |= "127.0.0.1".equals(((VisualInetAddress) combo.getItemAt(i)).getInetAddress().getHostAddress());
			}
			assertTrue(loopback);
			assertEquals("127.0.0.1", ((VisualInetAddress) combo.getSelectedItem()).getInetAddress().getHostAddress());

			// an address no interface has is shown as Automatic
			Preferences.set(PreferencesAcquire.LISTENER_IP, "192.0.2.254");
			// displayPreferences reloads the panel from the store, so it picks up the new address.
			panel.displayPreferences(null);
			assertEquals(0, combo.getSelectedIndex());

			// choosing Automatic stores no address
			combo.setSelectedIndex(1);
			combo.setSelectedIndex(0);
			assertEquals("", Preferences.get(PreferencesAcquire.LISTENER_IP, "x"));

			// With port 4020 typed and an interface chosen, the interface defaults button brings
			// back Automatic, no address and port 4000.
			type(field(panel, "portField"), "4020");
			combo.setSelectedIndex(1);
			((AbstractButton) field(panel, "defaultInterfaceButton")).doClick();
			assertEquals(0, combo.getSelectedIndex());
			assertEquals("", Preferences.get(PreferencesAcquire.LISTENER_IP, "x"));
			assertEquals(4000, Preferences.get(PreferencesAcquire.LISTENER_PORT, 0));

			// After the three fields are changed, the checkbox click and the defaults button
			// together leave 10, 3 and 15 stored and the use flag on. The fields then show the
			// defaults.
			type(field(panel, "scrollG2CountField"), "50");
			type(field(panel, "inventoryG2QField"), "6");
			type(field(panel, "commTimeoutField"), "40");
			((AbstractButton) field(panel, "useDefaultCheckbox")).doClick();
			((AbstractButton) field(panel, "defaultAcquireParamsButton")).doClick();
			assertEquals(10, Preferences.get(PreferencesAcquire.SCROLL_G2_COUNT, 0));
			assertEquals(3, Preferences.get(PreferencesAcquire.INVENTORY_G2_Q, 0));
			assertEquals(15, Preferences.get(PreferencesAcquire.COMM_TIMEOUT, 0));
			assertTrue(Preferences.get(PreferencesAcquire.USE_ACQUIRE_PREFERENCES, false));
			assertEquals("10", ((JTextField) field(panel, "scrollG2CountField")).getText());
			assertEquals("15", ((JTextField) field(panel, "commTimeoutField")).getText());
			return null;
		});
	}

	@Test
	void effectsAndReaderSettingsRestoreTheirDefaults() throws Exception {
		// no side gauge stored yet: it follows the persist graphic setting
		Preferences.set(PreferencesEffects.TAGGRID_DETAILS, false);
		Preferences.set(PreferencesEffects.TAGGRID_GRAPHIC_PERSIST, false);
		Preferences.set(PreferencesEffects.TAGGRID_GRAPHIC_RSSI, false);
		Preferences.set(PreferencesEffects.EPC_DISPLAY_MODE, PreferencesEffects.EPC_DISPLAY_UPC);
		// With persist off, the side gauge is expected unchecked. With details off, the persist
		// radio is disabled, and it is enabled again once the defaults turn details on.
		PreferencesEffects effects = show(() -> new PreferencesEffects(null));
		onEDT(() -> {
			assertFalse(((AbstractButton) field(effects, "taggridShowSideGaugeCheckBox")).isSelected());
			assertFalse(((AbstractButton) field(effects, "taggridGraphicPersistRadio")).isEnabled());
			assertTrue(((AbstractButton) field(effects, "epcDisplayUPCRadio")).isSelected());

			((AbstractButton) field(effects, "defaultButton")).doClick();
			assertTrue(Preferences.get(PreferencesEffects.TAGGRID_DETAILS, false));
			assertTrue(Preferences.get(PreferencesEffects.TAGGRID_SHOW_SIDE_GAUGE, false));
			assertTrue(Preferences.get(PreferencesEffects.TAGGRID_GRAPHIC_PERSIST, false));
			assertFalse(Preferences.get(PreferencesEffects.TAGGRID_GRAPHIC_RSSI, true));
			assertEquals(PreferencesEffects.EPC_DISPLAY_WORDS, Preferences.get(PreferencesEffects.EPC_DISPLAY_MODE, -1));
			assertTrue(((AbstractButton) field(effects, "taggridGraphicPersistRadio")).isEnabled());
			// Closed here so the next show builds a new window for the optimize panel; teardown
			// then closes that one.
			window.closeWindow();
			return null;
		});

		Preferences.set(PreferencesOptimize.OPTIMIZE_STRING, false);
		Preferences.set(PreferencesOptimize.RESTORE_STRING, true);
		Preferences.set(PreferencesOptimize.RESTOREPROMPT_STRING, false);
		PreferencesOptimize optimize = show(PreferencesOptimize::new);
		onEDT(() -> {
			((AbstractButton) field(optimize, "defaultButton")).doClick();
			assertTrue(Preferences.get(PreferencesOptimize.OPTIMIZE_STRING, false));
			assertFalse(Preferences.get(PreferencesOptimize.RESTORE_STRING, true));
			assertTrue(Preferences.get(PreferencesOptimize.RESTOREPROMPT_STRING, false));
			assertTrue(((AbstractButton) field(optimize, "restorePromptCheckBox")).isSelected());
			return null;
		});
	}

	/** Makes the panel and shows it alone in a preferences window, as the Gateway installs it. */
	private <T extends GUIPreferencePanel> T show(Callable<T> maker) throws Exception {
		return onEDT(() -> {
			T panel = maker.call();
			GUIPreferencesWindow.removePreferences();
			GUIPreferencesWindow.addPreference(panel);
			window = new GUIPreferencesWindow(null);
			window.displayWindow((Component) null);
			return panel;
		});
	}

	/**
	 * A default of -1 makes a missing cut-off fail rather than match by chance.
	 */
	private static void assertCutoffs(int red, int yellow) {
		assertEquals(red, Preferences.get(PreferencesColors.RED_CUTOFF, -1));
		assertEquals(yellow, Preferences.get(PreferencesColors.YELLOW_CUTOFF, -1));
	}
}
