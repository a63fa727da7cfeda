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

/**
 * Loads, expands and saves playlists in a background thread, to avoid hanging the UI.
 * <p/>
 * <p>The manager provides some basic support for staleness, testing whether the playlist in the
 * file-system is older than some specified age.</p>
 * <p/>
 * <p>A loaded playlist can be expanded from string-array resources. The expanded playlist can be
 * saved to a local file straight away if the appropriate extras are set.</p>
 */
public class Audio542354_PlaylistManager extends IntentService {

    /**
     * Action to load a playlist.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev842139.app983285.Audio542354.PlaylistManager.action.LOAD";

    /**
     * Action to expand a playlist
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev842139.app983285.Audio542354.PlaylistManager.action.EXPAND";

    /**
     * Action to save a playlist, to a local file.
     */
    private static final String ACTION_SAVE = "com.mivorio.dev842139.app983285.Audio542354.PlaylistManager.action.SAVE";

    /**
     * Action to cancel the load or expansion.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app983285.Audio542354.PlaylistManager.action.CANCEL";

    /**
     * Max age (in milliseconds) of the locally cached playlist.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L; // 24 hours in milliseconds

    /**
     * Playlist loaded.
     * Extras: EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app983285.Audio542354.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Playlist could not be loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app983285.Audio542354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Playlist expanded.
     * Extras: EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app983285.Audio542354.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Playlist saved to a local file.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app983285.Audio542354.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Operation has failed or was cancelled, e.g. not been able to load, expand or save the playlist.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev842139.app983285.Audio542354.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the playlist file. Used by ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME";
    /**
     * Maximum age (in milliseconds) of the locally cached playlist-file. If this is set to 0, then the age of the locally cached file
     * is ignored. By default, this is set to 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app983285.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Indicates whether to save the playlist after it has been expanded. Used by ACTION_EXPAND.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app983285.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Status which can be supplied with the broadcast. This is used to indicate that the playlist manager has not succeeded or not run correctly.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app983285.PlaylistManager.extra.STATUS";

    /**
     * ID of a playlist is returned as an extra where possible.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app983285.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Resource ID of the file names for the playlist.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app983285.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Resource ID of the playlist titles.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app983285.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Resource ID of the playlist descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app983285.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Resource ID of the track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app983285.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /*
     *  Name of and keys for SharedPreferences
     */
    private static final String PREFS_NAME = "com.mivorio.dev842139.app983285.Audio542354.PlaylistManager";
    /**
     * The stored value must be a PlaylistStatus name, because readStatus passes it to valueOf,
     * which throws IllegalArgumentException for any other string.
     */
    private static final String PREFS_STATUS_LABEL = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Last playlist that has been loaded. Used to expand/save the playlist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Status of the manager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These volatile fields are written by onStartCommand on the main thread and read by
     * onHandleIntent on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true in this class, so every later load or expand on the same instance
     * reports cancellation.
     */
    private volatile boolean cancelled;

    public Audio542354_PlaylistManager() {
        super("Audio542354_PlaylistManager");
    }

