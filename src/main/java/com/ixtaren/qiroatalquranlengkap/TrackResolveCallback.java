/*
 * Passes the resolver's result for one item back to the activity: a resolved track goes to
 * showTrackInfo, while a failure at most records the failing URI and shows nothing.
 */
package com.ixtaren.qiroatalquranlengkap;

final class TrackResolveCallback implements MediaResolver.ResolveCallback {
	final AudioItem item;
	final Audio213781 audio;

	TrackResolveCallback(final Audio213781 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResolved(final ResolvedTrack resolvedTrack) {
		this.audio.showTrackInfo(this.item, resolvedTrack);
	}

	@Override
	public final void onError(final String failedUri, final int errorCode) {
		// Only these errors keep the URI; any other error code is silently dropped.
		if (errorCode == MediaResolver.ERROR_NOT_STATUS_PAGE || errorCode == MediaResolver.ERROR_UNREACHABLE) {
			this.audio.lastBadUri = failedUri;
		}
	}

}
