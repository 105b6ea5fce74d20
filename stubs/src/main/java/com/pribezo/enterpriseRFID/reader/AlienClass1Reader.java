// Stand-in for the reader maker's Java library (com.pribezo.enterpriseRFID): written from this program's calls.
package com.pribezo.enterpriseRFID.reader;

import com.pribezo.enterpriseRFID.tags.Tag;
import com.pribezo.enterpriseRFID.tags.TagUtil;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.ToIntFunction;

/**
 * A client for one reader: its connection settings, the transport and login session, raw I/O, commands in the
 * non-interactive form ("\u0001" + command, reply ending in a NUL byte), the reader's attributes and its tag lists.
 * The reader protocol is the one in the project's PROTOCOL.md.
 */
public class AlienClass1Reader {

    /** The reader's default TCP command port. */
    public static final int DEFAULT_PORT = 23;

    private static final String STREAM_CLOSED = "Stream closed";
    private static final String[] REPLY_ENDS = {"\0", "Alien>", "Username>", "Password>"};

    private String host;
    private int port = DEFAULT_PORT;
    private String serialPort;
    private int serialBaudRate = 115200;
    private String username = "alien";
    private String password = "password";
    private int timeout = 10000;
    private boolean validateOpen = true;
    private int debugLevel;

    private volatile Link link;
    private volatile String readerReply = "";
    private final Object commandLock = new Object();

    // ---------------------------------------------------------------- constructors

    /** A reader whose connection is set later (setConnection, setNetworkConnection or setSerialConnection). */
    public AlienClass1Reader() {
    }

    /** A reader at "host:port" (TCP), or at a serial port name (no colon); a "Network "/"Serial " prefix is allowed. */
    public AlienClass1Reader(String address) {
        String a = (address == null) ? "" : address.trim();
        if (a.startsWith("Network ") || a.startsWith("Serial "))
            a = a.substring(a.indexOf(' ') + 1).trim();
        int colon = a.lastIndexOf(':');
        if (colon < 0) {
            setSerialConnection(a);
            return;
        }
        int p = DEFAULT_PORT;
        try {
            p = Integer.parseInt(a.substring(colon + 1).trim());
        } catch (NumberFormatException e) {
        }
        setNetworkConnection(a.substring(0, colon), p);
    }

    // ---------------------------------------------------------------- client settings (no reader traffic)

    /** Sets a TCP connection to host:port (port 0 or less means the default port 23). */
    public void setNetworkConnection(String host, int port) {
        this.host = host;
        this.port = (port > 0) ? port : DEFAULT_PORT;
        this.serialPort = null;
    }

    /** Same as setNetworkConnection. */
    public void setConnection(String host, int port) {
        setNetworkConnection(host, port);
    }

    /** Sets a serial connection on the named port ("COM1", "/dev/ttyUSB7"); no login on open. */
    public void setSerialConnection(String port) {
        this.serialPort = port;
        this.host = null;
    }

