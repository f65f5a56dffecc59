/*
 * Shows a playlist of audio tracks, drives playback through a bound AudioService, and lets the
 * user set a track as a ringtone, notification or alarm sound. In onCreate the playlist is either
 * built from bundled resource arrays or requested from Audio521225_PlaylistManager, which answers
 * later with local broadcasts. onStart binds the service and registers three receivers, and onStop
 * saves the playlist, unbinds and unregisters them. When the service connects, the activity's
 * playlist is reconciled with the one the service holds, and a pending auto-play may start.
 * Service broadcasts then drive the seek bar, play/pause buttons, title and the blink shown while
 * paused. Shuffle and repeat modes live in shared preferences and are pushed to both the activity
 * playlist and the service playlist. Track info is fetched while progress dialog 3 is shown, and
 * the result appears in dialog 2.
 */
package net.ixrevio.quranmp3;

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
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control-bar buttons, and as the track-selection and
 * context-menu callback that row adapters call with a track index. Only AudioListAdapter is
 * created here, in refreshAdapter.
 */
public class Audio521225 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener,
        AudioCardAdapter.OnTrackClickListener, AudioCardAdapter.OnTrackContextMenuListener {

    /**
     * Used by loadPlaylist, savePlaylist, expandPlaylist and the reload PendingIntent in context
     * group 11. All of them name the same file, so a load reads what a save or an expand-and-save
     * wrote.
     */
    private static final String SAVED_PLAYLIST_FILENAME = "Audio521225_playlist.json";

    private static boolean initialized = true;
    /**
     * A static field, so every instance of this activity shares one checker. isParentReachable
     * passes it this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only by onToolbarSwatchReady when a real swatch arrives (not -1), and applied there as
     * the music-controls background.
     */
    private int swatchColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * as "StatusText" and restored in onCreate. Several places compare it against
     * R.string.no_track to decide whether the shown title may be overwritten or cleared.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and set to null in onDestroy. onStop unbinds
     * but leaves the reference in place, which is why playTrack checks serviceBound separately
     * before re-binding. Almost every method null-checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection. Cache actions fall back to starting AudioCacheService
     * with an explicit intent when audioCacheService is null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * All three receivers are registered with this manager, so they only get broadcasts sent
     * through LocalBroadcastManager inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Task for syncing audio cache items with player state/cache contents
    private Audio521225.CacheSyncTask cacheTask;
    /**
     * The view inflated for dialog 2 in onCreateDialog. populateTrackInfoView fills it, and
     * onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * These fields hold the content of the track info dialog (dialog 2). They are written by
     * onTrackInfoLoaded or the info callbacks and saved to the instance state bundle one by one,
     * so an open dialog shows the same text and scroll offset after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info lookup is pending. It is saved as "GettingTrackInfo", and when
     * it comes back in onCreate, loadPlaylist is called with max age 0 rather than the one-day
     * limit.
     */
    AudioItem trackInfoItem;
    /**
     * The running info AsyncTask. onDestroy and a cancel of progress dialog 3 both cancel it so no
     * result lands on a finished lookup.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isDifferentFromLast, so a live stream with this exact URI gets an empty result
     * without a new status query. It is volatile so a write from another thread is seen by
     * UI-thread reads. It is stored under the key "LastBad7Html".
     */
    volatile String failedStatusUrl;

    /**
     * True when Playlist.isExpandable reports that the track arrays must be expanded by the
     * playlist manager. It decides whether onCreate loads or builds the playlist, whether onStop
     * saves it, and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true and both playlist and service are present, track 0 is played by onServiceConnected
     * or refreshAdapter, and then the flag is cleared. autoPlayTrack takes priority over it.
     */
    private boolean pendingPlaylistSelect;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is created with a refresh action. showRefreshProgress falls back
     * to progressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * A deferred spinner request. showRefreshProgress sets it when the menu item does not exist
     * yet, and onCreateOptionsMenu replays it once the item exists. It is saved in the instance
     * state bundle.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open. The dialog's OK button and cancel listener clear it.
     * populateTrackInfoView does nothing while it is false.
     */
    boolean showingTrackInfo;

    /**
     * The list the adapter shows. It can be replaced by the service's equivalent instance in
     * onServiceConnected or by a playlist manager result in PlaylistManagerReceiver. After that
     * swap, index changes made here also move the service's playlist.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private StatusCallback cacheHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not resolved yet. onCreate fills it from AppInfo.getAccentColor, and the share
     * fallback passes it to AppInfo.getAppTitle.
     */
    int accentColor = -1;

    // Stuff for pending request processing
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode and pendingTrackIndex hold which sound type (1 ringtone, 2 notification,
     * 3 alarm) and which track wait on a permission prompt. -1 means nothing is pending. Every
     * outcome (grant, denial, cancel, retry) resets both.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * One Toast is reused by showToast, so quick taps on the shuffle or repeat buttons replace the
     * text instead of queueing more toasts.
     */
    private android.widget.Toast toast = null;

    /**
     * Default tints until applyToolbarColors runs. iconColor is used for the main controls and
     * active modes. iconColorAlt is used for shuffle and repeat when they are off.
     */
    private int iconColor = 0xDFFFFFFF;
    private int iconColorAlt = 0xDFFFFFFF;

    /**
     * serviceBound is set by the connection callback. bindRequested stops onStart from calling
     * bindService again while a bind is still pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context menu entries onCreateTrackContextMenu adds and which groups
     * onContextItemSelected acts on. They are also the share action's visibility in the options
     * menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Flipped on every blink tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkState = false;
    /**
     * Created with the no-argument constructor while the activity is built, so it posts to that
     * thread's looper. Background results use it to reach the UI thread.
     */
    private final android.os.Handler handler = new android.os.Handler();
    private int lastRotation = -1;

    /**
     * Read from the "AutoPlayTrack" intent extra, where -1 means none. It is used once, by
     * onServiceConnected or refreshAdapter, whichever first has both a playlist and a service, and
     * then it is reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on connect. It caches the service, refreshes the controls, starts the pause blink
        // when needed, reconciles playlists, fires any pending auto-play and redraws the mode
        // indicators.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            // serviceRef.get() can give null, so everything after this checks audioService before
            // use.
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            updatePlayerControls();
            // Update blink status
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Reconciliation rule. If the service holds a non-empty playlist that isSamePlaylist
            // matches, its instance is adopted so both sides share one current index and state. If
            // the service holds nothing or an empty list, this playlist is handed to it. A
            // different non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The same resumePosition = 0 and setRestorePosition(false) pair runs
                        // wherever this activity hands a playlist to the service for playback.
                        audioService.resumePosition = 0;
                        audioService.setRestorePosition(false);
                        // The adapter must show the adopted instance too. Otherwise the
                        // highlighted row would follow the replaced object.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setRestorePosition(false);
                }
                // The intent's explicit track wins over the generic select-first flag, and both
                // are cleared so the auto-play happens only once per activity launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistSelect = false;
                } else if (pendingPlaylistSelect) {
                    playTrack(0);
                    pendingPlaylistSelect = false;
                }
            }
            // Runs last, after the playlist is settled, because getShuffleMode and getRepeatMode
            // can fall back to the playlist's or the service's modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference, so code that only
            // null-checks it can still reach the old object.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The cache service's current file is set before mergeAndDelete is given the
        // activity-specific cache file name. The two calls run in that order on every connect.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio521225_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Tick body for blinkTimer, which startBlink starts on pause and stopBlink stops. Each
            // tick applies the stored state and then flips it. Starting from false, the first tick
            // hides the label and the second shows it.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service once a second while it is playing. The loop re-posts itself only while
     * isPlaying() is true and seekBar is non-null, so it ends when playback pauses or stops, or
     * when onStop clears seekBar. updatePlayerControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 stands for no known position, so the label shows 0:00 in that case
                    // instead of a formatted negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Sets up the controls and list, restores saved dialog and menu state, and then chooses how to
     * obtain the playlist. If the manager is busy, the code waits for its broadcast. An expandable
     * playlist is loaded from the saved file. Any other playlist is built directly from the
     * resource arrays. The service is not bound here but in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio521225_activity_title);

        // Music controls
        android.view.ViewStub stub = (android.view.ViewStub)findViewById(R.id.music_controls);
        // The control bar is inflated from a stub. If inflate returns nothing, the stub is hidden
        // so the empty space collapses. Every later lookup of the controls null-checks for this
        // case.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set click listeners for buttons
        if (playButton == null) {
            // These buttons are also looked up lazily by updatePlayPauseButtons, so each lookup is
            // guarded to find the view only once.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Initialize list view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Set up LayoutManager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only resolved while still at the -1 sentinel.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Set when the saved state shows the info dialog open or a lookup pending. It changes the
        // load below to max age 0 instead of one day.
        boolean restoredPlaylist = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredPlaylist = showingTrackInfo;
            // The restored values must be in place before the playlist work below. loadPlaylist's
            // max age depends on showingTrackInfo and restoredPlaylist.
            failedStatusUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoredPlaylist = true;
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
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent. Any index is taken as is, and playTrack later requires
            // the adapter to have an item there.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingPlaylistSelect = false;

        // If the manager is already loading, for example after a rotation mid-load, nothing new is
        // requested. The result then arrives through PlaylistManagerReceiver once onStart
        // registers it.
        if (!Audio521225_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio521225_track_types,
                    R.array.Audio521225_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Try to load playlist
                long maxAge = 0;
                // For example, a fresh launch passes 86400000 here, while a recreation with the
                // info dialog open passes 0.
                if (!showingTrackInfo && !restoredPlaylist) {
                    maxAge = 86400000L; // 1-day expiration
                }
                loadPlaylist(maxAge);
            } else {
                // Build the playlist from the bundled track arrays
                Playlist.Builder builder = new Playlist.Builder(this);
                // The same id is given to the seed playlist in expandPlaylist.
                builder.id = "Audio521225/playlist_0";
                builder = builder.addTracks(this, R.array.Audio521225_track_files, R.array.Audio521225_track_titles,
                        R.array.Audio521225_track_descriptions, R.array.Audio521225_track_types);
                // Modes come from saved preferences through getShuffleMode and getRepeatMode,
                // because playlist is still null at this point.
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // The adapter is created right after the build. audioService is normally still
                // null at this point, so no auto-play fires here and it waits for
                // onServiceConnected.
                playlist = builder.build();
                // Refresh adapter
                refreshAdapter();
            }
        } else {
            // Playlist manager is already loading the playlist
            if (savedInstanceState == null) {
                // Only on a fresh start. On recreation, playlistExpandable and needRefreshAction
                // already came from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio521225_track_types,
                        R.array.Audio521225_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner, or queues it until the menu exists. It stays up until
            // PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
            if (Audio521225_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set stream type
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        // Load ad
        LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The same ad layout is reloaded later by onDelayedAdLoad.
        AdLoader.loadAd(this, ll);
        android.view.WindowManager wm = (android.view.WindowManager) getSystemService(Context.WINDOW_SERVICE);
        android.view.Display d = wm.getDefaultDisplay();
        if (d != null) {
            // getDefaultDisplay can give null, so lastRotation stays -1 in that case.
            lastRotation = d.getRotation();
        }
        // -1 asks applyToolbarColors to derive the icon color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Given -1, the method derives iconColor from the toolbar theme style. If no style resolves,
     * the previous value is kept. Any other value is taken as iconColor directly. iconColorAlt is
     * then derived from the toolbar color and iconColor. Play, pause, prev, next and the time and
     * title text use iconColor, while shuffle and repeat start with iconColorAlt until
     * updateShuffleIndicator and updateRepeatIndicator retint them by mode.
     */
    private void applyToolbarColors(int color) {
        // Retrieve themed color
        if (color == -1) {
            int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                color = ThemeUtils.getStyleColor(this, toolbarStyle);
                color = ThemeUtils.toIconColor(color);
                iconColor = color;
            }
        } else {
            iconColor = color;
        }
        iconColorAlt = iconColor;
        int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            int toolbarColor = ThemeUtils.getStyleColor(this, toolbarStyle);
            iconColorAlt = ThemeUtils.toSecondaryColor(toolbarColor, iconColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColorAlt, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColorAlt, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist after that. It then
     * restores the saved scroll row. It may also auto-play, either autoPlayTrack if set or else
     * track 0 when pendingPlaylistSelect is true. Nothing is auto-played without both a playlist
     * and a bound service.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio521225));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped OR (paused AND another
                // playlist). For example, if the service is paused on this same playlist, no
                // playback starts, but autoPlayTrack is still cleared below.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingPlaylistSelect) {
                    // This early return leaves pendingPlaylistSelect untouched, so a later call
                    // can still act on it.
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            pendingPlaylistSelect = false;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the info-dialog state and menu flags as individual keys. The scroll offset is read
     * from the live dialog only while it is showing; otherwise the last stored trackInfoScrollY is
     * not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", failedStatusUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    @SuppressWarnings("deprecation")
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change teardown. onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Repeats the ad load from onCreate into the same layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, ll);
    }

    /**
     * Cancels an info lookup still in flight so its callback does not run against this destroyed
     * activity, and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds only when neither bound nor a bind pending. Each receiver is created and registered
     * only when its field is null, so repeated starts do not register twice. onStop nulls the
     * fields to allow the next registration.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Bind (which should start) service
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.ixrevio.quranmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.ixrevio.quranmp3.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("net.ixrevio.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("net.ixrevio.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.ixrevio.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("net.ixrevio.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("net.ixrevio.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Register receiver
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register SetRingtone service receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("net.ixrevio.quranmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.ixrevio.quranmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            // Register receiver
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register PlaylistManager service receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("net.ixrevio.quranmp3.Audio521225.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.ixrevio.quranmp3.Audio521225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.ixrevio.quranmp3.Audio521225.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.ixrevio.quranmp3.Audio521225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.ixrevio.quranmp3.Audio521225.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            // Register receiver
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls in line with whatever the service reference shows before the new
        // connection callback arrives.
        updatePlayerControls();
    }

    /**
     * Order matters here. The playlist is saved while it is still intact, then background work is
     * cancelled, then the service is unbound and the receivers removed. Clearing seekBar also ends
     * the progressUpdater loop at its next tick.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while a save is already running in the manager, so two saves of the same file do
        // not overlap.
        if (playlistExpandable && !Audio521225_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancel cache sync task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from service
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister audio service receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop listening for ringtone completion
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister PlaylistManager service receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forces fresh lookups later. A null trackTitleView also makes updatePlayerControls
        // rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the first fully visible row so refreshAdapter can scroll back to it.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * On return from the background, expandable playlists are refreshed based on the manager's
     * stored status. EXPANDED starts a new expansion. SAVED reloads the saved file with a one-day
     * maximum age. Other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Audio521225_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // Auto-reload expired playlist
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * statusText is updated even when no title view is found, so it can be saved and compared
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when showPause is true and the
     * service is playing this activity's playlist, so playback of another playlist leaves the play
     * button showing.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean state = showPause && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (state) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (state) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Can be called from any thread. The UI work is posted to handler. The task and item are
     * cleared first to mark the lookup finished. The post then drops progress dialog 3, fills the
     * info fields and shows dialog 2, whose onPrepareDialog fills the view.
     */
    void onTrackInfoLoaded(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String description;
                    // A null result, or the very instance DownloadResult.empty() returns, is
                    // treated as having no stream data. In that case only the item title is shown
                    // and the status text stays empty.
                    if (result != null && result != DownloadResult.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        String title = result.getSongTitle();
                        if (title.length() > 0) {
                            // For example, title "X" and song "Y" give "X", two line separators,
                            // and then "Y". An empty song title leaves just "X".
                            trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The description is five lines: online or offline (a non-zero
                        // streamStatus means online), current/unique listeners, peak, max and
                        // bitrate.
                        String status = result.streamStatus != 0 ?
                                getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        description = status + lineSep +
                                getString(R.string.metadata_current_listeners, result.currentListeners,
                                        result.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        description = "";
                    }
                    trackInfoShoutcast = description;
                    // Stream lookups have no tag data, so artist, album and year are emptied. That
                    // hides their sections in populateTrackInfoView.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * If the refresh item exists, its action view is swapped for the spinner layout right away. If
     * not, progressWhenReady is set so onCreateOptionsMenu applies the spinner later.
     */
    void showRefreshProgress() {
        boolean storePending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            storePending = false;
        }
        progressWhenReady = storePending;
    }

    /**
     * Also clears the deferred flag, so a spinner hidden before the menu exists is not shown
     * afterwards.
     */
    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * The share item is forced into the toolbar with its own icon, or removed when hidden. The
     * refresh item is kept only when needRefreshAction is set, and any deferred spinner is applied
     * to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes. Shuffle maps SEQUENTIAL to off and
     * anything else to on. Repeat defaults to the off entry for any mode other than ONE_TRACK or
     * ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Asks the manager service to read the saved file. The answer comes back as PLAYLIST_LOADED
     * or, failing that, PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMilliSeconds) {
        // Load playlist
        Intent intent = new Intent("net.ixrevio.quranmp3.Audio521225.PlaylistManager.action.LOAD",
                null, this,  Audio521225_PlaylistManager.class);
        intent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        intent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        startService(intent);
    }

    /**
     * The playlist goes to the manager through its static setCurrentPlaylist. That happens before
     * startService, so the SAVE action finds the playlist already set.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.ixrevio.quranmp3.Audio521225.PlaylistManager.action.SAVE",
                null, this,  Audio521225_PlaylistManager.class);
        intent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        Audio521225_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist that carries this screen's id and current modes. It
     * passes the four resource arrays to expand and asks the manager to save the result. The
     * expanded list returns through PLAYLIST_EXPANDED, and the spinner stays up until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.ixrevio.quranmp3.Audio521225.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio521225_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio521225/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio521225_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio521225_track_files);
        intent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio521225_track_titles);
        intent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio521225_track_descriptions);
        intent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio521225_track_types);
        intent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        intent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Handles the options menu. Most cases set handled. The share case builds an intent that is
     * started after the switch. The shuffle cases leave handled false, so
     * super.onOptionsItemSelected also gets those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist. Without one the item is passed on to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll row is saved first so refreshAdapter can return to it once the
                // expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                String action = getEventName();
                String category = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // Scrolls only when the service is playing this playlist and it has a current
                // index. Otherwise a toast explains that no track is current.
                if (isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    String message = getString(R.string.no_current_track);
                    android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                String title = "";
                // The share text prefers the service's now-playing text, adding the URI when the
                // item is streamable. It then falls back to the playlist's current item, and
                // finally to the app title.
                if (audioService != null && audioService.isPrepared()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 &&
                            !audioTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isStreamable()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeItem(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppTitle(this, accentColor));
                }
                // A plain-text send intent. The startActivity after the switch marks it handled.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                break;
            default:
                break;
        }

        if (intent != null) {
            startActivity(intent);
            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * A null view maps to id 0, which matches no branch, so nothing happens.
     */
    @Override
    public void onClick(View view) {
        int viewId = 0;
        if (view != null) {
            viewId = view.getId();
        }
        if (viewId == R.id.pause) {
            // Pause playback via service
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.play) {
            // Start playback via service
            if (audioService != null) {
                // Play always hands this playlist to the service first, and then starts at the
                // playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("net.ixrevio.quranmp3.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.ixrevio.quranmp3.extra.PLAYER_TYPE", 0);
                startService(intent);
                String action = getEventName();
                String category = getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.stop) {
            // Stop playback via service
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // If the service is playing this playlist, the skip goes to it. Otherwise only the
            // activity's current index moves, and the rows are redrawn so the highlight follows
            // without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    // Notify adapter of change in case change occurred in paused mode
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    // Notify adapter of change in case change occurred in paused mode
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL turns shuffle
            // off.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, with a toast for each step. Any other mode
            // is left unchanged.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each entry's group id picks the action, and its item id carries the track index that
     * onContextItemSelected reads back. Group 6 (track info) appears only for a non-null item.
     * Group 1 (ringtone) also needs phone service. Groups 2 to 4 are the notification sound, alarm
     * sound and share. An invalid index gives an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The view is looked up once and then cached. The text is dropped when the control bar is
     * absent.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 leaves the bar background alone. The text color is still applied, and a -1
     * there makes applyToolbarColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout linkLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linkLayout != null) {
                linkLayout.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyToolbarColors(textColor);
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onTrackSelected(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        String action = getEventName();
        String category = getActivityTitleForAnalytics();
    }

    /**
     * The current index is set even when nothing can play, so the selection is kept. Playback
     * starts only if the adapter has an item at the index and a service reference exists. If the
     * reference is stale after onStop, the same intent is used to bind again and the method
     * returns early. The connection callback then refreshes the controls.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null && adapter.getItem(trackIndex) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setRestorePosition(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.ixrevio.quranmp3.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // A null title view makes updatePlayerControls rewrite the title from the service's
            // now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    /**
     * seekBar is looked up again on every call because onStop clears it. When the service is
     * playing this playlist, the bar is enabled, sized and filled, and the progress loop is
     * started if it is playing. Otherwise every control returns to its idle state: disabled, 0:00,
     * the no-track title and no blink.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it is unknown or still the placeholder, so a
                    // title set by a broadcast such as an error message is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String formatted;
                    int progress = audioService.getCurrentPosition();
                    if (progress == -1) {
                        seekBar.setProgress(0);
                        formatted = "0:00";
                    } else {
                        seekBar.setProgress(progress);
                        formatted = TimeFormatter.formatMillis(progress);
                    }
                    setCurrentTime(formatted);
                    // Duration -1 means unknown and shows 0:00. For example, 185000 ms would be
                    // passed to TimeFormatter.formatMillis.
                    int duration = audioService.getDuration();
                    if (duration == -1) {
                        formatted = "0:00";
                    } else {
                        formatted = TimeFormatter.formatMillis(duration);
                    }
                    setTotalTime(formatted);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
                        // Only user drags count. The service seeks only when it is playing this
                        // playlist, but the label follows the thumb in every case.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String formatted = TimeFormatter.formatMillis(progress);
                            setCurrentTime(formatted);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar view) {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar view) {
                        // Do nothing
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable widgets
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The rows are redrawn so the play-state icon in the selected row is cleared.
                if (adapter != null) {
                    // Notify adapter that play/pause state may have changed
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns the bar and label to zero without touching the total time or enabled state. The
     * Stopped broadcast uses it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Visibility is restored because the timer can stop during a hidden phase. If currentTimeView
     * has not been looked up yet, nothing is done.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SEQUENTIAL gets the shuffle icon in iconColorAlt. SHUFFLE keeps the current drawable and
     * gets iconColor. Any other value gets the icon and alt color and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColorAlt;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColorAlt, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the repeat icon, and ONE_TRACK uses the repeat-one icon. Only OFF
     * gets iconColorAlt. The colorPrimary filter set for ALL_TRACKS is replaced by the iconColor
     * filter applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColorAlt;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColorAlt, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the activity playlist, shuffling it and redrawing the rows on SHUFFLE, and
     * then on the service's playlist. The service list is shuffled again only when it is null-safe
     * to compare and its order differs, so an adopted shared instance is not shuffled twice. The
     * mode name is then committed to preferences and a toast is shown if a message was given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The mode goes to the service, the playlist, the indicator and preferences. Unlike shuffle,
     * each step runs on its own, without needing the playlist to exist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A named preference file that any activity using the same name shares. Scroll position goes
     * into the per-activity getPreferences file instead.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("net.ixrevio.quranmp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode returns a value whenever preferences exist, defaulting to OFF, so the
     * playlist and service fallbacks apply only when getSharedPreferences gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Enum valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name. An
     * absent key gives OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same rule as getSavedRepeatMode: an absent key gives SEQUENTIAL, and an unknown stored name
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Defaults to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * If no row is fully visible, the value -1 is stored as 0. The playlist's player state name
     * and current index are written alongside it, all committed at once.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // True when the audio service is playing this activity's playlist
    private boolean isPlayingThisPlaylist() {
        // Equivalence is checked with isSamePlaylist, not identity, so a reloaded copy of the same
        // playlist still matches.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True only for the fully mounted state. Read-only or absent storage counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isCachedFileAvailable(String uri) {
        // The stored name is looked up in the service's cache folder. A null or empty value is
        // never available.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getCacheDirectory(), uri).exists();
    }

    // Carries over the current track and state of the service's playlist into the new one
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // At call time playlist has already been set to newPlaylist by the receiver. If the
        // service holds no playlist, newPlaylist is handed over without any index or state.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.debugDump();
                // An equal playlist keeps its index as is. An unequal one is synced only when
                // isSamePlaylist matches. Otherwise the service is playing something else, and the
                // method returns without touching it.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is the item
                    // being played. Otherwise the playing item is searched in the new list, first
                    // as an item and then by URI. For example, if item b is playing at index 3 and
                    // sits at index 5 in the new list, the new current index becomes 5.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Builds "title (artist, album, year)" and leaves out missing parts. For example, an empty
     * artist with album A and year Y gives "T (A, Y)". With no extra details it gives just "T". An
     * item with no title falls back to its URI. The text is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A streamable item has its URI appended after a space.
                text = item.isStreamable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist.
     * STATE_CHANGED maps each playback state to button, blink and seek bar updates, and then
     * redraws the rows. Text, position and error broadcasts each update only the title or the
     * time.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio521225.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("net.ixrevio.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("net.ixrevio.quranmp3.extra.STATE");
                // The state extra must be an exact PlaybackState name. valueOf throws on any other
                // text.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the pause button and resets the time right away,
                            // before the track is ready.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // On stop, a real title is blanked, while the no-track placeholder is left
                        // as it is.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Notify adapter that state has changed to refresh play button icon in selected row
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.ixrevio.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.ixrevio.quranmp3.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder. Non-empty text is blanked if the player is
                // already stopped and a real title is showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Player is stopped and a title is already shown, so clear it
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.ixrevio.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra is read as position 0.
                    int seekPosition = intent.getIntExtra("net.ixrevio.quranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String formatted = TimeFormatter.formatMillis(seekPosition);
                    setCurrentTime(formatted);
                }
            } else if ("net.ixrevio.quranmp3.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("net.ixrevio.quranmp3.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.ixrevio.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED replace the playlist, keep the current modes,
     * sync it with the service and redraw. LOADED also saves the playlist again and refreshes the
     * controls and blink. NOT_LOADED starts an expansion. EXPANDED and an ERROR_EXPANDING status
     * hide the spinner. PLAYLIST_SAVED matches no branch and changes nothing.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean needServiceReset;
            Playlist newPlaylist = null;
            if ("net.ixrevio.quranmp3.Audio521225.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when the service holds no playlist
                // or holds the one this activity had, so the new list should replace it there.
                needServiceReset = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are captured before the swap because getRepeatMode and getShuffleMode
                // can fall back to the old playlist's fields.
                Playlist.RepeatMode repeatMode = Audio521225.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio521225.this.getShuffleMode();
                newPlaylist = Audio521225_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if (needServiceReset) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlayerControls();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("net.ixrevio.quranmp3.Audio521225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so build it from the track arrays
                Audio521225.this.expandPlaylist();
            } else if ("net.ixrevio.quranmp3.Audio521225.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for LOADED, again checked against the old playlist before it is
                // replaced.
                needServiceReset = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Audio521225.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio521225.this.getShuffleMode();
                newPlaylist = Audio521225_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (needServiceReset) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Runs even when the manager gave no playlist, so the spinner never stays up after
                // an expansion finishes.
                hideRefreshProgress();
            } else if ("net.ixrevio.quranmp3.Audio521225.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("net.ixrevio.quranmp3.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status extra must be an exact PlaylistStatus name, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other type.
     */
    private String getSoundTypeName(int soundType) {
        int tmpStrId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                tmpStrId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                tmpStrId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                tmpStrId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(tmpStrId);
    }

    /**
     * Request codes match the context-menu groups from requestSoundSetting. The stored
     * pendingTrackIndex names the track. Only a first-entry grant sets the sound. Pending values
     * are cleared afterwards whatever the code was.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now held and a request is pending, it
     * is retried. Otherwise the pending request is dropped. super always runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Retry request
                    requestSoundSetting(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The item id is the track index, and -1 goes to super. Group 6 opens the track info lookup
     * through progress dialog 3. Every other group is dispatched below and returns true, even when
     * its guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent;
                switch (groupId) {
                    case 1:
                        // Ringtone
                        if (ringtoneMenuEnabled) {
                            // With write-settings permission the sound request goes ahead. The
                            // break skips the permission prompt below, which is reached only
                            // without it.
                            if (canWriteSettings()) {
                                requestSoundSetting(1, itemId);
                                break;
                            }
                            // Obtain acceptance from the user first
                            requestWriteSettingsPermission(1, itemId);
                        }
                        break;
                    case 2:
                        // Notification sound
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                requestSoundSetting(2, itemId);
                                break;
                            }
                            // Obtain acceptance from the user first
                            requestWriteSettingsPermission(2, itemId);
                        }
                        break;
                    case 3:
                        // Alarm sound
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                requestSoundSetting(3, itemId);
                                break;
                            }
                            // Obtain acceptance from the user first
                            requestWriteSettingsPermission(3, itemId);
                        }
                        break;
                    case 4:
                        if (shareMenuEnabled) {
                            Intent menuIntent = null;
                            if (playlist != null) {
                                // Shares one track's description rather than the now-playing text,
                                // with toasts when the item or playlist is missing.
                                AudioItem target = playlist.getItem(itemId);
                                if (target != null) {
                                    String title = describeItem(target);
                                    if (title.length() == 0) {
                                        title = getString(R.string.listening_to,
                                                AppInfo.getAppTitle(this, accentColor));
                                    }
                                    menuIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    menuIntent.setType("text/plain");
                                    menuIntent.putExtra(Intent.EXTRA_TEXT, title);
                                } else {
                                    int tmpStrId = R.string.error_could_not_get_selected_item;
                                    android.widget.Toast.makeText(this, tmpStrId, android.widget.Toast.LENGTH_LONG).show();
                                }
                            } else {
                                int tmpStrId = R.string.error_no_playlist;
                                android.widget.Toast.makeText(this, tmpStrId, android.widget.Toast.LENGTH_LONG).show();
                            }
                            if (menuIntent != null) {
                                startActivity(menuIntent);
                            }
                        }
                        break;
                    case 11:
                        // Download the item and play it when the download completes
                        if (playlist != null) {
                            // Download-then-play for on-demand streams only; live streams and
                            // non-streamable items are skipped. A PLAY intent naming the track,
                            // playlist id and manager prefix, plus a PendingIntent that reloads
                            // the saved playlist, is wrapped in a PendingIntent. That
                            // PendingIntent goes to the bound cache service, or to a DOWNLOAD
                            // intent with autoplay.
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isStreamable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request id from
                                // RequestId.next(). PendingIntents for the same service with the
                                // same request code and an equal intent would otherwise refer to
                                // one entry.
                                int requestId = RequestId.next();
                                Playlist currentPlaylist = playlist;
                                String trackTitle = audioItem.title;
                                Intent playIntent = new Intent("net.ixrevio.quranmp3.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra("net.ixrevio.quranmp3.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("net.ixrevio.quranmp3.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("net.ixrevio.quranmp3.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("net.ixrevio.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio521225_PlaylistManager.getPrefix());
                                // Set track title so it can be used to initialize media session metadata
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("net.ixrevio.quranmp3.extra.TITLE", trackTitle);
                                }
                                Intent loadIntent = Audio521225_PlaylistManager.createLoadIntent(this,
                                        SAVED_PLAYLIST_FILENAME);
                                playIntent.putExtra("net.ixrevio.quranmp3.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestId.next(), loadIntent, 0));
                                PendingIntent servicePendingIntent = PendingIntent.getService(this, requestId,
                                        playIntent, 0);
                                if (servicePendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true,
                                                servicePendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "net.ixrevio.quranmp3.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("net.ixrevio.quranmp3.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("net.ixrevio.quranmp3.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("net.ixrevio.quranmp3.extra.AUTOPLAY_INTENT",
                                                servicePendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    android.widget.Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            android.widget.Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        if (playlist != null) {
                            // Downloads without autoplay, using the bound cache service when
                            // available or a DOWNLOAD intent otherwise. Live streams are skipped.
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isStreamable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    intent = new Intent("net.ixrevio.quranmp3.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.ixrevio.quranmp3.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.ixrevio.quranmp3.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.download(audioItem.uri, false);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs a bound cache service. Without one nothing happens.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        // Both groups start playback of the chosen track through playTrack.
                        playTrack(itemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause playback if the item is the current track
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                            // Pauses only when the service is playing this playlist and the chosen
                            // track is its current one.
                            audioService.resumePosition = 0;
                            audioService.setRestorePosition(false);
                            intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 17:
                        // Stop playback if the item is the current track
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                            // Same guard as pause, but sends the stop action.
                            audioService.resumePosition = 0;
                            audioService.setRestorePosition(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 18:
                        // Reset the playback position
                        if (audioService != null && playlist != null) {
                            // For the playing track, the service seeks to 0 and any stored
                            // progress is cleared. For any other track, only the stored progress
                            // is cleared, and only when the cache service is bound. The rows are
                            // redrawn only if something changed.
                            boolean changed = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                                audioService.resumePosition = 0;
                                audioService.setRestorePosition(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            // Deletes the cached copy, using the bound service when available or a
                            // DELETE intent otherwise.
                            if (audioItem != null) {
                                if (audioCacheService == null) {
                                    intent = new Intent("net.ixrevio.quranmp3.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.ixrevio.quranmp3.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                } else {
                                    audioCacheService.deleteCache(audioItem.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Here for Track Info menu item
                AudioItem audioItem = playlist.getItem(itemId);
                // Stores the item and shows progress dialog 3. Its onPrepareDialog is what starts
                // lookUpTrackInfo.
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the pending request before asking, so the permission result can find the track.
     * Without storage permission the user may first see a rationale: OK requests it with the same
     * code and any other button clears the pending values. The answer then comes back in
     * onRequestPermissionsResult. With permission, the sound is set at once and the pending values
     * are cleared.
     */
    private void requestSoundSetting(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio521225.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same click listener serves both buttons, so it must tell them apart by its which
     * argument. A dismissal goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid item, not a live stream, and phone
     * service for ringtones. The first failed check gets its own toast. A passing request goes to
     * SetRingtoneService with the item, the playlist's audio folder and the sound type.
     */
    private void setSystemSound(final int trackIndex, final int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        boolean hasPhoneService = hasPhoneService();
                        // Only the ringtone needs phone service. Notification and alarm
                        // sounds are set on any device.
                        if (hasPhoneService || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.ixrevio.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.ixrevio.quranmp3.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.audioFolder);
                            intent.putExtra("net.ixrevio.quranmp3.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String msg = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    int tmpStrId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, tmpStrId, Toast.LENGTH_LONG).show();
                }
            } else {
                int tmpStrId = R.string.error_no_playlist;
                Toast.makeText(this, tmpStrId, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dialog 2 is the track info view. Its inflated view is kept in trackInfoView for filling and
     * scroll saving, and OK or cancel clears showingTrackInfo. Dialog 3 is the indeterminate
     * progress shown during a lookup. Cancelling it stops the task and removes the dialog, so the
     * next showDialog(3) builds it again.
     */
    @Override
    protected android.app.Dialog onCreateDialog(int id) {
        android.app.Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Build progress dialog
                android.app.ProgressDialog pd = new android.app.ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs every time a managed dialog is about to show. For dialog 3 this is what starts the
     * lookup, so each showDialog(3) starts a new one.
     */
    @Override
    protected void onPrepareDialog(int id, android.app.Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            populateTrackInfoView();
        } else if (id == 3) {
            lookUpTrackInfo();
        }
    }

    /**
     * Clears the pending lookup and all info text, but leaves the scroll offset and
     * showingTrackInfo alone.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
        trackInfoTitle = trackInfoAlbum = trackInfoArtist = trackInfoYear = null;
        trackInfoShoutcast = trackInfoDescription = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Does nothing unless the dialog is marked showing. Each section's heading, divider and text
     * are shown together when its value is non-empty and hidden together otherwise. An empty title
     * shows the track_has_no_title text instead.
     */
    void populateTrackInfoView() {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View view2 = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    view2 = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    view2 = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    view2 = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers scrollTo until after layout. Before layout the
                                // scroll view has no content height, and the offset would be lost.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Set the scroll position
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
    }

    /**
     * Chooses a source by item. A live stream gets a status query, unless its URI is null or equal
     * to failedStatusUrl. A bundled asset has its tags read from the opened file descriptor.
     * Anything else has its metadata read from the URI. Without an item, only the progress dialog
     * is removed.
     */
    private void lookUpTrackInfo() {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose URI equals failedStatusUrl is not queried again. It goes
                    // straight to the info dialog with an empty result. A null URI also takes that
                    // path.
                    if (isDifferentFromLast(item.uri)) {
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio521225_StreamStatusListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    onTrackInfoLoaded(item, DownloadResult.empty());
                    return;
                }
                // Shared callback for the asset and URL tasks. It marks the lookup finished, then
                // either posts the failure runnable for a null info or shows the info for this
                // item.
                InfoCallback listener = new InfoCallback() {
                    @Override
                    public void onInfo(TrackInfo info) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (info == null) {
                            handler.post(new Audio521225_TrackInfoFailed(Audio521225.this));
                        } else {
                            new Audio521225_ShowTrackInfo(Audio521225.this, item).onInfo(info);
                        }
                    }
                };
                if (item.isAsset()) {
                    // Read the tags from the bundled asset
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        String audioFolder = playlist.audioFolder;
                        // For example, folder "audio" and file "a.mp3" give "audio/a.mp3". A null
                        // or empty folder gives just "a.mp3".
                        String filePath = audioFolder != null && !"".equals(audioFolder)
                                ? audioFolder + "/" + fileName : fileName;
                        AssetFileDescriptor afd = getAssets().openFd(filePath);
                        task.execute(new AssetFileDescriptor[]{afd});
                        return;
                    } catch (IOException ex) {
                        // If the asset cannot be opened, the item's own info is shown instead of
                        // tag data.
                        ex.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio521225_ShowItemInfo(this, item));
                        }
                        return;
                    }
                }
                // Download item's metadata from web
                UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
    }

    /**
     * False for a null URI, so a stream without a URI also skips the query.
     */
    private boolean isDifferentFromLast(String uri) {
        return uri != null && !uri.equals(failedStatusUrl);
    }

    /**
     * Stores the pending request first, then asks for confirmation. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles.
     * Any other button, or a cancel, clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        android.content.Intent intent = new android.content.Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:" + getPackageName());
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clear pending request and type
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Below Android M the permission does not exist, so writing is assumed allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasPhoneService() {
        // Check if device has phone service (and can thus set ringtone)
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having phone service. Only PHONE_TYPE_NONE
        // counts as no phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio521225_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Compares each playlist track's cache entry with the files on disk and with the player's
     * state in the background, and reports whether anything changed. onPostExecute redraws the
     * rows if so. The activity field must be set before execute, because doInBackground reads the
     * playlist and both services through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio521225 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkChecker.isStorageAvailable();
                boolean networkAvailable = NetworkChecker.isNetworkAvailable();
                // With a service, three things happen for each track. File flags are checked
                // against the disk. Queued downloads start when the network is up. A track marked
                // playing or streaming that is not current becomes STOPPED, and the current track
                // gets STREAMING, PLAYING or PAUSED from the service.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is playing another playlist, tracks are compared against an
                    // empty item, so no track is taken as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameItem(currentItem);
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.onDisk) {
                                    // An on-disk entry whose file is missing, or whose storage is
                                    // unavailable, loses its cached flag.
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry not yet flagged on disk is flagged if its
                                    // file exists. Otherwise its status drops back to NONE.
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.status;
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isStreamable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache status.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the disk reconciliation runs. Entries that are
                    // already consistent are skipped with continue, and every other cached track
                    // marks the result as changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.onDisk) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows are redrawn only if the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
