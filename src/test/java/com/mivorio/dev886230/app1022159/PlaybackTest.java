/*
 * Drives Audio584274 and Audio584275 through their views and menus against the real AudioService
 * from AppHarness, where every track lasts two seconds. Every action is followed by runServices,
 * so intents to the service are delivered before the assertions read the player and the screen.
 * finishTrack moves the main looper clock past a track's end, which decides what plays next under
 * repeat and shuffle. Titles and row positions are those of each screen's playlist.
 */
package com.mivorio.dev886230.app1022159;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * JUnit makes a new test instance per test method, so each test gets its own harness and
     * services.
     */
    private final AppHarness harness = new AppHarness();
    private final AudioService service = harness.audioService;

    private <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        harness.runServices();
        return screen;
    }

    private void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        harness.runServices();
    }

    private void tapRow(Activity screen, int index) throws Exception {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measured and laid out first so the RecyclerView has child rows to click.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        recycler.getChildAt(index).performClick();
        harness.runServices();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shows(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String playing() {
        // Gives the title while playing, else the state's enum name, so a stop reads as "Stopped".
        return service.isPlaying() ? service.getCurrentItem().title : service.getState().name();
    }

    /** Lets the playing track run to its end (every track lasts two seconds). */
    private void finishTrack() throws Exception {
        // 2100 ms of looper time is 100 ms past the two-second track, enough for its completion to
        // fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        harness.runServices();
    }

    @Test
    public void tapPlaysAndTheControlsFollowThePlayer() throws Exception {
        Audio584274 screen = open(Audio584274.class, null);
        tapRow(screen, 1);
        assertEquals("Tone E", playing());
        assertEquals("Tone E", text(screen, R.id.track_title));
        // 0:02 is the two-second length from the harness's media info.
        assertEquals("0:02", text(screen, R.id.time_total));
        assertTrue(shows(screen, R.id.pause) && !shows(screen, R.id.play));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as if the user had dragged the bar to 1000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        AppHarness.idle();
        assertEquals(1000, service.getPosition());
        // 1000 ms shows as 0:01 in minutes and seconds.
        assertEquals("0:01", text(screen, R.id.time_current));

        click(screen, R.id.pause);
        assertTrue(service.isPaused() && shows(screen, R.id.play));
        int pausedAt = service.getPosition();
        // After 600 ms paused, the current time is expected to be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(screen, R.id.play);
        assertEquals("Tone E", playing());
        // Playback resumes within 100 ms of where it paused.
        assertTrue(Math.abs(service.getPosition() - pausedAt) < 100);
        assertTrue(shows(screen, R.id.time_current));

        // Stop is an options item, passed as a RoboMenuItem carrying its id.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        harness.runServices();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shows(screen, R.id.play));
    }

    @Test
    public void nextPreviousRepeatAndShuffleChooseTheFollowingTrack() throws Exception {
        Audio584275 screen = open(Audio584275.class, null);
        tapRow(screen, 0);
        click(screen, R.id.next);
        // From row 0, next plays Evening List and prev returns to Bell.
        assertEquals("Evening List", playing());
        click(screen, R.id.prev);
        assertEquals("Bell", playing());

        tapRow(screen, 2);
        finishTrack();
        // Without repeat, the end of row 2 stops playback.
        assertEquals("Stopped", playing());

        click(screen, R.id.indicator_repeat);
        tapRow(screen, 2);
        finishTrack();
        // With one repeat click, the end of row 2 plays Local Radio.
        assertEquals("Local Radio", playing());

        click(screen, R.id.indicator_repeat);
        finishTrack();
        // After a second repeat click, the end of Local Radio goes back to Bell.
        assertEquals("Bell", playing());

        click(screen, R.id.indicator_shuffle);
        Set<String> round = new HashSet<>();
        String first = playing();
        for (int i = 0; i < 3; i++) {
            round.add(playing());
            finishTrack();
        }
        // Three finishes give three different titles, and the fourth track played is the first one
        // again.
        assertEquals(3, round.size());
        assertEquals(first, playing());
    }

    @Test
    public void launchIntentContextMenuAndErrors() throws Exception {
        // The AutoPlayTrack extra makes the screen start row 3, Local Radio, when it opens.
        Audio584274 screen = open(Audio584274.class, new Intent().putExtra("AutoPlayTrack", 3));
        assertEquals("Local Radio", playing());

        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Called directly with row 3 to build that row's menu.
        screen.onTrackContextMenu(menu, 3);
        assertEquals("Local Radio", menu.getHeaderTitle());
        // Items are found by group id; the assertions after each show that 16 pauses, 18 sets the
        // position to 0, 15 plays and 17 stops.
        screen.onContextItemSelected(item(menu, 16));
        harness.runServices();
        assertTrue(service.isPaused());
        screen.onContextItemSelected(item(menu, 18));
        AppHarness.idle();
        assertEquals(0, service.getPosition());
        screen.onContextItemSelected(item(menu, 15));
        harness.runServices();
        assertEquals("Local Radio", playing());
        screen.onContextItemSelected(item(menu, 17));
        harness.runServices();
        assertEquals("Stopped", playing());

        // Makes the shadow player fail on Chime's address, and the screen is expected to show the
        // exception's message as the track title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:48231/audio/chime.wav"), new IOException("Chime is gone"));
        tapRow(screen, 2);
        assertEquals("Chime is gone", text(screen, R.id.track_title));
    }

    private static MenuItem item(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // A missing group fails the test here rather than passing null to onContextItemSelected.
        throw new AssertionError("no menu item of group " + group);
    }
}
