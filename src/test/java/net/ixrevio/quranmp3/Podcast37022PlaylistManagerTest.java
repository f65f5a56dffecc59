package net.ixrevio.quranmp3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast37022PlaylistManagerTest {

    @Test
    public void loadsExpandsSavesAndCancels() throws Exception {
        ManagerJobs.check(Podcast37022_PlaylistManager.class, Podcast37022_PlaylistManager.getPrefix(),
                "Podcast37022_playlist.json",
                new int[] {R.array.Podcast37022_track_files, R.array.Podcast37022_track_titles,
                        R.array.Podcast37022_track_descriptions, R.array.Podcast37022_track_types});
    }
}
