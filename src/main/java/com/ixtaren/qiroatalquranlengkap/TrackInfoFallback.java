package com.ixtaren.qiroatalquranlengkap;

final class TrackInfoFallback implements Runnable {

    final Audio213924 owner;
    final AudioItem item;

    TrackInfoFallback(Audio213924 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio213924.resetTrackDisplay(owner);
        // Here the display is refreshed before the fields are reset, unlike
        // TrackInfoLoadedListener, so the refresh shows the earlier values.
        Audio213924.refreshDisplay(owner);
        owner.trackTitle = item.title;
        owner.artist = "";
        owner.album = "";
        owner.genre = "";
        owner.extra = "";
        owner.path = item.path;
        Audio213924.applyTrackDisplay(owner);
        owner.infoLoaded = true;
        owner.showDialog(2);
    }

}
