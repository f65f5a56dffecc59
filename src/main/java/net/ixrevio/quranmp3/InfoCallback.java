/*
 * A single-method callback; an implementation must treat null as a failed read.
 */
package net.ixrevio.quranmp3;

/**
 * Told on the main thread what a tag lookup found: the track's tags (all "" for a file without
 * tags), or null when the file could not be read.
 */
public interface InfoCallback {

    void onInfo(TrackInfo info);
}
