/*
 * Sets a page's track as the default ringtone, notification or alarm sound. onHandleIntent reads
 * the item, asset folder and sound type from extras and passes them to setSound. setSound
 * describes the file in media-store columns, inserts a row, writes the track's bytes to that row's
 * file, and only then sets the default. open chooses where the bytes come from. IntentService
 * handles one intent at a time on a worker thread, and the outcome goes out as a local broadcast.
 */
package com.mivorio.dev842139.app983285;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a page's track (its asset, its downloaded file, else the file at its URL) into the media
 * store's Ringtones, Notifications or Alarms folder and makes it the default sound of
 * RINGTONE_TYPE. Answers RINGTONE_SET or ERROR.
 */
@SuppressWarnings("deprecation")
public class SetRingtoneService extends IntentService {
	/**
	 * Both the extras and the two answer actions use this prefix, so a receiver filters on PREFIX
	 * + "RINGTONE_SET" and PREFIX + "ERROR".
	 */
	private static final String PREFIX = "com.mivorio.dev842139.app983285.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		// Starts as ERROR, so a missing item, a live stream or an IOException are all answered as
		// ERROR.
		String result = "ERROR";
		if(item != null && !item.type.isLiveStream()) {
			try {
				setSound(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"),
						intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
				result = "RINGTONE_SET";
			}
			catch(IOException e) {
				// answered as ERROR
			}
		}
		Intent broadcast = new Intent(PREFIX + result);
		// The category matters: a receiver's IntentFilter must list CATEGORY_DEFAULT to match.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException {
		// TYPE_NOTIFICATION goes to Notifications and TYPE_ALARM to Alarms; any other value,
		// including the default TYPE_RINGTONE, goes to Ringtones.
		String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// The name is the URI's last segment, so "sounds/bell.mp3" becomes bell.mp3.
		File file = new File(Environment.getExternalStoragePublicDirectory(dirName), Uri.parse(item.uri).getLastPathSegment());
		boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
		ContentValues values = new ContentValues();
		// From Android 10 the row gets a name and a relative folder, not an absolute DATA path.
		if(scoped) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
		}
		else {
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		}
		values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		// The source opens before the insert, so a track that cannot be opened fails before any
		// media-store row exists.
		try(InputStream in = open(item, folder)) {
			Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if(sound == null) {
				throw new IOException("The media store refused " + file.getName());
			}
			// From Android 10 the media store names the file; the app may still write it by path.
			if(scoped) {
				// Reads back the path the media store chose for the new row.
				try(Cursor cursor = getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
					if(cursor == null || !cursor.moveToFirst()) {
						throw new IOException("No file for " + sound);
					}
					file = new File(cursor.getString(0));
				}
			}
			file.getParentFile().mkdirs();
			try(OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[16384];
				for(int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
		}
	}

	/** The asset at folder/uri, else the file the audio cache downloaded, else the URL itself. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if(item.isAsset()) {
			// A non-empty folder is joined in front, so folder "Audio1" with "track1.wav" opens
			// "Audio1/track1.wav".
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		// Both the cache's record and the file itself must exist; if either is missing, the bytes
		// come from the URL instead.
		if(cache != null && cache.isDownloaded(item.uri) && new File(cache.getItemPath(item.uri)).exists()) {
			return new FileInputStream(cache.getItemPath(item.uri));
		}
		return new URL(item.uri).openStream();
	}
}
