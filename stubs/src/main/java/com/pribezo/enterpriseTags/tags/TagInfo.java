// Stand-in for the reader maker's tag-collection library (com.pribezo.enterpriseTags): written from this program's calls.
package com.pribezo.enterpriseTags.tags;

import java.util.Hashtable;

/**
 * One record of a tag collection: KEY -> value (TAGID, IMAGE, NAME, ROW-HINT, APPEAR-TEXT, ...).
 * A record without TAGID belongs to the collection's "any tag" pool. Putting null removes the key.
 */
public class TagInfo extends Hashtable<String, Object> implements Cloneable {

    public TagInfo() {
    }

    /** A record for one tag; the ID is kept as given. */
    public TagInfo(String tagID) {
        put("TAGID", tagID);
    }

    @Override
    public synchronized Object put(String key, Object value) {
        return value == null ? remove(key) : super.put(key, value);
    }

    /** The TAGID value, or null for a pool record. */
    public String getTagID() {
        Object id = get("TAGID");
        return id == null ? null : id.toString();
    }

    /** A shallow copy: the same values in a new record. */
    @Override
    public synchronized TagInfo clone() {
        return (TagInfo) super.clone();
    }
}
