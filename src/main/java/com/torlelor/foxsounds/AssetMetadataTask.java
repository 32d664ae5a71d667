/*
 * Reads the tags of an asset track in the background: it wraps the asset's byte range in a Source,
 * passes that to the inherited read, and closes the descriptor once reading has returned.
 */
package com.torlelor.foxsounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of one of the app's assets. */
public class AssetMetadataTask extends MetadataTask.Tags<AssetFileDescriptor> {

    public AssetMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... afds) {
        TrackInfo info = read(new Source() {
            @Override
            public void open(MediaMetadataRetriever retriever) {
                // Only the first descriptor is used; the offset and length confine the retriever
                // to this asset's bytes inside the app package.
                retriever.setDataSource(afds[0].getFileDescriptor(), afds[0].getStartOffset(), afds[0].getLength());
            }
        });
        // Closing here keeps the descriptor open for the whole read but not beyond it.
        try {
            afds[0].close();
        } catch (IOException e) {
            // already closed
        }
        return info;
    }
}
