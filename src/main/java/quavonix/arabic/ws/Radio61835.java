/*
 * Shows a radio playlist in a scrolling list and drives a bound audio service from it: the play,
 * pause, stop, previous, next, shuffle and repeat controls send intents to the service, and the
 * service's local broadcasts update the title, time, seek bar and buttons. The playlist is either
 * built at once from resource arrays or, when it is expandable, loaded, expanded and saved as a
 * JSON file by a playlist manager service that reports back through PlaylistManagerReceiver.
 * Long-pressing a row offers track info (stream stats, or file tags fetched by a background task
 * behind progress dialog 3 and then shown in dialog 2), ringtone, notification or alarm sound
 * after permission steps, sharing, and cache actions. onCreate builds the views and starts
 * loading; onStart binds the service and registers the receivers; onStop saves the playlist,
 * unbinds and unregisters them.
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

import quavonix.arabic.ws.CacheItem.CacheState;
import quavonix.arabic.ws.Playlist.AdvanceReason;
import quavonix.arabic.ws.Playlist.PlaylistSource;
import quavonix.arabic.ws.Playlist.RepeatMode;
import quavonix.arabic.ws.Playlist.ShuffleMode;

/**
 * The activity itself is passed to AudioListAdapter as both its row click listener and its context
 * menu listener, so row taps arrive in onItemClick and long presses arrive in onCreateContextMenu.
 */
