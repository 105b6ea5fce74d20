package com.pribezo.enterpriseGateway.cli;

import static com.pribezo.TestSupport.button;
import static com.pribezo.TestSupport.closeGateway;
import static com.pribezo.TestSupport.find;
import static com.pribezo.TestSupport.freePort;
import static com.pribezo.TestSupport.heartbeating;
import static com.pribezo.TestSupport.networkReader;
import static com.pribezo.TestSupport.onEDT;
import static com.pribezo.TestSupport.restorePreferences;
import static com.pribezo.TestSupport.startGateway;
import static com.pribezo.TestSupport.useGatewayPreferences;
import static com.pribezo.TestSupport.waitFor;
import static com.pribezo.TestSupport.waitForShowing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribezo.core.swing.GUITextArea;
import com.pribezo.core.swing.GUITextField;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.GatewayWindow;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.ApplicationManager;
import com.pribezo.enterpriseGateway.application.ReaderManager;
import com.pribezo.enterpriseGateway.cli.CommandLineApplication.CommandButton;
import com.pribezo.enterpriseGateway.discovery.ReaderList;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import simreader.SimulatedReader;

/** The Command Line as the Gateway installs it, on a simulated reader: login, commands, buttons, log, keep-alive, listener. */
public class CommandLineApplicationTest {

	private static final String NAME = Messages.getString("CommandLineApplication.PageTitle");
	private static final String EPC1 = "E200 3412 0000 0000 0000 0101";

	@TempDir
	Path dir;

	private int heartbeatPort;
	private SimulatedReader device = new SimulatedReader();
	private CommandLineApplication application;
	private GatewayWindow window;

	@BeforeEach
	void usePreferences() throws Exception {
		heartbeatPort = useGatewayPreferences(dir);
	}

	@AfterEach
	void stop() throws Exception {
		if (window != null) closeGateway(window);
		else if (application != null) application.stopApplication();
		ReaderManager.setReader(null, null);
		device.stop();
		restorePreferences();
	}

	/** The application as the Gateway installs it, started on the simulated reader selected in the reader list. */
	private void start() throws Exception {
		if (device.getPort() <= 0) device.start();
		DiscoveryItem di = networkReader(device.getPort());
		ReaderManager.setReader(di, di.getReader());
		application = onEDT(() -> (CommandLineApplication) ApplicationManager.installApplication(CommandLineApplication.class.getName()));
		onEDT(() -> { application.startApplication(); return null; });
		waitForLog("Username>");
	}

	private String log() throws Exception {
		return onEDT(() -> find(application, GUITextArea.class).get(0).getText().replace("\r", ""));
	}

	private void waitForLog(String text) throws Exception {
		for (int i = 0; i < 100 && !log().contains(text); i++) Thread.sleep(100);
		assertTrue(log().contains(text), "no \"" + text + "\" in the log:\n" + log());
	}

	/** Types the command into the command field and presses Enter. */
	private void type(String command) throws Exception {
		onEDT(() -> {
			JTextField field = (JTextField) combo().getEditor().getEditorComponent();
			field.setText(command);
			field.postActionEvent();
			application.keyTyped(new KeyEvent(field, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '\n'));
			return null;
		});
	}

	private JComboBox<?> combo() {
		return find(application, JComboBox.class).get(0);
	}

	private void click(String text) throws Exception {
		onEDT(() -> { button(application, JButton.class, text).doClick(); return null; });
	}

	private void login() throws Exception {
		click(Messages.getString("CommandLineApplication.Button.LoginAsAlien"));
		waitForLog("Alien>");
	}

