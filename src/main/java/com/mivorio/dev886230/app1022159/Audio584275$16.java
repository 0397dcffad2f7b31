package com.mivorio.dev886230.app1022159;

final class Audio584275$16 implements MetadataTask.MetadataCallback {
    final Audio584275 activity;
    final AudioItem item;

    Audio584275$16(Audio584275 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 record the HTML; every other code is ignored.
        if (code != -3 && code != -1) {
            return;
        }
        this.activity.lastBadHtml = html;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata result) {
        // A successful lookup is passed on to the activity's track info display.
        this.activity.showTrackInfo(this.item, result);
    }
}
