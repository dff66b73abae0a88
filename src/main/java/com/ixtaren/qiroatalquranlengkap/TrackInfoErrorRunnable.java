/*
 * Closes the progress dialog on the given activity and shows a long toast saying the track
 * information could not be fetched.
 */
package com.ixtaren.qiroatalquranlengkap;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio213781 audio;

	TrackInfoErrorRunnable(final Audio213781 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio213781.DIALOG_ID_PROGRESS);
		final Toast toast = Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);

		toast.show();
	}
}