    /**
     * Creates an Intent that loads a playlist from a local file, without checking its age.
     *
     * @param context       Context used to invoke startService().
     * @param playlistFile File name of the playlist to load.
     * @return Intent for starting loading the playlist.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio542354_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        // 0 disables the age check in loadPlaylist. Any value of 0 or less does the same.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // load *without* checking age
        return intent;
    }

    /**
     * Loads a playlist from a local file.
     *
     * @param playlistFile  Name of the playlist file to load
     * @param maxAgeMillisecs Maximum age of the locally cached file (in milliseconds). If 0 or negative, then the age is not checked.
     * @return Newly loaded playlist, or null if unable to load it.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillisecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is captured before load(), so a slow load does not add to the measured
                // age.
                long currentTimeMillis = System.currentTimeMillis();

                loader.load(this, playlistFile);

                // If the loader was cancelled without throwing, playlist stays null and the status
                // is left at LOADING; a failed read is ERROR_LOADING.
                if (!cancelled && !loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAgeMillisecs = currentTimeMillis - loader.timestamp;
                    // Age runs from the moment of the request to the loader's timestamp, and both
                    // ends are checked. A negative age means a timestamp in the future, and it
                    // counts as stale. Example: with the 86,400,000 ms default, a file written 25
                    // hours earlier has an age of 90,000,000 and is rejected before it is read.
                    if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        // A stale file returns null without being read. The caller then broadcasts
                        // PLAYLIST_NOT_LOADED with the STALE status.
                        return null;
                    }
                    playlist = loader.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the playlist before onHandleIntent stores it in
                    // loadedPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This must stay ahead of the IOException catch, because FileNotFoundException is
                // a subclass of it and would otherwise be swallowed there.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the status that was last written in the preferences.
     *
     * @param contextWrapper Context wrapper (to determine location of preferences)
     * @return Status that was last saved in the preferences
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREFS_STATUS_LABEL)) {
                // The default is never used, because contains() was checked first.
                statusResult = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS_LABEL, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return statusResult;
    }

    /**
     * Returns the prefix used by the PlaylistManager's action names.
     *
     * @return Prefix
     */
    public static String getPrefix() {
        // Matches the start of the ACTION_ and BROADCAST_ constants, but not the EXTRA_ keys,
        // which use a different prefix.
        return "com.mivorio.dev842139.app983285.Audio542354.PlaylistManager.";
    }

    /**
     * Tells this class (statically) which playlist has been loaded.
     *
     * @param playlist Playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio542354_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Saves the playlist to a local file.
     *
     * @param playlist Playlist object to be saved.
     * @param playlistFile Name of the file
     */
    private void savePlaylist(Playlist playlist, String playlistFile) {

        // A null playlist, or a null or empty name, is reported as ERROR_SAVING without touching
        // the file-system.
        if (playlist == null || playlistFile == null || "".equals(playlistFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFile, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // This replaces the loading loader. While the status is SAVING, onDestroy leaves it alone.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, playlistFile);

            setStatus(PlaylistStatus.SAVED);

            broadcastSaved(playlistFile);

            // Only an IOException falls through to the error report below.
            return;

        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFile, null);
    }

    /**
     * Sets the status of the PlaylistManager (which is persistent to SharedPreferences)
     *
     * @param status New status for the PlaylistManager
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError takes EXTRA_STATUS from it. Always call
        // this before broadcasting an error.
        this.status = status;
        writeStatus(PREFS_STATUS_LABEL, status);
    }

    private void broadcastSaved(String playlistFile) {

        // Notify successful save
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, playlistFile);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void writeStatus(String statusLabel, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(statusLabel, status.name());
                // commit() writes synchronously, so readStatus in other components sees the new
                // status as soon as this returns.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String playlistFile, String playlistID) {
        // Notify any receivers of the error.
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFile != null) {
            errorIntent.putExtra(EXTRA_FILENAME, playlistFile);
        }
        if (playlistID != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns true if the playlist is currently in the process of being expanded.
     *
     * @param contextWrapper Wrapper for the Context
     * @return Whether the playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, so it reflects the last status written by any instance, not
        // only a running one.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the playlist is currently in the process of being loaded or expanded.
     *
     * @param contextWrapper Wrapper for the Context
     * @return Whether the playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusResult = readStatus(contextWrapper);
        return (statusResult == PlaylistStatus.LOADING || statusResult == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the playlist is currently in the process of being saved or expanded.
     *
     * @param contextWrapper Wrapper for the Context
     * @return Whether the playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusResult = readStatus(contextWrapper);
        return (statusResult == PlaylistStatus.SAVING || statusResult == PlaylistStatus.EXPANDING);
    }

    /*
     * Overridden methods
     */

    /**
     * Sets up the task
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Clean up after the task has been completed
     */
    @Override
    public void onDestroy() {
        // Ensure that loading is stopped, except when saving into the local file-system
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                // A running or pending loader is stopped by writing its state directly.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This starts the IntentService task.
     *
     * @param intent Intent to start the service task
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // No status is written and nothing is broadcast.
        if (intent == null) {
            // Just return, no status.
            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            Playlist playlist;
            String preloadPlaylistFile = intent.getStringExtra(EXTRA_FILENAME);

            // The 24-hour default applies only when the extra is absent. createLoadIntent passes 0
            // to skip the check.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            if (preloadPlaylistFile == null || "".equals(preloadPlaylistFile)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(preloadPlaylistFile, null);
                return;
            } else {
                playlist = loadPlaylist(preloadPlaylistFile, maxAgeMillisecs);

                // Checked after loading, so a cancelled request never broadcasts PLAYLIST_LOADED
                // even if the read succeeded.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(preloadPlaylistFile, null);
                    return;
                }

                if (playlist != null) {
                    // Notify successful load & give some details about the playlist.
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced only on success, so a failed load keeps the previous playlist
                        // for expand and save.
                        loadedPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, preloadPlaylistFile);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                }
            }

