/*
 * Tests that ReaderManager keeps one selected reader with its discovery item. The reader opens on
 * the first getOpenReader call, later calls reuse that open session, and after close it stays
 * selected and opens again. Selecting null closes the reader and makes getOpenReader throw. A
 * second test times how long opening waits on a socket that accepts but never speaks, to show the
 * wait follows the communication timeout preference. Since ReaderManager and Preferences are
 * static, stop() resets both after each test.
 */
package com.pribezo.enterpriseGateway.application;

import static com.pribezo.TestSupport.networkReader;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;
import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;
import com.pribezo.enterpriseRFID.reader.AlienReaderException;
import com.pribezo.enterpriseRFID.reader.AlienReaderTimeoutException;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import simreader.SimulatedReader;

/** The selected reader, opened for the applications. */
public class ReaderManagerTest {

	private SimulatedReader device;

	@AfterEach
	void stop() {
		// Clearing the selection closes any reader a test left open, so the next test starts with
		// none.
		ReaderManager.setReader(null, null);
		if (device != null) device.stop();
		// Puts back the timeout that the second test lowers to one second.
		Preferences.set("Communication Timeout (sec)", 15);
	}

	@Test
	void testOpenReaderIsTheSelectedReaderOpenedOnce() throws Exception {
		device = new SimulatedReader();
		device.setName("Dock Door 4");
		device.start();
		DiscoveryItem di = networkReader(device.getPort());
		AlienClass1Reader reader = di.getReader();
		ReaderManager.setReader(di, reader);
		// Selecting only records the reader; it stays closed until getOpenReader is called.
		assertFalse(reader.isOpen());

		assertSame(reader, ReaderManager.getOpenReader());
		assertTrue(reader.isOpen());
		assertEquals("Dock Door 4", reader.getReaderName());
		// open already: the same session (the reader takes one client only)
		assertSame(reader, ReaderManager.getOpenReader());
		assertEquals("Dock Door 4", ReaderManager.getOpenReader().getReaderName());

		// closed, it stays selected and opens again
		ReaderManager.close();
		assertFalse(reader.isOpen());
		assertSame(di, ReaderManager.getDiscoveryItem());
		assertEquals("Dock Door 4", ReaderManager.getOpenReader().getReaderName());

		// selecting no reader closes it; then there is nothing to open
		ReaderManager.setReader(null, null);
		assertFalse(reader.isOpen());
		// With no reader selected, opening fails with the localized select-a-reader message
		// instead of returning null.
		AlienReaderException none = assertThrows(AlienReaderException.class, () -> ReaderManager.getOpenReader());
		assertEquals(Messages.getString("GatewayWindow.PleaseSelectReaderFirst"), none.getMessage());
		// Closing with nothing selected must not throw.
		ReaderManager.close();
	}

	@Test
	void testOpeningWaitsTheCommunicationTimeoutOfThePreferences() throws Exception {
		// Turns on use of the preferences and sets the timeout to one second, so the wait measured
		// below is short.
		Preferences.set("Acquire_Use Preferences", true);
		Preferences.set("Communication Timeout (sec)", 1);
		// a reader that takes the connection but never asks for the login
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			DiscoveryItem di = networkReader(silent.getLocalPort());
			ReaderManager.setReader(di, di.getReader());
			long start = System.currentTimeMillis();
			assertThrows(AlienReaderTimeoutException.class, () -> ReaderManager.getOpenReader());
			long waited = System.currentTimeMillis() - start;
			// With a one-second timeout the wait must be at least about 900 ms, which allows for
			// clock granularity. It must also stay under 5000 ms, far below the 15-second value
			// restored afterwards, so a pass shows the preference was used.
			assertTrue(waited >= 900 && waited < 5000, "waited " + waited + " ms");
		}
	}
}
