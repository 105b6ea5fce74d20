/*
 * Tests the TCP Listener window, which puts incoming reader messages into tabs, one per sender
 * address and kind of message. One test drives it end to end: a simulated reader is told to send a
 * notification and a tag stream to the listener port stored in the preferences. Other tests call
 * messageReceived directly, from one thread or many, and check tab creation, titles, tool tips,
 * appended text and the save, clear and remove buttons. Tabs are found by their HTML title, and
 * all Swing state is read on the event thread.
 */
package com.pribezo.enterpriseGateway.cli;

import static com.pribezo.TestSupport.button;
import static com.pribezo.TestSupport.find;
import static com.pribezo.TestSupport.freePort;
import static com.pribezo.TestSupport.onEDT;
import static com.pribezo.TestSupport.waitFor;
import static com.pribezo.TestSupport.waitForShowing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribezo.core.swing.GUITextArea;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseRFID.notify.ErrorMessage;
import com.pribezo.enterpriseRFID.notify.Message;
import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import simreader.SimulatedReader;

/** The TCP Listener window as the Gateway's menu opens it, fed by a simulated reader. */
public class TCPListenerWindowTest {

	/**
	 * Two tag IDs that differ only at the end, so each tab's text shows which messages reached it.
	 */
	private static final String EPC1 = "E200 3412 0000 0000 0000 0101";
	private static final String EPC2 = "E200 3412 0000 0000 0000 0202";

	@TempDir
	Path dir;

	private int listenerPort;
	private JFrame mainFrame;
	private TCPListenerWindow window;
	private SimulatedReader device;

	/**
	 * The free port and loopback address go into the preferences before the window is built, so
	 * the listener it starts binds where the reader is told to send.
	 */
	@BeforeEach
	void openTheWindow() throws Exception {
		listenerPort = freePort();
		Preferences.set("Acquire_ListenerIP", "127.0.0.1");
		Preferences.set("Acquire_ListenerPort", listenerPort);
		SwingUtilities.invokeAndWait(() -> {
			mainFrame = new JFrame("Gateway");
			window = new TCPListenerWindow(mainFrame);
			window.displayWindow(mainFrame.getContentPane());
		});
	}

	@AfterEach
	void closeTheWindow() throws Exception {
		// The device is stopped first, then the window and frame are closed on the event thread.
		if (device != null) device.stop();
		SwingUtilities.invokeAndWait(() -> {
			window.closeWindow();
			mainFrame.dispose();
		});
	}

	@Test
	void testListenerShowsTheReadersNotificationAndTagStreamInTabs() throws Exception {
		device = new SimulatedReader();
		device.setTags(Arrays.asList(EPC1, EPC2));
		device.start();
		JToggleButton startStop = onEDT(() -> find(window, JToggleButton.class).get(0));
		// invokeAndWait makes the click finish before the button's label is checked.
		SwingUtilities.invokeAndWait(() -> startStop.doClick());
		assertEquals(Messages.getString("TCPListenerWindow.ListenerIsRunning"), onEDT(() -> startStop.getText()));

		// A separate reader session points the device's notify and tag-stream output at the
		// listener port; finally closes it even if a set fails.
		AlienClass1Reader reader = new AlienClass1Reader("127.0.0.1:" + device.getPort());
		reader.open();
		try {
			reader.setNotifyAddress("127.0.0.1", listenerPort);
			reader.notifyNow();
			reader.setTagStreamAddress("127.0.0.1", listenerPort);
			reader.setTagStreamMode(1);
		} finally {
			reader.close();
		}

		// Waiting for the end marker ensures the whole notification has arrived before its lines
		// are checked.
		String notifications = waitForTab("127.0.0.1", Messages.getString("TCPListenerWindow.TabTitle.Notification"), "#End of Notification");
		assertTrue(notifications.contains(Messages.getString("TCPListenerWindow.NotifyMsg.MessageReceived")), notifications);
		assertTrue(notifications.contains("#Reason: NOTIFYNOW"), notifications);
		assertTrue(notifications.contains("Tag:" + EPC1) && notifications.contains("Tag:" + EPC2), notifications);
		assertTrue(notifications.contains(Messages.getString("TCPListenerWindow.NotifyMsg.EndOfMessage")), notifications);

		String stream = waitForTab("127.0.0.1", Messages.getString("TCPListenerWindow.TabTitle.TagStream"), "Tag:" + EPC2);
		assertTrue(stream.contains("Tag:" + EPC1), stream);
		// Only notifications get the message-received header; streamed tags are shown bare.
		assertFalse(stream.contains(Messages.getString("TCPListenerWindow.NotifyMsg.MessageReceived")), stream);
		// Sorted, because tab order follows whichever message happens to arrive first.
		assertEquals(Arrays.asList("127.0.0.1_notify", "127.0.0.1_tagstream"), onEDT(() -> tabTips()).stream().sorted().collect(Collectors.toList()));
	}

