/*
 * Loads, expands and saves the shared current playlist one intent at a time on the IntentService
 * worker thread, and reports each outcome through local broadcasts. Each action first records a
 * PlaylistStatus with setStatus, which keeps it in a field and commits it to private
 * SharedPreferences so the static readStatus helpers can answer from any context. A loaded or
 * expanded playlist goes into the static currentPlaylist, which ACTION_EXPAND and ACTION_SAVE
 * later read, so expanding or saving needs a prior load or setCurrentPlaylist call. A cancel
 * intent is caught in onStartCommand on the main thread, which marks the running loader and
 * expander as cancelled; the worker checks them once its current step returns.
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

/**
 * An {@link IntentService} subclass that handles background operations on the current Playlist.
 */
public class Radio61822_PlaylistManager extends IntentService {
	/**
	 * Shared start of the action strings, exposed through getActionPrefix so callers can match
	 * this service's actions.
	 */
	private static final String ACTION_PREFIX = "quavonix.arabic.ws.Radio61822.PlaylistManager.";

	private static final String ACTION_LOAD = "quavonix.arabic.ws.Radio61822.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "quavonix.arabic.ws.Radio61822.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "quavonix.arabic.ws.Radio61822.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "quavonix.arabic.ws.Radio61822.PlaylistManager.action.CANCEL";
	
	/**
	 * Error broadcasts carry the status at the time of failure in EXTRA_STATUS, plus the filename
	 * or playlist id when known.
	 */
	private static final String BROADCAST_ERROR = "quavonix.arabic.ws.Radio61822.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
        "quavonix.arabic.ws.Radio61822.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "quavonix.arabic.ws.Radio61822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "quavonix.arabic.ws.Radio61822.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "quavonix.arabic.ws.Radio61822.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Name of the SharedPreferences file where setStatus stores the status under the key "STATUS".
	 */
	private static final String STATUS_PREFS = "quavonix.arabic.ws.Radio61822.PlaylistManager";
	
	private static final String EXTRA_FILENAME =
		"quavonix.arabic.ws.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID =
		"quavonix.arabic.ws.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"quavonix.arabic.ws.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"quavonix.arabic.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"quavonix.arabic.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"quavonix.arabic.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
        "quavonix.arabic.ws.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "quavonix.arabic.ws.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread by the load and
	 * expand paths, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus, used to fill EXTRA_STATUS in
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    private LocalBroadcastManager broadcaster;
    
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy reach the running expander and loader from the
	 * main thread while the worker uses them.
	 */
	private volatile PlaylistExpander expander;
    private volatile PlaylistLoader loader;

