package com.mivorio.dev886230.app1022159;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final String EXTRA = "com.mivorio.dev886230.app1022159.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();

    /** One playlist manager: its class, its action prefix and its current-playlist slot. */
    private static final class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        final Consumer<Playlist> setter;
        final Supplier<Playlist> getter;

        Manager(Class<? extends IntentService> type, String screen, Consumer<Playlist> setter, Supplier<Playlist> getter) {
            this.type = type;
            this.prefix = "com.mivorio.dev886230.app1022159." + screen + ".PlaylistManager.";
            this.setter = setter;
            this.getter = getter;
        }
    }

    private String run(Manager manager, String action, Intent extras) {
        heard.clear();
        Intent intent = new Intent(manager.prefix + "action." + action, null, app, manager.type).putExtras(extras);
        Robolectric.buildIntentService(manager.type, intent).create().handleIntent();
        AppHarness.idle();
        return heard.isEmpty() ? null : heard.get(heard.size() - 1);
    }

    private static Playlist playlist(Context context) {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.key = "Audio584274/test";
        builder.playlistId = "owner";
        builder.withResources(context, R.array.Audio584274_track_files, R.array.Audio584274_track_titles,
                R.array.Audio584274_track_descriptions, R.array.Audio584274_track_types);
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(2);
        return playlist;
    }

    @Test
    public void everyManagerSavesLoadsExpandsAndReportsFailures() {
        Manager[] managers = {
            new Manager(Audio584274_PlaylistManager.class, "Audio584274", Audio584274_PlaylistManager::setCurrentPlaylist, Audio584274_PlaylistManager::getCurrentPlaylist),
            new Manager(Audio584275_PlaylistManager.class, "Audio584275", Audio584275_PlaylistManager::setCurrentPlaylist, Audio584275_PlaylistManager::getCurrentPlaylist),
            new Manager(Audio584267_PlaylistManager.class, "Audio584267", Audio584267_PlaylistManager::setCurrentPlaylist, Audio584267_PlaylistManager::getCurrentPlaylist),
            new Manager(Audio584276_PlaylistManager.class, "Audio584276", Audio584276_PlaylistManager::setCurrentPlaylist, Audio584276_PlaylistManager::getCurrentPlaylist),
        };
        AudioService player = new AppHarness().audioService;
        for (Manager manager : managers) {
            IntentFilter filter = new IntentFilter();
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(manager.prefix + "broadcast." + name);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    heard.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(EXTRA + "STATUS"));
                }
            }, filter);
            String name = manager.type.getSimpleName() + ".json";
            Intent file = new Intent().putExtra(EXTRA + "FILENAME", name);

            Playlist saved = playlist(app);
            manager.setter.accept(saved);
            assertEquals("PLAYLIST_SAVED null", run(manager, "SAVE", file));
            manager.setter.accept(null);
            assertEquals("PLAYLIST_LOADED null", run(manager, "LOAD", file));
            Playlist loaded = manager.getter.get();
            assertTrue(loaded.hasSameContent(saved));
            assertEquals("owner", loaded.playlistId);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
            assertEquals(2, loaded.getCurrentIndex());

            new File(app.getFilesDir(), name).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
            assertEquals("PLAYLIST_NOT_LOADED STALE", run(manager, "LOAD", new Intent(file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L)));
            assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(manager, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "none.json")));
            assertEquals("ERROR ERROR_LOADING", run(manager, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "")));

            Intent arrays = new Intent(file)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio584275_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio584275_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio584275_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio584275_track_types)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            // A play request waiting for this list plays its track from the expanded list.
            player.setPlaylist(null);
            player.onStartCommand(new Intent("com.mivorio.dev886230.app1022159.audio.action.PLAY")
                    .putExtra("com.mivorio.dev886230.app1022159.extra.TRACK_INDEX", 2)
                    .putExtra("com.mivorio.dev886230.app1022159.extra.PLAYLIST_ID", "owner")
                    .putExtra("com.mivorio.dev886230.app1022159.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, new Intent(app, manager.type), 0)), 0, 1);
            run(manager, "EXPAND", arrays);
            assertEquals("[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", heard.toString());
            Playlist expanded = manager.getter.get();
            assertEquals(3, expanded.size());
            assertEquals("Audio584274/test", expanded.id);
            assertEquals("Bell", expanded.get(0).title);
            assertEquals("Local Radio", player.getCurrentItem().title);

            heard.clear();
            IntentServiceController<? extends IntentService> cancelled = Robolectric.buildIntentService(manager.type,
                    new Intent(manager.prefix + "action.LOAD", null, app, manager.type).putExtras(file)).create();
            cancelled.get().onStartCommand(new Intent(manager.prefix + "action.CANCEL"), 0, 1);
            cancelled.handleIntent();
            AppHarness.idle();
            assertEquals("[ERROR CANCELLED_LOADING]", heard.toString());
        }
    }
}
