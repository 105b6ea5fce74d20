/*
 * Drives the Gateway's Preferences dialog the way a user would. It opens the dialog through the
 * GatewayWindow's preferences command and changes controls on each of the seven tabs by clicks,
 * typed text with action events and a synthetic slider drag. It then reads the
 * preferences.properties file in a temporary directory to check every stored key. Next it rebuilds
 * new panel instances in a new window to check that each one shows the stored value again. The
 * setup and teardown point the preferences at the temporary directory and close every window on
 * the event thread before the preferences are restored.
 */
package com.pribezo.enterpriseGateway.preferences;

import static com.pribezo.TestSupport.restorePreferences;
import static com.pribezo.TestSupport.useGatewayPreferences;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribezo.core.swing.GUIMenuBar;
import com.pribezo.core.swing_ext.GUIPreferencePanel;
import com.pribezo.core.swing_ext.GUIPreferencesWindow;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.DoubleRangeSlider;
import com.pribezo.enterpriseGateway.GatewayWindow;
import com.pribezo.enterpriseGateway.common.VisualInetAddress;
import com.pribezo.enterpriseTags.tags.TagCollection;
import com.pribezo.enterpriseTags.tags.TagCollectionWriter;
import com.pribezo.readermanager.profiler.Profile;
import com.pribezo.readermanager.profiler.ProfileManager;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Preferences window as the Gateway's File menu opens it: a change in each panel is stored,
 * and after a restart fresh panels show it again.
 */
class PreferencesWindowTest {

	/**
	 * A fresh directory for each test holds both the preferences store, under preferences, and the
	 * mydata directory that the Data panel is pointed at.
	 */
	@TempDir
	Path dir;

	/**
	 * Both are assigned on the event thread during the test and read in teardown. Either stays
	 * null if the test fails before creating it, which the null checks in closeWindows allow for.
	 */
	private GatewayWindow gatewayWindow;
	private GUIPreferencesWindow window;

	@BeforeEach
	void useTempPreferences() throws Exception {
		// Preferences are kept under dir/preferences, which is where the test later reads
		// preferences/preferences.properties to see what each panel stored.
		useGatewayPreferences(dir.resolve("preferences"));
	}

	@AfterEach
	void closeWindows() throws Exception {
		// All window work runs on the event thread. The memory tab's window is reached through the
		// static PreferencesMemory, so it is hidden apart from the dialog. The Gateway is a
		// component, so the window holding it is what gets disposed.
		SwingUtilities.invokeAndWait(() -> {
			PreferencesMemory.hideWindow();
			if (window != null) window.closeWindow();
			if (gatewayWindow != null) SwingUtilities.getWindowAncestor(gatewayWindow).dispose();
		});
		restorePreferences();
	}

	@Test
	void eachPanelStoresTheUsersChangeAndShowsItAfterARestart() throws Exception {
		// The data directory gets two tag collections and one saved reader profile, which is why
		// the Data panel later reports 2 collections and 1 profile.
		File data = dir.resolve("mydata").toFile();
		writeCollection(data, "Shelf 1", "shelf1.aln");
		writeCollection(data, "Dock", "dock.aln");
		// ProfileManager keeps its profiles statically, so it is emptied first; otherwise profiles
		// left by another test would change the expected count of 1.
		ProfileManager.removeAllProfiles();
		ProfileManager.setProfileDirectory(data.getPath());
		ProfileManager.addProfile(new Profile("Door", "set ReaderName = Door"));
		ProfileManager.saveProfile("Door");

		Map<String, GUIPreferencePanel> panels = new HashMap<>();
		SwingUtilities.invokeAndWait(() -> {
			gatewayWindow = new GatewayWindow();
			// Sends the menu bar's preferences command straight to the window, as choosing
			// Preferences in the File menu would. The dialog is then found among all showing
			// windows by its GUIPreferencesWindow content pane, and the last match wins.
			gatewayWindow.actionPerformed(new ActionEvent(gatewayWindow, ActionEvent.ACTION_PERFORMED, GUIMenuBar.PREFERENCES));
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane() instanceof GUIPreferencesWindow)
					window = (GUIPreferencesWindow) ((JDialog) w).getContentPane();
			// The tab pane is the main panel's first child. Panels are keyed by simple class name
			// so each change below can fetch its own panel; an unknown name gives null, which
			// change rejects.
			JTabbedPane tabs = (JTabbedPane) window.getMainPanel().getComponent(0);
			assertEquals(7, tabs.getTabCount());
			for (int i = 0; i < tabs.getTabCount(); i++)
				panels.put(tabs.getComponentAt(i).getClass().getSimpleName(), (GUIPreferencePanel) tabs.getComponentAt(i));
		});

