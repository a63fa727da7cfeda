/*
 * Robolectric tests for each page's playlist manager service, Audio<id>_PlaylistManager, across
 * the thirteen ids in IDS. Managers are reached by reflection: call finds a declared method by
 * name and argument count, so the static setCurrentPlaylist, getCurrentPlaylist, readStatus and
 * createLoadIntent are invoked with a null target. handle runs onHandleIntent synchronously with a
 * receiver registered for the prefixed broadcasts and returns each one as "action status".
 * waitingFor leaves an AudioService holding a play request for a missing list, to check that
 * finished lists are handed to it. A local feed server runs around every test.
 */
package com.mivorio.dev842139.app983285;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Thirteen page ids; each test repeats its checks for all of them and passes the id as the
	 * assertion message.
	 */
	private static final String[] IDS = {"541873", "541876", "541885", "541886", "542347", "542348", "542349",
			"542351", "542353", "542354", "542356", "542358", "542381"};
	private static final String PACKAGE = "com.mivorio.dev842139.app983285";
	/**
	 * Extras share one prefix for every page, while actions and broadcasts use the per-page
	 * prefix.
	 */
	private static final String EXTRA = PACKAGE + ".PlaylistManager.extra.";
	private final Context context = RuntimeEnvironment.getApplication();
	/** Audio542354 ships a feed entry, so its lists are built from the feed this serves. */
	private HttpServer feed;

	@Before
	public void serveFeed() throws Exception {
		// The server returned by AppHost is kept so @After can stop it.
		feed = AppHost.serveFeed();
	}

	@After
	public void stopFeed() {
		feed.stop(0);
	}

	private static String prefix(String id) {
		// For example prefix("541873") is
		// "com.mivorio.dev842139.app983285.Audio541873.PlaylistManager.".
		return PACKAGE + ".Audio" + id + ".PlaylistManager.";
	}

	private static Class<?> manager(String id) throws ClassNotFoundException {
		return Class.forName(PACKAGE + ".Audio" + id + "_PlaylistManager");
	}

	/**
	 * Only methods declared on type itself are searched, not inherited ones; the first with the
	 * right name and argument count wins, and getDeclaredMethods has no fixed order.
	 */
	private static Object call(Class<?> type, Object target, String name, Object... args) throws Exception {
		for(Method method : type.getDeclaredMethods()) {
			if(method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				// Static methods ignore the target, so null works for them.
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	@SuppressWarnings("unchecked")
	private static IntentService start(String id) throws Exception {
		// The service is created but never started, so requests are fed straight to onHandleIntent
		// by handle.
		return Robolectric.buildService((Class<IntentService>) manager(id)).create().get();
	}

	private static Intent intent(String id, String action, String filename) {
		// Builds an action such as ...Audio541873.PlaylistManager.action.LOAD with the file name
		// as an extra.
		return new Intent(prefix(id) + "action." + action).putExtra(EXTRA + "FILENAME", filename);
	}

	/** Hands the intent to the service's worker method and returns the "action status" it broadcast. */
	private List<String> handle(IntentService service, String id, Intent intent) throws Exception {
		final List<String> sent = new ArrayList<>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				String status = i.getStringExtra(EXTRA + "STATUS");
				// Strips the page prefix, so a stale load is recorded as
				// "broadcast.PLAYLIST_NOT_LOADED STALE".
				sent.add(i.getAction().substring(prefix(id).length()) + (status == null ? "" : " " + status));
			}
		};
		IntentFilter filter = new IntentFilter();
		for(String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix(id) + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
		broadcasts.registerReceiver(receiver, filter);
		call(service.getClass(), service, "onHandleIntent", intent);
		// LocalBroadcastManager delivers on the main looper, so the looper must idle before the
		// receiver is removed, or sent would stay empty.
		shadowOf(Looper.getMainLooper()).idle();
		// Unregistering keeps later handle calls for other pages out of this list.
		broadcasts.unregisterReceiver(receiver);
		return sent;
	}

	private int array(String id, String name) {
		// For example Audio541873_track_files; an unknown name gives 0.
		return context.getResources().getIdentifier("Audio" + id + "_track_" + name, "array", PACKAGE);
	}

	private Intent expand(String id, String file) {
		// EXPAND with SAVE_AFTER_EXPANDING, so one request ends in both an expanded and a saved
		// broadcast.
		return intent(id, "EXPAND", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "FILES_RES_ID", array(id, "files"))
				.putExtra(EXTRA + "TITLES_RES_ID", array(id, "titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(id, "descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(id, "types"));
	}

	/** The playback service with a play request waiting for the page's playlist, as a finished download leaves it. */
	private ServiceController<AudioService> waitingFor(String id) throws Exception {
		ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
		Intent load = new Intent(prefix(id) + "action.LOAD", null, context, manager(id));
		// Play names the page's playlist, which the service does not hold, so the request waits
		// for a list.
		audio.get().play(new Intent().putExtra(PACKAGE + ".extra.PLAYLIST_ID", PACKAGE + ".Audio" + id)
				.putExtra(PACKAGE + ".extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0)));
		return audio;
	}

	private Playlist.PlaylistBuilder base(String id) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.key = "Audio" + id + "/playlist_1";
		builder.playlistId = PACKAGE + ".Audio" + id;
		return builder;
	}

	@Test
	public void expandSavesTheFileThatLoadBringsBack() throws Exception {
		// A 1000 ms duration with no delay lets the waiting play request prepare the list it is
		// handed.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		for(String id : IDS) {
			Class<?> type = manager(id);
			String file = "Audio" + id + "_playlist.json";
			// Starts from an empty list with only key and id; EXPAND fills it from the page's
			// arrays.
			call(type, null, "setCurrentPlaylist", base(id).build());
			ServiceController<AudioService> audio = waitingFor(id);
			assertEquals(id, Arrays.asList("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"),
					handle(start(id), id, expand(id, file)));
			assertTrue(id, context.getFileStreamPath(file).isFile());
			Playlist expanded = (Playlist) call(type, null, "getCurrentPlaylist");
			// The service must hold the very instance the manager keeps, not a copy.
			assertSame("the waiting play request gets the expanded list", expanded, audio.get().getPlaylist());
			audio.destroy();
			// each shipped entry is a track, but the feed entry, which brings its two episodes
			assertEquals(id, id.equals("542354") ? 6 : context.getResources().getStringArray(array(id, "files")).length,
					expanded.size());

			// Clearing the manager's list makes LOAD read the file just saved.
			call(type, null, "setCurrentPlaylist", (Object) null);
			assertEquals(id, Arrays.asList("broadcast.PLAYLIST_LOADED"), handle(start(id), id, intent(id, "LOAD", file)));
			Playlist loaded = (Playlist) call(type, null, "getCurrentPlaylist");
			// The reloaded list has the same tracks in the same order.
			assertTrue(id, loaded.isSameAs(expanded) && loaded.hasSameOrder(expanded));
			assertEquals(id, PlaylistStatus.FRESH, call(type, null, "readStatus", context));
			// Opening the asset throws if the first track's folder and uri do not name a shipped
			// asset.
			context.getAssets().open(loaded.folder + "/" + loaded.getItemUri(0)).close();
		}
	}

	@Test
	public void loadAndSaveReportWhatWentWrong() throws Exception {
		for(String id : IDS) {
			Class<?> type = manager(id);
			String file = "Audio" + id + "_playlist.json";
			Playlist old = base(id).withResources(context, array(id, "files"), array(id, "titles"),
					array(id, "descriptions"), array(id, "types")).build();
			// Two days back, at 86,400,000 ms a day.
			old.timestamp = System.currentTimeMillis() - 2 * 86400000L;
			call(type, null, "setCurrentPlaylist", old);
			assertEquals(id, Arrays.asList("broadcast.PLAYLIST_SAVED"), handle(start(id), id, intent(id, "SAVE", file)));
			List<String> stale = Arrays.asList("broadcast.PLAYLIST_NOT_LOADED STALE");
			// A LOAD built with only a file name rejects the two-day-old list as stale.
			assertEquals(id, stale, handle(start(id), id, intent(id, "LOAD", file)));
			// the manager's own load intent has no maximum age
			Intent noMaxAge = (Intent) call(type, null, "createLoadIntent", context, file);
			assertEquals(id, Arrays.asList("broadcast.PLAYLIST_LOADED"), handle(start(id), id, noMaxAge));

			IntentService service = start(id);
			ServiceController<AudioService> audio = waitingFor(id);
			// CANCEL goes through onStartCommand on the same instance, and both later requests on
			// it report cancellation.
			service.onStartCommand(new Intent(prefix(id) + "action.CANCEL"), 0, 1);
			assertEquals(id, Arrays.asList("broadcast.ERROR CANCELLED_LOADING"), handle(service, id, noMaxAge));
			// The waiting service is still without a list after the cancelled load.
			assertNull("a cancelled load hands nothing on", audio.get().getPlaylist());
			audio.destroy();
			assertEquals(id, Arrays.asList("broadcast.ERROR CANCELLED_EXPANDING"), handle(service, id, expand(id, file)));
			assertEquals(id, PlaylistStatus.CANCELLED_EXPANDING, call(type, null, "readStatus", context));

			List<String> missing = Arrays.asList("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND");
			assertEquals(id, missing, handle(start(id), id, intent(id, "LOAD", "missing.json")));
			// A truncated JSON file overwrites the saved one, so the next LOAD fails to parse it.
			try(OutputStream out = new FileOutputStream(context.getFileStreamPath(file))) {
				out.write("{\"tracks\": [".getBytes("UTF-8"));
			}
			List<String> malformed = Arrays.asList("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING");
			assertEquals(id, malformed, handle(start(id), id, intent(id, "LOAD", file)));

			call(type, null, "setCurrentPlaylist", (Object) null);
			// With no current list, SAVE reports an error instead of writing.
			assertEquals(id, Arrays.asList("broadcast.ERROR ERROR_SAVING"), handle(start(id), id, intent(id, "SAVE", file)));
		}
	}

	@Test
	public void feedEntriesExpandToTheirItems() throws Exception {
		// Three items: one with an enclosure, CDATA description and date, one with only an
		// enclosure, and one with neither.
		final byte[] rss = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
				+ "<title>Show</title><link>http://127.0.0.1/show</link><description>About</description>"
				+ "<itunes:author>Host</itunes:author>"
				+ "<image><url>http://127.0.0.1/art.png</url><title>Logo</title></image>"
				+ "<item><title>One</title><description><![CDATA[First <b>one</b>]]></description>"
				+ "<enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/>"
				+ "<pubDate>Tue, 10 Jun 2003 04:00:00 GMT</pubDate></item>"
				+ "<item><title>Two</title><enclosure url=\"http://127.0.0.1/2.mp3\"/></item>"
				+ "<item><title>Text only</title></item>"
				+ "</channel></rss>").getBytes("UTF-8");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feed", exchange -> {
			exchange.sendResponseHeaders(200, rss.length);
			exchange.getResponseBody().write(rss);
			exchange.close();
		});
		server.start();
		try {
			String host = "http://127.0.0.1:" + server.getAddress().getPort();
			String url = host + "/feed";
			// Two entries, an asset and a FEED, build three tracks: the asset plus the two items
			// that have enclosures.
			Playlist p = new Playlist.PlaylistBuilder("id", "Audio541873/playlist_1").addTracks(
					new String[] {"track1.wav", url}, new String[] {"Track 1", "Feed"}, null,
					new String[] {"FILE", "FEED"}).build();
			assertEquals(3, p.size());
			AudioItem one = p.getItem(1);
			// The channel title becomes the album, itunes:author the artist, the pubDate gives the
			// year 2003, and the CDATA markup is kept as text.
			assertEquals(Arrays.asList("http://127.0.0.1/1.mp3", "One", "First <b>one</b>", "Show", "Host", "2003"),
					Arrays.asList(one.uri, one.title, one.description, one.album, one.artist, one.year));
			assertEquals(AudioItem.Type.REMOTE_FILE, p.getItem(2).type);
			// Channel title, author, description, image url and link are copied onto the playlist.
			assertEquals(Arrays.asList("Show", "Host", "About", "http://127.0.0.1/art.png", "http://127.0.0.1/show"),
					Arrays.asList(p.album, p.author, p.description, p.artwork, p.link));

			// A feed URL the server does not serve makes build return null.
			assertNull(new Playlist.PlaylistBuilder("id", "t").addTracks(new String[] {host + "/missing.rss"},
					null, null, null).build());
		}
		finally {
			// Stopping in finally releases the port even when an assertion fails.
			server.stop(0);
		}
	}
}