            // Notify receivers when playlist could not be loaded.
            Intent notLoadedIntent = new Intent();
            // Covers stale, not-found and IO-error results. EXTRA_STATUS tells them apart.
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Include the current status of the manager
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());

            if (preloadPlaylistFile != null) {
                notLoadedIntent.putExtra(EXTRA_FILENAME, preloadPlaylistFile);
            }

            broadcastManager.sendBroadcast(notLoadedIntent);
            return;

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;

            // Check that it has actually been loaded yet
            Playlist playlistToExpand = loadedPlaylist;
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String loadedPlaylistID = playlistToExpand.id;

            // A missing extra leaves 0. getStringArray rejects 0 with Resources.NotFoundException,
            // which is not caught here.
            int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String saveFile = intent.getStringExtra(EXTRA_FILENAME);

            // Save after expanding ... if desired
            boolean saveAfterExpanding = false;
            // A null file name passes this test, and savePlaylist then reports ERROR_SAVING.
            if (!"".equals(saveFile)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            // A cancelled expansion is reported, then leaves the playlist unexpanded.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            } else if (playlistToExpand != null) {
                Resources resources = getResources();

                if (resources != null) {
                    expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);

                    if (expander != null) {
                        String[] fileStrings = resources.getStringArray(filesResID);
                        String[] titleStrings = resources.getStringArray(titlesResID);
                        String[] descriptionStrings = resources.getStringArray(descriptionsResID);
                        String[] trackTypeStrings = resources.getStringArray(typesResID);

                        // Copy the playlist's properties to the expander before expanding.
                        expander.artist = playlistToExpand.artist;
                        expander.artwork = playlistToExpand.artwork;
                        expander.album = playlistToExpand.album;
                        expander.genre = playlistToExpand.genre;

                        // Expand the playlist once the properties have been copied over.
                        playlist = expander.addTracks(fileStrings, titleStrings, descriptionStrings, trackTypeStrings).build();
                    }
                }
            }

            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylistID);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Notify update to playlist
                AudioService.onPlaylistExpanded(playlist);

                // Notify successful expansion & give some details about the playlist.
                if (playlist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one, so a later ACTION_SAVE writes
                    // the expanded version.
                    loadedPlaylist = playlist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }

                // Save the playlist straight away
                if (saveAfterExpanding) {
                    // Runs after the PLAYLIST_EXPANDED broadcast. The status then moves on to
                    // SAVING and ends at SAVED or ERROR_SAVING.
                    savePlaylist(playlist, saveFile);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, loadedPlaylistID);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever was last loaded or expanded. If nothing has been, savePlaylist
            // reports ERROR_SAVING.
            Playlist playlistToSave = loadedPlaylist;
            String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlistToSave, playlistFile);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is done in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread, so cancelling takes effect while the
                // worker is still busy. A CANCEL queued for onHandleIntent would only arrive after
                // the current task finished.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which also cancels any pending or running loader or
                // expander.
                stopSelf();
            }
        }
        // super queues every intent, so CANCEL also reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
