package com.mivorio.dev842139.app983285;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be read.
 */
final class Audio542354$19
implements Runnable {
    final Audio542354 audio;

    Audio542354$19(Audio542354 paramAudio) {
        audio=paramAudio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
