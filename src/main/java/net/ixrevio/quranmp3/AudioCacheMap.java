/*
 * Keeps per-URI cache records (file name, on-disk flag, status and progress) in an access-ordered
 * LinkedHashMap, guarded by the instance lock. Any setter creates a record lazily through entry(),
 * and each new record can evict the least recently used one. Status changes go to statusListener
 * outside the lock, and deletions of on-disk records go to mapChangeListener. write and read share
 * one binary format that starts with FILE_VERSION.
 */
package net.ixrevio.quranmp3;

import android.net.Uri;

import net.ixrevio.quranmp3.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's entries by URI, least recently used first. Past its capacity the eldest entry is
 * dropped and its cached file deleted. Read from and written to a cache file by AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater.
 */
public class AudioCacheMap {

    /**
     * With capacity 0 every record added is evicted at once, so this map always stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * read rejects any file whose leading int differs from this value.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Called during eviction, which runs inside put while the instance lock is held.
     */
    public MapChangeListener mapChangeListener;
    public StatusCallback.StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public interface MapChangeListener {
        void onDeleted(String key, String path, boolean success);
    }

    public AudioCacheMap(final int capacity, MapChangeListener listener) {
        this.mapChangeListener = listener;
        // The true argument selects access order, so every get, including the getters below,
        // counts as a use and moves the record to the newest end.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put of a new key. Example: with capacity 2 holding A and then B,
                // getProgress(A) makes B the eldest, and adding C evicts B and deletes B's file if
                // B was on disk.
                if (size() > capacity) {
                    CacheItem item = eldest.getValue();
                    if (item.onDisk) {
                        String path = getDirectory() + File.separator + item.fileName;
                        boolean success = new File(path).delete();
                        if (mapChangeListener != null) {
                            mapChangeListener.onDeleted(eldest.getKey(), path, success);
                        }
                    }
                    // The record is dropped even when the file delete fails; the outcome is only
                    // reported.
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Inserts an empty record on first use, and that put can evict another record.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /** Takes in the other map's entries; they replace this map's entries for the same URIs. */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                // Replaces records with the same URI, and these puts can also evict this map's
                // records beyond capacity.
                items.put(e.getKey(), e.getValue().copy());
            }
        }
    }

    public synchronized int getProgress(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.progress : 0;
    }

    public synchronized void setProgress(String uri, int ms) {
        entry(uri).progress = ms;
    }

    /**
     * Progress is set under the lock, but setStatus is called after the lock is released, so the
     * status listener never runs while this lock is held.
     */
    public void setProgressAndStatus(String uri, int ms, CacheState status) {
        synchronized (this) {
            entry(uri).progress = ms;
        }
        setStatus(uri, status);
    }

    public void setStatus(String uri, CacheState status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(uri);
            // An equal status sends no notification: setting DOWNLOADED twice notifies only once.
            changed = item.status != status;
            item.status = status;
        }
        // Read once into a local, so the null check and the call see the same listener.
        StatusCallback.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI reports NONE without creating a record.
        return (item != null) ? item.status : CacheState.NONE;
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.onDisk;
    }

    public synchronized void setCached(String uri, boolean cached) {
        entry(uri).onDisk = cached;
    }

    /** The cached file's full path, empty when the URI has no file name yet. */
    public synchronized String getFilePath(String uri) {
        String fileName = getFileName(uri);
        return fileName.isEmpty() ? "" : getDirectory() + File.separator + fileName;
    }

    public String getDirectory() {
        return NetworkChecker.getCacheDirectory().getPath();
    }

    /**
     * A file name for the URI's download, from the last part of its path, that no other entry
     * and no other file in the cache folder has.
     */
    public synchronized String newFileName(String uri) {
        // Example: a last path segment of "My Song.mp3" gives "My_Song.mp3"; if that name is
        // taken, the next tries are "1_My_Song.mp3", then "2_My_Song.mp3", and so on. A URI with
        // no last segment starts from "audio".
        String base = Uri.parse(uri).getLastPathSegment();
        base = (base == null || base.isEmpty()) ? "audio" : base.replaceAll("[^A-Za-z0-9._-]", "_");
        String name = base;
        for (int i = 1; isTaken(name, items.get(uri)); i++) {
            name = i + "_" + base;
        }
        return name;
    }

    private boolean isTaken(String name, CacheItem own) {
        // The URI's own current file name never counts as taken, so asking again for the same URI
        // can return its present name.
        if (own != null && name.equals(own.fileName)) {
            return false;
        }
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        // The folder is checked as well, so a name already used by a file on disk is skipped even
        // when no record claims it.
        return new File(getDirectory(), name).exists();
    }

    public synchronized void setFileName(String uri, String fileName) {
        entry(uri).fileName = fileName;
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.fileName : "";
    }

    /** A copy of the URI's entry, an empty one when there is none. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(FILE_VERSION);
        data.writeInt(items.size());
        // Records are written in access order, oldest first, so read restores the same recency
        // order.
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            data.writeUTF(e.getKey());
            data.writeUTF(item.fileName);
            data.writeBoolean(item.onDisk);
            data.writeUTF(item.status.name());
            data.writeInt(item.progress);
        }
        data.flush();
    }

    synchronized void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        if (data.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        // Each record is put into this map, so it replaces any record with the same URI; past
        // capacity, the earliest ones read are evicted and their files deleted.
        for (int count = data.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String key = data.readUTF();
            item.fileName = data.readUTF();
            item.onDisk = data.readBoolean();
            // An unknown status name throws IllegalArgumentException, which AudioCacheLoader and
            // AudioCacheUpdater treat as ERROR.
            item.status = CacheState.valueOf(data.readUTF());
            item.progress = data.readInt();
            items.put(key, item);
        }
    }
}
