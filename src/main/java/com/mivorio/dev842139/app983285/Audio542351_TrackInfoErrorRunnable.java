package com.mivorio.dev842139.app983285;

import android.widget.Toast;

/*package*/ final class Audio542351_TrackInfoErrorRunnable
implements Runnable {
    /*package*/ final Audio542351 audio;

    /*package*/ Audio542351_TrackInfoErrorRunnable(Audio542351 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
