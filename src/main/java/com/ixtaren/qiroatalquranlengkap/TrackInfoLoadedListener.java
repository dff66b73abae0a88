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
        // showingTrackInfo is set and the pending item cleared.
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }

}
