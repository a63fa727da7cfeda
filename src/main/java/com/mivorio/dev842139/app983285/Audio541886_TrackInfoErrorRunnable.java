/*
 * Failure handler of a track-info lookup: it removes dialog 3, then shows a long toast built from
 * R.string.unable_to_get_track_info.
 */
package com.mivorio.dev842139.app983285;

import android.widget.Toast;

final class Audio541886_TrackInfoErrorRunnable implements Runnable {
    Audio541886_TrackInfoErrorRunnable(Audio541886 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // No track info field changes on this path.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio541886 outer;
}
