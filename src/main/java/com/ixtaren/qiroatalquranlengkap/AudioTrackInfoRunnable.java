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
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.pendingItem = null;

		outer.trackTitle = audioItem.title;
		outer.trackArtist	= "";
		outer.trackAlbum	= "";
		outer.trackYear	= "";
		outer.trackComment = "";
		outer.trackDescription = audioItem.description;
		outer.trackInfoScrollY = 0;
		outer.showTrackDetails = true;
		outer.showDialog(2);  // Show the track details
	}
}
