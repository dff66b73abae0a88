/*
 * When a track-info lookup fails, this closes the progress dialog and shows a long toast instead
 * of the track-info dialog.
 */
package com.ixtaren.qiroatalquranlengkap;

import android.widget.Toast;

final class Audio213936TrackInfoErrorRunnable
	implements Runnable
{
	final Audio213936 owner;

	Audio213936TrackInfoErrorRunnable(Audio213936 audio)
	{
		owner = audio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio213936.DIALOG_GETTING_TRACK_INFO);

		Toast.makeText(
			owner,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
