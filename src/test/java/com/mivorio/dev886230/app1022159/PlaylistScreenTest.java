package com.mivorio.dev886230.app1022159;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import static org.robolectric.Shadows.shadowOf;

/**
 * The expandable screens: their m3u track is expanded into the tracks it lists, refreshed,
 * saved and loaded again, with the player's track and the chosen modes kept.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    private HttpServer server;
    private volatile String list = "#EXTM3U\n#EXTINF:1,Dusk\ndusk.wav\nnight.wav\n";
    private AppHarness harness;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 48231), 0);
        server.createContext("/lists/", exchange -> {
            byte[] body = list.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        harness = new AppHarness();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static RecyclerView recycler(Activity screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private static String rows(Activity screen) {
        RecyclerView recycler = recycler(screen);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(((TextView) recycler.getChildAt(i)).getText().toString());
        }
        return rows.toString();
    }

    private Activity open(Class<? extends Activity> type) throws Exception {
        Activity screen = Robolectric.buildActivity(type).setup().get();
        harness.runServices();
        return screen;
    }

    private void refresh(Activity screen) throws Exception {
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertTrue(MenuItemCompat.isActionViewExpanded(menu.findItem(R.id.refresh)));
        harness.runServices();
        assertFalse(MenuItemCompat.isActionViewExpanded(menu.findItem(R.id.refresh)));
    }

    @Test
    public void refreshExpandsTheListAgainAndKeepsItsId() throws Exception {
        Activity first = open(Audio584274.class);
        assertEquals("[Tone A, Tone E, Chime, Local Radio, Dusk, night.wav]", rows(first));
        assertEquals("http://127.0.0.1:48231/lists/dusk.wav", harness.audioService.getPlaylist().get(4).uri);
        Activity second = open(Audio584275.class);
        assertEquals("[Bell, Dusk, night.wav, Local Radio]", rows(second));

        list = "#EXTM3U\n#EXTINF:1,Dawn\ndawn.wav\n";
        refresh(first);
        assertEquals("[Tone A, Tone E, Chime, Local Radio, Dawn]", rows(first));
        refresh(second);
        assertEquals("[Bell, Dawn, Local Radio]", rows(second));
        assertEquals(Audio584274.class.getName(), harness.audioService.getPlaylist().playlistId);
    }

    @Test
    public void chosenModesSurviveAReload() throws Exception {
        for (Class<? extends Activity> type : Arrays.asList(Audio584274.class, Audio584275.class)) {
            ActivityController<? extends Activity> first = Robolectric.buildActivity(type).setup();
            harness.runServices();
            first.get().onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
            first.get().onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
            first.pause().stop().destroy();
            harness.runServices();

            harness.audioService.setPlaylist(null);
            open(type);
            Playlist reloaded = harness.audioService.getPlaylist();
            assertEquals(type.getName(), reloaded.playlistId);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, reloaded.shuffleMode);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, reloaded.repeatMode);
        }
        assertEquals(PlaylistStatus.SAVED, Audio584275_PlaylistManager.readStatus(harness.app));
    }

    @Test
    public void thePlayingTrackSurvivesAReload() throws Exception {
        ActivityController<Audio584275> controller = Robolectric.buildActivity(Audio584275.class).setup();
        harness.runServices();
        recycler(controller.get()).getChildAt(1).performClick();
        harness.runServices();
        controller.pause().stop();
        harness.runServices();
        // Dusk ends while the screen is away, and night.wav follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        controller.restart().resume();
        harness.runServices();
        assertEquals("night.wav", harness.audioService.getCurrentItem().title);
        assertEquals(2, harness.audioService.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleHoldsAfterAnExpansion() throws Exception {
        Activity screen = open(Audio584275.class);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        List<Integer> straight = Arrays.asList(0, 1, 2, 3);
        List<Integer> order = straight;
        // A shuffled order of four tracks is the straight one once in 24 draws.
        for (int round = 0; (round < 20) && order.equals(straight); round++) {
            refresh(screen);
            Playlist playlist = harness.audioService.getPlaylist();
            assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
            playlist.setCurrentIndex(-1);
            order = new ArrayList<>();
            while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                order.add(playlist.getCurrentIndex());
            }
        }
        assertNotEquals(straight, order);
    }
}
