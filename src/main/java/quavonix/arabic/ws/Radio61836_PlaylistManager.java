/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose extras carry the filename, playlist id
 * or status name. Each step writes its PlaylistStatus both to a field and to shared preferences,
 * so the static getStatus, isLoading and isExpanding checks can read progress from any context
 * without a service instance. A loaded or expanded playlist goes into a static slot before its
 * broadcast is sent, and AudioService is told on load and expand. Cancel requests skip the queue
 * in onStartCommand and set flags that the worker checks after each step.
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

public class Radio61836_PlaylistManager extends IntentService {
	
	/**
	 * Shared with callers through the static getter and setter, and replaced after each successful
	 * load or expand.
	 */
	private static Playlist currentPlaylist;

	private static final String PLAYLIST_MANAGER_IDENTITY = "quavonix.arabic.ws.PlaylistManager";
	
	private static final String PLAYLIST_MANAGER_ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String PLAYLIST_MANAGER_ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String PLAYLIST_MANAGER_ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String PLAYLIST_MANAGER_ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	private static final String PLAYLIST_MANAGER_BROADCAST_NAMEPACE = getActionPrefix() + "broadcast";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_NAMEPACE + ".PLAYLIST_LOADED";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_NAMEPACE + ".PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_NAMEPACE + ".PLAYLIST_SAVED";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_NAMEPACE + ".PLAYLIST_EXPANDED";
	private static final String PLAYLIST_MANAGER_BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST_NAMEPACE + ".ERROR";
	
	/**
	 * Holds the same key string as PLAYLIST_MANAGER_EXTRA_FILENAME, so one extra name serves in
	 * both requests and broadcasts.
	 */
	private static final String PLAYLIST_MANAGER_BROADCAST_EXTRA_FILENAME = PLAYLIST_MANAGER_IDENTITY + ".extra.FILENAME";
	private static final String PLAYLIST_MANAGER_BROADCAST_EXTRA_STATUS = PLAYLIST_MANAGER_IDENTITY + ".extra.STATUS";
	private static final String PLAYLIST_MANAGER_BROADCAST_EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_IDENTITY + ".extra.PLAYLIST_ID";
	
	private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = PLAYLIST_MANAGER_IDENTITY + ".extra.FILENAME";
	private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_IDENTITY + ".extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_IDENTITY + ".extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_IDENTITY + ".extra.FILES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_IDENTITY + ".extra.TITLES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_IDENTITY + ".extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_IDENTITY + ".extra.TRACK_TYPES_RES_ID";
	
