/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, reporting each
 * outcome as a local broadcast and a status persisted to SharedPreferences. onHandleIntent
 * dispatches LOAD, EXPAND and SAVE actions. Loading goes through PlaylistLoader and notifies
 * AudioService, and expanding builds a new playlist from four string-array resources with
 * PlaylistExpander. The static currentPlaylist is shared with the rest of the app, while the
 * persisted status lets static helpers answer without a service instance. CANCEL is handled in
 * onStartCommand on the main thread, where it sets a flag and cancels the live tasks.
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

public class Audio535612_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "quavonix.arabic.ws.Audio535612.PlaylistManager";
	private static final String PREF_STATUS_STRING = "STATUS";
	/**
	 * Created in onCreate, which runs before any onHandleIntent, so every broadcast below has it.
	 */
	private LocalBroadcastManager broadcaster;

	public static String getActionPrefix() {
		return "quavonix.arabic.ws.Audio535612.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies a positive
	 * limit.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		final Intent intent = new Intent(
				"quavonix.arabic.ws.Audio535612.PlaylistManager.action.LOAD",
				null, context, Audio535612_PlaylistManager.class);
		intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME",
				playlistFileName);
		intent.putExtra(
				"quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Static, so it outlives this service instance. It is replaced only after a successful load or
	 * expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile PlaylistLoader loadTask;
	private volatile PlaylistExpander expandTask;
	private volatile boolean cancelled;

	/**
	 * Returns a playlist only when the load finished uncancelled, unfailed and fresh enough;
	 * otherwise it returns null. Example: max age 86,400,000 ms with a timestamp two days old
	 * gives an age of 172,800,000, so STALE. A future timestamp (negative age) is stale too. A
	 * cancelled or failed load leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeInMillis) {
		Playlist playlist = null;
		long now;
		long age;
		loadTask = new PlaylistLoader();

		if (loadTask != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the load.
				now = System.currentTimeMillis();
				loadTask.load(this, playlistFileName);
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					age = now - loadTask.timestamp;
					if (maxAgeInMillis > 0
							&& (age < 0 || age > maxAgeInMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loadTask.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Yields UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the stored
	 * name is not an enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				0);
		if (settings != null && settings.contains(PREF_STATUS_STRING)) {
			status = PlaylistStatus.valueOf(settings.getString(
					PREF_STATUS_STRING, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Carries the current status name, and adds the file name and playlist id extras only when
	 * they are non-null.
	 */
	private void broadcastError(String playlistFileName, String audioGroupName) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("quavonix.arabic.ws.Audio535612.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent
				.putExtra(
						"quavonix.arabic.ws.PlaylistManager.extra.STATUS",
						status.name());
		if (playlistFileName != null) {
			broadcastIntent
					.putExtra(
							"quavonix.arabic.ws.PlaylistManager.extra.FILENAME",
							playlistFileName);
		}
		if (audioGroupName != null) {
			broadcastIntent
					.putExtra(
							"quavonix.arabic.ws.PlaylistManager.extra.PLAYLIST_ID",
							audioGroupName);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * A null playlist, a null or empty file name, or an IOException all fall through to
	 * ERROR_SAVING with an error broadcast; only success returns early.
	 */
	private void savePlaylist(Playlist playlistToSave, String playlistFileName) {
		
		if (playlistToSave != null && playlistFileName != null && !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loadTask while status is SAVING means onDestroy will not cancel this save.
			loadTask = new PlaylistLoader(playlistToSave);
			if (loadTask == null) {
				return;
			}
			try {
				loadTask.save(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction("quavonix.arabic.ws.Audio535612.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent
						.putExtra(
								"quavonix.arabic.ws.PlaylistManager.extra.FILENAME",
								playlistFileName);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	/**
	 * commit() writes synchronously, so the status is stored before the worker moves on and the
	 * static readers see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS_STRING, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	public Audio535612_PlaylistManager() {
		super("Audio535612_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A pending or running load is cancelled by setting
		// its state directly.
		if (status != PlaylistStatus.SAVING && loadTask != null
				&& (loadTask.isPending() || loadTask.isRunning())) {
			loadTask.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("quavonix.arabic.ws.Audio535612.PlaylistManager.action.LOAD"
					.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent
						.getStringExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is one day: 24*60*60*1000 = 86,400,000 ms.
				final long maxAgeInMillis = intent
						.getLongExtra(
								"quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
								24 * 60 * 60 * 1000L);
				Playlist playlist = null;
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeInMillis);
					// Cancellation wins over a returned playlist, although loadPlaylist has
					// already told AudioService about it.
					if (cancelled
							|| (loadTask != null && loadTask.isCancelled())
							|| (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
                        if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("quavonix.arabic.ws.Audio535612.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast goes out, so receivers
							// can read it.
							currentPlaylist = playlist;
							broadcastIntent
									.putExtra(
											"quavonix.arabic.ws.PlaylistManager.extra.FILENAME",
											fileName);
							broadcastIntent
									.putExtra(
											"quavonix.arabic.ws.PlaylistManager.extra.PLAYLIST_ID",
                                            playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status extra tells receivers why, for example STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING after a quiet loader failure.
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("quavonix.arabic.ws.Audio535612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent
								.putExtra(
										"quavonix.arabic.ws.PlaylistManager.extra.STATUS",
										status.name());
						broadcastIntent
								.putExtra(
										"quavonix.arabic.ws.PlaylistManager.extra.FILENAME",
										fileName);
						broadcaster.sendBroadcast(broadcastIntent);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("quavonix.arabic.ws.Audio535612.PlaylistManager.action.EXPAND"
					.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					String audioGroupName = oldPlaylist.id;
					// Each resource id defaults to 0 when its extra is missing.
					int filesResourceId = intent
							.getIntExtra(
									"quavonix.arabic.ws.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesResourceId = intent
							.getIntExtra(
									"quavonix.arabic.ws.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsResourceId = intent
							.getIntExtra(
									"quavonix.arabic.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResourceId = intent
							.getIntExtra(
									"quavonix.arabic.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String fileName = intent
							.getStringExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null file name passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent
								.getBooleanExtra(
										"quavonix.arabic.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					}
					// A cancel seen before expansion starts returns at once and leaves expandTask
					// untouched.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expandTask = new PlaylistExpander(oldPlaylist.id,
									oldPlaylist.name);
							if (expandTask != null) {
								String[] files = resources
										.getStringArray(filesResourceId);
								String[] titles = resources
										.getStringArray(titlesResourceId);
								String[] descriptions = resources
										.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResourceId);
								// Playback settings and ownership are copied so the expanded
								// playlist behaves like the old one.
								expandTask.shuffleMode = oldPlaylist.shuffleMode;
								expandTask.source = oldPlaylist.source;
								expandTask.repeatMode = oldPlaylist.repeatMode;
								expandTask.ownerClassName = oldPlaylist.ownerClassName;
								playlist = expandTask.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, audioGroupName);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the old playlist, and currentPlaylist is replaced
						// only afterwards.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("quavonix.arabic.ws.Audio535612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent
									.putExtra(
											"quavonix.arabic.ws.PlaylistManager.extra.PLAYLIST_ID",
                                            playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, moving status through SAVING
						// to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, audioGroupName);
					}
				} else {
					// Expansion needs a current playlist; without one there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("quavonix.arabic.ws.Audio535612.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME"));
			} else if ("quavonix.arabic.ws.Audio535612.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// do nothing
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches running work at once
	 * instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("quavonix.arabic.ws.Audio535612.PlaylistManager.action.CANCEL"
					.equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation for any
				// pending or running task.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
