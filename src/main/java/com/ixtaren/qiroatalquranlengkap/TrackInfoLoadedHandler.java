/*
 * Takes the fetched TrackInfo for one item and opens the track-info dialog, with artist, album and
 * year taken from it and title and description always from the item; the progress dialog and the
 * pending-request fields on the activity are cleared first.
 */
package com.ixtaren.qiroatalquranlengkap;

final class TrackInfoLoadedHandler implements TrackInfoCallback {
	final AudioItem item;
	final Audio213781 audio;

	TrackInfoLoadedHandler(final Audio213781 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.audio.removeDialog(Audio213781.DIALOG_ID_PROGRESS);
		this.audio.trackInfoTask = null;

		this.audio.trackInfoTitle = this.item.title;

		// A null result still opens the dialog, only with those three fields empty.
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}

		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;

		this.audio.trackInfoScrollY = 0;

		this.audio.showingTrackInfo = true;

		this.audio.gettingTrackInfoItem = null;
		this.audio.showDialog(Audio213781.DIALOG_ID_TRACK_INFO);
	}
}
