/*
 * Copies a finished track-info lookup into the activity's fields and opens the info dialog. The
 * title and description come from the item, and artist, album and year come from the lookup.
 */
package com.ixtaren.qiroatalquranlengkap;

final class Audio213922InfoLoadedCallback
    implements TrackInfoCallback
{
    final Audio213922 outer;
    final AudioItem item;

    Audio213922InfoLoadedCallback(Audio213922 audio, AudioItem item)
    {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // The progress dialog is removed before any field changes, so it never overlaps the result
        // dialog.
        outer.removeDialog(Audio213922.DIALOG_GET_TRACK_INFO);
        outer.metadataTask = null;
        outer.infoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if(info != null)
        {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoYear = info.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.trackInfoReady = true;
        // Clearing the pending item, together with the task above, marks the lookup as over, so a
        // new one can start.
        outer.pendingItem = null;
        outer.showDialog(Audio213922.DIALOG_SHOW_TRACK_INFO);
    }
}
