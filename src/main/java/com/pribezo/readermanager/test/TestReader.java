package com.pribezo.readermanager.test;

import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;

public class TestReader {

	public TestReader() {
	}

	public void runMain() {

		AlienClass1Reader r = new AlienClass1Reader();
		
		// Host and port come from the system properties reader.host and reader.port. The built-in
		// defaults are used when these are unset.
		r.setDebugLevel(1);
		
		// Set the network address and port of the reader.
		r.setConnection(System.getProperty("reader.host", "10.1.60.158"), Integer.getInteger("reader.port", 23));
		
		// Set the Username/Password that the reader is configured to use.
		r.setUsername("alien");
		r.setPassword("password");
		
		// close() is in the finally block, so it runs even when open() or getReaderName() throws.
		// Exceptions are printed, not rethrown.
		try {
			// The open() method will initiate communications with the reader.
			r.open();
		
			// The commands you use that require the reader to be open go here.
			// When finished, the close() method should be called.

			System.out.println("readerName = " + r.getReaderName());
			
		} catch (Exception ex) {
			System.out.println(ex);
		} finally {
			// The close() method will shut down communications with the
			// reader.  This MUST be called in order to free up resources
			// used by an opened reader or when finished using the reader.
			r.close();
		}
	}
	
	public static void main(String argv[]) {
		
		TestReader test = new TestReader();
		test.runMain();
	}
}
