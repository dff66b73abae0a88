package com.ixtaren.qiroatalquranlengkap;

/**
 * Shows the track information dialog with only the track's title and
 * description.
 */
final class FallbackTrackInfoRunnable implements Runnable {

	final Audio213933 owner;

	final AudioItem item;

	FallbackTrackInfoRunnable(
			final Audio213933 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same end state as TrackInfoLoadedCallback with null info, except the pending item is
		// cleared before the fields are filled.
		this.owner.removeDialog(3);
		this.owner.metadataTask = null;
		this.owner.pendingTrackItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		// showingTrackInfo is set before showing the dialog, as in TrackInfoLoadedCallback.
		this.owner.showDialog(2);
	}
}
