/*
 * Opens the URL with Downloader. readTags consumes only the header and declared tag bytes before
 * TagTask closes the stream.
 */
package net.ixrevio.quranmp3;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3 tags of a remote file over HTTP; only the tag at the start is fetched.
 */
public class UrlTrackInfoTask extends TrackInfoTask.TagTask<String> {

    public UrlTrackInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    InputStream open(String url) throws IOException {
        return Downloader.open(url);
    }
}
