// Stand-in for the reader maker's Java library (com.pribezo.enterpriseRFID): written from this program's calls.
package com.pribezo.enterpriseRFID.util;

import gnu.io.CommPortIdentifier;

import java.io.File;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

/**
 * The serial ports of this computer, through gnu.io (nrjavaserial). gnu.io leaves out a port while it is open,
 * so a port listed once stays listed while its device is there; on Linux, every /dev/ttyUSB* and /dev/ttyACM*
 * entry that exists is listed too (also symlinks such as a pseudo-terminal bridged by socat).
 */
public class SerialManager {

    /** Every port listed so far. */
    private static final Set<String> SEEN = new LinkedHashSet<String>();

    public SerialManager() {
    }

    /** A new Vector of port names (Strings) at each call; empty when serial ports cannot be used. Never null. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Vector getSerialPortList() {
        Set<String> names = new LinkedHashSet<String>();
        try {
            Class.forName("gnu.io.RXTXCommDriver"); // fails when its native library cannot be loaded
            Enumeration e = CommPortIdentifier.getPortIdentifiers();
            while (e.hasMoreElements()) {
                CommPortIdentifier id = (CommPortIdentifier) e.nextElement();
                if (id.getPortType() == CommPortIdentifier.PORT_SERIAL)
                    names.add(id.getName());
            }
        } catch (Exception | LinkageError e) {
            return new Vector(); // no native library: no serial ports
        }
        synchronized (SEEN) {
            for (String name : SEEN)
                if (new File(name).exists())
                    names.add(name);
        }
        String[] dev = new File("/dev").list();
        if (dev != null) {
            Arrays.sort(dev);
            for (String name : dev)
                if (name.matches("tty(USB|ACM)\\d+") && new File("/dev", name).exists())
                    names.add("/dev/" + name);
        }
        synchronized (SEEN) {
            SEEN.addAll(names);
        }
        return new Vector(names);
    }
}
