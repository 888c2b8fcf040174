/*
 * Lists the states a playlist manager reports during load, expand and save, each with its success,
 * error and cancel outcome.
 */
package quavonix.arabic.ws;

/**
 * State of a playlist manager. The names are stored in shared preferences and read back with
 * {@code valueOf}, so they must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
