// Stand-in for the reader maker's Java library (com.pribezo.enterpriseRFID): written from this program's calls.
package com.pribezo.enterpriseRFID.discovery;

import java.util.LinkedHashMap;
import java.util.Map;

/** What the discovery services share: the readers found, by key, and the listener told of them. */
abstract class DiscoveryItemTable {

    protected DiscoveryListener discoveryListener;
    protected final Map<String, DiscoveryItem> items = new LinkedHashMap<String, DiscoveryItem>();

    public void setDiscoveryListener(DiscoveryListener discoveryListener) { this.discoveryListener = discoveryListener; }

    /** A snapshot of the readers found. */
    public DiscoveryItem[] getDiscoveryItems() {
        synchronized (items) {
            return items.values().toArray(new DiscoveryItem[0]);
        }
    }

    /** Forgets a reader, known or not, and tells the listener it is removed. */
    public void discoveryItemExpired(DiscoveryItem item) {
        synchronized (items) {
            items.remove(item.toKey());
        }
        if (discoveryListener != null)
            discoveryListener.readerRemoved(item);
    }

    public void allDiscoveryItemsExpired() {
        DiscoveryItem[] all = getDiscoveryItems();
        for (int i = 0; i < all.length; i++)
            discoveryItemExpired(all[i]);
    }
}
