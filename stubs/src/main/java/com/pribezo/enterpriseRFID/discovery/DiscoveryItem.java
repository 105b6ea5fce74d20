// Stand-in for the reader maker's Java library (com.pribezo.enterpriseRFID): written from this program's calls.
package com.pribezo.enterpriseRFID.discovery;

import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;
import com.pribezo.enterpriseRFID.reader.AlienClassBPTReader;
import com.pribezo.enterpriseRFID.reader.AlienClassOEMReader;

/**
 * One reader found by discovery (or added by hand): where it is and what it said of itself.
 * Two items are the same reader when their connection, address and command port match.
 */
public class DiscoveryItem {

    private String readerName = "";
    private String readerType = "";
    private String readerAddress = "";
    private int commandPort = 23;
    private String connection = "Network";
    private String discoveryMethod = "";
    private String username;
    private String password;
    private String readerMACAddress;
    private String readerVersion;
    private long firstHeartbeat = System.currentTimeMillis();
    long lastHeartbeat = firstHeartbeat;
    int heartbeatTime;
    int serialBaudRate = 115200;

    /** Something changed since the previous heartbeat. */
    public boolean isUpdated;

    public DiscoveryItem() {
    }

    public String getReaderName() { return readerName; }
    public void setReaderName(String readerName) { this.readerName = text(readerName); }
    public String getReaderType() { return readerType; }
    public void setReaderType(String readerType) { this.readerType = text(readerType); }
    public String getReaderAddress() { return readerAddress; }
    public void setReaderAddress(String readerAddress) { this.readerAddress = text(readerAddress); }
    public int getCommandPort() { return commandPort; }
    public void setCommandPort(int commandPort) { this.commandPort = commandPort; }
    public String getConnection() { return connection; }
    public void setConnection(String connection) { this.connection = text(connection); }
    public String getDiscoveryMethod() { return discoveryMethod; }
    public void setDiscoveryMethod(String discoveryMethod) { this.discoveryMethod = text(discoveryMethod); }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getReaderMACAddress() { return readerMACAddress; }
    public void setReaderMACAddress(String readerMACAddress) { this.readerMACAddress = readerMACAddress; }
    public String getReaderVersion() { return readerVersion; }
    public void setReaderVersion(String readerVersion) { this.readerVersion = readerVersion; }
    public long getFirstHeartbeat() { return firstHeartbeat; }

    /** The command port as text; an unparsable text leaves the port as it was. */
    public void setCommandPort(String commandPort) {
        try {
            this.commandPort = Integer.parseInt(commandPort.trim());
        } catch (Exception e) {
        }
    }

    private static String text(String s) {
        return (s == null) ? "" : s;
    }

    /** Builds a reader object for this item, not opened yet. */
    public AlienClass1Reader getReader() throws AlienDiscoveryUnknownReaderException {
        if (readerAddress.length() == 0)
            throw new AlienDiscoveryUnknownReaderException("No address for reader " + readerName);
        AlienClass1Reader reader;
        if (readerType.indexOf("Class BPT") >= 0)
            reader = new AlienClassBPTReader();
        else if (readerType.indexOf("OEM") >= 0)
            reader = new AlienClassOEMReader();
        else
            reader = new AlienClass1Reader();
        if (connection.equals("Serial")) {
            reader.setSerialConnection(readerAddress);
            try {
                reader.setSerialBaudRate(serialBaudRate);
            } catch (Exception e) {
            }
        } else if (connection.equals("Network")) {
            reader.setNetworkConnection(readerAddress, commandPort);
        } else {
            throw new AlienDiscoveryUnknownReaderException("Unknown connection " + connection + " for reader " + readerName);
        }
        if (username != null) // an item that carries no login leaves the reader's default one
            reader.setUsername(username);
        if (password != null)
            reader.setPassword(password);
        return reader;
    }

    /** A stable key for this reader. */
    public String toKey() {
        return connection + ":" + readerAddress + ":" + commandPort;
    }

    /** A one-line description. */
    public String toTerseString() {
        return readerName + " (" + readerType + ") " + connection + " " + readerAddress + ":" + commandPort
                + ", MAC " + readerMACAddress + ", via " + discoveryMethod;
    }

    public String toString() {
        return readerName + " @ " + readerAddress;
    }

    public boolean equals(Object o) {
        return (o instanceof DiscoveryItem) && toKey().equals(((DiscoveryItem) o).toKey());
    }

    public int hashCode() {
        return toKey().hashCode();
    }
}
