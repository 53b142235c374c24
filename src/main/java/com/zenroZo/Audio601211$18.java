package com.zenroZo;

/**
 * Fallback that shows only the track's title and description.
 */
final class Audio601211$18 implements Runnable {
	final Audio601211 outer;
	final AudioItem val$track;

	Audio601211$18(Audio601211 paramDualAudioActivity, AudioItem paramAudioItem) {
		outer = paramDualAudioActivity;
		val$track = paramAudioItem;
	}

	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		// Here the dialog is prepared before the fields are filled, so only refreshTrackInfoViews
		// picks up the new values.
		outer.prepareTrackInfoDialog();
 		outer.trackInfoTitle = val$track.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = val$track.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
