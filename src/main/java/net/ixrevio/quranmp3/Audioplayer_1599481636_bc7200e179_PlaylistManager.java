/*
 * Runs playlist jobs one at a time on a background worker: LOAD reads a stored playlist, EXPAND
 * fills the current playlist with tracks from four string-array resources, and SAVE writes the
 * current playlist to a file. A CANCEL request is caught in onStartCommand on the main thread,
 * before it reaches the queue, and flags the loader or builder in flight. Every status change goes
 * both to a field and to shared preferences, so the static isLoading, isSaving and isExpanding
 * checks can read it without a service instance. Results reach listeners as local broadcasts, and
 * the static currentPlaylist carries the result of LOAD or EXPAND into later EXPAND and SAVE jobs.
 */
package net.ixrevio.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1599481636_bc7200e179_PlaylistManager extends IntentService
{
  /**
   * Static so it outlives each service instance; LOAD and EXPAND replace it and SAVE reads it, and
   * it stays null until a load succeeds or setCurrentPlaylist is called.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because onStartCommand and onDestroy write or cancel it on the main thread while
   * onHandleIntent uses it on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * Set only by CANCEL and never cleared, so any later job handled by the same instance also
   * counts as cancelled.
   */
  private volatile boolean cancelled;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Mirrors the STATUS preference, which setStatus keeps in step; broadcastError and
   * PLAYLIST_NOT_LOADED report this field's name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1599481636_bc7200e179_PlaylistManager()
  {
    super("Audioplayer_1599481636_bc7200e179_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness test in loadPlaylist, so any stored copy is accepted
   * whatever its timestamp.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("net.ixrevio.quranmp3.Audioplayer_1599481636_bc7200e179.PlaylistManager.action.LOAD", null, context, Audioplayer_1599481636_bc7200e179_PlaylistManager.class);
    intent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Matches the start of the action strings and the preference file name, but not the extra keys,
   * which use the shorter net.ixrevio.quranmp3.PlaylistManager.extra. prefix.
   */
  public static String getPrefix()
  {
    return "net.ixrevio.quranmp3.Audioplayer_1599481636_bc7200e179.PlaylistManager.";
  }

  // Returns null when the stored playlist is missing, stale, unreadable or the load was cancelled.
  private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
  {
    Playlist playlist = null;
    this.playlistLoader = new Playlist.PlaylistLoader();
    if (this.playlistLoader != null)
    {
      try
      {
        // The clock is read before open, so time spent opening does not count toward the
        // playlist's age.
        long now = System.currentTimeMillis();
        this.playlistLoader.open(this, fileName);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.isFailed()))
        {
          long age = now - this.playlistLoader.timestamp;
          // Example: with maxAge 500 and a timestamp 1000 ms before now, age is 1000 > 500, so the
          // copy is STALE; a timestamp in the future gives a negative age and is also treated as
          // stale.
          if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.playlistLoader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent assigns currentPlaylist and sends
          // PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.playlistLoader.isFailed())
        {
          // Reached only when open failed; if it was cancelled instead, no status is set here and
          // null goes back to the caller, which reports the cancellation.
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // This catch must come before the IOException catch because FileNotFoundException is a
        // subclass of it.
        setStatus(PlaylistStatus.NOT_FOUND);
        return playlist;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      // Reached only after a non-FileNotFoundException IOException, since every other path has
      // already returned.
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("net.ixrevio.quranmp3.Audioplayer_1599481636_bc7200e179.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains("STATUS"))
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent result = new Intent();
    result.setAction("net.ixrevio.quranmp3.Audioplayer_1599481636_bc7200e179.PlaylistManager.broadcast.PLAYLIST_SAVED");
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILENAME", fileName);
    // Sent through LocalBroadcastManager, so only receivers inside this app get it.
    this.broadcastManager.sendBroadcast(result);
  }

  private void broadcastError(String fileName, String playlistId)
  {
    Intent result = new Intent();
    result.setAction("net.ixrevio.quranmp3.Audioplayer_1599481636_bc7200e179.PlaylistManager.broadcast.ERROR");
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      result.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      result.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(result);
  }

  private void writeStatusPref(String key, PlaylistStatus status)
  {
    SharedPreferences preferences = getSharedPreferences("net.ixrevio.quranmp3.Audioplayer_1599481636_bc7200e179.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes before returning, so a readStatus call made right after setStatus sees the
        // new value.
        editor.commit();
      }
    }
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist (SAVE before any load) or a null or empty name skips the save and falls
    // through to ERROR_SAVING with an error broadcast.
    if (playlist != null && fileName != null && !"".equals(fileName))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      try
      {
        this.playlistLoader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    writeStatusPref("STATUS", status);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context)
  {
    // EXPANDING also counts as loading, so a caller polling this stays blocked through an expand.
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    // EXPANDING also counts as saving, because an expand may end with a save.
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  public void onDestroy()
  {
    // While a save is running the loader is left alone so the write can finish; otherwise a
    // started or running load is marked cancelled, and a started or running builder is always
    // cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isStarted()) || (this.playlistLoader.isRunning())))
      this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isStarted()) || (this.playlistExpander.isRunning())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("net.ixrevio.quranmp3.Audioplayer_1599481636_bc7200e179.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILENAME");
        // When the extra is absent the default is 86,400,000 ms, which is 24 hours;
        // createLoadIntent always sends 0 instead.
        long maxAgeMillisecs = intent.getLongExtra("net.ixrevio.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (fileName == null || "".equals(fileName))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
        // The cancel flags are checked after the load returns, so a CANCEL that arrives mid-load
        // wins over whatever outcome loadPlaylist reached.
        if ((!this.cancelled) && ((this.playlistLoader == null) || (!this.playlistLoader.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
        {
          if (loadedPlaylist != null)
          {
            if (loadedPlaylist != null)
            {
              Intent result = new Intent();
              result.setAction("net.ixrevio.quranmp3.Audioplayer_1599481636_bc7200e179.PlaylistManager.broadcast.PLAYLIST_LOADED");
              result.addCategory(Intent.CATEGORY_DEFAULT);
              // The loaded playlist becomes the shared current one before listeners hear of it, so
              // a receiver can read it at once through getCurrentPlaylist.
              currentPlaylist = loadedPlaylist;
              result.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILENAME", fileName);
              result.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
              this.broadcastManager.sendBroadcast(result);
            }
            return;
          }
          Intent result = new Intent();
          result.setAction("net.ixrevio.quranmp3.Audioplayer_1599481636_bc7200e179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          result.addCategory(Intent.CATEGORY_DEFAULT);
          // The STATUS extra carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
          result.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.STATUS", this.status.name());
          result.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(result);
          return;
        }
        // This overwrites any STALE, NOT_FOUND or ERROR_LOADING status that loadPlaylist set.
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("net.ixrevio.quranmp3.Audioplayer_1599481636_bc7200e179.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works only on a playlist already loaded or set; without one it falls to
        // ERROR_EXPANDING with neither a file name nor an id.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          // All four resource ids default to 0 when absent and go straight to getStringArray with
          // no check.
          int filesResId = intent.getIntExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("net.ixrevio.quranmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("net.ixrevio.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("net.ixrevio.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILENAME");
          // A save follows only if SAVE_AFTER_EXPANDING is true and the name is not empty; a null
          // name still allows it, and savePlaylist then reports ERROR_SAVING.
          boolean bool1 = "".equals(fileName);
          boolean bool2 = false;
          if (!bool1)
          {
            boolean bool3 = intent.getBooleanExtra("net.ixrevio.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            bool2 = false;
            if (bool3)
              bool2 = true;
          }
          Playlist expandedPlaylist = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            // When a CANCEL came first no builder is made, expandedPlaylist stays null, and the
            // else branch below also sets ERROR_EXPANDING and sends a second error broadcast.
            broadcastError(null, sourcePlaylist.id);
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The constructor copies the source's id and title, and the next lines copy
              // description, artwork, author and language, so only the tracks come from the
              // resources.
              this.playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
              if (this.playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder expander = this.playlistExpander;
                expander.description = sourcePlaylist.description;
                expander.artwork = sourcePlaylist.artwork;
                expander.author = sourcePlaylist.author;
                expander.language = sourcePlaylist.language;
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel seen here beats a finished build: the expanded playlist is thrown away and
          // currentPlaylist keeps the old one.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent result = new Intent();
              result.setAction("net.ixrevio.quranmp3.Audioplayer_1599481636_bc7200e179.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              result.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the shared current one, so a later SAVE writes the
              // expanded version.
              currentPlaylist = expandedPlaylist;
              result.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(result);
            }
            if (bool2)
            {
              // savePlaylist moves the status on from EXPANDED to SAVING and then to SAVED or
              // ERROR_SAVING.
              savePlaylist(expandedPlaylist, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("net.ixrevio.quranmp3.Audioplayer_1599481636_bc7200e179.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        String fileName = intent.getStringExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILENAME");
        // Saves whatever currentPlaylist holds now; if it is null, the result is ERROR_SAVING.
        savePlaylist(currentPlaylist, fileName);
        return;
      }
      // CANCEL is handled in onStartCommand.
    }
  }

  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread and can reach the loader or builder while onHandleIntent is
    // still working on the worker thread.
    if (intent != null && "net.ixrevio.quranmp3.Audioplayer_1599481636_bc7200e179.PlaylistManager.action.CANCEL".equals(intent.getAction()))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still handed to the superclass, but onHandleIntent matches no action
    // for it and does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
