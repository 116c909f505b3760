package com.torlelor.whaleorcasounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files over HTTP, one at a time, off the main thread, and broadcasts how each download goes.
 */
public class FileDownloader extends Service {

    // Action that cancels the download of FROM_URI_EXTRA.
    public static final String FILE_DOWNLOAD_CANCEL_ACTION = "com.torlelor.whaleorcasounds.FileDownloader.action.CANCEL";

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

    public static final String FROM_URI_EXTRA = "com.torlelor.whaleorcasounds.extra.FROM_URI";
    public static final String TO_PATH_EXTRA = "com.torlelor.whaleorcasounds.extra.TO_PATH";
    public static final String ACCEPT_HEADER_EXTRA = "com.torlelor.whaleorcasounds.extra.ACCEPT_HEADER";
    public static final String AUTOPLAY_EXTRA = "com.torlelor.whaleorcasounds.extra.AUTOPLAY";
    public static final String AUTOPLAY_INTENT_EXTRA = "com.torlelor.whaleorcasounds.extra.AUTOPLAY_INTENT";
    public static final String AUDIO_CACHE_FILENAME_EXTRA = "com.torlelor.whaleorcasounds.extra.AUDIO_CACHE_FILENAME";
    public static final String OVERWRITE_EXTRA = "com.torlelor.whaleorcasounds.extra.OVERWRITE";
    public static final String UNACCEPTABLE_MIME_TYPES_EXTRA = "com.torlelor.whaleorcasounds.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String PROGRESS_BYTES_EXTRA = "com.torlelor.whaleorcasounds.extra.PROGRESS_BYTES";
    public static final String TOTAL_BYTES_EXTRA = "com.torlelor.whaleorcasounds.extra.TOTAL_BYTES";
    public static final String ERROR_MESSAGE_EXTRA = "com.torlelor.whaleorcasounds.extra.ERROR_MESSAGE";

    /**
     * Least time between two progress broadcasts, in milliseconds.
     */
    private static final long PROGRESS_INTERVAL = 500L;

    /**
     * Queued and running downloads by source URI, each with whether it has been cancelled.
     */
    private final Map<String, Boolean> downloads = new ConcurrentHashMap<>();

    /**
     * This service's own queue, on which the downloads run one at a time, in order.
     */
    private Handler queue;

    /**
     * Local broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // One background thread runs the posted downloads in order, so only one runs at a time.
        // Cancels are flagged here on the main thread and seen by the running download.
        final HandlerThread thread = new HandlerThread("FileDownloader");
        thread.start();
        queue = new Handler(thread.getLooper());
    }

    @Override
    public void onDestroy() {
        // quitSafely lets tasks already posted run before the thread ends.
        queue.getLooper().quitSafely();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
        final boolean cancel = FILE_DOWNLOAD_CANCEL_ACTION.equals(intent.getAction());
        if (cancel) {
            // Marks the download cancelled, if it is queued or running
            downloads.replace(fromUri, Boolean.TRUE);
        } else {
            // put overwrites, so a new request for a URI already queued clears its cancel flag.
            downloads.put(fromUri, Boolean.FALSE);
        }
        // One at a time, off the main thread
        queue.post(new Runnable() {
            @Override
            public void run() {
                if (!cancel) {
                    download(intent, fromUri);
                    // The entry is removed whatever the outcome.
                    downloads.remove(fromUri);
                }
                // Stops the service if no intent came after this one
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * Returns whether the download of a URI has been cancelled.
     *
     * @param fromUri Source URI.
     * @return true if cancelled.
     */
    private boolean isCancelled(final String fromUri) {
        return Boolean.TRUE.equals(downloads.get(fromUri));
    }