		// Radio clicks select, but check box clicks toggle, so the stored values depend on each
		// box's state before the click. The side gauge box ends as false, so it was ticked before.
		change(panels.get("PreferencesEffects"), p -> {
			this.<AbstractButton>field(p, "taggridGraphicRSSIRadio").doClick();
			this.<AbstractButton>field(p, "taggridShowSideGaugeCheckBox").doClick();
			this.<AbstractButton>field(p, "epcDisplayASCIIRadio").doClick();
		});
		change(panels.get("PreferencesColors"), p -> {
			// The yellow cutoff is typed, and the slider handle at value 5 is dragged to 30, which
			// is what makes RedCutoff 30 in the file.
			type(field(p, "yellowField"), "60");
			drag(field(p, "colorSlider"), 5, 30);
		});
		change(panels.get("PreferencesAcquire"), p -> {
			// Only VisualInetAddress items are considered. The loopback one is selected, and if
			// several matched, the last would stay selected.
			JComboBox combo = field(p, "interfaceComboBox");
			for (int i = 0; i < combo.getItemCount(); i++)
				if (combo.getItemAt(i) instanceof VisualInetAddress
						&& "127.0.0.1".equals(((VisualInetAddress) combo.getItemAt(i)).getInetAddress().getHostAddress()))
					combo.setSelectedIndex(i);
			// Port and G2 cycle count are each typed with an action event; the use-default box is
			// then toggled, which stores Acquire_Use Preferences as false.
			type(field(p, "portField"), "4010");
			type(field(p, "scrollG2CyclesField"), "5");
			this.<AbstractButton>field(p, "useDefaultCheckbox").doClick();
		});
		change(panels.get("PreferencesData"), p -> {
			// Entering the directory makes the panel count what it holds. The two labels are
			// checked in the same event-thread task, right after the action event.
			type(field(p, "fileField"), data.getPath());
			assertEquals("Total tag image collections: 2", this.<JLabel>field(p, "tagCollectionResultLabel").getText());
			assertEquals("Total reader profiles: 1", this.<JLabel>field(p, "profileResultLabel").getText());
		});
		change(panels.get("PreferencesListener"), p -> {
			this.<AbstractButton>field(p, "enableListenerCheckbox").doClick();
			type(field(p, "listenerField"), "3999");
			// The port list is typed loosely and the file shows it normalised as /dev/ttyUSB7,
			// COM3, COM4: a bare 3 becomes COM3, com4 is upper-cased and the entries are
			// comma-separated.
			type(field(p, "serialPortsSelectedField"), "/dev/ttyUSB7 3 com4");
		});
		change(panels.get("PreferencesOptimize"), p -> {
			// Each box is toggled once, and the file then holds false, true and false for
			// optimize, restore and restore prompt.
			this.<AbstractButton>field(p, "optimizeCheckBox").doClick();
			this.<AbstractButton>field(p, "restoreCheckBox").doClick();
			this.<AbstractButton>field(p, "restorePromptCheckBox").doClick();
		});
		change(panels.get("PreferencesMemory"), p -> {
			((AbstractButton) ((JComponent) p.getMainPanel().getComponent(0)).getComponent(0)).doClick();
			assertTrue(PreferencesMemory.MEMORY_WINDOW.isShowing());
		});

