/*
 * Loads, expands and saves playlists on the IntentService worker thread. Each step's status is
 * stored in shared preferences, and each outcome is reported as a local broadcast. onHandleIntent
 * handles LOAD, EXPAND and SAVE one intent at a time. EXPAND and SAVE both work from the static
 * lastPlaylist, so an expansion needs an earlier successful load, expansion or setLastPlaylist
 * call. CANCEL is acted on in onStartCommand on the main thread: it sets a flag and cancels the
 * current loader or expander, and onHandleIntent checks that state once the work returns. The
 * static status helpers read the stored status, so other components can poll it without a service
 * instance.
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

public class Radio61818_PlaylistManager extends IntentService {

    /**
     * Replaced by every load and save. It is volatile because onStartCommand and onDestroy read it
     * on the main thread while onHandleIntent assigns it on the worker thread.
     */
    private volatile PlaylistLoader loader;

    /**
     * Expansion of the last playlist to load
     */
    private volatile PlaylistExpander expander;
    /**
     * Assigned in onCreate, so every broadcast below depends on the service having been created;
     * results stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Status of all operations handled by this service
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL request, and nothing in this class clears it, so every later LOAD or EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Last playlist to have been either loaded or expanded
     */
    private static Playlist lastPlaylist;

    public Radio61818_PlaylistManager() {
        super("Radio61818_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in load, so a saved playlist of any age is
     * accepted; without this extra onHandleIntent would use one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio61818_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the prefix shared by the action and broadcast names; extra keys use a different
     * prefix.
     */
    public static String getPrefix() {
        return PLAYLISTMANAGER_PREFIX;
    }

    /**
     * Returns the playlist, or null when the loader was cancelled or failed, or the file is stale,
     * missing or unreadable. On cancel or failure it returns without writing a status, so the
     * LOADING set by onHandleIntent stays stored. Every other outcome writes its own status.
     */
    private Playlist load(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistLoader();

        if (loader != null) {
            PlaylistStatus newStatus;
            try {
                // The age is measured from the moment before the file is read.
                long before = System.currentTimeMillis();

                loader.load(Radio61818_PlaylistManager.this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }

                // Current time minus the loader's timestamp gives the playlist's age
                long diff = before - loader.timestamp;
                // Example: with maxAge 86400000 and a timestamp 90000000 ms before the start, diff
                // exceeds maxAge and the result is STALE. A negative diff, meaning a timestamp
                // later than the start, is also stale. A maxAge of 0 or less skips the test.
                if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
                    newStatus = PlaylistStatus.STALE;
                    setStatus(newStatus);
                    return null;
                }

                playlist = loader.createPlaylist(Radio61818_PlaylistManager.this);

                newStatus = PlaylistStatus.FRESH;
                setStatus(newStatus);

                // AudioService hears of the load before onHandleIntent sends PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Reached only after an exception. The null result makes onHandleIntent send
            // PLAYLIST_NOT_LOADED carrying this status.
            setStatus(newStatus);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The status extra is taken from the status field, so every caller sets the status first;
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /*package*/
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING. Otherwise it wraps
     * the playlist in a new loader, writes it, and sends PLAYLIST_SAVED or, on IOException,
     * ERROR_SAVING.
     */
    private void save(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While SAVING is stored, onDestroy leaves the loader alone, so the service stopping does
        // not cancel a save in progress.
        setStatus(PlaylistStatus.SAVING);

        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(Radio61818_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus newstatus) {
        status = newstatus;
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newstatus.name());
                editor.commit();
            }
        }
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * This and the next two helpers compare the last stored value, not whether the service is
     * alive; for example, LOADING stays stored after a load that returned early on failure.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus readStatus = readStatus(cw);
        return (readStatus == PlaylistStatus.LOADING) || (readStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus readStatus = readStatus(cw);
        return (readStatus == PlaylistStatus.SAVING) || (readStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to run on, but a pending or running load and any expansion
        // are cancelled as the service goes away.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent the max age defaults to one day; createLoadIntent passes
                // 0 instead.
                final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECONDS);
                // LOADING is already stored, so an empty or missing filename replaces it with
                // ERROR_LOADING before broadcasting.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = load(filename, maxage);

                // Three cancel sources are checked in turn: the service flag, the loader's own
                // state, and an expander left over from an earlier EXPAND. Any of them yields
                // CANCELLED_LOADING and an error broadcast, even if a playlist was read.
                if (!cancelled) {
                    if ((loader == null) || !loader.isCancelled()) {
                        if ((expander == null) || !expander.isCancelled()) {
                            if (playlist != null) {
                                if (playlist != null) {
                                    Intent newintent = new Intent();
                                    newintent.setAction(BROADCAST_PLAYLIST_LOADED);
                                    newintent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // lastPlaylist is updated only on this success path, before
                                    // the broadcast goes out.
                                    lastPlaylist = playlist;
                                    newintent.putExtra(EXTRA_FILENAME, filename);
                                    newintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                    broadcastManager.sendBroadcast(newintent);
                                }
                            } else {
                                // Without a cancel, a null playlist means the load was stale,
                                // missing, unreadable or failed; the status extra carries whatever
                                // value is stored at that point.
                                Intent newintent = new Intent();
                                newintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                newintent.addCategory(Intent.CATEGORY_DEFAULT);

                                newintent.putExtra(EXTRA_STATUS, status.name());
                                newintent.putExtra(EXTRA_FILENAME, filename);
                                broadcastManager.sendBroadcast(newintent);
                            }
                        } else {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = lastPlaylist;
                if (source != null) {
                    Playlist playlist = null;
                    final String playlistId = source.id;
                    // The four string-array resource ids come from the intent and default to 0
                    // when absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the save flag set and a filename other than the empty string. A
                    // null filename passes this test and is then rejected inside save with
                    // ERROR_SAVING.
                    boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A CANCEL handled earlier in this instance stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new PlaylistExpander(source.id, source.name);
                            if (expander != null) {
                                final String[] urls = res.getStringArray(filesResId);
                                final String[] expandedTitles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copies the source header into the expander before the expanded
                                // items are added.
                                expander.shuffleMode = source.shuffleMode;
                                expander.repeatMode = source.repeatMode;
                                expander.source = source.source;
                                expander.ownerClassName = source.ownerClassName;
                                playlist = expander.expand(urls, expandedTitles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel that arrives during expansion
                    // discards the result even if one was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the source playlist. lastPlaylist is then replaced
                        // by the expanded one, so a following EXPAND would start from the expanded
                        // result.
                        AudioService.onPlaylistExpanded(source);

                        if (playlist != null) {
                            Intent newintent = new Intent();
                            newintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            newintent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
                            newintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(newintent);
                        }

                        // The save runs after the EXPANDED broadcast, and its SAVING and SAVED
                        // statuses overwrite EXPANDED.
                        if (save) {
                            save(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // lastPlaylist was null, so there is nothing to expand and the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves lastPlaylist; SAVING is written here and again inside save.
                setStatus(PlaylistStatus.SAVING);
                save(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is acted on here, before super queues the intent, so it reaches work already
            // running instead of waiting behind it on the worker thread. stopSelf then leads to
            // onDestroy, which cancels any remaining work.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 24 × 60 × 60 × 1000 = 86400000, the default max age for LOAD.
     */
    private static final int ONE_DAY_IN_MILLISECONDS = 86400000;
    private static final String PLAYLISTMANAGER_PREFIX = "quavonix.arabic.ws.Radio61818.PlaylistManager.";
    /**
     * Name of the preferences file that holds the single "STATUS" entry written by setStatus and
     * read by readStatus.
     */
    private static final String PREFERENCES_NAME = "quavonix.arabic.ws.Radio61818.PlaylistManager";

    /**
     * Extras use a prefix without the "Radio61818." part
     */
    private static final String EXTRA_PREFIX = "quavonix.arabic.ws.PlaylistManager.";

    /**
     * Matched with equals in onHandleIntent and onStartCommand, so senders must use these exact
     * strings.
     */
    private static final String ACTION_LOAD = PLAYLISTMANAGER_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = PLAYLISTMANAGER_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = PLAYLISTMANAGER_PREFIX + "action.EXPAND";
    /**
     * Broadcasts go out through LocalBroadcastManager with CATEGORY_DEFAULT; receivers filter on
     * these names.
     */
    private static final String BROADCAST_ERROR = PLAYLISTMANAGER_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = PLAYLISTMANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLISTMANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLISTMANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_SAVE = PLAYLISTMANAGER_PREFIX + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED = PLAYLISTMANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Read as a long; a value of 0 or less turns off the staleness test in load.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
}
