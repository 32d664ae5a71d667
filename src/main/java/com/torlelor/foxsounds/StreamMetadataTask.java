/*
 * Fetches a Shoutcast status page, parses it into StreamMetadata and, in onPostExecute, reports
 * the result to a TrackLoadListener. The error field tracks progress: a failure before the page
 * has been read reports ERROR_CONNECTION, and a page that won't parse reports ERROR_PARSE.
 * onPostExecute always calls onSuccess, with empty metadata after a failure.
 */
package com.torlelor.foxsounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Reads a live stream's status from its server's page /7.html. */
public class StreamMetadataTask extends MetadataTask<String, StreamMetadata> {
    private final TrackLoadEngine.TrackLoadListener listener;
    private String uri;
    private int error;

    public StreamMetadataTask(TrackLoadEngine.TrackLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        uri = uris[0];
        // Set before connecting so that any IOException reports a connection failure.
        error = TrackLoadEngine.ERROR_CONNECTION;
        try {
            // Resolving the absolute path against the stream URI keeps its scheme, host and port
            // but drops the stream's own path and query.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // Shoutcast v1 answers its status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Cancellation stops the read early, and the partial page is still parsed.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    page.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            error = TrackLoadEngine.ERROR_PARSE;
            return StreamMetadata.parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    /** A failed page is reported, and the track then shows without server details. */
    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata == null) {
            listener.onError(uri, error);
            metadata = StreamMetadata.empty();
        }
        listener.onSuccess(metadata);
    }
}
