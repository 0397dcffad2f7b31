/*
 * Runs doInBackground on the first address only: the page is fetched, its label pairs become a
 * TrackInfo, and onPostExecute passes that result to the callback.
 */
package com.mivorio.dev886230.app1022159;

import java.io.IOException;

/**
 * Reads an http track's details from the "Label: value" page at its address; null when the page
 * cannot be fetched or has no such lines.
 */
class UrlTrackInfoTask extends ProgressTaskHolder<String, TrackInfo> {
    private final DialogCallback callback;

    UrlTrackInfoTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        try {
            return TrackInfo.of(HtmlTask.labelPairs(HtmlTask.fetch(uris[0])));
        } catch (IOException e) {
            // Any IOException from the fetch or the parse ends as a null result for the callback.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onResult(trackInfo);
    }
}
