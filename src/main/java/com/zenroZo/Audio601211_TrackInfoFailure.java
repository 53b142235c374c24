/*
 * Runnable bound to one Audio601211 that ends a failed track info request. The toast uses the
 * activity as its context and stays up for the long duration.
 */
package com.zenroZo;

import android.widget.Toast;

/**
 * Removes the PENDING_INFO_DLG dialog and tells the user the track info could not be fetched.
 */
final class Audio601211_TrackInfoFailure implements Runnable {

	final Audio601211 outer;

	Audio601211_TrackInfoFailure(Audio601211 activity) {
		outer = activity;
	}

	public final void run() {
		outer.removeDialog(Audio601211.PENDING_INFO_DLG);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
