package com.zenroZo;

/**
 * The download cache's switches: whether the cache is used at all, and whether downloads that
 * were still queued are asked for again. Both are on.
 */
public final class CacheSettings {

    private static boolean enabled = true;
    private static boolean downloadQueued = true;

    private CacheSettings() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean downloadQueued() {
        return downloadQueued;
    }
}
