// Stand-in for the reader maker's Java library (com.pribezo.enterpriseRFID): written from this program's calls.
package com.pribezo.enterpriseRFID.reader;

import java.nio.ByteBuffer;

/**
 * An OEM reader module on a serial line. It speaks binary DLE frames (see AlienDLEObject), no text commands:
 * 1 = reader name, 2 = reader type, 3 = version, 4 = set baud rate (4 bytes, big-endian), and the bootloader's
 * 209 (enter), 210 (one firmware line), 211 (leave). open() with validateOpen checks that a module answers code 3.
 */
public class AlienClassOEMReader extends AlienClass1Reader {

    /** The rates resetBaudRate tries, in this order. */
    private static final int[] BAUD_RATES = {115200, 57600, 38400, 19200, 9600};

    /** The longest wait at each rate while hunting. */
    private static final int HUNT_WAIT = 1000;

    public AlienClassOEMReader() {
    }

    public AlienClassOEMReader(String address) {
        super(address);
    }

    protected String getReaderClass() {
        return "Class OEM";
    }

    /** No text prompt: a module must answer a version request (code 3) with a frame. */
    void validateLink() throws AlienReaderException {
        AlienDLEObject probe = new AlienDLEObject();
        probe.prepareGenericCommand(3);
        try {
            issueReaderCommand(probe);
        } catch (AlienReaderTimeoutException e) {
            throw new AlienReaderTimeoutException("No OEM module answers on " + getAddress());
        }
    }

    /** Sends the command frame and reads the reply frame into the same object; no valid reply in time: Timeout. */
    public void issueReaderCommand(AlienDLEObject command) throws AlienReaderException {
        issue(command, 0);
    }

    private void issue(AlienDLEObject command, int wait) throws AlienReaderException {
        String reply = exchange(command.toFrame(), b -> AlienDLEObject.frameEnd(b, null), wait,
                "OEM command " + command.getCommand());
        command.setReply(reply);
    }

    /** A command without data whose reply must be OK; returns the reply's data as text. */
    private String ask(int code) throws AlienReaderException {
        AlienDLEObject c = new AlienDLEObject();
        c.prepareGenericCommand(code);
        issueReaderCommand(c);
        if (c.replyValueInt != 0)
            throw new AlienReaderCommandErrorException("Error " + c.replyValueInt + ": the module refused command " + code);
        return c.replyText();
    }

    public String getReaderName() throws AlienReaderException {
        return ask(1);
    }

    public String getReaderType() throws AlienReaderException {
        return ask(2);
    }

    public String getReaderVersion() throws AlienReaderException {
        return ask(3);
    }

    /** Sets the module's baud rate (code 4); when it has said OK, the host side of the port follows. */
    public void setBaudRate(int baudRate) throws AlienReaderException {
        AlienDLEObject c = new AlienDLEObject();
        c.prepareGenericCommand(4, ByteBuffer.allocate(4).putInt(baudRate).array());
        issueReaderCommand(c);
        if (c.replyValueInt != 0)
            throw new AlienReaderCommandErrorException("Error " + c.replyValueInt + ": the module refused " + baudRate + " baud");
        pause(50); // the module switches after its answer has gone out
        changeBaudRate(baudRate);
    }

    /**
     * Finds the module's baud rate (a version request at 115200, 57600, 38400, 19200 and 9600 baud, until one is
     * answered), sets it to 115200 and returns the rate it had. Opens the port when it is not open, and leaves it
     * open at 115200.
     */
    public int resetBaudRate() throws AlienReaderException {
        if (!isOpen())
            openUnchecked();
        for (int rate : BAUD_RATES) {
            changeBaudRate(rate);
            AlienDLEObject probe = new AlienDLEObject();
            probe.prepareGenericCommand(3);
            try {
                issue(probe, HUNT_WAIT);
            } catch (AlienReaderTimeoutException e) {
                continue;
            }
            if (rate != 115200)
                setBaudRate(115200);
            return rate;
        }
        changeBaudRate(115200);
        close();
        throw new AlienReaderTimeoutException("No OEM module answers on " + getAddress() + " at any baud rate");
    }

    private static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
