/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread. Each
 * outcome is announced through local broadcasts and mirrored into private SharedPreferences, which
 * readStatus and the is* helpers read. onHandleIntent dispatches on the action. Load reads a file
 * through PlaylistLoader and checks its age. Expand adds resource string arrays to currentPlaylist
 * through PlaylistBuilder. Save writes currentPlaylist to a file. The static currentPlaylist is
 * shared state that load and expand replace on success. Cancellation arrives through
 * onStartCommand, which sets volatile flags that the worker checks between steps.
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
 * An {@link IntentService} subclass for loading playlists asynchronously
 */
public class Audio542351_PlaylistManager extends IntentService
{
  /**
   * Passed to the superclass constructor as the name of the worker thread.
   */
  private static final String WORKER_THREAD_NAME = "Audio542351_PlaylistManager";

  /**
   * SharedPreferences file that holds the persisted status; getPrefix returns this name followed
   * by a dot.
   */
  private static final String PREFS_NAME =
    "com.mivorio.dev842139.app983285.Audio542351.PlaylistManager";
  /**
   * Key under which putStatus stores the PlaylistStatus enum name.
   */
  private static final String PK_STATUS = "STATUS";

  /**
   * LOAD, EXPAND and SAVE do their work in onHandleIntent, while CANCEL is acted on in
   * onStartCommand and does nothing once it reaches the worker queue.
   */
  private static final String ACTION_LOAD =
    "com.mivorio.dev842139.app983285.Audio542351.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND =
    "com.mivorio.dev842139.app983285.Audio542351.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE =
    "com.mivorio.dev842139.app983285.Audio542351.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL =
    "com.mivorio.dev842139.app983285.Audio542351.PlaylistManager.action.CANCEL";

  /**
   * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers registered in this
   * process get them.
   */
  private static final String BROADCAST_PLAYLIST_LOADED =
    "com.mivorio.dev842139.app983285.Audio542351.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    "com.mivorio.dev842139.app983285.Audio542351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
    "com.mivorio.dev842139.app983285.Audio542351.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
    "com.mivorio.dev842139.app983285.Audio542351.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR =
    "com.mivorio.dev842139.app983285.Audio542351.PlaylistManager.broadcast.ERROR";

  /**
   * Extras for the start intents and the broadcasts; the resource ID extras read as 0 when absent.
   */
  private static final String EXTRA_FILENAME =
    "com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
    "com.mivorio.dev842139.app983285.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS =
    "com.mivorio.dev842139.app983285.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID =
    "com.mivorio.dev842139.app983285.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID =
    "com.mivorio.dev842139.app983285.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
    "com.mivorio.dev842139.app983285.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.mivorio.dev842139.app983285.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.mivorio.dev842139.app983285.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.mivorio.dev842139.app983285.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Created in onCreate, which runs before any intent is handled.
   */
  private LocalBroadcastManager broadcaster;
  /**
   * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
   * on the main thread to cancel work.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status;

  /**
   * Static so the playlist outlives a single service instance; expand and save both start from it.
   */
  private static Playlist currentPlaylist;


  public Audio542351_PlaylistManager()
  {
    super(WORKER_THREAD_NAME);
    // Only the in-memory field is set here; nothing is written to preferences until setStatus is
    // called.
    status = PlaylistStatus.UNKNOWN;
  }


