package com.mivorio.dev886230.app1022159;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The context menu's track info on both screens: asset tags, an http track's page and a live
 * stream's Shoutcast status page (served here on 127.0.0.1:48231) reach the info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String LIVE = "http://127.0.0.1:48231/live";

    private final Map<String, String> pages = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private AppHarness harness;

    @Before
    public void serve() throws Exception {
        harness = new AppHarness();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 48231), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            String page = pages.get(path);
            byte[] body = (page != null ? page : "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(page != null ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // An asset's descriptor is known to the retriever by its offset in the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void audio584274ShowsTagsPageAndStatus() throws Exception {
        ActivityController<Audio584274> controller = Robolectric.buildActivity(Audio584274.class).setup();
        harness.runServices();
        Audio584274 screen = controller.get();

        pages.put("/audio/chime.wav", "<html><body><p>Artist: Ann Lee</p><p>Album: Bells</p>Year: 1999<br></body></html>");
        Dialog dialog = trackInfo(screen, 2);
        assertTags(dialog, "Chime", "Ann Lee", "Bells", "1999");
        assertEquals("A short chime fetched over http.", shown(dialog, R.id.description_text));

        tag(screen, "Audio584274/tone_a.wav", null);
        dialog = trackInfo(screen, 0);
        assertTags(dialog, "Tone A", "Ann", "Tones", "2001");
        // Turned before the tags arrive, while its list loads again, the screen still shows them.
        screen.onContextItemSelected(new RoboMenu(screen).add(6, 0, 0, "Track info"));
        controller.recreate();
        screen = controller.get();
        // Android shows the turned screen's progress dialog again; Robolectric's recreate leaves that out.
        screen.showDialog(3);
        assertTags(arrived(screen), "Tone A", "Ann", "Tones", "2001");
        harness.runServices();

        // The status page is /7.html on the stream's host and port; the song title holds a comma.
        pages.put("/7.html", "<html><body>12,1,40,100,9,128,Night, Day</body></html>");
        trackInfo(screen, 3);
        controller.recreate();
        screen = controller.get();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String separator = System.getProperty("line.separator");
        assertEquals("Local Radio" + separator + separator + "Night, Day", shown(dialog, R.id.title_text));
        assertEquals(screen.getString(R.string.metadata_status_online) + separator
                + screen.getString(R.string.metadata_current_listeners, 12, 9) + separator
                + screen.getString(R.string.metadata_peak_listeners, 40) + separator
                + screen.getString(R.string.metadata_max_listeners, 100) + separator
                + screen.getString(R.string.metadata_bitrate, 128), shown(dialog, R.id.shoutcast_text));
        assertNull(screen.lastHtml);
        harness.runServices();

        // A page that is no status page gives title and description, and the stream is not asked again.
        pages.put("/7.html", "<html><body>Not here</body></html>");
        for (int i = 0; i < 2; i++) {
            dialog = trackInfo(screen, 3);
            assertEquals("Local Radio", shown(dialog, R.id.title_text));
            assertNull(shown(dialog, R.id.shoutcast_text));
            assertEquals("A live Shoutcast stream.", shown(dialog, R.id.description_text));
            assertEquals(LIVE, screen.lastHtml);
        }
        assertEquals(2, Collections.frequency(requests, "/7.html"));

        // An asset that cannot be opened shows title and description only (the service holds the screen's playlist).
        harness.audioService.getPlaylist().get(1).uri = "missing.wav";
        dialog = trackInfo(screen, 1);
        assertEquals("Tone E", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.artist_text));
        assertEquals("A one-second 659 Hz tone.", shown(dialog, R.id.description_text));
    }

    @Test
    public void audio584275ShowsPairsAndStatus() throws Exception {
        ActivityController<Audio584275> controller = Robolectric.buildActivity(Audio584275.class).setup();
        harness.runServices();
        Audio584275 screen = controller.get();

        tag(screen, "Audio584275/bell.wav", "Bell Song");
        screen.onContextItemSelected(new RoboMenu(screen).add(6, 0, 0, "Track info"));
        controller.recreate();
        screen = controller.get();
        screen.showDialog(3);
        Dialog dialog = arrived(screen);
        assertTags(dialog, "Bell Song", "Ann", "Tones", "2001");
        harness.runServices();

        pages.put("/lists/evening.m3u", "Title: Evening\nArtist: Ann\nAlbum Artist: Bob\nAlbum: Dusk\nYear: 2010\nDescription: Calm");
        dialog = trackInfo(screen, 1);
        assertTags(dialog, "Evening", "Ann, Bob", "Dusk", "2010");
        assertEquals("Calm", shown(dialog, R.id.description_text));
        // A page without an album shows none, not the last track's.
        pages.put("/lists/evening.m3u", "Title: Evening");
        assertNull(shown(trackInfo(screen, 1), R.id.album_text));

        pages.put("/7.html", "<html><body>3,0,5,50,2,64,Quiet</body></html>");
        dialog = trackInfo(screen, 2);
        assertTrue(shown(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_offline)));

        // A page that cannot be fetched only closes the progress dialog, and its address is kept.
        pages.clear();
        dialog = trackInfo(screen, 1);
        assertTrue(dialog instanceof ProgressDialog);
        assertEquals("http://127.0.0.1:48231/lists/evening.m3u", screen.lastBadHtml);
    }

    /** Gives an asset's file the tags artist Ann, album Tones, year 2001 and the title given. */
    private static void tag(Activity screen, String asset, String title) throws Exception {
        try (AssetFileDescriptor descriptor = screen.getAssets().openFd(asset)) {
            DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        }
    }

    /** Chooses track info for a row through the context menu; the latest dialog once the progress dialog is gone. */
    private static Dialog trackInfo(Activity screen, int index) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it, so the last one goes.
        screen.removeDialog(2);
        screen.onContextItemSelected(new RoboMenu(screen).add(6, index, 0, "Track info"));
        return arrived(screen);
    }

    /** The latest dialog once the progress dialog is gone. */
    private static Dialog arrived(Activity screen) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            AppHarness.idle();
            if (shadowOf(screen).getDialogById(3) == null) {
                return ShadowDialog.getLatestDialog();
            }
        }
        fail("track info did not arrive");
        return null;
    }

    private static void assertTags(Dialog dialog, String title, String artist, String album, String year) {
        assertEquals(title, shown(dialog, R.id.title_text));
        assertEquals(artist, shown(dialog, R.id.artist_text));
        assertEquals(album, shown(dialog, R.id.album_text));
        assertEquals(year, shown(dialog, R.id.year_text));
    }

    /** A dialog text, or null when its section is hidden. */
    private static String shown(Dialog dialog, int id) {
        TextView text = (TextView) dialog.findViewById(id);
        return (text.getVisibility() == View.VISIBLE) ? text.getText().toString() : null;
    }
}
