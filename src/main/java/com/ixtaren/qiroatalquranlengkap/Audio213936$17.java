package com.ixtaren.qiroatalquranlengkap;

final class Audio213936$17
	implements TrackInfoCallback
{
	final Audio213936 owner;
	final AudioItem item;

	Audio213936$17(Audio213936 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is taken down before dialog 2 shows the track info.
		owner.removeDialog(3);

		Audio213936.clearTrackInfo(owner);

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
		Audio213936.refreshTrackInfoUi(owner);

		owner.showingTrackInfo = true;

		Audio213936.prepareTrackInfoView(owner);
		owner.showDialog(2);
	}
}
