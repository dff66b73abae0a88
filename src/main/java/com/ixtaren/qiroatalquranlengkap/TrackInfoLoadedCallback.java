package com.ixtaren.qiroatalquranlengkap;

/**
 * Shows the track information dialog once the track info has been retrieved.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio213933 owner;

	final AudioItem item;

	TrackInfoLoadedCallback(Audio213933 whichAudio, final AudioItem whichTrack) {
		this.owner = whichAudio;
		this.item = whichTrack;
	}

	/**
	 * Updates the track information dialog with the retrieved track info.
	 */
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the new info.
		this.owner.removeDialog(3);
		Audio213933.hideTrackTitle(this.owner);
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
		Audio213933.updateTrackInfoViews(this.owner);
		this.owner.showingTrackInfo = true;
		Audio213933.resetPlaybackPanel(this.owner);
		this.owner.showDialog(2);
	}
}
