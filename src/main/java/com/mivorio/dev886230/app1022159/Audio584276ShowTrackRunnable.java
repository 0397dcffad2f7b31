package com.mivorio.dev886230.app1022159;

/**
 * Shows dialog 2 without a lookup: only title and source are filled, everything else blank.
 */
final class Audio584276ShowTrackRunnable implements Runnable {
    final Audio584276 audio;
    final AudioItem item;

    Audio584276ShowTrackRunnable(Audio584276 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoTask();
        this.audio.invalidateTrackDetails();
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackReleaseDate = "";
        this.audio.trackDescription = "";
        this.audio.trackSource = this.item.source;
        this.audio.updateTrackDetails();
        this.audio.trackInfoLoaded = true;
        this.audio.showDialog(2);
    }
}
