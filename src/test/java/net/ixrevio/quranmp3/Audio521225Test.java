/*
 * Drives the Audio521225 player screen under Robolectric the way a user would, then checks what
 * the screen and its AudioService show. Each test starts the screen through launch, which builds
 * the activity from a launcher intent and then lets the ServiceHost run. Every helper that taps,
 * long-presses or picks a menu entry also ends with host.run(0), so the assertions that follow see
 * its result. The fake media player reports a 3000 ms duration for every source, and that fixes
 * the times and seek-bar ranges the tests expect. Dialogs are found through
 * ShadowDialog.getLatestDialog, so the order of long-presses and confirmations matters.
 */
package net.ixrevio.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The audio player screen, run as a user runs it: taps, long-presses, menus and buttons. */
@RunWith(RobolectricTestRunner.class)
public class Audio521225Test {

    /**
     * Base address of the host started in startHost, used for the track addresses the tests expect
     * in shared text or assign to a row.
     */
    private static final String HOST = "http://localhost:" + StandInHost.PORT;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Made fresh in startHost and stopped in stopHost; get returns the AudioService whose state
     * the tests compare with the screen.
     */
    private ServiceHost host;
    /**
     * Kept so rotate and the relaunch test can recreate or tear down the same activity; activity
     * must be read from it again after recreate.
     */
    private ActivityController<Audio521225> controller;
    private Audio521225 activity;

    @Before
    public void startHost() throws Exception {
        StandInHost.start();
        // MediaInfo(3000, 0) gives every source a 3000 ms duration and no preparation delay, so
        // the total time reads 0:03 and the seek bar's max is 3000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        host = new ServiceHost();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    private void launch(Intent extras) {
        // The extras are merged into a launcher intent, so a test's extras such as AutoPlayTrack
        // reach the activity when it is created; setup() takes it through create, start, resume
        // and visible before the host runs.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Audio521225.class.getName()).putExtras(extras);
        controller = Robolectric.buildActivity(Audio521225.class, intent).setup();
        activity = controller.get();
        host.run(0);
    }

    private View row(int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers
        // may only ask for rows on screen.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(int id) {
        TextView view = (TextView) activity.findViewById(id);
        // Hidden views read as "-", so "-" means not visible, while "" means a visible but empty
        // text, as after stop.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run(0);
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.run(0);
    }

