/*
 * Callback that receives a cache item's new status under its key.
 */
package com.torlelor.foxsounds;

public interface StatusChangeListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
