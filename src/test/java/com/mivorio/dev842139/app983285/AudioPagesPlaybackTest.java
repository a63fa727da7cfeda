/*
 * Runs each test once for each of five pages and drives playback through the page's own buttons,
 * seek bar, rows and toolbar items. It checks both the views and the AudioService instance, which
 * it reads by reflection from a static field. Intents the page starts reach the services through
 * AppHost.runStartedServices, and idle advances the main looper clock so that timed updates
 * appear. keepStarted holds the service with a binding of the test's own where a test outlives a
 * page. tearDown undoes that binding, runs the looper so that bound services go, and clears the
 * playlist that the page's manager keeps in a static field.
 */
package com.mivorio.dev842139.app983285;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.ColorFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The five pages with player controls, driven through their own views and menu items. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioPagesPlaybackTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
	public static List<Object[]> pages() {
		return AppHost.pages("541876", "541885", "541886", "542347", "542354");
	}

	private final String id;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * This field is not final because tests that destroy a page and start a fresh one also replace
	 * it with a new AppHost.
	 */
	private AppHost host = new AppHost();
	private ActivityController<? extends Activity> controller;
	private Activity page;
	private HttpServer feed;
	/**
	 * The callbacks do nothing, because only the binding's existence matters: it keeps the service
	 * alive.
	 */
	private final ServiceConnection started = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
	private boolean keptStarted;

	public AudioPagesPlaybackTest(String id) {
		this.id = id;
	}

	@Before
	public void setUp() throws Exception {
		// Every source lasts 100000 ms, shown as 1:40, with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
		// Only this page's shipped list names the podcast feed.
		feed = "542354".equals(id) ? AppHost.serveFeed() : null;
	}

	@After
	public void tearDown() throws Exception {
		if (feed != null) {
			feed.stop(0);
		}
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		if (keptStarted) {
			app.unbindService(started);
		}
		// The services the page bound go once the main looper runs.
		idle(0);
		forgetList(id);
	}

	/** Drops the list a page's manager keeps, as the end of the app's process does. */
	private void forgetList(String page) throws Exception {
		// setCurrentPlaylist is static, so it is invoked with a null receiver and passed a null
		// list.
		java.lang.reflect.Method clear = Class.forName(getClass().getPackage().getName() + ".Audio" + page + "_PlaylistManager")
				.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
		clear.setAccessible(true);
		clear.invoke(null, (Playlist) null);
	}

	/** Starts the page from the intent and waits for its rows. */
	private void start(Intent intent) throws Exception {
		start(id, intent);
	}

	private void start(String id, Intent intent) throws Exception {
		controller = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + ".Audio" + id)
				.asSubclass(Activity.class), intent).setup();
		page = controller.get();
		// Waits for more than one row and for the service instance to exist; most tests need both
		// before they click anything.
		host.await(() -> rows().size() > 1 && service() != null);
	}

	private void start() throws Exception {
		start(new Intent());
	}

	private List<String> rows() {
		return AppHost.rows(page);
	}

	private static AudioService service() {
		try {
			// The service keeps its instance in a static field, which is null until it has been
			// created.
			java.lang.reflect.Field field = AudioService.class.getDeclaredField("instance");
			field.setAccessible(true);
			return (AudioService) field.get(null);
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Clicks the view, delivers whatever the click started, and runs the main looper tasks that
	 * are due now, so the controls already show the result.
	 */
	private void click(int view) throws Exception {
		page.findViewById(view).performClick();
		host.runStartedServices();
		idle(0);
	}

	private void menu(int item) throws Exception {
		page.onOptionsItemSelected(((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(item));
		host.runStartedServices();
		idle(0);
	}

	/**
	 * Advances the main looper clock by ms and runs every task that becomes due; idle(0) only runs
	 * what is due already.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private String text(int view) {
		return ((TextView) page.findViewById(view)).getText().toString();
	}

	private boolean shown(int view) {
		return page.findViewById(view).getVisibility() == View.VISIBLE;
	}

	/** What the controls show: title, current time, total time, and which of play and pause is shown. */
	private String controls() {
		return text(R.id.track_title) + " " + text(R.id.time_current) + "/" + text(R.id.time_total) + " "
				+ (shown(R.id.play) ? "play" : "") + (shown(R.id.pause) ? "pause" : "");
	}

	@Test
	public void listsItsTracks() throws Exception {
		start();
		assertEquals("[Track 1, Track 2]", rows().subList(0, 2).toString());
	}

	@Test
	public void controlsReachTheServiceAndFollowIt() throws Exception {
		start();
		assertEquals("No track 0:00/0:00 play", controls());
		click(R.id.play);
		assertTrue(service().isPlaying());
		assertEquals("Track 1 0:00/1:40 pause", controls());
		// 3500 ms shows as 0:03 because the seconds are truncated; for the same reason the seek
		// bar's progress divided by 1000 is 3.
		idle(3500);
		assertEquals("Track 1 0:03/1:40 pause", controls());
		SeekBar seekBar = (SeekBar) page.findViewById(R.id.seekbar);
		assertEquals(100000, seekBar.getMax());
		assertEquals(3, seekBar.getProgress() / 1000);
		// Passing true for fromUser makes the listener treat the change as the user's drag, which
		// seeks the service to 50000 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50000, true);
		idle(0);
		assertEquals(50000, service().getCurrentPosition());
		assertEquals("Track 1 0:50/1:40 pause", controls());

		click(R.id.pause);
		assertTrue(service().isPaused());
		assertEquals("Track 1 0:50/1:40 play", controls());
		click(R.id.play);
		assertEquals("Track 1 0:50/1:40 pause", controls());
		click(R.id.next);
		assertEquals("Track 2 0:00/1:40 pause", controls());
		click(R.id.prev);
		assertEquals("Track 1 0:00/1:40 pause", controls());
		menu(R.id.stop);
		assertTrue(service().isStopped());
		// After stop, the title is empty, so the text starts with a space.
		assertEquals(" 0:00/1:40 play", controls());
	}

	@Test
	public void shuffleAndRepeatMenusAndIndicators() throws Exception {
		start();
		ImageButton shuffle = (ImageButton) page.findViewById(R.id.indicator_shuffle);
		ImageButton repeat = (ImageButton) page.findViewById(R.id.indicator_repeat);
		// The shuffle indicator's filter with every mode off is the baseline that both indicators
		// are compared against.
		ColorFilter off = shuffle.getColorFilter();
		menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		assertNotEquals(off, shuffle.getColorFilter());
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertNotEquals(off, repeat.getColorFilter());
		// The menu is rebuilt so its checked state is read from the current repeat mode.
		page.invalidateOptionsMenu();
		idle(0);
		assertTrue(((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.repeat_mode_single).isChecked());

		// Tapping the repeat indicator moves it from ONE_TRACK to ALL_TRACKS, and tapping the
		// shuffle indicator moves it from SHUFFLE back to SEQUENTIAL; each change shows a toast.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
		assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(off, shuffle.getColorFilter());
	}

	/** Every page's second track is track2.wav, each in its own page's asset folder. */
	@Test
	public void anotherPagesTrackOfTheSameFileIsLoadedAnew() throws Exception {
		start();
		((RecyclerView) page.findViewById(R.id.recycler)).getChildAt(1).performClick();
		host.runStartedServices();
		idle(2500);
		// Pausing at 0:02 leaves a position that the other page's click must not resume from.
		click(R.id.pause);
		assertEquals("Track 2 0:02/1:40 play", controls());
		// Keeping the service started means the second page finds it still holding the paused
		// track2.wav from the first page.
		keepStarted();
		controller.pause().stop().destroy();
		String other = "541876".equals(id) ? "541885" : "541876";
		start(other, new Intent());
		((RecyclerView) page.findViewById(R.id.recycler)).getChildAt(1).performClick();
		host.runStartedServices();
		idle(0);
		// The other page's Track 2 starts at 0:00, which shows that the same file name from a
		// different folder counts as a new track.
		assertEquals("Track 2 0:00/1:40 pause", controls());
		forgetList(other);
	}

	/** A shuffle the settings hold plays shuffled after the app's process has ended. */
	@Test
	public void savedShufflePlaysShuffledOnAFreshStart() throws Exception {
		start();
		menu(R.id.shuffle_mode_on);
		controller.pause().stop().destroy();
		idle(0);
		// Dropping the list and the host stands in for the end of the process, so the shuffle can
		// only come from the saved settings.
		forgetList(id);
		host = new AppHost();
		start();
		click(R.id.play);
		Playlist list = service().getPlaylist();
		List<Integer> walk = new ArrayList<>();
		// Records the current index before each of list.size() next clicks, which gives the whole
		// walk once.
		for (int i = 0; i < list.size(); i++) {
			walk.add(list.getCurrentIndex());
			click(R.id.next);
		}
		java.lang.reflect.Field order = Playlist.class.getDeclaredField("order");
		order.setAccessible(true);
		List<Integer> shuffled = new ArrayList<>();
		for (int i : (int[]) order.get(list)) {
			shuffled.add(i);
		}
		// The shuffle order array is rotated so it starts at the first index played. For example,
		// an order of [2,0,1] with a walk starting at 0 becomes [0,1,2], which the walk must
		// equal.
		Collections.rotate(shuffled, -shuffled.indexOf(walk.get(0)));
		assertEquals(shuffled, walk);
	}

	@Test
	public void goToCurrentTrackScrollsToIt() throws Exception {
		start();
		menu(R.id.goto_current_track);
		// With nothing playing, the option only shows a toast.
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
		LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
		list.getChildAt(0).performClick();
		host.runStartedServices();
		// Scrolling to the last row takes row 0 out of view, so the menu option's scroll back to
		// row 0 can be seen.
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		idle(0);
		assertTrue(rows.findFirstVisibleItemPosition() > 0);
		menu(R.id.goto_current_track);
		assertEquals(0, rows.findFirstVisibleItemPosition());
	}

	/** Also: a recreated page does not take the notification's track again. */
	@Test
	public void theNotificationReopensThePageAndPlaysItsTrack() throws Exception {
		start();
		((RecyclerView) page.findViewById(R.id.recycler)).getChildAt(1).performClick();
		host.runStartedServices();
		idle(0);
		// Copies the intent saved in the foreground notification's PendingIntent, so the page is
		// reopened exactly as tapping the notification would reopen it.
		Intent reopen = new Intent(shadowOf(shadowOf(service()).getLastForegroundNotification().contentIntent).getSavedIntent());
		// The page goes, and with it the service it bound: the reopened page has a new one play the track.
		controller.pause().stop().destroy();
		idle(0);
		host = new AppHost();
		start(reopen);
		host.await(() -> service().isPlaying());
		// The reopened page plays the notification's track, index 1, on a fresh service.
		assertEquals(1, service().getPlaylist().getCurrentIndex());
		assertEquals("Track 2 0:00/1:40 pause", controls());

		// After moving to Track 1 and recreating the page, Track 1 is still shown, so the
		// recreated page did not apply the notification's track a second time.
		click(R.id.prev);
		recreate();
		assertEquals("Track 1 0:00/1:40 pause", controls());
	}

	@Test
	public void stateSurvivesRecreation() throws Exception {
		start();
		menu(R.id.repeat_mode_single);
		click(R.id.indicator_shuffle);
		click(R.id.play);
		idle(2500);
		recreate();
		assertEquals("Track 1 0:02/1:40 pause", controls());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		click(R.id.pause);
		assertTrue(service().isPaused());
		assertEquals("Track 1 0:02/1:40 play", controls());
	}

	/** A page stopped before the playback service connects lets its binding go, and binds again on its next start. */
	@Test
	public void aPageStoppedWhileBindingBindsAgain() throws Exception {
		// The page is only created and started, not resumed, so its two bindings are still pending
		// when it is stopped.
		controller = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + ".Audio" + id)
				.asSubclass(Activity.class), new Intent()).create().start();
		assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
		controller.stop();
		assertEquals(Collections.emptyList(), shadowOf(app).getBoundServiceConnections());
		controller.restart().resume();
		assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
	}

	/**
	 * The page's commands have started the service, so it outlives the page's binding; the host
	 * only hands it the commands, so a binding of the test's own stands for that.
	 */
	private void keepStarted() {
		// Binds at most once per test; tearDown unbinds only when this flag is set.
		if (!keptStarted) {
			app.bindService(new Intent(app, AudioService.class), started, Context.BIND_AUTO_CREATE);
			keptStarted = true;
			idle(0);
		}
	}

	private void recreate() throws Exception {
		// Without the extra binding, the page's unbinding during recreation would destroy the
		// service and lose its state.
		keepStarted();
		controller.recreate();
		page = controller.get();
		// Only the rows are awaited here, because the service already exists while the page
		// reconnects to it.
		host.await(() -> rows().size() > 1);
		// the page connects to the service, and what it then sends is handled
		idle(0);
		host.runStartedServices();
		idle(0);
	}
}
