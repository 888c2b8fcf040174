/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it. Each step records a PlaylistStatus
 * both in a volatile field and in shared preferences, so the static isLoading, isExpanding and
 * isSaving queries can read progress from any component. Results go out as local broadcasts
 * carrying the filename, playlist ID or status name. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which expand and save read, so a load must succeed before either has
 * anything to work on. Cancel intents are acted on in onStartCommand on the main thread, setting
 * flags the worker checks.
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

public class Radio61838_PlaylistManager extends IntentService {
	/**
	 * Preferences file holding the persisted status under the key STATUS; setStatus writes it and
	 * readStatus reads it.
	 */
	private static final String PREFS_NAME = "quavonix.arabic.ws.Radio61838.PlaylistManager";
	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, cancel the loader or
	 * expander while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set once a cancel intent arrives; the load and expand branches test it to report a cancelled
	 * status instead of a result.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Returns UNKNOWN when no status was ever stored; otherwise the stored name must match a
	 * PlaylistStatus constant, since Enum.valueOf throws for any other string.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Shared through the static accessors; the load and expand branches replace it, and the save
	 * branch writes whatever it holds.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so a caller checking either
	 * one sees an expansion in progress.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return "quavonix.arabic.ws.Radio61838.PlaylistManager.";
	}
	
	// -- Intents.
	
	private static final String ACTION_PREFIX = getActionPrefix();
	/** The load action. */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/** The cancel action. */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/** The action used when expanding a playlist. */
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/** The action used when saving a playlist. */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	// -- `extra' fields for intents.
	
	private static final String EXTRA_PREFIX = "quavonix.arabic.ws.PlaylistManager.";
	/** A filename extra. */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/** The maximum age allowed for a playlist file to be considered fresh. */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/** The ID of the playlist concerned. */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/** The resource ID for the files of a playlist to be expanded. */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	/** The resource ID for the titles to apply to playlist items. */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	/** The resource ID for the descriptions to apply to playlist items. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	/** The resource ID for the track types to apply to playlist items. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/** If true, the expanded playlist is saved to the given file. */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/** The current playlist status. */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	// Events.
	static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
	/** Broadcast that the playlist manager encountered an error. */
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/** Broadcast that a playlist has been fully loaded. */
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	/** Broadcast that a playlist has not been fully loaded. */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	/** Broadcast that a playlist has been fully expanded. */
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/** Broadcast that a playlist has been fully saved. */
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public Radio61838_PlaylistManager() {
		super("Radio61838_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the freshness check in loadPlaylist, which only applies when maxAge > 0,
	 * so the file is used however old it is.
	 */
	static Intent createLoadIntent(Context context, String file) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio61838_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, file);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		// Return the intent.
		return loadIntent;
	}

	/**
	 * IntentService delivers intents here one at a time on its worker thread, so the branches
	 * never run concurrently with each other.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a file older than one day (86,400,000 ms) is treated as
				// stale.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is tested before the result, so a cancel wins even if a
					// playlist came back.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached when loadPlaylist returned null without a cancel; the status
						// extra tells receivers why, for example STALE or NOT_FOUND.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename is reported as an error without reading anything.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the playlist left by an earlier load; with none, the outer
				// else reports ERROR_EXPANDING with no filename or ID.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					final String id = basePlaylist.id;
					// Get the resource IDs.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveUponCompletionFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs both a non-empty filename and the flag set to
					// true.
					final boolean saveUponCompletion = !"".equals(saveUponCompletionFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so a cancel from onStartCommand or onDestroy can
							// reach it during the expand call.
							playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id,
									basePlaylist.name);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// The base playlist's header fields are copied so that the expanded
								// playlist keeps them.
								playlistExpander.source = basePlaylist.source;
								playlistExpander.shuffleMode = basePlaylist.shuffleMode;
								playlistExpander.repeatMode = basePlaylist.repeatMode;
								playlistExpander.ownerClassName = basePlaylist.ownerClassName;
								Playlist.PlaylistExpander expandedPlaylistExpander = playlistExpander.expand(files,
										titles, descriptions, trackTypes);
								expandedPlaylist = expandedPlaylistExpander.build();
							}
						}
					}

					// Checked after expand returns, so a cancel during expansion discards the
					// result even if build produced a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(basePlaylist);
						
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the current playlist here means a later save intent writes
							// the expanded version too.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// savePlaylist moves the status from EXPANDED to SAVING and then to SAVED
						// or ERROR_SAVING.
						if (saveUponCompletion) {
							savePlaylist(expandedPlaylist, saveUponCompletionFilename);
						}
					} else {
						// Expansion failed.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}

				} else {
				 	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at that moment; if it is null the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// This case is handled by onStartCommand().
			}
		}
	}

	/**
	 * On success the status ends at SAVED and a PLAYLIST_SAVED broadcast carries the filename; an
	 * IOException from the loader gives ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// The loader field is reused for saving; onDestroy skips cancelling it while the
			// status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					// Save the playlist.
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
			
		} else { 
			// No playlist or filename provided.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns the playlist only when the file loads and is fresh. For example, with maxAge
	 * 86,400,000 ms and a file stamped 172,800,000 ms ago, age exceeds maxAge, the status becomes
	 * STALE and null is returned. A timestamp in the future gives a negative age and is also
	 * stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus errorStatus;
			try {
				// Taken before reading so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				// Read the playlist file.
				playlistLoader.load(this, filename);

				// Returns null here without changing the status, so it stays LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return null;
				}
				// Determine if we can use this file even if it's old.
				long age = now - playlistLoader.timestamp;
				// Older than the allowed age? Get a new one.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = playlistLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to yield NOT_FOUND rather than ERROR_LOADING.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			// Only reached from the catch blocks, since every path through the try returns.
			setStatus(errorStatus);
		}

		return playlist;
	}

	/**
	 * Uses the current status field as the reason, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously, so readStatus from another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it must exist before any
		// intent is handled; local broadcasts stay within the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, before it is queued, so a cancel takes
		// effect while the worker is still busy with a load or expand.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the write can finish; only a pending or running
		// load is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
}
