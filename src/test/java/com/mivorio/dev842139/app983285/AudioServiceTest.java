/*
 * Robolectric tests for AudioService and SoundboardService that send action intents through a
 * ServiceController and check what comes back: local broadcasts, player state, the foreground
 * notification and the current track index. setUp fakes every media source as 1000 ms long and
 * records each broadcast as text in heard. bind must run before send or index, since they use
 * controller and service. Time only moves when the paused main looper is idled, so complete idles
 * 1000 ms to let a started track reach its end.
 */
package com.mivorio.dev842139.app983285;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Shared prefix of the service's actions, extras and broadcasts.
	 */
	private static final String P = "com.mivorio.dev842139.app983285.";
	/**
	 * Class of the page whose lists these tests play; the notification must reopen it.
	 */
	private static final String PAGE = P + "Audio541876";

	private final Application app = RuntimeEnvironment.getApplication();
	/** The broadcasts received, as "STATE_CHANGED Playing", "ERROR message" and so on. */
	private final List<String> heard = new ArrayList<>();
	/**
	 * Rebuilt by every bind call; send starts commands through it.
	 */
	private ServiceController<? extends AudioService> controller;
	private AudioService service;

	@Before
	public void setUp() {
		// MediaInfo(1000, 0) gives every source a 1000 ms duration and no preparation delay, so
		// prepare finishes when the looper idles.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter();
		for(String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + action);
		}
		// IntentFilter matching needs each category an intent carries to be in the filter, so
		// broadcasts sent with the default category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The action without its prefix, so P + "broadcast.STATE_CHANGED" becomes
				// "STATE_CHANGED".
				StringBuilder text = new StringBuilder(intent.getAction().substring((P + "broadcast.").length()));
				// Each extra's value is appended after a space, except keys ending in PLAYER_TYPE;
				// a broadcast with no extras is recorded as its bare name, as in "TRACK_CHANGED".
				for(String key : intent.getExtras() == null ? new java.util.HashSet<String>() : intent.getExtras().keySet()) {
					if(!key.endsWith("PLAYER_TYPE")) {
						text.append(' ').append(intent.getExtras().get(key));
					}
				}
				heard.add(text.toString());
			}
		}, filter);
	}

	/** Binds the service as the pages do, with the START intent, and hands it the first page's list. */
	private void bind(Class<? extends AudioService> type) {
		// The START intent names AudioService even when type is a subclass, as the pages bind it.
		Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
		controller = Robolectric.buildService(type, start).create();
		// The cast expects onBind to return a ServiceBinder whose serviceRef holds the running
		// service.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
		// Index 0 and 1 are assets and index 2 is the live stream.
		service.setPlaylist(playlist("Audio541876/playlist_1", app.getResources().getStringArray(R.array.Audio541876_track_files)));
	}

	/** The page's first three tracks: two assets and the live stream. */
	private static Playlist playlist(String key, String[] files) {
		// Keeps the first three file names; a shorter array would be padded with nulls.
		files = java.util.Arrays.copyOf(files, 3);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		builder.key = key;
		builder.playlistId = PAGE;
		return builder.addTracks(files, new String[] {"Track 1", "Track 2", "Live stream"}, null, new String[] {"FILE", "FILE", "LIVE_STREAM"}).build();
	}

	private void send(String action, Integer index) {
		// Targets the bound service's own class, so a SoundboardService gets its own intents.
		Intent intent = new Intent(action, null, app, service.getClass());
		if(index != null) {
			intent.putExtra(P + "extra.TRACK_INDEX", index.intValue());
		}
		// Flags 0 and start id 1; idle(0) then runs the queued work without moving the clock.
		controller.withIntent(intent).startCommand(0, 1);
		idle(0);
	}

	private void idle(long ms) {
		// Moves the looper clock by ms and runs every task that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private int index() {
		return service.getPlaylist().getCurrentIndex();
	}

	private void complete() {
		// 1000 ms equals the faked duration, so a track started from 0 reaches its end.
		idle(1000);
	}

	@Test
	public void playPauseResumeAndStopReachThePlayerAndComeBackAsBroadcasts() {
		bind(AudioService.class);
		send(service.getPlayAction(), 1);
		assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED Track 2, STATE_CHANGED Preparing, STATE_CHANGED Playing]", heard.toString());
		assertTrue(shadowOf(service.player).isReallyPlaying());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Track 2 (Playing)", shadowOf(notification).getContentText().toString());
		// Tapping the notification reopens the page with the playing index as AutoPlayTrack and
		// marked as coming from the notification.
		Intent page = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(PAGE, page.getComponent().getClassName());
		assertEquals(1, page.getIntExtra("AutoPlayTrack", -1));
		assertTrue(page.getBooleanExtra("fromNotification", false));

		heard.clear();
		send(service.getPauseAction(), null);
		assertFalse(shadowOf(service.player).isReallyPlaying());
		send(service.getPlayAction(), 1);
		// Seeking after the resume makes the third broadcast carry the new position, 300.
		service.seekTo(300);
		idle(0);
		assertEquals("[STATE_CHANGED Paused, STATE_CHANGED Playing, POSITION_CHANGED 300]", heard.toString());
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().playerState);

		heard.clear();
		send(service.getStopAction(), null);
		assertEquals("[STATE_CHANGED Stopped]", heard.toString());
		// Stop releases the player and leaves the foreground.
		assertNull(service.player);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void finishedTracksSkipAndRewindFollowTheRepeatAndShuffleModes() throws Exception {
		bind(AudioService.class);
		send(service.getPlayAction(), 1);
		// Track at index 1 ends and play moves on to index 2.
		complete();
		assertEquals(2, index());
		// The end of the last track with repeat off stops play instead of wrapping.
		complete();
		assertTrue("the list ends with repeat off", service.isStopped());
		assertEquals(2, index());

		// Next from the last index wraps to 0 and starts it; Previous from 0 wraps back to 2.
		send(service.getNextAction(), null);
		assertEquals(0, index());
		assertTrue(service.isPlaying());
		send(service.getPreviousAction(), null);
		assertEquals(2, index());

		// ONE_TRACK replays index 2 on completion; ALL_TRACKS then wraps 2 to 0.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		complete();
		assertEquals(2, index());
		assertTrue(service.isPlaying());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		complete();
		assertEquals(0, index());

		Playlist list = service.getPlaylist();
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.shuffle();
		// The twin is a copy read back from JSON, so it holds the same shuffled order and
		// position; stepping it alongside predicts each index the service moves to.
		Playlist twin = Playlist.fromJson(list.toJson());
		for(int i = 0; i < 3; i++) {
			complete();
			assertEquals(list.indexOf(twin.next(Playlist.AdvanceReason.AUTOMATIC)), index());
		}
		send(service.getPreviousAction(), null);
		assertEquals(list.indexOf(twin.previous()), index());
	}

	@Test
	public void focusLossPausesAndOnlyAShortOneResumes() {
		bind(AudioService.class);
		send(service.getPlayAction(), 0);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
				.getLastAudioFocusRequest().listener;
		// A transient loss pauses and a later gain resumes; a permanent loss pauses and the next
		// gain leaves playback paused.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertTrue(service.isPaused());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPaused());
	}

	@Test
	public void anUnreadableTrackStopsWithAnError() {
		bind(AudioService.class);
		// missing.wav is not a shipped asset, and the live track points at port 1 on the local
		// host.
		service.setPlaylist(playlist("Audio541876/playlist_1", new String[] {"missing.wav", "track2.wav", "http://127.0.0.1:1/live"}));
		send(service.getPlayAction(), 0);
		assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED Track 1, STATE_CHANGED Preparing, STATE_CHANGED Stopped, ERROR Unable to play Track 1]", heard.toString());

		// The shadow player now throws this IOException when given that URL as its source.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:1/live"), new IOException("refused"));
		send(service.getPlayAction(), 2);
		assertEquals("ERROR Unable to play Live stream", heard.get(heard.size() - 1));

		send(service.getPlayAction(), 1);
		heard.clear();
		// Fakes a player error while Track 2 plays; the service reports Stopped, then the error
		// with the title.
		shadowOf(service.player).invokeErrorListener(1, 0);
		idle(0);
		assertEquals("[STATE_CHANGED Stopped, ERROR Unable to play Track 2]", heard.toString());
	}

	@Test
	public void aPlayForAnotherPlaylistLoadsItFirst() throws Exception {
		bind(AudioService.class);
		// With no list, the play request below cannot start at once.
		service.setPlaylist(null);
		Intent load = Audio541876_PlaylistManager.createLoadIntent(app, "Audio541876_playlist.json");
		Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", PAGE)
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
		controller.withIntent(play).startCommand(0, 1);
		// The fired pending intent shows up as the next started service, and playback stays
		// stopped until the list arrives.
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		assertTrue(service.isStopped());

		final Playlist loaded = playlist("Audio541876/playlist_1", app.getResources().getStringArray(R.array.Audio541876_track_files));
		// Called off the main thread, as a manager's worker would; idle(0) then runs whatever it
		// queued on the main thread, after which play starts at the waiting index 1 with the same
		// list object.
		Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(loaded));
		worker.start();
		worker.join();
		idle(0);
		assertTrue(service.isPlaying());
		assertSame(loaded, service.getPlaylist());
		assertEquals(1, index());
	}

	@Test
	public void soundboardRestartsAPlayingClipAndPlaysItOnce() {
		// The soundboard variant, bound through the same START intent.
		bind(SoundboardService.class);
		send(service.getPlayAction(), 0);
		// After 400 ms of looper time the clip's position is 400.
		idle(400);
		assertEquals(400, service.getCurrentPosition());
		assertEquals("Track 1 (Playing)", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText().toString());

		heard.clear();
		// Play with no index while a clip plays restarts it at 0 and sends a single
		// POSITION_CHANGED 0.
		send(service.getPlayAction(), null);
		assertEquals(0, service.getCurrentPosition());
		assertEquals("[POSITION_CHANGED 0]", heard.toString());
		// When the clip ends, play stops and the index stays 0.
		complete();
		assertTrue("a clip is not followed by the next one", service.isStopped());
		assertEquals(0, index());
	}
}