		// The file is read directly rather than through Preferences, so these checks prove that
		// each value reached disk under its key.
		Properties file = new Properties();
		try (InputStream in = new FileInputStream(dir.resolve("preferences/preferences.properties").toFile())) {
			file.load(in);
		}
		assertEquals("true", file.getProperty("TagGrid_GraphicRSSI"));
		assertEquals("false", file.getProperty("TagGrid_SideGauge"));
		assertEquals("2", file.getProperty("EPC_DisplayMode"));
		assertEquals("30", file.getProperty("RedCutoff"));
		assertEquals("60", file.getProperty("YellowCutoff"));
		assertEquals("127.0.0.1", file.getProperty("Acquire_ListenerIP"));
		assertEquals("4010", file.getProperty("Acquire_ListenerPort"));
		assertEquals("5", file.getProperty("Acquire_Global Scroll_G2 - Cycles"));
		assertEquals("false", file.getProperty("Acquire_Use Preferences"));
		assertEquals(data.getPath(), file.getProperty("DataDirectory"));
		assertEquals("false", file.getProperty("ListenerEnabled"));
		assertEquals("3999", file.getProperty("ListenerPort"));
		assertEquals("/dev/ttyUSB7, COM3, COM4", file.getProperty("SelectedSerialPorts"));
		assertEquals("false", file.getProperty("OptimizeReaderSettings"));
		assertEquals("true", file.getProperty("RestoreReaderSettings"));
		assertEquals("false", file.getProperty("RestoreReaderSettingsPrompt"));

		// restart: the preferences are read again from the file, into new panels in a new window
		Preferences.setApplicationDirectory("PreferencesWindowTest");
		// Simulated restart: the old window is closed, the registered panels are removed and seven
		// new panel instances are added, so whatever they show can only come from the stored
		// preferences.
		SwingUtilities.invokeAndWait(() -> {
			window.closeWindow();
			panels.clear();
			GUIPreferencesWindow.removePreferences();
			GUIPreferencesWindow.addPreference(new PreferencesMemory());
			GUIPreferencesWindow.addPreference(new PreferencesOptimize());
			GUIPreferencesWindow.addPreference(new PreferencesListener(gatewayWindow));
			GUIPreferencesWindow.addPreference(new PreferencesData());
			GUIPreferencesWindow.addPreference(new PreferencesAcquire());
			GUIPreferencesWindow.addPreference(new PreferencesColors());
			GUIPreferencesWindow.addPreference(new PreferencesEffects(gatewayWindow));
			window = new GUIPreferencesWindow(gatewayWindow.getParentFrame());
			window.displayWindow(gatewayWindow);
			JTabbedPane tabs = (JTabbedPane) window.getMainPanel().getComponent(0);
			// Every tab is selected before any check, and the checks run in a later event-thread
			// task.
			for (int i = 0; i < tabs.getTabCount(); i++) {
				tabs.setSelectedIndex(i); // shows the panel's preferences
				panels.put(tabs.getComponentAt(i).getClass().getSimpleName(), (GUIPreferencePanel) tabs.getComponentAt(i));
			}
		});

