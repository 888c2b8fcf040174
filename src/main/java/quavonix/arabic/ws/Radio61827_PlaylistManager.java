/*
 * Runs playlist loading, expansion and saving on the worker thread of an IntentService, driven by
 * LOAD, EXPAND and SAVE intents, while a CANCEL intent is acted on at once on the main thread. The
 * static currentPlaylist is the shared state: a load sets it, an expansion reads it and replaces
 * it with the expanded copy, and a save writes it to a file. Each stage records a PlaylistStatus
 * in both a field and shared preferences, so the static readStatus helpers can report progress
 * outside the service. Every outcome leaves as a local broadcast carrying the filename, the
 * playlist id or the status name.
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

public class Radio61827_PlaylistManager extends IntentService {
    /**
     * Reassigned by both loadPlaylist and savePlaylist, so it may hold either a load or a save
     * loader; volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives this service instance and is shared by load, expand and
     * save requests and by the static accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the value setStatus last wrote; broadcastError and the not-loaded broadcast send its
     * name as the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent and never set back to false here, so once true every later load
     * in this instance ends as CANCELLED_LOADING and every expansion as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    public Radio61827_PlaylistManager() {
        super("Radio61827_PlaylistManager");
    }


    static Intent createLoadIntent(final Context whichContext,
            final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, whichContext,
                Radio61827_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, which tests only a
        // positive age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // While saving, loader holds the loader created by savePlaylist and is left running;
        // otherwise a running or pending load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() ||
                expander.isPending())) {
          expander.cancel();
      }
    super.onDestroy();
  }


  /**
   * Returns null on cancel or failure with the status left at LOADING, and also returns null for a
   * stale, missing or unreadable file, after setting STALE, NOT_FOUND or ERROR_LOADING.
   */
  private Playlist loadPlaylist(
      final String playlistFile,
      final long maxAgeMillis) {

    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before loading, so the age is measured from the start of the load.
        final long now = System.currentTimeMillis();
        loader.load(this, playlistFile);
        if (loader.isCancelled() ||
            loader.hasFailed()) {
          return null;
        }
        // A positive maximum age rejects playlists saved too long ago or in the future.
        final long age = now - loader.timestamp;
        // With the default one-day maximum of 86400000 ms, a timestamp 90000000 ms before now
        // gives an age above the limit, so the result is STALE.
        if (maxAgeMillis > 0 &&
            (age < 0 ||
             age > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }

        playlist = loader.createPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told here, before onHandleIntent stores the playlist and sends the
        // LOADED broadcast.
        AudioService.onPlaylistLoaded(playlist);
      } catch (final FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }


  private static final String ACTION_PREFIX =
      "quavonix.arabic.ws.Radio61827.PlaylistManager.";

  private static final String EXTRA_PREFIX =
      "quavonix.arabic.ws.PlaylistManager.extra.";

  /**
   * Broadcast actions share the service action prefix but add their own segment, so receivers
   * match on these full strings.
   */
  private static final String BROADCAST_ACTION_PREFIX =
      ACTION_PREFIX + "broadcast.";

  private static final String ACTION_LOAD =
      ACTION_PREFIX + "action.LOAD";

  private static final String ACTION_EXPAND =
      ACTION_PREFIX + "action.EXPAND";

  private static final String ACTION_SAVE =
      ACTION_PREFIX + "action.SAVE";

  private static final String PLAYLIST_LOADED_BROADCAST_ACTION =
      BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

  private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION =
      BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

  private static final String PLAYLIST_SAVED_BROADCAST_ACTION =
      BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

  private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION =
      BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

  private static final String ERROR_BROADCAST_ACTION =
      BROADCAST_ACTION_PREFIX + "ERROR";

  private static final String EXTRA_FILENAME =
      EXTRA_PREFIX + "FILENAME";

  private static final String EXTRA_FILES_RES_ID =
      EXTRA_PREFIX + "FILES_RES_ID";

  private static final String EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  private static final String EXTRA_TITLES_RES_ID =
      EXTRA_PREFIX + "TITLES_RES_ID";

  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  private static final String EXTRA_MAX_AGE_MILLISECS =
      EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  private static final String EXTRA_PLAYLIST_ID =
      EXTRA_PREFIX + "PLAYLIST_ID";

  private static final String EXTRA_STATUS =
      EXTRA_PREFIX + "STATUS";

  private static final String ACTION_CANCEL =
      ACTION_PREFIX + "action.CANCEL";

  private static final String PREFS_NAME =
      "quavonix.arabic.ws.Radio61827.PlaylistManager";

  private static final String STATUS_KEY =
      "STATUS";


  /**
   * Reads the persisted value, so callers outside the service see whatever setStatus last
   * committed, or UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
   * stored text is not a constant name.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS_KEY)) {
      status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
          PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }


  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING ||
           status == PlaylistStatus.EXPANDING;
  }


  static boolean isExpanding(final ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }


  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING ||
           status == PlaylistStatus.EXPANDING;
  }


  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }


  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }


  /**
   * Runs on the main thread as soon as the intent arrives, while onHandleIntent work is queued, so
   * a CANCEL reaches a job that is already running; the CANCEL intent is still passed on and
   * queued, where onHandleIntent matches no branch for it.
   */
  @Override public int onStartCommand(final Intent intent,
                                      final int flags,
                                      final int startId) {
    if (intent != null &&
        ACTION_CANCEL.equals(intent.getAction())) {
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
    protected void onHandleIntent(final Intent intent) {
      if (intent == null) {
        return;
      }
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
        // One day is used only when the extra is absent; createLoadIntent always passes 0.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                      86400000L);
        Playlist loadedPlaylist = null;
        // A null or empty filename fails before any loader is created.
        if (playlistFile == null ||
            "".equals(playlistFile)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFile, null);
          return;
        }

        loadedPlaylist = loadPlaylist(playlistFile, maxAgeMillis);

        // Checked after loading because a CANCEL may arrive while the load runs; the expander test
        // also catches an expander cancelled earlier in this instance.
        if (cancelled   ||
            (loader != null &&
             loader.isCancelled()) ||
            (expander != null &&
             expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(playlistFile, null);
          return;
        }

        if (loadedPlaylist != null) {
          final Intent loadedIntent = new Intent();
          loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The static field is replaced before the broadcast, so receivers that call
          // getCurrentPlaylist see the new playlist.
          currentPlaylist = loadedPlaylist;
          loadedIntent.putExtra(EXTRA_FILENAME, playlistFile);
          loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                loadedPlaylist.id);
          broadcastManager.sendBroadcast(loadedIntent);
        } else {
          final Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
          // was cancelled or failed.
          notLoadedIntent.putExtra(EXTRA_STATUS,
                                status.name());
          notLoadedIntent.putExtra(EXTRA_FILENAME,
                                playlistFile);
          broadcastManager.sendBroadcast(notLoadedIntent);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // This local copy shadows the static field, so the whole expansion works on one snapshot
        // even if a new value is stored later.
        final Playlist currentPlaylist = Radio61827_PlaylistManager.currentPlaylist;
        if (currentPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String playlistId = currentPlaylist.id;
        // All four resource ids must be supplied, because a missing extra gives 0, which
        // getStringArray cannot resolve.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(
            EXTRA_TRACK_TYPES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(
            EXTRA_DESCRIPTIONS_RES_ID, 0);
        final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this test, but savePlaylist then rejects it and reports
        // ERROR_SAVING.
        final boolean saveAfterwards =
          !"".equals(playlistFile) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        Playlist expandedPlaylist = null;

        // A cancel that arrived before the expansion is reported once, and nothing is built.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
          return;
        } else if (currentPlaylist != null) {
          Resources resources = null;
          resources = getResources();
          if (resources != null) {
            expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                    currentPlaylist.name);
            if (expander != null) {
              final String[] files = resources.getStringArray(
                  filesResId);
              final String[] titles = resources.getStringArray(
                  titlesResId);
              final String[] descriptions = resources.getStringArray(
                  descriptionsResId);
              final String[] trackTypes = resources.getStringArray(
                  trackTypesResId);
              // The shuffle, repeat, source and owner settings are copied so the expanded playlist
              // keeps the current playlist's playback settings.
              expander.source = currentPlaylist.source;
              expander.shuffleMode = currentPlaylist.shuffleMode;
              expander.repeatMode = currentPlaylist.repeatMode;
              expander.ownerClassName = currentPlaylist.ownerClassName;
              expandedPlaylist = expander.expand(files, titles,
                        descriptions, trackTypes).build();
            }
          }
        }

        // Checked after expansion because a CANCEL may arrive while it runs.
        if (expander != null &&
            expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the playlist from before the expansion, because the static field
          // is replaced only afterwards.
          AudioService.onPlaylistExpanded(currentPlaylist);
          if (expandedPlaylist != null) {
            final Intent expandedIntent = new Intent();
            expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Radio61827_PlaylistManager.currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
            broadcastManager.sendBroadcast(expandedIntent);
        }
        // The save runs on the same worker thread after the EXPANDED broadcast and sends its own
        // SAVED or error broadcast.
        if (saveAfterwards) {
            savePlaylist(expandedPlaylist, playlistFile);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the static field holds at this point; a null playlist ends as
        // ERROR_SAVING.
        final Playlist savingPlaylist = Radio61827_PlaylistManager.currentPlaylist;
        final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(savingPlaylist, playlistFile);
      }
    }


  /**
   * ok becomes true only when save returns without an IOException; a null playlist or a null or
   * empty filename goes straight to ERROR_SAVING.
   */
  private void savePlaylist(final Playlist playlist,
      final String playlistFile) {
    boolean ok = false;
    if (playlist != null &&
        playlistFile != null &&
          !"".equals(playlistFile)) {
        try {
          setStatus(PlaylistStatus.SAVING);
          // The loader field now holds a save loader, which is why onDestroy checks for SAVING
          // before cancelling it.
          loader = new Playlist.PlaylistLoader(playlist);
          if (loader != null) {
            loader.save(this, playlistFile);
            ok = true;
          }
        } catch (final IOException e) {
          e.printStackTrace();
        }
      }

      if (ok) {
        setStatus(PlaylistStatus.SAVED);
        final Intent savedIntent = new Intent();
        savedIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME,
                             playlistFile);
        broadcastManager.sendBroadcast(savedIntent);
      } else {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFile, null);
      }
    }


    /**
     * The status extra reflects the status the caller set just before, because every call site
     * runs setStatus first.
     */
    private void broadcastError(final String playlistFile, final String playlistId) {
      final Intent errorIntent = new Intent();
      errorIntent.setAction(ERROR_BROADCAST_ACTION);
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      errorIntent.putExtra(EXTRA_STATUS, status.name());
      if (playlistFile != null) {
        errorIntent.putExtra(EXTRA_FILENAME,
                             playlistFile);
      }
      if (playlistId != null) {
        errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(errorIntent);
    }


    @SuppressWarnings({
      "UnnecessaryReturnStatement",
    })
    private void setStatus(final PlaylistStatus status) {
      this.status = status;
      final SharedPreferences prefs = this.getSharedPreferences(
          PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs == null) {
        return;
      }
      final SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(STATUS_KEY, status.name());
        prefsEditor.commit();
      }
    }

}