	/**
	 * The action prefix without its trailing dot, i.e.
	 * "quavonix.arabic.ws.Radio61836.PlaylistManager".
	 */
	private static final String PLAYLIST_MANAGER_PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);
	private static final String PLAYLIST_MANAGER_PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, hence volatile; this class never sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; the broadcasts read it to fill their status
	 * extra.
	 */
	private volatile PlaylistStatus status; 
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	public Radio61836_PlaylistManager() {
		super("Radio61836_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the saved playlist however old it is, overriding
	 * the default that onHandleIntent applies when the extra is missing.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, ctx, Radio61836_PlaylistManager.class);
		i.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		i.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Every action and broadcast name and the preferences file name are built from this, so
	 * changing it renames all of them together.
	 */
	public static String getActionPrefix() {
		return "quavonix.arabic.ws.Radio61836.PlaylistManager.";
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns null unless the loader finishes uncancelled and without failure, and its timestamp
	 * falls within maxAgeMillis of the time taken just before loading. Example: timestamp 1000 and
	 * now 5000 give age 4000; with maxAgeMillis 3600 the status becomes STALE and null is
	 * returned, while with 0 or 5000 it becomes FRESH. A timestamp later than now gives a negative
	 * age, which is accepted only when maxAgeMillis is 0 or less. If the loader fails or is
	 * cancelled without an exception, the status stays as the caller left it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		
		// Kept in the field rather than a local so that onStartCommand and onDestroy can cancel it
		// from the main thread.
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null) {
			try {
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					
					// A max age of zero or less accepts a playlist of any age
					if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						p = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears of the playlist here, before onHandleIntent stores it
						// as current and broadcasts it.
						AudioService.onPlaylistLoaded(p);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, of which it is a subclass, so a missing file gets its
				// own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	/**
	 * Sends the ERROR broadcast with the current status name; filename and playlist id are added
	 * only when non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(PLAYLIST_MANAGER_BROADCAST_EXTRA_STATUS, status.name());
		
		if(filename != null) {
			i.putExtra(PLAYLIST_MANAGER_BROADCAST_EXTRA_FILENAME, filename);
		}
		
		if(playlistId != null) {
			i.putExtra(PLAYLIST_MANAGER_BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(i);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Falls back to UNKNOWN when nothing is stored; the stored value must be a PlaylistStatus
	 * name, as setStatus writes it, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, 0);
		
		if(prefs != null && prefs.contains(PLAYLIST_MANAGER_PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// NB: We leave the loader alone while saving
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		if(i != null) {
			String action = i.getAction();
			
			if(PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued; onHandleIntent returns at once when it
		// reaches it.
		return super.onStartCommand(i, flags, startId);
	}
	
	/**
	 * Reports ERROR_SAVING plus an error broadcast when the playlist is null, when the filename is
	 * null or empty, or when the write throws IOException; otherwise the status becomes SAVED and
	 * the SAVED broadcast carries the filename.
	 */
	private void savePlaylist(Playlist p, String filename) {
		boolean error = true;
		
		if(p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			error = false;
			// Wraps the playlist in a loader to write it out, which replaces the loader field;
			// this is why onDestroy skips cancelling the loader while status is SAVING.
			loader = new Playlist.PlaylistLoader(p);
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(PLAYLIST_MANAGER_BROADCAST_EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		}
		
		if(error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, 0);
		
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if(prefsEditor != null) {
				prefsEditor.putString(PLAYLIST_MANAGER_PREFS_KEY_STATUS, status.name());
				// commit writes synchronously, so once this returns, getStatus called from another
				// component sees the new value.
				prefsEditor.commit();
			}
		}
	}
	
	@Override
	protected void onHandleIntent(Intent i) {
		if(i != null) {
			String action = i.getAction();
			
			if(PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
				// Set before the filename is validated, so isLoading is true for the whole
				// request, including the error paths.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = i.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillis = i.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if(filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAgeMillis);
					
					// A cancel from onStartCommand, a cancelled loader or a cancelled expander
					// each turn the result into CANCELLED_LOADING, even when a playlist was
					// loaded.
					if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if(p != null) {
							if(p != null) {
								Intent i2 = new Intent();
								i2.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
								i2.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so that receivers calling
								// getCurrentPlaylist get the new playlist.
								setCurrentPlaylist(p);
								
								i2.putExtra(PLAYLIST_MANAGER_BROADCAST_EXTRA_FILENAME, filename);
								i2.putExtra(PLAYLIST_MANAGER_BROADCAST_EXTRA_PLAYLIST_ID, p.id);
								broadcastManager.sendBroadcast(i2);
							}
							
							return;
						} else {
							Intent i2 = new Intent();
							i2.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
							i2.addCategory(Intent.CATEGORY_DEFAULT);
							// The status extra gives the reason, e.g. STALE, NOT_FOUND or
							// ERROR_LOADING from loadPlaylist, or LOADING when the loader failed
							// without an exception.
							i2.putExtra(PLAYLIST_MANAGER_BROADCAST_EXTRA_STATUS, status.name());
							i2.putExtra(PLAYLIST_MANAGER_BROADCAST_EXTRA_FILENAME, filename);
			    			broadcastManager.sendBroadcast(i2);
			    			
							return;
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename is reported as ERROR_LOADING without the loader
					// being created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				Playlist currentPlaylist = getCurrentPlaylist();
				
				if(currentPlaylist != null) {
					int fileResId = i.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
					int titleResId = i.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
					int descrResId = i.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typeResId = i.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = i.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
					// An empty filename turns saving off; a null one does not, and then
					// savePlaylist reports ERROR_SAVING after the expansion.
					boolean save = "".equals(filename) ? false : i.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if(currentPlaylist != null) {
						Resources r = getResources();
						
						if(r != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							
							if(expander != null) {
								// The four resource ids name string arrays that expand takes side
								// by side; each id is 0 when its extra is missing.
								String[] fileNames = r.getStringArray(fileResId);
								String[] trackTitles = r.getStringArray(titleResId);
								String[] trackDescrs = r.getStringArray(descrResId);
								String[] trackTypes = r.getStringArray(typeResId);
								// Carries the current playlist's source, shuffle, repeat and owner
								// settings over to the expanded one.
								expander.source = currentPlaylist.source;
								expander.shuffleMode = currentPlaylist.shuffleMode;
								expander.repeatMode = currentPlaylist.repeatMode;
								expander.ownerClassName = currentPlaylist.ownerClassName;
								p = expander.expand(fileNames, trackTitles, trackDescrs, trackTypes).build();
							}
						}
					}
					
					// A cancelled expander wins over a playlist that was built anyway.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if(p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion; the
						// expanded one becomes current only in the block below.
						AudioService.onPlaylistExpanded(currentPlaylist);
						
						if(p != null) {
							Intent i2 = new Intent();
							i2.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
							i2.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(p);
							
							i2.putExtra(PLAYLIST_MANAGER_BROADCAST_EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(i2);
						}
						
						// Saving runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if(save) {
							savePlaylist(p, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
				return;
			} else if(PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, but only for valid input; this line
				// covers a null playlist or filename too, before those become ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), i.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME));
			} else if(PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				// NB: Handled in onStartCommand
				return;
			}
		}
	}

}
