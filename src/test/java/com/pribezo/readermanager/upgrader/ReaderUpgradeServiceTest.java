/*
 * Drives a ReaderUpgradeService on a free local port with a fake reader over a socket, and records
 * each listener callback as a line in events. The fake reader answers every command line with a
 * NUL-ended reply: a fixed identity for IDENTIFY and the test's own reply otherwise. It returns
 * the commands it got once the service has closed the connection and reported completion. Before
 * each test a three-line firmware file is written and the discriminator offers only that file, so
 * the exact command sequence can be checked. The last test calls DefaultUpgradeDiscriminator on a
 * directory of named files instead.
 */
package com.pribezo.readermanager.upgrader;

import static com.pribezo.TestSupport.freePort;
import static com.pribezo.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The upgrade service and its engine as a reader meets them, and the discriminators' choices. */
class ReaderUpgradeServiceTest {

	private static final String MAC = "00:80:66:10:2E:5B";

	@TempDir
	Path dir;

	/**
	 * JUnit makes a new instance for each test, so each test gets its own service; stopService
	 * after the test frees the port.
	 */
	private final ReaderUpgradeService service = new ReaderUpgradeService();
	/**
	 * Listener calls may come from the service's threads, hence a synchronized Vector.
	 */
	private final List<String> events = new Vector<String>();
	private ReaderUpgradeInfo info;
	private int port;
	private File firmware;

	@BeforeEach
	void startService() throws Exception {
		// Three lines, each expected to reach the reader as one CORE: line without its leading
		// colon.
		firmware = Files.write(dir.resolve("ALR-9780_R_9-2-1.HEX"), List.of(":1000", ":2000", ":00000001FF")).toFile();
		service.setDiscriminator(i -> new File[] {firmware});
		service.addUpgradeListener(new ReaderUpgradeListener() {
			public void readerUpgradeContact(String a) { events.add("contact " + a); }
			public void readerUpgradeCancelled(String a, String reason) { events.add("cancelled " + reason); }
			public void readerUpgradeBegin(ReaderUpgradeInfo i, String f) { info = i; events.add("begin " + f); }
			public void readerUpgradeSuccess(ReaderUpgradeInfo i, String f) { events.add("success " + f); }
			public void readerUpgradeFail(ReaderUpgradeInfo i, String f) { events.add("fail " + f); }
			public void readerUpgradeFinishing(String a) { events.add("finishing " + a); }
			public void readerUpgradeComplete(String a) { events.add("complete " + a); }
		});
		port = freePort();
		service.setListenerPort(port);
		// Started last, after the discriminator and listener are in place, so the first reader
		// meets both.
		service.startService();
	}

	@AfterEach
	void stopService() {
		service.stopService();
	}

	/** A reader that connects to the service and answers each command line; returns the commands it got. */
	private List<String> reader(String mac, Function<String, String> replies) throws Exception {
		List<String> got = new Vector<String>();
		// The loop ends when the service closes the connection and readLine gives null.
		try (Socket s = new Socket("127.0.0.1", port)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			for (String cmd = in.readLine(); cmd != null; cmd = in.readLine()) {
				got.add(cmd);
				String reply = cmd.equals("IDENTIFY") ? "MAC:" + mac + ", TYPE:3.1.2, VER: 8.4.1, VER: 2.0.0, VER: 1.1.0"
						: replies.apply(cmd);
				// A null reply sends nothing; every reply is ended by a NUL byte.
				if (reply != null) out.write((reply + "\0").getBytes());
			}
		}
		// The connection closing does not mean the listeners have run, so this waits for the
		// complete event.
		waitFor(() -> events.contains("complete 127.0.0.1"));
		return got;
	}

	@Test
	void testEngineUpgradesAReaderLineByLineAndReportsNothingOfAPing() throws Exception {
		// The assertions below expect no event at all from this empty connection.
		new Socket("127.0.0.1", port).close(); // a reader's ping: a connection that asks for no upgrade
		List<String> got = reader(MAC, cmd -> "ACK");

		assertEquals(List.of("HELLO", "IDENTIFY", "FLASH CORE", "CORE:1000", "CORE:2000", "CORE:00000001FF", "DONE", "BYE"), got);
		assertEquals(List.of("contact 127.0.0.1", "begin ALR-9780_R_9-2-1.HEX", "success ALR-9780_R_9-2-1.HEX",
				"finishing 127.0.0.1", "complete 127.0.0.1"), events);
		assertEquals("127.0.0.1", info.getAddress());
		assertEquals(MAC, info.getMacAddress());
		assertEquals("9780", info.getModel()); // TYPE reader 3, radio 2
		// The three VER fields become application versions 1 to 3, in order.
		assertArrayEquals(new String[] {"8.4.1", "2.0.0", "1.1.0"},
				new String[] {info.getApplicationVersion(1), info.getApplicationVersion(2), info.getApplicationVersion(3)});
	}

