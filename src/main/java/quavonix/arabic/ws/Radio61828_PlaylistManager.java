/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and announces each outcome as a local broadcast whose action starts with BROADCAST_PRE. Every
 * step goes through setStatus, which keeps the status in a volatile field and also in shared
 * preferences, so other components can ask through the static getStatus helpers without binding to
 * the service. The static currentPlaylist links the operations: LOAD and EXPAND replace it, while
 * EXPAND and SAVE work on it. CANCEL is caught in onStartCommand on the main thread, because a
 * queued intent would only reach onHandleIntent after the current work had finished.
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

public class Radio61828_PlaylistManager extends IntentService {
    /**
     * Prefix for the action strings and, through BROADCAST_PRE, for the broadcast actions;
     * getActionPrefix gives it to receivers.
     */
    static final String ACTION_PRE = "quavonix.arabic.ws.Radio61828.PlaylistManager.";
    /**
     * Extra keys use this shorter prefix, not ACTION_PRE, so senders must build extra names from
     * it or their values are not read.
     */
    private static final String EXTRA_PRE = "quavonix.arabic.ws.PlaylistManager.";
    private static final String BROADCAST_PRE = ACTION_PRE + "broadcast.";

    /**
     * This preferences file holds only the persisted status under STATUS_KEY.
     */
    private static final String PREFS_NAME = "quavonix.arabic.ws.Radio61828.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD = ACTION_PRE + "action.LOAD";

    private static final String ARG_FILENAME = EXTRA_PRE + "extra.FILENAME";
    private static final String ARG_MAX_AGE_MILLISECS = EXTRA_PRE + "extra.MAX_AGE_MILLISECS";
    private static final String ARG_STATUS = EXTRA_PRE + "extra.STATUS";
    private static final String ARG_PLAYLIST_ID = EXTRA_PRE + "extra.PLAYLIST_ID";

    /**
     * 86,400,000 ms is 24 hours; it is used only when a LOAD intent carries no max-age extra.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, which is why it
     * is volatile.
     */
    private volatile boolean cancelRequested;

