/*
 * The in-progress steps LOADING, EXPANDING and SAVING sit beside their results, and the ERROR_ and
 * CANCELLED_ constants name which step failed or was stopped.
 */
package com.mivorio.dev886230.app1022159;

/**
 * What a playlist manager last did; kept in its preferences and sent with its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    SAVED,
    EXPANDED,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_SAVING,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
