/*
 * Exercises the Profiler against a SimulatedReader in the way a user would. A simulator is started
 * and selected through ReaderManager, and the Profiler is installed by class name through
 * ApplicationManager, shown in a GUIWindow and started. It is then driven by button clicks,
 * synthetic mouse presses on the AttributeTree and answers typed into the PromptWindow. The tests
 * check the tree built for the reader model, the profile text made from ticked attributes, and
 * saving and applying profiles in a temporary data directory. They also check the ProfileMask a
 * tree yields, profile extraction and the styling of a loaded profile. DataDirectory is pointed at
 * the temporary directory before each test; afterwards it and ProfileManager's static state are
 * reset to data.
 */
package com.pribezo.enterpriseGateway.profiler;

import static com.pribezo.TestSupport.button;
import static com.pribezo.TestSupport.closeAlert;
import static com.pribezo.TestSupport.find;
import static com.pribezo.TestSupport.onEDT;
import static com.pribezo.TestSupport.waitForShowing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribezo.core.swing.GUIWindow;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.ApplicationManager;
import com.pribezo.enterpriseGateway.application.ReaderManager;
import com.pribezo.enterpriseGateway.common.PromptWindow;
import com.pribezo.enterpriseGateway.preferences.PreferencesData;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;
import com.pribezo.readermanager.profiler.ProfileManager;
import com.pribezo.readermanager.profiler.ProfileMask;
import com.pribezo.readermanager.profiler.ReaderProfiler;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import simreader.SimulatedReader;

/** The Profiler as the Gateway installs it, used as a user uses it, against a simulated reader. */
class ProfilerApplicationTest {

	/**
	 * A directory for each test, used as the data directory where the Profiler lists, saves and
	 * loads profiles.
	 */
	@TempDir
	Path data;

	/**
	 * Set by startReader and startProfiler. Tests that skip these leave them null, which stop
	 * checks before using them.
	 */
	private SimulatedReader device;
	private DiscoveryItem item;
	private ProfilerApplication profiler;
	private GUIWindow window;

	@BeforeEach
	void useDataDirectory() {
		// Set before the Profiler is installed so it works in the temporary directory.
		Preferences.set("DataDirectory", data.toString());
	}

	@AfterEach
	void stop() throws Exception {
		// Teardown deselects the reader, closes the window on the event thread and stops the
		// simulator. It then puts DataDirectory and ProfileManager's directory back to data and
		// empties its profiles for the next test.
		ReaderManager.setReader(null, null);
		if (window != null) onEDT(() -> window.closeWindow());
		if (device != null) device.stop();
		Preferences.set("DataDirectory", "data");
		ProfileManager.removeAllProfiles();
		ProfileManager.setProfileDirectory("data");
	}

	/** A simulated reader "Dock Door 7" of the default type (an ALR-9800), as the reader list selects it. */
	private void startReader() throws Exception {
		// The item describes the running simulator as a network reader at the loopback address on
		// its own command port, with its login. Both the item and the reader it makes are passed
		// to ReaderManager, as the reader list would pass them.
		device = new SimulatedReader();
		device.setName("Dock Door 7");
		device.start();
		item = new DiscoveryItem();
		item.setReaderName("Dock Door 7");
		item.setReaderType(SimulatedReader.DEFAULT_TYPE);
		item.setReaderAddress("127.0.0.1");
		item.setCommandPort(device.getPort());
		item.setConnection("Network");
		item.setUsername("alien");
		item.setPassword("password");
		ReaderManager.setReader(item, item.getReader());
	}

	/** The Profiler as ApplicationManager makes it, shown in a window and started. */
	private void startProfiler() throws Exception {
		// Installed by class name as ApplicationManager does. On the event thread it is put into a
		// 1200 by 900 window before startApplication runs. The task returns null only because
		// onEDT takes a task that returns a value.
		profiler = (ProfilerApplication) ApplicationManager.installApplication(
				"com.pribezo.enterpriseGateway.profiler.ProfilerApplication");
		onEDT(() -> {
			window = new GUIWindow();
			window.getMainPanel().add(profiler);
			window.displayWindow(null, new Rectangle(0, 0, 1200, 900));
			profiler.startApplication();
			return null;
		});
	}