  /**
   * Creates an intent to invoke {@link #onHandleIntent(android.content.Intent)} with the load
   * action
   *
   * @param context
   *         The application context
   * @param fn
   *         The name of the file to load (no path)
   *
   * @return an {@link android.content.Intent} initialized with the load action, filename,
   * and a max age of 0.
   */
  static Intent createLoadIntent(Context context, String fn)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context,
      Audio542351_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fn);
    // A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
    // extra gets DateUtils.DAY_IN_MILLIS in onHandleIntent.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }


  /**
   * Loads the playlist. This method blocks until loading is complete.
   *
   * @return a Playlist or null if cancelled, an error occurred, or the playlist is stale.
   */
  private Playlist loadPlaylist(String fn, long maxMs)
  {
    // Kept in the field rather than a local so that onStartCommand and onDestroy can mark an
    // in-progress load as cancelled.
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;

    if (loader != null)
    {
      try
      {
        long now = System.currentTimeMillis();
        loader.load(this, fn);
        // On cancellation it returns null without setting a status; onHandleIntent then reports
        // CANCELLED_LOADING. A failed read is ERROR_LOADING.
        if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        if (cancelled || loader.isCancelled() || loader.hasFailed()) return playlist;
        // Example: with loader.timestamp 4,000, now 10,000 and maxMs 5,000, age is 6,000, which
        // exceeds 5,000, so the result is STALE; a timestamp later than now gives a negative age
        // and is also STALE.
        long age = now - loader.timestamp;
        if (maxMs > 0 && (age < 0 || age > maxMs))
        {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }

        // The playlist is read only after the cancel, failure and age checks pass, and FRESH is
        // set before AudioService is told.
        playlist = loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);

        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException e)
      {
        // This catch has to come before the IOException catch because FileNotFoundException is a
        // subclass of IOException; a missing file is reported as NOT_FOUND, not as a load error.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }


  /**
   * Returns the last persisted status, or UNKNOWN when none was ever written; valueOf throws
   * IllegalArgumentException if the stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PK_STATUS))
    {
      String sn = prefs.getString(PK_STATUS, PlaylistStatus.UNKNOWN
        .name());
      status = PlaylistStatus.valueOf(sn);
    }
    return status;
  }


  public static String getPrefix()
  {
    return PREFS_NAME + ".";
  }


  /**
   * Sets the current playlist
   *
   * @param playlist
   *         The playlist to set
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    // Replaces the shared playlist that later expand and save actions use.
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename sets ERROR_SAVING and broadcasts an error.
   * Otherwise it marks SAVING, writes the file and then broadcasts SAVED, or ERROR_SAVING on an
   * IOException.
   */
  private void savePlaylist(Playlist pl, String fn)
  {
    if (pl == null || fn == null || "".equals(fn))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fn, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);

    // Replaces any loader left from an earlier load, and onDestroy does not cancel it while status
    // is SAVING.
    loader = new Playlist.PlaylistLoader(pl);
    if (loader == null) return;
    try
    {
      loader.save(this, fn);

      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(fn);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fn, null);
    }
  }


  /**
   * Saves the {@link #status} to {@link SharedPreferences}. Client code can query the {@link
   * SharedPreferences} for current status.
   */
  private void setStatus(PlaylistStatus status)
  {
    // The in-memory field is updated first because broadcastError and the not-loaded broadcast
    // read status.name(), so setStatus must run before them.
    this.status = status;
    putStatus(PK_STATUS, status);
  }

  private void broadcastSaved(String fn)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fn);
    broadcaster.sendBroadcast(intent);
  }


  /**
   * Saves the specified key/status-name into {@link SharedPreferences}
   *
   * @param key
   *         The key to save the status under
   * @param status
   *         The status to save
   */
  private void putStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit() writes synchronously on the calling thread, so the new status is stored by the
        // time setStatus returns.
        editor.commit();
      }
    }
  }


  /**
   * Broadcasts an error message
   */
  private void broadcastError(String fn, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the status that the caller has just set, for example ERROR_SAVING or
    // CANCELLED_EXPANDING.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fn != null)
    {
      intent.putExtra(EXTRA_FILENAME, fn);
    }
    if (playlistId != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }


  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }


  /**
   * These helpers use the persisted status rather than the service field, so any component with a
   * Context can call them without holding a service reference.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }


  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status
      == PlaylistStatus.EXPANDING;
  }


  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status
      == PlaylistStatus.EXPANDING;
  }


  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }


  @Override
  public void onDestroy()
  {
    // Some high-level housekeeping when we're stopped
    if (status != PlaylistStatus.SAVING)
    {
      if (loader != null)
      {
        if (loader.isRunning() || loader.isPending())
        {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
      }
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
    if (intent == null) return;

    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      final String fn = intent.getStringExtra(EXTRA_FILENAME);
      // Defaults to one day when the extra is absent; createLoadIntent always passes 0 instead.
      final long maxMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
      if (fn == null || "".equals(fn))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fn, null);
        return;
      }

      Playlist pl = loadPlaylist(fn, maxMs);
      // Cancellation is checked before the null result so that a cancelled load reports
      // CANCELLED_LOADING through the error broadcast rather than NOT_LOADED.
      if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander
        .isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fn, null);
        return;
      }

      if (pl == null) // status was set by loadPlaylist
      {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is the one loadPlaylist left behind, such as STALE, NOT_FOUND or
        // ERROR_LOADING.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, fn);
        broadcaster.sendBroadcast(i);
        return;
      }

      // Broadcast that the playlist is loaded
      if (pl != null)
      {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is replaced only after a load succeeds.
        currentPlaylist = pl;
        i.putExtra(EXTRA_FILENAME, fn);
        i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        broadcaster.sendBroadcast(i);
      }
    }
    else if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist pl = currentPlaylist;

      if (pl == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = pl.id;
      // The caller must supply all four array resource IDs; an absent extra yields 0, which is not
      // a valid resource ID, so getStringArray throws Resources.NotFoundException.
      int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String fn = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename passes the empty-string test, so with the save flag set it reaches
      // savePlaylist, which then reports ERROR_SAVING.
      boolean doSave = !"".equals(fn) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      Playlist newPl = null;
      // Checked before any resources are read, so a cancel that arrived earlier skips the build
      // entirely.
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, pl.id);
        return;
      }
      else if (pl != null)
      {
        Resources resources = getResources();
        if (resources == null)
        {
          newPl = null;
        }
        else
        {
          // Kept in the field so that onStartCommand and onDestroy can cancel it while addTracks
          // or build is running.
          expander = new Playlist.PlaylistBuilder(pl.id, pl.title);
          if (expander != null)
          {
            String[] files = resources.getStringArray(filesId);
            String[] titles = resources.getStringArray(titlesId);
            String[] descriptions = resources.getStringArray(descsId);
            String[] trackTypes = resources.getStringArray(typesId);

            // The expander starts with the current playlist's arrays before addTracks is given the
            // resource arrays.
            expander.files = pl.files;
            expander.descriptions = pl.descriptions;
            expander.titles = pl.titles;
            expander.trackTypes = pl.trackTypes;

            // Builds a new Playlist with the same id and title; the original pl object is not
            // replaced here.
            newPl = expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
          else
          {
            newPl = null;
          }
        }
      }
      // Checked after the build so that a cancel arriving mid-build discards the result instead of
      // publishing it.
      if (expander != null && expander.isCancelled())
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }

      if (newPl != null)
      {
        // AudioService is notified before currentPlaylist is replaced and before the EXPANDED
        // broadcast is sent.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(newPl);
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }

      if (newPl != null)
      {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = newPl;
        i.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
        broadcaster.sendBroadcast(i);
      }

      // The save runs after the expanded broadcast, so the persisted status moves from EXPANDED to
      // SAVING and then to SAVED or ERROR_SAVING.
      if (doSave) savePlaylist(newPl, fn);

    }
    else if (ACTION_SAVE.equals(action))
    {
      // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when the input is
      // rejected.
      setStatus(PlaylistStatus.SAVING);
      Playlist pl = currentPlaylist;
      String fn = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(pl, fn);
    }
    else if (ACTION_CANCEL.equals(action))
    {
      // cancelling is handled in onStartCommand
    }
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // This runs on the main thread as the intent arrives, before it is queued, so a cancel can
      // reach a load or expansion that is already running on the worker.
      if (ACTION_CANCEL.equals(action))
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

        stopSelf();
      }
    }
    // The superclass queues every intent for onHandleIntent, including CANCEL, which is then
    // ignored there.
    return super.onStartCommand(intent, flags, startId);
  }
}
