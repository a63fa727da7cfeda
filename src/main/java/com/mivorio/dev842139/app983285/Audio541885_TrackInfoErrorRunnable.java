/*
 * Dismisses dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev842139.app983285;

import android.widget.Toast;

final class Audio541885_TrackInfoErrorRunnable implements Runnable {
	final Audio541885 audio;

	Audio541885_TrackInfoErrorRunnable(Audio541885 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
