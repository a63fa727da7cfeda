/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every stage writes its PlaylistStatus both to a
 * volatile field and to SharedPreferences, so the static helpers can query progress from any
 * ContextWrapper without reaching the service instance. A load reads a file through a
 * PlaylistLoader, checks its age and makes the result the static current playlist; an expand
 * rebuilds that current playlist from four string-array resources and can chain into a save.
 * Cancel intents are handled in onStartCommand on the main thread, setting flags that the worker
 * checks between steps.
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

public class Audio542358_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev842139.app983285.Audio542358.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Extras use a prefix without the "Audio542358." part
    private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app983285.PlaylistManager.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Default age limit of one day (86,400,000 ms), used only when a load intent carries no
     * max-age extra.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Drops the trailing dot, so the preferences file is named
     * "com.mivorio.dev842139.app983285.Audio542358.PlaylistManager".
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Static so it outlives each service instance; written by both success broadcasts and by
     * setCurrentPlaylist, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last status passed to setStatus; broadcastError and the not-loaded broadcast
     * copy its name into their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Reused by savePlaylist for writing, which is why onDestroy leaves it alone while the status
     * is SAVING.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Audio542358_PlaylistManager() {
        super("Audio542358_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, since every handler path ends in a broadcast
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped while saving so a write already in progress is not marked cancelled by the
        // service shutting down.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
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
                // A missing extra falls back to one day; createLoadIntent always sends 0, which
                // turns the age check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audio542358_PlaylistManager.MAX_PLAYLIST_AGE_MILLISECS);
                // An empty or missing filename fails at once without touching the loader; the
                // error broadcast still carries the status ERROR_LOADING.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // Status stays LOADING if the loader was cancelled; loadPlaylist then returns
                    // null.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancelled load is reported as an error
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    else {
                        // A missing, outdated or unreadable file gets its own broadcast rather
                        // than the error one, so receivers can tell, for example, STALE from a
                        // real failure.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(Audio542358_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcast.putExtra(Audio542358_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy of the static field so the whole expansion works on one
                // playlist even if another component replaces the current one meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                final String playlistId;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // Each missing id extra defaults to 0, which getStringArray cannot resolve, so
                    // callers must supply all four array ids.
                    int res_files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int res_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int res_descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int res_track_types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off regardless of the flag; a null filename
                    // is left for savePlaylist to reject.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancelled expansion is reported here and leaves no expanded playlist
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder starts with only the source id and title; the next lines
                            // copy the remaining tags so the expanded playlist keeps them.
                            playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(res_files);
                                String[] titles = res.getStringArray(res_titles);
                                String[] descriptions = res.getStringArray(res_descriptions);
                                String[] trackTypes = res.getStringArray(res_track_types);
                                playlistExpander.artist = sourcePlaylist.artist;
                                playlistExpander.album = sourcePlaylist.album;
                                playlistExpander.genre = sourcePlaylist.genre;
                                playlistExpander.artwork = sourcePlaylist.artwork;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander may have been cancelled by onDestroy or onStartCommand
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. broadcastPlaylistExpanded
                        // then makes it current.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // Saving runs only after the expanded playlist is broadcast and made
                        // current, so a save failure does not undo the expansion.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current at this moment; a null playlist or an empty or missing
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs before the intent is queued, so the flag and the cancelled
                // loader and expander reach work already running on the worker thread rather than
                // waiting behind it.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stops the service, which leads to onDestroy; the cancel intent itself still
                // reaches onHandleIntent, where it has no effect.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds a load request for the given file with a max age of 0, so the file's age is never
     * checked and any existing file counts as FRESH.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio542358_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * These checks read the persisted status, so they reflect the last stage written even when no
     * service instance is running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the action prefix with its trailing dot, for example as the start of the broadcast
     * actions declared above.
     */
    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        // A missing key yields UNKNOWN; stored values come only from PlaylistStatus names written
        // by saveStatus, so valueOf can map them back.
        if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // returns already sees the new value.
                editor.commit();
            }
        }
    }

    private void setStatus(final PlaylistStatus status) {
        // The field is set before the preference write, so a broadcast sent after setStatus
        // reports the same status that readStatus returns.
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field, not a local, so onDestroy and onStartCommand can cancel this load
        // while it runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading so that the time spent reading the file does
                // not count toward its age.
                long timeNowMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // The load can end as cancelled or failed without throwing, so both states are
                // checked before the timestamp is trusted.
                if (!cancelled && !playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long whenLastModifiedMillis = playlistLoader.timestamp;
                    long ageInMillis = timeNowMillis - whenLastModifiedMillis;
                    // A limit of 0 or less accepts any age; otherwise the age must lie between 0
                    // and the limit, for example 7,200,000 ms against 86,400,000 is FRESH, while a
                    // timestamp later than now gives a negative age and is STALE.
                    if ((maxAgeMillis <= 0) || ((ageInMillis >= 0) && (ageInMillis <= maxAgeMillis))) {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The service is told about the new playlist before the loaded broadcast
                        // makes it current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // Caught before IOException so a missing file is reported as NOT_FOUND instead of
                // a general loading error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            // broadcast that the playlist has been loaded from filename
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, so a receiver calling getCurrentPlaylist
            // sees the new one.
            currentPlaylist = playlist;
            broadcast.putExtra(Audio542358_PlaylistManager.EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Only save if a filename has been specified
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load loader with one wrapping the playlist to write.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
                // fall through to setStatus and broadcastError methods
            }
        }
        // Reached when the playlist is null, the filename is null or empty, or the write threw;
        // the broadcast includes the filename only when it is non-null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the expanded playlist becomes current before receivers are
            // notified.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        // broadcast a broadcast that the playlist has been saved at filename
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio542358_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which stage failed, for example CANCELLED_EXPANDING
        // versus ERROR_SAVING; the filename and playlist id are added only when known.
        broadcast.putExtra(Audio542358_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(Audio542358_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(Audio542358_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
