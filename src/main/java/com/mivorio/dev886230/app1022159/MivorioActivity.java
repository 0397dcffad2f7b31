/*
 * Sets up every screen in a fixed order: onCreate has the subclass set its content view, hides the
 * action bar when the subclass turns the toolbar off, and posts onDelayedAdLoad to run after
 * creation. The up arrow in the options menu depends on isParentReachable, and ActivityHelper
 * tests parent screens by loading their class names.
 */
package com.mivorio.dev886230.app1022159;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: it sets the screen's content view, its action bar, and loads the
 * screen's ads once the first frame is up.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can navigate up to one of its parent screens.
     */
    static class ActivityHelper {
        /**
         * True when one of the screen's parent class names is a class of this app. The style
         * names the parents' look; every parent of this app shares it.
         */
        boolean check(MivorioActivity activity, String style) {
            // Class.forName only tests that the name loads, running its static initializers; the
            // first name that loads returns true, and an empty array gives false.
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not part of this app: try the next parent
                }
            }
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if ((actionBar != null) && !isToolbarEnabled()) {
            actionBar.hide();
        }
        // Posting to the decor view's queue defers the ad load until after onCreate returns; the
        // isFinishing check skips screens that called finish in the meantime.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Shows the up arrow when asked to and a parent screen exists.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean homeAsUp) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // isParentReachable is called only when homeAsUp is true.
            actionBar.setDisplayHomeAsUpEnabled(homeAsUp && isParentReachable());
        }
        // An overload of the framework method; the result comes from the framework's own version
        // for the given menu.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called once the screen is up; screens load their ads here.
     */
    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    /**
     * Read by ActivityHelper.check, so entries must be full class names as Class.forName expects
     * them.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Returning false makes onCreate hide the action bar.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Colours taken from the toolbar's artwork; -1 when a colour is not known.
     */
    protected void onToolbarSwatchReady(int swatchColor, int swatchBgColor) {
    }
}
