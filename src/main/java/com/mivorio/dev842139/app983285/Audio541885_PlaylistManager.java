/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, picking the branch by the intent's action. Each step records a PlaylistStatus in a
 * volatile field and also in a private preferences file, so the static readStatus and is* checks
 * can answer from any context. Results go out as local broadcasts (loaded, not loaded, expanded,
 * saved or error) carrying the status, filename or playlist id. The static currentPlaylist links
 * the steps: a successful load or expand stores its result there, and later expand and save
 * requests take it as input. A cancel intent is handled in onStartCommand on the main thread,
 * which sets the cancelled flag and cancels whatever loader and expander are in use.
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
 * An {@link IntentService} subclass for handling asynchronous task requests for loading Playlists.
 */
public class Audio541885_PlaylistManager extends IntentService {
    /**
     * Status is stored in this preferences file so the static isExpanding, isLoadingOrExpanding and
     * isSavingOrExpanding checks can read it without a service instance.
     */
    private static final String PREF_KEY = "com.mivorio.dev842139.app983285.Audio541885.PlaylistManager";
    private static final String ACTION_PREFIX = "com.mivorio.dev842139.app983285.Audio541885.PlaylistManager.";
    /**
     * Shared by every instance and the static helpers; a successful load or expand stores its
     * result here, and expand and save requests read it as their input.
     */
    private static Playlist currentPlaylist = null;
    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app983285.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app983285.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app983285.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app983285.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app983285.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app983285.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev842139.app983285.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app983285.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Volatile because onStartCommand and onDestroy cancel the loader and expander on the main
     * thread while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * The last status set. setStatus mirrors it to preferences, and the error and not-loaded
     * broadcasts send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, in onStartCommand, so after a cancel every later request this
     * instance handles also treats itself as cancelled.
     */
    private volatile boolean cancelled;

    public Audio541885_PlaylistManager() {
        super("Audio541885_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load a Playlist without a maximum age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service. The zero max age turns off the age check in
        // loadPlaylist, which applies it only when the value is above zero.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null,
                context, Audio541885_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // no expiry date
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finished without cancelling or failing and the
     * saved timestamp is within the allowed age. Otherwise it returns null and leaves
     * ERROR_LOADING, STALE or NOT_FOUND as the status. A plain cancel leaves the status unchanged
     * here, and onHandleIntent then sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load runs, so the file's age is measured from the time of the
                // request and not from when loading ended.
                final long timeNow = System.currentTimeMillis();
                loader.load(this, filename);

                if (cancelled || loader.isCancelled() || loader.hasFailed()) {
                    // nothing to load
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms
                    // before timeNow, diff is greater than the limit, so the result is STALE and
                    // null. A timestamp in the future gives a negative diff and is also STALE.
                    long diffTimeMills = timeNow - loader.timestamp;
                    if (maxAgeMilliseconds > 0 && (diffTimeMills < 0 || diffTimeMills > maxAgeMilliseconds)) {
                        // the saved playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // got it and either we don't care about the date or the one we loaded is OK
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it as
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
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

    /**
     * Gives UNKNOWN when no status has been stored yet; otherwise turns the stored enum name back
     * into the enum with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio541885_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips saving and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // On success the return skips the error path below; an IOException falls through
                // to it.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Field and preference are always written together, so readStatus from other contexts sees the
     * same value as this instance.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref("STATUS", newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatusPref(String keyname, PlaylistStatus value) {
        // saves the 'keyname' and value pair to preferences
        SharedPreferences prefs = this.getSharedPreferences(
                PREF_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum's name is stored, and readStatus parses it back with valueOf.
                editor.putString(keyname, value.name());
                // commit immediately rather than apply
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra lets receivers tell a cancel apart from a failure, for example
        // CANCELLED_LOADING versus ERROR_LOADING.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the preference instead of the field, so it needs no running service instance.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A pending or running load is marked CANCELLED, and
        // an active expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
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
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to one day; createLoadIntent passes 0 to turn off the
                // age check.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Any of the three cancel markers sends CANCELLED_LOADING, even when a
                    // playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // the parent activity is listening Send a broadcast to
                            // notify the selected item that data has been loaded.
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // store this as the current static instance
                                Audio541885_PlaylistManager.currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                // Receivers get the id and can fetch the playlist itself with
                                // getCurrentPlaylist.
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // tell the UI thread that we couldn't get the requested playlist
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status carries the reason for the failure, such as STALE or
                            // NOT_FOUND, as set by loadPlaylist.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // cancelled by a CANCEL intent or interrupted
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename counts as a load error without touching the file
                    // system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }


            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist that an earlier load or expand put here; without one
                // the request ends as ERROR_EXPANDING.
                Playlist basePlaylist = Audio541885_PlaylistManager.currentPlaylist;
                String basePlaylistId = null;
                Playlist newPlaylist = null;
                if (basePlaylist != null) {
                    basePlaylistId = basePlaylist.id;
                    // resource ids of the arrays describing the tracks
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typeId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the filename isn't empty. A null filename
                    // still passes this check, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ?
                            false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this request is noticed before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesId);
                                String[] titles = r.getStringArray(titlesId);
                                String[] descriptions = r.getStringArray(descsId);
                                String[] types = r.getStringArray(typeId);
                                // copy the base playlist's properties to the expander
                                expander.author = basePlaylist.author;
                                expander.artist = basePlaylist.artist;
                                expander.album = basePlaylist.album;
                                expander.artwork = basePlaylist.artwork;
                                // The four resource arrays are passed to addTracks as parallel
                                // lists, and build produces the new playlist.
                                newPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Cancellation is checked first, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        // notify UI thread that it can now show the playlist
                        if (newPlaylist != null) {
                            // the parent activity is listening Send a broadcast to
                            // notify the selected item that data has been loaded.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // store this as the current static instance
                            Audio541885_PlaylistManager.currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the expanded broadcast, so listeners get EXPANDED
                        // first and then a SAVED or error broadcast, and the status ends as SAVED
                        // or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again and then either SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = Audio541885_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Handled here because onHandleIntent takes intents one at a time, so a queued cancel
            // would only be seen after the running request had finished.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
