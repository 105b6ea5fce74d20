/*
 * Runs the Programmer against a SimulatedReader seeded with tags, reaching its private controls
 * and state by reflection and changing them on the event thread. start() sets the preferences,
 * starts the simulator, selects it through ReaderManager and shows the application in a JFrame.
 * click() waits until the private action field is 0 before pressing, so jobs reach the application
 * thread one at a time. waitFor polls for results the application produces asynchronously. The
 * tests cover single-tag reads, writes, locks and kills, multi-tag programming, Tag Ops, Omni
 * Write and relayout on resize. They also call internal rules directly: EPC incrementing, lock
 * display and op-result counting.
 */
package com.pribezo.enterpriseGateway.programming;

import static com.pribezo.TestSupport.closeAlert;
import static com.pribezo.TestSupport.onEDT;
import static com.pribezo.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribezo.core.swing.Utilities;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.ApplicationManager;
import com.pribezo.enterpriseGateway.application.ReaderManager;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;
import com.pribezo.enterpriseRFID.tags.Tag;
import com.pribezo.enterpriseRFID.tags.TagUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import simreader.SimulatedReader;
import simreader.SimulatedTag;

/** The Programmer, as the Gateway installs and starts it, against a simulated reader. */
public class ProgrammingApplicationTest {

	/**
	 * One tag's EPC as six spaced words; hex() strips the spaces so it can be compared with any
	 * spacing the application shows.
	 */
	private static final String EPC = "1111 2222 3333 4444 5555 6666";
	private SimulatedReader device;
	private ProgrammingApplication app;
	private JFrame frame;

	@AfterEach
	void stop() throws Exception {
		// Teardown stops the application, deselects the reader, stops the simulator and disposes
		// the frame on the event thread. Each step is skipped for whatever was never made.
		if (app != null) app.stopApplication();
		ReaderManager.setReader(null, null);
		if (device != null) device.stop();
		SwingUtilities.invokeAndWait(() -> {
			if (frame != null) frame.dispose();
		});
	}

	/** The simulated reader with these tags, selected; the Programmer installed, shown and started on it. */
	private List<SimulatedTag> start(String... epcs) throws Exception {
		// Both preferences are set before the simulator starts and the application is installed.
		Preferences.set("Acquire_ListenerIP", "127.0.0.1");
		Preferences.set("ProgOmniWrite", true);
		device = new SimulatedReader();
		// The simulator starts with one tag for each given EPC and the heartbeat off.
		device.setHeartbeat("off");
		device.setTags(Arrays.asList(epcs));
		device.start();
		DiscoveryItem di = new DiscoveryItem();
		di.setReaderName(SimulatedReader.DEFAULT_NAME);
		di.setReaderType(SimulatedReader.DEFAULT_TYPE);
		di.setReaderAddress("127.0.0.1");
		di.setCommandPort(device.getPort());
		di.setConnection("Network");
		di.setUsername("alien");
		di.setPassword("password");
		// The item describes the simulator at the loopback address on its port, with its login,
		// and selecting it makes it the reader the application starts against.
		ReaderManager.setReader(di, di.getReader());
		SwingUtilities.invokeAndWait(() -> {
			// Installed, shown in a 1280 by 1000 frame and started in a single event-thread task.
			// The method returns the simulator's tag objects, which the tests change and inspect
			// directly.
			app = (ProgrammingApplication) ApplicationManager.installApplication(ProgrammingApplication.class.getName());
			frame = new JFrame();
			frame.add(app);
			frame.setSize(1280, 1000);
			frame.setVisible(true);
			app.startApplication();
		});
		return device.getTags();
	}

	/** A private member of the application. */
	@SuppressWarnings("unchecked")
	private <T> T get(String name) throws Exception {
		// Reads only fields declared by ProgrammingApplication itself. The cast is unchecked, so a
		// wrong type fails where the result is used.
		Field f = ProgrammingApplication.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(app);
	}

	/** The text of a label or text field, read on the event thread (the application changes some there). */
	private String text(String name) throws Exception {
		Object c = get(name);
		// Anything that is not a JLabel is treated as a JTextComponent.
		return onEDT(() -> c instanceof JLabel ? ((JLabel) c).getText() : ((JTextComponent) c).getText());
	}

	/** The text now, or "" when it cannot be read. */
	private String now(String name) {
		// Swallows failures so it can be polled inside waitFor predicates.
		try {
			return text(name);
		} catch (Exception e) {
			return "";
		}
	}

