/*
 * Holds one parse of a Shoutcast v1 status page. statusPage gives the page's URL for a stream, and
 * parse turns the fetched text into an instance. empty is the shared placeholder for no status
 * yet.
 */
package com.mivorio.dev886230.app1022159;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A Shoutcast server's status: whether the stream is up, its listeners, its bitrate and the song
 * it plays.
 */
class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    /**
     * Starts as an empty string, so getSongTitle never returns null, including for EMPTY.
     */
    private String songTitle = "";

    /** The shared instance that stands for no status; the screens compare it with !=. */
    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /** The Shoutcast v1 status page of a stream: /7.html on its scheme://host:port. */
    static String statusPage(String uri) throws MalformedURLException {
        URL url = new URL(uri);
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").toString();
    }

    /**
     * Reads a status page, "<html><body>currentlisteners,streamstatus,peaklisteners,maxlisteners,
     * uniquelisteners,bitrate,songtitle</body></html>", where the song title may hold commas;
     * null when the page is not one.
     */
    static ShoutcastMetadata parse(String page) {
        // Tags are stripped before splitting, and the limit of 7 keeps commas inside the last
        // field: "5,1,10,100,8,128,A, B" gives the title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            // The status is the second field, after the current listener count.
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
