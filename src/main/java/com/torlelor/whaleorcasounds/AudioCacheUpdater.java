/*
 * Runs as a foreground service that, for each started intent, marks one key as downloaded in a
 * cache index file, saves that file, and reports the outcome through a local broadcast. It edits
 * the index that AudioCacheService.getCacheMap returns for the file name, or else builds a fresh
 * index of the default size and loads the saved file into it. The reply starts out as the saved
 * message and only its action is switched on an IOException.
 */
package com.torlelor.whaleorcasounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that belongs to another cache index file: marks the key downloaded in that file's index
 * and saves the file.
 */
public class AudioCacheUpdater extends Service {

    // Local broadcast messages sent after the file is saved or an error occurs.
    public static final String AUDIO_CACHE_SAVED_BROADCAST_ACTION =
            "com.torlelor.whaleorcasounds.AudioCacheUpdater.broadcast.SAVED";
    public static final String AUDIO_CACHE_ERROR_BROADCAST_ACTION =
            "com.torlelor.whaleorcasounds.AudioCacheUpdater.broadcast.ERROR";

    public static final String AUDIO_CACHE_FILENAME_EXTRA = "com.torlelor.whaleorcasounds.extra.AUDIO_CACHE_FILENAME";
    public static final String KEY_EXTRA = "com.torlelor.whaleorcasounds.extra.KEY";
    public static final String PATH_EXTRA = "com.torlelor.whaleorcasounds.extra.PATH";
    public static final String AUTOPLAY_EXTRA = "com.torlelor.whaleorcasounds.extra.AUTOPLAY";
    public static final String AUTOPLAY_INTENT_EXTRA = "com.torlelor.whaleorcasounds.extra.AUTOPLAY_INTENT";

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Started as a foreground service
        AudioCacheSaver.showForeground(this);

        final String fileName = intent.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA);
        final String key = intent.getStringExtra(KEY_EXTRA);
        final String path = intent.getStringExtra(PATH_EXTRA);
        final Intent msgIntent = new Intent(AUDIO_CACHE_SAVED_BROADCAST_ACTION);
        // Built before the try so that both outcomes send the same message object, with the key
        // always attached.
        try {
            // The registered index of that file, or the one saved in it
            final File file = getFileStreamPath(fileName);
            // A null result means no index is registered under this name, so a separate copy is
            // loaded from disk instead.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                // With no file yet, the index stays empty and the write below creates the file
                // holding only this key.
                if (file.exists()) {
                    map.read(file);
                }
            }
            // All three entries are set before the single write, so the saved file holds them
            // together.
            map.setFilePath(key, path);
            map.setKeep(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.write(file);

            msgIntent.putExtra(PATH_EXTRA, path);
            // The autoplay flag and pending intent are passed through, with the flag defaulting to
            // false when absent.
            msgIntent.putExtra(AUTOPLAY_EXTRA, intent.getBooleanExtra(AUTOPLAY_EXTRA, false));
            final PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
            if (autoplayIntent != null) {
                msgIntent.putExtra(AUTOPLAY_INTENT_EXTRA, autoplayIntent);
            }
        } catch (final IOException e) {
            // Path and autoplay extras were not yet added when the write failed, so the error
            // message carries only the key.
            msgIntent.setAction(AUDIO_CACHE_ERROR_BROADCAST_ACTION);
        }
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(KEY_EXTRA, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msgIntent);

        stopForeground(true);
        // Stops the service only if no later start has arrived since this one.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
