package com.mivorio.dev886230.app1022159;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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
 * The expandable screen: its m3u track is expanded into the tracks it lists, and refreshed.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    private HttpServer server;
    private volatile String list = "#EXTM3U\n#EXTINF:1,Dusk\ndusk.wav\nnight.wav\n";
    private AppHarness harness;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 48231), 0);
        server.createContext("/lists/evening.m3u", exchange -> {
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

    private static List<String> rows(Audio584275 screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(((TextView) recycler.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        Audio584275 screen = Robolectric.buildActivity(Audio584275.class).setup().get();
        harness.runServices();
        assertEquals("[Bell, Dusk, night.wav, Local Radio]", rows(screen).toString());
        assertEquals("http://127.0.0.1:48231/lists/dusk.wav", harness.audioService.getPlaylist().get(1).uri);

        list = "#EXTM3U\n#EXTINF:1,Dawn\ndawn.wav\n";
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertTrue(MenuItemCompat.isActionViewExpanded(menu.findItem(R.id.refresh)));
        harness.runServices();
        assertFalse(MenuItemCompat.isActionViewExpanded(menu.findItem(R.id.refresh)));
        assertEquals("[Bell, Dawn, Local Radio]", rows(screen).toString());
    }

    @Test
    public void chosenModesSurviveAReload() throws Exception {
        ActivityController<Audio584275> first = Robolectric.buildActivity(Audio584275.class).setup();
        harness.runServices();
        first.get().onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        first.get().onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        first.pause().stop().destroy();
        harness.runServices();

        harness.audioService.setPlaylist(null);
        Robolectric.buildActivity(Audio584275.class).setup();
        harness.runServices();
        Playlist reloaded = harness.audioService.getPlaylist();
        assertEquals(4, reloaded.size());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, reloaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, reloaded.repeatMode);
        assertEquals(PlaylistStatus.SAVED, Audio584275_PlaylistManager.readStatus(harness.app));
    }
}
