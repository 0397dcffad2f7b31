/*
 * When run, ends a failed track-info lookup on Audio584275: the DIALOG_TRACK_PROGRESS dialog is
 * dropped and a long toast reports that no information could be fetched, with no track field
 * changed.
 */
package com.mivorio.dev886230.app1022159;

import android.widget.Toast;

final class Audio584275MissingTrackInfoRunnable implements Runnable {
    final Audio584275 activity;

    Audio584275MissingTrackInfoRunnable(Audio584275 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio584275.DIALOG_TRACK_PROGRESS);
        // Closes the progress dialog first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