	@Test
	void testOpensOnTheSelectedReaderFromTheButtonMenuPopupAndDoubleClickAndQReturnsToTheReaderMenu() throws Exception {
		heartbeating(device, heartbeatPort);
		window = startGateway();
		JList<?> list = ReaderList.getList();
		JButton cliButton = onEDT(() -> button(window, JButton.class, NAME));
		waitFor(cliButton::isEnabled); // the list selects the one reader it hears
		application = (CommandLineApplication) ApplicationManager.getApplication(NAME);
		Rectangle cell = onEDT(() -> list.getCellBounds(0, 0));
		Runnable[] openers = {
				() -> button(window, JButton.class, NAME).doClick(),
				() -> window.getMenuBar().getMenuItem(Messages.getString("GatewayMenuBar.MenuApplications"), NAME).doClick(),
				() -> {
					list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, cell.x + 5, cell.y + 5, 1, true, MouseEvent.BUTTON3));
					JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
					MenuSelectionManager.defaultManager().clearSelectedPath();
					button(popup, JMenuItem.class, Messages.getString("ReaderList.Popup.Item.CLI")).doClick();
				},
				() -> list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_RELEASED, 0, 0, cell.x + 5, cell.y + 5, 2, false, MouseEvent.BUTTON1)) };
		for (Runnable open : openers) {
			onEDT(() -> { open.run(); return null; });
			assertEquals(application, onEDT(() -> window.getApplication()));
			waitForLog(Messages.getString("CommandLineApplication.ConnectedTo") + "127.0.0.1:" + device.getPort() + "... "
					+ Messages.getString("CommandLineApplication.Message.Connected"));
			waitForLog("Username>");
			login();
			type("q");
			waitFor(() -> !application.isRunning());
			assertEquals(null, onEDT(() -> window.getApplication()));
			assertTrue(onEDT(() -> list.isShowing()));
		}
	}

	@Test
	void testConnectAfterAFailedConnectShowsTheReadersBannerAndReplies() throws Exception {
		start();
		String good = "127.0.0.1:" + device.getPort(), bad = "127.0.0.1:" + freePort();
		GUITextField address = onEDT(() -> find(application, GUITextField.class).stream().filter(f -> good.equals(f.getText())).findFirst().get());
		for (String to : new String[] {bad, good}) {
			onEDT(() -> { address.setText(to); return null; });
			click(Messages.getString("CommandLineApplication.Button.Connect"));
		}
		waitForLog(bad + "... " + Messages.getString("CommandLineApplication.Message.Failed") + "\n\n\n\n"
				+ Messages.getString("CommandLineApplication.ConnectedTo") + good + "... " + Messages.getString("CommandLineApplication.Message.Connected") + "\n");
		login(); // the banner of the new connection, then the replies to the login
		assertTrue(log().endsWith("Username>Password>\n\nAlien>"), log());
	}

	@Test
	void testLoginButtonLogsInAsAlien() throws Exception {
		start();
		login();
		assertTrue(log().endsWith("Username>Password>\n\nAlien>"), log());
		type("get ReaderName");
		waitForLog("Alien>get ReaderName\nReaderName = " + SimulatedReader.DEFAULT_NAME + "\n\nAlien>");
	}

	@Test
	void testTypedCommandsShowTheReadersReplies() throws Exception {
		device.setTags(Arrays.asList(EPC1));
		start();
		login();
		for (String command : new String[] {"get ReaderName", "set ReaderName = Dock 4", "t", "bogus"}) type(command);
		waitForLog("Alien>bogus\nError 1: Command not understood.\n\nAlien>");
		String log = log();
		assertTrue(log.contains("Alien>get ReaderName\nReaderName = " + SimulatedReader.DEFAULT_NAME + "\n\nAlien>set ReaderName = Dock 4\n"
				+ "ReaderName = Dock 4\n\nAlien>t\nTag:" + EPC1 + ", Disc:"), log);
		assertEquals("Dock 4", device.getAttribute("ReaderName"));
		// the history keeps each command once, the newest last
		assertEquals("[get ReaderVersion, get ReaderType, get ReaderName, set ReaderName = Dock 4, t, bogus]", onEDT(() -> {
			List<Object> items = new ArrayList<Object>();
			for (int i = 0; i < combo().getItemCount(); i++) items.add(combo().getItemAt(i));
			return items.toString();
		}));
	}

	@Test
	void testEditedUserButtonSendsItsCommandsAndIsKeptAfterARestart() throws Exception {
		start();
		login();
		CommandButton seventh = onEDT(() -> find(application, CommandButton.class).get(6));
		SwingUtilities.invokeLater(() -> seventh.dispatchEvent(new MouseEvent(seventh, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3)));
		CommandButtonDialog dialog = waitForDialog();
		onEDT(() -> {
			find(dialog.getContentPane(), JTextField.class).get(0).setText("Name+Type");
			find(dialog.getContentPane(), JTextArea.class).get(0).setText("get ReaderName\nget ReaderType");
			button(dialog.getContentPane(), JButton.class, Messages.getString("CommandButtonDialog.Button.OK")).doClick();
			return null;
		});
		waitFor(() -> "Name+Type".equals(seventh.getText()));
		onEDT(() -> { seventh.doClick(); return null; });
		waitForLog("Alien>get ReaderName\nReaderName = " + SimulatedReader.DEFAULT_NAME + "\n\nAlien>get ReaderType\nReaderType = "
				+ SimulatedReader.DEFAULT_TYPE + "\n\nAlien>");

		application.stopApplication();
		Preferences.setApplicationDirectory("test"); // a restart reads the preferences file again
		start();
		CommandButton kept = onEDT(() -> find(application, CommandButton.class).get(6));
		assertEquals("Name+Type", kept.getText());
		assertEquals("get ReaderName\nget ReaderType", kept.getCommandAction());
	}

	@Test
	void testSaveLogWritesTheLogAndClearLogEmptiesIt() throws Exception {
		start();
		login();
		type("get ReaderName");
		waitForLog("ReaderName = " + SimulatedReader.DEFAULT_NAME + "\n\nAlien>");
		String log = log();
		SwingUtilities.invokeLater(() -> button(application, JButton.class, Messages.getString("CommandLineApplication.Button.SaveLog")).doClick());
		JFileChooser chooser = waitForShowing(JFileChooser.class);
		File saved = dir.resolve("cli.txt").toFile();
		onEDT(() -> { chooser.setSelectedFile(saved); chooser.approveSelection(); return null; });
		waitFor(() -> saved.length() >= log.length());
		assertEquals(Arrays.asList(log.split("\n")), Files.readAllLines(saved.toPath()));

		click(Messages.getString("CommandLineApplication.Button.ClearLog"));
		assertEquals("", log());
	}

	@Test
	void testKeepAliveGoesOutOnlyAfterTheLoginAndWhileTicked() throws Exception {
		AtomicInteger keepAlives = new AtomicInteger();
		device = new SimulatedReader() {
			public synchronized String execute(String line) {
				if (line.isEmpty()) keepAlives.incrementAndGet(); // the "\u0001" line, its reply a lone NUL
				return super.execute(line);
			}
		};
		start();
		dueKeepAlive();
		assertTrue(log().endsWith("Username>"), log()); // not taken as the user name

		login(); // the keep-alive due goes out now, once
		waitFor(() -> keepAlives.get() == 1);
		Thread.sleep(200);
		assertTrue(log().endsWith("\nAlien>"), log()); // nothing shown for its reply

		onEDT(() -> { button(application, JCheckBox.class, Messages.getString("CommandLineApplication.Checkbox.KeepConnectionAlive")).doClick(); return null; });
		dueKeepAlive();
		assertEquals(1, keepAlives.get());
	}

	/** Lets the ten seconds since the last keep-alive pass, and the application thread turn a few times. */
	private void dueKeepAlive() throws Exception {
		java.lang.reflect.Field last = CommandLineApplication.class.getDeclaredField("lastKeepAliveTime");
		last.setAccessible(true);
		last.setLong(application, 0);
		Thread.sleep(300);
	}

	@Test
	void testListenerShowsTheReadersNotificationAfterTheReplyOfTheCommand() throws Exception {
		device.setTags(Arrays.asList(EPC1));
		start();
		login();
		JButton listener = onEDT(() -> button(application, JButton.class, Messages.getString("CommandLineApplication.ListenerIsStopped")));
		onEDT(() -> { listener.doClick(); return null; });
		assertEquals(Messages.getString("CommandLineApplication.ListenerIsRunning"), onEDT(() -> listener.getText()));
		int port = Preferences.get("Acquire_ListenerPort", 0);
		type("set NotifyAddress = 127.0.0.1:" + port);
		waitForLog("NotifyAddress = 127.0.0.1:" + port + "\n\nAlien>");
		type("NotifyNow"); // the reader sends the notification before its reply
		waitForLog(Messages.getString("CommandLineApplication.NotifyMsg.EndOfMessage"));
		String log = log();
		assertTrue(log.contains("Alien>NotifyNow\nNotifyNow = OK\n\nAlien>\n" + Messages.getString("CommandLineApplication.NotifyMsg.Start")
				+ "\n" + Messages.getString("CommandLineApplication.NotifyMsg.Received") + "\n#Alien RFID Reader Auto Notification Message"), log);
		assertTrue(log.contains("#Reason: NOTIFYNOW\nTag:" + EPC1), log);
		StyledDocument text = onEDT(() -> find(application, GUITextArea.class).get(0).getStyledDocument());
		int reason = text.getText(0, text.getLength()).indexOf("#Reason");
		assertEquals(Color.orange, StyleConstants.getForeground(text.getCharacterElement(reason).getAttributes()));

		onEDT(() -> { listener.doClick(); return null; });
		com.pribezo.TestSupport.assertPortFree(port); // the port is free again
	}

	@Test
	void testTypedLoginWrongPasswordAndCtrlLWhileANotificationWaitsForTheAlienPrompt() throws Exception {
		start();
		click(Messages.getString("CommandLineApplication.ListenerIsStopped"));
		type("alien");
		waitForLog("Password>");
		device.setAttribute("NotifyAddress", "127.0.0.1:" + Preferences.get("Acquire_ListenerPort", 0));
		device.execute("NotifyNow");
		type("secret");
		waitForLog("Error: Invalid Username and/or Password.\nUsername>");
		Thread.sleep(1500);
		assertFalse(log().contains("#Reason"), log()); // no reply has ended with Alien> yet
		Object login = application.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke("control L"));
		onEDT(() -> { application.getActionMap().get(login).actionPerformed(null); return null; });
		waitForLog("Username>Password>\n\nAlien>\n" + Messages.getString("CommandLineApplication.NotifyMsg.Start"));
		waitForLog("#Reason: NOTIFYNOW");
		type("get ReaderName");
		waitForLog("ReaderName = " + SimulatedReader.DEFAULT_NAME);
	}

	@Test
	void testButtonsHoldTheirDefaultsAndStoreLineEndsAsEscapes() throws Exception {
		Preferences.set("CLI_Btn9_Name", "Two");
		Preferences.set("CLI_Btn9_Action", "get ReaderName<CR>get ReaderType<LF>");
		start();
		List<String> buttons = new ArrayList<String>();
		for (CommandButton b : onEDT(() -> find(application, CommandButton.class))) buttons.add(b.getText() + "=" + b.getCommandAction());
		assertEquals("[Help=h, Info=i, Tag List=t, Reader Name=get ReaderName, Reader Type=get ReaderType, Reader Version=get ReaderVersion, "
				+ "Click to edit=, Click to edit=, Click to edit=, Two=get ReaderName\rget ReaderType\n]", buttons.toString());

		// saved unchanged by OK, and Cancel keeps what there was
		CommandButton tenth = onEDT(() -> find(application, CommandButton.class).get(9));
		for (String exit : new String[] {"OK", "Cancel"}) {
			SwingUtilities.invokeLater(() -> tenth.dispatchEvent(new MouseEvent(tenth, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3)));
			CommandButtonDialog dialog = waitForDialog();
			if (exit.equals("Cancel")) onEDT(() -> { find(dialog.getContentPane(), JTextField.class).get(0).setText("Other"); return null; });
			onEDT(() -> { button(dialog.getContentPane(), JButton.class, Messages.getString("CommandButtonDialog.Button." + exit)).doClick(); return null; });
			waitFor(() -> !dialog.isShowing());
			assertEquals("Two", onEDT(() -> tenth.getText()));
			assertEquals("get ReaderName\rget ReaderType\n", tenth.getCommandAction());
			assertEquals("get ReaderName<CR>get ReaderType<LF>", Preferences.get("CLI_Btn9_Action", ""));
		}
	}

	private static CommandButtonDialog waitForDialog() throws Exception {
		for (int i = 0; i < 100; i++) {
			CommandButtonDialog found = onEDT(() -> {
				for (Window w : Window.getWindows()) if (w instanceof CommandButtonDialog && w.isShowing()) return (CommandButtonDialog) w;
				return null;
			});
			if (found != null) return found;
			Thread.sleep(100);
		}
		throw new AssertionError("no CommandButtonDialog");
	}
}
