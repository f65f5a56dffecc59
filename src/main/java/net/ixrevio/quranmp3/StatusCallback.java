/*
 * Lets views query an audio URI's cache state and stored progress, and get notified when a cache
 * entry's state changes.
 */
package net.ixrevio.quranmp3;

/**
 * Read access to the cache status and stored play position of an audio URI.
 */
public interface StatusCallback {

    int getProgress(String uri);

    CacheItem.CacheState getStatus(String uri);

    /** Told of each status change of a cache entry. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
