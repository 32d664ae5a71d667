/*
 * Repeats a task on the main thread: the wrapper held in task runs the given Runnable and then
 * reposts itself after interval milliseconds, but only while running is true; stop clears that
 * flag and removes any pending post of the wrapper.
 */
package com.torlelor.foxsounds;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task again every interval on the main thread until stopped.
 */
public class Blinker {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final long interval;
    public boolean running;
    public final Runnable task;

    public Blinker(final Runnable blink) {
        // The default interval is 500 milliseconds.
        this(blink, 500);
    }

    public Blinker(final Runnable blink, long interval) {
        this.interval = interval;
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    blink.run();
                    handler.postDelayed(this, Blinker.this.interval);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
