/*
 * Fetches a stream server's status page in the background and parses its single comma-separated
 * line into a DownloadResult. The background step records the stream url and a failure code in
 * fields. onPostExecute then reports through the listener on the main thread. Every outcome ends
 * in onFinished, and failures call onError first with the url.
 */
package net.ixrevio.quranmp3;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status from /7.html on the stream's server.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, DownloadResult> {

    private final Downloader.DownloadListener listener;
    private String url;
    /**
     * 0 on success. -3 when the page was not found, -2 on another read error, and -1 when the body
     * is not a seven-field status line.
     */
    private int failure;

    public ShoutcastInfoTask(Downloader.DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        url = urls[0];
        String html;
        try {
            // Resolving "/7.html" against the stream url replaces its path and keeps scheme, host
            // and port.
            InputStream in = Downloader.open(new URL(new URL(url), "/7.html").toString());
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                html = body.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            failure = -3;
            return DownloadResult.empty();
        } catch (IOException e) {
            failure = -2;
            return DownloadResult.empty();
        }
        // CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
        String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
        try {
            if (fields.length == 7) {
                // Any field that is not an integer throws, which falls through to the -1 failure
                // below.
                return new DownloadResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
            }
        } catch (NumberFormatException e) {
            // not a status line
        }
        failure = -1;
        return DownloadResult.empty();
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (failure != 0) {
            // onError precedes onFinished, which gets an empty result on every failure.
            listener.onError(url, failure);
        }
        listener.onFinished(result);
    }
}
