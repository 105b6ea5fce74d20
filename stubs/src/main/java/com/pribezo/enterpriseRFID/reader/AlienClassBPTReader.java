// Stand-in for the reader maker's Java library (com.pribezo.enterpriseRFID): written from this program's calls.
package com.pribezo.enterpriseRFID.reader;

/** A Class BPT reader: a Class 1 reader that toString names "Class BPT" (GatewayWindow enables its applications so). */
public class AlienClassBPTReader extends AlienClass1Reader {
    public AlienClassBPTReader() {
    }

    public AlienClassBPTReader(String address) {
        super(address);
    }

    protected String getReaderClass() {
        return "Class BPT";
    }
}
