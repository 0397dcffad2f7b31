/*
 * When run, ends a track-info lookup on Audio584274 that yielded nothing: the getting-track-info
 * progress dialog is dropped and the user is told the information could not be fetched.
 */
package com.mivorio.dev886230.app1022159;

import android.widget.Toast;

final class Audio584267MissingTrackInfoRunnable implements Runnable {
	final Audio584274 outer;

	Audio584267MissingTrackInfoRunnable(Audio584274 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio584274.DIALOG_GETTING_TRACK_INFO);
		// Closes the progress dialog and shows a long toast; no track fields change.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
