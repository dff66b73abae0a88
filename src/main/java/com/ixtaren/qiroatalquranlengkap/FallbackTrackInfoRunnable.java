package com.ixtaren.qiroatalquranlengkap;

/**
 * Shows the track information dialog with only the track's title and
 * description.
 */
final class FallbackTrackInfoRunnable implements Runnable {

	final Audio213933 owner;

	final AudioItem item;

	FallbackTrackInfoRunnable(
			final Audio213933 whichAudio, final AudioItem whichTrack) {
		this.owner = whichAudio;
		this.item = whichTrack;
	}

	@Override
	public final void run() {
		// Same end state as TrackInfoLoadedCallback with null info, except the playback panel is
		// reset before the fields are filled.
		this.owner.removeDialog(3);
		Audio213933.hideTrackTitle(this.owner);
		Audio213933.resetPlaybackPanel(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio213933.updateTrackInfoViews(this.owner);
		this.owner.showingTrackInfo = true;
		// showingTrackInfo is set before showing the dialog, as in TrackInfoLoadedCallback.
		this.owner.showDialog(2);
	}
}
