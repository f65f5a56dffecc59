/*
 * Saves a cache map to an app-private file in the background. onHandleIntent goes foreground with
 * savingNotification and looks up the map that AudioCacheService holds for FILENAME. If one is
 * found, it is handed to writeFile, and the outcome is then broadcast locally. AudioCacheUpdater
 * shares writeFile and savingNotification.
 */
package net.ixrevio.quranmp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that cache file, as a
 * foreground service, and answers SAVED, CANCELLED (no such map) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Writes a new file and puts it in place of the old one, so readers never see half a file. */
    static void writeFile(Context context, String fileName, AudioCacheMap map) throws IOException {
        // The temp file is made in the same folder as the target, so the rename stays within one
        // file system.
        File temp = File.createTempFile(fileName, ".tmp", context.getFilesDir());
        OutputStream out = new FileOutputStream(temp);
        try {
            map.write(out);
        } finally {
            // Closed before the rename, so all bytes are written before the file takes the old
            // one's place.
            out.close();
        }
        if (!temp.renameTo(context.getFileStreamPath(fileName))) {
            // After a failed rename the old file is left as it was and the temp file is removed.
            temp.delete();
            throw new IOException("Unable to write " + fileName);
        }
    }

    /** The notification shown while a cache file is written. */
    static Notification savingNotification(Context context) {
        // Posts on the "audio_cache" channel; setOnlyAlertOnce keeps a repeated post of this
        // notification from alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
        String fileName = intent.getStringExtra(AudioCacheService.INTENT_EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
        // CANCELLED is kept when AudioCacheService holds no map under this name.
        String event = "CANCELLED";
        if (map != null) {
            try {
                writeFile(this, fileName, map);
                event = "SAVED";
            } catch (IOException e) {
                event = "ERROR";
            }
        }
        Intent reply = new Intent("net.ixrevio.quranmp3.AudioCacheSaver.broadcast." + event);
        // Only FILENAME is sent back, not the request's other extras.
        reply.putExtra(AudioCacheService.INTENT_EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
