/*
 * Runs one request per Intent on the IntentService's worker thread. It opens the track from an
 * asset, an http URL or a local path, and store() copies it into the media store. It then makes
 * the new entry the default for the requested type and sends one local broadcast. Listeners always
 * get RINGTONE_TYPE, so they can tell which setting succeeded or failed.
 */
package net.ixrevio.quranmp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it to the sounds of
 * that kind in the media store, makes it the default, and broadcasts RINGTONE_SET or ERROR
 * (both with RINGTONE_TYPE).
 */
public class SetRingtoneService extends IntentService {

    /**
     * Namespaces the extras read here and the broadcast actions sent. Senders and receivers must
     * build keys with this same prefix.
     */
    static final String PREFIX = "net.ixrevio.quranmp3.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to the ringtone, so store() then picks the ringtones
        // directory.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The action starts as success and is switched to ERROR only in the catch, so exactly one
        // broadcast is sent either way.
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // An asset path gets the folder prefixed when one is given. For example, folder "a"
            // and uri "b.mp3" open "a/b.mp3". Non-asset uris starting with "http" are downloaded,
            // and anything else is read as a file path.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : item.uri.startsWith("http") ? Downloader.open(item.uri) : new FileInputStream(item.uri);
            Uri uri;
            try {
                uri = store(in, item, type);
            } finally {
                in.close();
            }
            // A SecurityException from here or from the media store is reported as ERROR, like an
            // IOException.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | SecurityException e) {
            result.setAction(PREFIX + "ERROR");
        }
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the track into the media store as a sound of the given type; gives its uri. */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        // Any type other than notification or alarm goes to the ringtones directory.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file keeps the source's last path segment as its name; "x/y/001.mp3" gives
        // "001.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        File file = null;
        // From Android 10, the row is inserted first with a display name and relative path, and
        // the bytes are written through its uri afterwards. Earlier versions write the file first
        // and insert its path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            // Before Android 10 the media store takes the file where it lies
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + name);
        }
        // A null file marks the Android 10+ branch, where the bytes have not yet been written.
        if (file == null) {
            copy(in, getContentResolver().openOutputStream(uri));
        }
        return uri;
    }

    /**
     * Copies in 8 KB chunks until end of stream and always closes out; in stays open for the
     * caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
