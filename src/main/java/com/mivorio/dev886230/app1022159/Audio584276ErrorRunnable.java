package com.mivorio.dev886230.app1022159;

import android.widget.Toast;

/**
 * Removes the progress dialog and reports that track info could not be fetched.
 */
final class Audio584276ErrorRunnable implements Runnable {
    final Audio584275 audio;

    Audio584276ErrorRunnable(Audio584275 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio584275.DIALOG_TRACK_PROGRESS);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
