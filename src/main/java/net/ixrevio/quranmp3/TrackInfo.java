/*
 * A plain holder of five ID3 text tags. readTags fills it, and tags it does not find stay empty.
 */
package net.ixrevio.quranmp3;

/**
 * The ID3 tags of a track; a tag the file does not have is "".
 */
public class TrackInfo {

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
}
