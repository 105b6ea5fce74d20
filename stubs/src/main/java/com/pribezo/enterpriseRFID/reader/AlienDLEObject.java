// Stand-in for the reader maker's Java library (com.pribezo.enterpriseRFID): written from this program's calls.
package com.pribezo.enterpriseRFID.reader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One command to an OEM module and its reply, in the binary DLE framing:
 * DLE STX code len data... chk DLE ETX (DLE 0x10, STX 0x02, ETX 0x03; len = number of data bytes; chk = XOR of
 * code, len and the data; a 0x10 inside code, len, data or chk is sent twice). The reply's code is its value:
 * 0 = OK, 129 = bad command, 143 = bad data.
 */
public class AlienDLEObject {

    static final int DLE = 0x10, STX = 0x02, ETX = 0x03;

    /** The reply's code (0 = OK, 129 / 143 = error); -1 before a reply. */
    public int replyValueInt = -1;

    private int command;
    private byte[] data = new byte[0];
    /** The reply's data bytes. */
    byte[] replyData = new byte[0];

    public AlienDLEObject() {
    }

    /** A command without data. */
    public void prepareGenericCommand(int code) {
        prepareGenericCommand(code, null);
    }

    /** A command with data (at most 255 bytes). */
    public void prepareGenericCommand(int code, byte[] data) {
        this.command = code & 0xff;
        this.data = (data == null) ? new byte[0] : data.clone();
        this.replyValueInt = -1;
        this.replyData = new byte[0];
    }

    int getCommand() {
        return command;
    }

    /** The command as a frame on the line; more than 255 data bytes is a bad-data error. */
    byte[] toFrame() throws AlienReaderCommandErrorException {
        if (data.length > 255)
            throw new AlienReaderCommandErrorException("Error 143: " + data.length + " data bytes do not fit in one frame");
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 8);
        out.write(DLE);
        out.write(STX);
        int chk = command ^ data.length;
        stuffed(out, command);
        stuffed(out, data.length);
        for (byte b : data) {
            stuffed(out, b & 0xff);
            chk ^= b & 0xff;
        }
        stuffed(out, chk);
        out.write(DLE);
        out.write(ETX);
        return out.toByteArray();
    }

    private static void stuffed(ByteArrayOutputStream out, int b) {
        out.write(b);
        if (b == DLE)
            out.write(DLE);
    }

    /** The reply data as text (ISO-8859-1), without trailing NULs and spaces. */
    String replyText() {
        return new String(replyData, StandardCharsets.ISO_8859_1).replaceAll("[\\s\\x00]+$", "");
    }

    /**
     * Takes the first valid frame in the received text (one char per byte) as this object's reply.
     * Returns false when there is none.
     */
    boolean setReply(CharSequence received) {
        int[] frame = new int[1];
        if (frameEnd(received, frame) < 0)
            return false;
        byte[] p = unstuff(received, frame[0]);
        replyValueInt = p[0] & 0xff;
        replyData = Arrays.copyOfRange(p, 2, p.length - 1);
        return true;
    }

    /**
     * The end (index after DLE ETX) of the first complete and valid frame in the text, or -1. Bytes before a
     * DLE STX, and frames with a wrong length or checksum, are skipped. start[0] gets the frame's start.
     */
    static int frameEnd(CharSequence b, int[] start) {
        int i = 0;
        int n = b.length();
        scan:
        while (i + 1 < n) {
            if (b.charAt(i) != DLE || b.charAt(i + 1) != STX) {
                i++;
                continue;
            }
            int count = 0, chk = 0, len = -1;
            int j = i + 2;
            while (true) {
                if (j >= n)
                    return -1; // not complete yet
                int c = b.charAt(j) & 0xff;
                if (c == DLE) {
                    if (j + 1 >= n)
                        return -1;
                    int d = b.charAt(j + 1) & 0xff;
                    if (d == ETX) {
                        // chk is the XOR of code, len, data and the checksum itself: 0 when they agree
                        if (len >= 0 && count == len + 3 && chk == 0) {
                            if (start != null)
                                start[0] = i;
                            return j + 2;
                        }
                        i = j + 2;
                        continue scan;
                    }
                    if (d == STX) {
                        i = j;
                        continue scan;
                    }
                    if (d != DLE) {
                        i = j + 1;
                        continue scan;
                    }
                    j++; // a doubled DLE is one data byte
                }
                if (count == 1)
                    len = c;
                chk ^= c;
                count++;
                j++;
            }
        }
        return -1;
    }

    /** The unstuffed bytes code, len, data..., chk of the frame starting at start. */
    private static byte[] unstuff(CharSequence b, int start) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int j = start + 2; ; j++) {
            int c = b.charAt(j) & 0xff;
            if (c == DLE) {
                j++;
                if ((b.charAt(j) & 0xff) == ETX)
                    return out.toByteArray();
            }
            out.write(c);
        }
    }
}
