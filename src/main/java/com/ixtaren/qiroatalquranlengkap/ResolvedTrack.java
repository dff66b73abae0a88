package com.ixtaren.qiroatalquranlengkap;

import java.util.Locale;

/** What a live stream's server status page says: listeners, status, bitrate and the song on air. */
public class ResolvedTrack {

	/**
	 * All numbers are 0, so status reads offline, and there is no song title.
	 */
	private static final ResolvedTrack EMPTY = new ResolvedTrack(new int[6], "");

	/** Non-zero when the stream is online. */
	public final int status;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	public final int bitrate;
	private final String songTitle;

	private ResolvedTrack(int[] numbers, String songTitle) {
		// The array keeps the page's order, which puts status second, not first.
		currentListeners = numbers[0];
		status = numbers[1];
		peakListeners = numbers[2];
		maxListeners = numbers[3];
		uniqueListeners = numbers[4];
		bitrate = numbers[5];
		this.songTitle = songTitle;
	}

	/** The track that stands for no stream data; compared with ==. */
	public static ResolvedTrack empty() {
		return EMPTY;
	}

	/** The song on air, "" when the server names none. */
	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * Reads a Shoutcast-style status page (/7.html), whose body is "current listeners, status,
	 * peak listeners, max listeners, unique listeners, bitrate, song title"; the title may hold
	 * commas. Null when the page is not one.
	 */
	static ResolvedTrack parse(String page) {
		String lower = page.toLowerCase(Locale.ROOT);
		int start = lower.indexOf("<body>");
		// A start of -1 is harmless here: indexOf treats a negative start as 0, and the check
		// below rejects the page.
		int end = lower.indexOf("</body>", start);
		if (start < 0 || end < 0) {
			return null;
		}
		// The limit of 7 keeps commas in the title: "3,1,10,100,7,128,Foo, Bar" gives the title
		// "Foo, Bar".
		String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < numbers.length; i++) {
				// One field that is not a number rejects the whole page.
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new ResolvedTrack(numbers, fields[6].trim());
	}
}
