package com.torlelor.foxsounds;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new request code for each PendingIntent. */
public final class RequestCodeGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
