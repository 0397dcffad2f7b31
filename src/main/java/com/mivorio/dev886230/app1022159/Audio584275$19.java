package com.mivorio.dev886230.app1022159;

import android.widget.Toast;

final class Audio584275$19 implements Runnable {
    final Audio584275 activity;

    Audio584275$19(Audio584275 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes dialog 3 first; the duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
