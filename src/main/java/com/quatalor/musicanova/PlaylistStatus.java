/*
 * Pairs in-progress steps with their outcomes and with error and cancelled variants; saving has an
 * error variant but no cancelled one.
 */
package com.quatalor.musicanova;

/**
 * The last status of a playlist manager, kept by name in its SharedPreferences and sent in its
 * broadcasts.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDED,
    SAVED,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
