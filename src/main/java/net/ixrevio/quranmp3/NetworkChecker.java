/*
 * Answers from a static application context set once by init(). The policy methods
 * canValidateCache and canQueueDownloads simply forward to the storage and network checks.
 */
package net.ixrevio.quranmp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * Static checks of the device state the audio cache depends on: network for downloads, external
 * storage for the cache folder. AudioCacheService hands it the application context when created.
 */
final class NetworkChecker {

    /**
     * Stored as the application context, so the static field does not hold an activity alive.
     */
    private static Context appContext;

    private NetworkChecker() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    static boolean isNetworkAvailable() {
        // Gives false until init() has run, instead of failing.
        if (appContext == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        // A network that exists but is still connecting counts as unavailable.
        return info != null && info.isConnected();
    }

    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Cached files can be checked against the disk only while the storage is there. */
    static boolean canValidateCache() {
        return isStorageAvailable();
    }

    /** Queued downloads can be started only with a network. */
    static boolean canQueueDownloads() {
        return isNetworkAvailable();
    }

    /** The cache folder on external storage. */
    static File getCacheDirectory() {
        // Needs init() first, because appContext is read here without a null check.
        return new File(appContext.getExternalCacheDir(), "audio");
    }
}
