/*
 * Runs playlist loading, expansion and saving as queued background jobs and reports each outcome
 * through local broadcasts. onHandleIntent handles the start intents one at a time on a worker
 * thread, while onStartCommand catches cancel requests on the main thread before they are queued,
 * which is why the loader, expander and cancelled fields are volatile. Each stage writes a
 * PlaylistStatus both to a field and to private SharedPreferences, so the static isLoading-style
 * queries can read progress from any ContextWrapper. The static currentPlaylist is the hand-off
 * point: loads and expansions replace it, and expand and save read from it.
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

public class Radio61837_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "quavonix.arabic.ws.Radio61837.PlaylistManager";
    /**
     * Extras use a prefix without the Radio61837 segment, unlike actions and broadcasts, so
     * senders and receivers must use these constants rather than rebuild the strings.
     */
    private static final String EXTRA_PREFIX = "quavonix.arabic.ws.PlaylistManager";
    private static final String BROADCAST_PREFIX = "quavonix.arabic.ws.Radio61837.PlaylistManager.broadcast";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    /**
     * Name of the preferences file that holds the last status; it is the same string as
     * ACTION_PREFIX.
     */
    private static final String PREFS = "quavonix.arabic.ws.Radio61837.PlaylistManager";
    private static final String PREFKEY_STATUS = "STATUS";
    /**
     * Returns the action prefix with a trailing dot, the form that every ACTION_ constant starts
     * with.
     */
    public static String getActionPrefix() { return ACTION_PREFIX + "."; }
    /**
     * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when a load intent carries no
     * max-age extra.
     */
    private static final long default_max_age_mils = 24 * 60 * 60 * 1000;

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value written by setStatus; broadcasts report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set from the main thread by a cancel intent and checked by the worker thread; nothing here
	 * resets it, so it stays true until this service instance is destroyed.
	 */
	private volatile boolean cancelled;
    /**
     * Static, so it outlives service instances and is shared with any code in the package that
     * calls the accessors below.
     */
    private static Playlist currentPlaylist;

	public Radio61837_PlaylistManager() {
		super("Radio61837_PlaylistManager");
	}

    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started through
        // this intent accepts a saved playlist of any age.
        final int MAX_AGE_MILLISECS = 0;
        Intent result = new Intent(ACTION_LOAD, null, context, Radio61837_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // Cast to long so that getLongExtra finds it; an int extra would not match, and the
        // one-day default would apply instead.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)MAX_AGE_MILLISECS);
        return result;
    }

    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Returns UNKNOWN when no status has been stored; a stored string that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFKEY_STATUS)) {
            String value = prefs.getString(PREFKEY_STATUS, result.name());
            result = PlaylistStatus.valueOf(value);
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper cw) {
        boolean result = false;
        PlaylistStatus status = readStatus(cw);
        result = status == PlaylistStatus.EXPANDING;
        return result;
    }

    /**
     * EXPANDING counts as loading too, so this is true during either stage.
     */
    static boolean isLoading(ContextWrapper cw) {
        boolean result = false;
        PlaylistStatus status = readStatus(cw);
        result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        boolean result = false;
        PlaylistStatus status = readStatus(cw);
        result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Updates the field first, then persists the name with commit, which writes synchronously, so
     * a readStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFKEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so a cancel reaches a job already
        // running in onHandleIntent instead of waiting behind it in the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Flags the loader directly; loadPlaylist sees this through isCancelled once
                    // load returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, and onDestroy then cancels any expander that is still
                // pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The max-age extra falls back to one day only when it is absent; createLoadIntent
                // always supplies 0.
                final long maxAgeMils = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, default_max_age_mils);
                if (filename != null && !"".equals(filename)) {
                    Playlist result = loadPlaylist(filename, maxAgeMils);
                    // Cancellation is checked after the load returns, so even a load that finished
                    // before the flag was set is reported as cancelled and not published.
                    if ( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result without cancellation means loadPlaylist stopped on a
                        // failed load, a stale file, a missing file or a read error. The status it
                        // left (LOADING, STALE, NOT_FOUND or ERROR_LOADING) goes into the
                        // broadcast so receivers can tell which.
                        if (result == null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(Radio61837_PlaylistManager.EXTRA_STATUS, status.name());
                            i.putExtra(Radio61837_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        } else {
                            onPlaylistLoaded(result, filename);
                        }
                    }
                } else {
                    // A null or empty filename skips loading entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever currentPlaylist holds, so a load or a
                // setCurrentPlaylist call must come first.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlistToExpand.id;
                Playlist result = null;
                // All four resource ids are needed; a missing extra defaults to 0, which
                // getStringArray rejects with Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: with no filename extra, "".equals(null) is false, so saving depends
                // only on the boolean extra, and savePlaylist then reports ERROR_SAVING for the
                // null name.
                final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    result = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander is kept in a field so that onStartCommand and onDestroy can
                        // cancel it mid-run.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (expander != null) {
                            String[] userFiles = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descs = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Source, shuffle and repeat modes and owner are copied from the
                            // original so the expanded playlist keeps them.
                            expander.source = playlistToExpand.source;
                            expander.shuffleMode = playlistToExpand.shuffleMode;
                            expander.repeatMode = playlistToExpand.repeatMode;
                            expander.ownerClassName = playlistToExpand.ownerClassName;
                            result = expander.expand(userFiles, titles, descs, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during expand wins over any result, and nothing is
                // published.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        onPlaylistExpanded(playlistToExpand, result, saveAfterExpanding, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared playlist holds when this intent is handled, which may
                // be the result of an expansion queued before it.
                Playlist currentPlaylist = Radio61837_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
	}

    /**
     * AudioService is told about the source playlist, while the expanded result replaces
     * currentPlaylist and its id is broadcast; the optional save runs only after that broadcast.
     */
    private void onPlaylistExpanded(Playlist source, Playlist result, boolean saveAfterExpanding, String saveFilename) {
        AudioService.onPlaylistExpanded(source);
        if (result != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(result);
            i.putExtra(Radio61837_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
            broadcastManager.sendBroadcast(i);
        }
        if (saveAfterExpanding) {
            savePlaylist(result, saveFilename);
        }
    }

    /**
     * Sends the current status name with every error so receivers can tell which stage failed;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Radio61837_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(Radio61837_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(Radio61837_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * playlist is wrapped in a loader whose save writes it, ending in SAVED and a saved broadcast,
     * or in ERROR_SAVING on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(Radio61837_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                e.printStackTrace();
                broadcastError(filename, null);
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return result;
                }
                // Example: maxAgeMillis 86,400,000 and a timestamp 25 hours old give an age of
                // 90,000,000, which exceeds the limit, so STALE is set and null is returned. A
                // negative age, from a timestamp in the future, is also treated as stale.
                long loadedAgeMillis = now - loader.timestamp;
                if ( maxAgeMillis > 0 && (loadedAgeMillis < 0 || loadedAgeMillis > maxAgeMillis) ) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                // Only a fresh load builds a Playlist and informs AudioService; onHandleIntent
                // then publishes it.
                result = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }
        return result;
    }

	/**
	 * Stores the loaded playlist as current before broadcasting, so receivers that call
	 * getCurrentPlaylist see it.
	 */
	private void onPlaylistLoaded(Playlist result, String filename) {
		if (result != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(result);
			i.putExtra(Radio61837_PlaylistManager.EXTRA_FILENAME, filename);
			i.putExtra(Radio61837_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
			broadcastManager.sendBroadcast(i);
		}
	}

    @Override
    public void onDestroy() {
        // A loader created for saving is left alone, so a save in progress is not marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && ( loader.isPending() || loader.isRunning() )) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && ( expander.isPending() || expander.isRunning() ) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

}
