/*
 * Fetches one address in the background and hands the text to one of two receivers, picked by the
 * constructor. With a MetadataCallback, the stream address is turned into its status page address
 * and the page is parsed as Shoutcast metadata; with an HtmlStatusListener, the address itself is
 * fetched and scanned for label lines. The address is kept from doInBackground so onPostExecute
 * can name it when reporting a failure.
 */
package com.mivorio.dev886230.app1022159;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a page over http. For a MetadataCallback the page is a live stream's Shoutcast status
 * page, read into ShoutcastMetadata; for an HtmlStatusListener it is the track's own address,
 * read as "Label: value" lines.
 */
class HtmlTask extends ProgressTaskHolder<String, String> {
    /** MetadataCallback.onError code: the page could not be fetched. */
    static final int ERROR_FETCH = -1;
    /** MetadataCallback.onError code: the page is not a Shoutcast status page. */
    static final int ERROR_NOT_STATUS_PAGE = -3;

    /**
     * A label is a letter, then letters or spaces, ending in a colon: "Current Song: X" gives
     * "Current Song:" and "X", while "Track 1: X" does not match because of the digit.
     */
    private static final Pattern LABEL_LINE = Pattern.compile("([A-Za-z][A-Za-z ]*:)\\s*(.*)");

    /**
     * Exactly one of callback and listener is set, and which one it is decides the task's whole
     * path.
     */
    private final MetadataTask.MetadataCallback callback;
    private final HtmlStatusListener listener;
    private String uri;

    HtmlTask(MetadataTask.MetadataCallback callback) {
        this.callback = callback;
        this.listener = null;
    }

    HtmlTask(HtmlStatusListener listener) {
        this.callback = null;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... uris) {
        // Kept for onPostExecute, which reports failures with the address the caller gave, not the
        // status page address.
        uri = uris[0];
        try {
            return fetch((callback != null) ? ShoutcastMetadata.statusPage(uri) : uri);
        } catch (IOException e) {
            // Any fetch failure becomes a null page, which onPostExecute reports as ERROR_FETCH or
            // through onHtmlError.
            return null;
        }
    }

    /**
     * A failure is reported with the task's address (onError, onHtmlError) and then as an empty
     * result, so the screen still closes its progress dialog.
     */
    @Override
    protected void onPostExecute(String page) {
        if (callback != null) {
            // A fetched page that ShoutcastMetadata.parse turns into null gets
            // ERROR_NOT_STATUS_PAGE, which tells it apart from a failed fetch.
            ShoutcastMetadata metadata = (page != null) ? ShoutcastMetadata.parse(page) : null;
            if (metadata == null) {
                callback.onError(uri, (page == null) ? ERROR_FETCH : ERROR_NOT_STATUS_PAGE);
                metadata = ShoutcastMetadata.empty();
            }
            callback.onMetadata(metadata);
        } else {
            List<String[]> results = (page != null) ? labelPairs(page) : null;
            if (results == null) {
                listener.onHtmlError(uri);
            }
            listener.onHtmlResult(results, uri);
        }
    }

    /** The page at an address, as UTF-8 text. */
    static String fetch(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // A Shoutcast server sends its status page only to a browser, anyone else gets the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            // The whole body is buffered before decoding, so a multi-byte character split across
            // reads decodes intact; the response's declared charset is not consulted.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The "Label: value" lines of a page, with its HTML tags taken as line breaks, as pairs such
     * as {"Artist:", "X"}; null when it has none.
     */
    static List<String[]> labelPairs(String page) {
        List<String[]> pairs = new ArrayList<>();
        // Tags become line breaks, so "<p>Artist: X</p>" yields the line "Artist: X" and the pair
        // {"Artist:", "X"}.
        for (String line : page.replaceAll("<[^>]*>", "\n").split("\n")) {
            Matcher matcher = LABEL_LINE.matcher(line.trim());
            if (matcher.matches()) {
                pairs.add(new String[]{matcher.group(1), matcher.group(2)});
            }
        }
        return pairs.isEmpty() ? null : pairs;
    }
}
