/*
 * Hands the result of a MediaResolver lookup for one AudioItem back to Audio213931. A resolved
 * track goes to loadTrackInfo with the item; two error types record the failed URI in lastBadUri.
 */
package com.ixtaren.qiroatalquranlengkap;

final class AudioItemResolveCallback implements MediaResolver.ResolveCallback {
	final Audio213931 audio;
	final AudioItem item;

	AudioItemResolveCallback(final Audio213931 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResolved(ResolvedTrack track) {
		audio.loadTrackInfo(item, track);
	}

	@Override
	public final void onError(String failedUri, int type) {
		// Keeps the failed URI only for these result types.
		if (type == MediaResolver.ERROR_NOT_STATUS_PAGE || type == MediaResolver.ERROR_UNREACHABLE) {
			audio.lastBadUri = failedUri;
		}
	}
}
