// Stand-in for the reader maker's Java library (com.pribezo.enterpriseRFID): written from this program's calls.
package com.pribezo.enterpriseRFID.discovery;

/** A discovery failure: UnknownReader. */
public class AlienDiscoveryUnknownReaderException extends AlienDiscoveryException {

    public AlienDiscoveryUnknownReaderException(String message) {
        super(message);
    }
}
