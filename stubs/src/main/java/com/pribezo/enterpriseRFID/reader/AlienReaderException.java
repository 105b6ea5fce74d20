// Stand-in for the reader maker's Java library (com.pribezo.enterpriseRFID): written from this program's calls.
package com.pribezo.enterpriseRFID.reader;

/** Any failure talking to a reader; the message says what went wrong. */
public class AlienReaderException extends Exception {
    public AlienReaderException(String message) {
        super(message);
    }
}
