/*
 * Runs an Android service that tracks audio tracks by source URI in an AudioCacheMap, starts their
 * downloads through FileDownloader, and keeps each map in a named file through the
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services. Those services answer with
 * local broadcasts, which four inner receivers turn into item status changes, pending-download
 * bookkeeping and AudioCache broadcasts of their own. A static registry of maps keyed by file name
 * holds each map under the name passed to the saver and is searched again when a load finishes,
 * while cacheMap with currentFileName is the map the public API acts on. A download counter keeps
 * the service in the foreground with a progress notification while downloads run, and unsaved
 * changes are found by comparing the last change time with the start time of the last successful
 * save.
 */
package com.mivorio.dev886230.app1022159;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev886230.app1022159.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi over whichever map is current; onBind hands out this instance wrapped
 * in a ServiceBinder, and onStartCommand routes its DOWNLOAD and DELETE actions to the same
 * startDownload and deleteCachedFile methods.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static, so it outlives a single service instance; it is created lazily by putCacheMap and
     * stays null until the first registration. Being a ConcurrentHashMap it cannot hold null keys
     * or values, which is why putCacheMap removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    LocalBroadcastManager localBroadcastManager;

    /**
     * Name of the file that cacheMap belongs to; it stays empty until setCurrentFile picks one,
     * and empty means saves of the current cache are skipped by startSaver.
     */
    private String currentFileName = "";
    /**
     * A file name waiting to be loaded; after each save result, a non-empty value is passed to
     * loadFile and then cleared, and loadFile and a matching LOADED also clear it.
     */
    private String pendingFileName = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set to the current time on every status change, on savePosition and after each finished
     * load; compared with lastSaveTime by hasUnsavedChanges.
     */
    private long lastStatusTime;
    private long lastSaveTime;

    /**
     * Name of the save now running, or empty; startSaver refuses a second save under the same
     * name, and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    /**
     * Captured when the save starts and copied into lastSaveTime only when that save reports
     * success, so changes made during the save stay counted as unsaved.
     */
    private long savingStartTime;
    /**
     * Name of the plain (non-merge) load now running, or empty; loadFile will not start the same
     * name twice, and loader CANCELLED, FILE_NOT_FOUND and ERROR results are acted on only for
     * this name.
     */
    private String loadingFileName;

    /**
     * Optional extra receiver of status changes, called after the broadcast; nothing happens when
     * it is null.
     */
    private StatusListener listener;

    /**
     * URIs whose download has been started or reported as downloading and has not yet ended; set
     * back to null when it becomes empty, so a null set means nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of startDownload calls (not already pending) that have not ended; onDownloadFinished
     * lowers it, and at zero the cache is saved and the foreground notification removed.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Receives the outcome of deletions done inside the map: success becomes a DELETED broadcast
     * with key and path, failure an ERROR broadcast carrying a readable message built from the
     * path.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener
            = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                String message = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, message);
            }
        }
    };

    /**
     * Made at construction with only the delete listener; onCreate attaches statusListener, and
     * switchCache or mergeCache may later replace this map with one from the registry.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

    /**
     * Every status change first marks the cache as changed by moving lastStatusTime, so the next
     * saveCurrentCache writes it, then broadcasts the change and forwards it to listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheState state) {
            lastStatusTime = System.currentTimeMillis();
            broadcastStatusChange(key, state);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * A null or empty name is ignored; a null map unregisters the name. Example: putCacheMap("a",
     * m) then putCacheMap("a", null) leaves no entry for "a".
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null when the name is null or empty, when the registry was never created, or when
     * nothing is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap result = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(fileName);
        }
        return result;
    }

    /**
     * Saves under currentFileName only when something changed since the last successful save; with
     * an empty currentFileName startSaver does nothing.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Records the name in private preferences under "notfound_" plus the name; loadForMerge reads
     * that flag and never requests a load for a name marked this way.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
                    MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the name before the saver is started, so the name carried by the
     * intent leads to it. A new save under a different name replaces savingFileName; example: save
     * "a" running, save "b" started, then SAVED for "a" no longer matches and lastSaveTime is left
     * alone.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null
                && !fileName.equals(savingFileName)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, map);
            saveIntent.putExtra("com.mivorio.dev886230.app1022159.extra.FILENAME", fileName);
            savingFileName = fileName;
            savingStartTime = System.currentTimeMillis();
            // Started as a foreground service through ContextCompat, which on Android O and later
            // requires that service to call startForeground soon after it starts.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Makes the map registered under fileName current. With nothing registered, a fresh map is
     * registered and a load is requested; when LOADED arrives this method runs again with
     * loadSaved true, and if the registry then holds a different map, merge(cacheMap) is called on
     * it before it takes over.
     */
    private void switchCache(String fileName, boolean loadSaved) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.listener = statusListener;
            putCacheMap(fileName, cacheMap);
            loadFile(fileName);
        } else {
            // A registered map may come from the loader or from an earlier switch, so both
            // listeners are attached again; without this its changes would not be broadcast or
            // saved.
            map.deleteListener = mapDeleteListener;
            map.listener = statusListener;
            // Merging happens only for loadSaved; setCurrentFile passes false because it has
            // already saved the old map and registered it under its own name.
            if (loadSaved && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // Set after the load request, but the LOADED result only arrives later through a local
        // broadcast, and its handler checks that the name equals currentFileName.
        currentFileName = fileName;
    }

    /**
     * This is dirty tracking by timestamps. lastStatusTime moves on every status change and load,
     * and lastSaveTime moves only when a save succeeds, to the time that save started. Example: a
     * change at 1000 and a save started at 1500 gives false; a later change at 1600 gives true.
     */
    private boolean hasUnsavedChanges() {
        return lastStatusTime > lastSaveTime;
    }

    /**
     * Handles a finished merge load: the map loaded under another name absorbs the current items,
     * becomes current and is registered under currentFileName, and the other name's file is
     * deleted and marked not found. Example: current "a", merge of "b" loaded, so the b-map takes
     * a's items, is registered as "a", and "b" is unregistered. Returns false for an empty name,
     * for the current name, or when no map is registered under the name.
     */
    private boolean mergeCache(final String fileName) {
        boolean result = false;
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap map = getCacheMap(fileName);
            if (map != null) {
                if (map != null) {
                    map.deleteListener = mapDeleteListener;
                    map.listener = statusListener;
                    if (map != cacheMap && cacheMap != null) {
                        map.merge(cacheMap);
                    }
                    // Registered under the current name, so the next save writes the merged items
                    // into the current file instead of the merged one.
                    cacheMap = map;
                    putCacheMap(currentFileName, cacheMap);
                }
                // The merged file lives in the app's private files directory under its bare name;
                // its deletion result is not acted on.
                File file = getFileStreamPath(fileName);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean deleted) {

                        }
                    });
                    task.execute(path);
                }
                // Marked as not found whether or not the deletion succeeds, so loadForMerge will
                // not merge the same file again.
                markNotFound(this, fileName);
                removeCacheMap(fileName);
                result = true;
            }
        }
        return result;
    }

    private static void removeCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * CATEGORY_DEFAULT is added here and on every other broadcast; an IntentFilter matches only
     * when it lists every category of the intent, so receivers must add that category, as onCreate
     * does for its own filters. The status goes out as the enum constant name.
     */
    private void broadcastStatusChange(String key, CacheState status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev886230.app1022159.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev886230.app1022159.extra.STATUS", status.name());
        broadcast.putExtra("com.mivorio.dev886230.app1022159.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Built once and reused; callers set the content text each time. It uses the "audio_cache"
     * channel created in onCreate on Android O and later, and setOnlyAlertOnce keeps repeated
     * progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Resets the set to null when its last entry goes, keeping the rule that a null set means
     * nothing is pending.
     */
    private void removePendingDownload(String path) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(path);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Called once for each download that ends. The count is clamped at zero, so extra calls cannot
     * drive it negative. Example: two downloads started gives 2; the first ending gives 1 and the
     * service stays in the foreground; the second gives 0, saves if changed and removes the
     * notification.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * Returns the part after the last '/', falling back to the last '\' only when there is no '/'.
     * Examples: "/data/x/song.mp3" gives "song.mp3", "song.mp3" is returned unchanged, and null
     * gives "".
     */
    private static String fileNameOf(String path) {
        String result = path;
        if (path == null) {
            result = "";
        } else {
            int i = path.lastIndexOf('/');
            if (i < 0) {
                i = path.lastIndexOf('\\');
            }
            if (i >= 0) {
                result = path.substring(i + 1);
            }
        }
        return result;
    }

    /**
     * Saves the current map under the given name, whatever map was registered under it before,
     * since startSaver registers cacheMap under that name.
     */
    private void saveFile(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * The set is created on first use; adding a URI that is already pending changes nothing.
     */
    private void addPending(String path) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(path);
    }

    /**
     * Follows FileDownloader broadcasts. An event is acted on when its cache file name is the
     * current one or when the current map already tracks its URI; otherwise it is ignored except
     * for DOWNLOADED, which is also passed to the updater for the other file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = fileName != null && fileName.equals(currentFileName);
            // startDownload has usually made the URI pending already; adding it again has no
            // effect, but a download started elsewhere for the current file becomes pending here.
            if ("com.mivorio.dev886230.app1022159.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent
                        || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.mivorio.dev886230.app1022159.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Stays false when the event is neither for the current file nor for a tracked
                    // URI, so the active count is left alone.
                    boolean finished = false;
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);
                        // Autoplay fires only after the item is marked downloaded; a cancelled
                        // PendingIntent is skipped silently.
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev886230.app1022159.extra.AUTOPLAY",
                                false);
                        if (autoPlay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev886230.app1022159.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Computed before the URI leaves the pending set, since isPending reads
                        // that set; a download for the current file ends even when it was never
                        // pending here.
                        finished = isCurrent || isPending(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (finished) {
                            onDownloadFinished();
                        }
                    }
                    // A download for another file whose URI the current map also tracks is
                    // recorded both here and through the updater.
                    if (!isCurrent) {
                        // the download belongs to another cache file, so let the updater record it there
                        String toPath = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.TO_PATH");
                        // The updater is started only when the file name, URI and target path are
                        // all non-empty.
                        if (fileName != null && fileName.length() > 0 && fromUri != null
                                && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            // All of the downloader's extras are copied, including the autoplay
                            // ones, and the file name, key and path are then written under the
                            // extras AudioCacheUpdater is sent.
                            Intent updateIntent = new Intent("com.mivorio.dev886230.app1022159.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev886230.app1022159.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.mivorio.dev886230.app1022159.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev886230.app1022159.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    updateIntent);
                        }
                    }
                }
            }
            // Only the notification changes; cacheMap keeps no progress from here. Missing byte
            // counts default to 0, and the same notification id as startForeground is used, so
            // this replaces the foreground notification instead of adding another.
            if ("com.mivorio.dev886230.app1022159.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent
                        || cacheMap.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev886230.app1022159.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev886230.app1022159.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.TO_PATH");
                    // The notification text is the last path segment of the target file, or empty
                    // when no path came with the event.
                    String fileKey = toPath == null ? "" : fileNameOf(toPath);
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileKey)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Ends the download with the same rule as DOWNLOADED: counted when for the current
            // file or still pending.
            if ("com.mivorio.dev886230.app1022159.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent
                        || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheState.CANCELLED);
                    boolean finished = isCurrent || isPending(fromUri);
                    removePendingDownload(fromUri);
                    if (finished) {
                        onDownloadFinished();
                    }
                }
            }
            // An error with a message is broadcast with that message but no FILE extra; without a
            // message broadcastError sends an empty FILE extra.
            if ("com.mivorio.dev886230.app1022159.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent
                        || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // the message is sent in the error-message extra
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev886230.app1022159.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev886230.app1022159.extra.ERROR_MESSAGE", errorMessage);
                        localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                    // Ends the download with the same rule as DOWNLOADED and CANCELLED.
                    boolean finished = isCurrent || isPending(fromUri);
                    removePendingDownload(fromUri);
                    if (finished) {
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Follows the updater started for downloads of other files. Only URIs still pending here lower
     * the active count, so results for downloads this instance never counted leave the foreground
     * state alone.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev886230.app1022159.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev886230.app1022159.extra.AUTOPLAY",
                            false);
                    if (autoPlay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev886230.app1022159.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches; the pending check only decides
                    // whether this counts as an ended download.
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            // Cancellation and error from the updater produce no broadcast of their own; they only
            // end a pending download.
            if ("com.mivorio.dev886230.app1022159.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    removePendingDownload(fromUri);
                    onDownloadFinished();
                }
            }
            if ("com.mivorio.dev886230.app1022159.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    removePendingDownload(fromUri);
                    onDownloadFinished();
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Results for any name other than the save in progress are ignored. Only a successful
            // save advances lastSaveTime, to its start, so a change made while it ran still counts
            // as unsaved; a cancelled or failed save leaves the cache dirty.
            if ("com.mivorio.dev886230.app1022159.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = savingStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // A load deferred into pendingFileName starts only once the save result
                    // arrives, whichever result it is.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev886230.app1022159.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev886230.app1022159.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Follows AudioCacheLoader. The MERGE_AND_DELETE flag tells results of loadForMerge apart from
     * plain loads started by loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev886230.app1022159.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean delete = intent.getBooleanExtra("com.mivorio.dev886230.app1022159.extra.MERGE_AND_DELETE", false);
                    if (delete) {
                        // A merge result is acted on only when mergeCache finds the loaded map;
                        // the new time marks the merged map as changed, so the next
                        // saveCurrentCache writes it to the current file.
                        if (mergeCache(fileName)) {
                            lastStatusTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        switchCache(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        // Marks the cache as changed after the switch, so items merged in from
                        // memory are written by the next save. Example: lastSaveTime 1500, load
                        // done at 2000, so hasUnsavedChanges is true.
                        lastStatusTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev886230.app1022159.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            if ("com.mivorio.dev886230.app1022159.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.FILENAME");
                boolean delete = intent.getBooleanExtra("com.mivorio.dev886230.app1022159.extra.MERGE_AND_DELETE", false);
                // A merge file that cannot be found is marked so loadForMerge stops asking for it;
                // markNotFound ignores a null or empty name.
                if (delete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            // Errors of merge loads produce no broadcast; plain load errors do so only for the
            // load being tracked.
            if ("com.mivorio.dev886230.app1022159.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.FILENAME");
                boolean delete = intent.getBooleanExtra("com.mivorio.dev886230.app1022159.extra.MERGE_AND_DELETE", false);
                if (!delete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Announces that a file's map is loaded and in use.
     */
    final void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev886230.app1022159.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev886230.app1022159.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev886230.app1022159.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev886230.app1022159.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries an empty FILE extra and no message, so receivers cannot tell which item or file
     * failed.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev886230.app1022159.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev886230.app1022159.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Both callers pass a track key, not a file name, as the first argument; it goes into the FILE
     * extra next to the message.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev886230.app1022159.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev886230.app1022159.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.mivorio.dev886230.app1022159.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev886230.app1022159.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev886230.app1022159.extra.FROM_URI", uri);
        broadcast.putExtra("com.mivorio.dev886230.app1022159.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev886230.app1022159.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev886230.app1022159.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev886230.app1022159.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev886230.app1022159.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev886230.app1022159.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev886230.app1022159.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent when startDownload finds the track already cached with its file present, in place of
     * starting a download.
     */
    final void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev886230.app1022159.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev886230.app1022159.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev886230.app1022159.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev886230.app1022159.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev886230.app1022159.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Does nothing for a null or empty name or when the same name is already loading. The result
     * returns as a loader broadcast, and only LOADED for the current name switches maps.
     */
    final void loadFile(final String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev886230.app1022159.extra.FILENAME", fileName);
            loadingFileName = fileName;
            // A plain startService is enough here, unlike the saver and updater, which are started
            // as foreground services.
            startService(loadIntent);
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String fromUri) {
        boolean result = false;
        if (pendingDownloads != null && fromUri != null) {
            if (pendingDownloads.contains(fromUri)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Plain request: no overwrite and no autoplay; returns startDownload's result.
     */
    @Override
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Only an item that is QUEUED or DOWNLOADING gets a cancel request. The status is not changed
     * here; the downloader's CANCELLED broadcast sets it and ends the download.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheState status = cacheMap.getStatus(fromUri);
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.mivorio.dev886230.app1022159.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev886230.app1022159.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.mivorio.dev886230.app1022159.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev886230.app1022159.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true as soon as storage is allowed and the item is cached, before deletion finishes;
     * failure is reported later through an ERROR broadcast. A cached item with an empty path
     * returns true with nothing changed.
     */
    @Override
    public final boolean deleteCachedFile(final String file) {
        boolean result = false;
        if (cacheMap != null && file != null && file.length() > 0 && StorageState.isAllowed()
                && cacheMap.isCached(file)) {
            result = true;
            final String path = cacheMap.getPath(file);
            if (path != null && path.length() > 0) {
                File f = new File(path);
                if (f.exists()) {
                    // On success the item is reset to not downloaded and READY and a DELETED
                    // broadcast follows; on failure the item keeps its state.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                cacheMap.setDownloaded(file, false);
                                cacheMap.setStatus(file, CacheState.READY);
                                broadcastDeleted(file, path);
                            } else {
                                String message = getString(R.string.unable_to_delete_file, path);
                                broadcastErrorMessage(file, message);
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    cacheMap.setDownloaded(file, false);
                    cacheMap.setStatus(file, CacheState.READY);
                }
            }
        }
        return result;
    }

    @Override
    public final void setItemStatus(String fromUri, CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setItemDownloadedFlag(String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, flag);
        }
    }

    @Override
    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    /**
     * After onDestroy cacheMap is null, so an empty CacheItem is returned instead of null.
     */
    @Override
    public final CacheItem getCacheItem(String fromUri) {
        CacheItem result;
        if (cacheMap != null) {
            result = cacheMap.getItem(fromUri);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * Same name: nothing happens. First file chosen: the switch merges items gathered so far into
     * the saved map. Otherwise the old map is registered and saved under its own name before the
     * switch. Example: current "a", setCurrentFile("b") saves "a", then takes the registered map
     * of "b" or loads it.
     */
    @Override
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                } else if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                putCacheMap(currentFileName, cacheMap);
                saveFile(currentFileName);
            }
            switchCache(fileName, false);
        }
    }

    /**
     * Starts a load whose result is merged into the current map and whose file is then deleted
     * (see mergeCache). Names marked not found and the current name are skipped. loadingFileName
     * is not set here, so later results are told apart by the MERGE_AND_DELETE flag alone.
     */
    @Override
    public final void loadForMerge(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService",
                        MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.mivorio.dev886230.app1022159.extra.FILENAME", fileName);
                loadIntent.putExtra("com.mivorio.dev886230.app1022159.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * True when the map has an entry for the URI, whether or not its file is downloaded; isInCache
     * asks the map whether the track is cached.
     */
    @Override
    public final boolean isTracked(String fromUri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.contains(fromUri);
        }
        return result;
    }

    @Override
    public final boolean isInCache(String fromUri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(fromUri);
        }
        return result;
    }

    /**
     * Returns "" when there is no map; otherwise whatever path the map holds.
     */
    @Override
    public final String getCachePath(String fromUri) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPath(fromUri);
        }
        return result;
    }

    /**
     * Forgets a track: its record is dropped and its cached file deleted, which is reported as a
     * NONE status and a DELETED broadcast.
     */
    public final void removeFromCache(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            cacheMap.remove(fromUri);
        }
    }

    /**
     * Keeps a playback position for the track, in milliseconds; the cache is then saved with it.
     */
    public final void savePosition(String fromUri, int position) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            cacheMap.setPosition(fromUri, position);
            lastStatusTime = System.currentTimeMillis();
        }
    }

    /**
     * A new binder is made on each bind, each wrapping this same service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later, notifications need a channel; this one is quiet, with low
        // importance, hidden on the lock screen, no badge, light or vibration, and must exist
        // before startForeground posts on "audio_cache".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map that is missing or the shared EMPTY instance is replaced, so updates never go into
        // the shared empty map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        cacheMap.listener = statusListener;
        // Each receiver is registered only once; its filter lists every action its onReceive
        // handles, plus CATEGORY_DEFAULT, which the broadcasts carry.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1022159.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev886230.app1022159.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev886230.app1022159.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev886230.app1022159.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev886230.app1022159.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1022159.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev886230.app1022159.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev886230.app1022159.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared at registration so no stale name blocks the first save or filters out
                // its result.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1022159.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev886230.app1022159.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev886230.app1022159.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev886230.app1022159.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1022159.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev886230.app1022159.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev886230.app1022159.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so results of the final save below never reach this
     * instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        // The listeners are detached because the map may still be held in the static registry and
        // would otherwise call back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.listener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START only brings the service up. SAVE_CACHE and LOAD_CACHE fall back to the current file
     * when no name is given; SAVE_CACHE with ONLY_IF_CHANGED saves only when hasUnsavedChanges is
     * true. START_NOT_STICKY means a killed service is not restarted for these commands.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.mivorio.dev886230.app1022159.AudioCache.action.START")) {
            if (action.equals("com.mivorio.dev886230.app1022159.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0)
                        && currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev886230.app1022159.extra.ONLY_IF_CHANGED", false);
                if (onlyIfChanged == false || hasUnsavedChanges()) {
                    saveFile(fileName);
                }
            } else if (action.equals("com.mivorio.dev886230.app1022159.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0)
                        && currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                loadFile(fileName);
            } else if (action.equals("com.mivorio.dev886230.app1022159.AudioCache.action.SET_ITEM")) {
                // ignored here
            } else if (action.equals("com.mivorio.dev886230.app1022159.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.mivorio.dev886230.app1022159.extra.OVERWRITE", false);
                boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev886230.app1022159.extra.AUTOPLAY", false);
                PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev886230.app1022159.extra.AUTOPLAY_INTENT");
                startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
            } else if (action.equals("com.mivorio.dev886230.app1022159.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.FROM_URI");
                deleteCachedFile(fromUri);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Returns true when the URI is already pending, when a download is queued, or when the track
     * is already cached; false for a null or empty URI, no map, or storage not allowed.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay,
                                       PendingIntent autoPlayIntent) {
        boolean result = false;
        if (isPending(fromUri)) {
            result = true;
        } else {
            // The notification starts with empty text; PROGRESS events later fill in the file name
            // and progress bar.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Every call that is not already pending counts as an active download until it ends;
            // one that ends up cached or refused ends below. startForeground is called right away
            // so the service is in the foreground before any work starts.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
                // Downloads when asked to overwrite, when the track is not cached, or when its
                // cached file is missing on disk.
                if (overwrite || !cacheMap.isCached(fromUri)
                        || !new File(cacheMap.getPath(fromUri)).exists()) {
                    if (StorageState.isAllowed()) {
                        cacheMap.setStatus(fromUri, CacheState.QUEUED);
                        // The directory is created before the new path is chosen, so it exists
                        // when the downloader writes the file.
                        new File(cacheMap.getDirectory()).mkdirs();
                        String path = cacheMap.newPath(fromUri);
                        cacheMap.setPath(fromUri, path);
                        Intent downloadIntent = new Intent(this, FileDownloader.class);
                        downloadIntent.putExtra("com.mivorio.dev886230.app1022159.extra.FROM_URI", fromUri);
                        downloadIntent.putExtra("com.mivorio.dev886230.app1022159.extra.TO_PATH",
                                cacheMap.getPath(fromUri));
                        // The downloader is asked for audio types and given text/html as a MIME
                        // type it should not accept.
                        downloadIntent.putExtra("com.mivorio.dev886230.app1022159.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("com.mivorio.dev886230.app1022159.extra.AUTOPLAY", autoPlay);
                        // The current file name travels with the download and comes back in its
                        // broadcasts, which is how the receivers tell current-file downloads apart
                        // from others.
                        downloadIntent.putExtra("com.mivorio.dev886230.app1022159.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        downloadIntent.putExtra("com.mivorio.dev886230.app1022159.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoPlayIntent != null) {
                            downloadIntent.putExtra("com.mivorio.dev886230.app1022159.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        }
                        downloadIntent.putExtra("com.mivorio.dev886230.app1022159.extra.OVERWRITE", false);
                        ArrayList<String> unacceptable = new ArrayList<>();
                        unacceptable.add("text/html");
                        downloadIntent.putStringArrayListExtra(
                                "com.mivorio.dev886230.app1022159.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                        startService(downloadIntent);
                        // Marked pending only after the downloader is started; every other branch
                        // leaves the URI not pending, so the count taken above is released just
                        // below.
                        addPending(fromUri);
                        result = true;
                    }
                } else {
                    String toPath = cacheMap.getPath(fromUri);
                    cacheMap.setStatus(fromUri, CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    result = true;
                }
            }
            // Releases the count for calls that did not leave a pending download. Example: a
            // cached track raises activeDownloads from 0 to 1, then this lowers it back to 0,
            // which saves if needed and leaves the foreground.
            if (!isPending(fromUri)) {
                onDownloadFinished();
            }
        }
        return result;
    }
}
