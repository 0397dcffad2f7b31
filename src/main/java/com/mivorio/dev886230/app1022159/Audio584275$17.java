package com.mivorio.dev886230.app1022159;

final class Audio584275$17 implements DialogCallback {
    final Audio584275 activity;
    final AudioItem item;

    Audio584275$17(Audio584275 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The old dialog and state are cleared first, so no previous track's fields remain.
        this.activity.removeDialog(3);
        Audio584275.clearTrackInfoState(this.activity);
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
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The dialog is prepared before the flag is set and before showDialog, so it opens with
        // the new fields.
        Audio584275.prepareTrackInfoDialog(this.activity);
        this.activity.showingTrackInfo = true;
        Audio584275.notifyTrackInfoChanged(this.activity);
        this.activity.showDialog(2);
    }
}
