/*
 * Shows a list of audio tracks with a playback bar, and drives a bound AudioService and
 * AudioCacheService through start intents and direct calls. The playlist is built straight from
 * resource arrays, or, when those need expanding, is loaded, expanded and saved as a JSON file by
 * Audio542354_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. Playback state comes back through AudioServiceReceiver broadcasts and a
 * once-a-second poll, which update the seek bar, time labels, play/pause buttons and a blinking
 * time label while paused. Shuffle and repeat modes are kept in shared preferences and pushed to
 * both the local and the service playlist. A per-track context menu sets sounds through a
 * permission flow held in pendingType and pendingPosition, shares text, shows track info through
 * dialogs 3 and 2, and controls caching; service bindings and receivers live from onStart to
 * onStop.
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
import android.media.AudioManager;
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
 * Acts as the click listener for the control bar buttons and as the item-click and context-menu
 * listener handed to the PlaylistAdapter that refreshList creates, so every user action on the
 * list or bar arrives in a method of this class.
 */
public class Audio542354 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of the activity; here it is read only by
     * isParentReachable.
     */
    static private MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    private static boolean sFlag = true;
    /**
     * Created in onCreate; restoreListPosition scrolls it and saveListPosition reads the first
     * fully visible row from it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up in onCreate and dereferenced without null checks in playTrack, refreshList's
     * callers and the receivers, so it must be set before any of those run.
     */
    protected RecyclerView recyclerView;
    /**
     * Compared with a stream URI by isNewHtml, and carried across recreation under the bundle key
     * "LastBad7Html"; volatile because it can be touched from the lookup callbacks as well as the
     * UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll offset of the info dialog's ScrollView; read from the view in
     * onSaveInstanceState, restored in onCreate, reapplied when dialog 2 is prepared, and set to 0
     * whenever new info is loaded.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what dialog 2 displays; a null or empty value hides that section's
     * heading, divider line and text view in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is meant to be on screen; its OK button and cancel clear it, and when
     * restored as true onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being looked up; set before showDialog(3) so onPrepareDialog knows
     * what to fetch, and saved as a parcelable under "GettingTrackInfo" while a lookup is pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata lookup, kept so the progress dialog's cancel and onDestroy can cancel
     * it; callbacks and showTrackInfo set it back to null when a result arrives.
     */
    AsyncInfoTask metadataTask;
    /**
     * Stays -1 until onCreate fills it with a default title resource; share paths pass it to
     * ResourceUtil.getAppName when there is no track text to share.
     */
    int appNameResId = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Whether the track arrays need expanding by the playlist manager; decides the load path in
     * onCreate, whether onRestart reloads, and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Set when the activity is handing over a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * Remembers a request to show the refresh spinner made before the refresh menu item existed;
     * onCreateOptionsMenu replays it, and it survives recreation in the saved state.
     */
    private boolean progressPending;
    /**
     * When false, onCreateOptionsMenu removes the refresh item, so the spinner has nowhere to show
     * and progressPending is kept instead.
     */
    private boolean needRefresh;
    private MenuItem refreshMenuItem;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and list position held while a storage or
     * settings permission prompt is open; -1 means nothing pending, and every path that ends a
     * prompt resets both to -1.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * The list shown by the adapter; when the service already holds an equal list,
     * onServiceConnected replaces this with the service's own instance so both sides share one
     * object.
     */
    private Playlist playlist;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none; consumed either
     * by refreshList or by onServiceConnected, whichever finds both the playlist and the service
     * first.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once both the playlist and the service are available; onCreate
     * sets it false and it is cleared again once handled.
     */
    private boolean pendingAutoPlay;
    /**
     * The three text views are looked up lazily on first use; titleView is reset to null in
     * playTrack and onStop so the next setTrackTitle fetches it again, and updateSeekBar treats a
     * null titleView as a reason to rewrite the title.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View trackInfoView;
    /**
     * Reassigned on every updateSeekBar call and set to null in onStop, which also makes
     * seekRunnable stop rescheduling itself.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlaybackType playbackType = PlaybackType.STREAM;
    /**
     * One Toast kept and reused by showToast, so a new message replaces the text of the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Active colour for the controls and the inactive colour for the indicators, both recomputed
     * by applyThemeColor; the shuffle and repeat icons take toolbarColor when their mode is on and
     * toolbarIconColor when it is off.
     */
    private int toolbarColor = 0xdfffffff;
    private int toolbarIconColor = 0xdfffffff;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask syncTask;
    /**
     * Set from the binder in cacheConnection; null until the cache service connects, and every
     * cache action below checks it, falling back to start intents when it is null.
     */
    private AudioCacheService audioCache;
    private String statusText;
    private AudioCacheApi audioCacheApi;
    /**
     * serviceConnected is true between onServiceConnected and disconnect or onStop; bindPending is
     * true from a bindService call until onStop, so onStart does not bind a second time while a
     * connection is still on its way.
     */
    private boolean cacheBound;
    private boolean serviceConnected = false;
    private boolean bindPending = false;
    /**
     * Obtained from the binder in playbackConnection, nulled in onDestroy; most methods check it
     * before use because it is null until the service connects.
     */
    private AudioService audioService;
    /**
     * These flags gate which context menu entries are added and, again, whether the chosen action
     * runs in onContextItemSelected; showShareAction decides whether the options menu keeps its
     * share item.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Connection for the playback service; besides storing the service, it reconciles which
     * playlist the service holds and starts any requested autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef dereferenced; get() can yield
            // null, which is why the code below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;
            // Run first so the seek bar, times and title reflect the service as soon as it is
            // reachable.
            updateSeekBar();
            // If the service is paused on this activity's list, the blinker starts so the
            // current-time label flashes as a paused indicator.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // If the service has no list or an empty one, it adopts this activity's list from
            // index 0 without auto-resume; if it already holds an equal list, the activity takes
            // the service's instance and re-points the adapter, so current index and shuffle order
            // stay shared.
            if (playlist != null && audioService != null) {
                Playlist playbackPlaylist = audioService.getPlaylist();
                if (playbackPlaylist == null || playbackPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(playbackPlaylist)) {
                    playlist = playbackPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playbackPlaylist);
                    }
                }
                // An explicit autoplay track wins over pendingAutoPlay; both are cleared here so a
                // later refreshList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Icons are refreshed from the effective modes, which prefer the saved preference over
            // either playlist.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the connected flag is cleared here; audioService keeps its last value until
            // onDestroy.
            serviceConnected = false;
        }
    };
    /**
     * Flipped by each blinker tick; starting false means the first tick hides the current-time
     * label and the next shows it again.
     */
    private boolean blinkOn = false;
    /**
     * Each tick toggles the current-time label between visible and invisible; stopBlinking stops
     * the blinker and forces the label visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service position and writes it to the seek bar and time label, then reposts itself
     * one second later only while the service is playing, so a pause or stop ends the loop until
     * updateSeekBar starts it again.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int pos;
                if (seekBar != null) {
                    pos = audioService.getCurrentPosition();
                    // A position of -1 from the service is written to the bar as is, while the
                    // label shows "0:00" instead of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Created while the activity is constructed, so it is tied to the main thread's looper;
     * metadata callbacks post their UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Background colour from onToolbarSwatchReady, applied to the control bar.
     */
    private int swatchColor;
    /**
     * Connection for the cache service; on connect it points the service at "audio_cache.dat" and
     * calls mergeAndDelete with this activity's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCache.selectFile("audio_cache.dat");
            audioCache.mergeAndDelete("Audio542354_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // audioCacheApi is cleared on disconnect while audioCache keeps its reference.
            audioCacheApi = null;
        }
    };

    /**
     * Builds share text as title followed by the non-empty parts of artist, album and year in
     * brackets, then the URI for remote items; with no title it uses the URI alone. Example: title
     * "Song", empty artist, album "LP", year "1999" gives "Song (LP, 1999)". The text is always
     * wrapped in the listening_to string, empty for a null item.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                boolean showDetails;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                showDetails = (artist != null && artist.length() > 0);
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showYear = (year != null && year.length() > 0);
                // The bracket is opened only if at least one detail is non-empty, and the branches
                // below put a comma only between parts actually present, so no leading or doubled
                // commas appear.
                if (showDetails || showAlbum || showYear) {
                    name = name + " (";
                    if (showDetails) {
                        name = name + artist;
                        if (showAlbum) {
                            name = name + ", " + album;
                        }
                        if (showYear) {
                            name = name + ", " + year;
                        }
                    } else if (showAlbum) {
                        name = name + album;
                        if (showYear) {
                            name = name + ", " + year;
                        }
                    } else if (showYear) {
                        name = name + year;
                    }
                    name = name + ")";
                }
                // Remote items get their URI appended after a space, so shared text still points
                // at the stream.
                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name = name + " ";
                    }
                    name = name + item.uri;
                }
                text = name;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Applies the chosen track as a system sound once WRITE_EXTERNAL_STORAGE is held; otherwise it
     * asks for it, using the stored type (1 to 3) as the request code so
     * onRequestPermissionsResult can map the answer back to a sound type. The type and position
     * are kept in pendingType and pendingPosition for that callback.
     */
    private void setAsSound(final int storedType, final int index) {
        pendingType = storedType;
        pendingPosition = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user confirms first; the
            // positive button then requests the permission with pendingType as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio542354.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType
                                        );
                                        return;
                                    // default sits before BUTTON_NEGATIVE, so any button other
                                    // than OK clears the pending request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        storedType
                );
            }
        } else {
            // Maps the menu's stored type to RingtoneManager constants; 1 is passed as is, which
            // equals RingtoneManager.TYPE_RINGTONE. Example: stored type 3 becomes TYPE_ALARM.
            int requiredType;
            switch (storedType) {
                case 1:
                    requiredType = 1;
                    break;
                case 2:
                    requiredType = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case 3:
                    requiredType = RingtoneManager.TYPE_ALARM;
                    break;
                default:
                    requiredType = -1;
                    break;
            }
            // An unknown type applies nothing, but the pending fields are still cleared below.
            if (requiredType != -1) {
                applySound(index, requiredType);
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing how old the file
     * may be; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
     * PlaylistManagerReceiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev842139.app983285.Audio542354.PlaylistManager.action.LOAD",
                null,
                Audio542354.this,
                Audio542354_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME", "Audio542354_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the dialog fields from stream metadata and shows dialog 2; the lookup state is cleared
     * first since a result has arrived, and the UI work is posted to the handler because the
     * caller may not be on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        trackInfoItem = null;
        metadataTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses and discards the progress dialog before the info dialog appears.
                    removeDialog(3);
                    String nl = System.getProperty("line.separator");
                    // TrackMetadata.empty() is compared by reference and treated like null, giving
                    // a dialog with just the item title and description.
                    if (info != null && info != TrackMetadata.empty()) {
                        // A non-empty stream title is shown under the item title after a blank
                        // line.
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, joined with the platform line
                        // separator.
                        String description
                                = getString(
                                info.online != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline
                        )
                                + nl
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners
                        )
                                + nl
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + nl
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + nl
                                + getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = description;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream metadata has no artist, album or year, so those sections are emptied
                    // and hidden; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Small helpers that clear lookup state or reset the info dialog's scroll offset without
     * touching any view.
     */
    void stopTrackInfoLookup() { metadataTask = null; }
    void updateTrackInfoDialog() { trackInfoScrollY = 0; }
    void clearTrackInfoRequest() { trackInfoItem = null; }

    /**
     * SHUFFLE only retints the current drawable with toolbarColor; every other mode resets the
     * shuffle drawable and tints it with the inactive toolbarIconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon
                = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, shuffling each when the
     * mode is SHUFFLE, then updates the icon, stores the mode name under "PLAYLIST_MODE" and shows
     * the toast if one is given. Menu items pass null so they switch silently, while the toolbar
     * button passes a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist shuffledPlaylist = null;
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                shuffledPlaylist = playlist;
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when there was no local shuffle or
                // hasSameOrder reports an order different from the one just produced, so a list
                // shared by both fields is not shuffled twice.
                if (shuffledPlaylist == null || !servicePlaylist.hasSameOrder(shuffledPlaylist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getSavedShuffleMode sees the new value straight
                // away.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both tinted
     * with the active toolbarColor; OFF and any other value get the plain drawable in the inactive
     * colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            switch (mode) {
                case ALL_TRACKS:
                    iconView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    iconView.setColorFilter(
                            ThemeUtils.getAttrColor(Audio542354.this, R.attr.colorPrimary)
                    );
                    iconView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    iconView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    iconView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iconView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    iconView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iconView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    iconView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the local list, updates the icon and stores the mode
     * name under "REPEAT_MODE", which getEffectiveRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The same listener serves both OK and Cancel and tells them apart by the button code; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener applyButtonListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder
                = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, applyButtonListener)
                .setNegativeButton(android.R.string.cancel, applyButtonListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows the pause button only when asked to and when the service holds this list, otherwise
     * the play button; exactly one of the two ends up visible when both are found.
     */
    private void setPlayPauseVisibility(boolean playIfPaused) {
        boolean showPause = false;
        if (playIfPaused) {
            showPause = isPlayingPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns true for a non-null URI that differs from lastBadHtml; null gives false.
     * onPrepareDialog uses it to choose between fetching live-stream metadata and showing empty
     * info.
     */
    private boolean isNewHtml(String html) {
        boolean result = false;
        if (html != null) {
            result = !html.equals(lastBadHtml);
        }
        return result;
    }

    /**
     * Stores the pending request, asks for confirmation, then opens the system write-settings
     * screen for this package with request code 50; onActivityResult handles that code and re-runs
     * setAsSound if access was granted.
     */
    private void requestWriteSettingsPermission(final int storedType, final int index) {
        pendingType = storedType;
        pendingPosition = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app983285"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Empty or null messages are ignored; the shared toast is created on first use and its text
     * swapped for later messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means derive the active colour from the toolbar_theme attribute; the icon
     * colour starts as the active colour and becomes the theme's inactive variant when that
     * attribute resolves. If -1 is passed and no theme is found, toolbarColor keeps its previous
     * value.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int ref = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (ref != 0) {
                Context context = ThemeUtils.getThemedContext(this, ref);
                color = ThemeUtils.getActiveColor(context);
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }
        toolbarIconColor = toolbarColor;
        int ref = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (ref != 0) {
            Context context = ThemeUtils.getThemedContext(this, ref);
            toolbarIconColor = ThemeUtils.getInactiveColor(context, toolbarColor);
        }
        // Play, pause, previous, next and both time labels take the active colour; the shuffle and
        // repeat indicators take the inactive one until their update methods retint them.
        ImageView tempButton = (ImageView) findViewById(R.id.play);
        if (tempButton != null) {
            tempButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        tempButton = (ImageView) findViewById(R.id.pause);
        if (tempButton != null) {
            tempButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarColor);
        }
        tempButton = (ImageView) findViewById(R.id.prev);
        if (tempButton != null) {
            tempButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        tempButton = (ImageView) findViewById(R.id.next);
        if (tempButton != null) {
            tempButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        tempButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (tempButton != null) {
            tempButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        tempButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (tempButton != null) {
            tempButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(toolbarColor);
        }
    }

    /**
     * Validates, in order, external storage, playlist, index, live-stream type and, for ringtones,
     * telephony support, toasting the first failure; otherwise it hands the item, folder and type
     * to SetRingtoneService. The type must be one of the three RingtoneManager constants because
     * getSoundTypeName throws for others.
     */
    private void applySound(int index, int type) {
        if (Audio542354.isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message
                                = getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Only ringtones are refused on devices without telephony; notification
                        // and alarm sounds go through.
                        if (!canUseRingtone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev842139.app983285.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev842139.app983285.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev842139.app983285.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the local current index, then, if the adapter has an item there and the service is
     * known, hands the playlist to the service and sends a play intent with the track index.
     * Nothing is sent while audioService is null, so a click before connection only moves the
     * local index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent
                    = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app983285.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forgetting the cached title view makes the next updateSeekBar rewrite the track
            // title.
            titleView = null;
            // The same play intent is used to bind when no connection exists yet; bindPending
            // prevents onStart from binding again meanwhile.
            if (!serviceConnected) {
                bindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event", built by lower-casing the fixed prefix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string and throws IllegalArgumentException for
     * any other value.
     */
    private String getSoundTypeName(int type) {
        int strResource = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                strResource = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                strResource = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(strResource);
    }

    /**
     * Also records the text in statusText, which is saved across recreation and consulted by
     * updateSeekBar and the broadcast handlers to know whether a real title is showing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
     * save it afterwards; a fresh playlist carrying the current modes and this class name as id is
     * set as the manager's current playlist before the request is sent. The refresh spinner starts
     * and is stopped by PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent
                = new Intent("com.mivorio.dev842139.app983285.Audio542354.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio542354_PlaylistManager.class
        );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio542354.this);
        builder.key = "Audio542354/playlist_9";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.playlistId = getClass().getName();
        Audio542354_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "com.mivorio.dev842139.app983285.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio542354_track_files
        );
        intent.putExtra(
                "com.mivorio.dev842139.app983285.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio542354_track_titles
        );
        intent.putExtra(
                "com.mivorio.dev842139.app983285.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio542354_track_descriptions
        );
        intent.putExtra(
                "com.mivorio.dev842139.app983285.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio542354_track_types
        );
        intent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME", "Audio542354_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and rebinds it afterwards, restores the scroll
     * position, then handles a pending autoplay. Playback starts only if the service is stopped,
     * or paused on a different list, because && binds tighter than ||; a service already playing
     * or paused on this list is left alone.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio542354));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean isPlaylistSame;

            if (autoPlayTrack >= 0) {
                Playlist localPlaylist = audioService.getPlaylist();
                isPlaylistSame = playlist.isSameAs(localPlaylist);
                if (audioService.isStopped()
                        || audioService.isPaused() && !isPlaylistSame) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is dropped even when it was not played, so a later refresh
                // never replays it.
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                Playlist localPlaylist = audioService.getPlaylist();
                isPlaylistSame = playlist.isSameAs(localPlaylist);
                if (audioService.isStopped()
                        || audioService.isPaused() && !isPlaylistSame) {
                    playTrack(0);
                }
            } else {
                // With no autoplay requested nothing else needs doing, and pendingAutoPlay is
                // already false.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * A named private preferences file holding the shuffle and repeat modes; list position uses
     * getPreferences instead, which is a separate file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app983285.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins; since getSavedRepeatMode falls back to OFF whenever preferences
     * exist, the playlist and service fallbacks are reached only if getSharedPreferences returns
     * null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same precedence as the repeat mode: saved value first, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName
                    = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()
            );
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName
                    = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()
            );
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // constant name.
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Scrolls to the row stored under "listIndex", or to row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, plus the
     * playlist's player state and current track when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True when the service's list isSameAs the local one, whatever the playback state; a service
     * paused or stopped on this list still counts. False when either side is null.
     */
    private boolean isPlayingPlaylist() {
        boolean result;
        if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            result = playlist.isSameAs(audioPlaylist);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * From API 23 writing system settings needs Settings.System.canWrite; older versions grant it
     * at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    // Devices without telephony cannot use a ringtone
    private boolean canUseRingtone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sounds are saved through external storage, so applySound refuses when its state is anything
     * but mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Resolves a cache file name to a path through the cache service and checks that the file is
     * on disk; false when the cache is unbound or the name is null or empty.
     */
    private boolean cachedFileExists(String path) {
        return audioCache != null && path != null && path.length() > 0
                && new File(audioCache.getItemPath(path)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track and state
    private void alignWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The check compares with the playlist field, which the broadcast receivers have
                // already set to newPlaylist before calling here.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing a different list keeps it. The method returns here without
                    // calling setPlaylist, so neither the service's list nor its startIndex
                    // change.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when the item there is still the service's
                    // current item; otherwise the current item is looked up in the new list, first
                    // as an item and then by URI. Example: service index 4 still holding the
                    // current item makes 4 the new current index; no current item gives -1, which
                    // is then skipped.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service has a list, the new list takes over its playback state,
                // even when the lists match.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service has no list yet, so the new list is handed over in
            // that case too.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to data, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        Audio542354.getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id the action, which is how
     * onContextItemSelected recovers both; the track-info entry is added only for a non-null item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && canUseRingtone()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542354_activity_title);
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
        return themeChecker.matchesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // With access granted, setAsSound runs again and may still prompt for the
                    // storage permission before applying the sound.
                    if (pendingType != -1 && pendingPosition != -1) {
                        setAsSound(pendingType, pendingPosition);
                    }
                } else {
                    pendingType = -1;
                    pendingPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control bar clicks by view id: play, pause and stop go to the service as intents;
     * previous and next go to the service only when it holds this list, otherwise they move the
     * local selection; shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();

        // Play hands the local list to the service and starts the local current index, or 0
        // without a playlist; nothing happens until the service is connected.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent
                        = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int track;
                if (playlist != null) {
                    track = playlist.getCurrentIndex();
                } else {
                    track = 0;
                }
                intent.putExtra("com.mivorio.dev842139.app983285.extra.TRACK_INDEX", track);
                intent.putExtra("com.mivorio.dev842139.app983285.extra.PLAYER_TYPE", 0);
                startService(intent);
                Audio542354.getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent
                        = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent
                        = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isPlayingPlaylist guarantees audioService is non-null here; when the service is on
            // another list, only the highlighted row moves and the adapter redraws.
            if (isPlayingPlaylist()) {
                Intent intent
                        = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent
                        = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // SEQUENTIAL switches to SHUFFLE and any other mode to SEQUENTIAL, each with its own
            // toast.
            Playlist.ShuffleMode mode = getEffectiveShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getEffectiveRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches on the entry's group id with the row position as item id; a position of -1
     * belongs to some other menu and goes to the superclass. Handled groups return true even when
     * their allow flag stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        boolean isPlaylistSame = false;
        switch (item.getGroupId()) {
            case 1:
                // The three sound groups share one pattern: a direct apply when settings may be
                // written, otherwise the settings permission flow, both keeping the type and
                // position.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Builds share text from the item; an empty result falls back to the
                            // app name wrapped in the same listening_to string.
                            String title = getNowPlayingText(audioItem);
                            if (title.length() == 0) {
                                String appName = ResourceUtil.getAppName(
                                        Audio542354.this,
                                        appNameResId
                                );
                                title = getString(R.string.listening_to, appName);
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(Audio542354.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio542354.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog reads
                        // trackInfoItem to know what to look up.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                Audio542354.getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service holds this list and the row is its
                // current track; other rows do nothing.
                if (audioService != null && playlist != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    isPlaylistSame = playlist.isSameAs(audioPlaylist);
                    if (isPlaylistSame && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent
                                = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    isPlaylistSame = playlist.isSameAs(audioPlaylist);
                    if (isPlaylistSame && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent
                                = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(intent);
                    }
                }
                break;
            // Restarting from the beginning: the current row of a playing list is seeked to 0 and
            // its cached progress reset; another row only has its cached progress reset, which
            // needs a bound cache. The list redraws only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    isPlaylistSame = playlist.isSameAs(audioPlaylist);
                    boolean changed = false;
                    if (isPlaylistSame && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCache != null) {
                            audioCache.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCache != null) {
                        audioCache.setItemProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Starts a download of a cacheable, non-live item; when the cache is unbound a
            // DOWNLOAD intent with autoplay off starts the service instead.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCache == null) {
                            Intent intent
                                    = new Intent(
                                    "com.mivorio.dev842139.app983285.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra("com.mivorio.dev842139.app983285.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev842139.app983285.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCache.downloadItem(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache; with none bound this entry does nothing.
            case 13:
                if (playlist != null && audioCache != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCache.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Deletes the cached copy, through the bound cache or, if unbound, through a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCache == null) {
                            Intent intent
                                    = new Intent(
                                    "com.mivorio.dev842139.app983285.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra("com.mivorio.dev842139.app983285.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCache.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            // Downloads a cacheable, non-live item and plays it afterwards. A PLAY intent for
            // AudioService carries the track, playlist id, manager prefix, title and a
            // PendingIntent that reloads the playlist JSON; that PLAY intent is itself wrapped in
            // a PendingIntent handed to the cache as the autoplay action.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent distinct, because getService
                        // returns an existing PendingIntent for an equal intent with the same
                        // code, and extras do not count toward that equality.
                        int requestId = IdGenerator.next();
                        Intent intent
                                = new Intent("com.mivorio.dev842139.app983285.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                        );
                        intent.putExtra("com.mivorio.dev842139.app983285.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev842139.app983285.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev842139.app983285.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra(
                                "com.mivorio.dev842139.app983285.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio542354_PlaylistManager.getPrefix()
                        );
                        String title = audioItem.title;
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev842139.app983285.extra.TITLE", title);
                        }
                        Intent serviceIntent = Audio542354_PlaylistManager.createLoadIntent(
                                this,
                                "Audio542354_playlist.json"
                        );
                        PendingIntent playlistIntent
                                = PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                serviceIntent,
                                0
                        );
                        intent.putExtra("com.mivorio.dev842139.app983285.extra.PLAYLIST_LOAD_INTENT", playlistIntent);
                        // The variable is reused: from here it holds the PendingIntent that starts
                        // playback, not the playlist loader.
                        playlistIntent
                                = PendingIntent.getService(this, requestId, intent, 0);
                        if (playlistIntent != null) {
                            if (audioCache != null) {
                                audioCache.startDownload(
                                        audioItem.uri,
                                        false,
                                        true,
                                        playlistIntent
                                );
                            } else {
                                serviceIntent = new Intent(
                                        "com.mivorio.dev842139.app983285.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                serviceIntent.putExtra("com.mivorio.dev842139.app983285.extra.FROM_URI",
                                        audioItem.uri
                                );
                                serviceIntent.putExtra("com.mivorio.dev842139.app983285.extra.AUTOPLAY", true);
                                serviceIntent.putExtra(
                                        "com.mivorio.dev842139.app983285.extra.AUTOPLAY_INTENT",
                                        playlistIntent
                                );
                                startService(serviceIntent);
                            }
                            Audio542354.getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the control bar, wires the buttons to onClick, sets up the list, restores saved
     * state, then chooses how to obtain the playlist depending on whether the playlist manager is
     * already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio542354_activity_title);
        ViewStub tempStub = (ViewStub) findViewById(R.id.music_controls);
        if (tempStub != null) {
            tempStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout.
            tempStub.setInflatedId(View.NO_ID);
            View controlView = tempStub.inflate();
            // If inflation yields nothing, the stub is hidden so it takes no space.
            if (controlView == null) {
                tempStub.setVisibility(View.GONE);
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
        ImageButton tempButton = (ImageButton) findViewById(R.id.prev);
        if (tempButton != null) {
            tempButton.setOnClickListener(this);
        }
        tempButton = (ImageButton) findViewById(R.id.next);
        if (tempButton != null) {
            tempButton.setOnClickListener(this);
        }
        tempButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (tempButton != null) {
            tempButton.setOnClickListener(this);
        }
        tempButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (tempButton != null) {
            tempButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once, keeping a value already set.
        if (appNameResId == -1) {
            appNameResId = ResourceUtil.getDefaultTitleRes(this);
        }
        boolean getInfoWhenReady = false;
        if (savedInstanceState != null) {
            boolean tempBool = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = tempBool;
            // Bundle keys here must match those written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            getInfoWhenReady = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restoring the title text before any service connection avoids a blank title
                // after rotation.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady"
            );
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Launch extras are read only on first creation, so recreation never triggers the autoplay
        // again.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // With the manager idle, expandable playlists are loaded from the saved file, otherwise a
        // playlist is built straight from the resource arrays and shown at once.
        if (!Audio542354_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio542354_track_types,
                    R.array.Audio542354_track_files
            );
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is one day; a max age of 0 is used while the info dialog is showing
                // or a lookup is being restored.
                loadPlaylist(!showingTrackInfo && !getInfoWhenReady ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio542354/playlist_9";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(Audio542354.this,
                        R.array.Audio542354_track_files,
                        R.array.Audio542354_track_titles,
                        R.array.Audio542354_track_descriptions,
                        R.array.Audio542354_track_types
                );
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, expandability is only worked out on first creation, since
            // a restored state already holds it; the spinner resumes if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio542354_track_types,
                        R.array.Audio542354_track_files
                );
                needRefresh = playlistExpandable;
            }
            if (Audio542354_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColor derive colours from the toolbar theme until a swatch colour
        // arrives.
        applyThemeColor(-1);
    }

    /**
     * Dialog 3 is the indeterminate progress shown while track info is fetched; dialog 2 is the
     * info view itself. Both are filled in onPrepareDialog, since onCreateDialog runs once per id
     * until removeDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling acts only while a lookup runs: it stops the task,
                                // forgets the item and discards the dialog so the next request
                                // creates a new one.
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder
                        = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        // OK and cancel both clear the flag so a later recreation
                                        // does not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        );
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Shows share as an action or removes it, and keeps the refresh item only when needRefresh is
     * set, replaying any spinner request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            // Without a refresh item, startRefreshProgress can only record a pending request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(Audio542354.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup so its callback does not touch a destroyed activity, and drops the
     * service reference.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; items not handled here, including the shuffle items whose handled
     * flag stays false, are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls only when the playlist has a valid current index, otherwise explains
                // with a toast.
                if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The position is saved first so refreshList can restore it once the expanded list
                // arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;
                Audio542354.getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            // Share text prefers the service's now-playing text when it is prepared, skipping the
            // no_track placeholder and adding a remote URI; otherwise the local current item is
            // used; if both give nothing, the app name is used.
            case R.id.share:
                StringBuilder shareText = new StringBuilder();
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText.append(getString(R.string.listening_to, title));
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText.append(" ");
                        }
                        shareText.append(nowPlayingItem.uri);
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText.append(getNowPlayingText(playlist.getCurrentItem()));
                }
                if (shareText.length() == 0) {
                    String appName
                            = ResourceUtil.getAppName(Audio542354.this, appNameResId);
                    shareText.append(getString(R.string.listening_to, appName));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText.toString());
                startActivity(share);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, null);
                }
                break;
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, null);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent
                            = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Dialog 3 starts the info lookup for trackInfoItem; dialog 2 copies the stored fields into
     * the info view, hiding empty sections.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                AudioItem item = trackInfoItem;
                if (item != null) {
                    // For live streams, a URI that passes isNewHtml is fetched with
                    // HtmlMetadataTask; otherwise the dialog is shown with empty stream metadata.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            AsyncInfoTask.Callback<TrackMetadata> callback = new Audio542354_MetadataListener(this, item);
                            HtmlMetadataTask task = new HtmlMetadataTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        AsyncInfoTask.Callback<AudioMetadata> callback
                                = new AsyncInfoTask.Callback<AudioMetadata>() {
                            @Override
                            public void run(final AudioMetadata results) {
                                metadataTask = null;
                                // A null result means the lookup failed: the request is forgotten
                                // and a toast shown while the progress dialog stays up.
                                if (results == null) {
                                    trackInfoItem = null;
                                }
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (results == null) {
                                                        Toast.makeText(Audio542354.this, R.string.metadata_could_not_get_track_info, Toast.LENGTH_LONG).show();
                                                    } else {
                                                        removeDialog(3);
                                                        String artist = "";
                                                        String album = "";
                                                        String year = "";
                                                        String description = "";
                                                        // AudioMetadata.empty() is compared by reference;
                                                        // empty or invalid results show just the item title
                                                        // and description.
                                                        if (results != AudioMetadata.empty()
                                                                && results.isValid()) {
                                                            String artistDisplay
                                                                    = results.artist;
                                                            if (artistDisplay != null
                                                                    && artistDisplay.length() > 0) {
                                                                artist =
                                                                        artistDisplay;
                                                            }
                                                            String titleDisplay
                                                                    = results.title;
                                                            if (titleDisplay != null
                                                                    && titleDisplay.length() > 0) {
                                                                trackInfoTitle =
                                                                        titleDisplay;
                                                            } else {
                                                                trackInfoTitle =
                                                                        item.title;
                                                            }
                                                            album = results.album;
                                                            year = results.year;
                                                            description = results.description;
                                                            if (description
                                                                    != null
                                                                    && description.length() > 0) {
                                                                String nl = System.getProperty(
                                                                        "line.separator");
                                                                // The pattern turns "<br>", "<br/>", "<br />" and
                                                                // "<br >" into line separators so HTML breaks
                                                                // display as new lines.
                                                                description
                                                                        = description.replaceAll("<br ?/?>", nl);
                                                            } else {
                                                                description = "";
                                                            }
                                                        } else {
                                                            trackInfoTitle
                                                                    = item.title;
                                                        }
                                                        trackInfoAlbum = album;
                                                        trackInfoArtist = artist;
                                                        trackInfoYear = year;
                                                        trackInfoShoutcast = "";
                                                        if (description != null
                                                                && description.length() > 0) {
                                                            trackInfoDescription
                                                                    = description;
                                                        } else {
                                                            trackInfoDescription
                                                                    = item.description;
                                                        }
                                                        trackInfoScrollY = 0;
                                                        showingTrackInfo = true;
                                                        showDialog(2);
                                                    }
                                                }
                                            }
                                    );
                                }
                            }
                        };
                        // Asset paths are prefixed with the playlist folder when one is set;
                        // example: folder "tracks" and URI "a.mp3" open "tracks/a.mp3". An
                        // IOException from openFd, such as for a missing asset, clears the lookup
                        // and shows a toast.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            metadataTask = task;
                            try {
                                String path = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(Audio542354.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                    );
                                }
                            }
                        } else {
                            StreamMetadataTask
                                    task = new StreamMetadataTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    String message = getString(R.string.metadata_could_not_get_track_info);
                                    Toast.makeText(Audio542354.this, message, Toast.LENGTH_LONG).show();
                                }
                            }
                    );
                }
                break;
            case 2:
                // Only filled while the dialog is meant to be showing and its view exists; each
                // section is visible only if its string is non-empty, and the title falls back to
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        textView.setText(titleText);
                    }
                    View artistHeading
                            = trackInfoView.findViewById(
                            R.id.artist_heading);
                    View artistLine
                            = trackInfoView.findViewById(
                            R.id.artist_line);
                    TextView textView3
                            = (TextView) trackInfoView.findViewById(
                            R.id.artist_text);
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView3 != null) {
                            textView3.setText(trackInfoArtist);
                            textView3.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView3 != null) {
                            textView3.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading
                            = trackInfoView.findViewById(
                            R.id.album_heading);
                    View albumLine
                            = trackInfoView.findViewById(
                            R.id.album_line);
                    TextView textView4
                            = (TextView) trackInfoView.findViewById(
                            R.id.album_text);
                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView4 != null) {
                            textView4.setText(trackInfoAlbum);
                            textView4.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView4 != null) {
                            textView4.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading
                            = trackInfoView.findViewById(
                            R.id.year_heading);
                    View yearLine
                            = trackInfoView.findViewById(
                            R.id.year_line);
                    TextView textView5
                            = (TextView) trackInfoView.findViewById(
                            R.id.year_text);
                    if (trackInfoYear != null
                            && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView5 != null) {
                            textView5.setText(trackInfoYear);
                            textView5.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView5 != null) {
                            textView5.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading
                            = trackInfoView.findViewById(
                            R.id.shoutcast_heading);
                    View shoutcastLine
                            = trackInfoView.findViewById(
                            R.id.shoutcast_line);
                    TextView textView6
                            = (TextView) trackInfoView.findViewById(
                            R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView6 != null) {
                            textView6.setText(trackInfoShoutcast);
                            textView6.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView6 != null) {
                            textView6.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading
                            = trackInfoView.findViewById(
                            R.id.description_heading);
                    View descriptionLine
                            = trackInfoView.findViewById(
                            R.id.description_line);
                    TextView textView7
                            = (TextView) trackInfoView.findViewById(
                            R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView7 != null) {
                            textView7.setText(trackInfoDescription);
                            textView7.setVisibility(View.VISIBLE);
                            final ScrollView scrollView
                                    = (ScrollView) trackInfoView.findViewById(
                                    R.id.scrollview);
                            if (scrollView != null) {
                                // Posting lets the text lay out first, so scrolling to the saved
                                // offset is not cut short by the old content height.
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(
                                                        0,
                                                        trackInfoScrollY
                                                );
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView7 != null) {
                            textView7.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries matching the effective shuffle and repeat modes each time the
     * menu is shown; an unmatched repeat mode leaves OFF checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                int selectedId;
                Playlist.ShuffleMode nowShuffleMode = getEffectiveShuffleMode();
                if (nowShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedId = R.id.shuffle_mode_off;
                } else {
                    selectedId = R.id.shuffle_mode_on;
                }
                MenuItem selected = subMenu.findItem(selectedId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                int selectedId = R.id.repeat_mode_off;
                Playlist.RepeatMode nowRepeatMode = getEffectiveRepeatMode();
                switch (nowRepeatMode) {
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selected = subMenu.findItem(selectedId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setAsSound; a grant applies the matching sound to
     * pendingPosition. Any result, granted or not, clears the pending fields afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults
                );
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * For expandable playlists on return to the activity, refreshes ads and, depending on the
     * manager's last status, expands again or reloads the saved file if under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio542354_PlaylistManager.readStatus(Audio542354.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

    /**
     * Records that a non-configuration instance is being kept; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the view only while the info dialog is showing; the other
     * fields are written every time so onCreate finds each key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the cache every start, binds playback only if not already connected or connecting,
     * registers the three local receivers, then updates the seek bar for the current state.
     */
    @Override
    public void onStart() {
        super.onStart();
        bindService(new Intent("com.mivorio.dev842139.app983285.AudioCache.action.START", null,
                this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        playbackType = PodcastPreferences.getPlaybackType(this);
        if (!serviceConnected && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev842139.app983285.audio.action.START", null, Audio542354.this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app983285.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Receiver fields are nulled in onStop, so each start creates and registers fresh ones
        // exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app983285.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app983285.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app983285.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app983285.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app983285.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app983285.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app983285.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app983285.Audio542354.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app983285.Audio542354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app983285.Audio542354.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app983285.Audio542354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app983285.Audio542354.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart: unbinds the cache, saves an expandable playlist unless the manager is busy
     * with it, cancels the sync task, releases the playback binding and the receivers, and forgets
     * cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        unbindService(cacheConnection);
        if (playlistExpandable && !Audio542354_PlaylistManager.isSavingOrExpanding(Audio542354.this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinds when connected or still connecting; bindPending is cleared too so onStart binds
        // again.
        if (serviceConnected || bindPending) {
            unbindService(playbackConnection);
            serviceConnected = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing seekBar makes seekRunnable stop reposting itself after the activity stops.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no swatch background; the text colour is still applied, and -1 there makes
        // applyThemeColor use the theme colours.
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout for the superclass to inflate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app983285.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev842139.app983285.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's results: a loaded or expanded list replaces the local one
     * while keeping the current modes, is aligned with the service and shown; a missing saved list
     * triggers expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app983285.Audio542354.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaylistSame = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Worked out against the old list before it is replaced; true when the service
                    // has no list or the same one, and false with no service, so the setPlaylist
                    // call below only runs with a connected service.
                    isPlaylistSame = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }
                // Modes are captured before the swap because the effective getters may fall back
                // to the playlist field.
                Playlist.RepeatMode oldRepeat = getEffectiveRepeatMode();
                Playlist.ShuffleMode oldShuffle = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio542354_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    alignWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    // A freshly loaded list is saved back right away; the expanded branch below
                    // skips this since the expand request asked the manager to save.
                    savePlaylist();
                    if (isPlaylistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        // A service paused on the new list gets the blinking time label, as after
                        // connecting.
                        if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app983285.Audio542354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app983285.Audio542354.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistSame = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isPlaylistSame = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode oldRepeat = getEffectiveRepeatMode();
                Playlist.ShuffleMode oldShuffle = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio542354_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    alignWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    if (isPlaylistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev842139.app983285.Audio542354.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev842139.app983285.Audio542354.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Replaces the refresh item's action view with a spinner, or, before the menu exists, records
     * the request for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh item's normal look and drops any pending request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts to the control bar and list; every broadcast is ignored while
     * the service holds a different list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev842139.app983285.broadcast.STATE_CHANGED".equals(action)) {
                String stateName
                        = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app983285.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        setPlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Playing restarts the position poll through updateSeekBar and shows pause.
                    case Playing:
                        updateSeekBar();
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    // Preparing shows the new title and resets the position to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and clears the title unless it already shows the
                    // no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisibility(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // The list redraws after every state change so rows can reflect the current
                // track's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app983285.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position
                            = intent.getIntExtra("com.mivorio.dev842139.app983285.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev842139.app983285.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title
                        = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev842139.app983285.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev842139.app983285.broadcast.ERROR".equals(action)) {
                String title
                        = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.ERROR_MESSAGE");
                if (title != null) {
                    setTrackTitle(title);
                }
            }
        }
    }

    /**
     * Re-fetches the seek bar and, when the service holds this list, enables it with the track's
     * duration, position, times and title, starts the poll while playing and installs the seek
     * listener; otherwise resets the whole bar to an idle, disabled state.
     */
    private void updateSeekBar() {
        SeekBar seekbar = (SeekBar) findViewById(R.id.seekbar);
        seekBar = seekbar;
        if (seekbar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekbar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekbar.setMax(audioService.getDuration());
                    // The title is written only when none is showing yet, to avoid overwriting an
                    // error or status text.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekbar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekbar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(
                            duration != -1
                                    ? TimeFormat.format(duration)
                                    : "0:00"
                    );
                    if (audioService.isPlaying()) {
                        // Each call made while playing posts another poll one second later.
                        seekbar.postDelayed(seekRunnable, 1000);
                    }
                } else {
                    seekbar.setProgress(0);
                }
                seekbar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(
                                    SeekBar sb,
                                    int progress,
                                    boolean actualChange) {
                                // Only user drags seek, and only on this list; programmatic
                                // progress updates pass false and do not echo back to the service.
                                if (actualChange && audioService != null) {
                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar sb) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar sb) {
                            }
                        }
                );
                setPlayPauseVisibility(audioService.isPlaying());
            } else {
                seekbar.setEnabled(false);
                seekbar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Places the local list as the manager's current playlist before asking it to save, since the
     * SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent
                = new Intent(
                "com.mivorio.dev842139.app983285.Audio542354.PlaylistManager.action.SAVE",
                null,
                Audio542354.this,
                Audio542354_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME", "Audio542354_playlist.json");
        Audio542354_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Works only once the time label has been looked up, and leaves it visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Background pass that brings the cache's per-item states in line with the playlist and the
     * player, returning whether anything changed so onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, AudioItem, Boolean> {
        /**
         * The activity whose playlist, cache and service the task reads.
         */
        Audio542354 activity;

        @Override
        protected Boolean doInBackground(Object... args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCache != null) {
                // The first flag decides whether cached files count as usable for pinning; the
                // second decides whether queued downloads are started.
                boolean connected = NetworkState.isAvailable();
                boolean wifi = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean isPlaylistSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack
                            = isPlaylistSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentTrack);
                            if (activity.audioCache.isTracked(url)) {
                                CacheItem cacheItem
                                        = activity.audioCache.getItem(url);
                                // Pinned items are unpinned when offline or when their file is
                                // gone; downloaded, unpinned items are pinned if their file exists
                                // and the device is connected, otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(connected && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCache.setItemPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (connected && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCache.setItemPinned(url, true);
                                    } else {
                                        activity.audioCache.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items are downloaded only on the second connectivity
                                // flag; items marked playing or streaming that are not the
                                // service's current track are set to STOPPED.
                                if (wifi && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCache.downloadItem(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isPlaylistSame || !isCurrent)) {
                                    activity.audioCache.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state skips the
                            // update.
                            if (isPlaylistSame && isCurrent) {
                                CacheItem.CacheStatus playingStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playingStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        playingStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.audioCache.setItemStatus(url, playingStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the pin and download reconciliation runs.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCache.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCache.getItem(url);
                                if (cacheItem.pinned) {
                                    if (connected && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCache.setItemPinned(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (connected && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCache.setItemPinned(url, true);
                                    } else {
                                        activity.audioCache.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCache;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The list redraws only when the task finished uncancelled and reported a change.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
