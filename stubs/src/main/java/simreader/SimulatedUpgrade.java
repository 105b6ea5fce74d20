// Stand-in for an RFID reader device: how the simulated reader takes a firmware upgrade.
package simreader;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The simulated reader's firmware upgrades, on each path the Gateway's upgrade wizard uses:
 * <ul>
 * <li>network: "ping host port" tests a connection; a Reboot with NetworkUpgrade = On connects to
 * UpgradeIPAddress:UpgradePort and answers the upgrade service (each command a line, each reply ending in a NUL:
 * HELLO, FLASH …, the firmware lines and DONE get ACK, IDENTIFY gets "MAC:…, TYPE:r.l.radio, VER: …, VER: …,
 * VER: …", BYE ends);</li>
 * <li>web: POST /cgi-bin/upgrade.cgi (HTTP Basic login, multipart file "uploadedFile", a .aef or .aed file) on
 * 127.0.0.1 at the web port; the answer is two lines, unpack and install, "0" each (else "1" and the error);</li>
 * <li>serial: after Reboot it offers the bootloader ("CTRL-B"); there it answers an empty line with its prompt
 * "Bootloader>", takes Flash …, the firmware lines and DONE, and RUN starts the new firmware ("Boot> Ready");</li>
 * <li>OEM module: 209 enters the bootloader, 210 takes a line; the first version request after lines restarts it.</li>
 * </ul>
 * A firmware file names its version in a line "Version: 1.2.3"; after the upgrade the reader reports that version.
 * The reader connects to loopback addresses only.
 */
final class SimulatedUpgrade {
    private static final Pattern VERSION = Pattern.compile("(?i)version\\s*[:=]?\\s*(\\d+(\\.\\d+)*)");

    private final SimulatedReader reader;
    int webPort = -1;
    private HttpServer web;
    private String version;
    private int lines;
    private boolean ctrlB, bootloader, flashing;

    SimulatedUpgrade(SimulatedReader reader) {
        this.reader = reader;
    }

    // ---------------------------------------------------------------- the new firmware

    /** A new upgrade begins: no lines taken yet. */
    void begin() {
        synchronized (reader) {
            version = null;
            lines = 0;
        }
    }

    /** One line of firmware. */
    void line(String line) {
        Matcher m = VERSION.matcher(line);
        synchronized (reader) {
            lines++;
            version = version == null && m.find() ? m.group(1) : version;
        }
    }

    /** The new firmware runs: the reader reports the version the file named. False when no line came. */
    boolean apply() {
        synchronized (reader) {
            if (version != null) {
                reader.setAttribute("ReaderVersion", version);
            }
            boolean took = lines > 0;
            begin();
            return took;
        }
    }

    // ---------------------------------------------------------------- network upgrade

    /** "ping host port": Ping = OK when a TCP connection to host:port opens. */
    String ping(String args) {
        String[] a = args.split("[\\s:]+");
        try (Socket s = connect(a[0], Integer.parseInt(a[1]))) {
            return "Ping = OK";
        } catch (IOException | RuntimeException e) {
            return "Error: No connection to " + args + ".";
        }
    }

    private static Socket connect(String host, int port) throws IOException {
        InetAddress address = InetAddress.getByName(host);
        if (!address.isLoopbackAddress()) {
            throw new IOException(host + " is not a loopback address");
        }
        Socket s = new Socket();
        s.connect(new InetSocketAddress(address, port), 2000);
        return s;
    }

    /** After a Reboot with NetworkUpgrade = On: the reader boots (1 s), then asks the upgrade service. */
    void rebooted() {
        if (!"On".equals(reader.getAttribute("NetworkUpgrade"))) {
            return;
        }
        String host = reader.getAttribute("UpgradeIPAddress");
        int port = Integer.parseInt(reader.getAttribute("UpgradePort"));
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(1000);
                try (Socket s = connect(host, port)) {
                    serveEngine(s);
                }
            } catch (IOException | InterruptedException e) {
                // no upgrade service there: the old firmware runs on
            }
        }, "SimulatedReader-network-upgrade");
        t.setDaemon(true);
        t.start();
    }

    private void serveEngine(Socket s) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
        OutputStream out = s.getOutputStream();
        begin();
        String cmd;
        for (cmd = in.readLine(); cmd != null && !cmd.equals("BYE"); cmd = in.readLine()) {
            if (!cmd.matches("HELLO|IDENTIFY|DONE|FLASH .*")) {
                line(cmd);
            }
            out.write(((cmd.equals("IDENTIFY") ? identity() : "ACK") + "\0").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        if (cmd != null) { // BYE: the new firmware runs; a broken session leaves the old one
            apply();
        }
    }

    /** IDENTIFY: the MAC address, the type codes (reader, locality, radio) and the three application versions. */
    private String identity() {
        String type = reader.getAttribute("ReaderType");
        int at = type.indexOf("ALR-");
        String model = at < 0 || type.length() < at + 8 ? "????" : type.substring(at + 4, at + 8);
        int code = model.endsWith("780") ? 3 : model.endsWith("640") ? 4 : 0;
        return "MAC:" + reader.getAttribute("MACAddress") + ", TYPE:" + code + ".1." + "_8972".indexOf(model.charAt(0))
                + ", VER: " + reader.getAttribute("ReaderVersion") + ", VER: 0.0.0, VER: 0.0.0";
    }

    // ---------------------------------------------------------------- web upgrade

    /** Serves the upgrade page on 127.0.0.1 when a web port is set. */
    void start() throws IOException {
        if (webPort < 0) {
            return;
        }
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), webPort), 0);
        web.createContext("/cgi-bin/upgrade.cgi", ex -> {
            String login = "Basic " + Base64.getEncoder().encodeToString("alien:password".getBytes());
            byte[] reply;
            if (!login.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Reader\"");
                ex.sendResponseHeaders(401, -1);
                ex.close();
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(body);
            String file = name.find() ? name.group(1) : "";
            if (file.endsWith(".aef") || file.endsWith(".aed")) {
                int from = body.indexOf("\r\n\r\n") + 4, to = Math.max(from, body.lastIndexOf("\r\n--"));
                begin();
                for (String line : body.substring(from, to).split("\r?\n")) {
                    line(line);
                }
                apply();
                reply = "0\n0\n".getBytes(StandardCharsets.ISO_8859_1);
            } else {
                reply = ("1\nNot a firmware file: " + file + "\n").getBytes(StandardCharsets.ISO_8859_1);
            }
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        web.start();
    }

    void stop() {
        if (web != null) {
            web.stop(0);
        }
    }

    // ---------------------------------------------------------------- serial bootloader

    /**
     * A line on the serial port: the whole answer to send while the reboot or the bootloader handles it, or null when
     * the reader answers it as usual.
     */
    String serialLine(String line, String cmd, boolean quiet) {
        synchronized (reader) {
            return bootloader(line, cmd, quiet ? "\0" : "\r\n");
        }
    }

    private String bootloader(String line, String cmd, String end) {
        if (ctrlB && line.indexOf('\u0002') >= 0) {
            ctrlB = false;
            bootloader = true;
            flashing = false;
            begin();
            return "Bootloader> Ready\r\n";
        }
        if (!bootloader) {
            ctrlB = cmd.equalsIgnoreCase("reboot");
            return ctrlB ? reader.execute(cmd) + end + "\r\nRebooting...\r\nPress CTRL-B for the bootloader\r\n" : null;
        }
        if (cmd.isEmpty()) {
            return "\r\nBootloader>\0";
        }
        if (cmd.equalsIgnoreCase("RUN")) {
            bootloader = false;
            apply();
            return "RUN = OK" + end + "\r\nStarting the application...\r\nBoot> Ready\r\n";
        }
        if (cmd.matches("(?i)DONE|FLASH .*")) {
            flashing = !cmd.equalsIgnoreCase("DONE");
        } else if (flashing && !cmd.matches("(?i)get .*")) {
            line(cmd);
        } else {
            return SimulatedReader.ERR1 + end;
        }
        return "OK" + end;
    }
}
