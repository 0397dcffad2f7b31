/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action.
 * Loading reads a file through a Playlist.PlaylistLoader and may reject it as stale. Expanding
 * builds a new playlist from the current one plus string array resources. Saving writes a playlist
 * to a file. Cancel requests are caught in onStartCommand on the main thread and set flags that
 * the worker checks. Each state change goes through setStatus, which also persists it so that the
 * static helpers can read it from any context.
 */
package com.mivorio.dev886230.app1022159;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio584276_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.mivorio.dev886230.app1022159.Audio584276.PlaylistManager.action.LOAD";

    private static final String ACTION_CANCEL =  "com.mivorio.dev886230.app1022159.Audio584276.PlaylistManager.action.CANCEL";

    private static final String ACTION_EXPAND =  "com.mivorio.dev886230.app1022159.Audio584276.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE =  "com.mivorio.dev886230.app1022159.Audio584276.PlaylistManager.action.SAVE";

    /**
     * Returned by getActionPrefix; every ACTION_ constant above begins with this string.
     */
    private static final String ACTION_PREFIX =  "com.mivorio.dev886230.app1022159.Audio584276.PlaylistManager.";

    /**
     * Key under which setStatus stores the status name and getStatus reads it back.
     */
    private static final String STATUS =  "STATUS";

    private LocalBroadcastManager broadcastManager;

    private static final String EXTRA_PREFIX =  "com.mivorio.dev886230.app1022159.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev886230.app1022159.Audio584276.PlaylistManager.broadcast.";

    private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // extras holding the ids of the string array resources to expand from
    private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Broadcast actions sent through broadcastManager; each carries Intent.CATEGORY_DEFAULT, so
     * receivers filter on the action plus that category.
     */
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, hence volatile; once set it stays true for the life of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last given to setStatus; broadcastError and broadcastPlaylistNotLoaded
     * copy its name into their EXTRA_STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance; it is replaced when a load or expand
     * broadcast is sent, and through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Both are replaced by each load or save (loader) and each expand (expander), and are read by
     * onStartCommand and onDestroy to cancel the work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;

    public Audio584276_PlaylistManager() {
        super("Audio584276_PlaylistManager");
    }

    /**
     * Creates an intent that loads a saved playlist from the given file, without a maximum age. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio584276_PlaylistManager.class);
        intent.putExtra(Audio584276_PlaylistManager.FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
        // extra would instead get the one-day default read in onHandleIntent.
        intent.putExtra(Audio584276_PlaylistManager.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // The default 24*60*60*1000 is 86,400,000 ms, one day; the product fits in an int
                // before it is widened to long.
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 24*60*60*1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading returns, because onStartCommand may
                    // have flagged it while loadPlaylist was running. A cancelled load reports an
                    // error even if a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // Reached when loadPlaylist returns null without cancellation, for example
                        // with status STALE, NOT_FOUND or ERROR_LOADING; the broadcast carries
                        // that status.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Reads the static once into a local that shadows it, so this branch works on one
                // snapshot even if the static is reassigned meanwhile.
                Playlist currentPlaylist = Audio584276_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept for the error broadcasts further down, which report which playlist failed
                // to expand.
                final String currentPlaylistId = currentPlaylist.id;
                // Each id must name a string array resource. Resources.getStringArray throws
                // Resources.NotFoundException for an id that does not resolve, and the default 0
                // is such an id.
                final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(FILENAME);
                // An empty filename turns saving off. A missing filename yields null, which passes
                // this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.Builder(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The builder is seeded with the current playlist's details before the
                            // resource arrays are applied.
                            expander.playlistId = currentPlaylist.playlistId;
                            expander.description = currentPlaylist.description;
                            expander.info = currentPlaylist.info;
                            expander.author = currentPlaylist.author;
                            expander.image = currentPlaylist.image;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).
                                    build();
                        }
                    }
                }
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else if (playlist != null ) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before receivers hear the broadcast.
                    // broadcastPlaylistExpanded also makes this playlist the current one.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current, which is the static field, since this branch
                // declares no local copy. If nothing is loaded, savePlaylist gets null and reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, on the main thread, because IntentService would otherwise only queue the
        // intent behind the task now running. The flags let the worker notice the cancel while it
        // is still busy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing a save is left alone so the file is not abandoned midway. Any
        // other loader that has started or is running is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isStarted() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null unless the file opens cleanly and is fresh enough. Example: with
     * maxAgeMillisecs 86,400,000 and a timestamp 25 hours old, age is 90,000,000, which is over
     * the limit, so the status becomes STALE and no playlist is read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                long begin = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled or failed loader yields no playlist, and the status is
                // left as the load set it.
                if (loader.isCancelled() || loader.hasError()) {
                    return playlist;
                }
                // The age is measured from when loading began, not after open. A timestamp later
                // than begin gives a negative age, which also counts as stale when a max age is
                // set.
                long age = begin - loader.timestamp;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here; currentPlaylist is set later, in
                    // broadcastPlaylistLoaded.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get the distinct NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or if the write throws, it
     * sets ERROR_SAVING and broadcasts an error with the filename. SAVING is set before the loader
     * is created so that onDestroy will not cancel the write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();   
                    error = true;
                } 
            } 
        } else {
            error = true;
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Besides broadcasting, this makes the expanded playlist the current one, so a later
            // save action writes it.
            currentPlaylist = playlist;
            intent.putExtra(PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Sets the current playlist as a side effect, and only when a playlist exists.
            currentPlaylist = playlist;
            intent.putExtra(FILENAME, filename);
            intent.putExtra(PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell apart the failures that share this one action, such
        // as CANCELLED_LOADING, ERROR_EXPANDING or ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null ) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the in-memory field and the persisted copy. commit writes synchronously, so a
     * getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev886230.app1022159.Audio584276.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putString(STATUS, status.name());
               editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status rather than a service field, so callers need no service instance.
     * It gives UNKNOWN when nothing has been stored yet. valueOf requires the stored string to be
     * a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev886230.app1022159.Audio584276.PlaylistManager", Context.MODE_PRIVATE);
        if ( prefs != null ) {
            if ( prefs.contains(STATUS) ) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * These three checks all go through getStatus and so reflect the last status persisted by
     * setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
