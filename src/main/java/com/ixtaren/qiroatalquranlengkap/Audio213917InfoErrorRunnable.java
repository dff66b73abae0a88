/*
 * Closes the progress dialog shown during the track-info lookup and shows a long toast saying the
 * info could not be obtained.
 */
package com.ixtaren.qiroatalquranlengkap;

import android.widget.Toast;

final class Audio213917InfoErrorRunnable
    implements Runnable
{
    final Audio213917 outer;

    Audio213917InfoErrorRunnable(Audio213917 audio)
    {
        outer = audio;
    }

    public final void run()
    {
        outer.removeDialog(Audio213917.DIALOG_GET_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
