package com.ixtaren.qiroatalquranlengkap;

/**
 * Fills the track info fields from loaded metadata and then opens the info dialog.
 */
final class Audio213917InfoLoadedCallback
    implements TrackInfoCallback
{
    final Audio213917 outer;
    final AudioItem item;

    Audio213917InfoLoadedCallback(Audio213917 audio, AudioItem item1)
    {
        outer = audio;
        item = item1;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is closed before the info dialog 2 is shown.
        outer.removeDialog(3);
        Audio213917.access$4500(outer);
        outer.infoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and genre.
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audio213917.access$4300(outer);
        // Set only after every info field is assigned, so a reader of the flag sees complete data.
        outer.trackInfoReady = true;
        Audio213917.access$4700(outer);
        outer.showDialog(2);
    }
}
