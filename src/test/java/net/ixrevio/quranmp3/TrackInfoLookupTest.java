package net.ixrevio.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The track-info lookups: ID3 tags of an asset and of a remote file, a SHOUTcast status. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {

    private static final String HOST = "http://localhost:" + StandInHost.PORT;
    private final List<Object> told = new ArrayList<Object>();

    @BeforeClass
    public static void startHost() throws Exception {
        StandInHost.start();
    }

    @Test
    public void readsTagsOfAssetAndOfRemoteFile() throws Exception {
        run(new AssetTrackInfoTask(callback()), RuntimeEnvironment.getApplication().getAssets().openFd("an-nas.mp3"));
        run(new UrlTrackInfoTask(callback()), HOST + "/episode2.mp3");
        TrackInfo asset = (TrackInfo) told.get(0);
        TrackInfo remote = (TrackInfo) told.get(1);
        assertEquals("An-Nas|Quran Reciter|Juz Amma|2019",
                asset.title + "|" + asset.artist + "|" + asset.album + "|" + asset.year);
        assertEquals("Al-Ikhlas|Quran Reciter|Juz Amma|2020|Recitation",
                remote.title + "|" + remote.artist + "|" + remote.album + "|" + remote.year + "|" + remote.genre);
    }

    @Test
    public void fileWithoutTagsGivesEmptyTagsAndMissingFileGivesNull() throws Exception {
        run(new UrlTrackInfoTask(callback()), HOST + "/episode3.mp3");
        run(new UrlTrackInfoTask(callback()), HOST + "/missing.mp3");
        TrackInfo none = (TrackInfo) told.get(0);
        assertEquals("", none.title + none.artist + none.album + none.year + none.genre);
        assertNull(told.get(1));
    }

    @Test
    public void readsStreamStatusFrom7Html() throws Exception {
        run(new ShoutcastInfoTask(listener()), HOST + "/stream");
        DownloadResult result = (DownloadResult) told.get(0);
        assertEquals(1, told.size());
        assertEquals("1 32 32 Quran Reciter - Al-Kawthar", result.streamStatus + " " + result.maxListeners
                + " " + result.bitrate + " " + result.getSongTitle());
    }

    @Test
    public void answerThatIsNotAStatusLineIsReportedAsBad() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>Server is busy</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/stream";
            run(new ShoutcastInfoTask(listener()), url);
            assertEquals(url + " -1", told.get(0));
            assertSame(DownloadResult.empty(), told.get(1));
        } finally {
            server.stop(0);
        }
    }

    @SafeVarargs
    private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        task.execute(params).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private InfoCallback callback() {
        return info -> told.add(info);
    }

    private Downloader.DownloadListener listener() {
        return new Downloader.DownloadListener() {
            @Override
            public void onStatus(String url, int code) {
                told.add(url + " " + code);
            }

            @Override
            public void onFinished(DownloadResult result) {
                told.add(result);
            }
        };
    }
}
