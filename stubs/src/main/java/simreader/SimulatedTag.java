// Stand-in for an RFID reader device: a simulated reader for runs and tests.
package simreader;

import java.util.Arrays;
import java.util.Random;

/**
 * One simulated Gen2 tag: its memory banks (reserved, EPC, TID, user), passwords, lock states, user block
 * permalocks and read locks, killed flag, antenna, RSSI and speed, plus what the reader's tag list keeps about it
 * (discovery and last-seen times, read count, results of the last tag ops).
 */
public class SimulatedTag {
    /** Lock states. */
    public static final int UNLOCKED = 0, LOCKED = 1, PERMALOCKED = 2, PERMAUNLOCKED = 3;
    /** Lockable areas. */
    public static final int KILL = 0, ACCESS = 1, EPC = 2, USER = 3;
    /** User memory block size (Higgs-3 style: 8 blocks of 8 bytes; bit 0x80 of a block mask = block 0). */
    public static final int BLOCK = 8;

    /** A Gen2 memory error; code is the Gen2 error code (3 overrun, 4 locked, 0x0F other). */
    public static class TagError extends RuntimeException {
        public final int code;

        public TagError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private byte[] epc;
    private byte[] tid;
    private byte[] user = new byte[64];
    private byte[] killPwd = new byte[4];
    private byte[] accessPwd = new byte[4];
    private final int[] locks = new int[4];
    private int permalockedBlocks, hiddenBlocks;
    private boolean killed;
    private int antenna;
    private double rssi = 1500.0, speed;

    // what the reader's tag list keeps (guarded by the reader)
    boolean listed;
    long discovered, lastSeen;
    int count;
    double lastRssi;
    final String[] ops = new String[9];

    /** A tag with this EPC (hex, spaces allowed) and an Alien Higgs-3 TID whose serial derives from the EPC. */
    public SimulatedTag(String epcHex) {
        setEpc(epcHex);
        Random r = new Random(Arrays.hashCode(epc));
        tid = new byte[24];
        tid[0] = (byte) 0xE2; tid[1] = 0x00; tid[2] = 0x34; tid[3] = 0x12;
        for (int i = 4; i < 12; i++) {
            tid[i] = (byte) r.nextInt(256);
        }
        rssi = 1000 + r.nextInt(2000);
    }

    public synchronized String getEpc() { return hex(epc); }
    public synchronized void setEpc(String hex) { epc = even(hex(hex)); }
    public synchronized String getTid() { return hex(tidNow()); }
    public synchronized void setTid(String hex) { tid = hex(hex); }
    public synchronized String getUser() { return hex(user); }
    public synchronized void setUser(String hex) { user = hex(hex); }
    public synchronized String getAccessPwd() { return hex(accessPwd); }
    public synchronized void setAccessPwd(String hex) { accessPwd = pwd(hex(hex)); }
    public synchronized String getKillPwd() { return hex(killPwd); }
    public synchronized void setKillPwd(String hex) { killPwd = pwd(hex(hex)); }
    public synchronized int getLock(int area) { return locks[area]; }
    public synchronized void setLock(int area, int state) { locks[area] = state; }
    public synchronized int getPermalockedBlocks() { return permalockedBlocks; }
    public synchronized int getHiddenBlocks() { return hiddenBlocks; }
    public synchronized boolean isKilled() { return killed; }
    public synchronized void setKilled(boolean killed) { this.killed = killed; }
    public synchronized int getAntenna() { return antenna; }
    public synchronized void setAntenna(int antenna) { this.antenna = antenna; }
    public synchronized double getRssi() { return rssi; }
    public synchronized void setRssi(double rssi) { this.rssi = rssi; }
    public synchronized double getSpeed() { return speed; }
    public synchronized void setSpeed(double speed) { this.speed = speed; }
    /** Read count in the reader's tag list (0 when not listed). */
    public synchronized int getCount() { return count; }

    @Override
    public String toString() {
        return "SimulatedTag[" + getEpc() + (killed ? ", killed" : "") + "]";
    }

    synchronized byte[] epcBytes() { return epc.clone(); }

    /** True when the Alien TID bytes (E2 00 3x ..) mark an Alien chip. */
    synchronized boolean isAlien() {
        return tid.length >= 4 && (tid[0] & 0xFF) == 0xE2 && (tid[2] & 0xF0) == 0x30;
    }

    // ---- memory ----

