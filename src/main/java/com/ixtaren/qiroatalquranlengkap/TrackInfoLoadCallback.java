/*
 * Receives fetched TrackInfo for one AudioItem and copies it into the Audio213931 track-info
 * fields, then removes dialog 3 and opens dialog 2. Title and description come from the item;
 * artist, album and year come from the info.
 */
package com.ixtaren.qiroatalquranlengkap;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Audio213931 audio;
	final AudioItem item;

	TrackInfoLoadCallback(final Audio213931 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			audio.removeDialog(3);
			audio.metadataTask = null;
			audio.trackInfoTitle = item.title;
			// A null info still opens the dialog, with artist, album and year blank.
			if (info != null) {
				audio.trackInfoArtist = info.artist;
				audio.trackInfoAlbum = info.album;
				audio.trackInfoYear = info.year;
			}
			else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.pendingItem = null;
			audio.showDialog(2);
		}
}
