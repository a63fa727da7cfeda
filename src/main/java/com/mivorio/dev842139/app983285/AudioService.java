package com.mivorio.dev842139.app983285;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist.
 */
public class AudioService extends Service {
	public enum PlaybackState {
		Preparing, Stopped, Playing, Paused
	}

	/**
	 * Called on a playlist manager's worker thread once a saved playlist has been read.
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
		// no service waits for a playlist yet
	}

	/**
	 * Called on a playlist manager's worker thread once a playlist has been expanded. It is given
	 * the playlist as it was before the expansion.
	 */
	public static void onPlaylistExpanded(Playlist base) {
		// no service waits for a playlist yet
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
