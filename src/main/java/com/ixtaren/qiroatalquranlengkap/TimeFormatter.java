package com.ixtaren.qiroatalquranlengkap;

import java.util.Locale;

/** Formats a track's time in milliseconds as m:ss (h:mm:ss from an hour on). */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	public static String format(int millis) {
		// Negative times show as 0:00; part seconds are dropped. For example, 59999 gives "0:59".
		int seconds = Math.max(millis, 0) / 1000;
		if (seconds >= 3600) {
			// For example, 3725000 ms gives "1:02:05".
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
