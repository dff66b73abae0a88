package com.ixtaren.qiroatalquranlengkap;

final class Audio213936$16
	implements MediaResolver.ResolveCallback
{
	final Audio213936 owner;
	final AudioItem item;

	Audio213936$16(Audio213936 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onDownloadComplete(ResolvedTrack track)
	{
		Audio213936.handleTrackInfoLoaded(owner, item, track);
	}

	@Override
	public final void onDownloadError(String s, int i)
	{
		// Only codes -3 and -1 record the URL; other error codes are ignored without any feedback.
		if (i == -3 || i == -1)
			owner.lastFailedUrl = s;
	}
}
