/*
 * Drives the podcast list screen and the episode screen as a user would. ServiceHost delivers
 * every started intent to AudioService, AudioCacheService and the playlist manager, and runs the
 * main looper. Each opened screen is kept in screens so tearDown can take it through pause, stop
 * and destroy. The list is always screens.get(0). ShadowMediaPlayer gets a provider that records
 * each data source into played, so tests can tell streaming from playing the downloaded file.
 * Waits go through host.until, so background work such as downloads and feed expansion can finish
 * between checks.
 */
package net.ixrevio.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The podcast list and episode screens, run as a user runs them, with the services they use. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreensTest {

    /**
     * The first episode's stream URL; it is compared with what the player was given and used as
     * the key into AudioCacheService.
     */
    private static final String EPISODE1 = "http://localhost:8765/episode1.mp3";

    private ServiceHost host;
    /**
     * Every controller opened, in order: index 0 is the list and the last entry is the screen on
     * top, which back() relies on.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Data sources the media player was asked to play, in order, filled by the provider installed
     * in setUp.
     */
    private final List<DataSource> played = new ArrayList<>();
    private Podcast37022 list;

    @Before
    public void setUp() throws Exception {
        StandInHost.start();
        host = new ServiceHost();
        // The current playlist is static, so it is cleared here to keep one test's playlist out of
        // the next.
        Podcast37022_PlaylistManager.setCurrentPlaylist(null);
        // The shadow calls this for each data source set on a player; MediaInfo reports a duration
        // of 60000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
    }

    @After
    public void tearDown() {
        // Screens go down before host.stop destroys the services they are bound to.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        host.stop();
    }

    /**
     * setup takes the activity through create, start and resume; the host is then run so services
     * started during creation receive their intents.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        screens.add(screen);
        host.run(10);
        return screen;
    }

    private Podcast37022 openList() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        list = open(Podcast37022.class, launch).get();
        // Three rows means the feed's three episodes are loaded and bound; until keeps delivering
        // intents and running the looper meanwhile.
        host.until(() -> rows().size() == 3);
        return list;
    }

    private RecyclerView recycler() {
        return (RecyclerView) list.findViewById(R.id.recycler);
    }

    /** Each row's title, date and status, as shown. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView recycler = recycler();
        // The RecyclerView is measured and laid out by hand at 480 by 800 so it creates and binds
        // its child rows; otherwise getChildCount can stay 0 and rows would come back empty.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            TextView date = (TextView) row.findViewById(R.id.row_date);
            // A hidden date is written as "-", which tells a hidden date apart from an empty shown
            // one; for example, a row whose date was set to "" comes out as "Al-Ikhlas|-|".
            rows.add(text(row, R.id.row_title) + "|" + (date.getVisibility() == View.VISIBLE ? date.getText() : "-")
                    + "|" + text(row, R.id.row_status));
        }
        return rows;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Taps the row and opens the episode screen the list starts. */
    private Podcast37022_Episode tapRow(int position) {
        recycler().getChildAt(position).performClick();
        // Tapping a row only records a started activity, so the intent is taken from the shadow,
        // checked, and then opened through open() so it actually runs.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast37022_Episode.class.getName(), intent.getComponent().getClassName());
        return open(Podcast37022_Episode.class, intent).get();
    }

    /** Back from the episode screen to the list, which Android stopped while the episode covered it. */
    private void back() {
        // Replays Android's order when returning from one activity to another. The list is first
        // put into the stopped state it would have had while covered. Then the episode pauses, the
        // list restarts and resumes, and only then is the episode stopped and destroyed. The list
        // must still be at index 0.
        ActivityController<?> episode = screens.remove(screens.size() - 1);
        screens.get(0).pause().stop();
        episode.pause();
        screens.get(0).restart().resume();
        episode.stop().destroy();
        host.run(10);
    }

    private static ContextMenu longPress(View view) {
        // createContextMenu fills the builder through the view's context-menu callbacks, as a long
        // press would, without needing a real popup.
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        return menu;
    }

    private static List<String> titles(ContextMenu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private void choose(Activity activity, ContextMenu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                // Called on the activity directly, as the framework does after the user taps a
                // context item.
                activity.onContextItemSelected(menu.getItem(i));
                host.run(10);
                return;
            }
        }
        // Fails naming the titles actually offered, so a missing entry shows what the menu held.
        throw new AssertionError(title + " not in " + titles(menu));
    }

    private static MenuItem option(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void select(Activity activity, int id) {
        // performIdentifierAction reports whether an item with that id was found and acted on, so
        // the assert catches an option that is absent or not handled.
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
        host.run(10);
    }

    private AudioService player() {
        return host.get(AudioService.class);
    }

    /**
     * Actions carry their component's prefix, so only the ending is matched; host.started holds
     * every intent delivered since the host was made, unless a test clears it.
     */
    private boolean startedAction(String suffix) {
        for (Intent intent : host.started) {
            if (intent.getAction() != null && intent.getAction().endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void listExpandsTheFeedSavesItReloadsItAndRefreshes() throws Exception {
        openList();
        assertEquals("Quran Podcast", list.getSupportActionBar().getTitle().toString());
        assertEquals("[Al-Fatiha|Sep 7, 2020|, Al-Ikhlas|Sep 8, 2020|, Al-Kawthar|Sep 9, 2020|]",
                rows().toString());
        host.until(() -> Podcast37022_PlaylistManager.readStatus(list) == PlaylistStatus.SAVED);
        assertTrue(list.getFileStreamPath("Podcast37022_playlist.json").exists());

        // The first list is destroyed and the record of started intents cleared, so the next
        // launch is judged on its own: with a saved playlist file it must LOAD, not EXPAND.
        screens.remove(0).pause().stop().destroy();
        host.started.clear();
        openList();
        assertFalse(startedAction("action.EXPAND"));
        assertTrue(startedAction("action.LOAD"));

        // the spinner is looked at before the manager runs, which may end the expansion at once
        assertTrue(((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0));
        // The refresh item must show its spinner action view at once.
        assertNotNull(MenuItemCompat.getActionView(option(list, R.id.refresh)));
        // Refresh is done only when the saved status is back and the spinner has been taken off
        // again.
        host.until(() -> Podcast37022_PlaylistManager.readStatus(list) == PlaylistStatus.SAVED
                && MenuItemCompat.getActionView(option(list, R.id.refresh)) == null);
        assertTrue(startedAction("action.EXPAND"));
        assertEquals(3, rows().size());
    }

    @Test
    public void episodeStreamsPausesSeeksAndKeepsThePosition() throws Exception {
        openList();
        Podcast37022_Episode episode = tapRow(0);
        episode.findViewById(R.id.play).performClick();
        // Playing needs the PLAY intent delivered to AudioService, which until does on each pass
        // by running the host.
        host.until(() -> player().isPlaying());
        assertEquals(Arrays.asList(DataSource.toDataSource(EPISODE1)), played);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", text(episode, R.id.status_text));

        episode.findViewById(R.id.pause).performClick();
        host.until(() -> player().isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Calls the listener as if the user dragged to 1500 with fromUser true; the seek must
        // reach both the player and the cache's stored progress.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.run(10);
        assertEquals(1500, player().getCurrentPosition());
        AudioCacheService cache = host.get(AudioCacheService.class);
        // The reopened screen below must show this same 1500, now that the first screen and the
        // player are gone.
        assertEquals(1500, cache.getProgress(EPISODE1));
        select(episode, R.id.stop);
        host.until(() -> player().isStopped());

        back();
        episode = tapRow(0);
        assertEquals(1500, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        // 1500 ms is shown as 0:01, whole seconds rounded down.
        assertEquals("0:01", text(episode, R.id.time_current));
        episode.findViewById(R.id.play).performClick();
        host.until(() -> player().isPlaying());
        // At least 1500, since playback may already have moved past the restored position when it
        // is read.
        assertTrue(player().getCurrentPosition() >= 1500);
    }

    @Test
    public void downloadModeDownloadsThenPlaysTheFileAndOffersCancelAndDelete() throws Exception {
        openList();
        final Podcast37022_Episode episode = tapRow(0);
        ActivityController<?> screen = screens.get(1);
        // Opening preferences only records a started activity, so the setting is written directly
        // and the episode screen is cycled through stop and resume so it reads DOWNLOAD again.
        select(episode, R.id.preferences);
        Intent preferences = shadowOf(episode).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), preferences.getComponent().getClassName());
        android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(episode).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        screen.pause().stop().restart().start().resume();
        host.run(10);

        // Every status text the screen shows, in order, so transient states such as the download
        // progress can be checked after the fact.
        final List<String> status = new ArrayList<>();
        ((TextView) episode.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            public void afterTextChanged(Editable s) {
                status.add(s.toString());
            }
        });
        episode.findViewById(R.id.play).performClick();
        final AudioCacheService cache = host.get(AudioCacheService.class);
        // An ERROR cache state also ends the wait, so a failed download stops waiting at once and
        // the assertion below prints the statuses seen.
        host.until(() -> player().isPlaying() || cache.getStatus(EPISODE1) == CacheItem.CacheState.ERROR);
        assertEquals(status.toString(), AudioService.PlaybackState.Playing, player().getPlaybackState());
        String file = cache.getFilePath(EPISODE1);
        assertTrue(new java.io.File(file).exists());
        // In download mode the player gets the cached file's path, not the stream URL.
        assertEquals(Arrays.asList(DataSource.toDataSource(file)), played);
        assertEquals("Queued for download", status.get(0));
        assertTrue(status.toString(), status.contains("Downloading 10.37 kB of 10.37 kB"));
        assertEquals("Downloaded", text(episode, R.id.status_text));

        back();
        // Back on the list, the row shows the playing state and the go-to-current-track option is
        // offered.
        assertEquals("Al-Fatiha|Sep 7, 2020|Playing", rows().get(0));
        assertTrue(option(list, R.id.goto_current_track).isVisible());
        ContextMenu menu = longPress(recycler().getChildAt(0));
        assertTrue(titles(menu).containsAll(Arrays.asList("Pause", "Stop")));
        choose(list, menu, "Stop");
        host.until(() -> player().isStopped());
        menu = longPress(recycler().getChildAt(0));
        // Once stopped, a downloaded episode's menu offers Play, not Stream, plus deletion of the
        // download.
        assertEquals("[Play, Delete download]", titles(menu).toString());
        choose(list, menu, "Play");
        host.until(() -> player().isPlaying());
        // The second play also uses the downloaded file.
        assertEquals(DataSource.toDataSource(file), played.get(1));

        final Podcast37022_Episode playing = tapRow(0);
        // On the episode screen, Delete download is found by long-pressing the pause button.
        choose(playing, longPress(playing.findViewById(R.id.pause)), "Delete download");
        host.until(() -> !new java.io.File(file).exists() && "Deleted".equals(text(playing, R.id.status_text)));

        // an episode whose download does not end before it is cancelled
        Podcast37022_PlaylistManager.getCurrentPlaylist().getItem(1).uri = "http://localhost:8765/stream";
        final Podcast37022_Episode endless = tapRow(1);
        endless.findViewById(R.id.play).performClick();
        host.until(() -> text(endless, R.id.status_text).startsWith("Downloading "));
        choose(endless, longPress(endless.findViewById(R.id.play)), "Cancel download");
        host.until(() -> "Download cancelled".equals(text(endless, R.id.status_text)));
    }

    @Test
    public void listLongPressMenuStreamsPausesRewindsAndStops() throws Exception {
        openList();
        // With nothing playing and nothing downloaded, streaming is the only entry.
        assertEquals("[Stream]", titles(longPress(recycler().getChildAt(0))).toString());
        choose(list, longPress(recycler().getChildAt(0)), "Stream");
        host.until(() -> player().isPlaying());
        // Runs the looper for 1500 ms so playback has been going for a while before the menu is
        // read.
        host.run(1500);
        ContextMenu menu = longPress(recycler().getChildAt(0));
        assertTrue(titles(menu).containsAll(Arrays.asList("Pause", "Stop", "Rewind")));
        choose(list, menu, "Pause");
        host.until(() -> player().isPaused());
        assertFalse(titles(longPress(recycler().getChildAt(0))).contains("Pause"));
        choose(list, longPress(recycler().getChildAt(0)), "Rewind");
        // Rewind must put both the player and the stored progress back at 0.
        assertEquals(0, player().getCurrentPosition());
        assertEquals(0, host.get(AudioCacheService.class).getProgress(EPISODE1));
        choose(list, longPress(recycler().getChildAt(0)), "Stop");
        host.until(() -> player().isStopped());
    }

    @Test
    public void goToCurrentTrackAndStopActOnWhatPlays() throws Exception {
        openList();
        choose(list, longPress(recycler().getChildAt(1)), "Stream");
        host.until(() -> player().isPlaying());
        assertTrue(option(list, R.id.goto_current_track).isVisible());
        select(list, R.id.goto_current_track);
        // On the list, go-to-current-track starts the episode screen for the track that is
        // playing, index 1 here.
        assertEquals(1, shadowOf(list).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));

        Podcast37022_Episode episode = tapRow(0);
        assertTrue(option(episode, R.id.goto_current_track).isVisible());
        select(episode, R.id.goto_current_track);
        // On an episode screen opened for row 0, the same option switches the screen in place to
        // the playing second track.
        assertEquals("Al-Ikhlas", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        select(episode, R.id.stop);
        host.until(() -> player().isStopped());

        choose(list, longPress(recycler().getChildAt(2)), "Stream");
        host.until(() -> player().isPlaying());
        // The list's own stop option stops whatever is playing.
        select(list, R.id.stop);
        host.until(() -> player().isStopped());
    }

    @Test
    public void anEpisodeOutOfRangeShowsNothingAndPlaysNothing() throws Exception {
        openList();
        Podcast37022_Episode episode = open(Podcast37022_Episode.class,
                new Intent(list, Podcast37022_Episode.class).putExtra("TRACK_INDEX", 3)).get();
        assertEquals("", text(episode, R.id.title_text));
        host.started.clear();
        episode.findViewById(R.id.play).performClick();
        host.run(10);
        // Play on an out-of-range episode must start no service at all.
        assertTrue(host.started.isEmpty());
        ContextMenu menu = longPress(recycler());
        // populateContextMenu with that same index 3 must add nothing.
        list.populateContextMenu(menu, 3);
        assertEquals(0, menu.size());
    }

    @Test
    public void datesTheFeedGivesUnreadableAreShownAsGivenAndEmptyOnesHidden() throws Exception {
        openList();
        Playlist playlist = Podcast37022_PlaylistManager.getCurrentPlaylist();
        // An empty date is hidden and a date that cannot be read is shown exactly as given; the
        // adapter is notified so rows are rebound with the changed items.
        playlist.getItem(1).date = "";
        playlist.getItem(2).date = "last Ramadan";
        recycler().getAdapter().notifyDataSetChanged();
        assertEquals("[Al-Fatiha|Sep 7, 2020|, Al-Ikhlas|-|, Al-Kawthar|last Ramadan|]", rows().toString());
        Podcast37022_Episode episode = tapRow(2);
        assertEquals("last Ramadan", text(episode, R.id.date_text));
    }

    @Test
    public void aDownloadThatFailsShowsTheServersAnswer() throws Exception {
        android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        openList();
        Podcast37022_PlaylistManager.getCurrentPlaylist().getItem(2).uri = "http://localhost:8765/missing.mp3";
        final Podcast37022_Episode episode = tapRow(2);
        episode.findViewById(R.id.play).performClick();
        host.until(() -> text(episode, R.id.status_text).startsWith("Error"));
        // One more run so that any later status update would have replaced the first Error text
        // before the exact message is compared.
        host.run(10);
        assertEquals("Error: Server answered 404 Not Found", text(episode, R.id.status_text));
        // A failed download must never reach the player.
        assertTrue(played.isEmpty());
    }

    @Test
    public void tappingAnEpisodeOpensIt() throws Exception {
        openList();
        Podcast37022_Episode episode = tapRow(1);
        assertEquals("Al-Ikhlas", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("Sep 8, 2020", text(episode, R.id.date_text));
        assertEquals("The chapter of sincerity.", text(episode, R.id.description_text));
        assertEquals("0:03", text(episode, R.id.time_total));
    }
}
