/*
 * Shows one playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, with AudioCacheService bound alongside for downloads and cached files. onCreate
 * either builds the playlist from the track resource arrays or asks Audio542347_PlaylistManager to
 * load or expand it; the manager's answers arrive as local broadcasts in PlaylistManagerReceiver,
 * which installs the list, syncs it with the service and redraws. onStart binds both services and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters them.
 * currentPlaylist is shared with the service through setPlaylist, and the service's broadcasts
 * flow back through AudioServiceReceiver into the seek bar, time labels, title and play/pause
 * buttons. Row context menus lead to a two-dialog track info lookup, a two-step permission path
 * for setting sounds, sharing and cache actions, while shuffle and repeat modes are kept in
 * SharedPreferences.
 */
package com.mivorio.dev842139.app983285;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the click listener for the control buttons and as the row click and context
 * menu listener of PlaylistAdapter, so user input arrives through onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio542347 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean flag = true;
    /**
     * Static instance shared by every Audio542347; isParentReachable asks it whether the current
     * theme matches the material one.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    /**
     * Last toolbar background reported by onToolbarSwatchReady, which also paints it onto the
     * music controls layout.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even while the title view is missing.
     * refreshPlaybackUi and the Stopped and NOW_PLAYING_TEXT_CHANGED broadcast handlers compare it
     * with R.string.no_track to decide whether to overwrite the title, and it survives recreation
     * through the instance state bundle under StatusText.
     */
    private String statusText;
    /**
     * Playback service taken from the binder in playbackConnection and cleared in onDestroy. It
     * stays null until the first bind completes, which is why nearly every method checks it before
     * use.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so one start registers one instance of each.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Cache service from cacheConnection. While it is null, the download and delete actions fall
     * back to starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache status check; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Snapshot of what the track info dialog shows. showTrackInfo fills these, onPrepareDialog
     * copies them into the view, and onSaveInstanceState and onCreate carry them across recreation
     * so dialog 2 can be rebuilt with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. onPrepareDialog reads it to
     * choose a metadata task; it is saved as a parcelable so a recreated activity starts the
     * lookup again, and it is cleared once the result is shown or the lookup is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task behind dialog 3. Cancelling dialog 3 or destroying the activity
     * cancels it with interruption allowed.
     */
    AsyncInfoTask infoTask;
    /**
     * Stream address for which the HTML metadata lookup is skipped: when a live stream's uri
     * equals it, onPrepareDialog shows the track info with empty metadata right away. Persisted
     * under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need expanding by the playlist manager. It selects
     * loading a saved playlist over building one in onCreate, enables the reload in onRestart, and
     * makes onStop save the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and the service exist; consumed by
     * onServiceConnected or refreshList, whichever first sees both. onCreate sets it false.
     */
    private boolean playFirstTrack;
    /**
     * Set by onRetainCustomNonConfigurationInstance and reset in every onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu; null before the menu is created or when
     * needRefreshAction is false, in which case startProgress can only remember the request.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a startProgress call made while refreshItem was null; onCreateOptionsMenu replays
     * it once the refresh item exists. Saved in the instance state so a pending spinner survives
     * rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Playlist shown by the adapter and handed to the service. It is replaced when the playlist
     * manager broadcasts a loaded or expanded list, and by the service's own instance in
     * onServiceConnected when that one is the same playlist.
     */
    private Playlist currentPlaylist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name used as share text fallback; -1 until onCreate fills it with
     * ResourceUtil's default title resource.
     */
    int appNameRes = -1;
    /**
     * A sound request waiting for a permission answer: type 1 ringtone, 2 notification, 3 alarm,
     * plus the playlist index; -1 means none. Both survive the confirm dialog, the system settings
     * screen and the runtime permission prompt, and every refusal path resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlaybackType playbackType = PlaybackType.STREAM;
    /**
     * Single toast reused by showToast, created on first use.
     */
    private Toast toast = null;
    /**
     * Control colors; applyColors replaces these defaults from the toolbar theme or swatch.
     * activeColor tints buttons and time text, inactiveColor the shuffle and repeat indicators
     * when their mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound turns true when playbackConnection connects. bindRequested marks a bind call in
     * flight so onStart does not bind twice before the connection arrives; onStop unbinds when
     * either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu entries and their handlers; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Current blink phase; starting false means the first blinker tick hides the time.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; showTrackInfo and onPrepareDialog post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent extra AutoPlayTrack, read only on a fresh start; -1 means
     * none. It is played once, by whichever of onServiceConnected or refreshList finds both
     * playlist and service, then reset.
     */
    private int autoPlayTrack = -1;

    // Connection to the media playback service
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder wraps the service in serviceRef; get() may give null, so everything
            // after refreshPlaybackUi checks audioService for null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // refreshPlaybackUi runs before any playlist swap, so the seek bar, times and buttons
            // first reflect the service as found; they are reset when it is playing another list.
            refreshPlaybackUi();

            // A service already paused on this playlist makes the current time blink, the same cue
            // the Paused broadcast gives.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (currentPlaylist != null && audioService != null) {
                // Use the service's playlist if it is the same one, otherwise hand ours over
                Playlist playlist = audioService.getPlaylist();
                // A non-empty service playlist that is the same list replaces ours, so the rows
                // show the service's current index and state; a different list is left alone and
                // keeps playing. A missing or empty service playlist receives ours.
                if (playlist != null && playlist.size() != 0) {
                    if (currentPlaylist.isSameAs(playlist)) {
                        currentPlaylist = playlist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // If a track was requested by this activity, play it now
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            // Indicators are refreshed after binding, since getShuffleMode and getRepeatMode can
            // fall back on the service when no saved value is read.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, and
            // because bindRequested stays set, the next bind happens only after onStop has reset
            // it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Runs on each connect: selectFile with audio_cache.dat first, then mergeAndDelete
            // with this activity's Audio542347_cache.dat.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio542347_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its reference here; only the flag and cacheApi are cleared.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /*
     * Toggles the visibility of the current time text view to give the effect of blinking
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after each tick: starting from false, successive ticks set INVISIBLE,
                // VISIBLE, INVISIBLE and so on. stopBlinking forces VISIBLE afterwards.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /*
     * Periodically updates the seek bar and the current time while playing
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio542347.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /*
     * Creates a descriptive string based on the AudioItem's properties
     */

    private String describeItem(AudioItem item) {
        String desc = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                desc = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    desc += " (";
                    if (hasAlbum) {
                        desc += album;
                        if (hasArtist) {
                            desc += ", " + artist;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasArtist) {
                        desc += artist;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                }
                if (item.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /*
     * Sets a sound once the storage permission is granted, asking for it first if needed
     */

    private void setSoundWithPermission(int whichSound, int index) {
        pendingPermissionType = whichSound;
        pendingPermissionIndex = index;
        boolean hasPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            // When the platform wants a rationale, the system prompt only appears after the user
            // confirms the dialog; declining or cancelling drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale =
                        getString(R.string.file_save_permission_request);
                showConfirmDialog(rationale,
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  ActivityCompat.requestPermissions(Audio542347.this,
                                                                                    new String[]{
                                                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                    pendingPermissionType);
                                                  break;
                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                                  // User said no, so reset
                                                  pendingPermissionType = -1;
                                                  pendingPermissionIndex = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          // User said no, so reset
                                          pendingPermissionType = -1;
                                          pendingPermissionIndex = -1;
                                      }
                                  });
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, whichSound);
            }
        } else {
            // Any value other than 1, 2 or 3 sets nothing but still clears the pending request.
            switch (whichSound) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks Audio542347_PlaylistManager to read Audio542347_playlist.json; the answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED local broadcast to PlaylistManagerReceiver, the
     * latter leading to expandPlaylist. onCreate and onRestart pass 86400000 ms (24 hours) as
     * maxAgeMillis, and onCreate passes 0 while a track info dialog is showing or pending.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Ask the playlist manager to load it from file
        Intent intent = new Intent("com.mivorio.dev842139.app983285.Audio542347.PlaylistManager.action.LOAD", null, this,
                Audio542347_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME", "Audio542347_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /*
     * Fills the track info fields from the item and the optional stream metadata, then shows the
     * track info dialog
     */

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio542347.this.removeDialog(3);
                    String shoutCast = "";
                    // Without stream metadata only the item title is shown and the Shoutcast text
                    // stays empty. With metadata, a non-empty stream title is appended after a
                    // blank line, and online status, current and unique listeners, peak, maximum
                    // and bitrate go one per line into the Shoutcast text.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        Audio542347.this.trackInfoTitle = item.title;
                    } else {
                        // Could retrieve stream metadata, so build the
                        // information and put it in the Shoutcast field
                        String newline = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0) {
                            Audio542347.this.trackInfoTitle = item.title + newline + newline
                                                              + metadata.getStreamTitle();
                        } else {
                            Audio542347.this.trackInfoTitle = item.title;
                        }
                        shoutCast = Audio542347.this.getString((metadata.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)) + newline
                                    + Audio542347.this.getString(
                                R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners)
                                    + newline
                                    + Audio542347.this.getString(R.string.metadata_peak_listeners,
                                                                 metadata.peakListeners) + newline
                                    + Audio542347.this.getString(R.string.metadata_max_listeners,
                                                                 metadata.maxListeners) + newline
                                    + Audio542347.this.getString(R.string.metadata_bitrate,
                                                                 metadata.bitrate);
                    }
                    Audio542347.this.trackInfoShoutcast = shoutCast;
                    Audio542347.this.trackInfoArtist = "";
                    Audio542347.this.trackInfoAlbum = "";
                    Audio542347.this.trackInfoYear = "";
                    Audio542347.this.trackInfoDescription = item.description;
                    // The scroll offset is reset so new content starts at the top, and
                    // showingTrackInfo lets onPrepareDialog fill the view and onSaveInstanceState
                    // keep it.
                    Audio542347.this.trackInfoScrollY = 0;
                    Audio542347.this.showingTrackInfo = true;
                    Audio542347.this.showDialog(2);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Each helper resets a single piece of track info state; stopTrackInfoLookup only drops the
     * reference and does not cancel the task.
     */
    void stopTrackInfoLookup() { infoTask = null; }
    void updateTrackInfoDialog() { trackInfoScrollY = 0; }
    void clearTrackInfoRequest() { pendingTrackItem = null; }

    /*
     * Sets the correct indicator on the screen for the current shuffle mode
     */

    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = inactiveColor;
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /*
     * Sets the shuffle mode on the playlists, saves it to preferences, and displays a toast with
     * the optional text
     */

    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Update playlist (if it exists)
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            // Shuffling happens only when switching to SHUFFLE; switching to SEQUENTIAL just
            // records the mode and leaves the order as it is.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        // Update service playlist
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when there is no currentPlaylist or its
                // order differs from currentPlaylist's, so a list already shuffled above is not
                // shuffled a second time.
                boolean shouldShuffle = currentPlaylist == null || !playlist.hasSameOrder(currentPlaylist);
                if (shouldShuffle) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name and parsed back with valueOf in getSavedShuffleMode;
                // commit writes synchronously before the toast appears.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /*
     * Sets the correct indicator on the screen for the current repeat mode
     */

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color = inactiveColor;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor,
                                              PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /*
     * Sets the repeat mode on the service and playlist, saves it to preferences, and displays a
     * toast with the optional text
     */

    private void applyRepeatMode(Playlist.RepeatMode newRepeatMode, String toastText) {
        // Update service with the new value
        if (audioService != null) {
            // The service gets the mode through setRepeatMode while the playlist field is written
            // directly; persisting it as REPEAT_MODE makes getRepeatMode return it from then on.
            audioService.setRepeatMode(newRepeatMode);
        }
        // Update playlist (if it exists)
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = newRepeatMode;
        }
        updateRepeatIcon(newRepeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /*
     * Displays the passed text with confirm and decline buttons
     */

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share clickListener, which tells them apart by its which argument;
        // cancelListener covers dismissal by back or an outside touch, where no button fires.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /*
     * Shows either the play or the pause button, depending on whether this playlist is playing
     */

    private void updatePlayPauseButtons(boolean status) {
        // Pause is shown and play hidden only when status is true and the service is playing this
        // activity's playlist; otherwise the reverse. The views are looked up on first use and
        // cached.
        boolean playing = status && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((playing ? View.GONE : View.VISIBLE));
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((playing ? View.VISIBLE : View.GONE));
        }
    }

    private boolean differsFromLastBadHtml(String newHtml) {
        // True only for a non-null uri that differs from lastBadHtml; with lastBadHtml null every
        // non-null uri differs.
        boolean differs = newHtml != null && !newHtml.equals(lastBadHtml);
        return differs;
    }

    /*
     * Checks whether the cached file with the given name exists
     */

    private boolean cachedFileExists(String fileName) {
        // Resolves the name to a path through the cache service and checks the disk; false when
        // the service is not bound or the name is null or empty. CacheSyncTask calls it from its
        // background thread.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /*
     * Asks the user to allow this app to modify the system settings
     */

    private void requestWriteSettings(int whichSound, int index) {
        // First permission step on Android M and above: stores the pending request and, on
        // confirm, opens the system screen for changing system settings for this package with
        // request code 50. onActivityResult picks that code up and continues with
        // setSoundWithPermission if the permission was granted.
        pendingPermissionType = whichSound;
        pendingPermissionIndex = index;
        String rationale =
                getString(R.string.write_settings_permission_request);
        showConfirmDialog(rationale,
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          Intent intent =
                                                  new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:com.mivorio.dev842139.app983285"));
                                          startActivityForResult(intent, 50);
                                          break;
                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                          pendingPermissionType = -1;
                                          pendingPermissionIndex = -1;
                                          break;
                                  }
                              }
                          }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User said no, so reset
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /*
     * Brings the passed playlist in line with the service's playlist and hands it to the service
     */

    private void syncServicePlaylist(Playlist playlist) {
        // With a service playlist that does not match currentPlaylist and is not the same list as
        // playlist, it returns without changes so the service keeps playing its list. When it is
        // the same list, the current index is aligned with the service's current track. In every
        // other case playlist takes the service's player state, and it is then handed to the
        // service; with no service playlist it is handed over directly.
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                if (!serviceList.matches(currentPlaylist)) {
                    if (!serviceList.isSameAs(playlist)) {
                        return;
                    }
                    // Make sure the current track is the same as the service's current track
                    int pos = serviceList.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(serviceList.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            pos = playlist.indexOf(serviceItem);
                            if (pos == -1) {
                                pos = playlist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    if (playlist.isValidIndex(pos)) {
                        playlist.setCurrentIndex(pos);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /*
     * Displays text messages to the user via a single reused toast
     */

    private void showToast(String toastText) {
        // Null or empty text shows nothing. One Toast is kept and its text replaced, so quick
        // shuffle or repeat taps update a single toast.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /*
     * Applies colors to the playback controls depending on the current theme to provide
     * sufficient contrast
     */

    private void applyColors(int primaryColor) {
        // primaryColor -1 means take the active color from the toolbar theme; when the theme has
        // no toolbar_theme attribute, activeColor keeps its previous value. inactiveColor is
        // derived from activeColor through the same themed context, or equals it when there is
        // none. Buttons, title and time labels get activeColor; shuffle and repeat start inactive
        // and are recolored by their update methods.
        if (primaryColor == -1) {
            // Find current theme's toolbar color as primary
            int toolThemeID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolThemeID != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolThemeID);
                primaryColor = ThemeUtils.getActiveColor(themedContext);
                activeColor = primaryColor;
            }
        } else {
            activeColor = primaryColor;
        }
        // All other colors are based on the primary color
        inactiveColor = activeColor;
        int toolThemeID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolThemeID != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolThemeID);
            inactiveColor = ThemeUtils.getInactiveColor(themedContext, activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /*
     * Asks the background service to set this sound as the ringtone, notification or alarm sound
     */

    private void setRingtone(int index, int type) {
        // Checks in order: external storage mounted, a playlist, a valid index with an item, not a
        // live stream, and, for ringtones only, a phone-capable device. The first failed check
        // shows a long toast and stops. On success the work goes to SetRingtoneService with the
        // item, the playlist folder and the RingtoneManager type; SetRingtoneReceiver listens for
        // its RINGTONE_SET and ERROR actions.
        String errorMsg = null;
        // Make sure external storage is available; if not, we cannot save the file
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(index)) {
                    item = currentPlaylist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                       getSoundTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        // User is trying to set a ringtone with no phone
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev842139.app983285.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.mivorio.dev842139.app983285.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    serviceIntent.putExtra("com.mivorio.dev842139.app983285.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                    return;
                } else {
                    errorMsg = getString(R.string.error_could_not_get_selected_item);
                }
            } else {
                errorMsg = getString(R.string.error_no_playlist);
            }
        } else {
            errorMsg = getString(R.string.unable_to_set_no_external_storage,
                                 getSoundTypeName(type));
        }
        if (errorMsg != null) {
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /*
     * Asks the service to play the specified track, switching playlists and starting it if needed.
     */

    private void playTrack(int clickedPosition) {
        // Marks the index as current, then reads the item from the adapter, so adapter positions
        // must equal playlist indices. Nothing plays when the adapter has no item there or the
        // service is null.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(clickedPosition);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(clickedPosition) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio542347.this,
                                           audioService.getClass());
            // The play intent carries the index. Clearing titleView makes the next
            // refreshPlaybackUi look the view up again and overwrite the title with the service's
            // now playing text. When not bound, the same intent is used to bind and the connection
            // callback refreshes the UI.
            playIntent.putExtra("com.mivorio.dev842139.app983285.extra.TRACK_INDEX", clickedPosition);
            startService(playIntent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Yields audio_event.
     */
    private static String analyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, so
     * callers pass only the three types setRingtone receives.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void setTrackTitle(String status) {
        // Stored even when the view is missing, so later comparisons and the saved state see the
        // text.
        statusText = status;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    /*
     * Asks the playlist manager to expand the current playlist
     */

    private void expandPlaylist() {
        // Stores an empty playlist shell (key, automatic load mode, current shuffle and repeat
        // modes, this class name as id) as the manager's current playlist, then sends the ids of
        // the four track resource arrays for the manager to fill it. SAVE_AFTER_EXPANDING asks it
        // to write Audio542347_playlist.json afterwards. The spinner started here stops on
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        Intent intent = new Intent("com.mivorio.dev842139.app983285.Audio542347.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(),
                                   Audio542347_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio542347/playlist_4";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio542347_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio542347_track_files);
        intent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio542347_track_titles);
        intent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio542347_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio542347_track_types);
        intent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME", "Audio542347_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(intent);
        startProgress();
    }

    /*
     * Creates the adapter that renders the items in the RecyclerView, or simply refreshes them,
     * then plays a requested track if the service is not busy with this playlist
     */

    private void refreshList() {
        // A missing recycler ends it early. The adapter is created once and later only given the
        // new playlist, after which the saved scroll index is restored.
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this,
                                                    this, currentPlaylist,
                                                    R.layout.audio_list_row_audio542347));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // Restore scroll position
        restoreScrollPosition();

        // A pending track plays only if the service is stopped, or paused on a different playlist,
        // so paused playback of this list is not restarted. Example: service paused on this list
        // and autoPlayTrack 3: nothing plays and the request is dropped. With no playlist or no
        // service both requests stay pending for onServiceConnected.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist playlist = audioService.getPlaylist();
                boolean playlistsAreEqual =
                        currentPlaylist.isSameAs(playlist);
                boolean notPlaying = (audioService.isStopped()
                        || (audioService.isPaused() && !playlistsAreEqual));
                if (notPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstTrack) {
                Playlist playlist = audioService.getPlaylist();
                boolean playlistsAreEqual =
                        currentPlaylist.isSameAs(playlist);
                boolean notPlaying = (audioService.isStopped()
                        || (audioService.isPaused() && !playlistsAreEqual));
                if (notPlaying) {
                    playTrack(0);
                }
            } else {
                return;
            }
            playFirstTrack = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences file for the shuffle and repeat modes, separate from the activity's
        // own getPreferences file that holds the scroll position.
        return getSharedPreferences("com.mivorio.dev842139.app983285.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // getSavedRepeatMode returns null only when no preferences object is returned and
        // otherwise defaults to OFF, so the playlist and service fallbacks apply only in that
        // case.
        Playlist.RepeatMode result = getSavedRepeatMode();
        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = getSavedShuffleMode();
        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode value = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String valueStr =
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            value = Playlist.RepeatMode.valueOf(valueStr);
        }
        return value;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode value = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String valueStr = prefs.getString("PLAYLIST_MODE",
                                              Playlist.ShuffleMode.SEQUENTIAL.name());
            // As with the repeat mode, a stored name that is not a ShuffleMode constant makes
            // valueOf throw IllegalArgumentException.
            value = Playlist.ShuffleMode.valueOf(valueStr);
        }
        return value;
    }

    /*
     * Gets the saved scroll position from preferences and scrolls the RecyclerView to it
     */

    private void restoreScrollPosition() {
        // Reads listIndex from the activity's private preferences, 0 when absent; nothing scrolls
        // without a layout manager.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /*
     * Saves the current scroll position and playlist state in preferences, so they can be
     * restored the next time the activity is loaded
     */

    private void saveScrollPosition() {
        // Stores the first fully visible row, or 0 when none is (NO_POSITION). With a playlist it
        // also stores the player state name and current index. commit writes synchronously.
        if (layoutManager != null) {
            int index =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        editor.putString("playerState",
                                         currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when service and playlist both exist and the service's playlist is the same
        // list; AudioServiceReceiver, the seek bar and the prev and next buttons act on the
        // service only when it holds.
        boolean playingThisList = audioService != null && currentPlaylist != null
                                  && currentPlaylist.isSameAs(audioService.getPlaylist());
        return playingThisList;
    }

    private boolean canWriteSettings() {
        // Below Android M there is no runtime check for changing system settings, so it reports
        // true.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /*
     * Determines whether the device we're running on has a cellular phone
     */

    private boolean isCellularPhone() {
        // A null TelephonyManager counts as a phone; only an explicit PHONE_TYPE_NONE gives false,
        // which hides the ringtone menu entry and refuses ringtones in setRingtone.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = false;
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;
    }

    /*
     * Determines whether external storage is available
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /*
     * Puts this activity into the "progress" state, showing that it's expanding the playlist
     */

    private void startProgress() {
        // Puts an indeterminate progress view in the refresh action. Before onCreateOptionsMenu
        // has run there is no item, so the request is remembered in startProgressWhenReady
        // instead.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /*
     * Takes this activity out of "progress" state, showing that expanding the playlist is complete
     */

    private void stopProgress() {
        // Removing the action view restores the refresh icon; a deferred request is dropped as
        // well.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /*
     * Updates currently displayed progress time, duration time, seek bar, and play button
     */

    private void refreshPlaybackUi() {
        // Looked up on each call because onStop nulls the field. Without a service, or with one
        // playing another list, everything resets to 0:00 and no_track. With this list but not
        // prepared only the progress resets; when prepared, max and progress come from duration
        // and position (-1 meaning unknown, shown as 0:00) and the one-second progressUpdater
        // starts if playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Get the current status and display in title bar
                    if (titleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    String elapsedTime = "0:00";
                    int elapsed = audioService.getCurrentPosition();
                    if (elapsed != -1) {
                        seekBar.setProgress(elapsed);
                        elapsedTime = TimeFormat.format(elapsed);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(elapsedTime);
                    String totalTime = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    }
                    setTotalTime(totalTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Can't get update, so just reset it to 0
                    seekBar.setProgress(0);
                }
                // Only user drags seek the service; the updater's own setProgress calls also reach
                // onProgressChanged but with fromUser false.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Reset the values
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                String zeroTime = "0:00";
                setCurrentTime(zeroTime);
                setTotalTime(zeroTime);
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn so the adapter reflects that the service no longer plays this
                // list.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the playlist to the manager through its static current playlist before starting the
     * service that writes Audio542347_playlist.json; PlaylistManagerReceiver takes no action on
     * PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        // Ask the playlist manager to save it to file
        Intent intent = new Intent("com.mivorio.dev842139.app983285.Audio542347.PlaylistManager.action.SAVE", null, this,
                                   Audio542347_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME", "Audio542347_playlist.json");
        Audio542347_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /*
     * Stops blinking the current time and makes it visible again
     */

    private void stopBlinking() {
        // Needs currentTimeView already found; the view is made visible again because the blinker
        // may have stopped in its hidden phase.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id carries the playlist position, which
        // onContextItemSelected decodes. Group 6 is track info (only with an item), 1 ringtone
        // (only on phone-capable devices), 2 notification, 3 alarm, 4 share. An invalid position
        // adds nothing.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542347_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // True only when themeChecker matches the material theme.
        return themeChecker.matchesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 &&
                    pendingPermissionIndex != -1) {
                    setSoundWithPermission(pendingPermissionType,
                                           pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
     * Handles clicks on the playback controls
     */

    @Override
    public void onClick(View view) {
        // Play hands the playlist to the service and starts it at the playlist's current index, or
        // 0 without a playlist, with player type 0. Pause and stop only send the matching service
        // actions.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev842139.app983285.extra.TRACK_INDEX",
                                    currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev842139.app983285.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                analyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next drive the service only when it plays this list; otherwise they
            // move the selection in the local playlist and redraw, and without a playlist a toast
            // reports the error.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE; the repeat button cycles
            // OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /*
     * Handles the items of a track's context menu
     */

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no position and goes to the superclass. Otherwise the group id
        // picks the action and the item id is the playlist index. Groups 1 to 3 first need
        // permission to change system settings, then storage permission, each possibly through a
        // system screen.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Track info
            if (currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist.getItem(itemId);
                if (audioItem != null) {
                    // pendingTrackItem must be set before showDialog(3), because onPrepareDialog
                    // reads it to start the lookup.
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            // The share text comes from describeItem and falls back to
                            // listening_to with the app name when empty; it is sent as plain text
                            // through ACTION_SEND.
                            String shareText = describeItem(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                                      ResourceUtil.getAppName(this, appNameRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download and autoplay: builds a PendingIntent for AudioService's play action at this
            // index, carrying the playlist id, the manager prefix, the title and a nested
            // PendingIntent that reloads Audio542347_playlist.json, and hands it to the cache
            // service as the autoplay intent. Each PendingIntent gets a fresh IdGenerator request
            // code so it does not match and replace an earlier one.
            case 11: {
                // Download the track and play it when done
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev842139.app983285.audio.action.PLAY",
                                                       null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev842139.app983285.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev842139.app983285.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev842139.app983285.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev842139.app983285.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio542347_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev842139.app983285.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio542347_PlaylistManager.createLoadIntent(this,
                                                                                         "Audio542347_playlist.json");
                        playIntent.putExtra("com.mivorio.dev842139.app983285.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev842139.app983285.AudioCache.action.DOWNLOAD",
                                                                   null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev842139.app983285.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev842139.app983285.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev842139.app983285.extra.AUTOPLAY_INTENT",
                                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            analyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only, for a cacheable non-stream item: a direct call when the cache service
            // is bound, otherwise a DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                // Download the track
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev842139.app983285.AudioCache.action.DOWNLOAD",
                                                               null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev842139.app983285.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev842139.app983285.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadItem(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                // Cancel the download
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrack(itemId);
                analyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track.
            case 16:
                // Pause the track if it is the current one
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop the track if it is the current one
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewinding the current track seeks the service to 0 and resets the saved progress;
            // any other track only has its saved progress reset, which needs the cache service.
            // The list is redrawn only if something changed.
            case 18: {
                // Rewind the track to the start
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(currentPlaylist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(currentPlaylist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletion goes straight to the bound cache service, or through a DELETE intent when
            // it is not bound.
            case 19: {
                // Delete the cached file
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev842139.app983285.AudioCache.action.DELETE",
                                                             null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev842139.app983285.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /*
     * Configures the various UI elements the first time the activity is created
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls, then gets the playlist one of three ways: from the track resource
        // arrays when it is not expandable, by asking the manager to load the saved file when it
        // is, or, while the manager is already loading or expanding, by waiting for its broadcast
        // and showing the spinner during an expansion.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio542347_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout declares for its root view rather than
            // assigning a new one.
            viewStub.setInflatedId(View.NO_ID);
            View stubChild = viewStub.inflate();
            if (stubChild == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recycler must exist from here on: refreshPlaybackUi, playTrack, onClick and the
        // receivers call getAdapter on it without a null check.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            appNameRes = ResourceUtil.getDefaultTitleRes(this);
        }
        boolean automatic;
        // automatic turns true when a track info dialog was showing or a lookup was pending before
        // recreation; loadPlaylist then gets 0 as maximum age instead of 24 hours.
        if (savedInstanceState != null) {
            // Restore track info dialog info
            automatic = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = automatic;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                automatic = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Playlist update request state
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            automatic = false;
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not replay
        // AutoPlayTrack.
        if ((intent != null) && (savedInstanceState == null)) {
            // Did we request a specific track to be played?
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstTrack = false;

        // While a request from an earlier instance is still running no new load starts; its result
        // broadcast is picked up by PlaylistManagerReceiver once onStart registers it.
        if (!Audio542347_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio542347_track_types,
                                                      R.array.Audio542347_track_files);
            if (playlistExpandable) {
                // Load the saved playlist file
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !automatic ? 86400000L : 0L);
            } else {
                // Otherwise, create it immediately
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio542347/playlist_4";
                Playlist.PlaylistBuilder trackBuilder = builder.withResources(
                        this, R.array.Audio542347_track_files,
                        R.array.Audio542347_track_titles,
                        R.array.Audio542347_track_descriptions,
                        R.array.Audio542347_track_types);
                // Shuffle and repeat come from the saved preferences; refreshList then shows the
                // list, and onServiceConnected later hands it to the service when the service
                // holds no playlist.
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.playlistId = getClass().getName();
                currentPlaylist = trackBuilder.build();
                // Refresh the list
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio542347_track_types,
                                                          R.array.Audio542347_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio542347_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        // Load ad, if applicable
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Set the correct selected colors for the bottom bar
        applyColors(-1);
    }

    /*
     * Creates the track info dialog and the progress dialog shown while getting the track info
     */

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: showDialog creates each id once through this method and calls
        // onPrepareDialog before every show, so id 2 only inflates the empty track info view and
        // id 3 only builds the progress dialog; filling and lookup happen in onPrepareDialog.
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK or cancel clears showingTrackInfo, so onPrepareDialog stops
                                // filling the view and onSaveInstanceState stops saving its scroll
                                // offset.
                                Audio542347.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio542347.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                dialog = trackInfoDialog;
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next showDialog(3) builds a fresh one and onPrepareDialog starts a new lookup.
                // Nothing happens here when no task is running.
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            Audio542347.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /*
     * Creates the action bar menu items and enables sharing if requested
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced onto the action bar with its icon when shareInMenu is set and
        // removed otherwise. The refresh item is kept only when needRefreshAction is true, and a
        // deferred startProgress is applied now that the item exists.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The running lookup is cancelled and pending state dropped; audioService is cleared even
        // though unbinding already happened in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /*
     * Processes clicks on the action bar items
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave result false, including the shuffle items and the repeat items without
        // a playlist, are also passed to the superclass.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if ((currentPlaylist != null) && currentPlaylist.isValidIndex(currentPlaylist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(currentPlaylist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                            .show();
                }
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can restore it when
                // the expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                analyticsEvent();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.share:
                // Get info about the currently listening to track and share it
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    // If the item is remote, we include the address
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += nowPlayingItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    shareText = describeItem(currentPlaylist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                                          ResourceUtil.getAppName(this, appNameRes));
                }
                Intent txtIntent = new Intent(android.content.Intent.ACTION_SEND);
                txtIntent.setType("text/plain");
                txtIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(txtIntent);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                                   null, Audio542347.this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Scroll position and playlist state are written on every pause, and retainingInstance is
        // reset.
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /*
     * Fills the track info dialog before it is displayed, or starts getting the track info
     */

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For id 2 the stored track info fields fill the view; for id 3 the lookup for
        // pendingTrackItem starts here.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Only filled while showingTrackInfo is true and the view from onCreateDialog exists.
            // The title falls back to track_has_no_title; artist, album, year, Shoutcast and
            // description each show heading, divider and text only when non-empty. After
            // showTrackInfo the artist, album and year rows therefore stay hidden.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title)));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Restore the saved scroll position
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Lookup paths: a live stream gets HtmlMetadataTask unless its uri equals lastBadHtml,
            // which shows empty metadata at once; an asset is opened from the app's assets under
            // the playlist folder; anything else gets StreamMetadataTask on its uri. Each callback
            // receives this activity and the item.
            final AudioItem trackInfoItem = pendingTrackItem;
            if (trackInfoItem != null) {
                if (trackInfoItem.type.isLiveStream()) {
                    // It's a stream, so we can get its HTML
                    if (differsFromLastBadHtml(trackInfoItem.uri)) {
                        pendingTrackItem = trackInfoItem;
                        AsyncInfoTask.Callback<TrackMetadata> callback = new Audio542347_MetadataListener(this, trackInfoItem);
                        HtmlMetadataTask htmlTask = new HtmlMetadataTask(callback);
                        infoTask = htmlTask;
                        htmlTask.execute(new String[]{trackInfoItem.uri});
                        return;
                    }
                    showTrackInfo(trackInfoItem, TrackMetadata.empty());
                    return;
                }
                // See if we can get its ID3 data
                pendingTrackItem = trackInfoItem;
                AsyncInfoTask.Callback<AudioMetadata> callback = new Audio542347_TrackInfoResultCallback(this, trackInfoItem);
                if (trackInfoItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    infoTask = assetTask;
                    try {
                        String uri = trackInfoItem.uri;
                        String folder = currentPlaylist.folder;
                        // Example: folder audio and uri a.mp3 open audio/a.mp3; a null or empty
                        // folder opens a.mp3.
                        String realPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(realPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showTrackInfo(trackInfoItem, null);
                                }
                            });
                        }
                    }
                    return;
                }
                StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                infoTask = streamTask;
                streamTask.execute(new String[]{trackInfoItem.uri});
                return;
            }
            // With no pending item there is nothing to look up, so the progress dialog is removed
            // on a later message rather than while it is being prepared.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /*
     * Checks the menu items for the current shuffle and repeat modes
     */

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu item matching the current shuffle mode and the one matching the
        // current repeat mode, with repeat off for any mode not listed.
        MenuItem mainItem = menu.findItem(R.id.shuffle_mode);
        if (mainItem != null) {
            SubMenu shuffleMenu = mainItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                boolean isSequential = mode ==
                                       Playlist.ShuffleMode.SEQUENTIAL;
                MenuItem item = shuffleMenu.findItem(
                        (isSequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        mainItem = menu.findItem(R.id.repeat_mode);
        if (mainItem != null) {
            SubMenu repeatMenu = mainItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound types from setSoundWithPermission; a grant sets the sound at
        // the stored index, while a denial or an empty result, as when the prompt is interrupted,
        // sets nothing. The pending request is cleared in every case, including codes passed to
        // the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED status from the manager
        // leads to another expansion, a SAVED status to a reload with a 24-hour maximum age.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus currentStatus = Audio542347_PlaylistManager.readStatus(this);
            if (currentStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (currentStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /*
     * Saves a flag that indicates the activity is being reused
     */

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /*
     * Saves the track info dialog and playlist request state in the instance state bundle
     */

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys must match those read in onCreate, including the spelling LastBad7Html. The dialog
        // scroll offset is read from the live view only while the dialog shows; otherwise the key
        // is left out and onCreate's default of 0 applies.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        // Dialog data
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Playlist update request state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /*
     * Binds to the audio service and registers the broadcast receivers
     */

    @Override
    public void onStart() {
        super.onStart();
        // The cache service is bound on every start and unbound on every stop, while the playback
        // service is bound only when it is neither bound nor pending.
        bindService(new Intent("com.mivorio.dev842139.app983285.AudioCache.action.START", null,
                this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        playbackType = PodcastPreferences.getPlaybackType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev842139.app983285.audio.action.START", null, Audio542347.this,
                                              AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev842139.app983285.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection,
                        Context.BIND_AUTO_CREATE);
        }
        // The receivers go through LocalBroadcastManager, so only broadcasts sent inside this
        // process reach them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app983285.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app983285.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app983285.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app983285.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app983285.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app983285.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev842139.app983285.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev842139.app983285.Audio542347.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app983285.Audio542347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app983285.Audio542347.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev842139.app983285.Audio542347.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev842139.app983285.Audio542347.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Runs before the bind completes, so the controls show the reset state unless audioService
        // is still set from an earlier connection; onServiceConnected refreshes them again.
        refreshPlaybackUi();
    }

    /*
     * Saves the playlist, unbinds from the background service and unregisters the receivers
     */

    @Override
    public void onStop() {
        super.onStop();
        unbindService(cacheConnection);
        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio542347_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A requested bind is let go too. Unbinding resets both flags so the next onStart binds
        // again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached views makes the next start look them up again and makes a pending
        // progressUpdater tick do nothing.
        titleView = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // backgroundColor -1 leaves the controls' background as it is; the foreground color goes
        // to applyColors, where -1 selects the theme's color instead.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev842139.app983285.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev842139.app983285.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /*
     * Listens for the results of the playlist manager
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app983285.Audio542347.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is computed before currentPlaylist is replaced, so it compares the
                // service's list with the old one, and a service with no playlist counts as well.
                // The modes come from preferences rather than the loaded file; the list is then
                // synced, shown and saved under this activity's file name.
                boolean isPlaying = audioService != null &&
                                    (audioService.getPlaylist() == null ||
                                     audioService.getPlaylist().isSameAs(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist sourcePlaylist = Audio542347_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    currentPlaylist = sourcePlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Save a copy to our own file
                    savePlaylist();
                    if (isPlaying) {
                        // Our audio service was playing the old version
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // Blinking resumes when the service is paused on this list, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app983285.Audio542347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the manager is asked to build it from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app983285.Audio542347.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED but without saving, since the expand request
                // already set SAVE_AFTER_EXPANDING, and without the UI refresh; the spinner stops
                // whether or not a playlist came back.
                boolean isPlaying = audioService != null &&
                                    (audioService.getPlaylist() == null ||
                                     audioService.getPlaylist().isSameAs(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist sourcePlaylist = Audio542347_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    currentPlaylist = sourcePlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlaying) {
                        // Our audio service was playing the old version
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                stopProgress();
            } else if (!"com.mivorio.dev842139.app983285.Audio542347.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev842139.app983285.Audio542347.PlaylistManager.broadcast.ERROR".equals(action)) {
                // For an ERROR broadcast the STATUS extra is parsed with valueOf; only
                // ERROR_EXPANDING stops the spinner.
                String statusStr = intent.getStringExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
     * Updates the playback UI from the audio service's broadcasts
     */

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore the change unless we are playing the same playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // Preparing shows the pause button and resets the time; Stopped resets the bar and
            // blanks a real title; Playing runs a full refresh, which restarts the progress loop;
            // Paused shows play and starts blinking. Rows are redrawn after every state change.
            if ("com.mivorio.dev842139.app983285.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent
                        .getStringExtra("com.mivorio.dev842139.app983285.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app983285.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app983285.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev842139.app983285.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.mivorio.dev842139.app983285.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.mivorio.dev842139.app983285.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text while the service is stopped
                // and a real title is shown becomes blank, matching the Stopped handling.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev842139.app983285.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev842139.app983285.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it unchanged.
                String message =
                        intent.getStringExtra("com.mivorio.dev842139.app983285.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /*
     * Brings the cache status of the playlist's tracks in line with the cached files and the
     * playback state
     */

    final class CacheSyncTask extends AsyncTask {

        Audio542347 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = activity.currentPlaylist;
            boolean result = false;
            if (playlist != null && activity.cacheService != null) {
                boolean mayUseNetwork = NetworkState.isAvailable();
                boolean mayDownload = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // When the service plays another list, currentTrack is AudioItem.empty(), and
                    // the current-track status below is only set while isPlaying is true.
                    boolean isPlaying = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack =
                            (isPlaying ? activity.audioService.getCurrentItem()
                                    : AudioItem.empty());
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.currentPlaylist.getItem(i);
                        if (trackItem != null) {
                            String fileName = trackItem.uri;
                            boolean isCurrentTrack = trackItem.isSameAs(currentTrack);
                            if (activity.cacheService.isTracked(fileName)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(fileName);
                                // Both the pinned and the downloaded checks require mayUseNetwork
                                // as well as the file: with no network a pinned file is unpinned
                                // and a downloaded one drops to NONE.
                                if (cacheItem.pinned) {
                                    // Verify it's still downloaded
                                    if (!(mayUseNetwork && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemPinned(fileName, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (mayUseNetwork && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(fileName, true);
                                    } else {
                                        // It's missing, so remove the status
                                        activity.cacheService.setItemStatus(fileName, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (mayDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(trackItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                            status == CacheItem.CacheStatus.STREAMING)
                                           && (!isPlaying || !isCurrentTrack)) {
                                    // It isn't the current track any more, so set it stopped
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheStatus.STOPPED);
                                    result = true;
                                }
                            }
                            // Is it the current track?
                            if (isPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fileName, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(fileName, CacheItem.CacheStatus.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // The player service is not available, so only validate the cached files
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.currentPlaylist.getItem(i);
                        if (trackItem != null) {
                            String fileName = trackItem.uri;
                            if (activity.cacheService.isTracked(fileName)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(fileName);
                                if (cacheItem.pinned) {
                                    // Verify it's still downloaded
                                    if (!(mayUseNetwork && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemPinned(fileName, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (mayUseNetwork && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(fileName, true);
                                    } else {
                                        // It's missing, so remove the status
                                        activity.cacheService.setItemStatus(fileName, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObj) {
            // The list is redrawn only when the task was not cancelled and reported a change.
            Boolean result = (Boolean) resultObj;
            // Any changes made? If so, we need to update the recycler
            if (!isCancelled() && result && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