    /** The host-side baud rate for a serial connection. */
    public void setSerialBaudRate(int baudRate) {
        this.serialBaudRate = baudRate;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    /** How long to wait for the connection, a login prompt or a reply (0 = no limit). */
    public void setTimeOutMilliseconds(int timeout) {
        this.timeout = timeout;
    }

    /** False: open() only opens the connection, without the login (the caller logs in by hand). */
    public void setValidateOpen(boolean validateOpen) {
        this.validateOpen = validateOpen;
    }

    /** 1 or more: commands and replies are printed to System.out. */
    public void setDebugLevel(int debugLevel) {
        this.debugLevel = debugLevel;
    }

    /** "Network host:port", "Serial port", or "" when no connection is set. */
    public String getAddress() {
        if (serialPort != null)
            return "Serial " + serialPort;
        return (host == null) ? "" : "Network " + host + ":" + port;
    }

    /** The kind of reader, as toString shows it. */
    protected String getReaderClass() {
        return "Class 1";
    }

    public String toString() {
        return "Alien " + getReaderClass() + " Reader " + getAddress();
    }

    // ---------------------------------------------------------------- session

    /**
     * Connects and, unless validateOpen is off, checks the reader: the login on TCP, the Alien> prompt on a serial
     * line. A reader that is open already is closed first.
     */
    public void open() throws AlienReaderException {
        openUnchecked();
        debug("opened");
        if (!validateOpen)
            return;
        try {
            validateLink();
        } catch (AlienReaderException e) {
            close();
            throw e;
        }
    }

    /** Opens the connection without any check (also for the OEM reader's baud-rate hunt). */
    void openUnchecked() throws AlienReaderException {
        close();
        link = openLink();
    }

    /** The check of a fresh connection: the login on TCP; a serial reader has none and answers "\r\n" with Alien>. */
    void validateLink() throws AlienReaderException {
        Link l = liveLink();
        if (serialPort == null) {
            login(l);
            return;
        }
        l.drain();
        send(l, "\r\n");
        String got;
        try {
            got = take(l, b -> cut(b, "Alien>"), timeout);
        } catch (AlienReaderCommandErrorException closed) {
            throw new AlienReaderConnectionException("Serial port " + serialPort + " closed");
        }
        if (got == null)
            throw new AlienReaderTimeoutException("No Alien> prompt on serial port " + serialPort + " within " + timeout + " ms");
    }

    /** Closes the connection; harmless on a reader that is not open. */
    public void close() {
        Link l = link;
        link = null;
        if (l != null)
            l.shut();
    }

    /** True while the connection is open and the reader has not closed it. */
    public boolean isOpen() {
        Link l = link;
        return l != null && !l.isLost();
    }

    /**
     * Opens the transport. Serial: through gnu.io at the baud rate set, 8N1, no flow control; a port in use, or none
     * of that name, is an AlienReaderConnectionException ("... is in use" / "No such serial port ..."). TCP: host:port.
     */
    private Link openLink() throws AlienReaderException {
        if (serialPort != null) {
            try {
                return SerialLine.open(serialPort, serialBaudRate);
            } catch (LinkageError e) {
                throw new AlienReaderConnectionException("Serial ports cannot be used here: " + e);
            }
        }
        if (host == null || host.isEmpty())
            throw new AlienReaderConnectionException("No connection is set for this reader");
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), Math.max(timeout, 0));
            s.setTcpNoDelay(true);
            return new Link(s, s.getInputStream(), s.getOutputStream(), host + ":" + port);
        } catch (SocketTimeoutException e) {
            Link.quietly(s);
            throw new AlienReaderTimeoutException("No answer from " + host + ":" + port + " within " + timeout + " ms");
        } catch (IOException e) {
            Link.quietly(s);
            throw new AlienReaderConnectionException("Cannot connect to " + host + ":" + port + ": " + e.getMessage());
        }
    }

    /** The login dialogue: Username> name, Password> password, then the Alien> prompt or an error. */
    private void login(Link l) throws AlienReaderException {
        if (awaitLogin(l, "Username>", "Busy").contains("Busy"))
            throw new AlienReaderConnectionException("Network Connection to this Reader is Busy");
        send(l, text(username) + "\r\n");
        awaitLogin(l, "Password>");
        send(l, text(password) + "\r\n");
        if (awaitLogin(l, "Alien>", "Error").contains("Error"))
            throw new AlienReaderConnectionException("Invalid Username and/or Password");
    }

    /** Reads up to the first of the marks during the login; a timeout or a closed connection fails the open. */
    private String awaitLogin(Link l, String... marks) throws AlienReaderException {
        String got;
        try {
            got = take(l, b -> cut(b, marks));
        } catch (AlienReaderCommandErrorException closed) {
            throw new AlienReaderConnectionException("The reader closed the connection during the login");
        }
        if (got == null)
            throw new AlienReaderTimeoutException("No login prompt from the reader within " + timeout + " ms");
        return got;
    }

    // ---------------------------------------------------------------- commands and raw I/O

    /** Sends one command in the non-interactive form and returns its reply; an "Error…" reply throws CommandError. */
    public String doReaderCommand(String command) throws AlienReaderException {
        synchronized (commandLock) {
            Link l = liveLink();
            l.drain();
            debug(">>> " + command);
            send(l, "\u0001" + command + "\r\n");
            String got;
            try {
                got = take(l, b -> cut(b, "\0"));
            } catch (AlienReaderCommandErrorException closed) {
                close();
                throw new AlienReaderConnectionException("The reader closed the connection");
            }
            if (got == null)
                throw new AlienReaderTimeoutException("No reply from the reader within " + timeout + " ms to: " + command);
            readerReply = stripLineEnds(got.substring(0, got.length() - 1));
            debug("<<< " + readerReply);
            if (readerReply.startsWith("Error"))
                throw new AlienReaderCommandErrorException(readerReply);
            return readerReply;
        }
    }

    /** The last reply to doReaderCommand (also after an error reply). */
    public String getReaderReply() {
        return readerReply;
    }

    /** The value part of the last reply "X = value" (the whole reply when it has no '='). */
    public String getReaderReplyValueString() {
        String r = readerReply;
        int eq = r.indexOf('=');
        return (eq < 0) ? r.trim() : r.substring(eq + 1).trim();
    }

    /** Writes text to the reader as it is. */
    public void sendString(String text) throws AlienReaderConnectionException {
        if (debugLevel > 1)
            debug(">>> " + text);
        send(liveLink(), text);
    }

    /**
     * Reads raw text. false: never blocks, returns what has arrived ("" if nothing). true: waits for one complete
     * reply (up to a NUL or a prompt Alien>, Username>, Password>), or returns what arrived by the timeout.
     * A closed connection with nothing left to read throws CommandError "Stream closed"; nothing by the timeout
     * throws Timeout.
     */
    public String receiveString(boolean wait) throws AlienReaderCommandErrorException, AlienReaderTimeoutException {
        Link l = link;
        if (l == null)
            throw new AlienReaderCommandErrorException(STREAM_CLOSED);
        String got = null;
        if (wait) {
            try {
                got = take(l, b -> cut(b, REPLY_ENDS));
            } catch (AlienReaderCommandErrorException closed) {
            }
        }
        if (got == null) {
            synchronized (l) {
                got = l.drain();
                if (got.isEmpty() && l.lost)
                    throw new AlienReaderCommandErrorException(STREAM_CLOSED);
            }
            if (wait && got.isEmpty())
                throw new AlienReaderTimeoutException("No reply from the reader within " + timeout + " ms");
        }
        if (debugLevel > 1 && !got.isEmpty())
            debug("<<< " + got);
        return got;
    }

    /** Reads one line (up to \r, \n or \r\n), without its line end and NULs. */
    public String receiveLine() throws AlienReaderException {
        Link l = link;
        if (l == null)
            throw new AlienReaderConnectionException("The reader is not open");
        String got = take(l, b -> l.lineEnd());
        if (got == null)
            throw new AlienReaderTimeoutException("No line from the reader within " + timeout + " ms");
        return got.substring(0, got.length() - 1).replace("\0", "");
    }

    /**
     * For binary protocols (the OEM reader): sends the bytes and waits up to wait ms (0 = the timeout set) for the
     * piece that cut finds, then returns it (one char per byte). Nothing in time: Timeout.
     */
    String exchange(byte[] request, ToIntFunction<StringBuilder> cut, int wait, String what) throws AlienReaderException {
        synchronized (commandLock) {
            Link l = liveLink();
            l.drain();
            send(l, new String(request, StandardCharsets.ISO_8859_1));
            int w = (wait > 0) ? wait : timeout;
            String got;
            try {
                got = take(l, cut, w);
            } catch (AlienReaderCommandErrorException closed) {
                close();
                throw new AlienReaderConnectionException("The reader closed the connection");
            }
            if (got == null)
                throw new AlienReaderTimeoutException("No reply from the reader within " + w + " ms to: " + what);
            return got;
        }
    }

    /** The host-side baud rate, also of the open serial port at once (the OEM reader follows its module so). */
    void changeBaudRate(int baudRate) throws AlienReaderException {
        serialBaudRate = baudRate;
        Link l = link;
        if (l == null || l.device == null)
            return;
        try {
            SerialLine.setBaudRate(l.device, baudRate);
        } catch (Exception | LinkageError e) {
            throw new AlienReaderConnectionException("Cannot set " + baudRate + " baud on serial port " + serialPort + ": " + e);
        }
    }

    /** The open connection; none, or one the reader has closed, is an AlienReaderConnectionException. */
    private Link liveLink() throws AlienReaderConnectionException {
        Link l = link;
        if (l == null || l.isLost()) {
            close();
            throw new AlienReaderConnectionException("The reader is not open");
        }
        return l;
    }

    /** Writes to the link; a failure closes the reader. */
    private void send(Link l, String text) throws AlienReaderConnectionException {
        try {
            l.send(text);
        } catch (IOException e) {
            close();
            throw new AlienReaderConnectionException("Cannot send to the reader: " + e.getMessage());
        }
    }

    /**
     * Waits until cut finds the end of a complete piece in the received text, then removes and returns that piece;
     * null at the timeout; CommandError "Stream closed" when the connection closed first.
     */
    private String take(Link l, ToIntFunction<StringBuilder> cut) throws AlienReaderCommandErrorException {
        return take(l, cut, timeout);
    }

    /** The same with its own wait (0 = no limit). */
    private String take(Link l, ToIntFunction<StringBuilder> cut, int wait) throws AlienReaderCommandErrorException {
        long deadline = (wait > 0) ? System.currentTimeMillis() + wait : Long.MAX_VALUE;
        synchronized (l) {
            while (true) {
                int end = cut.applyAsInt(l.inbox);
                if (end >= 0) {
                    String piece = l.inbox.substring(0, end);
                    l.inbox.delete(0, end);
                    return piece;
                }
                if (l.lost)
                    throw new AlienReaderCommandErrorException(STREAM_CLOSED);
                long left = deadline - System.currentTimeMillis();
                if (left <= 0)
                    return null;
                try {
                    l.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    /** The end of the earliest of the marks in the text, or -1. */
    private static int cut(StringBuilder text, String... marks) {
        int best = -1;
        for (String m : marks) {
            int i = text.indexOf(m);
            if (i >= 0 && (best < 0 || i + m.length() < best))
                best = i + m.length();
        }
        return best;
    }

    private static String stripLineEnds(String s) {
        int a = 0, b = s.length();
        while (a < b && (s.charAt(a) == '\r' || s.charAt(a) == '\n'))
            a++;
        while (b > a && (s.charAt(b - 1) == '\r' || s.charAt(b - 1) == '\n'))
            b--;
        return s.substring(a, b);
    }

    private static String text(String s) {
        return (s == null) ? "" : s;
    }

    private void debug(String message) {
        if (debugLevel > 0)
            System.out.println("[" + getAddress() + "] " + message);
    }

    /** The serial side of the transport, through gnu.io; a class of its own so that TCP readers never load gnu.io. */
    private static final class SerialLine {

        /** Ports found once: gnu.io stops listing a port while it is open, so an open port is still found here. */
        private static final Map<String, CommPortIdentifier> PORTS = new HashMap<String, CommPortIdentifier>();

        /** Opens the port at the baud rate, 8N1, no flow control. */
        static Link open(String name, int baudRate) throws AlienReaderException {
            try {
                Class.forName("gnu.io.RXTXCommDriver"); // fails when its native library cannot be loaded
            } catch (Exception | LinkageError e) {
                throw new AlienReaderConnectionException("Serial ports cannot be used here: " + e);
            }
            SerialPort sp = null;
            try {
                CommPortIdentifier id;
                try {
                    id = CommPortIdentifier.getPortIdentifier(name);
                    synchronized (PORTS) {
                        PORTS.put(name, id);
                    }
                } catch (NoSuchPortException e) {
                    synchronized (PORTS) {
                        id = PORTS.get(name);
                    }
                    if (id == null && new File(name).exists()) // gnu.io does not list a port another program holds
                        throw new AlienReaderConnectionException("Serial port " + name + " is in use (or is not a serial port)");
                    if (id == null)
                        throw new AlienReaderConnectionException("No such serial port " + name);
                }
                sp = (SerialPort) id.open("AlienClass1Reader", 100);
                sp.setSerialPortParams(baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                sp.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
                sp.enableReceiveTimeout(100); // reads return now and then, so that close() never waits on a read
                SerialPort port = sp;
                Link l = new Link(port::close, port.getInputStream(), port.getOutputStream(), name);
                l.device = port;
                return l;
            } catch (PortInUseException e) {
                if (!new File(name).exists()) // gnu.io keeps the identifier of a device that is gone
                    throw new AlienReaderConnectionException("No such serial port " + name);
                throw new AlienReaderConnectionException("Serial port " + name + " is in use by " + e.getMessage());
            } catch (AlienReaderException e) {
                throw e;
            } catch (Exception | LinkageError e) {
                if (sp != null)
                    sp.close();
                throw new AlienReaderConnectionException("Cannot open serial port " + name + ": " + e);
            }
        }

        /** A new baud rate on an open port. */
        static void setBaudRate(Object device, int baudRate) throws Exception {
            ((SerialPort) device).setSerialPortParams(baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
        }
    }

    /** One open connection: its output, and the text received and not read yet (filled by a daemon thread). */
    private static final class Link {
        private final Closeable channel;
        private final OutputStream out;
        /** The gnu.io SerialPort of a serial link (null on TCP). */
        Object device;
        private final StringBuilder inbox = new StringBuilder();
        private boolean lost;
        private boolean skipLF;

        Link(Closeable channel, InputStream in, OutputStream out, String name) {
            this.channel = channel;
            this.out = out;
            Thread pump = new Thread(() -> pump(in, name), "reader input " + name);
            pump.setDaemon(true);
            pump.start();
        }

        private void pump(InputStream in, String name) {
            byte[] buf = new byte[4096];
            try {
                for (int n; (n = in.read(buf)) >= 0; ) {
                    if (n == 0 && !new File(name).exists())
                        break; // a serial device that is gone (unplugged) only ever reads nothing
                    synchronized (this) {
                        inbox.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
                        notifyAll();
                    }
                }
            } catch (IOException e) {
            } finally {
                shut();
            }
        }

        void send(String text) throws IOException {
            synchronized (out) {
                out.write(text.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        }

        synchronized String drain() {
            String s = inbox.toString();
            inbox.setLength(0);
            return s;
        }

        synchronized boolean isLost() {
            return lost;
        }

        /** The end of the first line in the inbox (a \n right after a \r ends nothing), or -1; holds the lock. */
        int lineEnd() {
            if (skipLF && inbox.length() > 0) {
                if (inbox.charAt(0) == '\n')
                    inbox.deleteCharAt(0);
                skipLF = false;
            }
            for (int i = 0; i < inbox.length(); i++) {
                char c = inbox.charAt(i);
                if (c == '\r' || c == '\n') {
                    skipLF = (c == '\r');
                    return i + 1;
                }
            }
            return -1;
        }

        void shut() {
            quietly(channel);
            synchronized (this) {
                lost = true;
                notifyAll();
            }
        }

        static void quietly(Closeable c) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    // ---------------------------------------------------------------- plain attributes: the one get/set helper

    /** Sends "get name" and returns the value of the reply "name = value". */
    private String get(String name) throws AlienReaderException {
        doReaderCommand("get " + name);
        return getReaderReplyValueString();
    }

    /** An int attribute: "On"/"Off" give 1/0, otherwise the first number of the value. */
    private int getInt(String name) throws AlienReaderException {
        String v = get(name);
        if (v.equalsIgnoreCase("On"))
            return 1;
        if (v.equalsIgnoreCase("Off"))
            return 0;
        try {
            return Integer.parseInt(v.split("[\\s,(]+")[0]);
        } catch (NumberFormatException e) {
            throw new AlienReaderCommandErrorException("Not a number in the reply: " + readerReply);
        }
    }

    /** Sends "set name = value". */
    private void set(String name, Object value) throws AlienReaderException {
        doReaderCommand("set " + name + " = " + value);
    }

    /** An on/off attribute: 0 is "Off", anything else "On". */
    private void setOnOff(String name, int value) throws AlienReaderException {
        set(name, (value != 0) ? "On" : "Off");
    }

    /** Reader identity and network. */
    public String getReaderName() throws AlienReaderException { return get("ReaderName"); }
    public String getReaderType() throws AlienReaderException { return get("ReaderType"); }
    public String getReaderVersion() throws AlienReaderException { return get("ReaderVersion"); }
    public String getIPAddress() throws AlienReaderException { return get("IPAddress"); }
    public String getMACAddress() throws AlienReaderException { return get("MACAddress"); }
    public String getReaderFunction() throws AlienReaderException { return get("ReaderFunction"); }
    public void setReaderFunction(String function) throws AlienReaderException { set("ReaderFunction", function); }
    /** The reader's own serial baud rate (attribute BaudRate; takes effect after Save and Reboot). */
    public void setReaderBaudRate(int baudRate) throws AlienReaderException { set("BaudRate", baudRate); }

    /** Antennas and RF. */
    public int getMaxAntenna() throws AlienReaderException { return getInt("MaxAntenna"); }
    public String getAntennaSequence() throws AlienReaderException { return get("AntennaSequence"); }
    public void setAntennaSequence(String sequence) throws AlienReaderException { set("AntennaSequence", sequence); }
    public int getProgAntenna() throws AlienReaderException { return getInt("ProgAntenna"); }
    public int getRFAttenuation() throws AlienReaderException { return getInt("RFAttenuation"); }
    public void setRFModulation(String modulation) throws AlienReaderException { set("RFModulation", modulation); }
    public void setTagType(int tagType) throws AlienReaderException { set("TagType", tagType); }

    /** Acquisition. */
    public String getAcquireMode() throws AlienReaderException { return get("AcquireMode"); }
    public void setAcquireMode(String mode) throws AlienReaderException { set("AcquireMode", mode); }
    public int getAcquireG2Cycles() throws AlienReaderException { return getInt("AcqG2Cycles"); }
    public void setAcquireG2Cycles(int n) throws AlienReaderException { set("AcqG2Cycles", n); }
    public int getAcquireG2Count() throws AlienReaderException { return getInt("AcqG2Count"); }
    public void setAcquireG2Count(int n) throws AlienReaderException { set("AcqG2Count", n); }
    public int getAcquireG2Q() throws AlienReaderException { return getInt("AcqG2Q"); }
    public void setAcquireG2Q(int q) throws AlienReaderException { set("AcqG2Q", q); }
    public int getAcquireG2Selects() throws AlienReaderException { return getInt("AcqG2Select"); }
    public void setAcquireG2Selects(int n) throws AlienReaderException { set("AcqG2Select", n); }
    public int getAcquireG2Session() throws AlienReaderException { return getInt("AcqG2Session"); }
    public void setAcquireG2Session(int session) throws AlienReaderException { set("AcqG2Session", session); }
    public String getAcquireG2TagData() throws AlienReaderException { return get("AcqG2TagData"); }
    public String getAcqG2AccessPwd() throws AlienReaderException { return get("AcqG2AccessPwd"); }
    public void setAcqG2AccessPwd(String pwd) throws AlienReaderException { set("AcqG2AccessPwd", pwd); }
    public String getSpeedFilter() throws AlienReaderException { return get("SpeedFilter"); }
    public String getRSSIFilter() throws AlienReaderException { return get("RSSIFilter"); }

    /** The Gen2 mask: "bank bitPtr bitLen hexData" ("0" = no mask), its action, and a mask on one EPC. */
    public String getAcqG2Mask() throws AlienReaderException { return get("AcqG2Mask"); }
    public void setAcqG2Mask(String mask) throws AlienReaderException { set("AcqG2Mask", mask); }
    public void setAcqG2Mask(int bank, int bitPtr, int bitLen, String hexData) throws AlienReaderException {
        set("AcqG2Mask", bank + " " + bitPtr + " " + bitLen + " " + hexData);
    }
    public String getAcqG2MaskAction() throws AlienReaderException { return get("AcqG2MaskAction"); }
    /** Restricts later operations to the tag with this EPC: AcqG2Mask on the EPC bank from bit 32. */
    public void setTagMask(String tagID) throws AlienReaderException {
        String hex = text(tagID).trim();
        setAcqG2Mask(1, 32, hex.replaceAll("\\s", "").length() * 4, hex);
    }

    /** Gen2 tag operations done during acquisition: all ("n action params" to set one, "n" to clear it) or op n. */
    public String getAcquireG2Ops() throws AlienReaderException { return get("AcqG2Ops"); }
    public String getAcquireG2Ops(int n) throws AlienReaderException {
        String v = get("AcqG2Ops " + n);
        return v.startsWith(n + " ") ? v.substring((n + " ").length()).trim() : v;
    }
    public void setAcquireG2Ops(String op) throws AlienReaderException { set("AcqG2Ops", op); }
    public void setAcquireG2Ops(int n, String action, String params) throws AlienReaderException {
        set("AcqG2Ops", n + " " + action + " " + text(params));
    }

    /** AutoMode, notifications and TagStream. */
    public int getAutoMode() throws AlienReaderException { return getInt("AutoMode"); }
    public void setAutoMode(int on) throws AlienReaderException { setOnOff("AutoMode", on); }
    public void setNotifyMode(int on) throws AlienReaderException { setOnOff("NotifyMode", on); }
    public String getNotifyAddress() throws AlienReaderException { return get("NotifyAddress"); }
    public void setNotifyAddress(String address) throws AlienReaderException { set("NotifyAddress", address); }
    public void setNotifyAddress(String host, int port) throws AlienReaderException { set("NotifyAddress", host + ":" + port); }
    public void setNotifyTrigger(String trigger) throws AlienReaderException { set("NotifyTrigger", trigger); }
    public int getTagStreamMode() throws AlienReaderException { return getInt("TagStreamMode"); }
    public void setTagStreamMode(int on) throws AlienReaderException { setOnOff("TagStreamMode", on); }
    public void setTagStreamAddress(String host, int port) throws AlienReaderException { set("TagStreamAddress", host + ":" + port); }
    public void setTagStreamFormat(String format) throws AlienReaderException { set("TagStreamFormat", format); }
    public void setTagStreamCustomFormat(String format) throws AlienReaderException { set("TagStreamCustomFormat", format); }
    public void setStreamHeader(int on) throws AlienReaderException { setOnOff("StreamHeader", on); }

    /** Tag list settings. */
    public void setTagListFormat(String format) throws AlienReaderException { set("TagListFormat", format); }
    /** TagListFormat back to Text, the format getTagList decodes. */
    public void setDefaultTagListFormat() throws AlienReaderException { set("TagListFormat", "Text"); }
    public void setTagListCustomFormat(String format) throws AlienReaderException { set("TagListCustomFormat", format); }
    public void setTagListAntennaCombine(int on) throws AlienReaderException { setOnOff("TagListAntennaCombine", on); }
    public void setTagListMillis(int on) throws AlienReaderException { setOnOff("TagListMillis", on); }
    /** How long the reader keeps a tag in its list, in seconds (-1 = forever). */
    public void setPersistTime(int seconds) throws AlienReaderException { set("PersistTime", seconds); }

    /** External I/O (bit masks). */
    public int getExternalInput() throws AlienReaderException { return getInt("ExternalInput"); }
    public int getExternalOutput() throws AlienReaderException { return getInt("ExternalOutput"); }
    public void setExternalOutput(int bits) throws AlienReaderException { set("ExternalOutput", bits); }

    /** Programming settings. */
    public String getProgG2AccessPwd() throws AlienReaderException { return get("ProgG2AccessPwd"); }
    public void setProgG2AccessPwd(String pwd) throws AlienReaderException { set("ProgG2AccessPwd", pwd); }
    public void setProgG2KillPwd(String pwd) throws AlienReaderException { set("ProgG2KillPwd", pwd); }
    public void setProgG2LockType(String type) throws AlienReaderException { set("ProgG2LockType", type); }
    public String getProgDataUnit() throws AlienReaderException { return get("ProgDataUnit"); }
    public void setProgDataUnit(String unit) throws AlienReaderException { set("ProgDataUnit", unit); }
    public int getProgBlockSize() throws AlienReaderException { return getInt("ProgBlockSize"); }
    public void setProgBlockSize(int size) throws AlienReaderException { set("ProgBlockSize", size); }
    public void setProgEPCData(String hex) throws AlienReaderException { set("ProgEPCData", hex); }
    public void setProgUserData(String hex) throws AlienReaderException { set("ProgUserData", hex); }
    public String getProgAlienImageMap() throws AlienReaderException { return get("ProgAlienImageMap"); }
    public void setProgAlienImageMap(String map) throws AlienReaderException { set("ProgAlienImageMap", map); }
    public void setProgAlienImageNSI(String nsi) throws AlienReaderException { set("ProgAlienImageNSI", nsi); }

    // ---------------------------------------------------------------- action commands

    /** Reader-wide actions. */
    public void saveSettings() throws AlienReaderException { doReaderCommand("Save"); }
    public void setFactorySettings() throws AlienReaderException { doReaderCommand("FactorySettings"); }
    /** The flag is accepted for the callers and has no effect: both forms send FactorySettings. */
    public void setFactorySettings(boolean flag) throws AlienReaderException { setFactorySettings(); }
    public void autoModeReset() throws AlienReaderException { doReaderCommand("AutoModeReset"); }
    public void notifyNow() throws AlienReaderException { doReaderCommand("NotifyNow"); }
    public void clearTagList() throws AlienReaderException { doReaderCommand("ClearTagList"); }

    /** Reboots the reader and closes the connection; wait = true checks the reply, false only sends the command. */
    public void reboot(boolean wait) throws AlienReaderException {
        try {
            if (wait) {
                doReaderCommand("Reboot");
            } else {
                send(liveLink(), "\u0001Reboot\r\n");
            }
        } finally {
            close();
        }
    }

    /** Asks the reader to test a TCP connection to ip:port; returns its reply, also an error reply. */
    public String ping(String ip, int port) throws AlienReaderException {
        try {
            return doReaderCommand("ping " + ip + " " + port);
        } catch (AlienReaderCommandErrorException e) {
            return readerReply;
        }
    }

    /** Programming the masked tag (the data are hex bytes). */
    public void programTag(String hex) throws AlienReaderException { doReaderCommand("ProgramTag = " + hex); }
    public void programUser(String hex) throws AlienReaderException { doReaderCommand("ProgramUser = " + hex); }
    public void programAccessPwd(String hex) throws AlienReaderException { doReaderCommand("ProgramAccessPwd = " + hex); }
    public void programKillPwd(String hex) throws AlienReaderException { doReaderCommand("ProgramKillPwd = " + hex); }
    public void programAlienImage() throws AlienReaderException { doReaderCommand("ProgramAlienImage"); }
    /** Kills a tag: "epc killPassword". */
    public void killTag(String epcAndPassword) throws AlienReaderException { doReaderCommand("KillTag = " + epcAndPassword); }
    /** User-memory blocks: bit 7 is block 0; the mask is sent as two hex digits. */
    public void lockUserBlocks(byte mask) throws AlienReaderException { doReaderCommand(String.format("LockUserBlocks = %02X", mask & 0xff)); }
    public void hideAlienUserBlocks(byte mask) throws AlienReaderException { doReaderCommand(String.format("HideAlienUserBlocks = %02X", mask & 0xff)); }

    // ---------------------------------------------------------------- tag lists and memory

    /** The tags in the field (get TagList, decoded as Text); null when there are none. */
    public Tag[] getTagList() throws AlienReaderException {
        return TagUtil.decodeTagList(doReaderCommand("get TagList"));
    }

    /** The same, at most n tags (get TagList n). */
    public Tag[] getTagList(int n) throws AlienReaderException {
        return TagUtil.decodeTagList(doReaderCommand("get TagList " + n));
    }

    /** The first tag of getTagList(n), or null. */
    public Tag getTag(int n) throws AlienReaderException {
        Tag[] tags = getTagList(n);
        return (tags == null || tags.length == 0) ? null : tags[0];
    }

    /** The tags in the field with TagListFormat Custom, decoded with TagUtil's current custom format; null if none. */
    public Tag[] getCustomTagList() throws AlienReaderException {
        return TagUtil.decodeCustomTagList(doReaderCommand("get TagList"), TagUtil.getCustomFormatString());
    }

    /** Reads wordLen words (0 = the whole bank) from Gen2 memory bank of the masked tag: "G2Read = E2 00 …". */
    public byte[] g2Read(int bank, int wordPtr, int wordLen) throws AlienReaderException {
        doReaderCommand("G2Read " + bank + " " + wordPtr + " " + wordLen);
        String hex = getReaderReplyValueString().replaceAll("\\s", "");
        if (hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]*"))
            throw new AlienReaderCommandErrorException("Bad G2Read reply: " + readerReply);
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return data;
    }
}
