package com.ixtaren.qiroatalquranlengkap;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track given by its path or its http(s) URL. */
public class FileMetadataTask extends MetadataTask<String, TrackInfo> {

	private final TrackInfoCallback callback;

	public FileMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
				// An http(s) URL goes through the overload that takes request headers, here an
				// empty map.
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(uris[0]);
			}
		} catch (RuntimeException e) {
			// The retriever can't open the track: it reads no tags.
		}
		// Reached even when no source could be set, so the tags are read either way.
		return TrackInfo.read(retriever);
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
