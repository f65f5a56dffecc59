/*
 * The playlist managers' states: loading, expanding and saving, each with its outcome. Stored by
 * name, so renaming breaks stored values.
 */
package net.ixrevio.quranmp3;

/**
 * What a playlist manager is doing or last did. The managers store it by name in their shared
 * preferences, so the names must not change.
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
