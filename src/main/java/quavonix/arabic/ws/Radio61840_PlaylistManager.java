/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a playlist file through
 * Playlist.PlaylistLoader. EXPAND builds a fuller playlist from four string-array resources with
 * Playlist.PlaylistExpander. SAVE writes the current playlist back out through a loader. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so other components
 * can poll it through the static readStatus helpers, and each reports its outcome as a
 * LocalBroadcastManager broadcast. The result is kept in the static currentPlaylist, which EXPAND
 * and SAVE then read, so EXPAND needs an earlier LOAD or setCurrentPlaylist call. CANCEL is
 * handled on the main thread in onStartCommand, which flags the running loader or expander while
 * onHandleIntent is still busy.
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

// This class is responsible for loading and expanding playlists.
// It can also save playlists.

public class Radio61840_PlaylistManager extends IntentService
{
    /**
     * Intent actions accepted by onHandleIntent; CANCEL is acted on earlier, in onStartCommand,
     * and ignored when it later reaches the queue.
     */
    public static final String ACTION_PREFIX = "quavonix.arabic.ws.Radio61840.PlaylistManager.";
    public static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Local broadcast actions that report outcomes; ERROR and NOT_LOADED carry the PlaylistStatus
     * name in EXTRA_STATUS so receivers can tell the causes apart.
     */
    public static final String BROADCAST_ERROR            = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED   = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Extras use a prefix without the "Radio61840" part
    public static final String EXTRA_MAX_AGE_MILLISECS      = "quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME               = "quavonix.arabic.ws.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID           = "quavonix.arabic.ws.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID          = "quavonix.arabic.ws.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID    = "quavonix.arabic.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID     = "quavonix.arabic.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID            = "quavonix.arabic.ws.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING   = "quavonix.arabic.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS                 = "quavonix.arabic.ws.PlaylistManager.extra.STATUS";

    /**
     * Static, so it is shared by every service instance and by callers of getCurrentPlaylist and
     * setCurrentPlaylist; it is replaced only on a successful load or expand.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Last status passed to setStatus; broadcastError reads this field, so a failure status must
     * be set before an error broadcast.
     */
    private volatile PlaylistStatus status;
    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Set by a CANCEL intent and never reset within this instance, so afterwards every LOAD
     * reports a cancel and every EXPAND stops before expanding.
     */
    private volatile boolean cancelRequested;

    // Returns a reference to the current playlist. Returns null if no current playlist.
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Returns true if the stored PlaylistManager Playlist Status indicates the playlist is loading or expanding.
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        // Checks the persisted status rather than the field, so it works from any component
        // without a running service instance.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    // Returns true if the stored PlaylistManager Playlist Status indicates the playlist is expanding.
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    // Returns true if the stored PlaylistManager Playlist Status indicates the playlist is saving or expanding.
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // Sets the current playlist.
    static void setCurrentPlaylist(Playlist playlist) { Radio61840_PlaylistManager.currentPlaylist = playlist; }

    // Builds an Intent that can be used to request a LOAD action from PlaylistManager.
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so a successfully read
        // file is accepted whatever its timestamp.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio61840_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Reads the stored status of the playlist
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Same preferences file and STATUS key that setStatus writes.
        SharedPreferences sharedPreferences = context.getSharedPreferences("quavonix.arabic.ws.Radio61840.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPreferences!=null) {
            String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // Parsed only when the key exists; Enum.valueOf throws IllegalArgumentException for a
            // stored name that matches no PlaylistStatus constant.
            if(sharedPreferences.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(statusName);
            }
        }
        return playlistStatus;
    }

    public Radio61840_PlaylistManager() {
        super("Radio61840_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running so a write is not cut short; a load or any
        // expander still in progress is marked cancelled.
        if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // IntentService handles intents one at a time on its worker thread, so a CANCEL queued
            // there would wait behind the work it should stop; it is therefore acted on here, on
            // the main thread.
            if(ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelRequested = true;
                if(loader!=null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The superclass still queues this CANCEL intent, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24*60*60*1000 = 86,400,000 ms applies only when the extra is
                // absent; createLoadIntent always sets 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 1 day

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is tested first because a cancelled loader also yields a null
                    // playlist, which would otherwise be reported as NOT_LOADED.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // A null playlist here carries whatever status loadPlaylist left behind,
                        // such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            Radio61840_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A null or empty filename is rejected without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on whatever the last LOAD or setCurrentPlaylist left; with no playlist the
                // action ends as ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // The default of 0 is not a valid resource id, so callers must supply all four
                    // array ids or getStringArray throws Resources.NotFoundException.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false))
                        saveAfterExpanding = true;
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if(resources != null) {
                            // Stored in the field so a CANCEL can reach it; source, shuffle,
                            // repeat and owner settings are copied from the loaded playlist, and
                            // the tracks are built from the four arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id,playlist.name);
                            if(expander!=null) {
                                String [] files = resources.getStringArray(filesResourceId);
                                String [] titles = resources.getStringArray(titlesResourceId);
                                String [] descriptions = resources.getStringArray(descriptionsResourceId);
                                String [] trackTypes = resources.getStringArray(trackTypesResourceId);
                                expander.source = playlist.source;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expander.ownerClassName = playlist.ownerClassName;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion takes precedence over any result that was built.
                    if(expander!=null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is swapped and receives the
                        // playlist as it was before expansion.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null){
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio61840_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding)
                            savePlaylist(expandedPlaylist,filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared current playlist; a null playlist or a missing filename ends as
                // ERROR_SAVING.
                savePlaylist(Radio61840_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing because onStartCommand() already took care of this.
            }
        }
    }

    // Loads a playlist from the specified filename.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can cancel it while load runs.
        loader = new Playlist.PlaylistLoader();
        // Local variable that collects outcomes still to be recorded after the try; the FRESH case
        // sets its status directly.
        PlaylistStatus status = null;

        if (loader != null)
        {
            try
            {
                // Sampled before reading, so the age is measured against the moment the load
                // started.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                // Cancel or failure leaves the stored status unchanged here; onHandleIntent
                // decides what to report.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // PlaylistLoader has been cancelled or an error occurred
                    playlist = null;
                }
                else
                {
                    long ageMillisecs = now - loader.timestamp;
                    // Example: maxAge 86,400,000, now 1,000,000,000 and timestamp 999,000,000 give
                    // an age of 1,000,000, which is fresh. A timestamp ahead of now gives a
                    // negative age and also counts as STALE, while a maxAge of 0 or less skips the
                    // check.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
                    {
                        status = PlaylistStatus.STALE;
                    }
                    else
                    {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // Caught before its superclass IOException so that a missing file is reported
                // apart from other read errors.
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
        }

        if (status != null) {
            setStatus(status);
        }
        return(playlist);
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Starts true and is cleared only after a successful save and broadcast, so failed input
        // or an IOException falls through to the error report.
        boolean errored = true;
        if(playlist!=null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; onDestroy sees status SAVING and leaves this loader
            // running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this,filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME,filename);
                broadcaster.sendBroadcast(broadcastIntent);
                errored = false;
            }catch(IOException ex){
                ex.printStackTrace();
            }
        }
        if(errored){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // commit writes synchronously, so readStatus sees the new value as soon as this returns.
        SharedPreferences sharedPreferences = this.getSharedPreferences("quavonix.arabic.ws.Radio61840.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPreferences!=null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor!=null){
                editor.putString("STATUS",status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports this.status, so each caller sets the failure status first.
        broadcastIntent.putExtra(EXTRA_STATUS,status.name());
        if(filename!=null)
            broadcastIntent.putExtra(EXTRA_FILENAME,filename);
        if(playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
