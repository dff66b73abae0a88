package com.ixtaren.qiroatalquranlengkap;

/** One track's entry in a cache index: its state, whether its file is downloaded, the file, and a count the screens reset. */
public class CacheItem {

	/** The cache's states (READY and after) and the screens' playback marks (NONE and after). */
	public enum CacheState {
		/**
		 * Order matters: the cache's states run from READY to ERROR, the screens' marks from NONE
		 * on.
		 */
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, NONE, PLAYING, STREAMING, STOPPED, PAUSED
	}

	/**
	 * A new entry starts outside the cache's states, as NONE.
	 */
	public CacheState state = CacheState.NONE;
	/** The file is downloaded and kept. */
	public boolean flagged;
	/** The file, as stored: a name in the cache directory or an absolute path; "" for none. */
	public String path = "";
	/**
	 * Starts at 0.
	 */
	public int count;

	/** A new entry that holds nothing. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
