package com.pribezo.readermanager.test;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import simreader.SimulatedReader;

class TestReaderTest {

	@Test
	void printsTheReaderName() throws Exception {
		SimulatedReader device = new SimulatedReader();
		device.setName("Dock Door 3");
		device.start();
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			System.setProperty("reader.host", "127.0.0.1");
			System.setProperty("reader.port", Integer.toString(device.getPort()));
			System.setOut(new PrintStream(out, true));
			TestReader.main(new String[0]);
		} finally {
			System.setOut(console);
			System.clearProperty("reader.host");
			System.clearProperty("reader.port");
			device.stop();
		}
		assertTrue(out.toString().contains("readerName = Dock Door 3"), out.toString());
	}
}
