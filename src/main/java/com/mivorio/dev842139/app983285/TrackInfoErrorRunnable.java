package com.mivorio.dev842139.app983285;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio542348 activity;

    TrackInfoErrorRunnable(final Audio542348 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText( activity, R.string.unable_to_get_track_info, 1).show();
    }

}
