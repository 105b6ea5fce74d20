/*
 * Builds a reader from the reader.host and reader.port system properties and applies a
 * three-setting profile through ReaderProfiler with an apply value of 0. It then opens the reader
 * and prints its reply to "get ReaderName".
 */
package com.pribezo.readermanager.test;

import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;
import com.pribezo.readermanager.profiler.Profile;
import com.pribezo.readermanager.profiler.ReaderProfiler;

public class TestReaderProfiler {
	
	public TestReaderProfiler() {
	}

	public void runMain() throws Exception {

		// Host and port are joined into one "host:port" string, and the defaults are used when
		// either property is unset.
		AlienClass1Reader reader = new AlienClass1Reader(System.getProperty("reader.host", "10.1.60.158") + ":" + Integer.getInteger("reader.port", 23));
		reader.setUsername("alien");
		reader.setPassword("password");
		reader.setDebugLevel(1);
		
		Profile profile1 = new Profile("Test Profile", "");
		profile1.addSetting("automode", "on");
		profile1.addSetting("ReaderNumber", "4");
		profile1.addSetting("readerNAME", "Lab 9780");
		
		int apply = 7;
		// The 7 above is overwritten, so applyProfile always receives 0.
		apply = 0;
		ReaderProfiler.applyProfile(reader, profile1, apply);
		
		reader.open();
		System.out.println(reader.doReaderCommand("get ReaderName"));
		reader.close();
	}
	
	public static void main(String argv[]) {
		
		TestReaderProfiler test = new TestReaderProfiler();
		try {
			test.runMain();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
