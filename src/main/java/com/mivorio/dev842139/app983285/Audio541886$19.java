package com.mivorio.dev842139.app983285;

import android.widget.Toast;

final class Audio541886$19 implements Runnable {
    Audio541886$19(Audio541886 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. No track info field changes on this path.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Audio541886 outer;
}
