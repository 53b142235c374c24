package com.zenroZo;

/**
 * Track callback that holds the activity and the track it was created for.
 */
final class Audio601211$16 implements ItemInfoTask.TrackCallback {
	final Audio601211 outer;
	final AudioItem val$track;

	Audio601211$16(Audio601211 paramDualAudioActivity, AudioItem paramAudioItem) {
		this.outer = paramDualAudioActivity;
		this.val$track = paramAudioItem;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata trackMetadata) {
		this.outer.showTrackInfo(this.val$track, trackMetadata);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Only codes -3 and -1 keep the returned text as lastBadHtml. Other errors are ignored
		// here.
		if ((paramInt == -3) || (paramInt == -1))
			this.outer.lastBadHtml = paramString;
	}
}
