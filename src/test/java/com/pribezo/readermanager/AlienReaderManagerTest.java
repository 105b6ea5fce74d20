/*
 * Tests AlienReaderManager's discovery against simulated readers that send heartbeats. It covers
 * readers being added, renamed, lost and recovered, manually added readers merging with live ones,
 * and readers filtered by attribute conditions. A discovery listener records each event as text in
 * a thread-safe list that the tests poll. Discovery and any device are stopped after each test.
 */
package com.pribezo.readermanager;

import static com.pribezo.TestSupport.waitFor;
import static com.pribezo.readermanager.test.DiscoveryProgramsTest.heartbeatingReader;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import simreader.SimulatedReader;

class AlienReaderManagerTest {

	/**
	 * Events can be added while the test thread reads the list, so a copy-on-write list holds
	 * them; renewals are not recorded.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private SimulatedReader device;

	private void listen() {
		AlienReaderManager.addDiscoveryListener(new ARMDiscoveryListener() {
			public void readerAdded(DiscoveryItem di) { events.add("added " + di.getReaderName()); }
			public void readerRenewed(DiscoveryItem di) { }
			public void readerRemoved(DiscoveryItem di) { events.add("removed " + di.getReaderName()); }
			public void readerRecovered(DiscoveryItem di) { events.add("recovered " + di.getReaderName()); }
			public void readerChanged(DiscoveryItem di) { events.add("changed " + di.getReaderName()); }
		});
	}

	private DiscoveryItem item(String name, int port) {
		DiscoveryItem di = new DiscoveryItem();
		di.setReaderName(name);
		di.setReaderAddress("127.0.0.1");
		di.setCommandPort(port);
		di.setDiscoveryMethod("Manual");
		return di;
	}

	@AfterEach
	void stop() {
		AlienReaderManager.stopDiscovery();
		if (device != null) device.stop();
	}

	@Test
	void aSilentReaderIsLostThenRecoveredAndARenamedOneChanged() throws Exception {
		listen();
		device = heartbeatingReader("Gate A");
		AlienReaderManager.startDiscovery();
		waitFor(() -> events.contains("added Gate A"));
		DiscoveryItem gate = item("Gate A", device.getPort());

		device.setAttribute("ReaderName", "Gate B");
		waitFor(() -> events.contains("changed Gate B"));

		device.setHeartbeat("off");
		waitFor(() -> events.contains("removed Gate B"));
		assertTrue(AlienReaderManager.getLostReaders().contains(gate));
		assertFalse(AlienReaderManager.getLiveReaders().contains(gate));

		// The port is the system property named by DISCOVERY_PORT_PROPERTY; Integer.getInteger
		// gives null if that property is unset.
		device.setHeartbeat("127.0.0.1:" + Integer.getInteger(AlienReaderManager.DISCOVERY_PORT_PROPERTY));
		waitFor(() -> events.contains("recovered Gate B"));
		assertTrue(AlienReaderManager.getLiveReaders().contains(gate));
		assertFalse(AlienReaderManager.getLostReaders().contains(gate));
	}

	@Test
	void manualReadersAreKeptOnceAndListedOnceWithTheLiveOnes() throws Exception {
		device = heartbeatingReader("Gate C");
		AlienReaderManager.startDiscovery();
		DiscoveryItem live = item("Gate C", device.getPort());
		waitFor(() -> AlienReaderManager.getLiveReaders().contains(live));

		DiscoveryItem manual = item("Back Door", 1);
		AlienReaderManager.addManualReader(manual);
		manual.setReaderName("Back Door 2");
		AlienReaderManager.addManualReader(manual);
		AlienReaderManager.addManualReader(item("Gate C by hand", device.getPort()));

		List readers = AlienReaderManager.getReaders();
		assertEquals(1, readers.stream().filter(di -> di.equals(manual)).count());
		assertEquals(1, readers.stream().filter(di -> di.equals(live)).count());
		AlienReaderManager.removeManualReader(manual);
		AlienReaderManager.removeManualReader(live);
		assertFalse(AlienReaderManager.getManualReaders().contains(manual));
		assertFalse(AlienReaderManager.getReaders().contains(manual));
	}

	@Test
	void readersWithMustMeetEveryConditionAndOpen() throws Exception {
		device = heartbeatingReader("Gate D");
		device.setAttribute("AutoMode", "On");
		AlienReaderManager.startDiscovery();
		DiscoveryItem gate = item("Gate D", device.getPort());
		waitFor(() -> AlienReaderManager.getLiveReaders().contains(gate));
		DiscoveryItem closed = item("Gate D", 1);
		AlienReaderManager.addManualReader(closed);
		try {
			assertTrue(AlienReaderManager.getReadersWith("READERNAME", "gate d").contains(gate));
			assertTrue(AlienReaderManager.getReadersWith("automode=ON").contains(gate));
			assertFalse(AlienReaderManager.getReadersWith(Arrays.asList("ReaderName=Gate D", "AutoMode=Off")).contains(gate));
			assertFalse(AlienReaderManager.getReadersWith("ReaderName=Gate D").contains(closed));
		} finally {
			AlienReaderManager.removeManualReader(closed);
		}
	}
}
