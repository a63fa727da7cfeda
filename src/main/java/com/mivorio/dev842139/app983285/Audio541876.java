/*
 * Drives an audio playlist screen. It shows the tracks in a RecyclerView with a seek bar, time
 * labels and transport buttons, and sends every playback command to a bound AudioService by
 * starting it with that service's action intents. Each onStart binds the audio and cache services
 * and registers three local broadcast receivers; onStop undoes all of it, so UI updates arrive
 * only while the screen is started. Playlists are either built directly from resource arrays or
 * obtained from Audio541876_PlaylistManager, which exchanges lists through its static
 * current-playlist slot and answers with broadcasts that replace the playlist field and pass the
 * list on to the service. Shuffle and repeat modes live in a named preferences file and are
 * mirrored into the local playlist, the service's playlist and the indicator icons, while context
 * menu entries cover sound setting with permission round trips, sharing, cache downloads and a
 * track-info dialog filled by background metadata tasks.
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

import com.mivorio.dev842139.app983285.Playlist.LoadMode;
import com.mivorio.dev842139.app983285.Playlist.RepeatMode;
import com.mivorio.dev842139.app983285.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for control-bar clicks, row taps and row context menus. Its
 * state lives in fields shared by lifecycle callbacks, broadcast receivers, service connection
 * callbacks and posted Runnables, which all run on the main thread; only
 * CacheSyncTask.doInBackground reads these fields from a worker thread.
 */
