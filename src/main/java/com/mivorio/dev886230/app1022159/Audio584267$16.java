package com.mivorio.dev886230.app1022159;

final class Audio584267$16 implements MetadataTask.MetadataCallback {
	final Audio584274 outer;
	final AudioItem item;

	Audio584267$16(Audio584274 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -1 and -3 keep the returned html in lastHtml; every other code is ignored.
		switch (code) {
		default:
			break;

		case -1:
		case -3:
			outer.lastHtml = html;
			break;
		}
	}
}
