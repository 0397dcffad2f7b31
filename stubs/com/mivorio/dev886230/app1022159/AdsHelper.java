package com.mivorio.dev886230.app1022159;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ads and leaves the ad strip empty, so the screens run
 * without one.
 */
final class AdsHelper {
    private AdsHelper() {
    }

    static void loadInto(Activity activity, LinearLayout adLayout) {
    }

    static void refresh() {
    }
}
