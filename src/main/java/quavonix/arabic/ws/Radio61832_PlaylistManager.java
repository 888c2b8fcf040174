/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * choosing the work by the intent action, and reports each outcome as a local broadcast whose
 * extras carry the filename, playlist id or status name. Progress is written to a private
 * shared-preferences file, so static callers such as isLoading can read it from any context. A
 * static field holds the playlist that load and expand produce and that save and expand read, so a
 * load or expand must succeed before save or expand has input. Cancel intents are caught in
 * onStartCommand, which flags the current loader or expander as cancelled.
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

public class Radio61832_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance; it is set only on success, so failed requests
	 * leave the previous playlist in place.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Set by a cancel intent and never reset in this class, so every later load or expand in the
	 * same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	private static final String ACTION_PREFIX = "quavonix.arabic.ws.Radio61832.PlaylistManager.";
	
	// Extras use a shorter prefix than actions and broadcasts.
	private static final String EXTRA_PREFIX = "quavonix.arabic.ws.PlaylistManager.";
	
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";	
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * Name of the private preferences file, whose PREF_STATUS key holds a PlaylistStatus constant
	 * name.
	 */
	private static final String PREFS_NAME = "quavonix.arabic.ws.Radio61832.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	public Radio61832_PlaylistManager() {
		super("Radio61832_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist pls) {
		currentPlaylist = pls;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * An expand also counts as loading here and as saving in isSaving, since an expand can be
	 * followed by a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A missing key gives UNKNOWN; a stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	/**
	 * The field is updated first for broadcasts from this instance, then commit writes the
	 * preference synchronously, which is acceptable because every caller runs on the worker
	 * thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the field, so callers set the status before broadcasting; null
	 * filename or id extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(error);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// During a save the loader is the object doing the save, so it is not flagged and the
		// write can finish.
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null) {
				if (loadTask.isRunning() || loadTask.isPending()) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expandTask != null) {
			if (expandTask.isRunning() || expandTask.isPending()) {
				expandTask.cancel();
			}
		}
		super.onDestroy();			
	}	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the maximum age is one day; createLoadIntent sends 0, which
				// accepts any age.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist pls = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked first, so a cancelled request reports
					// CANCELLED_LOADING even when a playlist was returned.
					if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pls != null) {					
						if (pls != null) {
							Intent response = new Intent();
							response.setAction(BROADCAST_PLAYLIST_LOADED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(pls);
							response.putExtra(EXTRA_FILENAME, filename);
							response.putExtra(EXTRA_PLAYLIST_ID, pls.id);
							broadcaster.sendBroadcast(response);
						}
					} else {
						// Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
						// the loader failed without an exception; for example, a playlist saved
						// two days ago with the default one-day limit reports STALE.
						Intent response = new Intent();
						response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						response.putExtra(EXTRA_STATUS, status.name());
						response.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(response);
					}
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist pls = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);				
				savePlaylist(pls, filename);				
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);				
				Playlist plsIn = getCurrentPlaylist();
				if (plsIn == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = plsIn.id;
					Playlist pls = null;
					// Each resource id defaults to 0, which getStringArray cannot resolve, so all
					// four ids must be supplied.
					int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving, but a null one passes this test and then
					// makes savePlaylist report ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plsIn.id);
						return;
					} else if (plsIn != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the id and name, then the source, shuffle, repeat
							// and owner settings, before expanding the four arrays in the order
							// files, titles, descriptions, types.
							expandTask = new Playlist.PlaylistExpander(plsIn.id, plsIn.name);
							if (expandTask != null) {
								String[] files = resources.getStringArray(fileResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = expandTask;
								expander.source = plsIn.source;
								expander.shuffleMode = plsIn.shuffleMode;
								expander.repeatMode = plsIn.repeatMode;
								expander.ownerClassName = plsIn.ownerClassName;
								pls = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expand reports an
					// error even if it built a playlist.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (pls != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the input playlist, before the expanded one
						// replaces it as current.
						AudioService.onPlaylistExpanded(plsIn);
						if (pls != null) {
							Intent response = new Intent();
							response.setAction(BROADCAST_PLAYLIST_EXPANDED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(pls);
							response.putExtra(EXTRA_PLAYLIST_ID, pls.id);
							broadcaster.sendBroadcast(response);
						}
						// The save runs after the expanded broadcast, so listeners see it before
						// the saved or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(pls, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_CANCEL.equals(action)) {				
				// Cancellation is handled in onStartCommand.
			}
		}
		
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel takes effect while an earlier request is still
		// inside onHandleIntent; the intent still goes to super and reaches onHandleIntent, which
		// ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loadTask != null) {
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();				
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void savePlaylist(Playlist pls, String filename) {
		// Without a playlist or a non-empty filename nothing is written, and ERROR_SAVING is
		// broadcast.
		if (pls == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The saver is kept in loadTask so that onStartCommand can cancel it and onDestroy can
			// skip it while SAVING.
			loadTask = new Playlist.PlaylistLoader(pls);
			if (loadTask != null) {
				try {
					loadTask.save(Radio61832_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent response = new Intent();
					response.setAction(BROADCAST_PLAYLIST_SAVED);
					response.addCategory(Intent.CATEGORY_DEFAULT);
					response.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(response);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist result = null;

		loadTask = new Playlist.PlaylistLoader();		

		if (loadTask != null) {
			try {
				// The time is taken before loading, so age counts from the start of the request.
				long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				// A loader that was cancelled or failed without throwing leaves the status at
				// LOADING and the result null.
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					// For example, with a one-day maximum of 86,400,000 ms and a timestamp
					// 3,600,000 ms before now, age is 3,600,000 and the playlist is FRESH; a
					// timestamp in the future makes age negative and STALE unless the maximum is
					// non-positive.
					long age = now - loadTask.timestamp;
					// A non-positive maximum age accepts a playlist of any age.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						result = loadTask.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}					
				} 
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {				
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Every action and broadcast name starts with this prefix, which receivers can use to match
	 * them.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Builds an explicit intent for this service with a maximum age of 0, so a stored playlist is
	 * accepted whatever its age.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, packageContext, Radio61832_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

}
