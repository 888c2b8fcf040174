/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, with the intent
 * action choosing the branch in onHandleIntent. Each branch records its progress through
 * setStatus, which keeps the status in a field and also persists its name to shared preferences,
 * so the static helpers such as readStatus can query it from other components. Results travel two
 * ways: the static currentPlaylist holds the playlist itself, and local broadcasts announce
 * success or failure with filename, playlist id and status extras. Cancel requests arrive through
 * onStartCommand on the main thread and set flags that the worker checks after each long step.
 */
package quavonix.arabic.ws;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents one at a time on a single worker thread, so LOAD, EXPAND
 * and SAVE jobs never overlap; only onStartCommand and onDestroy run alongside them, on the main
 * thread.
 */
public class Radio61823_PlaylistManager extends IntentService 
{
	public static final String BROADCAST_ACTION_PREFIX = "quavonix.arabic.ws.Radio61823.";

    /**
     * Schedule a playlist load.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Passing this class as the component makes the intent explicit, so startService delivers
        // it to this service.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, 
        		Radio61823_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist (maxAgeMillisecs <= 0), so a file
        // loaded through this intent is used however old it is; without the extra, onHandleIntent
        // defaults to one day.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Prefix shared by the actions of this service.
     */
    public static String getActionPrefix() {
        // Gives "quavonix.arabic.ws.Radio61823.PlaylistManager.", which starts every ACTION_ and
        // BROADCAST_ string below.
        return BROADCAST_ACTION_PREFIX + "PlaylistManager.";
    }

    /*
     * Actions that may be received in an {@link android.content.Intent} sent to
     * this Service.
     */
    static final String ACTION_LOAD = 
    		BROADCAST_ACTION_PREFIX + "PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = 
    		BROADCAST_ACTION_PREFIX + "PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = 
    		BROADCAST_ACTION_PREFIX + "PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = 
    		BROADCAST_ACTION_PREFIX + "PlaylistManager.action.CANCEL";

    /**
     * Action to broadcast when the playlist was successfully loaded
     */
    public static final String BROADCAST_PLAYLIST_LOADED = 
    		BROADCAST_ACTION_PREFIX + 
    		"PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Action to broadcast when the playlist was successfully expanded
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
    		BROADCAST_ACTION_PREFIX + 
    		"PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Action to broadcast when the playlist was successfully saved
     */
    public static final String BROADCAST_PLAYLIST_SAVED = 
    		BROADCAST_ACTION_PREFIX + 
    		"PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /**
     * Action to broadcast when the playlist could not be loaded
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
    		BROADCAST_ACTION_PREFIX + 
    		"PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Action to broadcast when loading, expanding or saving the playlist failed
     * or was cancelled
     */
    private static final String BROADCAST_ERROR = 
    		BROADCAST_ACTION_PREFIX + 
    		"PlaylistManager.broadcast.ERROR";

    /* 
     * Parameters (extras) about the playlist
     */

    /**
     * String parameter sent along with the broadcast intent. 
     * Contains the file name of the playlist
     */
    public static final String EXTRA_FILENAME =
            "quavonix.arabic.ws.PlaylistManager.extra.FILENAME";
    /**
     * Resource IDs of the four string arrays the EXPAND branch reads and passes to the expander in
     * this order: files, titles, descriptions, track types.
     */
    static final String EXTRA_FILES_RES_ID =
            "quavonix.arabic.ws.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "quavonix.arabic.ws.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "quavonix.arabic.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "quavonix.arabic.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Honoured only when the EXPAND intent's filename is not the empty string; the expanded
     * playlist is then written through savePlaylist.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
    		"quavonix.arabic.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * String parameter sent along with the broadcast intent. 
     * Contains the unique ID of the Playlist
     */
    public static final String EXTRA_PLAYLIST_ID =
    		"quavonix.arabic.ws.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Milliseconds a loaded file may age before it counts as STALE; zero or a negative value turns
     * the check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
    		"quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Carries PlaylistStatus.name() of the status at the moment of sending, on the NOT_LOADED and
     * ERROR broadcasts.
     */
    public static final String EXTRA_STATUS =
            "quavonix.arabic.ws.PlaylistManager.extra.STATUS";
    
