// Stand-in for the reader maker's Java library (com.pribezo.enterpriseRFID): written from this program's calls.
package com.pribezo.enterpriseRFID.reader;

/** An older Class 0/1 reader, tried when a manually added address does not answer as a Class 1 reader. */
public class AlienClass01Reader extends AlienClass1Reader {
    public AlienClass01Reader() {
    }

    protected String getReaderClass() {
        return "Class 01";
    }
}
