/*
 * Declares the callback a cache map calls after an entry's status changes.
 */
package com.elreza.trainsounds;

/**
 * Implemented by whatever follows the entries of an audio cache.
 */
public interface AudioCacheListener {
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
