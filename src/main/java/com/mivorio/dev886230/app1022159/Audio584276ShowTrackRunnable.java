/*
 * Closes the progress dialog, stops the time blink and rebuilds the adapter before any track field
 * is set. It then fills the activity's fields from the item, starts the refresh animation and sets
 * showingTrackInfo last, just before the information dialog is opened.
 */
package com.mivorio.dev886230.app1022159;

/**
 * Shows the track info dialog without a lookup: only title and description are filled,
 * everything else blank.
 */
final class Audio584276ShowTrackRunnable implements Runnable {
    final Audio584275 audio;
    final AudioItem item;

    Audio584276ShowTrackRunnable(Audio584275 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio584275.DIALOG_TRACK_PROGRESS);
        this.audio.stopTimeBlink();
        this.audio.setupAdapter();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.startRefreshAnimation();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio584275.DIALOG_TRACK_INFORMATION);
    }
}
