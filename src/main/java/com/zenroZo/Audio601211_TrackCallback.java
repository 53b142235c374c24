/*
 * ItemInfoTask callback that passes metadata to Audio601211.showTrackInfo together with the track
 * it was created for.
 */
package com.zenroZo;

/**
 * Track callback that holds the activity and the track it was created for.
 */
final class Audio601211_TrackCallback implements ItemInfoTask.TrackCallback {
	final Audio601211 outer;
	final AudioItem track;

	Audio601211_TrackCallback(Audio601211 activity, AudioItem track) {
		this.outer = activity;
		this.track = track;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata trackMetadata) {
		this.outer.showTrackInfo(this.track, trackMetadata);
	}

	/**
	 * A kept text replaces any earlier lastBadHtml.
	 */
	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned text as lastBadHtml. Other errors are ignored
		// here.
		if ((code == -3) || (code == -1))
			this.outer.lastBadHtml = html;
	}
}
