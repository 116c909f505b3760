package com.torlelor.whaleorcasounds;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public ringtones, notifications or alarms folder, adds it to the media store
 * and makes it the default sound of that type.
 */
public class SetRingtoneService extends Service {

    /** The track to set ({@link AudioItem}). */
    public static final String AUDIO_ITEM_EXTRA = "com.torlelor.whaleorcasounds.SetRingtoneService.AUDIO_ITEM";
    /** The asset folder of the track ("" for the assets root). */
    public static final String AUDIO_FOLDER_EXTRA = "com.torlelor.whaleorcasounds.SetRingtoneService.AUDIO_FOLDER";
    /** {@link RingtoneManager#TYPE_RINGTONE}, {@link RingtoneManager#TYPE_NOTIFICATION} or {@link RingtoneManager#TYPE_ALARM}. */
    public static final String RINGTONE_TYPE_EXTRA = "com.torlelor.whaleorcasounds.SetRingtoneService.RINGTONE_TYPE";

    /** Broadcast when the track is the new default sound. */
    public static final String RINGTONE_SET_BROADCAST_ACTION = "com.torlelor.whaleorcasounds.SetRingtoneService.RINGTONE_SET";
    /** Broadcast when the track could not be set. */
    public static final String ERROR_BROADCAST_ACTION = "com.torlelor.whaleorcasounds.SetRingtoneService.ERROR";

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM_EXTRA);
        final String folder = intent.getStringExtra(AUDIO_FOLDER_EXTRA);
        // Any other type falls into the ringtone branch of setRingtone.
        final int type = intent.getIntExtra(RINGTONE_TYPE_EXTRA, RingtoneManager.TYPE_RINGTONE);
        // Off the main thread, on the background pool
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Starts as the success action and is switched on any failure, so each start sends
                // exactly one broadcast.
                final Intent broadcast = new Intent(RINGTONE_SET_BROADCAST_ACTION);
                try {
                    setRingtone(item, folder, type);
                } catch (final Exception e) {
                    broadcast.setAction(ERROR_BROADCAST_ACTION);
                }
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                LocalBroadcastManager.getInstance(SetRingtoneService.this).sendBroadcast(broadcast);
                // Stopping with this start's id stops the service only if no later start arrived,
                // so overlapping requests are not cut short.
                stopSelf(startId);
            }
        });
        // Not restarted after being killed, so a request that was under way is dropped.
        return START_NOT_STICKY;
    }

    /**
     * Copies the track's audio, adds it to the media store and makes it the default sound of the type.
     */
    private void setRingtone(final AudioItem item, final String folder, final int type) throws IOException {
        final String directory;
        final String typeColumn;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                typeColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                typeColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                typeColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
        }
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result is ignored: an existing folder is fine, and a failure shows up when the file
        // is opened.
        dir.mkdirs();
        // Named after the last segment of the track's URL, so tracks with the same file name share
        // one file.
        final File file = new File(dir, Uri.parse(item.url).getLastPathSegment());

        // The asset at folder/file, or the URL's data
        final InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
        } else {
            in = new URL(item.url).openStream();
        }
        // Closes the input even when the output file cannot be opened.
        try (InputStream input = in) {
            copy(input, new FileOutputStream(file));
        }

        final ContentResolver resolver = getContentResolver();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
        // Marks the entry as a sound of the chosen type, matching the folder it was copied into.
        values.put(typeColumn, true);
        Uri uri;
        try {
            // Point the media store at the copied file
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } catch (final IllegalArgumentException e) {
            // Scoped storage refuses file paths: the media store makes the file, the copy is written into it
            values.remove(MediaStore.MediaColumns.DATA);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            // The public folder relative to the storage root, the same folder as the file path
            // above.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            copy(new FileInputStream(file), resolver.openOutputStream(uri));
        }
        if (uri == null) {
            throw new IOException("The media store refused " + file);
        }
        // On newer platforms this needs the write-settings permission; a refusal reaches the catch
        // in onStartCommand and is sent as the error broadcast.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * Copies the stream and closes both ends.
     */
    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        try (InputStream input = in; OutputStream output = out) {
            final byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at the end of the stream, so a read of 0 bytes just loops
            // again.
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
