/*
 * Handles one SET_DOWNLOADED request per intent on the IntentService worker, in the foreground
 * with the saver's notification. It prefers the live map from AudioCacheService, so the change
 * lands in the map already in use. Otherwise it reads the file through AudioCacheLoader.readFile,
 * and it starts a fresh map when no file exists. The updated map is written back with
 * AudioCacheSaver.writeFile.
 */
package net.ixrevio.quranmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import net.ixrevio.quranmp3.CacheItem.CacheState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records in the cache file AUDIO_CACHE_FILENAME (its map in memory if
 * AudioCacheService still holds one) that KEY was downloaded to PATH, and saves the file. Answers
 * SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
        String fileName = intent.getStringExtra(AudioCacheService.INTENT_EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.INTENT_EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.INTENT_EXTRA_PATH);
        String event = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readFile(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Only the file's name is stored; getFilePath rebuilds the full path from the cache
            // directory.
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            // On a live map this can call its status listener, here on the worker thread.
            map.setStatus(key, CacheState.DOWNLOADED);
            AudioCacheSaver.writeFile(this, fileName, map);
        } catch (IOException | IllegalArgumentException e) {
            event = "ERROR";
        }
        Intent reply = new Intent("net.ixrevio.quranmp3.AudioCacheUpdater.broadcast." + event);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
