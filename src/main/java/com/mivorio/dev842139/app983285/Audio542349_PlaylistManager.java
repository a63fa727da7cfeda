/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, handling queued
 * intents one at a time and reporting each outcome through local broadcasts. onHandleIntent
 * dispatches on the action. LOAD reads a file through a PlaylistLoader, EXPAND builds a new
 * playlist from the current playlist plus string-array resources, and SAVE writes the current
 * playlist to a file. The current playlist lives in a static field, so it outlives any one service
 * instance. Each status change is kept in a volatile field and also committed to private
 * SharedPreferences, so the static helpers can read progress from other components. CANCEL is
 * acted on in onStartCommand, on the main thread, by flagging this instance and its active loader
 * and builder.
 */
package com.mivorio.dev842139.app983285;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio542349_PlaylistManager extends IntentService
{
	private static final String PREFS_FILENAME = "com.mivorio.dev842139.app983285.Audio542349.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Holds the last playlist that was loaded or expanded, or one set through setCurrentPlaylist.
	 * EXPAND starts from it and SAVE writes it.
	 */
	private static Playlist sCurrentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only onStartCommand sets this, and only to true. After that, every later LOAD or EXPAND on
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio542349_PlaylistManager()
	{
		super(Audio542349_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Max age 0 tells loadPlaylist to accept a file of any age. A LOAD intent built without this
	 * extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(final Context context, final String fileName)
	{
		final Intent i = new Intent("com.mivorio.dev842139.app983285.Audio542349.PlaylistManager.action.LOAD", null, context, Audio542349_PlaylistManager.class);
		i.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME", fileName);
		i.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return i;
	}

	/**
	 * Returns a playlist only when the loader succeeded without cancellation and the file is young
	 * enough; otherwise it returns null. For a cancelled load that did not fail, it sets no status
	 * and leaves LOADING, so onHandleIntent must set CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMsecs)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// The time is captured before the load starts, so age is measured from the start
				// of the request.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);

				// A result is taken only from a loader that was neither cancelled nor failed;
				// onHandleIntent reports the cancelled case.
				if (!cancelled && !loader.isCancelled() && !loader.hasFailed())
				{
					final long age = now - loader.timestamp;

					// With maxAge one day (86,400,000 ms), a file timestamped two hours earlier
					// gives age 7,200,000 and is FRESH. One from two days earlier is STALE and
					// yields null. A future timestamp gives a negative age and is also STALE,
					// unless maxAge is 0 or less.
					if (maxAgeMsecs <= 0 || (age >= 0 && age <= maxAgeMsecs))
					{
						playlist = loader.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService hears of the playlist here, before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}

					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}

				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}

			catch (final FileNotFoundException fnfe)
			{
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}

			catch (final IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, not the instance field. It therefore reflects the last status
	 * committed by any instance, and UNKNOWN if none was ever written. valueOf throws if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWp)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWp.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Matches the start of the action and broadcast names, but not the extra keys, which use a
	 * different prefix.
	 */
	public static String getPrefix()
	{
		return "com.mivorio.dev842139.app983285.Audio542349.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		sCurrentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name skips SAVING and goes straight to ERROR_SAVING with
	 * an error broadcast. An IOException reaches the same ending. Only success returns early.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(fileName);

				return;
			}

			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit() writes synchronously, so once this returns, readStatus on another thread sees the
	 * new value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		writeStatus(PREF_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String fileName)
	{
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev842139.app983285.Audio542349.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME", fileName);

		broadcastManager.sendBroadcast(i);
	}

	private void writeStatus(final String key, final PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the field, so callers must call setStatus before this.
	 */
	private void broadcastError(final String fileName, final String playlistId)
	{
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev842139.app983285.Audio542349.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.STATUS", status.name());

		if (fileName != null)
		{
			i.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME", fileName);
		}

		if (playlistId != null)
		{
			i.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist()
	{
		return sCurrentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWp)
	{
		return readStatus(contextWp) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status; for example, a stored EXPANDING returns true here and in
	 * isExpanding.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWp)
	{
		PlaylistStatus status = readStatus(contextWp);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWp)
	{
		PlaylistStatus status = readStatus(contextWp);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is still saving is left alone, so a write in progress is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev842139.app983285.Audio542349.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAge = intent.getLongExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (fileName != null && !"".equals(fileName))
				{
					// loadPlaylist replaces the loader field, so the cancellation check below sees
					// the loader from this request.
					final Playlist playlist = loadPlaylist(fileName, maxAge);

					// check whether the cancel action or the stop command
					// have interrupted us
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}

					if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent i = new Intent();
							i.setAction("com.mivorio.dev842139.app983285.Audio542349.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// remember the playlist
							sCurrentPlaylist = playlist;

							i.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME", fileName);
							i.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							broadcastManager.sendBroadcast(i);
						}
					}

					else
					{
						// A null playlist without cancellation means stale, not found or failed.
						// This is reported as PLAYLIST_NOT_LOADED rather than as an error
						// broadcast.
						final Intent i = new Intent();
						i.setAction("com.mivorio.dev842139.app983285.Audio542349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						i.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME", fileName);

						broadcastManager.sendBroadcast(i);
					}

				}

				else
				{
					// A missing or empty file name is reported as a load error without touching
					// the file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}

			else if ("com.mivorio.dev842139.app983285.Audio542349.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// The static playlist is read once into a local variable, so a change to it during
				// expansion does not affect this run.
				Playlist basePlaylist = sCurrentPlaylist;
				if (basePlaylist != null)
				{
					final String playlistId = basePlaylist.id;

					int filesResId = intent.getIntExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME");
					// A null name passes the empty check, so the flag is still read. savePlaylist
					// then rejects the null name with ERROR_SAVING after the expansion succeeds.
					final boolean saveAfterExpand = (!"".equals(fileName)) ? intent.getBooleanExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

					Playlist playlist = null;

					// A cancel that arrived before this point ends the request before any
					// resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}

					// phase 1 : expand
					else if (basePlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// The builder is stored in the field before it is used, so a
							// concurrent CANCEL or onDestroy can reach it while addTracks runs.
							expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);

							if (expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] types = resources.getStringArray(typesResId);

								// copy the settings of the current playlist
								// to the expander
								expander.source = basePlaylist.source;
								// The new playlist keeps the base playlist's id and title, so
								// receivers can match it to the one it replaces.
								expander.sourceType = basePlaylist.sourceType;
								expander.target = basePlaylist.target;
								expander.flags = basePlaylist.flags;

								playlist = expander.addTracks(files, titles, descriptions, types)
										.build();
							}
						}
					}

					// phase 2 : check for cancellation, then save if requested
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}

					else if (playlist != null)
					{
						// EXPANDED is set before the save, so a requested save later replaces it
						// with SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						// notify the audio service that the playlist has
						// been expanded
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							final Intent i = new Intent();
							i.setAction("com.mivorio.dev842139.app983285.Audio542349.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// remember the playlist
							sCurrentPlaylist = playlist;

							i.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							broadcastManager.sendBroadcast(i);
						}

						if (saveAfterExpand)
						{
							savePlaylist(playlist, fileName);
						}
					}

					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}

				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if ("com.mivorio.dev842139.app983285.Audio542349.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again on the normal path. This earlier call marks the
				// status as busy even when savePlaylist rejects its arguments.
				setStatus(PlaylistStatus.SAVING);

				final String fileName = intent.getStringExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME");

				savePlaylist(sCurrentPlaylist, fileName);
			}

			else if ("com.mivorio.dev842139.app983285.Audio542349.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// This runs on the main thread before the intent is queued, so it can interrupt a request
		// the worker thread is handling. The CANCEL intent is still passed to super and later does
		// nothing in onHandleIntent.
		if (intent != null && "com.mivorio.dev842139.app983285.Audio542349.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;

			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (expander != null)
			{
				expander.cancel();
			}

			// Asks the service to stop; onDestroy then repeats the loader and builder cancellation
			// checks.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
