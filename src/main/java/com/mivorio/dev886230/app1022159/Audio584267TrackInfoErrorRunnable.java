/*
 * When run, replaces the getting-track-info progress dialog on Audio584274 with the track-info
 * dialog for one item. The order is: redraw the playlist, fill the fields, then open the dialog.
 */
package com.mivorio.dev886230.app1022159;

final class Audio584267TrackInfoErrorRunnable implements Runnable {
	final Audio584274 outer;
	final AudioItem item;

	Audio584267TrackInfoErrorRunnable(Audio584274 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		// This shows the same track-info dialog as the result callback, but with no track details;
		// only title and description come from the item.
		outer.removeDialog(Audio584274.DIALOG_GETTING_TRACK_INFO);
		outer.resetBlink();
		outer.refreshPlaylistAdapter();
		outer.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast become empty strings rather than null, so nothing an
		// earlier lookup left in these fields stays on show.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showRefreshItem();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio584274.DIALOG_TRACK_INFO);
	}
}
