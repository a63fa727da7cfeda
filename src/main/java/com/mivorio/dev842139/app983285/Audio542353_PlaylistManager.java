/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action to
 * loadPlaylist, an inline expansion step or savePlaylist. Expansion and saving work on the static
 * currentPlaylist, which a successful load or expansion replaces. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so the static is* helpers can query
 * progress from other components. A cancel intent is intercepted in onStartCommand on the main
 * thread, marking the running loader or builder cancelled so the worker's checks stop the request.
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

public class Audio542353_PlaylistManager extends IntentService
{
  /**
   * All action, broadcast and extra names are built from this base; getPrefix exposes
   * ACTION_PREFIX to callers.
   */
  private static final String BASE_NAME="com.mivorio.dev842139.app983285.";
  private static final String ACTION_PREFIX=BASE_NAME+"Audio542353.PlaylistManager.";

  private static final String ACTION_LOAD=ACTION_PREFIX+"action.LOAD";
  private static final String ACTION_EXPAND=ACTION_PREFIX+"action.EXPAND";
  private static final String ACTION_SAVE=ACTION_PREFIX+"action.SAVE";
  private static final String ACTION_CANCEL=ACTION_PREFIX+"action.CANCEL";

  private static final String BROADCAST_ERROR=ACTION_PREFIX+"broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED=ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED=ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED=ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED=ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";

  private static final String EXTRA_FILENAME=BASE_NAME+"PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS=BASE_NAME+"PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID=BASE_NAME+"PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID=BASE_NAME+"PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID=BASE_NAME+"PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID=BASE_NAME+"PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING=BASE_NAME+"PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID=BASE_NAME+"PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS=BASE_NAME+"PlaylistManager.extra.STATUS";

  /**
   * Shared preferences file holding the last status under SP_STATUS; it outlives the service
   * instance, so readStatus can report the state after the service has stopped.
   */
  private static final String PREFS_NAME="com.mivorio.dev842139.app983285.Audio542353.PlaylistManager";
  private static final String SP_STATUS="STATUS";

  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so the playlist survives between service instances and other classes can read or set
   * it through getCurrentPlaylist and setCurrentPlaylist; load and expand replace it on success,
   * while expand and save read it.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
   * hence volatile; cancellation is signalled by setting the loader's state or calling the
   * builder's cancel.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Last status set by setStatus; broadcastError and the not-loaded broadcast send its name, so it
   * must be set before those calls.
   */
  private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
  /**
   * Set by a cancel intent; the load and expand paths check it before and after their work.
   */
  private volatile boolean cancelled;

  public Audio542353_PlaylistManager()
  {
    super("Audio542353_PlaylistManager");
  }

