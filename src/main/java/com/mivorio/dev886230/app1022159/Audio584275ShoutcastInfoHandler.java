/*
 * Carries the result of a stream metadata lookup back to Audio584275 for the item it was made for.
 * Metadata goes to showTrackInfo, while the page returned with a fetch or not-a-status-page error
 * is kept in lastBadHtml.
 */
package com.mivorio.dev886230.app1022159;

final class Audio584275ShoutcastInfoHandler implements MetadataTask.MetadataCallback {
    final Audio584275 activity;
    final AudioItem item;

    Audio584275ShoutcastInfoHandler(Audio584275 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code) {
        // Only a page that is no status page and a failed fetch record the HTML; every other code
        // is ignored.
        if (code != HtmlTask.ERROR_NOT_STATUS_PAGE && code != HtmlTask.ERROR_FETCH) {
            return;
        }
        // A later error of these two kinds replaces the page kept from an earlier one.
        this.activity.lastBadHtml = html;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata result) {
        // A successful lookup is passed on to the activity's track info display.
        this.activity.showTrackInfo(this.item, result);
    }
}
