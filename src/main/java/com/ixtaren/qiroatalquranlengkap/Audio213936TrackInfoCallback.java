package com.ixtaren.qiroatalquranlengkap;

final class Audio213936TrackInfoCallback
	implements TrackInfoCallback
{
	final Audio213936 owner;
	final AudioItem item;

	Audio213936TrackInfoCallback(Audio213936 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is taken down before dialog 2 shows the track info.
		owner.removeDialog(3);

		owner.metadataTask = null;

		owner.trackInfoTitle = item.title;

		// Without track info the fields are set to empty strings rather than keeping values from
		// an earlier track.
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// Shoutcast text is always cleared here, even when track info is present.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Fields are set before refreshing and showDialog(2) so the dialog shows this item.
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;

		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