	private void type(String field, String value) throws Exception {
		JTextComponent c = get(field);
		onEDT(() -> { c.setText(value); return null; });
	}

	/** Presses the button once the application thread has done the previous action. */
	private void click(String button) throws Exception {
		AbstractButton b = get(button);
		// The private action field is 0 while the application thread is idle; waiting for it keeps
		// a click from landing while the previous job is still running.
		waitFor(() -> (Integer) getAction() == 0);
		onEDT(() -> { b.doClick(); return null; });
	}

	private Object getAction() {
		try {
			return get("action");
		} catch (Exception e) {
			// Rethrown unchecked because it is called from inside the waitFor lambda.
			throw new IllegalStateException(e);
		}
	}

	private void select(String combo, String item) throws Exception {
		JComboBox c = get(combo);
		onEDT(() -> { c.setSelectedItem(item); return null; });
	}

	private void tab(String panel) throws Exception {
		// Makes a panel held in a private field the selected tab of mainPanel.
		JTabbedPane tabs = get("mainPanel");
		Object p = get(panel);
		onEDT(() -> { tabs.setSelectedComponent((java.awt.Component) p); return null; });
	}

	private static String hex(String s) {
		// Keeps only hex digits, upper-cased: 12 34 56 78 becomes 12345678.
		return s.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
	}

	@Test
	void testSingleTagShowsTheTagsEpcTidUserMemoryLocksAndPasswords() throws Exception {
		SimulatedTag tag = start(EPC).get(0);
		// Memory and passwords are changed on the tag after the application has started. The wait
		// lasts until the labels reflect a read made after the change.
		tag.setUser("A001 A002 A003 A004");
		tag.setAccessPwd("12345678");
		tag.setKillPwd("87654321");
		waitFor(() -> now("userDataLabel").contains("A001") && hex(now("killPwdLabel")).equals("87654321"));
		assertEquals(hex(EPC), hex(text("tagEPCLabel")));
		assertEquals("12345678", hex(text("accessPwdLabel")));
		// The UTID label shows TID hex digits 8 through 23.
		assertEquals(hex(tag.getTid()).substring(8, 24), hex(text("higgsUTIDLabel")));
		assertEquals("Higgs3", text("tagModelLabel"));
		// A fresh simulated tag reads UL for each of its four banks.
		for (String lock : new String[] {"lockEPCLabel", "lockAccessLabel", "lockKillLabel", "lockUserLabel"}) {
			assertEquals("UL", text(lock));
		}
	}

	@Test
	void testSingleTagProgramsEpcUserMemoryAndPasswords() throws Exception {
		SimulatedTag tag = start(EPC).get(0);
		// Writes start only after the reader has seen the tag at least once.
		waitFor(() -> tag.getCount() > 0);
		type("programEPCField", "1001 1002 1003 1004 1005 1006");
		type("programUserField", "A001 A002");
		type("programAccessField", "1234 5678");
		type("programKillField", "8765 4321");
		// click waits between buttons, so the four writes run one after another. The kill password
		// is written last, so waiting for it covers all four.
		for (String b : new String[] {"programEPCButton", "programUserButton", "programAccessButton", "programKillButton"}) {
			click(b);
		}
		waitFor(() -> tag.getKillPwd().equals("87 65 43 21"));
		// The tag keeps its data as spaced byte pairs. User memory is longer than the two words
		// written, hence startsWith.
		assertEquals("10 01 10 02 10 03 10 04 10 05 10 06", tag.getEpc());
		assertTrue(tag.getUser().startsWith("A0 01 A0 02"));
		assertEquals("12 34 56 78", tag.getAccessPwd());
		// the field counts on after a success, and the tag list shows the new EPC
		assertEquals(hex("1001 1002 1003 1004 1005 1007"), hex(text("programEPCField")));
		waitFor(() -> hex(now("tagEPCLabel")).equals("100110021003100410051006"));
	}


