/*
 * Receives the outcome of a metadata lookup made for one playlist item. A result goes to
 * Audio584274.showTrackInfo together with the item it was asked for. An error changes no dialog
 * and at most keeps the returned page text in lastHtml.
 */
package com.mivorio.dev886230.app1022159;

final class Audio584267ShoutcastInfoHandler implements MetadataTask.MetadataCallback {
	final Audio584274 outer;
	final AudioItem item;

	Audio584267ShoutcastInfoHandler(Audio584274 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata metadata) {
		// The item stored at construction is passed along, so the activity learns which track the
		// metadata belongs to.
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int code) {
		// Only a failed fetch and a page that is no status page keep the returned html in lastHtml;
		// every other code is ignored.
		switch (code) {
		default:
			break;

		case HtmlTask.ERROR_FETCH:
		case HtmlTask.ERROR_NOT_STATUS_PAGE:
			outer.lastHtml = html;
			break;
		}
	}
}