    /** The whole bank as the tag holds it now. */
    synchronized byte[] bank(int bank) {
        switch (bank) {
            case 0: {
                byte[] m = Arrays.copyOf(killPwd, 8);
                System.arraycopy(accessPwd, 0, m, 4, 4);
                return m;
            }
            case 1: {
                byte[] m = new byte[4 + epc.length];
                int pc = (epc.length / 2) << 11;
                m[2] = (byte) (pc >> 8);
                m[3] = (byte) pc;
                System.arraycopy(epc, 0, m, 4, epc.length);
                int crc = crc16(m, 2, m.length - 2);
                m[0] = (byte) (crc >> 8);
                m[1] = (byte) crc;
                return m;
            }
            case 2: return tidNow();
            case 3: return user.clone();
            default: throw new TagError(3, "Memory overrun");
        }
    }

    /** The TID; for a Higgs-3 (E2003412) bytes 18..21 show the lock states, block permalocks and read locks. */
    private byte[] tidNow() {
        byte[] t = tid.clone();
        if (t.length >= 22 && (t[0] & 0xFF) == 0xE2 && t[1] == 0 && t[2] == 0x34 && t[3] == 0x12) {
            t[18] = 0;
            t[19] = 0;
            bit(t, 18, 7, !locked(ACCESS)); bit(t, 19, 0, !perma(ACCESS));
            bit(t, 18, 3, !locked(KILL)); bit(t, 18, 4, !perma(KILL));
            bit(t, 18, 5, !locked(EPC)); bit(t, 18, 6, !perma(EPC));
            bit(t, 19, 1, !locked(USER)); bit(t, 19, 2, !perma(USER));
            t[20] = (byte) ~permalockedBlocks;
            t[21] = (byte) ~hiddenBlocks;
        }
        return t;
    }

    private static void bit(byte[] b, int index, int pos, boolean on) {
        if (on) {
            b[index] |= (byte) (0x80 >> pos);
        }
    }

    private boolean locked(int area) { return locks[area] == LOCKED || locks[area] == PERMALOCKED; }
    private boolean perma(int area) { return locks[area] == PERMALOCKED || locks[area] == PERMAUNLOCKED; }

    private boolean writable(int area, boolean secured) {
        return locks[area] != PERMALOCKED && (locks[area] != LOCKED || secured);
    }

    /** Reads wordLen words (0 = to the end of the bank) from wordPtr. */
    synchronized byte[] read(int bank, int wordPtr, int wordLen, boolean secured) {
        byte[] m = bank(bank);
        int from = wordPtr * 2, to = wordLen == 0 ? m.length : from + wordLen * 2;
        if (wordPtr < 0 || wordLen < 0 || from >= m.length || to > m.length) {
            throw new TagError(3, "Memory overrun");
        }
        if (bank == 0 && !secured && (from < 4 && locked(KILL) || to > 4 && locked(ACCESS))) {
            throw new TagError(4, "Memory locked");
        }
        if (bank == 3 && !secured && (blocks(from, to) & hiddenBlocks) != 0) {
            throw new TagError(4, "Memory locked");
        }
        return Arrays.copyOfRange(m, from, to);
    }

    /** The block mask (0x80 = block 0) of the user blocks that bytes [from, to) touch. */
    private static int blocks(int from, int to) {
        int mask = 0;
        for (int b = from / BLOCK; b < 8 && b * BLOCK < to; b++) {
            mask |= 0x80 >> b;
        }
        return mask;
    }

    /** Writes data at wordPtr (words of 2 bytes). */
    synchronized void write(int bank, int wordPtr, byte[] data, boolean secured) {
        int off = wordPtr * 2, end = off + data.length;
        switch (bank) {
            case 0: {
                if (off < 0 || end > 8) throw new TagError(3, "Memory overrun");
                if (off < 4 && !writable(KILL, secured) || end > 4 && !writable(ACCESS, secured)) {
                    throw new TagError(4, "Memory locked");
                }
                byte[] m = bank(0);
                System.arraycopy(data, 0, m, off, data.length);
                killPwd = Arrays.copyOfRange(m, 0, 4);
                accessPwd = Arrays.copyOfRange(m, 4, 8);
                return;
            }
            case 1: {
                if (off < 0 || end > 4 + 62) throw new TagError(3, "Memory overrun");
                if (!writable(EPC, secured)) throw new TagError(4, "Memory locked");
                byte[] cur = bank(1);
                byte[] m = Arrays.copyOf(cur, Math.max(cur.length, end));
                System.arraycopy(data, 0, m, off, data.length);
                // a write over the PC word sets the EPC length; otherwise the EPC grows to hold the data
                int len = off <= 2 && end >= 4 ? ((m[2] & 0xFF) >> 3) * 2 : m.length - 4;
                epc = Arrays.copyOfRange(m, 4, 4 + len);
                return;
            }
            case 3: {
                if (off < 0 || end > user.length) throw new TagError(3, "Memory overrun");
                if (!writable(USER, secured) || (blocks(off, end) & permalockedBlocks) != 0) {
                    throw new TagError(4, "Memory locked");
                }
                System.arraycopy(data, 0, user, off, data.length);
                return;
            }
            case 2: throw new TagError(4, "Memory locked");
            default: throw new TagError(3, "Memory overrun");
        }
    }

