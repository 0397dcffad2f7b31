/*
 * Presents a finished track-info lookup on Audio584275. A TrackInfo, when present, supplies
 * artist, album and year, and the item supplies title and description. The
 * DIALOG_TRACK_INFORMATION dialog is opened only after every field is set.
 */
package com.mivorio.dev886230.app1022159;

final class Audio584275TrackInfoHandler implements DialogCallback {
    final Audio584275 activity;
    final AudioItem item;

    Audio584275TrackInfoHandler(Audio584275 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        // The progress dialog is removed and the time blink stopped before any field is set.
        this.activity.removeDialog(Audio584275.DIALOG_TRACK_PROGRESS);
        this.activity.stopTimeBlink();
        this.activity.trackInfoTitle = this.item.title;
        // With no track info, artist, album and year become empty strings rather than null.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is cleared on every result, because this callback receives no stream
        // metadata to fill it.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The refresh progress is started before the flag is set, and the list redrawn before
        // showDialog.
        this.activity.startRefreshAnimation();
        this.activity.showingTrackInfo = true;
        this.activity.setupAdapter();
        // Coming last, showDialog finds all the fields above already set for the dialog it creates
        // or prepares.
        this.activity.showDialog(Audio584275.DIALOG_TRACK_INFORMATION);
    }
}
