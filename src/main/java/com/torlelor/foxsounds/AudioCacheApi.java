/*
 * Declares what the offline audio cache offers its clients: starting or requesting downloads,
 * deleting files, looking up file paths, names and entries by key, and changing an entry's pinned
 * flag, size and status.
 */
package com.torlelor.foxsounds;

import android.app.PendingIntent;

/** What the offline audio cache offers its clients. */
public interface AudioCacheApi {
    boolean requestDownload(String fileName);

    /**
     * The flags and PendingIntent travel with the download request.
     */
    boolean startDownload(String uriString, boolean overwrite, boolean autoPlay, PendingIntent startPlaying);

    boolean deleteFile(String uriString);

    String getFilePath(String key);

    String getFileNameFor(String key);

    String getCacheDirectory();

    CacheItem getCacheItem(String key);

    boolean isTracked(String key);

    boolean hasEntry(String key);

    void setPinned(String key, boolean pinned);

    void setFileSize(String key, int size);

    void setStatus(String key, CacheItem.Status status);

    void setStatusAndSize(String key, int size, CacheItem.Status status);
}
