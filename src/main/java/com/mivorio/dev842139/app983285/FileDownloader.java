/*
 * Downloads files in an IntentService. onStartCommand runs before a request is queued and records
 * its URI in requested. A CANCEL marks a URI in cancelled, but only while a request for it is
 * queued or running. onHandleIntent works through the queue one request at a time, checks that
 * mark before the download and after each chunk, and removes one request entry when it finishes.
 * Both collections are shared between the two threads under the lock of requested.
 */
package com.mivorio.dev842139.app983285;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, through TO_PATH.part. Every broadcast
 * carries the request's extras. A CANCEL for a queued or running URI stops it and drops the part.
 */
@SuppressWarnings("deprecation")
public class FileDownloader extends IntentService {
	private static final String EXTRA = "com.mivorio.dev842139.app983285.extra.";
	private static final String BROADCAST = "com.mivorio.dev842139.app983285.FileDownloader.broadcast.";
	private static final String CANCEL = "com.mivorio.dev842139.app983285.FileDownloader.action.CANCEL";

	/**
	 * Holds one entry for each queued or running request, so a URI requested twice appears twice.
	 */
	private final List<String> requested = new ArrayList<>();
	private final Set<String> cancelled = new HashSet<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String uri = intent != null ? intent.getStringExtra(EXTRA + "FROM_URI") : null;
		synchronized(requested) {
			// A CANCEL for a URI that is not requested is dropped, so it cannot cancel a later
			// request for that URI.
			if(intent != null && CANCEL.equals(intent.getAction())) {
				if(requested.contains(uri)) {
					cancelled.add(uri);
				}
			}
			else if(uri != null) {
				requested.add(uri);
			}
		}
		// CANCEL intents are queued too and reach onHandleIntent, which skips them because they
		// have an action.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String uri) {
		synchronized(requested) {
			return cancelled.contains(uri);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null || intent.getAction() != null) {
			return;
		}
		String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		File part = new File(file.getPath() + ".part");
		try {
			if(isCancelled(uri)) {
				broadcast(intent, "CANCELLED", null);
			}
			else if(file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
				broadcast(intent, "DOWNLOADED", null);
			}
			else {
				broadcast(intent, "DOWNLOADING", null);
				if(!download(intent, uri, part)) {
					broadcast(intent, "CANCELLED", null);
				}
				else if(part.renameTo(file)) {
					broadcast(intent, "DOWNLOADED", null);
				}
				else {
					throw new IOException("Unable to write " + file);
				}
			}
		}
		catch(IOException e) {
			broadcast(intent, "ERROR", e.getMessage() != null ? e.getMessage() : e.toString());
		}
		finally {
			// After a successful rename the part file no longer exists. After a cancel or an
			// error, the partial file is removed here.
			part.delete();
			synchronized(requested) {
				// Only one entry is removed. With two requests for u and a CANCEL for u, cancelled
				// keeps u after the first finishes because u is still requested, so the second
				// request is reported CANCELLED as well.
				requested.remove(uri);
				if(!requested.contains(uri)) {
					cancelled.remove(uri);
				}
			}
		}
	}

	/** False when the request was cancelled before its end. */
	private boolean download(Intent intent, String uri, File part) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try {
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if(accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			connection.setInstanceFollowRedirects(true);
			// Sends the request. Any status outside 200 to 299 throws, and the caller turns that
			// into an ERROR broadcast with this message.
			int code = connection.getResponseCode();
			if(code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// The media type is compared without its parameters and in lower case, so "Text/HTML;
			// charset=UTF-8" matches "text/html". The listed types must therefore be lower case.
			if(type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException("Unacceptable content type " + type);
			}
			// This is -1 when the server sends no length, and it is passed on as TOTAL_BYTES
			// unchanged.
			long total = connection.getContentLength();
			long done = 0;
			long lastReport = 0;
			part.getParentFile().mkdirs();
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[16384];
				for(int n; (n = in.read(buffer)) > 0; ) {
					// Cancellation is checked once per chunk of up to 16 KiB. Returning false
					// closes both streams and leaves the part file for deletion.
					if(isCancelled(uri)) {
						return false;
					}
					out.write(buffer, 0, n);
					done += n;
					// Sends PROGRESS at most every 500 ms. Because lastReport starts at 0, the
					// first chunk normally reports at once.
					if(SystemClock.elapsedRealtime() - lastReport >= 500) {
						lastReport = SystemClock.elapsedRealtime();
						Intent progress = new Intent(BROADCAST + "PROGRESS");
						progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
						progress.putExtra(EXTRA + "TOTAL_BYTES", total);
						send(intent, progress);
					}
				}
			}
			// A cancel that comes after the last chunk still makes the request end as CANCELLED.
			return !isCancelled(uri);
		}
		finally {
			connection.disconnect();
		}
	}

	private void broadcast(Intent request, String event, String errorMessage) {
		Intent broadcast = new Intent(BROADCAST + event);
		if(errorMessage != null) {
			broadcast.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
		}
		send(request, broadcast);
	}

	private void send(Intent request, Intent broadcast) {
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
