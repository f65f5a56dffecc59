/*
 * Opens an HTTP GET for a URL and hands back the body stream only after the server has answered
 * 200; any other answer fails with an exception, so callers read only good answers and must close
 * the stream themselves. DownloadListener is the callback shape that status lookups report
 * through.
 */
package net.ixrevio.quranmp3;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches what the track-info lookups read over HTTP.
 */
public final class Downloader {

    /** Told how a SHOUTcast status lookup went, on the main thread. */
    public interface DownloadListener {

        /**
         * A failure, with the stream URL looked up: -1 the answer was not a status line, -2 the
         * server could not be reached, -3 it answered with an HTTP error.
         */
        void onError(String url, int code);

        /** Always told last: the status, or DownloadResult.empty() after a failure. */
        void onFinished(DownloadResult result);
    }

    private Downloader() {
    }

    /** Opens url for reading; an answer other than 200 throws FileNotFoundException. */
    static InputStream open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both waits are capped at 15 seconds, so a silent server ends in an IOException rather
        // than a hung thread.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // SHOUTcast servers give their status page only to browsers
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // Reading the code sends the request and waits for the answer headers.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new FileNotFoundException(url + ": HTTP " + code);
        }
        return connection.getInputStream();
    }
}
