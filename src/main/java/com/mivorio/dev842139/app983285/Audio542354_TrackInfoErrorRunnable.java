/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev842139.app983285;

import android.widget.Toast;

final class Audio542354_TrackInfoErrorRunnable
implements Runnable {
    final Audio542354 audio;

    Audio542354_TrackInfoErrorRunnable(Audio542354 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
