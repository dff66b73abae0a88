package com.ixtaren.qiroatalquranlengkap;

final class Audio213936$18
	implements Runnable
{
	final Audio213936 owner;
	final AudioItem item;

	Audio213936$18(Audio213936 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);

		Audio213936.clearTrackInfo(owner);
		// Here the view is prepared before the fields are set, unlike the callback, which prepares
		// it after the refresh.
		Audio213936.prepareTrackInfoView(owner);

		owner.trackInfoTitle = item.title;
		// Only the item's own title and description are shown; all the other fields are blanked.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio213936.refreshTrackInfoUi(owner);

		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
