// Stand-in for an RFID reader device: a simulated reader for runs and tests.
package simreader;

import java.io.*;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;

/**
 * A simulated Alien-style RFID reader: a TCP command server on 127.0.0.1 with login, one client at a time,
 * interactive and non-interactive (\u0001) commands, an attribute map, simulated Gen2 tags, tag lists in the Text
 * and Custom formats, G2Read, programming, lock and kill commands and the tag ops command "to"; UDP heartbeats,
 * notifications and tag streams pushed to the addresses set on it; optionally a second port that talks as a serial
 * reader (no login) or as an OEM module (binary DLE frames) (protocol: /tmp/spec/PROTOCOL.md).
 * Run it with main() or start it from a test.
 */
public class SimulatedReader {
    public static final String DEFAULT_NAME = "SimReader";
    public static final String DEFAULT_TYPE =
            "Alien RFID Tag Reader, Model: ALR-9800 (Four Antenna / Gen 2 / 902-928 MHz)";
    static final String TEXT_FORMAT = "Tag:%i, Disc:%d %t, Last:%D %T, Count:%r, Ant:%a, Proto:%p, RSSI:${RSSI}";
    static final String CUSTOM_DEFAULT = "Tag:%i, Disc:%d %t, Last:%D %T, Count:%r, Ant:%a, Proto:%p";
    static final String[] OP_NAMES = {"G2Read", "G2Write", "G2Lock", "G2BlockPermalock", "G2GetPermalock",
        "G2BlockErase", "G2Kill", "AlienG2UserReadLock", "AlienG2BlastWrite", "AlienG2BlastLock",
        "AlienG2BlastBlockPermalock", "AlienG2BlastErase", "AlienG2BlastUserReadLock", "AlienG2TagStatus"};
    static final String[] COMMANDS = {"Save", "Reboot", "FactorySettings", "AutoModeReset", "NotifyNow",
        "AutoModeTriggerNow", "Acquire", "ClearTagList", "G2Read", "G2Write", "ProgramTag", "ProgramEPC",
        "ProgramUser", "ProgramAccessPwd", "ProgramKillPwd", "ProgramAlienImage", "KillTag", "LockUserBlocks",
        "HideAlienUserBlocks"};
    static final String[] AREAS = {"KillPwd", "AccessPwd", "EPC", "User"};
    static final String ERR1 = "Error 1: Command not understood.";
    static final String BUSY = "Network Connection to this Reader is Busy\r\n";
    public static final String OEM_TYPE = "Alien RFID OEM Reader Module, Model: ALR-9650 (OEM / Gen 2 / 902-928 MHz)";
    static final String DEFAULT_HEARTBEAT = "127.0.0.1:3988";
    static final int DLE = 0x10, STX = 0x02, ETX = 0x03;

    /**
     * The attributes by group: the group, then name, default, type for each. Types: r… read-only, b On/Off,
     * i[:min:max] integer, e:A|B one of, h hex bytes, p 4-byte password, a antenna sequence, m G2 mask, "" text.
     * $NAME, $TYPE and $PORT stand for the reader's name, type and command port.
     */
    private static final String[][] ATTRS = {
        {"General", "ReaderName", "$NAME", "", "ReaderType", "$TYPE", "r", "ReaderVersion", "11.11.23", "r",
            "ReaderNumber", "255", "i:0:255", "ReaderFunction", "Reader", "e:Reader|Programmer|Portal|Dock",
            "BootloaderVersion", "0.0.0", "r", "MaxAntenna", "3", "r",
            "BaudRate", "115200", "e:9600|19200|38400|57600|115200", "Uptime", "", "r"},
        {"Time", "Time", "", "r", "TimeZone", "0", "i:-12:14", "TimeServer", "(Not Set)", ""},
        {"Network", "IPAddress", "127.0.0.1", "", "MACAddress", "00:80:66:10:2E:5B", "r",
            "CommandPort", "$PORT", "i:0:65535", "Hostname", "simreader", "", "DHCP", "Off", "b",
            "Netmask", "255.255.255.0", "", "Gateway", "127.0.0.1", "", "DNS", "127.0.0.1", "",
            "NetworkTimeout", "90", "i:0:65535", "HeartbeatAddress", "$HBADDR", "",
            "HeartbeatPort", "$HBPORT", "i:0:65535", "HeartbeatTime", "$HBTIME", "i:0:65535",
            "HeartbeatCount", "-1", "i:-1:65535", "UpgradeIPAddress", "(Not Set)", "",
            "UpgradePort", "3989", "i:0:65535", "NetworkUpgrade", "Off", "b"},
        {"Acquire", "AcquireMode", "Inventory", "e:Inventory|Global Scroll", "TagType", "16", "i:0:255",
            "AntennaSequence", "0 1 2 3", "a", "RFAttenuation", "0", "i:0:160",
            "RFModulation", "STD", "e:STD|HS|DRM", "AcqG2Cycles", "1", "i:1:255", "AcqG2Count", "1", "i:1:255",
            "AcqG2Q", "3", "i:0:15", "AcqG2Select", "1", "i:0:255", "AcqG2Session", "1", "i:0:3",
            "AcqG2Mask", "0", "m", "AcqG2MaskAction", "Include", "e:Include|Exclude",
            "AcqG2AccessPwd", "00 00 00 00", "p", "AcqG2TagData", "0", "", "AcqG2Ops", "", "o",
            "SpeedFilter", "0", "", "RSSIFilter", "0", ""},
        {"Taglist", "TagListFormat", "Text", "e:Text|Custom", "TagListCustomFormat", CUSTOM_DEFAULT, "",
            "TagListAntennaCombine", "On", "b", "TagListMillis", "On", "b", "PersistTime", "-1", "i:-1:2147483647"},
        {"AutoMode", "AutoMode", "Off", "b", "AutoWaitOutput", "0", "i:0:255", "AutoStartTrigger", "0 0", "",
            "AutoStartPause", "0", "i:0:2147483647", "AutoWorkOutput", "0", "i:0:255", "AutoAction", "Acquire", "",
            "AutoStopTrigger", "0 0", "", "AutoStopTimer", "1000", "i:-1:2147483647",
            "AutoTruePause", "0", "i:0:2147483647", "AutoTrueOutput", "0", "i:0:255",
            "AutoFalsePause", "0", "i:0:2147483647", "AutoFalseOutput", "0", "i:0:255"},
        {"Notify", "NotifyMode", "Off", "b", "NotifyAddress", "(Not Set)", "",
            "NotifyFormat", "Text", "e:Text|Custom", "NotifyHeader", "On", "b",
            "NotifyTrigger", "Add", "e:Add|Remove|Change|True|False|TrueFalse|Timer",
            "NotifyTime", "0", "i:0:2147483647", "NotifyRetryCount", "-1", "i:-1:65535",
            "NotifyRetryPause", "10", "i:0:65535", "NotifyKeepAliveTime", "30", "i:0:65535"},
        {"TagStream", "TagStreamMode", "Off", "b", "TagStreamAddress", "(Not Set)", "",
            "TagStreamFormat", "Text", "e:Text|Custom", "TagStreamCustomFormat", CUSTOM_DEFAULT, "",
            "TagStreamKeepAliveTime", "30", "i:0:65535", "StreamHeader", "On", "b"},
        {"IO", "ExternalInput", "0", "ri:0:255", "ExternalOutput", "0", "i:0:255",
            "InitExternalOutput", "0", "i:0:255", "InvertExternalInput", "Off", "b",
            "InvertExternalOutput", "Off", "b"},
        {"Program", "ProgAntenna", "0", "i:0:3", "ProgEPCData", "00 00 00 00 00 00 00 00 00 00 00 00", "h",
            "ProgUserData", "00 00 00 00 00 00 00 00", "h", "ProgG2AccessPwd", "00 00 00 00", "p",
            "ProgG2KillPwd", "00 00 00 00", "p", "ProgG2LockType", "Lock", "e:Lock|PermaLock|PermaUnlock|Unlock",
            "ProgDataUnit", "Word", "e:Word|Block", "ProgBlockSize", "0", "e:0|2|4|8|16|32",
            "ProgAlienImageMap", "Higgs2_96",
            "e:EPC96|EPC128|EPC96USER64|Higgs2_96|Higgs2_128|Higgs2_96U64|Higgs3|Higgs3_96",
            "ProgAlienImageNSI", "00 00", "h"},
    };
    /** Other spellings callers may use (lower case) -> canonical name; TagMask and AcqMask set the G2 mask. */
    private static final Map<String, String> ALIASES = new HashMap<>();
    /** Group spellings (lower case) -> group. */
    private static final Map<String, String> GROUPS = new HashMap<>();

