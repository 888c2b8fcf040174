/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the result in a static current playlist that other code reads and replaces through
 * static accessors. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static helpers can report progress from any context without reaching
 * the service. Outcomes go out as local broadcasts carrying the filename, the playlist id or the
 * status name. A CANCEL intent is handled in onStartCommand on the main thread before queueing,
 * and it sets volatile flags that the worker checks after each long step.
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

public class Radio61830_PlaylistManager extends IntentService {
    /**
     * Shared by all instances and by callers of getCurrentPlaylist and setCurrentPlaylist; in this
     * class it is replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Volatile because it is written on the worker thread and read or changed from onStartCommand
     * and onDestroy on the main thread; it holds the most recent loader, whether used for loading
     * or saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by CANCEL it is never cleared, so every later LOAD or EXPAND handled by this same
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio61830_PlaylistManager() {
        super("Radio61830_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a saved copy is accepted however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent("quavonix.arabic.ws.Radio61830.PlaylistManager.action.LOAD", null, context, Radio61830_PlaylistManager.class);
        i.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    public static String getActionPrefix() {
        return "quavonix.arabic.ws.Radio61830.PlaylistManager.";
    }

    /**
     * The STATUS extra is the current status name, so callers must call setStatus before this to
     * tell receivers why it failed; a null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("quavonix.arabic.ws.Radio61830.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("quavonix.arabic.ws.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            i.putExtra("quavonix.arabic.ws.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(i);
    }

    /**
     * commit() writes synchronously, so a getStoredStatus call made right after this sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences("quavonix.arabic.ws.Radio61830.PlaylistManager", Context.MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("STATUS", newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing was stored; valueOf needs the stored text to be an enum
     * constant name, which holds for every value written by setStatus.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper cw) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences("quavonix.arabic.ws.Radio61830.PlaylistManager", Context.MODE_PRIVATE);

        if (sp != null) {
            if (sp.contains("STATUS")) {
                storedStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return storedStatus;
    }

    /**
     * These checks read the persisted status, so they work from any ContextWrapper and reflect the
     * last status the worker wrote, even after the service instance has gone.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus storedStatus = getStoredStatus(cw);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus storedStatus = getStoredStatus(cw);
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStoredStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio61830_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this, so onHandleIntent relies on onCreate having run
        // first.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String PLAYLIST_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
            final String PLAYLIST_NOT_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
            final String PLAYLIST_EXPANDED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
            final String action = intent.getAction();
            Playlist localPlaylist;

            if ("quavonix.arabic.ws.Radio61830.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the filename check, so the persisted status shows the
                // request has begun even if it then fails.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra("quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                localPlaylist = null;

                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist leaves FRESH, STALE, NOT_FOUND or ERROR_LOADING as the status,
                    // or keeps LOADING when the loader is cancelled or fails without throwing.
                    localPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // A CANCEL can arrive while load() runs; any one of these flags drops the
                    // result, even a playlist already built.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (localPlaylist != null) {
                        if (localPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_LOADED_ACTION);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = localPlaylist;
                            i.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", filename);
                            i.putExtra("quavonix.arabic.ws.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
                            broadcaster.sendBroadcast(i);
                        }
                    } else {
                        // The STATUS extra says why: with maxAgeMillisecs 86400000 and a file
                        // saved 90000000 ms ago the age check fails, so STALE is sent; a loader
                        // failure without an exception sends LOADING.
                        Intent i = new Intent();
                        i.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("quavonix.arabic.ws.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(i);
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("quavonix.arabic.ws.Radio61830.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist tempPlaylist = null;
                // EXPAND works on the playlist left by an earlier load or setCurrentPlaylist; with
                // none it ends as ERROR_EXPANDING with a null id.
                localPlaylist = currentPlaylist;
                String playlistId = null;

                if (localPlaylist != null) {
                    playlistId = localPlaylist.id;
                    // The four ids must name string arrays, since each is passed straight to
                    // getStringArray; 0 is not a valid resource id.
                    int filesResId = intent.getIntExtra("quavonix.arabic.ws.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("quavonix.arabic.ws.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("quavonix.arabic.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("quavonix.arabic.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so with the flag set savePlaylist still
                    // runs and reports ERROR_SAVING; only an empty string skips the save.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("quavonix.arabic.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, localPlaylist.id);
                        return;
                    } else if (localPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before any work, so CANCEL and onDestroy can
                            // reach it while expand() or build() is running.
                            expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.source = localPlaylist.source;
                                expander.shuffleMode = localPlaylist.shuffleMode;
                                expander.repeatMode = localPlaylist.repeatMode;
                                expander.ownerClassName = localPlaylist.ownerClassName;
                                // The metadata is copied before build(), so the expanded playlist
                                // keeps the original source, play modes and owner class.
                                tempPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand() or build() wins over a built playlist, and nothing
                    // is published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (tempPlaylist != null) {
                            // EXPANDED is set before the broadcast and before the optional save,
                            // which then moves the status on to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(localPlaylist);
                            if (tempPlaylist != null) {
                                Intent i = new Intent();
                                i.setAction(PLAYLIST_EXPANDED_ACTION);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = tempPlaylist;
                                i.putExtra("quavonix.arabic.ws.PlaylistManager.extra.PLAYLIST_ID", tempPlaylist.id);
                                broadcaster.sendBroadcast(i);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(tempPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }

                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("quavonix.arabic.ws.Radio61830.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; a null playlist gives
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME"));
            } else if ("quavonix.arabic.ws.Radio61830.PlaylistManager.action.CANCEL".equals(action)) {
                // Managed in onStartCommand().
            }
        }
    }

    /**
     * Returns null on cancel, loader failure, a stale file or an exception; the status tells
     * which, except that cancel and failure leave it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load(), so time spent reading the file is not counted in the age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }

                long age = now - loader.timestamp;

                // If maxAgeMillis is 0 the caller didn't specify any value.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file reports NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes through a new loader wrapping the playlist, which replaces the loader field, then
     * broadcasts PLAYLIST_SAVED; a null playlist or a null or empty filename fails before any
     * write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent i = new Intent();
                i.setAction("quavonix.arabic.ws.Radio61830.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(i);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "quavonix.arabic.ws.Radio61830.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running load is cancelled, but a save is allowed to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled whatever the status, unlike the loader.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }
}
