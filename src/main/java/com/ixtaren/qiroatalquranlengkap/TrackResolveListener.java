/*
 * A resolver callback that passes a resolved track, together with its item, to the owner's
 * onTrackInfoResolved. On error it stores the failed URI in lastBadUri.
 */
package com.ixtaren.qiroatalquranlengkap;

final class TrackResolveListener implements MediaResolver.ResolveCallback {

    final Audio213924 owner;
    final AudioItem item;

    TrackResolveListener(Audio213924 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResolved(ResolvedTrack track) {
        owner.onTrackInfoResolved(item, track);
    }

    @Override
    public final void onError(String failedUri, int code) {
        // only these error codes keep the failed URI
        if (code != MediaResolver.ERROR_NOT_STATUS_PAGE) {
            // Any other code returns without writing, so lastBadUri keeps its earlier value.
            if (code != MediaResolver.ERROR_UNREACHABLE) return;
        }
        owner.lastBadUri = failedUri;
    }

}
