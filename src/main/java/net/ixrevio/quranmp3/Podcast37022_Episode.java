/*
 * Runs the detail screen for one podcast episode: it shows the item's title, date, description and
 * position, and relays play, pause, seek, download, cancel, delete and share actions to a bound
 * audio player service and a bound audio cache service. onStart loads the track, binds both
 * services and registers three local broadcast receivers; onStop saves the cache and undoes all of
 * it, so updates arrive only between the two. Most broadcasts are filtered to the shown episode,
 * by its uri or its playlist index, before they update any view. loadTrack moves trackIndex to an
 * existing item and refreshes every view from it.
 */
package net.ixrevio.quranmp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast37022_Episode extends AndromoActivity
{
	/**
	 * Receives the player broadcasts registered in onStart (state, position, now-playing text,
	 * track change, error) and maps them onto the buttons, seek bar, blinking time and status
	 * text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.ixrevio.quranmp3.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("net.ixrevio.quranmp3.extra.STATE");
				int playerType = intent.getIntExtra("net.ixrevio.quranmp3.extra.PLAYER_TYPE", 0);

				AudioItem currentItem = intent.getParcelableExtra("net.ixrevio.quranmp3.extra.CURRENT_ITEM");

				// State is applied only when the broadcast comes from player type 2, the
				// playlist's current index is the shown track and the broadcast item matches the
				// playlist's current item; any other broadcast resets the controls to a stopped
				// look with the play button, a zero seek bar and a blinking time.
				if ((playerType == 2) &&
					(playlist != null) && (currentItem != null) &&
					(playlist.getCurrentIndex() == trackIndex) &&
					currentItem.isSameItem(playlist.getCurrentItem()))
				{
					// The state extra must be the name of a PlaybackState constant; Enum.valueOf
					// throws on a null or unknown name.
					final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

					if (state == AudioService.PlaybackState.Playing)
					{
						updateSeekBar();
						startBlink();
						// resolveCacheState lets a known cache status such as DOWNLOADED win over
						// the plain PLAYING text; PLAYING shows only when the cache reports NONE
						// or is unbound.
						showCacheStatus(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.PLAYING));
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						stopBlink();
						showCacheStatus(CacheItem.CacheState.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						startBlink();
						showCacheStatus(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.STOPPED));
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						// Preparing keeps the time blinking and shows the buffering text only for
						// a streamable item that is not on disk, or when the cache service is not
						// bound to ask.
						startBlink();
						if (playlist != null)
						{
							AudioItem pi = playlist.getItem(trackIndex);
							if (pi != null)
							{
								if (pi.isStreamable() &&
									((cacheService == null) ||
									 !cacheService.hasFileOnDisk(pi.uri)))
								{
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
						// Returning here skips the go-to-current refresh below for the Preparing
						// state.
						return;
					}

					// Only a Playing broadcast refreshes the go-to-current menu item; Paused and
					// Stopped leave it as it is.
					if (state == AudioService.PlaybackState.Playing)
						updateGoToCurrentVisibility();
				}
				else
				{
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlink();
				}
			}
			else if ("net.ixrevio.quranmp3.broadcast.POSITION_CHANGED".equals(action))
			{
				String filename = intent.getStringExtra("net.ixrevio.quranmp3.extra.FILE");
				// isCurrentFile rejects null and empty names, so positions reported for another
				// episode never move this seek bar.
				if (isCurrentFile(filename))
				{
					// Seek bar position in milliseconds; also stored as the file's cached progress.
					int position = intent.getIntExtra("net.ixrevio.quranmp3.extra.SEEK_POSITION", 0);

					// getSeekBar looks the view up again when needed, because onStop clears the
					// cached seekBar field.
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}

					if (cacheService != null)
						cacheService.setProgress(filename, position);
				}
			}
			else if ("net.ixrevio.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Now-playing text changes need nothing on this screen.
				return;
			}
			else if ("net.ixrevio.quranmp3.broadcast.TRACK_CHANGED".equals(action))
			{
				// A missing extra gives -1; loadTrack then leaves the screen alone because the
				// playlist has no item for that index.
				int trackIdx = intent.getIntExtra("net.ixrevio.quranmp3.extra.TRACK_INDEX", -1);
				if (trackIdx != trackIndex)
					loadTrack(trackIdx);		/* this will call updateMenuItems() */
			}
			else if ("net.ixrevio.quranmp3.broadcast.ERROR".equals(action))
			{
				// The error status is shown only while bound to the audio service.
				if (audioService != null)
				{
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Receives the cache service broadcasts; all but LOADED are matched against the shown file's
	 * uri before they update the status text, progress bar or menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.ixrevio.quranmp3.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("net.ixrevio.quranmp3.extra.FILENAME");

				if (fileName != null)
				{
					// LOADED for either of the two cache files this activity uses (see
					// setCurrentFile and mergeAndDelete in the cache connection) only refreshes
					// the menu visibility.
					if (fileName.equals("audio_cache.dat") ||
						fileName.equals("Podcast37022_cache.dat"))
					{
						updateMenuItems();
					}
				}
				return;
			}
			else if ("net.ixrevio.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String from = intent.getStringExtra("net.ixrevio.quranmp3.extra.FROM_URI");
				// getCurrentFileName returns an empty string when no item is loaded, so requiring
				// a non-empty FROM_URI keeps such broadcasts from matching an unloaded screen.
				if ((from != null) && (from.length() > 0) && from.equals(getCurrentFileName()))
				{
					updateMenuItems();
				}
				return;
			}
			else if ("net.ixrevio.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"net.ixrevio.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String from = intent.getStringExtra("net.ixrevio.quranmp3.extra.FROM_URI");
				if ((from != null) && (from.length() > 0) && from.equals(getCurrentFileName()))
				{
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheItem.CacheState.DOWNLOADED);

					if (from != null)
					{
						/* Also write cache info */

						if ((cacheService != null) && (playlist != null))
						{
							// When the player is bound its current position is saved together with
							// the DOWNLOADED status; -1 marks an unbound player and selects the
							// status-only call.
							int pos = (audioService != null) ? audioService.getCurrentPosition() : -1;
							if (pos != -1)
								cacheService.setProgressAndStatus(from, pos, CacheItem.CacheState.DOWNLOADED);
							else
								cacheService.setStatus(from, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("net.ixrevio.quranmp3.AudioCache.broadcast.DELETED".equals(action))
			{
				String from = intent.getStringExtra("net.ixrevio.quranmp3.extra.FROM_URI");
				if ((from != null) && (from.length() > 0) && from.equals(getCurrentFileName()))
				{
					// The deleted text is temporary: the runnable below replaces it after 4500 ms.
					setStatusMessage(context.getString(R.string.status_deleted));

					/* Restore the status message after 4.5 seconds */

					if (handler != null)
					{
						handler.postDelayed(
							new Runnable()
							{
								@Override
								public void run()
								{
									// The restored status is chosen when the runnable runs:
									// PLAYING or PAUSED from the player if it is in either state,
									// otherwise the cache status of whatever file is shown at that
									// moment, which can differ from the deleted one if the track
									// changed meanwhile.
									if (audioService != null)
									{
										if (audioService.isPlaying())
											showCacheStatus(CacheItem.CacheState.PLAYING);
										else if (audioService.isPaused())
											showCacheStatus(CacheItem.CacheState.PAUSED);
										else if (cacheService != null)
											showCacheStatus(cacheService.getStatus(getCurrentFileName()));
									}
									else if (cacheService != null)
									{
										showCacheStatus(cacheService.getStatus(getCurrentFileName()));
									}

									updateMenuItems();
								}
							},
						4500);
					}

					Toast.makeText(Podcast37022_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("net.ixrevio.quranmp3.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String from = intent.getStringExtra("net.ixrevio.quranmp3.extra.FROM_URI");
				if ((from != null) && (from.length() > 0) && from.equals(getCurrentFileName()))
				{
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("net.ixrevio.quranmp3.AudioCache.broadcast.ERROR".equals(action))
			{
				String from = intent.getStringExtra("net.ixrevio.quranmp3.extra.FROM_URI");
				if ((from != null) && (from.length() > 0) && from.equals(getCurrentFileName()))
				{
					String errorMsg = intent.getStringExtra("net.ixrevio.quranmp3.extra.ERROR_MESSAGE");

					// A non-empty error text is shown through the error_message format; otherwise
					// the generic ERROR status text is used.
					if ((errorMsg != null) && (errorMsg.length() > 0))
						setStatusMessage(context.getString(R.string.error_message, errorMsg));
					else
						showCacheStatus(CacheItem.CacheState.ERROR);

					updateMenuItems();
				}
			}
			else if ("net.ixrevio.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String from = intent.getStringExtra("net.ixrevio.quranmp3.extra.FILE");
				if ((from != null) && (from.length() > 0) && from.equals(getCurrentFileName()))
				{
					String statusStr = intent.getStringExtra("net.ixrevio.quranmp3.extra.STATUS");

					if (statusStr != null)
					{
						// The status extra must name a CacheItem.CacheState constant; valueOf
						// throws on an unknown name.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusStr);
						showCacheStatus(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Receives downloader broadcasts for progress, cancellation and errors, filtered to the shown
	 * file, and keeps the download progress bar and status text in step.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.ixrevio.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String from = intent.getStringExtra("net.ixrevio.quranmp3.extra.FROM_URI");
				if ((from != null) && (from.length() > 0) && from.equals(getCurrentFileName()))
				{
					long progress = intent.getLongExtra("net.ixrevio.quranmp3.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("net.ixrevio.quranmp3.extra.TOTAL_BYTES", 0);

					// With a known total both the byte text and the progress bar are updated; a
					// total of 0 (unknown size) shows only the bytes received so far and leaves
					// the bar as it is.
					if (total > 0)
					{
						setStatusMessage(
							TimeFormatter.formatByteProgress(
								context, progress, total,
								context.getString(R.string.downloading_x_of_y_bytesize)));

						// Progress and total pass through the same conversion to int so the bar's
						// max and progress stay comparable; when progress equals total both
						// convert to the same value and the bar is hidden as GONE.
						int iProgress = TimeFormatter.toProgressValue(progress);
						int iTotal = TimeFormatter.toProgressValue(total);

						// The progress bar is looked up on first use and kept in the field
						// afterwards.
						if (downloadProgressBar == null)
							downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);

						if (downloadProgressBar != null)
						{
							downloadProgressBar.setMax(iTotal);
							downloadProgressBar.setProgress(iProgress);
							downloadProgressBar.setVisibility((iProgress < iTotal) ?
								View.VISIBLE : View.GONE);
						}
					}
					else
					{
						setStatusMessage(
							TimeFormatter.formatByteCount(
								context, progress,
								context.getString(R.string.downloading_x_bytesize)));
					}

					updateMenuItems();
				}
			}
			else if ("net.ixrevio.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String from = intent.getStringExtra("net.ixrevio.quranmp3.extra.FROM_URI");
				if ((from != null) && (from.length() > 0) && from.equals(getCurrentFileName()))
				{
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("net.ixrevio.quranmp3.FileDownloader.broadcast.ERROR".equals(action))
			{
				String from = intent.getStringExtra("net.ixrevio.quranmp3.extra.FROM_URI");
				if ((from != null) && (from.length() > 0) && from.equals(getCurrentFileName()))
				{
					String errorMsg = intent.getStringExtra("net.ixrevio.quranmp3.extra.ERROR_MESSAGE");

					if ((errorMsg != null) && (errorMsg.length() > 0))
						setStatusMessage(context.getString(R.string.error_message, errorMsg));
					else
						showCacheStatus(CacheItem.CacheState.ERROR);

					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Starts playback of the shown track in the play mode read from preferences in onStart.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			play(playMode);
		}
	}

	/**
	 * Pauses only when the player is on the shown track; see pausePlayback.
	 */
	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Shared by all instances and consulted by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Position of this podcast's class name inside activity_000_classes, resolved once in
     * onCreate; stays -1 when no entry matches.
     */
    int parentIndex = -1;

	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private Playlist playlist;
	/**
	 * Index of the shown item in playlist, -1 when none; set by loadTrack once an item exists
	 * there, restored from the "Track" key in onCreate and saved in onSaveInstanceState.
	 */
	private int trackIndex = -1;

	/**
	 * These menu items are captured in onCreateOptionsMenu and stay null until the options menu
	 * has been created, which every updater checks before use.
	 */
	private MenuItem goToCurrentMenuItem;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;
	private boolean shareEnabled = false;

	/**
	 * STREAM until onStart replaces it with the preferred mode.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	private ProgressBar downloadProgressBar;

	private static boolean downloadsEnabled;

	/**
	 * Posts the delayed status restore after a cache file is deleted.
	 */
	private final Handler handler = new Handler();

	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusTextView;
	/**
	 * Cleared in onStop together with statusTextView; getSeekBar and updateSeekBar find it again.
	 */
	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Replaced by applyTintColor from onCreate and onToolbarSwatchReady before the controls are
	 * drawn with it.
	 */
	private int tintColor = 0xdfffffff;
	private int toolbarColor;

	/**
	 * Flipped on each blink tick so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean timeVisible;

	/**
	 * audioServiceConnected becomes true in onServiceConnected; audioServiceBindRequested is set
	 * before bindService so onStart does not bind twice while a connection is pending, and onStop
	 * unbinds when either flag is set.
	 */
	private boolean audioServiceConnected;
	private boolean audioServiceBindRequested;
	private AudioService audioService;
	/**
	 * On connect it reconciles this screen's playlist with the one the service holds, then
	 * refreshes the seek bar, menu and blinking.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// serviceRef.get() can yield null, in which case the activity stays unconnected and
			// nothing below runs.
			LocalBinder binder = (LocalBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			if (audioService != null)
			{
				audioServiceConnected = true;
				updateSeekBar();

				if (playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// Three cases: an empty service takes this playlist; a service holding another
					// playlist takes it only when that playlist is not Preparing, Playing or
					// Paused; a service already holding the same playlist lends its own instance.
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					else if (!playlist.isSamePlaylist(servicePlaylist))
					{
						/* Only take over the service if another playlist is not active */

						AudioService.PlaybackState state = servicePlaylist.playerState;
						if ((state != AudioService.PlaybackState.Preparing) &&
							(state != AudioService.PlaybackState.Playing) &&
							(state != AudioService.PlaybackState.Paused))
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
					else
					{
						// Sharing the service's instance makes getCurrentIndex and playerState
						// here reflect what the service is actually doing.
						playlist = servicePlaylist;
					}

					// Rebuilding the options menu lets onPrepareOptionsMenu recompute
					// go-to-current against the newly connected service.
					supportInvalidateOptionsMenu();

					// A paused shown track stops the blinking so the current time stays steady.
					if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) &&
						(audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if ((currentItem != null) && currentItem.isSameItem(audioService.getCurrentItem()))
						{
							stopBlink();
						}
					}
				}
				else
				{
					// With no playlist of its own yet, the screen adopts the service's non-empty
					// playlist of player type 2 when its owner class name equals this class name
					// or its owner name is contained in it, and then shows the service's current
					// track.
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist != null) && (servicePlaylist.size() > 0) &&
						(audioService.playerType == 2))
					{
						String episodeStr = Podcast37022_Episode.this.getClass().getName();
						if (episodeStr.equals(servicePlaylist.ownerClassName) ||
							episodeStr.contains(servicePlaylist.ownerName))
						{
							playlist = servicePlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		// Only the connection fields are cleared; audioServiceBindRequested stays set, so onStart
		// does not bind again and onStop still unbinds.
		public void onServiceDisconnected(ComponentName arg0) {
			audioServiceConnected = false;
			audioService = null;
		}
	};

	private boolean cacheServiceBound;
	private boolean cacheServiceBindRequested;
	private AudioCacheService cacheService;
	/**
	 * On connect it selects the shared cache file, merges the per-podcast one into it and then
	 * refreshes status, seek position and menu for the shown track.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			LocalBinder binder = (LocalBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();

			// The bound flag is set even when get() returned null, so onStart will not request a
			// second bind.
			cacheServiceBound = true;
			if (cacheService != null)
			{
				// The same file switch and merge runs in onStart when the service is already
				// bound.
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.mergeAndDelete("Podcast37022_cache.dat");

				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						updateCacheStatus(currentItem.uri);

						/* Take the seek position from the cache unless this track
						 * is the one the audio service is on
						 */

						boolean hasCurrentInfo = false;
						// When the player is on this exact track its live position is used (via
						// updateSeekBar), so the saved cache progress is applied only otherwise.
						if (audioService != null)
						{
							hasCurrentInfo = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								(audioService.playingIndex == trackIndex);
						}
						if (!hasCurrentInfo)
						{
							updateSeekFromCache(currentItem.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName arg0) 
		{
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Each tick toggles the current-time view; startBlink and stopBlink control the timer, and the
	 * tick does nothing until that view has been found.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Mirrors the player's position onto the seek bar once a second while the shown track is
	 * playing or paused; it reposts itself only while playing, so pausing or stopping ends the
	 * loop, and updateSeekBar restarts it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run() 
		{
			if (seekBar != null && audioService != null)
			{
				if (audioService.isPlaying() || audioService.isPaused())
				{
					boolean isCurrentTrack =
							((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) &&
									(audioService.playingIndex == trackIndex);

					if (isCurrentTrack)
					{
						int currentPosition = audioService.getCurrentPosition();
						// A position of 0 or less is shown as 0:00 with the bar at its start.
						if (currentPosition > 0)
						{
							seekBar.setProgress(currentPosition);
							setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

    /**
     * Returns the cache's status for the file unless it is NONE or the cache is unbound; for
     * example DOWNLOADED with fallback PLAYING returns DOWNLOADED, while NONE returns PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String episodePath, CacheItem.CacheState fallbackState)
	{
        CacheItem.CacheState state = (cacheService != null) ? cacheService.getStatus(episodePath) : CacheItem.CacheState.NONE;
        return (state != CacheItem.CacheState.NONE) ? state : fallbackState;
	}

    @Override
	protected boolean isParentReachable()
	{
        // Delegates to the shared checker with the fixed "material" argument.
        return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * A swatch of -1 leaves the control and header backgrounds unchanged; the title text color is
	 * always passed on for tinting, where Color.WHITE means to read the color from the toolbar
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int titleTextRgb)
	{
		if (swatchRgb != -1)
		{
			toolbarColor = swatchRgb;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);

			linearLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
		}

		applyTintColor(titleTextRgb);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast37022_activity_title);
    }

	/**
	 * Builds the controls, wires the play and pause listeners and context menus, resolves
	 * parentIndex and the starting track, then loads ads and sets tinting; onStart does the
	 * service binding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		/* Initialize the local broadcast manager */

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast37022_activity_title);

		// The stub is replaced by the episode_controls layout; setInflatedId(View.NO_ID) keeps the
		// inflated root's own id, and a failed inflate hides the stub.
		ViewStub uiPanel = (ViewStub) findViewById(R.id.music_controls);
		if (uiPanel != null)
		{
			uiPanel.setLayoutResource(R.layout.episode_controls);
			uiPanel.setInflatedId(View.NO_ID);
			View v = uiPanel.inflate();
			if (v == null)
				uiPanel.setVisibility(View.GONE);
		}

		// Registering the buttons for a context menu makes a long press open onCreateContextMenu
		// with the playback and download actions.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

        if (parentIndex == -1)
        {
            /* Resolve parent index */

			int[] parentClassTitleIds = {R.array.activity_000_classes};
            int parentClassTitleId, parentFullClassNameId, parentPackageIndex;
            String[] parentClassNamesArray;

            // Only one array is searched; each entry prefixed with the package name is compared to
            // this podcast's full class name, and the labelled break leaves both loops at the
            // first match, e.g. a match at entry 3 sets parentIndex to 3.
            parentLoop: for (parentPackageIndex = 0; parentPackageIndex <= 0; parentPackageIndex++)
            {
                parentClassTitleId = parentClassTitleIds[parentPackageIndex];
                parentClassNamesArray = getResources().getStringArray(parentClassTitleId);
                for (parentFullClassNameId = 0; parentFullClassNameId < parentClassNamesArray.length; parentFullClassNameId++)
                {
                    if (("net.ixrevio.quranmp3.Podcast37022").equals(getPackageName() + "." + parentClassNamesArray[parentFullClassNameId]))
                    {
                        parentIndex = parentFullClassNameId;
                        break parentLoop;
                    }
                }
            }
        }

		// The saved index is loaded here only when a playlist already exists; otherwise onStart
		// loads it after fetching the playlist.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");

			if ((playlist != null) && (trackIndex != -1))
			{
				loadTrack(trackIndex);
			}
		}

		/* Otherwise take the track index from the intent */

		if ((playlist != null) && (trackIndex == -1))
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				// The playlist is taken from the manager again before the intent's index is
				// loaded.
				playlist = Podcast37022_PlaylistManager.getCurrentPlaylist();
				loadTrack(newTrackIndex);
			}
		}

        /* Show the ads */

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// While this screen is in front the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Color.WHITE makes applyTintColor use the toolbar theme's icon color.
		applyTintColor(Color.WHITE);
	}

	/**
	 * Sets tintColor and applies it to the play and pause icons and the time, status, track and
	 * date texts; each view is skipped when it is missing from the layout.
	 */
	private void applyTintColor(int textColor)
	{
		/* White means: take the color from the toolbar theme */

		if (textColor == Color.WHITE)
		{
			// If the theme attribute does not resolve (0) tintColor keeps its previous value.
			int attrID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (attrID != 0)
			{
				int themeColor = ThemeUtils.getStyleColor(this, attrID);
				int color = ThemeUtils.toIconColor(themeColor);
				tintColor = color;
			}
		}
		else
		{
			tintColor = textColor;
		}

		// SRC_IN keeps only the icon's alpha and paints it in tintColor.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(tintColor);

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(tintColor);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(tintColor);

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(tintColor);

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(tintColor);
	}

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        /* Show the ads */

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	/**
	 * Order matters: the track is loaded first, then both services are bound (connections arrive
	 * later), receivers are registered and the seek bar is synced with whatever is already
	 * connected.
	 */
	@Override 
	public void onStart()
	{
		super.onStart(); 

		/* Take the track index from this activity, or else from the intent */

		if (playlist == null)
			playlist = Podcast37022_PlaylistManager.getCurrentPlaylist();
		// An index already held by the activity wins over the TRACK_INDEX extra of the launching
		// intent; an extra of -1 loads nothing.
		if (playlist != null)
		{
			int newTrackIndex = -1;
			if (trackIndex != -1)
			{
				newTrackIndex = trackIndex;
				loadTrack(newTrackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1)
					{
						loadTrack(newTrackIndex);
					}
				}
			}
		}

        /* Load preferences */

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binding alone keeps the player service alive only while bound; startAudioService later
		// starts it explicitly when playback begins.
		if (!audioServiceConnected && !audioServiceBindRequested)
		{
			audioServiceBindRequested = true;
			Intent intent = new Intent("net.ixrevio.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("net.ixrevio.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheServiceBindRequested)
		{
			cacheServiceBindRequested = true;
			Intent intent = new Intent("net.ixrevio.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it; BIND_IMPORTANT raises its priority while bound.
			startService(intent);

			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound)
		{
			/* Update the local cache from the cacheService cache file */

			if (cacheService != null)
			{
				// When already bound the cache file switch and merge are run again, as in the
				// connection callback.
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.mergeAndDelete("Podcast37022_cache.dat");
			}
		}

		// Each receiver is created and registered once per start; onStop unregisters it and sets
		// the field back to null so the next onStart registers a fresh one.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceIntentFilter = new IntentFilter("net.ixrevio.quranmp3.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("net.ixrevio.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("net.ixrevio.quranmp3.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("net.ixrevio.quranmp3.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("net.ixrevio.quranmp3.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter fileDownloaderIntentFilter = new IntentFilter("net.ixrevio.quranmp3.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderIntentFilter.addAction("net.ixrevio.quranmp3.FileDownloader.broadcast.PROGRESS");
			fileDownloaderIntentFilter.addAction("net.ixrevio.quranmp3.FileDownloader.broadcast.CANCELLED");
			fileDownloaderIntentFilter.addAction("net.ixrevio.quranmp3.FileDownloader.broadcast.ERROR");
			fileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderIntentFilter);
		}

		if (cacheServiceReceiver == null)
		{
			IntentFilter cacheServiceIntentFilter = new IntentFilter("net.ixrevio.quranmp3.AudioCache.broadcast.DOWNLOADED");
			cacheServiceIntentFilter.addAction("net.ixrevio.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			cacheServiceIntentFilter.addAction("net.ixrevio.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheServiceIntentFilter.addAction("net.ixrevio.quranmp3.AudioCache.broadcast.DELETED");
			cacheServiceIntentFilter.addAction("net.ixrevio.quranmp3.AudioCache.broadcast.CANCELLED");
			cacheServiceIntentFilter.addAction("net.ixrevio.quranmp3.AudioCache.broadcast.ERROR");
			cacheServiceIntentFilter.addAction("net.ixrevio.quranmp3.AudioCache.broadcast.LOADED");
			cacheServiceIntentFilter.addAction("net.ixrevio.quranmp3.AudioCache.broadcast.DOWNLOADING");
			cacheServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null)
				localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheServiceIntentFilter);
		}

		// Reflects the player state at once when the service is already connected; a fresh
		// connection does the same in its callback.
		updateSeekBar();
	}

    /**
     * Saves the cache while cacheService is still set, then unbinds both services, unregisters all
     * three receivers and drops view references that are looked up again later.
     */
    @Override
    public void onStop()
    {
		super.onStop();

		// This must run before cacheService is cleared below.
		AudioCacheService.saveCache(this, cacheService);

		if (audioServiceConnected || audioServiceBindRequested)
		{
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioServiceBindRequested = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheServiceBindRequested)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBindRequested = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (cacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// These lazily cached views are found again on next use.
		statusTextView = null;
		seekBar = null;
    }

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

	/**
	 * Shows go-to-current only while this playlist is loaded in the audio service and its current
	 * index is not the shown track. The menu is invalidated only on a change.
	 */
	private void updateGoToCurrentVisibility()
	{
		if (goToCurrentMenuItem != null)
		{
			boolean visible = false;

			boolean saveVisible = goToCurrentMenuItem.isVisible();

			if ((audioService != null) && (trackIndex != -1))
			{
				visible = isPlaylistActive() && !isCurrentTrack();
			}

			if (saveVisible != visible)
			{
				goToCurrentMenuItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Brings the download, cancel and delete items up to date and invalidates the options menu
	 * only when one of them actually changed; without a bound cache or a playlist all three are
	 * hidden.
	 */
	private void updateMenuItems()
	{
		boolean refresh = false;

		if (cacheService != null && playlist != null)
		{
			String fileName = getCurrentFileName();

			AudioItem item = playlist.getItem(trackIndex);

			boolean isStreamable = (item != null) && item.isStreamable();
			boolean existsOnDisk = cacheService.hasFileOnDisk(fileName);

			// Download and cancel apply only to streamable items not yet on disk; delete applies
			// to streamable items that are on disk.
			boolean isDownloadable = isStreamable && !existsOnDisk;

			if (downloadMenuItem != null)
			{
				boolean saveVisible = downloadMenuItem.isVisible();

				boolean downloadable = false;
				if (isDownloadable)
					downloadable = isDownloadable(fileName);

				if (saveVisible != downloadable)
				{
					downloadMenuItem.setVisible(downloadable);
					refresh = true;
				}
			}

			if (cancelDownloadMenuItem != null)
			{
				boolean saveVisible = cancelDownloadMenuItem.isVisible();

				boolean downloading = false;
				if (isDownloadable)
					downloading = isDownloading(fileName);

				if (saveVisible != downloading)
				{
					cancelDownloadMenuItem.setVisible(downloading);
					refresh = true;
				}
			}

			if (deleteMenuItem != null)
			{
				boolean saveVisible = deleteMenuItem.isVisible();

				// onPrepareOptionsMenu recomputes these items on each invalidation, where cancel
				// also counts QUEUED and all three hide when downloads are disabled.
				boolean deletable = (isStreamable && cacheService.hasFileOnDisk(getCurrentFileName()));

				if (saveVisible != deletable)
				{
					deleteMenuItem.setVisible(deletable);
					refresh = true;
				}
			}
		}
		else
		{
			if (downloadMenuItem != null)
			{
				if (downloadMenuItem.isVisible())
				{
					downloadMenuItem.setVisible(false);
					refresh = true;
				}
			}

			if (cancelDownloadMenuItem != null)
			{
				if (cancelDownloadMenuItem.isVisible())
				{
					cancelDownloadMenuItem.setVisible(false);
					refresh = true;
				}
			}

			if (deleteMenuItem != null)
			{
				if (deleteMenuItem.isVisible())
				{
					deleteMenuItem.setVisible(false);
					refresh = true;
				}
			}
		}

		if (refresh)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Does nothing when there is no playlist or no item at the index; otherwise sets trackIndex
	 * first, because getCurrentFileName, the menu updaters and syncPlaybackState all read it.
	 */
	private void loadTrack(int newTrackIndex)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(newTrackIndex);
			if (item != null)
			{
				trackIndex = newTrackIndex;

				String title = item.title;
				String description = item.description;
				String artist = "";
				String date = "";

				// A parseable date becomes a relative, abbreviated span measured against now at
				// minute resolution; an unparseable one is shown as the raw string.
				if ((item.date != null) && (item.date.length() > 0))
				{
					Date dt = DateParser.parse(item.date);
					Date now = new Date();
					if (dt != null)
						date = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						date = item.date;
				}

				/* Set Title */

				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(title);

				/* Set track count */

				textView = (TextView) findViewById(R.id.track_text);
				if ((trackIndex != -1) && (playlist != null))
				{
					// The count is one-based: index 0 in a 12-item playlist shows with 1 and 12.
					String trackCountStr = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (textView != null)
					{
						textView.setText(trackCountStr);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				/* Set date */

				textView = (TextView) findViewById(R.id.date_text);
				if ((date != null) && (date.length() > 0))
				{
					if (textView != null)
					{
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				/* Set description */

				textView = (TextView) findViewById(R.id.description_text);
				// A null description is replaced by the no_description text.
				if (description == null)
					description = getString(R.string.no_description);
				if (textView != null)
					textView.setText(description);

				/* Set artists */

				TextView rowTextView = (TextView) findViewById(R.id.artist_heading);
				View rowLineView = findViewById(R.id.artist_line);
				textView = (TextView) findViewById(R.id.artist_text);
				if ((artist != null) && (artist.length() > 0))
				{
					if (rowTextView != null)
						rowTextView.setVisibility(View.VISIBLE);
					if (rowLineView != null)
						rowLineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(artist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (rowTextView != null)
						rowTextView.setVisibility(View.GONE);
					if (rowLineView != null)
						rowLineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				/* Get the cache status and size info */

				updateCacheStatus(item.uri);

				/* Hide the download progress bar if the download is not
				 * active on the newly loaded file
				 */

				if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING)
				{
					// The progress bar stays only when the new file is itself downloading, so a
					// bar from another episode does not linger.
					hideDownloadProgress();
				}

				// The saved cache position is shown first; syncPlaybackState below can replace it
				// with the live player position.
				updateSeekFromCache(item.uri);

				/* Total time */

				if (item.duration > 0)
				{
					// Item durations are in seconds while the seek bar works in milliseconds, e.g.
					// 300 seconds gives a max of 300000; a duration of 0 or less keeps the
					// previous max and total text.
					setTotalTimeText(TimeFormatter.formatSeconds(item.duration));

					if (getSeekBar() != null)
						seekBar.setMax(item.duration * 1000);
				}

				/* Update 'goto current track' in the options menu */

				updateGoToCurrentVisibility();

				// Menu items follow the cache state of the newly loaded file.
				updateMenuItems();

				/* Restore the buttons, blinking and status from the audio service */

				syncPlaybackState();
			}
		}
	}

	/**
	 * Only a positive saved position is applied; 0 or an unbound cache leaves the seek bar as it
	 * is.
	 */
	private void updateSeekFromCache(String fileName)
	{
		if (cacheService != null)
		{
			int position = cacheService.getProgress(fileName);
			if ((position > 0) && (getSeekBar() != null))
			{
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatMillis(position));
			}
		}
	}

	private void stopBlink()
	{
		if (blinkTimer != null)
			blinkTimer.stop();
	}

	/**
	 * Blinking needs the current-time view to have been found already (setCurrentTimeText does
	 * that); the view is made visible at once so the cycle starts from a shown state.
	 */
	private void startBlink()
	{
		if ((blinkTimer != null) && (timeCurrentView != null))
		{
			blinkTimer.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The time view is looked up on first use and cached in timeCurrentView.
	 */
	private void setCurrentTimeText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	private void setTotalTimeText(String text)
	{
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(text);
	}

	/**
	 * The status view is looked up on first use; a layout without it makes this a no-op.
	 */
	private void setStatusMessage(final String message)
	{
		if (statusTextView == null)
			statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null)
		{
			statusTextView.setText(message);
		}
	}

	/**
	 * Moves the bar to 0 and the time text to 0:00 regardless of the player.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private boolean isCurrentFile(String filename)
	{
		return (filename != null) && (filename.length() > 0) && filename.equals(getCurrentFileName());
	}

	/**
	 * Re-finds the seek bar, then fills it from the player when it is prepared on the shown track
	 * or from the cache progress otherwise, installs the drag listener and sets the play or pause
	 * button; nothing happens without a bound player.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null)
			{
				boolean isCurrentTrack =
					((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) &&
					(audioService.playingIndex == trackIndex);

				// isPrepared together with a match on playlist and playingIndex means the player's
				// duration and position belong to the shown track.
				if (audioService.isPrepared() && isCurrentTrack)
				{
					seekBar.setMax(audioService.getDuration());

					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition > 0)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// The total time text uses the player's duration in milliseconds, overriding
					// the item's duration in seconds set by loadTrack.
					int totalTime = audioService.getDuration();
					if (totalTime > 0)
						setTotalTimeText(TimeFormatter.formatMillis(totalTime));
					else
						setTotalTimeText("0:00");

					// Starts the once-a-second progressUpdater loop while playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
					if ((cacheService != null) && (item != null))
					{
						int position = cacheService.getProgress(item.uri);
						if (position > 0)
						{
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.formatMillis(position));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					else
					{
						// Without a cache or an item only the bar is reset; the time text keeps
						// its previous value.
						seekBar.setProgress(0);
					}
				}

				// A new listener is installed on every call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// fromUser filters out the updaters' own setProgress calls, which would
						// otherwise seek the player on every refresh.
						if (fromUser && (audioService != null))
						{
							boolean isCurrentTrack =
								((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) &&
								(audioService.playingIndex == trackIndex);

							// Dragging seeks the player only when it is on this track; otherwise
							// the new position is just remembered as the file's cache progress and
							// used by the next play.
							if (isCurrentTrack)
								audioService.seekTo(progress);

							setCurrentTimeText(TimeFormatter.formatMillis(progress));

							if (cacheService != null)
								cacheService.setProgress(getCurrentFileName(), progress);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(
					audioService.isPlaying() && isCurrentTrack);
			}
		}
	}

	/**
	 * Applies the service's current state to the controls the same way the STATE_CHANGED handler
	 * does, when the service is on the shown track; otherwise only the play button is shown.
	 */
	private void syncPlaybackState()
	{
		if (audioService != null)
		{
			/* Update the buttons and timer from the audio service state */

			boolean isCurrentTrack = isPlaylistActive() && (audioService.playingIndex == trackIndex);
			// The pause button appears only while the player is playing this exact track of this
			// playlist.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
			if (!isCurrentTrack)
				return;

			AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing)
			{
				updateSeekBar();
				startBlink();
				showCacheStatus(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.PLAYING));
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				stopBlink();
				showCacheStatus(CacheItem.CacheState.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				resetSeekBar();
				startBlink();
				showCacheStatus(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.STOPPED));
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				startBlink();
				if (playlist != null)
				{
					AudioItem pi = playlist.getItem(trackIndex);
					if (pi != null)
					{
						if (pi.isStreamable() &&
							((cacheService == null) ||
							 !cacheService.hasFileOnDisk(pi.uri)))
						{
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Shows exactly one of play and pause, and points the click on the whole buttons area at the
	 * matching action, so tapping it toggles playback.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener((isPlaying) ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
	}

	private void showCacheStatus(CacheItem.CacheState status)
	{
		if (statusTextView == null)
			statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null)
		{
			// STOPPED and READY show an empty status line; every other state shows its display
			// text.
			String message = (status == CacheItem.CacheState.STOPPED ||
							status == CacheItem.CacheState.READY) ? "" : status.getDisplayText(this);
			statusTextView.setText(message);
		}
	}

	private void updateCacheStatus(String fileName)
	{
		if (cacheService != null)
		{
			CacheItem.CacheState status = cacheService.getStatus(fileName);
			showCacheStatus(status);
		}
	}

	/**
	 * Hides the bar if present; the next progress broadcast makes it visible again.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgressBar == null)
			downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgressBar != null)
		{
			downloadProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns NONE when the cache service is not bound.
	 */
	private CacheItem.CacheState getCacheStatus(String fileName)
	{
		CacheItem.CacheState cacheState =
			(cacheService != null) ? cacheService.getStatus(fileName) :
				CacheItem.CacheState.NONE;
		return cacheState;
	}

	/**
	 * Returns the shown item's uri, which is the key used for the cache and for matching
	 * broadcasts, or an empty string when no item is loaded.
	 */
	private String getCurrentFileName()
	{
		String fileName = "";

		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				fileName = item.uri;
		}

		return fileName;
	}

	/**
	 * True only when the player holds the same playlist as this screen, whichever track it is on.
	 */
	private boolean isPlaylistActive()
	{
		return (audioService != null) && (playlist != null) &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Compares against the playlist's current index, not the player's playingIndex.
	 */
	private boolean isCurrentTrack()
	{
		boolean isCurrent = (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
		return isCurrent;
	}

	private boolean isDownloadable(String fileName)
	{
		if (cacheService == null)
			return false;

		CacheItem.CacheState cacheState = cacheService.getStatus(fileName);

		// A file can be downloaded unless it is queued, downloading, already downloaded or
		// playing; an unbound cache reports false.
		boolean downloadable =
			(cacheState != CacheItem.CacheState.QUEUED) &&
			(cacheState != CacheItem.CacheState.DOWNLOADING) &&
			(cacheState != CacheItem.CacheState.DOWNLOADED) &&
			(cacheState != CacheItem.CacheState.PLAYING);

		return downloadable;
	}

	/**
	 * Unlike isQueuedOrDownloading, a QUEUED file does not count here.
	 */
	private boolean isDownloading(String fileName)
	{
		if (cacheService == null)
			return false;

		boolean isFileDownloading =
			(cacheService.getStatus(fileName) == CacheItem.CacheState.DOWNLOADING);

		return isFileDownloading;
	}

	/**
	 * True when the player holds this playlist and its playingIndex is the shown track.
	 */
	private boolean isServiceOnShownTrack()
	{
		return (audioService != null) &&
			((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) &&
			(audioService.playingIndex == trackIndex);
	}

	private boolean isQueuedOrDownloading(String fileName)
	{
		if (cacheService != null)
		{
			CacheItem.CacheState status = cacheService.getStatus(fileName);
			return (status == CacheItem.CacheState.QUEUED) ||
				(status == CacheItem.CacheState.DOWNLOADING);
		}

		return false;
	}

	/**
	 * The ids 11 to 19 match those added in onCreateContextMenu. Cases that break fall through to
	 * the final return true; the others return directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;

		switch (item.getItemId())
		{
			case 11:
				/* Download and play when done */

				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						// A fresh request code keeps this pending intent from being matched with
						// an earlier one built for another track.
						int requestCode = RequestId.next();
						PendingIntent autoplayIntent = Podcast37022.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
						// A bound cache service is called directly; otherwise the same request
						// goes out as a DOWNLOAD intent with the autoplay flag and pending intent
						// as extras.
						if (cacheService != null)
						{
							cacheService.startDownload(getCurrentFileName(), false, true, autoplayIntent);
						}
						else
						{
							intent = new Intent("net.ixrevio.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.ixrevio.quranmp3.extra.FROM_URI", getCurrentFileName());
							intent.putExtra("net.ixrevio.quranmp3.extra.AUTOPLAY", true);
							intent.putExtra("net.ixrevio.quranmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}
						break;
					}
				}
				// Reached when there is no playlist or no item; the item is consumed without
				// action.
				return true;

			case 12:
				if (cacheService != null)
				{
					cacheService.download(getCurrentFileName(), false);
					return true;
				}
				intent = new Intent("net.ixrevio.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("net.ixrevio.quranmp3.extra.FROM_URI", getCurrentFileName());
				intent.putExtra("net.ixrevio.quranmp3.extra.AUTOPLAY", false);
				startService(intent);
				return true;

			case 13:
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFileName());
				}
				return true;

			case 14:
				// Streams the track even when the preferred play mode is different.
				play(PlayMode.STREAM);
				break;

			case 15:
				play(playMode);
				break;

			case 16:
				if (isServiceOnShownTrack())
				{
					pausePlayback();
				}
				return true;

			case 17:
				if (isPlaylistActive())
				{
					intent = new Intent("net.ixrevio.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case 18:
				if (isPlaylistActive())
				{
					// The rewind applies to the player's current item, and the stored progress is
					// reset for the playlist's current item; the bar is reset only when that item
					// is the one shown.
					audioService.seekTo(0);

					if ((cacheService != null) && (playlist != null))
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							cacheService.setProgress(currentItem.uri, 0);
					}
					if ((getSeekBar() != null) && isServiceOnShownTrack())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;

			case 19:
				if (cacheService != null)
				{
					cacheService.deleteCache(getCurrentFileName());
					return true;
				}
				intent = new Intent("net.ixrevio.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("net.ixrevio.quranmp3.extra.FROM_URI", getCurrentFileName());
				startService(intent);
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds the long-press menu only when the cache is bound and a playlist exists; otherwise it
	 * carries just the header. Streamable files not on disk get download, cancel, stream, pause
	 * and stop entries; others get play, pause and stop; rewind and delete depend on the bar
	 * position and the file on disk.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);

			boolean isStreamable = (item != null) && item.isStreamable();

			boolean isDownloadable = isStreamable && !cacheService.hasFileOnDisk(getCurrentFileName());

			if (isDownloadable)
			{
				// Download entries also need downloadsEnabled and a state that isDownloadable
				// accepts.
				if (downloadsEnabled && isDownloadable(getCurrentFileName()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileName()))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				CacheItem.CacheState cacheState = getCacheStatus(getCurrentFileName());

				// Streaming is offered unless the file is already streaming, downloading,
				// downloaded, playing or paused.
				boolean canStream = cacheService != null &&
					cacheState != CacheItem.CacheState.STREAMING &&
					cacheState != CacheItem.CacheState.DOWNLOADING &&
					cacheState != CacheItem.CacheState.DOWNLOADED &&
					cacheState != CacheItem.CacheState.PLAYING &&
					cacheState != CacheItem.CacheState.PAUSED;

				if (canStream)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);

				if (isServiceOnShownTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);

				if (isServiceOnShownTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			else if (audioService == null)
			{
				if (!isServiceOnShownTrack() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
			else
			{
				if (!isServiceOnShownTrack() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);

				if (isServiceOnShownTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);

				if (isServiceOnShownTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}

			// Rewind is offered whenever the seek bar is past 0, even when the player is on
			// another track.
			if ((seekBar != null) && (seekBar.getProgress() > 0))
			{
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			if (cacheService.hasFileOnDisk(getCurrentFileName()))
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Skips ids already present, so the separate branches above cannot add an entry twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleResID)
	{
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, titleResID);
	}

	/**
	 * Needs a playlist and a valid trackIndex; the playlist is handed to the player first so the
	 * PLAY intent's track index refers to it. Local and asset files play directly, streamable
	 * non-live items play from disk when cached, stream in STREAM mode, or else download and
	 * autoplay; other items do nothing.
	 */
	private void play(PlayMode playMode)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(trackIndex))
			{
				/* Set the player mode for this podcast */

				if (audioService != null)
				{
					// setAutoPlay(true) and player type 2 are set before the PLAY intent so the
					// service treats this playlist as the active one.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}

				AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
				{
					if (item.isAsset() || item.isLocalFile())
					{
						/* Start inbuilt file */

						Intent intent = new Intent("net.ixrevio.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("net.ixrevio.quranmp3.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("net.ixrevio.quranmp3.extra.PLAYER_TYPE", 2);

						/* Start from the seek bar position */

						int seekTo = getSeekPosition();
						// Playback starts at the seek bar position in milliseconds, which is also
						// saved as the file's progress.
						intent.putExtra("net.ixrevio.quranmp3.extra.SEEK_TO", seekTo);
						if (cacheService != null)
							cacheService.setProgress(item.uri, seekTo);

						/* Set status to Playing to start with */

						showCacheStatus(CacheItem.CacheState.PLAYING);

						/* Send the intent */

						startAudioService(intent);
					}
					else if (!item.type.isLiveStream() && item.isStreamable())
					{
						if (cacheService != null)
						{
							// A file already on disk is played from the cache whatever the play
							// mode.
							if (cacheService.hasFileOnDisk(item.uri))
							{
								/* Start playing the cache item */

								Intent intent = new Intent("net.ixrevio.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("net.ixrevio.quranmp3.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("net.ixrevio.quranmp3.extra.PLAYER_TYPE", 2);

								/* Start from the seek bar position */

								int seekTo = getSeekPosition();
								intent.putExtra("net.ixrevio.quranmp3.extra.SEEK_TO", seekTo);
								cacheService.setProgress(item.uri, seekTo);

								/* STREAMING if this file is already being streamed, else PLAYING */

								CacheItem.CacheState currentState =
									(audioService == null) ?
										CacheItem.CacheState.PLAYING :
									(!(isCurrentFile(audioService.getCurrentItem().uri)) ||
									  !audioService.isStreaming()) ?
										CacheItem.CacheState.PLAYING :
										CacheItem.CacheState.STREAMING;

								// STREAMING stays shown when the player is already streaming this
								// file; otherwise PLAYING.
								showCacheStatus(currentState);

								/* Send the intent */

								startAudioService(intent);
							}
							else if (playMode == PlayMode.STREAM)
							{
								/* Start stream */

								Intent intent = new Intent("net.ixrevio.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("net.ixrevio.quranmp3.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("net.ixrevio.quranmp3.extra.PLAYER_TYPE", 2);

								/* Start from the seek bar position */

								int seekTo = getSeekPosition();
								intent.putExtra("net.ixrevio.quranmp3.extra.SEEK_TO", seekTo);
								cacheService.setProgress(item.uri, seekTo);

								/* PLAYING if this file is already playing locally, else STREAMING */

								CacheItem.CacheState currentState =
									(audioService == null) ?
										CacheItem.CacheState.STREAMING :
									(!(isCurrentFile(audioService.getCurrentItem().uri)) ||
									  !audioService.isPlayingLocal()) ?
										CacheItem.CacheState.STREAMING :
										CacheItem.CacheState.PLAYING;

								// PLAYING stays shown when the player already plays this file
								// locally; otherwise STREAMING.
								showCacheStatus(currentState);

								/* Send the intent */

								startAudioService(intent);
							}
							else if (isDownloadable(item.uri))
							{
								/* Start download */

								String filename = item.uri;
								if ((filename != null) && (filename.length() > 0))
								{
									// Downloads need available storage; otherwise a toast reports
									// it and nothing starts.
									if (NetworkChecker.isStorageAvailable())
									{
										/* Save current progress */

										cacheService.setProgress(item.uri, getSeekPosition());

										/* Download this file and autoplay */

										boolean started = cacheService.startDownload(filename, false, true,
											Podcast37022.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestId.next()));
										// startDownload reports whether it started; false shows
										// the unable-to-start toast.
										if (!started)
										{
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
									else
									{
										Toast.makeText(this,
											R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
									}
								}
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Pauses only when the player holds this playlist on the shown track; the cache is marked
	 * PAUSED before the PAUSE intent goes out so status lookups see it at once.
	 */
	private void pausePlayback()
	{
		if (audioService != null)
		{
			if (playlist != null)
			{
				boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
					(audioService.playingIndex == trackIndex);

				if (isCurrentTrack)
				{
					if (cacheService != null)
						cacheService.setStatus(getCurrentFileName(), CacheItem.CacheState.PAUSED);

					startService(new Intent("net.ixrevio.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
				}
			}
		}
	}

	/**
	 * Returns the seek bar position in milliseconds, or 0 without a bar.
	 */
	private int getSeekPosition()
	{
		int seekTo = 0;

		if (getSeekBar() != null)
		{
			seekTo = seekBar.getProgress();
		}

		return seekTo;
	}

	/**
	 * Starting the service keeps it running beyond any binding; if not yet connected a bind is
	 * requested and the connection callback refreshes the seek bar, otherwise it is refreshed
	 * here.
	 */
	private void startAudioService(Intent intent)
	{
		startService(intent);
		if (!audioServiceConnected)
		{
			audioServiceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These references are what updateMenuItems and onPrepareOptionsMenu toggle later.
		goToCurrentMenuItem = menu.findItem(R.id.goto_current_track);

        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
       	deleteMenuItem = menu.findItem(R.id.delete);

        // With sharing disabled the share item is removed from the inflated menu.
        if (shareEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The base activity's three-argument variant completes the menu setup.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;

		// Cases that return handle everything themselves; share breaks out so the intent is
		// launched by the startActivity call after the switch.
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				if ((playlist != null))
				{
					// -1 means the playlist has no current track and a toast is shown instead.
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						loadTrack(currentTrack);        /* this will update the track index */
						return true;
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return true;
				}

			case R.id.rewind:
				// Acts only when the player holds this playlist; the bar is reset only if the
				// player is on the shown track.
				if (isPlaylistActive())
				{
					/* Seek the playing track back to the start */

					audioService.seekTo(0);

					/* Reset the stored progress of the playing episode */

					if (cacheService != null)
					{
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							if (cacheService != null)
							{
								if (currentItem != null)
									cacheService.setProgress(currentItem.uri, 0);
							}
						}
					}
					// The seek bar is reset only when the rewound item is the one shown.
					if ((getSeekBar() != null) && isServiceOnShownTrack())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;

			case R.id.stop:
				if (isPlaylistActive())
				{
					Intent intent_stop = new Intent("net.ixrevio.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent_stop);
				}
				return true; 

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            // A bound cache is called directly; otherwise a DOWNLOAD intent without autoplay goes
            // to the service.
            case R.id.download:
                if (cacheService != null)
                {
                    cacheService.download(getCurrentFileName(), false);
                    return true;
                }
				else
				{
					intent = new Intent("net.ixrevio.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.ixrevio.quranmp3.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("net.ixrevio.quranmp3.extra.AUTOPLAY", false);

					startService(intent);
					return true;
				}

            case R.id.cancel_download:
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentFileName());
                }
                return true;

            case R.id.delete:
				if (cacheService != null)
				{
					cacheService.deleteCache(getCurrentFileName());
					return true;
				}
				else
				{
					intent = new Intent("net.ixrevio.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.ixrevio.quranmp3.extra.FROM_URI", getCurrentFileName());

					startService(intent);
					return true;
				}

            // Builds the shared text as the title with an optional parenthesised artist, album and
            // date, followed by the item's uri, e.g. title T, artist A and a parseable date give
            // "T (A, date) uri"; without an item the activity title is used.
            case R.id.share:
            {
				String shareText = "";
				String title = this.getTitle().toString();

                /* Build the text from the episode details */

                if (playlist != null)
                {
                    AudioItem episodeItem = playlist.getItem(trackIndex);
                    if (episodeItem != null)
                    {
                        String messageTitle = episodeItem.title;
                        String artist = episodeItem.artist;
                        String album = episodeItem.album;
                        String date = episodeItem.date;
                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (date != null) && (date.length() > 0);

                        if (hasArtist || hasAlbum || hasDate)
                        {
                            messageTitle += " (";
                            if (hasArtist)
                            {
                                messageTitle += artist;
                                if (hasAlbum)
                                {
                                    messageTitle += ", " + album;
                                }
                                if (hasDate)
                                {
                                    Date dt = DateParser.parse(date);
                                    if (dt != null)
                                        messageTitle += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (hasAlbum)
                            {
                                messageTitle += album;
                                if (hasDate)
                                {
                                    Date dt = DateParser.parse(date);
                                    if (dt != null)
                                        messageTitle += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (hasDate)
                            {
                                Date dt = DateParser.parse(date);
                                if (dt != null)
                                    messageTitle += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            messageTitle += ")";
                        }

                        /* Append the URL to the message title */

                        messageTitle += " ";
						// The item's uri is appended so the shared text points at the episode
						// file.
						messageTitle += episodeItem.uri;

						shareText = messageTitle;
                    }

					title = shareText;
                }
				// The text is inserted into the listening_to format and sent as plain text.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, title));
                break;
            }

			default:
				return super.onOptionsItemSelected(item);
		}

		startActivity(intent);

		return true;
	}

	/**
	 * Runs on every invalidation and recomputes visibility from scratch; go-to-current shows when
	 * the player holds this playlist, it has a current track and that track is not the one shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		/* 'Go to current' option */

		if (goToCurrentMenuItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean thisPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistTrack = playlist.getCurrentIndex();
				boolean canGoToCurrent = thisPlaylistActive && (playlistTrack != -1) &&
					(playlistTrack != trackIndex);
				goToCurrentMenuItem.setVisible(canGoToCurrent);
			}
			else
			{
				goToCurrentMenuItem.setVisible(false);
			}
		}

		/* Download buttons */

        if (downloadsEnabled)
        {
            // Downloads need a bound cache and a playlist; otherwise, or with downloads disabled,
            // all three items are hidden.
            if (cacheService != null && playlist != null)
			{
				String fileName = getCurrentFileName();

				AudioItem item = playlist.getItem(trackIndex);

				boolean isStreamable = (item != null) && item.isStreamable();

				boolean isDownloadable = isStreamable && !cacheService.hasFileOnDisk(fileName);

				if (downloadMenuItem != null)
					downloadMenuItem.setVisible(isDownloadable && isDownloadable(fileName));
				if (cancelDownloadMenuItem != null)
					cancelDownloadMenuItem.setVisible(isDownloadable && isQueuedOrDownloading(fileName));
				if (deleteMenuItem != null)
					deleteMenuItem.setVisible(isStreamable && cacheService.hasFileOnDisk(getCurrentFileName()));
            }
			else
			{
				if (downloadMenuItem != null)
					downloadMenuItem.setVisible(false);
				if (cancelDownloadMenuItem != null)
					cancelDownloadMenuItem.setVisible(false);
				if (deleteMenuItem != null)
                    deleteMenuItem.setVisible(false);
			}
        }
        else
        {
            if (downloadMenuItem != null)
                downloadMenuItem.setVisible(false);
            if (cancelDownloadMenuItem != null)
                cancelDownloadMenuItem.setVisible(false);
            if (deleteMenuItem != null)
                deleteMenuItem.setVisible(false);
        }

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed()
	{			
		finish();

		super.onBackPressed();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Stored under "Track" and read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		/* Save the current track index */

		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * Handles a new launch of the already running screen: the new intent replaces the old one so
	 * onStart reads its extras, the manager's playlist replaces the current one when it has one,
	 * and a TRACK_INDEX other than -1 is loaded at once.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			Playlist playlistFromManager = Podcast37022_PlaylistManager.getCurrentPlaylist();
			if (playlistFromManager != null)
				playlist = playlistFromManager;
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1)
				loadTrack(newTrackIndex);
		}
	}
}
