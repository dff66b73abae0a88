/*
 * Ends a track-info lookup without any lookup result. It closes the progress dialog, clears the
 * task and pending state, and opens the info dialog.
 */
package com.ixtaren.qiroatalquranlengkap;

/**
 * Shows the info dialog with only title and description, leaving the other fields empty.
 */
final class Audio213917TrackPreparer
    implements Runnable
{
    final Audio213917 outer;
    final AudioItem item;

    Audio213917TrackPreparer(Audio213917 audio, AudioItem item)
    {
        outer = audio;
        this.item = item;
    }

    public final void run()
    {
        outer.removeDialog(Audio213917.DIALOG_GET_TRACK_INFO);
        outer.metadataTask = null;
        outer.gettingTrackInfo = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll position resets to the top, so a previous item's scroll offset is not reused
        // for this text.
        outer.trackInfoScrollY = 0;
        // Set before showDialog, which on an Activity creates and prepares the dialog at once.
        outer.showingTrackInfo = true;
        outer.showDialog(Audio213917.DIALOG_SHOW_TRACK_INFO);
    }
}