    /**
     * Preferences file written by setStatus and read by readStatus, opened with mode 0 (private).
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFS = 
    		"quavonix.arabic.ws.Radio61823.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    
    /**
     * Returns the status last persisted by setStatus, or UNKNOWN when no status has been stored
     * yet; any ContextWrapper works, so activities can poll without binding to the service.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        SharedPreferences savedState;
        PlaylistStatus 	  status = PlaylistStatus.UNKNOWN;
        String 			  storedStatus;

        savedState = 
        		contextWrapper.getSharedPreferences(
        				PLAYLIST_MANAGER_SHARED_PREFS, 0);
        // The contains check sends a missing key straight to the UNKNOWN default without going
        // through valueOf.
        if (savedState != null && savedState.contains(PREF_STATUS)) {
        	storedStatus = savedState.getString(
        			PREF_STATUS, PlaylistStatus.UNKNOWN.name());
        	status = PlaylistStatus.valueOf(storedStatus);
        } 
        
        return status;
    }
    
    /**
     * Like the two helpers below, this compares only the persisted status, so it reports whatever
     * the latest setStatus stored, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
    	return (Radio61823_PlaylistManager.readStatus(contextWrapper) == 
    			PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus 	status = Radio61823_PlaylistManager.readStatus(contextWrapper);
    
    	return (status == PlaylistStatus.LOADING ||
    		    status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus 	status = Radio61823_PlaylistManager.readStatus(contextWrapper);
    
    	return (status == PlaylistStatus.SAVING ||
    		    status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Mirror of the persisted status, read by broadcastError and onDestroy; volatile makes writes
     * from the worker thread visible on the main thread.
     */
    private volatile 
    	             PlaylistStatus 		status;
    /**
     * Loader of the most recent load or save; onStartCommand and onDestroy mark it CANCELLED from
     * the main thread while the worker may still be inside load.
     */
    private volatile 
    				 Playlist.PlaylistLoader 		playlistFile;
    /**
     * Expander of the most recent EXPAND, kept in a field so a cancel request can reach it
     * mid-expansion.
     */
    private volatile 
    				 Playlist.PlaylistExpander 		expander;
    
    /**
     * Set by an ACTION_CANCEL intent in onStartCommand; the LOAD and EXPAND branches test it after
     * their long steps.
     */
    private volatile
     				 boolean				cancelled;
    
    private 
    android.support.v4.content.LocalBroadcastManager 	broadcastManager;
    
    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty; clients then read it through getCurrentPlaylist.
     */
    private static Playlist 	currentPlaylist;
    
