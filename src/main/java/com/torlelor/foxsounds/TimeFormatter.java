/*
 * Formats playback positions as minutes and seconds; minutes are never folded into hours.
 */
package com.torlelor.foxsounds;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, e.g. 83000 gives "1:23". */
    public static String format(long millis) {
        // Negative input clamps to 0:00.
        long seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
