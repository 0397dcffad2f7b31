package com.mivorio.dev886230.app1022159;

/**
 * Fetches a page over http.
 */
class HtmlTask extends ProgressTaskHolder<String, String> {
    private final MetadataTask.MetadataCallback callback;
    private final HtmlStatusListener listener;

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
        return uris[0];
    }

    @Override
    protected void onPostExecute(String uri) {
        if (callback != null) {
            callback.onMetadata(ShoutcastMetadata.empty());
        } else {
            listener.onHtmlResult(null, uri);
        }
    }
}
