package com.mivorio.dev886230.app1022159;

import android.content.res.AssetFileDescriptor;

/**
 * Reads an asset track's tags.
 */
class TrackInfoTask extends ProgressTaskHolder<AssetFileDescriptor, TrackInfo> {
    private final DialogCallback callback;
    private final HtmlStatusListener listener;

    TrackInfoTask(DialogCallback callback) {
        this.callback = callback;
        this.listener = null;
    }

    TrackInfoTask(HtmlStatusListener listener) {
        this.callback = null;
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        return null;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (callback != null) {
            callback.onResult(trackInfo);
        } else {
            listener.onHtmlResult(null, null);
        }
    }
}
