/*
 * Keeps an access-ordered LinkedHashMap from URI to CacheItem, so every lookup through get or put
 * moves that entry to the most recent end. All insertions go through put, which evicts from the
 * least recent end and deletes the evicted entry's file under getDirectory. Status changes go
 * through setStatus, which fires the status listener after releasing the lock. The index is saved
 * with write and rebuilt with read in the same record order, and merge folds in a second index.
 */
package com.elreza.trainsounds;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The index of cached audio files, keyed by the URI each was downloaded from. It holds at most
 * maxEntries entries and drops the least recently used ones past that, deleting their files. The
 * loader and saver read and write it on their worker threads, so every method is synchronized.
 */
public class AudioCacheMap {
    /**
     * Told of each evicted entry whose file existed, with the result of File.delete; evicted
     * entries without a file are not reported.
     */
    public interface DeleteListener {
        void onDelete(String key, String filepath, boolean deleted);
    }

    /**
     * With maxEntries 0, put keeps only the entry it just added: putting A and then B evicts A and
     * leaves B.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so that a listener set on one thread is seen by the worker threads calling into the
     * map; each use reads the field once into a local.
     */
    public volatile AudioCacheListener.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    /**
     * The bound that put evicts down to; it is fixed at construction.
     */
    private final int maxEntries;
    /**
     * The third argument, true, makes iteration run from least to most recently accessed, which is
     * the order put evicts by and write saves in.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxEntries, DeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
    }

    /**
     * containsKey does not count as an access, so checking for a key leaves the order alone.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        // items.get counts as an access and moves the entry to the most recent end. A missing key
        // gives a fresh item rather than null, so unknown keys read as READY, "" and false.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Makes the entry when it is new, so a status set before addEntry stays.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = items.get(key);
            // An unchanged status returns early, so the listener hears only real changes.
            if (item != null && item.status == status) return;
            if (item == null) {
                item = new CacheItem();
                // Creating the entry may evict older ones through put.
                put(key, item);
            }
            item.status = status;
        }
        // Read and called after the lock is released, so the listener runs without this map's lock
        // held.
        AudioCacheListener.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Like setSize, this does nothing for a key with no entry.
     */
    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    public void setProgress(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = items.get(key);
            // A missing key stays missing: unlike setStatus, a progress update never creates an
            // entry.
            if (item == null) return;
            item.progress = progress;
        }
        // Progress alone fires no callback. For example, two calls with DOWNLOADING at 40 and then
        // 60 notify at most once, on the first.
        setStatus(key, status);
    }

    public synchronized void setSize(String key, int bytes) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.size = bytes;
        }
    }

    public synchronized void addEntry(String key, String fileName) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        // An existing entry keeps its status, progress and downloaded flag; only the file name is
        // replaced.
        item.fileName = fileName;
    }

    /**
     * A name made from a digest of the URI, so each URI has its own, ending in the URI's
     * extension.
     */
    public String createFileName(String uri) {
        String name = AudioCacheService.extractFileName(uri);
        int dot = name.lastIndexOf('.');
        // Example: an extracted name "horn.mp3" gives ".mp3", the dot included; a name with no dot
        // gives no extension.
        String extension = dot >= 0 ? name.substring(dot) : "";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the 20-byte digest positive, and %040x pads it with leading zeros to
            // exactly 40 hex digits.
            return String.format("%040x", new BigInteger(1, digest)) + extension;
        } catch (NoSuchAlgorithmException e) {
            // Wrapped as unchecked so callers need not handle it; every Java platform must provide
            // SHA-1.
            throw new IllegalStateException(e);
        }
    }

    public synchronized String getFileName(String key) {
        // Gives "" for an unknown key, through getItem.
        return getItem(key).fileName;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Returns "" itself for a missing key rather than joining the directory with an empty
        // name.
        return item != null ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    public String getDirectory() {
        // Worked out on every call from the external storage directory and this class's package
        // name.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /**
     * Takes in the other map's entries. Of two entries for one key, a downloaded one wins.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // The other map is copied under its own lock, and that lock is released before this one is
        // taken, so the two locks are never held together.
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // Example: if mine is not downloaded and theirs is, theirs replaces mine; if both
                // are downloaded, or neither is, mine stays. A replacing entry is the same
                // CacheItem object the other map holds.
                if (mine == null || !mine.downloaded && entry.getValue().downloaded) {
                    // Goes through put, so merged entries become the most recent and may evict
                    // older ones.
                    put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Least recently used first, so reading the entries back keeps their order.
     */
    public synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // The count comes first, then each entry's key, file name, downloaded flag, status name,
        // progress and size; read expects exactly this order. writeUTF throws
        // UTFDataFormatException for strings longer than 65535 bytes in modified UTF-8.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeInt(item.size);
        }
        // Flushed but not closed; the caller owns the stream.
        out.flush();
    }

    public synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // A zero or negative count reads no entries, and the entries read are added to what the
        // map already holds.
        for (int count = in.readInt(); count > 0; --count) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.downloaded = in.readBoolean();
            try {
                // An unknown status name becomes an IOException, and the entries read before it
                // stay in the map.
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.progress = in.readInt();
            item.size = in.readInt();
            // Goes through put, so an index longer than maxEntries is cut to its most recent
            // entries as it loads, and the files of the dropped entries are deleted.
            put(key, item);
        }
    }

    /**
     * Past maxEntries the least recently used entries go, with their files.
     */
    private void put(String key, CacheItem item) {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        // The new key is skipped, so it always survives, even if that leaves more than maxEntries.
        // Example: with maxEntries 2 holding A and B, putting C gives size 3, so A is removed and
        // its file deleted, leaving B and C.
        while (items.size() > maxEntries && eldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            if (entry.getKey().equals(key)) continue;
            eldest.remove();
            String fileName = entry.getValue().fileName;
            File file = new File(getDirectory(), fileName);
            DeleteListener listener = deleteListener;
            // An empty name means no file was ever set, so nothing is deleted or reported.
            if (fileName.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                if (listener != null) {
                    listener.onDelete(entry.getKey(), file.getPath(), deleted);
                }
            }
        }
    }
}
