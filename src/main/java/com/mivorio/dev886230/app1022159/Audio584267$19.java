package com.mivorio.dev886230.app1022159;

import android.widget.Toast;

final class Audio584267$19 implements Runnable {
	final Audio584274 outer;

	Audio584267$19(Audio584274 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Closes dialog 3 and shows a long toast; no track fields change.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
