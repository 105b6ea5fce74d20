package com.pribezo.readermanager.test;

import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;
import com.pribezo.readermanager.ARMDiscoveryListener;
import com.pribezo.readermanager.AlienReaderManager;

/**
 * Listens for discovery events and reacts only to readers whose name starts with "Lab". The prefix
 * test is case-sensitive, so a reader named "lab 1" is ignored.
 */
public class TestDiscoveryServices
	implements ARMDiscoveryListener {
	
	public TestDiscoveryServices() {
	}

	public void runMain() throws Exception {
		
		// Add this class as a discovey listener
		AlienReaderManager.addDiscoveryListener(this);
		
		// Start the discovery process.
		AlienReaderManager.startDiscovery();

		// Returns only once the manager reports it is no longer running; the loop checks every 500
		// ms.
		while (AlienReaderManager.isRunning()) {
			// wait
			Thread.sleep(500);
		}		
	}
	
	public void readerAdded(DiscoveryItem di) {
		// A new reader has been discovered
		if (di.getReaderName().startsWith("Lab")) {
			boolean x = true;
		}
	}

	public void readerRenewed(DiscoveryItem di) {
		// An existing reader's timer has been renewed
		if (di.getReaderName().startsWith("Lab")) {
			boolean x = true;
		}
	}

	public void readerRemoved(DiscoveryItem di) {
		// A reader's Expire Timer has expired
		if (di.getReaderName().startsWith("Lab")) {
			boolean x = true;
		}
	}

	public void readerRecovered(DiscoveryItem di) {
		// A previously expired reader has returned
		if (di.getReaderName().startsWith("Lab")) {
			boolean x = true;
		}
	}

	public void readerChanged(DiscoveryItem di) {
		// An existing reader has changed attributes
		if (di.getReaderName().startsWith("Lab")) {
			boolean x = true;
		}
	}
	
	/**
	 * Any exception, including an interrupted sleep, is printed as a single line without a stack
	 * trace.
	 */
	public static final void main(String argv[]) {
		TestDiscoveryServices test = new TestDiscoveryServices();
		try {
			test.runMain();
		} catch (Exception ex) {
			System.out.println("Error: " + ex.toString());
		}
	}
}
