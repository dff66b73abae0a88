/*
 * A Runnable that removes dialog 3 from its Audio213924 owner and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.ixtaren.qiroatalquranlengkap;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

    final Audio213924 owner;

    TrackInfoErrorToast(Audio213924 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