	@Test
	void testSingleTagLocksAndUnlocksABankWithTheAccessPassword() throws Exception {
		SimulatedTag tag = start(EPC).get(0);
		tag.setAccessPwd("12345678");
		waitFor(() -> tag.getCount() > 0);
		// The access password is entered and sent with an action event. The test waits until the
		// reader's AcqG2AccessPwd holds it before locking.
		JTextComponent pwd = get("g2AcqAccessPwd");
		onEDT(() -> {
			pwd.setText("12 34 56 78");
			((javax.swing.JTextField) pwd).postActionEvent();
			return null;
		});
		waitFor(() -> "AcqG2AccessPwd = 12 34 56 78".equals(device.execute("get AcqG2AccessPwd")));
		select("lockBankComboBox", "EPC");
		select("lockTypeComboBox", "Lock");
		click("lockButton");
		// The lock state is checked on the tag and then on the label before the same bank is
		// unlocked.
		waitFor(() -> tag.getLock(SimulatedTag.EPC) == SimulatedTag.LOCKED);
		waitFor(() -> now("lockEPCLabel").equals("LK"));
		select("lockTypeComboBox", "Unlock");
		click("lockButton");
		waitFor(() -> tag.getLock(SimulatedTag.EPC) == SimulatedTag.UNLOCKED);
	}

	@Test
	void testSingleTagKillsTheTagAndSaysWhenThereIsNoTagOrMoreThanOne() throws Exception {
		SimulatedTag tag = start(EPC).get(0);
		tag.setKillPwd("87654321");
		waitFor(() -> hex(now("tagEPCLabel")).equals(hex(EPC))); // the kill names the tag the label shows
		type("programKillField", "8765 4321");
		click("killButton");
		// After the kill, the EPC label shows the no-tag message; adding two new tags brings the
		// more-than-one message.
		waitFor(tag::isKilled);
		waitFor(() -> shows(Messages.getString("ProgrammingApplication.EPCMessage.NoTag")));
		device.addTag("AAAA 0001");
		device.addTag("AAAA 0002");
		waitFor(() -> shows(Messages.getString("ProgrammingApplication.EPCMessage.MoreThanOneTag")));
		// with more than one tag in the field, nothing is written to them all
		AbstractButton program = get("programEPCButton"), kill = get("killButton"), image = get("programImageButton");
		// The program, kill and image buttons must all end disabled.
		waitFor(() -> !program.isEnabled() && !kill.isEnabled() && !image.isEnabled());
	}

	private boolean shows(String message) {
		// The label's text is trimmed before it is compared with the message.
		return now("tagEPCLabel").trim().equals(message);
	}

