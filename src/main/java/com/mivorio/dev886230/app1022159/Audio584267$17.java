package com.mivorio.dev886230.app1022159;

final class Audio584267$17 implements DialogCallback {
	final Audio584274 outer;
	final AudioItem item;

	Audio584267$17(Audio584274 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 opens. A null result blanks artist, album and year,
		// while title and description always come from the item.
		outer.removeDialog(3);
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
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showRefreshItem();
		outer.showingTrackInfo = true;
		outer.refreshPlaylistAdapter();
		outer.showDialog(2);
	}
}
