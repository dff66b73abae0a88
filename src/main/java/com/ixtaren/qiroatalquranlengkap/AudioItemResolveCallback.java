package com.ixtaren.qiroatalquranlengkap;

final class AudioItemResolveCallback implements MediaResolver.ResolveCallback {
	final Audio213931 audio;
	final AudioItem item;

	AudioItemResolveCallback(final Audio213931 ref, final AudioItem item) {
		this.audio = ref;
		this.item = item;
	}

	@Override
	public final void onResolved(ResolvedTrack track) {
		audio.loadTrackInfo(item, track);
	}

	@Override
	public final void onError(String html, int type) {
		// Keeps the HTML only for result types -3 and -1.
		if (type == -3 || type == -1) {
			audio.lastBadHtml = html;
		}
	}
}
