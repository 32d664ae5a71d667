package com.torlelor.foxsounds;

public interface TrackInfoListener {
    /** The file's tags, or null when they can't be read. */
    void onTrackInfo(TrackInfo trackInfo);
}
