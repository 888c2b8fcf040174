/*
 * Runs playlist work on the IntentService background queue: it loads a playlist from a named file,
 * expands the current playlist with tracks from string-array resources, and saves it back to a
 * file. Each step records its progress through setStatus, which stores the status in a field and
 * also commits it to shared preferences, so static helpers such as isLoading can read it without a
 * service instance. Results go out as local broadcasts that carry the filename, the playlist id or
 * the status name. The static currentPlaylist holds the last loaded or expanded playlist, and
 * expand and save both act on it, so a load or a setCurrentPlaylist call must come first. A cancel
 * intent is caught in onStartCommand, before the queue, and flags the running worker or expander.
 */
package quavonix.arabic.ws;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio61824_PlaylistManager extends IntentService {

    /**
     * Returned by getActionPrefix; the action and broadcast names below begin with this same
     * prefix.
     */
    private static final String NAME_PREFIX = "quavonix.arabic.ws.Radio61824.PlaylistManager.";
    private static final String ACTION_LOAD = "quavonix.arabic.ws.Radio61824.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "quavonix.arabic.ws.Radio61824.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "quavonix.arabic.ws.Radio61824.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "quavonix.arabic.ws.Radio61824.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "quavonix.arabic.ws.Radio61824.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "quavonix.arabic.ws.Radio61824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "quavonix.arabic.ws.Radio61824.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "quavonix.arabic.ws.Radio61824.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "quavonix.arabic.ws.Radio61824.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix than the action and broadcast names, so senders and
     * receivers must use these exact strings.
     */
    private static final String FILENAME = "quavonix.arabic.ws.PlaylistManager.extra.FILENAME";
    private static final String STATUS = "quavonix.arabic.ws.PlaylistManager.extra.STATUS";
    private static final String FILES_RES_ID = "quavonix.arabic.ws.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "quavonix.arabic.ws.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "quavonix.arabic.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "quavonix.arabic.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_ID = "quavonix.arabic.ws.PlaylistManager.extra.PLAYLIST_ID";
    private static final String SAVE_AFTER_EXPANDING = "quavonix.arabic.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String TAG = "Radio61824_PlaylistManager";
    /**
     * Key inside the PREFS preference file where setStatus writes the status name and readStatus
     * reads it back.
     */
    private static final String STATUS_PREF = "STATUS";
    private static final String PREFS = "quavonix.arabic.ws.Radio61824.PlaylistManager";
    private static final String MAX_AGE_MILLISECS = "quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These fields are volatile because onStartCommand runs on the main thread while
     * onHandleIntent runs on the worker thread, and onDestroy reads them to decide what to cancel.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader worker = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance; it is the only handoff from a load to later
     * expand or save requests, and no lock guards it.
     */
    private static Playlist currentPlaylist = null;

    public Radio61824_PlaylistManager() {
        super(TAG);
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age test, so a file of any age is accepted;
     * without this extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio61824_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return NAME_PREFIX;
    }

    /**
     * Returns null on cancel, on failure, on a stale file or on a missing file, and the status it
     * leaves tells which of these happened.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist newPl = null;
        worker = new Playlist.PlaylistLoader();
        if (worker != null) {
            try {
                long start = System.currentTimeMillis();
                // load can return without throwing after a cancel or a failure, so those cases are
                // checked before the age test.
                worker.load(this, filename);
                if (worker.isCancelled() || worker.hasFailed()) return newPl;
                // Age is the start time minus the file's timestamp; for example, with maxAge
                // 86400000 and a file stamped two days earlier, delta is about 172800000, so the
                // status becomes STALE. A negative delta, meaning a timestamp in the future, is
                // also treated as stale.
                long delta = start - worker.timestamp;
                if (maxAge > 0) {
                    if (delta < 0 || delta > maxAge) {
                        setStatus(PlaylistStatus.STALE);
                        return newPl;
                    }
                }
                newPl = worker.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(newPl);
            } catch (FileNotFoundException fnfe) {
                // A missing file only sets NOT_FOUND; onHandleIntent then sends
                // PLAYLIST_NOT_LOADED carrying this status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPl;
    }

    /**
     * Returns UNKNOWN if the preference was never written; it reads preferences rather than the
     * field, so any context in the app can query the status.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS, 0);
        if (settings != null) {
            if (settings.contains(STATUS_PREF)) {
                String statusStr = settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
                PlaylistStatus s;
                if ((s = PlaylistStatus.valueOf(statusStr)) != null) {
                    status = s;
                }
            }
        }
        return status;
    }

    /**
     * Sends the current status name so a receiver can tell which phase failed; filename and id are
     * added only when they are not null.
     */
    private void broadcastError(String filename, String id) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(STATUS, status.name());
        if (filename != null) i.putExtra(FILENAME, filename);
        if (id != null) i.putExtra(PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(i);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or an empty filename fails at once with ERROR_SAVING; otherwise the playlist
     * is wrapped in a PlaylistLoader and written, and success broadcasts PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // worker is replaced by the saver here, so a cancel or onDestroy targets the save,
        // although onDestroy leaves it running while the status is SAVING.
        worker = new Playlist.PlaylistLoader(playlist);
        if (worker != null) {
            try {
                worker.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so once it returns, a readStatus call from another component
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS, 0);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(STATUS_PREF, status.name());
                settingsEditor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * isLoading and isSaving both also return true during EXPANDING.
     */
    static boolean isLoading(android.content.ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(android.content.ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast is sent; onHandleIntent runs only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the worker is left to run; otherwise a pending or running
        // worker is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && worker != null && (worker.isPending() || worker.isRunning()))
            worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        Intent bintent = null;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(FILENAME);
            // When the extra is absent the default is one day in milliseconds: 1000*60*60*24 =
            // 86400000.
            final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, (long) 1000 * 60 * 60 * 24);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked after loading because a cancel can arrive on the main thread while
            // loadPlaylist runs; any of the three flags turns the result into CANCELLED_LOADING,
            // even if a playlist was built.
            if (cancelled || worker != null && worker.isCancelled() || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    bintent = new Intent();
                    bintent.setAction(BROADCAST_PLAYLIST_LOADED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so that receivers calling getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = playlist;
                    bintent.putExtra(FILENAME, filename);
                    bintent.putExtra(PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(bintent);
                }
            } else {
                bintent = new Intent();
                bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING,
                // or LOADING if the loader failed without an exception.
                bintent.putExtra(STATUS, status.name());
                bintent.putExtra(FILENAME, filename);
                broadcastManager.sendBroadcast(bintent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion reads the shared currentPlaylist; without one it falls through to
            // ERROR_EXPANDING with no id.
            Playlist playlist = currentPlaylist;
            Playlist newPl = null;
            if (playlist != null) {
                // The four arrays are read from these resource ids and passed to expand in the
                // order files, titles, descriptions, track types.
                int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(FILENAME);
                final String playlistId = playlist.id;
                // Saving after expansion needs the flag set and a filename that is not empty; a
                // null filename still passes here, and savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean saveAfter = ("".equals(filename) == false &&
                        intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false) == true);
                Resources res = null;
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    res = getResources();
                }
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    newPl = null;
                    if (expander != null) {
                        files = res.getStringArray(filesResId);
                        titles = res.getStringArray(titlesResId);
                        descriptions = res.getStringArray(descriptionsResId);
                        trackTypes = res.getStringArray(trackTypesResId);
                        // Source, shuffle, repeat and owner are copied from the old playlist so
                        // the expanded one keeps them.
                        expander.source = playlist.source;
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.repeatMode = playlist.repeatMode;
                        expander.ownerClassName = playlist.ownerClassName;
                        newPl = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
                // Checked before the result, so a cancel during expand wins over a playlist that
                // was built anyway.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (newPl != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (newPl != null) {
                        bintent = new Intent();
                        bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so that receivers and the save that may
                        // follow see the expanded playlist.
                        currentPlaylist = newPl;
                        bintent.putExtra(PLAYLIST_ID, newPl.id);
                        broadcastManager.sendBroadcast(bintent);
                    }
                    if (saveAfter) {
                        // Runs within the same handler call, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING, and a second broadcast
                        // follows.
                        savePlaylist(newPl, filename);
                        return;
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again or replaces it with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(FILENAME);
            Playlist playlist = getCurrentPlaylist();
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onHandleIntent runs queued intents one at a time on a worker
            // thread, so a cancel seen there would arrive only after the current job had ended.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (worker != null) worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // The cancel intent is still passed to super below and queued, and onHandleIntent
                // ignores it there.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
