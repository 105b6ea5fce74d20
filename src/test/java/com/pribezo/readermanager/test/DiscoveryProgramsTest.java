/*
 * Runs the discovery example programs' main methods in-process and checks their output or listener
 * callbacks against simulated readers. Every heartbeating reader and AlienReaderManager must share
 * one UDP port, which useFreeDiscoveryPort fixes once in a system property. Each test keeps its
 * reader in device so that stop can end discovery and the reader after the test, pass or fail.
 */
package com.pribezo.readermanager.test;

import static com.pribezo.TestSupport.freeUdpPort;
import static com.pribezo.TestSupport.heartbeating;
import static com.pribezo.TestSupport.output;
import static com.pribezo.TestSupport.socat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;
import com.pribezo.readermanager.ARMDiscoveryListener;
import com.pribezo.readermanager.AlienReaderManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import simreader.SimulatedReader;

/** The discovery example programs, run as their mains run, against simulated readers. */
public class DiscoveryProgramsTest {

	private SimulatedReader device;

	@BeforeAll
	static void pointDiscoveryAtAFreePort() throws Exception {
		useFreeDiscoveryPort();
	}

	/** Points AlienReaderManager's heartbeat listener at a free port; returns it. */
	public static int useFreeDiscoveryPort() throws Exception {
		// Only the first call picks a port, and a port set from outside is kept; every later
		// reader must send to the port the listener already uses.
		if (System.getProperty(AlienReaderManager.DISCOVERY_PORT_PROPERTY) == null)
			System.setProperty(AlienReaderManager.DISCOVERY_PORT_PROPERTY, Integer.toString(freeUdpPort()));
		return Integer.getInteger(AlienReaderManager.DISCOVERY_PORT_PROPERTY);
	}

	/** A simulated reader sending heartbeats every second to AlienReaderManager's port. */
	public static SimulatedReader heartbeatingReader(String name) throws Exception {
		SimulatedReader device = new SimulatedReader();
		device.setName(name);
		return heartbeating(device, useFreeDiscoveryPort());
	}

	@AfterEach
	void stop() {
		// Discovery is stopped first so that no test leaves it running for the next; device is
		// null if a test failed before setting it.
		AlienReaderManager.stopDiscovery();
		if (device != null) device.stop();
	}

	@Test
	void testGetReadersWithListsTheReaderByNameAndByCondition() throws Exception {
		device = heartbeatingReader("Lab Test");
		device.setAttribute("AutoMode", "On");
		// Carriage returns are removed so either line ending works; the added newline gives the
		// last section a blank line to end on.
		String out = output(() -> TestGetReadersWith.main(new String[0])).replace("\r", "") + "\n";
		for (String title : new String[] {"Live Readers", "ReadersWith name,value", "ReadersWith condition", "ReadersWith conditions"}) {
			// The leading newline makes the title start a line; a missing title gives -1, and
			// substring then throws, failing the test.
			int start = out.indexOf("\n" + title + ":\n");
			String section = out.substring(start, out.indexOf("\n\n", start + 1));
			assertTrue(section.contains(" = Lab Test (Alien RFID Tag Reader, Model: ALR-9800 (Four Antenna / Gen 2 / 902-928 MHz)) Network 127.0.0.1:" + device.getPort()), out);
		}
	}

	@Test
	void testDiscoveryServicesRunsUntilDiscoveryStops() throws Exception {
		device = heartbeatingReader("Lab Dock");
		// Callbacks may arrive on a thread other than the test's, so the list must be safe for
		// concurrent use.
		List<DiscoveryItem> heard = new CopyOnWriteArrayList<DiscoveryItem>();
		AlienReaderManager.addDiscoveryListener(new ARMDiscoveryListener() {
			public void readerAdded(DiscoveryItem di) { heard.add(di); }
			public void readerRecovered(DiscoveryItem di) { heard.add(di); }
			public void readerRenewed(DiscoveryItem di) { heard.add(di); }
			public void readerRemoved(DiscoveryItem di) { }
			public void readerChanged(DiscoveryItem di) { }
		});
		// main must block while discovery runs, so it gets a thread of its own.
		Thread program = new Thread(() -> TestDiscoveryServices.main(new String[0]));
		program.start();
		// Polls every 100 ms, at most 50 times (about 5 s), and stops as soon as Lab Dock is
		// heard.
		for (int i = 0; i < 50 && heard.stream().noneMatch(di -> di.getReaderName().equals("Lab Dock")); i++) Thread.sleep(100);
		assertTrue(program.isAlive());
		assertTrue(heard.stream().anyMatch(di -> di.getReaderName().equals("Lab Dock")));
		// Stopping discovery must let main return; join waits up to 3 s before the alive check.
		AlienReaderManager.stopDiscovery();
		program.join(3000);
		assertFalse(program.isAlive());
	}

	@Test
	void testManualReaderFindsTheSerialReaderAndKeepsOneManualReader() throws Exception {
		device = new SimulatedReader();
		device.setName("Serial Sim");
		device.setSerialPort(0);
		device.start();
		Process socat = socat("/dev/ttyUSB9", device.getSerialPort());
		try {
			String out = output(() -> TestManualReader.main(new String[0])).replace("\r", "");
			assertTrue(out.contains("***readerAdded: Serial Sim (") && out.contains("Serial /dev/ttyUSB9"), out);
			// From this heading to the next reader list, exactly one reader( entry is allowed;
			// split returns one more piece than there are matches, so one match gives 2 pieces.
			String similar = out.substring(out.indexOf("adding a similar Fake Reader"), out.indexOf("all readers:", out.indexOf("adding a similar Fake Reader")));
			assertEquals(1, similar.split("reader\\(").length - 1, similar);
			assertTrue(similar.contains("Fake Reader2"), similar);
			String last = out.substring(out.lastIndexOf("manual readers:"));
			assertFalse(last.contains("Fake Reader"), last);
		} finally {
			// The socat process is destroyed and waited for even when an assertion fails, so it
			// never outlives the test.
			socat.destroy();
			socat.waitFor();
		}
	}
}
