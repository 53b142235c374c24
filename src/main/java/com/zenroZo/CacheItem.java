/*
 * Holds one cache entry's plain fields. A new entry starts as NONE, unpinned and with an empty
 * file name, which is also what empty() returns for an unknown URL.
 */
package com.zenroZo;

/**
 * What the download cache knows of one audio URL: its state, whether a downloaded copy is kept
 * (pinned) and the name of that copy's file in the cache directory.
 */
public class CacheItem {

    /**
     * The state of a cache entry: its download, or its playback once a screen plays it.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean pinned;
    public String savedFileName = "";

    /**
     * An item for a URL the cache knows nothing of.
     */
    public static CacheItem empty() {
        // A new object on each call, so a caller may change it without affecting any other.
        return new CacheItem();
    }
}
