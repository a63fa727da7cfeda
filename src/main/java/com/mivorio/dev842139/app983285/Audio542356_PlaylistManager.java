/*
 * An IntentService that loads, expands and saves a single playlist on its worker thread, handling
 * one queued intent at a time, and reports each outcome as a local broadcast. A load reads a named
 * file through Playlist.PlaylistLoader and checks the file's age. An expand rebuilds the shared
 * playlist with tracks taken from four string-array resources, and a save writes the shared
 * playlist to a named file. The current playlist lives in a static field shared with callers, and
 * every PlaylistStatus change is written to a field and to SharedPreferences, so static helpers
 * can read it from any Context. A cancel intent is acted on in onStartCommand, outside the queue,
 * by setting flags that the running work checks.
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

public class Audio542356_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name starts with getPrefix(), so senders and receivers must
	 * build names from that same prefix.
	 */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	// Intent extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME";
	/**
	 * Extra keys are fixed strings, not built from getPrefix, so changing the prefix leaves them
	 * unchanged.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app983285.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app983285.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app983285.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app983285.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev842139.app983285.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app983285.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app983285.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app983285.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcast constants
	private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	/**
	 * setStatus stores the status name under this key in the PREFS_NAME preferences file, and
	 * readStatus reads the same key.
	 */
	private static final String STATUS = "STATUS";
	private static final String PREFS_NAME = "com.mivorio.dev842139.app983285.Audio542356.PlaylistManager";
	
    private LocalBroadcastManager broadcastManager;
    /**
     * The worker thread writes this in loadPlaylist and savePlaylist, and the main thread reads or
     * cancels it in onStartCommand and onDestroy, hence volatile; savePlaylist replaces it with a
     * loader that wraps the playlist being saved.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Once set, nothing in this class resets it, so every later check in this instance sees it.
     */
    private volatile boolean cancelled;
	/**
	 * Holds the last value given to setStatus; broadcastError and broadcastPlaylistNotLoaded copy
	 * its name into their intents.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * This is static so one playlist is shared across service instances and callers. It is
	 * replaced by setCurrentPlaylist and by each successful load or expand broadcast.
	 */
	private static Playlist sharedPlaylist;
	
	public Audio542356_PlaylistManager() {
		super("Audio542356_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this instance, so it must be set before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, loader holds the playlist being written rather than a load in progress, so
		// its state is left alone; the expander is cancelled in any state.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && 
				(loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && 
				(expander.isRunning() || expander.isPending())) {
				expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService runs this on its worker thread for one intent at a time in arrival order,
		// so load, expand and save never overlap within this service.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is 24*60*60*1000 = 86,400,000 ms;
				// createLoadIntent always sends 0, which turns the age check off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); // 24 hrs default
				// A null or empty name fails at once with ERROR_LOADING; the error broadcast
				// carries the file name only when it is non-null.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				final Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
				// Cancellation is checked after loading returns, so a cancel that lands mid-load
				// drops the result even when loadPlaylist produced a playlist.
				if (cancelled || 
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (loadedPlaylist != null) {
					handlePlaylistLoaded(loadedPlaylist, fileName);
				} else {
					// The not-loaded broadcast carries the status that loadPlaylist set, such as
					// STALE or NOT_FOUND, so receivers can tell why no playlist came back.
					handlePlaylistNotLoaded(fileName);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist that was already published by a load broadcast or by
				// setCurrentPlaylist.
				final Playlist basicPlaylist = sharedPlaylist;
				if (basicPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is kept apart so the error broadcasts below can name the playlist.
				final String playlistId = basicPlaylist.id;

				final int filesResId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// The save step runs only when the flag extra is true and the name is not the
				// empty string; savePlaylist still turns a null name into ERROR_SAVING.
				final boolean saveAfterExpanding = 
						!"".equals(fileName) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basicPlaylist.id);
					return;
				} else {
					// Get item resources
					final Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistBuilder(
								basicPlaylist.id,
								basicPlaylist.title);
						if (expander != null) {
							
							String[] filenames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = 
									res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// These fields are copied from the base playlist, so the expanded
							// playlist keeps them while its tracks come only from the four
							// resource arrays.
							expander.artwork = basicPlaylist.artwork;
							expander.author = basicPlaylist.author;
							expander.album = basicPlaylist.album;
							expander.link = basicPlaylist.link;
							expandedPlaylist = 
									expander
										.addTracks(filenames, titles, descriptions, trackTypes)
										.build();
						}
					}
				}
				
				// This is checked after build, so a cancel from onStartCommand or onDestroy during
				// addTracks or build discards the result with CANCELLED_EXPANDING.
				if (expander != null && 
						expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast, and handlePlaylistExpanded
					// replaces sharedPlaylist, so a later SAVE intent writes the expanded list.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					handlePlaylistExpanded(expandedPlaylist);
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever sharedPlaylist holds when the intent runs; if nothing has
				// been published, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = sharedPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// work already running on the worker thread instead of waiting behind it; the intent still
		// goes to super and later reaches the empty branch in onHandleIntent.
		if(intent!=null && 
				ACTION_CANCEL.equals(intent.getAction())){
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels a loader or expander that is still
			// running or pending.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * This is a static method rather than a field, so the static initializers above can call it
	 * wherever it sits in declaration order.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev842139.app983285.Audio542356.PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio542356_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * EXPANDING counts as loading here, and isSavingOrExpanding counts it as saving too, because an
	 * expansion may end in a save.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;		
	}
		
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || 
			   status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * This reads the status persisted by setStatus, so any component with a Context can query it.
	 * It returns UNKNOWN when nothing is stored; a stored name must match a PlaylistStatus
	 * constant, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		final String DEFAULT_STATUS = PlaylistStatus.UNKNOWN.name();
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		
		SharedPreferences prefs = 
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			String statusName = prefs.getString(STATUS, DEFAULT_STATUS);
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;		
	}
	
	private void broadcastPlaylistLoaded(
			String fileName, String playlistId, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist != null) {
			// The shared playlist is replaced before the broadcast is sent, so receivers that call
			// getCurrentPlaylist see the new one.
			sharedPlaylist = playlist;
		}
		intent.putExtra(EXTRA_FILENAME, fileName);			
		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);			
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);			
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries the status set just before the call, such as CANCELLED_EXPANDING or
		// ERROR_SAVING, so a single error action covers every failure.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);			
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);			
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist != null) {
			sharedPlaylist = playlist;
		}
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void handlePlaylistLoaded(
			Playlist loadedPlaylist, String fileName) {
		if (loadedPlaylist != null) {
			broadcastPlaylistLoaded(fileName, loadedPlaylist.id, loadedPlaylist);
		}
	}

	private void handlePlaylistExpanded(
			Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			broadcastPlaylistExpanded(expandedPlaylist);
		}
	}

	private void handlePlaylistNotLoaded(String fileName) {
		broadcastPlaylistNotLoaded(fileName);
	}
	
	/**
	 * Publishing a playlist here lets EXPAND and SAVE intents work without a prior load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	private Playlist loadPlaylist(
			String fileName, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		// The loader is kept in a field so onStartCommand and onDestroy can mark it cancelled
		// while the load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!cancelled && !loader.isCancelled() && 
					!loader.hasFailed()) {
					// This is the file's age at load start. Example: with maxAgeMillisecs
					// 86,400,000 and a timestamp 30 hours old, elapsedOnDisk is 108,000,000, so
					// the status becomes STALE and nothing is read; a timestamp in the future
					// gives a negative age and is also STALE.
					long elapsedOnDisk =
							start - loader.timestamp;
					if (maxAgeMillisecs > 0 &&
						(elapsedOnDisk < 0 || elapsedOnDisk > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist =
								loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only this FRESH path reads the playlist and tells AudioService; every
						// other path returns null.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException exc) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// gets NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exc) {
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// Any path that does not set savedOk ends in ERROR_SAVING and an error broadcast: a null
		// playlist, a null or empty name, or an IOException.
		boolean savedOk = false;
		if (playlist != null) {
			if (fileName != null && !"".equals(fileName)) {
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, fileName);
						// SAVED is stored before the broadcast, so a receiver calling readStatus
						// sees it.
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(fileName);
						savedOk = true;
					} catch (IOException exc) {
						exc.printStackTrace();
					}
				}
			}
		}
		if (!savedOk) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Every status change goes to the field and to preferences, and callers set a status before
	 * broadcasting, so the broadcast and the stored value agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the calling thread, so the stored status is in
				// place before the broadcast that follows.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}
	
}
