/*
 * Each job has a running value (LOADING, EXPANDING, SAVING) and outcome values; only loading and
 * expanding have a cancelled outcome.
 */
package com.zenroZo;

/**
 * Progress of a playlist manager's load, expand and save work, kept in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
