/*
 * Activity that lists a playlist of audio tracks, plays them through a bound AudioService and
 * tracks per-track download state through a bound AudioCacheService. The playlist is either built
 * at once from four resource arrays or, when Playlist.isExpandable says so, requested from the
 * Audio541886_PlaylistManager service; its LOAD, EXPAND and SAVE results come back as local
 * broadcasts handled by PlaylistManagerReceiver. Both services and three receivers are attached in
 * onStart and released in onStop, and playback changes flow back through AudioServiceReceiver into
 * the seek bar, time labels, title and play/pause buttons. Row taps and context-menu groups start
 * playback, downloads, sharing, a two-dialog track-info lookup, or setting a track as a system
 * sound after a permission chain held in pendingRequestType and pendingTrack. Shuffle and repeat
 * modes are applied to both the local and the service playlist and saved in a private preferences
 * file.
 */
package com.mivorio.dev842139.app983285;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control buttons and as the item-click and context-menu
 * listener of PlaylistAdapter; refreshList passes this activity for all three roles when it
 * creates the adapter.
 */
public class Audio541886 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Static helper shared by every instance; isParentReachable asks it whether this activity's
	 * theme matches "material".
	 */
	private static MivorioActivity.ThemeChecker activityHelper = new MivorioActivity.ThemeChecker();

	/**
	 * Last background colour from onToolbarSwatchReady, painted onto the music_controls panel.
	 */
	private int toolbarSwatchColor;
	/**
	 * Last text handed to setTrackTitle, kept even when no title view exists yet. It is saved as
	 * "StatusText", and several handlers compare it with the no_track string to decide whether the
	 * title should be blanked or replaced.
	 */
	private String statusText;
	/**
	 * Service instance taken from the binder in onServiceConnected; it stays null until the first
	 * bind completes and is cleared again in onDestroy, so nearly every use is guarded by a null
	 * check.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set while cacheConnection is connected; cleared on disconnect.
	 */
	private boolean cacheBound;
	/**
	 * Bound cache service. When it is null, the context-menu download, play-after-download and
	 * delete actions start AudioCacheService with an explicit intent instead of calling it
	 * directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Background cache reconciliation task; onStop cancels it so it stops touching the activity
	 * after the services are unbound.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Content view of the track-info dialog (id 2), inflated once in onCreateDialog and searched
	 * again in onPrepareDialog and onSaveInstanceState for its text views and scroll view.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info dialog, captured in onSaveInstanceState and
	 * re-applied in onPrepareDialog after layout; showTrackInfo resets it to 0 for each new
	 * lookup.
	 */
	int trackInfoScrollY;

	/**
	 * Text shown in the track-info dialog. showTrackInfo fills these on the UI thread;
	 * onPrepareDialog hides any section whose string is null or empty, and all six are saved and
	 * restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose info is being looked up while the progress dialog (id 3) is open. It is saved as
	 * "GettingTrackInfo", and onPrepareDialog reads it to choose which metadata task to start.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task; cancelling the progress dialog or destroying the activity cancels it.
	 */
	AsyncInfoTask metadataTask;
	/**
	 * URI of the last live stream whose lookup returned no metadata. It is volatile because the
	 * lookup callback may write it off the UI thread, and isNewBadUrl compares against it so the
	 * same failing stream is not queried twice in a row.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the track list comes from the playlist manager rather than straight from resource
	 * arrays; decides whether the refresh, reload and save paths run.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next point where both a playlist and the service are available plays track 0,
	 * then clears the flag.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// menu options...
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh-animation request made before the options menu existed;
	 * onCreateOptionsMenu starts the animation once the refresh item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set when the playlist is expandable and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog should be on screen; the dialog's OK and cancel handlers
	 * clear it, and it is restored from "ShowingTrackInfo".
	 */
	boolean showingTrackInfo;

	/**
	 * Playlist shown by the list. onServiceConnected may replace it with the service's own
	 * instance when both describe the same list, after which changes to current index or order are
	 * seen by both.
	 */
	private Playlist playlist;
	private AudioCacheApi cacheApi;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not resolved yet; onCreate asks ResourceUtil for the default title resource, used
	 * for the app name in fallback share text.
	 */
	int defaultTitleRes = -1;
	/**
	 * Request type and track kept across the write-settings screen and the storage-permission
	 * prompt: 1 is ringtone, 2 notification, 3 alarm, and -1 in either field means nothing is
	 * pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrack = -1;

	// default to streaming...
	private PlaybackType streamType = PlaybackType.STREAM;

	// global toast so it can be replaced...
	private Toast toast = null;

	/**
	 * Colours for the controls; applyThemeColors replaces both, with tintColor derived as the
	 * inactive variant of primaryColor.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;

	/**
	 * serviceBound is set once the playback service connects; serviceBinding marks a bind that was
	 * requested but may not have connected yet, so onStart does not issue a second bind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Next visibility the blinker will apply to the current-time label; flipped on each blink.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the UI thread; metadata callbacks use
	 * it to reach dialog code.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is played once, in
	 * onServiceConnected or refreshList, whichever sees both a playlist and the service first, and
	 * then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection for the playback service. Connecting refreshes the controls, reconciles the
	 * activity and service playlists, and then plays any pending auto-play or refresh track.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name,
				IBinder binder) {
			// The binder is expected to be a ServiceBinder whose serviceRef yields the service;
			// later steps guard against a null result.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			// update UI...
			updateServiceState();

			// make sure animation is going if service is already paused
			// (i.e. on configuration change)...
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Playlist sync: a non-empty service playlist that isSameAs ours replaces ours, so
			// both sides share one object and one current index. An empty or missing service
			// playlist is replaced by ours. A different non-empty service playlist is left alone.
			if (playlist != null && audioService != null) {
				// attempt to sync playlist...
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// startIndex 0 and autoResume off are set each time a playlist is handed
						// to or taken from the service here, matching the other hand-over points
						// in this class.
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}

				// check for pending item...
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection for the cache service; bound in each onStart and unbound in each onStop.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			// Selects the shared cache file first, then passes the activity-specific file to
			// mergeAndDelete, so the merge runs against the selected file.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio541886_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Connection loss also drops cacheApi.
			cacheApi = null;
		}
	};

	/**
	 * Each run flips the current-time label between visible and invisible, giving a blinking clock
	 * while playback is paused; stopBlinking forces the label visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Ticks the seek bar and current-time label from the service position. It reposts itself after
	 * 1000 ms only while the service is playing, so the loop ends by itself on pause or stop; a
	 * position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Analytics type label for this screen.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Analytics title, taken from the activity title string.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio541886_activity_title);
	}

	/**
	 * Returning false leaves window colouring to the base class.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// build a string like 'title (artist, album, year) uri'
	// to pass to an activity chooser type of dialog...
	private String describeItem(AudioItem audioItem) {
		// Builds the share text. With title "Song", artist "A", no album and year "1999" the core
		// is "Song (A, 1999)"; with a title only it is "Song". A remote item appends its URI, as
		// in "Song (A, 1999) http…". With no title the URI alone is used. The result is always
		// passed through the listening_to format, even when it is empty.
		String result = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String performer = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = (performer != null && performer.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					result = title + " (";

					if (hasArtist) {
						result += performer;
						if (hasAlbum)
							result += ", " + album;
						if (hasYear)
							result += ", " + year;
					} else if (hasAlbum) {
						result += album;
						if (hasYear)
							result += ", " + year;
					} else if (hasYear)
						result += year;

					result += ")";
				} else
					result = title;

				if (audioItem.isRemote())
					result = result.length() > 0 ? result + " "
							+ audioItem.uri : audioItem.uri;
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
					result = audioItem.uri;
			}
		}

		return getString(R.string.listening_to, result);
	}

	/**
	 * Starts or finishes setting a track as a system sound. The request is stored first so the
	 * dialog callbacks, onRequestPermissionsResult and onActivityResult can resume it. The storage
	 * permission request uses the request type (1 to 3) as its request code, which
	 * onRequestPermissionsResult switches on.
	 */
	private void requestStorageAndSetSound(int requestType, int track) {
		pendingRequestType = requestType;
		pendingTrack = track;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// should we show an explanation to user?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// explain to user...
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						switch (which){
						// The request code comes from the stored pendingRequestType.
						case DialogInterface.BUTTON_POSITIVE:
							// request permission...
							ActivityCompat.requestPermissions(Audio541886.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
							break;
						// Declining or any other button drops the pending request.
						case DialogInterface.BUTTON_NEGATIVE: //No button clicked
							pendingRequestType = -1;
							pendingTrack = -1;
							break;
						default:
							pendingRequestType = -1;
							pendingTrack = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					// Back or a touch outside the dialog also drops the pending request.
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrack = -1;
					}
				});
			} else {
				// request the permission...
				ActivityCompat.requestPermissions(Audio541886.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
			}
		} else {
			// permission already granted...
			switch (requestType) {
			case 1:
				setSystemSound(track, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSystemSound(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSystemSound(track, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestType = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON, passing the maximum age
	 * in milliseconds that it should accept. The answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long timeout) {
		Intent i = new Intent("com.mivorio.dev842139.app983285.Audio541886.PlaylistManager.action.LOAD", null,
				this, Audio541886_PlaylistManager.class);
		i.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME", "Audio541886_playlist.json");
		i.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
		startService(i);
	}

	/**
	 * Turns a metadata lookup result into the track-info dialog. The task and pending item are
	 * cleared first so a later recreation does not restart the lookup. The UI work is posted to
	 * handler because the callback may arrive on another thread.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		// clear references...
		metadataTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Drops the "getting track info" progress dialog before opening the result
					// dialog.
					removeDialog(3);

					String shoutcast;
					// Compared by identity with the shared empty instance, which the lookup uses
					// to mean no metadata.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String separator = System.getProperty("line.separator");
						// A stream title is appended under the item title with a blank line
						// between, for example "Morning Show", blank line, "Now playing X".
						if (metadata.getStreamTitle().length() > 0) {
							trackInfoTitle = audioItem.title + separator + separator + metadata.getStreamTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}

						// Builds five lines: online or offline status (online when metadata.online
						// is non-zero), current and unique listeners, peak listeners, maximum
						// listeners and bitrate, joined by the platform line separator.
						shoutcast = getString(metadata.online != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
						shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners,
								metadata.uniqueListeners) + separator;
						shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator;
						shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator;
						shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						shoutcast = "";
					}

					trackInfoShoutcast = shoutcast;

					// Empty strings make onPrepareDialog hide the artist, album and year sections
					// for this kind of lookup.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// The first showDialog(2) creates the dialog through onCreateDialog; every
					// showDialog(2) runs onPrepareDialog, which copies the trackInfo fields into
					// it.
					showDialog(2);

					isNewBadUrl(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Small package-level helpers that clear the lookup task, reset the info scroll position, or
	 * clear the pending item.
	 */
	void stopTrackInfoLookup() { metadataTask = null; }
	void updateTrackInfoDialog() { trackInfoScrollY = 0; }
	void clearTrackInfoRequest() { pendingItem = null; }

	/**
	 * Reacts to playback broadcasts from AudioService; registered with LocalBroadcastManager in
	 * onStart and removed in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// check to see if this is anything about current playlist...
			if (!isPlayingCurrentPlaylist()) return;

			if ("com.mivorio.dev842139.app983285.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.STATE");
				intent.getIntExtra("com.mivorio.dev842139.app983285.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant; valueOf throws for null or
				// any other string.
				switch (AudioService.PlaybackState.valueOf(state)) {
				// Preparing shows the now-playing text, switches to the pause button and resets
				// the clock to 0:00 before playback starts.
				case Preparing: {
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				}
				// Stopped resets the progress, shows the play button and blanks the title unless
				// it already reads no_track.
				case Stopped: {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				// Playing refreshes all controls through updateServiceState, which also sets the
				// seek bar maximum and starts progressRunnable.
				case Playing: {
					updateServiceState();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				}
				// Paused shows the play button and starts the blinking clock.
				case Paused: {
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				}
				default:
					break;
				}

				// update view to show new times/playing icon...
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev842139.app983285.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev842139.app983285.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormat.format(pos));
				}
			} else if ("com.mivorio.dev842139.app983285.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows no_track. A non-empty text is blanked when the
				// service is stopped and the title does not already read no_track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev842139.app983285.broadcast.TRACK_CHANGED".equals(action)) {
				// already handled by state change broadcast
			} else if ("com.mivorio.dev842139.app983285.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Listens for the set-ringtone service's success and error broadcasts; both are accepted but
	 * produce no visible result.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev842139.app983285.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// ignore for now...
			} else if ("com.mivorio.dev842139.app983285.SetRingtoneService.ERROR".equals(action)) {
				// ignore for now...
			}
		}
	}

	/**
	 * Applies playlist manager results. Load and expand results replace the activity playlist,
	 * carry the current repeat and shuffle modes over, and reconcile with the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev842139.app983285.Audio541886.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it tests the old list: the service
				// is synced only if it has no playlist or holds the one this screen was showing.
				boolean sync = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Modes are read before the playlist is replaced because getRepeatMode and
				// getShuffleMode fall back to the current playlist's fields.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				// The manager exposes its result through a static getter; a null result leaves the
				// current playlist in place.
				Playlist loaded = Audio541886_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					// Copies the service's current index and player state into the new list before
					// the adapter redraws with it.
					syncServicePlaylist(playlist);

					refreshList();
					updateModeIcons();
					// Writes the loaded list back through the manager's SAVE action.
					savePlaylist();

					if (sync) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateServiceState();

					// make sure animation is going if service is already paused
					// (i.e. on configuration change)...
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev842139.app983285.Audio541886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// the manager could not load - expand directly...
				expandPlaylist();
			} else if ("com.mivorio.dev842139.app983285.Audio541886.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sync = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist loaded = Audio541886_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					refreshList();
					updateModeIcons();

					if (sync) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.mivorio.dev842139.app983285.Audio541886.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// ignore for now...
			} else if ("com.mivorio.dev842139.app983285.Audio541886.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// has an effect, which is to stop the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles cache records with the playlist off the UI thread and returns whether any record
	 * changed; onPostExecute then redraws the list. The activity field must be assigned before
	 * execute, because doInBackground dereferences it at once.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio541886 activity;

		@Override
		protected Object doInBackground(Object... params) {
			boolean invalidate = false;

			// we need playlist and cache service to sync anything up...
			if (activity.playlist != null && activity.audioCacheService != null) {
				// networkAllowed decides whether pins may stay or be added; useFast decides
				// whether queued downloads may start.
				boolean networkAllowed = NetworkState.isAvailable();
				boolean useFast = NetworkState.isConnected();

				if (activity.audioService != null) {
					// current service state...
					boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem current = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					for (int i = 0; i < count; i++) {
						// Cancellation is checked per item so cancel(true) from onStop ends the
						// loop early.
						if (isCancelled()) break;

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean match = audioItem.isSameAs(current);

							// Untracked URIs have no cache record and are skipped by this block; a
							// current row can still get a status in the block after it.
							if (activity.audioCacheService.isTracked(uri)) {
								// synchronize cache state...
								CacheItem item = activity.audioCacheService.getItem(uri);
								// A pinned record is unpinned when the network is not available or
								// its file is gone; for example, a pinned file deleted from
								// storage loses its pin.
								if (item.pinned) {
									// remove pin if data isn't there...
									if (!(networkAllowed && activity.hasCachedFile(item.fileName))) {
										activity.audioCacheService.setItemPinned(uri, false);
										invalidate = true;
									}
								} else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
									// pin it, or set status to none if no data...
									if (networkAllowed && activity.hasCachedFile(item.fileName)) {
										activity.audioCacheService.setItemPinned(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
									}

									invalidate = true;
								}

								CacheItem.CacheStatus status = item.status;
								// A queued record starts downloading only on a fast connection and
								// only for a cacheable item that is not a live stream.
								if (useFast && status == CacheItem.CacheStatus.QUEUED) {
									// start download...
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
										activity.audioCacheService.downloadItem(audioItem.uri);
								} else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
									// if isCurrent and match nothing to do - item can keep playing...
									if (!isCurrent || !match) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
										invalidate = true;
									}
								}
							}

							// The item the service is on is marked STREAMING or PLAYING while
							// playing, or PAUSED while paused; in any other state its record is
							// left as is.
							if (isCurrent && match) {
								// make sure current item is recognized...
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
									}

									invalidate = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
									invalidate = true;
								}
							}
						}
					}

				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break;

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;

							if (activity.audioCacheService.isTracked(uri)) {
								// synchronize cache state...
								CacheItem item = activity.audioCacheService.getItem(uri);
								if (item.pinned) {
									// remove pin if data isn't there...
									if (!(networkAllowed && activity.hasCachedFile(item.fileName))) {
										activity.audioCacheService.setItemPinned(uri, false);
										invalidate = true;
									}
								} else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
									// pin it, or set status to none if no data...
									if (networkAllowed && activity.hasCachedFile(item.fileName)) {
										activity.audioCacheService.setItemPinned(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
									}

									invalidate = true;
								}
							}
						}
					}
				}
			}

			return invalidate;
		}

		@Override
		protected void onCancelled() {}

		@Override
		protected void onPostExecute(Object result) {
			// The Boolean comes from doInBackground; a cancelled task or an unchanged cache skips
			// the redraw.
			Boolean invalidate = (Boolean)result;
			if (isCancelled() || !invalidate) return;

			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	// true when the cached file exists on storage...
	private boolean hasCachedFile(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getItemPath(path)).exists();
	}

	/**
	 * From API 23 (M) writing system settings needs the user-granted Settings.System.canWrite
	 * permission; earlier releases need no separate grant.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) : true;
	}

	/**
	 * Asks the user to open the system "modify system settings" screen for this package. The
	 * result arrives in onActivityResult with request code 50, which resumes the stored request if
	 * the grant was given.
	 */
	private void requestWriteSettings(int requestType, int track) {
		pendingRequestType = requestType;
		pendingTrack = track;

		// request the permission (note this is handled
		// by onActivityResult)...
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI points the settings screen at this app's own entry.
					intent.setData(Uri.parse("package:com.mivorio.dev842139.app983285"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE: //No button clicked
					pendingRequestType = -1;
					pendingTrack = -1;
					break;
				default:
					pendingRequestType = -1;
					pendingTrack = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrack = -1;
			}
		});
	}

	/**
	 * Pushes syncSource into the service after carrying over the service's position and state. It
	 * returns without pushing when the service holds a different, non-matching playlist, so
	 * another list's playback is not replaced.
	 */
	private void syncServicePlaylist(Playlist syncSource) {
		if (audioService != null && syncSource != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();

				// matches is checked against the activity playlist; in PlaylistManagerReceiver
				// that field has already been set to syncSource.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(syncSource)) return;

					// The service's index is trusted only if it points at the item the service is
					// actually on. Otherwise the item is looked up in syncSource by identity and
					// then by URI; for example an item at service index 5 found at index 2 in the
					// new list makes index 2 current.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = syncSource.indexOf(audioItem);
							if (index == -1) {
								index = syncSource.indexOfUri(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1 or out of range leaves syncSource's current index unchanged.
					if (syncSource.isValidIndex(index))
						syncSource.setCurrentIndex(index);
				}

				// The player state is copied whenever the service has a playlist, even if the
				// indexes already matched.
				syncSource.playerState = audioService.getState();
			}

			audioService.setPlaylist(syncSource);
			audioService.startIndex = 0;
		}
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons report to okListener, which tells them apart by the which argument; the
		// cancel listener covers back and touches outside the dialog.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * A single Toast is reused so a new message replaces the one on screen instead of queueing;
	 * null or empty strings show nothing.
	 */
	private void showToast(String string) {
		if (string != null && string.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(string);
				toast.show();
			}
		}
	}

	/**
	 * A primary of -1 means use the toolbar theme's active colour; if the theme attribute is
	 * missing, primaryColor keeps its previous value. Playback buttons, title and times get
	 * primaryColor, while the shuffle and repeat indicators get the derived inactive tintColor
	 * until their own update methods recolour them.
	 */
	private void applyThemeColors(int primary) {
		if (primary == -1) {
			// default to theme color...
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primary = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, theme));
				primaryColor = primary;
			}
		} else {
			primaryColor = primary;
		}

		tintColor = primaryColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
		}

		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null) button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		button = (ImageView)findViewById(R.id.pause);
		if (button != null) button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) text.setTextColor(primaryColor);

		text = (TextView)findViewById(R.id.time_current);
		if (text != null) text.setTextColor(primaryColor);

		button = (ImageView)findViewById(R.id.prev);
		if (button != null) button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		button = (ImageView)findViewById(R.id.next);
		if (button != null) button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		button = (ImageView)findViewById(R.id.indicator_shuffle);
		if (button != null) button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null) button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		text = (TextView)findViewById(R.id.time_total);
		if (text != null) text.setTextColor(primaryColor);
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon, and commits it
	 * under "REPEAT_MODE" so later getRepeatMode calls read it. commit writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences sp = getActivityPrefs();
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (toastString != null && toastString.length() > 0)
			showToast(toastString);
	}

	/**
	 * OFF shows the plain repeat icon in the inactive tint; ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both finally filtered with primaryColor. Any other value
	 * falls back to the plain icon in the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int tint;

			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				tint = tintColor;
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				tint = primaryColor;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
				indicator.setColorFilter(color);
				tint = primaryColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shuffles the local playlist, then the service playlist only if its order differs from the
	 * local one. When both are the same object, as after onServiceConnected adopts the service
	 * list, the first shuffle already reordered it and a second is skipped. The mode is committed
	 * under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = audioService != null ?
				audioService.getPlaylist() : null;
		if (servicePlaylist != null)  {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences sp = getActivityPrefs();
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		if (toastString != null && toastString.length() > 0)
			showToast(toastString);
	}

	/**
	 * SHUFFLE keeps the current drawable and only switches the tint to primaryColor; SEQUENTIAL
	 * resets the drawable with the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int tint;

			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				tint = tintColor;
				break;
			case SHUFFLE:
				tint = primaryColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Redraws both indicators from the effective modes, which prefer the saved preferences.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * True for any non-null URL different from the last one that returned no metadata; while
	 * lastBadUrl is null every non-null URL counts as new.
	 */
	private boolean isNewBadUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * The pause button shows only when the caller says playback is active and the service is
	 * playing this playlist; otherwise the play button shows. Both buttons are looked up lazily
	 * and cached.
	 */
	private void updatePlayPauseButtons(boolean show) {
		boolean playing = show && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other type throws.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, the index is valid, the item is not a
	 * live stream and, for ringtones only, that the device has telephony. Each failure shows a
	 * long toast. On success SetRingtoneService receives the item, the playlist folder and the
	 * sound type.
	 */
	private void setSystemSound(int index, final int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// need to get info about referenced audio item and folder...
		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(index))
				audioItem = playlist.getItem(index);
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(type)),
									Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					// send request to service...
					Intent i = new Intent(this, SetRingtoneService.class);
					i.putExtra("com.mivorio.dev842139.app983285.SetRingtoneService.AUDIO_ITEM", audioItem);
					i.putExtra("com.mivorio.dev842139.app983285.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					i.putExtra("com.mivorio.dev842139.app983285.SetRingtoneService.RINGTONE_TYPE", type);
					startService(i);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,  Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Compares the storage state with Environment.MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds the controls and list, restores saved state, then chooses how to get the playlist:
	 * load or expand through the manager, or build from resources at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio541886_activity_title);

		// controls view...
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is replaced by the music_controls layout; NO_ID keeps the inflated root's own
		// id, which onToolbarSwatchReady looks up as R.id.music_controls.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets the list skip relayout when only row contents change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTitleRes == -1)
			defaultTitleRes = ResourceUtil.getDefaultTitleRes(this);

		boolean showMessage = false;

		Intent intent;
		// Restores dialog and refresh state. A pending lookup counts as a shown message, which
		// later forces a fresh playlist load.
		if (savedInstanceState != null) {
			showMessage = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showMessage;

			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				showMessage = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// check for intent...
		intent = getIntent();
		// The auto-play extra is read only on a fresh start, so a recreated activity does not
		// replay the track.
		if ((intent != null) && (savedInstanceState == null)) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;

		// If the manager is idle, an expandable playlist is loaded, accepting a saved file up to
		// 86400000 ms (24 hours) old, or 0 when a track-info dialog is being restored; otherwise
		// the list is built directly from the four resource arrays and shown now.
		if (!Audio541886_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio541886_track_types, R.array.Audio541886_track_files);
			if (playlistExpandable) {
				// need to load (and possibly update)...
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !showMessage ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This key and the playlistId are set identically in expandPlaylist, so both
				// routes describe the same playlist.
				builder.key = "Audio541886/playlist_3";
				Playlist.PlaylistBuilder tracks = builder.withResources(this, R.array.Audio541886_track_files,
						R.array.Audio541886_track_titles,
						R.array.Audio541886_track_descriptions,
						R.array.Audio541886_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.playlistId = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		} else {
			// The manager is still busy from an earlier instance. Flags are recomputed only on a
			// fresh start, since saved state already holds them; an expansion in progress restarts
			// the refresh animation, deferred until the menu exists.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio541886_track_types, R.array.Audio541886_track_files);
			if (Audio541886_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}

		// Theme defaults are used until onToolbarSwatchReady supplies colours.
		applyThemeColors(-1);
	}

	/**
	 * Share is shown as an always-visible action or removed. The refresh item is kept, with a
	 * reference for its progress view, only when needRefreshAction is set, and any deferred
	 * refresh animation starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// inflate the menu...
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			// make the share item an action item...
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// remove the share item...
			menu.removeItem(R.id.share);
		}

		// need to keep a reference to refresh in order to remove progress later...
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Checks the submenu entries that match the effective modes: SEQUENTIAL selects shuffle off,
	 * anything else shuffle on; ONE_TRACK and ALL_TRACKS select their entries, and any other mode
	 * selects repeat off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null) {
			SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
			if (shuffleSubmenu != null) {
				int selectedItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem selectedItem = shuffleSubmenu.findItem(selectedItemId);

				if (selectedItem != null)
					selectedItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null) {
			SubMenu repeatSubmenu = repeatItem.getSubMenu();
			if (repeatSubmenu != null) {
				int selectedItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode) {
				case ONE_TRACK:
					selectedItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					selectedItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				MenuItem selectedItem = repeatSubmenu.findItem(selectedItemId);

				if (selectedItem != null)
					selectedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Scrolls to the current track, or reports that there is none.
		case R.id.goto_current_track:
			if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex())) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		// The scroll position is saved before expanding so restoreListPosition can return to it
		// when the new list arrives.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();

			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// Repeat changes need a playlist; without one the item is passed on to super.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		// Share text comes from the prepared service's now-playing text plus a remote URI; failing
		// that, from the playlist's current item; failing both, from the app name.
		case R.id.share:
			String shareText = "";

			if (audioService != null && audioService.isPrepared()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track)))
					shareText = getString(R.string.listening_to, nowPlaying);

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (shareText.length() > 0) shareText += " ";
					shareText += audioItem.uri;
				}
			} else if (playlist != null) {
				int index = playlist.getCurrentIndex();
				if (index != -1) {
					shareText = describeItem(playlist.getCurrentItem());
				}
			}

			// if we're still empty-handed - just share the default text...
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, ResourceUtil.getAppName(this, defaultTitleRes));
			}

			final Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);
			handled = true;
			break;
		// handled stays false for the shuffle items, so super also receives them after the mode
		// changes.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The menu item's id carries the playlist index and its group id the action; an id of -1 goes
	 * straight to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {

			Intent intent;

			switch (item.getGroupId()) {
			// Groups 1 to 3 set a system sound. Without write-settings access the settings screen
			// comes first, then storage permission, then the set itself.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetSound(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				return true;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetSound(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				return true;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetSound(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				return true;
			case 4:
				if (shareEnabled) {
					intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String toSend = describeItem(audioItem);

							// get generic text if empty...
							if (toSend.length() == 0)
								toSend = getString(R.string.listening_to, ResourceUtil.getAppName(this, defaultTitleRes));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, toSend);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,  Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			// Track info: storing the item and showing dialog 3 lets onPrepareDialog start the
			// matching metadata lookup.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			// Download then play: a PLAY intent for AudioService is wrapped in a PendingIntent
			// that the cache service fires when the download finishes. The two IdGenerator.next()
			// codes keep this PendingIntent and the playlist-load one distinct, since intents
			// differing only in extras would otherwise share one PendingIntent.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// register the audio service as handler for return from cache service...
						int requestCode = IdGenerator.next();

						Playlist source = playlist;
						String title = audioItem.title;

						Intent play = new Intent("com.mivorio.dev842139.app983285.audio.action.PLAY", null, this, AudioService.class);
						play.putExtra("com.mivorio.dev842139.app983285.extra.TRACK_INDEX", index);
						play.putExtra("com.mivorio.dev842139.app983285.extra.PLAYER_TYPE", 0);

						if (source != null)
							play.putExtra("com.mivorio.dev842139.app983285.extra.PLAYLIST_ID", source.id);

						play.putExtra("com.mivorio.dev842139.app983285.extra.PLAYLIST_MANAGER_PREFIX",
								Audio541886_PlaylistManager.getPrefix());

						if (title != null && !title.isEmpty()) {
							play.putExtra("com.mivorio.dev842139.app983285.extra.TITLE", title);
						}

						Intent load = Audio541886_PlaylistManager.createLoadIntent(this, "Audio541886_playlist.json");
						play.putExtra("com.mivorio.dev842139.app983285.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), load, 0));

						PendingIntent playIntent = PendingIntent.getService(this,
								requestCode, play, 0);

						// With the cache service bound the download is started directly; otherwise
						// a DOWNLOAD intent carries the URI and the autoplay PendingIntent.
						if (playIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
							} else {
								// queue up an intent for audio cache service that will start
								// audio service once the download is done...
								Intent i = new Intent("com.mivorio.dev842139.app983285.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev842139.app983285.extra.FROM_URI", audioItem.uri);
								i.putExtra("com.mivorio.dev842139.app983285.extra.AUTOPLAY", true);
								i.putExtra("com.mivorio.dev842139.app983285.extra.AUTOPLAY_INTENT", playIntent);
								startService(i);
							}

							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			// Download only, for cacheable items that are not live streams.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadItem(audioItem.uri);
						} else {
							Intent download = new Intent("com.mivorio.dev842139.app983285.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.mivorio.dev842139.app983285.extra.FROM_URI", audioItem.uri);
							download.putExtra("com.mivorio.dev842139.app983285.extra.AUTOPLAY", false);
							startService(download);
						}
					}
				}
				return true;
			// Cancelling a download needs the bound cache service; otherwise nothing happens.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				return true;
			case 14:
			case 15:
				playTrack(index);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop act only when the service plays this playlist and the chosen row is
			// its current track.
			case 16:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
				return true;
			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
				return true;
			// Rewind: the current row seeks to 0 and also resets its stored progress; another row
			// only resets its stored progress, which needs the cache service. The list redraws
			// when anything changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				return true;
			// Deletes the item's cached data, directly or through a DELETE intent to the cache
			// service.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev842139.app983285.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev842139.app983285.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
			}
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Adds track info (group 6), ringtone (group 1, only on devices with telephony), notification
	 * (2), alarm (3) and share (4). Each item's id is the row index, which onContextItemSelected
	 * reads back.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog 2 is the track-info view and dialog 3 the indeterminate "getting track info"
	 * progress. Both are created once and refilled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Closing the info dialog clears showingTrackInfo so it is not reopened after
					// recreation.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the progress dialog stops the lookup and removes the
							// dialog, so the next showDialog(3) builds a fresh one.
							if (metadataTask != null) {
								metadataTask.cancel(true);
								metadataTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettings. With the grant in place the stored
		// request goes on to the storage-permission step; without it the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrack != -1)
					requestStorageAndSetSound(pendingRequestType, pendingTrack);
			} else {
				pendingRequestType = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The request code equals the sound type code from requestStorageAndSetSound. The pending
	 * request is cleared afterwards whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setSystemSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setSystemSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setSystemSound(pendingTrack, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingTrack = -1;
	}

	/**
	 * When coming back to an expandable playlist, a list the manager last expanded is expanded
	 * again, and a saved one is reloaded if at most 86400000 ms (24 hours) old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();

			PlaylistStatus status = Audio541886_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Binds the cache service on every start and the playback service unless a bind is active or
	 * pending, then registers the three local receivers once each and refreshes the controls.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The action string and the PLAYER_TYPE extra are part of the bind intent the services
		// receive.
		bindService(new Intent("com.mivorio.dev842139.app983285.AudioCache.action.START", null,
				this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		streamType = PodcastPreferences.getPlaybackType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev842139.app983285.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev842139.app983285.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app983285.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev842139.app983285.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev842139.app983285.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev842139.app983285.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev842139.app983285.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app983285.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev842139.app983285.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app983285.Audio541886.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev842139.app983285.Audio541886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev842139.app983285.Audio541886.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev842139.app983285.Audio541886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev842139.app983285.Audio541886.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		updateServiceState();
	}

	/**
	 * Mirrors onStart: unbinds both services, saves an expandable playlist unless the manager is
	 * busy, cancels cache sync and unregisters the receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();
		unbindService(cacheConnection);

		if (playlistExpandable && !Audio541886_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind still in flight is let go too. Both binding flags are reset, so the next onStart
		// binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are found again after a restart.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Cancels any lookup so its callback does not target a destroyed activity, then drops the
	 * references.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Position is saved on every pause, so restoreListPosition finds the latest one.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The info dialog's scroll offset is read from the live view only when the dialog is showing;
	 * the other fields are saved as they are.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Fills dialog 2 from the trackInfo fields, hiding the heading, divider and text of every
	 * empty section. For dialog 3 it starts the metadata lookup chosen by the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id , Dialog dialog){
		super.onPrepareDialog(id , dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				// An empty title falls back to the track_has_no_title string.
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// artist...
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				// album...
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				// year...
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				// shoutcast info...
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				// description...
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Scrolling is posted so it runs after the dialog has laid out its text,
						// otherwise the saved offset could exceed the content height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// A live stream is looked up only if its URL has not just failed; a callback with no
			// metadata records it in lastBadUrl. A known failing URL goes straight to an empty
			// result.
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// for live stream just report any metadata we can find...
					if (isNewBadUrl(audioItem.uri)) {
						pendingItem = audioItem;

						AsyncInfoTask.Callback<TrackMetadata> listener = new AsyncInfoTask.Callback<TrackMetadata>() {
							@Override
							public void run(TrackMetadata metadata) {
								if (metadata == null || metadata == TrackMetadata.empty())
									lastBadUrl = audioItem.uri;
								showTrackInfo(audioItem, metadata);
							}
						};

						HtmlMetadataTask task = new HtmlMetadataTask(listener);
						metadataTask = task;
						task.execute(new String[] { audioItem.uri });
					} else {
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				} else {
					// Non-live items read tag metadata, and Audio541886_TrackInfoResultCallback
					// receives the result.
					pendingItem = audioItem;

					// get the metadata for an item in playlist...
					AsyncInfoTask.Callback<AudioMetadata> listener = new Audio541886_TrackInfoResultCallback(this, audioItem);

					if (audioItem.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						metadataTask = task;

						// Asset paths are prefixed with the playlist folder, so folder "audio" and
						// URI "a.mp3" open "audio/a.mp3". If opening fails, an empty info dialog
						// is posted instead.
						try {
							String assetPath = audioItem.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder))
								assetPath = folder + "/" + assetPath;

							task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						} catch (IOException e) {
							e.printStackTrace();

							metadataTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(audioItem, TrackMetadata.empty());
									}
								});
							}
						}
					} else {
						// Any other item is read from its URI.
						StreamMetadataTask task = new StreamMetadataTask(listener);
						metadataTask = task;
						task.execute(new String[] { audioItem.uri });
					}
				}
			} else {
				// With nothing pending, as after recreation without an item, the progress dialog
				// is removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A background of -1 leaves the panel colour unchanged; the foreground goes to
	 * applyThemeColors, where -1 means use the theme default.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int foreground) {
		if (background != -1) {
			toolbarSwatchColor = background;

			LinearLayout panel = (LinearLayout)findViewById(R.id.music_controls);
			if (panel != null) {
				panel.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyThemeColors(foreground);
	}

	/**
	 * True only when the service is bound and holds a playlist isSameAs this activity's playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) return;

		playTrack(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * The saved preference wins; with a preference file present an absent key yields OFF, so the
	 * playlist and service fallbacks apply only when getActivityPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = loadSavedRepeatMode();

		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default and final
	 * fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = loadSavedShuffleMode();

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * valueOf throws if the stored string is not a RepeatMode constant name.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences sp = getActivityPrefs();
		return sp != null ? Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * valueOf throws if the stored string is not a ShuffleMode constant name.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences sp = getActivityPrefs();
		return sp != null ? Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent is reachable only when the theme check passes for "material".
		return activityHelper.matchesTheme(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Play hands the local playlist to the service and plays its current index (0 without a
	 * playlist). Previous and next go through the service when it plays this list; otherwise they
	 * only move the local cursor and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev842139.app983285.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev842139.app983285.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode){
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The playlist is placed in the manager's static slot before the SAVE intent starts, so the
	 * service finds it when it handles the save.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev842139.app983285.Audio541886.PlaylistManager.action.SAVE", null,
				this, Audio541886_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME", "Audio541886_playlist.json");

		Audio541886_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Mode preferences live in a fixed-name private file, separate from getPreferences, which
	 * holds the list position under the activity's own file.
	 */
	private SharedPreferences getActivityPrefs() {
		return getSharedPreferences("com.mivorio.dev842139.app983285.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE means no
	 * phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * player state and current track.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) firstVisibleItem = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Marks the track current, then, if the adapter has that row and the service is bound, hands
	 * over the playlist and starts the PLAY action. A lost binding is bound again with the same
	 * intent; otherwise the controls refresh at once.
	 */
	private void playTrack(int index) {
		// mark this item as current position...
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem activeItem = adapter != null ? adapter.getItem(index) : null;

		if (activeItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);

			// start (possibly create) service and play it...
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev842139.app983285.extra.TRACK_INDEX", index);
			startService(intent);
			// The cached title view is dropped so the next setTrackTitle looks it up again.
			titleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateServiceState();
			}
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so saved state still holds the
	 * latest title.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;

		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(trackTitle);
	}

	/**
	 * Lazily finds and caches the total-time label.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	/**
	 * Lazily finds and caches the current-time label, which the blinker also toggles.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	/**
	 * Zeroes the seek bar and shows "0:00"; the bar is looked up if not cached.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Re-finds the seek bar on each call. If the service does not play this playlist, every
	 * control is reset to the idle state. Otherwise the bar's maximum becomes the duration,
	 * position and times are shown, the progress loop starts while playing, and a fresh seek
	 * listener is installed.
	 */
	private void updateServiceState() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				// update other controls...
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				seekBar.setEnabled(true);
				// show current playback progress...
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when none is shown or
					// it still reads no_track, keeping error messages and custom text in place.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					// the progress runnable may not have run yet...
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// A duration of -1 is shown as "0:00".
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ?
							TimeFormat.format(duration) : "0:00");

					// playing: start progress runnable...
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				} else {
					seekBar.setProgress(0);
				}

				// set position...
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only drags by the user seek, and only while the service plays this
						// playlist; the time label follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);

							setCurrentTime(TimeFormat.format(progress));
						}
					}
				});

				// update other controls...
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Starts the blinking clock used while paused.
	 */
	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Stops blinking and leaves the clock visible, but only once the current-time label has been
	 * found.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * If the refresh item exists its view becomes a progress spinner; otherwise
	 * startProgressWhenReady is set so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		boolean start = true;

		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			start = false;
		}

		startProgressWhenReady = start;
	}

	/**
	 * Restores the refresh item's normal view and drops any deferred start.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Seeds the manager with an empty playlist carrying the same key, id and current modes, then
	 * asks it to expand the four resource arrays into the playlist file and save it. The result
	 * returns as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev842139.app983285.Audio541886.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio541886_PlaylistManager.class);

		// snapshot (e.g. load parameters)...
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio541886/playlist_3";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio541886_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILES_RES_ID", R.array.Audio541886_track_files);
		intent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio541886_track_titles);
		intent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio541886_track_descriptions);
		intent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio541886_track_types);

		// set output file name as extra...
		intent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME", "Audio541886_playlist.json");

		intent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// start...
		startService(intent);

		// show animation since this is an immediate refresh...
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the current playlist, then restores the
	 * scroll position and starts any pending playback.
	 */
	private void refreshList() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio541886));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		// check to see who may be playing...
		if (playlist != null && audioService != null) {
			// check for pending auto play track...
			if (autoPlayTrack >= 0) {
				// Since && binds tighter than ||, playback starts when the service is stopped, or
				// when it is paused on another playlist. For example, a service paused on this
				// same list is left alone, and the auto-play index is still consumed.
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !isSame) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (refreshPending) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !isSame) {
					playTrack(0);
				}
			} else return;

			refreshPending = false;
		}
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or row 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}
	}
}
