/*
 * Deletes one file on a background thread and reports to an optional callback, on the main thread,
 * whether the file is gone.
 */
package com.torlelor.foxsounds;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and reports whether it went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onResult(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that was already absent also counts as success; only paths[0] is read.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
