package com.mivorio.dev842139.app983285;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service: the pages call it where an ad would load into their ad container,
 * and it shows no ad.
 */
final class AdLoader {
	private AdLoader() {
	}

	/** Would load an ad into container (which may be null); shows none. */
	static void load(Activity activity, ViewGroup container) {
	}

	/** Would refresh the loaded ads; there are none. */
	static void refresh() {
	}
}