    public Radio61822_PlaylistManager() {
        super("Radio61822_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio61822_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a saved file of any age; without this extra,
        // onHandleIntent falls back to 86400000 ms (one day).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
		return Radio61822_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio61822_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; a stored string that is not a PlaylistStatus name
	 * makes Enum.valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}

	/**
	 * Uses the status field, so callers set the failure status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * A null or empty playlist or filename sets ERROR_SAVING and sends an error broadcast.
	 * Otherwise the playlist is wrapped in a PlaylistLoader stored in the loader field and written
	 * out, then SAVED is set and PLAYLIST_SAVED is broadcast. An IOException gives ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null
				&& filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			}
	}

	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

    /**
     * Returns a playlist only on the FRESH path; cancellation, failure, staleness, a missing file
     * or an I/O error all return null. Age is the start time minus the file's stored timestamp.
     * For example, with a max of 86400000 and a file stamped two hours before the start, the age
     * is 7200000 and the result is FRESH. A timestamp later than the start gives a negative age,
     * which is STALE unless the max is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	loader = new PlaylistLoader();
    	if (loader != null) {
    		long startMillis = System.currentTimeMillis();
    		try {
				loader.load(this, filename);
				// If the loader reports cancelled or failed without throwing, no status is set
				// here and LOADING remains.
				if (!loader.isCancelled() && !loader.hasFailed()) {
	    			long loadedAgeMillis = startMillis - loader.timestamp;
	    			if (maxAgeMillisecs <= 0
	    					|| (loadedAgeMillis >= 0 && loadedAgeMillis <= maxAgeMillisecs)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
			        	// AudioService is told before onHandleIntent stores the playlist and
			        	// broadcasts it.
			        	AudioService.onPlaylistLoaded(playlist);
	    			} else {
	    				setStatus(PlaylistStatus.STALE);
	    			}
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

    @Override
	public void onCreate() {
		super.onCreate();

        // All broadcasts go through LocalBroadcastManager, so only receivers in this app process
        // get them.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is still busy. The intent is still passed to super and later
		// reaches onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader is left running while saving, so a save in progress is not cut short; a
		// pending or running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
     * @see IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
			Playlist playlist;

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);

    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// The default of one day applies only when the extra is missing.
    			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

    			if (filename != null && !"".equals(filename)) {
    				playlist = loadPlaylist(filename, maxAgeMillisecs);
    				
    		    	// Cancellation is checked only after loadPlaylist returns, through the service
    		    	// flag or the loader or expander state.
    		    	if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
    		    		if (playlist != null) {
    		    			if (playlist != null) {
    		    				Intent broadcast = new Intent();
    		    				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        		    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        		    			// currentPlaylist is replaced only by a successful, non-cancelled
        		    			// load.
        		    			setCurrentPlaylist(playlist);
        		    			broadcast.putExtra(EXTRA_FILENAME, filename);
        		    			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        		    			broadcaster.sendBroadcast(broadcast);
        		    		}
    		    		} else {
    		    			Intent broadcast = new Intent();
    		    			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    		    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    		    			// Receivers can tell the reason from the status: NOT_FOUND, STALE,
    		    			// ERROR_LOADING, or LOADING when the loader stopped without throwing.
    		    			broadcast.putExtra(EXTRA_STATUS, status.name());
    		    			broadcast.putExtra(EXTRA_FILENAME, filename);
    		    			broadcaster.sendBroadcast(broadcast);
    		    		}
    		    	} else {
    		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
    		    		broadcastError(filename, null);
    		    	}
    			} else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			}
            } else if (ACTION_EXPAND.equals(action)) {
            	// Expansion starts from currentPlaylist and four string-array resource ids from
            	// the extras. A missing id defaults to 0, which getStringArray cannot resolve, so
            	// it throws Resources.NotFoundException.
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist unexpandedPlaylist = getCurrentPlaylist();
            	playlist = null;
            	if (unexpandedPlaylist != null) {
            		String unexpandedPlaylistId = unexpandedPlaylist.id;
	        		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
	        		// Saving follows only when the flag is set and the filename is not empty;
	        		// savePlaylist rejects a null filename with ERROR_SAVING.
	        		boolean saving = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

	        		if (cancelled) {
    		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		    		broadcastError(null, unexpandedPlaylist.id);
    		    		return;
	        		} else if (unexpandedPlaylist != null) {
	            		Resources resources = getResources();
	            		if (resources != null) {
	            			// The expander takes the id and name, and then the source, shuffle,
	            			// repeat and owner settings, from the unexpanded playlist. The four
	            			// arrays are passed to expand in a fixed order.
	            			expander = new PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
	            			if (expander != null) {
	                    		String[] files = resources.getStringArray(filesResId);
	                    		String[] titles = resources.getStringArray(titlesResId);
	                    		String[] descriptions = resources.getStringArray(descriptionsResId);
	                    		String[] trackTypes = resources.getStringArray(trackTypesResId);
	                    		expander.source = unexpandedPlaylist.source;
	                    		expander.shuffleMode = unexpandedPlaylist.shuffleMode;
	                    		expander.repeatMode = unexpandedPlaylist.repeatMode;
	                    		expander.ownerClassName = unexpandedPlaylist.ownerClassName;
	                			playlist = expander.expand(files, titles, descriptions, trackTypes).build();
	            			}
	        			}
	            	}
	
					// The expander's own cancel state is checked after expand returns, since
					// onStartCommand may cancel it meanwhile.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    broadcastError(null, unexpandedPlaylistId);
					} else if (playlist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
	    	        	// AudioService receives the unexpanded playlist, before currentPlaylist is
	    	        	// replaced by the expanded one.
	    	        	AudioService.onPlaylistExpanded(unexpandedPlaylist);
	
		            	if (playlist != null) {
		    				Intent broadcast = new Intent();
		    				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    				setCurrentPlaylist(playlist);
		    				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    				broadcaster.sendBroadcast(broadcast);
		            	}
		
		            	// Runs after the expanded broadcast, so the status moves on from EXPANDED
		            	// to SAVING and then to SAVED or ERROR_SAVING.
		            	if (saving) {
		            		savePlaylist(playlist, playlistFilename);
						}
		            } else {
	    		    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		    broadcastError(null, unexpandedPlaylistId);
	            	}	
            	} else {
    		    	setStatus(PlaylistStatus.ERROR_EXPANDING);
        		    broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
            	// ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }
}
