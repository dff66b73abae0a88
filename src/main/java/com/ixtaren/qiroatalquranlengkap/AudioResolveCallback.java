package com.ixtaren.qiroatalquranlengkap;

/**
 * Passes a resolved track to the outer object and records certain resolve errors on it.
 */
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
				// Only codes -3 and -1 store the URI; other errors are dropped without effect.
				if (errorCode == -3
					||		errorCode == -1) {
					outer.lastBadHtml = failedUri;
				}
			}
}
