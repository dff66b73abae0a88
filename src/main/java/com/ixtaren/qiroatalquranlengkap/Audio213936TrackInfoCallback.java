/*
 * Handles the async track-info result for one AudioItem. It fills the owner's track-info fields,
 * blanking artist, album and year when no info arrives, then swaps the progress dialog for the
 * track-info dialog.
 */
package com.ixtaren.qiroatalquranlengkap;

final class Audio213936TrackInfoCallback
	implements TrackInfoCallback
{
	final Audio213936 owner;
	final AudioItem item;

	Audio213936TrackInfoCallback(Audio213936 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(Audio213936.DIALOG_GETTING_TRACK_INFO);

		owner.metadataTask = null;

		owner.trackInfoTitle = item.title;

		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// The shoutcast field is blank on this path whatever the info holds.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Fields are set before refreshing and showDialog(DIALOG_SHOW_TRACK_INFO) so the dialog shows this item.
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;

		owner.pendingItem = null;
		owner.showDialog(Audio213936.DIALOG_SHOW_TRACK_INFO);
	}
}
