package com.mivorio.dev842139.app983285;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under a file name to that file in the app's files. It is
 * started as a foreground service. Answers SAVED or ERROR.
 */
@SuppressWarnings("deprecation")
public class AudioCacheSaver extends IntentService {
	private static final int NOTIFICATION_ID = 0x7ca5e;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The foreground notification of the cache's worker services, on AudioCacheService's channel. */
	static void startForeground(Service service) {
		service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.build());
	}

	/** Writes a temporary file first and renames it, so a failed write leaves the old file. */
	static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
		try(OutputStream out = context.openFileOutput(fileName + ".tmp", MODE_PRIVATE)) {
			map.writeTo(out);
		}
		if(!context.getFileStreamPath(fileName + ".tmp").renameTo(context.getFileStreamPath(fileName))) {
			throw new IOException("Unable to replace " + fileName);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "ERROR";
		if(map != null) {
			try {
				write(this, fileName, map);
				result = "SAVED";
			}
			catch(IOException e) {
				// answered as ERROR
			}
		}
		Intent broadcast = new Intent("com.mivorio.dev842139.app983285.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev842139.app983285.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
