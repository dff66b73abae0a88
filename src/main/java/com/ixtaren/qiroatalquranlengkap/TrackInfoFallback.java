/*
 * A Runnable that closes dialog 3 on its Audio213924 owner, drops its metadata task, and fills the
 * track-info fields from the item's title and description. Artist, album, year and shoutcast are
 * left blank, the scroll position is reset to 0, and dialog 2 is shown.
 */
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
        owner.metadataTask = null;
        // Here the pending item is cleared before the fields are set, unlike
        // TrackInfoLoadedListener.
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
