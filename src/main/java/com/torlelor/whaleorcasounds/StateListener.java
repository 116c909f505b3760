package com.torlelor.whaleorcasounds;

/**
 * Listener of state changes of audio cache items.
 */
public interface StateListener {

    /**
     * Called when the state of a cache item is set.
     *
     * @param key   Key (source URI) of the item.
     * @param state New state of the item.
     */
    void onStateChanged(String key, CacheItem.CacheState state);
}
