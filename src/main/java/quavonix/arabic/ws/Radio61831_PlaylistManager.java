/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step goes through setStatus, which also
 * writes the status to shared preferences so the static helpers can read it from any context. A
 * load or an expand replaces the static currentPlaylist, which later expand and save requests
 * read. A cancel request is handled in onStartCommand on the main thread: it sets a flag and
 * cancels the loader or expander that the worker is using, and onHandleIntent checks these before
 * it reports a result.
 */
package quavonix.arabic.ws;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio61831_PlaylistManager extends IntentService {

	/**
	 * Preferences file holding the last status, so readStatus works even when no instance of the
	 * service exists.
	 */
	private static final String PREFS = "quavonix.arabic.ws.Radio61831.PlaylistManager";

	private static final String STATUS_PREFERENCE = "STATUS";

	private static final String			ACTION_PREFIX		= "quavonix.arabic.ws.Radio61831.PlaylistManager.";

	private static final String			ACTION_LOAD			= ACTION_PREFIX + "action.LOAD";
	private static final String			ACTION_CANCEL		= ACTION_PREFIX + "action.CANCEL";
	private static final String			ACTION_EXPAND		= ACTION_PREFIX + "action.EXPAND";
	private static final String			ACTION_SAVE			= ACTION_PREFIX + "action.SAVE";

	private static final String			BROADCAST_PREFIX	= "quavonix.arabic.ws.Radio61831.PlaylistManager.broadcast.";

	public  static final String			BROADCAST_LOADED	= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public  static final String			BROADCAST_NOT_LOADED	= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public  static final String			BROADCAST_EXPANDED	= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public  static final String			BROADCAST_SAVED		= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String			BROADCAST_ERROR		= BROADCAST_PREFIX + "ERROR";

	public static final String			EXTRA_PREFIX				= "quavonix.arabic.ws.PlaylistManager.extra.";
	public static final String			EXTRA_STATUS				= EXTRA_PREFIX + "STATUS";
	public static final String			EXTRA_FILENAME				= EXTRA_PREFIX + "FILENAME";
	public static final String			EXTRA_PLAYLIST_ID			= EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String			EXTRA_FILES_RES_ID			= EXTRA_PREFIX + "FILES_RES_ID";
	public static final String			EXTRA_TITLES_RES_ID			= EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String			EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String			EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String			EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Age limit for a stored playlist; onHandleIntent uses one day when the extra is absent, and 0
	 * or less turns the age check off.
	 */
	public static final String			EXTRA_MAX_AGE_MILLISECS		= EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Static, so it is shared by every instance of the service; a successful load or expand sets
	 * it, and expand and save read it.
	 */
	private static Playlist				currentPlaylist;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class resets it once it is set.
	 */
	private volatile boolean			cancelled;

	/**
	 * Its name is sent in EXTRA_STATUS by error and not-loaded broadcasts, so receivers can tell
	 * STALE, NOT_FOUND and the other outcomes apart.
	 */
	private volatile PlaylistStatus		status				= PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager				broadcastManager;

	/**
	 * Held in fields rather than locals so that onStartCommand and onDestroy can cancel the job in
	 * progress from another thread.
	 */
	private volatile Playlist.PlaylistLoader					loader;
	private volatile Playlist.PlaylistExpander				expander;

	//--------------------------------------------------------------------------------------------------

	/**
	 * Loads the playlist stored in the given file.
	 * @return the playlist or null if the file wasn't loaded OR if the file was too old.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAge)
	{
		Playlist playlist = null;

		loader	  = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				/*
				 * The playlist is accepted only if it was saved no longer than maxAge ago;
				 * a maxAge of 0 or less accepts it regardless of its age.
				 */
				long checkTime = System.currentTimeMillis();

				// checkTime is taken before this call, so the time spent reading the file does not
				// count toward the playlist's age.
				loader.load(this, filename);

				// If the loader was cancelled or failed, the status is left as the caller set it
				// (LOADING from onHandleIntent) and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: with maxAge of one day (86,400,000 ms), a playlist saved 3,600,000
					// ms ago is FRESH and one saved 90,000,000 ms ago is STALE; a timestamp later
					// than checkTime gives a negative age, which is STALE unless maxAge is 0 or
					// less.
					long millisecsSinceSave = checkTime - loader.timestamp;

					if (maxAge <= 0 || (millisecsSinceSave >= 0 && millisecsSinceSave <= maxAge))
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the playlist here, before onHandleIntent
						// stores it in currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// Nothing found on disk.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				// Any read error other than a missing file ends up here.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}



	/**
	 * Returns UNKNOWN when no status has been stored; a stored string that is not an enum constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS_PREFERENCE))
		{
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}



	/**
	 * Builds an explicit intent for this service whose max age of 0 makes loadPlaylistFile accept
	 * the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD,	null, context, Radio61831_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);

		// A max age of 0 accepts the stored playlist regardless of its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}



	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}



	/**
	 * Sends whatever status was set last, together with only those identifiers that are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}



	/**
	 * Updates the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}



	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast; only a successful write returns early.
	 */
	private void savePlaylist(Playlist playlist, String saveFilename)
	{
		if (playlist != null && saveFilename != null && !"".equals(saveFilename))
		{
			setStatus(PlaylistStatus.SAVING);

			// The loader field is replaced so that onDestroy can see it; while the status is
			// SAVING, onDestroy leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, saveFilename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();

				intent.setAction(BROADCAST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, saveFilename);
				broadcastManager.sendBroadcast(intent);

				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveFilename, null);
	}



	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(STATUS_PREFERENCE, status.name());
				editor.commit();
			}
		}
	}



	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}



	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}



	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}



	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}



	public Radio61831_PlaylistManager()
	{
		// IntentService uses this string as the name of its worker thread.
		super("Radio61831_PlaylistManager");
	}



	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must be set before any onHandleIntent call, because every result is sent through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}



	@Override
	public void onDestroy()
	{
		// A loader that is saving is left running so that the write can finish; an expander that
		// is running or pending is always cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader		   != null &&
				(loader.isRunning() ||
				loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null &&
			(expander.isRunning() ||
			 expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}



	/**
	 * IntentService calls this on its worker thread, one queued intent after another, so a load,
	 * an expand and a save never run at the same time.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename		  = intent.getStringExtra  (EXTRA_FILENAME		   );
				long   maxAge		  = intent.getLongExtra    (EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist	  = null;

				if (filename		 != null &&
					!"".equals(filename))
				{
					playlist	  = loadPlaylistFile(filename, maxAge);

					// Cancellation is checked before the result, so a cancelled load is reported
					// as CANCELLED_LOADING even if a playlist was read.
					if (!cancelled &&
						(loader == null ||
						!loader.isCancelled()) &&
						(expander == null ||
						!expander.isCancelled()))
					{
						if (playlist  != null)
						{
							if (playlist  != null)
							{
								Intent resultIntent = new Intent();

								resultIntent.setAction(BROADCAST_LOADED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// currentPlaylist changes only on this path, after a successful
								// load that was not cancelled.
								currentPlaylist		= playlist;

								resultIntent.putExtra(EXTRA_FILENAME,	filename		  );
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(resultIntent);
							}
						}
						else
						{
							// Sent for STALE, NOT_FOUND, ERROR_LOADING and for a failed or
							// cancelled read, whose status is still LOADING.
							Intent resultIntent = new Intent();

							resultIntent.setAction(BROADCAST_NOT_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							resultIntent.putExtra(EXTRA_STATUS,		status.name());
							resultIntent.putExtra(EXTRA_FILENAME,  filename);

							broadcastManager.sendBroadcast(resultIntent);
						}

					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// Reached when the intent carries no filename or an empty one.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist source = currentPlaylist;

				if (source != null)
				{
					String sourcePlaylistId	= source.id;
					// Each array id defaults to 0 when absent; getStringArray rejects 0 with
					// Resources.NotFoundException, so all four ids must be supplied.
					int	   filesResId		= intent.getIntExtra(EXTRA_FILES_RES_ID,		   0);
					int	   titlesResId		= intent.getIntExtra(EXTRA_TITLES_RES_ID,		   0);
					int	   descriptionsResId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,   0);
					int	   trackTypesResId	= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,     0);
					String saveFilename		= intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so a null filename with the
					// flag set still reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist  = null;

					// A cancel that arrived before the expansion started ends the request here,
					// with no expander created.
					if (cancelled)
					{
						setStatus  (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);

						expandedPlaylist = null;
						return;
					}
					else if (source != null)
					{
						Resources resources    = getResources();

						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(source.id, source.name);

							if (expander != null)
							{
								String [] files	= resources.getStringArray(filesResId);
								String [] titles = resources.getStringArray(titlesResId);
								String [] description	= resources.getStringArray(
										                      descriptionsResId);
								String [] trackTypes= resources.getStringArray(trackTypesResId);

								Playlist.PlaylistExpander currentExpander = expander;

								// The expanded playlist keeps the source's playback settings and
								// owner.
								currentExpander.source = source.source;
								currentExpander.shuffleMode    = source.shuffleMode;
								currentExpander.repeatMode      = source.repeatMode;
								currentExpander.ownerClassName   = source.ownerClassName;

								expandedPlaylist = currentExpander.expand(files, titles, description, trackTypes).build();
							}
						}
					}

					// As with loading, cancellation takes priority over a result that was
					// produced.
					if ((expander != null &&
						expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,  sourcePlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the source playlist, and this happens before
						// currentPlaylist is replaced by the expanded one.
						AudioService.onPlaylistExpanded(source);

						if (expandedPlaylist != null)
						{
							Intent resultIntent = new Intent();

							resultIntent.setAction(BROADCAST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist	  = expandedPlaylist;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID,  expandedPlaylist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}

						// The save runs on the same worker thread after the expanded broadcast, so
						// the status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpand)
						{
							savePlaylist(expandedPlaylist, saveFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// If there is no current playlist, savePlaylist sets ERROR_SAVING and sends an
				// error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// This action isn't implemented here because it's carried out in onStartCommand().
			}
		}
	}



	/**
	 * Cancels the loader and/or the expander immediately.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		int result;

		if (intent != null &&
			ACTION_CANCEL.equals(intent.getAction()))
		{
			// This runs on the main thread, so it can reach a job that onHandleIntent is still
			// working on; the cancel intent is still passed to super, which queues it, and
			// onHandleIntent does nothing with it.
			cancelled = true;

			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null)
			{
				expander.cancel();
			}

			// Asks the service to stop, which leads to onDestroy and its own cancellation checks.
			stopSelf();
		}

		result = super.onStartCommand(intent, flags, startId);

		return result;
	}

}
