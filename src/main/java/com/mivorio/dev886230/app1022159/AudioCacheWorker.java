/*
 * Gives the cache's IntentService workers shared plumbing. readMap and writeMap open a file in the
 * app's private storage and close it with try-with-resources. enterForeground puts the service in
 * the foreground on Android 8 and later, and reply sends the result as a local broadcast.
 * Subclasses implement onHandleIntent, which IntentService runs on its worker thread one request
 * at a time.
 */
package com.mivorio.dev886230.app1022159;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A helper service of the audio cache that reads or writes a cache-map file in the app's own
 * storage and answers each request with a local broadcast carrying the request's extras.
 */
abstract class AudioCacheWorker extends IntentService {
    /**
     * Names the cache-map file for the loader and saver; reply copies it back into the answer with
     * the other extras.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev886230.app1022159.extra.FILENAME";

    AudioCacheWorker(String name) {
        super(name);
    }

    /**
     * A service started with startForegroundService must enter the foreground; its notification
     * goes on the cache's channel and leaves with the service.
     */
    final void enterForeground() {
        // Below Android 8 no notification is posted, as a started service there need not enter the
        // foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id audio_cache is used as is; this method does not create the channel.
            Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.status_saving_cache))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setShowWhen(false)
                    .build();
            // Every worker uses the same notification id, so a later call replaces the
            // notification rather than adding one.
            startForeground(R.id.audio_cache_notification, notification);
        }
    }

    final AudioCacheMap readMap(String fileName) throws IOException {
        // The stream is closed even when read throws; a missing file makes openFileInput throw
        // FileNotFoundException, an IOException.
        try (InputStream in = openFileInput(fileName)) {
            return AudioCacheMap.read(in);
        }
    }

    final void writeMap(String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's contents rather than appending to them.
        try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            map.write(out);
        }
    }

    /**
     * Broadcasts the action, e.g. "AudioCacheSaver.broadcast.SAVED" for the saver's "SAVED".
     */
    final void reply(String result, Intent request) {
        // The action is built from the package prefix, the concrete class's simple name and the
        // result, so a listener registers for each worker's actions separately.
        Intent broadcast = new Intent("com.mivorio.dev886230.app1022159." + getClass().getSimpleName() + ".broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets the receiver tell which file, key or path the answer
        // is for.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
