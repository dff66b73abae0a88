package com.ixtaren.qiroatalquranlengkap;

/**
 * Receives the result of resolving a track's location: on success the track
 * info is loaded, on some errors the returned HTML is kept.
 */
final class Audio213933TrackResolveCallback implements MediaResolver.ResolveCallback {

	/**
	 * The owner that loadTrackInfo is called on and whose lastBadUri is set on error.
	 */
	final Audio213933 owner;

	final AudioItem item;

	/**
	 * Bound to one item, so each resolve request needs its own callback.
	 */
	Audio213933TrackResolveCallback(Audio213933 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResolved(final ResolvedTrack resolvedTrack) {
		// Success hands the resolved track to the owner to fetch its track info.
		this.owner.loadTrackInfo(this.item, resolvedTrack);
	}

	@Override
	public final void onError(final String failedUri, final int errorCode) {
		// Only these error codes keep the failed URI.
		if (errorCode == MediaResolver.ERROR_NOT_STATUS_PAGE
				|| errorCode == MediaResolver.ERROR_UNREACHABLE) {
			// Each matching error overwrites the URI kept from an earlier one.
			this.owner.lastBadUri = failedUri;
		}
	}
}
