package com.torlelor.foxsounds;

/**
 * How tracks are played: streamed from their source, or played from the offline cache.
 */
public enum PlaybackMode {
    STREAM,
    CACHE
}
