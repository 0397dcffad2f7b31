/*
 * One callback that takes the parsed status of a stream.
 */
package com.mivorio.dev886230.app1022159;

/**
 * Receives a live stream's status on the main thread.
 */
interface ShoutcastStatusListener {
    void onMetadataResult(ShoutcastMetadata metadata);
}
