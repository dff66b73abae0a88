package com.ixtaren.qiroatalquranlengkap;

/** The playback settings the cache follows, held for the process: caching, and restarting queued downloads by themselves. */
public final class PlaybackPrefs {

	/**
	 * Plain statics that are never stored: both return to true whenever the process starts again.
	 */
	static boolean cacheEnabled = true;
	static boolean autoDownloadEnabled = true;

	public static boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public static boolean isAutoDownloadEnabled() {
		return autoDownloadEnabled;
	}
}
