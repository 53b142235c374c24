/*
 * Both switches are fixed to true, so every check of them takes the enabled path.
 */
package com.zenroZo;

/**
 * The download cache's switches: whether the cache is used at all, and whether downloads that
 * were still queued are asked for again. Both are on.
 */
public class CacheSettings {

    public static boolean isEnabled() {
        return true;
    }

    public static boolean downloadQueued() {
        return true;
    }
}
