package com.mivorio.dev886230.app1022159;

final class Audio584275$18 implements Runnable {
    final Audio584275 activity;
    final AudioItem item;

    Audio584275$18(Audio584275 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // This fallback shows only the item's title and description.
        this.activity.removeDialog(3);
        Audio584275.clearTrackInfoState(this.activity);
        // Runs right after clearing, before the fields below are set.
        Audio584275.notifyTrackInfoChanged(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio584275.prepareTrackInfoDialog(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
