/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. Loading reads a file through Playlist.PlaylistLoader and can
 * reject it by age. Expanding builds a new playlist from four string-array resources on top of the
 * static currentPlaylist, and saving writes a playlist back to a file. Progress is kept both in
 * the volatile status field and in private shared preferences, so other components can query it
 * through readStatus and the isXxx helpers without a service instance. A CANCEL intent is acted on
 * in onStartCommand on the main thread, where it flags cancellation, cancels any loader or builder
 * and stops the service.
 */
package com.mivorio.dev842139.app983285;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio541876_PlaylistManager extends IntentService {
	/**
	 * The trailing dot matters: PREFERENCES_FILENAME is derived by cutting off exactly one last
	 * character.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev842139.app983285.Audio541876.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Broadcast extra keys use a different prefix from the actions, so receivers must use these
	 * exact strings.
	 */
	private static final String BROADCAST_FILENAME = "com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME";
	private static final String BROADCAST_PLAYLIST_ID = "com.mivorio.dev842139.app983285.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_STATUS = "com.mivorio.dev842139.app983285.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app983285.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Only honoured by ACTION_EXPAND, which then chains a save of the expanded playlist.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * This is the action prefix without its trailing dot, giving
	 * "com.mivorio.dev842139.app983285.Audio541876.PlaylistManager".
	 */
	private static final String PREFERENCES_FILENAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREFERENCES_STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives any single service instance; it is replaced by the loaded and
	 * expanded broadcasts and read by EXPAND and SAVE as their input.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The volatile fields are written by onStartCommand and onDestroy on the main thread and read
	 * by onHandleIntent on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistBuilder builder;

	public Audio541876_PlaylistManager() {
		super("Audio541876_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
	 * used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio541876_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, fileLoader holds the saving loader, so it is not marked cancelled; only a
		// loading one is.
		if(status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
			fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if(builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Keeps the in-memory and persisted status in step; every status change in this class goes
	 * through here.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREFERENCES_STATUS_KEY, newStatus);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if(sp != null && sp.contains(PREFERENCES_STATUS_KEY)) {
			result = PlaylistStatus.valueOf(sp.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	private void saveStatus(String key, PlaylistStatus data) {
		SharedPreferences sp = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.putString(key, data.name());
				// commit writes synchronously on the calling thread, so the new status is on disk
				// before the next step runs.
				editor.commit();
			}
		}
	}

	public static String getPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its single worker thread, one queued intent at a time.
		if (intent != null) {
			Playlist newPlaylist = null;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Default when the extra is missing: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				long loadMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if(loadFilename != null && !"".equals(loadFilename)) {
					newPlaylist = loadPlaylist(loadFilename, loadMaxAge);
					// Cancellation wins over any result, so a playlist read just before a cancel
					// is still reported as CANCELLED_LOADING.
					if(cancelled || (fileLoader != null && fileLoader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(loadFilename, null);
					}
					else if(newPlaylist != null) {
						broadcastPlaylistLoaded(newPlaylist, loadFilename);
					}
					else {
						// Covers the STALE, NOT_FOUND and ERROR_LOADING outcomes set inside
						// loadPlaylist, and the broadcast carries that status.
						broadcastPlaylistNotLoaded(loadFilename);
					}
				}
				else {
					// Reached for a null or empty filename, before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadFilename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field so the same playlist is used throughout, even if
				// another thread replaces it.
				Playlist playlist = currentPlaylist;
				if(playlist != null) {
					final String playlistName = playlist.id;

					// A missing id stays 0, which getStringArray cannot resolve, so all four ids
					// must be supplied.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveExpandFilename = intent.getStringExtra(EXTRA_FILENAME);
					// For a null filename, !"".equals(null) is true, so with the flag set
					// savePlaylist is still called and ends in ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveExpandFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before building starts skips the builder entirely.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistName);
						newPlaylist = null;
						return;
					}
					else {
						newPlaylist = createExpandedPlaylist(playlist, filesId, titlesId, descriptionsId, trackTypesId);
					}
					if(builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistName);
						return;
					}

					if(newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast, and broadcastPlaylistExpanded
						// then makes the new playlist current.
						AudioService.onPlaylistExpanded(newPlaylist);

						broadcastPlaylistExpanded(newPlaylist);

						if(saveAfterExpanding) {
							savePlaylist(newPlaylist, saveExpandFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistName);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				// Saves whatever is current; a null currentPlaylist or filename ends as
				// ERROR_SAVING in savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, saveFilename);
			}
			else if(ACTION_CANCEL.equals(action)) {
				//stopSelf already called
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The isXxx helpers read the persisted status, so they work from any component even when this
	 * service is not running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if(playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so a receiver reading getCurrentPlaylist already sees the new
			// playlist.
			currentPlaylist = playlist;
			broadcast.putExtra(BROADCAST_FILENAME, filename);
			broadcast.putExtra(BROADCAST_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Lets receivers tell a cancel from a failure, e.g. CANCELLED_LOADING versus
		// ERROR_LOADING.
		broadcast.putExtra(BROADCAST_STATUS, status.name());
		if(filename != null) {
			broadcast.putExtra(BROADCAST_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(BROADCAST_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(BROADCAST_STATUS, status.name());
		broadcast.putExtra(BROADCAST_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if(playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcast.putExtra(BROADCAST_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(BROADCAST_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;

		fileLoader = new Playlist.PlaylistLoader();
		if(fileLoader != null) {
			try {
				// Time is taken before loading, so a slow load does not add to the playlist's age.
				long currentTime = System.currentTimeMillis();
				fileLoader.load(this, filename);
				if(!cancelled && !fileLoader.isCancelled() && !fileLoader.hasFailed()) {

					// a positive max age rejects playlists saved too long ago or in the future
					long age = currentTime - fileLoader.timestamp;
					// Example: with the one-day max of 86,400,000 ms and a timestamp 90,000,000 ms
					// old, age exceeds the limit and the result is STALE with null.
					if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					result = fileLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
				else if(fileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass, which
				// keeps NOT_FOUND distinct from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private Playlist createExpandedPlaylist(Playlist basePlaylist, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
		Playlist result = null;
		Resources res = getResources();
		if(res != null) {
			// Stored in the field so onStartCommand and onDestroy can cancel it while it runs.
			builder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);

			if(builder != null) {
				String[] files = res.getStringArray(filesId);
				String[] titles = res.getStringArray(titlesId);
				String[] descriptions = res.getStringArray(descriptionsId);
				String[] trackTypes = res.getStringArray(trackTypesId);
				// Only the tracks come from the resource arrays; author, artwork, description and
				// link carry over from the base playlist.
				builder.author = basePlaylist.author;
				builder.artwork = basePlaylist.artwork;
				builder.description = basePlaylist.description;
				builder.link = basePlaylist.link;
				result = builder.addTracks(files, titles, descriptions, trackTypes).build();
			}
		}

		return result;
	}

	/**
	 * Every failure path, whether a null playlist, a null or empty filename or an IOException,
	 * ends as ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loading loader in fileLoader; with status SAVING, onDestroy leaves this
			// one alone.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if(fileLoader != null) {
				try {
					fileLoader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if(!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

}
