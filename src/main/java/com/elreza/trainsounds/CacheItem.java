/*
 * A plain mutable record with no locking of its own; AudioCacheMap guards it, and write and read
 * persist its five fields in declaration order.
 */
package com.elreza.trainsounds;

/**
 * One entry of an AudioCacheMap: the cached file's name and where its download stands.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;
    public int size;

    /**
     * Stands for a key with no entry. Each call gives a new item, so a caller may change it.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
