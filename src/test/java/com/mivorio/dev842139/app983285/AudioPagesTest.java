/*
 * Parameterized Robolectric tests that run once per page id from AppHost.pages, open each audio
 * page through the launcher's toolbar menu, drive its playlist manager by hand, and then check the
 * listed rows and the track info dialog. open starts the page from the menu item whose title
 * matches the page's string resource. runManager then takes queued service starts until it finds
 * one for that page's manager and runs it on the test thread, so each call handles one request, in
 * order. info taps a row and polls the main looper until an AlertDialog appears. open must come
 * before runManager, because the manager requests only exist once the page is set up.
 */
package com.mivorio.dev842139.app983285;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The eight pages that only list their tracks and show a track's info. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioPagesTest {
	/**
	 * The name pattern labels each run with the page's class name, such as Audio541873.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
	public static List<Object[]> pages() {
		// The constructor takes one String, so each Object[] must hold just the id; every test
		// below runs once for each of the eight ids.
		return AppHost.pages("541873", "542348", "542349", "542351", "542353", "542356", "542358", "542381");
	}

	private final String id;
	private final Application app = RuntimeEnvironment.getApplication();

	public AudioPagesTest(String id) {
		this.id = id;
	}

	/**
	 * Runs the tasks already queued on the paused main looper, so local broadcasts and posted UI
	 * work land before an assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String label() {
		// The resource name is built from the id, for example Audio541873_activity_title;
		// getIdentifier gives 0 for an unknown name, and getString(0) then throws
		// Resources.NotFoundException.
		return app.getString(app.getResources().getIdentifier("Audio" + id + "_activity_title", "string", app.getPackageName()));
	}

	/** Opens the page the way a user does: from the launcher's navigation menu. */
	private Activity open() throws Exception {
		// setup() takes the launcher through create, start and resume, so its toolbar menu is
		// populated before it is searched.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<? extends Activity> launcherPage = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup();
		Activity launcher = launcherPage.get();
		Menu menu = ((Toolbar) launcher.findViewById(R.id.toolbar)).getMenu();
		String label = label();
		// Every item whose title equals the label is selected; when none matches, no activity is
		// started and page below is null.
		for (int i = 0; i < menu.size(); i++) {
			if (label.contentEquals(menu.getItem(i).getTitle())) {
				launcher.onOptionsItemSelected(menu.getItem(i));
			}
		}
		Intent page = shadowOf(launcher).getNextStartedActivity();
		// The launcher is torn down before the page is built, so only the page is alive while the
		// test checks it.
		launcherPage.pause().stop().destroy();
		Activity activity = Robolectric.buildActivity(Class.forName(page.getComponent().getClassName())
				.asSubclass(Activity.class), page).setup().get();
		idle();
		return activity;
	}

	/** Runs the page's next request to its playlist manager on the manager, and delivers its broadcasts. */
	@SuppressWarnings("unchecked")
	private String runManager() throws Exception {
		// Fully qualified manager class, for example
		// com.mivorio.dev842139.app983285.Audio541873_PlaylistManager.
		String manager = getClass().getPackage().getName() + ".Audio" + id + "_PlaylistManager";
		Intent intent;
		do {
			// getNextStartedService removes each intent it returns, so starts for other services
			// are dropped here; if the queue runs out it returns null and the loop condition
			// throws.
			intent = shadowOf(app).getNextStartedService();
		}
		while (!intent.getComponent().getClassName().equals(manager));
		// The service is only created, not started; onHandleIntent is protected, so reflection
		// calls it synchronously instead of on IntentService's worker thread.
		IntentService service = Robolectric.buildService((Class<IntentService>) Class.forName(manager), intent).create().get();
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
		idle();
		// Keeps the part after the last dot, so an action ending in ".action.LOAD" gives "LOAD".
		return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
	}

	/** Taps a row and waits for the track info dialog; gives its title, artist, album, stream and description rows. */
	private static List<String> info(Activity page, int row) throws Exception {
		// Clearing the shadow makes getLatestDialog see only a dialog opened by this tap.
		ShadowDialog.reset();
		((RecyclerView) page.findViewById(R.id.recycler)).getChildAt(row).performClick();
		// Up to 1000 rounds of 10 ms, about 10 seconds; each round sleeps so background work can
		// finish and then idles the looper to deliver its result. If no dialog appears, the loop
		// just ends.
		for (int i = 0; i < 1000 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
			Thread.sleep(10);
			idle();
		}
		return AppHost.closeTrackInfo(page);
	}

	@Test
	public void listsItsTracksFromItsManagerAndShowsAnAssetsTags() throws Exception {
		Activity page = open();
		assertEquals("Audio" + id, page.getClass().getSimpleName());
		assertEquals(label(), page.getTitle().toString());
		// Before the manager has answered, the list is empty.
		assertEquals(Arrays.asList(), AppHost.rows(page));
		// No saved list yet: the page has the manager build it from its arrays, which also saves it.
		assertEquals(Arrays.asList("LOAD", "EXPAND"), Arrays.asList(runManager(), runManager()));
		assertEquals(Arrays.asList("Track 1", "Track 2", "Live stream"), AppHost.rows(page));

		// The tags set here fill the artist and album rows; "-" fills the stream row, which an
		// asset does not have.
		AppHost.tagFirstTrack(id, "Band", "Quiet");
		assertEquals(Arrays.asList("Track 1", "Band", "Quiet", "-", "The first track"), info(page, 0));
	}

	@Test
	public void savedListsLiveRowAndMissingAssetShowWhatIsKnown() throws Exception {
		// Counts requests to the fake status server; the handler runs on the server's own thread,
		// hence the atomic counter.
		final AtomicInteger asked = new AtomicInteger();
		// Port 0 lets the system choose a free port, which the stream URL below reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] page = "<body>12,1,40,100,9,128,Song</body>".getBytes("UTF-8");
			// the first request gets the status page, later ones fail
			boolean ok = asked.incrementAndGet() == 1;
			// A length of -1 sends the 500 with no body.
			exchange.sendResponseHeaders(ok ? 200 : 500, ok ? page.length : -1);
			exchange.getResponseBody().write(ok ? page : new byte[0]);
			exchange.close();
		});
		server.start();
		try {
			String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
			// The list holds an asset that is not shipped and the live stream; it is saved under
			// the file name the page loads, so the first manager request finds it.
			Playlist saved = new Playlist.PlaylistBuilder(getClass().getName(), "Audio" + id + "/playlist").addTracks(
					new String[] {"missing.wav", stream}, new String[] {"Gone", "Radio"},
					new String[] {"Lost", "On air"}, new String[] {"FILE", "LIVE_STREAM"}).build();
			new Playlist.PlaylistLoader(saved).save(app, "Audio" + id + "_playlist.json");
			Activity page = open();
			// A loaded list is saved again.
			assertEquals(Arrays.asList("LOAD", "SAVE"), Arrays.asList(runManager(), runManager()));
			assertEquals(Arrays.asList("Gone", "Radio"), AppHost.rows(page));

			// For the missing asset, only the saved title and description are known.
			assertEquals(Arrays.asList("Gone", "-", "-", "-", "Lost"), info(page, 0));
			String separator = System.getProperty("line.separator");
			// The status page maps as 12 current listeners, 1 meaning online, 40 peak, 100 max, 9
			// unique and 128 kbps, and its last field, Song, follows the title after a blank line.
			assertEquals(Arrays.asList("Radio" + separator + separator + "Song", "-", "-", "Stream is online" + separator
					+ "Listeners: 12 (9 unique)" + separator + "Peak listeners: 40" + separator + "Max listeners: 100"
					+ separator + "Bitrate: 128 kbps", "On air"), info(page, 1));
			// A status page that failed is not asked again.
			List<String> known = Arrays.asList("Radio", "-", "-", "-", "On air");
			// The second tap makes request 2, which gets the 500, so only the saved fields show;
			// the third tap makes no request, so the count ends at 2.
			assertEquals(known, info(page, 1));
			assertEquals(known, info(page, 1));
			assertEquals(2, asked.get());
		}
		finally {
			// Stopping in finally releases the port even when an assertion fails.
			server.stop(0);
		}
	}
}
