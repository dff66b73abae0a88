package com.ixtaren.qiroatalquranlengkap;

/** What follows the states of a cache's items; the cache service is one, and hands them on to its StatusListener. */
public interface StatusDialog {

	/** Told of each change of an item, by its key, with the item's state. */
	interface StatusListener {
		void onStatusChanged(String fileName, CacheItem.CacheState state);
	}
}
