// Stand-in for the reader maker's Java library (com.pribezo.enterpriseRFID): written from this program's calls.
package com.pribezo.enterpriseRFID.reader;

/** The reader answered a command with an error reply (the message is that reply), or the stream closed. */
public class AlienReaderCommandErrorException extends AlienReaderException {
    public AlienReaderCommandErrorException(String message) {
        super(message);
    }
}