	@Test
	void testABlankLineInTheFileLeavesTheUpgradeGoing() throws Exception {
		// A blank middle line replaces :2000, and the upgrade must still succeed.
		Files.write(firmware.toPath(), List.of(":1000", "", ":00000001FF"));
		reader(MAC, cmd -> "ACK");
		assertTrue(events.contains("success ALR-9780_R_9-2-1.HEX"), events.toString());
	}

	@Test
	void testAReaderThatRefusesTheFileFailsTheUpgrade() throws Exception {
		// A NAK to FLASH ends the exchange with BYE: no CORE or DONE lines, and no finishing
		// event.
		List<String> got = reader(MAC, cmd -> cmd.startsWith("FLASH") ? "NAK" : "ACK");

		assertEquals(List.of("HELLO", "IDENTIFY", "FLASH CORE", "BYE"), got);
		assertEquals(List.of("contact 127.0.0.1", "begin ALR-9780_R_9-2-1.HEX", "fail ALR-9780_R_9-2-1.HEX",
				"complete 127.0.0.1"), events);
		assertThrows(Exception.class, () -> service.getUpgradeProgress("127.0.0.1")); // the engine is gone
	}

	@Test
	void testMacAndIpFilters() throws Exception {
		// no filter: every reader may upgrade
		assertTrue(reader(MAC, cmd -> "ACK").contains("DONE"));

		// allowing one MAC turns the others away; case and separators do not matter
		events.clear();
		service.allowReaderWithMAC("00-80-66-10-2e-5b");
		assertTrue(reader(MAC, cmd -> "ACK").contains("DONE"));
		events.clear();
		// A MAC that differs only in its last byte gets HELLO, IDENTIFY and BYE, and a cancelled
		// event with the filter's reason.
		assertEquals(List.of("HELLO", "IDENTIFY", "BYE"), reader("00:80:66:10:2E:5C", cmd -> "ACK"));
		assertTrue(events.contains("cancelled Reader didn't pass MAC/IP filter."), events.toString());

		// an IP address on the block list, or missing from the allow list, is turned away
		events.clear();
		// With isBlockingIP left as it starts, the list blocks the addresses on it.
		service.ipAddressList.add("127.0.0.1");
		assertEquals(List.of("HELLO", "IDENTIFY", "BYE"), reader(MAC, cmd -> "ACK"));
		events.clear();
		service.isBlockingIP = false;
		service.ipAddressList.clear();
		assertEquals(List.of("HELLO", "IDENTIFY", "BYE"), reader(MAC, cmd -> "ACK"));
		events.clear();
		service.ipAddressList.add("127.0.0.1");
		assertTrue(reader(MAC, cmd -> "ACK").contains("DONE"));
	}

	@Test
	void testDefaultDiscriminatorPicksTheNewestFileForTheModelNewerThanTheReader() throws Exception {
		// The 9780 and 9650 files are newer but are for other models. Of the 9800 R files, 11-0-0
		// is older than version 1's 12.1.0 and 12-1-0 is equal, so only 12-10-0 is returned.
		for (String name : new String[] {"ALR-9800_R_11-0-0.HEX", "ALR-9800_R_12-1-0.HEX", "ALR-9800_R_12-10-0.HEX",
				"ALR-9780_R_15-0-0.HEX", "ALR-9650_R_16-0-0.HEX", "ALR-9800_m_3-0-0.hex", "notes.txt"})
			Files.writeString(dir.resolve(name), ":00000001FF\n");
		ReaderUpgradeInfo reader = new ReaderUpgradeInfo();
		reader.setModel("9800");
		reader.setApplicationVersion(1, "12.1.0");
		reader.setApplicationVersion(2, "2.0.0");
		reader.setApplicationVersion(3, "3.0.0");

		File[] files = new DefaultUpgradeDiscriminator(dir.toFile()).getFirmwareFiles(reader);
		assertEquals(List.of("ALR-9800_R_12-10-0.HEX"), List.of(files).stream().map(File::getName).toList());

		// A file of equal version does not count as newer, so none is offered.
		reader.setApplicationVersion(1, "12.10.0"); // nothing newer
		assertEquals(0, new DefaultUpgradeDiscriminator(dir.toFile()).getFirmwareFiles(reader).length);
	}
}
