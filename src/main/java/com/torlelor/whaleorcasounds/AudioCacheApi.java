package com.torlelor.whaleorcasounds;

/**
 * Interface of the audio cache service ({@link AudioCacheService}).
 */
public interface AudioCacheApi {
}
