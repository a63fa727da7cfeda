package com.mivorio.dev842139.app983285;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist. Screens bind it with the START action, hand it their playlist
 * and send it commands with startService; it answers with local broadcasts. While a track is
 * loaded it runs in the foreground with a notification that reopens the page.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState {
		Preparing, Stopped, Playing, Paused
	}

	enum FocusState {
		UNFOCUSED, FOCUSED
	}

	private static final String PREFIX = "com.mivorio.dev842139.app983285.";
	private static final String ACTION = PREFIX + "audio.action.";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the playlist managers' hooks; only touched on the main thread. */
	private static AudioService instance;

	protected PlaybackState state = PlaybackState.Stopped;
	/** The player of the current track; null when there is none. */
	PlaybackControl playbackControl;
	AudioFocusHelper focusListener;
	FocusState focusState = FocusState.UNFOCUSED;
	/** Where the next prepared track starts, in milliseconds; used once. */
	public int startIndex;

	MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	/** The id of the playlist the current track was loaded from: an asset's uri is relative to it. */
	private String currentPlaylistId;
	private String nowPlayingText = "";
	private boolean streaming;
	private boolean autoResume;
	/** A play request that waits for its playlist to be loaded. */
	private String pendingPlaylistId;
	private int pendingIndex;
	private AudioFocusRequest focusRequest;
	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	private final Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			if(state == PlaybackState.Playing && currentItem != null) {
				onProgress(currentItem.uri, getCurrentPosition());
				handler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Pauses on a loss of audio focus. After a short loss playback resumes when focus comes back,
	 * unless a screen has turned that off.
	 */
	class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
		private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		boolean requestFocus(AudioFocusRequest request) {
			return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean requestStreamFocus(int stream) {
			return audioManager.requestAudioFocus(this, stream, AudioManager.AUDIOFOCUS_GAIN)
					== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus(AudioFocusRequest request) {
			return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonStreamFocus() {
			return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int change) {
			if(change == AudioManager.AUDIOFOCUS_GAIN) {
				focusState = FocusState.FOCUSED;
				if(autoResume && state == PlaybackState.Paused) {
					resume();
				}
				autoResume = false;
			}
			else if(change == AudioManager.AUDIOFOCUS_LOSS) {
				focusState = FocusState.UNFOCUSED;
				autoResume = false;
				pauseIfPlaying();
			}
			else {
				autoResume = autoResume || state == PlaybackState.Playing;
				pauseIfPlaying();
			}
		}
	}

	/**
	 * Called on a playlist manager's worker thread once a saved playlist has been read. A play
	 * request waiting for that playlist plays it.
	 */
	public static void onPlaylistLoaded(final Playlist playlist) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if(service != null && playlist != null && playlist.id != null
						&& playlist.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(playlist);
					service.playTrack(service.pendingIndex);
				}
			}
		});
	}

	/**
	 * Called on a playlist manager's worker thread once a playlist has been expanded, with the
	 * expanded list. A play request waiting for that playlist plays it, as after a load.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
		onPlaylistLoaded(playlist);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		handler = new Handler();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		focusListener = new AudioFocusHelper();
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		abandonAudioFocus();
		if(instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	/** START, the bind action, needs no work. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if((ACTION + "PLAY").equals(action)) {
			play(intent);
		}
		else if((ACTION + "PAUSE").equals(action)) {
			pause(intent.getBooleanExtra(PREFIX + "extra.IGNORE_PAUSE_IF_STOPPED", false));
		}
		else if((ACTION + "SKIP").equals(action)) {
			skip();
		}
		else if((ACTION + "STOP").equals(action)) {
			stop();
		}
		else if((ACTION + "REWIND").equals(action)) {
			rewind();
		}
		else if((ACTION + "URL").equals(action)) {
			playUrl(intent);
		}
		else if((ACTION + "PAUSE_IF_PLAYING").equals(action)) {
			pauseIfPlaying();
		}
		else if((ACTION + "PLAY_IF_PAUSED").equals(action)) {
			playIfPaused(intent);
		}
		return START_NOT_STICKY;
	}

	/** 0: a finished track is followed by the next of the playlist; 1: a single clip, nothing follows. */
	int getQueueMode() {
		return 0;
	}

	/** 0: the playlist's repeat mode applies; 1: the track repeats; 2: the track plays once. */
	int getDefaultRepeatMode() {
		return 0;
	}

	protected void onTrackChanged(String uri) {
	}

	protected void onProgress(String uri, long elapsed) {
	}

	protected void onCompleted() {
	}

	protected void onError() {
	}

	protected void onStopped() {
	}

	protected void onPaused() {
	}

	/**
	 * Plays the track TRACK_INDEX (the current one when absent). A request from a download names
	 * its playlist; when the service holds another one, it has that playlist loaded first.
	 */
	void play(Intent intent) {
		String id = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
		PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
		int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		if(id != null && load != null && (playlist == null || !id.equals(playlist.id))) {
			pendingPlaylistId = id;
			pendingIndex = index;
			try {
				load.send();
			}
			catch(PendingIntent.CanceledException e) {
				pendingPlaylistId = null;
			}
			return;
		}
		playTrack(index);
	}

	/** The current track, when already loaded from this list, goes on (resumes when paused); any other starts. */
	private void playTrack(int index) {
		if(playlist == null || playlist.size() == 0) {
			return;
		}
		if(!playlist.isValidIndex(index)) {
			index = 0;
		}
		if(isPrepared() && playlist.isCurrentIndex(index) && AudioItem.areSame(currentItem, playlist.getItem(index))
				&& TextUtils.equals(currentPlaylistId, playlist.id)) {
			if(state == PlaybackState.Paused) {
				resume();
			}
			return;
		}
		playlist.setCurrentIndex(index);
		prepare(playlist.getCurrentItem());
	}

	void playUrl(Intent intent) {
		if(intent.getData() != null) {
			playlist = null;
			prepare(new AudioItem(intent.getDataString(), intent.getStringExtra(PREFIX + "extra.TITLE"), null,
					AudioItem.Type.REMOTE_FILE.name()));
		}
	}

	void playIfPaused(Intent intent) {
		if(state == PlaybackState.Paused) {
			play(intent);
		}
	}

	void pauseIfPlaying() {
		if(state == PlaybackState.Playing) {
			pause(true);
		}
	}

	/** A pause while stopped is ignored, or else reports the state again to the screens. */
	void pause(boolean ignoreIfStopped) {
		if(state == PlaybackState.Playing) {
			player.pause();
			handler.removeCallbacks(progressTicker);
			setState(PlaybackState.Paused);
			updateNotification(getTrackTitle());
			onPaused();
		}
		else if(state == PlaybackState.Stopped && !ignoreIfStopped) {
			setState(PlaybackState.Stopped);
		}
	}

	void skip() {
		if(playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL) != null) {
			prepare(playlist.getCurrentItem());
		}
	}

	void rewind() {
		if(playlist != null && playlist.previous() != null) {
			prepare(playlist.getCurrentItem());
		}
	}

	void stop() {
		releasePlayer();
		abandonAudioFocus();
		stopForeground(true);
		setState(PlaybackState.Stopped);
		onStopped();
		stopSelf();
	}

	/**
	 * Asset tracks are read from the playlist's asset folder; any other track plays from its
	 * downloaded copy in the pages' cache, else it is streamed from its URL.
	 */
	private void prepare(AudioItem item) {
		releasePlayer();
		currentItem = item;
		currentPlaylistId = playlist != null ? playlist.id : null;
		streaming = item.isRemote();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setAudioAttributes(getAudioAttributes());
		playbackControl = new PlaybackControl() {
			@Override
			public boolean supports(Action action) {
				return isPrepared() && (action != Action.SEEK_TO || !currentItem.type.isLiveStream());
			}

			@Override
			public void seekTo(int ms) {
				AudioService.this.seekTo(ms);
			}
		};
		nowPlayingText = getTrackTitle();
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
		onTrackChanged(item.uri);
		setState(PlaybackState.Preparing);
		updateNotification(getTrackTitle());
		try {
			if(item.isAsset()) {
				String folder = playlist != null ? playlist.folder : null;
				AssetFileDescriptor afd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				finally {
					afd.close();
				}
			}
			else {
				AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
				if(cache != null && cache.isDownloaded(item.uri)) {
					streaming = false;
					player.setDataSource(cache.getItemPath(item.uri));
				}
				else {
					player.setDataSource(item.uri);
				}
			}
			player.prepareAsync();
		}
		catch(IOException | RuntimeException e) {
			fail(getString(R.string.unable_to_play, getTrackTitle()));
		}
	}

	private void releasePlayer() {
		handler.removeCallbacks(progressTicker);
		if(player != null) {
			player.release();
			player = null;
		}
		playbackControl = null;
	}

	private void fail(String message) {
		stop();
		broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
		onError();
	}

	private void resume() {
		setState(PlaybackState.Playing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayback();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		if(startIndex > 0) {
			mediaPlayer.seekTo(startIndex);
		}
		startIndex = 0;
		resume();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		int repeat = getDefaultRepeatMode();
		AudioItem next = repeat == 1 ? currentItem : (repeat == 0 && getQueueMode() == 0 && playlist != null)
				? playlist.next(Playlist.AdvanceReason.AUTOMATIC) : null;
		if(next != null) {
			prepare(next);
		}
		else {
			stop();
		}
		onCompleted();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail(getString(R.string.unable_to_play, getTrackTitle()));
		return true;
	}

	void startPlayback() {
		requestAudioFocus();
		player.start();
		handler.removeCallbacks(progressTicker);
		handler.post(progressTicker);
	}

	void setState(PlaybackState newState) {
		state = newState;
		if(playlist != null) {
			playlist.playerState = newState;
		}
		broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
				.putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
	}

	private void broadcast(Intent intent) {
		broadcastManager.sendBroadcast(intent);
	}

	/** Shows the text in the foreground notification; a tap reopens the page at the track. */
	void updateNotification(String text) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
					CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setOngoing(true);
		if(playlist != null && playlist.id != null) {
			Intent page = new Intent().setClassName(this, playlist.id)
					.putExtra("fromNotification", true)
					.putExtra("AutoPlayTrack", playlist.getCurrentIndex());
			builder.setContentIntent(PendingIntent.getActivity(this, 0, page, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		startForeground(NOTIFICATION_ID, builder.build());
	}

	String getTrackTitle() {
		if(currentItem == null) {
			return "";
		}
		return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
	}

	AudioFocusRequest getFocusRequest() {
		if(focusRequest == null) {
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setOnAudioFocusChangeListener(focusListener)
					.build();
		}
		return focusRequest;
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
	}

	/** API 26 and later request focus with an AudioFocusRequest, older ones on STREAM_MUSIC. */
	void requestAudioFocus() {
		if(focusState == FocusState.FOCUSED || focusListener == null) {
			return;
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusListener.requestFocus(getFocusRequest())
				: focusListener.requestStreamFocus(AudioManager.STREAM_MUSIC)) {
			focusState = FocusState.FOCUSED;
		}
	}

	void abandonAudioFocus() {
		if(focusState != FocusState.FOCUSED || focusListener == null) {
			return;
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusListener.abandonFocus(getFocusRequest())
				: focusListener.abandonStreamFocus()) {
			focusState = FocusState.UNFOCUSED;
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if(playlist != null) {
			playlist.playerState = state;
		}
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Whether the current track comes from a network URL. */
	public boolean isStreaming() {
		return streaming;
	}

	/** Whether the current track is loaded, so its duration and position are known. */
	public boolean isPrepared() {
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	/** The text of the last NOW_PLAYING_TEXT_CHANGED broadcast. */
	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** In milliseconds; -1 when unknown. */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	/** In milliseconds; -1 when unknown. */
	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int ms) {
		if(isPrepared()) {
			player.seekTo(ms);
			broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** Whether playback resumes by itself when audio focus comes back after a short loss. */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getSkipAction() {
		return ACTION + "SKIP";
	}

	public String getRewindAction() {
		return ACTION + "REWIND";
	}

	public String getNextAction() {
		return getSkipAction();
	}

	public String getPreviousAction() {
		return getRewindAction();
	}
}
