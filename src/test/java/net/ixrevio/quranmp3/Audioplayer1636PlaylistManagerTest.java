/*
 * Runs the shared ManagerJobs sequence on Audioplayer_1599481636_bc7200e179_PlaylistManager under
 * its own prefix and saved-file name. The four arrays are the Podcast37022 resources, in the
 * files, titles, descriptions and types order that ManagerJobs.expand reads.
 */
package net.ixrevio.quranmp3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer1636PlaylistManagerTest {

    @Test
    public void loadsExpandsSavesAndCancels() throws Exception {
        ManagerJobs.check(Audioplayer_1599481636_bc7200e179_PlaylistManager.class,
                Audioplayer_1599481636_bc7200e179_PlaylistManager.getPrefix(),
                "Audioplayer_1599481636_bc7200e179_playlist.json",
                new int[] {R.array.Podcast37022_track_files, R.array.Podcast37022_track_titles,
                        R.array.Podcast37022_track_descriptions, R.array.Podcast37022_track_types});
    }
}
