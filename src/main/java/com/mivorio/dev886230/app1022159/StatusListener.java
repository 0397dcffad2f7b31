/*
 * One callback that gets a cache key and its new CacheState.
 */
package com.mivorio.dev886230.app1022159;

/**
 * Told of every change of a cached track's state.
 */
interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
