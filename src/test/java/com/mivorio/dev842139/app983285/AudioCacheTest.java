/*
 * Drives the audio cache service and the ringtone service with the same intents the pages send.
 * Downloads come from an HttpServer on a system-chosen loopback port. A local broadcast receiver
 * records every action it hears. Both await helpers poll that list, and on each round they deliver
 * any services started in the meantime and run the main looper. Services are kept one instance per
 * class, as Android would, and are destroyed in tearDown. The cache map for "audio_cache.dat" is
 * dropped before each test so that nothing carries over between tests.
 */
package com.mivorio.dev842139.app983285;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The cache and ringtone services, driven by their intents as the pages send them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * This prefix is shared by the app's action names, extra keys and broadcast names.
	 */
	private static final String P = "com.mivorio.dev842139.app983285.";
	/**
	 * These bytes are never played, only compared, so they need not be real audio.
	 */
	private static final byte[] TRACK = "RIFF-not-really-audio".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each service class maps to one controller, so a later intent reaches the instance an earlier
	 * one created; both start() and bindCache() fill this map.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	private final List<String> received = new ArrayList<>();
	/**
	 * Holds back the slow reply after its first 100 bytes until a test or tearDown counts it down.
	 */
	private final CountDownLatch slowBody = new CountDownLatch(1);
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent.getAction());
		}
	};
	private HttpServer server;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system choose a free port, and url() reads the chosen port back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/track.mp3", exchange -> reply(exchange, "audio/mpeg", TRACK, false));
		// This path serves real bytes but with an HTML content type; the second test expects that
		// download to end in ERROR.
		server.createContext("/page.mp3", exchange -> reply(exchange, "text/html", TRACK, false));
		// The 40000-byte body stalls after its head, which keeps the download in DOWNLOADING long
		// enough to cancel it.
		server.createContext("/slow.mp3", exchange -> reply(exchange, "audio/mpeg", new byte[40000], true));
		server.start();
		// Forgets any cache map a previous test left under this file name.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		IntentFilter filter = new IntentFilter();
		for(String action : new String[] {"DOWNLOADING", "DOWNLOADED", "STATUS_CHANGE", "ERROR", "SAVED", "LOADED", "DELETED"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		filter.addAction(P + "SetRingtoneService.RINGTONE_SET");
		filter.addAction(P + "SetRingtoneService.ERROR");
		// Adding the default category lets broadcasts that carry it still match this filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// Releases a slow reply that is still waiting, so stopping the server does not leave its
		// handler blocked for up to 10 seconds.
		slowBody.countDown();
		server.stop(0);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for(ServiceController<? extends Service> controller : running.values()) {
			controller.destroy();
		}
	}

	/**
	 * Declares the full length up front, writes and flushes the first 100 bytes at most, and for a
	 * slow reply waits on slowBody for up to 10 seconds before writing the rest. For the 21-byte
	 * TRACK, head is 21 and the second write is empty; for the slow body, 39900 bytes follow the
	 * wait.
	 */
	private void reply(HttpExchange exchange, String type, byte[] body, boolean slow) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try(OutputStream out = exchange.getResponseBody()) {
			int head = Math.min(100, body.length);
			out.write(body, 0, head);
			out.flush();
			if(slow) {
				try {
					slowBody.await(10, TimeUnit.SECONDS);
				}
				catch(InterruptedException e) {
					// Restores the interrupt flag so that the server thread can still see it.
					Thread.currentThread().interrupt();
				}
			}
			out.write(body, head, body.length - head);
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Delivers an intent to its service as Android would: one instance per class, made on first use. */
	private Service start(Intent intent) throws ClassNotFoundException {
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		if(!running.containsKey(type)) {
			// Only the first intent for a class builds and creates the service; later intents
			// reuse that instance.
			running.put(type, Robolectric.buildService(type, intent).create());
		}
		Service service = running.get(type).get();
		service.onStartCommand(intent, 0, 1);
		return service;
	}

	/**
	 * Drains the intents the app passed to startService, delivering each one in turn, so that a
	 * service which starts another is also handled before the loop ends.
	 */
	private void runStartedServices() throws ClassNotFoundException {
		for(Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
			start(next);
		}
	}

	/**
	 * Polls up to 1000 times with 10 ms sleeps. On each round it delivers started services and
	 * runs the main looper, because broadcasts and service work posted there only happen then. The
	 * failure message lists every action received so far.
	 */
	private void await(BooleanSupplier done) throws Exception {
		for(int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			runStartedServices();
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue(received.toString(), done.getAsBoolean());
	}

	private void await(String action) throws Exception {
		await(() -> received.contains(action));
	}

	/** A page binds the cache with START and selects the shared cache file. */
	private AudioCacheService bindCache() {
		// Registering this controller under AudioCacheService makes later DOWNLOAD and DELETE
		// intents from start() reach the bound instance instead of creating a second one.
		Intent bind = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, bind).create();
		running.put(AudioCacheService.class, controller);
		AudioCacheService cache = (AudioCacheService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
		cache.selectFile("audio_cache.dat");
		return cache;
	}

	private Intent cacheIntent(String action, String uri) {
		return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(P + "extra.FROM_URI", uri);
	}

	@Test
	public void downloadIsCachedSavedLoadedBackAndDeleted() throws Exception {
		String uri = url("/track.mp3");
		AudioCacheService cache = bindCache();
		start(cacheIntent("DOWNLOAD", uri));
		await(P + "AudioCache.broadcast.DOWNLOADED");
		File file = new File(cache.getItemPath(uri));
		assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
		assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
		assertTrue(received.contains(P + "AudioCache.broadcast.STATUS_CHANGE"));
		assertTrue(cache.isDownloaded(uri));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(uri).status);
		await(P + "AudioCache.broadcast.SAVED");

		// A later service instance, started by a download before a page selects the file, reads
		// the saved map back from the file and keeps what it tracked before.
		running.remove(AudioCacheService.class).destroy();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		String missing = url("/missing.mp3");
		// This download of an unserved path creates the new instance before any file is selected,
		// so the service's error path runs first.
		AudioCacheService later = (AudioCacheService) start(cacheIntent("DOWNLOAD", missing));
		await(() -> later.getItem(missing).status == CacheItem.CacheStatus.ERROR);
		// The service only learns its file here; the assertions after LOADED show that what it
		// read back sits alongside the item it already tracked.
		later.selectFile("audio_cache.dat");
		await(P + "AudioCache.broadcast.LOADED");
		assertTrue(later.isDownloaded(uri));
		assertEquals(file.getPath(), later.getItemPath(uri));
		assertTrue(later.isTracked(missing));
		// asked again for the cached track, the service answers from its file and stays out of the foreground
		start(cacheIntent("DOWNLOAD", uri));
		assertTrue(shadowOf(later).isForegroundStopped());
		cache = later;

		start(cacheIntent("DELETE", uri));
		await(P + "AudioCache.broadcast.DELETED");
		assertFalse(file.exists());
		assertFalse(cache.isDownloaded(uri));
		assertEquals(CacheItem.CacheStatus.READY, cache.getItem(uri).status);
	}

	@Test
	public void failedAndCancelledDownloadsLeaveNoFile() throws Exception {
		// /missing.mp3 has no context on the server, so its request gets an error response.
		AudioCacheService cache = (AudioCacheService) start(cacheIntent("DOWNLOAD", url("/missing.mp3")));
		start(cacheIntent("DOWNLOAD", url("/page.mp3")));
		await(() -> cache.getItem(url("/page.mp3")).status == CacheItem.CacheStatus.ERROR);
		assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(url("/missing.mp3")).status);
		assertTrue(received.contains(P + "AudioCache.broadcast.ERROR"));

		String slow = url("/slow.mp3");
		start(cacheIntent("DOWNLOAD", slow));
		await(() -> cache.getItem(slow).status == CacheItem.CacheStatus.DOWNLOADING);
		// The cancel happens while the slow handler still holds most of the body. Any intent the
		// cancel started is delivered first. Releasing the body afterwards gives the downloader
		// more bytes to read, and it stops on those bytes, leaving neither the file nor its
		// ".part".
		cache.cancelDownload(slow);
		runStartedServices();
		slowBody.countDown();
		await(() -> cache.getItem(slow).status == CacheItem.CacheStatus.CANCELLED);
		assertFalse(new File(cache.getItemPath(slow)).exists());
		assertFalse(new File(cache.getItemPath(slow) + ".part").exists());
		assertFalse(new File(cache.getItemPath(url("/page.mp3"))).exists());
	}

	private Intent ringtoneIntent(AudioItem item) {
		// The folder names the asset directory of page 541876, whose "track1.wav" the first
		// ringtone item refers to.
		return new Intent(app, SetRingtoneService.class)
				.putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
				.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "Audio541876")
				.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
	}

	@Test
	public void assetTrackBecomesTheRingtoneAndLiveStreamIsRefused() throws Exception {
		Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		// A FILE item names an asset inside the folder; the test later compares the stored file's
		// bytes with that asset's bytes.
		start(ringtoneIntent(new AudioItem("track1.wav", "Track 1", "", "FILE")));
		await(P + "SetRingtoneService.RINGTONE_SET");
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		assertNotEquals(before, ringtone);
		try(Cursor row = app.getContentResolver().query(ringtone, new String[] {MediaStore.MediaColumns.DATA,
				MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null); InputStream asset = app.getAssets().open("Audio541876/track1.wav")) {
			assertTrue(row.moveToFirst());
			assertEquals(1, row.getInt(1));
			// available() is taken as the full asset size here so that the whole asset is read in
			// one call.
			byte[] bytes = new byte[asset.available()];
			asset.read(bytes);
			assertArrayEquals(bytes, Files.readAllBytes(new File(row.getString(0)).toPath()));
		}

		// A LIVE_STREAM item must be refused with ERROR, and the default ringtone must stay the
		// track set just before.
		start(ringtoneIntent(new AudioItem(url("/live"), "Live", "", "LIVE_STREAM")));
		await(P + "SetRingtoneService.ERROR");
		assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