		SwingUtilities.invokeAndWait(() -> {
			GUIPreferencePanel p = panels.get("PreferencesEffects");
			assertTrue(this.<AbstractButton>field(p, "taggridGraphicRSSIRadio").isSelected());
			assertFalse(this.<AbstractButton>field(p, "taggridShowSideGaugeCheckBox").isSelected());
			// After the restart the panel shows the graphic RSSI radio selected but disabled,
			// alongside the unticked side gauge.
			assertFalse(this.<AbstractButton>field(p, "taggridGraphicRSSIRadio").isEnabled());
			assertTrue(this.<AbstractButton>field(p, "epcDisplayASCIIRadio").isSelected());

			p = panels.get("PreferencesColors");
			assertEquals("30", this.<JTextField>field(p, "redField").getText());
			assertEquals("60", this.<JTextField>field(p, "yellowField").getText());

			p = panels.get("PreferencesAcquire");
			// The selected item is cast to VisualInetAddress, so any other kind of item fails the
			// test here.
			Object shown = this.<JComboBox>field(p, "interfaceComboBox").getSelectedItem();
			assertEquals("127.0.0.1", ((VisualInetAddress) shown).getInetAddress().getHostAddress());
			assertEquals("4010", this.<JTextField>field(p, "portField").getText());
			assertEquals("5", this.<JTextField>field(p, "scrollG2CyclesField").getText());
			assertFalse(this.<AbstractButton>field(p, "useDefaultCheckbox").isSelected());

			p = panels.get("PreferencesData");
			assertEquals(data.getPath(), this.<JTextField>field(p, "fileField").getText());
			assertEquals("Total tag image collections: 2", this.<JLabel>field(p, "tagCollectionResultLabel").getText());

			p = panels.get("PreferencesListener");
			assertFalse(this.<AbstractButton>field(p, "enableListenerCheckbox").isSelected());
			assertEquals("3999", this.<JTextField>field(p, "listenerField").getText());
			// With stored ports, the panel selects the radio for an explicit port list.
			assertTrue(this.<AbstractButton>field(p, "serialPortsSelectedRadio").isSelected());
			assertEquals("/dev/ttyUSB7, COM3, COM4", this.<JTextField>field(p, "serialPortsSelectedField").getText());

			p = panels.get("PreferencesOptimize");
			assertFalse(this.<AbstractButton>field(p, "optimizeCheckBox").isSelected());
			assertTrue(this.<AbstractButton>field(p, "restoreCheckBox").isSelected());
			assertFalse(this.<AbstractButton>field(p, "restorePromptCheckBox").isSelected());
		});
	}

	/**
	 * Lets a change lambda throw checked exceptions, which the Runnable given to invokeAndWait
	 * cannot.
	 */
	interface Change {
		void on(GUIPreferencePanel panel) throws Exception;
	}

	/** Selects the panel's tab (which shows its preferences), then makes the change. */
	private void change(GUIPreferencePanel panel, Change change) throws Exception {
		assertNotNull(panel);
		// Selection and change are separate event-thread tasks, so events queued while the tab is
		// being selected are handled before the change runs.
		SwingUtilities.invokeAndWait(() -> ((JTabbedPane) panel.getParent()).setSelectedComponent(panel));
		SwingUtilities.invokeAndWait(() -> {
			try {
				change.on(panel);
			} catch (Exception e) {
				// Wrapped unchecked; invokeAndWait then reports it to the test as an
				// InvocationTargetException, which fails the test.
				throw new RuntimeException(e);
			}
		});
	}

	static void type(JTextField field, String text) {
		// setText alone fires no action listeners. postActionEvent fires them as pressing Enter
		// would, and the test relies on this for the panels to pick up the value.
		field.setText(text);
		field.postActionEvent();
	}

	/** Drags the handle at one value to another; the slider spans 0..100 over its width less 15 pixels at each end. */
	static void drag(DoubleRangeSlider slider, int from, int to) {
		// y is a quarter of the slider's height. The press lands on the start value and drags move
		// in 4-pixel steps toward the target. A final drag and release land exactly on the target,
		// whichever way the handle moves.
		int x0 = x(slider, from), x1 = x(slider, to), y = slider.getHeight() / 4;
		slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_PRESSED, 0, 0, x0, y, 1, false, MouseEvent.BUTTON1));
		for (int x = x0; x0 < x1 ? x < x1 : x > x1; x += x0 < x1 ? 4 : -4)
			slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_DRAGGED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
		slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_DRAGGED, 0, 0, x1, y, 1, false, MouseEvent.BUTTON1));
		slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_RELEASED, 0, 0, x1, y, 1, false, MouseEvent.BUTTON1));
	}

	private static int x(DoubleRangeSlider slider, int value) {
		// Maps 0..100 linearly onto 15..width-15, truncating. For a width of 230, value 30 gives
		// 15 + (int)(30 * 200 / 100) = 75, and value 5 gives 25.
		return 15 + (int) (value * (slider.getWidth() - 30.0) / 100);
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static void writeCollection(File directory, String name, String fileName) throws Exception {
		// The collection carries its own location in PATHNAME and FILENAME, so the writer receives
		// no separate directory.
		TagCollection collection = new TagCollection();
		collection.put("NAME", name);
		collection.put("PATHNAME", directory.getPath());
		collection.put("FILENAME", fileName);
		new TagCollectionWriter().writeTagCollection(collection);
	}
}
