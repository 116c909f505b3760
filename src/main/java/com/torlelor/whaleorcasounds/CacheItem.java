package com.torlelor.whaleorcasounds;

/**
 * Entry of the audio cache index.
 */
public class CacheItem {

    /**
     * States of a cached item.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, STOPPED, PAUSED, READY, CANCELLED, ERROR
    }

    /**
     * Current state.
     */
    public CacheState state = CacheState.NONE;

    /**
     * Whether the downloaded file is kept in the cache.
     */
    public boolean keep;

    /**
     * Playback progress.
     */
    public int progress;

    /**
     * Name of the file in the cache folder ("" when none).
     */
    public String filePath = "";

    /**
     * Returns a new item with no state and no file.
     *
     * @return Empty item.
     */
    public static CacheItem empty() {
        // Each call returns a new instance, so changing it affects no other entry.
        return new CacheItem();
    }
}
