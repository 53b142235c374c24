package com.zenroZo;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio601211$19 implements Runnable {

	final Audio601211 outer;

	Audio601211$19(Audio601211 paramDualAudioActivity) {
		outer = paramDualAudioActivity;
	}

	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
