package com.ixtaren.qiroatalquranlengkap;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that the track info couldn't be
 * retrieved.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {

	final Audio213933 owner;

	UnableToGetTrackInfoRunnable(final Audio213933 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// The owner is the Context for the toast; only dialog 3 is removed, no info dialog is
		// shown.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
