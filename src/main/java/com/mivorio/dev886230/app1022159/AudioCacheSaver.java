/*
 * For each request, the service enters the foreground and looks up the map AudioCacheService holds
 * under EXTRA_FILENAME. It writes that map over the private file of that name and answers SAVED,
 * CANCELLED or ERROR.
 */
package com.mivorio.dev886230.app1022159;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that the cache service published under a file name to that file. A name whose
 * map is no longer published is cancelled.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Comes before any return, so every start through startForegroundService reaches
        // startForeground, even one that ends in CANCELLED.
        enterForeground();
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null) {
            reply("CANCELLED", intent);
            return;
        }
        try {
            writeMap(fileName, map);
            reply("SAVED", intent);
        } catch (IOException e) {
            reply("ERROR", intent);
        }
    }
}
