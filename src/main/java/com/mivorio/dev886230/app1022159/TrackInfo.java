package com.mivorio.dev886230.app1022159;

/**
 * The tags found for a track; a tag that was not found is null.
 */
class TrackInfo {
    String artist;
    String album;
    String year;
}