    /**
     * Get the current playlist. This method should be used by the client to
     * get a reference to the playlist after either the BROADCAST_PLAYLIST_LOADED
     * or BROADCAST_PLAYLIST_EXPANDED action has been received.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    public Radio61823_PlaylistManager() {
        super("Radio61823_PlaylistManager");
        // Starts as UNKNOWN in memory only; nothing is persisted until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Get the LocalBroadcastManager instance to send broadcasts
    	// to the activities that want to know when the playlist finishes loading.
    	broadcastManager = 
    		android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    
    @Override
    public void onDestroy() {
    	// A loader that is saving is left alone, so destroying the service does not flag an
    	// in-progress save; a pending or running load is marked CANCELLED for the worker to
    	// notice.
    	if (status != PlaylistStatus.SAVING && playlistFile != null	
    			&& (playlistFile.isPending() || playlistFile.isRunning())) {
    		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	} 
    	
    	// A pending or running expansion is cancelled as well, so the EXPAND branch ends in
    	// CANCELLED_EXPANDING.
    	if (expander != null && (expander.isRunning() || expander.isPending()))
    	{
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    /**
     * Runs on the main thread before IntentService queues the intent, so a CANCEL takes effect at
     * once instead of waiting behind the very job it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	int result;
    	
    	if (intent != null)
    	{
    		if(ACTION_CANCEL.equals(intent.getAction()) )
    		{
    			cancelled = true;
    			if(playlistFile != null)
    			{
    				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (expander != null)
    			{
    				expander.cancel();
    			}
    			stopSelf();
    		}
    	}
        // The CANCEL intent is still passed on and queued; its branch in onHandleIntent does
        // nothing.
        result = super.onStartCommand(intent, flags, startId);
        
        return result;
    }
    
    
    @Override
    protected void onHandleIntent(Intent intent) 
    {
    	String action;
    	
    	if (intent != null)
    	{
    		action = intent.getAction();
    		
    		if (ACTION_LOAD.equals(action)) 
    		{
    			final String filename;
    			final long   maxAge;
    	        // LOADING is persisted before the file is touched, so isLoadingOrExpanding is true
    	        // for the whole load.
    	        setStatus(PlaylistStatus.LOADING);
    	        filename = intent.getStringExtra(EXTRA_FILENAME);
    	        // Defaults to one day
    	        maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
    	        		86400000L);
    	        // A null or empty filename skips loading entirely and is reported as ERROR_LOADING
    	        // through the error broadcast.
    	        if (filename != null && !"".equals(filename)) 
    	        {
    	        	Playlist playlistFromFile = loadPlaylist(filename, maxAge);
    	        	// Cancellation is checked only after loading, because the cancel may arrive
    	        	// while load runs: the cancelled flag, a loader marked CANCELLED, or a
    	        	// cancelled expander from an earlier EXPAND all turn the outcome into
    	        	// CANCELLED_LOADING, even when a playlist was read.
    	        	if(!cancelled && 
    	        		!(playlistFile != null && playlistFile.isCancelled()) &&		// loader not cancelled
    	        		!(expander != null && expander.isCancelled()))				// expander not cancelled
    	        	{
    	        		if (playlistFromFile != null) 
    	        		{
    	        			if (playlistFromFile != null) {
    	        				Intent broadcastIntent = 
    	        						new Intent();
    	        				broadcastIntent.setAction(
    	        						BROADCAST_PLAYLIST_LOADED);
    	        				broadcastIntent.addCategory(
    	        						Intent.CATEGORY_DEFAULT);
    	        				// The playlist is published before the broadcast is sent, so a
    	        				// receiver that calls getCurrentPlaylist on LOADED gets this
    	        				// playlist.
    	        				Radio61823_PlaylistManager.setCurrentPlaylist(playlistFromFile);
    	        				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	        				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
    	        						playlistFromFile.id);
    	        				broadcastManager.sendBroadcast(broadcastIntent);
    	        			}
    	        		} 
    	        		else 
    	        		{
    	        			// Playlist not loaded
    	        			Intent broadcastIntent = new Intent();
    	        			broadcastIntent.setAction(
    	        					BROADCAST_PLAYLIST_NOT_LOADED);
    	        			broadcastIntent.addCategory(
    	        					Intent.CATEGORY_DEFAULT);
    	        			// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING as
    	        			// set by loadPlaylist, or still LOADING when the loader returned early
    	        			// after reporting failure.
    	        			broadcastIntent.putExtra(EXTRA_STATUS,
    	        					status.name());
    	        			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	        			broadcastManager.sendBroadcast(broadcastIntent);
    	        		}
    	        	} // if cancelled
    	        	else
    	        	{
    	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
    	        		broadcastError(filename, null);
    	        	}
    	        } 
    	        else 
    	        { // if filename was null or empty
    	            setStatus(PlaylistStatus.ERROR_LOADING);
    	        	broadcastError(filename, null);
    	        }
    	    } // Playlist Load Intent
    		else if (ACTION_EXPAND.equals(action)) 
    	    {
    	    	final Playlist			    playlist;
    	    	Playlist					    expandedPlaylist = null;
    	        final int						filesResId;
    	        final int						titlesResId;
    	        final int						descriptionsResId;
    	        final int						trackTypesResId;
    	        final String					playlistId;
    	        final String					filename;
    	        final boolean					saveAfterExpanding;
    	        
    	        // EXPANDING is persisted even if no playlist turns out to exist; each path below
    	        // that ends without an exception replaces it with a final status.
    	        setStatus(PlaylistStatus.EXPANDING);
    	        
    	        // Expansion works on the playlist published by the last LOAD or EXPAND, or set
    	        // through setCurrentPlaylist, so a load must have finished first.
    	        playlist = Radio61823_PlaylistManager.getCurrentPlaylist();
    	        if (playlist != null)
    	        {
    	        playlistId = playlist.id;
    	        filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    	        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    	        descriptionsResId = 
    	        		intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    	        trackTypesResId = 
    	        		intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    	        filename = intent.getStringExtra(EXTRA_FILENAME);
    	        saveAfterExpanding = 
    	        		!"".equals(filename) && 
    	        		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
    	        				false);
    	    	
    	    	// A cancel received before this point ends the job here, before any resources are
    	    	// read.
    	    	if (cancelled)
    	    	{
    	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	    		broadcastError(null, playlist.id);
    	    		return;
    	    	}
    	    	else if (playlist != null) 
    	        {
    	            Resources res = getResources();
    	            if (res != null) 
    	            {
    	            	// The expander takes its id and name from the current playlist, and below
    	            	// also its source, shuffle mode, repeat mode and owner class, before
    	            	// expand and build run.
    	            	expander = new Playlist.PlaylistExpander(
    	            			playlist.id,
    	            			playlist.name	/* name supplied in 
    	            			                   playlist file */
    	            			);
    	            	if( expander != null)
    	            	{
        	                // The arrays are fetched by the resource IDs from the intent extras
        	                // and passed to expand in the same order.
        	                String[] files = res.getStringArray(filesResId);
        	                String[] titles = res.getStringArray(titlesResId);
        	                String[] descriptions = 
        	                	res.getStringArray(descriptionsResId);
        	                String[] trackTypes = 
        	                	res.getStringArray(trackTypesResId);
        	                
        	                expander.source = playlist.source;
        	                expander.shuffleMode = playlist.shuffleMode;
        	                expander.repeatMode = playlist.repeatMode;
        	                expander.ownerClassName = playlist.ownerClassName;
        	                expandedPlaylist = 
        	                	expander.expand(files, titles, descriptions, trackTypes).build();
    	            	}
    	            }
    	        }
    	        // A cancel that reached the expander during expand takes precedence over any
    	        // result, so nothing is published.
    	        if (expander != null && expander.isCancelled())
    	        {
    	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	    		broadcastError(null, playlistId);
    	        }
    	        else if (expandedPlaylist != null) 
    	        {
    	        	setStatus(PlaylistStatus.EXPANDED);
    	        	// AudioService is handed the playlist the expansion started from, before
    	        	// currentPlaylist is replaced below.
    	        	AudioService.onPlaylistExpanded(playlist);
    	        	
    	        	if (expandedPlaylist != null) 
    	        	{
    	        		Intent broadcastIntent = 
        						new Intent();
        				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				Radio61823_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
        						expandedPlaylist.id);
        				broadcastManager.sendBroadcast(broadcastIntent);
    	        	}
    	        	// Saving runs after the EXPANDED broadcast within the same worker call, so the
    	        	// status moves on to SAVING and then to SAVED or ERROR_SAVING.
    	        	if (saveAfterExpanding)
    	        	{
    	        		savePlaylist(expandedPlaylist, filename);
    	        	}
    	        }
    	        else 
    	        {
    	            setStatus(PlaylistStatus.ERROR_EXPANDING);
    	        	broadcastError(null, playlistId);
    	        }
    	        }
    	        else
    	        { // no current playlist to expand
    	        	// Without a current playlist there is no id to report, so the error broadcast
    	        	// carries only the status.
    	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
    	        	broadcastError(null, null);
    	        }
    	    	
    	    }
    		else if (ACTION_SAVE.equals(action)) 
    	    {
    	    	final Playlist	    playlist;
    	    	final String 		filename;
    	    	
    	    	setStatus(PlaylistStatus.SAVING);
    	    	playlist = Radio61823_PlaylistManager.getCurrentPlaylist();
    	    	filename = intent.getStringExtra(EXTRA_FILENAME);
    	    	// Saves whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING itself
    	    	// when the playlist or filename is missing.
    	    	savePlaylist(playlist, filename);
    	    }
    	    else if (ACTION_CANCEL.equals(action)) 
    	    {
    	    	// Cancelling is handled in onStartCommand
    	    }
    	}
    }
    
	private void setStatus(PlaylistStatus status)
	{
		SharedPreferences savedState;
		SharedPreferences.Editor savedStateEditor;
		// The field is updated first, so a broadcast built right after sees the new value even
		// when the preferences cannot be opened.
		this.status = status;
		
		savedState = 
				this.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, 0);
		if (savedState != null) {
			savedStateEditor = savedState.edit();
			// commit writes synchronously on the worker thread, so the status is stored before the
			// next step sends any broadcast, and a receiver calling readStatus sees at least this
			// value.
			if (savedStateEditor != null) {
		    	// Write status
		    	savedStateEditor.putString(PREF_STATUS, status.name());
		    	
		    	// Save the state
		    	savedStateEditor.commit();	
			}
		}	
	}
	
	/**
	 * Loads the playlist from the given file, unless it is older than
	 * maxAgeMillisecs.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns null for every outcome except a fresh load; the reason is left in status for the
		// caller's broadcast.
		Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        
        if (playlistFile != null)
        {
        	try 
        	{
        		// now is taken before load, so the time spent reading the file does not add to its
        		// age.
        		long now = System.currentTimeMillis();
        		playlistFile.load(this, filename);
        		// Returns without changing status, leaving it at LOADING; the caller then sees the
        		// cancel flags or sends NOT_LOADED.
        		if (playlistFile.isCancelled() || playlistFile.hasFailed())
        		{
        			return playlist;
        		}
        		
	        	// With the default limit of 86400000 ms, a file stamped 3600000 ms before now is
	        	// FRESH and one stamped 90000000 ms before is STALE; a timestamp later than now
	        	// gives a negative age, which also counts as STALE.
	        	long age = now - playlistFile.timestamp;

	        	// Only need to check age if we have a maximum age
	        	if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
	        	{
	            	playlist = playlistFile.createPlaylist(this);
	            	setStatus(PlaylistStatus.FRESH);
		           	// AudioService is notified only for a fresh playlist, never for a stale one.
		           	AudioService.onPlaylistLoaded(playlist);
	        	}
	        	else
	        	{
	        		setStatus(PlaylistStatus.STALE);
	        	}
        	}
        	catch (FileNotFoundException ex) {
        		// FileNotFoundException is a subclass of IOException, so it must be caught first
        		// or the NOT_FOUND branch could never run.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	}
        	catch (IOException ex) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
				ex.printStackTrace();
        	}
        } 
    	
    	return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, a null filename or an empty filename each falls through to the
		// ERROR_SAVING report at the end.
		if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
			// The new loader wraps the playlist and replaces playlistFile, so a later CANCEL or
			// onDestroy refers to this save job.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				
			
				try 
		    	{	
		    		playlistFile.save(this, filename);
		    		setStatus(PlaylistStatus.SAVED);
		    	    
		    	    Intent broadcastIntent = new Intent();
		        	broadcastIntent.setAction(
		        					BROADCAST_PLAYLIST_SAVED);
		        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        	broadcastManager.sendBroadcast(broadcastIntent);
		        	// The return keeps success away from the error report below, which every
		        	// failure path shares, including an IOException from save.
		        	return;
		    	} 
		    	catch (IOException ex) 
		    	{
		    		ex.printStackTrace();
		    	} 
			}
    	} 
		setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	}
	
	/**
	 * One failure action serves all branches; the status extra, such as CANCELLED_LOADING or
	 * ERROR_SAVING, lets receivers tell cancellations from errors.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
		Intent i;
		i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

}
