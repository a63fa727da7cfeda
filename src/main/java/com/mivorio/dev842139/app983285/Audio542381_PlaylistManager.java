/*
 * Runs playlist load, expand and save jobs in the background and reports each outcome to the app
 * through local broadcasts. Callers start it with an intent whose action picks the job.
 * onHandleIntent runs one job at a time on the IntentService worker thread, while a cancel intent
 * is acted on at once in onStartCommand by setting a flag and cancelling the active loader or
 * builder. Progress is written both to the volatile status field and to private shared
 * preferences, so the static helpers can query it from other components. The static current
 * playlist is the input to expand and save, and it is replaced after a successful load or expand.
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

public class Audio542381_PlaylistManager extends IntentService {
    // action to load a playlist, requires a file name to be specified
    private static final String ACTION_LOAD = "com.mivorio.dev842139.app983285.Audio542381.PlaylistManager.action.LOAD";

    // action to expand the current playlist from resource arrays, requires the resource IDs to be specified
    private static final String ACTION_EXPAND = "com.mivorio.dev842139.app983285.Audio542381.PlaylistManager.action.EXPAND";

    // action to save the current playlist
    private static final String ACTION_SAVE = "com.mivorio.dev842139.app983285.Audio542381.PlaylistManager.action.SAVE";

    // action to cancel current task
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app983285.Audio542381.PlaylistManager.action.CANCEL";

    // name of the shared preferences holding the status
    private static final String PREFS_NAME = "com.mivorio.dev842139.app983285.Audio542381.PlaylistManager";

    // keys to access the intent's extra data:

    // file name of the playlist
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME";

    // maximum age of a stored playlist in milliseconds, 0 disables the age check
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app983285.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // indicates whether the playlist should be saved after expanding it, default is false
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app983285.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // the resource id of the files array
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app983285.PlaylistManager.extra.FILES_RES_ID";

    // the resource id of the titles array
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app983285.PlaylistManager.extra.TITLES_RES_ID";

    // the resource id of the descriptions array
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app983285.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // the resource id of the track types array
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app983285.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // status name sent with error and not-loaded broadcasts
    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app983285.PlaylistManager.extra.STATUS";

    // id of the playlist sent with the broadcasts
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app983285.PlaylistManager.extra.PLAYLIST_ID";

    // default maximum age of a playlist in milliseconds (one day)
    private static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Loader of the most recent load or save job, kept as a field so onStartCommand and onDestroy,
     * which run on the main thread, can cancel it while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * Builder of the most recent expand job, kept for the same cross-thread cancellation; it is
     * not cleared after the job ends, and the load path also checks its cancelled state.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Obtained in onCreate; every broadcast goes only to receivers registered in this app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel intent and never reset within this service instance, so load and expand jobs
     * that check it afterwards report a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by updateStatus; broadcastError and
     * broadcastNotLoaded send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio542381_PlaylistManager() {
        super("Audio542381_PlaylistManager");
    }

    /**
     * Shared with callers across service instances; expand and save read it, and broadcastLoaded
     * and broadcastExpanded overwrite it on success.
     */
    private static Playlist currentPlaylist;

    /**
     * Builds a load request with the age limit set to 0, which disables the staleness check, so a
     * playlist file of any age is read; without that extra, onHandleIntent falls back to the
     * one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audio542381_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it reflects a job run by the service even when called from
     * another component; the last status written stays until the next job overwrites it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key has never been written; otherwise the stored enum name is
     * mapped back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Broadcast actions are built as this prefix plus a suffix such as "broadcast.ERROR", so
     * receivers must register with the same combined strings.
     */
    public static String getPrefix() {
        return "com.mivorio.dev842139.app983285.Audio542381.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any job runs, because every broadcast helper uses it without a null
        // check.
        broadcastManager = LocalBroadcastManager.getInstance(Audio542381_PlaylistManager.this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so cancelling here
        // reaches a job already running on the worker instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (fileStore != null) {
                fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // The cancel intent is still passed to super and queued, where onHandleIntent ignores
            // it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is left alone, so destroying the service does not mark
        // a save as cancelled; loads and expansions still running are cancelled.
        if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
            fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService handles queued intents one by one on its single worker thread, so load, expand
     * and save never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; createLoadIntent sends 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after loading returns, so a playlist read before the
                    // cancel arrived is still discarded and reported as CANCELLED_LOADING.
                    if (cancelled
                            || (fileStore != null && fileStore.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastLoaded(playlist, filename);
                        } else {
                            // Reached when loadPlaylist returned no playlist, for example after
                            // setting STALE, NOT_FOUND or ERROR_LOADING; the broadcast carries
                            // whichever status is current.
                            broadcastNotLoaded(filename);
                        }
                    }
                } else {
                    // Taken for a null or empty filename; the error broadcast then carries no
                    // filename or the empty one.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                String playlistID = null;
                Playlist playlist = null;
                Playlist expandedPlaylist = null;
                // Snapshot of the static playlist, so a concurrent setCurrentPlaylist cannot swap
                // it out mid-expansion.
                Playlist localPlaylist = currentPlaylist;
                if (localPlaylist != null) {
                    playlistID = localPlaylist.id;
                    // Resource IDs that are absent from the intent default to 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean expandAndSave = false;

                    // The save flag is read only when the filename is not the empty string; a null
                    // filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        expandAndSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, localPlaylist.id);
                        return;
                    } else {
                        playlist = localPlaylist;
                    }

                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the current playlist's id and title, and the
                            // next lines copy its other metadata, so the expanded playlist keeps
                            // those and takes its tracks from the four resource arrays.
                            expander = new Playlist.PlaylistBuilder(localPlaylist.id, localPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.author = localPlaylist.author;
                                expander.artwork = localPlaylist.artwork;
                                expander.description = localPlaylist.description;
                                expander.category = localPlaylist.category;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked first, so a builder cancelled during addTracks or build is reported
                    // as cancelled even if it still produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // The audio service is told before the broadcast goes out;
                        // broadcastExpanded then replaces the current playlist and, if requested,
                        // saves it within this same job, moving the status on to SAVING and then
                        // SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        broadcastExpanded(expandedPlaylist, expandAndSave, filename);
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent reaches the worker, which
                // may be one loaded or expanded by an earlier queued job.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the file loaded, nothing was cancelled and the file is within
     * the age limit; every other outcome returns null after recording a status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistLoader();

        if (fileStore != null) {
            try {
                // Taken before load, so the time spent reading does not add to the measured age.
                long now = System.currentTimeMillis();
                fileStore.load(Audio542381_PlaylistManager.this, filename);
                if (!cancelled && !fileStore.isCancelled() && !fileStore.hasFailed()) {
                    long age = now - fileStore.timestamp;
                    // A timestamp in the future gives a negative age and also counts as stale. For
                    // example, with the one-day limit of 86,400,000 ms and a file saved 90,000,000
                    // ms earlier, the age exceeds the limit, the status becomes STALE and null is
                    // returned; with a limit of 0 the file is read whatever its age.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileStore.readPlaylist(Audio542381_PlaylistManager.this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (fileStore.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Any path that does not reach success, including a null playlist or a null or empty filename,
     * ends with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Replaces the load job's loader, so a later cancel or onDestroy acts on this save
            // loader.
            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore == null) {
                return;
            }
            try {
                fileStore.save(Audio542381_PlaylistManager.this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!success) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the preference in step; broadcasts that send the status must be sent
     * after this call.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", newStatus);
    }

    private void putStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current by the time the following broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Either filename or playlistID may be null, and a null one is left out; the status extra is
     * always present.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        String action = getPrefix() + "broadcast.ERROR";
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add status
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        // Broadcasts the error
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            String action = getPrefix() + "broadcast.PLAYLIST_LOADED";
            intent.setAction(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Add playlist id
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            // Broadcasts the Intent to receivers in this app.
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        String action = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add status
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist expandedPlaylist, boolean expandAndSave, String filename) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            String action = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
            intent.setAction(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Add playlist id

            Audio542381_PlaylistManager.currentPlaylist = expandedPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

            // Broadcasts the Intent to receivers in this app.
            broadcastManager.sendBroadcast(intent);
        }

        // Runs even when nothing was broadcast; savePlaylist then treats a null playlist as an
        // error.
        if (expandAndSave) {
            savePlaylist(expandedPlaylist, filename);
        }
    }

    /**
     * Sent only after save returned without an exception, when the status is already SAVED.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        String action = getPrefix() + "broadcast.PLAYLIST_SAVED";
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add file name
        intent.putExtra(EXTRA_FILENAME, filename);

        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(intent);
    }
}
