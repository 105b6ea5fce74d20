// Stand-in for the reader maker's Java library (com.pribezo.enterpriseRFID): written from this program's calls.
package com.pribezo.enterpriseRFID.tags;

/** Told by a TagTable when a tag appears, is read again, or ages out. */
public interface TagTableListener {

    void tagAdded(Tag tag);

    void tagRenewed(Tag tag);

    void tagRemoved(Tag tag);
}
