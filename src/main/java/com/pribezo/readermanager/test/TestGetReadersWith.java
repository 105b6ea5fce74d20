/*
 * Runs reader discovery for about three seconds with a printed countdown, then stops it. It prints
 * the full reader list and three filtered queries: a name and value pair, one "key=value"
 * condition, and a list of such conditions.
 */
package com.pribezo.readermanager.test;

import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;
import com.pribezo.readermanager.AlienReaderManager;

import java.util.Arrays;
import java.util.List;

public class TestGetReadersWith {

	public TestGetReadersWith() {
	}

	public void runMain() throws Exception {
		
		// Start the discovery process.
		AlienReaderManager.startDiscovery();
		
		// Allow some time for the discovery process to run
		System.out.print("Waiting to discovery: ");
		// Counts down from 3, sleeping one second per step, so the console shows "3...2...1...0".
		int i = 3;
		while (i > 0) {
			System.out.print(i + "...");
			Thread.sleep(1000);
			i--;
		}
		System.out.println("0");

		// Shut down the discovery process.
		AlienReaderManager.stopDiscovery();
		
		dumpReaderList("Live Readers", AlienReaderManager.getReaders());
		dumpReaderList("ReadersWith name,value", AlienReaderManager.getReadersWith("readername", "Lab Test"));
		dumpReaderList("ReadersWith condition", AlienReaderManager.getReadersWith("Automode=on"));
		String[] conditionsList = {"ReaderName=Lab Test", "AutoMode=on"};
		dumpReaderList("ReadersWith conditions", AlienReaderManager.getReadersWith(Arrays.asList(conditionsList)));
	}

	/**
	 * Each element is cast to DiscoveryItem, so a list of any other type throws
	 * ClassCastException. An empty list prints only the title.
	 */
	private void dumpReaderList(String title, List list) {
		System.out.println("\n" + title + ":");
		for (int i = 0; i < list.size(); i++)
			System.out.println("reader(" + i + ") = " + ((DiscoveryItem) list.get(i)).toTerseString());
	}
	
	public static void main(String argv[]) {
		TestGetReadersWith test = new TestGetReadersWith();
		try {
			test.runMain();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
