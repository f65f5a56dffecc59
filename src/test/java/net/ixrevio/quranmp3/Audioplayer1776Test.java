/*
 * Launches Audioplayer_1599481776_d09ed9e399 the way the launcher does and checks its track list,
 * tap-to-play and the long-press Track info dialog. ServiceHost keeps the intents the screen
 * starts in started, hands out running services through get, and waits with until. Setup calls
 * StandInHost.start() and gives every media source 3000 ms. launch waits for three rows and lays
 * the list out.
 */
package net.ixrevio.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The second audio player screen, started from its launcher entry and used as a user uses it. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer1776Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private ActivityController<Audioplayer_1599481776_d09ed9e399> controller;
    private Audioplayer_1599481776_d09ed9e399 activity;

    @Before
    public void startHost() throws Exception {
        StandInHost.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        host = new ServiceHost();
    }

    @After
    public void stopHost() {
        // Only a live activity is torn down, and the host is stopped in every case.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        host.stop();
    }

    private RecyclerView launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Audioplayer_1599481776_d09ed9e399.class.getName());
        controller = Robolectric.buildActivity(Audioplayer_1599481776_d09ed9e399.class, intent).setup();
        activity = controller.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Rows arrive after setup returns, so wait for all three. Without the measure and the
        // 1080x1920 layout, findViewHolderForAdapterPosition finds no holder to read.
        host.until(() -> list.getAdapter().getItemCount() == 3);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private String row(RecyclerView list, int index) {
        return ((TextView) list.findViewHolderForAdapterPosition(index).itemView
                .findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void tracksComeFromTheFeedThenFromTheSavedFile() throws Exception {
        RecyclerView list = launch();
        assertEquals("Quran Player", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Al-Ikhlas", row(list, 1));
        File saved = app.getFileStreamPath("Audioplayer_1599481776_d09ed9e399_playlist.json");
        // The first launch saves its list to this file; waiting for the file before destroying
        // lets the second launch find it.
        host.until(saved::exists);
        controller.pause().stop().destroy();

        // Clearing started leaves only the second launch's intents, and none of them may be an
        // EXPAND: those rows come from the saved file.
        host.started.clear();
        list = launch();
        assertEquals("Al-Kawthar", row(list, 2));
        for (Intent started : host.started) {
            assertTrue(started.getAction(), !started.getAction().endsWith("action.EXPAND"));
        }
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        RecyclerView list = launch();
        // Tapping row 1 starts AudioService on that row's URI.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        AudioService service = host.get(AudioService.class);
        host.until(service::isPlaying);
        assertEquals("http://localhost:8765/episode2.mp3", service.getCurrentItem().uri);
    }

    /** Long-presses a row, picks Track info and waits until the lookup has ended. */
    private void trackInfo(RecyclerView list, int index) throws Exception {
        // Item 0 of the long-press menu is Track info. The wait also ends when any toast appears,
        // which is the failure path, so earlier lookups must show no toast.
        list.findViewHolderForAdapterPosition(index).itemView.performLongClick();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        host.until(() -> activity.infoReady || ShadowToast.shownToastCount() > 0);
    }

    private AlertDialog infoDialog() {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The long-press menu is also a dialog, so the info dialog is the showing one that
            // contains title_text.
            if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private String info(int id) {
        View view = infoDialog().findViewById(id);
        // Hidden fields read as "-", so a tag the track lacks is told apart from empty text.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "-";
    }

    @Test
    public void trackInfoShowsTagsTitleAndUrlOrAToast() throws Exception {
        RecyclerView list = launch();
        trackInfo(list, 1);
        assertEquals("Al-Ikhlas", info(R.id.title_text));
        assertEquals("Quran Reciter", info(R.id.artist_text));
        assertEquals("Juz Amma", info(R.id.album_text));
        assertEquals("Recitation", info(R.id.genre_text));
        assertEquals("http://localhost:8765/episode2.mp3", info(R.id.url_text));
        // Closing with the positive button hides this dialog, so infoDialog() later finds only the
        // next one.
        infoDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(0);

        trackInfo(list, 2);
        assertEquals("Al-Kawthar", info(R.id.title_text));
        // Row 2 has no artist or genre tag, so those fields are hidden.
        assertEquals("-", info(R.id.artist_text));
        assertEquals("-", info(R.id.genre_text));
        assertEquals("http://localhost:8765/episode3.mp3", info(R.id.url_text));
        infoDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(0);

        // Pointing track 0 of the manager's current playlist at a missing file makes the lookup
        // fail, which ends in the unable_to_get_track_info toast.
        Audioplayer_1599481776_d09ed9e399_PlaylistManager.getCurrentPlaylist().getItem(0).uri =
                "http://localhost:8765/missing.mp3";
        trackInfo(list, 0);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
