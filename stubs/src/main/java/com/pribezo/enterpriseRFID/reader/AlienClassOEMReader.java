// Stand-in for the reader maker's Java library (com.pribezo.enterpriseRFID): written from this program's calls.
package com.pribezo.enterpriseRFID.reader;

/** A serial OEM reader module (its DLE binary framing is not written yet). */
public class AlienClassOEMReader extends AlienClass1Reader {
    public AlienClassOEMReader() {
    }

    public AlienClassOEMReader(String address) {
        super(address);
    }

    protected String getReaderClass() {
        return "Class OEM";
    }
}
