/*
 * Runs each request on the IntentService worker thread, one at a time. It turns the file name
 * extra into a file under the app's private files and reads it into a fresh map. Only when the
 * whole read succeeds does it register that map. Every non-null request ends in exactly one local
 * broadcast carrying the file name, so a receiver can always match a reply to its file.
 */
package com.elreza.trainsounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache index from the app's files, registers it with AudioCacheService under its file
 * name and broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.elreza.trainsounds.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the entries of an index file into the map.
     */
    static void readMap(File file, AudioCacheMap map) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            map.read(in);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.elreza.trainsounds.extra.FILENAME");
        // Stays ERROR for a missing or empty file name and for a failed read.
        String result = "ERROR";
        File file = filename != null && filename.length() > 0 ? getFileStreamPath(filename) : null;
        // A path that exists but is a directory also counts as not found, since isFile is false
        // for it.
        if (file != null && !file.isFile()) {
            result = "FILE_NOT_FOUND";
        } else if (file != null) {
            // The map has no delete listener, so entries evicted while the index is read lose
            // their files without a report.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try {
                readMap(file, map);
                // Reached only after a full read; a partly filled map from a failed read is
                // dropped and never registered.
                AudioCacheService.putCache(filename, map);
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elreza.trainsounds.extra.FILENAME", filename);
        // Echoed unchanged, defaulting to false, so the receiver decides what to do with the
        // loaded map.
        broadcast.putExtra("com.elreza.trainsounds.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.elreza.trainsounds.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