    /** Programs a new EPC (any even length up to 62 bytes). */
    synchronized void writeEpc(byte[] data, boolean secured) {
        if (data.length > 62) throw new TagError(3, "Memory overrun");
        if (!writable(EPC, secured)) throw new TagError(4, "Memory locked");
        epc = even(data);
    }

    /** Gen2 lock of one area; needs the secured state (access password matched). */
    synchronized void lock(int area, int state, boolean secured) {
        int cur = locks[area];
        if (!secured || cur == PERMALOCKED && state != PERMALOCKED
                || cur == PERMAUNLOCKED && (state == LOCKED || state == PERMALOCKED)) {
            throw new TagError(4, "Memory locked");
        }
        if (!(cur == PERMAUNLOCKED && state == UNLOCKED)) {
            locks[area] = state;
        }
    }

    /** Permalocks the user blocks in mask (added to those already permalocked). */
    synchronized void permalockBlocks(int mask, boolean secured) {
        if (!secured || !writable(USER, true)) throw new TagError(4, "Memory locked");
        permalockedBlocks = (permalockedBlocks | mask) & 0xFF;
    }

    /** Sets the read-locked (hidden) user blocks to mask. */
    synchronized void hideBlocks(int mask, boolean secured) {
        if (!secured) throw new TagError(4, "Memory locked");
        hiddenBlocks = mask & 0xFF;
    }

    /** Kills the tag if the password matches a non-zero kill password. */
    synchronized void kill(byte[] pwd) {
        if (killed || Arrays.equals(killPwd, new byte[4]) || !Arrays.equals(killPwd, pwd(pwd))) {
            throw new TagError(0x0F, "Kill failed");
        }
        killed = true;
    }

    synchronized boolean securedWith(byte[] pwd) {
        return Arrays.equals(accessPwd, pwd(pwd));
    }

    /** True when bitLen bits of the bank from bitPtr equal the first bitLen bits of data. */
    synchronized boolean matches(int bank, int bitPtr, int bitLen, byte[] data) {
        byte[] m = bank(bank);
        if (bitPtr + bitLen > m.length * 8 || bitLen > data.length * 8) {
            return false;
        }
        for (int i = 0; i < bitLen; i++) {
            int a = (m[(bitPtr + i) >> 3] >> (7 - ((bitPtr + i) & 7))) & 1;
            int b = (data[i >> 3] >> (7 - (i & 7))) & 1;
            if (a != b) {
                return false;
            }
        }
        return true;
    }

    // ---- helpers ----

    /** Hex text (spaces, commas and colons ignored) to bytes; IllegalArgumentException when it is not hex. */
    public static byte[] hex(String s) {
        String h = s.replaceAll("[\\s,:]", "");
        if (h.length() % 2 != 0 || !h.matches("[0-9A-Fa-f]*")) {
            throw new IllegalArgumentException("not hex: " + s);
        }
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** "E2 00 34 12" */
    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(sb.length() > 0 ? " " : "").append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    /** "E200 3412" */
    static String words(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            sb.append(i > 0 && i % 2 == 0 ? " " : "").append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }

    /** Pads to a whole number of 16-bit words. */
    static byte[] even(byte[] b) {
        return b.length % 2 == 0 ? b : Arrays.copyOf(b, b.length + 1);
    }

    /** A 4-byte password: shorter values are padded on the left, longer ones keep their last 4 bytes. */
    static byte[] pwd(byte[] b) {
        byte[] p = new byte[4];
        int n = Math.min(4, b.length);
        System.arraycopy(b, b.length - n, p, 4 - n, n);
        return p;
    }

    /** CRC-16 of the EPC bank (CCITT polynomial, preset 0xFFFF, inverted). */
    static int crc16(byte[] b, int off, int len) {
        int crc = 0xFFFF;
        for (int i = off; i < off + len; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return ~crc & 0xFFFF;
    }
}