  /**
   * Passes a maximum age of 0, which makes loadPlaylist accept the stored playlist however old it
   * is; intents without the extra fall back to one day in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent loadIntent=new Intent(ACTION_LOAD,null,context,Audio542353_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME,filename);
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
    return loadIntent;
  }

  /**
   * Returns the playlist only when the load finished without cancellation or failure and passed
   * the age check. Otherwise it returns null and leaves STALE, ERROR_LOADING or NOT_FOUND for the
   * caller's broadcast, or leaves LOADING unchanged if the load was cancelled.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist=null;

    loader=new Playlist.PlaylistLoader();
    if (loader==null)
    {
      return playlist;
    }

    try
    {
      // The age is measured from the moment before the file is read, not after.
      long now=System.currentTimeMillis();
      loader.load(this,filename);
      if (!cancelled && !loader.isCancelled() && !loader.hasFailed())
      {
        long age=now-loader.timestamp;
        // A non-positive limit skips the check. Example: a limit of 86,400,000 ms and a timestamp
        // 7,200,000 ms before now give an age of 7,200,000, which is accepted; a timestamp later
        // than now gives a negative age, which is treated as STALE.
        if (maxAgeMillis<=0L || (age>=0L && age<=maxAgeMillis))
        {
          playlist=loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent sends the loaded broadcast.
          AudioService.onPlaylistLoaded(playlist);
        }
        else
        {
          setStatus(PlaylistStatus.STALE);
        }
      }
      else if (loader.hasFailed())
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  /**
   * Reads the persisted status so callers without the service instance can see it; returns UNKNOWN
   * when nothing is stored.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status=PlaylistStatus.UNKNOWN;
    SharedPreferences sp=context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
    if (sp!=null)
    {
      if (sp.contains(SP_STATUS))
      {
        // valueOf needs the stored text to match an enum constant name exactly; saveStatus stores
        // name(), so the values it writes round-trip.
        status=PlaylistStatus.valueOf(sp.getString(SP_STATUS,PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  public static String getPrefix()
  {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist=playlist;
  }

  /**
   * Saves through a PlaylistLoader wrapping the playlist. A null playlist, a null or empty
   * filename, or an IOException ends in ERROR_SAVING and an error broadcast; success sets SAVED
   * and broadcasts the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    boolean saveOK=false;

    if (playlist!=null && filename!=null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      loader=new Playlist.PlaylistLoader(playlist);
      if (loader!=null)
      {
        try
        {
          loader.save(this,filename);
          saveOK=true;
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }

    if (!saveOK)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename,null);
    }
  }

  /**
   * Updates the in-memory status and persists it synchronously with commit, so readStatus in
   * another component sees the change once this returns.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status=status;

    saveStatus(SP_STATUS,status);
  }

  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences sp=getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
    if (sp!=null)
    {
      SharedPreferences.Editor editor=sp.edit();
      if (editor!=null)
      {
        editor.putString(key,status.name());
        editor.commit();
      }
    }
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent i=new Intent();
    i.setAction(BROADCAST_PLAYLIST_SAVED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FILENAME,filename);
    broadcastManager.sendBroadcast(i);
  }

  /**
   * Carries the current status name so receivers can tell which step failed; the filename and
   * playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent i=new Intent();
    i.setAction(BROADCAST_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_STATUS,status.name());
    if (filename!=null)
    {
      i.putExtra(EXTRA_FILENAME,filename);
    }
    if (playlistId!=null)
    {
      i.putExtra(EXTRA_PLAYLIST_ID,playlistId);
    }
    broadcastManager.sendBroadcast(i);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * These three helpers read only the persisted status, so they report whatever the last setStatus
   * stored.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus status=readStatus(context);
    return status==PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status=readStatus(context);
    return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status=readStatus(context);
    return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
  }

  /**
   * broadcastManager must exist before onHandleIntent runs, because every broadcast goes through
   * it.
   */
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager=LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader is left alone while saving so an in-progress save is not cut off; otherwise pending
    // or running loads and expansions are marked cancelled before the service goes away.
    if (status!=PlaylistStatus.SAVING && loader!=null)
    {
      if (loader.isPending() || loader.isRunning())
      {
        loader.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if (expander!=null)
    {
      if (expander.isPending() || expander.isRunning())
      {
        expander.cancel();
      }
    }

    super.onDestroy();
  }

  /**
   * Runs on the worker thread, handling one intent at a time in arrival order, so load, expand and
   * save requests never overlap.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent!=null)
    {
      final String action=intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename=intent.getStringExtra(EXTRA_FILENAME);
        // The one-day default applies only when the extra is absent; createLoadIntent always sets
        // 0.
        final long maxAgeMillis=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DateUtils.DAY_IN_MILLIS);

        if (filename!=null && !"".equals(filename))
        {
          final Playlist newPlaylist=loadPlaylist(filename,maxAgeMillis);

          // Cancellation can arrive from onStartCommand at any time during the load, so it is
          // checked again here; a null loader or expander counts as not cancelled.
          if (!cancelled && (loader==null || !loader.isCancelled()) && (expander==null || !expander.isCancelled()))
          {
            if (newPlaylist!=null)
            {
              if (newPlaylist!=null)
              {
                Intent i=new Intent();
                i.setAction(BROADCAST_PLAYLIST_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced before the broadcast so receivers that call
                // getCurrentPlaylist get the new playlist.
                currentPlaylist=newPlaylist;
                i.putExtra(EXTRA_FILENAME,filename);
                i.putExtra(EXTRA_PLAYLIST_ID,newPlaylist.id);
                broadcastManager.sendBroadcast(i);
              }
            }
            else
            {
              Intent i=new Intent();
              i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // When the load returned null, the status left by loadPlaylist, for example STALE or
              // NOT_FOUND, tells receivers why.
              i.putExtra(EXTRA_STATUS,status.name());
              i.putExtra(EXTRA_FILENAME,filename);
              broadcastManager.sendBroadcast(i);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename,null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename,null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Expansion rebuilds the current playlist with tracks from four parallel string-array
        // resources whose ids come from the intent extras.
        final Playlist playlistToExpand=currentPlaylist;
        if (playlistToExpand!=null)
        {
          final String playlistId=playlistToExpand.id;
          final int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID,0);
          final int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
          final int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
          final int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
          final String saveFilename=intent.getStringExtra(EXTRA_FILENAME);
          // Saving requires the flag. An empty filename disables it, while a missing (null)
          // filename passes this check and then makes savePlaylist report ERROR_SAVING.
          final boolean saveAfterExpanding=!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);

          final Playlist expandedPlaylist;
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,playlistToExpand.id);
            expandedPlaylist=null;
            return;
          }
          else if (playlistToExpand!=null)
          {
            Resources resources=getResources();
            if (resources!=null)
            {
              expander=new Playlist.PlaylistBuilder(playlistToExpand.id,playlistToExpand.title);
              if (expander!=null)
              {
                // The four ids default to 0 when absent, so the intent must supply each of them
                // for these lookups to find their arrays.
                String[] files=resources.getStringArray(filesResId);
                String[] titles=resources.getStringArray(titlesResId);
                String[] descriptions=resources.getStringArray(descriptionsResId);
                String[] trackTypesStrings=resources.getStringArray(trackTypesResId);

                // Metadata is copied from the original so that only the track list changes.
                expander.description=playlistToExpand.description;
                expander.artwork=playlistToExpand.artwork;
                expander.author=playlistToExpand.author;
                expander.options=playlistToExpand.options;

                expandedPlaylist=expander.addTracks(files,titles,descriptions,trackTypesStrings).build();
              }
              else
              {
                expandedPlaylist=null;
              }
            }
            else
            {
              expandedPlaylist=null;
            }
          }
          else
          {
            expandedPlaylist=null;
          }

          // expander.cancel can be called from the main thread while tracks are being added, so
          // the builder is checked after build and a cancelled result is discarded.
          if (expander!=null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,playlistId);
            return;
          }

          if (expandedPlaylist!=null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService gets the expanded playlist before currentPlaylist is replaced and the
            // broadcast is sent.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist!=null)
            {
              Intent i=new Intent();
              i.setAction(BROADCAST_PLAYLIST_EXPANDED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist=expandedPlaylist;
              i.putExtra(EXTRA_PLAYLIST_ID,expandedPlaylist.id);
              broadcastManager.sendBroadcast(i);
            }

            // Saving happens after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
            // first and then either PLAYLIST_SAVED or an error.
            if (saveAfterExpanding)
            {
              savePlaylist(expandedPlaylist,saveFilename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null,playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null,null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // Status is marked SAVING before currentPlaylist is read; savePlaylist then records SAVED
        // or ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlistToSave=currentPlaylist;
        String filename=intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlistToSave,filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect while an earlier
   * request is still being handled on the worker thread.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId)
  {
    if (intent!=null)
    {
      final String action=intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        // The worker checks the flag, the loader state and the builder's cancellation at different
        // points, so all three are set.
        cancelled=true;
        if (loader!=null)
        {
          loader.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander!=null)
        {
          expander.cancel();
        }
        stopSelf();
      }
    }

    // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent,flags,startId);
  }
}
