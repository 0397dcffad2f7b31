/*
 * Handles each request on the IntentService's worker thread. onHandleIntent opens the track from
 * an asset folder, a stream URL or a file path. store then copies it into MediaStore under the
 * folder that folderFor picks, and the returned entry becomes the system default for the requested
 * type. Any IOException or SecurityException along the way ends in the ERROR broadcast, carrying
 * the exception's text.
 */
package com.mivorio.dev886230.app1022159;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its audio to the shared
 * folder of that sound type, registers the copy with MediaStore and sets it as the default. The
 * screens learn the outcome from a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev886230.app1022159.SetRingtoneService.";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev886230.app1022159.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        // An asset opens as folder/uri, a stream uri through java.net.URL, and anything else as a
        // file path; try-with-resources closes the source whether or not the copy succeeds.
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                : item.isStream() ? new URL(item.uri).openStream() : new FileInputStream(item.uri)) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, store(in, new File(item.uri).getName(), item.title, type));
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | SecurityException e) {
            // SecurityException, which the platform throws when the app lacks a permission a call
            // needs, ends the same way as an I/O failure.
            result = new Intent(PREFIX + "ERROR").putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        // Every result carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
        // match it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Copies the audio to a file of the given name in the shared folder of the sound type,
     * registered with MediaStore flagged as that type, and returns the MediaStore entry. From
     * Android Q on MediaStore makes the file; before, the file is written and its path registered.
     */
    private Uri store(InputStream in, String name, String title, int type) throws IOException {
        String folder = folderFor(type);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        // The MIME type is looked up from the text after the last dot, so "b.mp3" gives "mp3";
        // with no dot, lastIndexOf returns -1 and the whole name is looked up.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
        // The flag matching the type is true and the others false; an unknown type sets none of
        // them, while folderFor still puts it under ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        OutputStream out;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // On Q and later, MediaStore takes the folder as RELATIVE_PATH and returns a content
            // uri whose stream receives the bytes; a null uri leaves nothing to write to.
            out = (uri != null) ? resolver.openOutputStream(uri) : null;
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(folder);
            File file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // Before Q, the folder is created when missing, and the file is opened before the
            // entry that records its DATA path is inserted.
            out = (dir.isDirectory() || dir.mkdirs()) ? new FileOutputStream(file) : null;
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (out == null) {
            throw new IOException("Cannot write " + name + " to " + folder);
        }
        try {
            byte[] buffer = new byte[8192];
            // Copies in 8192-byte chunks until read returns -1; the finally closes out even when a
            // read or write fails.
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
        // The uri is checked only after the copy, because before Q the file is written whatever
        // the insert returned.
        if (uri == null) {
            throw new IOException("MediaStore did not take " + name);
        }
        return uri;
    }

    private static String folderFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
