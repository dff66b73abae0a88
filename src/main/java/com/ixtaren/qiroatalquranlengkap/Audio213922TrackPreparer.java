/*
 * Ends a track-info lookup without any lookup result. It closes the progress dialog, clears the
 * task and pending item, and opens the info dialog.
 */
package com.ixtaren.qiroatalquranlengkap;

/**
 * Shows the info dialog with only title and description, leaving the other fields empty.
 */
final class Audio213922TrackPreparer
    implements Runnable
{
    final Audio213922 outer;
    final AudioItem item;

    Audio213922TrackPreparer(Audio213922 audio, AudioItem item)
    {
        outer = audio;
        this.item = item;
    }

    public final void run()
    {
        outer.removeDialog(Audio213922.DIALOG_GET_TRACK_INFO);
        outer.metadataTask = null;
        outer.pendingItem = null;
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        // The scroll position resets to the top, so a previous item's scroll offset is not reused.
        outer.trackInfoScrollY = 0;
        // Set before showDialog, which on an Activity creates and prepares the dialog at once.
        outer.trackInfoReady = true;
        outer.showDialog(Audio213922.DIALOG_SHOW_TRACK_INFO);
    }
}