    static {
        String[] a = {"acqg2selects", "AcqG2Select", "acquireg2selects", "AcqG2Select", "acquireg2select",
            "AcqG2Select", "acquireg2cycles", "AcqG2Cycles", "acquireg2count", "AcqG2Count", "acquireg2q", "AcqG2Q",
            "acquireg2session", "AcqG2Session", "acquireg2ops", "AcqG2Ops", "acquireg2tagdata", "AcqG2TagData",
            "function", "ReaderFunction", "mask", "TagMask", "tagmask", "TagMask", "acqmask", "AcqMask"};
        for (int i = 0; i < a.length; i += 2) {
            ALIASES.put(a[i], a[i + 1]);
        }
        String[] g = {"readerinfo", "General", "info", "General", "automode", "AutoMode", "programming", "Program",
            "prog", "Program", "externalio", "IO", "i/o", "IO", "acquisition", "Acquire", "stream", "TagStream",
            "heartbeat", "Network", "taglist", "Taglist"};
        for (int i = 0; i < g.length; i += 2) {
            GROUPS.put(g[i], g[i + 1]);
        }
        for (String[] row : ATTRS) {
            GROUPS.put(row[0].toLowerCase(Locale.ROOT), row[0]);
        }
    }

    private static final class Attr {
        final String group, name, def, type;
        String value;

        Attr(String group, String name, String def, String type) {
            this.group = group; this.name = name; this.type = type; this.def = def; value = def;
        }
    }

    /** A command that fails with this reply (an "Error …" line). */
    private static final class Fail extends RuntimeException {
        Fail(String reply) {
            super(reply);
        }
    }

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

    private String name = DEFAULT_NAME, type = DEFAULT_TYPE;
    private int port;
    private final Map<String, Attr> attrs = new LinkedHashMap<>();
    private final String[] ops = new String[9];
    private final List<SimulatedTag> field = new ArrayList<>();
    private final Random random = new Random(20240611L);
    private final long startTime = System.currentTimeMillis();
    private long totalReads, timerReads, timerMark = startTime;

    private ServerSocket server;
    private final Object sessionLock = new Object();
    private Socket client;

    // heartbeats (off until a target is set), pushes, the serial port; the worker threads wait on this object
    private String hbHost = "127.0.0.1";
    private int hbPort = 3988, hbTime = 30, hbSent, serialPort = -1;
    private boolean heartbeatOn, oem, oemBoot, triggerNow;
    private int firmwareLines;
    private long hbNext;
    private volatile boolean running;
    private ServerSocket serialServer;
    private final Set<Socket> serialClients = Collections.synchronizedSet(new HashSet<>());
    private final SimulatedUpgrade upgrade = new SimulatedUpgrade(this);

    /** A reader with the default name, type, a free port and 3 random tags. */
    public SimulatedReader() {
        setRandomTags(3);
        resetAttributes();
    }

    // ---------------------------------------------------------------- program

