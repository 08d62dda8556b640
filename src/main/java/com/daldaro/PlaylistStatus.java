/*
 * Progress states of the playlist manager's loading, expanding and saving work. Each has a
 * running, a success and an error value, and loading and expanding also have a cancelled one.
 * Loading's outcome is split further into FRESH, STALE and NOT_FOUND.
 */
package com.daldaro;

/**
 * What the playlist manager last did, as stored in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
