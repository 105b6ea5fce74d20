// Stand-in for the reader maker's Java library (com.pribezo.enterpriseRFID): written from this program's calls.
package com.pribezo.enterpriseRFID.discovery;

/** A discovery failure: Socket. */
public class AlienDiscoverySocketException extends AlienDiscoveryException {

    public AlienDiscoverySocketException(String message) {
        super(message);
    }
}
