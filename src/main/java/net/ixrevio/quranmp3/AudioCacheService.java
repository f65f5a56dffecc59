/*
 * Keeps a per-file map of audio URIs to cached downloads and coordinates the helper services that
 * download audio, save and load those maps, and update maps that are not current. Requests arrive
 * as intents in onStartCommand or as direct calls on the bound instance. Downloads go to
 * FileDownloader, whose local broadcasts FileDownloaderReceiver turns into status changes and
 * DOWNLOADED broadcasts; downloads for other files are also passed on to AudioCacheUpdater. Maps
 * reach AudioCacheSaver and AudioCacheLoader by file name through the static cacheMaps registry.
 * Saver replies are matched against savingFileName, and loader replies against loadingFileName or
 * currentFileName. Every status change stamps lastChangeTime, which saveIfChanged compares with
 * lastSaveTime, and the foreground notification is removed when activeDownloadCount falls to zero.
 */
package net.ixrevio.quranmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import net.ixrevio.quranmp3.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements StatusCallback by forwarding reads and writes to currentMap. Each accessor falls back
 * to a neutral value (-1, NONE, an empty string, false or an empty item) when currentMap is null,
 * which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements StatusCallback {

    /**
     * Receivers for each helper service's local broadcasts. Each is created and registered once in
     * onCreate, then unregistered and set to null in onDestroy, so a null field means not
     * registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file that currentMap belongs to; the empty string means none has been
     * chosen. Download and cancel intents carry this name, and downloader replies carrying the
     * same name count as being for the current file.
     */
    private String currentFileName = "";

    /**
     * Optional extra listener that broadcastListener forwards each status change to, after
     * broadcasting it.
     */
    private StatusCallback.StatusListener statusListener;

    /**
     * Name of the save in progress, or empty. startSaver skips a request for the same name, and
     * the saver receiver ignores replies for any other name.
     */
    private String savingFileName;
    /**
     * Millis of the last status change and of the last matched SAVED reply; isChangedSinceSave is
     * true only while the first is later. Both start at 0, so nothing counts as changed until some
     * status changes.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Name of the load in progress, or empty. startLoader skips a repeat request for it, and
     * CANCELLED, FILE_NOT_FOUND and ERROR replies for a normal load are matched against it.
     */
    private String loadingFileName;
    /**
     * A file name to load once the running save ends. The saver receiver starts and clears it on
     * any matched reply, and startLoader clears it when it loads that name directly.
     */
    private String pendingFileName = "";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs handed to the downloader and not yet resolved. The set is created on first use and
     * reset to null whenever it becomes empty, so isPendingDownload tests for null rather than for
     * size.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the service in the foreground. A decrement that takes it below
     * zero is clamped back to 0, and reaching 0 saves changes and stops the foreground state.
     */
    private int activeDownloadCount;

    /**
     * Static registry from cache file name to map, created lazily by putCacheMap as a
     * ConcurrentHashMap. It outlives any one service instance and is how the saver, the loader and
     * findDownloadedFile reach maps by name.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    // Cache map of the currently selected cache file
    private AudioCacheMap currentMap;

    /**
     * Instance field initializers run before this body, so mapListener is already set when the
     * first map is built. The map's status listener is attached later, in onCreate.
     */
    public AudioCacheService(){
        this.currentMap = new AudioCacheMap( AudioCacheService.defaultCacheSize(), mapListener );
        this.currentFileName = "";
        this.pendingFileName = "";
    }

    /**
     * Size argument passed to each AudioCacheMap this service creates.
     */
    static int defaultCacheSize(){
        return 1024;
    }

    /**
     * Assigned in onCreate. Every broadcast helper sends through it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Attached as the change listener to each map the service makes current. A successful delete
     * becomes a DELETED broadcast; a failed one becomes an ERROR broadcast whose message names the
     * path.
     */
    private AudioCacheMap.MapChangeListener mapListener = new AudioCacheMap.MapChangeListener(){
        @Override
        public void onDeleted(String key, String path, boolean success) {
            // Reports the result of deleting a cached file
            if( success ){
                broadcastDeleted( key, path );
            } else {
                broadcastErrorFor( key, getString( R.string.unable_to_delete_file, path ) );
            }
        }
    };

    /**
     * startForeground reuses the same notification id, so repeated downloads share one foreground
     * notification while the count records how many are outstanding.
     */
    private void showForegroundNotification(Notification notification){
        // Every download that startDownload queues adds one here. Each completion, cancel or error
        // for a pending or current-file URI takes one back off. At zero, the map is saved and the
        // foreground notification is removed.
        activeDownloadCount++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Static entry point for callers that may or may not hold a running instance. The intent route
     * sends no file name, so onStartCommand falls back to currentFileName. ONLY_IF_CHANGED makes
     * the intent route skip the save when nothing changed, which matches what saveIfChanged does
     * on the direct route.
     */
    static void saveCache(Context context, AudioCacheService service){
        if( service != null ) {
            // Save directly through the running instance
            service.saveIfChanged();
        } else {
            // Otherwise ask the service to save through an intent
            Intent intent = new Intent("net.ixrevio.quranmp3.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra(INTENT_EXTRA_ONLY_IF_CHANGED, true );
            context.startService(intent);
        }
    }

    /**
     * Registers map under fileName, or removes the entry when map is null; a null or empty name is
     * ignored. Example: putCacheMap("a", m) followed by putCacheMap("a", null) leaves no entry for
     * "a".
     */
    public static void putCacheMap(String fileName, AudioCacheMap map){
        if( fileName != null && fileName.length() > 0 ){

            if( cacheMaps == null ) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if( cacheMaps != null ) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }

        }
    }

    /**
     * The flag is kept in the service's private preferences under a key built from the file name.
     * isNotFound reads the same key, and mergeAndDelete skips any file it finds marked.
     */
    private static void markNotFound(Context context, String fileName){
        // Remember that this cache file could not be found
        if( fileName != null && fileName.length() > 0 ){
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE );
            if( sp != null ){
                SharedPreferences.Editor spe = sp.edit();
                if( spe != null ){
                    spe.putBoolean( "notfound_" + fileName, true );
                    spe.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver as a foreground service for one file, with only the name in the
     * intent, so the registry entry has to be written before the intent is sent. A second call for
     * the name already in savingFileName does nothing. A call for another name replaces
     * savingFileName, and replies for the earlier save are then ignored.
     */
    private void startSaver(String fileName, AudioCacheMap map){
        if( fileName != null && fileName.length() > 0 ){
            if( map != null ){
                if( ! fileName.equals( this.savingFileName ) ) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // Share the map with AudioCacheSaver through the static map
                    AudioCacheService.putCacheMap( fileName, map );
                    intent.putExtra(INTENT_EXTRA_FILENAME, fileName);
                    this.savingFileName = fileName;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Makes fileName the current file. If a map is registered under it, that map gets this
     * service's listeners and becomes current; when mergeCurrent is set and it is a different map,
     * it first merges the current map. Otherwise a fresh empty map is registered under the name
     * and a load is started, and a later LOADED for that name comes back into this method.
     * Example: with u in the current map, selectFile("b", true) and a different map registered
     * under "b" makes b's map merge the current one.
     */
    private void selectFile(String fileName, boolean mergeCurrent){
        AudioCacheMap map = AudioCacheService.findCacheMap( fileName );

        if( map != null ){
            map.mapChangeListener = mapListener;
            map.statusListener = broadcastListener;

            // The identity check stops a map from merging itself when the registered map is
            // already the current one.
            if( mergeCurrent && currentMap != null && map != currentMap ) {
                map.merge(currentMap);
            }
            currentMap = map;
        } else {
            currentMap = new AudioCacheMap( AudioCacheService.defaultCacheSize(), mapListener );
            currentMap.statusListener = broadcastListener;

            AudioCacheService.putCacheMap( fileName, currentMap );

            startLoader(fileName);
        }
        currentFileName = fileName;
    }

    /**
     * Reads the flag that markNotFound stores. A null or empty name, or missing preferences,
     * counts as not marked.
     */
    private static boolean isNotFound(Context context, String fileName){
    boolean result = false;
        if( fileName != null && fileName.length() > 0 ) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE );
            if (sp != null) {
                result = sp.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }

    /** The path of a downloaded copy of uri that is on disk, in any cache map; null if none. */
    static String findDownloadedFile(String uri){
        // Searches every registered map, not only the current one. A map that lists the URI as
        // cached but whose file is gone is skipped, and the search goes on.
        if( cacheMaps != null ){
            for( AudioCacheMap map : cacheMaps.values() ){
                if( map.isCached(uri) && new File(map.getFilePath(uri)).exists() ){
                    return map.getFilePath(uri);
                }
            }
        }
        return null;
    }

    /**
     * Looks up the static registry. Returns null for an empty name and before any map has been
     * registered.
     */
    public static AudioCacheMap findCacheMap(String fileName){
    AudioCacheMap result = null;
        if( fileName != null && fileName.length() > 0 ){
            if( cacheMaps != null ){
                result = cacheMaps.get( fileName );
            }
        }
        return result;
    }

    /**
     * Saves the current map under currentFileName only when a status changed after the last SAVED
     * reply. Called when downloads drain to zero, from saveCache and in onDestroy.
     */
    private void saveIfChanged(){
        if( isChangedSinceSave() ){
            startSaver(currentFileName, currentMap);
        }
    }

    /**
     * Tells listeners that startDownload found the file already on disk, so no download was
     * queued.
     */
    private void broadcastAlreadyInCache(String uri, String path){
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction("net.ixrevio.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(INTENT_EXTRA_FROM_URI, uri);
        intentBroadcast.putExtra(INTENT_EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intentBroadcast);
    }

    /**
     * Used by setCurrentFile before it switches files, so changes to the outgoing file's map are
     * written under that file's own name.
     */
    private void saveCurrentFile(){
        // Store the current map under the current file name and save it
        AudioCacheService.putCacheMap(currentFileName, currentMap);

        saveFile(currentFileName);
    }

    /**
     * Extra keys shared by the intents sent to the helper services and by the broadcasts this
     * service sends and receives. A value only arrives when sender and receiver use the same key.
     */
    public static final String INTENT_EXTRA_FILENAME                = "net.ixrevio.quranmp3.extra.FILENAME";
    public static final String INTENT_EXTRA_FILE                    = "net.ixrevio.quranmp3.extra.FILE";
    public static final String INTENT_EXTRA_STATUS                  = "net.ixrevio.quranmp3.extra.STATUS";
    public static final String INTENT_EXTRA_ERROR_MESSAGE           = "net.ixrevio.quranmp3.extra.ERROR_MESSAGE";
    public static final String INTENT_EXTRA_ONLY_IF_CHANGED         = "net.ixrevio.quranmp3.extra.ONLY_IF_CHANGED";
    public static final String INTENT_EXTRA_MERGE_AND_DELETE        = "net.ixrevio.quranmp3.extra.MERGE_AND_DELETE";
    public static final String INTENT_EXTRA_AUDIO_CACHE_FILENAME    = "net.ixrevio.quranmp3.extra.AUDIO_CACHE_FILENAME";
    public static final String INTENT_EXTRA_FROM_URI                = "net.ixrevio.quranmp3.extra.FROM_URI";
    public static final String INTENT_EXTRA_TO_PATH                 = "net.ixrevio.quranmp3.extra.TO_PATH";
    public static final String INTENT_EXTRA_KEY                     = "net.ixrevio.quranmp3.extra.KEY";
    public static final String INTENT_EXTRA_PATH                    = "net.ixrevio.quranmp3.extra.PATH";
    public static final String INTENT_EXTRA_TIMESTAMP               = "net.ixrevio.quranmp3.extra.TIMESTAMP";
    public static final String INTENT_EXTRA_OVERWRITE               = "net.ixrevio.quranmp3.extra.OVERWRITE";
    public static final String INTENT_EXTRA_ACCEPT_HEADER           = "net.ixrevio.quranmp3.extra.ACCEPT_HEADER";
    public static final String INTENT_EXTRA_UNACCEPTABLE_MIME_TYPES = "net.ixrevio.quranmp3.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String INTENT_EXTRA_PROGRESS_BYTES          = "net.ixrevio.quranmp3.extra.PROGRESS_BYTES";
    public static final String INTENT_EXTRA_TOTAL_BYTES             = "net.ixrevio.quranmp3.extra.TOTAL_BYTES";
    public static final String INTENT_EXTRA_AUTOPLAY                = "net.ixrevio.quranmp3.extra.AUTOPLAY";
    public static final String INTENT_EXTRA_AUTOPLAY_INTENT         = "net.ixrevio.quranmp3.extra.AUTOPLAY_INTENT";

    /**
     * Example: a status change at 5000 ms after a SAVED reply at 4000 ms makes this true until the
     * next SAVED reply stamps a later time.
     */
    private boolean isChangedSinceSave(){
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and then reused, so content text and progress set by one download update stay on
     * the shared builder for the next. The channel id has to match the channel that onCreate
     * creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder(){
        if( notificationBuilder == null ){
            notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), "audio_cache" );
            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set collapses duplicates, so a URI reported as DOWNLOADING after being queued is stored
     * only once.
     */
    private void addPendingDownload(String uri){
        if( pendingDownloads == null ){
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Returns -1 when no map is current; otherwise the map's stored value for the URI.
     */
    @Override
    public final int getProgress(String uri){
        int result = -1;
        if( currentMap != null ){
            result = currentMap.getProgress( uri );
        }
        return result;
    }

    /**
     * Writes to the current map only and is dropped when no map is current; the same holds for
     * setProgressAndStatus, setStatus and setCached.
     */
    public final void setProgress(String uri, int positionMs){
        if( currentMap != null ){
            currentMap.setProgress(uri, positionMs);
        }
    }

    public final void setProgressAndStatus(String uri, int positionMs, CacheState status){
        if( currentMap != null ){
            currentMap.setProgressAndStatus( uri, positionMs, status );
        }
    }

    /**
     * Used both for downloads into the current map and for downloads completed through
     * AudioCacheUpdater for another file.
     */
    final void broadcastDownloaded(String uri, String path){
        // Notify of downloaded media
        //
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction("net.ixrevio.quranmp3.AudioCache.broadcast.DOWNLOADED");
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(INTENT_EXTRA_FROM_URI, uri);
        intentBroadcast.putExtra(INTENT_EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intentBroadcast);
    }

    public final void setStatus(String uri, CacheState status){
        if( currentMap != null ){
            currentMap.setStatus( uri, status );
        }
    }

    /**
     * Never overwrites and passes no autoplay action.
     */
    public final boolean download(String uri, boolean autoPlay){
        return startDownload( uri, false, autoPlay, null );
    }

    /**
     * Returns true when the URI is already pending, when it is cached with its file still on disk,
     * or when a download was handed to FileDownloader. It returns false with no map, with an empty
     * URI, or with no network. The foreground notification is shown only for a queued download.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoplayAction){
        boolean result = false;

        // A URI that is already pending is not queued again, and no counter changes.
        if( isPendingDownload(uri) ){
            // do not return false if the file is already being downloaded
            result = true;
        } else {
            if (currentMap != null) {
                if (uri != null && uri.length() > 0) {
                    // A cached entry whose file is missing from disk leaves result false, so the
                    // URI is downloaded again. With overwrite set, this check is skipped.
                    if( !overwrite && currentMap.isCached(uri) ) {
                        String path = currentMap.getFilePath(uri);
                        File file = new File(path);
                        if (file.exists()) {
                            currentMap.setStatus(uri, CacheState.READY);
                            broadcastAlreadyInCache(uri, path);
                            result = true;
                        }
                    }
                    if (!result) {
                        // Without a network nothing is queued and false is returned; the status
                        // stays as it was.
                        if (NetworkChecker.isNetworkAvailable()) {
                            // The notification is posted and counted before the intent is sent, so
                            // the matching completion, cancel or error reply has a count to take
                            // back.
                            Notification notification = getNotificationBuilder().setContentText("").build();
                            showForegroundNotification(notification);

                            currentMap.setStatus(uri, CacheState.QUEUED);

                            // Creates the target directory if it is missing. mkdirs returns false
                            // when the directory already exists, and that result is not used.
                            String dirPath = currentMap.getDirectory();
                            File dir = new File( dirPath );
                            dir.mkdirs();
                            // A new file name is assigned before the intent is built, so TO_PATH
                            // names the fresh file rather than an older one.
                            String fileName = currentMap.newFileName(uri);
                            currentMap.setFileName(uri, fileName);

                            Intent intentDownloadFile = new Intent(this, FileDownloader.class);

                            intentDownloadFile.putExtra(INTENT_EXTRA_FROM_URI, uri);
                            intentDownloadFile.putExtra(INTENT_EXTRA_TO_PATH, currentMap.getFilePath(uri));
                            intentDownloadFile.putExtra(INTENT_EXTRA_ACCEPT_HEADER, "audio/*");
                            intentDownloadFile.putExtra( INTENT_EXTRA_AUTOPLAY, autoPlay);
                            // Carries the current file name so the downloader's broadcasts can be
                            // matched against currentFileName when they arrive.
                            intentDownloadFile.putExtra( INTENT_EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                            intentDownloadFile.putExtra( INTENT_EXTRA_TIMESTAMP, System.currentTimeMillis() );

                            if( autoplayAction != null ) {
                                intentDownloadFile.putExtra(INTENT_EXTRA_AUTOPLAY_INTENT, autoplayAction);
                            }

                            // The downloader is told not to overwrite on every request; the
                            // overwrite argument only controls the already-cached check above.
                            // HTML responses are listed as unacceptable for this audio request.
                            intentDownloadFile.putExtra(INTENT_EXTRA_OVERWRITE, false);
                            ArrayList<String> unacceptableTypes = new ArrayList<>();
                            unacceptableTypes.add("text/html");
                            intentDownloadFile.putStringArrayListExtra(INTENT_EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableTypes);

                            startService(intentDownloadFile);
                            addPendingDownload(uri);
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Empty string when no map is current.
     */
    public final String getCacheDirectory(){
    String result = "";
        if( currentMap != null ){
            result = currentMap.getDirectory();
        }
        return result;
    }

    /**
     * NONE when no map is current.
     */
    @Override
    public final CacheState getStatus(String uri){
    CacheState result = CacheState.NONE;
        if( currentMap != null ){
            result = currentMap.getStatus(uri);
        }
        return result;
    }

    /**
     * Sent both by mapListener and by the delete callback in deleteCache.
     */
    final void broadcastDeleted(String uri, String path){
        Intent intent = new Intent();
        intent.setAction("net.ixrevio.quranmp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FROM_URI, uri);
        intent.putExtra(INTENT_EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setCached(String uri, boolean cached){
        if( currentMap != null ){
            currentMap.setCached( uri, cached );
        }
    }

    /**
     * Each bind returns a LocalBinder around this instance, which is how callers reach the public
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Carries an empty FILE extra and neither a URI nor a message, unlike broadcastErrorFor.
     */
    final void broadcastError(){
        // Generic error without a message
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction( "net.ixrevio.quranmp3.AudioCache.broadcast.ERROR" );
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(INTENT_EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intentBroadcast);

    }

    /**
     * Starts AudioCacheLoader for one file unless that name is already loading; a null or empty
     * name does nothing. Clears pendingFileName when it names the same file, so the saver receiver
     * will not start that load a second time.
     */
    final void startLoader(String fileName){
        if( fileName != null && fileName.length() > 0 ) {
            if( ! fileName.equals( this.loadingFileName ) ) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(INTENT_EXTRA_FILENAME, fileName);
                this.loadingFileName = fileName;
                startService(intent);
                if( fileName.equals( pendingFileName ) ) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Error broadcast for one URI, carrying a readable message.
     */
    final void broadcastErrorFor(String uri, String message){
        Intent intent = new Intent();
        intent.setAction( "net.ixrevio.quranmp3.AudioCache.broadcast.ERROR" );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_ERROR_MESSAGE, message );
        intent.putExtra(INTENT_EXTRA_FROM_URI, uri );
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets up the broadcast manager, the network checker, the notification channel and the four
     * receivers. The broadcast helpers and startDownload rely on these, so this has to run before
     * them.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.init(this);
        notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

        // Notification channels exist only from Android O. Low importance, secret lockscreen
        // visibility and no badge, lights or vibration keep the download notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The constructor already created a map. A missing or EMPTY map is replaced with a new
        // one before the status listener is attached.
        if( currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap( AudioCacheService.defaultCacheSize(), mapListener );
        }
        // From here on, status changes on this map go through broadcastListener.
        currentMap.statusListener = broadcastListener;

        // Each receiver is registered once, guarded by its field, and listens only for its
        // helper's actions with the default category that every broadcast here adds.
        if( downloaderReceiver == null ) {
            IntentFilter dlIntentFilter = new IntentFilter("net.ixrevio.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            dlIntentFilter.addAction("net.ixrevio.quranmp3.FileDownloader.broadcast.DOWNLOADING");
            dlIntentFilter.addAction("net.ixrevio.quranmp3.FileDownloader.broadcast.PROGRESS");
            dlIntentFilter.addAction("net.ixrevio.quranmp3.FileDownloader.broadcast.CANCELLED");
            dlIntentFilter.addAction("net.ixrevio.quranmp3.FileDownloader.broadcast.ERROR");
            dlIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, dlIntentFilter);
            }
        }

        if( saverReceiver == null ){
            IntentFilter saverIntentFilter = new IntentFilter("net.ixrevio.quranmp3.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("net.ixrevio.quranmp3.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("net.ixrevio.quranmp3.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // Starting from an empty name means no save is treated as in progress.
                this.savingFileName = "";
            }
        }

        if( loaderReceiver == null ){
            IntentFilter cacheIntentFilter = new IntentFilter("net.ixrevio.quranmp3.AudioCacheLoader.broadcast.LOADED");
            cacheIntentFilter.addAction("net.ixrevio.quranmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            cacheIntentFilter.addAction("net.ixrevio.quranmp3.AudioCacheLoader.broadcast.CANCELLED");
            cacheIntentFilter.addAction("net.ixrevio.quranmp3.AudioCacheLoader.broadcast.ERROR");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, cacheIntentFilter);
                this.loadingFileName = "";
            }
        }

        if( updaterReceiver == null ){
            IntentFilter updaterIntentFilter = new IntentFilter("net.ixrevio.quranmp3.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("net.ixrevio.quranmp3.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("net.ixrevio.quranmp3.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if( updaterReceiver != null ) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    /**
     * Unregisters the receivers first, then saves if anything changed. The listeners are detached
     * and currentMap dropped only after that, because saveIfChanged needs currentMap and
     * currentFileName.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if( saverReceiver != null ) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if( loaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if( updaterReceiver != null ) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This must stay ahead of the line that clears currentMap, since the saver is handed the
        // map through the registry.
        saveIfChanged();

        if( currentMap != null ){
            currentMap.statusListener = null;
            currentMap.mapChangeListener = null;
        }

        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; unknown actions are ignored. START_NOT_STICKY means the
     * system does not recreate the service after killing it unless new intents arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if( action.equals("net.ixrevio.quranmp3.AudioCache.action.START") ){
            // Nothing to do

        } else
        if( action.equals("net.ixrevio.quranmp3.AudioCache.action.SAVE_CACHE") ){
            String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);

            if( fileName == null || fileName.length() == 0 ){
                // without a usable name, save under the current file name
                //
                if( currentFileName != null && currentFileName.length() > 0 ){
                    fileName = currentFileName;
                }
            }

            // Saves whenever ONLY_IF_CHANGED is absent. When it is set, the save happens only if a
            // status changed since the last save. A name still empty here makes startSaver do
            // nothing.
            if( ! intent.getBooleanExtra(INTENT_EXTRA_ONLY_IF_CHANGED, false) || isChangedSinceSave() ) {
                saveFile( fileName );
            }

        } else
        if( action.equals("net.ixrevio.quranmp3.AudioCache.action.LOAD_CACHE") ){

            String fileName = intent.getStringExtra( INTENT_EXTRA_FILENAME );

            // Falls back to currentFileName when no name is given. Loading alone does not switch
            // files; the loaded map is adopted only if its name is still current when LOADED
            // arrives.
            if( ( fileName == null || (fileName.length() == 0 ) ) && currentFileName != null && currentFileName.length() > 0 ){
                fileName = currentFileName;
            }
            startLoader( fileName );

        } else
        if( action.equals("net.ixrevio.quranmp3.AudioCache.action.SET_ITEM") ){
            // Nothing to do

        } else {
        // Same checks as a direct startDownload call, but the boolean result is dropped.
        if( action.equals("net.ixrevio.quranmp3.AudioCache.action.DOWNLOAD") ){
            String uri = intent.getStringExtra( INTENT_EXTRA_FROM_URI );
            boolean overwrite = intent.getBooleanExtra( INTENT_EXTRA_OVERWRITE, false );
            boolean autoPlay = intent.getBooleanExtra( INTENT_EXTRA_AUTOPLAY, false );
            PendingIntent autoplayIntent = intent.getParcelableExtra( INTENT_EXTRA_AUTOPLAY_INTENT );
            startDownload( uri, overwrite, autoPlay, autoplayIntent );

        } else
        if( action.equals("net.ixrevio.quranmp3.AudioCache.action.DELETE") ){
            // The result of deleteCache is dropped here as well.
            String fromUri = intent.getStringExtra( INTENT_EXTRA_FROM_URI );
            deleteCache( fromUri );

        }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind on later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Saves the current map under whatever name is given; startSaver ignores a null or empty name.
     */
    private void saveFile(String fileName) {
        startSaver(fileName, currentMap);
    }

    /**
     * Finishes downloads that were completed for a file other than the current one, once
     * AudioCacheUpdater reports back by key. Only a key still pending is removed and subtracted
     * from activeDownloadCount, and reaching zero saves changes and leaves the foreground.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /*
         * Receives the SAVED, CANCELLED and ERROR broadcasts of AudioCacheUpdater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("net.ixrevio.quranmp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(INTENT_EXTRA_KEY);

                if( key != null && key.length() > 0 ) {
                    String path = intent.getStringExtra(INTENT_EXTRA_PATH);
                    boolean autoPlay = intent.getBooleanExtra( INTENT_EXTRA_AUTOPLAY, false );

                    // The autoplay action arrives in the forwarded extras; a cancelled
                    // PendingIntent is ignored.
                    if( autoPlay ){
                        PendingIntent autoPlayIntent = intent.getParcelableExtra( INTENT_EXTRA_AUTOPLAY_INTENT );
                        if( autoPlayIntent != null ){
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // Only a pending key changes the count. Either way, DOWNLOADED is broadcast
                    // for the key.
                    if( isPendingDownload(key) ){
                        pendingDownloads.remove( key );
                        if( pendingDownloads.isEmpty() ){
                            pendingDownloads = null;
                        }

                        broadcastDownloaded( key, path );

                        activeDownloadCount--;

                        // Example: two queued downloads make the count 2. The first reply brings
                        // it to 1, and the second brings it to 0, which saves any changes and
                        // removes the notification.
                        if( activeDownloadCount <= 0 ){

                            activeDownloadCount = 0;
                            saveIfChanged();

                            stopForeground(true);

                        }
                    } else {
                        broadcastDownloaded( key, path );
                    }

                }
            } else
            if("net.ixrevio.quranmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error replies from the updater only clean up pending state; no
                // broadcast is sent for them here.
                String key = intent.getStringExtra(INTENT_EXTRA_KEY);

                if( key != null && key.length() > 0 ) {

                    if( isPendingDownload( key ) ){
                        pendingDownloads.remove(key);
                        if( pendingDownloads.isEmpty() ){
                            pendingDownloads = null;
                        }

                        activeDownloadCount--;

                        if( activeDownloadCount <= 0 ){
                            activeDownloadCount = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }

                    }
                }

            } else
            if("net.ixrevio.quranmp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(INTENT_EXTRA_KEY);

                if( key != null && key.length() > 0 ) {

                    if( isPendingDownload( key ) ){
                        pendingDownloads.remove(key);
                        if( pendingDownloads.isEmpty() ){
                            pendingDownloads = null;
                        }

                        activeDownloadCount--;

                        if( activeDownloadCount <= 0 ){
                            activeDownloadCount = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

            }

        }
    }

    /**
     * Deletes the downloaded file for a URI in the current map and marks the entry not cached with
     * status READY. Returns true whenever the entry is cached, even when the path is empty and
     * nothing is done. Returns false with no map, an empty URI, no network or an uncached entry.
     */
    public final boolean deleteCache(final String fromUri){
        boolean result = false;
        if( currentMap != null ){
            if( fromUri != null && fromUri.length() > 0 ){
                if( NetworkChecker.isNetworkAvailable() ){
                    if( currentMap.isCached(fromUri) ) {
                        final String path = currentMap.getFilePath(fromUri);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                // Deletion runs asynchronously. The map update and the DELETED or
                                // ERROR broadcast happen in the callback, after this method has
                                // already returned true.
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                                    @Override
                                    public void onComplete(boolean success) {
                                        if (success) {
                                            currentMap.setCached(fromUri, false);
                                            currentMap.setStatus(fromUri, CacheState.READY);

                                            broadcastDeleted( fromUri, path );

                                        } else {
                                            broadcastErrorFor( fromUri, getString( R.string.unable_to_delete_file, path ) );
                                        }
                                    }
                                }).execute(path);

                            } else {
                                // A file that is already gone is only unmarked, with no broadcast.
                                currentMap.setCached(fromUri, false);
                                currentMap.setStatus(fromUri, CacheState.READY);
                            }
                        }
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Falls back to CacheItem.empty() when no map is current.
     */
    public final CacheItem getItem( String uri ){
        if( currentMap != null ){
            return currentMap.getItem(uri);
        }

        return CacheItem.empty();
    }

    /**
     * True when the map has any entry for the URI, cached or not.
     */
    public final boolean isInCache(String uri) {
        if( currentMap != null ){
            return currentMap.contains(uri);
        }
        return false;
    }

    /**
     * Returns the map's cached flag. Unlike startDownload and findDownloadedFile, it does not
     * check that the file exists.
     */
    public final boolean hasFileOnDisk(String uri) {
        if( currentMap != null ){
            return currentMap.isCached(uri);
        }
        return false;
    }

    public final String getFilePath( String uri ){
        if( currentMap != null ){
            return currentMap.getFilePath(uri);
        }
        return "";
    }

    public final String getFileName( String uri ){
        if( currentMap != null ){
            return currentMap.getFileName(uri);
        }
        return "";
    }

    /**
     * Sent after a normal load is adopted and after a merge-and-delete completes.
     */
    final void broadcastLoaded(String fileName) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction("net.ixrevio.quranmp3.AudioCache.broadcast.LOADED");
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(INTENT_EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intentBroadcast);
    }

    /**
     * Attached to each map the service makes current. Each change first stamps lastChangeTime,
     * which is what makes saveIfChanged write. The broadcast puts the status enum name under
     * STATUS and the key under FILE.
     */
    private StatusCallback.StatusListener broadcastListener = new StatusCallback.StatusListener(){
        @Override
        public void onStatusChanged(String key, CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intentBroadcast = new Intent();
            intentBroadcast.setAction("net.ixrevio.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            intentBroadcast.putExtra(INTENT_EXTRA_STATUS, status.name());
            intentBroadcast.putExtra(INTENT_EXTRA_FILE, key );
            localBroadcastManager.sendBroadcast(intentBroadcast);

            if( statusListener != null ){
                statusListener.onStatusChanged(key, status);
            }

        }
    };

    /**
     * Handles AudioCacheSaver replies for the save named in savingFileName and drops replies for
     * other names. Each matched reply clears savingFileName and then starts a load queued in
     * pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver(){}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( "net.ixrevio.quranmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);

                if( fileName != null && fileName.equals( savingFileName ) ) {
                    // The save time is taken when the reply arrives, so isChangedSinceSave stays
                    // false until the next status change.
                    lastSaveTime = System.currentTimeMillis();

                    // Notify of saved cache
                    //
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction( "net.ixrevio.quranmp3.AudioCache.broadcast.SAVED" );
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    intentBroadcast.putExtra(INTENT_EXTRA_FILENAME, fileName);

                    localBroadcastManager.sendBroadcast(intentBroadcast);
                    savingFileName = "";

                    // A load queued in pendingFileName starts only now, once no save is in
                    // progress.
                    if( ! ( pendingFileName == null || pendingFileName.length() == 0 ) ){
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else
            if( "net.ixrevio.quranmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);

                if( fileName != null && fileName.equals( savingFileName ) ) {
                    broadcastCancelled( fileName );
                    savingFileName = "";

                    if( ! (pendingFileName == null || pendingFileName.length() == 0 ) ){
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }

            } else
            if( "net.ixrevio.quranmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);

                if( fileName != null && fileName.equals( savingFileName ) ) {
                    broadcastError();
                    savingFileName = "";

                    if( ! ( pendingFileName == null || pendingFileName.length() == 0 ) ){
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }

            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A LOADED with MERGE_AND_DELETE folds another file's map
     * into the current one, and a plain LOADED is adopted only if its name is still current.
     * FILE_NOT_FOUND and ERROR replies for a merge produce no broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver(){}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("net.ixrevio.quranmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);

                if( fileName != null && fileName.length() > 0 ) {
                    boolean mergeAndDelete = intent.getBooleanExtra(INTENT_EXTRA_MERGE_AND_DELETE, false);
                    // Merge path: the loaded map of another file merges the current map, becomes
                    // current and is registered under currentFileName, so the current file's name
                    // now refers to the combined map.
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if (fileName != null && fileName.length() > 0) {
                            if( !fileName.equals(currentFileName) ) {
                                AudioCacheMap map = AudioCacheService.findCacheMap(fileName);

                                if (map != null) {

                                    if( map != null ){
                                        map.mapChangeListener = mapListener;
                                        map.statusListener = broadcastListener;

                                        if( map != currentMap && currentMap != null ) {
                                            map.merge(currentMap);
                                        }
                                        currentMap = map;
                                        putCacheMap( currentFileName, currentMap );
                                    }

                                    // The other file is deleted from the app's private files
                                    // directory, marked so that mergeAndDelete skips it later, and
                                    // dropped from the registry, which leaves its entries only in
                                    // the current map.
                                    File file = getFileStreamPath(fileName);
                                    String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onComplete(boolean success) {
                                                // Nothing to do once the merged file is deleted
                                            }
                                        }).execute(path);
                                    }
                                    markNotFound(AudioCacheService.this, fileName);

                                    if( fileName != null && fileName.length() > 0 ){
                                        if( cacheMaps != null ){
                                            cacheMaps.remove( fileName );
                                        }
                                    }

                                    merged = true;
                                }
                            }
                        }
                        // Stamping lastChangeTime makes the next saveIfChanged write the combined
                        // map under the current name. When no map was registered for the name,
                        // nothing is merged and nothing is broadcast.
                        if( merged ) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A load for a file that is no longer current is ignored. Otherwise
                        // selectFile adopts the registry's map for the name when it differs from
                        // the current one, merging the entries gathered while the load ran.
                        if( fileName.equals( currentFileName ) ) {
                            selectFile( fileName, true );

                            if( fileName.equals( pendingFileName ) ) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);

                            // Clearing loadingFileName lets the same file be loaded again later.
                            loadingFileName = "";
                        }
                    }
                }
            } else
            if("net.ixrevio.quranmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);

                if( fileName != null && fileName.equals( loadingFileName ) ) {
                    broadcastCancelled( fileName );

                    loadingFileName = "";
                }

            } else
            if("net.ixrevio.quranmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(INTENT_EXTRA_MERGE_AND_DELETE, false);

                // For a merge, a missing file is only marked, so mergeAndDelete will not try it
                // again. For a normal load, it becomes a generic error when the name matches the
                // load in progress.
                if (mergeAndDelete){
                    markNotFound( AudioCacheService.this, fileName );
                } else {

                    if( fileName != null && fileName.equals( loadingFileName ) ) {
                        broadcastError();

                        loadingFileName = "";
                    }
                }

            } else
            if("net.ixrevio.quranmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(INTENT_EXTRA_MERGE_AND_DELETE, false);

                if (! mergeAndDelete){

                    if( fileName != null && fileName.equals( loadingFileName ) ) {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }
        }
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("net.ixrevio.quranmp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Turns FileDownloader broadcasts into map state, notification updates and this service's own
     * broadcasts. A reply is handled when it names the current file or the URI has an entry in
     * currentMap. Only replies for the current file or for a pending URI take one off
     * activeDownloadCount.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver(){}

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String fileName = intent.getStringExtra( INTENT_EXTRA_AUDIO_CACHE_FILENAME );
            // Downloads queued by startDownload carry currentFileName, so after a switch of files
            // their replies no longer count as current.
            boolean forCurrentFile = ( fileName != null && fileName.equals( AudioCacheService.this.currentFileName ) );

            if( "net.ixrevio.quranmp3.FileDownloader.broadcast.DOWNLOADING".equals( action ) ){
                String uri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
                if( uri != null && uri.length() > 0 ){
                    if( forCurrentFile || currentMap.contains(uri) ){
                        String path = intent.getStringExtra(INTENT_EXTRA_TO_PATH);

                        currentMap.setStatus(uri, CacheState.DOWNLOADING);
                        // Adding to the pending set does not change activeDownloadCount.
                        addPendingDownload(uri);

                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction("net.ixrevio.quranmp3.AudioCache.broadcast.DOWNLOADING");
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        intentBroadcast.putExtra(INTENT_EXTRA_FROM_URI, uri);
                        intentBroadcast.putExtra(INTENT_EXTRA_TO_PATH, path );
                        localBroadcastManager.sendBroadcast(intentBroadcast);
                    }
                }
            }

            if( "net.ixrevio.quranmp3.FileDownloader.broadcast.DOWNLOADED".equals( action ) ){
                String uri = intent.getStringExtra( INTENT_EXTRA_FROM_URI );
                if( uri != null && uri.length() > 0 ){
                    if( forCurrentFile || currentMap.contains(uri) ){
                        String path = intent.getStringExtra( INTENT_EXTRA_TO_PATH );
                        currentMap.setCached( uri, true );
                        currentMap.setStatus(uri, CacheState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra( INTENT_EXTRA_AUTOPLAY, false );
                        if( autoPlay ){
                            PendingIntent autoPlayIntent = intent.getParcelableExtra( INTENT_EXTRA_AUTOPLAY_INTENT );
                            if( autoPlayIntent != null ){
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }

                        // Check that the file is pending before decrementing active download count
                        //
                        boolean resolved = forCurrentFile || isPendingDownload(uri);

                        // Removal happens only after resolved was computed. Testing after removal
                        // would always fail, and a finished download for another file would never
                        // be subtracted.
                        if( pendingDownloads != null ){
                            pendingDownloads.remove( uri );
                            if( pendingDownloads.isEmpty() ){
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded( uri, path );

                        if( resolved ) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }

                        }
                    }


                    // A download for another file is also handed to AudioCacheUpdater under the
                    // SET_DOWNLOADED action, with all original extras plus the file name, key and
                    // path. This happens even when currentMap has no entry for the URI, and the
                    // updater's reply then goes to AudioCacheUpdaterReceiver.
                    if( !forCurrentFile ){
                        String path = intent.getStringExtra( INTENT_EXTRA_TO_PATH );
                        if( fileName != null && !fileName.isEmpty()
                                && uri != null && !uri.isEmpty()
                                && path != null && !path.isEmpty() ) {
                            Intent updaterIntent = new Intent("net.ixrevio.quranmp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class );
                            if( intent != null ){
                                updaterIntent.putExtras( intent.getExtras() );
                            }
                            updaterIntent.putExtra(INTENT_EXTRA_AUDIO_CACHE_FILENAME, fileName);
                            updaterIntent.putExtra( INTENT_EXTRA_KEY, uri);
                            updaterIntent.putExtra( INTENT_EXTRA_PATH, path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else
            if( "net.ixrevio.quranmp3.FileDownloader.broadcast.PROGRESS".equals( action ) ){
                String uri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
                if( uri != null && uri.length() > 0 ){
                    if( forCurrentFile || currentMap.contains(uri) ){
                        long bytesReceived = intent.getLongExtra( INTENT_EXTRA_PROGRESS_BYTES, 0L );
                        long bytesTotal = intent.getLongExtra( INTENT_EXTRA_TOTAL_BYTES, 0L );

                        String contentText = "";
                        String path = intent.getStringExtra( INTENT_EXTRA_TO_PATH );

                        if( path != null ){
                            // Shows only the last path segment. Example: "/a/b/surah.mp3" gives
                            // "surah.mp3". A path with only backslashes is split at its last
                            // backslash, and a path with neither separator is shown whole.
                            int fileNameIndex = path.lastIndexOf( '/' );
                            if( fileNameIndex < 0 ){
                                fileNameIndex = path.lastIndexOf( '\\' );
                            }
                            if( fileNameIndex >= 0 ){
                                contentText = path.substring( fileNameIndex + 1 );
                            } else {
                                contentText = path;
                            }
                        }

                        // Both counts are narrowed to int for the progress bar, and missing extras
                        // read as 0. The notification is posted again under the foreground id,
                        // which updates the one startForeground showed.
                        Notification notification = getNotificationBuilder()
                                .setContentText( contentText )
                                .setProgress( (int) bytesTotal, (int) bytesReceived, false )
                                .build();

                        notificationManager.notify( R.id.audio_download_notification, notification );

                    }
                }

            } else
            if( "net.ixrevio.quranmp3.FileDownloader.broadcast.CANCELLED".equals( action ) ){
                String uri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
                if( uri != null && uri.length() > 0 ){
                    if( forCurrentFile || currentMap.contains(uri) ){
                        // CANCELLED is set for any handled reply, but the count drops only for the
                        // current file or a pending URI.
                        currentMap.setStatus( uri, CacheState.CANCELLED );

                        if( forCurrentFile || isPendingDownload( uri ) ){
                            if( pendingDownloads != null ){
                                pendingDownloads.remove( uri );
                                if( pendingDownloads.isEmpty() ){
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloadCount--;
                            if( activeDownloadCount <= 0 ){
                                activeDownloadCount = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            } else
            if( "net.ixrevio.quranmp3.FileDownloader.broadcast.ERROR".equals( action ) ){
                String uri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
                if( uri != null && uri.length() > 0 ){
                    if( forCurrentFile || currentMap.contains(uri) ){
                        currentMap.setStatus( uri, CacheState.ERROR );

                        String errorMessage = intent.getStringExtra( INTENT_EXTRA_ERROR_MESSAGE );

                        // A message from the downloader is passed on together with the URI;
                        // without one, a generic error is sent.
                        if( errorMessage != null && errorMessage.length() > 0 ) {

                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction( "net.ixrevio.quranmp3.AudioCache.broadcast.ERROR" );
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            intentBroadcast.putExtra(INTENT_EXTRA_FROM_URI, uri);
                            intentBroadcast.putExtra(INTENT_EXTRA_ERROR_MESSAGE, errorMessage);
                            localBroadcastManager.sendBroadcast(intentBroadcast);

                        } else {
                            broadcastError();
                        }

                        if( forCurrentFile || isPendingDownload( uri ) ) {
                            if( pendingDownloads != null ){
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloadCount--;
                            if( activeDownloadCount <= 0 ){
                                activeDownloadCount = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * False for a null URI and when nothing is pending.
     */
    final boolean isPendingDownload(String uri){
        if( pendingDownloads != null ){
            return uri != null && pendingDownloads.contains(uri);
        } else {
            return false;
        }
    }

    /**
     * The status is not changed here; CANCELLED is set when the downloader's reply arrives through
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri){
        if (currentMap != null) {
            if (uri != null && uri.length() > 0) {
                CacheState status = currentMap.getStatus(uri);
                // Only queued or running downloads are cancelled. The current file name is sent so
                // the CANCELLED reply is matched through forCurrentFile.
                if( status == CacheState.QUEUED || status == CacheState.DOWNLOADING ) {
                    Intent intent = new Intent(FileDownloader.ACTION_CANCEL, null, this.getApplicationContext(), FileDownloader.class);
                    intent.putExtra(INTENT_EXTRA_FROM_URI, uri);
                    intent.putExtra( INTENT_EXTRA_TIMESTAMP, System.currentTimeMillis() );
                    intent.putExtra( INTENT_EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE set; the loader
     * receiver then merges it into the current map and deletes it. Skipped for an empty name, for
     * the current file and for names marked by markNotFound. The name must not be null.
     */
    public final void mergeAndDelete(String fileName){

        if( fileName.length() > 0 ){

            if( ! isNotFound( this, fileName ) ) {

                if( ! fileName.equals( currentFileName ) ) {

                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(INTENT_EXTRA_FILENAME, fileName);
                    intent.putExtra(INTENT_EXTRA_MERGE_AND_DELETE, true);
                    startService(intent);

                }

            }

        }

    }

    /**
     * Switches the current cache file; the name must not be null. Example: with "a" current,
     * setCurrentFile("b") saves a's map under "a" and then selects "b" without merging, so b's
     * entries stay separate. With no file chosen yet, the entries collected so far are merged into
     * b's map. With a map current, the same name or an empty one changes nothing.
     */
    public final void setCurrentFile(String fileName){

        if( fileName.length() > 0 ){

            if( currentMap != null ){

                if( !( fileName.equals(currentFileName) ) ){

                    if( !(currentFileName == null) && currentFileName.length() > 0 ){

                        saveCurrentFile();

                    } else {

                        // no previous file: keep the current entries in the new map
                        selectFile(fileName, true);
                        return;

                    }

                } else {

                    return;

                }

            }

            // Reached after the previous file was saved, or when no map is current. selectFile
            // starts loading b's map if none is registered for it yet.
            selectFile(fileName, false);

        }

    }

}
