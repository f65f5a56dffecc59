/*
 * Carries one immutable status snapshot whose values are all set by the package-private
 * constructor. A single shared EMPTY instance marks the absence of a status, so a caller checks
 * result == empty() instead of reading the fields.
 */
package net.ixrevio.quranmp3;

/**
 * A SHOUTcast server's status, as its /7.html line gives it: current listeners, stream status
 * (0 = offline), peak, max and unique listeners, bitrate (kbps) and the song title.
 */
public class DownloadResult {

    /**
     * Zeros and an empty title, so code that reads its fields anyway sees an offline stream with
     * no listeners.
     */
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    DownloadResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one result that stands for "no status": callers compare with it by identity. */
    public static DownloadResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
