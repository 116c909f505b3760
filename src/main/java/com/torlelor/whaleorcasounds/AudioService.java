package com.torlelor.whaleorcasounds;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a {@link Playlist} with a {@link MediaPlayer} and reports its state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * State of the player.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    // Actions this service receives.
    public static final String START_ACTION = "com.torlelor.whaleorcasounds.audio.action.START";
    public static final String PLAY_ACTION = "com.torlelor.whaleorcasounds.audio.action.PLAY";
    public static final String PAUSE_ACTION = "com.torlelor.whaleorcasounds.audio.action.PAUSE";
    public static final String STOP_ACTION = "com.torlelor.whaleorcasounds.audio.action.STOP";
    public static final String NEXT_ACTION = "com.torlelor.whaleorcasounds.audio.action.NEXT";
    public static final String PREV_ACTION = "com.torlelor.whaleorcasounds.audio.action.PREV";

    // Broadcasts this service sends.
    public static final String STATE_CHANGED_BROADCAST_ACTION = "com.torlelor.whaleorcasounds.broadcast.STATE_CHANGED";
    public static final String NOW_PLAYING_TEXT_CHANGED_BROADCAST_ACTION =
            "com.torlelor.whaleorcasounds.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String POSITION_CHANGED_BROADCAST_ACTION = "com.torlelor.whaleorcasounds.broadcast.POSITION_CHANGED";
    public static final String TRACK_CHANGED_BROADCAST_ACTION = "com.torlelor.whaleorcasounds.broadcast.TRACK_CHANGED";
    public static final String ERROR_BROADCAST_ACTION = "com.torlelor.whaleorcasounds.broadcast.ERROR";

    public static final String TRACK_INDEX_EXTRA = "com.torlelor.whaleorcasounds.extra.TRACK_INDEX";
    public static final String PLAYER_TYPE_EXTRA = "com.torlelor.whaleorcasounds.extra.PLAYER_TYPE";
    public static final String STATE_EXTRA = "com.torlelor.whaleorcasounds.extra.STATE";
    public static final String NOW_PLAYING_TEXT_EXTRA = "com.torlelor.whaleorcasounds.extra.NOW_PLAYING_TEXT";
    public static final String SEEK_POSITION_EXTRA = "com.torlelor.whaleorcasounds.extra.SEEK_POSITION";
    public static final String ERROR_MESSAGE_EXTRA = "com.torlelor.whaleorcasounds.extra.ERROR_MESSAGE";

    /**
     * Position in milliseconds at which the next track starts (0: its beginning).
     */
    public int startIndex;

    /**
     * Playlist being played.
     */
    private Playlist playlist;

    /**
     * Track loaded in the player, or null.
     */
    private AudioItem currentItem;

    /**
     * The player, or null when stopped.
     */
    private MediaPlayer player;

    /**
     * Changed only through setState, which keeps the playlist's copy and the broadcasts in step.
     */
    private PlaybackState state = PlaybackState.Stopped;

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START_NOT_STICKY means the system does not restart the service with a null intent.
        // START_ACTION and unknown actions do nothing here.
        final String action = intent.getAction();
        if (PLAY_ACTION.equals(action)) {
            // A missing index gives -1, which plays the playlist's current track.
            play(intent.getIntExtra(TRACK_INDEX_EXTRA, -1));
        } else if (PAUSE_ACTION.equals(action)) {
            // Ignored unless playing; while preparing or stopped there is no started player to
            // pause.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (STOP_ACTION.equals(action)) {
            stop();
        } else if (NEXT_ACTION.equals(action)) {
            if (playlist != null) {
                advance(Playlist.AdvanceReason.MANUAL);
            }
        } else if (PREV_ACTION.equals(action)) {
            // When previous() returns false, playback is left as it is.
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays a track of the playlist from its start, or resumes it when it is the paused current track.
     *
     * @param index Index of the track in the playlist (-1: the playlist's current track).
     */
    private void play(final int index) {
        if (playlist == null) {
            return;
        }
        // A current index below 0 falls back to the first track: -1 becomes 0.
        final int trackIndex = index != -1 ? index : Math.max(playlist.getCurrentIndex(), 0);
        final AudioItem item = playlist.getItem(trackIndex);
        // When getItem gives null, the current index and the player stay unchanged.
        if (item == null) {
            return;
        }
        // Set before playCurrent, which reads the playlist's current item.
        playlist.setCurrentIndex(trackIndex);
        // The paused player is resumed only for the same track by normalized URL. Any other case
        // reloads it, from the beginning or from startIndex.
        if (state == PlaybackState.Paused && AudioItem.isSameTrack(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playCurrent();
        }
    }

    /**
     * Loads the playlist's current track into a new player and prepares it; it starts when prepared.
     */
    private void playCurrent() {
        final AudioItem item = playlist.getCurrentItem();
        // The old player is released before the new one is made, so at most one exists.
        releasePlayer();
        // Worked out before currentItem is replaced. Reloading the same track sends no
        // TRACK_CHANGED, while a null currentItem (after stop) always counts as a change.
        final boolean changed = currentItem == null || !AudioItem.isSameTrack(item, currentItem);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                final String folder = playlist.folder;
                // Folder "sounds" and url "orca.mp3" give "sounds/orca.mp3"; a null or empty
                // folder uses the url alone.
                final String path = folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url;
                final AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The player does not need the descriptor once setDataSource returns, so it is
                    // closed on success and on failure.
                    fd.close();
                }
            } else {
                player.setDataSource(item.url);
            }
        } catch (final IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // fail releases the new player, clears currentItem and broadcasts the error; no
            // Preparing state is sent.
            fail();
            return;
        }
        if (changed) {
            broadcast(new Intent(TRACK_CHANGED_BROADCAST_ACTION));
        }
        // Preparing is set before prepareAsync, so the Playing state from onPrepared always comes
        // after it.
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // The start position applies to one track only and is reset to 0 after the seek.
        if (startIndex > 0) {
            mp.seekTo(startIndex);
            startIndex = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
        // Sent after the Playing state, with the title of the track just prepared.
        final Intent intent = new Intent(NOW_PLAYING_TEXT_CHANGED_BROADCAST_ACTION);
        intent.putExtra(NOW_PLAYING_TEXT_EXTRA, getTitle());
        broadcast(intent);
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        // A track that plays to its end advances with reason COMPLETED, unlike the MANUAL reason
        // of NEXT.
        advance(Playlist.AdvanceReason.COMPLETED);
    }

    /**
     * Plays the next track in play order, or stops when there is none.
     */
    private void advance(final Playlist.AdvanceReason reason) {
        // When the playlist has no next track, playback stops and the player is released.
        if (playlist.advance(reason)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // and advance.
        return true;
    }

    /**
     * Stops after a track could not be played and reports the error.
     */
    private void fail() {
        // Read before stop, which clears currentItem.
        final String title = currentItem != null ? currentItem.title : "";
        stop();
        final Intent intent = new Intent(ERROR_BROADCAST_ACTION);
        intent.putExtra(ERROR_MESSAGE_EXTRA, getString(R.string.unable_to_play_track, title));
        broadcast(intent);
    }

    /**
     * Stops playback and releases the player.
     */
    private void stop() {
        releasePlayer();
        // With currentItem null, the next playCurrent broadcasts TRACK_CHANGED even for the same
        // track.
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Sets the state, copies it to the playlist and broadcasts it.
     */
    private void setState(final PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        final Intent intent = new Intent(STATE_CHANGED_BROADCAST_ACTION);
        intent.putExtra(STATE_EXTRA, newState.name());
        intent.putExtra(PLAYER_TYPE_EXTRA, 0);
        broadcast(intent);
    }

    private void broadcast(final Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return The action that plays a track (extra TRACK_INDEX).
     */
    public String getPlayAction() {
        return PLAY_ACTION;
    }

    /**
     * @return The action that pauses playback.
     */
    public String pauseAction() {
        return PAUSE_ACTION;
    }

    /**
     * @return The action that stops playback.
     */
    public String stopAction() {
        return STOP_ACTION;
    }

    /**
     * @return The action that plays the next track.
     */
    public String nextAction() {
        return NEXT_ACTION;
    }

    /**
     * @return The action that plays the previous track.
     */
    public String prevAction() {
        return PREV_ACTION;
    }

    /**
     * @return The state of the player.
     */
    public PlaybackState getState() {
        return state;
    }

    /**
     * @return Whether a track is playing.
     */
    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /**
     * @return Whether a track is paused.
     */
    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * @return Whether playback is under way: a track is being prepared or is playing (not paused or stopped).
     */
    public boolean isActive() {
        return state == PlaybackState.Preparing || state == PlaybackState.Playing;
    }

    /**
     * @return Whether the player is prepared: playing or paused.
     */
    private boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * @return Whether a track is loaded (preparing, playing or paused).
     */
    public boolean hasTrack() {
        return currentItem != null;
    }

    /**
     * @return Whether the loaded track is a URL or live stream rather than an asset.
     */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /**
     * @return Title of the loaded track, or "" when none.
     */
    public String getTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    /**
     * @return The loaded track, or null.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * @return Playback position in milliseconds, or -1 when unknown.
     */
    public int getPosition() {
        // Only Playing and Paused have a prepared player; while preparing or stopped this gives -1
        // without touching it.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * @return Duration of the loaded track in milliseconds, or -1 when unknown.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * Moves playback of the loaded track and broadcasts the new position.
     *
     * @param millis Position in milliseconds.
     */
    public void seekTo(final int millis) {
        if (isPrepared()) {
            // The broadcast carries the requested position, not one read back from the player.
            player.seekTo(millis);
            final Intent intent = new Intent(POSITION_CHANGED_BROADCAST_ACTION);
            intent.putExtra(SEEK_POSITION_EXTRA, millis);
            broadcast(intent);
        }
    }

    /**
     * @return The playlist's repeat mode.
     */
    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist these report OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * @param mode New repeat mode of the playlist.
     */
    public void setRepeatMode(final Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * @return The playlist's shuffle mode.
     */
    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * @return The playlist being played, or null.
     */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * @param playlist The playlist to play; the loaded track keeps playing.
     */
    public void setPlaylist(final Playlist playlist) {
        // The player is not touched; the new playlist gets the state copy only at the next
        // setState.
        this.playlist = playlist;
    }

    /**
     * @param playOnLoad Whether to play when a playlist is loaded (unused: this service plays only on PLAY).
     */
    public void setPlayOnLoad(final boolean playOnLoad) {
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }
}
