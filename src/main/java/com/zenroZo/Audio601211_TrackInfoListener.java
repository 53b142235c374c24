/*
 * Track info listener for one Audio601211 and one track. It merges the item's title and
 * description with artist, album and year from the TrackInfo, after closing PENDING_INFO_DLG and
 * clearing the activity's track info.
 */
package com.zenroZo;

/**
 * Fills the track info fields, then shows the AUDIO_INFO_DLG dialog.
 */
final class Audio601211_TrackInfoListener implements TrackInfoListener {

	final Audio601211 outer;
	final AudioItem track;

	Audio601211_TrackInfoListener(Audio601211 activity, AudioItem track) {
		outer = activity;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(Audio601211.PENDING_INFO_DLG);
		outer.clearTrackInfo();
		outer.trackInfoTitle = track.title;
		// Without track info, artist, album and year are left blank rather than keeping older
		// values.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is blanked whether or not track info arrived.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = track.description;
		// The fields must be set before this refresh and before the dialog opens so both show the
		// new track.
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(Audio601211.AUDIO_INFO_DLG);
	}

}
