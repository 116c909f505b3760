package com.torlelor.whaleorcasounds;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads, saves and expands the playlist of {@link Audio219583} on a background thread and reports through local
 * broadcasts.
 */
public class Audio219583_PlaylistManager extends Service {

    public static final String ACTION_PREFIX = "com.torlelor.whaleorcasounds.Audio219583.PlaylistManager";

    // Actions this service receives.
    public static final String LOAD_ACTION = "com.torlelor.whaleorcasounds.Audio219583.PlaylistManager.action.LOAD";
    public static final String SAVE_ACTION = "com.torlelor.whaleorcasounds.Audio219583.PlaylistManager.action.SAVE";
    public static final String EXPAND_ACTION = "com.torlelor.whaleorcasounds.Audio219583.PlaylistManager.action.EXPAND";

    // Broadcasts this service sends.
    public static final String PLAYLIST_LOADED_BROADCAST_ACTION =
            "com.torlelor.whaleorcasounds.Audio219583.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION =
            "com.torlelor.whaleorcasounds.Audio219583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED_BROADCAST_ACTION =
            "com.torlelor.whaleorcasounds.Audio219583.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION =
            "com.torlelor.whaleorcasounds.Audio219583.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR_BROADCAST_ACTION =
            "com.torlelor.whaleorcasounds.Audio219583.PlaylistManager.broadcast.ERROR";

    public static final String FILENAME_EXTRA = "com.torlelor.whaleorcasounds.PlaylistManager.extra.FILENAME";
    public static final String MAX_AGE_MILLISECS_EXTRA = "com.torlelor.whaleorcasounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String FILES_RES_ID_EXTRA = "com.torlelor.whaleorcasounds.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = "com.torlelor.whaleorcasounds.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA =
            "com.torlelor.whaleorcasounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA =
            "com.torlelor.whaleorcasounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING_EXTRA =
            "com.torlelor.whaleorcasounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String STATUS_EXTRA = "com.torlelor.whaleorcasounds.PlaylistManager.extra.STATUS";

    /**
     * Playlist handed over for saving or expanding, then the one loaded or expanded.
     */
    private static volatile Playlist playlist;

    /**
     * The job under way, or how the last one ended.
     */
    private static volatile PlaylistStatus status = PlaylistStatus.NOT_LOADED;

