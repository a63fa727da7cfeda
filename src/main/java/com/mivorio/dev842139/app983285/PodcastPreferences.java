package com.mivorio.dev842139.app983285;

import android.content.Context;

/** The app's podcast settings; no screen changes them, so each has its default. */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	static PlaybackType getPlaybackType(Context context) {
		return PlaybackType.STREAM;
	}
}
