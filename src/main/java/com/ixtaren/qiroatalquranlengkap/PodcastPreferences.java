package com.ixtaren.qiroatalquranlengkap;

import android.content.Context;

/** The player settings that the screens read. */
public final class PodcastPreferences {

	/**
	 * Holds only static methods, so it is never made.
	 */
	private PodcastPreferences() {
	}

	/** The app has one player type: AudioService streams every track. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
