/*
 * Removes the progress dialog and shows a long toast with the unable_to_get_track_info text, using
 * Audio213926 as the toast's Context.
 */
package com.ixtaren.qiroatalquranlengkap;

import android.widget.Toast;

/**
 * Shows an error message.
 */
final class AudioTrackInfoErrorRunnable implements Runnable
{
	AudioTrackInfoErrorRunnable(Audio213926 outer) {
		this.outer = outer;
	}

private final Audio213926 outer;

	@Override
	public final void run() {
		outer.removeDialog(Audio213926.DIALOG_ID_PROGRESS);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
