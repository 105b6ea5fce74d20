package com.pribezo.readermanager;

import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;
import com.pribezo.enterpriseRFID.discovery.DiscoveryListener;

/**
 * Told of the readers that AlienReaderManager finds: besides added, renewed and
 * removed, a lost reader that comes back and a reader whose attributes changed.
 */
public interface ARMDiscoveryListener extends DiscoveryListener {

	/** A previously expired reader has returned. */
	void readerRecovered(DiscoveryItem di);

	/** An existing reader has changed attributes. */
	void readerChanged(DiscoveryItem di);
}