	@Test
	void testEachReaderAndKindOfMessageGetsATabOfItsOwn() throws Exception {
		window.messageReceived(new Message("127.0.0.1", "TAG STREAM", "Tag:" + EPC1 + ", Count:1", null));
		window.messageReceived(new Message("127.0.0.1", "IO STREAM", "IO:DO, 0", null));
		window.messageReceived(new Message("127.0.0.2", "TAG STREAM", "Tag:" + EPC2 + ", Count:1", null));
		window.messageReceived(new Message("127.0.0.1", "TAG STREAM", "Tag:" + EPC2 + ", Count:4", null));
		window.messageReceived(new Message("127.0.0.1", "", "a message with no reason", null));
		window.messageReceived(new ErrorMessage("127.0.0.1", "Tag:?", "Unable to decode the tag list: Tag:?"));

		assertEquals(Arrays.asList("127.0.0.1_tagstream", "127.0.0.1_iostream", "127.0.0.2_tagstream", "127.0.0.1_notify",
				"127.0.0.1_notify"), onEDT(() -> tabTips()));
		String both = tabText("127.0.0.1", Messages.getString("TCPListenerWindow.TabTitle.TagStream"));
		// A message added to an existing tab is appended on a new line after the earlier one.
		assertTrue(both.contains("Tag:" + EPC1 + ", Count:1\nTag:" + EPC2 + ", Count:4"), both);
		assertTrue(tabText("127.0.0.1", Messages.getString("TCPListenerWindow.TabTitle.IOStream")).contains("IO:DO, 0"));
		String other = tabText("127.0.0.2", Messages.getString("TCPListenerWindow.TabTitle.TagStream"));
		assertTrue(other.contains(EPC2) && !other.contains(EPC1), other);
		// The message with an empty reason goes in a tab whose title has an empty kind, and it
		// gets no received header.
		String plain = tabText("127.0.0.1", "");
		assertTrue(plain.contains("a message with no reason"), plain);
		assertFalse(plain.contains(Messages.getString("TCPListenerWindow.NotifyMsg.MessageReceived")), plain);
		String error = tabText("127.0.0.1", Messages.getString("TCPListenerWindow.TabTitle.Notification"));
		// A decoding error shows the ErrorDecoding header, then the error text, then the raw text
		// that failed.
		assertTrue(error.contains(Messages.getString("TCPListenerWindow.NotifyMsg.ErrorDecoding") + "\nUnable to decode the tag list: Tag:?\nTag:?"), error);

		// readers whose messages come in at the same moment, on connections of their own
		List<Thread> connections = new ArrayList<Thread>();
		for (int i = 10; i < 30; i++) {
			String address = "127.0.0." + i;
			connections.add(new Thread(() -> window.messageReceived(new Message(address, "TAG STREAM", "Tag:" + EPC1 + " from " + address, null))));
		}
		for (Thread connection : connections) connection.start();
		for (Thread connection : connections) connection.join();
		// 5 earlier tabs plus 20 new ones gives 25, so no tab was made twice or lost.
		assertEquals(25, onEDT(() -> tabTips()).size());
		for (int i = 10; i < 30; i++) {
			String stream = tabText("127.0.0." + i, Messages.getString("TCPListenerWindow.TabTitle.TagStream"));
			// Exact equality shows each tab holds only its own message, once, ending in a newline.
			assertEquals("Tag:" + EPC1 + " from 127.0.0." + i + "\n", stream);
		}
	}