    public static void main(String[] args) throws Exception {
        SimulatedReader r = new SimulatedReader();
        r.setHeartbeat(DEFAULT_HEARTBEAT);
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--oem")) {
                r.setOem(true);
                continue;
            }
            String opt = args[i], val = i + 1 < args.length ? args[++i] : null;
            if (val == null) {
                usage("missing value for " + opt);
            }
            try {
                switch (opt) {
                    case "--port": r.setPort(Integer.parseInt(val)); break;
                    case "--name": r.setName(val); break;
                    case "--type": r.setType(val); break;
                    case "--tags":
                        if (val.matches("\\d+")) {
                            r.setRandomTags(Integer.parseInt(val));
                        } else {
                            r.setTags(readTagFile(Path.of(val)));
                        }
                        break;
                    case "--heartbeat": r.setHeartbeat(val); break;
                    case "--heartbeat-time": r.setHeartbeatTime(Integer.parseInt(val)); break;
                    case "--serial-port": r.setSerialPort(Integer.parseInt(val)); break;
                    case "--web-port": r.setWebPort(Integer.parseInt(val)); break;
                    default: usage("unknown option " + opt);
                }
            } catch (IllegalArgumentException e) {
                usage("bad value for " + opt + ": " + val);
            }
        }
        r.start();
        System.out.println("SimulatedReader " + r.name + " listening on 127.0.0.1:" + r.getPort()
                + " (login alien/password)");
        if (r.getSerialPort() >= 0) {
            System.out.println((r.oem ? "OEM module" : "Serial reader") + " on 127.0.0.1:" + r.getSerialPort()
                    + "; bridge it to a serial port with: socat pty,link=/dev/ttyUSB7,raw,echo=0 tcp:127.0.0.1:"
                    + r.getSerialPort());
        }
        System.out.println(r.heartbeatOn ? "Heartbeats every " + r.getAttribute("HeartbeatTime") + " s to "
                + r.getAttribute("HeartbeatAddress") + ":" + r.getAttribute("HeartbeatPort") + " (UDP)"
                : "Heartbeats off");
        System.out.flush();
        while (true) {
            Thread.sleep(Long.MAX_VALUE);
        }
    }

    private static void usage(String problem) {
        System.err.println("SimulatedReader: " + problem);
        System.err.println("usage: SimulatedReader [--port N] [--name NAME] [--type TYPE] [--tags FILE|N]\n"
                + "       [--heartbeat HOST:PORT|off] [--heartbeat-time S] [--serial-port N] [--oem]\n"
                + "       [--web-port N]");
        System.exit(2);
    }

    /** EPCs from a plain file, one hex EPC a line; blank lines and lines starting with # are skipped. */
    static List<String> readTagFile(Path file) throws IOException {
        List<String> epcs = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                epcs.add(line.trim());
            }
        }
        return epcs;
    }

    // ---------------------------------------------------------------- test API

    public synchronized void setName(String name) {
        this.name = name;
        attr("ReaderName").value = name;
    }

    public synchronized void setType(String type) {
        this.type = type;
        attr("ReaderType").value = type;
    }

    /** The command port to bind (0 = a free one); before start(). */
    public synchronized void setPort(int port) {
        this.port = port;
    }

    /**
     * Heartbeats to "host:port" (a loopback address; sets HeartbeatAddress and HeartbeatPort), or "off" / null for
     * none. A new reader sends none until a target is set; main() sets 127.0.0.1:3988.
     */
    public synchronized void setHeartbeat(String target) {
        heartbeatOn = target != null && !target.equalsIgnoreCase("off");
        if (heartbeatOn) {
            int colon = target.lastIndexOf(':');
            if (colon <= 0) {
                throw new IllegalArgumentException("heartbeat target is host:port or off: " + target);
            }
            hbHost = target.substring(0, colon).trim();
            hbPort = Integer.parseInt(target.substring(colon + 1).trim());
            attr("HeartbeatAddress").value = hbHost;
            attr("HeartbeatPort").value = String.valueOf(hbPort);
        }
        wake(true);
    }

    /** The heartbeat period in seconds (attribute HeartbeatTime; 0 sends none). */
    public synchronized void setHeartbeatTime(int seconds) {
        hbTime = seconds;
        attr("HeartbeatTime").value = String.valueOf(seconds);
        wake(true);
    }

    /** A second port on 127.0.0.1 that talks as a serial reader (0 = a free one, -1 = none); before start(). */
    public synchronized void setSerialPort(int port) {
        serialPort = port;
    }

    /** The serial port's TCP port (after start() the bound one), or -1. */
    public synchronized int getSerialPort() {
        return serialPort;
    }

    /** Makes the serial port an OEM module (binary DLE frames); its ReaderType then contains "OEM". */
    public synchronized void setOem(boolean oem) {
        this.oem = oem;
        if (oem && !type.contains("OEM")) {
            setType(OEM_TYPE);
        }
    }

    /** Serves the firmware upgrade page (HTTP, /cgi-bin/upgrade.cgi) on 127.0.0.1 at this port; before start(). */
    public synchronized void setWebPort(int port) {
        upgrade.webPort = port;
    }

    /** Lines of firmware the OEM module took in its bootloader (code 210). */
    public synchronized int getFirmwareLines() {
        return firmwareLines;
    }

    /** Binds 127.0.0.1 (and the serial port if set), serves clients and runs heartbeats, notifications and streams. */
    public void start() throws IOException {
        ServerSocket s = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        ServerSocket ser = null;
        try {
            ser = serialPort < 0 ? null : new ServerSocket(serialPort, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            s.close();
            throw e;
        }
        synchronized (this) {
            server = s;
            port = s.getLocalPort();
            attr("CommandPort").value = String.valueOf(port);
            serialServer = ser;
            serialPort = ser == null ? -1 : ser.getLocalPort();
            running = true;
        }
        daemon(this::acceptLoop, "SimulatedReader-" + port).start();
        if (ser != null) {
            daemon(this::serialAcceptLoop, "SimulatedReader-serial-" + serialPort).start();
        }
        daemon(this::heartbeatLoop, "SimulatedReader-heartbeat").start();
        daemon(this::cycleLoop, "SimulatedReader-cycle").start();
        daemon(this::streamLoop, "SimulatedReader-stream").start();
        upgrade.start();
    }

    public synchronized int getPort() {
        return port;
    }

    /** Closes the ports and connections and ends heartbeats, notifications and the tag stream. */
    public void stop() {
        synchronized (this) {
            running = false;
            notifyAll();
        }
        List<Closeable> all = new ArrayList<>(Arrays.asList(server, serialServer));
        synchronized (serialClients) {
            all.addAll(serialClients);
        }
        synchronized (sessionLock) {
            all.add(client);
        }
        upgrade.stop();
        for (Closeable c : all) {
            close(c);
        }
    }

    private static void close(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    /** Replaces the tags in the field (hex EPCs); tags whose EPC stays keep their state. */
    public synchronized void setTags(List<String> epcs) {
        List<SimulatedTag> next = new ArrayList<>();
        for (String epc : epcs) {
            SimulatedTag t = getTag(epc);
            next.add(t != null ? t : new SimulatedTag(epc));
        }
        field.clear();
        field.addAll(next);
    }

    /** Replaces the tags in the field by n tags with random 96-bit EPCs (the same ones on every run). */
    public synchronized void setRandomTags(int n) {
        List<String> epcs = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            byte[] b = new byte[12];
            random.nextBytes(b);
            b[0] = 0x30;
            epcs.add(SimulatedTag.hex(b));
        }
        setTags(epcs);
    }

    public synchronized SimulatedTag addTag(String epc) {
        SimulatedTag t = new SimulatedTag(epc);
        field.add(t);
        return t;
    }

    public synchronized void addTag(SimulatedTag tag) {
        field.add(tag);
    }

    /** Takes the tag with this EPC out of the field; false if there is none. */
    public synchronized boolean removeTag(String epc) {
        SimulatedTag t = getTag(epc);
        return t != null && field.remove(t);
    }

    /** The tags in the field (killed ones too), as live objects. */
    public synchronized List<SimulatedTag> getTags() {
        return new ArrayList<>(field);
    }

    /** The tag in the field with this EPC (hex, any spacing), or null. */
    public synchronized SimulatedTag getTag(String epc) {
        byte[] want = SimulatedTag.hex(epc);
        for (SimulatedTag t : field) {
            if (Arrays.equals(SimulatedTag.even(want), t.epcBytes())) {
                return t;
            }
        }
        return null;
    }

    /** The value "get X" answers (X case-insensitive; "AcqG2Ops 2" too), or null for an unknown attribute. */
    public synchronized String getAttribute(String name) {
        String r = name.trim().toLowerCase(Locale.ROOT).startsWith("taglist") ? ERR1 : execute("get " + name);
        if (r.startsWith("Error")) {
            return null;
        }
        return r.contains("\r\n") || !r.contains(" = ") ? r : r.substring(r.indexOf(" = ") + 3);
    }

    /** Sets an attribute as "set X = v" does, read-only ones too (e.g. ExternalInput); errors throw. */
    public synchronized void setAttribute(String name, String value) {
        Attr a = attr(canonical(name));
        String r;
        if (a != null && a.type.startsWith("r")) {
            String v = normalize(a, value);
            r = v == null ? "Error 3: Bad value for " + name + "." : "ok";
            a.value = v == null ? a.value : v;
        } else {
            r = execute("set " + name + " = " + value);
        }
        if (r.startsWith("Error")) {
            throw new IllegalArgumentException(r);
        }
    }

    public void setExternalInput(int bits) {
        setAttribute("ExternalInput", String.valueOf(bits));
    }

    /** Runs one command line as a client would send it and returns the reply (without NUL or prompt). */
    public synchronized String execute(String line) {
        String cmd = line.trim();
        if (cmd.isEmpty()) {
            return "";
        }
        String word = cmd.split("[\\s=]", 2)[0];
        String lw = word.toLowerCase(Locale.ROOT);
        String rest = cmd.substring(word.length()).trim();
        String subject = lw.matches("get|set") ? rest.split("[\\s=]", 2)[0] : word;
        try {
            switch (lw) {
                case "get": return get(rest);
                case "set": return set(rest);
                case "i": case "info": return info(rest);
                case "h": case "help": case "?": return help();
                case "t": return get("TagList " + rest); // the Command Line's Tag List button
                default: break;
            }
            String reply = command(lw, rest.startsWith("=") ? rest.substring(1).trim() : rest);
            if (reply != null) {
                return reply;
            }
            if (rest.startsWith("=") || cmd.contains("=")) {
                return set(cmd);
            }
            return rest.isEmpty() && canonical(word) != null ? get(word) : ERR1;
        } catch (Fail f) {
            return f.getMessage();
        } catch (SimulatedTag.TagError e) {
            return "Error " + (256 + e.code) + ": " + e.getMessage() + ".";
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            return "Error 3: Bad value for " + subject + ".";
        }
    }

    // ---------------------------------------------------------------- attributes

    private synchronized void resetAttributes() {
        attrs.clear();
        for (String[] row : ATTRS) {
            for (int i = 1; i < row.length; i += 3) {
                String def = row[i + 1].replace("$NAME", name).replace("$TYPE", type).replace("$PORT", "" + port)
                        .replace("$HBADDR", hbHost).replace("$HBPORT", "" + hbPort).replace("$HBTIME", "" + hbTime);
                attrs.put(row[i].toLowerCase(Locale.ROOT), new Attr(row[0], row[i], def, row[i + 2]));
            }
        }
        Arrays.fill(ops, null);
    }

    private Attr attr(String name) {
        return name == null ? null : attrs.get(name.toLowerCase(Locale.ROOT));
    }

    /** The canonical spelling of an attribute name or alias, or null. */
    private String canonical(String name) {
        String l = name.toLowerCase(Locale.ROOT);
        Attr a = attrs.get(l);
        return a != null ? a.name : ALIASES.get(l);
    }

    private String value(Attr a) {
        switch (a.name) {
            case "Time": return CLOCK.format(Instant.now().atZone(ZoneId.systemDefault()));
            case "Uptime": return String.valueOf((System.currentTimeMillis() - startTime) / 1000);
            default: return a.value;
        }
    }

    private String get(String rest) {
        String[] t = rest.split("\\s+");
        String l = t[0].toLowerCase(Locale.ROOT);
        if (l.equals("taglist")) {
            for (SimulatedTag x : field) { // Global Scroll: the list holds this scroll's reads only
                x.listed &= !attr("AcquireMode").value.equals("Global Scroll");
            }
            acquire();
            return tagListReply(listed());
        }
        if (l.equals("timer")) {
            return timer();
        }
        String canon = t[0].isEmpty() ? null : canonical(t[0]);
        if (canon == null) {
            return ERR1;
        }
        if (attr(canon) == null || canon.equals("AcqG2Ops")) {
            return special(canon, t.length > 1 ? t[1] : null);
        }
        return canon + " = " + value(attr(canon));
    }

    /** Replies to "get AcqG2Ops [n]" and "get TagMask|AcqMask" (views of the G2 mask). */
    private String special(String canon, String arg) {
        String[] m = attr("AcqG2Mask").value.split(" ", 4);
        boolean epcMask = m.length == 4 && m[0].equals("1");
        switch (canon) {
            case "TagMask":
                return epcMask && m[1].equals("32") ? "TagMask = " + m[3] : "TagMask = All";
            case "AcqMask":
                return epcMask ? "AcqMask = " + m[2] + ", " + m[1] + ", " + m[3] : "AcqMask = All";
            default: // AcqG2Ops
                if (arg != null) {
                    int n = Integer.parseInt(arg);
                    String op = n >= 1 && n <= 8 ? ops[n] : null;
                    return "AcqG2Ops " + n + " = " + (op == null ? "(No Ops)" : op);
                }
                StringJoiner j = new StringJoiner("\r\n");
                for (int n = 1; n <= 8; n++) {
                    if (ops[n] != null) {
                        j.add("AcqG2Ops " + n + " = " + ops[n]);
                    }
                }
                return j.length() == 0 ? "AcqG2Ops = (No Ops)" : j.toString();
        }
    }

    private String set(String rest) {
        int eq = rest.indexOf('=');
        String lhs = eq >= 0 ? rest.substring(0, eq).trim() : rest.split("\\s+", 2)[0];
        String value = eq >= 0 ? rest.substring(eq + 1).trim() : rest.substring(lhs.length()).trim();
        String[] nt = lhs.split("\\s+");
        String canon = nt[0].isEmpty() ? null : canonical(nt[0]);
        if (canon == null) {
            return ERR1;
        }
        switch (canon) {
            case "AcqG2Ops": return setOps(nt.length > 1 ? nt[1] + " " + value : value);
            case "TagMask": return setMask(canon, value.matches("(?i)all|0*|-1") ? "0" : "1 32 "
                    + SimulatedTag.hex(value.replaceAll("[\\s,:]", "")).length * 8 + " " + value);
            case "AcqMask": {
                String[] t = value.split("[\\s,]+", 3);
                return setMask(canon, t.length < 3 ? "0" : "1 " + t[1] + " " + t[0] + " " + t[2]);
            }
            default: break;
        }
        Attr a = attr(canon);
        if (nt.length > 1) {
            return ERR1;
        }
        if (a.type.startsWith("r")) {
            return "Error 2: " + a.name + " is read-only.";
        }
        String v = normalize(a, value);
        if (v == null) {
            return "Error 3: Bad value for " + a.name + ".";
        }
        a.value = v;
        wake(a.name.startsWith("Heartbeat")); // AutoMode, Notify*, TagStream*, Heartbeat* take effect now
        return a.name + " = " + v;
    }

    private String setMask(String canon, String g2mask) {
        String v = normalize(attr("AcqG2Mask"), g2mask);
        if (v == null) {
            return "Error 3: Bad value for " + canon + ".";
        }
        attr("AcqG2Mask").value = v;
        attr("AcqG2MaskAction").value = "Include";
        return special(canon, null);
    }

    /** The stored form of a value, or null when it is not valid for the attribute. */
    private String normalize(Attr a, String v) {
        String t = a.type.startsWith("r") ? a.type.substring(1) : a.type;
        v = v.trim();
        try {
            if (t.equals("b")) {
                if (v.matches("(?i)on|1|true")) return "On";
                return v.matches("(?i)off|0|false") ? "Off" : null;
            }
            if (t.startsWith("i")) {
                int n = Integer.parseInt(v);
                String[] r = t.split(":");
                boolean in = r.length < 3 || n >= Integer.parseInt(r[1]) && n <= Integer.parseInt(r[2]);
                return in ? String.valueOf(n) : null;
            }
            if (t.startsWith("e:")) {
                for (String option : t.substring(2).split("\\|")) {
                    if (option.equalsIgnoreCase(v)) {
                        return option;
                    }
                }
                return null;
            }
            switch (t) {
                case "h": return SimulatedTag.hex(SimulatedTag.hex(v));
                case "p": { // "0", "12345678", "12 34 56 78"
                    String h = v.replaceAll("[\\s,:]", "");
                    return SimulatedTag.hex(SimulatedTag.pwd(SimulatedTag.hex(h.length() % 2 == 0 ? h : "0" + h)));
                }
                case "a": {
                    StringJoiner j = new StringJoiner(" ");
                    for (String s : v.split("[\\s,]+")) {
                        int n = Integer.parseInt(s);
                        if (n < 0 || n > 3) {
                            return null;
                        }
                        j.add(String.valueOf(n));
                    }
                    return j.toString();
                }
                case "m": return normalizeMask(v);
                default: return v;
            }
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** "bank bitPtr bitLen data" (spaces or commas); "0", "00", "All", "-1" or nothing = no mask ("0"). */
    private static String normalizeMask(String v) {
        String[] t = v.trim().split("[\\s,]+");
        if (v.isBlank() || t[0].matches("(?i)0+|all|-1")) {
            return "0";
        }
        int bank = Integer.parseInt(t[0]), ptr = Integer.parseInt(t[1]), len = Integer.parseInt(t[2]);
        byte[] data = SimulatedTag.hex(String.join("", Arrays.copyOfRange(t, 3, t.length)));
        if (bank < 1 || bank > 3 || ptr < 0 || len < 0 || data.length * 8 < len) {
            return null;
        }
        return bank + " " + ptr + " " + len + (data.length > 0 ? " " + SimulatedTag.hex(data) : "");
    }

    private String setOps(String value) {
        String v = value.trim();
        if (v.isEmpty() || v.equals("0") || v.equalsIgnoreCase("(No Ops)")) {
            Arrays.fill(ops, null);
            return "AcqG2Ops = (No Ops)";
        }
        String[] t = v.split("[\\s,]+");
        int n = Integer.parseInt(t[0]);
        if (n < 1 || n > 8) {
            return "Error 3: Bad value for AcqG2Ops.";
        }
        if (t.length == 1 || t[1].equals("0") || t[1].equalsIgnoreCase("(No Ops)")) {
            ops[n] = null;
        } else {
            String action = null;
            for (String o : OP_NAMES) {
                action = o.equalsIgnoreCase(t[1]) ? o : action;
            }
            if (action == null) {
                return "Error 3: Bad value for AcqG2Ops.";
            }
            ops[n] = String.join(" ", Arrays.copyOfRange(t, 1, t.length)).replaceFirst("^\\S+", action);
        }
        return special("AcqG2Ops", String.valueOf(n));
    }

    private String info(String group) {
        StringJoiner j = new StringJoiner("\r\n");
        String g = group.isEmpty() ? null : GROUPS.get(group.toLowerCase(Locale.ROOT));
        if (!group.isEmpty()) {
            if (g == null) {
                return ERR1;
            }
            j.add("***").add("* " + g + " group").add("***");
        }
        for (Attr a : attrs.values()) {
            if (g == null || a.group.equals(g)) {
                j.add(a.name.equals("AcqG2Ops") ? special("AcqG2Ops", null) : a.name + " = " + value(a));
            }
        }
        return j.toString();
    }

    private String help() {
        StringJoiner j = new StringJoiner("\r\n");
        String group = null;
        for (Attr a : attrs.values()) {
            if (!a.group.equals(group)) {
                group = a.group;
                j.add(group + ":");
            }
            j.add((a.type.startsWith("r") ? "  Get " : "  Get|Set ") + a.name);
        }
        j.add("Commands:");
        for (String c : COMMANDS) {
            j.add("  " + c);
        }
        j.add("  Lock<bank>, Unlock<bank> (EPC, AccessPwd, KillPwd, User), to, get TagList, get Timer");
        return j.add("* Type 'i <group>' to list a group's attributes.").toString();
    }

    // ---------------------------------------------------------------- tags and tag lists

    /** The tags the reader sees now: alive, on an antenna of the sequence (any antenna receives when
     *  TagListAntennaCombine is Off, each tag reported on its own) and passing the G2 mask. */
    private List<SimulatedTag> visible() {
        List<Integer> antennas = new ArrayList<>();
        for (String s : attr("AntennaSequence").value.split(" ")) {
            antennas.add(Integer.parseInt(s));
        }
        String[] m = attr("AcqG2Mask").value.split(" ", 4);
        boolean exclude = attr("AcqG2MaskAction").value.equals("Exclude");
        List<SimulatedTag> seen = new ArrayList<>();
        for (SimulatedTag t : field) {
            boolean pass = m.length < 3 || exclude != t.matches(Integer.parseInt(m[0]), Integer.parseInt(m[1]),
                    Integer.parseInt(m[2]), SimulatedTag.hex(m.length > 3 ? m[3] : ""));
            if (!t.isKilled() && (antennas.contains(t.getAntenna()) || !on("TagListAntennaCombine")) && pass) {
                seen.add(t);
            }
        }
        return seen;
    }

    /** One inventory: the visible tags are added to or renewed in the tag list; returns them. */
    private List<SimulatedTag> acquire() {
        long now = System.currentTimeMillis();
        int perRound = Math.min(1000, Integer.parseInt(attr("AcqG2Cycles").value)
                * Integer.parseInt(attr("AcqG2Count").value));
        List<SimulatedTag> seen = visible();
        for (SimulatedTag t : field) {
            Arrays.fill(t.ops, null);
        }
        for (SimulatedTag t : seen) {
            int reads = Math.max(1, (int) Math.round(perRound * (0.7 + 0.3 * random.nextDouble())));
            if (!t.listed) {
                t.listed = true;
                t.discovered = now;
                t.count = 0;
            }
            t.count += reads;
            t.lastSeen = now;
            t.lastRssi = t.getRssi() * (0.95 + 0.1 * random.nextDouble());
            totalReads += reads;
        }
        int persist = Integer.parseInt(attr("PersistTime").value);
        for (SimulatedTag t : field) {
            if (t.listed && (t.isKilled() || persist >= 0 && !seen.contains(t) && now - t.lastSeen > persist * 1000L)) {
                t.listed = false;
                t.count = 0;
            }
        }
        return seen;
    }

    /** The tags in the reader's tag list (tags taken out of the field or killed are gone). */
    private List<SimulatedTag> listed() {
        List<SimulatedTag> l = new ArrayList<>();
        for (SimulatedTag t : field) {
            if (t.listed && !t.isKilled()) {
                l.add(t);
            }
        }
        return l;
    }

    /** Tags in the current TagListFormat. */
    private String tagListReply(List<SimulatedTag> tags) {
        boolean custom = attr("TagListFormat").value.equals("Custom");
        return formatTags(tags, custom ? attr("TagListCustomFormat").value : TEXT_FORMAT);
    }

    /** The one place that formats tags: one line per tag in a custom format string, or "(No Tags)". */
    String formatTags(List<SimulatedTag> tags, String format) {
        if (tags.isEmpty()) {
            return "(No Tags)";
        }
        StringJoiner j = new StringJoiner("\r\n");
        for (SimulatedTag t : tags) {
            j.add(formatTag(t, format));
        }
        return j.toString();
    }

    private String formatTag(SimulatedTag t, String f) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < f.length(); i++) {
            char c = f.charAt(i);
            if (c == '%' && i + 1 < f.length()) {
                String v = token(t, f.charAt(i + 1));
                if (v != null) {
                    sb.append(v);
                    i++;
                    continue;
                }
            } else if (c == '$' && i + 1 < f.length() && f.charAt(i + 1) == '{' && f.indexOf('}', i) > 0) {
                int end = f.indexOf('}', i);
                sb.append(fieldValue(t, f.substring(i + 2, end).toUpperCase(Locale.ROOT)));
                i = end;
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private String token(SimulatedTag t, char c) {
        ZoneId zone = ZoneId.systemDefault();
        switch (c) {
            case 'i': return SimulatedTag.words(t.epcBytes());
            case 'k': return SimulatedTag.hex(t.epcBytes()).replace(" ", "");
            case 'd': return DATE.format(Instant.ofEpochMilli(t.discovered).atZone(zone));
            case 't': return TIME.format(Instant.ofEpochMilli(t.discovered).atZone(zone));
            case 'D': return DATE.format(Instant.ofEpochMilli(t.lastSeen).atZone(zone));
            case 'T': return TIME.format(Instant.ofEpochMilli(t.lastSeen).atZone(zone));
            case 'r': return String.valueOf(t.count);
            case 'a': return String.valueOf(t.getAntenna());
            case 'p': return "2";
            case 's': return String.format(Locale.ROOT, "%.2f", t.getSpeed());
            default: return null;
        }
    }

    private String fieldValue(SimulatedTag t, String name) {
        switch (name) {
            case "RSSI": return String.format(Locale.ROOT, "%.1f", t.listed ? t.lastRssi : t.getRssi());
            case "TID": return SimulatedTag.words(t.bank(2));
            case "AUTH": return t.isAlien() ? SimulatedTag.words(t.bank(2)) : "?";
            case "G2DATA": return tagData(t);
            case "G2OPS": {
                StringJoiner j = new StringJoiner("|");
                for (int n = 1; n <= 8; n++) {
                    if (t.ops[n] != null) {
                        j.add(t.ops[n]);
                    }
                }
                return j.toString();
            }
            default:
                if (name.matches("G2OPS[1-8]")) {
                    String r = t.ops[name.charAt(5) - '0'];
                    return r == null ? "" : r;
                }
                return "";
        }
    }

    /** ${G2Data}: the memory AcqG2TagData names ("bank wordPtr wordLen"; "0" = none). */
    private String tagData(SimulatedTag t) {
        String[] p = attr("AcqG2TagData").value.split("[\\s,]+");
        try {
            return p.length < 3 ? "" : SimulatedTag.hex(t.read(Integer.parseInt(p[0]), Integer.parseInt(p[1]),
                    Integer.parseInt(p[2]), secured(t)));
        } catch (RuntimeException e) {
            return "";
        }
    }

    private String timer() {
        long now = System.currentTimeMillis();
        double secs = Math.max(0.001, (now - timerMark) / 1000.0);
        long reads = totalReads - timerReads;
        timerMark = now;
        timerReads = totalReads;
        return String.format(Locale.ROOT, "Timer = Reads:%d, Secs:%.3f, Reads/Sec:%d", reads, secs,
                Math.round(reads / secs));
    }

    // ---------------------------------------------------------------- commands on the tags

    private boolean secured(SimulatedTag t) {
        return t.securedWith(SimulatedTag.hex(attr("AcqG2AccessPwd").value));
    }

    /** The tag a memory command works on: the first visible one (the G2 mask selects it). */
    private SimulatedTag target() {
        List<SimulatedTag> seen = visible();
        if (seen.isEmpty()) {
            throw new Fail("Error 4: No tag found.");
        }
        return seen.get(0);
    }

    private byte[] data(String args, String attribute) {
        return SimulatedTag.hex(args.isEmpty() ? attr(attribute).value : args);
    }

    /** A user block mask: two hex digits ("80" = block 0), or a decimal number above 99. */
    private static int blockMask(String args) {
        String s = args.trim().replaceFirst("(?i)^0x", "");
        int n = s.matches("[0-9A-Fa-f]{1,2}") ? Integer.parseInt(s, 16) : Integer.parseInt(s);
        if (n < 0 || n > 255) {
            throw new IllegalArgumentException(args);
        }
        return n;
    }

    /** Action commands; null when the word is not one. */
    private String command(String lw, String args) {
        String name = null;
        for (String c : COMMANDS) {
            name = c.equalsIgnoreCase(lw) ? c : name;
        }
        int area = -1;
        if (name == null && lw.matches("(un)?lock.+")) {
            String bank = lw.replaceFirst("^(un)?lock", "").replace("password", "pwd");
            for (int i = 0; i < AREAS.length; i++) {
                if (bank.equals(AREAS[i].toLowerCase(Locale.ROOT)) || bank.equals(AREAS[i].toLowerCase(Locale.ROOT)
                        .replace("pwd", ""))) {
                    area = i;
                    name = (lw.startsWith("un") ? "Unlock" : "Lock") + AREAS[i];
                }
            }
        }
        if (name == null) {
            return lw.equals("to") ? tagOps() : lw.equals("ping") ? upgrade.ping(args) : null;
        }
        String ok = name + " = OK";
        SimulatedTag t;
        switch (name) {
            case "Save": return ok;
            case "AutoModeTriggerNow": triggerNow = true; wake(false); return ok;
            case "Reboot": upgrade.rebooted(); return ok; // the session closes after the reply
            case "FactorySettings": {
                String firmware = attr("ReaderVersion").value; // the firmware stays
                resetAttributes(); attr("CommandPort").value = String.valueOf(port); wake(true);
                attr("ReaderVersion").value = firmware;
                return ok;
            }
            case "AutoModeReset":
                for (Attr a : attrs.values()) {
                    a.value = a.group.equals("AutoMode") ? a.def : a.value;
                }
                wake(false);
                return ok;
            case "NotifyNow": {
                String[] to = address("NotifyAddress");
                if (to == null) {
                    throw new Fail("Error 5: NotifyAddress is not set.");
                }
                try {
                    push(to, notification("NOTIFYNOW", acquire()));
                } catch (IOException e) {
                    throw new Fail("Error 5: Unable to send the notification to " + to[0] + ":" + to[1] + ".");
                }
                return ok;
            }
            case "Acquire": acquire(); return ok;
            case "ClearTagList":
                for (SimulatedTag x : field) {
                    x.listed = false;
                    x.count = 0;
                }
                return ok;
            case "G2Read": {
                String[] p = args.split("[\\s,]+");
                t = target();
                return "G2Read = " + SimulatedTag.hex(t.read(Integer.parseInt(p[0]), Integer.parseInt(p[1]),
                        Integer.parseInt(p[2]), secured(t)));
            }
            case "G2Write": {
                String[] p = args.split("[\\s,]+", 3);
                write(Integer.parseInt(p[0]), Integer.parseInt(p[1]), SimulatedTag.even(SimulatedTag.hex(p[2])));
                return ok;
            }
            case "ProgramTag": case "ProgramEPC": write(1, -1, data(args, "ProgEPCData")); return ok;
            case "ProgramUser": write(3, 0, SimulatedTag.even(data(args, "ProgUserData"))); return ok;
            case "ProgramAccessPwd": write(0, 2, SimulatedTag.pwd(data(args, "ProgG2AccessPwd"))); return ok;
            case "ProgramKillPwd": write(0, 0, SimulatedTag.pwd(data(args, "ProgG2KillPwd"))); return ok;
            case "ProgramAlienImage": programImage(target()); return ok;
            case "KillTag": killTag(args); return ok;
            case "LockUserBlocks": case "HideAlienUserBlocks": {
                int mask = blockMask(args);
                t = target();
                if (name.equals("LockUserBlocks")) {
                    t.permalockBlocks(mask, secured(t));
                } else {
                    t.hideBlocks(mask, secured(t));
                }
                return ok;
            }
            default: { // Lock<bank> / Unlock<bank>
                String type = attr("ProgG2LockType").value;
                int state = name.startsWith("Unlock") || type.equals("Unlock") ? SimulatedTag.UNLOCKED
                        : type.equals("PermaLock") ? SimulatedTag.PERMALOCKED
                        : type.equals("PermaUnlock") ? SimulatedTag.PERMAUNLOCKED : SimulatedTag.LOCKED;
                t = target();
                t.lock(area, state, secured(t));
                return ok;
            }
        }
    }

    /** Writes to the target tag's memory; wordPtr -1 in bank 1 programs a whole new EPC. */
    private void write(int bank, int wordPtr, byte[] data) {
        SimulatedTag t = target();
        if (wordPtr < 0) {
            t.writeEpc(data, secured(t));
        } else {
            t.write(bank, wordPtr, data, secured(t));
        }
    }

    /** ProgramAlienImage: EPC (96 or 128 bits), user data for the *U64/Higgs3 maps, then kill and access passwords. */
    private void programImage(SimulatedTag t) {
        String map = attr("ProgAlienImageMap").value;
        boolean sec = secured(t);
        t.writeEpc(Arrays.copyOf(data("", "ProgEPCData"), map.contains("128") ? 16 : 12), sec);
        if (map.endsWith("U64") || map.endsWith("USER64") || map.equals("Higgs3")) {
            t.write(3, 0, Arrays.copyOf(data("", "ProgUserData"), 8), sec);
        }
        t.write(0, 0, data("", "ProgG2KillPwd"), sec);
        t.write(0, 2, data("", "ProgG2AccessPwd"), sec);
    }

    /** KillTag "epc pwd": the visible tag whose EPC starts the hex text is killed with the rest as password. */
    private void killTag(String args) {
        String hex = args.replaceAll("[\\s,:]", "").toUpperCase(Locale.ROOT);
        for (SimulatedTag t : visible()) {
            String epc = SimulatedTag.hex(t.epcBytes()).replace(" ", "");
            if (hex.startsWith(epc) && hex.length() > epc.length()) {
                t.kill(SimulatedTag.hex(hex.substring(epc.length())));
                return;
            }
        }
        throw new Fail("Error 4: No tag found.");
    }

    /** "to": one inventory that runs the AcqG2Ops on each tag read; answers those tags in the current format. */
    private String tagOps() {
        List<SimulatedTag> seen = acquire();
        for (SimulatedTag t : seen) {
            for (int n = 1; n <= 8; n++) {
                if (ops[n] != null) {
                    t.ops[n] = runOp(t, n);
                }
            }
        }
        return tagListReply(seen);
    }

    /** Runs op n on the tag: "n 00 [data]" on success, "n <Gen2 error code>" on failure. */
    private String runOp(SimulatedTag t, int n) {
        String[] p = ops[n].split(" ");
        String inc = p[p.length - 1].matches("\\+|-|\\+\\+") ? p[p.length - 1] : null;
        boolean sec = secured(t), ok = false;
        String result;
        try {
            String out = "";
            switch (p[0].toLowerCase(Locale.ROOT).replace("alieng2blast", "g2blast")) {
                case "g2read":
                    out = " " + SimulatedTag.hex(t.read(Integer.parseInt(p[1]), Integer.parseInt(p[2]),
                            Integer.parseInt(p[3]), sec));
                    break;
                case "g2write": case "g2blastwrite":
                    t.write(Integer.parseInt(p[1]), Integer.parseInt(p[2]), SimulatedTag.even(SimulatedTag.hex(
                            String.join("", Arrays.copyOfRange(p, 3, p.length - (inc == null ? 0 : 1))))), sec);
                    break;
                case "g2lock": case "g2blastlock": {
                    int area = p[1].equals("0") ? SimulatedTag.KILL : p[1].equals("1") ? SimulatedTag.EPC
                            : p[1].equals("3") ? SimulatedTag.USER : SimulatedTag.ACCESS; // "10" (or "2") = access
                    String s = p[2].toLowerCase(Locale.ROOT);
                    t.lock(area, s.equals("lock") ? SimulatedTag.LOCKED : s.equals("permalock")
                            ? SimulatedTag.PERMALOCKED : s.equals("permaunlock") ? SimulatedTag.PERMAUNLOCKED
                            : SimulatedTag.UNLOCKED, sec);
                    break;
                }
                case "g2blockpermalock": case "g2blastblockpermalock":
                    t.permalockBlocks(Integer.parseInt(p[2], 16), sec);
                    break;
                case "g2getpermalock":
                    out = String.format(" %02X", t.getPermalockedBlocks());
                    break;
                case "g2blockerase": case "g2blasterase":
                    t.write(Integer.parseInt(p[1]), Integer.parseInt(p[2]), new byte[2 * Integer.parseInt(p[3])], sec);
                    break;
                case "g2kill":
                    t.kill(SimulatedTag.hex(String.join("", Arrays.copyOfRange(p, 1, p.length))));
                    break;
                case "alieng2userreadlock": case "g2blastuserreadlock":
                    t.hideBlocks(Integer.parseInt(p[1], 16), sec);
                    break;
                default: // AlienG2TagStatus
                    break;
            }
            result = n + " 00" + out;
            ok = true;
        } catch (SimulatedTag.TagError e) {
            result = String.format("%d %02X", n, e.code);
        } catch (RuntimeException e) {
            result = n + " 0F";
        }
        if (inc != null && (inc.equals("++") || inc.equals("+") == ok)) {
            ops[n] = incrementData(p);
        }
        return result;
    }

    /** The write op with its data (after bank and pointer, before the +/-/++ marker) increased by one. */
    private static String incrementData(String[] p) {
        byte[] d = SimulatedTag.hex(String.join("", Arrays.copyOfRange(p, 3, p.length - 1)));
        for (int i = d.length - 1; i >= 0 && ++d[i] == 0; i--) {
            // carry
        }
        return String.join(" ", Arrays.copyOfRange(p, 0, 3)) + " " + SimulatedTag.hex(d) + " " + p[p.length - 1];
    }

    // ---------------------------------------------------------------- network

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** Lets the worker threads see changed settings now; a heartbeat change sends one at once. */
    private synchronized void wake(boolean heartbeat) {
        if (heartbeat) {
            hbNext = 0;
            hbSent = 0;
        }
        notifyAll();
    }

    /** Waits up to ms (less when settings change or the reader stops). */
    private synchronized void pause(long ms) {
        try {
            if (running) {
                wait(Math.max(1, ms));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private boolean on(String attribute) {
        return attr(attribute).value.equals("On");
    }

    /** An address attribute "host:port" as {host, port}; null when it is not set or not of that form. */
    private String[] address(String attribute) {
        String v = attr(attribute).value.trim();
        int colon = v.lastIndexOf(':');
        String p = v.substring(colon + 1);
        return colon > 0 && p.matches("\\d{1,5}") && Integer.parseInt(p) > 0 && Integer.parseInt(p) < 65536
                ? new String[] {v.substring(0, colon).trim(), p} : null;
    }

    /** The reader's name, type, address, port and MAC as "prefixName: value" fields joined by sep. */
    private String identity(String prefix, String sep) {
        String[] f = {"ReaderName", attr("ReaderName").value, "ReaderType", attr("ReaderType").value,
            "IPAddress", "127.0.0.1", "CommandPort", String.valueOf(port), "MACAddress", attr("MACAddress").value};
        StringJoiner j = new StringJoiner(sep);
        for (int i = 0; i < f.length; i += 2) {
            j.add(prefix + f[i] + ": " + f[i + 1]);
        }
        return j.toString();
    }

    private String now() {
        return CLOCK.format(Instant.now().atZone(ZoneId.systemDefault()));
    }

    /** One notification (without its closing NUL): header lines, the tags in NotifyFormat, the end line. */
    private String notification(String reason, List<SimulatedTag> tags) {
        boolean custom = attr("NotifyFormat").value.equals("Custom");
        return "#Alien RFID Reader Auto Notification Message\r\n" + identity("#", "\r\n") + "\r\n#Time: " + now()
                + "\r\n#Reason: " + reason + "\r\n"
                + formatTags(tags, custom ? attr("TagListCustomFormat").value : TEXT_FORMAT)
                + "\r\n#End of Notification Message\r\n";
    }

    /** Sends one notification over a connection of its own to {host, port}: the text, a NUL, then close. */
    private static void push(String[] to, String text) throws IOException {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(to[0], Integer.parseInt(to[1])), 2000);
            s.getOutputStream().write((text + "\0").getBytes(StandardCharsets.ISO_8859_1));
            s.getOutputStream().flush();
        }
    }

    /** A UDP heartbeat every HeartbeatTime seconds (HeartbeatCount of them, -1 = no limit) to a loopback target. */
    private void heartbeatLoop() {
        String problem = null;
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            while (running) {
                String text, host;
                int to;
                synchronized (this) {
                    long now = System.currentTimeMillis(), secs = Integer.parseInt(attr("HeartbeatTime").value);
                    int count = Integer.parseInt(attr("HeartbeatCount").value);
                    if (!heartbeatOn || secs <= 0 || count >= 0 && hbSent >= count || now < hbNext) {
                        pause(heartbeatOn && now < hbNext ? hbNext - now : 1000);
                        continue;
                    }
                    hbNext = now + secs * 1000;
                    hbSent++;
                    text = "Alien RFID Reader Heartbeat\r\n" + identity("", "\r\n") + "\r\nReaderVersion: "
                            + attr("ReaderVersion").value + "\r\nHeartbeatTime: " + secs;
                    host = attr("HeartbeatAddress").value;
                    to = Integer.parseInt(attr("HeartbeatPort").value);
                }
                try {
                    InetAddress a = InetAddress.getByName(host);
                    if (!a.isLoopbackAddress()) {
                        throw new IOException(host + " is not a loopback address");
                    }
                    byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
                    udp.send(new DatagramPacket(b, b.length, a, to));
                    problem = null;
                } catch (IOException | RuntimeException e) {
                    if (!String.valueOf(e.getMessage()).equals(problem)) {
                        System.err.println("SimulatedReader: no heartbeat to " + host + ":" + to + ": " + e.getMessage());
                    }
                    problem = String.valueOf(e.getMessage());
                }
            }
        } catch (IOException e) {
            System.err.println("SimulatedReader: no heartbeats: " + e.getMessage());
        }
    }

    /**
     * The reader's own cycle while AutoMode or NotifyMode is On: reads the field about once a second (at once on
     * AutoModeTriggerNow) and, with NotifyMode On, notifies NotifyAddress of the NotifyTrigger events.
     */
    private void cycleLoop() {
        Set<String> before = null;
        long timer = System.currentTimeMillis();
        while (running) {
            List<String> texts = new ArrayList<>();
            String[] to;
            synchronized (this) {
                long ms = System.currentTimeMillis();
                boolean notify = on("NotifyMode");
                String trig = attr("NotifyTrigger").value.toLowerCase(Locale.ROOT);
                timer = notify && trig.equals("timer") ? timer : ms; // NotifyTime counts from when Timer starts
                if (!notify && !on("AutoMode")) {
                    before = null;
                    triggerNow = false;
                    pause(1000);
                    continue;
                }
                List<SimulatedTag> seen = acquire();
                Set<String> now = new HashSet<>();
                for (SimulatedTag t : seen) {
                    now.add(t.getEpc());
                }
                boolean change = trig.equals("change");
                long period = Integer.parseInt(attr("NotifyTime").value) * 1000L;
                to = address("NotifyAddress");
                List<String> reasons = new ArrayList<>();
                if ((change || trig.equals("add")) && !(before == null ? now.isEmpty() : before.containsAll(now))) {
                    reasons.add("TAGS ADDED");
                }
                if ((change || trig.equals("remove")) && before != null && !now.containsAll(before)) {
                    reasons.add("TAGS REMOVED");
                }
                if (trig.startsWith("true") && !seen.isEmpty() || trig.endsWith("false") && seen.isEmpty()) {
                    reasons.add(seen.isEmpty() ? "FALSE" : "TRUE");
                }
                if (trig.equals("timer") && period > 0 && ms - timer >= period) {
                    reasons.add("TIMER");
                    timer = ms;
                }
                for (String r : notify && to != null ? reasons : new ArrayList<String>()) {
                    texts.add(notification(r, seen));
                }
                before = now;
            }
            for (String text : texts) {
                try {
                    push(to, text);
                } catch (IOException e) {
                    // a real reader retries later; the next event sends again
                }
            }
            synchronized (this) {
                if (!triggerNow) {
                    pause(1000);
                }
                triggerNow = false;
            }
        }
    }

    /** TagStreamMode: one kept connection to TagStreamAddress, each tag read as a line every 250-500 ms. */
    private void streamLoop() {
        Socket s = null;
        String target = null;
        long retryAt = 0;
        while (running) {
            String[] to;
            synchronized (this) {
                to = on("TagStreamMode") ? address("TagStreamAddress") : null;
            }
            String want = to == null ? null : to[0] + ":" + to[1];
            if (s != null && (want == null || !want.equals(target))) {
                close(s);
                s = null;
            }
            if (want != null && s == null && System.currentTimeMillis() >= retryAt) {
                s = new Socket();
                try {
                    s.connect(new InetSocketAddress(to[0], Integer.parseInt(to[1])), 2000);
                    target = want;
                    String header;
                    synchronized (this) {
                        header = on("StreamHeader") ? "#Alien RFID Reader Tag Stream, " + identity("", ", ")
                                + ", Time: " + now() + "\r\n" : "";
                    }
                    s.getOutputStream().write(header.getBytes(StandardCharsets.ISO_8859_1));
                } catch (IOException | RuntimeException e) {
                    close(s);
                    s = null;
                    retryAt = System.currentTimeMillis() + 3000;
                }
            }
            if (s != null) {
                String lines;
                synchronized (this) {
                    List<SimulatedTag> seen = acquire();
                    boolean custom = attr("TagStreamFormat").value.equals("Custom");
                    lines = seen.isEmpty() ? ""
                            : formatTags(seen, custom ? attr("TagStreamCustomFormat").value : TEXT_FORMAT) + "\r\n";
                }
                try {
                    s.getOutputStream().write(lines.getBytes(StandardCharsets.ISO_8859_1));
                    s.getOutputStream().flush();
                } catch (IOException e) {
                    close(s);
                    s = null;
                    retryAt = System.currentTimeMillis() + 3000;
                }
            }
            pause(s != null ? 250 + random.nextInt(251) : 500);
        }
        close(s);
    }

    private void serialAcceptLoop() {
        while (!serialServer.isClosed()) {
            try {
                Socket s = serialServer.accept();
                serialClients.add(s);
                daemon(() -> serveSerial(s), "SimulatedReader-serial-client").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** A connection to the serial port: a serial reader (no login, no busy line) or an OEM module. */
    private void serveSerial(Socket s) {
        try (s) {
            if (oem) {
                InputStream in = new BufferedInputStream(s.getInputStream());
                for (byte[] f = readFrame(in); f != null; f = readFrame(in)) {
                    s.getOutputStream().write(oemReply(f));
                    s.getOutputStream().flush();
                }
            } else {
                new Session(s.getInputStream(), s.getOutputStream(), false).run();
            }
        } catch (IOException e) {
            // the line went away
        } finally {
            serialClients.remove(s);
        }
    }

    /** The next DLE STX … DLE ETX frame's bytes (code len data chk, DLE DLE unstuffed); other bytes are skipped. */
    static byte[] readFrame(InputStream in) throws IOException {
        ByteArrayOutputStream f = null;
        boolean dle = false;
        for (int c = in.read(); c >= 0; c = in.read()) {
            if (dle) {
                dle = false;
                if (c == STX) {
                    f = new ByteArrayOutputStream();
                } else if (c == ETX && f != null) {
                    return f.toByteArray();
                } else if (c == DLE && f != null) {
                    f.write(DLE);
                } else {
                    f = null;
                }
            } else if (c == DLE) {
                dle = true;
            } else if (f != null) {
                f.write(c);
            }
        }
        return null;
    }

    /** A frame: DLE STX code len data chk DLE ETX, chk = XOR of code, len and data, DLE bytes doubled. */
    static byte[] frame(int code, byte[] data) {
        int n = Math.min(255, data.length), chk = 0;
        byte[] body = new byte[n + 3];
        body[0] = (byte) code;
        body[1] = (byte) n;
        System.arraycopy(data, 0, body, 2, n);
        for (int i = 0; i < n + 2; i++) {
            chk ^= body[i] & 0xFF;
        }
        body[n + 2] = (byte) chk;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(DLE);
        b.write(STX);
        for (byte x : body) {
            if ((x & 0xFF) == DLE) {
                b.write(DLE);
            }
            b.write(x);
        }
        b.write(DLE);
        b.write(ETX);
        return b.toByteArray();
    }

    /** The OEM module's reply frame to a command frame: 0 = OK, 129 = bad command, 143 = bad data. */
    private synchronized byte[] oemReply(byte[] f) {
        int n = f.length, chk = 0;
        for (int i = 0; i < n - 1; i++) {
            chk ^= f[i] & 0xFF;
        }
        byte[] data = n >= 3 ? Arrays.copyOfRange(f, 2, n - 1) : null, none = new byte[0];
        if (data == null || (f[1] & 0xFF) != data.length || chk != (f[n - 1] & 0xFF)) {
            return frame(143, none);
        }
        switch (f[0] & 0xFF) {
            case 1: return frame(0, attr("ReaderName").value.getBytes(StandardCharsets.ISO_8859_1));
            case 2: return frame(0, attr("ReaderType").value.getBytes(StandardCharsets.ISO_8859_1));
            case 3: if (oemBoot && upgrade.apply()) oemBoot = false; // a version request after lines restarts it
                return frame(0, attr("ReaderVersion").value.getBytes(StandardCharsets.ISO_8859_1));
            case 4: {
                String v = data.length != 4 ? null : normalize(attr("BaudRate"), "" + ByteBuffer.wrap(data).getInt());
                attr("BaudRate").value = v == null ? attr("BaudRate").value : v;
                return frame(v == null ? 143 : 0, none);
            }
            case 209: oemBoot = true; upgrade.begin(); return frame(0, none);
            case 210: firmwareLines += oemBoot && data.length > 0 ? 1 : 0;
                if (oemBoot && data.length > 0) upgrade.line(new String(data, StandardCharsets.ISO_8859_1));
                return frame(!oemBoot ? 129 : data.length == 0 ? 143 : 0, none);
            case 211: oemBoot = false; return frame(0, none);
            default: return frame(129, none);
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                daemon(() -> handle(s), "SimulatedReader-client").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Serves a new connection, or tells it the reader is busy (after a short wait for a closing session). */
    private void handle(Socket s) {
        try (s) {
            synchronized (sessionLock) {
                long end = System.currentTimeMillis() + 500;
                while (client != null && System.currentTimeMillis() < end) {
                    sessionLock.wait(50);
                }
                if (client != null) {
                    s.getOutputStream().write(BUSY.getBytes(StandardCharsets.ISO_8859_1));
                    s.getOutputStream().flush();
                    return;
                }
                client = s;
            }
            s.setSoTimeout(Integer.parseInt(getAttribute("NetworkTimeout")) * 1000);
            new Session(s.getInputStream(), s.getOutputStream(), true).run();
        } catch (IOException | InterruptedException e) {
            // the client went away or timed out
        } finally {
            synchronized (sessionLock) {
                if (client == s) {
                    client = null;
                }
                sessionLock.notifyAll();
            }
        }
    }

    /** One client's session on a byte stream: the TCP port (login) or the serial port (no login, never ends). */
    final class Session {
        private final InputStream in;
        private final OutputStream out;
        private final boolean login;
        private boolean skipLf;

        Session(InputStream in, OutputStream out, boolean login) {
            this.in = new BufferedInputStream(in);
            this.out = new BufferedOutputStream(out);
            this.login = login;
        }

        void run() throws IOException {
            if (login) {
                send("\r\nAlien RFID Reader simulator: " + getAttribute("ReaderName") + "\r\n\r\n");
                while (!login()) {
                    send("\r\nError: Invalid Username and/or Password.\r\n");
                }
                send("\r\n\r\nAlien>");
            }
            for (String line = readLine(); line != null; line = readLine()) {
                boolean quiet = line.startsWith("\u0001");
                String cmd = line.replaceAll("[\\x00-\\x08\\x0A-\\x1F]", "").replace('\t', ' ').trim();
                String lw = cmd.toLowerCase(Locale.ROOT);
                if (login && (lw.equals("q") || lw.equals("quit") || lw.equals("exit"))) {
                    send("Goodbye!\r\n");
                    return;
                }
                String boot = login ? null : upgrade.serialLine(line, cmd, quiet);
                if (boot != null) { // the serial reboot and the bootloader
                    send(boot);
                    continue;
                }
                String reply = execute(cmd);
                if (quiet) {
                    send(reply + "\0");
                } else {
                    send(cmd.isEmpty() ? "\r\nAlien>" : cmd + "\r\n" + reply + "\r\n\r\nAlien>");
                }
                if (login && lw.equals("reboot")) { // a serial line stays open
                    return;
                }
            }
        }

        private boolean login() throws IOException {
            send("Username>");
            String user = readLine();
            send("Password>");
            String pass = readLine();
            if (user == null || pass == null) {
                throw new IOException("closed during login");
            }
            return user.replace("\u0001", "").trim().equalsIgnoreCase("alien")
                    && pass.replace("\u0001", "").trim().equals("password");
        }

        /** A line ended by \r, \n or \r\n; null at the end of the stream. */
        private String readLine() throws IOException {
            StringBuilder sb = new StringBuilder();
            for (int c = in.read(); ; c = in.read()) {
                if (c < 0) {
                    return sb.length() > 0 ? sb.toString() : null;
                }
                if (c == '\n' && skipLf) {
                    skipLf = false;
                    continue;
                }
                skipLf = c == '\r';
                if (c == '\r' || c == '\n') {
                    return sb.toString();
                }
                sb.append((char) c);
            }
        }

        private void send(String s) throws IOException {
            out.write(s.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
    }
}
