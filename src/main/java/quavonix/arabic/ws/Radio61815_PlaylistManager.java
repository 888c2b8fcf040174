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

import static quavonix.arabic.ws.PlaylistStatus.*;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread. Results are sent as local broadcasts.
 * @see IntentService
 */
public class Radio61815_PlaylistManager extends IntentService {

    /** Current status of this intent service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Prefix of the actions and broadcasts handled by this service.
     */
    private static final String actionPrefix = "quavonix.arabic.ws.Radio61815.PlaylistManager.";

    /**
     * Actions are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
     * "action.CANCEL". Broadcasts use the prefix plus "broadcast.". A receiver or sender must
     * build names from the same prefix, or nothing will match.
     */
    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Action of the broadcast sent when the playlist has been expanded.
     */
    /* package */ static final String PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Action of the broadcast sent when the playlist has been loaded.
     */
    /* package */ static final String PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
    /**
     * Action of the broadcast sent when the playlist has not been loaded.
     */
    /* package */ static final String PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Action of the broadcast sent when the playlist has been saved.
     */
    /* package */ static final String PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
    /**
     * Action of the broadcast sent on an error in loading, expanding, or saving the playlist.
     */
    /* package */ static final String PLAYLIST_ERROR = actionPrefix + "broadcast.ERROR";
    /**
     * Extra holding the filename for a Playlist. This extra may accompany
     * {@link #PLAYLIST_LOADED} or {@link #PLAYLIST_SAVED}.
     */
    /* package */  static final String EXTRA_FILENAME =
            "quavonix.arabic.ws.PlaylistManager.extra.FILENAME";
    /**
     * Extra for the time to wait before declaring the playlist stale.
     * This extra may accompany the load action intent.
     */
    private static final String EXTRA_MAX_AGE_MILLISEC =
            "quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Extra for the status associated with a not loaded or error playlist.
     * This extra will accompany broadcasts for
     * {@link #PLAYLIST_NOT_LOADED} or {@link #PLAYLIST_ERROR}.
     */
    /* package */ static final String EXTRA_STATUS =
            "quavonix.arabic.ws.PlaylistManager.extra.STATUS";
    /**
     * Extra for the playlist. This extra will accompany broadcasts
     * for {@link #PLAYLIST_LOADED}, {@link #PLAYLIST_EXPANDED}
     * or {@link #PLAYLIST_ERROR}. In case of error, it will be the identifier of
     * the playlist that was being expanded.
     */
    /*package*/ static final String EXTRA_PLAYLIST_ID =
            "quavonix.arabic.ws.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Extra used to indicate if playlist should be saved after expanding.
     */
    private static final String EXTRA_SAVE_AFTER
            = "quavonix.arabic.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Extra holding resource ID for list of files in the playlist.
     */
    private static final String EXTRA_FILES_RES_ID
            = "quavonix.arabic.ws.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Extra holding resource ID for list of titles in the playlist.
     */
    private static final String EXTRA_TITLES_RES_ID
            = "quavonix.arabic.ws.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Extra holding resource ID for list of descriptions in the playlist.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "quavonix.arabic.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Extra holding resource ID for list of track types in the playlist.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "quavonix.arabic.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Default shared preferences filename for the playlist manager.
     */
    private static final String sharedPrefsName =
            actionPrefix.substring(0, actionPrefix.length() - 1);
    /**
     * Shared preference key for last known status of the playlist manager.
     */
    private static final String statusKey = "STATUS";
    /** Current playlist
     */
    private static Playlist currentPlaylist = null;
    /**
     * Local broadcast manager
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Playlist loader object.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
     * onHandleIntent assigns it on the worker thread. The same applies to loader and cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    /** Flag to cancel creation of the playlist. */
    private volatile boolean cancelled;

    /**
     * The name is the name of the worker thread that runs onHandleIntent.
     */
    public Radio61815_PlaylistManager() {
        super("Radio61815_PlaylistManager");
    }

    /**
     * Loads the playlist.
     *
     * @param fileName the file with all the information in it for building the playlist
     * @param maxAge
     * the maximum number of milliseconds allowed since the playlist was last created
     * before declaring the playlist stale. When stale, the status is set to STALE.
     * @return the new playlist, or @{code null} if it could not be created due to loading
     * or I/O problems or because it is "stale".
     */
    @SuppressWarnings("SameParameterValue")
    private Playlist loadPlaylist(
            String fileName, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;                                   // sanity check
        Playlist result = null;
        try {
            // The time is taken before loading, so age is measured from the start of the load, not
            // its end.
            final long now = System.currentTimeMillis();
            loader.load(this, fileName);
            // A cancelled or failed load returns null without touching status, so status stays as
            // the caller left it.
            if (loader.isCancelled() || loader.hasFailed()) return result;
            final long age = now - loader.timestamp;
            // A maxAge of 0 or less turns the staleness check off. A timestamp in the future
            // (negative age) also counts as stale. Example: maxAge 86400000 with a timestamp 25
            // hours old gives age 90000000, which is more than maxAge, so the status is STALE.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                result = null;
                setStatus(STALE);
            } else {
                result = loader.createPlaylist(this);
                setStatus(FRESH);
                // AudioService is told about the playlist only after the status is FRESH.
                AudioService.onPlaylistLoaded(result);
            }
        } catch (FileNotFoundException fnfe) {
            result = null;
            setStatus(NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            result = null;
            setStatus(ERROR_LOADING);
        }
        return result;
    }

    /**
     * Read persistent status of the playlist manager.
     *
     * @param context context with which to read prefs
     * @return the current status of the manager, by default UNKNOWN
     * if not available
     */
    /*package for view*/
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = UNKNOWN;
        // This reads the status saved by setStatus, not the instance field. That lets static
        // callers query it without a running service.
        final SharedPreferences prefs = context.getSharedPreferences(
                sharedPrefsName, Context.MODE_PRIVATE);
        // The literal "STATUS" must match statusKey. valueOf throws IllegalArgumentException if
        // the stored string is not the name of a PlaylistStatus constant.
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Broadcast the current playlist manager error status.
     *
     * @param file        name of the file that was being saved or loaded
     * @param displayName ID of the playlist that was being expanded
     */
    private void broadcastError(String file, String displayName) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends whatever status is current, so callers must call setStatus before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (file != null) {
            intent.putExtra(EXTRA_FILENAME, file);
        }
        if (displayName != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, displayName);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     *
     * @param newPlaylist the new current playlist
     */
    /*package-access*/
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Save the current playlist given a filename.
     *
     * @param playlist the playlist to save
     * @param fileName the filename to save to
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty fileName, skips the save and falls through to the
        // ERROR_SAVING path below.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(SAVING);
            // Replacing loader here is what lets onDestroy see that a save is running. onDestroy
            // does not cancel while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, fileName);
                setStatus(SAVED);
                final Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // use common code below
            }
        }
        // Reached for invalid arguments or when the save throws IOException.
        setStatus(ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Update persistent status of the playlist manager.
     *
     * @param value the new status for the playlist
     */
    private void setStatus(PlaylistStatus value) {
        // The volatile field is updated first, then persisted. commit() writes synchronously, so
        // readStatus sees the new value once this method returns.
        status = value;
        final SharedPreferences prefs = getSharedPreferences(
                sharedPrefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(statusKey, status.name());
                edit.commit();
            }
        }
    }

    /**
     * @return the currently stored playlist
     */
    /*package*/
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return true if playlist is in expansion mode, false otherwise
     */
    /*package*/
    static boolean isExpanding(ContextWrapper context) {
        // Like the checks below, this goes by the persisted status, so it works from any component
        // holding a context.
        return readStatus(context) == EXPANDING;
    }

    /**
     * @return true if playlist is loading or expanding, false otherwise
     */
    /*package*/
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    /**
     * @return true if playlist is saving or expanding, false otherwise
     */
    /*package*/
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    /**
     * Create an Intent to be used with {@link #startService(Intent)} that loads a playlist.
     * This method can be used without having to create a new instance of this class.
     *
     * @param context
     * the context used to build the intent
     * @param filename
     * Name of the playlist file to load.
     */
    /*package-access*/
    static Intent createLoadIntent(Context context,
                                   String filename) {
        // This action string must stay equal to the one compared in onHandleIntent.
        final Intent intent = new Intent(
                actionPrefix + "action.LOAD",
                null, context, Radio61815_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a maximum age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISEC, (long) 0);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save that is in progress is not cancelled, so the file write can finish.
        if (status != SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called when the service receives an intent using {@link #startService(android.content.Intent)}
     * to perform a background action. Background action includes:
     * <ul>
     * <li>Expanding the playlist into a proper playlist
     * <li>Saving the playlist
     * <li>Loading a playlist from a file
     * </ul>
     * All of these take time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents that are null or have no action are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (("" + actionPrefix + "action.LOAD").equals(action)) {
                    setStatus(LOADING);
                    final String fileName
                            = intent.getStringExtra(EXTRA_FILENAME);
                    final long ageInMilliseconds =
                            intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC, 86400000);
                    if (fileName == null || "".equals(fileName)) {
                        setStatus(ERROR_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        final Playlist newPlaylist = loadPlaylist(fileName, ageInMilliseconds);
                        // Cancellation is tested before the null result, because a cancelled load
                        // also returns null. A cancelled load therefore reports CANCELLED_LOADING,
                        // not PLAYLIST_NOT_LOADED.
                        if (cancelled ||
                                (loader != null && loader.isCancelled()) ||
                                expander != null && expander.isCancelled()) {
                            setStatus(CANCELLED_LOADING);
                            broadcastError(fileName, null);
                        }
                        else if (newPlaylist == null) {
                            // EXTRA_STATUS carries whatever status loadPlaylist left, such as
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            final Intent loadIntent = new Intent();
                            loadIntent.setAction(PLAYLIST_NOT_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadIntent.putExtra(EXTRA_STATUS, status.name());
                            loadIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcaster.sendBroadcast(loadIntent);
                        } else {
                            final String playlistID = newPlaylist.id;
                            if (newPlaylist != null) {
                                final Intent loadIntent = new Intent();
                                loadIntent.setAction(PLAYLIST_LOADED);
                                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field outlives this service instance within the
                                // process. It is set before the broadcast, so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist
                                        = newPlaylist;
                                loadIntent.putExtra(EXTRA_FILENAME, fileName);
                                loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
                                broadcaster.sendBroadcast(loadIntent);
                            }
                        }
                    }
                } else if (("" + actionPrefix + "action.EXPAND").equals(action)) {
                    // EXPAND works on the playlist already loaded. With none loaded, it reports
                    // ERROR_EXPANDING without a filename or ID.
                    setStatus(EXPANDING);
                    final Playlist currPlaylist
                            = currentPlaylist;
                    if (currPlaylist == null) {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, null);
                    } else {
                        final String playlistID
                                = currPlaylist != null
                                ? currPlaylist.id
                                : null;
                        // Missing resource extras default to 0. 0 is never a valid resource ID, so
                        // getStringArray would throw Resources.NotFoundException for it.
                        final int fileArrayNameID
                                = intent.getIntExtra(Radio61815_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                        final int titleArrayNameID
                                = intent.getIntExtra(Radio61815_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                        final int descriptionArrayNameID
                                = intent.getIntExtra(Radio61815_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypeArrayNameID
                                = intent.getIntExtra(Radio61815_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String fileName
                                = intent.getStringExtra(Radio61815_PlaylistManager.EXTRA_FILENAME);
                        // An empty fileName disables saving. A null fileName does not, and
                        // savePlaylist then reports ERROR_SAVING.
                        final boolean saveP = !"".equals(fileName) &&
                                intent.getBooleanExtra(
                                        Radio61815_PlaylistManager.EXTRA_SAVE_AFTER, false);
                        Playlist expandedPlaylist = null;

                        // expand the playlist from the resource arrays and broadcast the result

                        if (cancelled) {
                            setStatus(CANCELLED_EXPANDING);
                            broadcastError(null, currPlaylist.id);
                            return;
                        } else if (currPlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(
                                        currPlaylist.id,
                                        currPlaylist.name);
                                if (expander != null) {
                                    final String[] filesArray
                                            = res.getStringArray(fileArrayNameID);
                                    final String[] titlesArray
                                            = res.getStringArray(titleArrayNameID);
                                    final String[] descriptionsArray
                                            = res.getStringArray(descriptionArrayNameID);
                                    final String[] trackTypesArray
                                            = res.getStringArray(trackTypeArrayNameID);
                                    // The header fields are copied from the loaded playlist onto the
                                    // expander before expand runs.
                                    expander.source = currPlaylist.source;
                                    expander.shuffleMode = currPlaylist.shuffleMode;
                                    expander.repeatMode = currPlaylist.repeatMode;
                                    expander.ownerClassName = currPlaylist.ownerClassName;
                                    expandedPlaylist = expander.expand(
                                            filesArray,
                                            titlesArray,
                                            descriptionsArray,
                                            trackTypesArray)
                                            .build();
                                }
                            }
                        }
                        // This check comes after the expansion, so a cancel that arrives during
                        // expand wins over any result.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(CANCELLED_EXPANDING);
                            broadcastError(null, playlistID);
                        } else if (expandedPlaylist != null) {
                            setStatus(EXPANDED);
                            // AudioService is notified before currentPlaylist is replaced with the
                            // expanded one.
                            AudioService.onPlaylistExpanded(currPlaylist);
                            if (expandedPlaylist != null) {
                                final Intent expandIntent = new Intent();
                                expandIntent.setAction(PLAYLIST_EXPANDED);
                                expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before broadcasting, so receivers read the expanded
                                // playlist.
                                currentPlaylist = expandedPlaylist;
                                expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(expandIntent);
                            }
                            // Saving runs after the EXPANDED broadcast. It moves the status on to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            if (saveP) {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            setStatus(ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                } else if (("" + actionPrefix + "action.SAVE").equals(action)) {
                    // With no current playlist loaded, savePlaylist reports ERROR_SAVING.
                    setStatus(SAVING);
                    final Playlist currPlaylist = currentPlaylist;
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    this.savePlaylist(currPlaylist, fileName);
                } else if (("" + actionPrefix + "action.CANCEL").equals(action)) {
                    // nothing to do here
                }
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can stop work that
        // onHandleIntent is doing for an earlier intent. The CANCEL intent is still queued and
        // does nothing there. The cancelled flag is never reset, so any later LOAD or EXPAND on
        // this instance reports cancellation.
        if (intent != null
                && ("" + actionPrefix + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The super call is still required so that every intent, CANCEL included, is queued for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
