/*
 * Loads, expands and saves playlists on an IntentService worker thread, and reports each outcome
 * through local broadcasts. The intent action picks the branch in onHandleIntent. A cancel intent
 * is caught earlier, on the main thread in onStartCommand, where it sets flags on the service, the
 * loader and the expander, then stops the service. Progress is kept as a PlaylistStatus in a
 * volatile field and also in a private preferences file, so the static helpers can read it from
 * any ContextWrapper. The static currentPlaylist is shared: a successful load or expand sets it,
 * and expand and save read it, so running either of those before a playlist exists ends in an
 * error broadcast.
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

public class Radio61811_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name starts with this, and PREFS_KEY is derived from it, so
	 * changing it also moves the stored status to a different preferences file.
	 */
	private static final String ACTION_PREFIX = "quavonix.arabic.ws.Radio61811.PlaylistManager.";

	/**
	 * ACTION_PREFIX is a compile-time constant, so this returns it even while the static
	 * initializer of PREFS_KEY is still running.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Prefix minus its trailing dot, so the preferences file is
	 * "quavonix.arabic.ws.Radio61811.PlaylistManager".
	 */
	private static final String PREFS_KEY = Radio61811_PlaylistManager.getActionPrefix().substring(0,
			Radio61811_PlaylistManager.getActionPrefix().length() - 1);

	/**
	 * onHandleIntent compares the incoming action against these; CANCEL is also matched in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Sent with CATEGORY_DEFAULT. LOADED carries filename and playlist id, NOT_LOADED carries
	 * status and filename, EXPANDED carries the id, SAVED carries the filename, and ERROR carries
	 * the status plus whichever of filename or id is non-null.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Extras use a shorter prefix than the actions and broadcasts
	private static final String EXTRA_PREFIX = "quavonix.arabic.ws.PlaylistManager.";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * When this extra is absent, onHandleIntent uses 86400000 ms (one day); zero or a negative
	 * value turns off the age check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * These four ids must name string arrays; each one that is absent reads as 0 and is passed to
	 * getStringArray as it stands.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Combined with EXTRA_FILENAME in onHandleIntent, where an empty filename turns it off.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Creates an intent that loads the given playlist file. A max age of 0 disables the staleness check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The intent names this class as its component, so startService delivers it to this
		// service.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio61811_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An explicit 0 overrides the one-day default that onHandleIntent would otherwise use.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Holds the most recently loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Loads and saves playlist files.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * Expands the current playlist from resource arrays.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * The current status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Saves the status in both local variable and in shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		// Save it in memory
		this.status = status;

		// Save it in shared preferences
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name. readStatus parses it back with valueOf, so a stored name
				// that no constant matches makes valueOf throw IllegalArgumentException.
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status from shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN when there are no preferences or no STATUS key.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}

		return status;
	}

	/**
	 * @return the most recently loaded or expanded playlist, or null
	 */
	static Playlist getCurrentPlaylist() {
		// The field is static, so a service instance started later still sees a playlist set by an
		// earlier one.
		return Radio61811_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		Radio61811_PlaylistManager.currentPlaylist = p;
	}

	// Set when a cancel action is received
	private volatile boolean cancelled = false;

	/**
	 * These read the persisted status, not the instance field, so callers can check progress
	 * without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;

	/**
	 * Constructor. Must call super IntentService with a name for the worker thread.
	 */
	public Radio61811_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Radio61811_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, because every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Writes in progress are not interrupted
		if (status != PlaylistStatus.SAVING) {
			// Writes CANCELLED straight into the loader's state. A loader that is still pending or
			// running is marked this way, unless a save is in progress.
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Unlike the loader, the expander is cancelled whatever the status is.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. This lets a cancel
		// act while onHandleIntent is still busy with an earlier intent, instead of waiting its
		// turn in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// This flag is never reset on this instance, so any later load or expand intent
			// already queued here is treated as cancelled.
			cancelled = true;
			
			if(playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if(playlistExpander != null) {
				playlistExpander.cancel();
			}

			// Stop the service, whatever it is doing (loading, expanding, saving)
			stopSelf();
		}

		// The cancel intent is still passed on and queued, and it reaches the empty CANCEL branch
		// in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			// LOADING ACTION
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so even a rejected request passes through
				// LOADING first.
				setStatus(PlaylistStatus.LOADING);

				Playlist playlist = null;

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {
					// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, and returns a
					// playlist only in the FRESH case. Afterwards a cancel from any of three
					// places (the service flag, the loader or the expander) overrides the result.
					playlist = loadPlaylist(filename, maxAge);

					// Checking if loading was cancelled by the user
					if (!cancelled
							&& (playlistLoader == null || !playlistLoader.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						// On failure the status left by loadPlaylist goes out with NOT_LOADED. For
						// example, a file saved two days ago gives an age of 172800000, which is
						// more than the default 86400000, so the status is STALE.
						if (playlist != null) {
							if (playlist != null) {
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_LOADED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only by a load that succeeded and
								// was not cancelled.
								currentPlaylist = playlist;
								intent2.putExtra(EXTRA_FILENAME, filename);
								intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(intent2);
							}
						} else {
							// Failed to load the playlist
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							intent2.putExtra(EXTRA_STATUS, status.name());
							intent2.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(intent2);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// Reached when the filename is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			// EXPANDING ACTION
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// Copies the static field into a local, so this whole branch works on one playlist
				// even if setCurrentPlaylist runs meanwhile.
				final Playlist p = currentPlaylist;
				if (p != null) {
					final String id = p.id;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename is not equal to "", so it can still set this flag;
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false));

					// Checking if user requested to cancel
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else {
						if (p != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Kept in the field so that onStartCommand and onDestroy can
								// cancel the expander while expand is running.
								playlistExpander = new Playlist.PlaylistExpander(p.id, p.name);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The expanded playlist keeps the id, name, source,
									// play modes and owner class of the current one.
									Playlist.PlaylistExpander expander = playlistExpander;
									expander.source = p.source;
									expander.shuffleMode = p.shuffleMode;
									expander.repeatMode = p.repeatMode;
									expander.ownerClassName = p.ownerClassName;
									playlist = expander.expand(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}

					// A cancelled expansion is reported as cancelled even if it produced a
					// playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives p, the playlist as it was before expansion.
							AudioService.onPlaylistExpanded(p);

							// Notify listeners that the playlist has been expanded
							if (playlist != null) {
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(intent2);
							}

							// savePlaylist moves the status from EXPANDED to SAVING, then to SAVED
							// or ERROR_SAVING, and sends its own broadcast.
							if (saveAfterExpanding) {
								// Add also save
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}

				} else {
					// There is no current playlist, so the error broadcast carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			// SAVING ACTION
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again. It turns a null playlist or an empty filename
				// into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist p = currentPlaylist;
				savePlaylist(p, filename);
			}

			// CANCEL ACTION - handled in onStartCommand
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Playlist - IO logic (LOAD).
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Kept in the field so that a cancel or onDestroy can reach it during load.
		playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before load, so the age is measured from when the request
                // started.
                final long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // If the load was cancelled or failed, this returns null and leaves the status at
                // LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

                    // Check if needs refresh or not
                    final long age = currentTime - playlistLoader.timestamp;
                    // With maxAge 86400000 and a timestamp one hour old, the age is 3600000, so
                    // the playlist is FRESH. A timestamp in the future gives a negative age and
                    // counts as STALE.
                    if (maxAge > 0
                            && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is an IOException, so it has to be caught before the
                // general handler to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

		return playlist;
	}

	/**
	 * Playlist - IO logic (SAVE).
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Built from p and kept in the field. onDestroy leaves it alone while the status is
			// SAVING.
			playlistLoader = new Playlist.PlaylistLoader(p);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent2 = new Intent();
				intent2.setAction(BROADCAST_PLAYLIST_SAVED);
				intent2.addCategory(Intent.CATEGORY_DEFAULT);
				intent2.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent2);
				// Returning here skips the error status and broadcast below.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Reached for a null playlist, an empty filename or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sends a broadcast that contains the error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent2 = new Intent();
		intent2.setAction(BROADCAST_ERROR);
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status set just before, so receivers get the specific reason, such as
		// CANCELLED_LOADING.
		intent2.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent2.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent2.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent2);
	}

}
