/*
 * Tests the Podcast37022 playlist manager service under Robolectric. One test hands the shared
 * load, expand, save and cancel checks to ManagerJobs. The other makes a cancel arrive exactly
 * while the feed request is being answered. It hooks a logging Handler onto the JDK HTTP client's
 * logger and uses two latches, so the service's worker thread freezes after the status line is
 * read and resumes only once CANCEL has been started. It then expects an ERROR broadcast carrying
 * CANCELLED_EXPANDING and the expanding flag cleared.
 */
package net.ixrevio.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class Podcast37022PlaylistManagerTest {

    private static final String FILE = "Podcast37022_playlist.json";
    /**
     * The four resource arrays describing the tracks, passed in this same order to both
     * ManagerJobs.check and ManagerJobs.expand.
     */
    private static final int[] ARRAYS = {R.array.Podcast37022_track_files, R.array.Podcast37022_track_titles,
            R.array.Podcast37022_track_descriptions, R.array.Podcast37022_track_types};

    @Test
    public void loadsExpandsSavesAndCancels() throws Exception {
        ManagerJobs.check(Podcast37022_PlaylistManager.class, Podcast37022_PlaylistManager.getPrefix(),
                FILE, ARRAYS);
    }

    /**
     * The feed's answer is held back at its start, once the manager's HTTP client has read the
     * status line (it logs the headers it read), until CANCEL has been sent: the cancel comes
     * just as the server answers.
     */
    @Test
    public void aCancelAsTheFeedServerAnswersEndsCancelled() throws Exception {
        StandInHost.start();
        final CountDownLatch answering = new CountDownLatch(1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        Handler holdBack = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Only records logged on the manager's IntentService worker thread that mention
                // the 200 status line block here; any other thread logging through this
                // process-wide logger passes straight through.
                if (Thread.currentThread().getName().startsWith("IntentService[Podcast37022")
                        && record.getMessage().contains("HTTP/1.1 200")) {
                    answering.countDown();
                    try {
                        // Blocking inside publish parks the worker in the middle of its HTTP call,
                        // so the CANCEL below reaches the service while the response body is still
                        // unread.
                        cancelled.await();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the worker can still see that it was
                        // interrupted.
                        Thread.currentThread().interrupt();
                    }
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger client = Logger.getLogger("sun.net.www.protocol.http.HttpURLConnection");
        // Without FINE the client logs no headers, publish never sees the status line and the
        // await below times out.
        client.setLevel(Level.FINE);
        client.addHandler(holdBack);
        try {
            String prefix = Podcast37022_PlaylistManager.getPrefix();
            Broadcasts broadcasts = new Broadcasts(prefix + "broadcast.ERROR");
            ServiceController<Podcast37022_PlaylistManager> manager =
                    Robolectric.buildService(Podcast37022_PlaylistManager.class).create();
            Playlist.Builder stub = new Playlist.Builder(RuntimeEnvironment.getApplication());
            stub.id = FILE;
            // The current playlist is a stub whose only set field is its id, FILE, before EXPAND
            // is started.
            Podcast37022_PlaylistManager.setCurrentPlaylist(stub.build());
            manager.withIntent(ManagerJobs.expand(prefix, FILE, ARRAYS)).startCommand(0, 1);
            // Waits until the worker is parked in publish; the 10-second bound turns a client that
            // never logs the status line into a failure instead of a hang.
            assertTrue(answering.await(10, TimeUnit.SECONDS));
            // CANCEL must be started before the latch is released; in the other order the
            // expansion could finish first and the status would not be CANCELLED_EXPANDING.
            manager.withIntent(new Intent(prefix + "action.CANCEL")).startCommand(0, 2);
            cancelled.countDown();
            assertEquals("CANCELLED_EXPANDING", broadcasts.await(prefix + "broadcast.ERROR")
                    .getStringExtra("net.ixrevio.quranmp3.PlaylistManager.extra.STATUS"));
            assertFalse(Podcast37022_PlaylistManager.isExpanding(RuntimeEnvironment.getApplication()));
        } finally {
            // The Logger is shared by the whole process, so the handler and level are undone in
            // finally; otherwise later tests' HTTP calls would keep blocking or logging.
            // setLevel(null) makes it inherit its parent's level again.
            client.removeHandler(holdBack);
            client.setLevel(null);
        }
    }
}
