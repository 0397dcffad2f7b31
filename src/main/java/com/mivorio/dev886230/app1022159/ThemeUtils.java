/*
 * Reads single attributes through obtainStyledAttributes or resolveAttribute. getThemeStyle wraps
 * a context in a style, so getStyleColor and getSecondaryColor read that overlay instead of the
 * activity's theme.
 */
package com.mivorio.dev886230.app1022159;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme, and from a theme overlay such as the
 * toolbar's.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            // An unset attribute gives colour 0, and the finally recycles the TypedArray even when
            // getColor throws.
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * The resource a theme attribute points at, or 0 when the theme does not set it.
     */
    static int getAttrResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so when the attribute holds a reference, data is that resource id
        // rather than the value it points to.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    static Context getThemeStyle(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    /** The overlay's primary text colour: what titles show in. */
    static int getStyleColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** The overlay's secondary text colour, or the fallback when it has none. */
    static int getSecondaryColor(Context themed, int fallbackColor) {
        TypedArray values = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            // Works like getAttrColor, but with the caller's fallback in place of 0.
            return values.getColor(0, fallbackColor);
        } finally {
            values.recycle();
        }
    }
}
