/*
 * Runs playlist requests one at a time on an IntentService worker thread. LOAD reads a playlist
 * file, EXPAND builds a fuller playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. Each step records its progress through setStatus,
 * which keeps a volatile field for broadcasts and a private SharedPreferences entry that the
 * static readStatus, isLoading, isExpanding and isSaving query. A loaded or expanded playlist
 * becomes the static currentPlaylist, which later EXPAND and SAVE requests take as input. Outcomes
 * go out as local broadcasts, while CANCEL is acted on in onStartCommand on the main thread.
 */
package net.ixrevio.quranmp3;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast37022_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built from this prefix, and getPrefix hands it to code that
     * has to match them.
     */
    private static String prefix = "net.ixrevio.quranmp3.Podcast37022.PlaylistManager.";

    // Extras use a prefix without the podcast id.
    private static String extraPrefix = "net.ixrevio.quranmp3.PlaylistManager.";

    /**
     * These actions are matched in onHandleIntent; ACTION_CANCEL is also matched earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD
            = prefix + "action.LOAD";
    private static final String ACTION_EXPAND
            = prefix + "action.EXPAND";
    private static final String ACTION_SAVE
            = prefix + "action.SAVE";
    private static final String ACTION_CANCEL
            = prefix + "action.CANCEL";

    protected static final String EXTRA_FILENAME
            = extraPrefix + "extra.FILENAME";
    /**
     * Carried by the LOADED and EXPANDED broadcasts, and by ERROR broadcasts when a playlist id is
     * known.
     */
    public static final String EXTRA_PLAYLIST_ID
            = extraPrefix + "extra.PLAYLIST_ID";
    /**
     * Holds a PlaylistStatus name in NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_STATUS
            = extraPrefix + "extra.STATUS";
    /**
     * Read as a long: 0 or less turns off the age check in loadPlaylist, and an absent extra means
     * one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = extraPrefix + "extra.MAX_AGE_MILLISECS";

    /**
     * Resource ids of the string arrays that EXPAND hands to the builder; an absent extra reads as
     * 0.
     */
    private static final String EXTRA_FILES_RES_ID
            = extraPrefix + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = extraPrefix + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = extraPrefix + "extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when EXTRA_FILENAME is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = extraPrefix + "extra.SAVE_AFTER_EXPANDING";

    /**
     * These three fields are volatile because they cross threads. onStartCommand writes cancelled
     * on the main thread and onHandleIntent reads it on the worker thread. playlistStore and
     * playlistBuilder are written on the worker thread in onHandleIntent and read on the main
     * thread.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on each load or save, so a cancel reaches only the loader of the request in
     * progress.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Set in onCreate; every broadcast method depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    private static final String BROADCAST_PLAYLIST_LOADED
            = prefix + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = prefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = prefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = prefix + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR
            = prefix + "broadcast.ERROR";

    /**
     * Private preferences file that stores the last status under PREF_STATUS, so readStatus can
     * query it from any ContextWrapper.
     */
    private static final String PREF_NAME
            = "net.ixrevio.quranmp3.Podcast37022.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Builds an explicit LOAD intent for this service. Max age 0 means any file timestamp is
     * accepted, whereas a LOAD intent without the extra treats files older than a day as stale.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent i = new Intent(ACTION_LOAD, null, context,
                Podcast37022_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, playlistFilename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return i;
    }

    public static String getPrefix() {
        return prefix;
    }

    public Podcast37022_PlaylistManager() {
        super("Podcast37022_PlaylistManager");
    }

    /**
     * saveStatus stores status.name(), and valueOf maps it back to the constant. With no stored
     * value, or no preferences object, the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(sp.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Mirrors the last setStatus, so broadcasts can attach its name and onDestroy can tell whether
     * a save is running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status;
        status = readStatus(context);
        result = (status == PlaylistStatus.EXPANDING);
        return result;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand both return
     * true. A stored FRESH makes isLoading, isSaving and isExpanding all false.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status;
        status = readStatus(context);
        result = (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
        return result;
    }

    static boolean isSaving(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status;
        status = readStatus(context);
        result = (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
        return result;
    }

    /**
     * Static, so it is shared by every instance of this service. It is set after a successful LOAD
     * or EXPAND and read as input by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the playlist is stale, not found or unreadable, or when the header read
     * was cancelled or failed. These set STALE, NOT_FOUND or ERROR_LOADING; on a cancelled header
     * read no status is set here, so it stays LOADING unless the caller changes it. Example:
     * maxAge 86,400,000 and a timestamp 25 hours old gives diff 90,000,000 > maxAge, so STALE. A
     * timestamp in the future gives diff < 0, which is also STALE.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist playlist = null;
        // A new loader is created on each call and kept in the field, so onStartCommand and
        // onDestroy can cancel it.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before open, so the time spent opening the file is not counted in the age.
                long now = System.currentTimeMillis();
                playlistStore.open(this, playlistFilename);
                // open can end cancelled or failed without throwing, so its state is checked here;
                // a cancelled open sets no status here, and onHandleIntent reports it.
                if (!(playlistStore.isCancelled() || playlistStore.isFailed())) {
                    long diff = now - playlistStore.timestamp;
                    if ((maxAge > 0) && (diff < 0 || diff > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // The header passed the age check, so the body is read, FRESH is recorded and
                    // AudioService is told before the caller broadcasts.
                    playlist = playlistStore.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an error
     * broadcast. On success it records SAVED and broadcasts the filename. An IOException from save
     * also ends in ERROR_SAVING, with an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        boolean error = false;
        if (playlist != null && playlistFilename != null &&
                !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist to write and is kept in playlistStore; onDestroy
            // leaves it running while status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);

            if (playlistStore != null) {
                try {
                    playlistStore.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFilename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    error = true;
                }
            }
        } else {
            error = true;
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        // LocalBroadcastManager matches intent categories against receiver filters, so receivers
        // must list CATEGORY_DEFAULT; every broadcast here adds it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Reads the status field, so callers set the error status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        // Filename and id are attached only when non-null; EXPAND errors pass at most the id, and
        // LOAD and SAVE errors pass only the filename.
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus on another thread sees the new value
                // once this returns.
                editor.commit();
            }
        }
    }

    /**
     * The field is updated first, then the preferences: broadcasts read the field, while the
     * static queries read the preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    @Override
    public void onCreate() {
        // The broadcast manager is fetched here, before the worker thread handles any intent that
        // broadcasts.
        super.onCreate();
        // Get a broadcast manager reference
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is started or running is marked CANCELLED unless a save is in progress,
        // which leaves a write to finish. A started or running builder is cancelled whatever the
        // status.
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isStarted() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null &&
                (playlistBuilder.isStarted() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called by the system every time a client starts the service by calling
     * {@link android.content.Context#startService(android.content.Intent)}, passing
     * the arguments supplied by the client. A cancel request is acted on here,
     * as soon as it arrives.
     *
     * @param intent The Intent supplied to startService.
     * @param flags Additional data about this start request.
     * @param startId A unique integer representing this specific request to start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle an intent to cancel from among the intents received.
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            // Read by onHandleIntent after a load, and before an expand builds anything.
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            // Stopping the service also leads to onDestroy.
            stopSelf();
        }
        // The super call still queues the intent, so a CANCEL also reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before any work is done, so isLoading reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);

                String playlistFilename
                        = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means a one-day limit; createLoadIntent passes 0 instead, which
                // disables the check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        AlarmManager.INTERVAL_DAY);

                Playlist playlist = null;
                // A null or empty filename ends the request at once with ERROR_LOADING and an
                // error broadcast.
                if (playlistFilename != null && !("".equals(playlistFilename))) {
                    playlist = loadPlaylist(playlistFilename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                // If loading the playlist has been cancelled, consider this
                // an error.
                if (cancelled ||
                        (playlistStore != null && playlistStore.isCancelled()) ||
                        (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    // Cancellation takes precedence over the result: even a playlist that was read
                    // is reported as CANCELLED_LOADING.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                } else if (playlist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status (STALE, NOT_FOUND or ERROR_LOADING) tells receivers why nothing
                    // was loaded.
                    notLoadedIntent.putExtra(EXTRA_STATUS,
                            status.name());

                    notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                } else {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast, so a receiver that calls getCurrentPlaylist
                        // sees the new playlist.
                        currentPlaylist = playlist;

                        loadedIntent.putExtra(EXTRA_FILENAME,
                                playlistFilename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;

                Playlist playlist = null;
                // Takes a reference to the static field, so the steps below use this playlist even
                // if currentPlaylist is replaced meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off even when the flag is true.
                    boolean saveAfterExpanding = !"".equals(playlistFilename) &&
                            intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point skips the build and reports
                    // CANCELLED_EXPANDING with the source id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The new playlist keeps the source id and title, and description,
                            // website, author and artwork are copied from the source, so only the
                            // tracks come from the resources.
                            playlistBuilder = new Playlist.PlaylistBuilder(
                                    sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistBuilder != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(
                                        descriptionsResId);

                                String[] trackTypes = r.getStringArray(
                                        trackTypesResId);

                                playlistBuilder.description = sourcePlaylist.description;
                                playlistBuilder.website = sourcePlaylist.website;
                                playlistBuilder.author = sourcePlaylist.author;
                                playlistBuilder.artwork = sourcePlaylist.artwork;

                                playlist = playlistBuilder.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during the build takes precedence over any playlist the builder
                    // returned.
                    if ((playlistBuilder != null) &&
                            playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Trace with saving on: EXPANDED is stored, AudioService is told,
                        // currentPlaylist is replaced and the broadcast is sent. savePlaylist then
                        // moves the status through SAVING to SAVED or ERROR_SAVING, so after a
                        // save the stored status is no longer EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(
                                    BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set even when the input is invalid; savePlaylist then moves the status to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Whatever the last LOAD or EXPAND stored, or what setCurrentPlaylist supplied;
                // null ends in ERROR_SAVING.
                Playlist playlist = currentPlaylist;

                String playlistFilename
                        = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
}
