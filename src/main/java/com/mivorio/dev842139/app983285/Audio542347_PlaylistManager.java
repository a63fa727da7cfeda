/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast carrying a filename, playlist ID or status name.
 * Each step records a PlaylistStatus both in a field and in private SharedPreferences, so static
 * helpers such as readStatus and isLoadingOrExpanding can check progress from any component that
 * has only a Context. The static lastPlaylist links the actions: a successful load or expand
 * stores it, and expand and save read it, so a load or a setCurrentPlaylist call must come first.
 * A cancel intent is handled in onStartCommand on the main thread, which flags the running loader
 * or expander through volatile fields while onHandleIntent is still busy.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audio542347_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.mivorio.dev842139.app983285.Audio542347.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev842139.app983285.Audio542347.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev842139.app983285.Audio542347.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app983285.Audio542347.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app983285.Audio542347.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app983285.Audio542347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app983285.Audio542347.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app983285.Audio542347.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev842139.app983285.Audio542347.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app983285.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app983285.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app983285.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app983285.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app983285.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app983285.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app983285.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev842139.app983285.PlaylistManager.extra.STATUS";
    private static final String PREFS_NAME = "com.mivorio.dev842139.app983285.Audio542347.PlaylistManager";
    /**
     * Common prefix of every ACTION_ and BROADCAST_ constant above, returned by getPrefix; the
     * EXTRA_ keys do not start with it.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev842139.app983285.Audio542347.PlaylistManager.";
    /**
     * Key under which setStatus stores the status name in the PREFS_NAME preferences file, and
     * which readStatus reads.
     */
    private static final String PLAYLIST_STATUS = "STATUS";
    /**
     * Static, so it outlives a single service instance; it is written by setCurrentPlaylist and by
     * the loaded and expanded broadcasts, and read by the expand and save actions.
     */
    private static Playlist lastPlaylist = null;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * cancel it on the main thread; savePlaylist also reuses this field for its saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the last value written by setStatus; the error and not-loaded broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared in this class, so it stays true for every
     * later intent that this instance handles.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio542347_PlaylistManager() {
        // The name given to the IntentService worker thread.
        super("Audio542347_PlaylistManager");
    }

    /**
     * Builds a load request whose zero age limit makes loadPlaylist accept a saved playlist of any
     * age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio542347_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, loader holds the saving loader from savePlaylist, so it is
        // not marked cancelled here.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation can arrive from onStartCommand while loadPlaylist runs, so it
                    // is checked afterwards and replaces whatever status the load set, even if a
                    // playlist was read.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // The status name sent with this broadcast, for example STALE or
                        // NOT_FOUND, tells receivers why no playlist came back.
                        broadcastPlaylistNotLoaded(filename);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist stored by an earlier load, expand or
                // setCurrentPlaylist; without one the result is ERROR_EXPANDING.
                final Playlist srcPlaylist = getCurrentPlaylist();
                if (srcPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The ID is captured here so that the error broadcasts below can name the playlist
                // even when no expanded playlist is built.
                final String playlistID = srcPlaylist.id;
                // Each of these IDs defaults to 0 when its extra is absent, so callers are
                // expected to supply all four string-array resources.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving follows expansion only when the flag is true and the filename is not
                // empty; a null filename still passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                final boolean needsSaving = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // A cancel that arrived before this point stops the action before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, srcPlaylist.id);
                    return;
                } else {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The builder is stored in the field before use so that a cancel from
                        // onStartCommand or onDestroy can reach it while addTracks and build run.
                        this.expander = new Playlist.PlaylistBuilder(srcPlaylist.id,
                                srcPlaylist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.artist = srcPlaylist.artist;
                            expander.genre = srcPlaylist.genre;
                            expander.album = srcPlaylist.album;
                            expander.artwork = srcPlaylist.artwork;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled expander is reported as cancelled even if the build returned a
                // playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the new playlist before receivers hear of it
                    // through the broadcast.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (needsSaving) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist srcPlaylist = getCurrentPlaylist();
                // Saves whatever getCurrentPlaylist() holds; if that is null, the result is
                // ERROR_SAVING.
                savePlaylist(srcPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //handled in onStartCommand, not here
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag covers a cancel that arrives before a loader or expander exists; the
                // calls below stop one that is already running.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null with the status left at LOADING, and
                // onHandleIntent then replaces it with CANCELLED_LOADING.
                if (cancelled || loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: now 10,000 ms, timestamp 4,000 ms and a limit of 5,000 ms give t =
                // 6,000, which is over the limit, so the result is STALE; a timestamp later than
                // now gives t < 0, which is also STALE.
                final long t = now - loader.timestamp;
                if (maxAgeMillis > 0 && (t < 0 || t > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                } else {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PLAYLIST_STATUS)) {
            // The stored string must be a PlaylistStatus constant name, because Enum.valueOf
            // throws IllegalArgumentException for any other value.
            playlistStatus = PlaylistStatus.valueOf(settings.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Every caller sets the status before broadcasting, so the EXTRA_STATUS sent with the
     * broadcast matches the outcome.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        putStatus(PLAYLIST_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus s) {
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, s.name());
                // commit writes synchronously, so the new status is visible to readStatus by the
                // time the broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    /**
     * Saves the given playlist under the filename, ending in SAVED with a saved broadcast, or in
     * ERROR_SAVING with an error broadcast when the input is null or empty or the write throws
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save uses a loader built around the playlist and replaces the load loader in the
            // shared field.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Assigned before sending because LocalBroadcastManager delivers later on the main thread,
        // and receivers read getCurrentPlaylist().
        lastPlaylist = playlist;
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist expanded) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Like the loaded case, the expanded playlist becomes the current one before the broadcast
        // is sent.
        lastPlaylist = expanded;
        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends the current status name, and adds the filename and playlist ID only when they are
     * non-null, so receivers must treat both extras as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns null until a playlist has been loaded, expanded or set with setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work without a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
