/*
 * Loads, saves and expands a playlist on the IntentService worker thread and reports each result
 * through local broadcasts. Each step records a PlaylistStatus in a field and also in private
 * shared preferences, so the static helpers can read progress from other components. The static
 * currentPlaylist is shared with callers: a successful load or expand replaces it, and save writes
 * it to a file. A cancel intent is caught in onStartCommand on the main thread while a worker task
 * may still be running, so it sets volatile flags on the service, loader and expander that the
 * worker checks, and then stops the service.
 */
package com.mivorio.dev842139.app983285;

import static com.mivorio.dev842139.app983285.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev842139.app983285.Playlist.PlaylistBuilder;
import com.mivorio.dev842139.app983285.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio541886_PlaylistManager extends IntentService
{
	/**
	 * Shared by all instances and the static accessors; set after a successful load or expand, or
	 * through setCurrentPlaylist, and read by save and expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The prefix ends with a dot, so action and broadcast names append directly to it;
	 * getPrefix hands out the same string.
	 */
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.mivorio.dev842139.app983285.Audio541886" + ".PlaylistManager.";

	private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
	/**
	 * Extra names leave out the "Audio541886" segment that the action and broadcast names carry,
	 * so the two kinds of key use different prefixes.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app983285" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app983285" + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev842139.app983285" + ".PlaylistManager.extra.STATUS";
	/**
	 * The four resource-id extras name string arrays read during expand; a missing extra is read
	 * as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app983285" + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app983285" + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app983285" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app983285" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

	/**
	 * These go out through LocalBroadcastManager, so only receivers registered in this process get
	 * them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app983285" + ".PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app983285" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The prefix minus its trailing dot, giving
	 * "com.mivorio.dev842139.app983285.Audio541886.PlaylistManager" as the preferences file name.
	 */
	private static final String PREFERENCES_NAME = PLAYLIST_MANAGER_ACTION_PREFIX.substring(0, PLAYLIST_MANAGER_ACTION_PREFIX.length()-1);

	/**
	 * setStatus stores the enum name under this key, and readStatus parses it back with valueOf.
	 */
	private static final String PREFS_STATUS = "STATUS";

	static public String getPrefix()
	{
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the cached file at any age; the one-day default in
	 * onHandleIntent applies only when this extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio541886_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are written on the main thread by onStartCommand and onDestroy while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = UNKNOWN;

	private volatile boolean cancelled;

	private volatile PlaylistLoader loader;

	private volatile PlaylistBuilder expander;

	public Audio541886_PlaylistManager()
	{
		super("Audio541886_PlaylistManager");
	}

	/**
	 * Returns a playlist only if the load finished without cancel or failure and the file is fresh
	 * enough. Otherwise it returns null and sets STALE, ERROR_LOADING or NOT_FOUND, or leaves the
	 * status unchanged on cancel. Example with maxAge 86,400,000: a file stamped 2 hours earlier
	 * has age 7,200,000 and is read; one stamped 25 hours earlier is STALE; a timestamp later than
	 * now gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		loader = new PlaylistLoader();

		if (loader != null)
		{
			// FileNotFoundException is caught first because it is a subclass of IOException; any
			// other IOException keeps this ERROR_LOADING default.
			PlaylistStatus errorStatus = ERROR_LOADING;

			try
			{
				// Now is taken before the load, so the time spent loading does not add to the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled open without an exception returns null and leaves the status as the
				// caller set it; a failed one sets ERROR_LOADING.
				if (!cancelled && !loader.isCancelled() && !loader.hasFailed())
				{
					// Ignore the max-age if not positive...
					long age = now - loader.timestamp;

					// && binds tighter than ||, so this reads as maxAge <= 0 || (0 <= age <=
					// maxAge).
					if (maxAge <= 0 || age >= 0 && age <= maxAge)
					{
						playlist = loader.readPlaylist(this);
						setStatus(FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// Cached file is too old
						setStatus(STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(ERROR_LOADING);
				}

				// Returning inside the try means the setStatus after the catches runs only when an
				// exception was thrown.
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				errorStatus = NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			// Only reached if an exception occurred...
			setStatus(errorStatus);
		}

		return playlist;
	}

	/**
	 * Reads the status from preferences rather than from a running service, so it works from any
	 * context; it gives UNKNOWN if no status was ever stored. Stored values come only from
	 * setStatus as enum names.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREFS_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, UNKNOWN.name()));
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio541886_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
	 * whose filename may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Save playlist to device
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			// Update status
			setStatus(SAVING);

			// Create loader to save with
			loader = new PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					// Notify that playlist has been saved
					setStatus(SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * broadcastError reads this field, so setStatus must run before it for the broadcast to carry
	 * the new status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The key is always PREFS_STATUS in the shown calls; because commit is synchronous, readStatus
	 * sees the new value once setStatus returns.
	 */
	private void saveStatus(String name, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(name, status.name());
				// Written synchronously
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status; filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status, which keeps its last written value until the next
	 * setStatus.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == SAVING || status == EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must be set before any onHandleIntent, because every broadcast helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While the status is SAVING the loader is left running; a running or pending expander is
	 * cancelled either way.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel a loader still in progress, unless saving...
		if (status != SAVING && loader != null)
		{
			if (loader.isRunning() || loader.isPending())
			{
				loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}

		// Preemptively cancel any expanding in progress...
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Intents are handled one at a time on the worker thread, and each action first records its
	 * in-progress status.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 60 * 1000 * 60 * 24 = 86,400,000 ms, one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 1000 * 60 * 24);

				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// If playlist loaded successfully, send it in a broadcast, otherwise inform caller that no
					// playlist could be found
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							// Notify that playlist has been loaded, and give its ID
							if (playlist != null)
							{
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}
						}
						else
						{
							// The status set by loadPlaylist, such as STALE or NOT_FOUND, tells
							// receivers why nothing was loaded.
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
						}
					}
					else
					{
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// Reached for a missing or empty filename extra.
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again for valid input, or ERROR_SAVING otherwise.
				setStatus(SAVING);
				// Save the current playlist
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(EXPANDING);
				// Expand the current playlist
				Playlist playlist = currentPlaylist;
				final Playlist sourcePlaylist = playlist;
				String playlistId = null;
				String filename = null;

				boolean saveAfterExpanding = false;

				if (playlist != null)
				{
					playlistId = playlist.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);

					// The flag is false for an empty filename or a missing extra; a null filename
					// passes this test, and savePlaylist then rejects it with ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expansion starts returns early without building
					// anything.
					if (cancelled)
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							// The new playlist takes the source's id and title, copies artist,
							// artwork, album and genre, and adds tracks from the four resource
							// arrays.
							expander = new PlaylistBuilder(playlist.id, playlist.title);

							if (expander != null)
							{
								// Read the resource arrays
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Copy settings from the source playlist
								expander.artist = playlist.artist;
								expander.artwork = playlist.artwork;
								expander.album = playlist.album;
								expander.genre = playlist.genre;

								// Do the actual expanding
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
				}

				// Without a source playlist this call never made an expander, and the field may
				// hold one from an earlier intent, so the source is checked first.
				if (sourcePlaylist != null && expander != null && expander.isCancelled())
				{
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (playlist != null)
				{
					// On success AudioService is told, the result becomes currentPlaylist, its id
					// is broadcast, and then it is saved if requested, using the filename from the
					// intent.
					setStatus(EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					// Notify that the playlist has been expanded
					if (playlist != null)
					{
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}

					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else
				{
					setStatus(ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy; super still queues it, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				// Set the loading task to cancelled on demand
				if (loader != null)
				{
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}

				// Preemptively cancel any expanding in progress...
				if (expander != null)
				{
					expander.cancel();
				}

				// Stop no matter what, even if start ID has been updated...
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
