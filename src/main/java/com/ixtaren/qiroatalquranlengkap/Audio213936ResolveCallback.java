package com.ixtaren.qiroatalquranlengkap;

final class Audio213936ResolveCallback
	implements MediaResolver.ResolveCallback
{
	final Audio213936 owner;
	final AudioItem item;

	Audio213936ResolveCallback(Audio213936 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onResolved(ResolvedTrack track)
	{
		owner.onTrackInfoLoaded(item, track);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 record the URL; other error codes are ignored without any feedback.
		if (i == -3 || i == -1)
			owner.lastFailedUrl = s;
	}
}
