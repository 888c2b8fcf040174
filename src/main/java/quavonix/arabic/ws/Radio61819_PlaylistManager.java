/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. Each step goes
 * through setStatus, which sets the volatile field and persists it in private SharedPreferences,
 * so the static readStatus and is* helpers can answer from any context. A successful load or
 * expand stores its result in the static currentPlaylist, which EXPAND reads as input and SAVE
 * writes out, so those need an earlier load or setCurrentPlaylist. Cancel intents are caught in
 * onStartCommand on the main thread and set flags the worker checks after each step.
 */
package quavonix.arabic.ws;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import quavonix.arabic.ws.Playlist.PlaylistExpander;
import quavonix.arabic.ws.Playlist.PlaylistLoader;

public class Radio61819_PlaylistManager extends IntentService
{
	/**
	 * Shared start of every ACTION_ and BROADCAST_ name below, returned by getActionPrefix; the
	 * EXTRA_ keys use a different prefix.
	 */
	private static final String ACTION_PREFIX = "quavonix.arabic.ws.Radio61819.PlaylistManager.";
	private static final String PREFERENCES_NAME = "quavonix.arabic.ws.Radio61819.PlaylistManager";
	/**
	 * Key under which setStatus stores the status enum name and readStatus reads it back.
	 */
	private static final String STATUS_KEY = "STATUS";
	
	private static final String ACTION_LOAD = "quavonix.arabic.ws.Radio61819.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "quavonix.arabic.ws.Radio61819.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "quavonix.arabic.ws.Radio61819.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "quavonix.arabic.ws.Radio61819.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_ERROR = "quavonix.arabic.ws.Radio61819.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_SAVED = "quavonix.arabic.ws.Radio61819.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = "quavonix.arabic.ws.Radio61819.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "quavonix.arabic.ws.Radio61819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = "quavonix.arabic.ws.Radio61819.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String EXTRA_FILENAME = "quavonix.arabic.ws.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "quavonix.arabic.ws.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "quavonix.arabic.ws.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "quavonix.arabic.ws.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "quavonix.arabic.ws.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "quavonix.arabic.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "quavonix.arabic.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "quavonix.arabic.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives each service instance and is shared between LOAD, EXPAND and
	 * SAVE jobs and the static accessors.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile so onStartCommand and onDestroy on the main thread see the loader or expander the
	 * worker is currently using and can cancel it.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	/**
	 * Once set it stays true for this service instance, so any later LOAD or EXPAND it handles
	 * ends as cancelled.
	 */
	private volatile boolean cancelled = false;
	
	private LocalBroadcastManager broadcaster;
	
	public Radio61819_PlaylistManager()
	{
		super("Radio61819_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio61819_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, unlike the 24-hour default
		// applied when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns null without changing status when the loader reports cancelled or failed, leaving
	 * LOADING in place for the caller to inspect.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		
		if (loader == null)
			return null;

		try
		{
			long loadStartTime = System.currentTimeMillis();
			
			loader.load(this, filename);
			
			if (loader.isCancelled() || loader.hasFailed())
				return playlist;
			
			// Age of the saved file at load start; a negative value means its timestamp lies in
			// the future. Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before the
			// start give elapsed 90000000, so the status becomes STALE and null is returned.
			long elapsed = loadStartTime - loader.timestamp;
			if (maxAgeMillis > 0 && (elapsed < 0 || elapsed > maxAgeMillis))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = loader.createPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Status written by any earlier instance is read here; without the key the result stays
		// UNKNOWN.
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains(STATUS_KEY))
		{
			String statusString = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		
		return status;
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The current status name tells receivers which failure happened, such as ERROR_SAVING or
		// CANCELLED_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Lets other code seed the playlist that EXPAND and SAVE use without running a LOAD first.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			loader = new PlaylistLoader(playlist);
			
			if (loader == null)
				return;

			try
			{
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();			
				
				intent.setAction(BROADCAST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				
				intent.putExtra(EXTRA_FILENAME, filename);
				
				broadcaster.sendBroadcast(intent);
				// Returning here keeps the error path below for invalid input or an IOException.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			
			if (preferencesEditor != null)
			{
				preferencesEditor.putString(STATUS_KEY, status.name());
				
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				preferencesEditor.commit();
			}
		}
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
		PlaylistStatus status = readStatus(context);
		
		// EXPANDING also counts as loading here.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		// EXPANDING also counts as saving here.
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Must be set before any onHandleIntent call, since every result is sent through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While a save is in progress the loader is left alone; otherwise a running or pending
		// loader is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
	
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);				
				// When the extra is absent the default is 86400000 ms, 24 hours; createLoadIntent
				// always supplies 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Checked after loading because a cancel can arrive on the main thread while the
				// load is running.
				if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist == null)
				{
					Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
					// loader failed without throwing.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					broadcaster.sendBroadcast(broadcastIntent);
				}
				else
				{					
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Stored before the broadcast so receivers calling getCurrentPlaylist
						// already get the new playlist.
						currentPlaylist = playlist;
						
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				// This local shadows the static field of the same name, which is why the field is
				// assigned later through the class name.
				Playlist currentPlaylist = getCurrentPlaylist();
				
				if (currentPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				
				
				String playlistId = currentPlaylist.id;
				
				// Each resource ID defaults to 0 when its extra is missing, so callers supply all
				// four string arrays.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else
				{
					if (currentPlaylist != null)
					{
						Resources resources = getResources();
						
						if (resources != null)
						{
							expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							
							if (expander != null)
							{							
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] desc = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(trackTypesResId);
								
								// Playback settings are copied from the current playlist onto the
								// expanded one.
								expander.source = currentPlaylist.source;
								expander.shuffleMode = currentPlaylist.shuffleMode;
								expander.repeatMode = currentPlaylist.repeatMode;
								expander.ownerClassName = currentPlaylist.ownerClassName;
								
								playlist = expander
										.expand(files, titles, desc, types)
										.build();
							}
						}
					}
				}
				
				// A cancel may have reached the expander while expand ran on this thread.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(currentPlaylist);
					
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(BROADCAST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						Radio61819_PlaylistManager.currentPlaylist = playlist;
						
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
						broadcaster.sendBroadcast(broadcastIntent);
					}
					
					if (saveAfterExpanding)
					{
						// Runs in the same job, moving status from EXPANDED to SAVING and then
						// SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);				
				
				// Saves the static playlist; if it is null the status becomes ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
		// waits behind queued jobs, so a cancel reaches a job already running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			
			if (expander != null)
				expander.cancel();
			
			stopSelf();
		}
	
		// The cancel intent is still passed on and queued, reaching the empty CANCEL branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
