package net.ixrevio.quranmp3;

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
* The following package-private broadcasts are available:
* <ul>
* <li>{@link #PLAYLIST_SAVED} - the playlist was successfully saved to a file.</li>
* <li>{@link #PLAYLIST_LOADED} - the playlist was successfully loaded from 
* file.</li>
* <li>{@link #PLAYLIST_NOT_LOADED} - no playlist was loaded from the file.</li>
* <li>{@link #PLAYLIST_EXPANDED} - the current playlist was expanded.</li>
* <li>{@link #ERROR} - an error has occurred while executing a specific Intent 
* action. In addition, the intent will have an extra String field, 
* ({@link #EXTRA_STATUS}), indicating the {@link PlaylistStatus}, as well as 
* an optional extra field indicating the file from which the playlist was to
* be loaded/saved and/or the playlist ID.</li>
* </ul>
*/

public class Audioplayer_1599481776_d09ed9e399_PlaylistManager extends IntentService
{
	// Loader - loads a playlist from a file or saves it to a file.
	private volatile Playlist.PlaylistLoader loader;
	// Expander - builds an expanded copy of the current playlist.
	private volatile Playlist.PlaylistBuilder expander;
	// Written on the main thread in onStartCommand and read on the worker thread,
	// hence volatile.
	private volatile boolean cancelled;
	/**
	 * Holds the value last passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it, so set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives each service instance for as long as the process lives.
	 * getCurrentPlaylist and setCurrentPlaylist share it with other components.
	 */
	private static Playlist currentPlaylist;
	
	// used to handle package-private broadcasts
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a load running in the shared loader field is
		// cancelled here.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.loader != null)
			{
				if (this.loader.isStarted() || this.loader.isRunning())
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ( (this.expander != null) && (this.expander.isStarted() || this.expander.isRunning()))
			this.expander.cancel();
		
		super.onDestroy();
	}
	
	public Audioplayer_1599481776_d09ed9e399_PlaylistManager()
	{
		super("Audioplayer_1599481776_d09ed9e399_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Audioplayer_1599481776_d09ed9e399_PlaylistManager.ACTION_LOAD.equals(action))
			{
				Playlist newPlaylist = null;
				PlaylistStatus status = PlaylistStatus.LOADING;
				this.setStatus(status);
				
				final String fileName = intent.getStringExtra(Audioplayer_1599481776_d09ed9e399_PlaylistManager.EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms. A value of 0 or less turns
				// off the staleness check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra
				(
					Audioplayer_1599481776_d09ed9e399_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
					24L * 60L * 60L * 1000L	// 24 hours 
				);
				
				// A null name sends ERROR without a filename extra. An empty name sends ERROR with
				// the empty string.
				if ( (fileName == null) || "".equals(fileName))
				{
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
					broadcastError(fileName, null);
					return;
				}
				
				newPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
				
				// if the service was cancelled, or the loader or expander reports isCancelled(),
				// make sure to report this as an error
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
				{
					// Cancellation takes precedence, even when a playlist was read before the
					// cancel arrived.
					status = PlaylistStatus.CANCELLED_LOADING;
					setStatus(status);
					broadcastError(fileName, null);
				}
				else if (newPlaylist != null)
				{
					if (newPlaylist != null)
					{
						// let listeners know that the playlist has been loaded.
						final Intent result = new Intent();
						result.setAction(Audioplayer_1599481776_d09ed9e399_PlaylistManager.PLAYLIST_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						
						// save a reference to the newly created playlist in a static variable
						Audioplayer_1599481776_d09ed9e399_PlaylistManager.currentPlaylist = newPlaylist;
						
						result.putExtra
						(
							Audioplayer_1599481776_d09ed9e399_PlaylistManager.EXTRA_FILENAME, 
							fileName
						);
						
						// provide an identifier
						result.putExtra
						(
							Audioplayer_1599481776_d09ed9e399_PlaylistManager.EXTRA_PLAYLIST_ID, 
							newPlaylist.id
						);
						
						// currentPlaylist is already assigned, so receivers of PLAYLIST_LOADED can
						// fetch it through getCurrentPlaylist.
						this.broadcastManager.sendBroadcast(result);
					}
				}
				else
				{
					final Intent result = new Intent();
					result.setAction(Audioplayer_1599481776_d09ed9e399_PlaylistManager.PLAYLIST_NOT_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever status loadPlaylist left behind, such as STALE, NOT_FOUND
					// or ERROR_LOADING.
					result.putExtra(Audioplayer_1599481776_d09ed9e399_PlaylistManager.EXTRA_STATUS, this.status.name());
					result.putExtra(Audioplayer_1599481776_d09ed9e399_PlaylistManager.EXTRA_FILENAME, fileName);
					this.broadcastManager.sendBroadcast(result);
				}
			}
			else if (Audioplayer_1599481776_d09ed9e399_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				Playlist expandedPlaylist = null;
				PlaylistStatus status  = PlaylistStatus.EXPANDING;
				this.setStatus(status);
				
				// This local snapshot keeps the whole expansion on one playlist, even if
				// setCurrentPlaylist is called meanwhile. Expanding needs a playlist that was
				// loaded earlier; otherwise the result is ERROR_EXPANDING with no id extra.
				Playlist currentPlaylistRef = Audioplayer_1599481776_d09ed9e399_PlaylistManager.currentPlaylist;
				String currentPlaylistId = null;
				if (currentPlaylistRef != null)
					currentPlaylistId = currentPlaylistRef.id;
				else
				{
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, currentPlaylistId);
					return;
				}
				
				// A missing extra defaults to 0, and Resources.getStringArray throws
				// NotFoundException for id 0. Callers must therefore supply all four array ids.
				final int trackFilesResId = 
				intent.getIntExtra
				(
					Audioplayer_1599481776_d09ed9e399_PlaylistManager.EXTRA_FILES_RES_ID, 
					0
				);
				
				final int trackTitlesResId =
				intent.getIntExtra
				(
					Audioplayer_1599481776_d09ed9e399_PlaylistManager.EXTRA_TITLES_RES_ID, 
					0
				);
				
				final int trackDescriptionsResId =
				intent.getIntExtra
				(
					Audioplayer_1599481776_d09ed9e399_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 
					0
				);
				
				final int trackTypeResId =
				intent.getIntExtra
				(
					Audioplayer_1599481776_d09ed9e399_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 
					0
				);
				
				final String fileName = intent.getStringExtra
				(
						Audioplayer_1599481776_d09ed9e399_PlaylistManager.EXTRA_FILENAME
				);
				
				boolean saveAfterExpanding = 
				intent.getBooleanExtra
				(
					Audioplayer_1599481776_d09ed9e399_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, 
					false
				);
				
				// An empty name turns off saving. A null name still reaches savePlaylist, which
				// reports ERROR_SAVING.
				if ("".equals(fileName))
					saveAfterExpanding = false;
				
				// cancellation requested before expanding?
				if (this.cancelled)
				{
					status = PlaylistStatus.CANCELLED_EXPANDING;
					setStatus(status);
					broadcastError(null, currentPlaylistId);
				}
				else if (currentPlaylistRef != null)
				{
					// load string arrays onto extra fields
					Resources resources = this.getResources();
					if (resources != null)
					{
						// Stored in the field rather than a local, so onStartCommand and onDestroy
						// can cancel it from the main thread.
						this.expander
						= new Playlist.PlaylistBuilder
							(
								currentPlaylistRef.id, currentPlaylistRef.title
							);

						if (this.expander != null)
						{
							String[] tracks
							= resources.getStringArray(trackFilesResId);

							String[] trackTitles
							= resources.getStringArray(trackTitlesResId);

							String[] trackDescriptions
							= resources.getStringArray(trackDescriptionsResId);

							String[] trackTypes
							= resources.getStringArray(trackTypeResId);

							Playlist.PlaylistBuilder expander = this.expander;
							// Copied from the source playlist, so the expanded playlist keeps its
							// description, author, artwork and website.
							expander.description = currentPlaylistRef.description;
							expander.author = currentPlaylistRef.author;
							expander.artwork = currentPlaylistRef.artwork;
							expander.website = currentPlaylistRef.website;

							// expanded tracks...
							expandedPlaylist
							= expander.addTracks
							(
								tracks, trackTitles, trackDescriptions, trackTypes
							)
							.build();	// ... are used to build a new playlist
						}
					}
				}

				// cancellation requested during expansion?
				if (this.expander != null && this.expander.isCancelled())
				{
					status = PlaylistStatus.CANCELLED_EXPANDING;
					setStatus(status);
					broadcastError(null, currentPlaylistId);
				}
				else if (expandedPlaylist != null)
				{
					status = PlaylistStatus.EXPANDED;
					setStatus(status);
					// let AudioService subscriber know about the change
					AudioService
					.onPlaylistExpanded
					(
						expandedPlaylist
					);

					if (expandedPlaylist != null)
					{
						// let listeners know about the playlist's id.
						// Listeners will handle acquisition of
						// Playlist objects themselves.
						final Intent result = new Intent();
						result.setAction(Audioplayer_1599481776_d09ed9e399_PlaylistManager.PLAYLIST_EXPANDED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// save a reference to the newly created playlist in a static variable
						Audioplayer_1599481776_d09ed9e399_PlaylistManager.currentPlaylist = expandedPlaylist;
						result.putExtra
						(
							Audioplayer_1599481776_d09ed9e399_PlaylistManager.EXTRA_PLAYLIST_ID, 
							expandedPlaylist.id
						);
						// currentPlaylist was replaced before this broadcast, which carries only
						// the id. Saving runs after it, so PLAYLIST_EXPANDED always arrives before
						// PLAYLIST_SAVED or the save ERROR.
						this.broadcastManager.sendBroadcast(result);
					}
					
					// if requested to save...
					if (saveAfterExpanding)
					this.savePlaylist(expandedPlaylist, fileName);
				}
				else
				{
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, currentPlaylistId);
				}
			}
			else if (Audioplayer_1599481776_d09ed9e399_PlaylistManager.ACTION_SAVE.equals(action))
			{
				// Setting SAVING early stops onDestroy from cancelling the loader while the file
				// is written.
				PlaylistStatus status  = PlaylistStatus.SAVING;
				this.setStatus(status);

				final String fileName = intent.getStringExtra
				(
					Audioplayer_1599481776_d09ed9e399_PlaylistManager.EXTRA_FILENAME
				);

				// A null currentPlaylist or a missing or empty name ends in ERROR_SAVING.
				savePlaylist(Audioplayer_1599481776_d09ed9e399_PlaylistManager.currentPlaylist, fileName);
			}
			else if (Audioplayer_1599481776_d09ed9e399_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Audioplayer_1599481776_d09ed9e399_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				// The cancelled flag stays set for the rest of this service instance.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null playlist, a null or empty name, or an IOException all fall through to
		// ERROR_SAVING.
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			this.setStatus(PlaylistStatus.SAVING);
			
			this.loader = new Playlist.PlaylistLoader(playlist);
			try
			{
				this.loader.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(fileName);
				// Returning here skips the error broadcast below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}
	
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		Playlist newPlaylist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			// FRESH is reported only once the file was read within the age limit.
			PlaylistStatus status = PlaylistStatus.FRESH;
			try
			{
				// Taken before open, so the age is measured from when loading started.
				final long now = System.currentTimeMillis();
				this.loader.open(this, fileName);
				if (!this.loader.isCancelled() && !this.loader.isFailed())
				{
					final long age = now - this.loader.timestamp;
					// A timestamp in the future also counts as stale. Example with the default
					// limit: a file stamped 25 h ago gives an age of 90,000,000 ms, which is over
					// 86,400,000, so the result is STALE and nothing is read.
					if ( (maxAgeMillisecs > 0L) && (age < 0L || age > maxAgeMillisecs))
					{
						status = PlaylistStatus.STALE;
						this.setStatus(status);
					}
					else
					{
						// load the playlist and return it for immediate playback
						newPlaylist = this.loader.readPlaylist(this);
						this.setStatus(status);
						AudioService
						.onPlaylistLoaded
						(
							newPlaylist
						);
					}
				}
				else if (this.loader.isFailed())
				{
					status = PlaylistStatus.ERROR_LOADING;
					this.setStatus(status);
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
				// instead of ERROR_LOADING.
				status = PlaylistStatus.NOT_FOUND;
				this.setStatus(status);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				this.setStatus(status);
			}
		}
		// Null for stale, missing, failed or cancelled loads.
		return newPlaylist;
	}
	
	private void broadcastPlaylistSaved(String fileName)
	{
		final Intent result = new Intent();
		result.setAction(Audioplayer_1599481776_d09ed9e399_PlaylistManager.PLAYLIST_SAVED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		
		result.putExtra
		(
			Audioplayer_1599481776_d09ed9e399_PlaylistManager.EXTRA_FILENAME,
			fileName
		);
		
		this.broadcastManager.sendBroadcast(result);
	}
	
	private void broadcastError(String fileName, String playlistId)
	{
		final Intent result = new Intent();
		result.setAction(Audioplayer_1599481776_d09ed9e399_PlaylistManager.ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);

		result.putExtra
		(
			Audioplayer_1599481776_d09ed9e399_PlaylistManager.EXTRA_STATUS,
			this.status.name()
		);
		
		if (fileName != null)
		{
			result.putExtra
			(
				Audioplayer_1599481776_d09ed9e399_PlaylistManager.EXTRA_FILENAME,
				fileName
			);
		}
		
		if (playlistId != null)
		{
			result.putExtra
			(
				Audioplayer_1599481776_d09ed9e399_PlaylistManager.EXTRA_PLAYLIST_ID,
				playlistId
			);
		}
		
		this.broadcastManager.sendBroadcast(result);
	}
	
	private void writePreference(String key, PlaylistStatus status)
	{
		final SharedPreferences sharedpreferences
		= this.getSharedPreferences
		(
			Audioplayer_1599481776_d09ed9e399_PlaylistManager.SHARED_PREFERENCE_FILE,
			Context.MODE_PRIVATE
		);
		if (sharedpreferences != null)
		{
			final SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}


	}
	
	// This method saves PlaylistStatus to the status field and to SharedPreferences.
	// Note that the method is private and only called from the instance methods
	// of PlaylistManager.
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		this.writePreference
		(
			Audioplayer_1599481776_d09ed9e399_PlaylistManager.STATUS_PREFERENCE_KEY, 
			status
		);
	}
	
	// This method reads PlaylistStatus from SharedPreferences. Note that the method
	// is static so that anyone can read the PlaylistStatus preference but only
	// PlaylistManager instances can write to it.
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedpreferences
		= context.getSharedPreferences
		(
			Audioplayer_1599481776_d09ed9e399_PlaylistManager.SHARED_PREFERENCE_FILE,
			Context.MODE_PRIVATE
		);
		if (sharedpreferences != null && sharedpreferences.contains
		(
			Audioplayer_1599481776_d09ed9e399_PlaylistManager.STATUS_PREFERENCE_KEY)
		)
		{
			// valueOf throws IllegalArgumentException for a name that is not a constant. Renaming
			// a PlaylistStatus constant therefore breaks reading a value stored under the old
			// name.
			status = PlaylistStatus.valueOf
			(
				sharedpreferences.getString
				(
					Audioplayer_1599481776_d09ed9e399_PlaylistManager.STATUS_PREFERENCE_KEY,
					PlaylistStatus.UNKNOWN.name()
				)
			);
		}
		return status;
	}
	
	// This method retrieves a reference to the currently loaded playlist.
	static Playlist getCurrentPlaylist()
	{
		return Audioplayer_1599481776_d09ed9e399_PlaylistManager.currentPlaylist;
	}
	
	// This method sets a new reference to the currently loaded playlist.
	static void setCurrentPlaylist(Playlist newPlaylistReference)
	{
		Audioplayer_1599481776_d09ed9e399_PlaylistManager.currentPlaylist = newPlaylistReference;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		boolean loading = false;
		PlaylistStatus status = Audioplayer_1599481776_d09ed9e399_PlaylistManager.readStatus(context);
		// Expanding counts as loading too.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			loading = true;
		return loading;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		boolean saving = false;
		final PlaylistStatus status
		= Audioplayer_1599481776_d09ed9e399_PlaylistManager.readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			saving = true;
		
		return saving;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		boolean expanding = false;
		PlaylistStatus status = Audioplayer_1599481776_d09ed9e399_PlaylistManager.readStatus(context);
		if (status == PlaylistStatus.EXPANDING)
			expanding = true;
		
		return expanding;
	}
	
	// create a SERVICE intent that:
	// 1) loads a playlist from a file, regardless of the file's age,
	// 2) lets AudioService know about it
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent
		= new Intent
		(
			Audioplayer_1599481776_d09ed9e399_PlaylistManager.ACTION_LOAD, 
			null, 
			context, 
			Audioplayer_1599481776_d09ed9e399_PlaylistManager.class
		);
		
		intent.putExtra(Audioplayer_1599481776_d09ed9e399_PlaylistManager.EXTRA_FILENAME, filename);
		// With 0 the maxAgeMillisecs > 0 test fails, so no file is rejected as stale.
		intent.putExtra(Audioplayer_1599481776_d09ed9e399_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	// Prefix of the name-spaced actions and broadcasts
	public static String getPrefix()
	{
		// Every action and broadcast name starts with this. Changing it changes the strings that
		// senders and receivers must match.
		return "net.ixrevio.quranmp3.Audioplayer_1599481776_d09ed9e399.PlaylistManager.";
	}

	// Broadcasts
	static final String PLAYLIST_SAVED
		= Audioplayer_1599481776_d09ed9e399_PlaylistManager.getPrefix() 
			+ "broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_LOADED
		= Audioplayer_1599481776_d09ed9e399_PlaylistManager.getPrefix() 
			+ "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED
		= Audioplayer_1599481776_d09ed9e399_PlaylistManager.getPrefix() 
			+ "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED
		= Audioplayer_1599481776_d09ed9e399_PlaylistManager.getPrefix() 
			+ "broadcast.PLAYLIST_EXPANDED";
	static final String ERROR
		= Audioplayer_1599481776_d09ed9e399_PlaylistManager.getPrefix() + "broadcast.ERROR";

	// Actions
	static final String ACTION_SAVE
		= Audioplayer_1599481776_d09ed9e399_PlaylistManager.getPrefix() 
			+ "action.SAVE";	// saves current playlist to a file
	static final String ACTION_LOAD
		= Audioplayer_1599481776_d09ed9e399_PlaylistManager.getPrefix() 
			+ "action.LOAD";	// loads playlist from a file
	static final String ACTION_EXPAND
		= Audioplayer_1599481776_d09ed9e399_PlaylistManager.getPrefix() 
			+ "action.EXPAND";	// expands current playlist
	static final String ACTION_CANCEL
		= Audioplayer_1599481776_d09ed9e399_PlaylistManager.getPrefix() 
			+ "action.CANCEL";

	// Intent extra fields
	static final String EXTRA_FILENAME
		= "net.ixrevio.quranmp3.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID
		= "net.ixrevio.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS
		= "net.ixrevio.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING
		= "net.ixrevio.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS
		= "net.ixrevio.quranmp3.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID 
		= "net.ixrevio.quranmp3.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID
		= "net.ixrevio.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_TITLES_RES_ID 
		= "net.ixrevio.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID 
		= "net.ixrevio.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	// status bookkeeping
	static final String SHARED_PREFERENCE_FILE
	= "net.ixrevio.quranmp3.Audioplayer_1599481776_d09ed9e399.PlaylistManager";
	static final String STATUS_PREFERENCE_KEY 
	= "STATUS";
}
