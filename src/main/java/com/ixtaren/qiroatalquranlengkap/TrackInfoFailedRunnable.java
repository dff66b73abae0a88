/*
 * Removes dialog 3 on the Audio213931 screen and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.ixtaren.qiroatalquranlengkap;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio213931 audio;

	TrackInfoFailedRunnable(final Audio213931 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
