// Stand-in for the reader maker's tag-collection library (com.pribezo.enterpriseTags): written from this program's calls.
package com.pribezo.enterpriseTags.tags;

import com.pribezo.enterpriseRFID.tags.Tag;
import com.pribezo.enterpriseRFID.util.Converters;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * A named set of TagInfo records. The map holds the collection's properties (NAME, CORPORATE-IMAGE,
 * BACKGROUND-IMAGE, PERSIST-TIME, and PATHNAME/FILENAME: where its file is). Putting null removes the key.
 */
public class TagCollection extends Hashtable<String, Object> {

    private final Vector<TagInfo> tagInfos = new Vector<>();

    public TagCollection() {
    }

    @Override
    public synchronized Object put(String key, Object value) {
        return value == null ? remove(key) : super.put(key, value);
    }

    public int getTagInfoCount() {
        return tagInfos.size();
    }

    public TagInfo getTagInfo(int index) {
        return tagInfos.get(index);
    }

    /**
     * The record whose TAGID is the tag's ID (compared as Converters.reformatTagID gives them); else
     * one of the records without TAGID, the same one for the same tag ID; else null.
     */
    public TagInfo getTagInfo(Tag tag) {
        if (tag == null) {
            return null;
        }
        String id = Converters.reformatTagID(tag.getTagID());
        List<TagInfo> pool = new ArrayList<>();
        for (TagInfo info : tagInfos.toArray(new TagInfo[0])) {
            String infoID = info.getTagID();
            if (infoID == null) {
                pool.add(info);
            } else if (Converters.reformatTagID(infoID).equals(id)) {
                return info;
            }
        }
        return pool.isEmpty() ? null : pool.get(Math.floorMod(id.hashCode(), pool.size()));
    }

    public void addTagInfo(TagInfo tagInfo) {
        if (tagInfo != null) {
            tagInfos.add(tagInfo);
        }
    }

    /** Removes that very record (not an equal one). */
    public void removeTagInfo(TagInfo tagInfo) {
        synchronized (tagInfos) {
            for (int i = 0; i < tagInfos.size(); i++) {
                if (tagInfos.get(i) == tagInfo) {
                    tagInfos.remove(i);
                    return;
                }
            }
        }
    }

    /** Equal properties and equal records in the same order (hashCode, from the properties, stays consistent). */
    @Override
    public synchronized boolean equals(Object o) {
        return o instanceof TagCollection && super.equals(o) && tagInfos.equals(((TagCollection) o).tagInfos);
    }

    @Override
    public synchronized int hashCode() {
        return super.hashCode();
    }

    /** The NAME: shown in lists and menus, and the key the manager selects by. */
    @Override
    public synchronized String toString() {
        Object name = get("NAME");
        return name == null ? "" : name.toString();
    }
}
