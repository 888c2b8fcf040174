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

/**
 * <p>
 * An {@link IntentService} subclass for loading, expanding or saving a playlist
 * in a background thread. Interaction with the service is done by sending it
 * intents that specify what to do. When an action is complete, a local
 * broadcast is sent to notify other components in the app of the result.
 * </p>
 * <p>
 * The useful, action-related information for the LOAD, EXPAND and SAVE actions
 * is passed in the intent's extras. For the CANCEL action no extras are
 * required (or looked at); it is handled as soon as the intent arrives.
 * </p>
 * <p>
 * The status of the current task is kept in the application's
 * SharedPreferences so it can be read by other components.
 * </p>
 */
public class Radio61834_PlaylistManager extends IntentService
{
    /**
     * The action, broadcast and extra strings are the whole interface with senders and receivers,
     * so changing any of them breaks callers that use the old value.
     */
    private static final String ACTION_LOAD = "quavonix.arabic.ws.Radio61834.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "quavonix.arabic.ws.Radio61834.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "quavonix.arabic.ws.Radio61834.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "quavonix.arabic.ws.Radio61834.PlaylistManager.action.CANCEL";
    /**
     * Every action and broadcast string above starts with this prefix. The extra keys below use a
     * different prefix and do not.
     */
    private static final String ACTION_PREFIX = "quavonix.arabic.ws.Radio61834.PlaylistManager.";
    /**
     * This preferences file holds one key, "STATUS". Both setStatus and readStatus must use the
     * same file name and key.
     */
    private static final String PREFS_NAME = "quavonix.arabic.ws.Radio61834.PlaylistManager";

    public static final String BROADCAST_PLAYLIST_LOADED = "quavonix.arabic.ws.Radio61834.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "quavonix.arabic.ws.Radio61834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "quavonix.arabic.ws.Radio61834.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "quavonix.arabic.ws.Radio61834.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "quavonix.arabic.ws.Radio61834.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "quavonix.arabic.ws.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "quavonix.arabic.ws.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "quavonix.arabic.ws.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "quavonix.arabic.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "quavonix.arabic.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "quavonix.arabic.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Only a value greater than zero turns on the age check in loadPlaylist. A value of zero or
     * less accepts a file of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = "quavonix.arabic.ws.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "quavonix.arabic.ws.PlaylistManager.extra.STATUS";

    /**
     * The only loaded playlist. This reference is updated whenever a new
     * playlist has been loaded or expanded, so it can be used by the app
     * components.
     */
    private static Playlist loadedPlaylist;

    /**
     * Used to keep status of loading process. This is stored in the application
     * preference file so it can be consistent across application components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader used for loading and saving loadedPlaylist. Keeping it as an
     * object member so it can be cancelled if needed.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expander for a loadedPlaylist files
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * True if service has been cancelled, false otherwise
     */
    private volatile boolean cancelled;

