/*
 * Runs each example program's main in-process against a fresh simulated reader, which is started
 * before every test and stopped after it. The reader's address reaches the programs through the
 * reader.host and reader.port system properties. Each test checks the printed output captured by
 * TestSupport.output, and the profiler test also checks the reader's attributes.
 */
package com.pribezo.readermanager.test;

import static com.pribezo.TestSupport.output;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import simreader.SimulatedReader;

/** Each example program of readermanager/test, run as its main runs, against a simulated reader. */
class ExampleProgramsTest {

	private SimulatedReader device;

	@BeforeEach
	void startReader() throws Exception {
		device = new SimulatedReader();
		device.setName("Dock Door 3");
		device.start();
		System.setProperty("reader.host", "127.0.0.1");
		// The port is read after start, so it is the one the reader has actually taken.
		System.setProperty("reader.port", Integer.toString(device.getPort()));
	}

	@AfterEach
	void stopReader() {
		// Cleared so that nothing later in the same JVM is pointed at a stopped reader.
		System.clearProperty("reader.host");
		System.clearProperty("reader.port");
		device.stop();
	}

	@Test
	void testReaderPrintsTheReaderName() {
		String out = output(() -> TestReader.main(new String[0]));
		assertTrue(out.contains("readerName = Dock Door 3"), out);
	}

	@Test
	void testReaderProfilerAppliesItsProfile() {
		String out = output(() -> TestReaderProfiler.main(new String[0]));
		assertTrue(out.contains("ReaderName = Lab 9780"), out);
		assertEquals("Lab 9780", device.getAttribute("ReaderName"));
		assertEquals("4", device.getAttribute("ReaderNumber"));
		assertEquals("On", device.getAttribute("AutoMode"));
	}

	@Test
	void testProfilePrintsWhatItBuilds() {
		String out = output(() -> TestProfile.main(new String[0]));
		// Only the final block is compared, trimmed and with carriage returns removed so that line
		// endings do not matter.
		String last = out.substring(out.lastIndexOf("Profile: removed antennasequence setting"));
		assertEquals("Profile: removed antennasequence setting\n  set readername = fudge\n  Save\n"
				+ "  AutoModeReset\n  set AutoStartTimer = 1000", last.trim().replace("\r", ""));
	}

	@Test
	void testProfileMaskPrintsItsGroupsAndLists() {
		String out = output(() -> TestProfileMask.main(new String[0]));
		assertTrue(out.contains("group GENERAL     = true"), out);
		assertTrue(out.contains("group NOTIFY      = true"), out);
		assertTrue(out.contains("group NETWORK     = false"), out);
		// Names must print in the case they were given: FuDgE is excluded, and fudge never shows
		// as included.
		assertTrue(out.contains("include foobar") && out.contains("exclude FuDgE") && !out.contains("include fudge"), out);
	}
}
