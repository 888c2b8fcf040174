/*
 * Runs playlist load, expand and save requests one at a time on this IntentService's worker
 * thread, and reports each outcome as a local broadcast. onHandleIntent picks the step by action.
 * Load reads a file through Playlist.PlaylistLoader and checks its age. Expand builds a new
 * playlist from four string-array resources through Playlist.PlaylistExpander and can then save
 * it. Save writes the current playlist. The static currentPlaylist carries the result from one
 * step to the next, and setStatus persists each status to shared preferences so the static
 * getStatus helpers can read it from any context. Cancel is intercepted in onStartCommand, on the
 * caller's thread, so it can flag the loader or expander while work is still running.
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

public class Radio61813_PlaylistManager extends IntentService {

	/**
	 * Prefix shared by the action and broadcast names; getActionPrefix exposes it so receivers can
	 * match these broadcasts.
	 */
	static private final String ACTION_PREFIX = "quavonix.arabic.ws.Radio61813.PlaylistManager.";
    /**
     * Shared-preferences file that holds the single "STATUS" key, written by setStatus and read by
     * getStatus.
     */
    static private final String PREFS_NAME = "quavonix.arabic.ws.Radio61813.PlaylistManager";
    static private final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static private final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static private final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static private final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static private final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Default age limit for a load intent that carries no EXTRA_MAX_AGE_MILLISECS: 24 * 60 * 60 *
     * 1000 = 86400000.
     */
    private static final long MILLISECS_IN_DAY = 86400000L;
    
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    static final String EXTRA_FILENAME = "quavonix.arabic.ws.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "quavonix.arabic.ws.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "quavonix.arabic.ws.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "quavonix.arabic.ws.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "quavonix.arabic.ws.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "quavonix.arabic.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "quavonix.arabic.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "quavonix.arabic.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance. A successful load or expand sets it, and so
     * does setCurrentPlaylist; expand and save read it.
     */
    private static Playlist currentPlaylist; 
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, write its state while the
     * worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never cleared here; both load and expand check it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
     * name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio61813_PlaylistManager() {
        super("Radio61813_PlaylistManager");
    }
    
	/**
	 * Creates an intent that starts this service to load the specified playlist. If
     * the service is already performing a task this action will be queued.
	 *
	 * @see IntentService
	 */
    static Intent createLoadIntent(Context context, String filename) {
        // The max age of 0 turns off the staleness check, because loadPlaylist compares age only
        // when maxAge > 0.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio61813_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
	
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    /**
     * Returns the new playlist, or null when the load is cancelled, fails, or finds the file
     * stale, missing or unreadable. Example: maxAge 86400000 and a file timestamp 90000000 ms
     * before now give diff 90000000 > maxAge, so STALE and null. A timestamp in the future (diff <
     * 0) is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		// The time is captured before the load, so the time spent reading does not count
        		// toward the file's age.
        		long now = System.currentTimeMillis();
        		loader.load(this, filename);
        		// Returns without setting a status, so the caller's LOADING remains;
        		// onHandleIntent then detects the cancel through loader.isCancelled.
        		if (loader.isCancelled() || loader.hasFailed()) {
        			return null;
        		}
        		long lastModified = loader.timestamp;
        		long diff = now - lastModified;
        		if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
        			setStatus(PlaylistStatus.STALE);
        			newPlaylist = null;
        		} else {
        			newPlaylist = loader.createPlaylist(this);
        			setStatus(PlaylistStatus.FRESH);
        			// AudioService is told here, before onHandleIntent makes the playlist current.
        			AudioService.onPlaylistLoaded(newPlaylist);
        		}
        	} catch (FileNotFoundException e) {
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        return newPlaylist;
    }
    
    /**
     * Reads the persisted status, so it works from any ContextWrapper even when the service is not
     * running. valueOf throws IllegalArgumentException if the stored name matches no
     * PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				currentStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
    	}
		return currentStatus;
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell which step ended the work, for example ERROR_SAVING
        // or CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, a null or empty filename, or an IOException leads to ERROR_SAVING and an
     * error broadcast. Success leads to SAVED and a PLAYLIST_SAVED broadcast. The loader field is
     * replaced by a loader wrapping the playlist, so a cancel that arrives now flags this saving
     * loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean ok = false;
    	if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader != null) {
                try {
        			loader.save(this, filename);
        			ok = true;
        			setStatus(PlaylistStatus.SAVED);
        	        Intent intent = new Intent();
        	        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        	        intent.addCategory(Intent.CATEGORY_DEFAULT);
        	        intent.putExtra(EXTRA_FILENAME, filename);
        	        localBroadcastManager.sendBroadcast(intent);
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        	}
    	}
    	if (!ok) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }
    
    private void setStatus(PlaylistStatus aStatus) {
    	this.status = aStatus;
    	// commit() writes synchronously, so getStatus calls made after this returns see the new
    	// value.
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
	    		editor.putString("STATUS", aStatus.name());
	    		editor.commit();
			}
		}
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	// EXPANDING counts as loading here and as saving in isSaving.
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
    	super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// While SAVING, the loader is left alone, so a write in progress is not marked cancelled;
    	// the expander is cancelled in every case.
    	if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
    	        // LOADING is persisted before the filename is checked, so observers see loading
    	        // even when the request turns out to be invalid.
    	        setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
                Intent handledIntent = null;
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                } else {
                	Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                	// Checked after the load returns. A cancelled expander left from an earlier
                	// expand also counts as a cancelled load.
                	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	} else {
                		// For a null playlist, the status set by loadPlaylist (STALE, NOT_FOUND,
                		// ERROR_LOADING, or the LOADING it left) is what receivers get as
                		// EXTRA_STATUS.
                		if (loadedPlaylist != null) {
	                		if (loadedPlaylist != null) {
	                	        handledIntent = new Intent();
	                	        handledIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                	        handledIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	        // currentPlaylist changes only on success, so a failed load keeps
	                	        // the previous playlist.
	                	        currentPlaylist = loadedPlaylist;
	                	        handledIntent.putExtra(EXTRA_FILENAME, filename);
	                	        handledIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
	                		}
                		} else {
                	        handledIntent = new Intent();
                	        handledIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                	        handledIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	        handledIntent.putExtra(EXTRA_STATUS, status.name());
                	        handledIntent.putExtra(EXTRA_FILENAME, filename);
                		}
                        if (handledIntent != null) {
                    		localBroadcastManager.sendBroadcast(handledIntent);
                        }
                	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever playlist is current. With none set, the request ends in
                // ERROR_EXPANDING with neither a filename nor an id.
                Playlist playlistToExpand = Radio61813_PlaylistManager.getCurrentPlaylist();
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    // Each id must name a string-array resource; getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, and 0 is never a
                    // valid resource id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set it reaches
                    // savePlaylist, which rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	Playlist newPlaylist = null;
                	// Checked once before building; a cancel that arrives during expand() is
                	// caught by expander.isCancelled below.
                	if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistToExpand.id);
                    	return;
                	} else if (playlistToExpand != null) { 
	                	Resources resources = getResources();
	                	if (resources != null) {
	                		expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
	                		if (expander != null) {
	                        	// The arrays are passed to expand in this order, and the
	                        	// descriptions array goes in as "instances".
	                        	String[] files = resources.getStringArray(filesResId);
	                        	String[] titles = resources.getStringArray(titlesResId);
	                        	String[] instances = resources.getStringArray(descriptionsResId);
	                        	String[] trackTypes = resources.getStringArray(trackTypesResId);
	                        	// Copies source, shuffle and repeat modes and owner, so the
	                        	// expanded playlist keeps the original's settings.
	                        	expander.source = playlistToExpand.source;
	                    		expander.shuffleMode = playlistToExpand.shuffleMode;
	                    		expander.repeatMode = playlistToExpand.repeatMode;
	                    		expander.ownerClassName = playlistToExpand.ownerClassName;
	                    		newPlaylist = expander.expand(files, titles, instances, trackTypes).build();
	                		}
	                	}
                	}
                	if (expander != null && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                	} else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                		// AudioService receives the original playlist object, before
                		// currentPlaylist is replaced by the expanded one.
                		AudioService.onPlaylistExpanded(playlistToExpand);
                        Intent handledIntent = null;
                        if (newPlaylist != null) {
                	        handledIntent = new Intent();
                	        handledIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                	        handledIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	        currentPlaylist = newPlaylist;
                	        handledIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        }
                        if (handledIntent != null) {
                    		localBroadcastManager.sendBroadcast(handledIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers see the
                        // expanded broadcast first and then the saved or error broadcast.
                        if (saveAfterExpanding) {
                        	savePlaylist(newPlaylist, filename);
                        }
                	} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                	}
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
    	        // Saves currentPlaylist; the intent supplies only the filename.
    	        setStatus(PlaylistStatus.SAVING);
            	Playlist playlistToSave = Radio61813_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
    	}
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
                if (loader != null) {
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                	expander.cancel();
                }
                stopSelf();
            }
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
