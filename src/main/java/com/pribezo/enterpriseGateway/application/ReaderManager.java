package com.pribezo.enterpriseGateway.application;

import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.preferences.PreferencesAcquire;
import com.pribezo.enterpriseGateway.preferences.PreferencesListener;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;
import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;
import com.pribezo.enterpriseRFID.reader.AlienReaderException;

//
// ReaderManager
//
//  Holds the reader selected in the reader list, which the applications work
//  with, and opens it for them.
//
public class ReaderManager {
	private static DiscoveryItem discoveryItem;
	private static AlienClass1Reader reader;

	private ReaderManager() {
	}

	/**
	 * Selects a reader (both may be null: no reader). A reader selected before is
	 * closed.
	 */
	public static synchronized void setReader(DiscoveryItem discoveryItem, AlienClass1Reader reader) {
		if (ReaderManager.reader != null && ReaderManager.reader != reader) {
			ReaderManager.reader.close();
		}
		ReaderManager.discoveryItem = discoveryItem;
		ReaderManager.reader = reader;
	}

	public static synchronized DiscoveryItem getDiscoveryItem() {
		return discoveryItem;
	}

	/**
	 * Returns the selected reader, open or not.
	 */
	public static synchronized AlienClass1Reader getReader() {
		return reader;
	}

	/**
	 * Returns the selected reader, opened if it is not open yet, with the
	 * communication timeout of the preferences when they are to be used.
	 */
	public static AlienClass1Reader getOpenReader() throws AlienReaderException {
		AlienClass1Reader openReader = getReader();
		if (openReader == null) {
			throw new AlienReaderException(Messages.getString("GatewayWindow.PleaseSelectReaderFirst")); //$NON-NLS-1$
		}
		// opening may take up to the timeout: hold only this reader meanwhile
		synchronized (openReader) {
			if (!openReader.isOpen()) {
				if (Preferences.get(PreferencesAcquire.USE_ACQUIRE_PREFERENCES, PreferencesAcquire.DEFAULT_USE_PREFERENCES)) {
					openReader.setTimeOutMilliseconds(1000 * Preferences.get(PreferencesAcquire.COMM_TIMEOUT, PreferencesAcquire.DEFAULT_COMM_TIMEOUT));
				}
				openReader.open();
			}
		}
		return openReader;
	}

	/**
	 * Closes the selected reader; it stays selected.
	 */
	public static synchronized void close() {
		if (reader != null) {
			reader.close();
		}
	}

	/**
	 * The baud rate for serial readers, from the preferences.
	 */
	public static int fetchSerialBaudPreference() {
		return Preferences.get(PreferencesListener.SERIAL_BAUD_RATE, PreferencesListener.DEFAULT_SERIAL_BAUD_RATE);
	}

	/**
	 * Returns a new, unopened reader at "host:port" (network) or at a serial
	 * port name; null when there is no such address.
	 */
	public static AlienClass1Reader getReaderAtAddress(String address) {
		if (address == null || address.trim().length() == 0) {
			return null;
		}
		address = address.trim();
		AlienClass1Reader newReader = new AlienClass1Reader(address);
		if (address.indexOf(':') < 0) {
			newReader.setSerialBaudRate(fetchSerialBaudPreference());
		}
		return newReader;
	}
}
