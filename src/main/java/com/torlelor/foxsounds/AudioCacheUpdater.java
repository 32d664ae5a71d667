/*
 * Runs as a foreground IntentService that marks a finished download in a cache's file. It takes
 * the registered cache for that file name or, failing that, reads the file or starts an empty one,
 * records the file name, pins the entry, marks it DOWNLOADED, writes the map back and broadcasts
 * SAVED or ERROR.
 */
package com.torlelor.foxsounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Records a finished download in the file of a cache that isn't the current one. */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = AudioCacheSaver.PREFIX;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.goForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are ignored with no broadcast and no stopForeground.
        if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "SAVED";
        try {
            // A registered in-memory cache is used first, so its entries are written rather than
            // those on disk.
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts a fresh map of the default size; its null listener
                    // means evictions here are not reported.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Only the name is kept; getFilePath rejoins it with the shared directory.
            cache.setFileName(key, new File(path).getName());
            // Pinning keeps the downloaded entry out of eviction.
            cache.setPinned(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed read or write both report ERROR.
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, "AudioCacheUpdater.broadcast." + result, intent);
        stopForeground(true);
    }
}
