package com.torlelor.whaleorcasounds;

/**
 * Interface of the audio cache service ({@link AudioCacheService}). Nothing calls through it, so it declares no members.
 */
public interface AudioCacheApi {
}
