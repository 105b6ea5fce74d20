// Stand-in for the reader maker's Java library (com.pribezo.enterpriseRFID): written from this program's calls.
package com.pribezo.enterpriseRFID.discovery;

/** The base of the discovery failures. Not a reader exception: callers catch both apart. */
public class AlienDiscoveryException extends Exception {

    public AlienDiscoveryException(String message) {
        super(message);
    }
}
