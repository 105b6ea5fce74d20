// Stand-in for the reader maker's Java library (com.pribezo.enterpriseRFID): written from this program's calls.
package com.pribezo.enterpriseRFID.tags;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host-side list of tags in the field. addTag merges reports by tag ID (tagAdded for a new
 * ID, tagRenewed for a known one); removeOldTags drops tags not read within the persist time
 * (tagRemoved). The listener is called outside the table's lock.
 */
public class TagTable {

    private final Map<String, Tag> tags = new LinkedHashMap<>();
    private TagTableListener listener;
    private int persistTime = 5000;

    public TagTable() {
    }

    /** The flag's meaning is not visible from the callers; it is ignored. */
    public TagTable(boolean flag) {
        this();
    }

    public void setTagTableListener(TagTableListener listener) {
        this.listener = listener;
    }

    /** ms a tag stays after its last read; -1 = forever. Applies to the tags already held too. */
    public synchronized void setPersistTime(int persistTime) {
        this.persistTime = persistTime;
        for (Tag tag : tags.values()) {
            tag.setPersistTime(persistTime);
        }
    }

    /** Adds a new tag or merges a report into the one held. */
    public void addTag(Tag tag) {
        if (tag == null || tag.getTagID() == null) {
            return;
        }
        Tag held;
        boolean added;
        synchronized (this) {
            held = tags.get(tag.getTagID());
            added = held == null;
            if (added) {
                held = tag;
                held.setPersistTime(persistTime);
                held.start();
                tags.put(tag.getTagID(), held);
            } else if (held != tag) {
                held.renew(tag);
            }
        }
        TagTableListener l = listener;
        if (l != null) {
            if (added) {
                l.tagAdded(held);
            } else {
                l.tagRenewed(held);
            }
        }
    }

    /** Drops the tags whose time to live has run out. */
    public void removeOldTags() {
        List<Tag> removed = new ArrayList<>();
        synchronized (this) {
            if (persistTime == -1) {
                return;
            }
            long now = System.currentTimeMillis();
            for (Iterator<Tag> it = tags.values().iterator(); it.hasNext();) {
                Tag tag = it.next();
                if (now - tag.getHostRenewTime() > persistTime) {
                    it.remove();
                    removed.add(tag);
                }
            }
        }
        TagTableListener l = listener;
        if (l != null) {
            for (Tag tag : removed) {
                l.tagRemoved(tag);
            }
        }
    }

    /** The tags held, in the order they were first seen; null when there are none. */
    public synchronized Tag[] getTagList() {
        return tags.isEmpty() ? null : tags.values().toArray(new Tag[0]);
    }

    public synchronized int size() {
        return tags.size();
    }

    /** Forgets all tags, without events. */
    public synchronized void clearTagList() {
        tags.clear();
    }
}
