// Stand-in for the reader maker's Java library (com.pribezo.enterpriseRFID): written from this program's calls.
package com.pribezo.enterpriseRFID.discovery;

/** A discovery failure: Serial. */
public class AlienDiscoverySerialException extends AlienDiscoveryException {

    public AlienDiscoverySerialException(String message) {
        super(message);
    }
}
