package com.ixtaren.qiroatalquranlengkap;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** A track's tags, each "" when the track lacks it. */
public class TrackInfo {

	public final String artist;
	public final String album;
	public final String year;

	private TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Reads the tags of the track that the retriever was given, then releases the retriever. Null
	 * when the track has none or the retriever could not open it.
	 */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		try {
			TrackInfo info = new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
			// When the artist, album and year are all empty, the track counts as having no tags.
			return (info.artist + info.album + info.year).isEmpty() ? null : info;
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// Runs on every path, so the retriever is always released, including after a
				// failure.
				retriever.release();
			} catch (IOException e) {
				// nothing is left to free
			}
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// A missing tag becomes "", and surrounding blanks are trimmed.
		return value == null ? "" : value.trim();
	}
}
