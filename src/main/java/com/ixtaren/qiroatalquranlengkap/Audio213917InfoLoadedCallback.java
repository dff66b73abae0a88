/*
 * Copies a finished track-info lookup into the activity's fields and opens the info dialog. The
 * title and description come from the item, and artist, album and year come from the lookup.
 */
package com.ixtaren.qiroatalquranlengkap;

final class Audio213917InfoLoadedCallback
    implements TrackInfoCallback
{
    final Audio213917 outer;
    final AudioItem item;

    Audio213917InfoLoadedCallback(Audio213917 audio, AudioItem item)
    {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // The progress dialog is removed before any field changes, so it never overlaps the result
        // dialog opened at the end.
        outer.removeDialog(Audio213917.DIALOG_GET_TRACK_INFO);
        // Clearing the task and pending lookup marks this lookup as over, so a new one can start.
        outer.metadataTask = null;
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if(info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.gettingTrackInfo = null;
        outer.showDialog(Audio213917.DIALOG_SHOW_TRACK_INFO);
    }
}
