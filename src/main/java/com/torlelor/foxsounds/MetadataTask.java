package com.torlelor.foxsounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Fetches a track's metadata in the background. */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

    /** Hands a source to the retriever. */
    interface Source {
        void open(MediaMetadataRetriever retriever) throws IOException;
    }

    /** File tags, read with the device's decoder, that fill TrackInfo for its listener. */
    abstract static class Tags<P> extends MetadataTask<P, TrackInfo> {
        private final TrackInfoListener listener;

        Tags(TrackInfoListener listener) {
            this.listener = listener;
        }

        /** The source's tags, or null when it can't be read. */
        static TrackInfo read(Source source) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                source.open(retriever);
                return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            } catch (IOException | RuntimeException e) {
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    // nothing held
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo trackInfo) {
            listener.onTrackInfo(trackInfo);
        }
    }
}
