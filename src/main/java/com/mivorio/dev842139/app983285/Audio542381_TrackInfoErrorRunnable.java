/*
 * Ends a failed track-info lookup by removing the owner's dialog 3 and showing a long toast with
 * the unable-to-get-track-info message.
 */
package com.mivorio.dev842139.app983285;

import android.widget.Toast;

final class Audio542381_TrackInfoErrorRunnable implements Runnable
{
	final Audio542381 owner;
	
	Audio542381_TrackInfoErrorRunnable(Audio542381 audio) {
		owner = audio;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
