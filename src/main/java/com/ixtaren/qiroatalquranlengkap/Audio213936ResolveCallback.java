package com.ixtaren.qiroatalquranlengkap;

final class Audio213936ResolveCallback
	implements MediaResolver.ResolveCallback
{
	final Audio213936 owner;
	final AudioItem item;

	Audio213936ResolveCallback(Audio213936 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onResolved(ResolvedTrack track)
	{
		owner.onTrackInfoLoaded(item, track);
	}

	@Override
	public final void onError(String failedUri, int code)
	{
		// Only codes -3 and -1 record the URL; other error codes are ignored without any feedback.
		if (code == -3 || code == -1)
			owner.lastFailedUrl = failedUri;
	}
}
