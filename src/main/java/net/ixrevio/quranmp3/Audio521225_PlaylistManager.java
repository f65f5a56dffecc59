/*
 * Loads, expands and saves one shared Playlist kept in the static currentPlaylist. LOAD reads a
 * file through a PlaylistLoader and accepts it only if its timestamp is within the allowed age; it
 * then makes it current and tells AudioService. EXPAND builds a new playlist from the current
 * one's metadata plus track arrays held in string-array resources, replaces the current one, and
 * can save it. SAVE writes the current playlist to a file. EXPAND fails with ERROR_EXPANDING
 * unless a playlist was loaded or set first. CANCEL is caught in onStartCommand so it can flag the
 * loader or builder while another intent is still running.
 */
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
 * IntentService: intents run one at a time on a worker thread. Status is persisted to shared
 * preferences so other components can read it through readStatus, and results go out as local
 * broadcasts.
 */
public class Audio521225_PlaylistManager extends IntentService {
	/**
	 * Shared prefix of the action and broadcast names; the extra keys use a shorter prefix.
	 */
	public static String getPrefix() {
		return "net.ixrevio.quranmp3.Audio521225.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so the file is accepted whatever its
	 * timestamp; without the extra, onHandleIntent would allow one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("net.ixrevio.quranmp3.Audio521225.PlaylistManager.action.LOAD", null,
				context, Audio521225_PlaylistManager.class);
		intent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * EXPANDING counts as both loading and saving in the checks below.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus savedStatus = readStatus(wrapper);
		return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus savedStatus = readStatus(wrapper);
		return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the committed status, so any component can check it without a service instance;
	 * UNKNOWN if nothing was saved yet, and valueOf throws on a name that is not a PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper
				.getSharedPreferences("net.ixrevio.quranmp3.Audio521225.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains("STATUS"))) {
			savedStatus = PlaylistStatus.valueOf(
					preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return savedStatus;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcaster;

	private static Playlist currentPlaylist;

	/**
	 * Only ever set to true, so once a CANCEL arrives it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the persisted status; error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio521225_PlaylistManager() {
		super("Audio521225_PlaylistManager");
	}

	/**
	 * A null filename or id leaves out its extra, so receivers must handle either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("net.ixrevio.quranmp3.Audio521225.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("net.ixrevio.quranmp3.Audio521225.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns null when the file is stale, missing, failed or cancelled, and the status tells
	 * which. A cancelled load sets no status, so it stays LOADING. The age is measured from a time
	 * taken before open; e.g. with a one-day limit, a file stamped two hours ago (age 7200000) is
	 * read, while a timestamp in the future gives a negative age and STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if ((!loader.isCancelled()) && (!loader.isFailed())) {
					long age = now - loader.timestamp;
					if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
					setStatus(PlaylistStatus.STALE);
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(
				"net.ixrevio.quranmp3.Audio521225.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status can be read elsewhere as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled on destroy.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isStarted()) || (loader.isRunning()))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("net.ixrevio.quranmp3.Audio521225.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("net.ixrevio.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the null result so that a cancelled load
					// reports CANCELLED_LOADING and not PLAYLIST_NOT_LOADED.
					if ((cancelled) || ((loader != null) && (loader.isCancelled()))
							|| ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(
								"net.ixrevio.quranmp3.Audio521225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status names the reason, such as STALE or NOT_FOUND.
						notLoadedIntent.putExtra(
								"net.ixrevio.quranmp3.PlaylistManager.extra.STATUS",
								status.name());
						notLoadedIntent.putExtra(
								"net.ixrevio.quranmp3.PlaylistManager.extra.FILENAME",
								filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					} else if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction("net.ixrevio.quranmp3.Audio521225.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only after a load succeeds.
						currentPlaylist = playlist;

						loadedIntent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILENAME", filename);
						loadedIntent.putExtra(
								"net.ixrevio.quranmp3.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("net.ixrevio.quranmp3.Audio521225.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = currentPlaylist;
				if (source != null) {
					String playlistId = source.id;
					int filesResId = intent.getIntExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"net.ixrevio.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descriptionsResId = intent.getIntExtra(
							"net.ixrevio.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int trackTypesResId = intent.getIntExtra(
							"net.ixrevio.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String filename = intent.getStringExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILENAME");
					// Saving needs the boolean extra and is skipped when the filename is empty.
					boolean saveAfterExpanding = (!"".equals(filename))
							&& (intent.getBooleanExtra("net.ixrevio.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false));

					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					} else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(source.id, source.title);
							if (expander != null) {
								// Each id must name a string array; an id left at the default 0
								// makes getStringArray throw Resources.NotFoundException.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = source.description;
								expander.author = source.author;
								expander.artwork = source.artwork;
								expander.website = source.website;
								expanded = expander.addTracks(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					// A cancel wins even when a playlist was built.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("net.ixrevio.quranmp3.Audio521225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							expandedIntent.putExtra("net.ixrevio.quranmp3.PlaylistManager.extra.PLAYLIST_ID",
									expanded.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						// Saving comes after the expanded broadcast, so the status then goes from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			}
			else if ("net.ixrevio.quranmp3.Audio521225.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again, and its null checks cover the case where no
				// playlist was ever loaded.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("net.ixrevio.quranmp3.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("net.ixrevio.quranmp3.Audio521225.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a cancel takes effect at once instead
		// of waiting behind the running intent. The CANCEL intent is still queued by super, and
		// onHandleIntent ignores it.
		if ((intent != null) && ("net.ixrevio.quranmp3.Audio521225.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
