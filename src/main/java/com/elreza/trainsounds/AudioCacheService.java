/*
 * Keeps a map of audio files downloaded from source URIs, tied to a named cache file, and
 * coordinates separate loader, saver, updater and downloader services through process-local
 * broadcasts. Clients bind and call the public methods, or send actions that onStartCommand
 * dispatches. Each request (startDownload, startLoader, startSaver) launches another service, and
 * the matching inner receiver applies the result to the active map and rebroadcasts it under an
 * AudioCache action. Shared state ties this together: loadingFileName and savingFileName stop a
 * second load or save of the same name, lastChangeTime against lastSaveTime decides whether a save
 * is due, and activeDownloads with pendingDownloads decide when the foreground notification ends.
 * A static name-to-map table keeps maps alive across switches between cache files.
 */
package com.elreza.trainsounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheListener and also acts as the hub for the broadcasts of four worker
 * services, so most state below is read and written from receiver callbacks as well as from bound
 * clients.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Name of the cache file whose map is active, empty until setCurrentFile or switchCache sets
     * it. SAVE_CACHE and LOAD_CACHE fall back to it, and startDownload stamps it on each download
     * so results can be matched to the right file later.
     */
    private String currentFileName = "";

    /**
     * Stamped on every status change and after loads or merges; hasUnsavedChanges compares it with
     * lastSaveTime, and both start at 0, so nothing counts as unsaved before the first change.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver confirms SAVED, and then to saveStartTime rather than the
     * confirmation time.
     */
    private long lastSaveTime;
    /**
     * Captured as a save starts. Because lastSaveTime takes this value, a change made while the
     * save runs stays unsaved: save starts at 1000, change at 1500, confirmation at 2000 sets
     * lastSaveTime to 1000, and 1500 > 1000 keeps hasUnsavedChanges true.
     */
    private long saveStartTime;

    /**
     * URIs whose downloads this service tracks, added by startDownload and by DOWNLOADING
     * broadcasts. Created lazily and set back to null once emptied, so every reader checks for
     * null first.
     */
    private Set<String> pendingDownloads;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight, "" when none. startLoader drops a request for this same name,
     * and the loader receiver acts on CANCELLED, FILE_NOT_FOUND and ERROR only when the
     * broadcast's name matches it.
     */
    private String loadingFileName;
    /**
     * A file name waiting to be loaded; when it is non-empty after any save outcome, the saver
     * receiver starts loading it and clears it.
     */
    private String pendingFileName = "";

    /**
     * Given to every map this service creates or adopts, turning a map's delete result into a
     * DELETED broadcast or an ERROR broadcast carrying the formatted message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String filepath, boolean deleted) {
            // deleted true means the file went away; otherwise the error message names the path
            // that could not be removed.
            if (deleted) {
                broadcastDeleted(key, filepath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filepath));
            }
        }
    };

    /**
     * Active map. One exists from construction, before onCreate runs; onDestroy sets it to null,
     * which is why the public accessors check for null.
     */
    private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);

    /**
     * Static, so shared by every instance in the process and kept across service restarts within
     * it. Created lazily by putCache as a ConcurrentHashMap and keyed by cache file name; maps
     * waiting to be saved or prefetched sit here.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Size argument passed to every AudioCacheMap constructor in this class, so all maps made here
     * share it.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts startDownload calls that put the service in the foreground. Completion, cancel and
     * error paths for tracked downloads decrement it, clamp it at 0, and at 0 save if needed and
     * leave the foreground.
     */
    private int activeDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the save in flight, "" when none; startSaver refuses another save of the same name
     * until a saver broadcast for it clears this.
     */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Attached to the active map so each status change reaches both the STATUS_CHANGE broadcast
     * and externalListener.
     */
    private AudioCacheListener.StatusListener statusListener = new AudioCacheListener.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            // Every status change stamps lastChangeTime. hasUnsavedChanges compares it with
            // lastSaveTime, which the saver's confirmation sets to the time that save started.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(fromUri, status);
            }
        }
    };
    /**
     * Optional second subscriber for status changes; while it is null only the broadcast goes out.
     */
    private AudioCacheListener.StatusListener externalListener;

    /**
     * Set in onCreate. All receiver registrations and all broadcasts go through this local
     * manager, so they stay inside the app's process.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26; the id "audio_cache" must match the one
        // getNotificationBuilder uses. Low importance, hidden on the lock screen, with no badge,
        // light or vibration, so progress updates stay quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The shared EMPTY map is replaced as well as null, so statusListener is attached only to
        // a map this service owns.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Lists every FileDownloader result action that FileDownloaderReceiver handles; an
            // action left out here would never reach it.
            final IntentFilter FILTER_DOWNLOADER = new IntentFilter("com.elreza.trainsounds.FileDownloader.broadcast.DOWNLOADED");
            FILTER_DOWNLOADER.addAction("com.elreza.trainsounds.FileDownloader.broadcast.DOWNLOADING");
            FILTER_DOWNLOADER.addAction("com.elreza.trainsounds.FileDownloader.broadcast.PROGRESS");
            FILTER_DOWNLOADER.addAction("com.elreza.trainsounds.FileDownloader.broadcast.CANCELLED");
            FILTER_DOWNLOADER.addAction("com.elreza.trainsounds.FileDownloader.broadcast.ERROR");
            FILTER_DOWNLOADER.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, FILTER_DOWNLOADER);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter FILTER_CACHESAVER = new IntentFilter("com.elreza.trainsounds.AudioCacheSaver.broadcast.SAVED");
            FILTER_CACHESAVER.addAction("com.elreza.trainsounds.AudioCacheSaver.broadcast.CANCELLED");
            FILTER_CACHESAVER.addAction("com.elreza.trainsounds.AudioCacheSaver.broadcast.ERROR");
            FILTER_CACHESAVER.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, FILTER_CACHESAVER);
                // "" marks that no save is in flight, so the first startSaver call is not refused.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter FILTER_CACHELOADER = new IntentFilter("com.elreza.trainsounds.AudioCacheLoader.broadcast.LOADED");
            FILTER_CACHELOADER.addAction("com.elreza.trainsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            FILTER_CACHELOADER.addAction("com.elreza.trainsounds.AudioCacheLoader.broadcast.CANCELLED");
            FILTER_CACHELOADER.addAction("com.elreza.trainsounds.AudioCacheLoader.broadcast.ERROR");
            FILTER_CACHELOADER.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, FILTER_CACHELOADER);
                // "" marks that no load is in flight.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter FILTER_UPDATER = new IntentFilter("com.elreza.trainsounds.AudioCacheUpdater.broadcast.SAVED");
            FILTER_UPDATER.addAction("com.elreza.trainsounds.AudioCacheUpdater.broadcast.CANCELLED");
            FILTER_UPDATER.addAction("com.elreza.trainsounds.AudioCacheUpdater.broadcast.ERROR");
            FILTER_UPDATER.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, FILTER_UPDATER);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no late worker result touches the map while it is
        // torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cache is cleared: startSaver needs the map, and it stores it in
        // cacheMaps under currentFileName so the saver can still work after this instance is gone.
        saveIfChanged();

        // The map may live on in cacheMaps, so its listeners are detached to stop it calling back
        // into this destroyed instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string; START and SET_ITEM do nothing here, and unknown actions
        // are ignored.
        final String action = intent.getAction();

        if (action.equals("com.elreza.trainsounds.AudioCache.action.START")) {
        } else if (action.equals("com.elreza.trainsounds.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.elreza.trainsounds.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName; when both are empty,
            // saveCache and startLoader return without doing anything.
            if ((filename == null || filename.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }

            // With ONLY_IF_CHANGED true, the save is skipped when nothing changed since the last
            // confirmed save; without it the save always starts.
            boolean onlyIfChanged = intent.getBooleanExtra("com.elreza.trainsounds.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.elreza.trainsounds.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.elreza.trainsounds.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }

            startLoader(filename);
        } else if (action.equals("com.elreza.trainsounds.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.elreza.trainsounds.AudioCache.action.DOWNLOAD")) {
            startDownload(intent.getStringExtra("com.elreza.trainsounds.extra.FROM_URI"),
                    intent.getBooleanExtra("com.elreza.trainsounds.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.elreza.trainsounds.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.elreza.trainsounds.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.elreza.trainsounds.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.elreza.trainsounds.extra.FROM_URI"));
        }

        // START_NOT_STICKY: if the process is killed, Android does not recreate the service just
        // to redeliver a command.
        return START_NOT_STICKY;
    }

    static String extractFileName(String uri) {
        if (uri == null) return "";

        int pos = uri.lastIndexOf('/');
        if (pos < 0) {
            pos = uri.lastIndexOf('\\');
        }
        if (pos >= 0) {
            uri = uri.substring(pos + 1);
        }
        return uri;
    }

    /**
     * Records a "notfound_" + filename flag in the private "AudioCacheService" preferences;
     * prefetchFile reads the same key to skip names already known to be missing. apply writes in
     * the background, and nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;

        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences == null) return;

        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + filename, true);
            editor.apply();
        }
    }

    /**
     * Saves the active map under the given name, whether or not that name is currentFileName.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    private void switchCache(String filename, boolean saveOldToNew) {
        // Makes the map registered for filename active. If none is registered, a fresh map becomes
        // active, is registered under that name, and a load starts; the LOADED broadcast later
        // calls back into this method.
        AudioCacheMap entry = getCache(filename);
        if (entry == null) {
            // The requested entry does not exist, so reset it and begin loading...
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;

            putCache(filename, cache);

            startLoader(filename);
        } else {
            // An existing map takes over this service's listeners. With saveOldToNew set and a
            // different active map, the active map is passed to its merge before being replaced.
            entry.deleteListener = deleteListener;
            entry.statusListener = statusListener;

            if (saveOldToNew && cache != null && entry != cache) {
                entry.merge(cache);
            }

            cache = entry;
        }

        // Set in both branches; startLoader does not read currentFileName, so updating it after
        // the load starts is harmless, and the LOADED handler then finds the names equal.
        currentFileName = filename;
    }

    /**
     * Runs when the last tracked download ends and from onDestroy; it saves to currentFileName, so
     * an empty current name means no save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    private boolean hasUnsavedChanges() {
        // Strictly greater: equal timestamps count as saved.
        return lastChangeTime > lastSaveTime;
    }

    private void showForegroundNotification(Notification notification) {
        // One count per download start; the shared notification id means later notify calls from
        // PROGRESS replace this notification instead of adding one.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void addPending(String uri) {
        if (pendingDownloads == null) {
            // ArraySet holds each URI once, so a URI added both here from startDownload and again
            // by a DOWNLOADING broadcast is still a single element.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    final boolean isPending(String uri) {
        // False for a null set or null uri. startDownload uses it to answer true to a repeated
        // request without starting a second download.
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so every progress update edits the same notification; ongoing and
        // alert-once keep it in place without sound on each update.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    //
    // Cache maps
    //

    public static void putCache(String filename, AudioCacheMap data) {
        // Null or empty names are ignored. Null data removes the name; other data replaces any map
        // already there. Being static, it works without a running service.
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }

        if (data != null) {
            cacheMaps.put(filename, data);
        } else {
            cacheMaps.remove(filename);
        }
    }

    public static AudioCacheMap getCache(String filename) {
        // Null for an empty name, before anything was ever stored, or for an unknown name.
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }

        return cacheMaps.get(filename);
    }

    //
    // Loader / Saver interface
    //

    final void startLoader(String filename) {
        // Ignores empty names and the name already loading. loadingFileName is set before
        // startService, so a repeat call made before the loader answers is dropped; the loader
        // gets only the name through FILENAME.
        if (filename == null || filename.length() <= 0) return;
        if (filename.equals(loadingFileName)) return;

        Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.elreza.trainsounds.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(loaderIntent);

        // A pending request for this same name is satisfied by this load, so it is cleared here.
        if (filename.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    private void startSaver(String filename, AudioCacheMap map) {
        // Refuses an empty name, a null map, or a second save of the name already being saved.
        if (filename == null || filename.length() <= 0) return;
        if (map == null) return;
        if (filename.equals(savingFileName)) return;

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the file name, so the map is placed in cacheMaps under that name
        // before the saver starts.
        AudioCacheService.putCache(filename, map);
        saverIntent.putExtra("com.elreza.trainsounds.extra.FILENAME", filename);
        savingFileName = filename;
        // Taken before the saver starts so the SAVED confirmation can record when the saved
        // snapshot was current.
        saveStartTime = System.currentTimeMillis();

        // On API 26 and up this uses startForegroundService, which requires the started service to
        // call startForeground soon after starting.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    //
    // Broadcasts
    //

    private void broadcastAlreadyCached(String fromUri, String filepath) {
        // Each broadcast below goes out through the local manager with CATEGORY_DEFAULT; FROM_URI
        // names the entry and TO_PATH its local file.
        Intent intent = new Intent();
        intent.setAction("com.elreza.trainsounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.trainsounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.elreza.trainsounds.extra.TO_PATH", filepath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.trainsounds.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.trainsounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.elreza.trainsounds.extra.TO_PATH", filepath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.trainsounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.trainsounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.elreza.trainsounds.extra.TO_PATH", filepath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for both cancelled loads and cancelled saves, identified only by FILENAME.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.trainsounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.trainsounds.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.trainsounds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.trainsounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.elreza.trainsounds.extra.TO_PATH", filepath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.trainsounds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.trainsounds.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.trainsounds.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.trainsounds.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        // Carries an empty FILE, meaning the error is not tied to one URI; broadcastErrorMessage
        // uses the same action but adds a message and the URI.
        Intent intent = new Intent();
        intent.setAction("com.elreza.trainsounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.trainsounds.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.trainsounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elreza.trainsounds.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.elreza.trainsounds.extra.FILE", fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.trainsounds.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent as the enum name, so status must not be null.
        intent.putExtra("com.elreza.trainsounds.extra.STATUS", status.name());
        intent.putExtra("com.elreza.trainsounds.extra.FILE", fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    //
    // Receivers
    //

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles two kinds of load: normal loads from startLoader, and prefetches from
            // prefetchFile, which set MERGE_AND_DELETE.
            final String action = intent.getAction();

            if ("com.elreza.trainsounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.elreza.trainsounds.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Prefetch path, taken only when the loaded file is not the current one. Its
                    // registered map receives the active map through merge and becomes the active
                    // map, stored under currentFileName; then the prefetched file is deleted, its
                    // name is marked not found and it is removed from cacheMaps. Example: current
                    // "b", prefetch "a": the merged map is stored as "b", and "a" is gone from
                    // disk and from the table.
                    if (intent.getBooleanExtra("com.elreza.trainsounds.extra.MERGE_AND_DELETE", false)) {
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            // Merge the active cache into the loaded data and use it as the active cache
                            AudioCacheMap oldMap = AudioCacheService.getCache(filename);
                            if (oldMap != null) {
                                oldMap.deleteListener = deleteListener;
                                oldMap.statusListener = statusListener;

                                if (oldMap != cache && cache != null) {
                                    oldMap.merge(cache);
                                }

                                cache = oldMap;

                                AudioCacheService.putCache(currentFileName, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the FileDeleter result is ignored here.
                                File file = getFileStreamPath(filename);
                                if (file.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // Ignore result...
                                        }
                                    });
                                    deleter.execute(file.getAbsolutePath());
                                }
                                markNotFound(AudioCacheService.this, filename);

                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                // Marks the merged map as changed so the next saveIfChanged writes
                                // it to the current file.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFileName)) {
                        // currentFileName already equals filename, so this adopts the loaded map
                        // and merges the active map into it without changing the current name.
                        switchCache(filename, true);

                        if (filename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFileName = "";
                    }
                }
            } else if ("com.elreza.trainsounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elreza.trainsounds.extra.FILENAME");
                // A cancel matters only for the load in flight; cancels for other names are
                // ignored.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.elreza.trainsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.elreza.trainsounds.extra.FILENAME");
                // For a prefetch, a missing file is just recorded so prefetchFile will not ask for
                // it again; for a normal load it becomes a generic ERROR broadcast.
                if (intent.getBooleanExtra("com.elreza.trainsounds.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.elreza.trainsounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elreza.trainsounds.extra.FILENAME");
                // Errors from prefetches are dropped; only the load in flight reports an error.
                if (!intent.getBooleanExtra("com.elreza.trainsounds.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // All three saver outcomes act only for the save in flight, clear savingFileName, and
            // then start any pending load. Only SAVED advances lastSaveTime, so after CANCELLED or
            // ERROR the changes still count as unsaved and the next saveIfChanged retries.
            if ("com.elreza.trainsounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.elreza.trainsounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.elreza.trainsounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elreza.trainsounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.elreza.trainsounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elreza.trainsounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * isCurrentCacheFile means the download was started while the same cache file was active, since
     * startDownload records currentFileName in AUDIO_CACHE_FILENAME. For other files, a broadcast
     * touches the active map only if it already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Worked out for each broadcast: the download belongs to the active file when its stamped
         * name equals currentFileName. The receiver is unregistered in onDestroy before cache is
         * nulled, so cache is set whenever this runs.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String audioCacheFileName = intent.getStringExtra("com.elreza.trainsounds.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCacheFile = (audioCacheFileName != null && audioCacheFileName.equals(currentFileName));

            if ("com.elreza.trainsounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.elreza.trainsounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCacheFile || cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.elreza.trainsounds.extra.TO_PATH");

                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Tracking the URI here lets later results for a download stamped with
                        // another cache file still lower activeDownloads, because those paths
                        // check isPending.
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.elreza.trainsounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.elreza.trainsounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean updateNotification = false;

                    if (isCurrentCacheFile || cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.elreza.trainsounds.extra.TO_PATH");

                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.elreza.trainsounds.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent is fired once the entry is marked downloaded;
                        // a CanceledException, when the target no longer accepts it, is ignored.
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.elreza.trainsounds.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // isPending is read before the URI is removed below; reversing the order
                        // would make downloads from other cache files never lower the counter.
                        if (isCurrentCacheFile) {
                            updateNotification = true;
                        } else {
                            updateNotification = isPending(fromUri);
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // When the last tracked download ends, pending changes are saved and
                        // stopForeground(true) removes the notification.
                        if (updateNotification) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // For the current file the active map is already up to date. For another file,
                    // AudioCacheUpdater is started to record the download in that file, and its
                    // outcome arrives at AudioCacheUpdaterReceiver.
                    if (isCurrentCacheFile) {
                        // The active cache has already been updated above
                        return;
                    }

                    // Start the update service to mark this file as downloaded in the other cache file...
                    final String toPath = intent.getStringExtra("com.elreza.trainsounds.extra.TO_PATH");

                    // All three of cache file name, URI and local path must be non-empty, or no
                    // update is started.
                    if (audioCacheFileName != null && !audioCacheFileName.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {
                        Intent updaterIntent = new Intent("com.elreza.trainsounds.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copies all original extras, including AUTOPLAY and AUTOPLAY_INTENT,
                            // then adds KEY and PATH under the names the updater receiver reads
                            // back.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.elreza.trainsounds.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                        updaterIntent.putExtra("com.elreza.trainsounds.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.elreza.trainsounds.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.elreza.trainsounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.elreza.trainsounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCacheFile || cache.contains(fromUri)) {
                        // A missing byte count defaults to 0. Both counts are cast to int for
                        // setProgress, so values must stay below 2,147,483,648 bytes to show
                        // correctly.
                        long progressBytes = intent.getLongExtra("com.elreza.trainsounds.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.elreza.trainsounds.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra("com.elreza.trainsounds.extra.TO_PATH");
                        // The notification shows only the file name part of the target path.
                        toPath = extractFileName(toPath);

                        Notification notification = getNotificationBuilder()
                                .setContentText(toPath)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.elreza.trainsounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elreza.trainsounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCacheFile || cache.contains(fromUri)) {
                        // The status is always updated; the counter moves only for current-file or
                        // tracked downloads, because only those were counted.
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        if (isCurrentCacheFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.elreza.trainsounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.elreza.trainsounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCacheFile || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);

                        // A non-empty ERROR_MESSAGE is forwarded with the URI; otherwise a generic
                        // ERROR with an empty FILE goes out.
                        String errorMessage = intent.getStringExtra("com.elreza.trainsounds.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }

                        if (isCurrentCacheFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Receives results of the AudioCacheUpdater started for downloads stamped with another
            // cache file. SAVED fires autoplay and always broadcasts DOWNLOADED, but only tracked
            // keys lower activeDownloads.
            if ("com.elreza.trainsounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.elreza.trainsounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.elreza.trainsounds.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.elreza.trainsounds.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.elreza.trainsounds.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.elreza.trainsounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled or failed updates broadcast nothing; they only release a tracked key
                // and its count.
                String key = intent.getStringExtra("com.elreza.trainsounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.elreza.trainsounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.elreza.trainsounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    //
    // Cache entries
    //

    public final CacheItem getCacheItem(String key) {
        // Falls back to CacheItem.empty() when no map is active, such as after onDestroy.
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * These setters forward to the active map and do nothing when none is active.
     */
    public final void setEntryFlag(String fromUri, boolean flag) {
        if (cache != null) {
            cache.setDownloaded(fromUri, flag);
        }
    }

    public final void setEntryProgress(String fromUri, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgress(fromUri, progress, status);
        }
    }

    public final void setEntrySize(String fromUri, int bytes) {
        if (cache != null) {
            cache.setSize(fromUri, bytes);
        }
    }

    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    //
    // Public interface
    //

    public final String getCacheDirectory() {
        // "" when no map is active.
        return cache != null ? cache.getDirectory() : "";
    }

    public final void setCurrentFile(String filename) {
        // filename must be non-null. Same name: nothing happens. No current name yet: switches
        // with merge, so entries gathered before any file was chosen move into that file's map.
        // Otherwise the current map is stored and saved under the old name, then the switch
        // happens without merge. Example: current "a", new "b": the map is saved as "a", then "b"
        // becomes active.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }

                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }

                putCache(currentFileName, cache);
                saveCache(currentFileName);
            }
            // Also reached when no map is active, such as after onDestroy; the switch then makes a
            // map for the new name.
            switchCache(filename, false);
        }
    }

    public final boolean hasEntry(String key) {
        // The read accessors return false or "" when no map is active.
        return cache != null ? cache.contains(key) : false;
    }

    public final boolean isInCache(String fromUri) {
        return cache != null ? cache.isCached(fromUri) : false;
    }

    public final String getFilePath(String fromUri) {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    public final String getFileName(String fromUri) {
        return cache != null ? cache.getFileName(fromUri) : "";
    }

    public final boolean queueDownload(String fromUri) {
        // Plain download: no overwrite, no autoplay.
        return startDownload(fromUri, false, false, null);
    }

    public final void prefetchFile(String filename) {
        // filename must be non-null. Empty names, the current file and names flagged by
        // markNotFound are skipped. The load does not use loadingFileName, so it can run alongside
        // a normal load; its result goes to the MERGE_AND_DELETE branch of the loader receiver.
        if (filename.length() == 0 || filename.equals(currentFileName)) return;

        SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences != null &&
                preferences.getBoolean("notfound_" + filename, false)) return;

        Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
        serviceIntent.putExtra("com.elreza.trainsounds.extra.FILENAME", filename);
        serviceIntent.putExtra("com.elreza.trainsounds.extra.MERGE_AND_DELETE", true);
        startService(serviceIntent);
    }

    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // True means the URI is already downloading, already cached with its file present, or a
        // download was started; false means no active map, an empty URI, or no connection.
        if (isPending(fromUri)) {
            return true;
        }

        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // Already in the cache?
        if (!overwrite && cache.isCached(fromUri)) {
            String filepath = cache.getFilePath(fromUri);
            if (new File(filepath).exists()) {
                cache.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyCached(fromUri, filepath);
                return true;
            }
        }

        // Ensure we're connected to the Internet
        if (!ConnectivityChecker.isConnected()) {
            return false;
        }

        // Add this entry as queued, and ensure the cache directory exists
        cache.setStatus(fromUri, CacheItem.Status.QUEUED);
        // The directory is created before the downloader writes to it; the result is ignored, so
        // an existing directory is fine.
        new File(cache.getDirectory()).mkdirs();

        // Create a file name for this entry
        String filename = cache.createFileName(fromUri);

        // Add this entry
        cache.addEntry(fromUri, filename);

        // Create an intent
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.elreza.trainsounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.elreza.trainsounds.extra.TO_PATH", cache.getFilePath(fromUri));
        intent.putExtra("com.elreza.trainsounds.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.elreza.trainsounds.extra.AUTOPLAY", autoplay);
        // This stamp is how FileDownloaderReceiver later tells whether the result belongs to the
        // active file or must go to AudioCacheUpdater.
        intent.putExtra("com.elreza.trainsounds.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.elreza.trainsounds.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.elreza.trainsounds.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.elreza.trainsounds.extra.OVERWRITE", false);

        ArrayList<String> BAD_MIME_TYPES = new ArrayList<String>();
        BAD_MIME_TYPES.add("text/html");
        intent.putStringArrayListExtra("com.elreza.trainsounds.extra.UNACCEPTABLE_MIME_TYPES", BAD_MIME_TYPES);

        // Start the downloader service
        showForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
        startService(intent);
        addPending(fromUri);

        return true;
    }

    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING entries are cancelled; other states return without contacting
        // the downloader.
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }

        CacheItem.Status status = cache.getStatus(fromUri);
        if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING) {
            return;
        }

        Intent intent = new Intent("com.elreza.trainsounds.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.elreza.trainsounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.elreza.trainsounds.extra.TIMESTAMP", System.currentTimeMillis());
        // Carries the same cache-file stamp as startDownload, taken from the current file.
        intent.putExtra("com.elreza.trainsounds.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
    }

    public final boolean deleteCachedFile(String fromUri) {
        // False when no map is active, the URI is empty or the entry is not cached. True
        // otherwise, even if the background delete later fails; that failure arrives only as an
        // ERROR broadcast.
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        if (!cache.isCached(fromUri)) {
            return false;
        }

        final String filepath = cache.getFilePath(fromUri);
        // An entry without a path returns true and is left unchanged.
        if (filepath == null || filepath.length() <= 0) {
            return true;
        }

        if (!new File(filepath).exists()) {
            // A file already gone is just marked not downloaded and READY, without starting a
            // delete.
            cache.setDownloaded(fromUri, false);
            cache.setStatus(fromUri, CacheItem.Status.READY);
            return true;
        }

        // The map active when deletion starts, which still holds the entry once the service is
        // destroyed or has switched files.
        final AudioCacheMap map = cache;
        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    // Updates the captured map and path from when deletion started, not whatever
                    // cache is active when the delete finishes.
                    map.setDownloaded(fromUri, false);
                    map.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastDeleted(fromUri, filepath);
                } else {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filepath));
                }
            }
        });
        deleter.execute(filepath);

        return true;
    }
}
