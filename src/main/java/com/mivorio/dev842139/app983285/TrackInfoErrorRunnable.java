/*
 * Reports a failed track-info lookup on whichever screen it was built for by removing dialog 3 and
 * showing a long unable-to-get-track-info toast.
 */
package com.mivorio.dev842139.app983285;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio542348 activity;
    final Audio542353 audio;

    TrackInfoErrorRunnable(final Audio542348 activity) {
        this.activity = activity;
        this.audio = null;
    }

  TrackInfoErrorRunnable(Audio542353 audio)
  {
    this.activity = null;
    this.audio = audio;
  }

    @Override
    public final void run() {
        // Each constructor sets exactly one of the two fields; a non-null activity is handled here
        // and returns, and otherwise audio is used.
        if (activity != null) {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        return;
        }
    this.audio.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
