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
    public final void onError(String message, int code) {
        // only error codes -3 and -1 keep their message
        if (code != -3) {
            if (code != -1) return;
        }
        owner.lastBadHtml = message;
    }

}
