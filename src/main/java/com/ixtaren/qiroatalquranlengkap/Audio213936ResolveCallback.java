package com.ixtaren.qiroatalquranlengkap;

/**
 * Unlike the other resolve callbacks, this one records into lastFailedUrl.
 */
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
		// The resolved track goes to the owner with the item this callback was made for.
		owner.onTrackInfoLoaded(item, track);
	}

	@Override
	public final void onError(String failedUri, int code)
	{
		// Only these codes record the URL; other error codes are ignored without any feedback.
		if (code == MediaResolver.ERROR_NOT_STATUS_PAGE || code == MediaResolver.ERROR_UNREACHABLE)
			owner.lastFailedUrl = failedUri;
	}
}
