/*
 * Lists a playlist in a RecyclerView and hands playback to AudioService. onCreate registers for
 * the playlist manager's loaded, not-loaded and expanded broadcasts and asks it to load the saved
 * playlist. A not-loaded answer makes expandPlaylist build the playlist from resource arrays, and
 * any other answer puts the manager's current playlist into the adapter. The service is bound
 * between onStart and onStop, and a tapped track goes to it as a PLAY intent. A long press starts
 * the track-info flow: preparing progress dialog 3 starts a lookup task, whose callbacks fill the
 * info fields, remove dialog 3 and show dialog 2; those fields survive recreation through the
 * saved state.
 */
package net.ixrevio.quranmp3;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Audio player screen: the tracks of its feed, expanded and saved by its playlist manager and
 * played through AudioService; a long press on a track shows the track's info.
 */
public class Audioplayer_1599481776_d09ed9e399 extends AndromoActivity
        implements AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {

    private static final String SAVED_PLAYLIST_FILENAME = "Audioplayer_1599481776_d09ed9e399_playlist.json";
    private static final String PLAYLIST_ID = "Audioplayer_1599481776_d09ed9e399/playlist_0";

    // The track-info dialog's contents, and the stream whose status lookup failed
    volatile String failedStatusUrl;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    /**
     * True while dialog 2 shows its info; cleared when that dialog is closed or cancelled.
     */
    boolean infoReady;

    /**
     * Created with the activity on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();
    private final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioListAdapter adapter;
    private Playlist playlist;
    /**
     * Null until the connection reports the service and after it disconnects; onTrackSelected does
     * nothing while it is null.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * The item being looked up; cleared by clearLookup and saved, so a recreated dialog 3 looks it
     * up again.
     */
    private AudioItem infoItem;
    /**
     * The running lookup, kept so cancelling dialog 3 can cancel it.
     */
    private TrackInfoTask infoTask;
    /**
     * Set only when dialog 2 is created; populateInfoView does nothing until then.
     */
    private View infoView;
    /**
     * Scroll offset applied by populateInfoView; every new result sets it to 0.
     */
    int infoScrollY;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the cast relies on it being
            // AudioService's LocalBinder.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1599481776_d09ed9e399_title);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AudioListAdapter(this, this, this, null, R.layout.audio_list_row_audio521225);
        recyclerView.setAdapter(adapter);
        // Restores the track-info state written in onSaveInstanceState, under the same keys.
        if (savedInstanceState != null) {
            infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            infoReady = savedInstanceState.getBoolean("ShowingTrackInfo");
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoGenre = savedInstanceState.getString("TrackInfoGenre");
            infoComment = savedInstanceState.getString("TrackInfoComment");
            infoUrl = savedInstanceState.getString("TrackInfoUrl");
        }
        playlistManagerReceiver = new PlaylistManagerReceiver();
        IntentFilter filter = new IntentFilter(Audioplayer_1599481776_d09ed9e399_PlaylistManager.PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1599481776_d09ed9e399_PlaylistManager.PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1599481776_d09ed9e399_PlaylistManager.PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered until onDestroy, so answers arrive even while the activity is stopped.
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        // Skipped while a load is already running; that load's broadcast still reaches the
        // receiver.
        if (!Audioplayer_1599481776_d09ed9e399_PlaylistManager.isLoading(this)) {
            // A saved playlist is used for a day; after that the feed is expanded again.
            Intent intent = new Intent(Audioplayer_1599481776_d09ed9e399_PlaylistManager.ACTION_LOAD, null,
                    this, Audioplayer_1599481776_d09ed9e399_PlaylistManager.class);
            intent.putExtra(Audioplayer_1599481776_d09ed9e399_PlaylistManager.EXTRA_FILENAME, SAVED_PLAYLIST_FILENAME);
            intent.putExtra(Audioplayer_1599481776_d09ed9e399_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            startService(intent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!serviceBound) {
            // BIND_AUTO_CREATE creates the service if needed without starting it; it is started by
            // the first PLAY.
            Intent intent = new Intent("net.ixrevio.quranmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
            // Records whether binding succeeded, so onStop unbinds only then.
            serviceBound = bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered here, matching the registration in onCreate.
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("GettingTrackInfo", infoItem);
        outState.putBoolean("ShowingTrackInfo", infoReady);
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoGenre", infoGenre);
        outState.putString("TrackInfoComment", infoComment);
        outState.putString("TrackInfoUrl", infoUrl);
    }

    private void expandPlaylist() {
        // The manager fills an empty playlist with this id from the track arrays, then saves it.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = PLAYLIST_ID;
        builder.ownerClassName = getClass().getName();
        Audioplayer_1599481776_d09ed9e399_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(Audioplayer_1599481776_d09ed9e399_PlaylistManager.ACTION_EXPAND, null,
                this, Audioplayer_1599481776_d09ed9e399_PlaylistManager.class);
        intent.putExtra(Audioplayer_1599481776_d09ed9e399_PlaylistManager.EXTRA_FILES_RES_ID,
                R.array.Audioplayer_1599481776_d09ed9e399_track_files);
        intent.putExtra(Audioplayer_1599481776_d09ed9e399_PlaylistManager.EXTRA_TITLES_RES_ID,
                R.array.Audioplayer_1599481776_d09ed9e399_track_titles);
        intent.putExtra(Audioplayer_1599481776_d09ed9e399_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Audioplayer_1599481776_d09ed9e399_track_descriptions);
        intent.putExtra(Audioplayer_1599481776_d09ed9e399_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                R.array.Audioplayer_1599481776_d09ed9e399_track_types);
        intent.putExtra(Audioplayer_1599481776_d09ed9e399_PlaylistManager.EXTRA_FILENAME, SAVED_PLAYLIST_FILENAME);
        // Expanding also saves, so the next onCreate within a day loads the saved file instead.
        intent.putExtra(Audioplayer_1599481776_d09ed9e399_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A failed load triggers expansion; a loaded or expanded playlist is read from the
            // manager's static current playlist, not from the intent.
            if (Audioplayer_1599481776_d09ed9e399_PlaylistManager.PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else if (Audioplayer_1599481776_d09ed9e399_PlaylistManager.getCurrentPlaylist() != null) {
                playlist = Audioplayer_1599481776_d09ed9e399_PlaylistManager.getCurrentPlaylist();
                adapter.setPlaylist(playlist);
            }
        }
    }

    @Override
    public final void onTrackSelected(int trackIndex) {
        // A null row or an unbound service makes the tap do nothing.
        AudioItem item = adapter.getItem(trackIndex);
        if (item != null && audioService != null) {
            // Example: tapping row 3 sets the playlist's current index to 3 and sends PLAY with
            // TRACK_INDEX 3, so play(3) starts it unless track 3 is already held and not stopped.
            playlist.setCurrentIndex(trackIndex);
            // Handed over through the binder; the PLAY intent carries no playlist id, so the
            // service plays from this playlist at once.
            audioService.setPlaylist(playlist);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
            intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
            startService(intent);
            // Rows are redrawn so the selection shows.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        AudioItem item = adapter.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 marks the info entry, and the item id carries the row index for
            // onContextItemSelected.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu item's id is the row index set in onCreateTrackContextMenu.
        AudioItem item = adapter.getItem(menuItem.getItemId());
        if (menuItem.getGroupId() == 6 && item != null) {
            infoItem = item;
            // Dialog 3, the progress dialog, starts the lookup from onPrepareDialog.
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the collected info; both its OK button and cancelling it clear infoReady.
        if (id == 2) {
            infoView = LayoutInflater.from(this).inflate(R.layout.audioplayer_track_info, null);
            DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    infoReady = false;
                }
            };
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(infoView)
                    .setPositiveButton(android.R.string.ok, closed)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            infoReady = false;
                        }
                    }).create();
        } else if (id == 3) {
            // Cancelling the progress dialog cancels the task, forgets the item and removes the
            // dialog, so the next request builds it anew.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                    }
                    clearLookup();
                    removeDialog(3);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog, so each showing of dialog 2 refreshes its fields and each
        // showing of dialog 3 starts a new lookup.
        if (id == 2) {
            populateInfoView();
        } else if (id == 3) {
            lookUpTrackInfo();
        }
    }

    private void lookUpTrackInfo() {
        final AudioItem item = infoItem;
        // Without an item, e.g. after a cancelled lookup, dialog 3 is removed; posted, because
        // this runs while the dialog is being prepared.
        if (item == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                }
            });
            return;
        }
        // Live streams are asked for their status page instead of tags.
        if (item.type.isLiveStream()) {
            // A stream whose status page failed before is not asked again.
            if (item.uri.equals(failedStatusUrl)) {
                // Reported as an empty result, which shows just the title and URL.
                onStreamInfo(item, DownloadResult.empty());
            } else {
                // The listener reports back together with the item being looked up.
                ShoutcastInfoTask task = new ShoutcastInfoTask(new StreamStatusListener(this, item));
                infoTask = task;
                task.execute(item.uri);
            }
            return;
        }
        // Tags found fill the dialog, a file without tags shows its title and URL,
        // and a file that can't be read shows a toast.
        InfoCallback callback = new InfoCallback() {
            @Override
            public void onInfo(TrackInfo info) {
                if (info == null) {
                    clearLookup();
                    handler.post(new TrackInfoFailed(Audioplayer_1599481776_d09ed9e399.this));
                } else if ((info.title + info.artist + info.album + info.genre).length() == 0) {
                    handler.post(new ShowItemInfo(Audioplayer_1599481776_d09ed9e399.this, item));
                } else {
                    new ShowTrackInfo(Audioplayer_1599481776_d09ed9e399.this, item).onInfo(info);
                }
            }
        };
        if (item.isAsset()) {
            try {
                // The asset is opened at item.uri as given.
                AssetFileDescriptor afd = getAssets().openFd(item.uri);
                AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                infoTask = task;
                task.execute(afd);
            } catch (IOException e) {
                // An unreadable asset is reported as null info, which ends in the failure toast.
                callback.onInfo(null);
            }
        } else {
            UrlTrackInfoTask task = new UrlTrackInfoTask(callback);
            infoTask = task;
            task.execute(item.uri);
        }
    }

    void onStreamInfo(final AudioItem item, final DownloadResult result) {
        clearLookup();
        // Posted, so that dialog 3 has finished preparing before it is removed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String lineSep = System.getProperty("line.separator");
                infoTitle = item.title;
                infoComment = "";
                // A null or empty result keeps just the item title and an empty comment.
                if (result != null && result != DownloadResult.empty()) {
                    if (result.getSongTitle().length() > 0) {
                        // Example: item "Radio" playing "Song" gives the title "Radio", a blank
                        // line, then "Song".
                        infoTitle = item.title + lineSep + lineSep + result.getSongTitle();
                    }
                    // A nonzero streamStatus reads as online; the comment lists status, current
                    // and unique listeners, peak, maximum and bitrate, one per line.
                    infoComment = getString(result.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + lineSep
                            + getString(R.string.metadata_current_listeners, result.currentListeners,
                                    result.uniqueListeners) + lineSep
                            + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep
                            + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep
                            + getString(R.string.metadata_bitrate, result.bitrate);
                }
                // Streams have no tags, so artist, album and genre are blanked and then hidden by
                // showSection.
                infoArtist = infoAlbum = infoGenre = "";
                infoUrl = item.uri;
                infoScrollY = 0;
                infoReady = true;
                showDialog(2);
            }
        });
    }

    /**
     * Called when a lookup ends or is cancelled, so a later preparation of dialog 3 without an
     * item just removes the dialog.
     */
    void clearLookup() {
        infoTask = null;
        infoItem = null;
    }

    void populateInfoView() {
        // Dialog 2 may not exist yet when a callback fills the fields; onPrepareDialog fills it
        // once it does.
        if (infoView == null) {
            return;
        }
        ((TextView) infoView.findViewById(R.id.title_text)).setText(infoTitle);
        showSection(R.id.artist_heading, R.id.artist_text, infoArtist);
        showSection(R.id.album_heading, R.id.album_text, infoAlbum);
        showSection(R.id.genre_heading, R.id.genre_text, infoGenre);
        showSection(R.id.comment_heading, R.id.comment_text, infoComment);
        showSection(R.id.url_heading, R.id.url_text, infoUrl);
        // Restores the scroll offset; every new result sets it to 0.
        infoView.findViewById(R.id.scrollview).scrollTo(0, infoScrollY);
    }

    private void showSection(int headingId, int textId, String value) {
        // A null or empty value hides both the heading and the text.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        infoView.findViewById(headingId).setVisibility(visibility);
        TextView text = (TextView) infoView.findViewById(textId);
        text.setVisibility(visibility);
        text.setText(value);
    }

    /**
     * Download listener that reports a failed status lookup and the result for one item back to the player.
     */
    static final class StreamStatusListener implements Downloader.DownloadListener {
        final Audioplayer_1599481776_d09ed9e399 outer;
        final AudioItem item;

        StreamStatusListener(Audioplayer_1599481776_d09ed9e399 activity, AudioItem item) {
            this.outer = activity;
            this.item = item;
        }

        @Override
        public final void onError(String url, int code) {
            // A stream whose status page is missing (-3) or unreadable (-1) is not asked again.
            if (code == -3 || code == -1) {
                // Other error codes leave the stream to be asked again next time.
                outer.failedStatusUrl = url;
            }
        }

        @Override
        public final void onFinished(DownloadResult result) {
            // The result goes to the player together with the item that was looked up.
            outer.onStreamInfo(item, result);
        }
    }

    /**
     * Fills the player's info fields for one item, then switches from dialog 3 to dialog 2.
     */
    static final class ShowTrackInfo implements InfoCallback {
        final Audioplayer_1599481776_d09ed9e399 outer;
        final AudioItem item;

        ShowTrackInfo(Audioplayer_1599481776_d09ed9e399 activity, AudioItem item) {
            this.outer = activity;
            this.item = item;
        }

        @Override
        public final void onInfo(TrackInfo info) {
            // Dialog 3 is removed and the lookup forgotten before dialog 2 is shown.
            outer.removeDialog(3);
            outer.clearLookup();
            outer.infoTitle = item.title;
            // With no track info, the fields are set to empty strings so none of them is left null.
            if (info != null) {
                outer.infoArtist = info.artist;
                outer.infoAlbum = info.album;
                outer.infoGenre = info.genre;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            // The comment is always cleared, whether or not track info arrived.
            outer.infoComment = "";
            outer.infoUrl = item.uri;
            // Takes effect only if dialog 2 already exists; showDialog(2) fills it again through
            // onPrepareDialog.
            outer.populateInfoView();
            outer.infoReady = true;
            outer.infoScrollY = 0;
            outer.showDialog(2);
        }
    }

    /**
     * Fallback that shows dialog 2 with only the item's title and URL.
     */
    static final class ShowItemInfo implements Runnable {
        final Audioplayer_1599481776_d09ed9e399 outer;
        final AudioItem item;

        ShowItemInfo(Audioplayer_1599481776_d09ed9e399 activity, AudioItem item) {
            this.outer = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Posted through the handler, so it reaches the dialogs on the main thread.
            outer.removeDialog(3);
            outer.clearLookup();
            // Unlike ShowTrackInfo, the scroll is reset before the info fields are filled.
            outer.infoScrollY = 0;
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoUrl = item.uri;
            outer.populateInfoView();
            outer.infoReady = true;
            outer.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and reports that track info could not be fetched.
     */
    static final class TrackInfoFailed implements Runnable {
        final Audioplayer_1599481776_d09ed9e399 outer;

        TrackInfoFailed(Audioplayer_1599481776_d09ed9e399 activity) {
            this.outer = activity;
        }

        @Override
        public final void run() {
            // Only closes dialog 3; clearLookup has already run in the callback.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1599481776_d09ed9e399_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
}
