package com.torlelor.whaleorcasounds;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache index registered under a file name ({@link AudioCacheService#getCacheMap(String)}) to that file
 * in the app's files.
 */
public class AudioCacheSaver extends Service {

    // Local broadcast messages sent after the file is saved or an error occurs.
    public static final String AUDIO_CACHE_SAVED_BROADCAST_ACTION =
            "com.torlelor.whaleorcasounds.AudioCacheSaver.broadcast.SAVED";
    public static final String AUDIO_CACHE_ERROR_BROADCAST_ACTION =
            "com.torlelor.whaleorcasounds.AudioCacheSaver.broadcast.ERROR";

    public static final String FILENAME_EXTRA = "com.torlelor.whaleorcasounds.extra.FILENAME";

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Started as a foreground service
        showForeground(this);

        final String fileName = intent.getStringExtra(FILENAME_EXTRA);
        final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // Starts as the error action and only a successful write switches it, so a file name with
        // no registered index and a failed write both report ERROR.
        String action = AUDIO_CACHE_ERROR_BROADCAST_ACTION;
        if (map != null) {
            try {
                map.write(getFileStreamPath(fileName));
                action = AUDIO_CACHE_SAVED_BROADCAST_ACTION;
            } catch (final IOException e) {
                // Reported as an error
            }
        }

        final Intent msgIntent = new Intent(action);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Both messages carry the file name so receivers can tell which save finished.
        msgIntent.putExtra(FILENAME_EXTRA, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msgIntent);

        // stopSelf(startId) stops the service only if no later start has arrived, so a save
        // requested meanwhile still runs.
        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Shows a cache file service in the foreground, as its start through
     * {@link android.support.v4.content.ContextCompat#startForegroundService} asks.
     *
     * @param service The service.
     */
    static void showForeground(final Service service) {
        final Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // AudioCacheUpdater uses this same notification id, so both services show one
        // notification.
        service.startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
