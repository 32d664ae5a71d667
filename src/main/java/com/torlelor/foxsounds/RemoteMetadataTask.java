/*
 * Reads a remote file's tags by handing the inherited read a source that opens the first URI
 * given.
 */
package com.torlelor.foxsounds;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file. */
public class RemoteMetadataTask extends MetadataTask.Tags<String> {

    public RemoteMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(final String... uris) {
        return read(new Source() {
            @Override
            public void open(MediaMetadataRetriever retriever) {
                // Later URIs are ignored, and the empty header map adds no request headers.
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            }
        });
    }
}
