/*
 * Handles one action on its worker thread. It finds or rebuilds the map for a named index, records
 * the downloaded file under the given key, and writes the whole map back to the same file. Working
 * on the registered map when there is one means that map's status listener hears the change and
 * its in-memory state matches the saved file. The broadcast's action starts as ERROR and switches
 * to SAVED only after the write succeeds.
 */
package com.elreza.trainsounds;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a download as done in a cache index other than the active one: the map registered under
 * that file name if there is one, else the file itself. It broadcasts SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.elreza.trainsounds.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.elreza.trainsounds.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, like the saver.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.elreza.trainsounds.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elreza.trainsounds.extra.KEY");
        String path = intent.getStringExtra("com.elreza.trainsounds.extra.PATH");

        Intent broadcast = new Intent(BROADCAST_PREFIX + "ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // With no registered map a new one is built; if the file is missing it stays empty,
            // and the index file is then written with this single entry.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                File file = getFileStreamPath(filename);
                if (file.isFile()) {
                    AudioCacheLoader.readMap(file, map);
                }
            }
            // The entry's file name is what extractFileName gives for the path; getFilePath later
            // joins it with the map's directory.
            map.addEntry(key, AudioCacheService.extractFileName(path));
            map.setDownloaded(key, true);
            // Set after the flag, so a listener notified here already sees the entry as
            // downloaded.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The whole map is written, including any entries read from the file.
            AudioCacheSaver.writeMap(this, filename, map);

            broadcast.setAction(BROADCAST_PREFIX + "SAVED");
            // The path and autoplay extras are passed on only when the write succeeds.
            broadcast.putExtra("com.elreza.trainsounds.extra.PATH", path);
            broadcast.putExtra("com.elreza.trainsounds.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.elreza.trainsounds.extra.AUTOPLAY", false));
            broadcast.putExtra("com.elreza.trainsounds.extra.AUTOPLAY_INTENT",
                    (PendingIntent) intent.getParcelableExtra("com.elreza.trainsounds.extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The key is sent in both outcomes, so the receiver can tell which download the answer is
        // for.
        broadcast.putExtra("com.elreza.trainsounds.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
