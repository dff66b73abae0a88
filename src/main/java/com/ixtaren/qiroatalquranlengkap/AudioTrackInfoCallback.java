package com.ixtaren.qiroatalquranlengkap;

final class AudioTrackInfoCallback implements TrackInfoCallback
{
		AudioTrackInfoCallback(Audio213926 outer, AudioItem audioItem) {
			this.outer = outer;
			this.audioItem = audioItem;
		}
	
	private final Audio213926 outer;
	private final AudioItem audioItem;
	
		/**
		 * Fills the track fields, using empty strings when no info came back, then shows the
		 * details dialog.
		 */
		@Override
		public final void onTrackInfo(TrackInfo result) {
			// Pertama, lepaskan dialog kemajuan yang berputar ...
			outer.removeDialog(3);
	
			outer.metadataTask = null;
			TrackInfo trackInfo = result;
			// Title and description always come from the audio item, not from the track info.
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
			outer.trackComment = "";
			outer.trackDescription = audioItem.description;
			outer.trackInfoScrollY = 0;
			outer.showTrackDetails = true;
			outer.pendingItem = null;
			outer.showDialog( 2 );  // Show the track details
		}
}
