/*
 * Runs AudioCacheService under Robolectric against the files StandInHost serves, covering
 * downloads, cancels, deletes, the saving and loading of cache files, errors and eviction. The
 * service is created and bound in setUp. Tests drive it either with start commands built in send
 * or with direct calls, then wait in await, which keeps pumping the services it started and idling
 * the main looper. Every local broadcast it sends is recorded in broadcasts, and broadcast and
 * statuses search that list by action and by address or file name. The maps for the three cache
 * file names are cleared before each test, so no test sees another's entries.
 */
package net.ixrevio.quranmp3;

import static net.ixrevio.quranmp3.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import net.ixrevio.quranmp3.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Address of the host started in setUp; the tests fetch the episode files, /stream,
     * /missing.mp3 and /7.html from it.
     */
    private static final String HOST = "http://localhost:8765";
    /**
     * Prefix of every action the service sends or receives.
     */
    private static final String P = "net.ixrevio.quranmp3.";
    /**
     * Cache file names used by the tests; the map for each is reset to null before every test.
     */
    private static final String[] FILES = {"audio_cache.dat", "Podcast37022_cache.dat", "other.dat"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Services the cache service started, one controller per class name, reused by pump and
     * destroyed in tearDown.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Download notification as read at the latest progress broadcast, so tests can inspect it
     * after the download ends.
     */
    private Notification progressNotification;
    /**
     * Counter shared by send and pump, so each start command gets a new, increasing id.
     */
    private int startId;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            // Read at each progress broadcast, so the last snapshot comes from the final progress
            // report.
            if (intent.getAction().endsWith("FileDownloader.broadcast.PROGRESS")) {
                NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                progressNotification = shadowOf(nm).getNotification(R.id.audio_download_notification);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        StandInHost.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String name : FILES) {
            // Clears the map kept for each file name; these are reached through a static method,
            // so they outlive a single service instance.
            AudioCacheService.putCacheMap(name, null);
        }
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String a : new String[]{"ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR", "LOADED",
                "STATUS_CHANGE", "SAVED", "CANCELLED", "DOWNLOADING"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // All of an intent's categories must be in the filter, so adding DEFAULT lets broadcasts
        // that carry it match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        startCacheService();
        // The recorder is registered after the service is created, so only broadcasts from then on
        // are recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<? extends Service> c : running.values()) {
            c.destroy();
        }
        controller.destroy();
    }

    private void startCacheService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Binding with the START action returns a LocalBinder whose serviceRef gives the instance
        // the tests call directly.
        LocalBinder<?> binder = (LocalBinder<?>) controller.get().onBind(new Intent(P + "AudioCache.action.START"));
        service = (AudioCacheService) binder.serviceRef.get();
    }

    private void send(String action, Intent intent) {
        // Each command goes to the same service with a fresh start id.
        controller.withIntent(intent.setAction(P + "AudioCache.action." + action)).startCommand(0, ++startId);
    }

    /** Starts the services the cache service started, one instance per class, as Android does. */
    @SuppressWarnings("unchecked")
    private void pump() throws Exception {
        Intent intent;
        // Robolectric only records startService calls; this loop creates each named service once,
        // reuses it for later intents, and delivers every intent as a start command.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = running.get(name);
            if (c == null) {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
                running.put(name, c);
            }
            c.withIntent(intent).startCommand(0, ++startId);
        }
        // Idling the main looper delivers the local broadcasts and posted work queued so far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(Callable<Boolean> done) throws Exception {
        // Waits up to 15 seconds, pumping on each pass so started services run and broadcasts
        // arrive while the condition is polled.
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pump();
            Thread.sleep(20);
        }
    }

    private Intent broadcast(String action, String uri) {
        for (Intent i : broadcasts) {
            // Returns the first recorded broadcast with this action whose from-address or file
            // name equals uri; a null uri matches any.
            if (i.getAction().equals(P + action) && (uri == null || uri.equals(i.getStringExtra(INTENT_EXTRA_FROM_URI))
                    || uri.equals(i.getStringExtra(INTENT_EXTRA_FILENAME)))) {
                return i;
            }
        }
        return null;
    }

    private List<String> statuses(String uri) {
        List<String> result = new ArrayList<>();
        for (Intent i : broadcasts) {
            // Status changes name their address in INTENT_EXTRA_FILE, and the list keeps the order
            // they were sent, such as QUEUED, DOWNLOADING, DOWNLOADED.
            if (i.getAction().endsWith("STATUS_CHANGE") && uri.equals(i.getStringExtra(INTENT_EXTRA_FILE))) {
                result.add(i.getStringExtra(INTENT_EXTRA_STATUS));
            }
        }
        return result;
    }

    private Callable<Boolean> status(final String uri, final CacheState state) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.getStatus(uri) == state;
            }
        };
    }

    private void download(String uri) throws Exception {
        // Uses the DOWNLOAD command and returns only once the status is DOWNLOADED.
        send("DOWNLOAD", new Intent().putExtra(INTENT_EXTRA_FROM_URI, uri));
        await(status(uri, CacheState.DOWNLOADED));
    }

    @Test
    public void downloadIntentCachesFileWithStatusesProgressAndAutoplay() throws Exception {
        String uri = HOST + "/episode1.mp3";
        // The autoplay intent is a broadcast pending intent, so firing it shows up among the app's
        // broadcast intents as test.PLAY.
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), 0);
        send("DOWNLOAD", new Intent().putExtra(INTENT_EXTRA_FROM_URI, uri)
                .putExtra(INTENT_EXTRA_AUTOPLAY, true).putExtra(INTENT_EXTRA_AUTOPLAY_INTENT, play));
        await(status(uri, CacheState.DOWNLOADED));

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        File file = new File(service.getFilePath(uri));
        // The cached file must have the same length as the host's stub file, and the
        // notification's progress maximum must equal that length.
        long size = new File("stubs/host/episode1.mp3").length();
        assertEquals(size, file.length());
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertTrue(service.hasFileOnDisk(uri));
        assertNotNull(broadcast("AudioCache.broadcast.DOWNLOADED", uri));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("audio_cache", progressNotification.getChannelId());
        assertEquals(size, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shadowOf(service).isForegroundStopped());

        // a second request finds the file in the cache, starts no download and leaves no
        // download notification up
        assertTrue(service.download(uri, false));
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
        pump();
        assertNotNull(broadcast("AudioCache.broadcast.ALREADY_IN_CACHE", uri));
        assertEquals(CacheState.READY, service.getStatus(uri));
    }

    @Test
    public void cancelDuringDownloadLeavesNoFile() throws Exception {
        final String uri = HOST + "/stream";
        // /stream is used so the download is still running when it is cancelled; the first
        // progress snapshot shows it has begun and its .part file exists.
        service.download(uri, false);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return progressNotification != null;
            }
        });
        String path = service.getFilePath(uri);
        assertTrue(new File(path + ".part").exists());

        service.cancelDownload(uri);
        // Cancelling removes both the final file name and the .part file.
        await(status(uri, CacheState.CANCELLED));

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(uri));
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertFalse(service.hasFileOnDisk(uri));
    }

    @Test
    public void deleteIntentRemovesDownloadedFile() throws Exception {
        final String uri = HOST + "/episode2.mp3";
        download(uri);
        final File file = new File(service.getFilePath(uri));

        // After DELETE the file is gone and the status goes back to READY.
        send("DELETE", new Intent().putExtra(INTENT_EXTRA_FROM_URI, uri));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return broadcast("AudioCache.broadcast.DELETED", uri) != null;
            }
        });

        assertFalse(file.exists());
        assertFalse(service.hasFileOnDisk(uri));
        assertEquals(CacheState.READY, service.getStatus(uri));
    }

    @Test
    public void cacheFileIsSavedLoadedAndLegacyFileMerged() throws Exception {
        String a = HOST + "/episode1.mp3", b = HOST + "/episode2.mp3", c = HOST + "/episode3.mp3";
        // Loading audio_cache.dat ends in an ERROR broadcast, which is awaited before the map is
        // changed.
        service.setCurrentFile("audio_cache.dat");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return broadcast("AudioCache.broadcast.ERROR", null) != null; // no such file yet
            }
        });
        service.setProgressAndStatus(a, 4000, CacheState.PAUSED);
        service.setStatus(b, CacheState.QUEUED);
        // SAVE_CACHE writes the current map; the SAVED broadcast names the file in its FILENAME
        // extra, which broadcast matches.
        send("SAVE_CACHE", new Intent());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return broadcast("AudioCache.broadcast.SAVED", "audio_cache.dat") != null;
            }
        });
        // A second file in the same format is written directly, to be merged in later.
        AudioCacheMap legacy = new AudioCacheMap(16, null);
        legacy.setProgressAndStatus(c, 7000, CacheState.STOPPED);
        AudioCacheSaver.writeFile(app, "Podcast37022_cache.dat", legacy);

        // a new process: nothing in memory
        controller.destroy();
        // Dropping the in-memory map as well as the service means the following values can only
        // come from disk.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        startCacheService();
        service.setCurrentFile("audio_cache.dat");
        // mergeAndDelete adds the other file's entries to the current map and removes that file;
        // the await waits for both.
        service.mergeAndDelete("Podcast37022_cache.dat");
        final File legacyFile = app.getFileStreamPath("Podcast37022_cache.dat");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.getStatus(c) == CacheState.STOPPED && !legacyFile.exists();
            }
        });

        // The values saved before the restart and the values merged from the other file are all
        // present.
        assertEquals(CacheState.PAUSED, service.getStatus(a));
        assertEquals(4000, service.getProgress(a));
        assertEquals(CacheState.QUEUED, service.getStatus(b));
        assertEquals(7000, service.getProgress(c));
    }

    @Test
    public void failedDownloadsEndInErrorWithMessage() throws Exception {
        // Three failures: a 404 from the host, a refused connection to port 1, and an HTML page
        // where audio is expected; each error message must contain the matching fragment.
        String[][] cases = {
                {HOST + "/missing.mp3", "404"},
                {"http://localhost:1/episode.mp3", "refused"},
                {HOST + "/7.html", "text/html"}};
        // All three are queued at once, and each must still end in ERROR on its own, leaving no
        // file behind.
        for (String[] c : cases) {
            service.download(c[0], false);
        }
        for (String[] c : cases) {
            await(status(c[0], CacheState.ERROR));
            String message = broadcast("AudioCache.broadcast.ERROR", c[0]).getStringExtra(INTENT_EXTRA_ERROR_MESSAGE);
            assertTrue(message, message.contains(c[1]));
            assertFalse(new File(service.getFilePath(c[0])).exists());
        }
    }

    @Test
    public void cancelOfQueuedDownloadEndsItBeforeItRuns() throws Exception {
        // The stream keeps the downloader busy, so the second download stays queued.
        String stream = HOST + "/stream", queued = HOST + "/episode3.mp3";
        service.download(stream, false);
        service.download(queued, false);
        await(status(stream, CacheState.DOWNLOADING));

        // Cancelling the queued one ends it before it ever reaches DOWNLOADING, while the running
        // one goes on.
        service.cancelDownload(queued);
        await(status(queued, CacheState.CANCELLED));
        assertEquals(CacheState.DOWNLOADING, service.getStatus(stream));
        assertEquals(Arrays.asList("QUEUED", "CANCELLED"), statuses(queued));
        // The stream is cancelled last so no download runs on past the test.
        service.cancelDownload(stream);
        await(status(stream, CacheState.CANCELLED));
    }

    @Test
    public void downloadEndingAfterFileSwitchIsRecordedInItsOwnFile() throws Exception {
        String uri = HOST + "/episode3.mp3";
        // The download starts while other.dat is current, and the current file changes before it
        // ends.
        service.setCurrentFile("other.dat");
        PendingIntent play = PendingIntent.getBroadcast(app, 2, new Intent("test.PLAY"), 0);
        service.startDownload(uri, false, true, play);
        service.setCurrentFile("audio_cache.dat");
        // The autoplay broadcast marks the end of the download.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(app).getBroadcastIntents().isEmpty();
            }
        });

        // The result is read back from other.dat on disk, and the entry is not in the map that is
        // now current.
        AudioCacheMap other = AudioCacheLoader.readFile(app, "other.dat");
        assertEquals(CacheState.DOWNLOADED, other.getStatus(uri));
        assertTrue(new File(other.getFilePath(uri)).exists());
        assertNotNull(broadcast("AudioCache.broadcast.DOWNLOADED", uri));
        assertFalse(service.isInCache(uri));
    }

    @Test
    public void entriesPastCapacityAreDroppedWithTheirFiles() throws Exception {
        String uri = HOST + "/episode1.mp3";
        download(uri);
        File file = new File(service.getFilePath(uri));
        // Adding defaultCacheSize() new entries after the downloaded one pushes it out of the map.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setStatus(HOST + "/x" + i, CacheState.QUEUED);
        }
        // The pump lets its file be removed and the DELETED broadcast arrive.
        pump();

        assertFalse(service.isInCache(uri));
        assertFalse(file.exists());
        assertNotNull(broadcast("AudioCache.broadcast.DELETED", uri));
    }
}
