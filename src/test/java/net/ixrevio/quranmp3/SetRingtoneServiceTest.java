/*
 * Runs SetRingtoneService's intent handling twice on the test thread, once with an asset that
 * exists and once with one that does not. The content resolver shadow routes writes to the media
 * store URI with id 1 into a byte buffer, so the copied asset can be measured. A local broadcast
 * receiver records each reply as its action suffix and ringtone type. The first item must be
 * copied, inserted as a notification sound and made the default notification ringtone; the second
 * must only report ERROR.
 */
package net.ixrevio.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "net.ixrevio.quranmp3.SetRingtoneService.";

    @Test
    public void setsAssetAsDefaultNotificationSoundAndReportsMissingOne() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> told = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records each broadcast as its suffix and type, e.g. "RINGTONE_SET 2", where 2 is
                // RingtoneManager.TYPE_NOTIFICATION.
                told.add(intent.getAction().substring(PREFIX.length()) + " " + intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
            }
        }, filter);
        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        // The service's insert is expected to come back under id 1, so the output stream is
        // registered at that URI ahead of time.
        Uri stored = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        shadowOf(app.getContentResolver()).registerOutputStream(stored, copied);

        SetRingtoneService service = Robolectric.setupService(SetRingtoneService.class);
        // onHandleIntent is called directly, so each item's work is done by the time the call
        // returns rather than on a worker thread.
        service.onHandleIntent(intent(new AudioItem("an-nas.mp3", "An-Nas", "", AudioItem.TrackType.ASSET)));
        service.onHandleIntent(intent(new AudioItem("gone.mp3", "Gone", "", AudioItem.TrackType.ASSET)));
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so it is
        // idled before the replies are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(stored, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(10368, copied.size());
        assertEquals(true, shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues()
                .getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // Replies arrive in call order, and the missing asset's ERROR carries the same
        // notification type.
        assertEquals("[RINGTONE_SET 2, ERROR 2]", told.toString());
    }

    private static Intent intent(AudioItem item) {
        return new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "")
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
    }
}
