/*
 * Runnable bound to one Audio601211 and one AudioItem. It closes PENDING_INFO_DLG and opens
 * AUDIO_INFO_DLG with artist, album, year and shoutcast left blank.
 */
package com.zenroZo;

/**
 * Fallback that shows only the track's title and description.
 */
final class Audio601211_TitleOnlyTrackInfo implements Runnable {
	final Audio601211 outer;
	final AudioItem track;

	Audio601211_TitleOnlyTrackInfo(Audio601211 activity, AudioItem track) {
		outer = activity;
		this.track = track;
	}

	public final void run() {
		outer.removeDialog(Audio601211.PENDING_INFO_DLG);
		outer.clearTrackInfo();
		// Here the dialog is prepared before the fields are filled, so only refreshTrackInfoViews
		// picks up the new values.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = track.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = track.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		// showingTrackInfo is already true when AUDIO_INFO_DLG opens.
		outer.showDialog(Audio601211.AUDIO_INFO_DLG);
	}
}
