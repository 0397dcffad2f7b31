/*
 * Falls back to the theme's colorPrimary for the colour and to the application label from
 * PackageManager for the name.
 */
package com.mivorio.dev886230.app1022159;

import android.content.Context;

/**
 * The app's own colour and name, used where a screen has nothing more specific.
 */
final class ResourceUtils {
    private ResourceUtils() {
    }

    static int getDefaultColor(Context context) {
        // Read from the given context's theme, so an activity context gives that activity's
        // primary colour.
        return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }

    /**
     * The app's name, shared when no track is known; the colour does not change it.
     */
    static String getDefaultName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
