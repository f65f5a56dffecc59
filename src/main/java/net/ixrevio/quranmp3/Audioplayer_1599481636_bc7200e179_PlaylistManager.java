package net.ixrevio.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * handled in onStartCommand instead. The status is written to shared preferences, so the static
 * is* checks can read it from other components.
 */
public class Audioplayer_1599481636_bc7200e179_PlaylistManager extends IntentService
{
  /**
   * Static, so the playlist outlives each service instance and is shared by every caller in the
   * process.
   */
  private static Playlist currentPlaylist = null;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
   */
  private volatile boolean cancelled;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1599481636_bc7200e179_PlaylistManager()
  {
    super("Audioplayer_1599481636_bc7200e179_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a LOAD built here accepts a
   * file of any age.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("net.ixrevio.quranmp3.Audioplayer_1599481636_bc7200e179.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1599481636_bc7200e179_PlaylistManager.class);
    localIntent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  public static String getPrefix()
  {
    return "net.ixrevio.quranmp3.Audioplayer_1599481636_bc7200e179.PlaylistManager.";
  }

  // Returns null when the stored playlist is missing, stale, unreadable or the load was cancelled.
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    this.playlistLoader = new Playlist.PlaylistLoader();
    if (this.playlistLoader != null)
    {
      try
      {
        long l1 = System.currentTimeMillis();
        this.playlistLoader.open(this, paramString);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.isFailed()))
        {
          // Age of the saved file. A negative age (timestamp in the future) also counts as stale.
          // Example: with a max age of 86400000 and a file saved 90000000 ms ago, the status
          // becomes STALE.
          long l2 = l1 - this.playlistLoader.timestamp;
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          Playlist localPlaylist1 = this.playlistLoader.readPlaylist(this);
          localPlaylist = localPlaylist1;
          setStatus(PlaylistStatus.FRESH);
          // The audio service is told before the LOADED broadcast goes out.
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else if (this.playlistLoader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        return localPlaylist;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
      // Reached only after an IOException other than FileNotFoundException.
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return localPlaylist;
  }

  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("net.ixrevio.quranmp3.Audioplayer_1599481636_bc7200e179.PlaylistManager", 0);
    // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("net.ixrevio.quranmp3.Audioplayer_1599481636_bc7200e179.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("net.ixrevio.quranmp3.Audioplayer_1599481636_bc7200e179.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void writeStatusPref(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("net.ixrevio.quranmp3.Audioplayer_1599481636_bc7200e179.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit writes synchronously, so a readStatus call right after sees the new value.
        localEditor.commit();
      }
    }
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null or empty filename, or an IOException while saving, ends in ERROR_SAVING plus an error
    // broadcast.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.playlistLoader == null)
        return;
      try
      {
        this.playlistLoader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * The field feeds the STATUS extra on broadcasts, and the preference feeds readStatus.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    writeStatusPref("STATUS", paramPlaylistStatus);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  public void onDestroy()
  {
    // A running save is not cancelled on destroy. Only a load is.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isStarted()) || (this.playlistLoader.isRunning())))
      this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isStarted()) || (this.playlistExpander.isRunning())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("net.ixrevio.quranmp3.Audioplayer_1599481636_bc7200e179.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str7 = paramIntent.getStringExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILENAME");
        // Without the extra, the maximum age is 24 hours (86400000 ms).
        long l = paramIntent.getLongExtra("net.ixrevio.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str7 == null) || ("".equals(str7)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str7, null);
          return;
        }
        Playlist localPlaylist6 = loadPlaylist(str7, l);
        // Any one of the service flag, the loader or the expander being cancelled turns the result
        // into CANCELLED_LOADING.
        if ((!this.cancelled) && ((this.playlistLoader == null) || (!this.playlistLoader.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
        {
          if (localPlaylist6 != null)
          {
            if (localPlaylist6 != null)
            {
              Intent localIntent7 = new Intent();
              localIntent7.setAction("net.ixrevio.quranmp3.Audioplayer_1599481636_bc7200e179.PlaylistManager.broadcast.PLAYLIST_LOADED");
              localIntent7.addCategory("android.intent.category.DEFAULT");
              // Assigned before sending, so receivers calling getCurrentPlaylist see the new
              // playlist.
              currentPlaylist = localPlaylist6;
              localIntent7.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILENAME", str7);
              localIntent7.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.PLAYLIST_ID", localPlaylist6.id);
              this.broadcastManager.sendBroadcast(localIntent7);
            }
            return;
          }
          Intent localIntent6 = new Intent();
          localIntent6.setAction("net.ixrevio.quranmp3.Audioplayer_1599481636_bc7200e179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent6.addCategory("android.intent.category.DEFAULT");
          // The STATUS extra carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
          localIntent6.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.STATUS", this.status.name());
          localIntent6.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILENAME", str7);
          this.broadcastManager.sendBroadcast(localIntent6);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(str7, null);
        return;
      }
      if ("net.ixrevio.quranmp3.Audioplayer_1599481636_bc7200e179.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist3 = currentPlaylist;
        if (localPlaylist3 != null)
        {
          String str6 = localPlaylist3.id;
          // All four ids default to 0 when absent. Callers must supply real string-array
          // resources.
          int i = paramIntent.getIntExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("net.ixrevio.quranmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra("net.ixrevio.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int m = paramIntent.getIntExtra("net.ixrevio.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str4 = paramIntent.getStringExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILENAME");
          // Saving after expansion needs the flag set and a filename that is not empty. A null
          // filename still allows it, and savePlaylist then reports ERROR_SAVING.
          boolean bool1 = "".equals(str4);
          boolean bool2 = false;
          if (!bool1)
          {
            boolean bool3 = paramIntent.getBooleanExtra("net.ixrevio.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            bool2 = false;
            if (bool3)
              bool2 = true;
          }
          Playlist localPlaylist4 = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist3.id);
          }
          else if (localPlaylist3 != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.playlistExpander = new Playlist.PlaylistBuilder(localPlaylist3.id, localPlaylist3.title);
              if (this.playlistExpander != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(i);
                String[] arrayOfString2 = localResources.getStringArray(j);
                String[] arrayOfString3 = localResources.getStringArray(k);
                String[] arrayOfString4 = localResources.getStringArray(m);
                Playlist.PlaylistBuilder localPlaylistBuilder = this.playlistExpander;
                localPlaylistBuilder.description = localPlaylist3.description;
                localPlaylistBuilder.artwork = localPlaylist3.artwork;
                localPlaylistBuilder.author = localPlaylist3.author;
                localPlaylistBuilder.language = localPlaylist3.language;
                localPlaylist4 = localPlaylistBuilder.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
            }
          }
          // Cancellation during building wins over any playlist that was built.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str6);
            return;
          }
          if (localPlaylist4 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(localPlaylist4);
            if (localPlaylist4 != null)
            {
              Intent localIntent5 = new Intent();
              localIntent5.setAction("net.ixrevio.quranmp3.Audioplayer_1599481636_bc7200e179.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent5.addCategory("android.intent.category.DEFAULT");
              // Replaced before the broadcast, so receivers read the expanded playlist.
              currentPlaylist = localPlaylist4;
              localIntent5.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.PLAYLIST_ID", localPlaylist4.id);
              this.broadcastManager.sendBroadcast(localIntent5);
            }
            if (bool2)
            {
              savePlaylist(localPlaylist4, str4);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str6);
          }
          return;
        }
        // No current playlist to expand, so the error carries neither filename nor id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("net.ixrevio.quranmp3.Audioplayer_1599481636_bc7200e179.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        String str5 = paramIntent.getStringExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, str5);
        return;
      }
      "net.ixrevio.quranmp3.Audioplayer_1599481636_bc7200e179.PlaylistManager.action.CANCEL".equals(str1);
    }
  }

  /**
   * This runs on the main thread before the intent is queued, so CANCEL takes effect while a
   * queued job is still running. The intent is still passed to super, and onHandleIntent then does
   * nothing with it.
   */
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("net.ixrevio.quranmp3.Audioplayer_1599481636_bc7200e179.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