public class Radio61835 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean enabled = true;

	/**
	 * Shared by every instance; isParentReachable asks it about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker compatChecker = new AndromoActivity.ParentChecker();

	public Radio61835() {
		super();
	}

	/**
	 * -1 means unset; onCreate fills it once from ColorUtils.getAccentColor, and the share paths
	 * pass it to ColorUtils.getColorName for the fallback text.
	 */
	int defaultStationId = -1;

	private int toolbarSwatchColor;

	private String statusText;

	private Playlist playlist;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The item whose info is being fetched. It is set just before showDialog(3) and cleared by
	 * showTrackInfo, by a cancel, by an open failure or by onDestroy. It is saved as a parcelable,
	 * so a recreated activity knows a fetch was pending.
	 */
	AudioItem gettingTrackInfo;

	/**
	 * The running stream, asset or file info task. The progress dialog's cancel listener and
	 * onDestroy cancel it through this reference.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * The last stream URI whose status request failed with code -1 or -3. isNewHtml compares
	 * against it, so that URI is not queried again and gets empty stats instead. It is kept across
	 * recreation under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True when Playlist.isExpandable reports that the resource arrays need expanding. The
	 * playlist then goes through the manager service, it is saved in onStop, reloaded or
	 * re-expanded in onRestart, and the refresh action is shown.
	 */
	private boolean playlistExpandable;

	/**
	 * Set true when a configuration change retains state, and reset in onPause.
	 */
	private boolean configChanging;

	/**
	 * True from showTrackInfo until dialog 2 is dismissed with OK or cancelled. When restored as
	 * true in onCreate, it makes the playlist load with a maximum age of 0.
	 */
	boolean showingTrackInfo;

	/**
	 * This and the following text fields are filled by showTrackInfo and read by onPrepareDialog
	 * for dialog 2. A null or empty field hides its heading, divider and text, and all of them are
	 * saved and restored with the instance state.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Vertical scroll offset of dialog 2's scroll view. It is captured in onSaveInstanceState only
	 * while the dialog shows, and reapplied after the description is set.
	 */
	int trackInfoScrollY;

	/**
	 * Finds the time view on first use and caches it. onStop clears the cache, so the view is
	 * looked up again. Does nothing when the layout has no such view.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	/**
	 * Joins "Radio", '_' and "event" and lower-cases the result, giving "radio_event".
	 */
	private static String getEventName() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Radio");
		stringBuilder.append('_');
		stringBuilder.append("event");
		String str = stringBuilder.toString();
		return str.toLowerCase();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio61835_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
		return compatChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored. Any other position goes to playTrack, which also hands
		// this playlist to the service.
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Without a file's tags: artist, album and year stay empty.
	 */
	private void showTrackInfo(final AudioItem trackItem, final StreamStats stats) {
		showTrackInfo(trackItem, stats, null);
	}

	/**
	 * The task and pending item are cleared first, so cancelling the progress dialog afterwards
	 * has nothing to cancel. A file's tags, when given, fill artist, album and year.
	 */
	private void showTrackInfo(final AudioItem trackItem, final StreamStats stats, final TrackInfo info) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		// Posting to the activity's handler runs the dialog work on the thread that created the
		// activity, whatever thread the task callback came from.
		Handler mainHandler = handler;
		if (mainHandler != null)
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog drops the cached progress dialog, so the next showDialog(3)
					// builds a fresh one through onCreateDialog.
					removeDialog(3);
					String stationStatus;
					// Stats are compared with `StreamStats.empty()` by reference. Any
					// `status` other than 0 counts as online.
					if (stats != null && stats != StreamStats.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// With a song title, the title gets two line separators and the song
						// appended; for example "Station" and "Song" give "Station", a blank line,
						// then "Song". With an empty song title only the item title is kept.
						trackInfoTitle = stats.getSongTitle().length() > 0
								? trackItem.title + lineSeparator + lineSeparator + stats.getSongTitle() : trackItem.title;
						boolean isOnline = stats.status != 0;
						// Online or offline, then current/unique listeners, peak, maximum and
						// bitrate, each on its own line of the station status text.
						stationStatus = new StringBuilder()
								.append(getString(isOnline
										? R.string.metadata_status_online : R.string.metadata_status_offline))
								.append(lineSeparator)
								.append(getString(R.string.metadata_current_listeners,
										Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)))
								.append(lineSeparator)
								.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)))
								.append(lineSeparator)
								.append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)))
								.append(lineSeparator)
								.append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)))
								.toString();
					} else {
						trackInfoTitle = trackItem.title;
						stationStatus = "";
					}
					trackInfoShoutcast = stationStatus;
					trackInfoArtist = (info != null) ? info.artist : "";
					trackInfoAlbum = (info != null) ? info.album : "";
					trackInfoYear = (info != null) ? info.year : "";
					trackInfoDescription = trackItem.description;
					// A fresh dialog always starts at the top; only a restored activity reuses a
					// saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// onPrepareDialog reads the fields assigned above, so they must all be set
					// before this call.
					showDialog(2);
					isNewHtml(trackItem.uri);
				}
			});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code that requestWriteSettings passes to startActivityForResult. The
		// settings screen's result code is not used; canWrite is checked again instead. If the
		// permission is still missing, the pending action is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// The action resumes only when both halves of the pending pair survived; the
				// dialogs reset both to -1 on refusal.
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
					setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		// Each button maps to one service action. Play, pause and stop need a bound service and
		// are silently skipped without one.
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				// The service gets this playlist before the play intent, so the index sent below
				// refers to it. Without a playlist the index is 0.
				audioService.setPlaylist(playlist);
				audioService.playerType = STREAM;
				Intent startIntent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				startIntent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", trackIndex);
				startIntent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
				startService(startIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass()));
		} else if (viewId == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass()));
		} else if (viewId == R.id.prev) {
			// When the service is playing this playlist, the service moves the track. Otherwise
			// only the local cursor moves and the list is redrawn, and nothing starts playing.
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getPreviousAction(), (Uri) null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getNextAction(), (Uri) null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on, so one tap from it switches to
			// SEQUENTIAL.
			ShuffleMode shuffleMode = getPlaylistMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF. Without a playlist the
			// current mode counts as OFF, so the first tap chooses ONE_TRACK.
			RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
			switch (repeatMode) {
				case OFF: {
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Each entry's group id names the action and its item id carries the playlist position;
		// onContextItemSelected reads both back. Invalid positions get no menu.
		if (playlist == null)
			return;
		if (playlist.isValidIndex(position) == false)
			return;
		AudioItem selectedItem = playlist.getItem(position);
		if (selectedItem != null) {
			menu.setHeaderTitle(selectedItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a phone radio; setRingtone refuses ringtones on devices
		// without one.
		if (ringtoneEnabled && hasPhoneService())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationSoundEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmSoundEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Item id -1 cannot be a playlist position, so such entries belong to the superclass.
		if (itemId == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		// Group 6 only records the item and opens progress dialog 3; onPrepareDialog picks the
		// item up and starts the fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(itemId);
				if (trackItem != null) {
					trackItem.type.isLiveStream();
					gettingTrackInfo = trackItem;
					showDialog(3);
				}
			}
			return true;
		}
		// Groups 1 to 3 double as request types: they are stored as pendingRequestType, used as
		// permission request codes, and mapped to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
		// A group that breaks out of the switch still ends at the final return true.
		switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, itemId);
					} else {
						requestWriteSettings(1, itemId);
					}
					return true;
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, itemId);
					} else {
						requestWriteSettings(2, itemId);
					}
					return true;
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, itemId);
					} else {
						requestWriteSettings(3, itemId);
					}
					return true;
				}
				break;
			case 4:
				if (shareEnabled) {
					// sendIntent stays null when there is no playlist or no item at the position.
					// Then only a toast shows and nothing is started.
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(itemId);
						if (trackItem != null) {
							String nowPlaying = getNowPlayingText(trackItem);
							// The fallback names the colour from defaultStationId.
							if (nowPlaying.length() == 0)
								nowPlaying = getString(R.string.listening_to,
										ColorUtils.getColorName(this, defaultStationId));
							sendIntent = new Intent("android.intent.action.SEND");
							sendIntent.setType("text/plain");
							sendIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
						return true;
					}
				}
				break;
			// Group 11 downloads a track and hands the cache service a PendingIntent that starts
			// playback of the same index in this playlist. The play intent carries the playlist
			// id, the manager prefix, the title, and a second PendingIntent that loads the
			// playlist file. Each PendingIntent gets its own RequestCodes.next() value, so the two
			// are not merged by the system.
			case 11:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist ownedPlaylist = playlist;
						String itemTitle = trackItem.title;
						Intent playIntent = new Intent("quavonix.arabic.ws.audio.action.PLAY", (Uri) null, this, AudioService.class);
						playIntent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
						if (ownedPlaylist != null)
							playIntent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_ID", ownedPlaylist.id);
						playIntent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_MANAGER_PREFIX",
								Radio61835_PlaylistManager.getPrefix());
						if (itemTitle != null && !itemTitle.isEmpty())
							playIntent.putExtra("quavonix.arabic.ws.extra.TITLE", itemTitle);
						Intent loadIntent = Radio61835_PlaylistManager.createLoadIntent(this,
								"Radio61835_playlist.json");
						playIntent.putExtra(
								"quavonix.arabic.ws.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this,
								requestCode, playIntent, 0);
						if (autoplayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise the same request is
						// sent as a DOWNLOAD intent with the autoplay flag and intent.
						if (cacheService != null) {
							cacheService.download(trackItem.uri, false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD",
									(Uri) null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("quavonix.arabic.ws.extra.FROM_URI", trackItem.uri);
							downloadIntent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", true);
							downloadIntent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;
			// Group 12 queues a download with no playback afterwards, through the bound service or
			// a DOWNLOAD intent with AUTOPLAY false.
			case 12:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.queueDownload(trackItem.uri);
							return true;
						}
						Intent cacheIntent = new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD",
								(Uri) null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("quavonix.arabic.ws.extra.FROM_URI", trackItem.uri);
						cacheIntent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", false);
						startService(cacheIntent);
						return true;
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it the entry falls through and
				// is still reported as handled.
				if (playlist != null && cacheService != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null) {
						cacheService.cancelDownload(trackItem.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop from the menu act only on the row that is the service's current track
			// in this same playlist. Auto-start is turned off first.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.playerType = STREAM;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(),
							(Uri) null, this, audioService.getClass()));
					return true;
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.playerType = STREAM;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(),
							(Uri) null, this, audioService.getClass()));
					return true;
				}
				break;
			// Group 18 rewinds the item. For the service's current track it seeks to 0 and also
			// resets the cached progress. For any other item only the cached progress is reset,
			// and that needs the cache service. The list is redrawn whenever something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = STREAM;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			// Group 19 deletes the cached copy, directly through the bound service or with a
			// DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null) {
						if (cacheService != null) {
							cacheService.deleteCached(trackItem.uri);
							return true;
						}
						Intent cacheIntent = new Intent("quavonix.arabic.ws.AudioCache.action.DELETE",
								(Uri) null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("quavonix.arabic.ws.extra.FROM_URI", trackItem.uri);
						startService(cacheIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio61835_activity_title);
		// The stub is replaced by the radio control layout. An inflated id of -1 (no id) lets the
		// inflated view keep the id its own layout gives it.
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.radio_controls);
			controlStub.setInflatedId(-1);
			View inflatedView = controlStub.inflate();
			if (inflatedView == null) {
				controlStub.setVisibility(View.GONE);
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
		// Fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
		// change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultStationId == -1)
			defaultStationId = ColorUtils.getAccentColor(this);
		// This local shadows the field. It becomes true when the saved state shows dialog 2 open
		// or a fetch pending, and then the playlist loads with a maximum age of 0 instead of a
		// day.
		boolean gettingTrackInfo = false;
		if (icicle != null) {
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			// Every key here must match the ones written in onSaveInstanceState.
			lastBadHtml = icicle.getString("LastBad7Html");
			this.gettingTrackInfo = icicle.getParcelable("GettingTrackInfo");
			gettingTrackInfo = gettingTrackInfo || this.gettingTrackInfo != null;
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// The autoplay extra is honoured only on a fresh start, so rotating the screen does
			// not restart the track. -1 means none.
			autoPlayTrack = (icicle == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstOnConnect = false;
		// While the manager is already loading, for example for an earlier instance, no second
		// request is made. Otherwise an expandable playlist is requested from the manager and a
		// plain one is built from the resource arrays right here.
		if (Radio61835_PlaylistManager.isLoading(this) == false) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio61835_track_types,
					R.array.Radio61835_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is one day, passed as the maximum age of the saved file; pending
				// dialog state asks for age 0.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio61835/radio_playlist_347786_271569_61835";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio61835_track_files,
						R.array.Radio61835_track_titles,
						R.array.Radio61835_track_descriptions,
						R.array.Radio61835_track_types);
				// The built playlist starts with repeat off and the shuffle mode from
				// getPlaylistMode. Here that falls back to the service's mode or SEQUENTIAL, since
				// no playlist is set yet.
				loaded.source = PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			}
		} else {
			// The expandable flag is recomputed only on a fresh start; a restored activity took it
			// from the saved state. A running expansion gets its spinner back.
			if (icicle == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio61835_track_types,
						R.array.Radio61835_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio61835_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(3);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 selects the theme's toolbar colours until onToolbarSwatchReady supplies a swatch.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
				// can reach its text and scroll views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling acts only while a task runs; it stops the task, forgets the pending
				// item so it is not restored, and discards the dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is forced into the action bar with its own icon; when sharing is hidden
		// it is removed instead.
		if (shareActionVisible) {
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
		// The refresh item exists only for expandable playlists. If showRefreshProgress was called
		// before the menu existed, startProgressWhenReady is set and the spinner starts now.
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

	@Override
	protected void onDestroy() {
		// A running info task is cancelled so its callback does not post dialog work for a
		// destroyed activity. The service reference is dropped as well.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.refresh: {
				// The list position is saved before the manager replaces the playlist, so
				// refreshPlaylistView can scroll back to it.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.share: {
				// The share text comes from the service's now-playing text when it has a track,
				// ignoring the no_track text, plus a space and the item's URI when the item is
				// remote. Without a service track it comes from the playlist's current item. If it
				// is still empty, it falls back to the colour name.
				String shareText = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0
							&& !nowPlayingText.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null && nowPlayingItem.isRemote() == true) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + nowPlayingItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem trackItem = playlist.getCurrentItem();
						shareText = getNowPlayingText(trackItem);
					}
				}
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to,
							ColorUtils.getColorName(this, defaultStationId));
				Intent sendIntent = new Intent("android.intent.action.SEND");
				sendIntent.setType("text/plain");
				sendIntent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			// The repeat entries need a playlist; without one they stay unhandled and go to the
			// superclass.
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					RepeatMode repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					RepeatMode repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			// The shuffle entries change the mode but leave handled false, so the superclass also
			// receives the item.
			case R.id.shuffle_mode_on: {
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		// Written on every save. A null value reads back as null, which isNewHtml treats as no bad
		// URI.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while dialog 2 shows; otherwise onCreate reads the
		// default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here keeps the list position and playback state even when onStop never comes.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The system calls this before every display of a managed dialog. For dialog 2 it fills
		// title, artist, album, year, status and description from the fields, and each empty field
		// hides its heading, divider and text. An empty title shows the track_has_no_title text.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
							? (trackInfoTitle) : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new description has been
							// laid out; scrolling earlier would be limited to the old content
							// height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch for the item recorded by onContextItemSelected. Live
			// streams query the stream status unless the URI is the last bad one, which goes
			// straight to empty stats. Assets and files read their tags. Every path ends in
			// showTrackInfo or a toast.
			final AudioItem trackItem = gettingTrackInfo;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					if (isNewHtml(trackItem.uri)) {
						gettingTrackInfo = trackItem;
						StreamInfoTask.DownloadListener callback = new StreamInfoTask.DownloadListener() {
							@Override
							public void onError(String url, int code) {
								// Only -1 (unreachable) and -3 (not a status page) mark the URI as
								// bad. onResult(null) follows and shows the item without stats.
								if ((code == -1 || code == -3) && isNewHtml(url)) {
									lastBadHtml = url;
									Toast.makeText(Radio61835.this,
											R.string.error_getting_track_info,
											Toast.LENGTH_LONG).show();
								}
							}

							@Override
							public void onResult(StreamStats stats) {
								showTrackInfo(trackItem, stats);
							}
						};
						// The task is stored before execute so a cancel can reach it at once.
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{trackItem.uri});
					} else {
						showTrackInfo(trackItem, StreamStats.empty());
					}
					return;
				}
				// Re-assigned because the field may have been cleared by a cancel between
				// showDialog and this call.
				gettingTrackInfo = trackItem;
				TrackInfoCallback callback = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						showTrackInfo(trackItem, null, info);
					}
				};
				if (trackItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					trackInfoTask = assetTask;
					try {
						String assetPath;
						// Asset paths are relative to the playlist folder; for example folder
						// "music" and uri "a.mp3" open "music/a.mp3". An empty or null folder
						// leaves the uri unchanged.
						assetPath = trackItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder))
							assetPath = folder + "/" + assetPath;
						AssetFileDescriptor afd = getAssets().openFd(assetPath);
						assetTask.execute(new AssetFileDescriptor[]{afd});
					} catch (IOException ex) {
						// Opening the asset failed, so no task will run. Task and item are cleared
						// at once so a later cancel finds nothing to stop.
						ex.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfo = null;
						if (handler != null)
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									Toast.makeText(Radio61835.this, R.string.error_getting_track_info,
											Toast.LENGTH_LONG).show();
									// Dialog 2 then shows what the item itself holds.
									showTrackInfo(trackItem, StreamStats.empty());
								}
							});
					}
				} else {
					FileInfoTask fileTask = new FileInfoTask(callback);
					trackInfoTask = fileTask;
					fileTask.execute(new String[]{trackItem.uri});
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
						Toast.makeText(Radio61835.this, R.string.no_track_selected,
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the requestType from setRingtoneWithPermission (1, 2 or 3), mapped
		// to TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. Request 3 thus sets type 4. The track
		// comes from pendingTrackIndex, and the pending pair is reset whatever the outcome.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to an expandable playlist: status EXPANDED triggers a new expansion, and
		// status SAVED reloads the file if it is at most a day old. Any other status leaves the
		// playlist as it is.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio61835_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		// The two flags keep a second bind from starting while one is bound or in progress; onStop
		// clears both after unbinding.
		if (serviceBound == false && serviceBinding == false) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("quavonix.arabic.ws.audio.action.START", (Uri) null, this, AudioService.class);
			serviceIntent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so every start registers it exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.arabic.ws.broadcast.STATE_CHANGED");
			filter.addAction("quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quavonix.arabic.ws.broadcast.POSITION_CHANGED");
			filter.addAction("quavonix.arabic.ws.broadcast.TRACK_CHANGED");
			filter.addAction("quavonix.arabic.ws.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET");
			filter.addAction("quavonix.arabic.ws.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.arabic.ws.Radio61835.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("quavonix.arabic.ws.Radio61835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quavonix.arabic.ws.Radio61835.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quavonix.arabic.ws.Radio61835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quavonix.arabic.ws.Radio61835.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// With the service still bound from before, the controls are refreshed at once instead of
		// waiting for a broadcast.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved here unless the manager is already saving, so a reload in
		// onRestart or the next onCreate finds the current file.
		if (playlistExpandable) {
			if (Radio61835_PlaylistManager.isSaving(this) == false) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound == true) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping the cached views makes updatePlaybackUi and the state handlers look them up
		// again, which also makes the title refresh on the next update.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		// -1 means no swatch colour, and then the control background stays as it is. The swatch
		// text colour goes to applyToolbarColor, where -1 again falls back to the theme.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarSwatchColor);
		}
		applyToolbarColor(swatchTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reconciles the cache service's entries for every playlist item with the files on disk and
	 * with live playback, and returns whether anything changed. owner must be set before execute.
	 * The loop stops early when the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio61835 owner;

		@Override
		protected final Object doInBackground(Object[] objArr) {
			Playlist ownerPlaylist = owner.playlist;
			boolean changed = false;
			if (ownerPlaylist != null && owner.cacheService != null) {
				// Both network checks are read once before the loop, so every item is judged
				// against the same network state.
				boolean allowCaching = NetworkState.isCacheAvailable();
				boolean isWifi = NetworkState.isDownloadAllowed();
				if (owner.audioService != null) {
					boolean isActivePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// For a playlist the service is not playing, the empty item stands in as the
					// current track; isPlaying is only acted on together with isActivePlaylist.
					AudioItem nowPlayingItem = isActivePlaylist
							? owner.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = owner.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String itemUri = audioItem.uri;
							boolean isPlaying = audioItem.isSameAs(nowPlayingItem);
							if (owner.cacheService.hasItem(itemUri)) {
								CacheItem cacheItem = owner.cacheService.getItem(itemUri);
								// A flagged entry is unflagged when caching is not allowed or its
								// file is gone. An unflagged DOWNLOADED entry is flagged if its
								// file exists and reset to NONE otherwise.
								if (cacheItem.flagged) {
									if (!(allowCaching && owner.isCachedFileAvailable(cacheItem.filename))) {
										owner.cacheService.setItemFlag(itemUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (allowCaching && owner.isCachedFileAvailable(cacheItem.filename)) {
										owner.cacheService.setItemFlag(itemUri, true);
									} else {
										owner.cacheService.setItemStatus(itemUri, CacheState.NONE);
									}
									changed = true;
								}
								CacheState itemStatus = cacheItem.state;
								// On a network where downloads are allowed, QUEUED entries for
								// downloadable, non-live items are queued again. PLAYING or
								// STREAMING entries that are not the service's current track are
								// set to STOPPED.
								if (isWifi && itemStatus == CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										owner.cacheService.queueDownload(audioItem.uri);
									}
								} else if ((itemStatus == CacheState.PLAYING || itemStatus == CacheState.STREAMING)
										&& (!isActivePlaylist || !isPlaying)) {
									owner.cacheService.setItemStatus(itemUri, CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while it plays, PAUSED when paused. In any other state the entry is
							// left alone.
							if (isActivePlaylist && isPlaying) {
								CacheState playbackStatus;
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										playbackStatus = CacheState.STREAMING;
									} else {
										playbackStatus = CacheState.PLAYING;
									}
								} else {
									if (!owner.audioService.isPaused()) {
										continue;
									}
									playbackStatus = CacheState.PAUSED;
								}
								owner.cacheService.setItemStatus(itemUri, playbackStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only the file and flag checks run; playback states
					// are not touched.
					int itemCount = owner.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String itemUri = audioItem.uri;
							if (owner.cacheService.hasItem(itemUri)) {
								CacheItem cacheItem = owner.cacheService.getItem(itemUri);
								if (cacheItem.flagged) {
									if (allowCaching && owner.isCachedFileAvailable(cacheItem.filename)) {
										continue;
									}
									owner.cacheService.setItemFlag(itemUri, false);
								} else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									if (allowCaching && owner.isCachedFileAvailable(cacheItem.filename)) {
										owner.cacheService.setItemFlag(itemUri, true);
									} else {
										owner.cacheService.setItemStatus(itemUri, CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object objResult) {
			// The list is redrawn only when an entry changed and the task was not cancelled.
			Boolean changed = (Boolean) objResult;
			if (!isCancelled() && changed.booleanValue() && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Ringtone type codes sent to SetRingtoneService. Alarm is 4, while its menu group and request
	 * code are 3.
	 */
	private static final int TYPE_RINGTONE = 1;
	private static final int TYPE_NOTIFICATION = 2;
	private static final int TYPE_ALARM = 4;
	/**
	 * Player type assigned to audioService.playerType; the intents send the same value 3 as
	 * PLAYER_TYPE.
	 */
	private static final int STREAM = 3;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int displayRotation = -1;
	/**
	 * These two hold the ringtone request while the user is on a permission screen; -1 means
	 * nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Asks for track 0 to play once the service is connected or the playlist is shown; it is
	 * cleared after use.
	 */
	private boolean playFirstOnConnect;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the refresh menu item existed.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Track to play once both service and playlist are ready; -1 means none. It is consumed by
	 * whichever of onServiceConnected or refreshPlaylistView handles it first.
	 */
	private int autoPlayTrack = -1;
	private PlayerType streamMode = PlayerType.STREAM;

	private AudioCacheService cacheService;
	private CacheSyncTask cacheSyncTask;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private Toast toast = null;
	private boolean notificationSoundEnabled = false;
	private boolean ringtoneEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionVisible = true;
	private int toolbarIconColor = -536870913;
	private int toolbarTextColor = -536870913;
	private boolean serviceBinding = false;
	private PlaylistLoader connectionRecord;
	private boolean blinkVisible = false;
	private View trackInfoView;
	/**
	 * Created with the activity, so posted runnables run on its thread.
	 */
	private final Handler handler = new Handler();
	private boolean cacheBound;

	/**
	 * Builds "title (artist, album, year)" with only the present parts; for example title "T",
	 * artist "A", no album and year "Y" give "T (A, Y)". A remote item gets a space and its URI
	 * appended. Without a title only the URI is used. The result is always wrapped in the
	 * listening_to text, so a null item gives that text around an empty string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String rawTitle = item.title;
			if (rawTitle != null && rawTitle.length() > 0) {
				String title = rawTitle;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (!item.isRemote()) {
					nowPlayingText = title;
				} else {
					if (title.length() > 0) {
						title += " ";
					}
					nowPlayingText = title + item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	private boolean hasPhoneService() {
		// With no telephony manager the device is assumed to have phone service.
		boolean hasService = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			int type = manager.getPhoneType();
			hasService = type != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasService;
	}

	private ServiceConnection audioConnection;

	{
		audioConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
				// The binder hands over the service instance, and the UI is synced with it right
				// away.
				audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
				serviceBound = true;
				updatePlaybackUi();
				// A paused service makes the time text blink again after reconnecting.
				if (audioService != null && isPlaylistActive()) {
					AudioService.PlaybackState playbackState = audioService.getState();
					if (playbackState == AudioService.PlaybackState.Paused) {
						if (blinker != null) blinker.start();
					}
				}
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service with no or an empty playlist takes this one without auto-start.
					// One playing the same playlist keeps its own instance, which this activity
					// and the adapter then adopt so both share one current index and state.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = STREAM;
						audioService.setAutoStart(false);
					} else {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.playerType = STREAM;
							audioService.setAutoStart(false);
							AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					// A pending autoplay track wins over playFirstOnConnect, and starting either
					// one clears both requests.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						playFirstOnConnect = false;
					} else if (playFirstOnConnect) {
						playTrack(0);
						playFirstOnConnect = false;
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				serviceBound = false;
			}
		};
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The cache is opened with "audio_cache.dat" before loadIfNotMissing reads this
			// activity's "Radio61835_cache.dat"; that order is kept.
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;
			cacheService.open("audio_cache.dat");
			cacheService.loadIfNotMissing("Radio61835_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			connectionRecord = null;
		}
	};

	private boolean isCachedFileAvailable(String fileName) {
		// True only with a bound cache service, a non-empty name and an existing file at the path
		// the service gives for it.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	private boolean canWriteSettings() {
		// From API 23 writing system settings needs a separate user grant; earlier versions grant
		// it at install.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * The request is remembered before the dialog opens. OK opens the system settings screen for
	 * this package with request code 50, and onActivityResult resumes from there. Cancel, back or
	 * any other button clears the pending pair.
	 */
	private void requestWriteSettings(final int requestType, final int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								Uri packageUri = Uri.parse("package:" + "quavonix.arabic.ws");
								permissionIntent.setData(packageUri);
								startActivityForResult(permissionIntent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							}
							default: {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * The mode goes to the service and the local playlist and is stored as its enum name under
	 * REPEAT_MODE. The menu passes a null message, so only button taps show a toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		// The local and service playlists can be different objects, so both get the mode. It is
		// stored under PLAYLIST_MODE.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick taps replace its text instead of queueing several
			// messages.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setRingtoneWithPermission(final int requestType, final int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		// Setting a ringtone first needs storage write permission. When it is missing, a rationale
		// dialog or a direct request is shown, and onRequestPermissionsResult finishes the job
		// using pendingTrackIndex. When it is granted, the type is set at once and the pending
		// pair is cleared.
		final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// The request code is read from pendingRequestType when
										// the user taps OK, not from the argument.
										ActivityCompat.requestPermissions(Radio61835.this, new String[]{permission}, pendingRequestType);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
									}
									default: {
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{permission}, requestType);
			}
			return;
		}
		switch (requestType) {
			case 1: {
				setRingtone(trackIndex, TYPE_RINGTONE);
				break;
			}
			case 2: {
				setRingtone(trackIndex, TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setRingtone(trackIndex, TYPE_ALARM);
				break;
			}
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	private void setRingtone(int trackIndex, int type) {
		// External storage must be mounted. The index must be valid, the item must not be a live
		// stream, and a ringtone also needs phone service. SetRingtoneService receives the item,
		// the playlist folder and the type.
		String storageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = null;
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				audioItem = playlist.getItem(trackIndex);
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem != null) {
			if (audioItem.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			} else {
				if (!hasPhoneService() && type == TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("quavonix.arabic.ws.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 (no row fully visible) is stored as 0. The position goes to the activity's own
			// preferences, and refreshPlaylistView scrolls back to it.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1)
				firstVisibleItem = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Only the three TYPE_ codes are accepted; any other value, such as 3, throws.
	 */
	private String getRingtoneTypeName(int type) {
		String name = null;
		switch (type) {
			case TYPE_NOTIFICATION: {
				name = getString(R.string.notification_sound);
				break;
			}
			case TYPE_ALARM: {
				name = getString(R.string.alarm_sound);
				break;
			}
			case TYPE_RINGTONE: {
				name = getString(R.string.ringtone);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return name;
	}

	/**
	 * The unexpanded playlist is handed over through `setCurrentPlaylist` before the service
	 * starts so the manager can find it. With `SAVE_AFTER_EXPANDING`, the manager saves the result
	 * itself. The spinner runs until `PLAYLIST_EXPANDED` or `ERROR_EXPANDING`.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("quavonix.arabic.ws.Radio61835.PlaylistManager.action.EXPAND",
				(Uri) null, getApplicationContext(), Radio61835_PlaylistManager.class);

		// The unexpanded playlist uses the same path, source, modes and owner as the directly
		// built one in onCreate. The resource array ids travel as extras instead.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio61835/radio_playlist_347786_271569_61835";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Playlist unexpanded = expander.build();

		Radio61835_PlaylistManager.setCurrentPlaylist(unexpanded);

		expandIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio61835_track_files);
		expandIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio61835_track_titles);
		expandIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio61835_track_descriptions);
		expandIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio61835_track_types);
		expandIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME",
				"Radio61835_playlist.json");
		expandIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandIntent);
		showRefreshProgress();
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons; callers tell them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	// Toggles the current time text to make it blink while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips visibility; the first tick hides the time text, because blinkVisible
			// starts false.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean isNewHtml(String html) {
		// A null URI is never new, so it is never fetched. With no bad URI recorded, any non-null
		// URI counts as new.
		boolean isNew = false;
		if (html != null) {
			isNew = !html.equals(lastBadHtml);
		}
		return isNew;
	}

	private SharedPreferences getAppPreferences() {
		// Repeat and shuffle modes are kept in this named preferences file, apart from
		// getPreferences, which holds the list position.
		return getSharedPreferences("quavonix.arabic.ws.AudioActivity", Context.MODE_PRIVATE);
	}

	private ShuffleMode getPlaylistMode() {
		// The mode comes from the local playlist first, then from the service, and is SEQUENTIAL
		// when neither exists.
		ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private boolean isPlaylistActive() {
		// True only when a service is bound and its playlist is this one. Most controls and all
		// service broadcasts depend on this test.
		boolean isActive = false;
		if (audioService != null) {
			if (playlist != null) {
				isActive = playlist.isSamePlaylist(audioService.getPlaylist());
			}
		}
		return isActive;
	}

	private void loadPlaylist(long maxAgeMilliseconds) {
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
		// receiver start an expansion.
		Intent loadIntent = new Intent("quavonix.arabic.ws.Radio61835.PlaylistManager.action.LOAD",
				(Uri) null, this, Radio61835_PlaylistManager.class);
		loadIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME",
				"Radio61835_playlist.json");
		loadIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(loadIntent);
	}

	private void playTrack(int trackIndex) {
		// The index moves first, so even without an adapter or service the local cursor points at
		// the chosen row.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (trackItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = STREAM;
				audioService.setAutoStart(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), (Uri) null,
						this, audioService.getClass());
				playIntent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);
				// Clearing the cached title view makes updatePlaybackUi fetch the new now-playing
				// text.
				trackTitleView = null;
				// Before the connection exists, the play intent is also used to bind;
				// onServiceConnected then updates the controls.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("quavonix.arabic.ws.Radio61835.PlaylistManager.action.SAVE", (Uri) null,
				this, Radio61835_PlaylistManager.class);
		saveIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME",
				"Radio61835_playlist.json");
		// The manager reads the playlist set here, so it must be set before the service starts.
		Radio61835_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void showRefreshProgress() {
		// Without a menu item the request is remembered for onCreateOptionsMenu; with one the
		// spinner starts now and no flag is kept.
		boolean startProgress = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		}
		startProgressWhenReady = startProgress;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	private void setTrackTitle(String titleText) {
		// The text is also kept in statusText, which is saved and restored with the instance
		// state.
		statusText = titleText;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(titleText);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows, and play hides, only while this playlist is the one playing; otherwise play
		// shows.
		boolean playlistActive = isPlaying && isPlaylistActive();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playlistActive)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playlistActive)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void updatePlaybackUi() {
		// Acts only when the bound service plays this playlist. The title is refreshed only when
		// the cached title view was cleared. A position of -1 shows as 0:00, and while playing a
		// progress update is scheduled a second later.
		if (audioService != null) {
			if (isPlaylistActive()) {
				if (audioService.hasCurrentTrack()) {
					if (trackTitleView == null) {
						String currentText = audioService.getNowPlayingText();
						setTrackTitle(currentText);
					}
					int currentPosition = audioService.getPosition();
					String currentTimeString = "0:00";
					if (currentPosition != -1)
						currentTimeString = TimeFormatter.format(currentPosition);
					setCurrentTimeText(currentTimeString);
					if (audioService.isPlaying() && currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				} else {
					setCurrentTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs once a second while playing, setting the seek bar when there is one and the
			// time text, then posts itself again. It stops as soon as the service reports not
			// playing.
			if (audioService == null)
				return;
			if (seekBar != null) {
				int position = audioService.getPosition();
				String currentTime;
				if (position != -1) {
					seekBar.setProgress(position);
					currentTime = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(position);
					currentTime = "0:00";
				}
				setCurrentTimeText(currentTime);
				boolean isPlaying = audioService.isPlaying();
				if (isPlaying)
					seekBar.postDelayed(progressUpdater, 1000);
			} else {
				int position = audioService.getPosition();
				if (position != -1) {
					String currentTime = TimeFormatter.format(position);
					setCurrentTimeText(currentTime);
				} else {
					setCurrentTimeText("0:00");
				}
				boolean isPlaying = audioService.isPlaying();
				if (isPlaying)
					currentTimeView.postDelayed(this, 1000);
			}
		}
	};

	private void applyToolbarColor(int swatchFlags) {
		int toolbarTheme;
		// -1 takes the icon colour from the toolbar theme's text colour, keeping the default when
		// the theme attribute is missing; any other value is used directly.
		if (swatchFlags == -1) {
			toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
			}
		} else {
			toolbarIconColor = swatchFlags;
		}
		toolbarTextColor = toolbarIconColor;
		toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarTextColor = ThemeUtils.getSelectedColor(ThemeUtils.getThemeStyle(this, toolbarTheme), toolbarIconColor);
		}

		// Play, pause, stop, title and time are all tinted with the icon colour; SRC_IN keeps each
		// icon's shape and replaces its colour.
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setTextColor(toolbarIconColor);
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null)
			timeText.setTextColor(toolbarIconColor);
		ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null)
			stopIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			// Broadcasts are ignored unless the service plays this playlist, so another playlist's
			// playback leaves these controls alone.
			if (!isPlaylistActive())
				return;
			if ("quavonix.arabic.ws.broadcast.STATE_CHANGED".equals(intentAction)) {
				String stateName = intent.getStringExtra("quavonix.arabic.ws.extra.STATE");
				intent.getIntExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 0);
				// PlaybackState.valueOf throws on a null or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing: {
						if (audioService != null) {
							String nowPlaying = audioService.getNowPlayingText();
							setTrackTitle(nowPlaying);
						}
						// Preparing shows the pause button and a steady 0:00 with the new title.
						// Stopped resets to 0:00, shows play, and blanks the title unless it shows
						// no_track. Playing refreshes everything. Paused starts the blinking time.
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					default:
						break;
				}
				// Every state change redraws the list so row states follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("quavonix.arabic.ws.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String currentTime = TimeFormatter.format(position);
					setCurrentTimeText(currentTime);
				} else {
					int position = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);
					String currentTime = TimeFormatter.format(position);
					setCurrentTimeText(currentTime);
				}
			} else if ("quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String nowPlayingText = intent.getStringExtra("quavonix.arabic.ws.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the service is stopped, new text is blanked
				// unless the title currently shows no_track.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} else if (!"quavonix.arabic.ws.broadcast.TRACK_CHANGED".equals(intentAction)
					&& "quavonix.arabic.ws.broadcast.ERROR".equals(intentAction)) {
				String errorMessage = intent.getStringExtra("quavonix.arabic.ws.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
			if ("quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("quavonix.arabic.ws.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("quavonix.arabic.ws.Radio61835.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service follows this playlist is decided against the old playlist,
				// before it is replaced; a service with no playlist counts as following.
				boolean isActivePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) == true);
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				// The manager passes the loaded playlist through its static current playlist, not
				// the intent. Repeat is reset to OFF and shuffle is kept from the old playlist,
				// then the result is synced to the service, shown and saved again.
				Playlist intentPlaylist = Radio61835_PlaylistManager.getCurrentPlaylist();
				if (intentPlaylist != null) {
					playlist = intentPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (isActivePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = STREAM;
					}
					updatePlaybackUi();
					if (audioService != null && isPlaylistActive()) {
						AudioService.PlaybackState playbackState = audioService.getState();
						if (playbackState == AudioService.PlaybackState.Paused) {
							if (blinker != null) blinker.start();
						}
					}
				}
			} else if ("quavonix.arabic.ws.Radio61835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is built from the resource arrays through
				// the manager.
				expandPlaylist();
			} else if ("quavonix.arabic.ws.Radio61835.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as a load, except the playlist is not saved here; the expand request asked
				// the manager to save it. The spinner stops either way.
				boolean isActivePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) == true);
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist intentPlaylist = Radio61835_PlaylistManager.getCurrentPlaylist();
				if (intentPlaylist != null) {
					playlist = intentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (isActivePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = STREAM;
					}
				}
				hideRefreshProgress();
			} else if ("quavonix.arabic.ws.Radio61835.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("quavonix.arabic.ws.Radio61835.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("quavonix.arabic.ws.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws on an unknown status name. Only ERROR_EXPANDING needs the
					// spinner stopped.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
						case ERROR_LOADING:
						case ERROR_SAVING: {
							break;
						}
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}
						default:
							break;
					}
				}
			}
		}

		private void syncServicePlaylist(Playlist newPlaylist) {
			// Hands the new playlist to the service, keeping the service's place in it. When the
			// service's playlist differs from the new one but is the same playlist, the current
			// index moves over: the service's index is kept if it still points at its current
			// item, otherwise the item is found in the new list, by identity and then by URI. A
			// different playlist is left to the service unchanged.
			if (audioService != null && newPlaylist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					Playlist.prepare();
					if (!servicePlaylist.isEqualTo(playlist)) {
						if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
							return;
						}
						int currentIndex = servicePlaylist.getCurrentIndex();
						if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
								audioService.getCurrentItem())) {
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								currentIndex = newPlaylist.indexOf(currentItem);
								if (currentIndex == -1) {
									currentIndex = newPlaylist.indexOfUri(currentItem.uri);
								}
							} else {
								currentIndex = -1;
							}
						}
						if (newPlaylist.isValidIndex(currentIndex)) {
							newPlaylist.setCurrentIndex(currentIndex);
						}
					}
					// The new playlist takes over the service's playback state, so rows show the
					// right state after the swap.
					newPlaylist.playbackState = audioService.getState();
				}
				audioService.setPlaylist(newPlaylist);
				audioService.playerType = STREAM;
			}
		}
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once with the radio row layout; later calls only swap its
		// playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio61835));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			// Scrolls back to the row saved by savePlaybackState; 0 when none was saved.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null) {
			// A pending autoplay starts only when the service is stopped, or paused on a different
			// playlist; a service that is playing is never interrupted. autoPlayTrack is consumed
			// even when nothing starts, and the method returns early when no request is pending.
			boolean startPlayback = false;
			if (autoPlayTrack >= 0) {
				boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				startPlayback = audioService.isStopped();
				if (audioService.isPaused()) {
					if (!isActivePlaylist) {
						startPlayback = true;
					}
				}
				if (startPlayback)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else if (playFirstOnConnect) {
				boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				startPlayback = audioService.isStopped();
				if (audioService.isPaused()) {
					if (!isActivePlaylist) {
						startPlayback = true;
					}
				}
				if (startPlayback)
					playTrack(0);
			} else {
				return;
			}
			playFirstOnConnect = false;
		}
	}
}
