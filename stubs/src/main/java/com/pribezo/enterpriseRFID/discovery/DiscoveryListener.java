// Stand-in for the reader maker's Java library (com.pribezo.enterpriseRFID): written from this program's calls.
package com.pribezo.enterpriseRFID.discovery;

/** Told when a discovery service finds, hears again or loses a reader. */
public interface DiscoveryListener {

    void readerAdded(DiscoveryItem discoveryItem);

    void readerRenewed(DiscoveryItem discoveryItem);

    void readerRemoved(DiscoveryItem discoveryItem);
}
