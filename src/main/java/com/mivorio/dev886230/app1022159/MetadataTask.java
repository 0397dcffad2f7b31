package com.mivorio.dev886230.app1022159;

/**
 * Fetches a live stream's Shoutcast status.
 */
class MetadataTask extends ProgressTaskHolder<String, ShoutcastMetadata> {

    interface MetadataCallback {
        void onMetadata(ShoutcastMetadata metadata);

        void onError(String html, int code);
    }

    private final ShoutcastStatusListener listener;

    MetadataTask(ShoutcastStatusListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... uris) {
        return ShoutcastMetadata.empty();
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        listener.onMetadataResult(metadata);
    }
}
