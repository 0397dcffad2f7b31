/*
 * Adapts HtmlTask's Shoutcast path to a ShoutcastStatusListener by wrapping the listener in a
 * MetadataCallback that forwards only metadata.
 */
package com.mivorio.dev886230.app1022159;

/**
 * Fetches a live stream's Shoutcast status for a ShoutcastStatusListener: HtmlTask's Shoutcast
 * job, where a failure gives ShoutcastMetadata.empty().
 */
class MetadataTask extends HtmlTask {

    /** Receives a live stream's status on the main thread. */
    interface MetadataCallback {
        /** The status read, or ShoutcastMetadata.empty() after onError. */
        void onMetadata(ShoutcastMetadata metadata);

        /**
         * The stream's status could not be read: html is the stream's address, code is
         * HtmlTask.ERROR_FETCH (-1) or HtmlTask.ERROR_NOT_STATUS_PAGE (-3).
         */
        void onError(String html, int code);
    }

    /**
     * listener is final so the anonymous callback can capture it.
     */
    MetadataTask(final ShoutcastStatusListener listener) {
        super(new MetadataCallback() {
            @Override
            public void onMetadata(ShoutcastMetadata metadata) {
                listener.onMetadataResult(metadata);
            }

            @Override
            public void onError(String html, int code) {
            }
        });
    }
}
