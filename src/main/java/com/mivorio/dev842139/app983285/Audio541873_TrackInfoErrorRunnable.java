/*
 * Runs when a track-info lookup fails: it removes dialog 3 and shows a long toast, leaving every
 * track-info field untouched.
 */
package com.mivorio.dev842139.app983285;

import android.widget.Toast;

final class Audio541873_TrackInfoErrorRunnable implements Runnable
{
    final Audio541873 audio;

    Audio541873_TrackInfoErrorRunnable(Audio541873 audio)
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
