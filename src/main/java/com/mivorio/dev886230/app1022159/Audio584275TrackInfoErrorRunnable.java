/*
 * When run after a lookup that produced nothing, swaps the DIALOG_TRACK_PROGRESS dialog of
 * Audio584275 for DIALOG_TRACK_INFORMATION. The user still sees the item's title and description.
 */
package com.mivorio.dev886230.app1022159;

final class Audio584275TrackInfoErrorRunnable implements Runnable {
    final Audio584275 activity;
    final AudioItem item;

    Audio584275TrackInfoErrorRunnable(Audio584275 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // This fallback shows only the item's title and description.
        this.activity.removeDialog(Audio584275.DIALOG_TRACK_PROGRESS);
        this.activity.stopTimeBlink();
        // Runs right after the blink stops, before the fields below are set.
        this.activity.setupAdapter();
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are set to empty strings, not null, so values from any
        // earlier lookup are cleared.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.startRefreshAnimation();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio584275.DIALOG_TRACK_INFORMATION);
    }
}
