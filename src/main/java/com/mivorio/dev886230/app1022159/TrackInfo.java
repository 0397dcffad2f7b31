/*
 * Builds a TrackInfo from the label and value pairs that TrackInfoTask produces, keeping three
 * tags and ignoring others such as "Title:".
 */
package com.mivorio.dev886230.app1022159;

import java.util.List;

/**
 * The tags found for a track; a tag that was not found is null.
 */
class TrackInfo {
    String artist;
    String album;
    String year;

    /**
     * The tags of label and value pairs: "Artist:" (else "Album Artist:"), "Album:" and "Year:";
     * null for null pairs.
     */
    static TrackInfo of(List<String[]> pairs) {
        if (pairs == null) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        for (String[] pair : pairs) {
            // An "Artist:" pair always wins, while "Album Artist:" fills the artist only while
            // none is set, so either order ends with the Artist value; each pair needs two
            // entries.
            if ("Artist:".equals(pair[0]) || ("Album Artist:".equals(pair[0]) && (info.artist == null))) {
                info.artist = pair[1];
            } else if ("Album:".equals(pair[0])) {
                info.album = pair[1];
            } else if ("Year:".equals(pair[0])) {
                info.year = pair[1];
            }
        }
        return info;
    }
}
