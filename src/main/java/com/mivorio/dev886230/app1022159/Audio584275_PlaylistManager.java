/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every request records a PlaylistStatus both
 * in the volatile status field and in private shared preferences, so the static helpers can read
 * it from any context. A load stores the read playlist in the static currentPlaylist. An expand
 * builds a new playlist from that one plus four string-array resources and replaces it, and a save
 * writes currentPlaylist to a file, so both need a prior load or setCurrentPlaylist call. Cancel
 * requests are acted on in onStartCommand, ahead of the queue, by flagging the running loader and
 * builder.
 */
package com.mivorio.dev886230.app1022159;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlist tasks.
 */
public class Audio584275_PlaylistManager extends IntentService {

    private static final String PREFIX = "com.mivorio.dev886230.app1022159.Audio584275.PlaylistManager.";

    // Extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.mivorio.dev886230.app1022159.PlaylistManager.extra.";

    /**
     * The preferences file name is PREFIX without its trailing dot.
     */
    private static final String PREFS_NAME = PREFIX.substring(0, PREFIX.length() - 1);

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Carries a PlaylistStatus name, so receivers can turn it back into the enum with valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private LocalBroadcastManager broadcastManager;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread; volatile makes the write visible there. Once set, it stays true for this service
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * Holds the most recent loader, whether it was created to read or to save, so cancel and
     * onDestroy can reach the one in progress.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Kept in a field only so cancel and onDestroy can stop an expansion that is running on the
     * worker thread.
     */
    private volatile Playlist.Builder expander;

    /**
     * Mirrors the last value passed to setStatus; broadcasts from this instance read it from here
     * rather than from preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives any one service instance and is shared with the getter and setter
     * below.
     */
    private static Playlist currentPlaylist;

    public Audio584275_PlaylistManager() {
        super("Audio584275_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist. An intent built without this extra
     * falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent ret = new Intent(ACTION_LOAD, null, context, Audio584275_PlaylistManager.class);
        ret.putExtra(EXTRA_FILENAME, filename);
        ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return ret;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist ret = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so time spent opening does not count toward the
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled or failed open returns null without setting a status, which leaves
                // LOADING in place.
                if (loader.isCancelled() || loader.hasError()) {
                    ret = null;
                } else {
                    // Example: maxAgeMillis 86,400,000 (one day) and a timestamp 90,000,000 ms
                    // before now give an age of 90,000,000, so the result is STALE. A timestamp
                    // after now gives a negative age, which is also STALE.
                    long age = now - loader.timestamp;
                    // A positive max age rejects saved playlists that are too old or dated in the future.
                    if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
                        ret = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        ret = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent checks for
                        // cancellation, so it can see a playlist that is never broadcast.
                        AudioService.onPlaylistLoaded(ret);
                    }
                }
            } catch (FileNotFoundException notFound) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass of it.
                ret = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioError) {
                ret = null;
                ioError.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return ret;
    }

    /**
     * Returns UNKNOWN when no status has ever been committed. It reports the last committed value,
     * not whether any work is actually running.
     */
    static final PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
            // constant.
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return ret;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static final void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                // The early return skips the error tail; SAVED is committed before the broadcast,
                // so receivers that call readStatus see it.
                setStatus(PlaylistStatus.SAVED);
                Intent msgIntent = new Intent();
                msgIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                msgIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(msgIntent);
                return;
            } catch (IOException ioError) {
                ioError.printStackTrace();
            }
        }

        // Reached both on invalid input and after an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }

    }

    /**
     * Sends the current status field, so callers must call setStatus first, as every caller here
     * does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(BROADCAST_ERROR);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            msgIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(msgIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static final boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static final boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static final boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and the framework calls onCreate before any
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is flagged as cancelled only when no save is in progress, so a save under way
        // is not flagged by teardown.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed before the filename is checked, so even a request with no
                // filename passes through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns, so a cancelled request
                    // reports CANCELLED_LOADING even if it read a playlist.
                    if (!this.cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent msgIntent = new Intent();
                                msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on this success path; a failed
                                // load keeps the previous playlist.
                                currentPlaylist = playlist;
                                msgIntent.putExtra(EXTRA_FILENAME, filename);
                                msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(msgIntent);
                            }

                            return;
                        }

                        Intent msgIntent = new Intent();
                        msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported an error.
                        msgIntent.putExtra(EXTRA_STATUS, status.name());
                        msgIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(msgIntent);
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is committed even when there is no current playlist; it is then
                // replaced by ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each id defaults to 0. getStringArray throws Resources.NotFoundException for
                    // an id that names no array, and nothing here catches it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, and !"".equals(null) is true, so only the
                    // boolean extra counts; savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newList = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new builder takes its id, title and other metadata from the
                            // current playlist, and its tracks from the four resource arrays.
                            expander = new Playlist.Builder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.playlistId = playlist.playlistId;
                                expander.description = playlist.description;
                                expander.info = playlist.info;
                                expander.author = playlist.author;
                                expander.image = playlist.image;
                                newList = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled builder wins over a built list, so no expanded playlist is
                    // published after a cancel.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newList != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the new list before the broadcast is sent and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(newList);
                        if (newList != null) {
                            Intent msgIntent = new Intent();
                            msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newList;
                            msgIntent.putExtra(EXTRA_PLAYLIST_ID, newList.id);
                            broadcastManager.sendBroadcast(msgIntent);
                        }

                        // The save runs on the same worker thread, after the expansion broadcast,
                        // and moves the status from EXPANDED to SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newList, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is committed here and again inside savePlaylist; a request with no
                // filename still passes through it.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel has already been acted on in onStartCommand; the queued intent reaches
                // this branch and does nothing.
                ;
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread while onHandleIntent may still be busy on the
                // worker thread, so it works only through the volatile flag and the objects in
                // progress.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which flags the loader and builder again if they
                // are still active.
                stopSelf();
            }
        }

        // The cancel intent is still passed to super, which queues it for onHandleIntent like any
        // other intent.
        return super.onStartCommand(intent, flags, startId);
    }
}
