/*
 * Runs as an IntentService worker. For each request it reads the cache-map file named by
 * EXTRA_FILENAME from the app's private storage and hands the map to
 * AudioCacheService.putCacheMap. It answers with a LOADED, FILE_NOT_FOUND or ERROR broadcast.
 */
package com.mivorio.dev886230.app1022159;

import android.content.Intent;

import java.io.IOException;

/**
 * Reads a cache-map file and publishes its map under the file's name, for the cache service to
 * take up as its current map or to merge.
 */
public class AudioCacheLoader extends AudioCacheWorker {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Checking first gives a missing file its own answer, distinct from a file that exists but
        // cannot be read.
        if (!getFileStreamPath(fileName).exists()) {
            reply("FILE_NOT_FOUND", intent);
            return;
        }
        try {
            AudioCacheService.putCacheMap(fileName, readMap(fileName));
            reply("LOADED", intent);
        } catch (IOException e) {
            reply("ERROR", intent);
        }
    }
}
