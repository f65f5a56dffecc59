/*
 * Checks how Playlist moves between tracks under each repeat mode with shuffle on, and how
 * PlaylistBuilder turns a feed URL into tracks. feed makes a builder with one track of type feed,
 * and building it reads that URL, so those cases call StandInHost.start() first. build returns
 * null when no tracks result.
 */
package net.ixrevio.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    private static Playlist.PlaylistBuilder feed(String url) {
        return new Playlist.PlaylistBuilder("Podcast37022/podcast_playlist_3", null).addTracks(
                new String[] {url}, new String[] {"Feed"}, new String[] {""}, new String[] {"feed"});
    }

    @Test
    public void repeatAndShuffleAtTheEnds() {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist playlist = builder.addTracks(RuntimeEnvironment.getApplication(),
                R.array.Audio521225_track_files,
                R.array.Audio521225_track_titles, R.array.Audio521225_track_descriptions,
                R.array.Audio521225_track_types).build();
        // Shuffle leaves the order unknown, so the URIs are kept as a set and no position is
        // assumed.
        HashSet<String> tracks = new HashSet<String>(Arrays.asList(playlist.getUri(0), playlist.getUri(1),
                playlist.getUri(2)));
        playlist.setCurrentIndex(2);
        // With the default repeat mode, neither advance mode moves past the last track, and
        // previous stops at the first.
        assertFalse(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertFalse(playlist.next(Playlist.AdvanceMode.MANUAL));
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        AudioItem first = playlist.getCurrentItem();
        // ONE_TRACK repeats the current item only on an automatic advance. Previous from 0 wraps
        // to 2, and a manual next from 2 wraps to 0.
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertSame(first, playlist.getCurrentItem());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps an automatic advance from 2 to 0, and the same three URIs remain
        // afterwards.
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(tracks, new HashSet<String>(Arrays.asList(playlist.getUri(0), playlist.getUri(1),
                playlist.getUri(2))));
        AudioItem current = playlist.getCurrentItem();
        // Reshuffling keeps the current item current.
        playlist.shuffle();
        assertSame(current, playlist.getCurrentItem());
    }

    @Test
    public void feedItemsBecomeTracks() throws Exception {
        StandInHost.start();
        Playlist episodes = feed("http://localhost:8765/feed.xml").build();
        assertEquals(3, episodes.size());
        AudioItem first = episodes.getItem(0);
        assertEquals("Al-Fatiha", first.title);
        assertEquals("Mon, 07 Sep 2020 10:00:00 +0000", first.date);
        assertEquals("Quran Reciter", first.artist);
        assertEquals("Quran Recitations", first.album);
        assertTrue(first.isStreamable() && !first.type.isLiveStream());
        // Each episode's duration comes from its own feed item: 2, 3 and 2.
        assertEquals(2, first.duration);
        assertEquals(3, episodes.getItem(1).duration);
        assertEquals(2, episodes.getItem(2).duration);
    }

    @Test
    public void aMalformedOrMissingFeedExpandsToNothing() throws Exception {
        StandInHost.start();
        // A URL that holds no feed and a missing one both build null rather than an empty
        // playlist.
        assertNull(feed("http://localhost:8765/episode3.mp3").build());
        assertNull(feed("http://localhost:8765/missing.xml").build());
    }
}
