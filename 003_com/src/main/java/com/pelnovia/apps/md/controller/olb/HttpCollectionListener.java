package com.pelnovia.apps.md.controller.olb;

import java.util.List;

public interface HttpCollectionListener {
	
	// Return a list of specs that a response must match for this
	// listener to get called on a collection 'hit'.
	public List<HttpCollectorSpec> getCollectionSpecs();
	

	/**
	 * Called when the collected stream is closed. At that point the collector holds every byte the
	 * reader consumed.
	 */
	public void collectionFinished(HttpCollector collector);

}
