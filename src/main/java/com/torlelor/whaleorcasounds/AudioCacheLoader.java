/*
 * Serves each start request synchronously in onStartCommand: it resolves the FILENAME extra in the
 * app's files, loads it into a fresh map, registers that map under the file name and reports
 * through a local broadcast. The broadcast carries the file name and echoes MERGE_AND_DELETE,
 * leaving any merge or deletion to the receiver.
 */
package com.torlelor.whaleorcasounds;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache index file of the app's files into a new {@link AudioCacheMap} and registers it under the file name
 * ({@link AudioCacheService#registerCacheMap(String, AudioCacheMap)}).
 */
public class AudioCacheLoader extends Service {

    // Local broadcast messages sent after the file is loaded or an error occurs.
    public static final String AUDIO_CACHE_LOADED_BROADCAST_ACTION =
            "com.torlelor.whaleorcasounds.AudioCacheLoader.broadcast.LOADED";
    public static final String AUDIO_CACHE_FILE_NOT_FOUND_BROADCAST_ACTION =
            "com.torlelor.whaleorcasounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String AUDIO_CACHE_ERROR_BROADCAST_ACTION =
            "com.torlelor.whaleorcasounds.AudioCacheLoader.broadcast.ERROR";

    public static final String FILENAME_EXTRA = "com.torlelor.whaleorcasounds.extra.FILENAME";
    public static final String MERGE_AND_DELETE_EXTRA = "com.torlelor.whaleorcasounds.extra.MERGE_AND_DELETE";

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String fileName = intent.getStringExtra(FILENAME_EXTRA);
        final File file = getFileStreamPath(fileName);
        // Stays FILE_NOT_FOUND when the file is absent; a full read makes it LOADED, and an
        // IOException, which read also throws for an unknown state name, makes it ERROR.
        String action = AUDIO_CACHE_FILE_NOT_FOUND_BROADCAST_ACTION;
        if (file.exists()) {
            try {
                // With no delete listener, if the file lists more entries than defaultCacheSize,
                // the least recently used unkept ones are dropped during read and their files
                // deleted without notice.
                final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                map.read(file);
                // Reached only after the whole file is read, so a failed read registers nothing.
                AudioCacheService.registerCacheMap(fileName, map);
                action = AUDIO_CACHE_LOADED_BROADCAST_ACTION;
            } catch (final IOException e) {
                action = AUDIO_CACHE_ERROR_BROADCAST_ACTION;
            }
        }

        final Intent msgIntent = new Intent(action);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(FILENAME_EXTRA, fileName);
        msgIntent.putExtra(MERGE_AND_DELETE_EXTRA, intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(msgIntent);

        // Stopping by startId leaves the service running if a later request has arrived meanwhile.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
