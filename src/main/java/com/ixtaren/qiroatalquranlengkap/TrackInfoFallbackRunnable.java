/*
 * Shows the track-info dialog from the item's own title and description alone, with artist, album,
 * year and stream fields left empty, after closing the progress dialog and clearing the activity's
 * pending-request fields.
 */
package com.ixtaren.qiroatalquranlengkap;

final class TrackInfoFallbackRunnable implements Runnable {
	final AudioItem item;
	final Audio213781 audio;

	TrackInfoFallbackRunnable(final Audio213781 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio213781.DIALOG_ID_PROGRESS);
		this.audio.trackInfoTask = null;

		this.audio.gettingTrackInfoItem = null;

		this.audio.trackInfoTitle = this.item.title;

		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;

		this.audio.trackInfoScrollY = 0;

		this.audio.showingTrackInfo = true;
		this.audio.showDialog(Audio213781.DIALOG_ID_TRACK_INFO);
	}
}
