/*
 * Downloads one URL to a file per intent on the IntentService worker thread, in arrival order, and
 * announces each stage (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) as a local broadcast
 * that carries all the request's extras. A CANCEL intent acts twice: onStartCommand, on the main
 * thread, adds its URI to the shared cancelled set at once, and the copy loop checks that set
 * before every read. When the same intent later reaches onHandleIntent, the URI is removed again.
 * Partial files are deleted on cancel or error.
 */
package com.torlelor.foxsounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time, and reports through local
 * broadcasts that carry the request's extras back.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.example.foxsounds.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";

    /** Uris whose download is to stop; set on the main thread as soon as CANCEL arrives. */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // String.valueOf turns a missing URI into the text "null", so the set never holds a
            // null.
            cancelled.add(String.valueOf(intent.getStringExtra(EXTRA_FROM_URI)));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // every download queued before this cancel has seen it
            cancelled.remove(String.valueOf(uri));
            return;
        }
        File file = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        // A URI cancelled while this request waited in the queue is reported without opening a
        // connection.
        if (cancelled.contains(uri)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        broadcast("DOWNLOADING", intent, null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any 4xx or 5xx response ends here as an ERROR broadcast whose message names the code
            // and the URI.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String type = String.valueOf(connection.getContentType());
            ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null) {
                for (String mimeType : refused) {
                    // Refused types match by prefix, so an entry of text/ refuses text/html;
                    // charset=utf-8, and a missing content type is tested as the text "null".
                    if (type.startsWith(mimeType)) {
                        throw new IOException("Unacceptable content type " + type + " for " + uri);
                    }
                }
            }
            // getContentLengthLong gives -1 when the length is unknown, and that -1 then goes out
            // as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                // The cancel set is checked before each read, so a cancel takes effect before the
                // next 16 KB chunk; stopped records whether that check, rather than the end of the
                // stream, ended the loop.
                for (int n; !(stopped = cancelled.contains(uri)) && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    Intent progress = new Intent();
                    progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                    progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                    broadcast("PROGRESS", intent, progress);
                }
            }
            if (stopped) {
                file.delete();
                broadcast("CANCELLED", intent, null);
            } else {
                broadcast("DOWNLOADED", intent, null);
            }
        } catch (IOException e) {
            file.delete();
            Intent error = new Intent();
            error.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage());
            broadcast("ERROR", intent, error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(String event, Intent request, Intent extras) {
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in first, so event extras with the same key replace them.
        intent.putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
