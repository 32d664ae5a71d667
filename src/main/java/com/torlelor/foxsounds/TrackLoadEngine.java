package com.torlelor.foxsounds;

/** Fetches the status of streams; its listener hears the result. */
public final class TrackLoadEngine {
    /** The status page could not be fetched. */
    static final int ERROR_CONNECTION = -1;
    /** The status page could not be read. */
    static final int ERROR_PARSE = -3;

    private TrackLoadEngine() {
    }

    public interface TrackLoadListener {
        void onSuccess(StreamMetadata track);

        /** The uri whose status failed, and the error code. */
        void onError(String uri, int error);
    }
}
