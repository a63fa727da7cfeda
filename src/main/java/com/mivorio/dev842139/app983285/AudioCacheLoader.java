/*
 * Runs on the IntentService worker thread. onHandleIntent opens the file named by the FILENAME
 * extra, parses it with AudioCacheMap.readFrom and registers the map with
 * AudioCacheService.putCacheMap. It then sends a local broadcast whose action ends in the result
 * and which repeats FILENAME and MERGE_AND_DELETE, which is false when the extra is absent.
 */
package com.mivorio.dev842139.app983285;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files and registers its map with AudioCacheService under
 * the file's name. Answers LOADED, FILE_NOT_FOUND or ERROR.
 */
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	static AudioCacheMap read(Context context, String fileName) throws IOException {
		try(InputStream in = context.openFileInput(fileName)) {
			// No delete listener is attached, so evictions in the loaded map report nothing.
			return AudioCacheMap.readFrom(in, null);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.FILENAME");
		// The result stays LOADED only if reading and registering both finish without an
		// exception.
		String result = "LOADED";
		try {
			AudioCacheService.putCacheMap(fileName, read(this, fileName));
		}
		catch(FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		}
		catch(IOException e) {
			// Parse failures also end here, because readFrom rethrows JSON and enum errors as
			// IOException; nothing is registered.
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.mivorio.dev842139.app983285.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev842139.app983285.extra.FILENAME", fileName);
		broadcast.putExtra("com.mivorio.dev842139.app983285.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.mivorio.dev842139.app983285.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
