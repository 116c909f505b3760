package com.torlelor.whaleorcasounds;

/**
 * State of {@link Audio219583_PlaylistManager}: the job under way, or how the last one ended.
 */
public enum PlaylistStatus {
    /**
     * No job has run yet.
     */
    NOT_LOADED,
    LOADING,
    LOADED,
    SAVING,
    SAVED,
    EXPANDING,
    EXPANDED,
    /**
     * Each ERROR_ value marks the failed job of the same name.
     */
    ERROR_LOADING,
    ERROR_SAVING,
    ERROR_EXPANDING
}
