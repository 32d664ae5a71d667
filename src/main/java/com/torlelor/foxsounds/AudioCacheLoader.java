/*
 * Runs as an IntentService that deserializes a saved AudioCacheMap, registers it with
 * AudioCacheService under its file name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR. The
 * request's extras are copied into the reply so receivers can tell which file the result is for.
 */
package com.torlelor.foxsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/** Reads a cache file into a map and registers it under the file's name. */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * A wrong class or a failed cast is rethrown as IOException, so callers handle one exception
     * type.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("Unreadable cache file " + filename, e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, "AudioCacheLoader.broadcast." + result, intent);
    }
}
