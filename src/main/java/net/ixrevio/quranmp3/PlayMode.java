/*
 * The two ways an episode reaches the player, saved as the constant's name.
 */
package net.ixrevio.quranmp3;

/**
 * How an episode is played: streamed from its URL, or downloaded to the cache first and played
 * from there. Stored by name under the "DEFAULT_PLAY_MODE" preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
