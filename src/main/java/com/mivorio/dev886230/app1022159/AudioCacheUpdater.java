/*
 * Handles one finished download per request. It takes the cache-map file name, track key and path
 * from the extras and finds the newest map for that file. It then marks the track downloaded at
 * the path and writes the whole map back.
 */
package com.mivorio.dev886230.app1022159;

import android.content.Intent;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED: the
 * track KEY is downloaded at PATH) and saves that file.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        enterForeground();
        // This file-name extra differs from the EXTRA_FILENAME that the loader and saver read.
        String fileName = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.PATH");
        try {
            // The file's map in memory, when the cache service still holds it, is the newest.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                // With no map in memory and no file yet, a fresh map is started, so the first
                // recorded download creates the file.
                map = getFileStreamPath(fileName).exists() ? readMap(fileName) : new AudioCacheMap(null);
            }
            // setPath runs first, so a different earlier file of the key is deleted before the
            // record points at the new path; setStatus then notifies any listener the map carries.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            writeMap(fileName, map);
            reply("SAVED", intent);
        } catch (IOException e) {
            reply("ERROR", intent);
        }
    }
}
