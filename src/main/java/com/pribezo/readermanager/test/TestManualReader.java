package com.pribezo.readermanager.test;

import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;
import com.pribezo.readermanager.ARMDiscoveryListener;
import com.pribezo.readermanager.AlienReaderManager;

import java.util.List;

/**
 * Combines serial discovery with manually added readers. Every listener event is printed, so the
 * events can be seen in order next to each discovery pass and list dump.
 */
public class TestManualReader
	implements ARMDiscoveryListener {

	public TestManualReader() {
	}

	public void runMain() throws Exception {
		
		// Add this class as a discovey listener
		AlienReaderManager.addDiscoveryListener(this);
		
		DiscoveryItem di;
		
		// ------------------------------------
		// Start the serial discovery process.
		System.out.println("******** 1st discovery *********");
		// The listener is registered before the first pass so that events from that pass are
		// printed.
		AlienReaderManager.startSerialDiscovery();

		// Allow time for the discovery process to run
		int i = 10;
		// Discovery is not stopped after the countdown. The lists below show whatever the manager
		// holds after 10 seconds.
		while (i > 0) {
			System.out.print(i + "...");
			Thread.sleep(1000);
			i--;
		}
		System.out.println("0");
		
		dumpReaderList("live readers", AlienReaderManager.getLiveReaders());
		dumpReaderList("lost readers", AlienReaderManager.getLostReaders());
		
		// ------------------------------------
		// Add a fake manually defined reader.
		System.out.println("\n******** adding Fake Reader *********");

		// fill in a new DiscoveryItem object
		di = new DiscoveryItem();
		di.setReaderName("Fake Reader");
		di.setReaderAddress("COM1");
		di.setDiscoveryMethod("Manual");
		di.setConnection("Serial");

		// This reader is built by hand with discovery method "Manual", so it comes from no
		// discovery pass.
		AlienReaderManager.addManualReader(di);
		
		dumpReaderList("manual readers", AlienReaderManager.getManualReaders());
		dumpReaderList("all readers", AlienReaderManager.getReaders());

		// ------------------------------------
		// Rename the fake reader and add it again.
		System.out.println("\n******** adding a similar Fake Reader *********");

		// The same DiscoveryItem object is renamed and added again. The two dumps that follow show
		// whether the manager treats it as a second reader.
		di.setReaderName("Fake Reader2");

		AlienReaderManager.addManualReader(di);

		dumpReaderList("manual readers", AlienReaderManager.getManualReaders());
		dumpReaderList("all readers", AlienReaderManager.getReaders());

		// ------------------------------------
		// re-run the discovery
		System.out.println("\n******** 2nd discovery *********");
		// This pass shows whether manual readers are kept or changed by a new serial discovery.
		AlienReaderManager.startSerialDiscovery();
		
		// Allow time for the discovery process to run
		i = 10;
		while (i > 0) {
			System.out.print(i + "...");
			Thread.sleep(1000);
			i--;
		}
		System.out.println("0");

		dumpReaderList("live readers", AlienReaderManager.getLiveReaders());
		dumpReaderList("lost readers", AlienReaderManager.getLostReaders());
		dumpReaderList("manual readers", AlienReaderManager.getManualReaders());

		// ------------------------------------
		// delete the manually added reader
		System.out.println("\n******** removing Fake Reader *********");
		// Removal uses the same object, which now carries the name "Fake Reader2".
		AlienReaderManager.removeManualReader(di);
		
		// re-run the discovery process
		System.out.println("\n******** 3rd discovery *********");
		// The third pass waits only 5 seconds before the lists are dumped.
		AlienReaderManager.startSerialDiscovery();
		
		// Allow time for the discovery process to run
		i = 5;
		while (i > 0) {
			System.out.print(i + "...");
			Thread.sleep(1000);
			i--;
		}
		System.out.println("0");

		dumpReaderList("live readers", AlienReaderManager.getLiveReaders());
		dumpReaderList("lost readers", AlienReaderManager.getLostReaders());
		dumpReaderList("manual readers", AlienReaderManager.getManualReaders());
	}
	
	/**
	 * Every element must be a DiscoveryItem. An empty list prints only the title.
	 */
	private void dumpReaderList(String title, List list) {
		System.out.println("\n" + title + ":");
		for (int i = 0; i < list.size(); i++)
			System.out.println("reader(" + i + ") => " + ((DiscoveryItem) list.get(i)).toTerseString());
	}
	
	/**
	 * Each callback prints the event with the item's terse form. The "***" prefix sets it apart
	 * from the countdown output.
	 */
	public void readerRecovered(DiscoveryItem di) {
		// A previously expired reader has returned
		System.out.println("***readerRecovered: " + di.toTerseString());
	}

	public void readerChanged(DiscoveryItem di) {
		// An existing reader has changed attributes
		System.out.println("***readerChanged: " + di.toTerseString());
	}
	
	public void readerAdded(DiscoveryItem di) {
		// A new reader has been discovered
		System.out.println("***readerAdded: " + di.toTerseString());
	}

	public void readerRenewed(DiscoveryItem di) {
		// An existing reader's timer has been renewed
		System.out.println("***readerRenewed: " + di.toTerseString());
	}

	public void readerRemoved(DiscoveryItem di) {
		// A reader's Expire Timer has expired
		System.out.println("***readerRemoved: " + di.toTerseString());
	}

	/**
	 * Exceptions from any step end the run and are printed with a stack trace.
	 */
	public static void main(String argv[]) {
		TestManualReader test = new TestManualReader();
		try {
			test.runMain();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
}
