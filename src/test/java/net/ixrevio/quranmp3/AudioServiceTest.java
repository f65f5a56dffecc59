/*
 * Drives AudioService with command intents through Robolectric's ServiceController and checks the
 * local broadcasts it sends back, along with its getters. bindWithPlaylist runs before each case.
 * It makes every media source report 3000 ms, creates the service with a START intent, takes the
 * instance from its binder and gives it a three-track playlist built from the Audio521225 resource
 * arrays. send and start turn an action into a startCommand and read states from STATE_CHANGED
 * broadcasts in the order the service sends them, such as Preparing followed by Playing.
 */
package net.ixrevio.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Track 1 resolves to this URI, as the position broadcast shows, and
     * aTrackThatCannotBePlayedIsAnError makes exactly this source fail.
     */
    private static final String REMOTE = "http://localhost:8765/episode1.mp3";

    /**
     * Registered when the instance is built, before any command, so no broadcast is missed.
     * Broadcasts nobody has awaited stay queued, which lets a case await TRACK_CHANGED after
     * reading the states.
     */
    private final Broadcasts broadcasts = new Broadcasts(AudioService.STATE_CHANGED,
            AudioService.NOW_PLAYING_TEXT_CHANGED, AudioService.POSITION_CHANGED,
            AudioService.TRACK_CHANGED, AudioService.ERROR);
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private int startId;

    @Before
    public void bindWithPlaylist() {
        // Each source gets duration 3000 ms and no preparation delay, so getDuration returns 3000
        // and a prepared track plays once the looper idles. The repeat case idles 3 s so a track
        // can end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Intent start = new Intent("net.ixrevio.quranmp3.audio.action.START").putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        service = ((LocalBinder<AudioService>) controller.get().onBind(start)).serviceRef.get();
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = "Audio521225/playlist_0";
        playlist = builder.addTracks(RuntimeEnvironment.getApplication(), R.array.Audio521225_track_files,
                R.array.Audio521225_track_titles, R.array.Audio521225_track_descriptions,
                R.array.Audio521225_track_types).build();
        service.setPlaylist(playlist);
    }

    /**
     * Each call pre-increments startId, so every command carries a new start id; -1 goes with
     * actions that name no track. Only the first STATE_CHANGED after the command is returned.
     */
    private String send(String action, int trackIndex) throws InterruptedException {
        Intent intent = new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        controller.withIntent(intent).startCommand(0, ++startId);
        return broadcasts.await(AudioService.STATE_CHANGED).getStringExtra(AudioService.EXTRA_STATE);
    }

    /** Sends an action that starts a track; returns the state after Preparing. */
    private String start(String action, int trackIndex) throws InterruptedException {
        // The first state must be Preparing; actions that skip preparation, such as a resume, go
        // through send instead.
        assertEquals("Preparing", send(action, trackIndex));
        return broadcasts.await(AudioService.STATE_CHANGED).getStringExtra(AudioService.EXTRA_STATE);
    }

    private String play(int trackIndex) throws InterruptedException {
        return start(service.getPlayAction(), trackIndex);
    }

    @Test
    public void playsATrackAndTellsWhatPlays() throws Exception {
        assertEquals("Playing", play(1));
        assertEquals(1, broadcasts.await(AudioService.TRACK_CHANGED)
                .getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertEquals("Al-Fatiha", broadcasts.await(AudioService.NOW_PLAYING_TEXT_CHANGED)
                .getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
        // One POSITION_CHANGED carries both the file URI and the seek position, which is 0 right
        // after playback starts.
        Intent position = broadcasts.await(AudioService.POSITION_CHANGED);
        assertEquals(REMOTE, position.getStringExtra(AudioService.EXTRA_FILE));
        assertEquals(0, position.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(3000, service.getDuration());
        // The service also writes its state into the Playlist object it was given.
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
    }

    @Test
    public void playsAssetsAndLiveStreams() throws Exception {
        assertEquals("Playing", play(0));
        assertTrue(service.isPlayingLocal());
        assertEquals("Playing", play(2));
        assertTrue(service.isStreaming());
    }

    @Test
    public void pausesAndResumes() throws Exception {
        play(1);
        assertEquals("Paused", send(service.getPauseAction(), -1));
        // Resuming goes through send: after PAUSE, a PLAY on the same index reports Playing first,
        // with no Preparing, and keeps the same item object.
        assertEquals("Playing", send(service.getPlayAction(), 1));
        assertSame(playlist.getItem(1), service.getCurrentItem());
    }

    @Test
    public void stops() throws Exception {
        play(1);
        assertEquals("Stopped", send(service.getStopAction(), -1));
        assertTrue(service.isStopped() && !service.isPrepared());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() throws Exception {
        play(1);
        // Under the default repeat mode NEXT moves from 1 to 2. With ALL_TRACKS it wraps from 2 to
        // 0, and PREVIOUS wraps from 0 back to 2.
        assertEquals("Playing", start(service.getNextAction(), -1));
        assertEquals(2, service.playingIndex);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals("Playing", start(service.getNextAction(), -1));
        assertEquals(0, service.playingIndex);
        assertEquals("Playing", start(service.getPreviousAction(), -1));
        assertEquals(2, service.playingIndex);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, 3 s of main looper time lets the 3000 ms track finish, and the service
        // prepares index 2 again instead of advancing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Preparing", broadcasts.await(AudioService.STATE_CHANGED)
                .getStringExtra(AudioService.EXTRA_STATE));
        assertEquals(2, service.playingIndex);
    }

    @Test
    public void aTrackThatCannotBePlayedIsAnError() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        // setDataSource on REMOTE throws, so the first state is Stopped with no Preparing before
        // it, and ERROR names the track title.
        assertEquals("Stopped", send(service.getPlayAction(), 1));
        assertEquals("Unable to play Al-Fatiha",
                broadcasts.await(AudioService.ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayForAPlaylistNotHereWaitsForItsLoad() throws Exception {
        service.setPlaylist(null);
        // With no playlist set, a PLAY carrying the playlist id and track 1 leaves the service
        // stopped until the static onPlaylistLoaded delivers that playlist.
        controller.withIntent(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id)).startCommand(0, 1);
        assertTrue(service.isStopped());
        AudioService.onPlaylistLoaded(playlist);
        assertEquals("Preparing", broadcasts.await(AudioService.STATE_CHANGED)
                .getStringExtra(AudioService.EXTRA_STATE));
        assertSame(playlist.getItem(1), service.getCurrentItem());
    }
}
