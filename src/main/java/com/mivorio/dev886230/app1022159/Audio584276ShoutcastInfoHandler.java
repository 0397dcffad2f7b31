/*
 * Connects a stream metadata lookup to Audio584275 for one AudioItem. onMetadata hands the
 * metadata and item to showTrackInfo. onError keeps the text of a fetch failure or non-status page
 * in lastBadHtml.
 */
package com.mivorio.dev886230.app1022159;

/**
 * Forwards stream status results to the activity together with the item they were requested for.
 */
final class Audio584276ShoutcastInfoHandler implements MetadataTask.MetadataCallback {
    final Audio584275 audio;
    final AudioItem item;

    Audio584276ShoutcastInfoHandler(Audio584275 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String error, int status) {
        // Only a page that is no status page and a failed fetch record the message; all other
        // statuses are ignored.
        switch (status) {
        case HtmlTask.ERROR_NOT_STATUS_PAGE:
        case HtmlTask.ERROR_FETCH:
            // Each recorded error replaces the text kept from an earlier one.
            this.audio.lastBadHtml = error;
        }
    }
}
