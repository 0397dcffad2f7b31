/*
 * Takes the TrackInfo that a lookup returns for one playlist item and presents it on Audio584274.
 * The progress dialog goes, the blink stops, the track-info fields are filled from the result and
 * the item, and the track-info dialog opens last.
 */
package com.mivorio.dev886230.app1022159;

final class Audio584267TrackInfoHandler implements DialogCallback {
	final Audio584274 outer;
	final AudioItem item;

	Audio584267TrackInfoHandler(Audio584274 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		// The progress dialog is removed before the track info dialog opens. A null result blanks
		// artist, album and year, while title and description always come from the item.
		outer.removeDialog(Audio584274.DIALOG_GETTING_TRACK_INFO);
		outer.resetBlink();
		outer.trackInfoTitle = item.title;
		if(trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is cleared on every result, since this callback gets no stream
		// metadata to fill it with.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showRefreshItem();
		outer.showingTrackInfo = true;
		outer.refreshPlaylistAdapter();
		// Opening the dialog after every field is set means whatever it reads of them is already
		// current.
		outer.showDialog(Audio584274.DIALOG_TRACK_INFO);
	}
}
