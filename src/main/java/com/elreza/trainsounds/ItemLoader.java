/*
 * Resolves an item's URL to a local file. A cached entry whose file exists is answered
 * synchronously. Otherwise a local-broadcast receiver is registered and the service is asked to
 * download. The first matching DOWNLOADED, ERROR or CANCELLED status unregisters the receiver and
 * reports once to the callback.
 */
package com.elreza.trainsounds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Gets an item's file through AudioCacheService: a cached file is ready at once, otherwise the
 * service downloads it and the loader waits for the service's broadcasts. Error codes: -1 the
 * download failed, -2 it was cancelled, -3 there is no connection.
 */
final class ItemLoader {
    interface Callback {
        void onItemReady(ItemResult result);

        void onItemError(String message, int errorCode);
    }

    private static final String BROADCAST_PREFIX = "com.elreza.trainsounds.AudioCache.broadcast.";
    private static final String EXTRA_PREFIX = "com.elreza.trainsounds.extra.";

    private final Context context;
    private final AudioCacheService service;
    private final AudioItem item;
    private final Callback callback;
    private final Runnable afterError;
    private BroadcastReceiver receiver;

    /**
     * afterError runs after the callback has heard of an error.
     */
    ItemLoader(Context context, AudioCacheService service, AudioItem item, Callback callback, Runnable afterError) {
        this.context = context;
        this.service = service;
        this.item = item;
        this.callback = callback;
        this.afterError = afterError;
    }

    void load() {
        String path = service.getFilePath(item.url);
        // Both checks are needed: the index may still list the URL after its file was deleted, and
        // then the item downloads again.
        if (service.isInCache(item.url) && new File(path).isFile()) {
            callback.onItemReady(new ItemResult(path));
            return;
        }

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // DOWNLOADED is matched by its FROM_URI extra, while ERROR and status changes are
                // matched by the FILE extra. Broadcasts for other URLs are ignored.
                if ((BROADCAST_PREFIX + "DOWNLOADED").equals(action)
                        && item.url.equals(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"))) {
                    stopListening();
                    callback.onItemReady(new ItemResult(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH")));
                } else if (item.url.equals(intent.getStringExtra(EXTRA_PREFIX + "FILE"))) {
                    if ((BROADCAST_PREFIX + "ERROR").equals(action)) {
                        fail(intent.getStringExtra(EXTRA_PREFIX + "ERROR_MESSAGE"), -1);
                    } else if (CacheItem.Status.CANCELLED.name().equals(intent.getStringExtra(EXTRA_PREFIX + "STATUS"))) {
                        fail(null, -2);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "DOWNLOADED");
        filter.addAction(BROADCAST_PREFIX + "ERROR");
        filter.addAction(BROADCAST_PREFIX + "STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before startDownload, so no broadcast from the download it starts can come
        // before the receiver exists.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        // A false result from startDownload counts as no connection: the receiver is removed and
        // -3 is reported with the no_connection text.
        if (!service.startDownload(item.url, false, false, null)) {
            fail(context.getString(R.string.no_connection), -3);
        }
    }

    private void fail(String message, int errorCode) {
        // Unregistering first means no later broadcast can report a second time after the error.
        stopListening();
        callback.onItemError(message, errorCode);
        afterError.run();
    }

    private void stopListening() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
