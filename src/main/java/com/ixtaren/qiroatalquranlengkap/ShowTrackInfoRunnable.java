/*
 * Opens dialog 2 for an item using only its own title and description, after removing dialog 3. It
 * clears metadataTask and pendingItem and blanks the other track-info fields.
 */
package com.ixtaren.qiroatalquranlengkap;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio213931 audio;
	final AudioItem item;

	ShowTrackInfoRunnable(final Audio213931 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Each item opens scrolled to the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
