package com.ixtaren.qiroatalquranlengkap;

/**
 * Shows the track information dialog once the track info has been retrieved.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio213933 owner;

	final AudioItem item;

	TrackInfoLoadedCallback(Audio213933 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Updates the track information dialog with the retrieved track info.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the new info.
		this.owner.removeDialog(3);
		this.owner.metadataTask = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null trackInfo still shows the dialog, with blank artist, album and year.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Always cleared, so a value from an earlier track is not shown.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.pendingTrackItem = null;
		this.owner.showDialog(2);
	}
}
