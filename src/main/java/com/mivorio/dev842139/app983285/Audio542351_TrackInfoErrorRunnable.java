package com.mivorio.dev842139.app983285;

import android.widget.Toast;

/*package*/ final class Audio542351_TrackInfoErrorRunnable
implements Runnable {
    /*package*/ final Audio542351 owner;

    /*package*/ Audio542351_TrackInfoErrorRunnable(Audio542351 audio542351) {
        this.owner = audio542351;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
