/*
 * Keeps the offline cache's entries keyed by track uri in insertion order, capped at a fixed size.
 * Each setter goes through entry(), which creates a missing entry and then runs evict(), dropping
 * the oldest unpinned entries past the cap and deleting their files on a background task. The map
 * is Java-serialized to disk by AudioCacheSaver; the listeners are transient and are not saved.
 */
package com.torlelor.foxsounds;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The offline cache's entries by track uri, up to its size; an entry that isn't pinned may be
 * evicted, and its file is then deleted.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    public interface DeleteListener {
        void onDelete(String key, String path, boolean result);
    }

    /**
     * With a size of 0, any unpinned entry is evicted as soon as it is added.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Where downloaded files are kept; the cache service sets it. */
    static volatile String directory = "";

    /**
     * Transient listeners come back null after deserialization and must be set again; evict checks
     * the delete listener for null.
     */
    transient StatusChangeListener statusListener;
    transient DeleteListener deleteListener;
    private final int size;
    /**
     * The default LinkedHashMap keeps insertion order, not access order, so "oldest" in evict
     * means the earliest added.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    /** Whether the key has an entry with a file name. */
    public synchronized boolean hasEntry(String key) {
        // Relies on savedFileName being non-null for every tracked entry.
        return isTracked(key) && items.get(key).savedFileName.length() > 0;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        // Never returns null, so callers can read fields of an unknown or null key without a
        // check.
        return item == null ? CacheItem.empty() : item;
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Callers modify the returned item after the lock is released.
     */
    private synchronized CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            evict();
        }
        return item;
    }

    /** Drops the oldest unpinned entries past the size, deleting their files. */
    private void evict() {
        // Runs with the map's lock held, from entry and mergeFrom. Example: size 2 with A pinned,
        // then B, C, D: size 4 skips A, removes B (3), removes C (2) and stops.
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > size && it.hasNext()) {
            final Map.Entry<String, CacheItem> oldest = it.next();
            if (!oldest.getValue().saved) {
                it.remove();
                final String path = getFilePath(oldest.getValue());
                // An entry with no file name has nothing on disk to delete.
                if (path.length() > 0) {
                    // Deletion runs asynchronously; the listener learns the key, the path and
                    // whether the delete succeeded.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (deleteListener != null) {
                                deleteListener.onDelete(oldest.getKey(), path, result);
                            }
                        }
                    }).execute(path);
                }
            }
        }
    }

    public void setStatus(String key, CacheItem.Status status) {
        // The listener is told after the value has been stored.
        entry(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setPinned(String key, boolean pinned) {
        entry(key).saved = pinned;
    }

    public void setFileSize(String key, int fileSize) {
        entry(key).fileSize = fileSize;
    }

    public void setStatusAndSize(String key, int fileSize, CacheItem.Status status) {
        // Size is set before status so a status listener already sees the new size.
        setFileSize(key, fileSize);
        setStatus(key, status);
    }

    public void setPosition(String key, int position) {
        entry(key).position = position;
    }

    public String getDirectory() {
        return directory;
    }

    public String getFileNameFor(String key) {
        return getItem(key).savedFileName;
    }

    public String getFilePath(String key) {
        return getFilePath(getItem(key));
    }

    private String getFilePath(CacheItem item) {
        return item.savedFileName.length() > 0 ? new File(directory, item.savedFileName).getPath() : "";
    }

    /** A file name of its own for the uri, keeping its extension. */
    public String createFileName(String uri) {
        // The hex hash separates different uris with the same last path part; characters other
        // than letters, digits, underscore, dot and hyphen become underscores, e.g. "a b.mp3"
        // gives "a_b.mp3" after the prefix.
        return Integer.toHexString(uri.hashCode()) + "_" + AudioItem.getFileName(uri).replaceAll("[^\\w.-]", "_");
    }

    public void setFileName(String key, String fileName) {
        entry(key).savedFileName = fileName;
    }

    /** Takes in the other cache's entries that this one lacks. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Locks this map, then the other; both maps end up holding the same CacheItem objects for
        // merged keys.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                // Existing entries win; merged ones are appended, so they are newer than all
                // existing entries for eviction.
                if (!items.containsKey(e.getKey())) {
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
        // A merge can push the map past its size.
        evict();
    }
}
