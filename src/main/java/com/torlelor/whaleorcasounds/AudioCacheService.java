/*
 * Keeps an in-memory map of audio files fetched from source URIs, drives a FileDownloader service
 * to fill it, and persists or restores that map through AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services, relaying their results as local broadcasts. onCreate registers four
 * inner receivers on the LocalBroadcastManager, and onStartCommand dispatches intent actions to
 * save, load, download or delete. queueDownload marks an item QUEUED, starts the downloader and
 * puts the service in the foreground, and the receivers then update item states. Each finished,
 * cancelled or failed download decrements activeDownloads; when it reaches zero, the service saves
 * if lastChangeTime is newer than lastSaveTime and leaves the foreground. The savingFile and
 * loadingFile fields stop a second save or load of the same file, and a static registry hands maps
 * to the saver by file name.
 */
package com.torlelor.whaleorcasounds;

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
 * Implements AudioCacheApi so that clients bound through onBind can call the item accessors below
 * directly on this instance.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    // Broadcast messages that can be sent when the file is saved or an error occurs.
    public static final String AUDIO_CACHE_DOWNLOADING_BROADCAST_ACTION =
            "com.torlelor.whaleorcasounds.AudioCache.broadcast.DOWNLOADING";
    public static final String AUDIO_CACHE_DOWNLOADED_BROADCAST_ACTION =
            "com.torlelor.whaleorcasounds.AudioCache.broadcast.DOWNLOADED";
    /**
     * Sent by queueDownload instead of starting a download when the entry exists and its file is
     * already on disk.
     */
    public static final String AUDIO_CACHE_ALREADY_CACHED_BROADCAST_ACTION =
            "com.torlelor.whaleorcasounds.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Sent after a cached file is removed, either through the map's delete listener or through
     * deleteFile's asynchronous task.
     */
    public static final String AUDIO_CACHE_DELETED_BROADCAST_ACTION =
            "com.torlelor.whaleorcasounds.AudioCache.broadcast.DELETED";
    public static final String AUDIO_CACHE_LOADED_BROADCAST_ACTION =
            "com.torlelor.whaleorcasounds.AudioCache.broadcast.LOADED";
    public static final String AUDIO_CACHE_CANCELLED_BROADCAST_ACTION =
            "com.torlelor.whaleorcasounds.AudioCache.broadcast.CANCELLED";
    /**
     * Sent by stateListener for every item state change, with the state's enum name in
     * STATUS_EXTRA and the item key in FILE_EXTRA.
     */
    public static final String AUDIO_CACHE_STATUS_CHANGE_BROADCAST_ACTION =
            "com.torlelor.whaleorcasounds.AudioCache.broadcast.STATUS_CHANGE";
    public static final String AUDIO_CACHE_SAVED_BROADCAST_ACTION =
            "com.torlelor.whaleorcasounds.AudioCache.broadcast.SAVED";
    /**
     * Carries FILE_EXTRA and, when built by broadcastErrorMessage, an ERROR_MESSAGE_EXTRA text;
     * broadcastError sends it without a message.
     */
    public static final String AUDIO_CACHE_ERROR_BROADCAST_ACTION =
            "com.torlelor.whaleorcasounds.AudioCache.broadcast.ERROR";


    /**
     * onStartCommand takes no action for this one, so sending it only starts the service.
     */
    public static final String AUDIO_CACHE_ACTION = "com.torlelor.whaleorcasounds.AudioCache.action.START";
    public static final String AUDIO_CACHE_LOAD_CACHE_ACTION = "com.torlelor.whaleorcasounds.AudioCache.action.LOAD_CACHE";
    public static final String AUDIO_CACHE_SAVE_CACHE_ACTION = "com.torlelor.whaleorcasounds.AudioCache.action.SAVE_CACHE";
    /**
     * Accepted by onStartCommand but handled as a no-op, like AUDIO_CACHE_ACTION.
     */
    public static final String AUDIO_CACHE_SET_ITEM_ACTION = "com.torlelor.whaleorcasounds.AudioCache.action.SET_ITEM";
    public static final String AUDIO_CACHE_DOWNLOAD_FILE_ACTION = "com.torlelor.whaleorcasounds.AudioCache.action.DOWNLOAD";
    public static final String AUDIO_CACHE_DELETE_FILE_ACTION = "com.torlelor.whaleorcasounds.AudioCache.action.DELETE";
    /**
     * Action placed on intents to AudioCacheUpdater when a download finishes for a cache file
     * other than the current one.
     */
    public static final String AUDIO_CACHE_SET_DOWNLOADED_ITEM_ACTION =
            "com.torlelor.whaleorcasounds.AudioCacheUpdater.action.SET_DOWNLOADED";


    public static final String FROM_URI_EXTRA = "com.torlelor.whaleorcasounds.extra.FROM_URI";
    public static final String TO_PATH_EXTRA = "com.torlelor.whaleorcasounds.extra.TO_PATH";
    public static final String TIMESTAMP_EXTRA = "com.torlelor.whaleorcasounds.extra.TIMESTAMP";
    public static final String PROGRESS_BYTES_EXTRA = "com.torlelor.whaleorcasounds.extra.PROGRESS_BYTES";
    public static final String TOTAL_BYTES_EXTRA = "com.torlelor.whaleorcasounds.extra.TOTAL_BYTES";
    public static final String FILE_EXTRA = "com.torlelor.whaleorcasounds.extra.FILE";
    public static final String FILENAME_EXTRA = "com.torlelor.whaleorcasounds.extra.FILENAME";
    /**
     * When true, a save request is ignored unless isSaveNeeded reports changes since the last
     * completed save.
     */
    public static final String ONLY_IF_CHANGED_EXTRA = "com.torlelor.whaleorcasounds.extra.ONLY_IF_CHANGED";
    public static final String ERROR_MESSAGE_EXTRA = "com.torlelor.whaleorcasounds.extra.ERROR_MESSAGE";
    public static final String STATUS_EXTRA = "com.torlelor.whaleorcasounds.extra.STATUS";
    public static final String AUTOPLAY_EXTRA = "com.torlelor.whaleorcasounds.extra.AUTOPLAY";
    /**
     * PendingIntent that the receivers fire when a download completes with AUTOPLAY_EXTRA set.
     */
    public static final String AUTOPLAY_INTENT_EXTRA = "com.torlelor.whaleorcasounds.extra.AUTOPLAY_INTENT";
    public static final String OVERWRITE_EXTRA = "com.torlelor.whaleorcasounds.extra.OVERWRITE";
    /**
     * Stamped with currentFile when a download is queued, so receivers can tell whether a result
     * belongs to the cache that is open now.
     */
    public static final String AUDIO_CACHE_FILENAME_EXTRA = "com.torlelor.whaleorcasounds.extra.AUDIO_CACHE_FILENAME";
    public static final String ACCEPT_HEADER_EXTRA = "com.torlelor.whaleorcasounds.extra.ACCEPT_HEADER";
    /**
     * List of MIME types handed to FileDownloader; queueDownload fills it with text/html only.
     */
    public static final String UNACCEPTABLE_MIME_TYPES_EXTRA = "com.torlelor.whaleorcasounds.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * SharedPreferences file holding the not-found markers written by markNotFound.
     */
    private static final String AUDIO_CACHE_SHARED_PREFS = "AudioCacheService";
    /**
     * Prepended to a cache file name to form its marker key, e.g. "notfound_" + "old.cache".
     */
    private static final String NOTFOUND_PREFIX = "notfound_";

    /**
     * Capacity passed to each new AudioCacheMap; defaultCacheSize exposes it to other classes in
     * the package.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;


    /**
     * {@link android.app.Notification.Builder} instance used to create progress notifications.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Counts downloads started through showForeground; decremented by the completion, cancel and
     * error handlers and clamped at 0, and reaching 0 triggers a save and stopForeground.
     */
    private int activeDownloads;

    /**
     * Filename for the current cache file.
     */
    String currentFile = "";

    /**
     * Set of downloads currently queued.
     */
    private Set<String> pendingDownloads;

    /**
     * Local broadcast manager.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * File being saved.
     */
    private String savingFile;

    /**
     * File being loaded.
     */
    private String loadingFile;

    /**
     * File to load next (pending a saving operation).
     */
    private String pendingLoadFile = "";

    /**
     * Time the last change occurred.
     */
    private long lastChangeTime;

    /**
     * Time the last successful save finished.
     */
    private long lastSaveTime;

    /**
     * Listener of state changes.
     */
    private StateListener externalListener;


    /**
     * These receiver fields are null while unregistered; onCreate registers only the null ones and
     * onDestroy unregisters and nulls them again.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Listener for deletion completion.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteFinished(final String key, final String path, final boolean success) {
            // Entry has been removed
            if (success) {
                // Successful removal is announced with both the key and the local path so
                // listeners can match it to their request.
                broadcastDeleted(key, path);
            } else {
                // The formatted message includes the path that could not be removed; the key goes
                // in FILE_EXTRA.
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Current audio cache.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    /**
     * Attached to every map that becomes current, so state changes from any source pass through
     * here.
     */
    private StateListener stateListener = new StateListener() {
        @Override
        public final void onStateChanged(final String key, final CacheItem.CacheState state) {
            // Stamping the change time makes isSaveNeeded true, so the next saveIfChanged persists
            // this change.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            // Broadcast the change
            final Intent intent = new Intent();
            intent.setAction(AUDIO_CACHE_STATUS_CHANGE_BROADCAST_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(STATUS_EXTRA, state.name());
            intent.putExtra(FILE_EXTRA, key);
            broadcastManager.sendBroadcast(intent);

            // Notify external observer
            if (AudioCacheService.this.externalListener != null) {
                AudioCacheService.this.externalListener.onStateChanged(key, state);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be obtained before the receivers below register and before any broadcast helper
        // runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the id used in getNotificationBuilder, or
            // download notifications have no channel on Android O and later.
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel stays quiet: hidden on the lock screen, no badge, no lights and no
            // vibration, fitting a low-importance progress notice.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a null map or the shared AudioCacheMap.EMPTY instance with a fresh one, so
        // later calls never write into the shared empty map.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        // Hooks state changes so they are broadcast and stamped into lastChangeTime.
        cacheMap.stateListener = stateListener;

        IntentFilter filter;

        // Create filter for FileDownloader messages
        if (downloaderReceiver == null) {
            // One receiver covers all five downloader messages; onReceive branches on the action.
            filter = new IntentFilter(FileDownloaderReceiver.FILE_DOWNLOADED_BROADCAST_ACTION);
            filter.addAction(FileDownloaderReceiver.FILE_DOWNLOADING_BROADCAST_ACTION);
            filter.addAction(FileDownloaderReceiver.FILE_DOWNLOAD_PROGRESS_BROADCAST_ACTION);
            filter.addAction(FileDownloaderReceiver.FILE_DOWNLOAD_CANCELLED_BROADCAST_ACTION);
            filter.addAction(FileDownloaderReceiver.FILE_DOWNLOAD_ERROR_BROADCAST_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Create filter for AudioCacheSaver messages
        if (saverReceiver == null) {
            filter = new IntentFilter(AudioCacheSaverReceiver.AUDIO_CACHE_SAVED_BROADCAST_ACTION);
            filter.addAction(AudioCacheSaverReceiver.AUDIO_CACHE_CANCELLED_BROADCAST_ACTION);
            filter.addAction(AudioCacheSaverReceiver.AUDIO_CACHE_ERROR_BROADCAST_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting to an empty string lets the first startSaving pass its equals guard
                // against savingFile.
                savingFile = "";
            }
        }

        // Create filter for AudioCacheLoader messages
        if (loaderReceiver == null) {
            filter = new IntentFilter(AudioCacheLoaderReceiver.AUDIO_CACHE_LOADED_BROADCAST_ACTION);
            filter.addAction(AudioCacheLoaderReceiver.AUDIO_CACHE_FILE_NOT_FOUND_BROADCAST_ACTION);
            filter.addAction(AudioCacheLoaderReceiver.AUDIO_CACHE_CANCELLED_BROADCAST_ACTION);
            filter.addAction(AudioCacheLoaderReceiver.AUDIO_CACHE_ERROR_BROADCAST_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Same reset for loads, so startLoading's guard against loadingFile starts from an
                // empty string.
                loadingFile = "";
            }
        }

        // Create filter for AudioCacheUpdater messages
        if (updaterReceiver == null) {
            // The updater reports on downloads that finished for a cache file other than the
            // current one.
            filter = new IntentFilter(AudioCacheUpdaterReceiver.AUDIO_CACHE_SAVED_BROADCAST_ACTION);
            filter.addAction(AudioCacheUpdaterReceiver.AUDIO_CACHE_CANCELLED_BROADCAST_ACTION);
            filter.addAction(AudioCacheUpdaterReceiver.AUDIO_CACHE_ERROR_BROADCAST_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Every branch compares against the action string; an action with no branch falls through
        // to the return.
        final String action = intent.getAction();
        if (action.equals(AUDIO_CACHE_ACTION)) {
            // Nothing to do
        } else if (action.equals(AUDIO_CACHE_SAVE_CACHE_ACTION)) {
            String fileName = intent.getStringExtra(FILENAME_EXTRA);
            // A missing or empty FILENAME_EXTRA falls back to currentFile; if both are empty,
            // saveFile is still called and startSaving ignores the empty name.
            if (((fileName == null) || (fileName.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                fileName = currentFile;
            }
            final boolean onlyIfChanged = intent.getBooleanExtra(ONLY_IF_CHANGED_EXTRA, false);
            // Without ONLY_IF_CHANGED the save always starts; with it, e.g. lastChangeTime 5000
            // and lastSaveTime 7000, nothing is saved.
            if (!onlyIfChanged || isSaveNeeded()) {
                saveFile(fileName);
            }

        } else if (action.equals(AUDIO_CACHE_LOAD_CACHE_ACTION)) {
            String fileName = intent.getStringExtra(FILENAME_EXTRA);
            if (((fileName == null) || (fileName.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                fileName = currentFile;
            }
            // Uses the same fallback to currentFile as saving; startLoading drops an empty name or
            // a load of the file already loading.
            startLoading(fileName);

        } else if (action.equals(AUDIO_CACHE_SET_ITEM_ACTION)) {
            // Nothing to do
        } else if (action.equals(AUDIO_CACHE_DOWNLOAD_FILE_ACTION)) {
            final String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
            final boolean overwrite = intent.getBooleanExtra(OVERWRITE_EXTRA, false);
            final boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA, false);
            // The PendingIntent travels with the download request and is fired when the file
            // arrives, provided AUTOPLAY_EXTRA was true.
            final PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
            queueDownload(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals(AUDIO_CACHE_DELETE_FILE_ACTION)) {
            final String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
            // The boolean result of deleteFile is not used here; outcomes reach clients only
            // through broadcasts.
            deleteFile(fromUri);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Shows the service in the foreground.
     *
     * @param notification The notification to present while we are downloading.
     */
    private void showForeground(final Notification notification) {
        // Each queued download adds one here, pairing with exactly one decrement in the receivers
        // when it is counted as processed.
        activeDownloads++;
        // Progress updates notify with this same id, so they replace this foreground notification
        // instead of adding new ones.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Save the file if it has changed.
     */
    private void saveIfChanged() {
        // Saves to currentFile; when no cache is open, startSaving ignores the empty name.
        if (isSaveNeeded()) {
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Save the current cache to the file
     *
     * @param fromFile Name of the file to save to
     */
    final void saveFile(final String fromFile) {
        startSaving(fromFile, cacheMap);
    }

    /**
     * Start a save process for a cache map.
     *
     * @param fromFile Name of the file to save to.
     * @param map      Cache map to save.
     */
    private void startSaving(final String fromFile, final AudioCacheMap map) {
        // Skips null or empty names, a null map, and a save of the file already being saved; e.g.
        // two requests for "a" before SAVED arrives start only one save.
        if ((fromFile != null) && (fromFile.length() > 0) && (map != null) && (!fromFile.equals(savingFile))) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // AudioCacheSaver receives only the file name and looks the map up in the static
            // registry through getCacheMap, so the map must be registered first.
            registerCacheMap(fromFile, map);
            intent.putExtra(FILENAME_EXTRA, fromFile);
            // Set before starting the service so that a repeated request made meanwhile hits the
            // guard above.
            savingFile = fromFile;
            // Started as a foreground service so the save can run even while the app is in the
            // background.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Load the current cache from the file
     *
     * @param fileName Name of the file to load from
     */
    final void startLoading(final String fileName) {
        // A load of the name already in loadingFile is dropped; loadingFile is cleared when the
        // loader reports loaded, cancelled, not found or error.
        if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(loadingFile))) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(FILENAME_EXTRA, fileName);
            loadingFile = fileName;
            startService(intent);
            // A deferred load that is now started no longer needs to wait for a save.
            if (fileName.equals(pendingLoadFile)) {
                pendingLoadFile = "";
            }
        }
    }

    /**
     * Cache maps registered by file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Register a cache map so that it can be found by the saver.
     *
     * @param key Key corresponding to the {@link AudioCacheMap}.
     * @param map {@link AudioCacheMap} object.
     */
    public static void registerCacheMap(final String key, final AudioCacheMap map) {
        // Null or empty keys are ignored, so no entry exists under an empty name.
        if ((key != null) && (key.length() > 0)) {
            // Created lazily as a ConcurrentHashMap; this registry is static, so it outlives the
            // service instance and is shared with the saver.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if ((cacheMaps != null)) {
                // Passing a null map unregisters the key, since a concurrent map cannot hold null
                // values.
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Get the active cache map for saving.
     *
     * @param key Key corresponding to the {@link AudioCacheMap}.
     * @return {@link AudioCacheMap} object corresponding to the key, or <code>null</code> if
     * not currently in cache.
     */
    public static AudioCacheMap getCacheMap(final String key) {
        // Returns null for an empty key, when the registry has not been created yet, or when
        // nothing is registered under the key.
        if ((key != null) && (key.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * Start loading or open the file, if already loaded.
     *
     * @param fileName Name of file to open
     */
    final void openCache(final String fileName, final boolean merge) {
        // Looks in the shared registry first, so a map that is already in memory is reused instead
        // of read again from disk.
        final AudioCacheMap map = getCacheMap(fileName);

        // With no registered map, a new empty map becomes current at once and the disk load
        // completes later through AudioCacheLoaderReceiver.
        if (map == null) {
            // Not found; create a new cache
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            cacheMap.stateListener = stateListener;
            // Registering before loading lets the saver find this map even while the load is still
            // running.
            registerCacheMap(fileName, cacheMap);

            // Start the loading process
            startLoading(fileName);

        } else {
            // Already loaded
            map.deleteListener = deleteListener;
            map.stateListener = stateListener;
            // With merge set, entries of the previous current map are merged into the registered
            // one so that in-memory changes are kept.
            if (merge && (cacheMap != null) && (map != cacheMap)) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // currentFile changes in both branches, and FileDownloaderReceiver uses it to decide which
        // download results belong here.
        currentFile = fileName;
    }

    /**
     * Merges the registered cache map of another file into the current one, then removes
     * that file from disk and from the registry.
     *
     * @param fileName Name of the file that was loaded for merging.
     * @return true if the cache map was found and merged.
     */
    private boolean mergeCache(final String fileName) {
        // Merging the current file into itself is refused, as are null or empty names; any of
        // these returns false.
        if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(currentFile))) {
            final AudioCacheMap map = getCacheMap(fileName);
            if (map != null) {
                map.deleteListener = deleteListener;
                map.stateListener = stateListener;
                // The loaded map absorbs the entries of the present current map, then replaces it.
                if ((map != cacheMap) && (cacheMap != null)) {
                    map.merge(cacheMap);
                }
                cacheMap = map;
                // Registered under currentFile, not under the merged file's name, so later saves
                // write the combined data to the current cache file.
                registerCacheMap(currentFile, cacheMap);

                // Delete the merged file
                final File file = getFileStreamPath(fileName);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    // Deletion runs asynchronously; only a failure is reported, as an error keyed
                    // by the path itself.
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onDeleteResult(final boolean deleted) {
                            if (!deleted) {
                                broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                // The marker is written even when no file existed on disk, so isMarkedNotFound
                // returns true for this name afterwards.
                markNotFound(this, fileName);
                if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
                    // Drops the merged file's registry entry so getCacheMap no longer returns the
                    // now combined map under the old name.
                    cacheMaps.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether the cache does not match what was last saved.
     *
     * @return true if the cache has changed since the last save
     */
    private boolean isSaveNeeded() {
        // Both values are wall-clock milliseconds: state changes and loads set lastChangeTime,
        // while a SAVED broadcast sets lastSaveTime, e.g. a change at 1200 after a save at 1000
        // returns true.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Adds a filename to the pending download list.
     *
     * @param key Key (source URI / file path)
     */
    private void addPendingDownload(final String key) {
        // Created lazily and set back to null by the receivers once emptied, so every use checks
        // for null.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        // As a set, adding a URI that is already pending leaves a single entry.
        pendingDownloads.add(key);
    }

    /**
     * Checks whether given key is pending a download.
     *
     * @param key Key (source URI / file path)
     * @return true if key is pending a download.
     */
    final boolean isPendingDownload(final String key) {
        // Returns false for a null key or when nothing is pending, without creating the set.
        return ((pendingDownloads != null) && (key != null) && pendingDownloads.contains(key));
    }

    /**
     * A plain download request: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean downloadFile(final String fromUri) {
        return queueDownload(fromUri, false, false, null);
    }

    /**
     * Initialize NotificationBuilder and cache it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused; callers change content text and progress on this shared builder
        // before each build.
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return this.notificationBuilder;
    }

    /**
     * Queue a file for downloading.
     *
     * @param fromUri       File URI to download.
     * @param overwrite     Whether to overwrite existing file.
     * @param autoplay      Whether to autoplay after the file is downloaded.
     * @param autoplayIntent Intent that plays the file when complete.
     * @return <code>true</code> if queued, <code>false</code> if an error occurs.
     */
    public final boolean queueDownload(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        // A repeated request reports success without starting a second download or adding to
        // activeDownloads.
        if (isPendingDownload(fromUri)) {
            // Already pending
            return true;
        }

        // If file is already in the cache then ignore
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // Without overwrite, an existing entry whose file is still on disk is marked READY and
            // reported as already cached; if the file is gone, a new download is queued.
            if (!overwrite && cacheMap.containsKey(fromUri)) {
                // Check for the file existing in the cache
                final String toFile = cacheMap.getFilePath(fromUri);
                final File file = new File(toFile);
                if (file.exists()) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toFile);
                    return true;
                }
            }

            // When NetworkUtils reports no network, the method returns false and leaves the item's
            // state unchanged.
            if (NetworkUtils.isAvailable()) {
                // Queue the file for download
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                // Ensure the cache dir exists
                final File outputDir = new File(cacheMap.getCacheDir());
                // The target directory has to exist before the downloader writes into it.
                outputDir.mkdirs();
                // The generated local name is stored in the map first, then read back through
                // getFilePath for TO_PATH_EXTRA, so the downloader writes to the path the map
                // records.
                final String name = cacheMap.makeFileName(fromUri);
                cacheMap.setFilePath(fromUri, name);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(FROM_URI_EXTRA, fromUri);
                intent.putExtra(TO_PATH_EXTRA, cacheMap.getFilePath(fromUri));
                intent.putExtra(ACCEPT_HEADER_EXTRA, "audio/*");
                intent.putExtra(AUTOPLAY_EXTRA, autoplay);
                // The current cache name lets the receivers route the result later, e.g. to
                // AudioCacheUpdater if another cache file has been opened by then.
                intent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, currentFile);
                intent.putExtra(TIMESTAMP_EXTRA, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(AUTOPLAY_INTENT_EXTRA, autoplayIntent);
                }
                // The downloader always receives false here; the overwrite argument only decides
                // whether the already-cached shortcut above is skipped.
                intent.putExtra(OVERWRITE_EXTRA, false);

                // Indicate mimetypes that are invalid as the result of this download.
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // text/html is listed so that a page returned instead of audio is not accepted as
                // the download result.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_EXTRA, unacceptableMimeTypes);

                // Clears text left by earlier progress updates on the shared builder before going
                // to the foreground.
                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The foreground notification and the activeDownloads increment come before the
                // downloader starts, so an early result cannot drive the counter below its true
                // value.
                showForeground(notification);
                startService(intent);
                addPendingDownload(fromUri);
                return true;
            }
        }

        return false;
    }

    /**
     * Delete a file from the cache.
     *
     * @param fromUri File URI to delete.
     * @return <code>true</code> if queued, <code>false</code> if an error occurs.
     */
    public final boolean deleteFile(final String fromUri) {
        // Validate the request
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // Deletion is refused with false when NetworkUtils reports no network, even though
            // only a local file is removed.
            if (!NetworkUtils.isAvailable()) {
                return false;
            }

            // Check for the file existing in the cache
            if (cacheMap.containsKey(fromUri)) {
                // Look up the local file
                final String path = cacheMap.getFilePath(fromUri);
                if ((path != null) && (path.length() > 0)) {
                    final File file = new File(path);
                    if (file.exists()) {
                        // On success the item loses its keep flag, returns to READY and a deleted
                        // broadcast follows; on failure an error broadcast names the path.
                        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public final void onDeleteResult(final boolean deleted) {
                                if (deleted) {
                                    cacheMap.setKeep(fromUri, false);
                                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);

                    } else {
                        // File not found.
                        cacheMap.setKeep(fromUri, false);
                        cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * This and the following accessors delegate to the current map and fall back to empty or false
     * results once onDestroy has cleared cacheMap.
     */
    public final String getAudioCacheDir() {
        if (cacheMap != null) {
            return cacheMap.getCacheDir();
        }
        return "";
    }

    /**
     * Returns CacheItem.empty() instead of null when no map exists, so callers can use the result
     * without a null check.
     */
    public final CacheItem getItem(final String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isDownloaded(final String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    public final boolean containsFile(final String key) {
        if (cacheMap != null) {
            return cacheMap.containsKey(key);
        }
        return false;
    }

    /**
     * The setters below do nothing when no map exists; state changes made through them reach
     * stateListener and are broadcast.
     */
    public final void setKeep(final String key, final boolean keep) {
        if (cacheMap != null) {
            cacheMap.setKeep(key, keep);
        }
    }

    public final void setProgress(final String key, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setState(final String key, final CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    public final void setProgressState(final String key, final int progress, final CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setProgressState(key, progress, state);
        }
    }

    public final String getFilePath(final String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    public final String getFileName(final String key) {
        if (cacheMap != null) {
            return cacheMap.getFileName(key);
        }
        return "";
    }

    /**
     * Handles FileDownloader's local broadcasts: it updates item state, the pending set and the
     * foreground counter, and forwards results that belong to another cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        // Broadcast messages sent when the file is downloaded or an error occurs.
        public static final String FILE_DOWNLOADING_BROADCAST_ACTION =
                "com.torlelor.whaleorcasounds.FileDownloader.broadcast.DOWNLOADING";

        public static final String FILE_DOWNLOADED_BROADCAST_ACTION =
                "com.torlelor.whaleorcasounds.FileDownloader.broadcast.DOWNLOADED";
        public static final String FILE_DOWNLOAD_CANCELLED_BROADCAST_ACTION =
                "com.torlelor.whaleorcasounds.FileDownloader.broadcast.CANCELLED";
        public static final String FILE_DOWNLOAD_ERROR_BROADCAST_ACTION =
                "com.torlelor.whaleorcasounds.FileDownloader.broadcast.ERROR";
        public static final String FILE_DOWNLOAD_PROGRESS_BROADCAST_ACTION =
                "com.torlelor.whaleorcasounds.FileDownloader.broadcast.PROGRESS";

        // Broadcast message constants
        public static final String FROM_URI_EXTRA = "com.torlelor.whaleorcasounds.extra.FROM_URI";
        /**
         * These extra names have the same string values as the outer class's extras, so intents
         * built with either constant read the same keys.
         */
        public static final String TO_PATH_EXTRA = "com.torlelor.whaleorcasounds.extra.TO_PATH";
        public static final String ERROR_MESSAGE_EXTRA = "com.torlelor.whaleorcasounds.extra.ERROR_MESSAGE";
        public static final String PROGRESS_BYTES_EXTRA = "com.torlelor.whaleorcasounds.extra.PROGRESS_BYTES";
        public static final String TOTAL_BYTES_EXTRA = "com.torlelor.whaleorcasounds.extra.TOTAL_BYTES";

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Process messages for this cache file only
            final String action = intent.getAction();
            // This local currentFile is the cache name stamped when the download was queued, and
            // it shadows the service field it is compared with below.
            final String currentFile = intent.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA);
            // E.g. a download queued with "a.cache" open reports after "b.cache" was opened: the
            // names differ, so the result counts as foreign.
            final boolean isCurrentCacheFile =  ((currentFile != null) && (currentFile.equals(AudioCacheService.this.currentFile)));

            // FILE_DOWNLOADING_BROADCAST_ACTION
            if (FILE_DOWNLOADING_BROADCAST_ACTION.equals(action)) {
                final String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // A foreign result is still applied when the current map reports the item as
                    // downloaded.
                    if (isCurrentCacheFile || cacheMap.isDownloaded(fromUri)) {
                        final String toPath = intent.getStringExtra(TO_PATH_EXTRA);

                        // Update the state of the item
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Marks the URI pending even if this instance did not queue it, so its
                        // completion is later counted and removed.
                        addPendingDownload(fromUri);

                        // Broadcast the message
                        final Intent msgIntent = new Intent();
                        msgIntent.setAction(AUDIO_CACHE_DOWNLOADING_BROADCAST_ACTION);
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        msgIntent.putExtra(FROM_URI_EXTRA, fromUri);
                        msgIntent.putExtra(TO_PATH_EXTRA, toPath);
                        broadcastManager.sendBroadcast(msgIntent);
                    }
                }
            }

            // FILE_DOWNLOADED_BROADCAST_ACTION
            if (FILE_DOWNLOADED_BROADCAST_ACTION.equals(action)) {
                final String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentCacheFile || cacheMap.isDownloaded(fromUri)) {
                        final String toPath = intent.getStringExtra(TO_PATH_EXTRA);

                        // Update the state of the item
                        cacheMap.setKeep(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA, false);
                        if (autoplay) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
                            if (pendingIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored; the download result
                                    // stands either way.
                                    pendingIntent.send();
                                } catch (final PendingIntent.CanceledException e) {

                                }
                            }
                        }

                        // Update all references to fromUri
                        final boolean processed = ((isCurrentCacheFile) || isPendingDownload(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast this the message
                        broadcastDownloaded(fromUri, toPath);

                        // Only results counted against this instance decrement the counter; others
                        // are broadcast but leave the foreground state alone.
                        if (processed) {
                            activeDownloads--;
                            // The last outstanding download saves changed state first and then
                            // removes the foreground notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save all pending results
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }


                    // Runs whether or not the block above ran, so a foreign result is passed to
                    // AudioCacheUpdater to write it into its own cache file.
                    if (! isCurrentCacheFile) {
                        // The file download is for a cache file other than the current one.
                        // Let the AudioCacheUpdater service update the metadata for the downloaded file.
                        final String toPath = intent.getStringExtra(TO_PATH_EXTRA);
                        final AudioCacheService service = AudioCacheService.this;
                        // All three values must be non-empty; otherwise no update is requested and
                        // the metadata of the other cache file stays unchanged.
                        if ((currentFile != null) && (! currentFile.isEmpty()) &&
                                (fromUri != null) && (! fromUri.isEmpty()) &&
                                (toPath != null) && (! toPath.isEmpty())) {
                            final Intent updaterIntent = new Intent(AUDIO_CACHE_SET_DOWNLOADED_ITEM_ACTION, null, service.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies all downloader extras, including any autoplay flag and
                                // PendingIntent, before the updater-specific extras override the
                                // names below.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, currentFile);
                            updaterIntent.putExtra(AudioCacheUpdaterReceiver.KEY_EXTRA, fromUri);
                            updaterIntent.putExtra(AudioCacheUpdaterReceiver.PATH_EXTRA, toPath);
                            // Its SAVED, CANCELLED or ERROR reply arrives in
                            // AudioCacheUpdaterReceiver keyed by KEY_EXTRA.
                            ContextCompat.startForegroundService(service, updaterIntent);
                        }
                    }
                }
            }

            // FILE_DOWNLOAD_PROGRESS_BROADCAST_ACTION
            if (FILE_DOWNLOAD_PROGRESS_BROADCAST_ACTION.equals(action)) {
                final String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentCacheFile || cacheMap.isDownloaded(fromUri)) {

                        // Byte counts default to 0 when the downloader omits them.
                        final long progress = intent.getLongExtra(PROGRESS_BYTES_EXTRA, 0L);
                        final long total = intent.getLongExtra(TOTAL_BYTES_EXTRA, 0L);

                        // Get the file name
                        String fileName = "";
                        String toPath = intent.getStringExtra(TO_PATH_EXTRA);
                        if (toPath != null) {
                            // Takes the last path segment, trying '/' then '\\', e.g.
                            // "/files/audio/track.mp3" gives "track.mp3"; a path with neither
                            // separator is used whole.
                            int slashPos = toPath.lastIndexOf('/');
                            if (slashPos < 0) {
                                slashPos = toPath.lastIndexOf('\\');
                            }
                            if (slashPos >= 0) {
                                fileName = toPath.substring(slashPos + 1);
                            } else {
                                fileName = toPath;
                            }
                        }
                        // The long byte counts are cast to int because the builder's setProgress
                        // takes ints.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Reuses the foreground notification id so the ongoing notification shows
                        // the latest progress.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // FILE_DOWNLOAD_CANCELLED_BROADCAST_ACTION
            if (FILE_DOWNLOAD_CANCELLED_BROADCAST_ACTION.equals(action)) {
                final String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentCacheFile || cacheMap.isDownloaded(fromUri)) {
                        // Update the state of the item
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

                        // Same counting rule as for completed downloads: only results for the
                        // current cache or still pending here adjust the counter.
                        final boolean processed = ((isCurrentCacheFile) || isPendingDownload(fromUri));

                        if (processed) {
                            // Remove this file from the queue
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save all pending results
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // FILE_DOWNLOAD_ERROR_BROADCAST_ACTION
            if (FILE_DOWNLOAD_ERROR_BROADCAST_ACTION.equals(action)) {
                final String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentCacheFile || cacheMap.isDownloaded(fromUri)) {
                        // Update the state of the item
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

                        // A non-empty message from the downloader is forwarded with the URI;
                        // otherwise a generic error with an empty FILE_EXTRA is sent.
                        final String errorMessage = intent.getStringExtra(ERROR_MESSAGE_EXTRA);
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }

                        // Counting mirrors the completed and cancelled paths, so each queued
                        // download decrements activeDownloads once.
                        final boolean processed = ((isCurrentCacheFile) || isPendingDownload(fromUri));

                        if (processed) {
                            // Remove this file from the queue
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save all pending results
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
     * Tracks AudioCacheSaver results for the save in progress and starts a deferred load once that
     * save ends, whatever its outcome.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        // Local broadcast messages that can be sent after the file is saved or an error occurs.
        public static final String AUDIO_CACHE_SAVED_BROADCAST_ACTION =
                "com.torlelor.whaleorcasounds.AudioCacheSaver.broadcast.SAVED";
        public static final String AUDIO_CACHE_CANCELLED_BROADCAST_ACTION =
                "com.torlelor.whaleorcasounds.AudioCacheSaver.broadcast.CANCELLED";
        public static final String AUDIO_CACHE_ERROR_BROADCAST_ACTION =
                "com.torlelor.whaleorcasounds.AudioCacheSaver.broadcast.ERROR";

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // AUDIO_CACHE_SAVED_BROADCAST_ACTION
            if (AUDIO_CACHE_SAVED_BROADCAST_ACTION.equals(action)) {
                final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                // Messages for any name other than savingFile are ignored, so a stale or foreign
                // save leaves the guard and lastSaveTime untouched.
                if ((fileName != null) && (fileName.equals(savingFile))) {
                    // File has completed saving
                    lastSaveTime = System.currentTimeMillis();

                    // Notify the local manager
                    final Intent msgIntent = new Intent();
                    msgIntent.setAction(AudioCacheService.AUDIO_CACHE_SAVED_BROADCAST_ACTION);
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    msgIntent.putExtra(FILENAME_EXTRA, fileName);
                    broadcastManager.sendBroadcast(msgIntent);

                    // Cleared after the broadcast so a new save of the same file can start.
                    savingFile = "";

                    // If there is a queued file to load, start it now
                    if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0)) {
                        startLoading(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }

            // AUDIO_CACHE_CANCELLED_BROADCAST_ACTION
            if (AUDIO_CACHE_CANCELLED_BROADCAST_ACTION.equals(action)) {
                final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                // A cancelled save leaves lastSaveTime unchanged, so isSaveNeeded stays true and a
                // later saveIfChanged retries.
                if ((fileName != null) && (fileName.equals(savingFile))) {
                    // File saving has been cancelled

                    // Notify the local manager
                    broadcastCancelled(fileName);

                    savingFile = "";

                    // If there is a queued file to load, start it now
                    if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0)) {
                        startLoading(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }

            // AUDIO_CACHE_ERROR_BROADCAST_ACTION
            if (AUDIO_CACHE_ERROR_BROADCAST_ACTION.equals(action)) {
                final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                // A failed save also leaves lastSaveTime unchanged and sends a generic error
                // without the file name.
                if ((fileName != null) && (fileName.equals(savingFile))) {
                    // An error has ocurred while saving
                    broadcastError();

                    savingFile = "";

                    // If there is a queued file to load, start it now
                    if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0)) {
                        startLoading(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Applies AudioCacheLoader results: either an ordinary load of the current cache file or a
     * merge-and-delete load of another file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        // Local broadcast messages that can be sent after the file is loaded or an error occurs.
        public static final String AUDIO_CACHE_LOADED_BROADCAST_ACTION =
                "com.torlelor.whaleorcasounds.AudioCacheLoader.broadcast.LOADED";
        public static final String AUDIO_CACHE_FILE_NOT_FOUND_BROADCAST_ACTION =
                "com.torlelor.whaleorcasounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        public static final String AUDIO_CACHE_CANCELLED_BROADCAST_ACTION =
                "com.torlelor.whaleorcasounds.AudioCacheLoader.broadcast.CANCELLED";
        public static final String AUDIO_CACHE_ERROR_BROADCAST_ACTION =
                "com.torlelor.whaleorcasounds.AudioCacheLoader.broadcast.ERROR";

        // Local broadcast message constant that can be sent with the loader messages
        public static final String MERGE_AND_DELETE_EXTRA = "com.torlelor.whaleorcasounds.extra.MERGE_AND_DELETE";

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // AUDIO_CACHE_LOADED_BROADCAST_ACTION
            if (AUDIO_CACHE_LOADED_BROADCAST_ACTION.equals(action)) {

                final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                if ((fileName != null) && (fileName.length() > 0)) {
                    // MERGE_AND_DELETE marks a load of another cache file whose entries are folded
                    // into the current map, after which that file is deleted.
                    final boolean mergeAndDelete = intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false);
                    if (mergeAndDelete) {
                        final boolean merge = mergeCache(fileName);
                        if (merge) {
                            // Merged the file and deleted it from disk
                            lastChangeTime = System.currentTimeMillis();

                            // Notify the local manager
                            broadcastLoaded(fileName);
                        }

                    } else {
                        // Handle the file load event
                        if (fileName.equals(currentFile)) {
                            // Set the current map to the loaded map
                            openCache(fileName, true);

                            if (fileName.equals(pendingLoadFile)) {
                                pendingLoadFile = "";
                            }

                            // Marks the loaded state as unsaved, so the next saveIfChanged writes
                            // it back.
                            lastChangeTime = System.currentTimeMillis();

                            // Notify the local manager
                            broadcastLoaded(fileName);

                            // Cleared last, after openCache, so the startLoading guard is still
                            // set while openCache runs.
                            loadingFile = "";
                        }
                    }
                }
            }

            // AUDIO_CACHE_CANCELLED_BROADCAST_ACTION
            if (AUDIO_CACHE_CANCELLED_BROADCAST_ACTION.equals(action)) {

                final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                // Only a cancel for the file currently loading is reported and clears the guard.
                if ((fileName != null) && (fileName.equals(loadingFile))) {
                    // File loading has been cancelled
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }

            // AUDIO_CACHE_FILE_NOT_FOUND_BROADCAST_ACTION
            if (AUDIO_CACHE_FILE_NOT_FOUND_BROADCAST_ACTION.equals(action)) {
                final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                final boolean mergeAndDelete = intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false);

                // For a merge source, absence is only recorded; no error is broadcast and
                // loadingFile stays as it is.
                if (mergeAndDelete) {
                    // Remember that the file to be merged does not exist
                    markNotFound(AudioCacheService.this, fileName);

                } else {
                    if ((fileName != null) && (fileName.equals(loadingFile))) {
                        // An error has ocurred while loading
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            // AUDIO_CACHE_ERROR_BROADCAST_ACTION
            if (AUDIO_CACHE_ERROR_BROADCAST_ACTION.equals(action)) {

                final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                final boolean mergeAndDelete = intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false);

                // Errors while loading a merge source are ignored, and the current cache is left
                // untouched.
                if (!mergeAndDelete) {
                    if ((fileName != null) && (fileName.equals(loadingFile))) {
                        // An error has ocurred while loading
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads written into another cache file, settling
     * the pending set and the counter for URIs this instance queued.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        // Local broadcast messages that can be sent after the file is saved or an error occurs.
        public static final String AUDIO_CACHE_SAVED_BROADCAST_ACTION =
                "com.torlelor.whaleorcasounds.AudioCacheUpdater.broadcast.SAVED";
        public static final String AUDIO_CACHE_CANCELLED_BROADCAST_ACTION =
                "com.torlelor.whaleorcasounds.AudioCacheUpdater.broadcast.CANCELLED";
        public static final String AUDIO_CACHE_ERROR_BROADCAST_ACTION =
                "com.torlelor.whaleorcasounds.AudioCacheUpdater.broadcast.ERROR";

        // Local broadcast message constants that can be sent with AUDIO_CACHE_SAVED_BROADCAST_ACTION
        public static final String KEY_EXTRA = "com.torlelor.whaleorcasounds.extra.KEY";
        /**
         * The updater replies with the URI under KEY_EXTRA and the local file under PATH_EXTRA,
         * matching the extras set on its request.
         */
        public static final String PATH_EXTRA = "com.torlelor.whaleorcasounds.extra.PATH";

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // AUDIO_CACHE_SAVED_BROADCAST_ACTION
            if (AUDIO_CACHE_SAVED_BROADCAST_ACTION.equals(action)) {
                final String fromUri = intent.getStringExtra(KEY_EXTRA);
                if ((fromUri != null) && (fromUri.length() > 0)) {

                    final String pathname = intent.getStringExtra(PATH_EXTRA);

                    // Check if it was autoplayed
                    final boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA, false);
                    if (autoplay) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (final PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    // Only URIs this instance still has pending adjust the counter; any other
                    // reply is simply announced as downloaded.
                    if (isPendingDownload(fromUri)) {
                        // Update all references to fromUri
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast this the message
                        broadcastDownloaded(fromUri, pathname);

                        // Mirrors FileDownloaderReceiver: the last outstanding download triggers a
                        // save and leaves the foreground.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save all pending results
                            saveIfChanged();
                            stopForeground(true);
                        }

                    } else {
                        // Broadcast this the message
                        broadcastDownloaded(fromUri, pathname);
                    }
                }
            }

            // AUDIO_CACHE_CANCELLED_BROADCAST_ACTION
            if (AUDIO_CACHE_CANCELLED_BROADCAST_ACTION.equals(action)) {
                final String fromUri = intent.getStringExtra(KEY_EXTRA);
                if ((fromUri != null) && (fromUri.length() > 0)) {

                    // A cancelled update removes the pending entry and counts as finished, with no
                    // broadcast to clients.
                    if (isPendingDownload(fromUri)) {
                        // Update all references to fromUri
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save all pending results
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // AUDIO_CACHE_ERROR_BROADCAST_ACTION
            if (AUDIO_CACHE_ERROR_BROADCAST_ACTION.equals(action)) {
                final String fromUri = intent.getStringExtra(KEY_EXTRA);
                if ((fromUri != null) && (fromUri.length() > 0)) {

                    // An update error also settles the pending entry and the counter silently,
                    // without an error broadcast.
                    if (isPendingDownload(fromUri)) {

                        // Update all references to fromUri
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save all pending results
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Mark a cache file as not found.
     *
     * @param context Calling context.
     * @param key     File key (name) to mark.
     */
    private static void markNotFound(final Context context, final String key) {
        // A null or empty key writes nothing; otherwise e.g. key "old.cache" is stored as true
        // under "notfound_old.cache".
        if ((key != null) && (key.length() > 0)) {
            final SharedPreferences sharedPref = context.getSharedPreferences(AUDIO_CACHE_SHARED_PREFS, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                final SharedPreferences.Editor prefsEditor = sharedPref.edit();

                if (prefsEditor != null) {
                    // Add the marker
                    prefsEditor.putBoolean(NOTFOUND_PREFIX + key, true);
                    // apply writes asynchronously, and isMarkedNotFound reads the in-memory
                    // preferences, so the marker is visible right away in this process.
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * The key must be non-null; an empty key returns false without touching preferences, and an
     * unmarked key reads as false.
     */
    static boolean isMarkedNotFound(final Context context, final String key) {
        boolean found = false;
        if (key.length() > 0) {
            final SharedPreferences sharedPref = context.getSharedPreferences(AUDIO_CACHE_SHARED_PREFS, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                found = sharedPref.getBoolean(NOTFOUND_PREFIX + key, false);
            }
        }
        return found;
    }

    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a LocalBinder wrapping this instance, so only in-process clients can
        // use the AudioCacheApi methods.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast can reach this instance while it is
        // being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save any pending results
        saveIfChanged();

        if (cacheMap != null) {
            // The map may stay in the static registry, so detaching the listeners stops it calling
            // back into the destroyed service.
            cacheMap.stateListener = null;
            cacheMap.deleteListener = null;
        }
        // With cacheMap null, the accessors return their empty defaults and queueDownload and
        // deleteFile return false.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Sends {@link #AUDIO_CACHE_DOWNLOADED_BROADCAST_ACTION} message so the local manager can broadcast if needed.
     *
     * @param fromUri File downloaded.
     * @param toFile  File saved to disk.
     */
    final void broadcastDownloaded(final String fromUri, final String toFile) {
        // Parameters are passed back to allow the receiver to differentiate multiple requests
        final Intent intent = new Intent();
        // Sent for downloads finished in the current cache and for updater replies about other
        // cache files.
        intent.setAction(AUDIO_CACHE_DOWNLOADED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI_EXTRA, fromUri);
        intent.putExtra(TO_PATH_EXTRA, toFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends {@link #AUDIO_CACHE_ALREADY_CACHED_BROADCAST_ACTION} message so the local manager can broadcast if needed.
     *
     * @param fromUri File downloaded.
     * @param toFile  File saved to disk.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String toFile) {
        // Parameters are passed back to allow the receiver to differentiate multiple requests
        final Intent intent = new Intent();
        // Carries the same extras as the downloaded message, so receivers can treat both alike.
        intent.setAction(AUDIO_CACHE_ALREADY_CACHED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI_EXTRA, fromUri);
        intent.putExtra(TO_PATH_EXTRA, toFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends {@link #AUDIO_CACHE_LOADED_BROADCAST_ACTION} message so the local manager can broadcast if needed.
     *
     * @param fileName File loaded to cache.
     */
    final void broadcastLoaded(final String fileName) {
        // Parameters are passed back to allow the receiver to differentiate multiple requests
        final Intent intent = new Intent();
        // Sent after an ordinary load of the current file and after a merge-and-delete load.
        intent.setAction(AUDIO_CACHE_LOADED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends {@link #AUDIO_CACHE_CANCELLED_BROADCAST_ACTION} message so the local manager can broadcast if needed.
     *
     * @param saveFile File name
     */
    final void broadcastCancelled(final String saveFile) {
        final Intent intent = new Intent();
        // Shared by save and load cancellations, so receivers cannot tell which of the two was
        // cancelled from this message alone.
        intent.setAction(AUDIO_CACHE_CANCELLED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, saveFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends {@link #AUDIO_CACHE_DELETED_BROADCAST_ACTION} message so the local manager can broadcast if needed.
     *
     * @param fromUri File URI that was deleted.
     * @param path    File path that was deleted.
     */
    final void broadcastDeleted(final String fromUri, final String path) {
        // Parameters are passed back to allow the receiver to differentiate multiple requests
        final Intent intent = new Intent();
        // The path goes in TO_PATH_EXTRA, the same extra name used for download targets.
        intent.setAction(AUDIO_CACHE_DELETED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI_EXTRA, fromUri);
        intent.putExtra(TO_PATH_EXTRA, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends {@link #AUDIO_CACHE_ERROR_BROADCAST_ACTION} message so the local manager can broadcast if needed.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(AUDIO_CACHE_ERROR_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE_EXTRA is an empty string, unlike broadcastErrorMessage, which names the key.
        intent.putExtra(FILE_EXTRA, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends {@link #AUDIO_CACHE_ERROR_BROADCAST_ACTION} message so the local manager can broadcast if needed.
     *
     * @param key          File name
     * @param errorMessage Error message
     */
    final void broadcastErrorMessage(final String key, final String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction(AUDIO_CACHE_ERROR_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The message is sent as given; callers format it before passing it in.
        intent.putExtra(ERROR_MESSAGE_EXTRA, errorMessage);
        intent.putExtra(FILE_EXTRA, key);
        broadcastManager.sendBroadcast(intent);
    }

}
