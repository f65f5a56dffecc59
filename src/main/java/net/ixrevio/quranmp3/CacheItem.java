/*
 * Holds the mutable state of one cache entry; CacheState pairs each status with a string resource
 * so a screen can show it in the user's language, and copy() gives a separate holder with the same
 * four values.
 */
package net.ixrevio.quranmp3;

import android.content.Context;

/**
 * One entry of the audio cache: the cached file's name in the cache folder, whether that file is
 * on disk, the download or play status and the stored play position (ms).
 */
public class CacheItem {

    public enum CacheState {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        READY(R.string.status_ready),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        STREAMING(R.string.status_streaming);

        private final int textId;

        CacheState(int textId) {
            this.textId = textId;
        }

        public String getDisplayText(Context context) {
            return context.getString(textId);
        }
    }

    public boolean onDisk;
    public String fileName = "";
    public CacheState status = CacheState.NONE;
    public int progress;

    /**
     * A new entry on each call, with status NONE, an empty file name and nothing on disk.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field, so the copy can change without touching this entry; sharing fileName
     * does no harm because strings are immutable.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.onDisk = onDisk;
        item.fileName = fileName;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
