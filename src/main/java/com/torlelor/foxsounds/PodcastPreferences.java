/*
 * Reads the playback mode, stored by enum name in the app's private preferences, and falls back to
 * STREAM when none is stored.
 */
package com.torlelor.foxsounds;

import android.content.Context;

/**
 * The app's stored playback preferences.
 */
public final class PodcastPreferences {
    private static final String PREFS_NAME = "com.torlelor.foxsounds.PodcastPreferences";
    private static final String PLAYBACK_MODE = "PLAYBACK_MODE";

    private PodcastPreferences() {
    }

    public static PlaybackMode getPlaybackMode(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PLAYBACK_MODE, PlaybackMode.STREAM.name());
        // An unknown stored name makes valueOf throw IllegalArgumentException.
        return PlaybackMode.valueOf(name);
    }
}
