/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-app receivers through LocalBroadcastManager. onStartCommand
 * handles cancel intents on the main thread: it sets a volatile flag and cancels the live loader
 * or builder while earlier queued work may still be running in onHandleIntent. Each status change
 * goes through setStatus, which keeps it in a field and also commits it to a private
 * SharedPreferences file, so the static readStatus helpers can query progress from other
 * components. A loaded or expanded playlist is kept in a static field, which later expand and save
 * requests read back.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous
 * task requests in a service on a separate handler thread.
 */
public class Audio542348_PlaylistManager extends IntentService {

    /**
     * Action strings start with getPrefix(); the EXTRA_ keys below do not, because they lack
     * the "Audio542348." segment.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev842139.app983285.Audio542348.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev842139.app983285.Audio542348.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev842139.app983285.Audio542348.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev842139.app983285.Audio542348.PlaylistManager.action.CANCEL";

    /**
     * Extra keys used both on incoming request intents and on outgoing broadcasts; FILENAME,
     * STATUS and PLAYLIST_ID are the ones attached to broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app983285.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app983285.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app983285.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app983285.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app983285.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app983285.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev842139.app983285.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app983285.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Every broadcast built here also adds CATEGORY_DEFAULT, so receiver filters can match on the
     * action and that category.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app983285.Audio542348.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app983285.Audio542348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app983285.Audio542348.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app983285.Audio542348.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev842139.app983285.Audio542348.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it outlives a single service instance; notifyPlaylistLoaded,
     * notifyPlaylistExpanded and setCurrentPlaylist write it, and the expand and save actions read
     * it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcaster;

    /**
     * These fields are volatile because onStartCommand and onDestroy read and cancel them on the
     * main thread while onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only in onStartCommand and never cleared here, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * In-memory copy of the last status; broadcasts read it for EXTRA_STATUS, so it must be set
     * before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio542348_PlaylistManager() {
        super("Audio542348_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
     * age limit is above 0. An intent without the extra would instead use the one-day default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent =
            new Intent(ACTION_LOAD, null, context, Audio542348_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. Status
     * becomes STALE, NOT_FOUND or ERROR_LOADING; a cancelled loader leaves it at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist tmpPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count towards the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if ((!cancelled) && (!loader.isCancelled()) && (!loader.hasFailed())) {
                    final long age = now - loader.timestamp;
                    // Example: with a one-day limit of 86,400,000 ms and a timestamp 25 hours old,
                    // the age is 90,000,000 ms, which exceeds the limit, so the result is STALE. A
                    // timestamp in the future gives a negative age and also counts as stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        tmpPlaylist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        tmpPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(tmpPlaylist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return tmpPlaylist;
    }

    /**
     * Uses the same preferences file and "STATUS" key that setStatus writes. Returns UNKNOWN when
     * nothing is stored yet. Enum valueOf throws IllegalArgumentException if the stored text is
     * not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus tmpStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences =
            context.getSharedPreferences("com.mivorio.dev842139.app983285.Audio542348.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
            final String strStatus = sharedPreferences
                .getString("STATUS", PlaylistStatus.UNKNOWN.name());
            tmpStatus = PlaylistStatus.valueOf(strStatus);
        }
        return tmpStatus;
    }

    public static String getPrefix() {
        return "com.mivorio.dev842139.app983285.Audio542348.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING and an error broadcast.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced here, so onStartCommand cancels this save loader;
            // onDestroy skips it because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // Success returns early, so the ERROR_SAVING path below runs only on invalid input
                // or an IOException.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // commit writes to disk before returning, so status readers in other components see the
        // new value once setStatus is done.
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add data
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);

    }

    private void saveStatus(final String tag, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences =
            getSharedPreferences("com.mivorio.dev842139.app983285.Audio542348.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(tag, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status sent is the current field, so callers set the failure status before calling this.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcasts the Intent to receivers in this application.
        broadcaster.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field. They therefore report the
     * last committed value, even when no service instance is running.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before onStartCommand and
        // onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader's state is left alone so an in-progress save is not marked
        // cancelled; pending or running loads and builds are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so a missing or empty
                // filename moves the status from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the age limit defaults to one day. createLoadIntent always
                // sends 0, which disables the check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist tmpPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins even when a playlist was read. It is then dropped without
                    // becoming the current playlist, and the result is an error broadcast with
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (tmpPlaylist != null) {
                            notifyPlaylistLoaded(tmpPlaylist, filename);
                        } else {
                            // The not-loaded broadcast carries the status set by loadPlaylist, for
                            // example STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell
                            // why.
                            final Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the current static playlist, so it needs a prior successful
                // load or a call to setCurrentPlaylist; otherwise it ends in ERROR_EXPANDING with
                // no id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist loadedPlaylist =
                    Audio542348_PlaylistManager.currentPlaylist;
                if (loadedPlaylist != null) {
                    final String playlistId = loadedPlaylist.id;
                    // A missing resource id arrives as 0. getStringArray rejects 0 by throwing
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so saving can still be requested;
                    // savePlaylist then rejects null and reports ERROR_SAVING after the EXPANDED
                    // broadcast.
                    final boolean saveAfterExpanding =
                        ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                    final Playlist tmpPlaylist;
                    // A cancel that arrived before building starts returns at once, without
                    // building anything.
                    if (cancelled) {
                        tmpPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander =
                                new Playlist.PlaylistBuilder(loadedPlaylist.id,
                                    loadedPlaylist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = loadedPlaylist.author;
                                expander.description = loadedPlaylist.description;
                                expander.artwork = loadedPlaylist.artwork;
                                expander.category = loadedPlaylist.category;
                                // The builder takes the id and title from the loaded playlist,
                                // copies its other metadata, and takes the four resource arrays as
                                // parallel inputs.
                                tmpPlaylist =
                                    expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                tmpPlaylist = null;
                            }
                        } else {
                            tmpPlaylist = null;
                        }
                    } else {
                        tmpPlaylist = null;
                    }
                    // A cancel during building takes precedence over any playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (tmpPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the broadcast makes the new playlist
                        // current, and only then is the optional save run. Save broadcasts
                        // therefore follow the EXPANDED broadcast.
                        AudioService.onPlaylistExpanded(tmpPlaylist);
                        notifyPlaylistExpanded(tmpPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(tmpPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again for valid input. For invalid input it replaces
                // SAVING with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist loadedPlaylist = Audio542348_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a request
        // already running in onHandleIntent. The CANCEL intent itself is still passed to super and
        // later ignored in onHandleIntent.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * currentPlaylist is updated before the broadcast, so receivers that call getCurrentPlaylist
     * get the new playlist.
     */
    private void notifyPlaylistLoaded(final Playlist tmpPlaylist, final String filename) {
        if (tmpPlaylist != null) {
            final Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = tmpPlaylist;
            localIntent.putExtra(EXTRA_FILENAME, filename);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, tmpPlaylist.id);
            broadcaster.sendBroadcast(localIntent);
        }
    }

    /**
     * Replaces the current playlist with the expanded one, which a later ACTION_SAVE then writes.
     */
    private void notifyPlaylistExpanded(final Playlist tmpPlaylist) {
        if (tmpPlaylist != null) {
            final Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = tmpPlaylist;
            localIntent.putExtra(EXTRA_PLAYLIST_ID, tmpPlaylist.id);
            broadcaster.sendBroadcast(localIntent);
        }
    }

}
