// Stand-in for the reader maker's Java library (com.pribezo.enterpriseRFID): written from this program's calls.
package com.pribezo.enterpriseRFID.reader;

/** The reader cannot be reached, is busy, refused the login, or is not open. */
public class AlienReaderConnectionException extends AlienReaderException {
    public AlienReaderConnectionException(String message) {
        super(message);
    }
}
