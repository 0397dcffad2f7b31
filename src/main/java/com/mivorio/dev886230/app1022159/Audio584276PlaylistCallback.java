package com.mivorio.dev886230.app1022159;

/**
 * Forwards stream status results to the activity together with the item they were requested for.
 */
final class Audio584276PlaylistCallback implements MetadataTask.MetadataCallback {
    final Audio584275 audio;
    final AudioItem item;

    Audio584276PlaylistCallback(Audio584275 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String error, int status) {
        // Only statuses -3 and -1 record the message; all other statuses are ignored.
        switch (status) {
        case -3:
        case -1:
            this.audio.lastBadHtml = error;
        }
    }
}
