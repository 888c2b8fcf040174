/*
 * Runs playlist jobs one at a time on the IntentService worker thread: it loads a stored playlist
 * from a file, expands the current playlist from string-array resources, and saves it back to a
 * file. Each job records its progress in a PlaylistStatus. setStatus copies that status into a
 * private SharedPreferences entry so the static getStatus, isLoading, isSaving and isExpanding
 * helpers can read it from any component. A loaded or expanded playlist is kept in the static
 * currentPlaylist, and expand and save read it from there, so one of load, expand or
 * setCurrentPlaylist must come first. Results are sent as local broadcasts, and a cancel intent is
 * acted on in onStartCommand as soon as it arrives.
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

public class Radio61835_PlaylistManager extends IntentService {
	/**
	 * With its trailing dot removed, this prefix is also the SharedPreferences file name that
	 * getStatus and setStatus share, so changing it moves where the status is stored.
	 */
	public static String getPrefix() {
		return "quavonix.arabic.ws.Radio61835.PlaylistManager.";
	}
	static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	/**
	 * Extras use a different prefix from actions and broadcasts, so senders and receivers must use
	 * these constants rather than rebuild the strings.
	 */
	static final String EXTRA_PREFIX = "quavonix.arabic.ws.PlaylistManager.extra.";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String BROADCAST_PREFIX = "quavonix.arabic.ws.Radio61835.PlaylistManager.broadcast.";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Static, so it outlives one job and is visible through getCurrentPlaylist; written by a
	 * successful load or expand and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The volatile fields are written on the worker thread and read by onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager = null;
	/**
	 * Holds the job in flight so a cancel or onDestroy can stop it; savePlaylist also puts its
	 * writer here.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	public Radio61835_PlaylistManager() {
		super("Radio61835_PlaylistManager");
	}
	
	/**
	 * Passing 0 as the max age turns off the staleness check in loadPlaylist, whereas an intent
	 * without the extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio61835_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// accept the stored playlist regardless of its age
		return intent;
	}
	
	/**
	 * Returns the playlist read from filename, or null when the file is stale, missing or
	 * unreadable, or when the loader was cancelled or failed; in those last two cases status is
	 * left as LOADING.
	 */
	private Playlist loadPlaylist(String filename, long max_age) {		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The clock is read before loading, so the age is measured from the start of the
				// read.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// With max_age 86400000, a timestamp 90000000 ms old is rejected, and so is
					// one in the future (negative age); a max_age of 0 or less accepts any age.
					if(max_age > 0L && (age < 0 || age > max_age)) {
						// Skip loaded playlist -- it's too stale
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
		
	/**
	 * Returns UNKNOWN until setStatus has stored something; valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences mgr = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), ContextWrapper.MODE_PRIVATE);
		if(mgr != null && mgr.contains("STATUS")) {
			status = PlaylistStatus.valueOf(mgr.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true during
	 * an expansion.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Sends the current status, so callers set the failure status first; filename and playlist_id
	 * are added only when not null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlist_id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Any of a null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING
	 * plus an error broadcast instead of PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Because the writer sits in the loader field, a cancel from onStartCommand reaches
			// it, while onDestroy leaves it alone when status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					
					// Trigger a broadcast action indicating the playlist has been saved
					
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(intent);				
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if(!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a component that reads the preference right after this call
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus new_status) {
		this.status = new_status;
		
		// Save the new status in a shared preference so that other components
		// can query it easily
		SharedPreferences mgr = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), ContextWrapper.MODE_PRIVATE);
		if(mgr != null) {
			SharedPreferences.Editor editor = mgr.edit();
			if(editor != null) {
				editor.putString("STATUS", new_status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast goes through this manager, so it must exist before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		// Unlike the loader, the expander is cancelled whatever the status.
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			// nothing to do
			return;
		}
		
		final String action = intent.getAction();
		
		if(ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Without the extra, a stored playlist older than one day (86400000 ms) is treated as
			// stale.
			long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);	// one day in millisecs
			
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, max_age);
			
			// The cancel flags are set from the main thread, so this check runs after the load,
			// and a cancel during the load discards even a playlist that was read.
			if(cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;	// cancelled
			}
			
			if(playlist != null) {
				
				if(playlist != null) {
					Intent local_intent = new Intent();
					local_intent.setAction(BROADCAST_PLAYLIST_LOADED);
					local_intent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Save the playlist for later usage
					currentPlaylist = playlist;
					
					local_intent.putExtra(EXTRA_FILENAME, filename);
					local_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcastManager.sendBroadcast(local_intent);
				}
			} else {
				// Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
				// loader failed.
				Intent local_intent = new Intent();
				local_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				local_intent.addCategory(Intent.CATEGORY_DEFAULT);
				local_intent.putExtra(EXTRA_STATUS, status.name());
				local_intent.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(local_intent);
			}
		} else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// With no playlist from an earlier load, expand or setCurrentPlaylist, the expansion
			// fails at once.
			Playlist current_playlist = currentPlaylist;
			if(current_playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlist_id = current_playlist.id;
			
			Playlist expanded_playlist = null;
			
			// All four ids must be supplied, because getStringArray throws
			// Resources.NotFoundException for an id that does not exist, including the default 0.
			int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean save_after_expanding = false;
			// A null filename passes this test, so a save requested without a filename reaches
			// savePlaylist and ends in ERROR_SAVING.
			if(!"".equals(filename)) {
				save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			
			if(this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current_playlist.id);
				return;
			} else if(current_playlist != null) {
				Resources resources = getResources();
				if(resources != null) {
					expander = new Playlist.PlaylistExpander(current_playlist.id, current_playlist.name);
					if(this.expander != null) {
						String[] files = resources.getStringArray(files_res_id);
						String[] titles = resources.getStringArray(titles_res_id);
						String[] descriptions = resources.getStringArray(descriptions_res_id);
						String[] track_types = resources.getStringArray(track_types_res_id);				
						// These playback settings are copied so that the expanded playlist keeps
						// them.
						expander.source = current_playlist.source;
						expander.shuffleMode = current_playlist.shuffleMode;
						expander.repeatMode = current_playlist.repeatMode;
						expander.ownerClassName = current_playlist.ownerClassName;
					
						expanded_playlist = expander.expand(files, titles, descriptions, track_types).build();
					}
				}
			}
			
			// onStartCommand or onDestroy can cancel the expander while expand is running.
			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist_id);
			} else if(expanded_playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService gets the playlist as it was before expansion; currentPlaylist is
				// replaced only afterwards.
				AudioService.onPlaylistExpanded(current_playlist);
				
				if(expanded_playlist != null) {
					Intent local_intent = new Intent();
					local_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					local_intent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Save the expanded playlist as the current playlist
					// so that we can save it to a file later
					currentPlaylist = expanded_playlist;
					
					local_intent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
					broadcastManager.sendBroadcast(local_intent);
				}
				
				// If this save fails, status ends as ERROR_SAVING even though the expansion
				// succeeded.
				if(save_after_expanding) {
					savePlaylist(expanded_playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlist_id);
			}
		} else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds; if it is null, the save fails with
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if(ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand()
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, ahead of queued work, so it
		// can stop the job in progress; cancelled stays true for the rest of this instance's life.
		// The cancel intent is still queued by super, and onHandleIntent ignores it.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
