package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

/**
 * Where a playlist manager stands with its playlist. Stored by name, so a constant keeps its name.
 */
public enum LoadState {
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
