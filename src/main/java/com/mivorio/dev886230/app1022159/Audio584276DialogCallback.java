package com.mivorio.dev886230.app1022159;

/**
 * Fills the activity's track fields from a lookup result, then shows dialog 2.
 */
final class Audio584276DialogCallback implements DialogCallback {
    final Audio584276 audio;
    final AudioItem item;

    Audio584276DialogCallback(Audio584276 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the task cleared before any field is touched.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoTask();
        this.audio.trackTitle = this.item.title;
        // A null result blanks artist, album and date so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            this.audio.trackArtist = trackInfo.artistName;
            this.audio.trackAlbum = trackInfo.albumName;
            this.audio.trackReleaseDate = trackInfo.releaseDate;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackReleaseDate = "";
        }
        // Description is always blank on this path.
        this.audio.trackDescription = "";
        this.audio.trackSource = this.item.source;
        this.audio.updateTrackDetails();
        // Set only after updateTrackDetails has run with the new fields.
        this.audio.trackInfoLoaded = true;
        this.audio.invalidateTrackDetails();
        this.audio.showDialog(2);
    }
}