public class Audio541876 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Mirrors AudioService broadcasts into the control bar and the list rows. It is created and
	 * registered through localBroadcastManager in onStart and unregistered and nulled in onStop,
	 * so it only sees broadcasts while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service is playing this screen's playlist,
            // judged by isPlayingPlaylist; otherwise playback of another list would overwrite this
            // title, seek bar and buttons.
            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev842139.app983285.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app983285.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws IllegalArgumentException for a name that isn't a
                // PlaybackState constant and NullPointerException when the extra is missing, so
                // every STATE_CHANGED sender must include a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state)
                {
                    // A new track is loading: its title comes from the service, the pause button
                    // is shown (updatePlayPauseButtons(true) shows pause only while
                    // isPlayingPlaylist holds, which was checked above), any pause blink ends and
                    // the position display goes back to zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        break;

                    case Stopped:
                        // The seek bar field is nulled in onStop and may not have been looked up
                        // again yet, so it is found here before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked on stop unless it already shows the no_track
                        // string, which is left in place as the empty-state message.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        // updateSeekBar reads the duration and position from the service and,
                        // while audio plays, schedules progressUpdater; the buttons then switch to
                        // pause.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // A paused track makes the current-time label blink through blinkHelper;
                        // stopBlink in the other states ends that and leaves the label visible.
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;
                }

                // Rows are redrawn after every state change so the adapter's per-row display
                // follows the service. recyclerView is assigned in onCreate, before onStart can
                // register this receiver.
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.mivorio.dev842139.app983285.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position broadcasts move the seek bar and the time label together; they are
                // ignored while the seek bar field is null, as after onStop until updateSeekBar
                // finds the view again.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev842139.app983285.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }

            else if ("com.mivorio.dev842139.app983285.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. Non-empty text is replaced by
                // "" when the service has stopped and the title isn't already no_track, matching
                // the Stopped case above: for example "Song A" arriving after a stop leaves the
                // title blank.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                {
                    text = "";
                }
                setTrackTitle(text);
            }

            else if ("com.mivorio.dev842139.app983285.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.mivorio.dev842139.app983285.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a broadcast without the message extra
                // leaves the title as it was.
                String msg = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.ERROR_MESSAGE");
                if (msg != null)
                {
                    setTrackTitle(msg);
                }
            }
        }
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
        }
	}

	/**
	 * Receives the result and error broadcasts of SetRingtoneService, which setAsSound starts; it
	 * is registered in onStart and unregistered in onStop like the other receivers.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();

			if ("com.mivorio.dev842139.app983285.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}

			else if ("com.mivorio.dev842139.app983285.SetRingtoneService.ERROR".equals(action))
			{
			}

		}
	}

	/**
	 * Handles the answers of Audio541876_PlaylistManager to the LOAD, EXPAND and SAVE requests
	 * started by loadPlaylistWithMaxAge, expandPlaylist and savePlaylist. The list itself isn't
	 * carried in the intent; it is read from Audio541876_PlaylistManager.getCurrentPlaylist().
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app983285.Audio541876.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service keeps playing our playlist, or has none at all
                boolean playingFromActivity = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // Both modes, like playingFromActivity above, are taken before the playlist field
                // is replaced: getRepeatMode and getShuffleMode fall back on the current playlist,
                // and isSameAs must compare with the old list. The loaded list then takes the
                // screen's modes, not the ones stored with it.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // A null result means nothing was loaded, and the screen keeps its current list.
                Playlist loadedList = Audio541876_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // resyncPlaylistState copies the service's current track index and player
                    // state into the new list when the service plays an equivalent list and hands
                    // the list to the service; refreshList then binds it to the adapter and runs
                    // any pending auto-play.
                    resyncPlaylistState(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The merged list, now carrying the screen's modes, is written back through
                    // the manager.
                    savePlaylist();

                    // The service is switched to the new list only when it had no playlist or was
                    // playing the old version of this one, so playback of another list is left
                    // alone; startIndex is reset to 0 each time the service is given a list here.
                    if (playingFromActivity)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The control bar is rebuilt for the new list; the blink restart below keeps a
                    // paused track blinking after the swap.
                    updateSeekBar();
                    // If we're paused, set last played track as Blinkable
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                    }
                }

            }

            else if ("com.mivorio.dev842139.app983285.Audio541876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist
                expandPlaylist();
            }

            else if ("com.mivorio.dev842139.app983285.Audio541876.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as PLAYLIST_LOADED except that savePlaylist isn't called (the
                // expand request carries SAVE_AFTER_EXPANDING) and the refresh spinner started by
                // expandPlaylist is hidden at the end, even when no list came back.
                boolean playingFromActivity = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Audio541876_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    resyncPlaylistState(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playingFromActivity)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshSpinner();
            }

            else if ("com.mivorio.dev842139.app983285.Audio541876.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.mivorio.dev842139.app983285.Audio541876.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING leads to an action, which stops the spinner.
                // PlaylistStatus.valueOf throws for a status name that isn't one of its constants.
                String statusName = intent.getStringExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    switch (PlaylistStatus.valueOf(statusName))
                    {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

	/**
	 * Reconciles the cache service's per-URL records with the playlist on a worker thread and
	 * reports whether any record changed. The activity field must be assigned before execute,
	 * since doInBackground reads activity.playlist, activity.audioService and
	 * activity.audioCacheService through it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio541876 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
		    // result becomes true once any cache record is changed; onPostExecute redraws the rows
		    // only in that case.
		    boolean result = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
			    // haveNetwork feeds the pinned and downloaded checks below; supportsQueue decides
			    // whether QUEUED downloads are requested again.
			    boolean haveNetwork = NetworkState.isAvailable();
			    boolean supportsQueue = NetworkState.isConnected();

                if (activity.audioService != null)
                {
                    // isPlaying here means the service holds this playlist, whether or not audio
                    // is playing; when it doesn't, playingItem is AudioItem.empty().
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
                    result = false;
                    // isCancelled is checked before every item, so the cancel(true) in onStop ends
                    // the walk between items.
                    for (int i = 0; (i < size) && (!isCancelled()); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        // Null slots in the playlist are skipped.
                        if (item == null)
                        {
                            continue;
                        }

						String url = item.uri;
                        // isSame is true only for the item the service is on, and only when the
                        // service holds this playlist.
                        boolean isSame = isPlaying;
                        if (isSame)
                        {
                            isSame = item.isSameAs(playingItem);
                        }

						// Check status from the AudioCacheService
						if (activity.audioCacheService.isTracked(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							// A pinned record is unpinned when there is no network, no file name,
							// or no file at getItemPath(fileName).
							if (cacheItem.pinned)
							{
								if ((!haveNetwork) || (activity.audioCacheService == null) || (cacheItem.fileName == null)
										|| (cacheItem.fileName.length() <= 0)
										|| (!new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()))
								{
									// Remove it, it's a manual download that was deleted
									activity.audioCacheService.setItemPinned(url, false);
                                    result = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
							{
								// A DOWNLOADED record whose file exists, with the network
								// available, is pinned; otherwise it is reset to NONE. Either
								// branch sets result.
								if ((haveNetwork) && (activity.audioCacheService != null) && (cacheItem.fileName != null)
										&& (cacheItem.fileName.length() > 0)
										&& (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()))
								{
									activity.audioCacheService.setItemPinned(url, true);
								}
								else
								{
									// Remove it, it's an auto download that was deleted
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
								}
								
								result = true;
							}

							// status comes from the cacheItem fetched at the start of this
							// iteration.
							CacheItem.CacheStatus status = cacheItem.status;

                            // If we can queue, try. Otherwise, don't even show as queued
                            if (supportsQueue && (status == CacheItem.CacheStatus.QUEUED))
							{
                                // Queued items are requested again only when cacheable and not a
                                // live stream; this request doesn't set result.
                                if (item.isCacheable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                }
							}

							else if (((status == CacheItem.CacheStatus.PLAYING) ||
									(status == CacheItem.CacheStatus.STREAMING)) &&
									((!isPlaying) || (!isSame)))
							{
								// A record left as PLAYING or STREAMING for a track the service
								// isn't on is set to STOPPED.
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
								result = true;
							}
						}

						if (isPlaying && isSame)
						{
							// The service's current item gets STREAMING or PLAYING while audio
							// plays and PAUSED while paused; a stopped service leaves its record
							// unchanged.
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STREAMING);
								}
								else
								{
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PLAYING);
								}
								result = true;
							}

							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PAUSED);
								result = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the pinned and downloaded reconciliation
					// runs; play states are left as they are.
					int size = activity.playlist.size();
					result = false;
					for (int i = 0; (i < size) && (!isCancelled()); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

						String url = item.uri;

						// Check status from the AudioCacheService
						if (activity.audioCacheService.isTracked(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.pinned)
							{
								if ((!haveNetwork) || (activity.audioCacheService == null) || (cacheItem.fileName == null)
										|| (cacheItem.fileName.length() <= 0)
										|| (!new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()))
								{
									// Remove it, it's a manual download that was deleted
									activity.audioCacheService.setItemPinned(url, false);
									result = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
							{
								if ((haveNetwork) && (activity.audioCacheService != null) && (cacheItem.fileName != null)
										&& (cacheItem.fileName.length() > 0)
										&& (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()))
								{
									activity.audioCacheService.setItemPinned(url, true);
								}
								else
								{
									// Remove it, it's an auto download that was deleted
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
								}

								result = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
			    // No cache service to play with
				if (activity.audioCacheService != null)
				{
				}
			}

			// The boolean is boxed; onPostExecute casts it back to Boolean and unboxes it, which
			// relies on every path returning a boolean.
			return result;
		}

		/**
		 * A cancelled sync ignores its result and never redraws the rows.
		 */
		@Override protected final void onCancelled() {}

		@Override protected final void onPostExecute(Object resultObj)
		{
		    boolean result = (Boolean)resultObj;

			// Rows are redrawn only when doInBackground changed at least one record.
			if (!isCancelled() && result)
			{
				if (activity.recyclerView != null)
				{
					PlaylistAdapter adapter = (PlaylistAdapter) activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

    /**
     * Parent navigation counts as reachable only when the current theme matches "material", as
     * decided by the shared ThemeChecker.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.matchesTheme(this, "material");
    }

    /**
     * One ThemeChecker instance is shared by every instance of this activity.
     */
    private static ThemeChecker themeChecker = new ThemeChecker();

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * True when the track arrays need expansion by the playlist manager. It decides whether onStop
     * saves, onRestart reloads and the options menu keeps refresh, and it is carried across
     * recreation in the saved-state bundle.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    /**
     * Also used to save and restore the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * True while the track-info dialog (id 2) is open; kept in the bundle so the dialog can be
     * refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Track whose details are being fetched for the progress dialog (id 3); set by the track-info
     * context entry and cleared by showTrackInfo, a cancel or onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata lookup, kept so cancelling the progress dialog and onDestroy can cancel
     * it.
     */
    AsyncInfoTask pendingTask;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog and refilled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * -1 until onCreate asks ResourceUtil for the default title resource, which the share
     * fallbacks use for the app name.
     */
    int defaultTitleRes = -1;
    /**
     * Text for the track-info fields; a null or empty value hides that field's heading, divider
     * line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track-info scroll view, saved in the bundle and applied after layout.
     */
    int trackInfoScrollY;
    /**
     * URI of the last live stream whose HTML metadata lookup returned null; isNewHtml stops a
     * second lookup of that URI.
     */
    volatile String lastBadHtml;
    private boolean inPause;

    /**
     * Set when the spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * shows the spinner then.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; carried across recreation.
     */
    private boolean needRefreshAction;

    /**
     * The list this screen shows. It can be replaced by a manager broadcast or by the service's
     * own instance in onServiceConnected, so lists are compared with isSameAs rather than by
     * reference.
     */
    private Playlist playlist;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing; several
     * branches compare it with the no_track string, and it is saved in the bundle.
     */
    private String statusText;

    private AudioCacheApi cacheConnectionService;

    /**
     * Views are looked up lazily and cached; seekBar and trackTitleView are nulled in onStop so
     * the next lookup finds the current views.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Menu group id and row of a sound request waiting on a permission answer; -1 means nothing
     * pending. The group id doubles as the permission request code.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlaybackType playerType = PlaybackType.STREAM;

    /**
     * One Toast is reused: showToastMessage replaces its text and shows it again.
     */
    private Toast toast = null;

    /**
     * Background color of the control bar, taken from the toolbar swatch.
     */
    private int toolbarColor;
    /**
     * Lit controls use activeColor and switched-off indicators inactiveColor; applyThemeColor
     * resets both.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * audioBinding is set when bindService is called and audioBound when the connection arrives;
     * onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    private boolean cacheServiceBound;
    /**
     * When true, the first track starts once both the playlist and the service are ready;
     * refreshList and onServiceConnected consume it.
     */
    private boolean autoPlayPending;

    /**
     * Service instances taken from the binders; null until the connections arrive.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    protected void onToolbarSwatchReady(int titleBarColor,
                                        int statusBarColor)
    {
        // A titleBarColor of -1 keeps the control bar's background; a statusBarColor of -1 makes
        // applyThemeColor take its color from the theme.
        if (titleBarColor != -1)
        {
            toolbarColor = titleBarColor;

            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null)
            {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(statusBarColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected String getActivityTitleForAnalytics()
	{
        return getString(R.string.Audio541876_activity_title);
	}

	/**
	 * Computes activeColor from the toolbar theme when statusBarColor is -1, or uses the given
	 * color, then derives inactiveColor from the theme. Transport buttons, title and time labels
	 * get activeColor; shuffle and repeat start with inactiveColor until updateShuffleIcon and
	 * updateRepeatIcon light them.
	 */
	private void applyThemeColor(int statusBarColor)
	{
        if (statusBarColor == -1)
        {
            // When the theme has no toolbar_theme attribute (id 0), activeColor keeps its previous
            // value.
            int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (id != 0)
            {
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, id));
            }
        }
        else
        {
            activeColor = statusBarColor;
        }

		// inactiveColor falls back to activeColor when the theme has no toolbar_theme attribute.
		inactiveColor = activeColor;
        int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (id != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, id), activeColor);
        }

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(activeColor);

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(activeColor);

		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(activeColor);
	}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

	/**
	 * Each start binds both services and registers three local receivers; onStop reverses every
	 * step, so work added here needs a matching undo there.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		// The cache service is bound on every start without a guard; onStop unbinds it every time
		// in return.
		bindService(new Intent("com.mivorio.dev842139.app983285.AudioCache.action.START", null,
				this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        playerType = PodcastPreferences.getPlaybackType(this);

        // The flags stop a bind that is already in flight, for example one started by playTrack,
        // from being repeated.
        if (!audioBound && !audioBinding)
        {
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev842139.app983285.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app983285.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null; onStop unregisters and nulls them, so each start
        // gets fresh registrations.
        if (audioServiceReceiver == null)
		{
			final IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev842139.app983285.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app983285.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app983285.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app983285.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev842139.app983285.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

        if (ringtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev842139.app983285.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev842139.app983285.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
			{
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev842139.app983285.Audio541876.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app983285.Audio541876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app983285.Audio541876.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app983285.Audio541876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app983285.Audio541876.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the current state at once; until the service connects this takes the empty path,
        // disabling the seek bar and showing no_track.
        updateSeekBar();
	}

	/**
	 * Reverses onStart and also saves an expandable playlist.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		unbindService(cacheConnection);

        // The save is skipped while the manager is already saving or expanding, so a second
        // request isn't started while one is running.
        if (playlistExpandable && !Audio541876_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // cancel(true) interrupts the task; doInBackground also checks isCancelled before each
        // item.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

		// A bind still in flight is let go too. Both flags are reset, so the next onStart binds
		// again.
		if (audioBound || audioBinding)
		{
            // A bind still in flight is released as well, and both flags are reset.
            unbindService(audioConnection);
		    audioBound = false;
		    audioBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
		    localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
		    playlistManagerReceiver = null;
        }

		// Nulled so later lookups go through findViewById again; updateSeekBar also treats a null
		// trackTitleView as a cue to take the title from the service.
		trackTitleView = null;
		seekBar = null;

		// refreshSpinning is reset too, so the spinner isn't restored when the menu is rebuilt.
		hideRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * With the menu item present the progress layout replaces the item's view at once; otherwise
	 * the request is remembered in refreshSpinning for onCreateOptionsMenu.
	 */
	private void showRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshSpinning = false;
		}
		else
		{
			// Show it once the menu item exists
			refreshSpinning = true;
		}
	}

	private void hideRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			// A null action view brings back the plain refresh icon.
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshSpinning = false;
	}

	private void showToastMessage(String msg)
	{
		// Null and empty messages show no toast.
		if ((msg != null) && (msg.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * OFF uses the plain repeat icon with inactiveColor, ALL_TRACKS the same icon with
	 * activeColor, ONE_TRACK the repeat-one icon with activeColor; the last setColorFilter call
	 * sets the tint.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode)
	{

		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (repeatMode) {

				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * SHUFFLE only switches the tint to activeColor and keeps the current drawable; SEQUENTIAL
	 * sets the shuffle drawable with inactiveColor.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode)
	{
		ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
		{
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
			else
			{
				shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

    private boolean canWriteSettings()
    {
        // From API 23 (M) changing system settings needs Settings.System.canWrite; older versions
        // have no such runtime check, so true is returned.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

	/**
	 * which is a RingtoneManager type (TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM), not a menu
	 * group. The work is done by SetRingtoneService; this method checks external storage, a
	 * playlist, a valid index, a non-live item and, for ringtones, telephony, in that order, and
	 * shows a toast for the first check that fails.
	 */
	private void setAsSound(int trackIndex, int which)
	{
		if (isExternalStorageMounted())
		{
            Playlist pl = playlist;
            if (pl != null)
            {
                AudioItem item = pl.isValidIndex(trackIndex) ? pl.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (!item.type.isLiveStream()) {
                        // Ringtones require a phone radio; notification and alarm sounds are
                        // allowed without one.
                        if ((hasTelephony()) || (which != RingtoneManager.TYPE_RINGTONE)) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService
                                    .class);
                            setRingtoneIntent.putExtra("com.mivorio.dev842139.app983285.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mivorio.dev842139.app983285.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev842139.app983285.SetRingtoneService.RINGTONE_TYPE", which);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast
                                    .LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // getSoundTypeName fills the type name into the message; it throws for any
                        // value other than the three RingtoneManager types this method receives
                        // from its callers here.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(which)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                            .LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(which)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * which is a menu group id. Storage permission is checked first; when it is missing, the group
	 * id is used as the permission request code so onRequestPermissionsResult can map the answer
	 * back to a sound type, while the row waits in pendingTrackIndex.
	 */
	private void requestSetSound(int which, final int trackIndex)
	{
		pendingSoundType = which;
		pendingTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// After an earlier denial a confirm dialog comes first: OK requests the permission,
			// while the Cancel button or cancelling the dialog clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Audio541876.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                        break;

                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
			}
			else
			{
				// Request the permission
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, which);
			}
		}
		else
		{
			// Permission already granted, set the sound
			switch (which)
			{
				// Group ids map to RingtoneManager types here: RINGTONE_GROUP and
				// NOTIFICATION_SOUND_GROUP are TYPE_RINGTONE (1) and TYPE_NOTIFICATION (2), but
				// ALARM_SOUND_GROUP is 3 while TYPE_ALARM is 4, so the mapping can't be skipped.
				// Any other which does nothing.
				case RINGTONE_GROUP:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case NOTIFICATION_SOUND_GROUP:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case ALARM_SOUND_GROUP:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Cleared after an immediate dispatch; the permission paths clear them in
			// onRequestPermissionsResult or in the dialog listeners.
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

    /**
     * Used when canWriteSettings is false. OK opens the system page that grants this package
     * write-settings access with request code 50; onActivityResult then resumes the request from
     * pendingSoundType and pendingTrackIndex.
     */
    private void requestWriteSettingsPermission(final int which, final int trackIndex)
    {
        pendingSoundType = which;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Send the user to the settings activity
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app983285"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog)
                    {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; only
     * BUTTON_POSITIVE goes ahead.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog conf = dialog.create();
        conf.show();
    }

	/**
	 * requestCode is the menu group id passed to requestPermissions. A grant runs setAsSound for
	 * pendingTrackIndex with the matching RingtoneManager type; a denial only clears the pending
	 * fields.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_GROUP:
			{
				// If request is canceled, the arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
            break;

			case NOTIFICATION_SOUND_GROUP:
			{
				// If request is canceled, the arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
            break;

			case ALARM_SOUND_GROUP:
			{
				// If request is canceled, the arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
            break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
		}

		// Cleared for every request code, including those passed on to super.
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the write-settings page opened by requestWriteSettingsPermission. If access
        // was granted and a request is still pending, requestSetSound continues with the
        // storage-permission step; otherwise the pending request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingSoundType != -1) && (pendingTrackIndex != -1))
                {
                    requestSetSound(pendingSoundType, pendingTrackIndex);
                }
            }
            else
            {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

	/**
	 * Maps a RingtoneManager type to its display name, for example TYPE_NOTIFICATION to the
	 * notification_sound string; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int which)
	{
		String typeName;

		switch (which)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + which);
		}

		return typeName;
	}

	private static boolean isExternalStorageMounted()
	{
		final String state = Environment.getExternalStorageState();
		// True only for MEDIA_MOUNTED; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and
		// counts as not mounted.
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Asks Audio541876_PlaylistManager to build the list from the four track resource arrays and
	 * save it. A list built without those arrays, carrying the key, the current modes and this
	 * class name as id, is placed in the manager's current slot before the service starts;
	 * PlaylistManagerReceiver gets PLAYLIST_EXPANDED or ERROR back and hides the spinner shown
	 * here.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev842139.app983285.Audio541876.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio541876_PlaylistManager.class);

		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        // Same key as the list built directly from resources in onCreate.
        expander.key = "Audio541876/playlist_1";
        expander.loadMode = LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();

        Audio541876_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILES_RES_ID", R.array.Audio541876_track_files);
		expandIntent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio541876_track_titles);
		expandIntent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio541876_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio541876_track_types);
		// LOAD, EXPAND and SAVE all name this file, so the three must stay identical.
		expandIntent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME", "Audio541876_playlist.json");
        expandIntent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshSpinner();
    }

    /**
     * Binds the playlist to the adapter (created on the first call, updated after that), scrolls
     * back to the saved row and then runs any pending auto-play. Auto-play waits while
     * audioService is null; onServiceConnected handles it then.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio541876));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null))
        {
            // A track from the launch intent wins over autoPlayPending. It starts only when the
            // service is stopped or paused on another playlist, so a track already playing or
            // paused in this list isn't restarted; either way the request is consumed.
            if (autoPlayTrack >= 0)
            {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying))
                {
                    // Play the specified track
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying))
                {
                    // Play the first track
                    playTrack(0);
                }
            }
            else
            {
                // Nothing was requested, so autoPlayPending is left as it is.
                return;
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // Named preference file holding REPEAT_MODE and PLAYLIST_MODE; the list position uses
        // getPreferences, a separate per-activity file.
        return getSharedPreferences("com.mivorio.dev842139.app983285.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins: loadSavedRepeatMode returns OFF when nothing is stored, so the
     * playlist and service fallbacks run only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode mode = loadSavedRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode; SEQUENTIAL is the stored default, so the fallbacks run only
     * without a preferences object.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private RepeatMode loadSavedRepeatMode()
    {
        RepeatMode repeatMode= null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String state = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored string isn't a RepeatMode
            // constant name.
            repeatMode = RepeatMode.valueOf(state);
        }

        return repeatMode;
    }

    private ShuffleMode loadSavedShuffleMode()
    {
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Shuffle mode is kept under the PLAYLIST_MODE key, which setShuffleMode writes.
            String state = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(state);
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 (NO_POSITION) when no row is fully
            // visible, as with an empty list; that is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The list is handed over through setCurrentPlaylist rather than in the intent, and it is set
     * before startService.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev842139.app983285.Audio541876.PlaylistManager.action.SAVE",
                null, this, Audio541876_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME", "Audio541876_playlist.json");
        Audio541876_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private boolean isPlayingPlaylist()
	{
		// True only when the service is bound, this screen has a playlist and the service's
		// playlist isSameAs it; most control updates are gated on this.
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on a
        // Wi-Fi-only tablet, returns false.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void updatePlayPauseButtons(boolean show)
	{
	    // Exactly one of play and pause is visible: pause when show is true and this playlist is
	    // the one playing, play otherwise. For example, show true while the service plays another
	    // list leaves play visible.
	    boolean playing = show && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			if (!playing)
				pauseButton.setVisibility(View.GONE);
			else
				pauseButton.setVisibility(View.VISIBLE);
	}

	private void setCurrentTime(String s)
	{
		// Looked up on first use and cached; the lookup is tried again while it returns null.
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(s);
	}

	private void setTotalTime(String s)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(s);
	}

	private void setTrackTitle(String s)
	{
		// statusText is updated even when the view can't be found, so later comparisons and the
		// saved state see the latest title.
		statusText = s;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(s);
	}

	private void stopBlink()
	{
		// Acts only once currentTimeView has been looked up; the label is forced visible because a
		// blink may have left it INVISIBLE.
		if ((blinkHelper != null) && (currentTimeView != null))
		{
			// Stop blinking
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Non-null only while the options menu holds a refresh item; set in onCreateOptionsMenu.
	 */
	private MenuItem refreshMenuItem;

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, appends the URI for
     * remote items and wraps the result in the listening_to string. For example title "Intro", no
     * album, artist "Band" and year "1999" give "Intro (Band, 1999)". Without a title the URI
     * alone is used; with neither, listening_to gets an empty string.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist= item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    title = title + " (";

                    if (hasAlbum)
                    {
                        title = title + album;
                        if (hasArtist)
                        {
                            title = title + ", " + artist;
                        }
                        if (hasYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title = title + artist;
                        if (hasYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // Remote items get their URI after a space, so the text carries the link.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;
            }
            else
            {
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                {
                    text = item.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handled items set result; unhandled ones and the two shuffle entries leave it false, so
		// super.onOptionsItemSelected also sees them.
		boolean result = false;

		switch (item.getItemId())
		{
			case R.id.stop:
				// Playback commands are sent by starting the service with its own action strings
				// rather than by calling it directly.
				if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                result = true;
				break;

			case R.id.share:
				String shareText;

                // Share text prefers the service's now-playing text while it has a prepared track,
                // with a remote URI appended; then the playlist's current track through
                // describeTrack; then listening_to with the app name.
                if ((audioService != null) && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
                    {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    else
                    {
                        shareText = "";
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote()))
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText = shareText + audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                else
                {
                    shareText = "";
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ResourceUtil.getAppName(this, defaultTitleRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
				result = true;
				break;

			case R.id.refresh:
                // The scroll position is saved first so the rebuilt list comes back to the same
                // row.
                saveListPosition();
				expandPlaylist();
				result = true;
				getEventAction();
                getActivityTitleForAnalytics();
                break;

            // Repeat modes
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            // Shuffle modes
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                // Scrolls only to a valid current index; otherwise a toast says there is no
                // current track.
                if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex()))
                {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
				result = true;
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

    /**
     * Applies a repeat mode to the service, the local playlist and the icon, stores it under
     * REPEAT_MODE so getRepeatMode returns it later, and toasts s when given. Menu callers pass
     * null and show no toast.
     */
    private void setRepeatMode(RepeatMode mode, String s)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((s != null) && (s.length() > 0))
        {
            showToastMessage(s);
        }
    }

    /**
     * The local list is reshuffled each time SHUFFLE is chosen. The service's list is shuffled
     * only when hasSameOrder reports an order different from the local list, which leaves it alone
     * when both already share an order, as with the instance adopted in onServiceConnected; with
     * no local list it is always shuffled.
     */
    private void setShuffleMode(ShuffleMode mode, String s)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null)
        {
            pl.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
            {
                boolean needsShuffle = (playlist != null) ? !pl.hasSameOrder(playlist) : true;
                if (needsShuffle)
                {
                    pl.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Must use the same key that loadSavedShuffleMode reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((s != null) && (s.length() > 0))
        {
            showToastMessage(s);
        }
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the menu opens, the submenu entries matching the current shuffle and repeat
        // modes are checked.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null)
            {
                MenuItem item;
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    item = shuffleMenu.findItem(R.id.shuffle_mode_off);
                }
                else
                {
                    item = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null)
            {
                MenuItem item = null;
                RepeatMode mode = getRepeatMode();
                // Starts at the OFF entry; the switch changes it only for ONE_TRACK and
                // ALL_TRACKS.
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        break;
                }
                item = repeatMenu.findItem(id);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
	}

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        // Dialog 2 shows track info and dialog 3 is the progress dialog shown while metadata
        // loads. Both are managed dialogs, so onPrepareDialog fills or starts them each time they
        // are shown.
        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Closing the dialog either way clears showingTrackInfo, so it isn't
                            // refilled from saved state.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;

            case 3:
                ProgressDialog loadingDialog = new ProgressDialog(this);
                dialog = loadingDialog;
                
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next showDialog(3) builds a new one; with no task pending nothing happens.
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case 2:
            // Use trackInfoTitle etc to update the fields in the dialog
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The offset is applied in a posted Runnable, after the scroll view
                            // has laid out the new description.
                            scrollView.post(new Runnable()
                            {
                                @Override public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }

            }
            break;

        case 3:
            // Showing dialog 3 starts the lookup for pendingTrackItem. Live streams use the HTML
            // metadata task unless their URI failed before; other items read asset metadata from a
            // file descriptor or stream metadata by URI. showTrackInfo later replaces dialog 3
            // with dialog 2.
            if (pendingTrackItem != null)
            {
                final AudioItem item = pendingTrackItem;
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        this.pendingTrackItem = item;
                        // A null result records the URI in lastBadHtml, and showTrackInfo still
                        // opens the dialog with the item's own fields.
                        AsyncInfoTask.Callback<TrackMetadata> onHtmlMetadata = new AsyncInfoTask.Callback<TrackMetadata>()
                        {
                            @Override public void run(TrackMetadata metadata)
                            {
                                if (metadata == null)
                                {
                                    // Don't ask this stream's page again
                                    lastBadHtml = item.uri;
                                }

                                showTrackInfo(item, metadata);
                            }
                        };

                        HtmlMetadataTask html = new HtmlMetadataTask(onHtmlMetadata);
                        pendingTask = html;
                        html.execute(new String[] {item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    this.pendingTrackItem = item;
                    // Results for non-live items go to Audio541876_TrackInfoResultCallback with
                    // this activity and the item.
                    AsyncInfoTask.Callback<AudioMetadata> onTrackMetadata = new Audio541876_TrackInfoResultCallback(this, item);

                    if (item.isAsset())
                    {
                        AssetMetadataTask meta = new AssetMetadataTask(onTrackMetadata);
                        pendingTask = meta;

                        try
                        {
                            String url = item.uri;
                            // Assets live under playlist.folder when it is set and non-empty:
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            String metaPath = (playlist.folder != null) && (!"".equals(playlist.folder))
                                ? (playlist.folder + "/" + url) : url;

                            AssetFileDescriptor afd = getAssets().openFd(metaPath);
                            meta.execute(new AssetFileDescriptor[] {afd });
                        }
                        catch (IOException ex)
                        {
                            // If the asset can't be opened, the lookup is dropped and the info
                            // dialog is still shown, posted so it runs after onPrepareDialog
                            // returns.
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override public void run()
                                    {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        StreamMetadataTask meta = new StreamMetadataTask(onTrackMetadata);
                        pendingTask = meta;
                        meta.execute(new String[] {item.uri});
                    }
                }
            }
            else
            {
                // With no pending item, such as when the lookup ended before recreation, dialog 3
                // is removed in a posted Runnable, after onPrepareDialog returns.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Clears the pending lookup at once, then on the main thread removes dialog 3, fills the
     * trackInfo fields and shows dialog 2. Artist, album and year are always cleared here, so only
     * the title, the stream block and the description appear.
     */
    void showTrackInfo(final AudioItem i, final TrackMetadata data)
    {
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String shoutcast = "";

                    // Metadata that is neither null nor TrackMetadata.empty() adds the stream
                    // title under the track title and builds the stream status block; otherwise
                    // the track title is used alone and the block stays empty.
                    if ((data != null) && (data != TrackMetadata.empty()))
                    {
                        String separator = System.getProperty("line.separator");
                        String title;
                        if (data.getStreamTitle().length() > 0)
                        {
                            // For example title "News" with stream title "Live" gives "News", two
                            // line separators, then "Live".
                            title = i.title + separator + separator + data.getStreamTitle();
                        }
                        else
                        {
                            title = i.title;
                        }
                        trackInfoTitle = title;

                        // Any non-zero status counts as online.
                        String status = getString(data.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // currentListeners and uniqueListeners fill the two placeholders of
                        // metadata_current_listeners.
                        String currentListenersText = getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners);
                        String peakListenersText = getString(R.string.metadata_peak_listeners, data.peakListeners);
                        String maxListenersText = getString(R.string.metadata_max_listeners, data.maxListeners);
                        String bitrateText = getString(R.string.metadata_bitrate, data.bitrate);

                        StringBuilder builder = new StringBuilder();

                        builder.append(status);
                        builder.append(separator);

                        builder.append(currentListenersText);
                        builder.append(separator);

                        builder.append(peakListenersText);
                        builder.append(separator);

                        builder.append(maxListenersText);
                        builder.append(separator);

                        builder.append(bitrateText);
                        shoutcast = builder.toString();
                    }
                    else
                    {
                        trackInfoTitle = i.title;
                    }
                    trackInfoShoutcast = shoutcast;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = i.description;

                    // A newly filled dialog starts at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Audio541876.this.showDialog(2);
                    isNewHtml(i.uri);
                }
            });
        }
    }

    /**
     * Each of these helpers resets one piece of the lookup state; none of them cancels a running
     * task.
     */
    void stopTrackInfoLookup() { pendingTask = null; }
    void updateTrackInfoDialog() { trackInfoScrollY = 0; }
    void clearTrackInfoRequest() { pendingTrackItem = null; }

    private boolean isNewHtml(String s)
    {
        // False for null and for the URI stored in lastBadHtml; every other string counts as new.
        return (s != null) && (!s.equals(lastBadHtml));
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored; otherwise the
        // tapped row plays.
        if (position < 0)
            return;
        
        playTrack(position);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Every entry stores the row in its item id and the action in its group id, which
        // onContextItemSelected reads back. When the row has no item the header is generic and no
        // track-info entry is added.
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }


            // The ringtone entry is offered only on devices with telephony, matching the check in
            // setAsSound.
            if (ringtoneEnabled && hasTelephony())
                menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                menu.add(NOTIFICATION_SOUND_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                menu.add(ALARM_SOUND_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Group ids double as action codes in onContextItemSelected, apart from the numeric cases 11
     * to 19 handled there.
     */
    private final static int TRACK_INFO_GROUP = 6;

    /**
     * RINGTONE_GROUP and NOTIFICATION_SOUND_GROUP reuse RingtoneManager's type values, and the
     * three sound groups also serve as permission request codes.
     */
    private final static int RINGTONE_GROUP = RingtoneManager.TYPE_RINGTONE;
    private final static int NOTIFICATION_SOUND_GROUP = RingtoneManager.TYPE_NOTIFICATION;
    private final static int ALARM_SOUND_GROUP = 3;
    private final static int SHARE_GROUP = 4;


	@Override
	public boolean onContextItemSelected(MenuItem item)
    {
    	// Dispatches on the group id, with the row index taken from the item id. Handled groups
    	// return true even when a precondition fails and nothing happens; unknown groups and id -1
    	// go to super.
    	int index = item.getItemId();
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                case RINGTONE_GROUP:
                    if (ringtoneEnabled)
                    {
                        // Without write-settings access the system page is opened first; its
                        // result resumes the request in onActivityResult.
                        if (canWriteSettings())
                        {
                            requestSetSound(RINGTONE_GROUP, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(RINGTONE_GROUP, index);
                        }
                    }
                    break;

                case NOTIFICATION_SOUND_GROUP:
                    if (notificationSoundEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSetSound(NOTIFICATION_SOUND_GROUP, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(NOTIFICATION_SOUND_GROUP, index);
                        }
                    }
                    break;

                case ALARM_SOUND_GROUP:
                    if (alarmSoundEnabled)
                    {
                        if (canWriteSettings()) {
                            requestSetSound(ALARM_SOUND_GROUP, index);
                        } else {
                            requestWriteSettingsPermission(ALARM_SOUND_GROUP, index);
                        }
                    }
                    break;

                case SHARE_GROUP:
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;

                        // Share text for the chosen row comes from describeTrack; a missing
                        // playlist or item shows an error toast instead.
                        if (playlist != null) {
                            AudioItem curItem = playlist.getItem(index);
                            if (curItem != null) {
                                String shareText = describeTrack(curItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ResourceUtil.getAppName(this, defaultTitleRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 11:
                    // Download the track, then play it
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if ((trackItem != null) && trackItem.isCacheable() && !trackItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code from IdGenerator; with
                            // flags 0 a matching earlier PendingIntent would otherwise be returned
                            // with its old extras.
                            int requestCode = IdGenerator.next();
                            Playlist pl = playlist;
                            String title = trackItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev842139.app983285.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev842139.app983285.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev842139.app983285.extra.PLAYER_TYPE", 0);
                            if (pl != null)
                            {
                                playIntent.putExtra("com.mivorio.dev842139.app983285.extra.PLAYLIST_ID", pl.id);
                            }
                            playIntent.putExtra("com.mivorio.dev842139.app983285.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio541876_PlaylistManager.getPrefix());
                            if ((title != null) && !title.isEmpty())
                            {
                                playIntent.putExtra("com.mivorio.dev842139.app983285.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio541876_PlaylistManager.createLoadIntent(this, "Audio541876_playlist.json");
                            playIntent.putExtra("com.mivorio.dev842139.app983285.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(trackItem.uri, false, true, playPendingIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.mivorio.dev842139.app983285.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app983285.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app983285.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app983285.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventAction();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Download the track
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if ((trackItem != null) && trackItem.isCacheable() && !trackItem.type.isLiveStream())
                        {
                            if (audioCacheService == null)
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev842139.app983285.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev842139.app983285.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev842139.app983285.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else
                            {
                                audioCacheService.downloadItem(trackItem.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel the download
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                        {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Both ids simply play the row.
                    playTrack(index);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    // Stop
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    // Reset the track position
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean needRefresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            }

                            needRefresh = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            needRefresh = true;
                        }

                        if (needRefresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete the downloaded file
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                        {
                            if (audioCacheService == null)
                            {
                                Intent deleteIntent = new Intent("com.mivorio.dev842139.app983285.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev842139.app983285.extra.FROM_URI", trackItem.uri);
                                startService(deleteIntent);
                            }
                            else
                            {
                                audioCacheService.deleteItem(trackItem.uri);
                            }
                        }
                    }
                    break;

                case TRACK_INFO_GROUP:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                        {
                            // Only records the track and opens dialog 3; the lookup itself starts
                            // in onPrepareDialog.
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets the local current index, then, if the adapter has an item at pos and the service is
     * bound, hands the playlist to the service and starts its play action with the track index;
     * without a bound service nothing is sent.
     */
    private void playTrack(int pos)
    {
        Playlist thisPlaylist = playlist;

        if (thisPlaylist != null)
        {
            thisPlaylist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter's item is used only to check that the row exists.
        AudioItem item = adapter != null ? adapter.getItem(pos) : null;

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev842139.app983285.extra.TRACK_INDEX", pos);
            startService(playIntent);

            // Nulling trackTitleView makes the next updateSeekBar take the title from the service
            // again.
            trackTitleView = null;

            // When the service isn't bound, the play intent itself is used to bind, and
            // onServiceConnected then updates the controls; otherwise they are updated at once.
            if (!audioBound)
            {
                audioBinding = true;
                bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Rebuilds the control bar from the service. When the service plays this playlist the seek bar
     * is enabled and, once the track is prepared, gets the duration as its maximum plus the
     * position and both times, with -1 from the service shown as 0:00. Otherwise every control is
     * reset to the empty state with no_track as title.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && (isPlayingPlaylist()))
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when it may be stale: no cached
                    // view, no text yet, or the no_track placeholder.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    if (audioService.isPlaying())
                    {
                        // While audio plays, progressUpdater runs after 1000 ms and keeps posting
                        // itself again.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A listener is set on every call. User drags seek the service only while it still
                // plays this playlist, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // audioService is non-null here, since this branch requires it.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();
                // recyclerView is assigned in onCreate, before any call that reaches this point.
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    @Override
    public void onClick(View view)
    {
    	// Dispatches the control-bar buttons by view id.
    	if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play always gives the service this playlist and the current index (0 without a
                // playlist), so it can also switch the service away from another list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // Execute the command to play
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev842139.app983285.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev842139.app983285.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventAction();
                getActivityTitleForAnalytics();
            }
        }

        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                // Execute command to pause
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }

        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                // Execute command to stop
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // With this list playing, previous and next go to the service; otherwise only the
            // local current index moves and rows are redrawn, and nothing plays.
            if (isPlayingPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode.
            RepeatMode mode = getRepeatMode();

            switch (mode)
			{
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
			}
        }
    }

    private static String getEventAction()
    {
        // "Audio" lowercased plus "_event" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Row to play once the playlist and service are ready, from the AutoPlayTrack launch extra; -1
     * means none. refreshList or onServiceConnected consumes it, whichever sees both ready first.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio541876_activity_title);

		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null)
		{
			controls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from the music_controls layout instead of
			// taking one from the stub.
			controls.setInflatedId(View.NO_ID);
			View v = controls.inflate();
			if (v == null)
			{
				controls.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        	playButton.setOnClickListener(this);
        
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        	pauseButton.setOnClickListener(this);
        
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
        // The RecyclerView's size doesn't depend on its contents, so it needn't re-measure itself
        // when the adapter changes.
        recyclerView.setHasFixedSize(true);
        // LinearLayoutManager is used here, this will layout the elements in a similar fashion
        // to the way ListView would layout elements. The RecyclerView.LayoutManager defines how
        // elements are laid out.
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
	    if (defaultTitleRes == -1)
        {
            defaultTitleRes = ResourceUtil.getDefaultTitleRes(this);
        }

        boolean needInfo = false;
        // Restores the track-info and title state. A non-null pendingTrackItem means a lookup was
        // running, which makes the playlist load below pass a max age of 0.
        if (savedInstanceState != null)
		{
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys must match the ones written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needInfo = pendingTrackItem != null;

	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist= savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
			{
				setTrackTitle(statusText);
			}

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation doesn't play the track
        // again.
        if ((intent != null) && (savedInstanceState == null))
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager isn't busy, expandable track lists are loaded through it and others are
        // built synchronously from the resource arrays. When it is busy, its broadcast delivers
        // the list, and only the flags and the spinner are set here.
        if (!Audio541876_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio541876_track_types, R.array.Audio541876_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; restoring the info dialog or a running lookup passes 0
                // instead.
                long age = (showingTrackInfo || needInfo) ? 0L : 86400000L;
                loadPlaylistWithMaxAge(age);
            }
            else
            {
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.key = "Audio541876/playlist_1";
                expander = expander.withResources(this, R.array.Audio541876_track_files, R.array.Audio541876_track_titles, R.array.Audio541876_track_descriptions, R.array.Audio541876_track_types);
                expander.loadMode = LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode= getRepeatMode();
                expander.playlistId = getClass().getName();

                playlist = expander.build();
                
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Computed only on a fresh start; after recreation the saved flags are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio541876_track_types, R.array.Audio541876_track_files);
            }
            if (Audio541876_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 takes colors from the theme until the toolbar swatch callback supplies one.
        applyThemeColor(-1);
    }

    /**
     * Asks the manager to load the saved playlist file no older than maxAge milliseconds; the
     * receiver expands the arrays instead when PLAYLIST_NOT_LOADED comes back.
     */
    private void loadPlaylistWithMaxAge(long maxAge)
    {
        Intent loadIntent = new Intent("com.mivorio.dev842139.app983285.Audio541876.PlaylistManager.action.LOAD",
                null, this, Audio541876_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME", "Audio541876_playlist.json");
        loadIntent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable lists the manager's stored status decides: EXPANDED expands again, SAVED
        // reloads the file with the 24-hour max age, and other statuses do nothing.
        if (playlistExpandable)
        {
            AdLoader.refresh();
            PlaylistStatus status = Audio541876_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
	public void onSaveInstanceState(Bundle bundle)
	{
		// Writes the keys that onCreate reads back; the scroll offset is taken from the live
		// dialog only while it is showing.
		super.onSaveInstanceState(bundle);
		if (pendingTrackItem != null)
		{
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // Make sure we start the refresh spinner when we should
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
	}

    @Override
    public void onPause()
    {
        super.onPause();
        // The visible row is saved on every pause so refreshList can scroll back to it.
        saveListPosition();
        inPause = false;
    }

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
        inPause = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Created along with the activity on the main thread, so posted Runnables run there.
	 */
	private Handler handler = new Handler();

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder exposes the service through serviceRef; a null reference leaves
			// audioService null, and the blocks below that need it are skipped.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioBound = true;

            // Update the UI
            updateSeekBar();

            if ((audioService != null) && isPlayingPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					// Set it as Blinkable
					if (blinkHelper != null)
					{
						blinkHelper.start();
					}
				}
			}

            // Handle sync between list and queue
            if (playlist != null && audioService != null)
            {
                // If the service holds a non-empty equivalent list, its instance is adopted so
                // both sides share one object; if it holds none or an empty one, it is given this
                // screen's list. A different non-empty list is left playing.
                Playlist toCheck = audioService.getPlaylist();
                if (toCheck != null && toCheck.size() != 0)
                {
                    if (playlist.isSameAs(toCheck))
                    {
                        playlist = toCheck;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(toCheck);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // Auto-play runs here when the service connects after refreshList has already run.
                if (autoPlayTrack >= 0)
                {
                    // Play the specified track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			audioBound = false;
		}
	};

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // On every connection the cache service is pointed at audio_cache.dat first, and
            // Audio541876_cache.dat is merged into it afterwards.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio541876_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheConnectionService = null;
        }
    };

	@Override
	public void onDestroy()
	{
        // Any running metadata lookup is cancelled and the pending track reference dropped before
        // the activity goes away.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Share becomes an always-shown action when enabled and is removed otherwise; refresh is
        // kept only when needRefreshAction holds, showing the spinner if one was requested
        // earlier.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
		{
			menu.removeItem(R.id.share);
		}

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public void onDelayedAdLoad()
    {
	    super.onDelayedAdLoad();

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called with a newly loaded list. If the service plays a list that doesn't match the current
     * field but isSameAs the new one, the service's current track is located in the new list and
     * made current. Its player state is copied whenever the service has a list, and the new list
     * is then handed to the service.
     */
    private void resyncPlaylistState(Playlist list)
    {
        if (audioService != null && list != null)
        {
            Playlist pl = audioService.getPlaylist();
            if (pl != null)
            {
                Playlist.checkState();
                if (!pl.matches(this.playlist))
                {
                    if (!pl.isSameAs(list))
                    {
                        return;
                    }

                    // Apply state
                    int index = pl.getCurrentIndex();
                    // The service's index is used only if its item is the one the service is on;
                    // otherwise the current item is looked up in the new list, first as an item
                    // and then by URI. For example, if the playing track moved from row 3 to row
                    // 5, indexOf returns 5.
                    if ((index == -1) || (!AudioItem.areSame(pl.getItem(index), audioService.getCurrentItem())))
                    {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null)
                        {
                            index = list.indexOf(curItem);
                            if (index == -1)
                            {
                                // Try by URI
                                index = list.indexOfUri(curItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index that wasn't found (-1) leaves the list's current index unchanged.
                    if (list.isValidIndex(index))
                    {
                        list.setCurrentIndex(index);
                    }
                }
                list.playerState = audioService.getState();
            }
            // Reached whenever the service is bound and list is non-null, except through the early
            // return above.
            audioService.setPlaylist(list);
            audioService.startIndex = 0;
        }
    }

    private int lastRotation = -1;

    /**
     * Polls the service once a second while it plays and stops posting itself when playback stops
     * or audioService or seekBar is null. A -1 position goes to setProgress, which clamps it to 0,
     * and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
		public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

	/**
	 * Each run toggles currentTimeView between VISIBLE and INVISIBLE through blinkVisible, hiding
	 * it on the first run; blinkHelper.start and stop, called from the paused and other states,
	 * control the runs.
	 */
	private Blinker blinkHelper = new Blinker(new Runnable() {
		@Override public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

	private boolean blinkVisible = false;

	/**
	 * Flags that gate the sound, share and share-action entries; each starts enabled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
}
