/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus both
 * in a field and in private SharedPreferences. The static helpers can therefore read the last
 * status from any context. The loaded or expanded playlist is held in a static field that the
 * EXPAND and SAVE actions read and getCurrentPlaylist exposes. A CANCEL intent is handled in
 * onStartCommand on the main thread, which sets volatile flags and marks the current loader or
 * expander cancelled so the worker's later checks see it.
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

public class Audio541873_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and caller; replaced after a successful load or expansion, or
	 * through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * The loader, expander and cancelled flag are written on the worker thread or in
	 * onStartCommand and read on the other thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent and never reset in this class, so later intents handled by the
	 * same instance also see it.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last status written to preferences and is sent as an extra in error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio541873_PlaylistManager() {
		super("Audio541873_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so the file is read whatever its
	 * timestamp; an intent without this extra would get a one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent("com.mivorio.dev842139.app983285.Audio541873.PlaylistManager.action.LOAD", null,
				context, Audio541873_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled read returns null without a new status; onHandleIntent reports it. A
				// failed read returns null with ERROR_LOADING.
				if(!cancelled && !loader.isCancelled()) {
					if(!loader.hasFailed()) {
						Playlist newPlaylist = null;
						boolean okToLoad = true;
						if(maxAgeMilliSecs > 0) {
							// start is taken before reading, so age runs from the stored timestamp
							// to the moment loading began; e.g. a limit of 1000 ms and a timestamp
							// 1500 ms earlier gives STALE, and a timestamp later than start also
							// counts as stale.
							long age = start - loader.timestamp;
							okToLoad = age >= 0 && age <= maxAgeMilliSecs;
						}
						if(okToLoad) {
							newPlaylist = loader.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told before onHandleIntent stores the playlist in
							// currentPlaylist and broadcasts it.
							AudioService.onPlaylistLoaded(newPlaylist);
						}
						else {
							setStatus(PlaylistStatus.STALE);
						}
						// A stale file returns null with status STALE, which onHandleIntent
						// reports as PLAYLIST_NOT_LOADED.
						return newPlaylist;
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch(FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the last status any instance committed, or UNKNOWN when the key is absent; valueOf
	 * throws for a stored name that matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev842139.app983285.Audio541873.PlaylistManager",
				Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				loadedStatus = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return loadedStatus;
	}
	
	/**
	 * The action and broadcast names this service uses begin with this string; the extra names do
	 * not.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev842139.app983285.Audio541873.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING with an
	 * error broadcast; an IOException does the same after logging, and success broadcasts
	 * PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if(playlist != null) {
			if(filename != null) {
				if(!"".equals(filename)) {
					setStatus(PlaylistStatus.SAVING);
					// The loader field now holds a saving loader; onDestroy leaves it running
					// while status is SAVING.
					loader = new Playlist.PlaylistLoader(playlist);
					if(loader != null) {
						try {
							loader.save(this, filename);
							saved = true;
							setStatus(PlaylistStatus.SAVED);
							broadcastPlaylistSaved(filename);
						}
						catch(IOException e) {
							e.printStackTrace();
							saved = false;
						}
					}
				}
			}
		}

		if(!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Every change is committed to preferences at once, so readStatus and the is-checks built on
	 * it see the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev842139.app983285.Audio541873.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev842139.app983285.Audio541873.PlaylistManager",
				Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(statusKey, status.name());
				// commit writes synchronously, unlike apply, so the status is stored before the
				// worker moves to its next step.
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status goes out as an extra, so setStatus must run before this call for
	 * receivers to get the matching reason; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev842139.app983285.Audio541873.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks use the stored status, so they report the last recorded step even when no
	 * service instance is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus loadedStatus = readStatus(context);
		return loadedStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus loadedStatus = readStatus(context);
		return loadedStatus == PlaylistStatus.LOADING
				|| loadedStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus loadedStatus = readStatus(context);
		return loadedStatus == PlaylistStatus.SAVING
				|| loadedStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent reaches onHandleIntent; every broadcast helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save is in progress the loader is not marked cancelled, so destroying the
		// service does not cancel a save.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			
			if("com.mivorio.dev842139.app983285.Audio541873.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME");
				// The one-day default applies only to intents lacking the extra; createLoadIntent
				// always sets 0.
				long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.MAX_AGE_MILLISECS",
						1000 * 60 * 60 * 24);
				if(filename != null) {
					if(!"".equals(filename)) {
						Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
						// Checked after loading, so a read cancelled midway reports
						// CANCELLED_LOADING with an error broadcast rather than
						// PLAYLIST_NOT_LOADED; a cancelled expander left from an earlier EXPAND
						// intent also takes this branch.
						if(!cancelled && (loader == null || !loader.isCancelled())
								&& (expander == null || !expander.isCancelled())) {
							// Not cancelled
							if(newPlaylist != null) {
								if(newPlaylist != null) {
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction("com.mivorio.dev842139.app983285.Audio541873.PlaylistManager.broadcast.PLAYLIST_LOADED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The static playlist is replaced before the broadcast goes
									// out, so receivers calling getCurrentPlaylist see the new
									// one.
									currentPlaylist = newPlaylist;
									broadcastIntent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME", filename);
									broadcastIntent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
									broadcastManager.sendBroadcast(broadcastIntent);
								}
							}
							else { // newPlaylist is null
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev842139.app983285.Audio541873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.STATUS", status.name());
								broadcastIntent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME", filename);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else { // Cancelled
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					}
					else { // Filename is empty
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					}
				}
				else { // Filename is null
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if("com.mivorio.dev842139.app983285.Audio541873.PlaylistManager.action.EXPAND".equals(action)) {
				// Expansion starts from currentPlaylist, so a LOAD must have succeeded, or
				// setCurrentPlaylist been called, before this action can do anything.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = currentPlaylist;
				if(loadedPlaylist != null) {
					String loadedPlaylistId = loadedPlaylist.id;
					Playlist expandedPlaylist = null;
					
					// Each array resource id defaults to 0 when the extra is missing.
					int filesResId = intent.getIntExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename also passes this test, so a save can be requested without a
					// filename; savePlaylist then reports ERROR_SAVING.
					if(!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					// Checked only before building; a cancel that arrives during the build is
					// caught afterwards through expander.isCancelled.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if(loadedPlaylist != null) {
						Resources resources = getResources();
						if(resources != null) {
							// The new builder keeps the source id and title and copies
							// description, author, artwork and options before the resource tracks
							// are added.
							expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
							if(expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								expander.description = loadedPlaylist.description;
								expander.author = loadedPlaylist.author;
								expander.artwork = loadedPlaylist.artwork;
								expander.options = loadedPlaylist.options;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if(!(expander != null && expander.isCancelled())) {
						// Not cancelled
						if(expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told first, then the static playlist is replaced and
							// PLAYLIST_EXPANDED sent; only after that does the optional save run,
							// moving the status on to SAVED or ERROR_SAVING.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if(expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev842139.app983285.Audio541873.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							if(saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else { // expandedPlaylist is null
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, loadedPlaylistId);
						}
					}
					else { // Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				}
				else { // loadedPlaylist is null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if("com.mivorio.dev842139.app983285.Audio541873.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again and reports ERROR_SAVING itself when
				// currentPlaylist is null.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME"));
			}
			else if("com.mivorio.dev842139.app983285.Audio541873.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do here since onStartCommand handles this action
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			// Handled here on the main thread because onHandleIntent runs queued intents one by
			// one, so a CANCEL waiting in that queue would run only after the work it is meant to
			// stop.
			if("com.mivorio.dev842139.app983285.Audio541873.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// After stopSelf the intent still goes to super, which queues it for
				// onHandleIntent, where the CANCEL branch does nothing.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
