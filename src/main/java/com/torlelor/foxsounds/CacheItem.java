package com.torlelor.foxsounds;

import java.io.Serializable;

/** One entry of the offline audio cache. */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Download and play state of a track. */
    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public Status status = Status.NONE;
    /** The downloaded file is kept: it is not evicted. */
    public boolean saved;
    public String savedFileName = "";
    public int fileSize;
    /** Where playback of the track was left, in milliseconds. */
    public int position;

    public static CacheItem empty() {
        return EMPTY;
    }
}
