package net.ixrevio.quranmp3;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3 tags of a remote file over HTTP; only the tag at the start is fetched.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final InfoCallback callback;

    public UrlTrackInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        try {
            InputStream in = Downloader.open(urls[0]);
            try {
                return readTags(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onInfo(info);
    }
}
