/*
 * IntentService that handles one request at a time on its worker thread. readFile builds a map at
 * the default cache size from the app-private file. The map is registered with AudioCacheService
 * before the reply broadcast goes out, so a receiver of LOADED can find it there.
 * AudioCacheUpdater reuses readFile.
 */
package net.ixrevio.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file named by FILENAME into a map, registers the map under that name with
 * AudioCacheService.putCacheMap and answers LOADED, FILE_NOT_FOUND or ERROR, echoing the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap readFile(Context context, String fileName) throws IOException {
        // Records beyond this capacity are evicted while reading, deleting their cached files, and
        // no listener is told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        InputStream in = context.openFileInput(fileName);
        try {
            map.read(in);
        } finally {
            // The stream is closed even when the read fails partway.
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.INTENT_EXTRA_FILENAME);
        String event;
        try {
            AudioCacheService.putCacheMap(fileName, readFile(this, fileName));
            event = "LOADED";
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            event = "ERROR";
        }
        Intent reply = new Intent("net.ixrevio.quranmp3.AudioCacheLoader.broadcast." + event);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
