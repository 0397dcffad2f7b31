/*
 * Keeps one CacheItem per track uri and stores them as a binary cache-map file through
 * DataOutputStream and DataInputStream. The setters create records on demand through itemFor, so
 * setting any field of an unknown uri adds a record with CacheItem's defaults. When a record's
 * path is replaced, merged over or removed, discard deletes the old file on disk and tells
 * deleteListener. listener hears of status changes and removals.
 */
package com.mivorio.dev886230.app1022159;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache's records by track uri, kept in a cache-map file. The cache service and its helper
 * services share a map across threads, so every method holds the map's lock. Status changes go to
 * listener; a file the map gives up is deleted and reported to deleteListener.
 */
class AudioCacheMap {
    /**
     * Called after each attempt to delete a file the map let go of; success is the result of
     * File.delete, so a failed delete is reported too.
     */
    interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * A shared instance with no delete listener, so any file it drops is deleted without a report.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told of every setStatus call, and of NONE when remove drops a record; while null, nobody is
     * told.
     */
    StatusListener listener;
    DeleteListener deleteListener;
    /**
     * Keyed by track uri; HashMap is not thread-safe, so it is touched only while this object's
     * lock is held.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Reads a map written by write.
     */
    static AudioCacheMap read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // The new map has neither delete nor status listener; the caller attaches any it needs.
        AudioCacheMap map = new AudioCacheMap(null);
        // The leading count drives the loop; a count of zero or less gives an empty map.
        for (int count = in.readInt(); count > 0; count--) {
            // Each field is read in exactly the order write emits it; readUTF expects the
            // length-prefixed modified UTF-8 that writeUTF produced.
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            // An unknown state name makes valueOf throw IllegalArgumentException, which is not
            // caught here and is not an IOException.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.downloadedFlag = in.readBoolean();
            item.cachePath = in.readUTF();
            item.progress = in.readInt();
            item.position = in.readInt();
            map.items.put(uri, item);
        }
        return map;
    }

    /**
     * Writes the number of records, then each record's uri, state, downloaded flag, path,
     * progress and position.
     */
    synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // The count comes first so read knows how many records follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloadedFlag);
            // writeUTF throws NullPointerException on a null path and UTFDataFormatException on a
            // string encoding to more than 65535 bytes; an empty path stands for no file.
            out.writeUTF(item.cachePath);
            out.writeInt(item.progress);
            out.writeInt(item.position);
        }
        // flush passes through to the wrapped stream; closing it is left to the caller, as
        // writeMap does with try-with-resources.
        out.flush();
    }

    /**
     * Returns the uri's record, first adding a fresh CacheItem when there is none; only
     * synchronized methods call it.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Deletes a file this map no longer points at, unless it is the one kept.
     */
    private void discard(String uri, String oldPath, String keptPath) {
        // An empty path means the record had no file, a path equal to keptPath means the file is
        // still in use, and a missing file needs no delete. Example: setPath(u, "/a") on a record
        // already at "/a" deletes nothing.
        if ((oldPath.length() > 0) && !oldPath.equals(keptPath) && new File(oldPath).exists()) {
            boolean deleted = new File(oldPath).delete();
            if (deleteListener != null) {
                deleteListener.onDelete(uri, oldPath, deleted);
            }
        }
    }

    /**
     * Folds other's records into this map. Other's record of a uri wins, except that a record
     * without a file does not replace one with a file; a file that a winning record replaces is
     * deleted.
     */
    synchronized void merge(AudioCacheMap other) {
        // Both maps stay locked for the whole merge, this one first, so neither changes while
        // records move.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                // Examples: mine at "/a" and theirs at "" keeps mine. Mine at "/a" and theirs at
                // "/b" stores theirs and deletes "/a". Mine and theirs both at "" stores theirs.
                if ((mine == null) || (theirs.cachePath.length() > 0) || (mine.cachePath.length() == 0)) {
                    if (mine != null) {
                        discard(entry.getKey(), mine.cachePath, theirs.cachePath);
                    }
                    // The CacheItem object itself is stored, so afterwards both maps hold the same
                    // record.
                    items.put(entry.getKey(), theirs);
                }
            }
        }
    }

    synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    synchronized void setStatus(String uri, CacheItem.CacheState state) {
        itemFor(uri).state = state;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    synchronized void setDownloaded(String uri, boolean downloaded) {
        itemFor(uri).downloadedFlag = downloaded;
    }

    synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri reads as NONE without adding a record, unlike the setters.
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // Only the downloaded flag counts; neither the path nor the file on disk is checked.
        return (item != null) && item.downloadedFlag;
    }

    /**
     * The path of a track's file, by its uri. A stored path given instead is returned as it is
     * when it is one of this map's files. Anything else gives "".
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.cachePath;
        }
        // A null or empty key skips the scan, which would otherwise match a record that has no
        // file; the scan costs time in proportion to the map's size.
        if ((key != null) && (key.length() > 0)) {
            for (CacheItem other : items.values()) {
                if (key.equals(other.cachePath)) {
                    return key;
                }
            }
        }
        return "";
    }

    synchronized void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    /**
     * The record of a track, or an empty record for a uri the map does not hold.
     */
    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The empty record is returned without being stored, so the map stays unchanged.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * The folder of the cached audio files: the app's own folder on the shared storage, which it
     * may write without asking for the storage permission.
     */
    String getDirectory() {
        // The Java package name forms the folder, e.g.
        // Android/data/com.mivorio.dev886230.app1022159/files/AudioCache under the shared storage
        // root.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/AudioCache").getPath();
    }

    /**
     * A path in the folder for a new download of the track; no file is there yet.
     */
    String newPath(String uri) {
        // The name joins the uri's hash in hex with the current time in milliseconds. For example,
        // a hash of 255 at time 1000 gives ff_1000, and a negative hash gives eight hex digits.
        // Two downloads of one uri get different names unless they start in the same millisecond.
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + System.currentTimeMillis()).getPath();
    }

    /**
     * Drops a track's record and deletes its file. Listeners hear the track as NONE.
     */
    synchronized void remove(String uri) {
        CacheItem item = items.remove(uri);
        // A uri the map lacks changes nothing and no listener is told.
        if (item != null) {
            // An empty kept path means any existing file of the record is deleted.
            discard(uri, item.cachePath, "");
            if (listener != null) {
                listener.onStatusChanged(uri, CacheItem.CacheState.NONE);
            }
        }
    }

    synchronized void setPosition(String uri, int position) {
        itemFor(uri).position = position;
    }

    /**
     * A new path for a track replaces its old file, which is deleted.
     */
    synchronized void setPath(String uri, String path) {
        CacheItem item = itemFor(uri);
        // The old path is compared with the new one before it is overwritten, so setting the same
        // path again keeps the file.
        discard(uri, item.cachePath, path);
        item.cachePath = path;
    }
}