    /**
     * Each operation creates a new loader or expander and stores it here, so cancellation from
     * onStartCommand or onDestroy reaches the most recent one.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it is shared by every instance of the service and by callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio61828_PlaylistManager.class);
        intent.putExtra(ARG_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a stored playlist of any age.
        intent.putExtra(ARG_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast below uses this manager, so the service methods depend on onCreate
        // having run first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, playlistLoader is the object writing the file (see savePlaylist), so it is
        // not marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whenever it is running or pending, whatever the status.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    public Radio61828_PlaylistManager() {
        super("Radio61828_PlaylistManager");
    }

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix() {
        return ACTION_PRE; 
    }

    /**
     * Every failure uses the same ERROR action, and receivers tell failures apart by the STATUS
     * extra, so setStatus must be called before this. The filename and playlist id are added only
     * when they are non-null.
     */
    private void broadcastError(final String filename, final String newPlaylistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PRE + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ARG_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(ARG_FILENAME, filename);
        }
        if (newPlaylistId != null) {
            intent.putExtra(ARG_PLAYLIST_ID, newPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Resources res;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding returns true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(ARG_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(ARG_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
                // A null or empty filename ends as ERROR_LOADING without creating a loader.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The result is dropped if a cancel was requested or if the current loader or
                    // expander reports cancelled, even when a playlist was built.
                    if (!cancelRequested && (playlistLoader == null || !playlistLoader.isCancelled())
                        && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent intent2 = new Intent();
                                intent2.setAction(BROADCAST_PRE + "PLAYLIST_LOADED");
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so receivers
                                // that call getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                intent2.putExtra(ARG_FILENAME, filename);
                                intent2.putExtra(ARG_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intent2);
                            }
                        }
                        else {
                            // The STATUS extra carries whatever loadPlaylist left: NOT_FOUND,
                            // STALE or ERROR_LOADING, or still LOADING when the loader reported
                            // failure.
                            final Intent intent3 = new Intent();
                            intent3.setAction(BROADCAST_PRE + "PLAYLIST_NOT_LOADED");
                            intent3.addCategory(Intent.CATEGORY_DEFAULT);
                            intent3.putExtra(ARG_STATUS, status.name());
                            intent3.putExtra(ARG_FILENAME, filename);
                            broadcastManager.sendBroadcast(intent3);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ((ACTION_PRE + "action.EXPAND").equals(action)) {
                // EXPAND builds a new playlist from currentPlaylist plus four string-array
                // resources whose IDs come in the extras.
                setStatus(PlaylistStatus.EXPANDING);
                String expandedPlaylistId = null;
                final Playlist fromPlaylist = currentPlaylist;
                Playlist toPlaylist;
                if (fromPlaylist != null) {
                    expandedPlaylistId = fromPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_PRE + "extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PRE + "extra.TITLES_RES_ID", 0);
                    final int descrsResId = intent.getIntExtra(EXTRA_PRE + "extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PRE + "extra.TRACK_TYPES_RES_ID", 0);
                    final String filename2 = intent.getStringExtra(EXTRA_PRE + "extra.FILENAME");
                    // Saving happens only when the flag is set and the filename is not empty. A
                    // missing filename passes this check but is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename2)
                            && intent.getBooleanExtra(EXTRA_PRE + "extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before expansion started ends the request without
                    // creating an expander.
                    if (cancelRequested) {
                        toPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fromPlaylist.id);
                        return;
                    }
                    else if (fromPlaylist != null && (res = getResources()) != null) {
                        // Stored in the field so that a CANCEL or onDestroy can stop it while
                        // expand runs.
                        playlistExpander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.name);
                        if (playlistExpander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descrs = res.getStringArray(descrsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Source, shuffle, repeat and owner are copied so the expanded
                            // playlist keeps the original's settings; the id and name go in
                            // through the constructor.
                            playlistExpander.source = fromPlaylist.source;
                            playlistExpander.shuffleMode = fromPlaylist.shuffleMode;
                            playlistExpander.repeatMode = fromPlaylist.repeatMode;
                            playlistExpander.ownerClassName = fromPlaylist.ownerClassName;
                            toPlaylist = playlistExpander.expand(files, titles, descrs, trackTypes).build();
                        }
                        else {
                            toPlaylist = null;
                        }
                    }
                    else {
                        toPlaylist = null;
                    }

                    // Cancellation is checked after expand returns, so a cancelled run is reported
                    // as cancelled even if build produced a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                    else if (toPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist from before the expansion, and
                        // currentPlaylist is only replaced below.
                        AudioService.onPlaylistExpanded(fromPlaylist);
                        if (toPlaylist != null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PRE + "PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = toPlaylist;
                            intent2.putExtra(ARG_PLAYLIST_ID, toPlaylist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        // The save runs afterwards on the same worker thread, and its statuses
                        // (SAVING, then SAVED or ERROR_SAVING) overwrite EXPANDED.
                        if (save) {
                            savePlaylist(toPlaylist, filename2);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                }
                else {
                    // With no current playlist, expandedPlaylistId is still null, so the error
                    // broadcast carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                }
            }
            else if ((ACTION_PRE + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; savePlaylist checks for
                // null and for the filename.
                savePlaylist(currentPlaylist, intent.getStringExtra(ARG_FILENAME));
            }
            else if ((ACTION_PRE + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread as soon as the intent arrives, so the flag and cancel calls
        // reach work already running on the worker. The CANCEL intent is still handed to super,
        // and onHandleIntent ignores it.
        if (intent != null && (ACTION_PRE + "action.CANCEL").equals(intent.getAction())) {
            cancelRequested = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Asks the service to stop; onDestroy then cancels any loader or expander that is
            // still running or pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the load was not cancelled, did not fail and passed the age
     * check; in every other case it returns null and the reason is left in the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so time spent in load does not count toward
                // the age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long age = now - playlistLoader.timestamp;
                    // With a limit of 86,400,000 and a timestamp 3,600,000 ms earlier, age is
                    // 3,600,000 and the playlist is FRESH. One 90,000,000 ms old is STALE, and so
                    // is a timestamp later than now (negative age), unless the limit is 0 or less,
                    // which accepts any age.
                    if (maxAgeMillisecs <= 0L || age >= 0L && age <= maxAgeMillisecs) {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks cancellation, so
                        // it can hear of a playlist whose result is later dropped.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                // A missing file gets its own NOT_FOUND status, separate from other I/O errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader, which replaces playlistLoader, writes it to the named
     * file, and broadcasts PLAYLIST_SAVED or an ERROR.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the loader is replaced, so an onDestroy during the write leaves the
        // loader alone.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PRE + "PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(ARG_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes the preferences synchronously on the calling thread, here the worker, so the
     * status is stored before the next step runs.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putString(STATUS_KEY, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Тянет из контекста статус последней загрузки/записи/расширения плейлиста
     * 
     * @param context
     * @return Последний статус (хранится постоянно в shared preferences)
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Gives UNKNOWN when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != prefs) {
            if (prefs.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components replace the playlist that later SAVE and EXPAND requests act on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // These checks read the persisted status, so they report the last value written even after
        // the service has stopped.
        PlaylistStatus status = Radio61828_PlaylistManager.getStatus(context);
        boolean statusIsPlaylistLoadingOrExpanding = 
             (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING
             );
        return statusIsPlaylistLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        // True while a save or an expansion is the latest status.
        PlaylistStatus status = Radio61828_PlaylistManager.getStatus(context);
        boolean statusIsPlaylistSavingOrExpanding = 
             (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING
             );
        return statusIsPlaylistSavingOrExpanding;
    }

    static boolean isExpanding(ContextWrapper context) {
        // True only for EXPANDING.
        PlaylistStatus status = Radio61828_PlaylistManager.getStatus(context);
        boolean statusIsPlaylistExpanding = 
             (status == PlaylistStatus.EXPANDING
             );
        return statusIsPlaylistExpanding;
    }
}
