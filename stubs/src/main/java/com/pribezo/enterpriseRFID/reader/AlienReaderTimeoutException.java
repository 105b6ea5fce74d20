// Stand-in for the reader maker's Java library (com.pribezo.enterpriseRFID): written from this program's calls.
package com.pribezo.enterpriseRFID.reader;

/** No (complete) reply arrived from the reader within the timeout. */
public class AlienReaderTimeoutException extends AlienReaderException {
    public AlienReaderTimeoutException(String message) {
        super(message);
    }
}
