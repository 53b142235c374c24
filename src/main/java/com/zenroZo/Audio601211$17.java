package com.zenroZo;

/**
 * Fills the track info fields, then shows dialog 2.
 */
final class Audio601211$17 implements TrackInfoListener {

	final Audio601211 outer;
	final AudioItem val$track;

	Audio601211$17(Audio601211 paramDualAudioActivity, AudioItem paramAudioItem) {
		outer = paramDualAudioActivity;
		val$track = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = val$track.title;
		// Without track info, artist, album and year are left blank rather than keeping older
		// values.
		if (paramTrackInfo != null) {
			outer.trackInfoArtist = paramTrackInfo.artist;
			outer.trackInfoAlbum = paramTrackInfo.album;
			outer.trackInfoYear = paramTrackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = val$track.description;
		// The fields must be set before this refresh and before the dialog opens so both show the
		// new track.
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}

}
