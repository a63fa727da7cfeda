package com.mivorio.dev842139.app983285;

/**
 * The commands the player of the current track accepts at the moment.
 */
interface PlaybackControl {
	enum Action {
		PLAY, PAUSE, STOP, SEEK_TO
	}

	boolean supports(Action action);

	void seekTo(int ms);
}
