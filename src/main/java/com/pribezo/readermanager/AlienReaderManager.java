package com.pribezo.readermanager;

import com.pribezo.enterpriseRFID.discovery.AlienDiscoveryException;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;
import com.pribezo.enterpriseRFID.discovery.DiscoveryListener;
import com.pribezo.enterpriseRFID.discovery.NetworkDiscoveryListenerService;
import com.pribezo.enterpriseRFID.discovery.SerialDiscoveryListenerService;
import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the readers found on the network (heartbeats, on the port named by the
 * system property "pribezo.discovery.port", 3988 by default) and on the serial
 * ports, and the readers added by hand. A reader that stops sending heartbeats
 * moves from the live list to the lost list, and back when it returns.
 */
public abstract class AlienReaderManager {
	public static final String DISCOVERY_PORT_PROPERTY = "pribezo.discovery.port";

	private static final List liveReaders = new ArrayList();
	private static final List lostReaders = new ArrayList();
	private static final List manualReaders = new ArrayList();
	private static final List listeners = new ArrayList();
	private static NetworkDiscoveryListenerService networkService;
	private static SerialDiscoveryListenerService serialService;

	/** Receives the services' events and keeps the lists. */
	private static final DiscoveryListener serviceListener = new DiscoveryListener() {
		public void readerAdded(DiscoveryItem di) {
			boolean recovered;
			synchronized (liveReaders) {
				recovered = lostReaders.remove(di);
				liveReaders.remove(di);
				liveReaders.add(di);
			}
			for (Iterator it = listenersCopy().iterator(); it.hasNext();) {
				ARMDiscoveryListener l = (ARMDiscoveryListener)it.next();
				if (recovered) l.readerRecovered(di);
				else l.readerAdded(di);
			}
		}
		public void readerRenewed(DiscoveryItem di) {
			for (Iterator it = listenersCopy().iterator(); it.hasNext();) {
				ARMDiscoveryListener l = (ARMDiscoveryListener)it.next();
				l.readerRenewed(di);
				if (di.isUpdated) l.readerChanged(di);
			}
		}
		public void readerRemoved(DiscoveryItem di) {
			synchronized (liveReaders) {
				if (!liveReaders.remove(di)) return;
				lostReaders.remove(di);
				lostReaders.add(di);
			}
			for (Iterator it = listenersCopy().iterator(); it.hasNext();) {
				((ARMDiscoveryListener)it.next()).readerRemoved(di);
			}
		}
	};

	private static List listenersCopy() {
		synchronized (listeners) {
			return new ArrayList(listeners);
		}
	}

	public static void addDiscoveryListener(ARMDiscoveryListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	/** Starts listening for reader heartbeats. */
	public static synchronized void startDiscovery() throws AlienDiscoveryException {
		if (isRunning()) return;
		networkService = new NetworkDiscoveryListenerService(Integer.getInteger(DISCOVERY_PORT_PROPERTY, 3988).intValue());
		networkService.setDiscoveryListener(serviceListener);
		networkService.startService();
	}

	public static synchronized void stopDiscovery() {
		if (networkService != null) networkService.stopService();
	}

	public static synchronized boolean isRunning() {
		return networkService != null && networkService.isRunning();
	}

	/** Starts one scan of the serial ports for readers. */
	public static synchronized void startSerialDiscovery() throws AlienDiscoveryException {
		if (serialService == null) {
			serialService = new SerialDiscoveryListenerService();
			serialService.setDiscoveryListener(serviceListener);
		}
		serialService.startService();
	}

	/** The live readers and the manual readers. */
	public static List getReaders() {
		synchronized (liveReaders) {
			List readers = new ArrayList(liveReaders);
			for (Iterator it = manualReaders.iterator(); it.hasNext();) {
				Object di = it.next();
				if (!readers.contains(di)) readers.add(di);
			}
			return readers;
		}
	}

	public static List getLiveReaders() {
		synchronized (liveReaders) {
			return new ArrayList(liveReaders);
		}
	}

	public static List getLostReaders() {
		synchronized (liveReaders) {
			return new ArrayList(lostReaders);
		}
	}

	public static List getManualReaders() {
		synchronized (liveReaders) {
			return new ArrayList(manualReaders);
		}
	}

	/** Adds a reader by hand; one already there at the same place is replaced. */
	public static void addManualReader(DiscoveryItem di) {
		synchronized (liveReaders) {
			manualReaders.remove(di);
			manualReaders.add(di);
		}
	}

	public static void removeManualReader(DiscoveryItem di) {
		synchronized (liveReaders) {
			manualReaders.remove(di);
		}
	}

	/** The readers whose attribute has the value (names and values ignore case). */
	public static List getReadersWith(String attribute, String value) {
		return getReadersWith(Arrays.asList(new String[] {attribute + "=" + value}));
	}

	/** The readers that meet a condition "Attribute=value". */
	public static List getReadersWith(String condition) {
		return getReadersWith(Arrays.asList(new String[] {condition}));
	}

	/**
	 * The readers that meet every condition "Attribute=value". Each reader is opened
	 * and asked (login alien/password unless the reader has one); readers that can't
	 * be opened are left out.
	 */
	public static List getReadersWith(List conditions) {
		List found = new ArrayList();
		for (Iterator it = getReaders().iterator(); it.hasNext();) {
			DiscoveryItem di = (DiscoveryItem)it.next();
			AlienClass1Reader reader = null;
			try {
				reader = di.getReader();
				if (di.getUsername() == null) reader.setUsername("alien");
				if (di.getPassword() == null) reader.setPassword("password");
				reader.open();
				boolean meets = true;
				for (Iterator c = conditions.iterator(); meets && c.hasNext();) {
					String[] condition = ((String)c.next()).split("=", 2);
					reader.doReaderCommand("get " + condition[0].trim());
					String value = reader.getReaderReplyValueString();
					meets = value != null && value.trim().equalsIgnoreCase(condition[1].trim());
				}
				if (meets) found.add(di);
			} catch (Exception e) {
				System.out.println("AlienReaderManager: " + di.toTerseString() + ": " + e.getMessage());
			} finally {
				if (reader != null) reader.close();
			}
		}
		return found;
	}
}
