package com.ixtaren.qiroatalquranlengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track bundled under the app's assets, opened with AssetManager.openFd. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoCallback callback;

	public AssetMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// openFd gives a slice of a larger file, so the start offset and length are needed to
			// point the retriever at this asset alone.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
		} catch (RuntimeException e) {
			// The retriever can't open the track: it reads no tags.
		}
		TrackInfo info = TrackInfo.read(retriever);
		try {
			// The screens hand the opened asset over to the task
			files[0].close();
		} catch (IOException e) {
			// nothing is left to free
		}
		return info;
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
