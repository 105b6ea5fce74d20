// Stand-in for the reader maker's Java library (com.pribezo.enterpriseRFID): written from this program's calls.
package com.pribezo.enterpriseRFID.discovery;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens for reader heartbeats: UDP datagrams whose first line is HEARTBEAT_HEADER, followed by
 * "Name: value" lines (ReaderName, ReaderType, IPAddress, CommandPort, MACAddress, ReaderVersion,
 * HeartbeatTime in seconds). A reader not heard for three heartbeat times is removed.
 */
public class NetworkDiscoveryListenerService extends DiscoveryItemTable implements Runnable {

    /** The first line of a heartbeat. */
    public static final String HEARTBEAT_HEADER = "Alien RFID Reader Heartbeat";

    private int listenerPort = 3988;
    private DatagramSocket socket;
    private Thread thread;

    public NetworkDiscoveryListenerService() {
    }

    public NetworkDiscoveryListenerService(int listenerPort) {
        this.listenerPort = listenerPort;
    }

    public void setListenerPort(int listenerPort) { this.listenerPort = listenerPort; }

    public synchronized boolean isRunning() {
        return socket != null;
    }

    public synchronized void startService() throws AlienDiscoverySocketException {
        if (socket != null)
            return;
        try {
            DatagramSocket s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(listenerPort));
            s.setSoTimeout(500);
            socket = s;
        } catch (IOException e) {
            throw new AlienDiscoverySocketException("Unable to listen for heartbeats on port " + listenerPort + ": " + e.getMessage());
        }
        thread = new Thread(this, "NetworkDiscoveryListenerService:" + listenerPort);
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops listening; the port is free when this returns. */
    public void stopService() {
        Thread t;
        synchronized (this) {
            if (socket == null)
                return;
            socket.close();
            socket = null;
            t = thread;
        }
        try {
            if (t != Thread.currentThread())
                t.join(2000);
        } catch (InterruptedException e) {
        }
    }

    public void run() {
        byte[] buffer = new byte[4096];
        while (true) {
            DatagramSocket s;
            synchronized (this) {
                s = socket;
            }
            if (s == null)
                return;
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                s.receive(packet);
                heartbeat(new String(packet.getData(), 0, packet.getLength(), "ISO-8859-1"),
                        packet.getAddress().getHostAddress());
            } catch (SocketTimeoutException e) {
            } catch (IOException e) {
                if (!s.isClosed())
                    System.out.println("NetworkDiscoveryListenerService: " + e.getMessage());
            }
            expireItems();
        }
    }

    /** Turns one heartbeat into a new or renewed DiscoveryItem. */
    private void heartbeat(String text, String sender) {
        String[] lines = text.split("\r\n|\r|\n");
        if (!lines[0].trim().equals(HEARTBEAT_HEADER))
            return;
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0)
                fields.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
        }
        DiscoveryItem heard = new DiscoveryItem();
        heard.setReaderAddress(fields.containsKey("ipaddress") ? fields.get("ipaddress") : sender);
        heard.setCommandPort(fields.containsKey("commandport") ? fields.get("commandport") : "23");
        heard.setReaderName(fields.get("readername"));
        heard.setReaderType(fields.get("readertype"));
        heard.setReaderMACAddress(fields.get("macaddress"));
        heard.setReaderVersion(fields.get("readerversion"));
        heard.setConnection("Network");
        heard.setDiscoveryMethod("Network");
        try {
            heard.heartbeatTime = Integer.parseInt(fields.get("heartbeattime"));
        } catch (Exception e) {
            heard.heartbeatTime = 30;
        }

        DiscoveryItem item;
        boolean isNew;
        synchronized (items) {
            item = items.get(heard.toKey());
            isNew = (item == null);
            if (isNew) {
                item = heard;
                items.put(item.toKey(), item);
            } else {
                item.isUpdated = !heard.toTerseString().equals(item.toTerseString())
                        || !String.valueOf(heard.getReaderVersion()).equals(String.valueOf(item.getReaderVersion()));
                item.setReaderName(heard.getReaderName());
                item.setReaderType(heard.getReaderType());
                item.setReaderMACAddress(heard.getReaderMACAddress());
                item.setReaderVersion(heard.getReaderVersion());
                item.heartbeatTime = heard.heartbeatTime;
                item.lastHeartbeat = System.currentTimeMillis();
            }
        }
        if (discoveryListener == null)
            return;
        if (isNew)
            discoveryListener.readerAdded(item);
        else
            discoveryListener.readerRenewed(item);
    }

    private void expireItems() {
        long now = System.currentTimeMillis();
        List<DiscoveryItem> expired = new ArrayList<DiscoveryItem>();
        synchronized (items) {
            for (DiscoveryItem item : items.values())
                if (now - item.lastHeartbeat > 3000L * item.heartbeatTime)
                    expired.add(item);
        }
        for (DiscoveryItem item : expired)
            discoveryItemExpired(item);
    }
}
