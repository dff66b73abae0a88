package com.ixtaren.qiroatalquranlengkap;

/**
 * Shows the track-info dialog without fetched info, so the item alone supplies what is shown.
 */
final class Audio213936TrackInfoRunnable
	implements Runnable
{
	final Audio213936 owner;
	final AudioItem item;

	Audio213936TrackInfoRunnable(Audio213936 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio213936.DIALOG_GETTING_TRACK_INFO);

		owner.metadataTask = null;
		// Here the pending item is cleared before the fields are set, unlike the callback, which
		// clears it after the refresh.
		owner.pendingItem = null;

		owner.trackInfoTitle = item.title;
		// Only the item's own title and description are shown; all the other fields are blanked.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Scroll resets so the dialog opens at the top for this item.
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;

		owner.showDialog(Audio213936.DIALOG_SHOW_TRACK_INFO);
	}
}
