/*
 * Keeps one AudioCacheMap of audio items per cache file and drives helper services that download
 * items and save, load, merge or update cache files. Requests reach it through the AudioCacheApi
 * methods or start-command actions; most are passed on as intents, and the helpers answer with
 * local broadcasts that four inner receivers, registered in onCreate, turn into status changes and
 * AudioCache broadcasts. Maps travel between this service and the helpers by file name through the
 * static cacheMaps registry. Foreground downloads are counted in activeDownloads and
 * pendingDownloads; when the count reaches zero, unsaved changes are saved and the foreground
 * state ends.
 */
package com.mivorio.dev842139.app983285;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by delegating item queries and edits to audioCache. Each delegating
 * method checks audioCache for null first and returns a neutral value (false, an empty string or
 * CacheItem.empty()) when it is null, which is the state onDestroy leaves behind. No field here is
 * guarded by a lock; lifecycle callbacks and LocalBroadcastManager deliveries both arrive on the
 * main thread.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Registry shared by every instance in the process, keyed by cache file name. The saver and
     * loader intents carry only a file name, so a map is published here before they start. It
     * stays null until the first putCacheMap, which is why getCacheMap checks it. A
     * ConcurrentHashMap rejects null keys and values, so putCacheMap skips null names and turns a
     * null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set at the start of onCreate; every broadcast helper and every receiver registration goes
     * through it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Optional second listener, told of each status change after the STATUS_CHANGE broadcast has
     * gone out; skipped when null.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Name of the cache file whose map is audioCache. The empty start value means no file is
     * chosen yet, which makes the first selectFile keep the entries gathered so far. It is also
     * stamped into every download and cancel intent so replies can be matched against it.
     */
    private String currentFileName = "";
    /**
     * A file to load once the running save ends: each terminal saver broadcast for the saved file
     * starts the loader for it and clears it, and startLoader clears it when it loads that name
     * itself.
     */
    private String pendingFileName = "";
    /**
     * Name of the save in flight. startSaver refuses a second save under the same name, and only
     * saver broadcasts naming this file are acted on. onCreate and onDestroy reset it to empty.
     */
    private String savingFileName;
    /**
     * Same guard for loads: startLoader skips a name equal to it, and loader replies are matched
     * against it, except a normal LOADED reply, which is matched against currentFileName and then
     * clears it.
     */
    private String loadingFileName;
    /**
     * Keys of downloads this service started or has seen in a DOWNLOADING broadcast. It is null
     * rather than empty once no key remains, since every removal nulls it on the last key, so
     * readers go through isPending or check for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of foreground downloads still open. It can be lowered by a download that never raised
     * it, such as a key added only by a DOWNLOADING broadcast, so every decrement clamps it at
     * zero.
     */
    private int activeDownloads;
    /**
     * Each of the four receivers is created and registered in onCreate only while its field is
     * null, and unregistered and nulled in onDestroy, so repeated setup does not register one
     * twice.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Built once by getNotificationBuilder and reused, so values set on it, such as content text
     * and progress, carry over into the next build.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate; used to create the channel and to post progress updates under the
     * foreground notification's id.
     */
    private NotificationManager notificationManager;
    /**
     * Start time of the last save reported as SAVED; hasUnsavedChanges compares it with
     * lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Wall-clock time of the latest change to the current map: each status change through
     * cacheListener and each completed load or merge stamps it.
     */
    private long lastChangeTime;
    /**
     * Stamped when startSaver launches a save and copied into lastSaveTime only when that same
     * save reports SAVED.
     */
    private long savingStartTime;
    /**
     * Attached to every map that becomes audioCache, so a deletion done inside the map turns into
     * a DELETED broadcast with the key and path, or, when it fails, an ERROR broadcast whose
     * message names the path.
     */
    private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String itemKey, String itemPath, boolean success) {
            if (success) {
                broadcastDeleted(itemKey, itemPath);
            } else {
                broadcastErrorMessage(itemKey, getString(R.string.unable_to_delete_file, itemPath));
            }
        }
    };
    /**
     * Built when the instance is constructed, so the delegating methods have a map before any file
     * is selected; onCreate attaches cacheListener to it.
     */
    private AudioCacheMap audioCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
    /**
     * Runs for each status change of the current map. Stamping lastChangeTime first is what makes
     * hasUnsavedChanges true: a status change at 2000 ms after a save that started at 1500 ms
     * makes the next saveIfChanged start a save. The broadcast carries the status as its enum name
     * and the item key under FILE.
     */
    private AudioCacheApi.StatusListener cacheListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String itemKey, CacheItem.CacheStatus newStatus) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev842139.app983285.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev842139.app983285.extra.STATUS", newStatus.name());
            intent.putExtra("com.mivorio.dev842139.app983285.extra.FILE", itemKey);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(itemKey, newStatus);
            }
        }
    };

    public AudioCacheService() {
    }

    /**
     * The one size argument passed to every AudioCacheMap this class creates, in the field
     * initializer, onCreate and switchCurrentFile.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Puts the service in the foreground before a download is queued, under the same notification
     * id that PROGRESS updates later post to, so those updates replace this notification rather
     * than adding a second one.
     */
    private void showForegroundNotification(Notification notification) {
        // Counts foreground downloads. Every startDownload call that queues a download raises it
        // by one; each terminal event for a foreground item lowers it again.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Publishes or withdraws a map under a file name. A null or empty name does nothing; a null
     * map removes the entry. Example: putCacheMap("a", m) then putCacheMap("a", null) leaves
     * getCacheMap("a") returning null.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns the map registered under the name, or null for a null or empty name, a name never
     * put, or when nothing has been put yet.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Persists a per-file flag under the key "notfound_" plus the name, in private preferences
     * named after this service; apply writes it to disk in the background. No code in this class
     * clears the flag, so a flagged file is skipped by every later mergeAndDelete call.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound; false for a null or empty name or an unset key.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean result = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                result = preferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }

    /**
     * Starts AudioCacheSaver as a foreground service for a map. The map is registered first
     * because the intent holds only the name. A request for the name already being saved is
     * dropped, and one for another name replaces savingFileName, so later broadcasts about the
     * earlier save no longer match and are ignored. savingStartTime is stamped just before the
     * start and becomes lastSaveTime on SAVED.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null) {
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(fileName, map);
                intent.putExtra("com.mivorio.dev842139.app983285.extra.FILENAME", fileName);
                savingFileName = fileName;
                savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Saves the current map under currentFileName only when hasUnsavedChanges is true; with an
     * empty currentFileName, startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, audioCache);
        }
    }

    /**
     * Lazily builds the ongoing builder on the audio_cache channel, which onCreate creates on
     * Android O and later. setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Makes fileName current. When no map is registered under it, a fresh map is created and
     * registered and the loader is started; the LOADED reply later calls this again and finds
     * whatever map is registered under the name. When a map is registered, it is adopted and both
     * listeners are set on it, since a map put there by another component can carry other
     * listeners or none. Example: selecting "b" with nothing registered gives an empty map for "b"
     * and a load request for "b".
     */
    private void switchCurrentFile(String fileName, boolean mergeOutgoing) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            AudioCacheMap outgoing = audioCache;
            audioCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            // With mergeOutgoing, the entries gathered so far go into the new map, so the LOADED
            // handler merges them into the loaded one.
            if (mergeOutgoing && outgoing != null) {
                audioCache.mergeFrom(outgoing);
            }
            audioCache.statusListener = cacheListener;
            // Registering the fresh map before the loader starts means any lookup of this name in
            // the meantime finds the map that is current.
            putCacheMap(fileName, audioCache);
            startLoader(fileName);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = cacheListener;
            // With mergeOutgoing, the outgoing map is passed to mergeFrom on the registered one,
            // unless they are the same object.
            if (mergeOutgoing && audioCache != null && map != audioCache) {
                map.mergeFrom(audioCache);
            }
            audioCache = map;
        }
        // currentFileName changes only after audioCache has been swapped, in both branches.
        currentFileName = fileName;
    }

    private void saveCache(String fileName) {
        startSaver(fileName, audioCache);
    }

    /**
     * Re-registers the current map under its name before saving, so the outgoing file's entry in
     * cacheMaps is the map being saved; selectFile calls this before switching away.
     */
    private void saveCurrentCache() {
        putCacheMap(currentFileName, audioCache);
        saveCache(currentFileName);
    }

    /**
     * Both stamps start at 0, so a fresh service has no unsaved changes. For example, a change at
     * 1000 ms and a completed save that started at 1200 ms give false; a later change at 1500 ms
     * gives true again.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Adds a key, creating the set when null; the ArraySet keeps one copy of a key added twice, as
     * happens when startDownload and the DOWNLOADING broadcast both add it.
     */
    private void addPendingDownload(String itemKey) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(itemKey);
    }

    /**
     * Asks AudioCacheLoader to load the named cache with a plain startService. A null or empty
     * name, or the name already loading, is ignored. The reply comes back to
     * AudioCacheLoaderReceiver. A load for the pending file also clears pendingFileName, so the
     * saver receiver does not start it a second time.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev842139.app983285.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Sent when startDownload finds the item downloaded and its file present, in place of a
     * download; it carries the same FROM_URI and TO_PATH extras as DOWNLOADED.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app983285.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app983285.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev842139.app983285.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app983285.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app983285.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev842139.app983285.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both by the map's delete listener and by deleteItem's callback, so receivers see the
     * same DELETED broadcast however the file was removed.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app983285.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app983285.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev842139.app983285.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * True only when the set exists and holds the key; a null key gives false.
     */
    final boolean isPending(String itemKey) {
        return pendingDownloads != null && itemKey != null && pendingDownloads.contains(itemKey);
    }

    /**
     * Carries the affected cache file name under FILENAME, for cancelled saves and loads alike.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app983285.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app983285.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcast with no message and an empty file extra; broadcastErrorMessage sends the
     * same action with a message and a file name.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app983285.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app983285.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app983285.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app983285.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev842139.app983285.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a finished normal load and for a finished merge, both with the loaded file's name.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app983285.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app983285.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Switches the current file. A null fileName throws on the length call, and an empty one does
     * nothing. The current name returns at once; with no current file yet, the switch keeps the
     * gathered entries and nothing is saved; otherwise the outgoing map is saved under its name
     * first and the switch carries no entries over. Example: from an empty name, selectFile("a")
     * merges; then selectFile("b") saves "a" and switches to "b" without merging. With audioCache
     * null, the save is skipped.
     */
    @Override
    public final void selectFile(String fileName) {
        if (fileName.length() > 0) {
            if (audioCache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCurrentFile(fileName, true);
                    return;
                }
                saveCurrentCache();
            }
            switchCurrentFile(fileName, false);
        }
    }

    @Override
    public final boolean downloadItem(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    @SuppressWarnings("deprecation")
    @Override
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayAction) {
        boolean result = true;
        if (isPending(fromUri)) {
            return result;
        }
        if (audioCache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && audioCache.isDownloaded(fromUri)) {
                String toPath = audioCache.getItemPath(fromUri);
                // The stored path of a downloaded item is checked as is; when the file exists, the
                // status is set to READY and no download starts.
                if (new File(toPath).exists()) {
                    audioCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return result;
                }
            }
            if (NetworkState.isAvailable()) {
                // The foreground notification is posted before the item is queued, and QUEUED is
                // set through the map, which stamps lastChangeTime via cacheListener.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                showForegroundNotification(notification);
                audioCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                // The result of mkdirs is not checked; a directory that already exists needs
                // nothing more.
                new File(audioCache.getDirectory()).mkdirs();
                // A new item path is created and stored in the map, and TO_PATH is read back from
                // the map rather than taken from filePath.
                String filePath = audioCache.createItemPath(fromUri);
                audioCache.setPath(fromUri, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev842139.app983285.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev842139.app983285.extra.TO_PATH", audioCache.getItemPath(fromUri));
                intent.putExtra("com.mivorio.dev842139.app983285.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev842139.app983285.extra.AUTOPLAY", autoplay);
                // The current file name travels with the download and comes back in its
                // broadcasts, where the receiver compares it with currentFileName to decide
                // whether the result belongs to the current map.
                intent.putExtra("com.mivorio.dev842139.app983285.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev842139.app983285.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayAction != null) {
                    intent.putExtra("com.mivorio.dev842139.app983285.extra.AUTOPLAY_INTENT", autoplayAction);
                }
                // The downloader is told not to overwrite, whatever overwrite was passed to this
                // method.
                intent.putExtra("com.mivorio.dev842139.app983285.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev842139.app983285.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                // From here isPending is true, so repeat calls for the same key return true at
                // once until a terminal broadcast removes it.
                addPendingDownload(fromUri);
            } else {
                // No network: nothing is queued and false is returned.
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Each setter delegates to the current map and does nothing once audioCache is null; status
     * changes reach cacheListener, which stamps lastChangeTime and broadcasts.
     */
    @Override
    public final void setItemStatus(String itemKey, CacheItem.CacheStatus status) {
        if (audioCache != null) {
            audioCache.setStatus(itemKey, status);
        }
    }

    @Override
    public final void setItemProgress(String itemKey, int progress) {
        if (audioCache != null) {
            audioCache.setProgress(itemKey, progress);
        }
    }

    @Override
    public final void setItemProgressAndStatus(String itemKey, int progress, CacheItem.CacheStatus status) {
        if (audioCache != null) {
            audioCache.setProgressAndStatus(itemKey, progress, status);
        }
    }

    @Override
    public final void setItemPinned(String itemKey, boolean pinned) {
        if (audioCache != null) {
            audioCache.setPinned(itemKey, pinned);
        }
    }

    @Override
    public final void cancelDownload(final String itemKey) {
        if (audioCache != null && itemKey != null && itemKey.length() > 0) {
            CacheItem.CacheStatus status = audioCache.getItemStatus(itemKey);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev842139.app983285.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev842139.app983285.extra.FROM_URI", itemKey);
                intent.putExtra("com.mivorio.dev842139.app983285.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev842139.app983285.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteItem(final String itemKey) {
        boolean result = false;
        if (audioCache != null && itemKey != null && itemKey.length() > 0) {
            if (NetworkState.isAvailable()) {
                if (audioCache.isDownloaded(itemKey)) {
                    final String path = audioCache.getItemPath(itemKey);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // The callback reads audioCache when it fires, so it acts on whichever
                            // map is current at that moment.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @SuppressWarnings("deprecation")
                                @Override
                                public void onDeleteFinished(boolean success) {
                                    if (success) {
                                        audioCache.setPinned(itemKey, false);
                                        audioCache.setStatus(itemKey, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(itemKey, path);
                                    } else {
                                        broadcastErrorMessage(itemKey, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            audioCache.setPinned(itemKey, false);
                            audioCache.setStatus(itemKey, CacheItem.CacheStatus.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        CacheItem result;
        if (audioCache != null) {
            result = audioCache.getItem(fromUri);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    @Override
    public final boolean isTracked(String item) {
        boolean result = false;
        if (audioCache != null) {
            result = audioCache.isTracked(item);
        }
        return result;
    }

    @Override
    public final boolean isDownloaded(String item) {
        boolean result = false;
        if (audioCache != null) {
            result = audioCache.isDownloaded(item);
        }
        return result;
    }

    @Override
    public final String getItemPath(String key) {
        String result = "";
        if (audioCache != null) {
            result = audioCache.getItemPath(key);
        }
        return result;
    }

    @Override
    public final String getItemKey(String path) {
        String result = "";
        if (audioCache != null) {
            result = audioCache.getItemKey(path);
        }
        return result;
    }

    @Override
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName)) {
            if (!fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev842139.app983285.extra.FILENAME", fileName);
                intent.putExtra("com.mivorio.dev842139.app983285.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public final String getCacheDirectory() {
        String result = "";
        if (audioCache != null) {
            result = audioCache.getDirectory();
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        IntentFilter filter;
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map that is missing or is the shared AudioCacheMap.EMPTY is replaced, so cacheListener
        // is never set on that shared instance.
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY) {
            audioCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        audioCache.statusListener = cacheListener;

        // Register for file downloaded intents:
        if (fileDownloaderReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev842139.app983285.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev842139.app983285.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev842139.app983285.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev842139.app983285.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app983285.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Register for cache saver intents:
        if (saverReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev842139.app983285.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app983285.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app983285.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver resets savingFileName, so no save counts as in
                // flight at start.
                savingFileName = "";
            }
        }

        // Register for cache loader intents:
        if (loaderReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev842139.app983285.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev842139.app983285.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev842139.app983285.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app983285.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, no load counts as in flight at start.
                loadingFileName = "";
            }
        }

        // Register for cache updater intents:
        if (updaterReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev842139.app983285.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app983285.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app983285.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev842139.app983285.AudioCache.action.START")) {
            // starting the service needs no further work
        } else if (action.equals("com.mivorio.dev842139.app983285.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev842139.app983285.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // completed save; without it the save always starts, subject to startSaver's same-name
            // check.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev842139.app983285.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            startLoader(fileName);
        } else if (action.equals("com.mivorio.dev842139.app983285.AudioCache.action.SET_ITEM")) {
            // item updates are not handled by this command
        } else if (action.equals("com.mivorio.dev842139.app983285.AudioCache.action.DOWNLOAD")) {
            // The boolean result is dropped here; a caller using intents learns the outcome from
            // the broadcasts.
            startDownload(intent.getStringExtra("com.mivorio.dev842139.app983285.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev842139.app983285.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev842139.app983285.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev842139.app983285.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev842139.app983285.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.mivorio.dev842139.app983285.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (audioCache != null) {
            audioCache.statusListener = null;
            audioCache.deleteListener = null;
        }
        audioCache = null;
        super.onDestroy();
    }

    /**
     * Handles downloader broadcasts in separate blocks, one per action. isCurrentFile compares the
     * file name stamped on the download with currentFileName at arrival, so after a file switch
     * only keys also tracked in the new map update it. Each terminal branch reads isPending before
     * removing the key, then lowers activeDownloads if the download counted as foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = fileName != null && fileName.equals(currentFileName);

            if ("com.mivorio.dev842139.app983285.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // file is downloading
                String itemKey = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.FROM_URI");
                if (itemKey != null && itemKey.length() > 0) {
                    // A key from another file that the current map does not track skips the map
                    // here, though DOWNLOADED still forwards it to AudioCacheUpdater further down.
                    if (isCurrentFile || audioCache.isTracked(itemKey)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.TO_PATH");
                        audioCache.setStatus(itemKey, CacheItem.CacheStatus.DOWNLOADING);
                        // The key joins pendingDownloads here without raising activeDownloads; its
                        // terminal broadcast can still lower the count, which the clamp at zero
                        // absorbs.
                        addPendingDownload(itemKey);

                        // broadcast that the file is downloading
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev842139.app983285.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev842139.app983285.extra.FROM_URI", itemKey);
                        broadcast.putExtra("com.mivorio.dev842139.app983285.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }

            if ("com.mivorio.dev842139.app983285.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // file finished downloading
                String itemKey = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.FROM_URI");
                if (itemKey != null && itemKey.length() > 0) {
                    if (isCurrentFile || audioCache.isTracked(itemKey)) {
                        String itemPath = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.TO_PATH");
                        // Finished items are pinned and marked DOWNLOADED, and any attached
                        // autoplay action is fired before the downloaded broadcast.
                        audioCache.setPinned(itemKey, true);
                        audioCache.setStatus(itemKey, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app983285.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app983285.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the autoplay target is gone; nothing to start
                                }
                            }
                        }
                        // foreground is read before the key is removed; read afterwards, isPending
                        // would be false. Example: two downloads give activeDownloads 2; the first
                        // DOWNLOADED leaves 1 and the service stays in the foreground; the second
                        // reaches 0, saves the map if changed, and calls stopForeground(true),
                        // which also removes the notification.
                        boolean foreground = isCurrentFile || isPending(itemKey);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(itemKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // broadcast that the file is downloaded
                        broadcastDownloaded(itemKey, itemPath);

                        if (foreground) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download stamped with another cache file is recorded in that file's stored
                    // cache by AudioCacheUpdater. This runs whether or not the key is tracked
                    // here. All extras of the download broadcast are copied first, so AUTOPLAY and
                    // AUTOPLAY_INTENT travel with it, and KEY, PATH and the file name are then set
                    // explicitly.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0 && itemKey != null && itemKey.length() > 0 && toPath != null && toPath.length() > 0) {
                            // set downloaded for a cache
                            Intent saveIntent = new Intent("com.mivorio.dev842139.app983285.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                Bundle extras = intent.getExtras();
                                saveIntent.putExtras(extras);
                            }
                            saveIntent.putExtra("com.mivorio.dev842139.app983285.extra.AUDIO_CACHE_FILENAME", fileName);
                            saveIntent.putExtra("com.mivorio.dev842139.app983285.extra.KEY", itemKey);
                            saveIntent.putExtra("com.mivorio.dev842139.app983285.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                        }
                    }
                }
            }

            if ("com.mivorio.dev842139.app983285.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // file download progress
                String itemKey = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.FROM_URI");
                if (itemKey != null && itemKey.length() > 0) {
                    if (isCurrentFile || audioCache.isTracked(itemKey)) {
                        // Both byte counts default to 0 when absent and are cast to int for
                        // setProgress.
                        long progress = intent.getLongExtra("com.mivorio.dev842139.app983285.extra.PROGRESS_BYTES", 0);
                        long fileSize = intent.getLongExtra("com.mivorio.dev842139.app983285.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.TO_PATH");
                        if (filePath != null) {
                            // Only the last path segment is shown: the part after the final slash,
                            // or after the final backslash when there is no slash. Example:
                            // "/cache/audio/track.mp3" becomes "track.mp3"; a name with neither
                            // separator is shown whole.
                            int start = filePath.lastIndexOf('/');
                            if (start < 0) {
                                start = filePath.lastIndexOf('\\');
                            }
                            if (start >= 0) {
                                start++;
                                filePath = filePath.substring(start);
                            }
                        } else {
                            filePath = "";
                        }
                        @SuppressWarnings("deprecation")
                        Notification notification = getNotificationBuilder()
                                .setContentText(filePath)
                                .setProgress((int) fileSize, (int) progress, false)
                                .build();

                        // update the download notification
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.mivorio.dev842139.app983285.FileDownloader.broadcast.ERROR".equals(action)) {
                // file download failed before completion
                String itemKey = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.FROM_URI");
                if (itemKey != null && itemKey.length() > 0) {
                    if (isCurrentFile || audioCache.isTracked(itemKey)) {
                        // Marks the item ERROR, then broadcasts the downloader's message when it
                        // has one; that broadcast has no FILE extra, unlike broadcastError.
                        audioCache.setStatus(itemKey, CacheItem.CacheStatus.ERROR);

                        // broadcast error
                        String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev842139.app983285.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev842139.app983285.extra.ERROR_MESSAGE", errorMessage);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }

                        // Same foreground bookkeeping as DOWNLOADED: pending is read before
                        // removal, then decrement, clamp, save if changed, and stop.
                        boolean foreground = isCurrentFile || isPending(itemKey);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(itemKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (foreground) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.mivorio.dev842139.app983285.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // file download was cancelled
                String itemKey = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.FROM_URI");
                if (itemKey != null && itemKey.length() > 0) {
                    if (isCurrentFile || audioCache.isTracked(itemKey)) {
                        // No broadcast is sent for a cancelled download beyond what setStatus
                        // itself causes.
                        audioCache.setStatus(itemKey, CacheItem.CacheStatus.CANCELLED);
                        boolean foreground = isCurrentFile || isPending(itemKey);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(itemKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (foreground) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on broadcasts whose FILENAME equals savingFileName, so replies for a superseded
     * save are ignored. Each of SAVED, CANCELLED and ERROR clears savingFileName and then starts
     * the loader for pendingFileName if one is waiting; only SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app983285.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // file was saved
                String fileName = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    savingFileName = "";
                    // lastSaveTime is stamped only on SAVED, with the time the save started, so
                    // changes made while it ran still count as unsaved. A cancelled or failed
                    // save leaves the changes counted as unsaved.
                    lastSaveTime = savingStartTime;

                    // broadcast that the file was saved
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev842139.app983285.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev842139.app983285.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcast);

                    // startLoader already clears pendingFileName when it loads that name; this
                    // reset also covers a load refused because that name is already loading.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }

            if ("com.mivorio.dev842139.app983285.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // operation was cancelled
                String fileName = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    savingFileName = "";

                    // broadcast that the cache was cancelled
                    broadcastCancelled(fileName);

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }

            if ("com.mivorio.dev842139.app983285.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // save operation failed before completion
                String fileName = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    savingFileName = "";

                    // broadcast error
                    broadcastError();

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies of two kinds, told apart by the MERGE_AND_DELETE extra: a normal load
     * of the current file and a merge of another file into it. Merge replies leave loadingFileName
     * alone, since mergeAndDelete never set it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app983285.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // file was loaded or a cache was fetched and merged
                String fileName = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge: the map the loader registered under the other name takes in the
                    // current entries through mergeFrom and becomes audioCache, registered under
                    // currentFileName. Example: with current "a" and merged "old",
                    // getCacheMap("a") afterwards returns the map that came from "old", and the
                    // "old" entry is removed.
                    if (intent.getBooleanExtra("com.mivorio.dev842139.app983285.extra.MERGE_AND_DELETE", false)) {
                        // cache fetched and merged
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap map = getCacheMap(fileName);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = mapListener;
                                    map.statusListener = cacheListener;
                                    if (map != audioCache && audioCache != null) {
                                        map.mergeFrom(audioCache);
                                    }
                                    audioCache = map;
                                    putCacheMap(currentFileName, audioCache);
                                }
                                // The merged file is deleted from the app's private files
                                // directory with the result ignored, and then flagged so
                                // mergeAndDelete never loads it again.
                                File file = getFileStreamPath(fileName);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                        }
                                    });
                                    task.execute(filePath);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                // Stamping lastChangeTime marks the merged map unsaved, so the
                                // next saveIfChanged writes it under currentFileName.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else {
                        // file loaded
                        if (fileName.equals(currentFileName)) {
                            switchCurrentFile(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            // The load counts as a change, so the merged result is written at the
                            // next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();

                            // broadcast that the file was loaded
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
                return;
            }

            if ("com.mivorio.dev842139.app983285.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // file was not found
                String fileName = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.FILENAME");
                // A missing merge source is flagged so mergeAndDelete skips it from then on; a
                // missing normal load raises a plain error only if it is the load in flight.
                if (intent.getBooleanExtra("com.mivorio.dev842139.app983285.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        // broadcast that the file could not be loaded
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }

            if ("com.mivorio.dev842139.app983285.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // operation was cancelled
                String fileName = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.FILENAME");
                // A cancelled load clears loadingFileName, so a later startLoader for the same
                // name runs again.
                if (fileName != null && fileName.equals(loadingFileName)) {

                    // broadcast that the cache was cancelled
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }

            if ("com.mivorio.dev842139.app983285.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // load operation failed before completion
                String fileName = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.FILENAME");
                // Errors from merge loads are dropped without a broadcast; a failed normal load
                // broadcasts an error and clears loadingFileName so it can be retried.
                if (!intent.getBooleanExtra("com.mivorio.dev842139.app983285.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        // broadcast error
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads that belonged to another cache file.
     * Each of SAVED, CANCELLED and ERROR that names a pending key removes it and lowers
     * activeDownloads with the same clamp, save and stop as the downloader receiver; a key that is
     * not pending changes no counters.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app983285.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // update was successful
                String itemKey = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.KEY");
                if (itemKey != null && itemKey.length() > 0) {
                    String itemPath = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.PATH");
                    // Autoplay fires from the extras copied into the updater request, before the
                    // downloaded broadcast.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app983285.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app983285.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone; nothing to start
                            }
                        }
                    }
                    // A key of another file that the current map does not track skipped all
                    // bookkeeping in the downloader receiver, so it is still pending here and is
                    // settled now; either way one DOWNLOADED broadcast goes out with the stored
                    // path.
                    if (isPending(itemKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(itemKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // broadcast that the file is downloaded
                        broadcastDownloaded(itemKey, itemPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // broadcast that the file is downloaded
                        broadcastDownloaded(itemKey, itemPath);
                    }
                }
                return;
            }


            // No broadcast is sent for a cancelled update; only the pending and foreground
            // bookkeeping runs.
            if ("com.mivorio.dev842139.app983285.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // operation was cancelled
                String itemKey = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.KEY");
                if (itemKey != null && itemKey.length() > 0) {
                    if (isPending(itemKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(itemKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.mivorio.dev842139.app983285.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // update failed before completion
                String itemKey = intent.getStringExtra("com.mivorio.dev842139.app983285.extra.KEY");
                // Same bookkeeping as a cancelled update; the failure itself is not broadcast.
                if (itemKey != null && itemKey.length() > 0) {
                    if (isPending(itemKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(itemKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