    /**
     * Number of jobs queued or running.
     */
    private static final AtomicInteger pendingJobs = new AtomicInteger();

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        final String fileName = intent.getStringExtra(FILENAME_EXTRA);
        // The handed-over playlist is captured when the intent arrives. A later setPlaylist, or a
        // load finishing first, then cannot change what this job saves or expands.
        final Playlist handedOver = playlist;
        final PlaylistStatus begin;
        final Runnable job;
        if (LOAD_ACTION.equals(action)) {
            // 0 when the extra is missing, which means any age.
            final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
            begin = PlaylistStatus.LOADING;
            job = new Runnable() {
                @Override
                public void run() {
                    load(fileName, maxAge);
                }
            };
        } else if (SAVE_ACTION.equals(action)) {
            begin = PlaylistStatus.SAVING;
            job = new Runnable() {
                @Override
                public void run() {
                    save(handedOver, fileName);
                }
            };
        } else if (EXPAND_ACTION.equals(action)) {
            // Order matters: files, titles, descriptions and track types, read by expand as
            // resIds[0] to resIds[3]. An id that does not resolve throws
            // Resources.NotFoundException, which expand reports as ERROR_EXPANDING.
            final int[] resIds = {intent.getIntExtra(FILES_RES_ID_EXTRA, 0), intent.getIntExtra(TITLES_RES_ID_EXTRA, 0),
                    intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0), intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0)};
            final boolean saveAfter = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
            begin = PlaylistStatus.EXPANDING;
            job = new Runnable() {
                @Override
                public void run() {
                    expand(handedOver, resIds, fileName, saveAfter);
                }
            };
        } else {
            // Unknown actions queue nothing and touch neither status nor the counter.
            return START_NOT_STICKY;
        }
        // getAndIncrement returns the count before this job, so 0 means nothing was queued or
        // running.
        if (pendingJobs.getAndIncrement() == 0) {
            // Nothing runs before it: the job is under way now
            status = begin;
        }
        // One job at a time, in order, off the main thread
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A job queued behind others moves status to its own state only here, when it
                // starts.
                status = begin;
                try {
                    job.run();
                } finally {
                    // Runs even when a job throws, so isActive() drops back to false.
                    // stopSelf(startId) stops the service only if no later start has arrived.
                    pendingJobs.decrementAndGet();
                    stopSelf(startId);
                }
            }
        });
        // If the process is killed, queued jobs are not redelivered.
        return START_NOT_STICKY;
    }

    /**
     * Reads a saved playlist; sends PLAYLIST_LOADED, PLAYLIST_NOT_LOADED (missing or too old) or ERROR.
     *
     * @param fileName Name of the file in the app's files.
     * @param maxAge   Greatest age of the file in milliseconds (0: any age).
     */
    private void load(final String fileName, final long maxAge) {
        final File file = new File(getFilesDir(), fileName);
        // lastModified() is the time of the last write. For example, maxAge 3600000 and a file
        // written 2 hours ago (7200000 ms) count as too old.
        if (!file.exists() || (maxAge > 0 && System.currentTimeMillis() - file.lastModified() > maxAge)) {
            finish(PlaylistStatus.NOT_LOADED, PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
            return;
        }
        try {
            // An unknown enum name makes valueOf throw IllegalArgumentException, caught below.
            // playlist is replaced only when parsing succeeded.
            playlist = fromJson(new JSONObject(readFile(file)));
            finish(PlaylistStatus.LOADED, PLAYLIST_LOADED_BROADCAST_ACTION);
        } catch (final IOException | JSONException | IllegalArgumentException e) {
            finish(PlaylistStatus.ERROR_LOADING, ERROR_BROADCAST_ACTION);
        }
    }

    /**
     * Writes a playlist; sends PLAYLIST_SAVED or ERROR.
     *
     * @param p        The playlist.
     * @param fileName Name of the file in the app's files.
     */
    private void save(final Playlist p, final String fileName) {
        if (p == null) {
            // Nothing was handed over to save
            finish(PlaylistStatus.ERROR_SAVING, ERROR_BROADCAST_ACTION);
            return;
        }
        try {
            writeFile(p, fileName);
            finish(PlaylistStatus.SAVED, PLAYLIST_SAVED_BROADCAST_ACTION);
        } catch (final IOException | JSONException e) {
            finish(PlaylistStatus.ERROR_SAVING, ERROR_BROADCAST_ACTION);
        }
    }

    /**
     * Builds the tracks of a playlist from resource arrays, saves it if asked; sends PLAYLIST_EXPANDED or ERROR.
     *
     * @param p         The playlist to expand.
     * @param resIds    Ids of the arrays of files, titles, descriptions and track types.
     * @param fileName  Name of the file in the app's files.
     * @param saveAfter Whether to save the expanded playlist.
     */
    private void expand(final Playlist p, final int[] resIds, final String fileName, final boolean saveAfter) {
        if (p == null) {
            // Nothing was handed over or loaded to expand
            finish(PlaylistStatus.ERROR_EXPANDING, ERROR_BROADCAST_ACTION);
            return;
        }
        try {
            final Resources r = getResources();
            final Playlist.Builder b = new Playlist.Builder(this);
            // Only name, source type, shuffle and repeat modes and owner class are copied from p.
            // The tracks come from the resource arrays.
            b.name = p.name;
            b.storage = Playlist.Builder.Storage.RESOURCES;
            b.sourceType = p.sourceType;
            b.shuffleMode = p.shuffleMode;
            b.repeatMode = p.repeatMode;
            b.ownerClass = p.ownerClass;
            b.setTracks(r.getStringArray(resIds[0]), r.getStringArray(resIds[1]), r.getStringArray(resIds[2]),
                    r.getStringArray(resIds[3]));
            final Playlist expanded = b.build();
            if (saveAfter) {
                // Written before playlist is replaced, so a failed write leaves the previous
                // playlist in place and reports ERROR_EXPANDING.
                writeFile(expanded, fileName);
            }
            playlist = expanded;
            finish(PlaylistStatus.EXPANDED, PLAYLIST_EXPANDED_BROADCAST_ACTION);
        } catch (final IOException | JSONException | Resources.NotFoundException e) {
            finish(PlaylistStatus.ERROR_EXPANDING, ERROR_BROADCAST_ACTION);
        }
    }

    /**
     * Sets the final status of a job and broadcasts it (errors carry the status in STATUS).
     */
    private void finish(final PlaylistStatus newStatus, final String action) {
        // Set before the broadcast, so receivers calling getStatus() already see the final state.
        status = newStatus;
        final Intent intent = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT for this intent to match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (ERROR_BROADCAST_ACTION.equals(action)) {
            // Only ERROR broadcasts carry STATUS, naming the job that failed, for example
            // "ERROR_SAVING".
            intent.putExtra(STATUS_EXTRA, newStatus.name());
        }
        broadcastManager.sendBroadcast(intent);
    }

    private String readFile(final File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoded only after all bytes are read, so a multi-byte UTF-8 character split across
            // two 8192-byte reads stays whole.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private void writeFile(final Playlist p, final String fileName) throws IOException, JSONException {
        // Serialized in full before the file is opened, so a JSONException leaves an existing file
        // untouched. Opening a FileOutputStream truncates the file.
        final byte[] bytes = toJson(p).toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = new FileOutputStream(new File(getFilesDir(), fileName))) {
            out.write(bytes);
        }
    }

    /**
     * @return The playlist's fields, current index and tracks as JSON (null fields are left out).
     */
    private static JSONObject toJson(final Playlist p) throws JSONException {
        final JSONObject o = new JSONObject();
        o.put("name", p.name);
        o.put("playlistId", p.playlistId);
        o.put("ownerClass", p.ownerClass);
        o.put("folder", p.folder);
        o.put("sourceType", p.sourceType != null ? p.sourceType.name() : null);
        o.put("sessionId", p.sessionId);
        o.put("lastTrackId", p.lastTrackId);
        // playerState, repeatMode and shuffleMode are dereferenced without a check, so they must
        // not be null.
        o.put("playerState", p.playerState.name());
        o.put("repeatMode", p.repeatMode.name());
        o.put("shuffleMode", p.shuffleMode.name());
        o.put("currentIndex", p.getCurrentIndex());
        if (p.shuffleOrder != null) {
            o.put("shuffleOrder", new JSONArray(p.shuffleOrder));
        }
        final JSONArray items = new JSONArray();
        for (final AudioItem item : p.items) {
            final JSONObject t = new JSONObject();
            t.put("title", item.title);
            t.put("url", item.url);
            t.put("description", item.description);
            t.put("album", item.album);
            t.put("artist", item.artist);
            t.put("year", item.year);
            t.put("source", item.source != null ? item.source.name() : null);
            items.put(t);
        }
        o.put("items", items);
        return o;
    }

    /**
     * @return The playlist that {@link #toJson} wrote.
     */
    private static Playlist fromJson(final JSONObject o) throws JSONException {
        final Playlist p = new Playlist();
        p.name = string(o, "name");
        p.ownerClass = string(o, "ownerClass");
        p.playlistId = string(o, "playlistId");
        p.folder = string(o, "folder");
        p.sourceType = o.isNull("sourceType") ? null : Playlist.SourceType.valueOf(o.getString("sourceType"));
        p.sessionId = string(o, "sessionId");
        p.lastTrackId = string(o, "lastTrackId");
        // These three keys are required; a missing one throws JSONException.
        p.playerState = AudioService.PlaybackState.valueOf(o.getString("playerState"));
        p.repeatMode = Playlist.RepeatMode.valueOf(o.getString("repeatMode"));
        p.shuffleMode = Playlist.ShuffleMode.valueOf(o.getString("shuffleMode"));
        if (!o.isNull("shuffleOrder")) {
            final JSONArray order = o.getJSONArray("shuffleOrder");
            p.shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                p.shuffleOrder.add(order.getInt(i));
            }
        }
        final JSONArray items = o.getJSONArray("items");
        final List<AudioItem> list = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            final JSONObject t = items.getJSONObject(i);
            final AudioItem item = new AudioItem(string(t, "title"), string(t, "url"), string(t, "description"),
                    t.isNull("source") ? null : AudioItem.Source.valueOf(t.getString("source")));
            item.album = string(t, "album");
            item.artist = string(t, "artist");
            item.year = string(t, "year");
            list.add(item);
        }
        p.items = list;
        // Set after the items, so the index refers to the restored list.
        p.setCurrentIndex(o.getInt("currentIndex"));
        return p;
    }

    /**
     * @return The string under the key, or null when missing.
     */
    private static String string(final JSONObject o, final String key) throws JSONException {
        // isNull is true both for a missing key and for an explicit JSON null.
        return o.isNull(key) ? null : o.getString(key);
    }

    /**
     * @param p The playlist to save or expand next.
     */
    public static void setPlaylist(final Playlist p) {
        // Must be called before a SAVE or EXPAND intent is sent, because onStartCommand captures
        // the value on arrival.
        playlist = p;
    }

    /**
     * @return The playlist last loaded or expanded (or handed over).
     */
    public static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * @return The job under way, or how the last one ended.
     */
    public static PlaylistStatus getStatus(final Context context) {
        return status;
    }

    /**
     * @return Whether a load, save or expansion is queued or under way.
     */
    public static boolean isActive(final Context context) {
        // Also counts queued jobs, so this is true from the moment an intent is accepted until the
        // last job ends.
        return pendingJobs.get() > 0;
    }

    /**
     * @return Whether a load is under way.
     */
    public static boolean isLoading(final Context context) {
        return status == PlaylistStatus.LOADING;
    }

    /**
     * @return Whether a save is under way.
     */
    public static boolean isSaving(final Context context) {
        return status == PlaylistStatus.SAVING;
    }

    /**
     * @return The prefix of this service's actions and broadcasts.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * @return The LOAD intent for a saved playlist file (any age).
     */
    public static Intent buildLoadIntent(final Context context, final String fileName) {
        // With no MAX_AGE extra, load accepts a file of any age.
        final Intent intent = new Intent(LOAD_ACTION, null, context, Audio219583_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, fileName);
        return intent;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
