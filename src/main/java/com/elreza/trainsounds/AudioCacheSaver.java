/*
 * Each request looks up the map registered in memory under its file name and writes it over the
 * file of that name in the app's private storage. Only a registered map can be saved; there is no
 * fallback to reading the disk. Every non-null request answers with one local broadcast carrying
 * the file name. The static helpers are shared with the updater, which posts the same notification
 * and writes the same way.
 */
package com.elreza.trainsounds;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache index registered with AudioCacheService under a file name to that file of the
 * app's files, and broadcasts SAVED or ERROR. It is started with startForegroundService, so it
 * goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.elreza.trainsounds.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a cache file being written, on the channel AudioCacheService creates.
     */
    static Notification savingNotification(Context context) {
        // Builds a service-category notification on the audio_cache channel, with the save icon
        // and no timestamp.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes the map to the file, replacing what it held.
     */
    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE opens the file for overwriting rather than appending, and the try block
        // closes the stream even when write throws.
        try (OutputStream out = new BufferedOutputStream(context.openFileOutput(filename, MODE_PRIVATE))) {
            map.write(out);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before the request is queued, so the foreground requirement is met on every
        // start, not only when the worker reaches the request.
        startForeground(R.id.audio_cache_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.elreza.trainsounds.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // If no map is registered under the name, the result is ERROR and the file is left as it
        // was.
        if (map != null) {
            try {
                writeMap(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                // The failure is only logged; the broadcast reports ERROR.
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elreza.trainsounds.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
