/*
 * Exercises the audio cache against the JDK HttpServer on 127.0.0.1. FileDownloader is driven
 * directly for a full download, a refused page, a 404 and a cancel mid-transfer. AudioCacheService
 * is driven through started intents and AppHarness for download with autoplay, saving through
 * AudioCacheSaver, reloading in a new instance, deleting and a one-time merge of an older file.
 * Audio584274's context menu adds a track that then plays from its file. Local broadcasts are
 * recorded into a shared list that the assertions read, and each test resets the static broadcast
 * manager and stops its server.
 */
package com.mivorio.dev886230.app1022159;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev886230.app1022159.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The audio cache: FileDownloader alone, AudioCacheService through its intents and binder, and
 * a screen's add-to-cache action, against http servers on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra name the tests build.
     */
    private static final String P = "com.mivorio.dev886230.app1022159.";
    private static final byte[] SOUND = new byte[100000];

    static {
        // Byte i holds i mod 256 after the cast, so index 256 is 0 again and any offset slip in
        // the copy fails the byte-exact comparison.
        for (int i = 0; i < SOUND.length; i++) {
            SOUND[i] = (byte) i;
        }
    }

    /**
     * Filled by the receivers registered in listen, in delivery order; some assertions index into
     * it, so its size depends on which actions were listened for.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The broadcast bus is static: services left by earlier tests must not hear this one's.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void tearDown() {
        if (server != null) {
            // stop(0) closes at once without waiting for exchanges in flight, so the fixed port is
            // free for the next test.
            server.stop(0);
        }
    }

    /** Serves SOUND as audio at /audio/chime.wav and a page at /page. Port 0 takes a free one. */
    private String serve(int port) throws Exception {
        // Binding is retried every 200 ms for up to a minute before the BindException is rethrown.
        long end = System.currentTimeMillis() + 60000;
        while (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException e) {
                // Another test run may hold the fixed port for a while.
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        server.createContext("/audio/chime.wav", exchange -> {
            // Keeps the Accept header of the latest audio request, compared with the downloader's
            // ACCEPT_HEADER extra.
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The declared length is the full SOUND size, so the client knows when the body is
            // complete.
            exchange.sendResponseHeaders(200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND);
            }
        });
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // Six bytes, the length of "<html>"; its text/html type is what the downloader is told
            // to refuse.
            exchange.sendResponseHeaders(200, 6);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<html>".getBytes());
            }
        });
        server.start();
        // The port is read back from the bound address so that port 0 yields the one actually
        // chosen.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Records the local broadcasts of the given actions. */
    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(P + action);
        }
        // An intent matches only if the filter holds every one of its categories, so this lets
        // broadcasts carrying DEFAULT match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent last(String action) {
        // Keeps overwriting, so the most recent matching broadcast is returned, or null when none
        // was recorded.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + action)) {
                found = intent;
            }
        }
        return found;
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart with the main looper idled each time, about five
        // seconds, then asserts once more so a condition that never held fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            AppHarness.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Intent download(String uri, File to) {
        return new Intent(app(), FileDownloader.class).putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.TO_PATH", to.getPath())
                .putExtra(P + "extra.ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    @Test
    public void fileDownloaderFetchesWholeRefusesHtmlAndErrorsAndCancels() throws Exception {
        String base = serve(0);
        listen("FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED");
        File file = new File(app().getCacheDir(), "chime.wav");
        // handleIntent runs onHandleIntent on this thread, so the download is finished when it
        // returns; idling then delivers the local broadcasts posted to the main looper.
        Robolectric.buildIntentService(FileDownloader.class, download(base + "/audio/chime.wav", file)).create().handleIntent();
        AppHarness.idle();
        assertEquals(file.getAbsolutePath(), last("FileDownloader.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", acceptHeader);

        File page = new File(app().getCacheDir(), "page");
        Robolectric.buildIntentService(FileDownloader.class, download(base + "/page", page)).create().handleIntent();
        Robolectric.buildIntentService(FileDownloader.class, download(base + "/missing", page)).create().handleIntent();
        AppHarness.idle();
        // One DOWNLOADED and two ERROR broadcasts: index 1 is the refused page and index 2 the 404
        // from the unmapped path.
        assertEquals(3, broadcasts.size());
        assertTrue(broadcasts.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertTrue(broadcasts.get(2).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        // Neither failed fetch leaves a file at their shared target path.
        assertFalse(page.exists());

        // A slow answer: half is sent, then the rest once the cancel is given.
        CountDownLatch halfSent = new CountDownLatch(1);
        CountDownLatch cancelGiven = new CountDownLatch(1);
        server.createContext("/slow", exchange -> {
            // 3 << 20 is 3 MiB; the header declares twice that, so the client keeps reading after
            // the first half.
            byte[] half = new byte[3 << 20];
            exchange.sendResponseHeaders(200, 2 * half.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(half);
                out.flush();
                halfSent.countDown();
                // Holds the second half until the cancel is given or ten seconds pass; writing
                // after the client has closed throws, and the catch absorbs it.
                cancelGiven.await(10, TimeUnit.SECONDS);
                out.write(half);
            } catch (Exception ignored) {
                // the client hangs up
            }
        });
        broadcasts.clear();
        File slow = new File(app().getCacheDir(), "slow");
        // One instance is kept so the cancel's onStartCommand and the worker's onHandleIntent
        // share its state.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download(base + "/slow", slow)).create().get();
        // onHandleIntent runs on its own thread, leaving this thread free to send the cancel while
        // the body is still arriving.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download(base + "/slow", slow)));
        worker.start();
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        // The cancel names the same URI as the download in progress, so that download is the one
        // stopped.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", base + "/slow"), 0, 2);
        cancelGiven.countDown();
        // Waits up to ten seconds for the worker to notice the cancel and return.
        worker.join(10000);
        AppHarness.idle();
        assertNotNull(last("FileDownloader.broadcast.CANCELLED"));
        assertNull(last("FileDownloader.broadcast.DOWNLOADED"));
        assertFalse(slow.exists());
        // A cancel for another download reaches onHandleIntent from the queue, and downloads nothing.
        downloader.onHandleIntent(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", base + "/page"));
        AppHarness.idle();
        assertNull(last("FileDownloader.broadcast.ERROR"));
    }

    @Test
    public void cacheServiceDownloadsAutoplaysSavesLoadsAndDeletes() throws Exception {
        String uri = serve(0) + "/audio/chime.wav";
        AppHarness harness = new AppHarness();
        listen("AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED");
        // Collects the autoplay PendingIntent's broadcast, which goes through the application's
        // broadcasts rather than the local manager.
        List<Intent> played = new ArrayList<>();
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                played.add(intent);
            }
        }, new IntentFilter("test.PLAY"));
        AudioCacheService.putCacheMap("service_cache.dat", null);
        AudioCacheService cache = (AudioCacheService) harness.running(AudioCacheService.class);
        cache.setCurrentFile("service_cache.dat");
        // Delivers whatever the service started when its file was set, before any download begins.
        harness.runServices();

        // DOWNLOAD with AUTOPLAY true and a PendingIntent whose broadcast lands in played once the
        // track is ready.
        app().startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app(), AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app(), 0, new Intent("test.PLAY"), 0)));
        // Delivers the download and every intent it leads to, so the file is complete when this
        // returns.
        harness.runServices();
        CacheItem item = cache.getCacheItem(uri);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloadedFlag && cache.isInCache(uri));
        assertArrayEquals(SOUND, Files.readAllBytes(new File(item.cachePath).toPath()));
        assertEquals(item.cachePath, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // Exactly one autoplay broadcast for the one download.
        assertEquals(1, played.size());
        // Asked again, the cached track is not fetched and the download notification goes.
        assertTrue(cache.startDownload(uri, false, false, null));
        // The shadow records that the service left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Saved, then loaded by a new service in a process without the map in memory.
        cache.savePosition(uri, 1000);
        // SAVE_CACHE is given straight to the service, which starts AudioCacheSaver; that intent
        // is taken off the queue next and run by hand.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app(), AudioCacheService.class), 0, 1);
        Intent save = shadowOf(harness.app).getNextStartedService();
        // The saver writes the file here on the test thread, while its result waits for
        // runServices.
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // A change after the file is written and before the saver's result arrives is saved next time.
        Thread.sleep(2);
        // Made after the saver wrote position 1000; the reload below expects 1234, so the
        // ONLY_IF_CHANGED save must still count this change.
        cache.savePosition(uri, 1234);
        harness.runServices();
        // Cleared so that last finds only the SAVED of the conditional save.
        broadcasts.clear();
        app().startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app(), AudioCacheService.class).putExtra(P + "extra.ONLY_IF_CHANGED", true));
        harness.runServices();
        assertEquals("service_cache.dat", last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        // With the service destroyed and the in-memory map for the file set to null, only the
        // saved file can supply the reloaded items.
        cache.onDestroy();
        AudioCacheService.putCacheMap("service_cache.dat", null);
        AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create().get();
        loaded.setCurrentFile("service_cache.dat");
        // Lets the new instance's load finish before its items are read.
        harness.runServices();
        CacheItem copy = loaded.getCacheItem(uri);
        assertEquals(item.state, copy.state);
        assertEquals(item.cachePath, copy.cachePath);
        assertTrue(copy.downloadedFlag);
        // 1234 rather than 1000 shows that the conditional save wrote the later position.
        assertEquals(1234, copy.position);

        loaded.onStartCommand(new Intent(P + "AudioCache.action.DELETE", null, app(), AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri), 0, 1);
        // The deletion finishes later, so the test polls for the DELETED broadcast instead of
        // asserting at once.
        waitFor(() -> last("AudioCache.broadcast.DELETED") != null);
        assertEquals(item.cachePath, last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(item.cachePath).exists());
        assertFalse(loaded.isInCache(uri));
    }

    @Test
    public void olderCacheFileIsMergedOnceWithTheCurrentRecordsWinning() throws Exception {
        AppHarness harness = new AppHarness();
        // An older map written to its own private file: a is ERROR there, and b is DOWNLOADED at
        // /b.wav.
        AudioCacheMap older = new AudioCacheMap(null);
        older.setStatus("http://a", CacheState.ERROR);
        older.setStatus("http://b", CacheState.DOWNLOADED);
        older.setPath("http://b", "/b.wav");
        try (OutputStream out = app().openFileOutput("older_cache.dat", Context.MODE_PRIVATE)) {
            older.write(out);
        }
        AudioCacheService.putCacheMap("merged_cache.dat", null);
        AudioCacheService cache = (AudioCacheService) harness.running(AudioCacheService.class);
        cache.setCurrentFile("merged_cache.dat");
        harness.runServices();
        // The current record for a, set before the merge, is the one expected to win over the
        // older ERROR.
        cache.setItemStatus("http://a", CacheState.DOWNLOADED);

        cache.loadForMerge("older_cache.dat");
        // The merge is completed by the intents it starts.
        harness.runServices();
        assertEquals(CacheState.DOWNLOADED, cache.getCacheItem("http://a").state);
        // b exists only in the older file and is taken over with its path.
        assertEquals("/b.wav", cache.getCachePath("http://b"));
        // The older file is removed after the merge, not at once, so the test polls for it to go.
        waitFor(() -> !app().getFileStreamPath("older_cache.dat").exists());
        cache.loadForMerge("older_cache.dat");
        // With the file gone, a second merge request starts no service, so a file is merged only
        // once.
        assertNull(shadowOf(harness.app).peekNextStartedService());
    }

    /** Opens Audio584274 and takes its "Add to cache" on Chime, the third row. */
    private static ActivityController<Audio584274> addChimeToCache(AppHarness harness) throws Exception {
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        ActivityController<Audio584274> controller = Robolectric.buildActivity(Audio584274.class).setup();
        Audio584274 screen = controller.get();
        harness.runServices();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);

        // A real context menu builder lets the row's own listener fill the menu, which is then
        // searched by its localized title.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.getChildAt(2).createContextMenu(menu);
        MenuItem addToCache = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(screen.getString(R.string.audio_context_menu_add_to_cache))) {
                addToCache = menu.getItem(i);
            }
        }
        // true means the screen handled the item; if no title matched, null is passed here.
        assertTrue(screen.onContextItemSelected(addToCache));
        // Delivers the cache download and the playback the action starts.
        harness.runServices();
        return controller;
    }

    @Test
    public void addToCacheOnTheScreenDownloadsShowsAndPlaysTheTrack() throws Exception {
        String uri = serve(48231) + "/audio/chime.wav";
        AppHarness harness = new AppHarness();
        ActivityController<Audio584274> controller = addChimeToCache(harness);
        Audio584274 screen = controller.get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        AudioCacheService cache = (AudioCacheService) harness.running(AudioCacheService.class);
        assertTrue(cache.isInCache(uri));
        assertEquals(uri, harness.audioService.getCurrentItem().uri);
        assertTrue(harness.audioService.isPlaying());
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // Index 2 of the compound drawables is the right-hand one: Chime has one after caching,
        // and the first row has none.
        assertNotNull(((TextView) list.getChildAt(2)).getCompoundDrawables()[2]);
        assertNull(((TextView) list.getChildAt(0)).getCompoundDrawables()[2]);

        // Coming back, the screen binds again; its sync keeps the file and marks the track playing.
        controller.stop().restart().start();
        harness.runServices();
        // The expected state depends on how the player opened the track: STREAMING when it
        // streams, PLAYING otherwise.
        waitFor(() -> cache.getCacheItem(uri).state == (harness.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING));
        // The sync on binding again keeps the cached file.
        assertTrue(cache.isInCache(uri));
    }

    @Test
    public void aCachedTrackPlaysFromItsFileWithTheServerStopped() throws Exception {
        String uri = serve(48231) + "/audio/chime.wav";
        AppHarness harness = new AppHarness();
        ActivityController<Audio584274> controller = addChimeToCache(harness);
        AudioCacheService cache = (AudioCacheService) harness.running(AudioCacheService.class);
        // With the server gone, only the cached file can supply the track.
        server.stop(0);
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(2).performClick();
        harness.runServices();
        MediaPlayer player = ReflectionHelpers.getField(harness.audioService, "player");
        // The shadow player's data source must be the cache path rather than the URL.
        assertEquals(DataSource.toDataSource(cache.getCachePath(uri)), shadowOf(player).getDataSource());

        // The screen's sync, run as it binds again, marks the track played from its file.
        controller.stop().restart().start();
        harness.runServices();
        // The state is set after the screen binds again, so the test polls for it.
        waitFor(() -> cache.getCacheItem(uri).state == CacheState.PLAYING);
    }
}
