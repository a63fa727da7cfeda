/*
 * Shows a list of audio tracks with transport controls (play, pause, previous, next, a seek bar,
 * times and a title) and shuffle and repeat indicators, and drives two bound services: one for
 * playback and one for the download cache. The playlist is built straight from resource arrays in
 * onCreate, or, when it is expandable, it comes from Audio541885_PlaylistManager, which loads,
 * expands and saves it and answers with local broadcasts that PlaylistManagerReceiver handles.
 * Playback changes come back through AudioServiceReceiver and update the controls. Per-track
 * context menus set ringtones (after write-settings and storage permission steps), share, fetch
 * track info through a progress dialog and an async task, and manage cached downloads. Bindings
 * and receivers made in onStart are undone in onStop. Shuffle and repeat modes are stored in a
 * named preferences file, and the list position in the activity's own preferences.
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
 * Acts as the click listener for every transport and indicator button, and as the adapter's
 * row-click and context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu with row indexes.
 */
public class Audio541885 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; showing PROGRESS_DIALOG is
     * also what starts a track-info lookup, because onPrepareDialog starts the metadata task.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    /**
     * Context menu group ids: onCreateItemContextMenu puts the action in the group id and the
     * track index in the item id, and onContextItemSelected switches on the group and reads the
     * index back from the item id.
     */
    private static final int RINGTONE_CATEGORY = 1;
    private static final int NOTIFICATION_CATEGORY = 2;
    private static final int ALARM_CATEGORY = 3;
    private static final int SHARE_CATEGORY = 4;
    private static final int PREPLAYLIST_CATEGORY = 6;
    private static final int DOWNLOAD_CATEGORY = 11;
    private static final int DOWNLOAD_QUEUE_CATEGORY = 12;
    private static final int DOWNLOAD_CANCEL_CATEGORY = 13;
    private static final int PLAY_CATEGORY = 14;
    private static final int QUEUE_CATEGORY = 15;
    private static final int PAUSE_CATEGORY = 16;
    private static final int STOP_CATEGORY = 17;
    private static final int RESET_CATEGORY = 18;
    private static final int DELETE_CATEGORY = 19;

    /**
     * Request codes for the storage permission, kept in permissionRequestCode so the dialogs and
     * callbacks that finish later still know which sound type to set.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened with startActivityForResult;
     * onActivityResult checks for it to go on to the storage permission step.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * File name given to the playlist manager for every load, expand and save, so all three act on
     * the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio541885_playlist.json";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before it widens to long; used as the
     * maximum playlist age in loadPlaylist.
     */
    private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
    /**
     * Shown in both time views when there is no position or duration, for example when the service
     * reports -1 or playback stops.
     */
    private static final String TIME_ZERO = "0:00";

    /**
     * Keys in the getPrefs file; each stores an enum constant's name() and is read back with
     * valueOf.
     */
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * Launch intent extra naming a track index to play once both the playlist and the service are
     * ready; it is read only on a fresh start, not after recreation.
     */
    private static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate so an open track-info
     * dialog, a running lookup, the title and the refresh spinner all survive recreation.
     */
    private static final String SHOWING_TRACK_INFO_STATE = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML_STATE = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_STATE = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_STATE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_STATE = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_STATE = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_STATE = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_STATE = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_STATE = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_STATE = "TrackInfoScrollY";
    private static final String STATUS_TEXT_STATE = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY_STATE = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_STATE = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_STATE = "PlaylistIsExpandable";

    private static boolean handleMediaKey = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it whether the
     * current theme matches "material".
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle; it is saved across recreation and compared with the
     * no_track string to decide when the title may be replaced.
     */
    private String statusText;

    /**
     * Taken from the binder in onServiceConnected and set back to null in onDestroy; nearly every
     * method checks it for null, because calls can come before the connection or after teardown.
     */
    private AudioService audioService;
    /**
     * Non-null only while registered; onStart registers when null and onStop unregisters and
     * clears it, which stops double registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when the cache connection comes up; when it is null, the context menu actions send
     * intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Every receiver here is registered with this in-process broadcast manager, so only broadcasts
     * sent through LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Reconciles cache records in the background; onStop cancels it and clears the field.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View infoDialogView;

    /**
     * Vertical scroll of the track-info description; reset to 0 for each new result, saved on
     * recreation, and applied by a posted scrollTo in onPrepareDialog.
     */
    int infoScrollY;
    /**
     * Text shown in the track-info dialog; setTrackInfo fills these, and each empty or null value
     * hides its section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means a lookup is running, which
     * onSaveInstanceState stores so onCreate can tell one was under way.
     */
    AudioItem pendingInfoItem;
    /**
     * Running metadata task; the progress dialog's cancel listener and onDestroy cancel it through
     * this field.
     */
    AsyncInfoTask infoTask;
    /**
     * Uri of the last live-stream page whose HTML lookup gave no metadata; volatile so a write on
     * one thread is seen by reads on another, and isNewHtmlUrl checks it to skip that page next
     * time.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist is managed by Audio541885_PlaylistManager instead of being built in
     * onCreate; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, setupAdapter and onServiceConnected start track 0 once the playlist and service
     * are both ready, then clear it.
     */
    private boolean startPlaybackPending;
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is requested before the options menu exists; onCreateOptionsMenu
     * starts the spinner once the refresh item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; when false, onCreateOptionsMenu
     * removes it.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog should be visible; the dialog's OK and cancel listeners
     * clear it, and it is saved so recreation can show the dialog again.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheApi;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate reads the default title.
     */
    int defaultTitleRes = -1;
    /**
     * Pending sound request: the request code and the track row waiting on a permission step, with
     * -1 for none; every exit path of the permission flow resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlaybackType playerType = PlaybackType.STREAM;
    private Toast toast = null;
    /**
     * Both colors start with the same value, so active and inactive indicators look alike until
     * setControlColors runs at the end of onCreate.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBindPending is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Switches for the context menu entries; onContextItemSelected checks them again before
     * acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Next visibility the blinker applies to the current-time view; each blinker run flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread's looper; lookup
     * results are posted through it before any dialog is touched.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from AUTO_PLAY_TRACK_EXTRA, or -1; whichever of setupAdapter or
     * onServiceConnected runs with both pieces ready plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService; on connect it makes the service and the activity agree on one
     * playlist and starts any pending auto-play.
     */
    private final ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder is a ServiceBinder holding the service in serviceRef; the null checks
            // below allow for get() returning null.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;

            // Refresh now, because the updatePlayerControls in onStart may have run before any
            // service was available.
            updatePlayerControls();

            // A paused service playing this activity's playlist makes the current time blink at
            // once, as the Paused broadcast would.
            if (audioService != null && isCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // If the service already holds a non-empty playlist that isSameAs ours, ours is
            // replaced by the service's instance, so index and order changes made on either side
            // are seen by both; an empty or missing service playlist is replaced by ours; a
            // different non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit auto-play index wins over startPlaybackPending; both are cleared so
                // a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // The modes may have come from the service's playlist, so the indicators are redrawn
            // after the playlist exchange.
            updateModeIndicators();
        } // onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared here; audioService keeps its last value.
            serviceBound = false;
        } // onServiceDisconnected
    }; // playbackConnection

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        // Current cache file name, and an older name whose contents are merged in on connect.
        private static final String CACHE_FILENAME = "audio_cache.dat";
        private static final String LEGACY_CACHE_FILENAME = "Audio541885_cache.dat";

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // The current file is selected before mergeAndDelete runs with the older name, so
            // merged entries land in the selected file.
            audioCacheService.selectFile(CACHE_FILENAME);
            audioCacheService.mergeAndDelete(LEGACY_CACHE_FILENAME);
        } // onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheApi = null;
        } // onServiceDisconnected
    }; // cacheConnection

    /**
     * Each run flips the current-time view between visible and invisible; stopBlink makes it
     * visible again so it never stays hidden after a blink.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    }); // Blinker

    /**
     * Moves the seek bar and current time from the service's position, then posts itself again
     * 1000 ms later only while the service is playing, so the loop ends on pause or stop and
     * updatePlayerControls restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            // The service gives -1 when there is no position; the seek bar gets -1, which
            // ProgressBar clamps to its minimum, and the text shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText(TIME_ZERO);
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } // run
    }; // Runnable

    /**
     * Builds the share text for a track: the title with album, artist and year in parentheses,
     * plus the uri for remote items, passed into the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String title = "";
        String album = "";
        String artist = "";
        String year = "";
        String label = "";
        boolean hasAlbum = false;
        boolean hasArtist = false;
        boolean hasYear = false;

        if (item != null) {
            // With no title the uri alone becomes the label, and the remote uri suffix below is
            // not added, since that step is only in the titled branch; a null item gives an empty
            // label.
            if (item.title == null || item.title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    label = item.uri;
                }
            } else {
                title = item.title;
                album = item.album;
                artist = item.artist;
                year = item.year;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // Only present parts are joined with ", ", for example title "Song", no album,
                // artist "Band", year "1999" gives "Song (Band, 1999)"; with none of them the
                // label is the bare title.
                if (hasAlbum || hasArtist || hasYear) {
                    label = title + " (";
                    if (hasAlbum) {
                        label += album;
                        if (hasArtist) {
                            label += ", " + artist;
                        } // if
                        if (hasYear) {
                            label += ", " + year;
                        } // if
                    } else if (hasArtist) {
                        label += artist;
                        if (hasYear) {
                            label += ", " + year;
                        } // if
                    } else if (hasYear) {
                        label += year;
                    } // if hasYear
                    label += ")";
                } else {
                    label = title;
                } // if
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    } // if
                    label += item.uri;
                } // if
            } // if
        } // if item
        return getString(R.string.listening_to, label);
    } // buildTrackLabel

    /**
     * Storage-permission step before setting a sound: it records the request, asks (with a
     * rationale dialog first when Android suggests one) and returns, or, if access is already
     * granted, sets the sound at once and clears the request.
     */
    private void requestFilePermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = itemIndex;

        // When permission is missing, the result arrives later in onRequestPermissionsResult,
        // which reads pendingTrackIndex, so the fields set above must stay until then.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio541885.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    // Cancel, any other button and dismissing the dialog all drop
                                    // the pending request the same way.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                } // switch
                            } // onClick
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            } // onCancel
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode
            );
            return;
        }

        // Permission already held: the request code maps straight to the RingtoneManager type;
        // codes other than these three set nothing.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSIONS_REQUEST_SET_ALARM:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        } // switch
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    } // requestFilePermission

    /**
     * Asks the playlist manager service to load the saved playlist file, giving it a maximum age;
     * the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev842139.app983285.Audio541885.PlaylistManager.action.LOAD", null,
                this, Audio541885_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    } // loadPlaylist

    /**
     * Fills the track-info fields from a lookup result; artist, album and year are always emptied
     * here, so those dialog sections are hidden for items shown through this path.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String trackInfoText;
        // Null and the instance from TrackMetadata.empty() (compared by reference) both mean no
        // result: the title alone is shown and the stream statistics section is hidden.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getStreamTitle().length() > 0) {
                // A non-empty stream title goes under the item title after a blank line, for
                // example "Station" + two separators + "Now playing".
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            } // if
            // Builds one statistic per line: online or offline status, current and unique
            // listeners, peak, maximum and bitrate.
            trackInfoText = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineSeparator +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                    lineSeparator +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    lineSeparator +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoText = "";
        } // if
        trackInfoShoutcast = trackInfoText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    } // setTrackInfo

    /**
     * Ends a lookup: clears its state at once, then on the main thread closes the progress dialog,
     * fills the fields and shows the track-info dialog, whose content onPrepareDialog sets.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingInfoItem = null;

        if (handler == null) {
            return;
        }

        // Posted through the main-thread handler because a lookup callback may arrive off that
        // thread, and dialog calls need the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(PROGRESS_DIALOG);
                setTrackInfo(item, metadata);
                // A new result starts at the top rather than at the last dialog's scroll.
                infoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
                isNewHtmlUrl(item.uri);
            } // run
        });
    } // showTrackInfo

    /**
     * Small resets of single pieces of lookup state: the running task, the saved scroll, or the
     * pending item.
     */
    void stopTrackInfoLookup() { infoTask = null; }
    void updateTrackInfoDialog() { infoScrollY = 0; }
    void clearTrackInfoRequest() { pendingInfoItem = null; }

    /**
     * SHUFFLE keeps the current drawable and uses the active color; SEQUENTIAL resets the shuffle
     * drawable in the inactive color; any other mode does the same and returns before the shared
     * color step.
     */
    private void setShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton;
        int color;

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        switch (mode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        } // switch
        imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    } // setShuffleIndicator

    /**
     * Applies a shuffle mode to the activity's playlist and the service's, redraws the indicator,
     * saves the mode and shows an optional toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        Playlist servicePlaylist;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            } // if
        } // if
        servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } // if audioService
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // If the service holds the same instance as ours (as after onServiceConnected),
            // shuffling ours has already reordered it, hasSameOrder is true, and it is not
            // shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            } // if shuffle
        } // if servicePlaylist
        setShuffleIndicator(mode);

        // commit() writes synchronously, so getSavedShuffleMode sees the new mode right away.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        // Menu paths pass null to change the mode without a toast; button paths pass a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        } // if
    } // setShuffleMode

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; only OFF is
     * drawn in the inactive color.
     */
    private void setRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView;
        int color;

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        switch (mode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // This colorPrimary filter is replaced by the activeColor filter applied after the
                // switch.
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        } // switch
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    } // setRepeatIndicator

    /**
     * The service gets the mode before the local playlist, so playback follows it even if the
     * activity's playlist is null, then the indicator is redrawn and the mode saved.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        setRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    } // setRepeatMode

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    } // showConfirmDialog

    /**
     * The pause button shows only when the service is playing this activity's playlist; playback
     * of another playlist still shows play here.
     */
    private void setPlayingState(boolean playing) {
        boolean isPlaying = playing && isCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    } // setPlayingState

    /**
     * False without a bound cache service or a non-empty name; otherwise the cache service
     * resolves the name to a path that is checked on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    } // cacheFileExists

    /**
     * True when the uri is non-null and differs from lastBadHtml, so a page that just failed is
     * not fetched again.
     */
    private boolean isNewHtmlUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    } // isNewHtmlUrl

    /**
     * Write-settings step: records the request and, on OK, opens the system screen for this
     * package; onActivityResult with PERMISSIONS_REQUEST_WRITE_SETTINGS goes on to the storage
     * permission step.
     */
    private void requestSettingsPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app983285"));
                                startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                        } // switch
                    } // onClick
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    } // onCancel
                });
    } // requestSettingsPermission

    /**
     * Gives a newly loaded playlist to the service while keeping the service's current track: if
     * the service is on another playlist, it is left alone unless that playlist isSameAs the new
     * one, in which case the current index is carried over.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        Playlist currentPlaylist;
        AudioItem curItem;

        if (audioService == null || newPlaylist == null) {
            return;
        } // if

        currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null) {
            Playlist.checkState();
            // The callers have already put the new playlist in the playlist field before calling,
            // so this compares the service's playlist with the new one.
            if (!currentPlaylist.matches(playlist)) {
                if (!currentPlaylist.isSameAs(newPlaylist)) {
                    return;
                } // if
                int index = currentPlaylist.getCurrentIndex();
                // The old index is used only if it still points at the service's current item;
                // otherwise the item is searched for in the new list, for example an item at index
                // 3 of the old list found at 5 in the new one gives 5.
                if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                    curItem = audioService.getCurrentItem();
                    if (curItem != null) {
                        index = newPlaylist.indexOf(curItem);
                        if (index == -1) {
                            // Fallback: match by URI rather than object equality
                            index = newPlaylist.indexOfUri(curItem.uri);
                        } // if
                    } else {
                        index = -1;
                    } // if curItem
                } // if index
                // An index not found (-1) or out of range leaves the new playlist's current index
                // unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                } // if
            } // if match
            // Carries the service's playback state into the new playlist before the service takes
            // it over.
            newPlaylist.playerState = audioService.getState();
        } // if

        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    } // syncPlaylist

    /**
     * Reuses one Toast, so a quick run of messages replaces the shown text instead of queueing
     * several toasts; empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    } // showToast

    /**
     * Colors the controls: -1 means take the active color from the toolbar_theme attribute,
     * otherwise the given color is used, and the inactive color comes from the theme based on the
     * active one.
     */
    private void setControlColors(int color) {
        int accentTheme;
        int accent = color;

        // -1 is also the int value of opaque white (0xFFFFFFFF), so a white foreground passed in
        // is taken as a request to use the theme color; with no theme attribute the previous
        // activeColor stays.
        if (accent == -1) {
            int attr;
            attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                accent = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, attr));
                activeColor = accent;
            }
        } else {
            activeColor = accent;
        }

        // Without a toolbar_theme attribute the inactive color equals the active one.
        inactiveColor = activeColor;
        int accentAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (accentAttr != 0) {
            accentTheme = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, accentAttr), activeColor);
            inactiveColor = accentTheme;
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    } // setControlColors

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony for the ringtone type; any failure shows a toast, otherwise SetRingtoneService
     * gets the item, the playlist folder and the type.
     */
    private void setRingtone(int itemIndex, int type) {
        if (Audio541885.isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // hasTelephony also returns true when there is no TelephonyManager, so only a
                    // device reporting PHONE_TYPE_NONE is refused a ringtone.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev842139.app983285.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.mivorio.dev842139.app983285.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.mivorio.dev842139.app983285.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } // if item
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } // if playlist
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        } // if
    } // setRingtone

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    } // setTotalTimeText

    /**
     * Plays one row: sets the current index, gives the playlist to the service and sends the play
     * action with the index; with no adapter item or no service it does nothing.
     */
    private void playTrack(int trackIndex) {
        AudioItem item;
        PlaylistAdapter adapter;

        item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter rather than the playlist, so an index the adapter cannot
        // resolve stops playback from starting.
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app983285.extra.TRACK_INDEX", trackIndex);
            // startService keeps the service running after this activity unbinds; the binding only
            // gives direct calls.
            startService(intent);
            // Clearing the cached view makes the next setTrackTitle look it up again.
            titleView = null;
            if (!serviceBound) {
                serviceBindPending = true;
                // Binds with the same play intent when no connection exists, so onServiceConnected
                // refreshes the controls.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls(); // onServiceConnected won't be called if we're already bound!
            } // if (!serviceBound)
        } // if (item != null && audioService != null)
    } // playTrack

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    } // setCurrentTimeText

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    } // getEventName

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers pass only the three types above.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        } // switch
        return getString(nameId);
    } // getRingtoneTypeName

    /**
     * statusText is updated even when the view is missing, because it is saved across recreation
     * and compared with no_track elsewhere.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    } // setTrackTitle

    /**
     * Asks the playlist manager to build the playlist from the resource arrays and save it
     * afterwards, and starts the refresh spinner; PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app983285.Audio541885.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio541885_PlaylistManager.class);
        // The manager reads the playlist's settings from this static handoff, not from the intent,
        // so setCurrentPlaylist must come before startService.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same key as the builder in onCreate, so both paths describe the same stored playlist.
        builder.key = "Audio541885/playlist_2";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio541885_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio541885_track_files);
        intent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio541885_track_titles);
        intent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio541885_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio541885_track_types);
        intent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    } // expandPlaylist

    /**
     * Creates the adapter on first call and otherwise swaps in the current playlist, restores the
     * saved scroll, then starts a pending auto-play if the service can take it.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio541885));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !matches): a stopped service, or one
                // paused on a different playlist, starts the track; playback already in progress,
                // or a pause on this playlist, is left alone, and the request is still used up.
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an explicit index, only startPlaybackPending starts track 0.
                if (!startPlaybackPending) {
                    return;
                }
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    } // setupAdapter

    /**
     * The modes live in this named file, apart from the getPreferences file that holds the list
     * position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app983285.AudioActivity", Context.MODE_PRIVATE);
    } // getPrefs

    /**
     * The saved value wins; getSavedRepeatMode returns null only when there are no preferences,
     * since a missing key reads as OFF, so the fallbacks to the playlist, then the service, then
     * OFF apply only then.
     */
    private Playlist.RepeatMode getRepeatMode() {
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
    } // getRepeatMode

    /**
     * Same order as getRepeatMode: saved value, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
    } // getShuffleMode

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()))
                : null;
    } // getSavedRepeatMode

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
        // constant.
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    } // getSavedShuffleMode

    /**
     * Scrolls to the row saved by saveListState in the activity's own preferences, or to row 0
     * when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    } // restoreListPosition

    /**
     * Saves the first fully visible row, plus the playlist's state name and current index, to the
     * activity's own preferences; onPause and the refresh action call it.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, such as an empty list, so 0 is saved instead.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    } // saveListState

    /**
     * True only when the service holds a playlist that isSameAs this activity's; several controls
     * and receivers act only in that case.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    } // isCurrentPlaylist

    private boolean canWriteSettings() {
        // Before Android M apps needed no runtime grant to write system settings, so the check is
        // skipped there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    } // canWriteSettings

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    } // hasTelephony

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    } // startBlink

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    } // isExternalStorageMounted

    /**
     * Puts an indeterminate progress view in place of the refresh icon; before the options menu
     * exists it only records the request in progressWhenReady.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        } else {
            // Started once the refresh action exists
            progressWhenReady = true;
        }
    } // startRefreshProgress

    /**
     * Restores the refresh icon and drops any deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    } // stopRefreshProgress

    /**
     * Syncs the controls with the service: when it holds our playlist, the seek bar is enabled
     * with duration, position and times, and the progress loop starts if playing; otherwise
     * everything returns to the idle look with the no_track title.
     */
    private void updatePlayerControls() {
        // Looked up on each call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when none is shown yet or it reads no_track, so a
                // title already set by a broadcast stays.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String positionText;
                if (position != -1) {
                    seekBar.setProgress(position);
                    positionText = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                    positionText = TIME_ZERO;
                }
                setCurrentTimeText(positionText);
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : TIME_ZERO);
                // Starts the one-second progressUpdater loop; it stops itself when the service is
                // no longer playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Set again on each call; only user drags seek, and only while the service plays our
            // playlist, though the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            setPlayingState(audioService.isPlaying());
            return;
        }
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayingState(false);
        setCurrentTimeText(TIME_ZERO);
        setTotalTimeText(TIME_ZERO);
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    } // updatePlayerControls

    /**
     * Asks the playlist manager to save the current playlist; the playlist goes through the static
     * setCurrentPlaylist, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app983285.Audio541885.PlaylistManager.action.SAVE", null,
                this, Audio541885_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio541885_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    } // savePlaylist

    /**
     * Reads the modes through the getters, so saved preferences win over the playlist's own
     * fields.
     */
    private void updateModeIndicators() {
        setShuffleIndicator(getShuffleMode());
        setRepeatIndicator(getRepeatMode());
    } // updateModeIndicators

    /**
     * Does nothing when the time view was never found; otherwise it makes the view visible so a
     * stop in mid-blink does not leave it hidden.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    } // stopBlink

    @Override
    public void onItemClick(int index) {
        // Negative row indexes are ignored instead of reaching playTrack.
        if (index < 0) {
            return;
        } // if

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    } // onItemClick

    /**
     * Builds a row's context menu: each entry's group is its action and its item id the row index;
     * entries depend on the enable flags, and ringtone also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row resolves to an item, since the lookup
                // needs its uri and type.
                menu.add(PREPLAYLIST_CATEGORY, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE_CATEGORY, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_CATEGORY, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_CATEGORY, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_CATEGORY, index, 0, R.string.audio_context_menu_share);
            }
        }
    } // onCreateItemContextMenu

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio541885_activity_title);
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
        // Lets the base activity reach the parent only under a theme matching "material".
        return themeChecker.matchesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a request is pending, it
     * goes on to the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestFilePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    } // onActivityResult

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    } // onBackPressed

    /**
     * Handles the transport and indicator buttons; play, pause and stop go to the service as
     * intents, while previous and next move the service only when it is playing our playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev842139.app983285.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev842139.app983285.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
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
            if (isCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            if (isCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE; any mode other than
            // SEQUENTIAL counts as on.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each.
            switch (getRepeatMode()) {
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
            } // switch
        } // if
    } // onClick

    /**
     * Runs a context menu action: the group id picks the action and the item id is the row index;
     * -1 and unknown groups go to the base class, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        boolean refresh;

        int category = item.getGroupId();
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        intent = null;
        refresh = false;

        switch (category) {
            case SHARE_CATEGORY:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String trackInfo = buildTrackLabel(audioItem);
                            // Shares the track label, or "listening to" with the app name when the
                            // label is empty.
                            String msg = trackInfo.length() == 0 ?
                                    getString(R.string.listening_to, ResourceUtil.getAppName(this, defaultTitleRes)) : trackInfo;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        } // if (audioItem != null
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    } // if (playlist != null
                    if (intent != null) {
                        startActivity(intent);
                    } // if (intent != null
                } // if (shareEnabled
                break;
            case RINGTONE_CATEGORY:
                if (ringtoneEnabled) {
                    // Write-settings access is checked before storage: with it the storage step
                    // runs now, otherwise the settings screen comes first and onActivityResult
                    // resumes the flow.
                    if (canWriteSettings()) {
                        requestFilePermission(PERMISSIONS_REQUEST_SET_RINGTONE, index);
                    } else {
                        requestSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, index);
                    } // if
                } // if
                break;
            case NOTIFICATION_CATEGORY:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestFilePermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, index);
                    } else {
                        requestSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, index);
                    } // if
                } // if
                break;
            case ALARM_CATEGORY:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestFilePermission(PERMISSIONS_REQUEST_SET_ALARM, index);
                    } else {
                        requestSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM, index);
                    } // if
                } // if
                break;
            case PREPLAYLIST_CATEGORY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The lookup starts when PROGRESS_DIALOG is prepared; pendingInfoItem
                        // tells onPrepareDialog which item to fetch.
                        pendingInfoItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    } // if
                } // if playlist != null
                break;
            case PLAY_CATEGORY:
            case QUEUE_CATEGORY:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case PAUSE_CATEGORY:
                // Pause and stop act only on the service's current row of our playlist, so the
                // menu cannot pause a track that is not playing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } // if
                break;
            case STOP_CATEGORY:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } // if
                break;
            case RESET_CATEGORY:
                if (audioService != null && playlist != null) {
                    // For the current row, playback also seeks to 0; for any row the cached
                    // progress is reset when the cache service is bound, and the list is redrawn
                    // only if something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        } // if
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        refresh = true;
                    } // if
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        } // if
                    } // if
                } // if
                break;
            case DOWNLOAD_CATEGORY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only cacheable items that are not live streams are downloaded.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, since
                        // PendingIntents that differ only in extras would otherwise match and
                        // share one set of extras.
                        int notificationId = IdGenerator.next();
                        Playlist recordPlaylist = playlist;
                        String title = audioItem.title;
                        // Play intent for when the download finishes: it names the track, the
                        // playlist and a pending load intent so the service can reload the
                        // playlist if it no longer holds it.
                        Intent playIntent = new Intent("com.mivorio.dev842139.app983285.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev842139.app983285.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev842139.app983285.extra.PLAYER_TYPE", 0);
                        if (recordPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev842139.app983285.extra.PLAYLIST_ID", recordPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev842139.app983285.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio541885_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev842139.app983285.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio541885_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev842139.app983285.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPending = PendingIntent.getService(this, notificationId, playIntent, 0);
                        if (playPending != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes as a DOWNLOAD intent with autoplay set.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playPending);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev842139.app983285.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev842139.app983285.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev842139.app983285.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev842139.app983285.extra.AUTOPLAY_INTENT", playPending);
                                startService(downloadIntent);
                            } // if
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    } // if (audioItem != null
                } // if (playlist != null
                break;
            case DOWNLOAD_QUEUE_CATEGORY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Queues a download without autoplay, directly or through a DOWNLOAD
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev842139.app983285.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app983285.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev842139.app983285.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    } // if (audioItem != null
                } // if (playlist != null
                break;
            case DOWNLOAD_CANCEL_CATEGORY:
                // Cancelling needs the bound cache service; without it the action does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    } // audioItem != null
                } // if (playlist != null
                break;
            case DELETE_CATEGORY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Removes the cached copy, directly or through a DELETE intent when the
                        // service is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev842139.app983285.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app983285.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } // audioCacheService != null
                    } // audioItem != null
                } // if (playlist != null
                break;
            default:
                return super.onContextItemSelected(item);
        } // switch

        return true;
    } // onContextItemSelected

    /**
     * Order matters: the controls stub is inflated before its buttons are looked up, saved state
     * is restored before the playlist source is chosen, and colors are applied last once every
     * view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio541885_activity_title);

        ViewStub viewStub;

        viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout, which
            // onToolbarSwatchReady looks up.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when only row content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleRes == -1) {
            defaultTitleRes = ResourceUtil.getDefaultTitleRes(this);
        } // if

        boolean gettingTrackInfo = false;
        // Restores the track-info dialog, any running lookup, the title and the refresh state; a
        // non-null pending item means the lookup was running when the activity was destroyed.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_STATE);
            pendingInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_STATE);
            gettingTrackInfo = pendingInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_STATE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_STATE);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_STATE);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_STATE);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STATE);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_STATE);
            infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_STATE, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_STATE);
            if (statusText != null) {
                setTrackTitle(statusText);
            } // if
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_STATE);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_STATE);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_STATE);
        } // if savedInstanceState != null

        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so recreation after rotation does not start the
        // track again.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // While the manager is already expanding, no new load is started; refreshNeeded and
        // playlistExpandable are computed only on a fresh start, and the spinner is restarted if
        // work is still under way.
        if (Audio541885_PlaylistManager.isExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = refreshNeeded =
                        Playlist.isExpandable(this,
                                R.array.Audio541885_track_types, R.array.Audio541885_track_files);
            }
            if (Audio541885_PlaylistManager.isLoadingOrExpanding(this)) {
                startRefreshProgress();
            } // if
        } else {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio541885_track_types,
                    R.array.Audio541885_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age is one day, or 0 while track info is shown or being fetched.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? MILLISECS_PER_DAY : 0);
            } else {
                // A playlist that is not expandable is built straight from the four resource
                // arrays, with the stored modes, and bound to the adapter at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio541885/playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio541885_track_files,
                        R.array.Audio541885_track_titles,
                        R.array.Audio541885_track_descriptions,
                        R.array.Audio541885_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                setupAdapter();
            } // if playlistExpandable
        } // if isExpanding

        // Volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        } // if

        // -1 asks setControlColors to take the colors from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        setControlColors(-1);
    } // onCreate

    /**
     * Activity keeps a dialog made here until removeDialog, so PROGRESS_DIALOG is removed after
     * each lookup; the track-info dialog's OK and cancel clear showingTrackInfo so it is not
     * restored.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Backing out of the progress dialog cancels the running task and clears the
                // pending item; if no task is set, nothing is cleared here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    } // onCancel
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        } // switch
        return dialog;
    } // onCreateDialog

    /**
     * Share is always shown as an action; the refresh item is kept only when refreshNeeded, and a
     * spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            } // if progressWhenReady
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } // if refreshNeeded
        return super.onCreateOptionsMenu(inflater, menu, false);
    } // onCreateOptionsMenu

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same layout used in onCreate.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    } // onDelayedAdLoad

    /**
     * Cancels a running lookup so its result is not delivered after teardown (AsyncTask skips
     * onPostExecute once cancelled), and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    } // onDestroy

    /**
     * Handles the options menu; the shuffle items and repeat items without a playlist report
     * unhandled, so the base class also gets them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int category = item.getItemId();
        Intent intent;

        boolean handled = true;
        switch (category) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                } // if
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                } // if
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                } // if
                break;
            // The scroll is saved first because the expanded playlist is rebound through
            // setupAdapter, which restores it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String track = "";
                // Shares the service's now-playing text (plus the uri for a remote item) when a
                // track is prepared; otherwise it shares the label of our playlist's current item;
                // an empty result falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to, title);
                    } // if track and no_track
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (track.length() > 0) {
                            track += " ";
                        } // if track.length
                        track += audioItem.uri;
                    } // if audioItem
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem audioItem;
                            audioItem = playlist.getCurrentItem();
                            track = buildTrackLabel(audioItem);
                        } // if index
                    } // if playlist
                } // if
                String msg = track.length() == 0 ?
                        getString(R.string.listening_to, ResourceUtil.getAppName(this, defaultTitleRes)) : track;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);

                break;
            case R.id.goto_current_track:
                // Scrolls to the current row only for a valid index; otherwise a toast says there
                // is no current track.
                if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } // if audioService
                break;
            default:
                handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    } // onOptionsItemSelected

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position each time the activity leaves the foreground.
        saveListState();
        configChanging = false;
    } // onPause

    /**
     * Fills the track-info dialog from the stored fields, or, for the progress dialog, starts the
     * right metadata task for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Nothing is filled when the dialog is not meant to be showing or was never inflated.
            if (!showingTrackInfo || infoDialogView == null) {
                return;
            }

            TextView textView;
            View view;
            TextView descriptionTextView;

            textView = infoDialogView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty title shows the track_has_no_title text.
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                        getString(R.string.track_has_no_title));
            }
            // Each section (heading, divider line, value) is shown with its value when the field
            // is non-empty and hidden altogether otherwise; album, year, the trackInfoShoutcast
            // text and the description follow the same pattern.
            view = infoDialogView.findViewById(R.id.artist_heading);
            View lineView = infoDialogView.findViewById(R.id.artist_line);
            TextView valueView = infoDialogView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (valueView != null) {
                    valueView.setText(trackInfoArtist);
                    valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                } // if
            } // if
            view = infoDialogView.findViewById(R.id.album_heading);
            lineView = infoDialogView.findViewById(R.id.album_line);
            valueView = infoDialogView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (valueView != null) {
                    valueView.setText(trackInfoAlbum);
                    valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
            } // if
            view = infoDialogView.findViewById(R.id.year_heading);
            lineView = infoDialogView.findViewById(R.id.year_line);
            valueView = infoDialogView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (valueView != null) {
                    valueView.setText(trackInfoYear);
                    valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
            } // if
            view = infoDialogView.findViewById(R.id.shoutcast_heading);
            lineView = infoDialogView.findViewById(R.id.shoutcast_line);
            valueView = infoDialogView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (valueView != null) {
                    valueView.setText(trackInfoShoutcast);
                    valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
            } // if
            view = infoDialogView.findViewById(R.id.description_heading);
            lineView = infoDialogView.findViewById(R.id.description_line);
            descriptionTextView = infoDialogView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text is laid out; scrolling
                    // now would be clamped to the old content height.
                    final ScrollView scrollView = infoDialogView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, infoScrollY);
                            }
                        });
                    }
                } // if descriptionTextView
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            } // if
        } else if (id == PROGRESS_DIALOG) {
            final AudioItem audioItem = pendingInfoItem;
            if (audioItem != null) {
                // Live streams are looked up from their HTML page unless that uri failed last
                // time, in which case empty info is shown at once.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtmlUrl(audioItem.uri)) {
                        pendingInfoItem = audioItem;
                        HtmlMetadataTask htmlTask = new HtmlMetadataTask(new AsyncInfoTask.Callback<TrackMetadata>() {
                            @Override
                            public void run(TrackMetadata metadata) {
                                // A null or empty result marks the page so the next request for
                                // the same uri skips the fetch.
                                if (metadata == null || metadata == TrackMetadata.empty()) {
                                    // Skip this page the next time track info is requested
                                    lastBadHtml = audioItem.uri;
                                }
                                showTrackInfo(audioItem, metadata);
                            } // run
                        });
                        infoTask = htmlTask;
                        htmlTask.execute(audioItem.uri);
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                } // if live

                pendingInfoItem = audioItem;
                // Non-live items report through Audio541885_TrackInfoResultCallback, built with
                // this activity and the item.
                AsyncInfoTask.Callback<AudioMetadata> listener = new Audio541885_TrackInfoResultCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    infoTask = assetTask;
                    try {
                        String assetPath = audioItem.uri;
                        String folder = playlist.folder;
                        // Asset paths sit under the playlist folder when one is set, for example
                        // folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
                        // folder uses the uri as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
                        // openFd needs the asset stored uncompressed in the package; failure lands
                        // in the catch below.
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, TrackMetadata.empty());
                                } // run
                            });
                        }
                        return;
                    } // try
                } // if asset
                StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                infoTask = streamTask;
                streamTask.execute(audioItem.uri);
                return;
            } // if audioItem
            // No pending item, such as after recreation with nothing saved, closes the progress
            // dialog and shows a toast.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(PROGRESS_DIALOG);
                        Toast.makeText(getApplicationContext(), R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } // run
                });
            } // if handler
        } // if id
    } // onPrepareDialog

    /**
     * Checks the shuffle and repeat submenu items that match the current modes; anything but
     * SEQUENTIAL checks shuffle on, and any repeat mode but the two named ones checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                boolean randomPlay = getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;
                MenuItem item;
                item = subMenu.findItem(randomPlay ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
                if (item != null) {
                    item.setChecked(true);
                } // if item
            } // if subMenu
        } // if shuffleModeItem

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode curMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (curMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                } // switch
                MenuItem item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                } // if item
            } // if subMenu
        } // if repeatModeItem
        return super.onPrepareOptionsMenu(menu);
    } // onPrepareOptionsMenu

    /**
     * Sets the sound for pendingTrackIndex only when the first result is granted; the pending
     * request is cleared for every request code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                } // if
                break;
            case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                } // if
                break;
            case PERMISSIONS_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                } // if
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        } // switch
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    } // onRequestPermissionsResult

    /**
     * Coming back from stopped, a managed playlist follows the manager's last status: EXPANDED
     * expands again and SAVED reloads with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        PlaylistStatus status;

        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            status = Audio541885_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECS_PER_DAY);
            }
        } // if
    } // onRestart

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    } // onRestoreInstanceState

    @Override
    public void onResume() {
        super.onResume();
    } // onResume

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called only when the activity is being recreated for a configuration change; onPause
        // clears the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    } // onRetainCustomNonConfigurationInstance

    /**
     * The pending item is stored only when present, so onCreate's null check tells whether a
     * lookup was running; the scroll is read from the live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_STATE, pendingInfoItem);
        }
        outState.putString(LAST_BAD7_HTML_STATE, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_STATE, showingTrackInfo);
        if (showingTrackInfo && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_STATE, infoScrollY);
            } // if scrollView
        } // if infoDialogView
        outState.putString(TRACK_INFO_TITLE_STATE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_STATE, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_STATE, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_STATE, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_STATE, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_STATE, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_STATE, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_STATE, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_STATE, playlistExpandable);
        outState.putString(STATUS_TEXT_STATE, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cache binding is made on every start and undone in onStop, so the two calls stay
        // paired.
        bindService(new Intent("com.mivorio.dev842139.app983285.AudioCache.action.START", null,
                this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        playerType = PodcastPreferences.getPlaybackType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev842139.app983285.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app983285.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and clears
        // them, so each start registers one of each.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev842139.app983285.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev842139.app983285.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev842139.app983285.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev842139.app983285.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev842139.app983285.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev842139.app983285.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev842139.app983285.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev842139.app983285.Audio541885.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev842139.app983285.Audio541885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev842139.app983285.Audio541885.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev842139.app983285.Audio541885.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev842139.app983285.Audio541885.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Resets the controls even before the service connects; onServiceConnected refreshes them
        // again.
        updatePlayerControls();
    }

    /**
     * Undoes onStart: unbinds both services, saves a managed playlist unless the manager is
     * already saving or expanding, cancels the cache task, unregisters the receivers and drops
     * cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        unbindService(cacheConnection);

        if (playlistExpandable && !Audio541885_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBindPending) {
            // Unbinds when a bind is only pending too, since bindService was called either way.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again on next use, since the layout may change before the next
        // start.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A bgColor of -1 leaves the controls background alone; fgColor goes to setControlColors,
     * where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        } // if
        setControlColors(fgColor);
    } // onToolbarSwatchReady

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to set the layout before onCreate looks up views.
        setContentView(R.layout.audio_main);
    } // setContentView

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app983285.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev842139.app983285.SetRingtoneService.ERROR".equals(action)) {
            } // if
        } // onReceive
    } // SetRingtoneReceiver

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces ours and gets the
     * stored modes, is synced with the service and rebound; a missing file starts an expand; an
     * ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean audioMatch;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app983285.Audio541885.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist currentPlaylist;
                // audioMatch is computed before playlist is replaced, so it tells whether the
                // service held no playlist or the old one, and only then is the new one handed
                // over.
                audioMatch = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                currentPlaylist = Audio541885_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    setupAdapter();
                    updateModeIndicators();
                    // A loaded playlist is saved back right away, and the controls and blink are
                    // refreshed, which the expanded path skips.
                    savePlaylist();
                    if (audioMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    } // if
                    updatePlayerControls();
                    if (audioService != null && isCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    } // if
                } // if
            } else if ("com.mivorio.dev842139.app983285.Audio541885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist to load, so it is built from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app983285.Audio541885.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist currentPlaylist;

                audioMatch = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                currentPlaylist = Audio541885_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    setupAdapter();
                    updateModeIndicators();
                    if (audioMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    } // if
                } // if
                // Stopped even when no playlist came back, so the spinner never stays on.
                stopRefreshProgress();
            } else if ("com.mivorio.dev842139.app983285.Audio541885.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev842139.app983285.Audio541885.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev842139.app983285.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    } // switch
                } // if
            } // if ERROR
        } // onReceive
    } // PlaylistManagerReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        } // onReceive
    } // AudioCacheServiceReceiver

    /**
     * Applies playback broadcasts to the controls, but only while the service plays this
     * activity's playlist; otherwise they are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylist()) {
                return;
            } // if not current playlist

            if ("com.mivorio.dev842139.app983285.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.STATE");
                // The player type is read but not used
                intent.getIntExtra("com.mivorio.dev842139.app983285.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // Preparing shows the pause button and the new title early, and zeroes the
                    // position before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        } // if
                        setPlayingState(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        } // if
                        setCurrentTimeText(TIME_ZERO);
                        break;
                    case Playing:
                        updatePlayerControls();
                        setPlayingState(true);
                        stopBlink();
                        break;
                    case Paused:
                        setPlayingState(false);
                        startBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        } // if
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        } // if
                        setCurrentTimeText(TIME_ZERO);
                        setPlayingState(false);
                        stopBlink();
                        // On stop a real title is blanked, but no_track is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        } // if
                        break;
                    default:
                        break;
                } // switch
                // Every state change redraws the list so the rows show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } // if adapter
            } else if ("com.mivorio.dev842139.app983285.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int value = intent.getIntExtra("com.mivorio.dev842139.app983285.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTimeText(TimeFormat.format(value));
                }
            } else if ("com.mivorio.dev842139.app983285.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; when stopped, text arriving over a real title
                // clears it instead.
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    value = "";
                } // if
                setTrackTitle(value);
            } else if ("com.mivorio.dev842139.app983285.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes are not handled here
            } else if ("com.mivorio.dev842139.app983285.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        } // onReceive
    } // AudioServiceReceiver

    /**
     * Background reconciliation of cache records with the playlist: it unpins or demotes items
     * whose file or network is missing, starts queued downloads and fixes playing and paused
     * marks; the activity field must be set before execute.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        Audio541885 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            AudioItem audioItem;
            String uri;

            boolean refreshAdapter = false;
            Playlist currentPlaylist = activity.playlist;
            // Without a bound cache service nothing is reconciled and the result is false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean wifiConnected = NetworkState.isAvailable();
                boolean mobileConnected = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean matchingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // curItem is used only together with matchingPlaylist below, so the empty item
                    // for another playlist never marks a row as current.
                    AudioItem currentItem = matchingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // isCancelled is checked each pass so onStop's cancel ends the loop early.
                    for (int i = 0, cnt = activity.playlist.size(); i < cnt && !isCancelled(); ++i) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            boolean curItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned item stays pinned only when wifiConnected holds and its
                                // file exists; a DOWNLOADED unpinned item is pinned under the same
                                // test, otherwise set to NONE.
                                if (cacheItem.pinned) {
                                    if (!(wifiConnected && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        refreshAdapter = true;
                                    } // if
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (wifiConnected && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    } // if
                                    refreshAdapter = true;
                                } // pinned
                                // status is the value read before the changes above, so an item
                                // just set from DOWNLOADED to NONE is still tested as DOWNLOADED
                                // here.
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (mobileConnected && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(audioItem.uri);
                                    } // if
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!matchingPlaylist || !curItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    refreshAdapter = true;
                                } // if status
                            } // tracked

                            // The current track of a matching playlist is marked STREAMING or
                            // PLAYING while playing, or PAUSED while paused.
                            if (matchingPlaylist && curItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheStatus.STREAMING :
                                                    CacheItem.CacheStatus.PLAYING);
                                    refreshAdapter = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    refreshAdapter = true;
                                } // if curItem
                            } // if playlistMatches
                        } // if
                    } // for
                } else {
                    // Without the playback service only the pin and downloaded rules apply; items
                    // that need no change continue without setting refreshAdapter.
                    for (int i = 0, cnt = activity.playlist.size(); i < cnt && !isCancelled(); ++i) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (wifiConnected && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    } // if
                                    activity.audioCacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    } // if
                                    if (wifiConnected && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    } // if
                                } // if pinned
                                refreshAdapter = true;
                            } // if
                        } // if
                    } // for
                } // if
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            } // if

            return refreshAdapter;
        } // doInBackground

        @Override
        protected void onCancelled() {
        } // onCancelled

        @Override
        protected void onPostExecute(Boolean refreshAdapter) {
            // onPostExecute runs on the main thread, so the adapter is told to redraw only when a
            // record changed and the task was not cancelled.
            if (!isCancelled() && refreshAdapter && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } // if
            } // if
        } // onPostExecute
    } // PlaylistCacheTask
}
