// Stand-in for the reader maker's Java library (com.pribezo.enterpriseRFID): written from this program's calls.
package com.pribezo.enterpriseRFID.tags;

/**
 * One tag as a tag list reports it: its ID, read count, antenna, reader times, protocol, RSSI,
 * speed and the extra ${...} fields; plus the host-side state a TagTable keeps (host times,
 * persist time, smoothed speed and position). TagUtil fills the fields; TagTable merges them.
 */
public class Tag implements Comparable<Tag> {

    /** Weight of a new speed sample in the smoothed speed. */
    private static final double SMOOTHING = 0.3;
    /** Longest time step (s) used to move the smoothed position, so a gap in reads is no jump. */
    private static final double MAX_STEP = 1.0;

    private final String tagID;
    int renewCount;
    int antenna;
    int transmitAntenna;
    int protocol = 2;            // Gen2 unless the list says otherwise
    long discoverTime;           // reader clock, epoch ms (%d %t)
    long renewTime;              // reader clock, epoch ms (%D %T)
    long readerDiscoverTime;     // %d %t of the latest report: same value = same reader list entry
    double rssi;
    double speed;
    int direction;
    boolean hasDirection;        // set when the list has a ${Dir} field
    String tagAuth;              // ${AUTH}; null when the list has none
    String g2Data = "";          // ${G2Data}
    final String[] g2Ops = new String[9];   // ${G2Ops}, ${G2Ops1}..${G2Ops8}

    private int baseCount;       // reads counted before the current reader list entry
    private long hostDiscoverTime;
    private long hostRenewTime;
    private long persistTime = -1;
    private double smoothSpeed;
    private double smoothPosition;

    public Tag(String tagID) {
        this.tagID = tagID;
        long now = System.currentTimeMillis();
        hostDiscoverTime = now;
        hostRenewTime = now;
        discoverTime = now;
        renewTime = now;
        readerDiscoverTime = now;
    }

    public String getTagID() {
        return tagID;
    }

    /** Orders tags by tag ID (the Programmer sorts tag lists with Arrays.sort). */
    public int compareTo(Tag other) {
        return tagID.compareTo(other.tagID);
    }

    public int getRenewCount() {
        return renewCount;
    }

    public void setRenewCount(int renewCount) {
        this.renewCount = renewCount;
    }

    public int getAntenna() {
        return antenna;
    }

    public int getTransmitAntenna() {
        return transmitAntenna;
    }

    /** Reader time of the first read, epoch ms. */
    public long getDiscoverTime() {
        return discoverTime;
    }

    /** Reader time of the last read, epoch ms. */
    public long getRenewTime() {
        return renewTime;
    }

    /** Host clock when this tag was first seen. */
    public long getHostDiscoverTime() {
        return hostDiscoverTime;
    }

    /** How long (ms) the tag stays after its last read; -1 = forever. */
    public long getPersistTime() {
        return persistTime;
    }

    /** persist - (now - last seen), never below 0; -1 = forever. */
    public long getTimeToLive() {
        if (persistTime == -1) {
            return -1;
        }
        return Math.max(0, persistTime - (System.currentTimeMillis() - hostRenewTime));
    }

    public int getProtocol() {
        return protocol;
    }

    public double getRSSI() {
        return rssi;
    }

    /** Speed of the last report, m/s (positive = moving away). */
    public double getSpeed() {
        return speed;
    }

    /** ${Dir} when the list has it, otherwise the sign of the smoothed speed. */
    public int getDirection() {
        if (hasDirection) {
            return direction;
        }
        return smoothSpeed > 0.01 ? 1 : smoothSpeed < -0.01 ? -1 : 0;
    }

    /** Distance (m) from where the tag was first read, moved by the smoothed speed; never below 0. */
    public double getSmoothPosition() {
        return smoothPosition;
    }

    /** Exponentially smoothed speed, m/s. */
    public double getSmoothSpeed() {
        return smoothSpeed;
    }

    /** ${AUTH}: null when absent. */
    public String getTagAuth() {
        return tagAuth;
    }

    /**
     * i = 1..8: ${G2Ops<i>}; i = 0: ${G2Ops}, or when the list has no ${G2Ops}, the numbered
     * results joined by "|". Never null.
     */
    public String getG2Ops(int i) {
        if (i < 0 || i >= g2Ops.length) {
            return "";
        }
        if (g2Ops[i] != null) {
            return g2Ops[i];
        }
        if (i > 0) {
            return "";
        }
        StringBuilder all = new StringBuilder();
        for (int n = 1; n < g2Ops.length; n++) {
            if (g2Ops[n] != null && g2Ops[n].length() > 0) {
                all.append(all.length() > 0 ? "|" : "").append(g2Ops[n]);
            }
        }
        return all.toString();
    }

    /** ${G2Data} for i = 0; "" otherwise or when absent. */
    public String getG2Data(int i) {
        return i == 0 && g2Data != null ? g2Data : "";
    }

    void setPersistTime(long persistTime) {
        this.persistTime = persistTime;
    }

    /** Starts the host clock and the smoothing: when decoded, and again when a TagTable first holds it. */
    void start() {
        hostDiscoverTime = System.currentTimeMillis();
        hostRenewTime = hostDiscoverTime;
        baseCount = 0;
        smoothSpeed = speed;
        smoothPosition = 0;
    }

    /** Merges a newer report of the same tag into this one (TagTable.addTag). */
    void renew(Tag t) {
        // The same reader list entry reports its running count; a new entry counts afresh.
        if (t.readerDiscoverTime != readerDiscoverTime) {
            baseCount = renewCount;
        }
        renewCount = baseCount + t.renewCount;
        readerDiscoverTime = t.readerDiscoverTime;
        long now = System.currentTimeMillis();
        double dt = (t.renewTime > renewTime ? t.renewTime - renewTime : now - hostRenewTime) / 1000.0;
        renewTime = Math.max(renewTime, t.renewTime);
        hostRenewTime = now;
        antenna = t.antenna;
        transmitAntenna = t.transmitAntenna;
        protocol = t.protocol;
        rssi = t.rssi;
        speed = t.speed;
        direction = t.direction;
        hasDirection = t.hasDirection;
        tagAuth = t.tagAuth;
        g2Data = t.g2Data;
        System.arraycopy(t.g2Ops, 0, g2Ops, 0, g2Ops.length);
        smoothSpeed += SMOOTHING * (speed - smoothSpeed);
        smoothPosition = Math.max(0, smoothPosition + smoothSpeed * Math.min(dt, MAX_STEP));
    }

    /** Host time of the last read: TagTable ages tags by it. */
    long getHostRenewTime() {
        return hostRenewTime;
    }
}
