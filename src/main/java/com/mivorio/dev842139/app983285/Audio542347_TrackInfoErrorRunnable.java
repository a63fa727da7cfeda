/*
 * Removes dialog 3 from the activity and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev842139.app983285;

import android.widget.Toast;

final class Audio542347_TrackInfoErrorRunnable implements Runnable
{
	final /* synthetic */ Audio542347 audio;

	Audio542347_TrackInfoErrorRunnable(Audio542347 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
