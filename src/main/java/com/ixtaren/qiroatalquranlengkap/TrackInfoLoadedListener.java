package com.ixtaren.qiroatalquranlengkap;

final class TrackInfoLoadedListener implements TrackInfoCallback {

    final Audio213924 owner;
    final AudioItem item;

    TrackInfoLoadedListener(Audio213924 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown only after
        // infoLoaded is set and the display refreshed.
        owner.removeDialog(3);
        Audio213924.resetTrackDisplay(owner);
        owner.trackTitle = item.title;
        if (info != null) {
            owner.artist = info.artist;
            owner.album = info.album;
            owner.genre = info.genre;
        } else {
            owner.artist = "";
            owner.album = "";
            owner.genre = "";
        }
        owner.extra = "";
        owner.path = item.path;
        Audio213924.applyTrackDisplay(owner);
        owner.infoLoaded = true;
        Audio213924.refreshDisplay(owner);
        owner.showDialog(2);
    }

}
