/*
 * Declares only the listener through which an AudioCacheMap reports an entry's state, one call per
 * key and new state.
 */
package com.zenroZo;

/**
 * The download cache as the app's screens hold it; its nested listener is told of every state
 * change of a cache entry.
 */
public interface CacheController {

    /**
     * Told by an {@link AudioCacheMap} each time the state of one of its entries is set.
     */
    public interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
