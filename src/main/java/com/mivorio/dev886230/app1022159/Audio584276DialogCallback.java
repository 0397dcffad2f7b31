package com.mivorio.dev886230.app1022159;

/**
 * Fills the activity's track fields from a lookup result, then shows the track info dialog.
 */
final class Audio584276DialogCallback implements DialogCallback {
    final Audio584275 audio;
    final AudioItem item;

    Audio584276DialogCallback(Audio584275 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        // The progress dialog is removed and the time blink stopped before any field is touched.
        this.audio.removeDialog(Audio584275.DIALOG_TRACK_PROGRESS);
        this.audio.stopTimeBlink();
        this.audio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and date so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The stream status is always blank on this path.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.startRefreshAnimation();
        // Set only after startRefreshAnimation has run.
        this.audio.showingTrackInfo = true;
        this.audio.setupAdapter();
        this.audio.showDialog(Audio584275.DIALOG_TRACK_INFORMATION);
    }
}
