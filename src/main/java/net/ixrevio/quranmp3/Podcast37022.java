/*
 * Drives a podcast track-list screen. It shows a Playlist in a RecyclerView, sends play, pause,
 * stop, seek and download requests to AudioService and AudioCacheService, and offers ringtone,
 * share and track-info actions for each row. The playlist is either built from resource arrays in
 * onCreate or produced later by the Podcast37022_PlaylistManager service, whose local broadcasts
 * replace the playlist field and pass it to AudioService. onStart binds both services and
 * registers four local receivers, and onStop saves state, cancels CacheSyncTask, unbinds and
 * unregisters, so service and broadcast work happens between those two calls. Each time a service
 * connects or the cache loads, CacheSyncTask reconciles cache flags and play states with the
 * playlist in the background and rebinds the list if anything changed.
 */
package net.ixrevio.quranmp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener for the transport buttons and the adapter's item and
 * context-menu listener. setupAdapter passes this three times to AudioAdapter, so row taps and
 * long presses come back to openEpisode, populateContextMenu and onContextItemSelected.
 */
public class Podcast37022 extends AndromoActivity
        implements View.OnClickListener,
        AudioAdapter.OnItemClickListener, AudioAdapter.OnItemContextMenuListener {
    /**
     * Registered in onStart and unregistered in onStop through LocalBroadcastManager, so it reacts
     * only while the activity is started, and it runs on the main thread where it may touch the
     * list. Each branch matches one action added to the filter in onStart.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.ixrevio.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Refresh the list so that changed item statuses are shown.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.ixrevio.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)
                    || "net.ixrevio.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                // The source URI names the item the cache service reported on. A null or empty
                // value is ignored.
                String fromUri = intent.getStringExtra("net.ixrevio.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(fromUri);
                    }
                }
            } else if ("net.ixrevio.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                // If this item is in the playlist, let user know that file has
                // been deleted.
                String fromUri = intent.getStringExtra("net.ixrevio.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // indexOf returns -1 for a URI that is not in this playlist, so the deletion
                    // toast appears only for items this screen lists.
                    if (playlist != null && playlist.indexOf(fromUri) != -1) {
                        Toast.makeText(
                                Podcast37022.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if ("net.ixrevio.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                // Once AudioCacheService loads the cache, synchronize it against the playlist.
                String filename = intent.getStringExtra("net.ixrevio.quranmp3.extra.FILENAME");
                // Only the two cache file names this activity gives the cache service trigger a
                // resync: the shared audio_cache.dat set as the current file and this screen's own
                // file passed to mergeAndDelete. A LOADED broadcast for any other file is ignored.
                if (filename != null) {
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast37022_cache.dat")) {
                        // A new task is created each time because an AsyncTask instance can be
                        // executed only once. The field is overwritten, so onStop cancels only the
                        // most recently started task.
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }
                        // The list is rebound at once so rows show the newly loaded cache before
                        // the sync task's own refresh in onPostExecute.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("net.ixrevio.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("net.ixrevio.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.ixrevio.quranmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast37022.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Drops every broadcast unless AudioService is bound and holds a playlist that isSamePlaylist
     * with this one. Playback of a different playlist therefore never moves this screen's seek bar
     * or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("net.ixrevio.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // The options menu depends on playback state, because onPrepareOptionsMenu
                    // shows goto_current_track only when the service plays this playlist and it
                    // has a current index, so the menu is rebuilt.
                    supportInvalidateOptionsMenu();
                } else if ("net.ixrevio.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are dropped while seekBar is null, for example after onStop
                    // clears it.
                    if (seekBar != null) {
                        // The position is used as milliseconds for both the seek bar and
                        // TimeFormatter.formatMillis, so 65000 sets progress 65000 and shows that
                        // time formatted. A missing extra becomes 0.
                        int position = intent.getIntExtra("net.ixrevio.quranmp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.formatMillis(position));
                    }
                } else if ("net.ixrevio.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("net.ixrevio.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("net.ixrevio.quranmp3.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("net.ixrevio.quranmp3.extra.ERROR_MESSAGE");
                    // showStatus puts the error in the track title view and stores it in
                    // statusText, which onSaveInstanceState keeps across recreation.
                    if (errorMessage != null) {
                        showStatus(errorMessage);
                    }
                }
            }
        }
    }

    // This task is used to synchronize the playlist with the audio cache and to update the
    // cached play/pause states.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Runs off the UI thread and returns true when at least one cache entry's flag or status
         * was changed, which tells onPostExecute to rebind the list. With AudioService bound, the
         * pass also corrects play, pause and stream statuses. Without it, only on-disk consistency
         * is checked.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean found = false;
            // The loop walks one playlist even when a broadcast replaces the field meanwhile.
            final Playlist playlist = Podcast37022.this.playlist;
            // With no bound cache service there is nothing to reconcile, and the task returns
            // false.
            if (playlist != null && audioCacheService != null) {
                // Both network decisions are made once for the whole pass. While validateCache is
                // false the existence check is skipped, and the conditions below then treat every
                // on-disk entry as missing.
                boolean validateCache = NetworkChecker.canValidateCache();
                boolean queueDownloads = NetworkChecker.canQueueDownloads();
                if (audioService != null) {
                    // Synchronize cache and play/pause state.
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrack = (isPlayingThisPlaylist)? audioService.getCurrentItem(): AudioItem.empty();
                    // count is read once, so the loop visits the items present when the pass
                    // began. A null item at any index is skipped.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked for each item so that cancel(true) in onStop ends a long pass
                        // early instead of after the whole playlist.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        boolean isCurrentTrack = item.isSameItem(currentTrack);
                        if (audioCacheService.isInCache(fromUri)) {
                            // For each item that is in the cache, clear the flag of files that no
                            // longer exist and mark existing ones as appropriate.
                            CacheItem cacheItem = audioCacheService.getItem(fromUri);
                            // Example: an entry flagged onDisk whose file has disappeared fails
                            // cacheFileExists, so setCached(false) clears its flag and found
                            // becomes true.
                            if (cacheItem.onDisk) {
                                if (!(validateCache && cacheFileExists(cacheItem.fileName))) {
                                    audioCacheService.setCached(fromUri, false);
                                    found = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                if (validateCache && cacheFileExists(cacheItem.fileName)) {
                                    audioCacheService.setCached(fromUri, true);
                                } else {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                found = true;
                            }

                            CacheItem.CacheState status = cacheItem.status;
                            // A QUEUED entry starts downloading only when the network allows it
                            // and the item is streamable and not a live stream. download(uri,
                            // false) is the same call the plain Download menu entry makes.
                            if (queueDownloads && status == CacheItem.CacheState.QUEUED) {
                                // Start queued downloads if the network settings allow it.
                                if (item.isStreamable() && !item.type.isLiveStream()) {
                                    audioCacheService.download(item.uri, false);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingThisPlaylist || !isCurrentTrack)) {
                                // A PLAYING or STREAMING status on any item other than the
                                // service's current track of this playlist is reset to STOPPED.
                                // This clears a status left behind when playback moved to another
                                // track or another playlist.
                                audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                found = true;
                            }
                        }

                        // For the current track, set the playing/paused states according to
                        // AudioService state.
                        if (isPlayingThisPlaylist && isCurrentTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                found = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                found = true;
                            }
                        }
                    }
                } else {
                    // Without AudioService only the on-disk flags are checked. The continue
                    // statements skip entries that need no change, so found is set only for
                    // repaired ones.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;
                        if (audioCacheService.isInCache(fromUri)) {
                            CacheItem cacheItem = audioCacheService.getItem(fromUri);
                            if (cacheItem.onDisk) {
                                // An on-disk entry whose file still exists is already consistent
                                // and is skipped before found is set.
                                if (validateCache && cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                audioCacheService.setCached(fromUri, false);
                            } else {
                                // Only DOWNLOADED entries without the onDisk flag need repair
                                // here. Queued, playing and other statuses are left for a pass
                                // that runs with AudioService bound.
                                if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (validateCache && cacheFileExists(cacheItem.fileName)) {
                                    audioCacheService.setCached(fromUri, true);
                                } else {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            found = true;
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService audioCache = audioCacheService;
            }
            return found;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean found) {
            // A cancelled task never triggers a rebind, even if its result reaches this method.
            if (isCancelled()) {
                return;
            }

            // found is true only when the background pass changed at least one entry, which avoids
            // a full rebind when nothing changed.
            if (found) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Handles broadcasts from the playlist manager.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives the outcome of the load, expand, save and error operations started by
         * loadPlaylist, expandPlaylist and savePlaylist. The new playlist is not in the intent; it
         * is read from Podcast37022_PlaylistManager.getCurrentPlaylist().
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.ixrevio.quranmp3.Podcast37022.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needsPlayerRestart stays true when AudioService is bound and holds either no
                // playlist or one that isSamePlaylist with the current field. It is computed
                // before the field is replaced, so it compares against the playlist shown until
                // now.
                boolean needsPlayerRestart = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    needsPlayerRestart = false;
                }

                // Repeat and shuffle modes are not taken from the loaded data. getRepeatMode
                // returns OFF and getShuffleMode returns SEQUENTIAL, so a loaded playlist starts
                // with both reset.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast37022_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Podcast37022.this.playlist = loadedPlaylist;
                    Podcast37022.this.playlist.repeatMode = repeatMode;
                    Podcast37022.this.playlist.shuffleMode = shuffleMode;
                    // assignPlaylistToService runs before setupAdapter, so the current index
                    // carried over from the service is already set when setupAdapter may start
                    // autoplay through playTrack.
                    assignPlaylistToService(Podcast37022.this.playlist);
                    setupAdapter();
                    // savePlaylist writes the loaded list back and makes it the manager's current
                    // playlist again.
                    savePlaylist();

                    // When the service was playing this list, or held none, it is given the
                    // replacement object and the player type used throughout this class.
                    if (needsPlayerRestart) {
                        audioService.setPlaylist(Podcast37022.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("net.ixrevio.quranmp3.Podcast37022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no saved playlist was loaded, the list is rebuilt
                // through the EXPAND action. expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            } else if ("net.ixrevio.quranmp3.Podcast37022.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED except that nothing is saved here, because
                // expandPlaylist already asked the manager to save after expanding, and the
                // refresh spinner is stopped.
                boolean needsPlayerRestart = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    needsPlayerRestart = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast37022_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Podcast37022.this.playlist = loadedPlaylist;
                    Podcast37022.this.playlist.repeatMode = repeatMode;
                    Podcast37022.this.playlist.shuffleMode = shuffleMode;
                    assignPlaylistToService(Podcast37022.this.playlist);
                    setupAdapter();

                    if (needsPlayerRestart) {
                        audioService.setPlaylist(Podcast37022.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The spinner is stopped even when getCurrentPlaylist() returned null, so this
                // branch always ends the refresh display.
                stopRefreshProgress();
            } else if ("net.ixrevio.quranmp3.Podcast37022.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.ixrevio.quranmp3.Podcast37022.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries a PlaylistStatus constant name. valueOf throws
                // IllegalArgumentException for any other string, and that exception propagates out
                // of onReceive.
                String error = intent.getStringExtra("net.ixrevio.quranmp3.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        // Only an expansion failure needs UI cleanup: the spinner started by
                        // expandPlaylist is stopped.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Receives the results of SetRingtoneService.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.ixrevio.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.ixrevio.quranmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Shared by every instance of this activity and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Gates the Download and Download-and-play entries in populateContextMenu. Because it is
     * static, its value is the same for all instances.
     */
    private static boolean downloadsEnabled;

    /**
     * The list this screen displays. It is replaced by playlist-manager broadcasts and by
     * onServiceConnected when AudioService already holds the same playlist, so code that loops
     * over it copies the reference first, as CacheSyncTask does.
     */
    private Playlist playlist;
    /**
     * The last text passed to showStatus, saved and restored with the instance state.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means the color has not been read yet. onCreate fills it from AppInfo, and the share
     * actions pass it to AppInfo.getAppTitle.
     */
    int accentColor = -1;
    /**
     * The last toolbar swatch reported by onToolbarSwatchReady. A -1 swatch is ignored, so the
     * previous value stays.
     */
    private int toolbarColor;
    /**
     * The ringtone kind (1 ringtone, 2 notification, 3 alarm, as mapped in
     * setRingtoneWithPermission) and the playlist index waiting on a permission step. -1 in both
     * means nothing is pending.
     */
    private int pendingPermissionGroup = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private Toast toast = null;
    private int unsetPositionX = -536870913;
    private int unsetPositionY = -536870913;
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBindRequested records that
     * bindService was already called, so onStart does not bind twice while a connection is
     * pending, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private AudioCacheService audioCacheService;
    /**
     * The same bound and requested pair as above, for AudioCacheService and its own connection.
     */
    private boolean audioCacheBound, audioCacheBindRequested;

    // Track the autoplay status
    private int autoPlayTrackIndex = -1;
    /**
     * autoPlayTrackIndex comes from the launching intent's AutoPlayTrack extra, and
     * pendingAutoPlay asks for track 0. Both are consumed by whichever of onServiceConnected or
     * setupAdapter first has both a service and a playlist.
     */
    private boolean pendingAutoPlay;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * The running metadata lookup for the track-info dialog. It is cancelled by the progress
     * dialog's cancel listener and by onDestroy, and showTrackInfo clears it when a result
     * arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URI by isNewHtml. A match skips the network lookup and shows
     * the dialog without stream data. It is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays are expanded by the
     * manager. The list then arrives asynchronously and is saved on stop.
     */
    private boolean playlistExpandable;
    /**
     * Records that the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu starts the spinner once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Present only while the menu has a refresh item. startRefreshProgress and stopRefreshProgress
     * swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * These flags gate the share option item and the ringtone, notification, alarm and share
     * context entries. Each one starts false here.
     */
    private boolean shareMenuEnabled = false;
    private boolean ringtonePermitted = false;
    private boolean notificationPermitted = false;
    private boolean alarmPermitted = false;
    private boolean shareEnabled = false;

    /**
     * Contents of the track-info dialog (id 2). They are kept in fields rather than in the dialog
     * so onSaveInstanceState can store them and onPrepareDialog can refill the view after
     * recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) shows. It is saved as
     * a parcelable so the lookup can start again after recreation.
     */
    AudioItem pendingTrackItem;

    private SeekBar seekBar;
    /**
     * Looked up lazily by showCurrentTime and toggled by titleBlinkTask.
     */
    private TextView currentTimeView;  // Used with seek bar above
    /**
     * Looked up lazily by showStatus. onStop and playTrack set it back to null.
     */
    private TextView trackTitleView;
    private boolean titleBlinkVisible;
    /**
     * Created on the main thread with the activity, so runnables posted from background callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Service connection callbacks are delivered on the main thread, so these methods update views
     * and fields directly.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the AudioCacheService instance.
            LocalBinder binder = (LocalBinder) service;
            // The binder is a LocalBinder holding a reference to the service instance in this
            // process, and the cast expects AudioCacheService to return that binder type.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            audioCacheBound = true;

            // Selects the shared cache file and passes this screen's own cache file to
            // mergeAndDelete. onStart repeats both calls when the binding already exists.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast37022_cache.dat");

            // Caching on the player is enabled here only while it plays this same playlist, so
            // playback of a different playlist is not changed.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }
            // The adapter may not exist yet while the playlist is still loading. In that case
            // setupAdapter hands audioCacheService to the adapter when it is created.
            AudioAdapter adapter = (AudioAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(audioCacheService);
            }

            // Synchronize the playlist with the audio cache in the background.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag and snapshot are cleared. audioCacheService keeps its reference until
            // onStop sets it to null.
            audioCacheBound = false;
            cacheSnapshot = null;
            AudioAdapter adapter = (AudioAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(null);
            }
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the service instance.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // A local copy is taken because the playlist field may be replaced further down.
            Playlist myPlaylist = playlist;
            if (myPlaylist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that isSamePlaylist with ours,
                // the service's object replaces the field and the adapter's list, so rows show the
                // service's current index and state. A different non-empty playlist in the service
                // is left playing, and an empty or missing one is replaced with ours.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (myPlaylist.isSamePlaylist(audioServicePlaylist)) {
                        // Use the playlist held by AudioService.
                        playlist = audioServicePlaylist;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(isAudioCacheEnabled());
                        AudioAdapter adapter = (AudioAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(isAudioCacheEnabled());
                }

                // Synchronize the playlist with the audio cache in the background.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // Autoplay waits for the service to connect. An index from the intent is played
                // once and cleared, and pendingAutoPlay starts track 0. Unlike setupAdapter, this
                // path does not check whether the service is stopped or paused first.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Called even when no playlist is set yet, because the visibility of
            // goto_current_track depends on the service being bound.
            supportInvalidateOptionsMenu();

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. serviceBindRequested stays set, so onStop still unbinds
            // this connection.
            serviceBound = false;
        }

    };

    // Toggles the visibility of the current time view.
    private BlinkTimer titleBlinkTask = new BlinkTimer(new Runnable() {
        // Each run applies the current value of titleBlinkVisible and then flips it, so successive
        // runs alternate INVISIBLE and VISIBLE starting from INVISIBLE. Nothing happens until
        // showCurrentTime has looked up currentTimeView.
        @Override public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Reads the service position and reposts itself on the seek bar one second later while the
     * service is playing. Once playback stops the chain ends and must be posted again to resume.
     */
    private Runnable progressUpdateTask = new Runnable() {
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is still passed to the seek bar, which clamps it to its
                    // minimum, and the time text reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdateTask, 1000L);
                    }
                    return;
                }
            }
        }
    };

    private StatusCallback cacheSnapshot;
    /**
     * The most recently started sync task. onStop cancels it with interruption allowed.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The system treats PendingIntents that differ only in extras as the same one. Each caller
     * therefore passes its own requestCode, taken from RequestId.next(), to keep this track
     * index and title. With flags 0, an existing match is returned without updating its extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int itemIndex, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, itemIndex, title);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
        return pendingIntent;
    }

    /**
     * Builds an explicit PLAY intent for AudioService with the track index, player type 2, the
     * playlist id, the manager's prefix and an optional title. It also adds a PendingIntent that
     * asks the manager to load Podcast37022_playlist.json.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int itemIndex, String title) {
        Intent intent = new Intent("net.ixrevio.quranmp3.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("net.ixrevio.quranmp3.extra.TRACK_INDEX", itemIndex);
        intent.putExtra("net.ixrevio.quranmp3.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            // A null playlist simply leaves out the id extra.
            intent.putExtra("net.ixrevio.quranmp3.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("net.ixrevio.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast37022_PlaylistManager.getPrefix());
        // A null or empty title is left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("net.ixrevio.quranmp3.extra.TITLE", title);
        }
        Intent loadIntent = Podcast37022_PlaylistManager.createLoadIntent(context, "Podcast37022_playlist.json");
        // The load PendingIntent uses a fresh RequestId.next() code, so it is not merged with an
        // earlier PendingIntent for the same load intent, as the note on createPlayPendingIntent
        // explains.
        intent.putExtra("net.ixrevio.quranmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                context, RequestId.next(), loadIntent, 0));
        return intent;
    }

    // Builds the "listening to" text for an item.
    private String describeTrack(AudioItem audioItem) {
        // For an item with a title the text is: title, then artist, album and date in parentheses
        // with any missing part and its comma dropped, then a space and the URI. Example: title T,
        // artist A, no album and date D give "T (A, formatted D) uri". Without a title only the
        // URI is used.
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);
                if (hasArtist || hasAlbum || hasDate) {
                    description = title + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                            if (hasDate) {
                                // The parsed date is passed as epoch milliseconds, and
                                // formatDateTime renders it as an abbreviated date in the device
                                // locale.
                                description += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else if (hasDate) {
                            description += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasDate) {
                            description += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        description += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    description += ")";
                } else {
                    description = title;
                }
                // This check always passes here because the title is non-empty, so a space always
                // separates the text from the URI.
                if (description.length() > 0) {
                    description += " ";
                }
                description += audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        // The description is formatted into the listening_to resource. A null item, or one with
        // neither a title nor a URI, passes an empty argument.
        return getString(R.string.listening_to, description);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Second step of the ringtone flow, after write-settings access is confirmed. If
     * WRITE_EXTERNAL_STORAGE is missing it records the request and asks for the permission, using
     * permissionType (1 to 3) as the request code so onRequestPermissionsResult can tell the three
     * kinds apart. Otherwise it sets the sound at once.
     */
    private void setRingtoneWithPermission(int permissionType, int itemIndex) {
        // Stored before any prompt so the dialog callbacks and onRequestPermissionsResult know
        // what to resume.
        pendingPermissionGroup = permissionType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system reports that a rationale should be shown, a confirm dialog explains
            // the need first. OK requests the permission, while Cancel or dismissal clears the
            // pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Podcast37022.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionGroup);
                                        break;
                                    default:
                                        pendingPermissionGroup = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // When no rationale is needed the permission is requested directly, and the result
                // arrives in onRequestPermissionsResult with requestCode equal to permissionType.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
            // Returns without clearing the pending state because onRequestPermissionsResult still
            // needs pendingItemIndex.
            return;
        }

        // Maps 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other value
        // sets nothing but still clears the pending state.
        switch (permissionType) {
            case 1:
                setAsRingtone(itemIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(itemIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(itemIndex, android.media.RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionGroup = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the manager service to load the saved playlist file. maxAgeMillis is sent as the
     * MAX_AGE_MILLISECS extra: onCreate passes one day or 0, and onRestart passes one day. The
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "net.ixrevio.quranmp3.Podcast37022.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast37022_PlaylistManager.class);
        intent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILENAME", "Podcast37022_playlist.json");
        intent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The same listener handles both buttons, so callers switch on which: BUTTON_POSITIVE for OK
     * and anything else for Cancel. A dialog dismissed by cancelling goes to cancelListener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Show the track info on the UI thread.
    private void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        // The task and pending item are cleared first, so once a result is in, onSaveInstanceState
        // no longer stores a lookup to restart. The UI work is posted to handler, so this method
        // can be called from any thread.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than only dismissed, so onCreateDialog
                    // builds a new one for the next lookup.
                    removeDialog(3);

                    // Both null and the object returned by DownloadResult.empty(), compared by
                    // reference, mean there is no stream data. The title then is just the item's
                    // own title.
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With stream data, the title gets the current song after a blank line.
                        // The stream panel lists online or offline status (streamStatus other than
                        // 0 counts as online), listener counts, peak, maximum and bitrate, one per
                        // line.
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle().length() > 0
                                ? audioItem.title + eol + eol + result.getSongTitle()
                                : audioItem.title;
                        trackInfoShoutcast = getString(result.streamStatus != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + eol + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + eol + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + eol + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + eol + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides their
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // Scroll resets to the top for each new result. A restored offset applies only
                    // when the dialog is rebuilt from saved state.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Dialog 2 is created once by onCreateDialog and refilled from these fields by
                    // onPrepareDialog on every showing.
                    showDialog(2);
                }
            });
        }
    }

    /**
     * True for any non-null string that differs from lastBadHtml. A null URI is never new, which
     * makes onPrepareDialog skip the network lookup.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Handles the player-bar buttons. Play, pause and stop are sent to AudioService as
     * start-service intents, so taps before the service is bound do nothing. Prev and next move
     * the service when it plays this list, and otherwise only this list's current index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service before the intent, then starts at
                    // the playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = playlist != null? playlist.getCurrentIndex(): 0;
                    intent.putExtra("net.ixrevio.quranmp3.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("net.ixrevio.quranmp3.extra.PLAYER_TYPE", 2);
                    startService(intent);

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Without the service on this playlist, prev only moves the list's own current
                    // index and rebinds the rows, so no playback starts.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
                // playlist's own mode. With no playlist, getRepeatMode gives OFF, so the first tap
                // selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * populateContextMenu adds each entry with the action as the group id and the playlist
     * position as the item id. Here getItemId is therefore the row and getGroupId selects the
     * action, while group 6 starts the track-info lookup through progress dialog 3.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        // An item id of -1 is handed to the superclass unhandled.
        if (position != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    // Download and play: a PendingIntent with a unique request code for this exact
                    // track and title goes to the cache service with the download. While the
                    // service is unbound, the same request is sent as a DOWNLOAD intent with the
                    // AUTOPLAY extras.
                    case 11:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null && item.isStreamable()) {
                                if (!item.type.isLiveStream()) {
                                    int requestCode = RequestId.next();
                                    PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, position, item.title, requestCode);
                                    if (pendingIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                                        } else {
                                            Intent intent = new Intent(
                                                    "net.ixrevio.quranmp3.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                            intent.putExtra("net.ixrevio.quranmp3.extra.FROM_URI", item.uri);
                                            intent.putExtra("net.ixrevio.quranmp3.extra.AUTOPLAY", true);
                                            intent.putExtra("net.ixrevio.quranmp3.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(intent);
                                        }
                                    } else {
                                        Toast.makeText(Podcast37022.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        break;
                    // Plain download: the same checks as group 11 but without autoplay. Live
                    // streams are never downloaded.
                    case 12:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null && item.isStreamable()) {
                                if (!item.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item.uri, false);
                                    } else {
                                        Intent intent = new Intent(
                                                "net.ixrevio.quranmp3.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("net.ixrevio.quranmp3.extra.FROM_URI", item.uri);
                                        intent.putExtra("net.ixrevio.quranmp3.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service. There is no intent fallback as
                    // there is for downloads, so this entry does nothing while unbound.
                    case 13:
                        if (playlist != null) {
                            if (audioCacheService != null) {
                                AudioItem item = playlist.getItem(position);
                                if (item != null) {
                                    audioCacheService.cancelDownload(item.uri);
                                }
                            }
                        }
                        break;
                    // Stream (14) and Play (15) both go through playTrack, which resumes from a
                    // cached position when one is stored.
                    case 14:
                    case 15:
                        playTrack(position);
                        break;
                    // Pause and stop act only on the row that is the service's current track of
                    // this same playlist, so a menu built earlier cannot pause a track the service
                    // has moved past.
                    case 16:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    // Rewind: for the playing track the player seeks to 0 and the cached progress
                    // is cleared. For any other row only the cached progress is reset to 0.
                    // playTrack then sends SEEK_TO 0, because it adds the extra for any value of 0
                    // or more.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean allowRewind = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                                allowRewind = true;
                                audioService.playerType = 2;
                                audioService.setCacheEnabled(true);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(position), 0);
                                }
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                allowRewind = true;
                            }
                            // The list is rebound only when something was reset.
                            if (allowRewind) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the cached file through the bound service, or with a DELETE intent
                    // while unbound. The DELETED broadcast later tells the user if the item is in
                    // this playlist.
                    case 19:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCache(item.uri);
                                } else {
                                    Intent intent = new Intent(
                                            "net.ixrevio.quranmp3.AudioCache.action.DELETE", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("net.ixrevio.quranmp3.extra.FROM_URI", item.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    // Each sound kind first needs write-settings access on Android 6.0 and later,
                    // then storage permission in setRingtoneWithPermission. The kind number (1, 2
                    // or 3) is carried through both steps together with the row.
                    case 1:
                        if (ringtonePermitted) {
                            boolean canWrite = canWriteSettings();
                            if (canWrite) {
                                setRingtoneWithPermission(1, position);
                            } else {
                                requestWriteSettingsPermission(1, position);
                            }
                        }
                        break;
                    case 2:
                        if (notificationPermitted) {
                            boolean canWrite = canWriteSettings();
                            if (canWrite) {
                                setRingtoneWithPermission(2, position);
                            } else {
                                requestWriteSettingsPermission(2, position);
                            }
                        }
                        break;
                    case 3:
                        if (alarmPermitted) {
                            boolean canWrite = canWriteSettings();
                            if (canWrite) {
                                setRingtoneWithPermission(3, position);
                            } else {
                                requestWriteSettingsPermission(3, position);
                            }
                        }
                        break;
                    case 4:
                        // If sharing is allowed, allow it here.
                        if (shareEnabled) {
                            Intent sendIntent = null;
                            int errorMessageResId = 0;
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(position);
                                if (item != null) {
                                    String itemInfo = describeTrack(item);
                                    String shareSubject = itemInfo.length() == 0 ?
                                            getString(R.string.listening_to, AppInfo.getAppTitle(this, accentColor)) :
                                            itemInfo;
                                    sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
                                } else {
                                    errorMessageResId = R.string.error_could_not_get_selected_item;
                                }
                            } else {
                                errorMessageResId = R.string.error_no_playlist;
                            }

                            // Exactly one of errorMessageResId and sendIntent is set once a
                            // playlist is present, so the user gets either a toast or the send
                            // screen.
                            if (errorMessageResId != 0) {
                                Toast.makeText(this, errorMessageResId, Toast.LENGTH_LONG).show();
                            }
                            if (sendIntent != null) {
                                // ACTION_SEND is started without a chooser, and startActivity
                                // throws ActivityNotFoundException when no app accepts text/plain.
                                startActivity(sendIntent);
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
            } else if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    pendingTrackItem = item;
                    showDialog(3);
                }
            }
            // Every handled group, including group 6 when there is no playlist, consumes the
            // event.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is fetched before anything can register receivers, which
        // happens in onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast37022_activity_title);

        // Populate the list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Changes in content do not change the layout size of the RecyclerView.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        // The adapter is attached later by setupAdapter, either here for resource playlists or
        // when the manager broadcasts a loaded list.
        recyclerView.setLayoutManager(layoutManager);

        // accentColor is read once here and stays -1 until then.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean haveSavedState = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // haveSavedState becomes true when the track-info dialog was open or a lookup was
            // pending. Either one makes the playlist load below pass a max age of 0.
            haveSavedState = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // getParcelable returns null when the key is absent, and onSaveInstanceState writes
            // the key only while a lookup is running.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                haveSavedState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restored status text is shown in the title view right away.
                showStatus(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launcher sent no AutoPlayTrack extra. A value of 0 or more is played
            // once both the service and the playlist are ready.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingAutoPlay = false;
        // While the manager is loading the playlist, the list is not built here.
        boolean loading = Podcast37022_PlaylistManager.isLoading(this);
        if (!loading) {
            // If the playlist can be expanded, load the last saved version of it.
            int typesResId = R.array.Podcast37022_track_types;
            int uriResId = R.array.Podcast37022_track_files;

            // For an expandable list the manager service fills in the playlist, so it arrives
            // later through PLAYLIST_LOADED or PLAYLIST_EXPANDED.
            playlistExpandable = Playlist.isExpandable(this, typesResId, uriResId);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While restoring a track-info dialog or a pending lookup, 0 is passed instead.
                long maxAge = !showingTrackInfo && !haveSavedState ? DateUtils.DAY_IN_MILLIS : 0L;
                // Example: a fresh start passes DAY_IN_MILLIS (86,400,000 ms), and restoring an
                // open track-info dialog passes 0.
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built synchronously from four parallel resource arrays,
                // with the same id, modes and owner class that expandPlaylist gives its
                // placeholder.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Podcast37022/podcast_playlist_3";
                Playlist.Builder resourceBuilder = builder.addTracks(this,
                        R.array.Podcast37022_track_files,
                        R.array.Podcast37022_track_titles,
                        R.array.Podcast37022_track_descriptions,
                        R.array.Podcast37022_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = "net.ixrevio.quranmp3.Podcast37022_Episode";
                playlist = resourceBuilder.build();
                setupAdapter();
            }
        } else {
            // After recreation the restored flags already hold these values, so they are computed
            // only on a first start during loading.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast37022_track_types,
                        R.array.Podcast37022_track_files);
                needRefreshAction = playlistExpandable;
            }
            // refreshMenuItem is not set yet, so startRefreshProgress only records
            // startProgressWhenReady for onCreateOptionsMenu.
            if (Podcast37022_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stored once here and not read again in this class.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs: 2 is the track-info view and 3 is the indeterminate progress
     * shown during a lookup. onPrepareDialog fills both with content.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        LayoutInflater inflater;

        switch (id) {
            case 2:
                inflater = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // child views, and the dialog supplies the container, so no parent is passed.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Closing the dialog either way clears showingTrackInfo, so
                                // onPrepareDialog and the saved state stop treating it as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog interrupts the lookup and removes the
                        // dialog. If no task is set, the cancel only dismisses it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The refresh item exists only when needRefreshAction is set, and its reference is kept so
     * startRefreshProgress can swap in a progress view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Without sharing the item is removed from the menu, not just hidden.
            menu.removeItem(R.id.share);
        }

        // Remove the refresh action unless it is needed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that the refresh item is
            // available.
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels any metadata lookup so it does not finish into a destroyed activity. The
        // services were already unbound in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true. doSuper passes the rest to the base class, the shuffle items
        // among them.
        boolean doSuper = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position and current track are saved before expanding, so
                // restoreScrollPosition in setupAdapter returns the list to the same row when the
                // expanded playlist arrives.
                savePlaylistState();
                expandPlaylist();
                break;
            }

            case R.id.share: {
                String text = "";
                // While the service is prepared, the share text comes from what it is actually
                // playing, even if that is another playlist. Otherwise this list's current item is
                // described.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is excluded so it is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                // An empty text falls back to the app title in the listening_to format.
                String shareSubject = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppTitle(this, accentColor))
                        : text;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
                startActivity(sendIntent);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    // These items pass a null message, so no toast is shown, unlike the repeat
                    // indicator button.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    doSuper = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    doSuper = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    doSuper = true;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                doSuper = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                doSuper = true;
                break;
            }

            case R.id.goto_current_track: {
                boolean shown = false;
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    // The episode screen opens only for this playlist's current track while the
                    // service plays this same playlist, and the playlist is stored with the
                    // manager first, as openEpisode also does.
                    if (samePlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast37022_Episode.class);
                        // FLAG_ACTIVITY_CLEAR_TOP removes any screens above an existing episode
                        // screen in the task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);

                        Podcast37022_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        shown = true;
                    }
                }
                if (!shown) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }

            // Stop the audio service.
            case R.id.stop: {
                if (audioService != null) {
                    // Sends the stop action only when the service is bound.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            default: {
                doSuper = true;
            }
        }
        return doSuper ? super.onOptionsItemSelected(item) : true;
    }

    // Save the list position and current track.
    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so restoreScrollPosition can return to the same row later.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For 2 it fills the view from the trackInfo
     * fields. For 3 it starts the metadata lookup that matches pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitleView != null) {
                        // An empty title falls back to the track_has_no_title text instead of a
                        // blank header.
                        trackInfoTitleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Every optional section follows this pattern: its heading, divider and text
                    // all become VISIBLE with a value, or all become GONE so no empty heading
                    // takes space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoArtistHeading != null) {
                            trackInfoArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistLine != null) {
                            trackInfoArtistLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistView != null) {
                            trackInfoArtistView.setText(trackInfoArtist);
                            trackInfoArtistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoArtistHeading != null) {
                            trackInfoArtistHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistLine != null) {
                            trackInfoArtistLine.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistView != null) {
                            trackInfoArtistView.setVisibility(View.GONE);
                        }
                    }
                    View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoAlbumHeading != null) {
                            trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumLine != null) {
                            trackInfoAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumView != null) {
                            trackInfoAlbumView.setText(trackInfoAlbum);
                            trackInfoAlbumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoAlbumHeading != null) {
                            trackInfoAlbumHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumLine != null) {
                            trackInfoAlbumLine.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumView != null) {
                            trackInfoAlbumView.setVisibility(View.GONE);
                        }
                    }
                    View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoYearHeading != null) {
                            trackInfoYearHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearView != null) {
                            trackInfoYearView.setText(trackInfoYear);
                            trackInfoYearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoYearHeading != null) {
                            trackInfoYearHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.GONE);
                        }
                        if (trackInfoYearView != null) {
                            trackInfoYearView.setVisibility(View.GONE);
                        }
                    }
                    View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoShoutcastHeading != null) {
                            trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastLine != null) {
                            trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastView != null) {
                            trackInfoShoutcastView.setText(trackInfoShoutcast);
                            trackInfoShoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoShoutcastHeading != null) {
                            trackInfoShoutcastHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastLine != null) {
                            trackInfoShoutcastLine.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastView != null) {
                            trackInfoShoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoDescriptionHeading != null) {
                            trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionLine != null) {
                            trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionView != null) {
                            trackInfoDescriptionView.setText(trackInfoDescription);
                            trackInfoDescriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved offset is applied in a post because the ScrollView has
                                // not laid out the new text yet, and scrolling at once could be
                                // limited by the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackInfoDescriptionHeading != null) {
                            trackInfoDescriptionHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionLine != null) {
                            trackInfoDescriptionLine.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionView != null) {
                            trackInfoDescriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }

        } else if (id == 3) {
            if (pendingTrackItem != null) {
                // Live streams get stream status from ShoutcastInfoTask unless isNewHtml rejects
                // the URI. Other items get their info from an asset or a URL task.
                if (pendingTrackItem.type.isLiveStream()) {
                    final AudioItem audioItem = pendingTrackItem;
                    if (isNewHtml(audioItem.uri)) {
                        // Request the stream metadata in a background task.
                        pendingTrackItem = audioItem;
                        final Downloader.DownloadListener helper = new Downloader.DownloadListener() {
                            @Override
                            public void onFinished(DownloadResult downloadResult) {
                                // showTrackInfo posts its UI work to handler, so this callback may
                                // run on any thread.
                                showTrackInfo(audioItem, downloadResult);
                            }

                            @Override
                            public void onError(String url, int code) {
                            }
                        };

                        ShoutcastInfoTask metadataTask = new ShoutcastInfoTask(helper);
                        // Stored before execute so the progress dialog's cancel listener can stop
                        // it.
                        trackInfoTask = metadataTask;
                        metadataTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, DownloadResult.empty());
                    }
                } else {
                    final AudioItem audioItem = pendingTrackItem;
                    pendingTrackItem = audioItem;
                    final InfoCallback helper = new InfoCallback() {
                        @Override
                        public void onInfo(TrackInfo info) {
                            // onInfo shows the dialog with the playlist item's own title and
                            // description and no stream data.
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    };
                    // Asset tracks are opened from the app's assets, under playlist.audioFolder
                    // when it is set. For example, folder "audio" and uri "a.mp3" give
                    // "audio/a.mp3". openFd throws an IOException for a missing or compressed
                    // asset, which the catch handles.
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask downloadTask = new AssetTrackInfoTask(helper);
                        trackInfoTask = downloadTask;
                        try {
                            String filename = audioItem.uri;
                            String audioFolder = playlist.audioFolder;
                            String pathname = audioFolder != null && !"".equals(audioFolder)
                                    ? audioFolder + "/" + filename
                                    : filename;
                            downloadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(pathname)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the dialog is still shown with the item's own title and
                            // description. The call is posted, so it runs after this prepare pass.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        UrlTrackInfoTask htmlTask = new UrlTrackInfoTask(helper);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(audioItem.uri);
                    }
                }
            } else {
                // With no pending item, for example after restoring without one, the progress
                // dialog is removed on the next message-loop pass rather than during its own
                // prepare call.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only when the service plays this same playlist and the
        // playlist has a current index. supportInvalidateOptionsMenu calls elsewhere run this
        // check again.
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null) {
            boolean samePlaylists = false;
            int currentIndex = -1;
            if (playlist != null && audioService != null) {
                samePlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
                currentIndex = playlist.getCurrentIndex();
            }
            currentTrackItem.setVisible(samePlaylists && currentIndex != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the sound kinds passed by setRingtoneWithPermission. A denied
        // request, or an empty result from an interrupted request, sets nothing. The pending state
        // is cleared for every code, including codes passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingItemIndex = -1;
    }

    // Expand or reload the playlist depending on its status.
    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning to this screen the manager's stored status decides the action: EXPANDED
        // expands the list again and SAVED reloads the file with a one-day max age. Any other
        // status keeps the current list.
        if (playlistExpandable) {
            AdManager.resetInterstitial();
            PlaylistStatus status = Podcast37022_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is written only while a lookup is running, and its absence tells
        // onCreate not to restart one.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so a rotation keeps the reader's
        // place in a long description.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    // Bind to the services and register the broadcast receivers.
    @Override
    public void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // AudioService is only bound here with BIND_AUTO_CREATE, not started, so it runs on a
        // start only when a play intent sends one.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "net.ixrevio.quranmp3.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("net.ixrevio.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds.
        // BIND_IMPORTANT raises its priority while this screen is bound.
        if (!audioCacheBound && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            Intent intent = new Intent(
                    "net.ixrevio.quranmp3.AudioCache.action.START", null,
                    getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast37022_cache.dat");
        }

        // Each receiver is created and registered only if absent, so repeated onStart calls never
        // register twice. onStop unregisters all four and sets them to null.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.ixrevio.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.ixrevio.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.ixrevio.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.ixrevio.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("net.ixrevio.quranmp3.AudioCache.broadcast.LOADED");
            filter.addAction("net.ixrevio.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.ixrevio.quranmp3.AudioCache.broadcast.ERROR");
            // An intent with no categories still matches this filter, because a filter only needs
            // to contain every category the intent carries.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.ixrevio.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("net.ixrevio.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.ixrevio.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("net.ixrevio.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("net.ixrevio.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.ixrevio.quranmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.ixrevio.quranmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.ixrevio.quranmp3.Podcast37022.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.ixrevio.quranmp3.Podcast37022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.ixrevio.quranmp3.Podcast37022.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.ixrevio.quranmp3.Podcast37022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.ixrevio.quranmp3.Podcast37022.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved on stop unless the manager already reports SAVED.
        boolean shouldSavePlaylist = playlistExpandable
                && Podcast37022_PlaylistManager.readStatus(this) != PlaylistStatus.SAVED;
        if (shouldSavePlaylist) {
            savePlaylist();
        }

        // The sync task is cancelled before the services are unbound, and its loop checks
        // isCancelled for each item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter drops its cache reference so rows no longer read from a service that is
        // being unbound.
        AudioAdapter adapter = (AudioAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setAudioCache(null);
        }

        // Runs before audioCacheService is set to null below, and receives null if the service
        // never connected.
        AudioCacheService.saveCache(this, audioCacheService);
        if (audioCacheBound || audioCacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped and the spinner is stopped. showStatus and showCurrentTime
        // look their views up again when needed.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37022_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int toolbarInAppColor) {
        // -1 is treated as no swatch, so toolbarColor keeps its last value.
        if (rgb != -1) {
            toolbarColor = rgb;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Checks external storage, the playlist, the index and the item type, then leaves the actual
     * work to SetRingtoneService with the item, the audio folder and the type. Each failed check
     * shows its own toast.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        boolean mounted = isExternalStorageMounted();

        if (mounted) {
            if (playlist != null) {
                // isValidIndex guards getItem, so an index of -1 or one that no longer exists
                // after a playlist refresh leads to the error toast.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        boolean hasTelephony = hasTelephony();
                        // A phone ringtone needs telephony, while notification and alarm sounds
                        // are allowed on devices without it.
                        if (hasTelephony || ringtoneType != android.media.RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.ixrevio.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.ixrevio.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("net.ixrevio.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this class and throws
     * IllegalArgumentException for any other value.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name = "";
        switch (ringtoneType) {
            case android.media.RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case android.media.RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Returns SEQUENTIAL. Both playlist builders and the PLAYLIST_LOADED and PLAYLIST_EXPANDED
     * handlers take their shuffle mode from it.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        // Always OFF, so loaded and expanded playlists start without repeat, and the user's choice
        // is applied afterwards through setRepeatMode.
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Stores a playlist with no tracks but this list's id, modes and owner class in the manager,
     * then asks the manager service to expand it from the four resource arrays and save it to
     * Podcast37022_playlist.json. The result arrives as PLAYLIST_EXPANDED or as an ERROR with
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "net.ixrevio.quranmp3.Podcast37022.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast37022_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Podcast37022/podcast_playlist_3";
        builder.loadMode = Playlist.LoadMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = "net.ixrevio.quranmp3.Podcast37022_Episode";

        Podcast37022_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37022_track_files);
        intent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37022_track_titles);
        intent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37022_track_descriptions);
        intent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37022_track_types);
        intent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILENAME", "Podcast37022_playlist.json");
        intent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops in the PLAYLIST_EXPANDED or ERROR_EXPANDING handlers, or in onStop.
        startRefreshProgress();
    }

    private boolean hasTelephony() {
        // Defaults to true when TelephonyManager is unavailable, so only a device that reports
        // PHONE_TYPE_NONE counts as having no phone.
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        // MEDIA_MOUNTED means readable and writable. Read-only, removed or shared storage returns
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "net.ixrevio.quranmp3.Podcast37022.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast37022_PlaylistManager.class);
        intent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILENAME", "Podcast37022_playlist.json");
        // The playlist goes into the manager's current-playlist slot before the SAVE intent is
        // sent.
        Podcast37022_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void openEpisode(final int trackIndex) {
        // Negative indexes are ignored. The episode screen is launched through
        // AdManager.showInterstitial with an ActivityLauncher wrapping the intent.
        if (trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast37022_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast37022_PlaylistManager.setCurrentPlaylist(playlist);

        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        // Each entry is added with an action group id matching onContextItemSelected and the row
        // position as its item id. Streamable remote items with no file on disk get download,
        // stream and transport entries. Every other item gets play, pause and stop based on
        // playlist.playerState, plus delete when a file is on disk. Only share is offered while
        // the cache service is unbound.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            if (item != null && item.isStreamable() && !item.isLocalFile() && !audioCacheService.hasFileOnDisk(item.uri)) {
                if (downloadsEnabled) {
                    String fromUri = item.uri;
                    boolean allowDownload = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
                        // A row that is already queued, downloading, downloaded or playing cannot
                        // be queued again.
                        allowDownload = status != CacheItem.CacheState.QUEUED
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED
                                && status != CacheItem.CacheState.PLAYING;
                    }
                    if (allowDownload) {
                        // Downloading and playing a file that is already streaming is pointless.
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                // Cancel appears only while the item is actually DOWNLOADING.
                if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                boolean allowStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState status = audioCacheService.getStatus(item.uri);
                    // Stream is hidden while the item is streaming, downloading, downloaded or
                    // playing.
                    allowStream = status != CacheItem.CacheState.STREAMING
                            && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED
                            && status != CacheItem.CacheState.PLAYING;
                }
                if (allowStream) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }

                // allowPause is true only for the row the service is on within this same playlist.
                boolean allowPause = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(position);
                if (allowPause && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                // Stop appears for the current row while it is playing or paused, and rewind when
                // its position is past 0. For other rows, rewind appears when the cache has stored
                // progress above 0.
                if (allowPause && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean allowPause = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(position);
                // Here the state comes from playlist.playerState, which assignPlaylistToService
                // sets from the service. Play is offered unless this row is the current one and
                // already Playing.
                AudioService.PlaybackState state = playlist.playerState;
                if ((!allowPause) || (state != AudioService.PlaybackState.Playing)) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }

                if (allowPause) {
                    // Do not allow pausing unless state is playing
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears in every state except Stopped, Preparing included.
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }

                // Delete is offered only when the cache has a file on disk for this item.
                if (item != null && audioCacheService.hasFileOnDisk(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // If sharing is allowed, allow it here.
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Moves the playlist cursor, then, if the adapter returns an item at that position and the
     * service is bound, hands the whole playlist to AudioService and starts it at that index.
     * While the service is unbound the cursor still moves but nothing plays.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = null;
        AudioAdapter adapter = (AudioAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        // Only process a request for a valid playlist item.
        if (audioItem != null && audioService != null) {
            // Always use the current playlist when playing a new track.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("net.ixrevio.quranmp3.extra.TRACK_INDEX", position);

            // Resume from the cached playback position, if there is one.
            if (audioCacheService != null) {
                // Example: stored progress of 30000 adds SEEK_TO 30000. A negative value adds no
                // extra.
                int seekTo = audioCacheService.getProgress(audioItem.uri);
                if (seekTo >= 0) {
                    intent.putExtra("net.ixrevio.quranmp3.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);

            // Reset so the next showStatus call looks the title view up again.
            trackTitleView = null;
            // When the connection is not up yet, it binds using the play intent and sets
            // serviceBindRequested, so onStart does not bind a second time.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // Set the current repeat mode and display a popup notice, if requested.
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the new repeat mode.
        SharedPreferences preferences = getSharedPreferences("net.ixrevio.quranmp3.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            // A single Toast is reused, so quick repeated taps replace its text instead of
            // queueing one toast per tap.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * First step of the ringtone flow when write-settings access is missing. After confirmation,
     * the system settings page for this package opens with request code 50, and onActivityResult
     * resumes through setRingtoneWithPermission if access was granted.
     */
    private void requestWriteSettingsPermission(int permissionType, int itemIndex) {
        pendingPermissionGroup = permissionType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI limits the settings page to this app.
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionGroup = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean hasPermission = true;
        // Before Android 6.0 this permission is granted at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not consulted; write access is checked again directly.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Resumes only when both pending values are set. Otherwise, and when access is
                // still denied, the flow ends.
                if (pendingPermissionGroup != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionGroup, pendingItemIndex);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showStatus(String text) {
        statusText = text;
        // The view is looked up once and cached. onStop and playTrack set it back to null so it is
        // found again.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void showCurrentTime(String text) {
        // Looked up once and cached. titleBlinkTask uses the same view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void startRefreshProgress() {
        boolean updateProgressWhenReady = true;
        // With the refresh item present, its action view becomes the progress layout at once.
        // Otherwise the request is kept in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            updateProgressWhenReady = false;
        }
        startProgressWhenReady = updateProgressWhenReady;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            // Clearing the action view restores the plain refresh icon, and the remembered request
            // is dropped as well.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when no row is fully visible, plus the
            // player state and current track, to this activity's private preferences.
            // restoreScrollPosition reads listIndex back.
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Decides whether service broadcasts and the prev and next buttons act on this screen.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Hands the given playlist to AudioService, keeping the current track where possible.
    private void assignPlaylistToService(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. When the service holds no
        // playlist, it simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.debugDump();
                // If the service's playlist isEqualTo the current field, only the playback state
                // is copied. If it holds a playlist of a different identity, the method returns
                // and the service keeps it. Otherwise it holds an older copy of this playlist, and
                // the current track is located in the new copy.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item there is the item the
                    // service is actually on. Otherwise the current item is searched for in the
                    // new list, first as an item and then by URI. Example: a service playlist at
                    // index -1 falls back to that search.
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            position = newPlaylist.indexOf(audioItem);
                            if (position == -1) {
                                position = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // A position that is not valid in the new list, -1 included, leaves the new
                    // list's own current index.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list takes the service's playback state, which populateContextMenu reads
                // through playerState.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private boolean cacheFileExists(String fileName) {
        // Resolves the name against the cache directory. A null or empty name, or an unbound
        // service, counts as missing without touching the file system.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    private static boolean isAudioCacheEnabled() {
        // Returns true. The service connection passes it to setCacheEnabled.
        return true;
    }

    private void setupAdapter() {
        // Creates the adapter on the first call, or gives the existing one the new playlist, then
        // restores the scroll position and handles any pending autoplay. Autoplay restarts only a
        // stopped service, or one paused on a different playlist, and the request is consumed
        // either way.
        if (recyclerView == null) {
            return;
        }
        // Specify an adapter.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            RecyclerView.Adapter audioAdapter = new AudioAdapter(this, this, this, playlist, audioCacheService);
            recyclerView.setAdapter(audioAdapter);
        } else {
            AudioAdapter audioAdapter = (AudioAdapter) adapter;
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    audioAdapter.setAudioCache(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !samePlaylist). A service that is playing is never interrupted.
                boolean restart = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (restart) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean restart = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (restart) {
                    playTrack(0);
                }
            } else {
                // With no autoplay pending, the method returns before touching pendingAutoPlay.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls to the saved listIndex, or to row 0 if none was saved. scrollToPosition
            // moves without animation.
            final int currentIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentIndex);
            }
        }
    }
}
