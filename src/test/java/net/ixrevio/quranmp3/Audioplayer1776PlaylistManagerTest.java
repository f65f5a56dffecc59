/*
 * Runs the shared ManagerJobs sequence on Audioplayer_1599481776_d09ed9e399_PlaylistManager with
 * its prefix and saved-file name. The arrays passed are the ones named after this player, in the
 * files, titles, descriptions and types order that ManagerJobs.expand puts into the EXPAND extras.
 */
package net.ixrevio.quranmp3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer1776PlaylistManagerTest {

    @Test
    public void loadsExpandsSavesAndCancels() throws Exception {
        ManagerJobs.check(Audioplayer_1599481776_d09ed9e399_PlaylistManager.class,
                Audioplayer_1599481776_d09ed9e399_PlaylistManager.getPrefix(),
                "Audioplayer_1599481776_d09ed9e399_playlist.json",
                new int[] {R.array.Audioplayer_1599481776_d09ed9e399_track_files,
                        R.array.Audioplayer_1599481776_d09ed9e399_track_titles,
                        R.array.Audioplayer_1599481776_d09ed9e399_track_descriptions,
                        R.array.Audioplayer_1599481776_d09ed9e399_track_types});
    }
}
