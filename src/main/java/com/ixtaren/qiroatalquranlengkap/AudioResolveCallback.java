/*
 * Relays a resolver outcome for one audio item to Audio213926: a resolved track goes to
 * onTrackResolved together with that item, and the two listed error codes leave the failing URI in
 * lastBadUri.
 */
package com.ixtaren.qiroatalquranlengkap;

final class AudioResolveCallback implements
		MediaResolver.ResolveCallback {
	
			AudioResolveCallback(Audio213926 outer, AudioItem audioItem) {
				this.outer = outer;
				this.audioItem = audioItem;
			}
	
	private final Audio213926 outer;
	private final AudioItem audioItem;
	
			@Override
			public final void onResolved(ResolvedTrack result)
			{
			
				outer.onTrackResolved(audioItem, result);
			}
	
			@Override
			public final void onError(String failedUri, int errorCode) {
				// Only these codes store the URI; other errors are dropped without effect.
				if (errorCode == MediaResolver.ERROR_NOT_STATUS_PAGE
					||		errorCode == MediaResolver.ERROR_UNREACHABLE) {
					outer.lastBadUri = failedUri;
				}
			}
}
