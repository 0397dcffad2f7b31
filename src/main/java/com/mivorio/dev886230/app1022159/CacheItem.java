/*
 * Holds one track's cache record as plain mutable fields, starting empty: state NONE, not
 * downloaded, an empty path, zero progress and position.
 */
package com.mivorio.dev886230.app1022159;

/**
 * The cache's record of one track: its state, whether its file is downloaded, where the file is,
 * and the playback position kept for it.
 */
class CacheItem {
    enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    CacheState state = CacheState.NONE;
    boolean downloadedFlag;
    String cachePath = "";
    int progress;
    int position;

    static CacheItem empty() {
        // A fresh object each call, so callers never share one record.
        return new CacheItem();
    }
}
