/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every status change is also written to shared
 * preferences, so other components can query it through readStatus and the isX helpers. A load
 * reads the file with a Playlist.PlaylistLoader, rejects it as stale when it is older than the max
 * age, and stores the result in the static currentPlaylist. An expand needs that playlist; it
 * builds an expanded one from four string-array resources and can save it afterwards. Cancel
 * requests are acted on in onStartCommand on the main thread, so they can interrupt a job that is
 * already running.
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

public class Radio61839_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names start with ACTION_PREFIX, but extra keys start with the shorter
	 * EXTRA_PREFIX, so senders and receivers must use these exact strings.
	 */
	private static final String ACTION_PREFIX = "quavonix.arabic.ws.Radio61839.PlaylistManager.";
	private static final String EXTRA_PREFIX = "quavonix.arabic.ws.PlaylistManager.";
	private static final String PREFS_NAME = "quavonix.arabic.ws.Radio61839.PlaylistManager";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * setStatus writes the status name under this key in the PREFS_NAME file, and readStatus reads
	 * it back from there.
	 */
	private static final String EXTRA_STATUS_PREF = "STATUS";
	
	// Default interval of 24 hours
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Stored in fields so onStartCommand and onDestroy, running on the main thread, can cancel
	 * whichever loader or expander the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	// The currently loaded and/or expanded playlist
	private static Playlist currentPlaylist;

	public Radio61839_PlaylistManager() {
		super("Radio61839_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onCreate runs before any intent reaches onHandleIntent, and every
		// broadcast below depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, loader holds the loader created by savePlaylist, so a save in progress is
		// not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here, before the intent is queued, because queued intents only run
			// after the current job finishes, which would be too late to interrupt it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels a loader or expander that is still
				// pending or running.
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued, but its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// This intent will load the playlist into memory.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age is 24 hours; buildLoadIntent passes 0, which
				// turns off the staleness check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist loadedPlaylist = null;
				
				// Load the playlist into memory if the filename exists.
				if (filename != null && !"".equals(filename)) {
					// Returns a playlist only when the file is fresh; otherwise loadPlaylist
					// leaves a status such as STALE, NOT_FOUND or ERROR_LOADING.
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				} else {
					// A null filename yields an error broadcast with no filename extra, while an
					// empty one is included.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// If loading the playlist was cancelled.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// Cancellation takes priority, so even a successfully loaded playlist is
					// dropped and currentPlaylist keeps its earlier value.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if ((loadedPlaylist != null)) {
					if (loadedPlaylist != null) {
						final Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on success, so a failed load leaves the
						// earlier playlist available to expand and save.
						currentPlaylist = loadedPlaylist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				} else {
					final Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status that loadPlaylist left, for example STALE or NOT_FOUND,
					// or LOADING if the loader reported failure, so receivers can tell why nothing
					// was loaded.
					playlistLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Reads the static field once, so a concurrent setCurrentPlaylist cannot swap the
				// playlist partway through the expand.
				final Playlist loadedPlaylist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				
				if (loadedPlaylist != null) {
					playlistId = loadedPlaylist.id;
					
					// All four ids must name string-array resources, because getStringArray throws
					// Resources.NotFoundException for an unknown id such as the default 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					
					// Only an empty string turns saving off; with a null filename the flag is
					// still read, and savePlaylist then rejects the name and sets ERROR_SAVING.
					if (!"".equals(filename)) {
						// Get and save the parameter that dictates whether the expanded
						// playlist will be saved after expanding.
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// Checked before the expander is built, so nothing is expanded once a cancel
					// has arrived.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else {
						// Expand the previously loaded playlist.
						if (loadedPlaylist != null) {
							final Resources res = getResources();
							if (res != null) {
								// Assigned to the field before expand runs, so a cancel from the
								// main thread can reach it during expansion.
								expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
								if (expander != null) {
									// Get the strings from the resources.
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									
									// Expand the loaded playlist.
									// First, set metadata about the playlist.
									expander.source = loadedPlaylist.source;
									expander.shuffleMode = loadedPlaylist.shuffleMode;
									expander.repeatMode = loadedPlaylist.repeatMode;
									expander.ownerClassName = loadedPlaylist.ownerClassName;
									// Then, expand the playlist.
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// We were cancelled while expanding the playlist -> bail out.
					if ((expander != null && expander.isCancelled())) {
						// Checked after expansion, so a cancel during expand discards the result
						// even if build returned a playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (expandedPlaylist != null) {
						// Set before the broadcast and the optional save; a save then moves the
						// status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						// Hand the loaded playlist to the audio service.
						AudioService.onPlaylistExpanded(loadedPlaylist);
						
						if (expandedPlaylist != null) {
							final Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// From now on currentPlaylist is the expanded playlist, so a later
							// ACTION_SAVE writes the expanded version.
							currentPlaylist = expandedPlaylist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Reached when getResources returned null or build produced no playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist has been loaded or set, so the error broadcast carries neither a
					// filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds, whether loaded or expanded; when it is
				// null, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	// The method returns the loaded playlist.
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Replaces any earlier loader in the field, so cancel requests reach this load.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The current time is taken before loading, so the time spent reading the file is
				// not counted toward the age.
				final long currentMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null without changing the status;
				// onHandleIntent decides what to broadcast.
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				long loadedMillis = loader.timestamp;
				// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, diff
				// exceeds the limit and the playlist is STALE; a timestamp in the future gives a
				// negative diff and is treated as stale too.
				final long diff = (currentMillis - loadedMillis);
				
				// The playlist is stale if its age exceeds the maximum age;
				// a maximum age of zero disables the check.
				if (maxAgeMillis > 0 && (diff < 0L || diff > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				// Get the playlist loaded from file.
				playlist = loader.createPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				// Called on the worker thread, before onHandleIntent publishes the playlist.
				AudioService.onPlaylistLoaded(playlist);
				
				return playlist;
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// or the IOException handler would make this one unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Lets other classes supply a playlist without a load; expand and save then work on it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * On success, broadcasts SAVED with the filename; a null playlist, a null or empty filename,
	 * or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// The playlist should be saved to the file specified by the filename.
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, which is why onDestroy leaves the loader alone while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				
				final Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);
				
				// Returning here skips the error path below.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sends the current status name, so every caller calls setStatus first, as each call in
	 * onHandleIntent and savePlaylist does.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// commit writes synchronously, so readStatus in another component sees the new value once
		// setStatus returns.
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(EXTRA_STATUS_PREF, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(EXTRA_STATUS_PREF)) {
			playlistStatus =
					PlaylistStatus.valueOf(prefs.getString(EXTRA_STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		
		return playlistStatus;
	}

	static Intent buildLoadIntent(Context context, String filename) {
		// Builds an explicit intent for this service with a max age of 0, so the file is loaded
		// however old it is.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio61839_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Uses the persisted status, so the answer reflects the most recent setStatus call, even from
	 * another service instance.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Every action and broadcast name above begins with this prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns null until a load succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