	@Test
	void testLaidOutFirstInTheSmallMainWindowItIsLaidOutAgainOnTheWholeScreen() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// No reader is selected here, since only the layout is under test.
			app = (ProgrammingApplication) ApplicationManager.installApplication(ProgrammingApplication.class.getName());
			frame = new JFrame();
			frame.add(app);
			frame.setSize(790, 590); // the Gateway's main window, where its applications are laid out first
			frame.setVisible(true);
		});
		JTabbedPane tabs = get("mainPanel");
		onEDT(() -> { frame.setSize(1400, 970); Utilities.layoutTree(app); return null; }); // as GatewayWindow.zoomTo
		// the tabs get room beside the programming buttons, whose text areas first wrapped at a narrow width
		assertTrue(onEDT(() -> tabs.getHeight() > 0), tabs.getBounds().toString());
	}

	@Test
	void testManyTagsProgramsAndKillsEachSelectedTagInTurn() throws Exception {
		// Three tags; indices 0 and 2 are selected in the multi-tag grid once it lists all three.
		List<SimulatedTag> tags = start("AAAA 0001", "AAAA 0002", "AAAA 0003");
		for (SimulatedTag t : tags) t.setKillPwd("87654321");
		tab("multiTagPanel");
		JList grid = get("tagGridList");
		waitFor(() -> grid.getModel().getSize() == 3);
		onEDT(() -> { grid.setSelectedIndices(new int[] {0, 2}); return null; });
		// Starting from 2000 0000 0001, the first selected tag gets ...01 and the field counts on,
		// so the second selected tag gets ...02. The unselected middle tag keeps AA AA 00 02.
		type("programEPCField", "2000 0000 0001");
		click("programEPCButton");
		waitFor(() -> tags.get(2).getEpc().equals("20 00 00 00 00 02"));
		assertEquals("20 00 00 00 00 01", tags.get(0).getEpc());
		assertEquals("AA AA 00 02", tags.get(1).getEpc());
		// killing removes each tag from the grid; the next selected one is still the one killed
		onEDT(() -> { grid.setSelectedIndices(new int[] {0, 2}); return null; });
		type("programKillField", "8765 4321");
		click("killButton");
		waitFor(() -> tags.get(0).isKilled() && tags.get(2).isKilled());
		assertFalse(tags.get(1).isKilled());
		// Only the unselected tag remains in the grid.
		assertEquals(1, grid.getModel().getSize());
	}

	@Test
	void testTagOpsWritesTheOpSlotsRunsThemAndShowsTheResults() throws Exception {
		List<SimulatedTag> tags = start("AAAA 0001", "AAAA 0002", "AAAA 0003");
		tab("opsDemoPanel");
		TagopsControl[] ops = get("tagopsControls");
		onEDT(() -> {
			// Slots 0 and 1 are set from reader op strings. Running them writes those strings to
			// the reader's AcqG2Ops 1 and 2, which are counted from 1.
			ops[0].configureControlForReaderOps("G2Read 0 0 4");
			ops[1].configureControlForReaderOps("G2Write 3 0 BE EF CA FE");
			return null;
		});
		click("opsButton");
		waitFor(() -> tags.get(2).getUser().startsWith("BE EF CA FE"));
		assertEquals("G2Read 0 0 4", device.getAttribute("AcqG2Ops 1"));
		assertTrue(device.getAttribute("AcqG2Ops 2").startsWith("G2Write 3 0 BE"));
		TagOpsTagTable table = get("opsTagTable");
		// One table row per tag. Column 2 holds op 1's result prefixed by its number and column 3
		// holds op 2's. The results label counts 3 tags.
		waitFor(() -> table.table.getRowCount() == 3);
		assertEquals("1 00 00 00 00 00 00 00 00 00", table.table.getValueAt(0, 2));
		assertEquals("2 00", table.table.getValueAt(0, 3));
		assertEquals("3", text("opsResultsTagsLabel"));
	}

	@Test
	void testOmniWriteWritesAllTagsByBlastBlockAndWordAndShowsItsTiming() throws Exception {
		List<SimulatedTag> tags = start("AAAA BBBB CCCC DDDD EEEE 0001", "AAAA BBBB CCCC DDDD EEEE 0002");
		JTabbedPane tabs = get("mainPanel");
		Object omni = get("omniDemoPanel");
		// Selected with invokeLater because showing this tab raises an alert, which closeAlert
		// closes and reads.
		SwingUtilities.invokeLater(() -> tabs.setSelectedComponent((java.awt.Component) omni));
		assertTrue(closeAlert().contains("Omni Write"));
		// Each row gives a button, the data word and the label that reports the write's timing.
		String[][] writes = {{"omniBlastButton", "1111", "omniBlastDataLabel"}, {"omniBlockButton", "2222", "omniBlockDataLabel"},
				{"omniWordButton", "3333", "omniWordDataLabel"}};
		for (String[] w : writes) {
			// The word is typed four times over. The tags store spaced byte pairs, so an EPC
			// starting with the word's first two digits means the tag was written. The label then
			// shows 2 inside a font tag and a time in seconds.
			type("omniEPCDataField", w[1] + " " + w[1] + " " + w[1] + " " + w[1]);
			click(w[0]);
			waitFor(() -> tags.get(0).getEpc().startsWith(w[1].substring(0, 2)) && tags.get(1).getEpc().startsWith(w[1].substring(0, 2)));
			waitFor(() -> now(w[2]).contains(">2</font>") && now(w[2]).contains("sec"));
		}
		// After the last write, the tag list shows the second tag with its first four words
		// replaced and its last two kept.
		waitFor(() -> now("omniTaglistTextArea").contains("3333 3333 3333 3333 EEEE 0002"));
	}

	// ---- the rules the jobs rest on

	@Test
	void testEpcIncrementFollowsTheModeAndTheEachByteAndSkipLettersOptions() throws Exception {
		// Only installed, with no reader; incrementData is called directly on a standalone text
		// area.
		SwingUtilities.invokeAndWait(() ->
			app = (ProgrammingApplication) ApplicationManager.installApplication(ProgrammingApplication.class.getName()));
		JTextArea f = new JTextArea();
		// Success increments only after a success, Fail only after a failure, Always regardless of
		// the result and Off never. Always wraps FFFF to 0000, and a carry runs across the whole
		// value, as in 1234 00FF to 1234 0100.
		String[][] cases = { // mode, result of the programming, start, after
			{"Success", "true", "1234 00FF", "1234 0100"}, {"Success", "false", "1234 00FF", "1234 00FF"},
			{"Fail", "false", "00FF", "0100"}, {"Fail", "true", "00FF", "00FF"},
			{"Always", "false", "FFFF", "0000"}, {"Off", "true", "0001", "0001"}};
		for (String[] c : cases) {
			f.setText(c[2]);
			app.incrementData(Boolean.parseBoolean(c[1]), f, Messages.getString("ProgrammingApplication.Increment." + c[0]));
			assertEquals(hex(c[3]), hex(f.getText()), Arrays.toString(c));
		}
		// With each byte on, every byte counts up on its own, so 12, 34, 00 and FF each plus one
		// give 1335 0100 with the spacing kept. In the same way 0919 gives 0A1A.
		JCheckBox eachByte = get("incEachByteCheckBox");
		JCheckBox skipLetters = get("incSkipLettersCheckBox");
		f.setText("1234 00FF");
		eachByte.setSelected(true);
		app.incrementData(true, f, "Always");
		assertEquals("1335 0100", f.getText());
		f.setText("0919");
		app.incrementData(true, f, "Always");
		assertEquals("0A1A", hex(f.getText()));
		// Skipping letters makes the digits count as decimal: bytes 09 and 19 become 10 and 20.
		skipLetters.setSelected(true);
		f.setText("0919");
		app.incrementData(true, f, "Always");
		assertEquals("1020", hex(f.getText()));
		// With each byte off but letters still skipped, the carry runs across the whole value:
		// 0099 9999 becomes 0100 0000.
		eachByte.setSelected(false);
		f.setText("0099 9999");
		app.incrementData(true, f, "Always");
		assertEquals("0100 0000", f.getText());
	}

	@Test
	void testLockStatesAreReadFromTheHiggs3Tid() throws Exception {
		SimulatedTag tag = start(EPC).get(0);
		// Locks set on the tag show as PL, LK and PU, and the untouched user bank stays UL.
		tag.setLock(SimulatedTag.KILL, SimulatedTag.PERMALOCKED);
		tag.setLock(SimulatedTag.ACCESS, SimulatedTag.LOCKED);
		tag.setLock(SimulatedTag.EPC, SimulatedTag.PERMAUNLOCKED);
		waitFor(() -> now("lockKillLabel").equals("PL") && now("lockAccessLabel").equals("LK")
				&& now("lockEPCLabel").equals("PU") && now("lockUserLabel").equals("UL"));
	}

	@Test
	void testOpResultsCountTheTagsWhoseFirstOpSucceeded() throws Exception {
		SwingUtilities.invokeAndWait(() ->
			app = (ProgrammingApplication) ApplicationManager.installApplication(ProgrammingApplication.class.getName()));
		// The private counter is reached by reflection; the tags come from tag list lines decoded
		// with the given custom format.
		Method count = ProgrammingApplication.class.getDeclaredMethod("numSuccessesFromOpsTaglist", Tag[].class);
		count.setAccessible(true);
		String format = "%i Ops=${G2Ops} Ops1=${G2Ops1}";
		Tag[] tags = TagUtil.decodeCustomTagList("AAAA 0001 Ops=1 00 Ops1=1 00\r\nAAAA 0002 Ops=1 04 Ops1=1 04\r\n"
				+ "AAAA 0003 Ops=1 00|2 0F Ops1=1 00", format);
		// Cast to Object so the array is passed as the single argument rather than spread as
		// varargs. Tag 1 (1 00) and tag 3 (first op 1 00, second 2 0F) count, but tag 2 (1 04)
		// does not, which gives 2.
		assertEquals(2, count.invoke(app, (Object) tags));
		// the Tag Ops format has only numbered results: the first op decides; with no results at all every tag counts
		tags = TagUtil.decodeCustomTagList("AAAA 0001 Ant=0, Count=3, OP1=1 04\r\nAAAA 0002 Ant=0, Count=3, OP1=1 00",
				"%i Ant=%a, Count=%r, OP1=${G2Ops1}");
		// Only the first tag, 1 04, fails here, so the count is 1. In the next case there are no
		// results, so both tags count.
		assertEquals(1, count.invoke(app, (Object) tags));
		assertEquals(2, count.invoke(app, (Object) TagUtil.decodeCustomTagList("AAAA 0001\r\nAAAA 0002", "%i")));
		// (Object) null passes one null argument, which counts 0.
		assertEquals(0, count.invoke(app, (Object) null));
	}
}
