package com.ixtaren.qiroatalquranlengkap;

/**
 * Shows the info dialog with only title and URL, leaving the other fields empty.
 */
final class Audio213917TrackPreparer
    implements Runnable
{
    final Audio213917 outer;
    final AudioItem item;

    Audio213917TrackPreparer(Audio213917 audio, AudioItem item1)
    {
        outer = audio;
        item = item1;
    }

    public final void run()
    {
        outer.removeDialog(3);
        Audio213917.access$4500(outer);
        Audio213917.access$4700(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audio213917.access$4300(outer);
        // The flag is raised only once all info fields are filled.
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
