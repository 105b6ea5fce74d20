// Stand-in for the reader maker's Java library (com.pribezo.enterpriseRFID): written from this program's calls.
package com.pribezo.enterpriseRFID.notify;

/** A message that could not be decoded; its reason tells why. */
public class ErrorMessage extends Message {

    public ErrorMessage(String readerIPAddress, String rawData, String error) {
        super(readerIPAddress, error, rawData, null);
    }
}