	@Test
	void testTabButtonsSaveClearAndRemoveTheSelectedTab() throws Exception {
		// Messages ending in CRLF are saved below as one line each, with the platform line
		// separator and no blank lines between them.
		window.messageReceived(new Message("127.0.0.1", "TAG STREAM", "Tag:" + EPC1 + ", Count:1\r\n", null));
		window.messageReceived(new Message("127.0.0.1", "TAG STREAM", "Tag:" + EPC2 + ", Count:2\r\n", null));
		window.messageReceived(new Message("127.0.0.1", "IO STREAM", "IO:DI, 1", null));
		JTabbedPane tabs = onEDT(() -> find(window, JTabbedPane.class).get(0));
		// Tab 0 is the tag-stream tab, so save and clear act on it.
		SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(0));

		// invokeLater, because the modal file chooser would block an invokeAndWait until it
		// closed.
		SwingUtilities.invokeLater(() -> button(window, JButton.class, Messages.getString("TCPListenerWindow.Button.SaveTab")).doClick());
		JFileChooser chooser = waitForShowing(JFileChooser.class);
		File saved = dir.resolve("tags.txt").toFile();
		SwingUtilities.invokeAndWait(() -> {
			// The suggested file name is the tab's tool tip plus .txt.
			assertEquals("127.0.0.1_tagstream.txt", chooser.getSelectedFile().getName());
			chooser.setSelectedFile(saved);
			chooser.approveSelection();
		});
		waitFor(() -> saved.exists());
		// The file can exist before writing is finished; this empty task returns only after the
		// event thread has run everything queued before it.
		SwingUtilities.invokeAndWait(() -> { });
		String ls = System.getProperty("line.separator");
		assertEquals("Tag:" + EPC1 + ", Count:1" + ls + "Tag:" + EPC2 + ", Count:2" + ls,
				new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

		// Clearing empties the selected tab but keeps it.
		SwingUtilities.invokeAndWait(() -> button(window, JButton.class, Messages.getString("TCPListenerWindow.Button.ClearTab")).doClick());
		assertEquals("", tabText("127.0.0.1", Messages.getString("TCPListenerWindow.TabTitle.TagStream")));
		// Removing the tag-stream tab leaves only the IO-stream tab, which the next click removes
		// too.
		SwingUtilities.invokeAndWait(() -> button(window, JButton.class, Messages.getString("TCPListenerWindow.Button.RemoveTab")).doClick());
		assertEquals(Arrays.asList("127.0.0.1_iostream"), onEDT(() -> tabTips()));
		SwingUtilities.invokeAndWait(() -> button(window, JButton.class, Messages.getString("TCPListenerWindow.Button.RemoveTab")).doClick());
		assertEquals(Arrays.asList(), onEDT(() -> tabTips()));
		// With no tabs left, saving is disabled.
		assertFalse(onEDT(() -> button(window, JButton.class, Messages.getString("TCPListenerWindow.Button.SaveTab")).isEnabled()));
	}

	/** Waits until the tab of the reader's kind of message holds the text; returns the tab's text. */
	private String waitForTab(String address, String kind, String text) throws Exception {
		String found = null;
		// Polls for up to about ten seconds (100 tries, 100 ms apart). Null means the tab has not
		// been made yet.
		for (int i = 0; i < 100; i++) {
			found = tabText(address, kind);
			if (found != null && found.contains(text)) return found;
			Thread.sleep(100);
		}
		throw new AssertionError("no \"" + text + "\" in the " + kind + " tab of " + address + ": " + found + " " + onEDT(() -> tabTips()));
	}

	/** The text of the tab of the reader's kind of message, with "\n" line ends; null when there is no such tab. */
	private String tabText(String address, String kind) throws Exception {
		return onEDT(() -> {
			JTabbedPane tabs = find(window, JTabbedPane.class).get(0);
			// Tabs are looked up by their full HTML title, which is the address and the kind on
			// two lines.
			int index = tabs.indexOfTab("<html>" + address + "<br>" + kind + "</html>");
			if (index < 0) return null;
			JScrollPane scroller = (JScrollPane) tabs.getComponentAt(index);
			// CRLF is normalized so checks can use "\n" on any platform.
			return ((GUITextArea) scroller.getViewport().getView()).getText().replace("\r\n", "\n");
		});
	}

	/** The tool tips of the tabs (the names their logs are saved under), in tab order. */
	private List<String> tabTips() {
		// Reads Swing state, so callers run it inside onEDT.
		JTabbedPane tabs = find(window, JTabbedPane.class).get(0);
		List<String> tips = new ArrayList<String>();
		for (int i = 0; i < tabs.getTabCount(); i++) tips.add(tabs.getToolTipTextAt(i));
		return tips;
	}
}
