/*
 * The stages a playlist goes through while it is loaded, expanded and saved, each with its
 * outcome.
 */
package com.elreza.trainsounds;

/**
 * What a playlist manager is doing or last did. The managers persist the name, so a component that
 * is not bound can read it.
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
