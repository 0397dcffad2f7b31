package com.mivorio.dev886230.app1022159;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache's records by track uri.
 */
class AudioCacheMap {
    interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    StatusListener listener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            if (!items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    boolean contains(String uri) {
        return items.containsKey(uri);
    }

    void setStatus(String uri, CacheItem.CacheState state) {
        itemFor(uri).state = state;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    void setDownloaded(String uri, boolean downloaded) {
        itemFor(uri).downloadedFlag = downloaded;
    }

    CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) && item.downloadedFlag;
    }

    String getPath(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.cachePath : "";
    }

    void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    String newPath(String uri) {
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + System.currentTimeMillis()).getPath();
    }

    void remove(String uri) {
        CacheItem item = items.remove(uri);
        if ((item != null) && (item.cachePath.length() > 0)) {
            boolean deleted = new File(item.cachePath).delete();
            if (deleteListener != null) {
                deleteListener.onDelete(uri, item.cachePath, deleted);
            }
        }
    }

    void setPosition(String uri, int position) {
        itemFor(uri).position = position;
    }

    void setPath(String uri, String path) {
        itemFor(uri).cachePath = path;
    }
}
