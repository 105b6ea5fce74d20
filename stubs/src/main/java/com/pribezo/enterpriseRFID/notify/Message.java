// Stand-in for the reader maker's Java library (com.pribezo.enterpriseRFID): written from this program's calls.
package com.pribezo.enterpriseRFID.notify;

import com.pribezo.enterpriseRFID.tags.Tag;

/**
 * What a reader sent to the program: a notification (its reason is the notification's reason,
 * or "" when it gives none) or a line of a stream ("TAG STREAM", "IO STREAM").
 */
public class Message {

    private String readerIPAddress;
    private String reason;
    private String rawData;
    private Tag[] tagList;

    public Message(String readerIPAddress, String reason, String rawData, Tag[] tagList) {
        this.readerIPAddress = readerIPAddress;
        this.reason = reason;
        this.rawData = rawData;
        this.tagList = tagList;
    }

    public String getReaderIPAddress() { return readerIPAddress; }
    public String getReason() { return reason; }
    public String getRawData() { return rawData; }

    /** The tags of the message, or null when it holds none. */
    public Tag[] getTagList() { return tagList; }

    public int getTagCount() {
        return (tagList == null) ? 0 : tagList.length;
    }

    public Tag getTag(int index) {
        return (tagList == null || index < 0 || index >= tagList.length) ? null : tagList[index];
    }
}
