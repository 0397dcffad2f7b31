/*
 * Reads the "player_type" preference as a PlayerType constant name, with STREAM when the
 * preference is unset.
 */
package com.mivorio.dev886230.app1022159;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, in the app's default preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        // A stored name that is not one of the constants makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
