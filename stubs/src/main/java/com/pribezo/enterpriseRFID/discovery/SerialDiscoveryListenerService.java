// Stand-in for the reader maker's Java library (com.pribezo.enterpriseRFID): written from this program's calls.
package com.pribezo.enterpriseRFID.discovery;

import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;
import com.pribezo.enterpriseRFID.reader.AlienClassOEMReader;
import com.pribezo.enterpriseRFID.reader.AlienReaderConnectionException;
import com.pribezo.enterpriseRFID.reader.AlienReaderException;
import com.pribezo.enterpriseRFID.util.SerialManager;

import gnu.io.CommPortIdentifier;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Looks for readers on the serial ports: each startService() runs one scan on its own thread. At each port it
 * tries a Class 1 reader (the Alien> prompt), then an OEM module (DLE frames). The action listener hears, from
 * the scan thread: id 1 with the port name when a port is scanned, id 3 with the port name when the port is in
 * use, and id 2 when the scan is over. A reader found is a DiscoveryItem (connection and method "Serial",
 * address = the port); one found before and missing now is removed (a busy port keeps its reader).
 */
public class SerialDiscoveryListenerService extends DiscoveryItemTable implements Runnable {

    private static final int SCANNING = 1, SCAN_FINISHED = 2, PORT_BUSY = 3;

    /** How long a port has to answer, for each kind of reader. */
    private static final int PROBE_TIMEOUT = 1000;

    private ActionListener actionListener;
    private String serialPortList = "";
    private int serialBaudRate = 115200;
    private Thread thread;
    private volatile boolean stopping;

    /** Fails when gnu.io (its classes or its native library) cannot be used. */
    public SerialDiscoveryListenerService() throws AlienDiscoverySerialException {
        try {
            Class.forName("gnu.io.RXTXCommDriver"); // fails when its native library cannot be loaded
            CommPortIdentifier.getPortIdentifiers();
        } catch (Exception | LinkageError e) {
            throw new AlienDiscoverySerialException("Serial ports cannot be used here: " + e);
        }
    }

    public void setActionListener(ActionListener actionListener) { this.actionListener = actionListener; }

    /** The ports to scan: "" for all of SerialManager's list, else names separated by commas or spaces. */
    public void setSerialPortList(String serialPortList) {
        this.serialPortList = (serialPortList == null) ? "" : serialPortList.trim();
    }

    /** The host-side baud rate for the scan and for the readers found (0 or less: 115200). */
    public void setSerialBaudRate(int serialBaudRate) {
        this.serialBaudRate = (serialBaudRate > 0) ? serialBaudRate : 115200;
    }

    public synchronized boolean isRunning() {
        return thread != null;
    }

    /** Starts one scan of the ports, unless one is running. */
    public synchronized void startService() {
        if (thread != null)
            return;
        stopping = false;
        thread = new Thread(this, "SerialDiscoveryListenerService");
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops the scan: when this returns, no port is held by the scan any more. */
    public void stopService() {
        Thread t;
        synchronized (this) {
            t = thread;
            if (t == null)
                return;
            stopping = true;
        }
        if (t == Thread.currentThread())
            return;
        try {
            t.join(4 * PROBE_TIMEOUT + 2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void run() {
        try {
            scan();
        } finally {
            synchronized (this) {
                thread = null;
            }
            fire(SCAN_FINISHED, "Serial scan finished");
        }
    }

    private void scan() {
        List<String> ports = portsToScan();
        Set<String> empty = new HashSet<String>();
        boolean complete = true;
        for (String port : ports) {
            if (stopping) {
                complete = false;
                break;
            }
            fire(SCANNING, port);
            String result = probe(port);
            if (result == null)
                empty.add(port);
            else if (result.equals("busy"))
                fire(PORT_BUSY, port);
        }
        if (stopping)
            return;
        for (DiscoveryItem item : getDiscoveryItems()) {
            String port = item.getReaderAddress();
            if (empty.contains(port) || (complete && !ports.contains(port)))
                discoveryItemExpired(item);
        }
    }

    private List<String> portsToScan() {
        List<String> ports = new ArrayList<String>();
        if (serialPortList.length() == 0) {
            for (Object name : SerialManager.getSerialPortList())
                ports.add(name.toString());
        } else {
            for (String name : serialPortList.split("[\\s,;]+"))
                if (name.length() > 0 && !ports.contains(name))
                    ports.add(name);
        }
        return ports;
    }

    /** Looks at one port: "found", "busy", or null when no reader answers there. */
    private String probe(String port) {
        AlienClass1Reader reader = new AlienClass1Reader();
        try {
            reader.setSerialConnection(port);
            reader.setSerialBaudRate(serialBaudRate);
            reader.setTimeOutMilliseconds(PROBE_TIMEOUT);
            reader.open();
            found(port, reader.getReaderName(), reader.getReaderType(), version(reader));
            return "found";
        } catch (AlienReaderConnectionException e) {
            String m = String.valueOf(e.getMessage());
            return (m.indexOf("in use") >= 0) ? "busy" : null;
        } catch (AlienReaderException e) {
            // no Alien> prompt: maybe an OEM module
        } finally {
            reader.close();
        }
        if (stopping)
            return null;
        AlienClassOEMReader oem = new AlienClassOEMReader();
        try {
            oem.setSerialConnection(port);
            oem.setSerialBaudRate(serialBaudRate);
            oem.setTimeOutMilliseconds(PROBE_TIMEOUT);
            oem.open();
            String version = oem.getReaderVersion();
            found(port, oem.getReaderName(), oem.getReaderType(), version);
            return "found";
        } catch (AlienReaderException e) {
            return null;
        } finally {
            oem.close();
        }
    }

    private static String version(AlienClass1Reader reader) {
        try {
            return reader.getReaderVersion();
        } catch (AlienReaderException e) {
            return null;
        }
    }

    /** A reader answered at the port: a new item, or the known one renewed. */
    private void found(String port, String name, String type, String version) {
        DiscoveryItem heard = new DiscoveryItem();
        heard.setReaderAddress(port);
        heard.setConnection("Serial");
        heard.setDiscoveryMethod("Serial");
        heard.setReaderName(name);
        heard.setReaderType(type);
        heard.setReaderVersion(version);
        heard.serialBaudRate = serialBaudRate;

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
                        || !String.valueOf(heard.getReaderVersion()).equals(String.valueOf(item.getReaderVersion()))
                        || heard.serialBaudRate != item.serialBaudRate;
                item.setReaderName(heard.getReaderName());
                item.setReaderType(heard.getReaderType());
                item.setReaderVersion(heard.getReaderVersion());
                item.serialBaudRate = heard.serialBaudRate;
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

    private void fire(int id, String command) {
        ActionListener l = actionListener;
        if (l != null)
            l.actionPerformed(new ActionEvent(this, id, command));
    }
}
