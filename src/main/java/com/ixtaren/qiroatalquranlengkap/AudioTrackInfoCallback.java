/*
 * Receives fetched metadata for one audio item, fills Audio213926's track detail fields from it
 * and the item, then opens the track info dialog; a null result still opens it with blank artist,
 * album and year.
 */
package com.ixtaren.qiroatalquranlengkap;

final class AudioTrackInfoCallback implements TrackInfoCallback
{
		AudioTrackInfoCallback(Audio213926 outer, AudioItem audioItem) {
			this.outer = outer;
			this.audioItem = audioItem;
		}
	
	private final Audio213926 outer;
	private final AudioItem audioItem;
	
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Pertama, lepaskan dialog kemajuan yang berputar ...
			outer.removeDialog(Audio213926.DIALOG_ID_PROGRESS);
	
			outer.metadataTask = null;
			outer.trackTitle = audioItem.title;
			if (trackInfo != null) {
				outer.trackArtist	= trackInfo.artist;
				outer.trackAlbum	= trackInfo.album;
				outer.trackYear	= trackInfo.year;
			} else {
				outer.trackArtist	= "";
				outer.trackAlbum	= "";
				outer.trackYear	= "";
			}
			outer.trackShoutcast = "";
			outer.trackDescription = audioItem.description;
			outer.trackInfoScrollY = 0;
			outer.showTrackDetails = true;
			outer.pendingItem = null;
			outer.showDialog(Audio213926.DIALOG_ID_TRACK_INFO);  // Show the track details
		}
}