    /**
     * Downloads FROM_URI_EXTRA to TO_PATH_EXTRA and broadcasts the outcome.
     *
     * @param intent  Download intent.
     * @param fromUri Source URI.
     */
    private void download(final Intent intent, final String fromUri) {
        final File file = new File(intent.getStringExtra(TO_PATH_EXTRA));
        // Cancelled while still queued: reports CANCELLED without touching the file or the
        // network.
        if (isCancelled(fromUri)) {
            broadcast(intent, FILE_DOWNLOAD_CANCELLED_BROADCAST_ACTION);
            return;
        }
        // Sent before the existence check, so DOWNLOADED can follow at once with no progress
        // messages.
        broadcast(intent, FILE_DOWNLOADING_BROADCAST_ACTION);
        // Without OVERWRITE an existing file counts as downloaded and no connection is made.
        if (!intent.getBooleanExtra(OVERWRITE_EXTRA, false) && file.exists()) {
            // Keep the file already there
            broadcast(intent, FILE_DOWNLOADED_BROADCAST_ACTION);
            return;
        }

        HttpURLConnection connection = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(ACCEPT_HEADER_EXTRA));
            final int code = connection.getResponseCode();
            // Only 200 is accepted. Any other code becomes an IOException, whose handler deletes
            // the target file, even one that existed before the request.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final String contentType = connection.getContentType();
            // "Audio/MPEG; charset=x" gives "audio/mpeg"; a missing content type gives "".
            final String mimeType = (contentType != null) ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            final List<String> unacceptable = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_EXTRA);
            // Compared with the lowercased type without parameters, so list entries must be in
            // that form to match.
            if (unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type: " + contentType);
            }

            // -1 when the server gives no length; it is sent as TOTAL_BYTES unchanged.
            final long total = connection.getContentLengthLong();
            // The resources close before finally disconnects. FileOutputStream truncates an
            // existing file.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[16384];
                long bytes = 0;
                // Starting at 0 makes the first chunk always send a progress message.
                long lastProgressTime = 0;
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // Checked after each read, so a cancel takes effect within one 16384-byte
                    // buffer, and the chunk just read is not written.
                    if (isCancelled(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    final long now = System.currentTimeMillis();
                    // At most one progress message every 500 ms, so the final byte count may never
                    // be reported as progress.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL) {
                        lastProgressTime = now;
                        final Intent progress = message(intent, FILE_DOWNLOAD_PROGRESS_BROADCAST_ACTION);
                        progress.putExtra(PROGRESS_BYTES_EXTRA, bytes);
                        progress.putExtra(TOTAL_BYTES_EXTRA, total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            }
        } catch (final IOException e) {
            // A partly written file is removed before the error is reported.
            file.delete();
            final Intent error = message(intent, FILE_DOWNLOAD_ERROR_BROADCAST_ACTION);
            // Some exceptions have no message; their toString is sent instead.
            error.putExtra(ERROR_MESSAGE_EXTRA, (e.getMessage() != null) ? e.getMessage() : e.toString());
            broadcastManager.sendBroadcast(error);
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Runs after the streams are closed, so the partial file can be deleted.
        if (cancelled) {
            file.delete();
            broadcast(intent, FILE_DOWNLOAD_CANCELLED_BROADCAST_ACTION);
        } else {
            broadcast(intent, FILE_DOWNLOADED_BROADCAST_ACTION);
        }
    }

    /**
     * Makes a broadcast message that echoes the download's extras.
     *
     * @param intent Download intent.
     * @param action Broadcast action.
     * @return The message.
     */
    private Intent message(final Intent intent, final String action) {
        final Intent msgIntent = new Intent(action);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(FROM_URI_EXTRA, intent.getStringExtra(FROM_URI_EXTRA));
        msgIntent.putExtra(TO_PATH_EXTRA, intent.getStringExtra(TO_PATH_EXTRA));
        msgIntent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, intent.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA));
        msgIntent.putExtra(AUTOPLAY_EXTRA, intent.getBooleanExtra(AUTOPLAY_EXTRA, false));
        // The cast selects the Parcelable overload of putExtra; a missing autoplay intent is
        // echoed as null.
        msgIntent.putExtra(AUTOPLAY_INTENT_EXTRA, (PendingIntent) intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA));
        return msgIntent;
    }

    /**
     * Sends a broadcast message that echoes the download's extras.
     *
     * @param intent Download intent.
     * @param action Broadcast action.
     */
    private void broadcast(final Intent intent, final String action) {
        broadcastManager.sendBroadcast(message(intent, action));
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
