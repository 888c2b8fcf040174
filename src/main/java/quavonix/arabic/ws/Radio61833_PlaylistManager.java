/*
 * Runs as an IntentService that loads, expands and saves playlists on its worker thread, handling
 * one queued LOAD, EXPAND or SAVE intent at a time. Every step records a PlaylistStatus both in
 * the status field and in shared preferences, where the static readStatus, isLoading, isExpanding
 * and isSaving helpers let other components poll it. The static lastPlaylist carries data between
 * requests: a successful LOAD sets it, EXPAND reads it and replaces it with the expansion, and
 * SAVE writes it to a file, so EXPAND and SAVE need an earlier LOAD or setLastPlaylist in the same
 * process. Results go out as local broadcasts, and CANCEL is acted on in onStartCommand on the
 * main thread by flagging the running loader and expander.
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

public class Radio61833_PlaylistManager extends IntentService {

    /**
     * setStatus writes to this preferences name and readStatus reads from it, so both share one
     * store.
     */
    public static final String PREFERENCES_FILE = "quavonix.arabic.ws.Radio61833.PlaylistManager";

    private static final String ACTION_PREFIX = "quavonix.arabic.ws.Radio61833.PlaylistManager.";

    protected static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String ACTION_LOAD = Radio61833_PlaylistManager.ACTION_PREFIX + "action.LOAD";

    /**
     * LOAD, EXPAND (as the save target) and SAVE all read this extra, and it is attached to the
     * LOADED, NOT_LOADED, SAVED and error broadcasts.
     */
    public static final String EXTRA_FILENAME = "quavonix.arabic.ws.PlaylistManager.extra.FILENAME";

    /**
     * Only LOAD reads this extra; when it is absent, MAX_LOADER_AGE_DEFAULT applies.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = Radio61833_PlaylistManager.BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = Radio61833_PlaylistManager.BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String ACTION_CANCEL = Radio61833_PlaylistManager.ACTION_PREFIX + "action.CANCEL";

    public static final String ACTION_EXPAND = Radio61833_PlaylistManager.ACTION_PREFIX + "action.EXPAND";

    /**
     * The four resource-id extras name string arrays that EXPAND passes to the expander; each
     * reads as 0 when missing.
     */
    public static final String EXTRA_FILES_RES_ID = "quavonix.arabic.ws.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "quavonix.arabic.ws.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "quavonix.arabic.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "quavonix.arabic.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_PLAYLIST_ID = "quavonix.arabic.ws.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = Radio61833_PlaylistManager.BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_ACTION_ERROR = Radio61833_PlaylistManager.BROADCAST_ACTION_PREFIX + "ERROR";

    public static final String ACTION_SAVE = Radio61833_PlaylistManager.ACTION_PREFIX + "action.SAVE";

    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = Radio61833_PlaylistManager.BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "quavonix.arabic.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * NOT_LOADED and error broadcasts carry a PlaylistStatus name under this key.
     */
    public static final String EXTRA_STATUS = "quavonix.arabic.ws.PlaylistManager.extra.STATUS";

    public static final String PREF_STATUS = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; used when a LOAD intent carries no max-age
     * extra.
     */
    private static final int MAX_LOADER_AGE_DEFAULT = ((24 * 60) * 60) * 1000;

    private LocalBroadcastManager broadcastManager;

    /**
     * The worker thread writes this field and the main thread reads it in onStartCommand and
     * onDestroy, so volatile lets a cancel reach the current instance.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * savePlaylist also replaces it, so after a save it wraps the saved playlist rather than the
     * last load.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * CANCEL sets this on the main thread and the worker checks it; this class never sets it back
     * to false, so it lasts for the life of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance and is shared by every instance in the process.
     */
    private static Playlist lastPlaylist;

    /**
     * Each instance starts at UNKNOWN; the copy in preferences keeps the last value across
     * instances.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio61833_PlaylistManager() {
        super("Radio61833_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf turns a stored name back into the
     * enum and throws IllegalArgumentException if it matches no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(Radio61833_PlaylistManager.PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Radio61833_PlaylistManager.PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(Radio61833_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = Radio61833_PlaylistManager.readStatus(context);
        // EXPANDING also counts as loading, so this is true while a playlist is being loaded or
        // expanded.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Radio61833_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = Radio61833_PlaylistManager.readStatus(context);
        // EXPANDING counts here too, so during an expansion isLoading, isExpanding and isSaving
        // are all true.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLastPlaylist() {
        return Radio61833_PlaylistManager.lastPlaylist;
    }

    static void setLastPlaylist(final Playlist playlist) {
        Radio61833_PlaylistManager.lastPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return Radio61833_PlaylistManager.ACTION_PREFIX;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Radio61833_PlaylistManager.ACTION_LOAD, null, context, Radio61833_PlaylistManager.class);
        intent.putExtra(Radio61833_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 means no limit in loadPlaylist, so a load started this way never ends
        // STALE; the one-day default applies only to intents without this extra.
        intent.putExtra(Radio61833_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Returns a playlist only when the load finished uncancelled, unfailed and young enough;
     * otherwise null, with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
     * loader was cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // Taken before load, so the time spent reading the file does not count toward the
                // age.
                final long currentTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: a max age of 86,400,000 and a timestamp two days old give an age of
                    // 172,800,000, which exceeds the limit, so the status is STALE and the result
                    // null; a timestamp later than now gives a negative age, also STALE.
                    final long age = currentTime - this.loader.timestamp;
                    // a non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
                        playlist = this.loader.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before the caller broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give NOT_FOUND rather than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e2) {
                e2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit() blocks until the value is stored, so a readStatus call made after this returns sees
     * the new status; the stored value also outlives the service, so a process killed mid-load
     * leaves LOADING behind.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences(Radio61833_PlaylistManager.PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Radio61833_PlaylistManager.PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish: the loader is cancelled only when the status is
        // not SAVING.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL reaches a job still
        // running on the worker thread; the CANCEL intent is still queued through super and
        // ignored by onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio61833_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any running or pending loader and
                // expander again.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio61833_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a rejected request still
                // passes through LOADING to ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Radio61833_PlaylistManager.EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(Radio61833_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)Radio61833_PlaylistManager.MAX_LOADER_AGE_DEFAULT);
                // An empty or missing filename skips loading and reports ERROR_LOADING, with no
                // filename extra when it was null.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled run reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(Radio61833_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory("android.intent.category.DEFAULT");
                            // Stored before the broadcast so a receiver that calls getLastPlaylist
                            // gets this playlist.
                            Radio61833_PlaylistManager.lastPlaylist = playlist;
                            playlistLoadedIntent.putExtra(Radio61833_PlaylistManager.EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(Radio61833_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    }
                    else {
                        // Reached when loadPlaylist returned null without cancellation;
                        // EXTRA_STATUS tells receivers why, e.g. STALE, NOT_FOUND, ERROR_LOADING,
                        // or LOADING when the loader failed without throwing.
                        final Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(Radio61833_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        playlistNotLoadedIntent.putExtra(Radio61833_PlaylistManager.EXTRA_STATUS, this.status.name());
                        playlistNotLoadedIntent.putExtra(Radio61833_PlaylistManager.EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if (Radio61833_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist expansion = null;
                // Read once so the whole expansion works on one playlist even if lastPlaylist is
                // replaced meanwhile.
                final Playlist source = Radio61833_PlaylistManager.lastPlaylist;
                if (source != null) {
                    final String srcPlaylistId = source.id;
                    // A missing extra yields 0, and getStringArray throws
                    // Resources.NotFoundException for an id that names no array resource.
                    final int filesResId = intent.getIntExtra(Radio61833_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Radio61833_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Radio61833_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Radio61833_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename2 = intent.getStringExtra(Radio61833_PlaylistManager.EXTRA_FILENAME);
                    // When the filename extra is absent this can still be true; savePlaylist then
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename2) && intent.getBooleanExtra(Radio61833_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL received before expansion starts ends the request here with
                    // CANCELLED_EXPANDING, and nothing is built.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, source.id);
                        return;
                    }
                    else if (source != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expansion keeps the source id and name and copies its
                            // source, play modes and owner class.
                            this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (this.expander != null) {
                                final String[] fileNames = resources.getStringArray(filesResId);
                                final String[] names = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypeNames = resources.getStringArray(trackTypesResId);
                                this.expander.source = source.source;
                                this.expander.shuffleMode = source.shuffleMode;
                                this.expander.repeatMode = source.repeatMode;
                                this.expander.ownerClassName = source.ownerClassName;
                                expansion = this.expander.expand(fileNames, names, descriptions, trackTypeNames).build();
                            }
                        }
                    }
                    // Cancellation wins over a built expansion, as in the load path; the id
                    // captured before expanding names the source in the error.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, srcPlaylistId);
                    }
                    else if (expansion != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the source playlist, and only afterwards is
                        // lastPlaylist switched to the expansion.
                        AudioService.onPlaylistExpanded(source);
                        if (expansion != null) {
                            final Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(Radio61833_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory("android.intent.category.DEFAULT");
                            Radio61833_PlaylistManager.lastPlaylist = expansion;
                            playlistExpandedIntent.putExtra(Radio61833_PlaylistManager.EXTRA_PLAYLIST_ID, expansion.id);
                            this.broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the final stored status
                        // becomes SAVED or ERROR_SAVING instead of EXPANDED.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expansion, filename2);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, srcPlaylistId);
                    }
                }
                else {
                    // No playlist was left to expand, so the error carries neither filename nor
                    // id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (Radio61833_PlaylistManager.ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and ends in SAVED or ERROR_SAVING; a null
                // lastPlaylist or a missing filename gives ERROR_SAVING.
                this.savePlaylist(Radio61833_PlaylistManager.lastPlaylist, intent.getStringExtra(Radio61833_PlaylistManager.EXTRA_FILENAME));
            }
            else if (Radio61833_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Every error broadcast carries the current status name; filename and playlist id are added
     * only when non-null, so receivers must treat them as optional.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(Radio61833_PlaylistManager.BROADCAST_ACTION_ERROR);
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra(Radio61833_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(Radio61833_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(Radio61833_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Wraps the playlist in a new PlaylistLoader stored in the loader field, so onDestroy sees it,
     * while the SAVING status keeps onDestroy from cancelling it.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(Radio61833_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory("android.intent.category.DEFAULT");
                playlistSavedIntent.putExtra(Radio61833_PlaylistManager.EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(playlistSavedIntent);
                // Returning here skips the ERROR_SAVING tail, which every other path, bad
                // arguments or an IOException from save, falls through to.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
}
