/*
 * Runs as a foreground IntentService that serializes the cache registered under the requested file
 * name into the app's private files and broadcasts SAVED or ERROR. Its helpers for going
 * foreground, writing and broadcasting results are shared by AudioCacheLoader and
 * AudioCacheUpdater.
 */
package com.torlelor.foxsounds;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/** Writes the cache registered under FILENAME to that file in the app's files. */
public class AudioCacheSaver extends IntentService {
    /**
     * Prefix for extras and for every broadcast action sent through broadcast().
     */
    static final String PREFIX = "com.example.foxsounds.";
    static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        goForeground(this);
    }

    /** Services started with startForegroundService must show a notification at once. */
    static void goForeground(Service service) {
        // The notification uses the "audio_cache" channel id, and a resource id serves as its
        // notification id.
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .build());
    }

    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            // Holding the cache's lock keeps its synchronized methods from changing entries while
            // it is serialized.
            synchronized (cache) {
                out.writeObject(cache);
            }
        }
    }

    static void broadcast(Context context, String action, Intent extras) {
        Intent intent = new Intent(PREFIX + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all the request's extras lets receivers see which file name the result concerns.
        intent.putExtras(extras);
        // Local broadcasts reach only receivers inside this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        // A file name with no registered cache reports ERROR too.
        String result = "ERROR";
        if (cache != null) {
            try {
                write(this, filename, cache);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(this, "AudioCacheSaver.broadcast." + result, intent);
        // Drops the notification after each request.
        stopForeground(true);
    }
}