    /**
     * The local broadcast manager to get this service to send messages to
     * broadcast receivers
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Basic constructor
     */
    public Radio61834_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio61834_PlaylistManager");
    }

    /* public static API for external interaction with this service */

    /**
     * Returns an intent that can be sent out to this service to load a
     * loadedPlaylist from a file.
     * 
     * @param ctx
     *            Context that is sending information to this service
     * @param filename
     *            name of the playlist file to load
     * @return Concrete {@link Intent} that can be fired via
     *         {@link Context#startService}
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        // Naming the class makes the intent explicit, so only this service receives it.
        Intent loadIntent = new Intent(ACTION_LOAD, null, ctx,
                Radio61834_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // This explicit zero overrides the one-day default that onHandleIntent uses when the extra
        // is absent. As a result, loads started here never report STALE.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return loadIntent;
    }

    /**
     * Prefix shared by the actions and broadcasts of this service.
     */
    public static String actionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Loads a {@link Playlist} from the specified filename and returns it
     * 
     * @param filename
     *            the name of the filename to load
     * @param maxAgeMillis
     *            max age of this loadedPlaylist, in milliseconds
     * @return the loaded {@link Playlist} if successful or null if loading
     *         failed for any reason; the status tells why the loading of the
     *         loadedPlaylist failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist loadedPlaylist = null;

        // The loader is kept in a volatile field so that onStartCommand and onDestroy can cancel
        // it from the main thread while this worker thread is loading.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long curMilli = System.currentTimeMillis();
                
                loader.load(this, filename);
                // If the loader was cancelled or failed without throwing, no status is set here.
                // The LOADING status set by the caller stays, and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // calculate age of loaded playlist based on the loader's timestamp
                    long millisElapsed = curMilli - loader.timestamp;

                    // if a non-zero max age has been passed in, check and bail out if past allowed age
                    if (maxAgeMillis > 0 && (millisElapsed < 0 || millisElapsed > maxAgeMillis))
                    {
                        // A negative age means the saved timestamp is later than now, and it is
                        // treated as stale. Example: maxAgeMillis 86,400,000 (one day) and a
                        // timestamp 25 hours old give an age of 90,000,000, which is STALE and
                        // returns null.
                        setStatus(PlaylistStatus.STALE);
                    } 
                    else
                    {
                        loadedPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService learns of the playlist here. This happens before
                        // onHandleIntent checks for cancellation and before the static
                        // loadedPlaylist is replaced.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } 
            catch (FileNotFoundException e)
            {
                // A missing file gets its own status, separate from other I/O errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // The local variable shadows the static field, so the static loadedPlaylist is not changed
        // here.
        return loadedPlaylist;
    }

    /**
     * Returns the status of the {@link PlaylistStatus} saved in the preferences
     * 
     * @param ctx
     *            a {@link ContextWrapper}, could be an activity or a service
     * @return the retrieved status
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE. valueOf throws IllegalArgumentException if the stored text is
        // not a PlaylistStatus name, so renaming a constant breaks values written under the old
        // name.
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Broadcasts an error message for the co-responding status of this service
     * 
     * @param filename
     *            filename, if any, error pertains to
     * @param playlistId
     *            playlistId, if any, this error pertains to
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status field is what gets reported, so callers must call setStatus before
        // broadcastError. Every caller here does.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        // Local broadcasts reach only receivers registered in this app's process.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Global accessor to set the playlist
     * 
     * @param loadedPlaylist
     *            Playlist that has already been loaded by another process and
     *            that needs to be saved to disk
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist)
    {
        // This static field is shared by every component in the process and has no
        // synchronization.
        Radio61834_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /* end of public static API for external interaction with this service */

    /**
     * Local method used to save a loadedPlaylist to disk
     * 
     * @param playlist
     *            Playlist that has already been loaded by another process and
     *            that needs to be saved to disk
     * @param filename
     *            filename to store the loadedPlaylist to
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Null or empty input is reported as ERROR_SAVING. The error broadcast may then carry no
        // filename.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing the loader field means a cancel that arrives now targets this save loader.
        // onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null)
        {
            try
            {
                loader.save(this, filename);
                // SAVED and the saved broadcast follow only if save returned without throwing.
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e)
            { // handle errors broadcasts
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the status of the {@link PlaylistStatus}
     * 
     * @param status
     *            the new status to set
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is set first for this instance's own broadcasts. commit() writes
        // synchronously, so readStatus elsewhere in the process sees the new value once this
        // returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Global accessor to return the loaded playlist
     * 
     * @return {@link Playlist} that has already been loaded
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Checks to see if this is expanding
     * 
     * @param ctx
     *            a {@link ContextWrapper}, could be an activity or a service
     * @return true if currently this is expanding a playlist, false otherwise
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        PlaylistStatus stat = readStatus(ctx);
        // These checks read the preferences, not the field, so they work without a service
        // instance.
        return (stat == PlaylistStatus.EXPANDING) ? true : false;
    }

    /**
     * Checks to see if this is loading
     * 
     * @param ctx
     *            a {@link ContextWrapper}, could be an activity or a service
     * @return true if currently this is loading or expanding a playlist, false
     *         otherwise
     */
    static boolean isLoading(ContextWrapper ctx)
    {
        PlaylistStatus stat = readStatus(ctx);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING) ? true
                : false;
    }

    /**
     * Checks to see if this is saving
     * 
     * @param ctx
     *            a {@link ContextWrapper}, could be an activity or a service
     * @return true if currently this is saving or expanding a playlist, false
     *         otherwise
     */
    static boolean isSaving(ContextWrapper ctx)
    {
        PlaylistStatus stat = readStatus(ctx);
        return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING) ? true : false;
    }

    /**
     * Called when this service is being initialized
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast in this class depends on this being set before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancelling the loader only marks its state. A running expander is cancelled in every
        // case.
        if (status != PlaylistStatus.SAVING && loader != null)
        { // take no chances cancelling a save!
            if (loader.isPending() || loader.isRunning())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Handles an intent sent to this service
     * 
     * @param intent
     *            the intent passed in as an action
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is written before the filename is checked, so even a rejected intent
                // briefly shows LOADING.
                setStatus(PlaylistStatus.LOADING);
                Playlist loadedPlaylist = null;

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, a file older than one day is reported as STALE.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } 
                else
                {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // if service has been cancelled or a loader or expander has been cancelled
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()))
                    {
                        // Cancellation takes priority over a successful load, and the static
                        // playlist is then left unchanged. An already-cancelled expander still
                        // held in the field also counts as cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (loadedPlaylist != null)
                        { // playlist has been updated
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on a successful, uncancelled
                            // load, and before the broadcast is sent.
                            Radio61834_PlaylistManager.loadedPlaylist = loadedPlaylist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    loadedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        } 
                        else
                        { // playlist has not been loaded or updated
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Possible statuses here are STALE, NOT_FOUND, ERROR_LOADING, or
                            // LOADING when the loader failed or was cancelled without throwing.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcastIntent);                        
                        }
                    }
                }
            } 
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;

                // Expansion works on the playlist from an earlier load, read once into a local
                // variable so later changes to the static field do not affect this run.
                Playlist incomingPlaylist = loadedPlaylist;
                if (incomingPlaylist != null)
                {
                    String incomingId = incomingPlaylist.id; // for error broadcasts
                    
                    // A missing resource extra defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException. Nothing here catches it, so all four ids must
                    // be supplied.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    // retrieve expansion's save filename
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveExpandedPlaylist = !"".equals(saveFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    // if service has been cancelled
                    if (cancelled)
                    {
                        // This cancel is checked before any expansion work starts.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incomingPlaylist.id);
                        return;
                    }
                    else if (incomingPlaylist != null)
                    {
                        // retrieve the resources we need to expand our playlist with
                        Resources res = getResources();
                        if (res != null)
                        {
                            // The expander is stored in the field so that onStartCommand can
                            // cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(incomingPlaylist.id,
                                    incomingPlaylist.name);
                            if (expander != null)
                            {
                                // string arrays for files, titles, descriptions
                                // and track types
                                String[] filesArr = res.getStringArray(filesResId);
                                String[] titlesArr = res.getStringArray(titlesResId);
                                String[] descriptionsArr = res.getStringArray(descriptionsResId);
                                String[] trackTypesArr = res.getStringArray(trackTypesResId);
                                
                                // The id and name go through the constructor. The remaining
                                // header fields are copied from the incoming playlist.
                                expander.source = incomingPlaylist.source;
                                expander.shuffleMode = incomingPlaylist.shuffleMode;
                                expander.repeatMode = incomingPlaylist.repeatMode;
                                expander.ownerClassName = incomingPlaylist.ownerClassName;

                                expandedPlaylist = expander
                                        .expand(filesArr, titlesArr, descriptionsArr, trackTypesArr)
                                        .build();
                            }
                        }
                    }
                    
                    // if expander has been cancelled
                    if (expander != null && expander.isCancelled())
                    {
                        // A cancelled expander takes priority over any expansion result.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incomingId);
                    }
                    // if playlist expansion succeeded
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, not
                        // expandedPlaylist.
                        AudioService.onPlaylistExpanded(incomingPlaylist);
                        
                        if (expandedPlaylist != null)
                        { // playlist has been updated
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is replaced before the broadcast, so receivers
                            // calling getLoadedPlaylist get the expanded playlist.
                            Radio61834_PlaylistManager.loadedPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                        // save loadedPlaylist if option was checked
                        if (saveExpandedPlaylist)
                            savePlaylist(expandedPlaylist, saveFilename);                     
                    } 
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, incomingId);
                    }                    
                } 
                else
                { // tried to expand a loadedPlaylist that does not exist
                    // This happens when EXPAND arrives before any load or setLoadedPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } 
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is written before validation. savePlaylist then reports ERROR_SAVING if
                // the static playlist is null.
                setStatus(PlaylistStatus.SAVING);

                Playlist thePlaylist = loadedPlaylist;

                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(thePlaylist, saveFilename);
            } 
            else if (ACTION_CANCEL.equals(action))
            { // cancelling is done in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // Cancel is handled here on the main thread rather than in the worker's queue, where
            // it would wait behind the task it is meant to stop. This is why the fields it touches
            // are volatile.
            if (ACTION_CANCEL.equals(action))
            {
                // Nothing in this class resets the flag, so this instance reports every later
                // intent as cancelled.
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
