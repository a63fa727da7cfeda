/*
 * Handles only the SET_DOWNLOADED action and drops any other intent. The entry for KEY is updated
 * in the cache map that AudioCacheService already holds, or in one read from the named file. The
 * map is written back at once, and the SAVED or ERROR broadcast goes out after the write has
 * finished or failed.
 */
package com.mivorio.dev842139.app983285;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one, and saves it. It is
 * started as a foreground service. Answers SAVED, with the request's extras, or ERROR.
 */
@SuppressWarnings("deprecation")
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(!"com.mivorio.dev842139.app983285.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String fileName = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.KEY");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if(map == null) {
				// A cache file that does not exist yet is not an error: the entry goes into a new
				// empty map of the default size. Any other read failure goes to the outer catch
				// and answers ERROR.
				try {
					map = AudioCacheLoader.read(this, fileName);
				}
				catch(FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			// The three changes are written together by the one write below, so a failed write
			// leaves the file with none of them.
			map.setPath(key, intent.getStringExtra("com.mivorio.dev842139.app983285.extra.PATH"));
			map.setPinned(key, true);
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			AudioCacheSaver.write(this, fileName, map);
		}
		catch(IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.mivorio.dev842139.app983285.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request's extras lets receivers tell from KEY and the file name which track
		// was saved.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
