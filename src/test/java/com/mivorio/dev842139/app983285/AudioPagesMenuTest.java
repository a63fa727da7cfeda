/*
 * Runs each test once for each of five pages. Every page starts against the feed server from
 * AppHost, which has two extra contexts: a status page for the live stream and a remote track
 * whose body stalls until released. Setup waits until the list shows every shipped track. Tests
 * then open a row's context menu through a ContextMenuBuilder and select its entries on the
 * activity, press toolbar options, and check dialogs, started intents, default sounds and the
 * services the page holds. tearDown releases the stalled reply, destroys the page, runs the main
 * looper and drops the cache map, in that order.
 */
package com.mivorio.dev842139.app983285;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The five pages with player controls: their row context menu, share and refresh. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioPagesMenuTest {
	/**
	 * Each id becomes one constructor argument, and the run is named after it, for example
	 * "Audio541876".
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
	public static List<Object[]> pages() {
		return AppHost.pages("541876", "541885", "541886", "542347", "542354");
	}

	private static final byte[] TRACK = "RIFF-a-small-track".getBytes();
	private final String id;
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppHost host = new AppHost();
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Counts requests to the status page so that a test can prove a failed status is not requested
	 * again.
	 */
	private final AtomicInteger statusAsked = new AtomicInteger();
	/**
	 * This field is volatile because the server thread reads it while the test thread sets it.
	 */
	private volatile boolean statusFails;
	private HttpServer server;
	private ActivityController<? extends Activity> controller;
	private Activity page;

	public AudioPagesMenuTest(String id) {
		this.id = id;
	}

	@Before
	public void setUp() throws Exception {
		server = AppHost.serveFeed();
		// The live stream's status page.
		server.createContext("/7.html", exchange -> {
			statusAsked.incrementAndGet();
			// According to the track-info assertion, this body comes out as 12 listeners (9
			// unique), a peak of 40, a maximum of 100, 128 kbps and the song "Song".
			reply(exchange, statusFails ? "<body>No status here</body>" : "<body>12,1,40,100,9,128,Song</body>");
		});
		// The downloadable track: its first download waits until the test lets it go.
		server.createContext("/track3.wav", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
			exchange.sendResponseHeaders(200, TRACK.length);
			// Only the first 4 bytes are sent and flushed, so the download has started before the
			// handler waits on release for up to 10 seconds.
			exchange.getResponseBody().write(TRACK, 0, 4);
			exchange.getResponseBody().flush();
			try {
				release.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.getResponseBody().write(TRACK, 4, TRACK.length - 4);
			exchange.close();
		});
		// Every media source reports a length of 1000 ms and no preparation delay, so playback can
		// start without real audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The page class is the test's package plus "Audio" and the id.
		Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + ".Audio" + id).asSubclass(Activity.class);
		controller = Robolectric.buildActivity(type, new Intent(app, type)).setup();
		page = controller.get();
		// Audio542354's feed entry brings two episodes.
		int tracks = app.getResources().getStringArray(array("files")).length + (id.equals("542354") ? 1 : 0);
		host.await(() -> rows().size() == tracks);
	}

	@After
	public void tearDown() {
		release.countDown();
		controller.pause().stop().destroy();
		// Robolectric destroys the services the page bound when the main looper runs; the cache
		// map they leave behind is dropped as well.
		ShadowLooper.idleMainLooper();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		server.stop(0);
	}

	private static void reply(HttpExchange exchange, String text) throws IOException {
		byte[] body = text.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private int array(String name) {
		// Resolves a name such as "Audio541876_track_files". getIdentifier returns 0 when no such
		// array exists.
		return app.getResources().getIdentifier("Audio" + id + "_track_" + name, "array", app.getPackageName());
	}

	private List<String> rows() {
		return AppHost.rows(page);
	}

	/** Opens a row's context menu, as a long press does, and picks the entry with the given title from its context menu. */
	private boolean pick(int row, int title) {
		rows();
		ContextMenuBuilder menu = new ContextMenuBuilder(page);
		((RecyclerView) page.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// contentEquals is used because a menu title is a CharSequence rather than a String.
			if (app.getString(title).contentEquals(menu.getItem(i).getTitle())) {
				return page.onContextItemSelected(menu.getItem(i));
			}
		}
		throw new AssertionError("no " + app.getString(title) + " in " + rows().get(row) + "'s menu");
	}

	private MenuItem option(int item) {
		return ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(item);
	}

	/** Shows a row's track info and gives its title, artist, album, stream and description rows. */
	private List<String> info(int row) throws Exception {
		// Clearing the shadow's dialogs first means the await below can only be satisfied by this
		// row's info dialog.
		ShadowDialog.reset();
		assertTrue(pick(row, R.string.audio_context_menu_track_info));
		host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		return AppHost.closeTrackInfo(page);
	}

	@Test
	public void trackInfoShowsAnAssetsTagsAndAStreamsStatus() throws Exception {
		AppHost.tagFirstTrack(id, "Band", "Quiet");
		// The row is expected as title, artist, album, stream and description, with "-" where
		// there is no value; the tags written just above show up as artist and album.
		assertEquals(Arrays.asList("Track 1", "Band", "Quiet", "-", "The first track"), info(0));

		String separator = System.getProperty("line.separator");
		assertEquals(Arrays.asList("Live stream" + separator + separator + "Song", "-", "-", "Stream is online" + separator
				+ "Listeners: 12 (9 unique)" + separator + "Peak listeners: 40" + separator + "Max listeners: 100"
				+ separator + "Bitrate: 128 kbps", "The live stream"), info(2));

		// A page that is no status page is not asked again.
		statusFails = true;
		List<String> known = Arrays.asList("Live stream", "-", "-", "-", "The live stream");
		assertEquals(known, info(2));
		assertEquals(known, info(2));
		assertEquals(2, statusAsked.get());
	}

	/** Whether the user lets the app change system settings (Settings.System.canWrite). */
	private void canWrite(boolean allowed) {
		// Setting the WRITE_SETTINGS app-op to allowed or errored is how the shadow reports the
		// user's choice to Settings.System.canWrite.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** The title of the track that is the default sound of the type, or null. */
	private String sound(int type) {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		if (uri == null) {
			return null;
		}
		// The default sound's URI points at a media row, and that row's title is what the
		// assertions compare.
		try (Cursor row = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
			return row.moveToFirst() ? row.getString(0) : null;
		}
	}

	@Test
	public void setsSoundsAfterThePermissionSteps() throws Exception {
		// Telephony is present, storage is mounted and settings cannot be written yet, so the
		// first pick has to go through both permission steps.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		canWrite(false);
		ShadowDialog.reset();
		assertTrue(pick(0, R.string.audio_context_menu_ringtone));
		// The user is asked to let the app change settings, and allows it on the system's page.
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent settings = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		canWrite(true);
		// Then for the storage permission, which the system says needs explaining first.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		// Returning from the settings page is what moves the flow on to the storage permission;
		// the rationale flag makes the page explain itself in a second dialog first.
		shadowOf(page).receiveResult(settings, Activity.RESULT_OK, null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The recorded request code is fed back together with a grant, as the system's answer
		// would arrive, and only then is the ringtone set.
		page.onRequestPermissionsResult(shadowOf(page).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		host.await(() -> sound(RingtoneManager.TYPE_RINGTONE) != null);
		assertEquals("Track 1", sound(RingtoneManager.TYPE_RINGTONE));

		// With both permissions, the other sounds are set at once.
		assertTrue(pick(1, R.string.audio_context_menu_notification_sound));
		host.await(() -> sound(RingtoneManager.TYPE_NOTIFICATION) != null);
		assertTrue(pick(0, R.string.audio_context_menu_alarm_sound));
		host.await(() -> sound(RingtoneManager.TYPE_ALARM) != null);
		// The notification sound was set from row 1 and the alarm from row 0, which gives Track 2
		// and Track 1 respectively.
		assertEquals(Arrays.asList("Track 1", "Track 2", "Track 1"), Arrays.asList(sound(RingtoneManager.TYPE_RINGTONE),
				sound(RingtoneManager.TYPE_NOTIFICATION), sound(RingtoneManager.TYPE_ALARM)));
	}

	@Test
	public void downloadsCancelsAndDeletesARemoteTrack() throws Exception {
		String uri = "http://localhost:8000/track3.wav";
		// The row is found by the URI's position in the page's files array, which the list
		// follows.
		int row = Arrays.asList(app.getResources().getStringArray(array("files"))).indexOf(uri);
		// The cache service connects asynchronously, so the menu is only used once the page holds
		// it.
		host.await(() -> cache() != null);
		assertTrue(pick(row, R.string.audio_context_menu_download));
		host.await(() -> cache().getItem(uri).status == CacheItem.CacheStatus.DOWNLOADING);
		assertTrue(pick(row, R.string.audio_context_menu_cancel_download));
		// the downloader hears it, and stops at the next bytes that come
		host.runStartedServices();
		release.countDown();
		host.await(() -> cache().getItem(uri).status == CacheItem.CacheStatus.CANCELLED);
		assertEquals(CacheItem.CacheStatus.CANCELLED, cache().getItem(uri).status);

		// The second download goes through, and the page's play request follows it.
		assertTrue(pick(row, R.string.audio_context_menu_download_and_play));
		// Both conditions must hold: the file is cached and the page's play request has reached
		// the playback service.
		host.await(() -> cache().isDownloaded(uri) && bound(AudioService.class).isPlaying());
		File file = new File(cache().getItemPath(uri));
		assertTrue(file.isFile());
		assertEquals(uri, bound(AudioService.class).getCurrentItem().uri);

		assertTrue(pick(row, R.string.audio_context_menu_delete_download));
		host.await(() -> !cache().isDownloaded(uri));
		assertFalse(file.exists());
	}

	/** The page's bound service of the given type. */
	private <T> T bound(Class<T> type) {
		try {
			for (Field field : page.getClass().getDeclaredFields()) {
				if (field.getType() == type) {
					field.setAccessible(true);
					return type.cast(field.get(page));
				}
			}
			throw new NoSuchFieldException(type.getName());
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private AudioCacheService cache() {
		return bound(AudioCacheService.class);
	}

	private Intent shared() {
		// Unwraps a chooser so that the send intent inside it is checked, whether or not the page
		// used a chooser.
		Intent share = shadowOf(page).getNextStartedActivity();
		if (Intent.ACTION_CHOOSER.equals(share.getAction())) {
			share = share.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share;
	}

	@Test
	public void sharesThePageOrATrack() throws Exception {
		assertTrue(page.onOptionsItemSelected(option(R.id.share)));
		assertEquals("Listening to Mivorio", shared().getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(pick(3, R.string.audio_context_menu_share));
		assertEquals("Listening to Track 3 http://localhost:8000/track3.wav", shared().getStringExtra(Intent.EXTRA_TEXT));
		// While a track plays, the page shares it.
		((RecyclerView) page.findViewById(R.id.recycler)).getChildAt(1).performClick();
		host.await(() -> bound(AudioService.class).isPlaying());
		assertTrue(page.onOptionsItemSelected(option(R.id.share)));
		assertEquals("Listening to Track 2", shared().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshRebuildsAnExpandableList() throws Exception {
		// Only page 542354's list comes from a feed, so it is the only page with a refresh item.
		if (!id.equals("542354")) {
			// only a list with a feed can be refreshed
			assertNull(option(R.id.refresh));
			return;
		}
		assertEquals(Arrays.asList("Track 1", "Track 2", "Live stream", "Track 3", "Episode 1", "Episode 2"), rows());
		// The feed has a new episode since.
		server.removeContext("/feed.xml");
		server.createContext("/feed.xml", exchange -> reply(exchange, AppHost.FEED.replace("Episode 2", "Episode 3")));
		assertTrue(page.onOptionsItemSelected(option(R.id.refresh)));
		// The item carries an action view while the refresh runs, and that view is cleared when
		// the rebuild ends; the test waits on that.
		assertNotNull(option(R.id.refresh).getActionView());
		host.await(() -> option(R.id.refresh).getActionView() == null);
		assertEquals(Arrays.asList("Track 1", "Track 2", "Live stream", "Track 3", "Episode 1", "Episode 3"), rows());
	}
}
