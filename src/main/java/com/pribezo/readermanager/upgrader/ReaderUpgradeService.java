package com.pribezo.readermanager.upgrader;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The upgrade server readers connect to (TCP, port 3989 by default) when they boot with NetworkUpgrade on. Each
 * connection gets a ReaderUpgradeEngine that upgrades the reader with the files the discriminator picks, and the
 * listeners hear of every step. A connection that asks for no upgrade (a reader's ping) is reported to nobody. The
 * IP and MAC filters start as empty block lists (every reader may upgrade); allowReaderWithMAC turns the MAC filter
 * into an allow list.
 */
public class ReaderUpgradeService implements Runnable {
	boolean isDebug;
	boolean isTest;
	boolean isBlockingIP = true;
	boolean isBlockingMAC = true;
	List ipAddressList = new Vector();
	List macAddressList = new Vector();

	private int listenerPort = 3989;
	private UpgradeDiscriminator discriminator;
	private final List listeners = new Vector();
	private final Map engines = new ConcurrentHashMap();	// reader IP -> its engine
	private final Map contacts = new ConcurrentHashMap();	// engine -> reader IP, until its session takes a step
	private volatile ServerSocket serverSocket;

	public ReaderUpgradeService() {
	}

	public void setDiscriminator(UpgradeDiscriminator discriminator) {
		this.discriminator = discriminator;
	}

	public UpgradeDiscriminator getDiscriminator() {
		return discriminator;
	}

	public void addUpgradeListener(ReaderUpgradeListener listener) {
		listeners.add(listener);
	}

	public void setDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}

	public void setListenerPort(int port) {
		listenerPort = port;
	}

	/** Only readers with the MAC addresses allowed so may upgrade (case and '-' or ':' do not matter). */
	public void allowReaderWithMAC(String macAddress) {
		isBlockingMAC = false;
		macAddressList.add(normalizeMAC(macAddress));
	}

	static String normalizeMAC(String macAddress) {
		return (macAddress == null) ? null : macAddress.trim().toUpperCase().replace('-', ':');
	}

	/** Starts listening for readers; a service that runs already is restarted. */
	public void startService() throws IOException {
		stopService();
		serverSocket = new ServerSocket(listenerPort);
		Thread thread = new Thread(this, "ReaderUpgradeService-" + listenerPort);
		thread.setDaemon(true);
		thread.start();
	}

	/** Stops listening; upgrades under way go on. */
	public void stopService() {
		ServerSocket s = serverSocket;
		serverSocket = null;
		try {
			if (s != null) s.close();
		} catch (IOException e) {
		}
	}

	/** Accepts readers until the service stops. */
	public void run() {
		ServerSocket s = serverSocket;
		while (s != null && s == serverSocket) {
			try {
				Socket socket = s.accept();
				ReaderUpgradeEngine engine = new ReaderUpgradeEngine(socket, this);
				engines.put(socket.getInetAddress().getHostAddress(), engine);
				engine.start();
			} catch (IOException e) {
				if (isDebug && s == serverSocket) e.printStackTrace();
			}
		}
	}

	/** How far the upgrade of the reader at that IP address is, 0 to 100 (-1 before its first file). */
	public int getUpgradeProgress(String readerAddress) throws Exception {
		ReaderUpgradeEngine engine = (ReaderUpgradeEngine) engines.get(readerAddress);
		if (engine == null) throw new Exception("No upgrade under way for " + readerAddress);
		return engine.getUpgradeProgress();
	}

	/** An engine that is done takes itself out of the table (a newer engine for the same reader stays). */
	void purgeUpgradeEngine(String readerAddress) {
		if (readerAddress != null) engines.remove(readerAddress, Thread.currentThread());
	}

	/** The listeners; first they hear of the calling engine's contact, if its session takes its first step now. */
	private List listenersCopy() {
		List copy = new ArrayList(listeners);
		String contact = (String) contacts.remove(Thread.currentThread());
		for (Iterator it = copy.iterator(); contact != null && it.hasNext();)
			((ReaderUpgradeListener) it.next()).readerUpgradeContact(contact);
		return copy;
	}

	void readerUpgradeContact(String readerAddress) {
		contacts.put(Thread.currentThread(), readerAddress);
	}

	void readerUpgradeCancelled(String readerAddress, String reason) {
		for (Iterator it = listenersCopy().iterator(); it.hasNext();)
			((ReaderUpgradeListener) it.next()).readerUpgradeCancelled(readerAddress, reason);
	}

	void readerUpgradeBegin(ReaderUpgradeInfo info, String fileName) {
		for (Iterator it = listenersCopy().iterator(); it.hasNext();)
			((ReaderUpgradeListener) it.next()).readerUpgradeBegin(info, fileName);
	}

	void readerUpgradeSuccess(ReaderUpgradeInfo info, String fileName) {
		for (Iterator it = listenersCopy().iterator(); it.hasNext();)
			((ReaderUpgradeListener) it.next()).readerUpgradeSuccess(info, fileName);
	}

	void readerUpgradeFail(ReaderUpgradeInfo info, String fileName) {
		for (Iterator it = listenersCopy().iterator(); it.hasNext();)
			((ReaderUpgradeListener) it.next()).readerUpgradeFail(info, fileName);
	}

	void readerUpgradeFinishing(String readerAddress) {
		for (Iterator it = listenersCopy().iterator(); it.hasNext();)
			((ReaderUpgradeListener) it.next()).readerUpgradeFinishing(readerAddress);
	}

	void readerUpgradeComplete(String readerAddress) {
		if (contacts.remove(Thread.currentThread()) != null) return;	// its session took no step
		for (Iterator it = listenersCopy().iterator(); it.hasNext();)
			((ReaderUpgradeListener) it.next()).readerUpgradeComplete(readerAddress);
	}
}
