package com.mivorio.dev842139.app983285;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network. Both flags read true until init has been called.
 */
final class NetworkState {
	private static ConnectivityManager connectivity;

	private NetworkState() {
	}

	static void init(Context context) {
		connectivity = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static NetworkInfo activeNetwork() {
		return connectivity == null ? null : connectivity.getActiveNetworkInfo();
	}

	/** A network is there, so downloads may be queued. */
	static boolean isAvailable() {
		NetworkInfo info = activeNetwork();
		return connectivity == null || (info != null && info.isAvailable());
	}

	/** The network is connected, so queued downloads may start. */
	static boolean isConnected() {
		NetworkInfo info = activeNetwork();
		return connectivity == null || (info != null && info.isConnected());
	}
}
