package com.ixtaren.qiroatalquranlengkap;

/** Hears, on the main thread, the tags that an AssetMetadataTask or FileMetadataTask read. */
public interface TrackInfoCallback {
	/** info is null when the track has no tags or can't be read. */
	void onTrackInfo(TrackInfo info);
}
