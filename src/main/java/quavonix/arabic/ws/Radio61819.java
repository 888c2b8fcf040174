/*
 * Shows a radio playlist as a scrolling list with play, pause and stop controls, drives playback
 * through a bound AudioService, and keeps the list and controls in step with that service through
 * local broadcasts. Radio61819_PlaylistManager loads, expands or saves the playlist: it is started
 * with intents and answers with broadcasts that replace the playlist field and pass it on to the
 * service, while a playlist that is not expandable is built directly in onCreate. Most UI updates
 * run only while the service holds the same playlist as this screen. onStart binds the service and
 * registers the receivers, onStop saves the playlist, unbinds and unregisters them, and onCreate
 * restores the track info and status text that onSaveInstanceState stored. Row context menus route
 * ringtone, share, cache and playback actions, and track info is shown through a progress dialog
 * followed by an info dialog.
 */
package quavonix.arabic.ws;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the playback buttons and as the row click and context-menu
 * listener that the AudioListAdapter is built with in refreshPlaylistView.
 */
public class Radio61819 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean enabled = true;
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

	/**
	 * Lower-cases the literal before adding the suffix, so the result is "radio_event".
	 */
	private static String getBroadcastEvent() {
		return "Radio".toLowerCase() + "_event";
	}
	/**
	 * -1 means no colour has been chosen yet; onCreate replaces it with the theme accent colour,
	 * and the share fallback text passes it to ColorUtils.getColorName.
	 */
	int themeColor = -1;
	/**
	 * Holds the last text passed to setTrackTitle, even when the title view was missing. It is
	 * saved under "StatusText", and the receiver compares it with the no_track string to decide
	 * whether a stopped player should blank the title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Pixel scroll offset of the info dialog's ScrollView. It is captured in onSaveInstanceState
	 * only while the dialog is showing, and onPrepareDialog reapplies it.
	 */
	int trackInfoScrollY;
	/**
	 * These trackInfo strings are the contents of dialog 2. fillTrackInfo and the file-tag
	 * callback fill them, onPrepareDialog renders them, and they survive recreation through the
	 * instance state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Row item whose info is being fetched while progress dialog 3 shows. A non-null value is
	 * saved under "GettingTrackInfo", and on restore it makes onCreate pass a zero max age to the
	 * playlist load.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info task, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Last stream URL whose stats request reported error code -1 or -3. isUrlChanged compares
	 * against it, so a second info request for that URL shows the dialog without asking the server
	 * again.
	 */
	volatile String lastFailedUrl;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and row index waiting on a permission
	 * grant. -1 in either field means nothing is pending, and every grant, denial or cancel path
	 * puts both back to -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True when the playlist goes through the manager's load and expand cycle instead of being
	 * built directly. onStop saves only in that case and onRestart reloads only in that case.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the playlist and the service are ready;
	 * refreshPlaylistView and onServiceConnected consume it.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfiguration;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item; it is null until the options menu is inflated, and also when
	 * needRefreshAction removes it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request for refresh progress made before the menu existed, so
	 * onCreateOptionsMenu can replay it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from whether
	 * the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is meant to be visible. It is saved across recreation, and when
	 * set it also makes onCreate load the playlist with a zero max age.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader pendingCacheCallback;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Toast toast = null;
	private int textColor = -536870913;
	private int tintColor = -536870913;
	private int toolbarColor;
	/**
	 * serviceBound becomes true in onServiceConnected; serviceBinding marks that a bind is in
	 * flight so onStart does not bind twice. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags control which entries onCreateContextMenu adds, and onContextItemSelected checks
	 * them again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private CacheSyncTask cacheSyncTask;
	private boolean showShareAction = true;
	private View trackInfoView;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Row to start playing once the playlist and service are both ready; -1 means none. It comes
	 * from the launching intent's "AutoPlayTrack" extra only on a fresh start.
	 */
	private int autoPlayTrack = -1;
	private boolean audioCacheBound;

	/**
	 * Builds the share text for one item. Example: title "Song", album "A", no year and artist "B"
	 * give "Song (A, B)"; a remote item then gets a space and its uri appended. With no title, the
	 * uri alone is used, or an empty string when the uri is missing too. The result is always
	 * passed through the listening_to format.
	 */
	private String describeItem(final AudioItem audioItem) {
		String playbackInfo = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String year = audioItem.year;
				String showName = audioItem.artist;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasShow = showName != null && showName.length() > 0;
				// The parenthesis lists only the parts that are present, in the order album, year,
				// artist, separated by ", ".
				if (hasAlbum || hasYear || hasShow) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
							if (hasShow) {
								title += ", " + showName;
							}
						} else if (hasShow) {
							title += ", " + showName;
						}
					} else if (!hasYear) {
						if (hasShow) {
							title += showName;
						}
					} else {
						title += year;
						if (hasShow) {
							title += ", " + showName;
						}
					}
					title += ")";
				}
				// Local items are described by title alone; remote items add the stream uri so
				// that the recipient can open it.
				if (!audioItem.isRemote()) {
					playbackInfo = title;
				} else {
					if (title.length() > 0) {
						playbackInfo = title + " ";
					} else {
						playbackInfo = title;
					}
					playbackInfo = playbackInfo + audioItem.uri;
				}
			} else {
				// Falls back to the bare uri when the item has no title.
				String itemUri = audioItem.uri;
				if (itemUri != null && itemUri.length() > 0) {
					playbackInfo = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, playbackInfo);
	}

	/**
	 * Registered in onStart and unregistered in onStop. Every broadcast is ignored unless the
	 * service is playing this screen's playlist, so events from another playlist never touch these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			// The state extra has to name an AudioService.PlaybackState constant, because valueOf
			// throws on a null or unknown name.
			if ("quavonix.arabic.ws.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("quavonix.arabic.ws.extra.STATE");
				intent.getIntExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					// A new track is starting: the title comes from the service, progress and time
					// go back to zero, and the blinking time view is forced visible.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControlButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updateControlButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused makes the blinker toggle the time view, which signals the pause; the
					// other states stop it and leave the view visible.
					case Paused:
						updateControlButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					// onStop clears seekBar, so it is looked up again before being reset. The
					// title is blanked unless it already shows no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updateControlButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so their per-row playback indicators
				// follow the service. This assumes recyclerView was set in onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else if ("quavonix.arabic.ws.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			} else if ("quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("quavonix.arabic.ws.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
				return;
			} else if (!"quavonix.arabic.ws.broadcast.TRACK_CHANGED".equals(action) && "quavonix.arabic.ws.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("quavonix.arabic.ws.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"quavonix.arabic.ws.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies replies from the playlist manager. LOADED and EXPANDED install the manager's current
	 * playlist, NOT_LOADED falls back to expanding from resources, and an expand error hides the
	 * refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("quavonix.arabic.ws.Radio61819.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced: the service is synced only if
				// it has no playlist or already holds the same playlist as the old field.
				boolean syncPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Repeat is reset to OFF on every load, while shuffle keeps the value
				// getShuffleMode reads from the old playlist or the service.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio61819_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// The loaded playlist is written back at once through savePlaylist, which
					// hands it to the manager's SAVE action.
					savePlaylist();
					if (syncPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
				return;
			} else if ("quavonix.arabic.ws.Radio61819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			} else if ("quavonix.arabic.ws.Radio61819.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Radio61819_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (syncPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
				return;
			} else if (!"quavonix.arabic.ws.Radio61819.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "quavonix.arabic.ws.Radio61819.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("quavonix.arabic.ws.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus theStatus = PlaylistStatus.valueOf(status);
					switch (theStatus) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Brings cache entries for every playlist item in line with the files on disk and with what
	 * the service is playing, then redraws the rows if anything changed. It reads everything
	 * through its activity field, which has to be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
		Radio61819 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Set whenever an entry's flag or state is changed, so onPostExecute redraws only when
			// needed.
			boolean shouldNotify = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean shouldCache = NetworkState.isCacheAvailable();
				boolean shouldDownload = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// The service's current item counts only when the service holds this playlist;
					// otherwise each row is compared against AudioItem.empty().
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (isCurrentPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int itemCount = activity.playlist.size();
					// The loop checks isCancelled on every item, so cancel in onStop stops it
					// between entries.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);
							CacheItem.CacheState cacheState;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A flagged entry keeps its flag only if caching is available and
								// its cached file still exists under getItemPath; otherwise the
								// flag is cleared.
								if (cacheItem.flagged) {
									boolean isFileAvailable = false;
									if (shouldCache && activity.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0) {
										String filePath = activity.audioCacheService.getItemPath(cacheItem.filename);
										File cacheFile = new File(filePath);
										if (cacheFile.exists()) {
											isFileAvailable = true;
										}
									}
									if (!isFileAvailable) {
										activity.audioCacheService.setItemFlag(url, false);
										shouldNotify = true;
									}
								} else {
									cacheState = cacheItem.state;
									// An unflagged DOWNLOADED entry is flagged when its file
									// exists and reset to NONE when it does not; both outcomes
									// count as a change.
									if (cacheState == CacheItem.CacheState.DOWNLOADED) {
										boolean isFileAvailable = false;
										if (shouldCache && activity.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0) {
											String filePath = activity.audioCacheService.getItemPath(cacheItem.filename);
											File cacheFile = new File(filePath);
											if (cacheFile.exists()) {
												isFileAvailable = true;
											}
										}
										if (isFileAvailable) {
											activity.audioCacheService.setItemFlag(url, true);
										} else {
											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}
										shouldNotify = true;
									}
								}
								cacheState = cacheItem.state;
								// Queued entries are sent to the download queue again, but only
								// when downloads are allowed, the item is downloadable and it is
								// not a live stream.
								if (shouldDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											activity.audioCacheService.queueDownload(item.uri);
										}
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !isCurrentTrack) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										shouldNotify = true;
									}
								}
							}
							// The current track's entry takes its state from the service:
							// STREAMING or PLAYING while playing, PAUSED while paused, and
							// unchanged otherwise.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									shouldNotify = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									shouldNotify = true;
								}
							}
						}
					}
				} else {
					// Without a bound service only the flag and file checks run; playback states
					// are left as they are.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								boolean isFileAvailable = false;
								if (cacheItem.flagged) {
									if (shouldCache && activity.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0) {
										String filePath = activity.audioCacheService.getItemPath(cacheItem.filename);
										File cacheFile = new File(filePath);
										if (cacheFile.exists()) {
											isFileAvailable = true;
										}
									}
									if (!isFileAvailable) {
										activity.audioCacheService.setItemFlag(url, false);
										shouldNotify = true;
									}
								} else {
									CacheItem.CacheState cacheState = cacheItem.state;
									if (cacheState == CacheItem.CacheState.DOWNLOADED) {
										if (shouldCache && activity.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0) {
											String filePath = activity.audioCacheService.getItemPath(cacheItem.filename);
											File cacheFile = new File(filePath);
											if (cacheFile.exists()) {
												isFileAvailable = true;
											}
										}
										if (isFileAvailable) {
											activity.audioCacheService.setItemFlag(url, true);
										} else {
											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}
										shouldNotify = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService localCacheService = activity.audioCacheService;
			}
			return new Boolean(shouldNotify);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean boolResult = (Boolean) result;
			// A cancelled task skips the redraw, which keeps it away from an activity that has
			// already stopped.
			if (isCancelled()) {
				return;
			}
			if (!boolResult || activity.recyclerView == null) {
				return;
			}
			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Each tick flips the time view between visible and invisible. The receiver starts it on
	 * Paused and stops it on the other states, making the view visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Shuffle and repeat choices are kept in this named preferences file, while list position and
	 * player state go to the activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("quavonix.arabic.ws.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order of precedence: the local playlist's mode, then the service's, then SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					result = audioService.getShuffleMode();
				} else {
					result = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return result;
	}

	/**
	 * Stores the first fully visible row (0 when none is, since the layout manager returns -1),
	 * and with a playlist also its playback state name and current index. refreshPlaylistView
	 * scrolls back to "listIndex".
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) {
			listIndex = 0;
		}
		SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when the service's playlist isSamePlaylist this screen's. Most UI updates are gated on
	 * it.
	 */
	private boolean isPlayingPlaylist() {
		if (audioService != null && playlist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (playlist.isSamePlaylist(svcPlaylist)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Before API 23 write-settings access is granted at install time, so only newer releases need
	 * the runtime check.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Reports telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE, so a missing
	 * manager counts as having telephony. It decides whether ringtones may be set.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}
	/**
	 * While the menu is not inflated yet the request is only recorded, and onCreateOptionsMenu
	 * replays it.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	/**
	 * Does nothing unless the service is bound and playing this playlist. The title is rewritten
	 * only when trackTitleView is null, as after onStop or playTrack clear it. A position of -1
	 * shows "0:00". While playing, it starts the one-second progress polling.
	 */
	private void updatePlaybackUi() {
		if (audioService != null) {
			if (isPlayingPlaylist()) {
				int seekPosition = -1;
				if (audioService.hasCurrentTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				} else {
					setTimeText("0:00");
				}
				updateControlButtons(audioService.isPlaying());
			}
		}
	}
	/**
	 * Polls the service once a second and reposts itself only while the service is playing, so
	 * polling ends by itself on pause or stop. It posts through the seek bar when there is one,
	 * otherwise through the time view.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			int seekPosition = -1;
			if (audioService != null) {
				if (seekBar != null) {
					seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
	 * service starts; that order lets the manager find it when the intent runs.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("quavonix.arabic.ws.Radio61819.PlaylistManager.action.SAVE", null, this, Radio61819_PlaylistManager.class);
		intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61819_playlist.json");
		Radio61819_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Negative positions, such as a row that is no longer bound, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getBroadcastEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries the row index as its item id and the action as its group id: 6 track
	 * info, 1 ringtone (only on devices with telephony), 2 notification, 3 alarm, 4 share. A row
	 * with no item gets a generic header and no info entry.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, getString(R.string.audio_context_menu_track_info));
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneAllowed) {
					if (hasTelephony()) {
						menu.add(1, position, 0, getString(R.string.audio_context_menu_ringtone));
					}
				}
				if (notificationSoundAllowed) {
					menu.add(2, position, 0, getString(R.string.audio_context_menu_notification_sound));
				}
				if (alarmSoundAllowed) {
					menu.add(3, position, 0, getString(R.string.audio_context_menu_alarm_sound));
				}
				if (shareAllowed) {
					menu.add(4, position, 0, getString(R.string.audio_context_menu_share));
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio61819_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Writes the mode to the local playlist and to the service's playlist, which may be the same
	 * object, and persists it under "PLAYLIST_MODE". The toast appears only for a non-empty
	 * message, so the menu paths pass null.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null) {
			if (toastMessage.length() > 0) {
				showToast(toastMessage);
			}
		}
	}

	/**
	 * Goes through the service's own setter, then the local playlist, and persists the mode under
	 * "REPEAT_MODE"; the toast rule is the same as for shuffle.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null) {
			if (toastMessage.length() > 0) {
				showToast(toastMessage);
			}
		}
	}

	/**
	 * A null URL counts as unchanged, so no stream request is made for it. Any other URL differing
	 * from the last failure counts as changed.
	 */
	private boolean isUrlChanged(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	// Fills the track info fields from the item and, for streams, from the server statistics.
	private void fillTrackInfo(AudioItem item, StreamStats stats) {
		String shoutcastInfo;
		// StreamStats.empty() is compared by identity, so only that exact instance counts as no
		// stats. Example: item "Radio X" with song title "Y" gives "Radio X", two line separators,
		// then "Y".
		if (stats != null && stats != StreamStats.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + separator + separator + stats.getSongTitle() : item.title;
			// A non-zero status reads as online, zero as offline.
			shoutcastInfo = new StringBuilder()
					.append(getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are cleared here; the file-tag callback fills them in again after
		// calling this.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task and pending item at once, then posts the dialog swap to the handler created
	 * with the activity. Callers coming from a task callback therefore remove progress dialog 3
	 * and show info dialog 2 on the UI thread. The scroll offset restarts at the top.
	 */
	private void fetchTrackInfo(final AudioItem item, final StreamStats stats) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isUrlChanged(item.uri);
				}
			});
		}
	}

	// Moves the current position of the service's playlist over to the newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Runs only with a bound service and a non-null new playlist. Both callers assign the
		// playlist field to newPlaylist just before calling, so the isEqualTo check compares the
		// service's playlist with the new one. If the service holds a playlist that is neither
		// equal to nor isSamePlaylist the new one, this returns early and the service keeps its own
		// playlist. On every other path the service ends up holding newPlaylist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// When the service's index is missing or no longer points at its current item,
					// the item is looked up in the new playlist, first as an item and then by uri;
					// the index is applied only if it is valid there.
					int serviceIndex = servicePlaylist.getCurrentIndex();
					if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							serviceIndex = newPlaylist.indexOf(serviceItem);
							if (serviceIndex == -1) {
								serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Play and pause swap places. Pause shows only when the caller reports playing and the service
	 * holds this playlist. Buttons are looked up lazily because the controls come from an inflated
	 * stub.
	 */
	private void updateControlButtons(boolean isPlaying) {
		boolean enablePauseButton = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (enablePauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (enablePauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Records the pending sound and row, then explains the request. OK (-1, BUTTON_POSITIVE) opens
	 * the system write-settings screen for this package with request code 50, which
	 * onActivityResult handles. Cancel (-2) and dismissal clear the pending pair.
	 */
	private void requestWriteSettingsPermission(int soundType, int trackIndex) {
		pendingPermissionRequest = soundType;
		pendingPermissionTrack = trackIndex;
		String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case -1:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:quavonix.arabic.ws"));
					startActivityForResult(intent, 50);
					break;
				case -2:
				default:
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		};
		showPermissionRationale(msg, listener, cancelListener);
	}

	/**
	 * One listener serves both buttons, and the cancel listener covers back-press dismissal.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		Dialog dlg = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
		dlg.show();
	}

	/**
	 * Reuses a single Toast, so a new message replaces the one on screen instead of queueing
	 * behind it. Null and empty messages are dropped.
	 */
	private void showToast(String message) {
		if (message == null) {
			return;
		}
		if (message.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Passes the "material" key to the shared ParentChecker held in the static helper field.
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 returns from the write-settings screen. If access is now granted and both pending
	 * values are set, the flow continues into the storage-permission step; otherwise the pending
	 * pair is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1) {
					if (pendingPermissionTrack != -1) {
						setSoundWithPermission(pendingPermissionRequest, pendingPermissionTrack);
					}
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and starts it at the playlist's current index (0
	 * when there is no playlist). Pause and stop only send service actions. Prev and next go to
	 * the service when it plays this playlist; otherwise they move the local current index and
	 * redraw the rows.
	 */
	@Override
	public void onClick(final View theView) {
		if (theView != null) {
			int viewId = theView.getId();
			Intent intent;
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
					startService(intent);
					getBroadcastEvent();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
				// getShuffleMode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Each tap cycles repeat OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF;
				// with no playlist it starts from OFF.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateContextMenu stores the row position in the item id and the action in the
		// group id, so both must stay in step with the cases here. Group 6 opens track info.
		int rowIndex = item.getItemId();
		if (rowIndex != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				Intent intent = null;
				switch (groupId) {
				// Sound actions go straight to the storage-permission step when settings can be
				// written; otherwise they first ask for write-settings access. Disallowed actions
				// break out and still return true below.
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(1, rowIndex);
						} else {
							requestWriteSettingsPermission(1, rowIndex);
						}
						return true;
					}
					break;
				case 2:
					if (notificationSoundAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, rowIndex);
						} else {
							requestWriteSettingsPermission(2, rowIndex);
						}
						return true;
					}
					break;
				case 3:
					if (alarmSoundAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, rowIndex);
						} else {
							requestWriteSettingsPermission(3, rowIndex);
						}
						return true;
					}
					break;
				// Shares describeItem's text for the row; a colour-name phrase is used only when
				// that text is empty. Missing playlist or item gives a toast and no share.
				case 4:
					if (shareAllowed) {
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(rowIndex);
							if (item2 != null) {
								String template = describeItem(item2);
								if (template.length() == 0) {
									template = getString(R.string.listening_to, ColorUtils.getColorName(Radio61819.this, themeColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, template);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				// Downloads a non-live track and then plays it. The play intent carries the row,
				// player type 3, playlist id, manager prefix, title and a PendingIntent that
				// reloads the saved playlist file. Fresh request codes from RequestCodes.next keep
				// each PendingIntent distinct. The request goes to the bound cache service or,
				// without one, through a DOWNLOAD intent.
				case 11:
					if (playlist != null) {
						AudioItem item3 = playlist.getItem(rowIndex);
						if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
							int notificationId = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = item3.title;
							Intent openNowPlayingIntent = new Intent("quavonix.arabic.ws.audio.action.PLAY", null, this, AudioService.class);
							openNowPlayingIntent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", rowIndex);
							openNowPlayingIntent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								openNowPlayingIntent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							openNowPlayingIntent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio61819_PlaylistManager.getActionPrefix());
							if (title != null) {
								if (!title.isEmpty()) {
									openNowPlayingIntent.putExtra("quavonix.arabic.ws.extra.TITLE", title);
								}
							}
							Intent intent2 = Radio61819_PlaylistManager.createLoadIntent(Radio61819.this, "Radio61819_playlist.json");
							openNowPlayingIntent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio61819.this, RequestCodes.next(), intent2, 0));
							PendingIntent autoPlayIntent = PendingIntent.getService(Radio61819.this, notificationId, openNowPlayingIntent, 0);
							if (autoPlayIntent == null) {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							if (audioCacheService != null) {
								audioCacheService.download(item3.uri, false, true, autoPlayIntent);
							} else {
								Intent requestIntent = new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								requestIntent.putExtra("quavonix.arabic.ws.extra.FROM_URI", item3.uri);
								requestIntent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", true);
								requestIntent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY_INTENT", autoPlayIntent);
								this.startService(requestIntent);
							}
							getBroadcastEvent();
							getActivityTitleForAnalytics();
							return true;
						}
					}
					break;
				// Queues the download through the bound cache service, or sends a DOWNLOAD intent
				// with autoplay off when it is not bound.
				case 12:
					if (playlist != null) {
						AudioItem item3 = playlist.getItem(rowIndex);
						if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.queueDownload(item3.uri);
								return true;
							}
							Intent requestIntent = new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							requestIntent.putExtra("quavonix.arabic.ws.extra.FROM_URI", item3.uri);
							requestIntent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", false);
							this.startService(requestIntent);
							return true;
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem item2 = playlist.getItem(rowIndex);
						if (item2 != null) {
							audioCacheService.cancelDownload(item2.uri);
							return true;
						}
					}
					break;
				case 14:
				case 15:
					playTrack(rowIndex);
					getBroadcastEvent();
					getActivityTitleForAnalytics();
					return true;
				// Pause and stop apply only when the service holds this playlist and the row is
				// its current track; otherwise they fall through to return true without acting.
				case 16:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						this.startService(intent);
						return true;
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						this.startService(intent);
						return true;
					}
					break;
				// Restarts the row from the beginning: the current track is sought to 0, and the
				// cached progress for the row's uri goes to 0 in both branches. A redraw follows
				// whenever something changed.
				case 18:
					if (audioService != null && playlist != null) {
						boolean mustUpdateAdapter = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getItemUri(rowIndex), 0);
							}
							mustUpdateAdapter = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(rowIndex), 0);
							mustUpdateAdapter = true;
						}
						if (mustUpdateAdapter) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				// Deletes the cached copy through the bound cache service, or with a DELETE intent
				// when it is not bound.
				case 19:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(rowIndex);
						if (item2 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(item2.uri);
								return true;
							}
							Intent intent3 = new Intent("quavonix.arabic.ws.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent3.putExtra("quavonix.arabic.ws.extra.FROM_URI", item2.uri);
							this.startService(intent3);
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
				}
			} else if (playlist != null) {
				AudioItem item2 = playlist.getItem(rowIndex);
				if (item2 != null) {
					item2.type.isLiveStream();
					pendingTrackItem = item2;
					showDialog(3);
				}
			}
			// Any row action, even one that did nothing, counts as handled.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The second gate: storage write permission. The request code is the sound type, so
	 * onRequestPermissionsResult can map 1, 2 and 3 back to ringtone, notification and alarm. When
	 * permission is already granted the sound is applied at once and the pending pair cleared.
	 */
	private void setSoundWithPermission(int soundType, int trackIndex) {
		pendingPermissionRequest = soundType;
		pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio61819.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				};
				showPermissionRationale(msg, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(Radio61819.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
			}
			return;
		}
		switch (soundType) {
		case 1:
			setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Refuses without mounted external storage, without an item at a valid index, for live
	 * streams, and for ringtones on devices without telephony. Otherwise it hands the item, the
	 * playlist folder and the RingtoneManager type to SetRingtoneService, which reports back by
	 * broadcast.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (item != null) {
				if (!item.type.isLiveStream()) {
					if (!hasTelephony()) {
						if (soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("quavonix.arabic.ws.SetRingtoneService.RINGTONE_TYPE", soundType);
					this.startService(intent);
				} else {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the time view up lazily, since onStop and stub inflation can leave the field empty.
	 */
	private void setTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Moves the playlist's current index, then takes the row item from the adapter; the cast
	 * assumes the adapter was set by refreshPlaylistView. Nothing starts without an item or a
	 * service. Clearing trackTitleView makes the next updatePlaybackUi rewrite the title. When not
	 * yet bound, the same play intent is also used to bind.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem trackItem = null;
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			trackItem = adapter.getItem(trackIndex);
		}
		if (trackItem == null) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text still reaches the
	 * saved state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Maps RingtoneManager types to display names and throws IllegalArgumentException for any
	 * other value; the default label only ends up first in the source, since a switch matches by
	 * value.
	 */
	private String getSoundTypeName(int type) {
		int resId = R.string.ringtone;
		switch (type) {
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		}
		return getString(resId);
	}

	/**
	 * Publishes a playlist built from the path and modes, then asks the manager to fill it from
	 * the four resource arrays and save it afterwards. The refresh progress shows until EXPANDED
	 * or an expand error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("quavonix.arabic.ws.Radio61819.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio61819_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio61819/radio_playlist_347786_271569_61819";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio61819_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio61819_track_files);
		intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio61819_track_titles);
		intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio61819_track_descriptions);
		intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio61819_track_types);
		intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61819_playlist.json");
		intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
	 * to the saved row. An explicit autoPlayTrack wins over autoPlayPending. Either plays only
	 * when the service is stopped, or paused on a different playlist, because && binds tighter
	 * than ||. Both flags are consumed only when a playlist and a service are present.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio61819));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
		if (sharedPrefs != null) {
			int listIndex = sharedPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the max age is passed
	 * through unchanged.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("quavonix.arabic.ws.Radio61819.PlaylistManager.action.LOAD", null, this, Radio61819_PlaylistManager.class);
		intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61819_playlist.json");
		intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * On connect the UI is refreshed and a paused player starts the blinker. A service with no
	 * playlist, or an empty one, receives this one. When both hold the same playlist, the
	 * service's object is adopted here and in the adapter, so both share one current index.
	 * Pending autoplay runs last.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null) {
				if (isPlayingPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist svcPlaylist = audioService.getPlaylist();
					if (svcPlaylist == null || svcPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(false);
					} else {
						if (playlist.isSamePlaylist(svcPlaylist)) {
							playlist = svcPlaylist;
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(svcPlaylist);
							}
						}
					}
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	/**
	 * On connect it opens "audio_cache.dat" and then asks the service to load
	 * "Radio61819_cache.dat" if that file exists.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
			audioCacheBound = true;
			audioCacheService.open("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Radio61819_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioCacheBound = false;
			pendingCacheCallback = null;
		}
	};

	/**
	 * Inflates the radio controls into the stub and wires the buttons, then restores saved fields.
	 * The playlist is either requested from the manager, built from resources, or left to an
	 * operation the manager already has running. Volume keys are routed to the music stream.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio61819_activity_title);
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			int controlsResource = R.layout.radio_controls;
			controls.setLayoutResource(controlsResource);
			controls.setInflatedId(View.NO_ID);
			View controlsView = controls.inflate();
			if (controlsView == null) {
				controls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = ColorUtils.getAccentColor(this);
		}

		boolean isGettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				isGettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// The autoplay row is read only on a fresh start, so recreating the activity does not
			// start the track again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is idle, an expandable playlist is loaded from the saved file;
		// otherwise the playlist is built directly from the resource arrays and shown. When the
		// manager is busy, its broadcast will deliver the result.
		if (!Radio61819_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(Radio61819.this, R.array.Radio61819_track_types, R.array.Radio61819_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Use the saved playlist for up to a day unless track info is being restored.
				long maxAge = 0L;
				if (!showingTrackInfo) {
					if (!isGettingTrackInfo) {
						maxAge = 1000L * 60 * 60 * 24;
					}
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio61819/radio_playlist_347786_271569_61819";
				expander = expander.fromResources(this, R.array.Radio61819_track_files, R.array.Radio61819_track_titles, R.array.Radio61819_track_descriptions, R.array.Radio61819_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// During a manager operation the expandable flag is worked out only on a fresh start,
			// since a restore already read it from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(Radio61819.this, R.array.Radio61819_track_types, R.array.Radio61819_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio61819_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		applyToolbarColor(-1);
	}

	/**
	 * Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog to fill, and both OK
	 * and cancel clear showingTrackInfo. Cancelling dialog 3 cancels the running task and removes
	 * the dialog, so the next showDialog(3) builds it afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
		case 2: {
			LayoutInflater factory = LayoutInflater.from(Radio61819.this);
			int dlgLayout = R.layout.audio_track_info;
			trackInfoView = factory.inflate(dlgLayout, null);
			final Dialog dialog = new AlertDialog.Builder(Radio61819.this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			dlg = dialog;
			break;
		}
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(Radio61819.this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dlg) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			dlg = progressDialog;
			break;
		}
		default:
			dlg = super.onCreateDialog(id);
			break;
		}
		return dlg;
	}

	/**
	 * Share is pinned to the bar or removed. Refresh is kept only when needRefreshAction is set,
	 * and a deferred progress request is replayed once the item exists. The result comes from the
	 * base class's three-argument overload.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		int menuResource = R.menu.radio_list_options_menu;
		inflater.inflate(menuResource, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info task and drops the service reference before the base class tears down.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Shuffle entries set processed to false after applying, so the base class also sees them; the
	 * repeat entries do the same only when there is no playlist. Share text prefers the service's
	 * now-playing text, unless it reads no_track, with a remote uri appended after a space.
	 * Without a current service track it describes the playlist's current item, and it falls back
	 * to a colour-name phrase.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode shuffleMode = null;
		Playlist.RepeatMode repeatMode = null;
		boolean processed = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getBroadcastEvent();
			getActivityTitleForAnalytics();
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(shuffleMode, null);
			processed = false;
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(shuffleMode, null);
			processed = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			} else {
				processed = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			} else {
				processed = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			} else {
				processed = false;
			}
			break;
		case R.id.share:
			String shareText = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null) {
					if (trackTitle.length() > 0) {
						String noTrackTitle = getString(R.string.no_track);
						if (!trackTitle.equals(noTrackTitle)) {
							shareText = getString(R.string.listening_to, trackTitle);
						}
					}
				}
				AudioItem currentTrack = audioService.getCurrentItem();
				if (currentTrack != null) {
					if (currentTrack.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentTrack.uri;
					}
				}
			} else {
				if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem currentAudioItem = playlist.getCurrentItem();
						shareText = describeItem(currentAudioItem);
					}
				}
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, ColorUtils.getColorName(Radio61819.this, themeColor));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		default:
			processed = false;
		}
		if (!processed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}
		return processed;
	}

	/**
	 * Saves scroll position and player state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingConfiguration = false;
	}

	/**
	 * For dialog 2, each optional section (artist, album, year, server stats, description) shows
	 * its heading, divider and text only when non-empty and is GONE otherwise. A missing or empty
	 * title becomes track_has_no_title. The description scroll is restored in a posted runnable so
	 * it runs after the dialog lays out.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			boolean isShowingInfo = false;
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					isShowingInfo = true;
				}
			}
			if (isShowingInfo) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String titleText = trackInfoTitle;
					if (titleText != null) {
						if (titleText.length() <= 0) {
							titleText = getString(R.string.track_has_no_title);
						}
					} else {
						titleText = getString(R.string.track_has_no_title);
					}
					textView.setText(titleText);
				}
				View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (trackInfoArtistHeading != null) {
						trackInfoArtistHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoArtistLine != null) {
						trackInfoArtistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoArtistHeading != null) {
						trackInfoArtistHeading.setVisibility(View.GONE);
					}
					if (trackInfoArtistLine != null) {
						trackInfoArtistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
				View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (trackInfoAlbumHeading != null) {
						trackInfoAlbumHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoAlbumLine != null) {
						trackInfoAlbumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoAlbumHeading != null) {
						trackInfoAlbumHeading.setVisibility(View.GONE);
					}
					if (trackInfoAlbumLine != null) {
						trackInfoAlbumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
				View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (trackInfoYearHeading != null) {
						trackInfoYearHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoYearLine != null) {
						trackInfoYearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoYearHeading != null) {
						trackInfoYearHeading.setVisibility(View.GONE);
					}
					if (trackInfoYearLine != null) {
						trackInfoYearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (trackInfoShoutcastHeading != null) {
						trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoShoutcastLine != null) {
						trackInfoShoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoShoutcastHeading != null) {
						trackInfoShoutcastHeading.setVisibility(View.GONE);
					}
					if (trackInfoShoutcastLine != null) {
						trackInfoShoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (trackInfoDescriptionHeading != null) {
						trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoDescriptionLine != null) {
						trackInfoDescriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (trackInfoDescriptionHeading != null) {
						trackInfoDescriptionHeading.setVisibility(View.GONE);
					}
					if (trackInfoDescriptionLine != null) {
						trackInfoDescriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		// For dialog 3: a live stream whose URL is not the last failure gets a StreamInfoTask; a
		// live stream whose URL did fail shows info without stats. Other items read tags through
		// AssetInfoTask for bundled assets or FileInfoTask otherwise. A null pending item posts
		// removal of the dialog and a toast.
		case 3:
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					if (isUrlChanged(trackItem.uri)) {
						pendingTrackItem = trackItem;
						StreamInfoTask.DownloadListener streamInfoListener = new StreamInfoTask.DownloadListener() {
							@Override
							public void onError(String url, int code) {
								// Only codes -1 and -3 mark the URL as failed; other codes leave
								// lastFailedUrl unchanged.
								if (code == -1 || code == -3) {
									lastFailedUrl = url;
								}
							}

							@Override
							public void onResult(StreamStats stats) {
								fetchTrackInfo(trackItem, stats);
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
						this.trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{trackItem.uri});
					} else {
						fetchTrackInfo(trackItem, StreamStats.empty());
					}
				} else {
					pendingTrackItem = trackItem;
					TrackInfoCallback fileInfoListener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// Title and description come from the item, artist, album and year
							// from the file's tags (empty when it could not be read).
							removeDialog(3);
							trackInfoTask = null;
							pendingTrackItem = null;
							fillTrackInfo(trackItem, null);
							trackInfoArtist = info != null ? info.artist : "";
							trackInfoAlbum = info != null ? info.album : "";
							trackInfoYear = info != null ? info.year : "";
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					if (trackItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoListener);
						trackInfoTask = assetInfoTask;
						try {
							String assetFilepath = trackItem.uri;
							// Example: folder "music" and uri "a.mp3" give "music/a.mp3". A null
							// or empty folder uses the uri alone.
							String folder = playlist != null ? playlist.folder : null;
							String fullname = assetFilepath;
							if (folder != null) {
								if (!"".equals(folder)) {
									fullname = folder + "/" + assetFilepath;
								}
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullname)});
						} catch (IOException e) {
							// An asset that cannot be opened still gets the info dialog, just
							// without tags.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								Runnable r = new Runnable() {
									@Override
									public void run() {
										fetchTrackInfo(trackItem, null);
									}
								};
								handler.post(r);
							}
						}
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(fileInfoListener);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(new String[]{trackItem.uri});
					}
				}
			} else {
				if (handler != null) {
					Runnable r = new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Radio61819.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					};
					handler.post(r);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * Request codes 1 to 3 are the sound types passed by setSoundWithPermission; a grant applies
	 * the sound to the pending row. A denial does nothing more, and the pending pair is cleared on
	 * every path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
		case 2:
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
		case 3:
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Only expandable playlists are refreshed. A manager status of EXPANDED runs the expansion
	 * again, SAVED reloads with a one-day age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Radio61819_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAge = 1000L * 60 * 60 * 24;
				loadPlaylist(maxAge);
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is kept across a configuration change; onPause resets it.
		retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys here must match the ones onCreate reads. The pending item is written only when present,
	 * and the scroll offset only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds with the START action and player type 3 unless already bound or binding. Each receiver
	 * is registered once, since onStop nulls them after unregistering. updatePlaybackUi at the end
	 * has an effect only when a service reference is already held.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				Intent intent = new Intent("quavonix.arabic.ws.audio.action.START", null, this, AudioService.class);
				intent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("quavonix.arabic.ws.broadcast.STATE_CHANGED");
			intentFilter.addAction("quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("quavonix.arabic.ws.broadcast.POSITION_CHANGED");
			intentFilter.addAction("quavonix.arabic.ws.broadcast.TRACK_CHANGED");
			intentFilter.addAction("quavonix.arabic.ws.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("quavonix.arabic.ws.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("quavonix.arabic.ws.Radio61819.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("quavonix.arabic.ws.Radio61819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("quavonix.arabic.ws.Radio61819.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("quavonix.arabic.ws.Radio61819.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("quavonix.arabic.ws.Radio61819.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * An expandable playlist is saved unless the manager is already saving. The cache sync is
	 * cancelled, the service unbound and all three receivers unregistered. The cached title and
	 * seek views are dropped so they are looked up again, and refresh progress is hidden.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio61819_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * -1 means no status bar colour was found, leaving the controls background unchanged; the text
	 * colours are applied in both cases.
	 */
	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int navigationBarColor) {
		if (statusBarColor != -1) {
			toolbarColor = statusBarColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(navigationBarColor);
	}

	/**
	 * -1 takes the text colour from the toolbar_theme attribute when it resolves; any other value
	 * is used as the text colour directly. The tint is derived from the theme's selected colour.
	 * The play, pause and stop icons and the title and time text all take the text colour.
	 */
	private void applyToolbarColor(int navigationBarColor) {
		int foregroundColor = navigationBarColor;
		if (foregroundColor == -1) {
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				int primaryTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
				this.textColor = primaryTextColor;
			}
		} else {
			this.textColor = foregroundColor;
		}
		this.tintColor = this.textColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			int primaryTintColor = ThemeUtils.getSelectedColor(ThemeUtils.getThemeStyle(this, themeId), this.textColor);
			this.tintColor = primaryTintColor;
		}
		ImageView iconView = (ImageView) findViewById(R.id.play);
		if (iconView != null) {
			iconView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.pause);
		if (iconView != null) {
			iconView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.textColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.textColor);
		}
		iconView = (ImageView) findViewById(R.id.stop);
		if (iconView != null) {
			iconView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onUserLeaveHint(){}

	/**
	 * Supplies the audio_main layout, which holds the ids that onCreate and the lazy lookups
	 * search for.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

}
