package com.mivorio.dev842139.app983285;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every 500 ms on the main thread between start and stop. */
final class Blinker {
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable loop;

	Blinker(final Runnable tick) {
		loop = new Runnable() {
			@Override
			public void run() {
				tick.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	void start() {
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, INTERVAL_MS);
	}

	void stop() {
		handler.removeCallbacks(loop);
	}
}
