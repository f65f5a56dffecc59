/*
 * Hands Audio521225_PlaylistManager, its prefix, the playlist file name and the four Podcast37022
 * track arrays (files, titles, descriptions, types) to ManagerJobs.check, which does all the
 * checking.
 */
package net.ixrevio.quranmp3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio521225PlaylistManagerTest {

    @Test
    public void loadsExpandsSavesAndCancels() throws Exception {
        ManagerJobs.check(Audio521225_PlaylistManager.class, Audio521225_PlaylistManager.getPrefix(),
                "Audio521225_playlist.json",
                new int[] {R.array.Podcast37022_track_files, R.array.Podcast37022_track_titles,
                        R.array.Podcast37022_track_descriptions, R.array.Podcast37022_track_types});
    }
}
