/*
 * A single-method callback, so an anonymous class can receive the tags.
 */
package com.mivorio.dev886230.app1022159;

/**
 * Receives a track's tags on the main thread; null when none could be read.
 */
interface DialogCallback {
    void onResult(TrackInfo trackInfo);
}