    /** Long-presses a row and picks the context-menu entry with this title. */
    private void longPress(int index, int entry) {
        // The long-press opens the context menu as a framework AlertDialog; entries are matched by
        // title text rather than by position, so their order does not matter.
        row(index).performLongClick();
        AlertDialog contextMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = contextMenu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getTitle().equals(activity.getString(entry))) {
                shadowOf(contextMenu).clickOnItem(i);
            }
        }
        host.run(0);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 10 seconds, 20 ms apart, idling the main looper between checks so
        // results posted from other threads reach the UI; the assertion fails once the deadline
        // passes.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Long-presses a row for its track info; gives the dialog's visible texts once it shows. */
    private String trackInfo(int row) throws InterruptedException {
        longPress(row, R.string.audio_context_menu_track_info);
        // The context menu is a framework AlertDialog, so waiting until the latest dialog is a
        // support AlertDialog waits for the info dialog itself and not the menu.
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        return shownTrackInfo();
    }

    private static String shownTrackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        StringBuilder texts = new StringBuilder();
        // Six fields are read in a fixed order, each followed by '|', with "-" for a hidden one;
        // the An-Nas row, for example, gives "An-Nas|Quran Reciter|Juz Amma|2019|-|Bundled with
        // the app.|" with its shoutcast field hidden.
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            texts.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append('|');
        }
        return texts.toString();
    }

    /**
     * Turns the device: the screen is made anew from its saved state. Android then shows the
     * managed dialog that was showing again; Robolectric does not, so this does it.
     */
    private void rotate() {
        // Dialog id 2 is the track info dialog that trackInfo opens; it is read from the old
        // activity before recreate replaces it.
        Dialog info = shadowOf(activity).getDialogById(2);
        controller.recreate();
        activity = controller.get();
        // Only a dialog that is still showing is shown again, so rotating with no dialog open just
        // recreates the screen.
        if (info != null && info.isShowing()) {
            activity.showDialog(2);
        }
        host.run(0);
    }

    @Test
    public void opensWithTitleTracksAndControls() {
        launch(new Intent());
        assertEquals("Quran Audio", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // The list holds three rows, An-Nas, Al-Fatiha and Live recitation, in the order the later
        // tests rely on.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());
        assertEquals("Live recitation", ((TextView) row(2).findViewById(R.id.row_title)).getText());
        // Before anything plays, the title reads "No track" and both clocks read 0:00.
        assertEquals("No track 0:00 0:00", text(R.id.track_title) + " " + text(R.id.time_current) + " "
                + text(R.id.time_total));
        assertTrue(shown(R.id.play) && !shown(R.id.pause) && shown(R.id.prev) && shown(R.id.next)
                && shown(R.id.indicator_shuffle) && shown(R.id.indicator_repeat) && shown(R.id.seekbar));
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollowTheService() {
        launch(new Intent());
        AudioService service = host.get(AudioService.class);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // A bare performClick bypasses the helpers, so host.run(0) has to be called by hand after
        // it.
        row(1).performClick();
        host.run(0);
        assertTrue(service.isPlaying() && row(1).isActivated() && shown(R.id.pause) && !shown(R.id.play));
        // The 3000 ms duration set in startHost shows as 0:03 and as the seek bar's max.
        assertEquals("Al-Fatiha 0:03 3000", text(R.id.track_title) + " " + text(R.id.time_total) + " "
                + seekBar.getMax());
        // Moving the main looper clock on by one second moves the shown time to 0:01 and the bar
        // to at least 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 1000);

        click(R.id.pause);
        assertTrue(service.isPaused() && shown(R.id.play) && !shown(R.id.pause));
        // Half a second after pausing, the current time is invisible; pressing play makes it
        // visible again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying() && shown(R.id.pause) && shown(R.id.time_current));

        // Next from row 1 reaches the live stream in row 2, and prev returns to Al-Fatiha.
        click(R.id.next);
        assertEquals("Live recitation", text(R.id.track_title));
        assertTrue(row(2).isActivated() && service.isStreaming());
        click(R.id.prev);
        assertEquals("Al-Fatiha", text(R.id.track_title));

        // DPAD_RIGHT moves a SeekBar by its key increment, which Android sets to max/20 for a
        // large max: 3000 / 20 = 150, so the service seeks to at least 150 ms and the clock still
        // reads 0:00.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        host.run(0);
        assertTrue(service.getCurrentPosition() >= 150 && service.getCurrentPosition() < 1000);
        assertEquals("0:00 150", text(R.id.time_current) + " " + seekBar.getProgress());

        // Stop from the options menu leaves the title visible but empty, hence "" rather than "-".
        menu(R.id.stop);
        assertTrue(service.isStopped() && shown(R.id.play) && !shown(R.id.pause));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenusAreFollowedAndKept() {
        launch(new Intent());
        AudioService service = host.get(AudioService.class);
        ImageView prev = (ImageView) activity.findViewById(R.id.prev);
        // The shuffle indicator toggles the service's mode, shows a toast, and takes the same
        // colour filter as the prev button while on; the menu entry then turns it back to
        // sequential.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(prev.getColorFilter(), ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // One tap on repeat selects repeating one track and shows the repeat-one icon; the menu
        // then selects all tracks.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // Destroying and relaunching checks that the last choices were kept: the plain repeat icon
        // tinted like prev, and both menu items checked.
        controller.pause().stop().destroy();
        launch(new Intent());
        repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(((ImageView) activity.findViewById(R.id.prev)).getColorFilter(), repeat.getColorFilter());
        android.view.Menu options = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked() && options.findItem(R.id.shuffle_mode_off).isChecked());
    }

    /**
     * Reads a row's title; like row, it needs the row to be on screen.
     */
    private String rowTitle(int index) {
        return ((TextView) row(index).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void shuffledRowsShowTheOrderThatTapsAndNextPlay() {
        launch(new Intent());
        AudioService service = host.get(AudioService.class);
        // A row is tapped first so that shuffling happens while a track is playing.
        row(1).performClick();
        host.run(0);
        // Each tap toggles shuffle, so the loop repeats until shuffle is on and the first two
        // items are no longer An-Nas then Al-Fatiha; a shuffle that kept that start could not tell
        // the shown order from the original one.
        do {
            click(R.id.indicator_shuffle);
        } while (service.getShuffleMode() != Playlist.ShuffleMode.SHUFFLE
                || service.getPlaylist().getItem(0).title.equals("An-Nas") && service.getPlaylist().getItem(1).title.equals("Al-Fatiha"));
        // The rows must list the titles in the playlist's shuffled order.
        for (int i = 0; i < 3; i++) {
            assertEquals(service.getPlaylist().getItem(i).title, rowTitle(i));
        }
        // Tapping the top row plays that row's title, and next plays the second row's title, so
        // taps and next follow the order shown.
        row(0).performClick();
        host.run(0);
        assertEquals(rowTitle(0), service.getCurrentItem().title);
        click(R.id.next);
        assertEquals(rowTitle(1), service.getCurrentItem().title);
    }

    @Test
    @Config(qualifiers = "h280dp")
    public void goToCurrentTrackScrollsToThePlayingRow() {
        launch(new Intent());
        // With nothing playing, the menu entry only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
        row(0).performClick();
        host.run(0);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.scrollToPosition(2);
        host.run(0);
        assertNull(list.findViewHolderForAdapterPosition(0));
        // Once row 0 plays, the menu brings it back into view, activated; a toast count of 1 shows
        // this second use raised no toast.
        menu(R.id.goto_current_track);
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.isActivated());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void longPressShowsTrackInfoOfLiveStreamAssetAndRemoteFile() throws Exception {
        // Robolectric prepares a managed dialog only when it makes it (Android: each time it is
        // shown), so the stream, whose result the screen puts in the dialog there, comes first.
        launch(new Intent());
        String stream = trackInfo(2);
        assertTrue(stream, stream.startsWith("Live recitation\n\nQuran Reciter - Al-Kawthar|-|-|-|Stream is online\n"
                + "Listeners: ") && stream.endsWith("\nMaximum listeners: 32\nBitrate: 32 kbps|A live stream.|"));
        // The re-shown dialog on the recreated screen must carry the same texts, including the
        // stream lookup result.
        rotate();
        assertEquals(stream, shownTrackInfo());
        // Rows 0 and 1 then show their own tags and descriptions, with the shoutcast field hidden.
        assertEquals("An-Nas|Quran Reciter|Juz Amma|2019|-|Bundled with the app.|", trackInfo(0));
        assertEquals("Al-Fatiha|Quran Reciter|Juz Amma|2020|-|The opening chapter.|", trackInfo(1));
    }

    @Test
    public void failedLookupsShowTheToastOrRememberTheBadStatusPage() throws Exception {
        launch(new Intent());
        // The adapter's items are changed in place, so later lookups use the new addresses.
        AudioListAdapter tracks = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        // Pointing row 1 at an address the host does not serve makes its lookup fail, which shows
        // the toast.
        tracks.getItem(1).uri = HOST + "/missing.mp3";
        longPress(1, R.string.audio_context_menu_track_info);
        await(() -> "Unable to get the track info.".equals(ShadowToast.getTextOfLatestToast()));

        final AtomicInteger asked = new AtomicInteger();
        // A local server on a free loopback port answers /7.html with an HTML page and counts how
        // often it is asked.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] body = "<html><body>Server is busy</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            tracks.getItem(2).uri = "http://localhost:" + server.getAddress().getPort() + "/stream";
            // With that page as the only answer, the dialog shows only the title and description.
            assertEquals("Live recitation|-|-|-|-|A live stream.|", trackInfo(2));
            // A second lookup must not ask the server again: asked stays at 1, so the first answer
            // is remembered.
            trackInfo(2);
            assertEquals(1, asked.get());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop(0);
        }
    }

    @Test
    public void setsNotificationSoundAfterAskingForBothPermissions() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The copied track is written to the stream registered for this MediaStore entry, so its
        // bytes can be counted; storage is reported as mounted first.
        Uri stored = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(stored, copied);
        // Listens for the RINGTONE_SET broadcast that ends the flow.
        Broadcasts broadcasts = new Broadcasts(SetRingtoneService.PREFIX + "RINGTONE_SET");
        // Write-settings starts out refused, so picking a sound and confirming sends the user to
        // the system settings page first.
        writeSettings(AppOpsManager.MODE_ERRORED);
        launch(new Intent());

        longPress(0, R.string.audio_context_menu_notification_sound);
        confirm();
        // The settings page is opened for a result, with this app's package as its data.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:net.ixrevio.quranmp3",
                settings.intent.getAction() + " " + settings.intent.getData());
        // The op is allowed before the result arrives, and the screen then asks for storage with
        // request code 2; the result code passed is 0.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE + " 2", storage.requestedPermissions[0] + " " + storage.requestCode);
        // The grant is made in the shadow first, so a later permission check agrees with the
        // result passed in.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.until(() -> !broadcasts.received.isEmpty());

        // The notification default now points at the MediaStore entry, 10368 bytes were written to
        // it, and the broadcast's RINGTONE_TYPE is 2, RingtoneManager.TYPE_NOTIFICATION.
        assertEquals(stored, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(10368, copied.size());
        assertEquals(2, broadcasts.received.get(0).getIntExtra(SetRingtoneService.PREFIX + "RINGTONE_TYPE", 0));
    }

    @Test
    public void refusedPermissionsSetNoSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        launch(new Intent());
        longPress(0, R.string.audio_context_menu_alarm_sound);
        confirm();
        // Coming back from settings with the op still refused must not lead to a storage
        // permission request.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 0, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // With the op allowed, the same pick reaches the storage request, which is then denied.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        longPress(0, R.string.audio_context_menu_alarm_sound);
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // After the denial no service is started and no alarm sound is set.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this process's uid and the app's package.
        shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(0);
    }

    @Test
    public void sharesATrackAndWhatPlays() {
        launch(new Intent());
        // With nothing playing, the menu's share text is only the app phrase; sharing a row, or
        // sharing while a track plays, adds the title and its address.
        menu(R.id.share);
        assertEquals("Listening to Quran MP3", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        longPress(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain Listening to Al-Fatiha " + HOST + "/episode1.mp3",
                share.getAction() + " " + share.getType() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
        row(2).performClick();
        host.run(0);
        menu(R.id.share);
        assertEquals("Listening to Live recitation " + HOST + "/stream",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrackOnceBound() {
        // AutoPlayTrack 2 makes the screen play row 2, the stream, once launch has let the host
        // run.
        launch(new Intent().putExtra("AutoPlayTrack", 2));
        assertTrue(host.get(AudioService.class).isStreaming() && host.get(AudioService.class).isPlaying());
        assertEquals("Live recitation", text(R.id.track_title));
    }
}
