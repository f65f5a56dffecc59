/*
 * Keeps a map from source URI to its Download, touched only on the main thread, and a one-thread
 * executor that runs the downloads in arrival order. onStartCommand either queues a new Download
 * or marks one cancelled. Each Download runs on the worker and broadcasts as it goes, then posts
 * its end back to the main thread. There finished() drops it from the map, sends the last
 * broadcast and stops the service once no download is left.
 */
package net.ixrevio.quranmp3;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Downloads files over HTTP, one at a time, each into a ".part" file that is renamed to its
 * target path when complete. Each start intent (FROM_URI, TO_PATH, ...) queues one download; the
 * CANCEL action stops a queued or running one. Reports DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED and ERROR as local broadcasts that carry the start intent's extras.
 */
public class FileDownloader extends Service {

    /**
     * The action of a cancel intent; a start intent with any other action queues a download.
     */
    static final String ACTION_CANCEL = "net.ixrevio.quranmp3.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "net.ixrevio.quranmp3.FileDownloader.broadcast.";
    /**
     * The least gap between two PROGRESS broadcasts of one download.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Keyed by FROM_URI, so a URI has at most one queued or running download; read and written
     * only on the main thread.
     */
    private final Map<String, Download> downloads = new HashMap<>();
    private ThreadPoolExecutor executor;
    private Handler handler;
    /**
     * The newest start id. stopSelf with this id has no effect if a newer start command has
     * already arrived, so a command in flight is not lost to an early stop.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        // One core and one maximum thread over an unbounded queue: downloads run strictly one
        // after another, and remove() can still pull one that has not started.
        executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String uri = intent.getStringExtra(AudioCacheService.INTENT_EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            Download download = downloads.get(uri);
            // Without a timestamp the cancel covers any download for the URI. With one, it covers
            // only a download requested at or before that time, so a cancel that arrives late does
            // not stop a newer request for the same URI.
            long time = intent.getLongExtra(AudioCacheService.INTENT_EXTRA_TIMESTAMP, Long.MAX_VALUE);
            if (download != null && download.timestamp <= time) {
                download.cancelled = true;
                // A running download instead sees the flag in its read loop and ends as CANCELLED
                // through finished() itself.
                if (executor.remove(download)) {
                    // still queued: it will never run
                    finished(download, "CANCELLED", null);
                }
            }
        } else if (uri != null && !downloads.containsKey(uri)) {
            Download download = new Download(intent);
            downloads.put(uri, download);
            executor.execute(download);
        }
        // Also runs after a cancel or an ignored start, so a command that left nothing to do still
        // lets the service stop.
        stopIfIdle();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Flags every download so a running one leaves its read loop; shutdownNow then drops the
        // queued ones and interrupts the worker.
        for (Download download : downloads.values()) {
            download.cancelled = true;
        }
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void stopIfIdle() {
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    private void broadcast(Download download, String event, Intent extras) {
        // The action is BROADCAST plus the event name, e.g. the prefix followed by PROGRESS. The
        // start intent's extras go in first, so event extras with the same key override them.
        Intent intent = new Intent(BROADCAST + event);
        intent.putExtras(download.request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Called on the main thread when a download has ended one way or another. */
    private void finished(Download download, String event, Intent extras) {
        // Removes the entry only when the map still holds this very Download under its URI.
        if (downloads.get(download.uri) == download) {
            downloads.remove(download.uri);
        }
        broadcast(download, event, extras);
        stopIfIdle();
    }

    private final class Download implements Runnable {
        final Intent request;
        final String uri;
        final long timestamp;
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            this.uri = request.getStringExtra(AudioCacheService.INTENT_EXTRA_FROM_URI);
            this.timestamp = request.getLongExtra(AudioCacheService.INTENT_EXTRA_TIMESTAMP, 0L);
        }

        @Override
        public void run() {
            // Sent from the worker thread as the download leaves the queue.
            broadcast(this, "DOWNLOADING", null);
            File target = new File(request.getStringExtra(AudioCacheService.INTENT_EXTRA_TO_PATH));
            // Data goes to the target path plus ".part" and is renamed only after a complete read,
            // so the target path never holds a partial file.
            File part = new File(target.getPath() + ".part");
            String event;
            Intent extras = new Intent();
            try {
                // A false from download() after a cancel, or a failed rename, ends as CANCELLED.
                // Only an IOException ends as ERROR, with its message or, lacking one, its
                // toString().
                event = download(part) && part.renameTo(target) ? "DOWNLOADED" : "CANCELLED";
            } catch (IOException e) {
                event = "ERROR";
                extras.putExtra(AudioCacheService.INTENT_EXTRA_ERROR_MESSAGE,
                        (e.getMessage() != null) ? e.getMessage() : e.toString());
            }
            // Removes what is left of the part file after a cancel or error; after a good rename
            // there is nothing at that path.
            part.delete();
            final String endEvent = event;
            final Intent endExtras = extras;
            // finished() works on the map, which belongs to the main thread, so the end is handed
            // to the main looper instead of being called from the worker.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finished(Download.this, endEvent, endExtras);
                }
            });
        }

        /** Returns false when cancelled; throws on a failure. */
        private boolean download(File part) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            try {
                String accept = request.getStringExtra(AudioCacheService.INTENT_EXTRA_ACCEPT_HEADER);
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // Only 200 counts; any other code becomes an IOException carrying the code and
                    // the server's message, which reaches the ERROR broadcast.
                    throw new IOException(getString(R.string.download_error_http, code, connection.getResponseMessage()));
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = request.getStringArrayListExtra(AudioCacheService.INTENT_EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (type != null && unacceptable != null) {
                    for (String bad : unacceptable) {
                        // Matches by prefix on the lowercased type, so an entry "text/" rejects
                        // "text/html; charset=utf-8".
                        if (type.toLowerCase().startsWith(bad)) {
                            throw new IOException(getString(R.string.download_error_content_type, type));
                        }
                    }
                }
                // getContentLength() is -1 when the server sends no length. It is clamped to 0,
                // and received is above 0 after any read, so then only the time check triggers
                // reports.
                long total = Math.max(connection.getContentLength(), 0);
                long received = 0;
                long lastReport = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16384];
                    int n;
                    // The flag is checked before each read, so a cancel takes effect within one 16
                    // KB buffer or one blocked read.
                    while (!cancelled && (n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        received += n;
                        long now = System.currentTimeMillis();
                        // lastReport starts at 0, so the first chunk is always reported. After
                        // that there is at most one report per 500 ms, plus one for the final
                        // chunk when the length is known; a 1048576-byte body ends with a report
                        // of 1048576 of 1048576.
                        if (now - lastReport >= PROGRESS_INTERVAL_MS || received == total) {
                            lastReport = now;
                            Intent extras = new Intent();
                            extras.putExtra(AudioCacheService.INTENT_EXTRA_PROGRESS_BYTES, received);
                            extras.putExtra(AudioCacheService.INTENT_EXTRA_TOTAL_BYTES, total);
                            broadcast(this, "PROGRESS", extras);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // A cancel that comes after the last read still counts, so the part file is not
                // renamed.
                return !cancelled;
            } finally {
                connection.disconnect();
            }
        }
    }
}
