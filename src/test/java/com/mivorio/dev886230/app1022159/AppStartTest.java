/*
 * Resolves the package's launcher activities through the package manager, expects exactly two, and
 * builds each with its launch intent. Each screen then runs the services it started, is laid out
 * at 480 by 800 pixels and drawn into a PNG in target/. The printed rows, current track, times and
 * play or pause state give a readable record. The assertions check the title string and that the
 * list shows one row per playlist entry.
 */
package com.mivorio.dev886230.app1022159;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: launches each launcher screen of the manifest as Android would, prints what it
 * shows and saves a picture of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherScreensShowTheirTracks() throws Exception {
        // Created before any screen so that the screens' binds reach the real services.
        AppHarness harness = new AppHarness();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(harness.app.getPackageName());
        List<ResolveInfo> launchers = harness.app.getPackageManager().queryIntentActivities(main, 0);
        assertEquals(2, launchers.size());
        for (ResolveInfo launcher : launchers) {
            Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(type, new Intent(main).setClassName(harness.app, type.getName())).setup().get();
            harness.runServices();
            View root = screen.getWindow().getDecorView();
            // A fixed 480x800 measure and layout give the rows and the drawing a definite size,
            // matching the bitmap made below.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);

            System.out.println("== " + type.getSimpleName() + ": " + screen.getTitle());
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            for (int i = 0; i < list.getChildCount(); i++) {
                // Each row is taken to be a TextView; any other row view throws ClassCastException
                // here.
                System.out.println("  row " + i + ": " + ((TextView) list.getChildAt(i)).getText());
            }
            // A visible play button means the player is not playing, so the line reports pause
            // otherwise.
            System.out.println("  now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
                    + "  " + ((TextView) screen.findViewById(R.id.time_current)).getText()
                    + " / " + ((TextView) screen.findViewById(R.id.time_total)).getText()
                    + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "  [play]" : "  [pause]"));
            Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            // The path is relative to the working directory; FileOutputStream throws if the target
            // folder is missing.
            File file = new File("target", type.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  picture: " + file.getPath());

            boolean first = type == Audio584274.class;
            assertEquals(screen.getString(first ? R.string.Audio584274_activity_title : R.string.Audio584275_activity_title), screen.getTitle());
            // The screen's private playlist field is read by reflection; each entry must have a
            // laid-out row within the 800-pixel height.
            assertEquals(ReflectionHelpers.<Playlist>getField(screen, "playlist").size(), list.getChildCount());
        }
    }
}
