package com.mivorio.dev886230.app1022159;

/**
 * Reads an http track's details from its address.
 */
class UrlTrackInfoTask extends ProgressTaskHolder<String, TrackInfo> {
    private final DialogCallback callback;

    UrlTrackInfoTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        return null;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onResult(trackInfo);
    }
}