	private JButton command(String key) {
		// Buttons are found by their localised text, so the lookup follows the Messages entry for
		// the key.
		return button(profiler, JButton.class, Messages.getString("ProfilerApplication.Button." + key));
	}

	private AttributeTree tree() {
		// The Profiler's tree is the first AttributeTree found inside it.
		return find(profiler, AttributeTree.class).get(0);
	}

	/** Clicks the check box of the tree row with that text, as the mouse does. */
	private static void click(AttributeTree tree, String text) throws Exception {
		// Scans visible rows only, so the row must be in view. The press carries BUTTON1_DOWN_MASK
		// and the release none. Both land 6 pixels in from the row's left edge at mid height, over
		// the check box the renderer draws. The first row whose last path element has that text is
		// clicked; if none does, the result is an AssertionError.
		onEDT(() -> {
			for (int row = 0; row < tree.getRowCount(); row++) {
				TreePath path = tree.getPathForRow(row);
				if (!path.getLastPathComponent().toString().equals(text)) continue;
				Rectangle r = tree.getPathBounds(path);
				for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
					tree.dispatchEvent(new MouseEvent(tree, id, System.currentTimeMillis(),
							id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0,
							r.x + 6, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
				return null;
			}
			throw new AssertionError("no row " + text);
		});
	}

	/** The check box states of the tree's nodes, by text. */
	private static boolean ticked(AttributeTree tree, String text) {
		// Walks the tree's own traversal enumeration, and every node's user object must be a
		// CheckBoxNode. The first node with that text decides.
		for (Enumeration<?> e = tree.getTraversalEnumeration(); e.hasMoreElements();) {
			CheckBoxNode node = (CheckBoxNode) ((DefaultMutableTreeNode) e.nextElement()).getUserObject();
			if (node.getText().equals(text)) return node.isSelected();
		}
		throw new AssertionError("no node " + text);
	}

	/** Presses the button later: it opens a modal window. */
	private static void pressLater(JButton button) {
		// invokeLater leaves the test thread free to answer the dialog while the click waits on
		// it.
		SwingUtilities.invokeLater(button::doClick);
	}

	/** Answers the PromptWindow with the name and OK, and waits for the Profiler to go on. */
	private static void answer(String name) throws Exception {
		// waitForShowing returns once a PromptWindow is up. The trailing empty onEDT waits until
		// the tasks queued by the OK click have run, so the test sees what the Profiler did with
		// the name.
		PromptWindow prompt = waitForShowing(PromptWindow.class);
		onEDT(() -> {
			prompt.setInput(name);
			prompt.getOKButton().doClick();
			return null;
		});
		onEDT(() -> null);
	}

	@Test
	void testTheTreeShowsTheAttributesOfTheSelectedReadersModel() throws Exception {
		startReader();
		startProfiler();

		AttributeTree tree = tree();
		// The tree class follows the selected reader's model.
		assertTrue(tree instanceof AttributeTree9800, "an ALR-9800 gets the 9800 tree");
		List<String> groups = new ArrayList<String>();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		for (int i = 0; i < root.getChildCount(); i++) groups.add(root.getChildAt(i).toString());
		// The top-level groups, in their display order.
		assertEquals(Arrays.asList("GENERAL", "NETWORK", "TIME", "TAG LIST", "ACQUISITION", "EXTERNAL I/O",
				"AUTONOMOUS MODE", "NOTIFY"), groups);
		// every attribute shows, with its check box
		assertEquals(root.getLeafCount() + root.getChildCount(), tree.getRowCount());
		// The renderer draws a leaf as a JCheckBox. The row count above holds only when every
		// group is expanded and holds only leaves.
		assertTrue(tree.getCellRenderer().getTreeCellRendererComponent(tree, root.getChildAt(0).getChildAt(0),
				false, false, true, 1, false) instanceof JCheckBox);
		List<String> labels = new ArrayList<String>();
		for (JLabel label : find(profiler, JLabel.class)) labels.add(label.getText());
		// The information labels show the reader's name, its address with the command port, and
		// its model.
		assertTrue(labels.containsAll(Arrays.asList("Dock Door 7", "127.0.0.1:" + device.getPort(), "ALR-9800")), labels.toString());
	}
	@Test
	void testTickedAttributesAreSavedAsANamedProfileThatTheDataPreferenceCounts() throws Exception {
		startReader();
		startProfiler();
		AttributeTree tree = tree();
		// SelectNone clears every box first. Ticking a leaf ticks its group, so GENERAL and TAG
		// LIST show as ticked while a sibling leaf and an untouched group stay clear.
		onEDT(() -> { command("SelectNone").doClick(); return null; });
		click(tree, "ReaderName");
		click(tree, "TagListCustomFormat");
		assertTrue(ticked(tree, "ReaderName") && ticked(tree, "GENERAL") && ticked(tree, "TAG LIST"));
		assertFalse(ticked(tree, "ReaderNumber") || ticked(tree, "NETWORK"));

		JTextPane contents = find(profiler, JTextPane.class).get(0);
		onEDT(() -> { command("GenerateProfile").doClick(); return null; });
		// The expected Taglist line is built from the simulator's own reply, which reads Name =
		// value, so the test holds whatever the default format is.
		String format = "set " + device.execute("get TagListCustomFormat");
		// Each group header comes before its settings, and every line ends in a newline.
		assertEquals("//General\nset ReaderName = Dock Door 7\n//Taglist\n" + format + "\n", contents.getText());

		// no name: nothing is saved
		pressLater(command("SaveProfile"));
		// An empty name saves nothing, so the data directory stays empty.
		answer("");
		assertEquals(0, data.toFile().list().length);

		pressLater(command("SaveProfile"));
		answer("Dock 7");
		// The file is named after the profile plus .profile and starts with a #Profile = name line
		// before the generated text. The combo then selects the new profile.
		Path file = data.resolve("Dock 7.profile");
		assertEquals(Arrays.asList("#Profile = Dock 7", "//General", "set ReaderName = Dock Door 7", "//Taglist",
				format), Files.readAllLines(file));
		assertEquals("Dock 7", onEDT(() -> find(profiler, JComboBox.class).get(0).getSelectedItem()));

		// as at the next start: the data directory is read again
		PreferencesData preferences = onEDT(() -> {
			// Re-reads the profiles from the data directory, as at the next start; a new Data
			// panel then shows the count of 1 after the message prefix.
			PreferencesData.initProfileData(null);
			PreferencesData panel = new PreferencesData();
			panel.displayPreferences(null);
			return panel;
		});
		List<String> labels = new ArrayList<String>();
		for (JLabel label : find(preferences, JLabel.class)) labels.add(label.getText());
		assertTrue(labels.contains(Messages.getString("PreferencesData.TotalReaderProfiles") + "1"), labels.toString());
	}

	@Test
	void testAppliedProfileSetsItsAttributesInTheReader() throws Exception {
		// Written before the Profiler starts so the combo lists it as Lab. The custom format holds
		// commas, a brace variable and spaces.
		Files.write(data.resolve("Lab.profile"), Arrays.asList("#Profile = Lab", "//General",
				"set ReaderName = Lab Reader 2", "//Acquire", "set AntennaSequence = 0 1", "//Taglist",
				"set TagListCustomFormat = %k,RSSI=${RSSI}, %a"));
		startReader();
		startProfiler();
		onEDT(() -> { find(profiler, JComboBox.class).get(0).setSelectedItem("Lab"); return null; });

		pressLater(command("ApplyProfile"));
		// closeAlert closes the alert that the apply raises and returns its text. The device's
		// attributes then hold each profile value, with the custom format intact.
		assertTrue(closeAlert().contains("\"Lab\", was successfully applied"));
		assertEquals("Lab Reader 2", device.getAttribute("ReaderName"));
		assertEquals("0 1", device.getAttribute("AntennaSequence"));
		assertEquals("TagListCustomFormat = %k,RSSI=${RSSI}, %a", device.execute("get TagListCustomFormat"));
	}

	@Test
	void testTickedLeavesAndTheirAliasesMakeTheMask() throws Exception {
		// Built on the event thread with no reader. After clearing, the GENERAL group and four
		// leaves are ticked through their CheckBoxNode user objects, and nodeChanged tells the
		// model about each one.
		AttributeTree9780 tree = onEDT(() -> new AttributeTree9780());
		tree.selectAll(false);
		AttributeTreeModel model = (AttributeTreeModel) tree.getModel();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
		for (Enumeration<?> e = root.preorderEnumeration(); e.hasMoreElements();) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
			Object check = node.getUserObject();
			String text = check.toString();
			if (Arrays.asList("GENERAL", "AcqC1Cycles", "AcqG2Select", "AcqG2Session", "TimeZone").contains(text)) {
				((CheckBoxNode) check).setSelected(true);
				model.nodeChanged(node);
			}
		}
		ProfileMask mask = tree.getProfileMask();
		// a ticked group ticks its attributes; a ticked attribute brings its alias
		for (String allowed : new String[] {"ReaderName", "AntennaSequence", "Function", "AcqC1Cycles", "AcqCycles",
				"AcqG2Select", "AcqG2Session", "TimeZone"})
			assertTrue(mask.allows(allowed), allowed);
		// Unticked leaves, their aliases and the members of unticked groups are left out.
		for (String refused : new String[] {"AcqC1Count", "AcqCount", "DHCP", "TimeServer"})
			assertFalse(mask.allows(refused), refused);
		// TIME reads as ticked because TimeZone, one of its leaves, is ticked; NETWORK has no
		// ticked leaf.
		assertTrue(ticked(tree, "TIME"));
		assertFalse(ticked(tree, "NETWORK"));
	}

	@Test
	void testExtractedProfileHoldsTheAllowedSetValuesWholeUnderTheirGroups() throws Exception {
		startReader();
		// The mask names five attributes, and extractProfile returns only the three the simulator
		// has set. Each keeps its full value under its group header, in General, Acquire, Taglist
		// order.
		device.setAttribute("TagListCustomFormat", "%k,RSSI=${RSSI}, %a");
		ProfileMask mask = new ProfileMask();
		for (String name : new String[] {"ReaderName", "AcqG2Session", "TagListCustomFormat", "TimeServer", "NotifyAddress"})
			mask.include(name);
		// TimeServer and NotifyAddress are "(Not Set)"
		assertEquals(Arrays.asList("//General", "set ReaderName = Dock Door 7", "//Acquire", "set AcqG2Session = 1",
				"//Taglist", "set TagListCustomFormat = %k,RSSI=${RSSI}, %a"),
				ReaderProfiler.extractProfile(item.getReader(), "", mask).getData());
	}

	@Test
	void testTheFirstHeaderAndTheGroupHeadersAreStyled() throws Exception {
		// A profile file without a #Profile header line, loaded with no reader selected.
		Files.write(data.resolve("Lab.profile"), Arrays.asList("//General", "set ReaderName = A", "//Taglist",
				"set PersistTime = -1"));
		startProfiler();
		onEDT(() -> { find(profiler, JComboBox.class).get(0).setSelectedItem("Lab"); return null; });
		StyledDocument doc = find(profiler, JTextPane.class).get(0).getStyledDocument();
		// Styles are read by character position: the first character, the start of a setting and
		// the start of the Taglist header.
		String text = doc.getText(0, doc.getLength());
		AttributeSet first = doc.getCharacterElement(0).getAttributes();
		AttributeSet setting = doc.getCharacterElement(text.indexOf("set ReaderName")).getAttributes();
		AttributeSet group = doc.getCharacterElement(text.indexOf("//Taglist")).getAttributes();
		// The first header is red, bold and 14 point, a group header is red, bold and 11 point,
		// and a setting is not bold.
		assertEquals(Color.red, StyleConstants.getForeground(first));
		assertTrue(StyleConstants.isBold(first) && StyleConstants.isBold(group));
		assertEquals(Color.red, StyleConstants.getForeground(group));
		assertEquals(14, StyleConstants.getFontSize(first));
		assertEquals(11, StyleConstants.getFontSize(group));
		assertFalse(StyleConstants.isBold(setting));
	}
}
