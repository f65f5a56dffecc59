/*
 * Drives one MediaPlayer through a playlist. onStartCommand turns PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS intents into play, pause, stop or startTrack. startTrack builds a fresh player for the
 * playlist's current item from an asset descriptor, a downloaded copy or the item's URI, then
 * prepares it asynchronously; onPrepared seeks to any saved position and starts or parks the
 * track, onCompletion advances or stops, and errors end in fail. Every state change goes through
 * setState, which mirrors it into the playlist and sends STATE_CHANGED, while track, text and
 * position changes go out as their own local broadcasts. A PLAY naming a playlist not yet held
 * waits until a playlist manager reports it through the static onPlaylistLoaded, which hops onto
 * the main looper before adopt runs.
 */
package net.ixrevio.quranmp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of its playlist with MediaPlayer: assets, local files, remote files and live
 * streams. Screens bind to it (LocalBinder) and start it with the actions get*Action() return;
 * it tells them what happens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Named as the screens spell them: the names travel in the STATE extra. */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_PLAY = "net.ixrevio.quranmp3.audio.action.PLAY";
    static final String ACTION_PAUSE = "net.ixrevio.quranmp3.audio.action.PAUSE";
    static final String ACTION_STOP = "net.ixrevio.quranmp3.audio.action.STOP";
    static final String ACTION_NEXT = "net.ixrevio.quranmp3.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "net.ixrevio.quranmp3.audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = "net.ixrevio.quranmp3.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "net.ixrevio.quranmp3.extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = "net.ixrevio.quranmp3.extra.SEEK_TO";
    static final String EXTRA_PLAYLIST_ID = "net.ixrevio.quranmp3.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "net.ixrevio.quranmp3.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "net.ixrevio.quranmp3.extra.STATE";
    static final String EXTRA_CURRENT_ITEM = "net.ixrevio.quranmp3.extra.CURRENT_ITEM";
    static final String EXTRA_NOW_PLAYING_TEXT = "net.ixrevio.quranmp3.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "net.ixrevio.quranmp3.extra.SEEK_POSITION";
    static final String EXTRA_FILE = "net.ixrevio.quranmp3.extra.FILE";
    static final String EXTRA_ERROR_MESSAGE = "net.ixrevio.quranmp3.extra.ERROR_MESSAGE";

    static final String STATE_CHANGED = "net.ixrevio.quranmp3.broadcast.STATE_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED = "net.ixrevio.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String POSITION_CHANGED = "net.ixrevio.quranmp3.broadcast.POSITION_CHANGED";
    static final String TRACK_CHANGED = "net.ixrevio.quranmp3.broadcast.TRACK_CHANGED";
    static final String ERROR = "net.ixrevio.quranmp3.broadcast.ERROR";

    /** The running service, for the playlist managers' static calls; null when none runs. */
    private static volatile AudioService running;

    /** The kind of screen playing: 0 the audio player, 2 the podcast screens. */
    public int playerType;
    /** Index in the playlist of the track the player holds, -1 for none. */
    public int playingIndex = -1;
    /** Where (ms) the next track starts, when restoring positions is on; used once. */
    public int resumePosition;

    /**
     * When on, a pending resumePosition is applied at the next prepare or resume; a PLAY carrying
     * SEEK_TO turns it back on.
     */
    private boolean restorePosition = true;
    private boolean autoPlay = true;
    private boolean cacheEnabled = true;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * A new instance for every track, and null after releasePlayer.
     */
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next releasePlayer; guards the position, duration and
     * seek calls.
     */
    private boolean prepared;
    /** The current remote track plays from its downloaded copy. */
    private boolean playingCopy;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /** A PLAY for a playlist not yet here waits for it under this id. */
    private String awaitedPlaylistId;
    /**
     * Track index to play once the awaited playlist arrives; -1 plays that playlist's current
     * track.
     */
    private int awaitedTrack = -1;
    /**
     * Main-looper handler, so adopt runs on the main thread like onStartCommand.
     */
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    /** A playlist manager loaded a playlist: a running service without one takes it. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Reads the volatile field once, so the null check and the posted runnable use the same
        // instance.
        final AudioService service = running;
        if (service != null && loaded != null) {
            // Posted to the main looper so adopt never runs alongside the main-thread commands and
            // callbacks, whatever thread the manager calls from.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adopt(loaded);
                }
            });
        }
    }

    /**
     * An expanded playlist is handled exactly like a loaded one.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Published for the static callbacks; onDestroy clears it only if no newer instance has
        // replaced it.
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder holding this service; screens read the service back through
        // its serviceRef.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // The previous playerType stays when the extra is absent.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // SEEK_TO turns position restoring back on even if a screen had turned it off, so the
            // given position is used at the next prepare or resume.
            if (intent.hasExtra(EXTRA_SEEK_TO)) {
                resumePosition = intent.getIntExtra(EXTRA_SEEK_TO, 0);
                restorePosition = true;
            }
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // Only an id differing from the held playlist's waits; with no id, or the same id, the
            // held playlist plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                awaitPlaylist(playlistId, trackIndex,
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                play(trackIndex);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // A false return from next leaves the current track as it is.
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                startTrack();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack();
            }
        }
        // Not sticky: a killed service is not recreated until a screen starts or binds it again.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes a playlist; the track the player holds keeps playing and is looked up in it. */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // -1 without a playlist or a player; otherwise whatever indexOf reports for the held item,
        // e.g. 4 when the new list has that item at 4.
        playingIndex = newPlaylist == null || player == null ? -1 : newPlaylist.indexOf(currentItem);
    }

    public void setRestorePosition(boolean restore) {
        restorePosition = restore;
    }

    /** Whether a prepared track starts playing at once; otherwise it waits, paused. */
    public void setAutoPlay(boolean play) {
        autoPlay = play;
    }

    /** Whether downloaded copies (AudioCacheService) stand in for remote tracks; on by default. */
    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** The track the player holds; AudioItem.empty() when none, as every caller can take it. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is prepared, so its duration and position are known. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The track comes over the network, not from a downloaded copy. */
    public boolean isStreaming() {
        return currentItem != null && !isStopped() && currentItem.isStreamable() && !playingCopy;
    }

    public boolean isPlayingLocal() {
        // While a track is held and not stopped, exactly one of this and isStreaming is true: an
        // asset or local file, or a remote track played from its downloaded copy.
        return currentItem != null && !isStopped() && (!currentItem.isStreamable() || playingCopy);
    }

    /** Milliseconds, -1 when unknown. */
    public int getCurrentPosition() {
        // The player is queried only once prepared; until then the answer is -1.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, -1 when unknown (a live stream). */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            // Broadcasts the requested position, not a value read back from the player.
            broadcastPosition(millis);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, and the getters report OFF and SEQUENTIAL.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    /** PLAY of the track at index: the paused track resumes; -1 means the current track. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // Example: a current index of -1 (nothing chosen yet) becomes 0, the first track.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Same track already held and not stopped: Paused resumes, while Playing or Preparing is
        // left alone, so a repeated PLAY never restarts the track.
        if (index == playingIndex && playlist.isCurrent(index) && state != PlaybackState.Stopped) {
            if (state == PlaybackState.Paused) {
                if (restorePosition && resumePosition > 0) {
                    player.seekTo(resumePosition);
                }
                // resumePosition is used once, cleared whether or not the seek happened.
                resumePosition = 0;
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        // An invalid index is ignored and any current playback goes on.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            startTrack();
        }
    }

    private void startTrack() {
        // Releasing first also resets playingIndex and prepared before the new values are set.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        playingIndex = playlist.getCurrentIndex();
        // No current item: stop, which also ends the service.
        if (currentItem == null) {
            stop();
            return;
        }
        // The now-playing text falls back to the URI when the title is null or empty.
        setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.uri);
        Intent trackChanged = new Intent(TRACK_CHANGED).addCategory(Intent.CATEGORY_DEFAULT);
        // TRACK_CHANGED goes out before preparing, so screens can mark the row while the track
        // loads.
        broadcaster.sendBroadcast(trackChanged.putExtra(EXTRA_TRACK_INDEX, playingIndex));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Listeners are attached before prepareAsync, as its outcome arrives only through them.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Reset for each track; only a found downloaded copy sets it.
        playingCopy = false;
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.audioFolder;
                // Assets are opened under the playlist's audioFolder when one is set: folder
                // "audio" and uri "a.mp3" open "audio/a.mp3".
                AssetFileDescriptor asset = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else {
                // Only streamable items are checked for a downloaded copy, and only while caching
                // is on.
                String copy = cacheEnabled && currentItem.isStreamable()
                        ? AudioCacheService.findDownloadedFile(currentItem.uri) : null;
                playingCopy = copy != null;
                player.setDataSource(playingCopy ? copy : currentItem.uri);
            }
            // Preparing is announced before prepareAsync, so the Playing or Paused from onPrepared
            // always follows it.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            fail(e.getMessage());
        } catch (RuntimeException e) {
            fail(e.getMessage());
        }
    }

    private void pause() {
        // Only a playing track pauses; in Preparing, Paused or Stopped a PAUSE is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // The paused position is broadcast so screens can show it.
            broadcastPosition(player.getCurrentPosition());
        }
    }

    private void stop() {
        releasePlayer();
        // A stop discards any pending resume position.
        resumePosition = 0;
        setState(PlaybackState.Stopped);
        // Stopping also ends the service; a later PLAY starts it afresh.
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Set before the state broadcast, so screens reacting to it can read duration and
        // position.
        prepared = true;
        if (restorePosition && resumePosition > 0) {
            mediaPlayer.seekTo(resumePosition);
        }
        resumePosition = 0;
        // With autoPlay off the track stays prepared but Paused; a later PLAY for it resumes
        // through play's Paused branch.
        if (autoPlay) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
        // The starting position, after any seek, is broadcast.
        broadcastPosition(mediaPlayer.getCurrentPosition());
    }

    /** A track ended: the playlist moves on by itself only in AUTOMATIC load mode or ONE_TRACK repeat. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Example: a playlist not in AUTOMATIC load mode but with ONE_TRACK repeat still calls
        // next(AUTOMATIC); if that returns false the service stops.
        if (playlist != null && (playlist.loadMode == Playlist.LoadMode.AUTOMATIC
                || playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK)
                && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("MediaPlayer error " + what + "/" + extra);
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well.
        return true;
    }

    private void fail(String reason) {
        Log.w("AudioService", "cannot play " + (currentItem == null ? null : currentItem.uri)
                + ": " + reason);
        // Built before releasePlayer; it names the now-playing text, or an empty string when no
        // item is held.
        String message = getString(R.string.error_playing_track, currentItem == null ? "" : nowPlayingText);
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent error = new Intent(ERROR).addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(error.putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void awaitPlaylist(String playlistId, int trackIndex, PendingIntent loadIntent) {
        // A later PLAY for another missing playlist overwrites this request.
        awaitedPlaylistId = playlistId;
        awaitedTrack = trackIndex;
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the wait, so a playlist loaded later is not played
                // automatically.
                awaitedPlaylistId = null;
            }
        }
    }

    /** Takes a loaded playlist that a PLAY waits for, or any when the service has none. */
    private void adopt(Playlist loaded) {
        // Empty playlists are never adopted.
        if (loaded.size() == 0) {
            return;
        }
        // The awaited id wins even over a playlist already held; other playlists are taken only
        // when the service has none or an empty one.
        if (loaded.id != null && loaded.id.equals(awaitedPlaylistId)) {
            awaitedPlaylistId = null;
            setPlaylist(loaded);
            play(awaitedTrack);
        } else if (playlist == null || playlist.size() == 0) {
            setPlaylist(loaded);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // playingIndex and prepared are reset even when there was no player.
        playingIndex = -1;
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist, so whoever holds the playlist sees the state without
            // asking the service.
            playlist.playerState = newState;
        }
        Intent changed = new Intent(STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum name.
        changed.putExtra(EXTRA_STATE, newState.name());
        changed.putExtra(EXTRA_PLAYER_TYPE, playerType);
        changed.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcaster.sendBroadcast(changed);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent changed = new Intent(NOW_PLAYING_TEXT_CHANGED).addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(changed.putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void broadcastPosition(int millis) {
        Intent changed = new Intent(POSITION_CHANGED).addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the item's URI, so a receiver can tell which file the position belongs to; null
        // when no item is held.
        changed.putExtra(EXTRA_FILE, currentItem == null ? null : currentItem.uri);
        broadcaster.sendBroadcast(changed.putExtra(EXTRA_SEEK_POSITION, millis));
    }
}
