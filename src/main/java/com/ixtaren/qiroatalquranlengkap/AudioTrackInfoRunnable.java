/*
 * Opens the track info dialog for one audio item without metadata: it dismisses the progress
 * dialog, nulls metadataTask and pendingItem, and fills Audio213926's detail fields from the item
 * alone, leaving artist, album, year and Shoutcast blank.
 */
package com.ixtaren.qiroatalquranlengkap;

final class AudioTrackInfoRunnable implements Runnable
{
	AudioTrackInfoRunnable(Audio213926 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

private final Audio213926 outer;
private final AudioItem audioItem;

	@Override
	public final void run() {
		outer.removeDialog(Audio213926.DIALOG_ID_PROGRESS);
		outer.metadataTask = null;
		outer.pendingItem = null;

		outer.trackTitle = audioItem.title;
		outer.trackArtist	= "";
		outer.trackAlbum	= "";
		outer.trackYear	= "";
		outer.trackShoutcast = "";
		outer.trackDescription = audioItem.description;
		outer.trackInfoScrollY = 0;
		outer.showTrackDetails = true;
		outer.showDialog(Audio213926.DIALOG_ID_TRACK_INFO);  // Show the track details
	}
}
