/*
 * Shows a playlist of audio tracks or streams in a RecyclerView with play, pause and stop
 * controls, and drives playback through a bound AudioService while keeping the rows' cache markers
 * in step with an AudioCacheService. The playlist is either built at once from resource arrays or,
 * when those arrays make it expandable, loaded, expanded and saved as a JSON file by
 * Radio61837_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback changes come back the same way to AudioServiceReceiver, which
 * updates the title, elapsed time, seek bar and buttons. onStart binds the service and registers
 * the receivers, and onStop saves, unbinds and unregisters them; the instance state and
 * preferences carry titles, dialog fields and list position across recreation. A per-track context
 * menu opens a track info dialog filled by background tasks, shares a text, or sets a ringtone,
 * notification or alarm sound after the write-settings and storage permission steps.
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
import android.content.res.Resources;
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
 * The activity passes itself to AudioListAdapter as click, item-click and context-menu listener,
 * so row taps arrive in onItemClick and row menus in onCreateContextMenu(ContextMenu, int) and
 * onContextItemSelected.
 */
public class Radio61837
	extends AndromoActivity
	implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Request code for startActivityForResult when the system write-settings screen is opened;
	 * onActivityResult matches it to continue a pending ringtone request.
	 */
	private static final int AUDIO_FOCUS = 50;

	/**
	 * Ids for the managed dialogs: TRACK_INFO_DIALOG shows the gathered track fields, and
	 * DIALOG_PROGRESS is the indeterminate wait dialog whose preparation starts the info lookup.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int DIALOG_PROGRESS = 3;

	// Context menu group ids
	private static final int CONTEXT_MENU_RINGTONE = 1;
	/**
	 * In these groups the group id picks the action in onContextItemSelected and the item id
	 * carries the playlist index. onCreateContextMenu here adds only the INFO, RINGTONE,
	 * NOTIFICATIONSOUND, ALARMSOUND and SHARE groups; the other groups are handled when a menu
	 * item with that group arrives.
	 */
	private static final int CONTEXT_MENU_NOTIFICATIONSOUND = 2;
	private static final int CONTEXT_MENU_ALARMSOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_INFO = 6;
	private static final int CONTEXT_MENU_PLAY_WITHCACHE = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_CACHE = 12;
	private static final int CONTEXT_MENU_CANCEL_CACHED = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_SINGLE = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_MARK_UNPLAYED = 18;
	private static final int CONTEXT_MENU_DELETE_CACHED = 19;

	/**
	 * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingMediaType, which holds
	 * the chosen playlist index, outlive the permission dialogs, the write-settings screen and the
	 * permission callback; -1 means nothing is pending, and each finishing or cancelling path sets
	 * both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingMediaType = -1;
	/**
	 * -1 until onCreate takes the theme's accent color; the share actions fall back to its color
	 * name when the listening text comes out empty.
	 */
	int themeColor = -1;

	/**
	 * Set when startRefreshAnimation runs before the options menu exists; onCreateOptionsMenu then
	 * starts the animation. Saved in the instance state so a waiting animation survives
	 * recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be open; the dialog's OK and cancel clear it,
	 * and a restored true makes onCreate request the playlist with no age allowance.
	 */
	boolean showingTrackInfo;
	/**
	 * Default used until applyToolbarColor replaces textColor and toolbarTextColor from the
	 * toolbar theme or from a swatch color.
	 */
	private int textColor = -536870913;
	private int toolbarTextColor = -536870913;

	/**
	 * The playlist shown in the list. onServiceConnected may swap it for the service's own object
	 * and PlaylistManagerReceiver for the manager's, so code should not hold on to an older
	 * reference.
	 */
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the one still on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * serviceBinding marks a bind already requested, so onStart does not bind twice before
	 * onServiceConnected sets serviceBound; onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These flags gate which entries onCreateContextMenu adds and which groups
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Toggled on each blinker tick so the elapsed time alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the constructing thread's looper, which for an activity is the main thread; the
	 * track info callbacks post their dialog work through it so it runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate; stays -1 when no display was found.
	 */
	private int rotation = -1;

	/**
	 * Each receiver is non-null only between its registration in onStart and its removal in
	 * onStop, which is how those methods avoid registering or unregistering twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private Radio61837.CacheSyncTask cacheTask;
	private PlaylistLoader loadTask;

	/**
	 * The bound playback service; set in onServiceConnected and cleared in onDestroy, while
	 * onServiceDisconnected only clears serviceBound.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * infoTask is the running info lookup and trackInfoItem the item being looked up; onDestroy
	 * and the progress dialog's cancel stop the task. A non-null trackInfoItem at save time tells
	 * onCreate that a lookup was pending.
	 */
	TrackInfoTask infoTask;
	AudioItem trackInfoItem;
	private View trackInfoView;
	/**
	 * Text fields for the track info dialog; onPrepareDialog reads them and onSaveInstanceState
	 * stores them so a recreated activity can show the same content again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's description, saved while the dialog shows and restored
	 * by a posted scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * The last stream url whose info lookup failed in a way isNewUrl should skip; volatile so a
	 * write from the stream listener is visible wherever isNewUrl runs.
	 */
	volatile String lastBadUrl;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Whether the playlist comes through the manager's load and expand steps rather than straight
	 * from resources; saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * autoPlayTrack is the index from the launching intent's "AutoPlayTrack" extra, -1 for none;
	 * it and startFromBeginning are used once, by setupPlaylistAdapter or onServiceConnected,
	 * whichever first has both a playlist and the service.
	 */
	private boolean startFromBeginning;
	private int autoPlayTrack = -1;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again whenever the menu is
	 * built without it.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Views looked up lazily by findViewById and cached; onStop and playTrack drop trackTitleView,
	 * and onStop drops seekBar, so the next use looks them up again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * The text last passed to setTrackTitle, kept even when no title view exists yet, and saved in
	 * the instance state.
	 */
	private String statusText;
	/**
	 * Background color taken from onToolbarSwatchReady for the controls area.
	 */
	private int toolbarColor;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
	private static boolean sFlag = true;

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		 public void onReceive(Context context, Intent intent)
		 {
		 }
	}

	/**
	 * Turns AudioService broadcasts into UI updates for the state, position, now-playing text and
	 * error actions registered in onStart.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		 public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about a playlist other than this one leave the screen untouched.
			if (!isServicePlayingThisPlaylist())
				return;

			if ("quavonix.arabic.ws.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("quavonix.arabic.ws.extra.STATE");
				intent.getIntExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 0);
				// The state extra must be the name of a PlaybackState constant; Enum.valueOf
				// throws for any other string and for null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					// A new track is starting: show its title and the pause button, stop any
					// blinking, and reset the seek bar and time to the start.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// updateNowPlayingUi also posts progressRunnable, which keeps the time and
					// seek bar moving while playback lasts.
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// While paused the play button shows and the elapsed time blinks until a later
					// Preparing, Playing or Stopped state stops the blinker.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					case Stopped:
						// onStop drops the cached seek bar, so it is looked up again before it is
						// reset.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(quavonix.arabic.ws.R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// After a stop the title is blanked, unless it already shows the no-track
						// text, which is kept.
						if (statusText != null && !statusText.equals(getString(quavonix.arabic.ws.R.string.no_track)))
							setTrackTitle("");
						break;
				}
				// Every state change redraws all rows so each row's playing or paused marker
				// follows the service.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("quavonix.arabic.ws.broadcast.POSITION_CHANGED".equals(action))
			{
				int currentPosition;
				if (seekBar != null)
				{
					// The position is used both as the seek bar progress and, formatted by
					// TimeFormatter, as the time text; without a seek bar only the text changes.
					currentPosition = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
				else
				{
					currentPosition = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
			}
			else if ("quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("quavonix.arabic.ws.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track string. A non-empty text while the service is
				// stopped blanks the title instead, unless it already shows the no-track string;
				// for example, stopped with "Song A" on screen, a new text sets the title to "".
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(quavonix.arabic.ws.R.string.no_track);
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(quavonix.arabic.ws.R.string.no_track)))
							nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("quavonix.arabic.ws.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("quavonix.arabic.ws.broadcast.ERROR".equals(action))
			{
				String error_message = intent.getStringExtra("quavonix.arabic.ws.extra.ERROR_MESSAGE");
				// The error message takes the title's place until the next title update.
				if (error_message != null)
					setTrackTitle(error_message);
			}
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		 public void onReceive(Context context, Intent intent)
		 {
		 	String action = intent.getAction();

		 	if ("quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET".equals(action))
		 	{
		 	}
		 	else if ("quavonix.arabic.ws.SetRingtoneService.ERROR".equals(action))
		 	{
		 	}
		 }
	}

	/**
	 * Handles the playlist manager's results: a loaded or expanded playlist replaces the shown
	 * one, a missing file triggers expansion from resources, and a failed expansion stops the
	 * refresh animation.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("quavonix.arabic.ws.Radio61837.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the field is replaced, because isSamePlaylist compares against
				// the old playlist; true when the service has no playlist or the same one, and
				// then the service is handed the new object.
				boolean playlistPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// getPlaylistMode still reads the old playlist here, so the shuffle setting
				// carries over; repeat always starts OFF for a loaded playlist.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio61837_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Must follow the field assignment, since syncWithServicePlaylist compares the
					// service's list with the field, which now points at the loaded playlist.
					syncWithServicePlaylist(playlist);

					setupPlaylistAdapter();
					// Saving right after a load makes the new object the manager's current
					// playlist and sends it a SAVE request for the JSON file.
					savePlaylist();
					if (playlistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					// If the service is paused on this playlist, the elapsed time goes back to
					// blinking.
					if (audioService != null && isServicePlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("quavonix.arabic.ws.Radio61837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if ("quavonix.arabic.ws.Radio61837.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same replacement as for a loaded playlist but without a save, because the expand
				// request already asked the manager to save after expanding; the refresh animation
				// stops even when no playlist came back.
				boolean playlistPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio61837_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

					setupPlaylistAdapter();
					if (playlistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if ("quavonix.arabic.ws.Radio61837.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("quavonix.arabic.ws.Radio61837.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra names a PlaylistStatus constant; only an expanding error needs
				// action here, because the refresh animation belongs to an expansion.
				String stringResult = intent.getStringExtra("quavonix.arabic.ws.PlaylistManager.extra.STATUS");
				if (stringResult != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(stringResult);
					switch (status)
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	// Carries the service's current position and state over to a freshly loaded playlist
	private void syncWithServicePlaylist(Playlist loadedPlaylist)
	{
		// Without the service or a loaded playlist there is nothing to carry over.
		if (audioService == null || loadedPlaylist == null)
			return;
		Playlist oldPlaylist = audioService.getPlaylist();
		if (oldPlaylist != null)
		{
			// Playlist.prepare() runs before any comparison between the old and loaded
			// playlists.
			Playlist.prepare();
			// The callers have already set the field to the loaded playlist. If the service holds
			// a different playlist altogether, it is left alone and keeps its own.
			if (!oldPlaylist.isEqualTo(playlist))
			{
				if (!oldPlaylist.isSamePlaylist(loadedPlaylist))
					return;
				// The old list's index is kept only if it still points at the service's current
				// item; otherwise that item is looked up in the loaded list, first as an item and
				// then by uri. For example, the service plays uri U at old index 4 and the
				// reloaded list has U at index 2, so index 2 is set.
				int position = oldPlaylist.getCurrentIndex();
				if (position == -1 || !AudioItem.areSame(oldPlaylist.getItem(position), audioService.getCurrentItem()))
				{
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						position = loadedPlaylist.indexOf(audioItem);
						if (position == -1)
							position = loadedPlaylist.indexOfUri(audioItem.uri);
					}
					else
						position = -1;
				}
				// An index of -1 or past the end leaves the loaded list's own index unchanged.
				if (loadedPlaylist.isValidIndex(position))
					loadedPlaylist.setCurrentIndex(position);
			}
			// Copying the state lets the rows show playing or paused without waiting for the next
			// broadcast.
			loadedPlaylist.playbackState = audioService.getState();
		}
		// Also reached when the service had no playlist at all, so the service is then given the
		// loaded one.
		audioService.setPlaylist(loadedPlaylist);
		audioService.playerType = 3;
	}

	/**
	 * Runs on each bind: takes the service from the binder, refreshes the now-playing UI, and
	 * reconciles the service's playlist with this one before any pending auto play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The later null checks allow serviceRef.get() to return null.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			updateNowPlayingUi();

			if (audioService != null && isServicePlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist oldPlaylist = audioService.getPlaylist();
				// A service with no or an empty playlist is given this one without starting
				// playback.
				if (oldPlaylist == null || oldPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else
				{
					// For the same logical playlist the service's object is adopted, so the
					// activity, the adapter and the service share one current index and state; a
					// different playlist is left untouched.
					if (playlist.isSamePlaylist(oldPlaylist))
					{
						playlist = oldPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(oldPlaylist);
					}
				}

				// A track asked for by the launching intent plays now that the service exists; the
				// value is reset so it plays only once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startFromBeginning = false;
				}
				else if (startFromBeginning)
				{
					playTrack(0);
					startFromBeginning = false;
				}
			}
		}
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, its cache file is opened before this screen's own cache
	 * file is loaded into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			audioCacheService.open("audio_cache.dat");

			audioCacheService.loadIfNotMissing("Radio61837_cache.dat");
		}
		// Also drops the playlist loader reference.
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			loadTask = null;
		}
	};

	/**
	 * Walks every item of the activity's playlist in the background and brings each cache entry in
	 * line with the files on disk and with the service's playback, returning true when any entry
	 * changed so onPostExecute redraws the list. The activity field must be set before execute.
	 */
	final class CacheSyncTask
		extends AsyncTask<Object, Integer, Boolean>
	{
		Radio61837 activity;
		@Override
		protected final Boolean doInBackground(Object... params)
		{
			boolean result = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// cacheOnWifi decides whether a downloaded file counts as kept, and
				// downloadInBackground whether queued entries are handed to the downloader.
				boolean cacheOnWifi = NetworkState.isCacheAvailable();
				boolean downloadInBackground = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{
					// currentTrack and currentItem only matter together with playlistPlaying, so
					// when the service plays another playlist no item is treated as current.
					boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = (playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int track_count = activity.playlist.size();
					for (int index = 0; index < track_count && !isCancelled(); ++index)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String uri = item.uri;
							boolean currentItem = item.isSameAs(currentTrack);
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.flagged)
								{
									// a pinned item whose file is missing loses its pin
									if (!(cacheOnWifi && activity.cachedFileExists(cacheItem.filename)))
									{
										activity.audioCacheService.setItemFlag(uri, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// An unpinned downloaded entry is pinned when cacheOnWifi
									// holds and its file exists, and reset to NONE otherwise; both
									// count as a change.
									if (cacheOnWifi && activity.cachedFileExists(cacheItem.filename))
										activity.audioCacheService.setItemFlag(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									result = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With background downloads on, a QUEUED entry is queued again if
								// the item can be downloaded and is not a live stream.
								if (downloadInBackground && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.queueDownload(item.uri);
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING entry that is not the service's
									// current item of this playlist is marked STOPPED. For
									// example, after a switch from track 3 to track 5, track 3's
									// leftover PLAYING entry becomes STOPPED.
									if (!playlistPlaying || !currentItem)
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current item's status is written from the service on every pass,
							// STREAMING or PLAYING while playing and PAUSED while paused, and
							// counts as a change each time.
							if (playlistPlaying && currentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									result = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the service only the pin and download markers are reconciled;
					// playback statuses are left as they are.
					int track_count = activity.playlist.size();
					for (int index = 0; index < track_count && !isCancelled(); ++index)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.flagged)
								{
									if (!(cacheOnWifi && activity.cachedFileExists(cacheItem.filename)))
									{
										activity.audioCacheService.setItemFlag(uri, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheOnWifi && activity.cachedFileExists(cacheItem.filename))
										activity.audioCacheService.setItemFlag(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									result = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cache = activity.audioCacheService;
			}
			return new Boolean(result);
		}
		@Override
		protected final void onPostExecute(Boolean result)
		{
			// A cancelled task leaves the list alone.
			if (isCancelled())
				return;
			if (result && activity.playlistView != null)
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * False without a cache service or with a null or empty name; otherwise the cache service maps
	 * the name to a path, which is checked on disk.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Brings the time text and buttons in line with the service, but only while it plays this
	 * playlist; another playlist leaves the controls as they are.
	 */
	private void updateNowPlayingUi()
	{
		int seekPosition;

		if (audioService != null && isServicePlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				// The title is filled from the service only while the title view is not yet
				// cached, which is why playTrack drops the cached view first.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				seekPosition = audioService.getPosition();
				// A position of -1 shows "0:00".
				if (seekPosition != -1)
				{
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
					setCurrentTimeText("0:00");
				// Starts the once-a-second progress updates while the service is playing.
				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressRunnable, 1000);
			}
			else
				setCurrentTimeText("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing and stops once it is not, updating
	 * the seek bar when one is cached and the time text either way; a position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable()
		{
			public void run()
			{
				if (audioService != null)
				{
					int seekPosition;
					if (seekBar != null)
					{
						seekPosition = audioService.getPosition();
						if (seekPosition != -1)
						{
							seekBar.setProgress(seekPosition);
							setCurrentTimeText(TimeFormatter.format(seekPosition));
						}
						else
						{
							seekBar.setProgress(seekPosition);
							setCurrentTimeText("0:00");
						}
						if (audioService.isPlaying())
							seekBar.postDelayed(progressRunnable, 1000);
					}
					else
					{
						seekPosition = audioService.getPosition();
						if (seekPosition != -1)
							setCurrentTimeText(TimeFormatter.format(seekPosition));
						else
							setCurrentTimeText("0:00");
						if (audioService.isPlaying())
							currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		};

	// Blinks the elapsed time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
		{
			// Runs on each blinker tick; the visibility applied is the one from before the toggle,
			// so successive ticks alternate.
			public void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Looks the time view up on first use; with no such view in the layout the text is dropped.
	 */
	private void setCurrentTimeText(String timeString)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(quavonix.arabic.ws.R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeString);
	}

	/**
	 * statusText is recorded before the view check, so the text is saved even when the view is
	 * missing.
	 */
	private void setTrackTitle(String timeString)
	{
		statusText = timeString;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(quavonix.arabic.ws.R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(timeString);
	}

	/**
	 * When both views exist exactly one of play and pause shows: pause only while playing and
	 * while the service holds this playlist. For example, the service playing another playlist
	 * still leaves play visible here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isServicePlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(quavonix.arabic.ws.R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(quavonix.arabic.ws.R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(quavonix.arabic.ws.R.string.Radio61837_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared helper whether the parent screen is reachable, passing "material".
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(quavonix.arabic.ws.R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		Resources res = getResources();
		// Parent activity class names come from a resource array.
		String[] classNames = res.getStringArray(quavonix.arabic.ws.R.array.activity_000_classes);
		return classNames;
	}

	/**
	 * Returns the listening_to string around "title (artist, album, year)", leaving out empty
	 * parts and adding the uri after a space for remote items; an item with no title gives its
	 * uri, and a null item gives the format with an empty argument. For example, title "Song", no
	 * artist, album "LP" and year "1999" give "Song (LP, 1999)".
	 */
	private String buildListeningText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String artist;
			String album;
			String year;
			boolean hasArtist;
			boolean hasAlbum;
			boolean hasYear;
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				artist = item.artist;
				album = item.album;
				year = item.year;
				hasArtist = artist != null && artist.length() > 0;
				hasAlbum = album != null && album.length() > 0;
				hasYear = year != null && year.length() > 0;
				String trackInfo = "";
				if (hasArtist || hasAlbum || hasYear)
				{
					trackInfo = trackTitle + " (";
					if (hasArtist)
					{
						trackInfo += artist;
						if (hasAlbum)
							trackInfo += ", " + album;
						if (hasYear)
							trackInfo += ", " + year;
					}
					else if (hasAlbum)
					{
						trackInfo += album;
						if (hasYear)
							trackInfo += ", " + year;
					}
					else if (hasYear)
						trackInfo += year;
					trackInfo += ")";
				}
				else
					trackInfo = trackTitle;
				if (item.isRemote())
				{
					if (trackInfo.length() > 0)
						trackInfo += " ";
					trackInfo += item.uri;
				}
				text = trackInfo;
			}
			else
			{
				String trackFileName = item.uri;
				if (trackFileName != null && trackFileName.length() > 0)
					text = item.uri;
			}
		}
		return getString(quavonix.arabic.ws.R.string.listening_to, text);
	}

	/**
	 * Sets up the controls and list, restores saved fields, builds or requests the playlist, then
	 * loads the ad, reads the rotation and applies the theme color; binding and receivers wait for
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(quavonix.arabic.ws.R.string.Radio61837_activity_title);

		ViewStub stub = (ViewStub)findViewById(quavonix.arabic.ws.R.id.music_controls);
		if (stub != null)
		{
			// The controls layout must be inflated before the play, pause and stop buttons below
			// are looked up, since they live in it.
			stub.setLayoutResource(quavonix.arabic.ws.R.layout.radio_controls);
			// An inflated id of -1 (View.NO_ID) leaves the inflated root with the id from its own
			// layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(quavonix.arabic.ws.R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(Radio61837.this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(quavonix.arabic.ws.R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(Radio61837.this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(quavonix.arabic.ws.R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(Radio61837.this);

		// The audio_main layout must provide this recycler view, since the receivers, playTrack
		// and the context menu use playlistView directly.
		playlistView = (RecyclerView)findViewById(quavonix.arabic.ws.R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		boolean track_info_dialog = false;

		if (themeColor == -1)
			themeColor = ColorUtils.getAccentColor(this);

		// Restores the fields onSaveInstanceState wrote under the same keys; a saved trackInfoItem
		// means a lookup was pending, which makes the playlist request below use no age allowance.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				track_info_dialog = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// Auto play is read from the intent only on a fresh start, so a recreated activity
			// does not start the track again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		startFromBeginning = false;
		// When the manager is not already loading, an expandable playlist is requested from it and
		// any other playlist is built here at once from the resource arrays.
		if (!Radio61837_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				quavonix.arabic.ws.R.array.Radio61837_track_types,
				quavonix.arabic.ws.R.array.Radio61837_track_files
			);
			// loadPlaylist takes a maximum age in milliseconds; 86400000 ms is 24 hours.
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// reload right away when a track info dialog is being restored
				loadPlaylist(showingTrackInfo || track_info_dialog ? 0 : 86400000L);
			}
			else
			{
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Radio61837/radio_playlist_347786_271569_61837";
				// fromResources returns the expander to continue with, so the result is assigned back.
				playlistExpander = playlistExpander.fromResources(
					this,
					quavonix.arabic.ws.R.array.Radio61837_track_files,
					quavonix.arabic.ws.R.array.Radio61837_track_titles,
					quavonix.arabic.ws.R.array.Radio61837_track_descriptions,
					quavonix.arabic.ws.R.array.Radio61837_track_types
				);
				// These settings go on the expander that fromResources returned, before build
				// creates the playlist.
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getPlaylistMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();
				setupPlaylistAdapter();
			}
		}
		else
		{
			// The manager is busy already: on a fresh start the expandable flags are worked out
			// here, while a restore keeps the saved ones; a running expansion shows the refresh
			// animation again.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					quavonix.arabic.ws.R.array.Radio61837_track_types,
					quavonix.arabic.ws.R.array.Radio61837_track_files
				);
				needRefreshAction = playlistExpandable;
			}
			if (Radio61837_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(quavonix.arabic.ws.R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 asks applyToolbarColor to take the text color from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * The keys must match the ones onCreate reads, or that value is lost on recreation. The scroll
	 * position is written only while the info dialog shows, so onCreate reads 0 otherwise.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(quavonix.arabic.ws.R.id.scrollview);
			if (scrollView != null)
			{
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the manager to load the JSON file with the given maximum age; the answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent("quavonix.arabic.ws.Radio61837.PlaylistManager.action.LOAD", null, this, Radio61837_PlaylistManager.class);
		loadIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61837_playlist.json");
		loadIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Makes a playlist from an expander that carries only the path, modes and owner the manager's
	 * current playlist, then hands over the resource array ids the manager fills it from; the
	 * answer arrives as PLAYLIST_EXPANDED or ERROR. setCurrentPlaylist must happen before the
	 * intent is sent.
	 */
	private void expandPlaylist()
	{
		Intent loadIntent = new Intent("quavonix.arabic.ws.Radio61837.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio61837_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		String name = "Radio61837/radio_playlist_347786_271569_61837";
		playlistExpander.path = name;
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();
		Radio61837_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		loadIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILES_RES_ID", quavonix.arabic.ws.R.array.Radio61837_track_files);
		loadIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TITLES_RES_ID", quavonix.arabic.ws.R.array.Radio61837_track_titles);
		loadIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", quavonix.arabic.ws.R.array.Radio61837_track_descriptions);
		loadIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", quavonix.arabic.ws.R.array.Radio61837_track_types);
		loadIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61837_playlist.json");
		loadIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(loadIntent);
		startRefreshAnimation();
	}

	/**
	 * The manager saves its current playlist, so this one is made current before the SAVE intent
	 * is sent.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("quavonix.arabic.ws.Radio61837.PlaylistManager.action.SAVE", null, this, Radio61837_PlaylistManager.class);
		saveIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61837_playlist.json");

		Radio61837_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(quavonix.arabic.ws.R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The share item is shown as an action (2 is MenuItem.SHOW_AS_ACTION_ALWAYS) or removed. The
	 * refresh item is kept, with a waiting animation started, or removed with its reference
	 * cleared so startRefreshAnimation waits again.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem menuItem;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(quavonix.arabic.ws.R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			menuItem = menu.findItem(quavonix.arabic.ws.R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(2);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(2);
					menuItem.setIcon(quavonix.arabic.ws.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(quavonix.arabic.ws.R.id.share);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(quavonix.arabic.ws.R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(quavonix.arabic.ws.R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// Deferred until the refresh item exists
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			startProgressWhenReady = false;
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * Also clears the waiting flag, so a later menu rebuild does not restart the animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Items not handled here, and the shuffle items, go on to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		int id = item.getItemId();

		switch (id)
		{
			case quavonix.arabic.ws.R.id.goto_current_track:
				Toast.makeText(Radio61837.this, quavonix.arabic.ws.R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case quavonix.arabic.ws.R.id.refresh:
				// The list position is saved before the playlist is rebuilt.
				savePlaybackState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case quavonix.arabic.ws.R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
			case quavonix.arabic.ws.R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;
			case quavonix.arabic.ws.R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;
			case quavonix.arabic.ws.R.id.share:
			{
				String listeningTo = "";
				// The share text prefers the service's now-playing text, skipped when it is the
				// no-track string, plus the uri of a remote item; without a current service track
				// it uses this playlist's current item, and with no text at all the theme color's
				// name.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(quavonix.arabic.ws.R.string.no_track)))
						listeningTo = getString(quavonix.arabic.ws.R.string.listening_to, nowPlaying);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (listeningTo.length() > 0)
							listeningTo += " ";
						listeningTo += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					listeningTo = buildListeningText(playlist.getCurrentItem());
				if (listeningTo.length() == 0)
					listeningTo = getString(quavonix.arabic.ws.R.string.listening_to, ColorUtils.getColorName(this, themeColor));
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
				startActivity(shareIntent);
				break;
			}
			// shuffle changes are also passed on to the base class
			case quavonix.arabic.ws.R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case quavonix.arabic.ws.R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case quavonix.arabic.ws.R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			default:
				handled = false;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
		}

		return handled;
	}

	/**
	 * Handles the control buttons; ids other than those below are ignored.
	 */
	public void onClick(View v)
	{
		if (v == null)
			return;
		int vid = v.getId();

		if (vid == quavonix.arabic.ws.R.id.play)
		{
			if (audioService != null)
			{
				// Play points the service at this playlist and plays its current index, or index 0
				// when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio61837.this, audioService.getClass());
				int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (vid == quavonix.arabic.ws.R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, Radio61837.this, audioService.getClass()));
		}
		else if (vid == quavonix.arabic.ws.R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, Radio61837.this, audioService.getClass()));
		}
		else if (vid == quavonix.arabic.ws.R.id.prev)
		{
			// Previous and next go to the service when it plays this playlist; otherwise only this
			// playlist's index moves and the rows redraw, without playing.
			if (isServicePlayingThisPlaylist())
				startService(new Intent(audioService.getPreviousAction(), null, Radio61837.this, audioService.getClass()));
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, quavonix.arabic.ws.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (vid == quavonix.arabic.ws.R.id.next)
		{
			if (isServicePlayingThisPlaylist())
				startService(new Intent(audioService.getNextAction(), null, Radio61837.this, audioService.getClass()));
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, quavonix.arabic.ws.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (vid == quavonix.arabic.ws.R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(quavonix.arabic.ws.R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(quavonix.arabic.ws.R.string.audio_shuffle_is_off));
		}
		else if (vid == quavonix.arabic.ws.R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a missing playlist or
			// mode counted as OFF; each step shows its own toast.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
			switch (repeatMode)
			{
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(quavonix.arabic.ws.R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(quavonix.arabic.ws.R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(quavonix.arabic.ws.R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
			return;
		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the index first so the adapter and the service see the chosen track, then sends a play
	 * intent with that index; without a service only the index moves. Dropping the cached title
	 * view lets updateNowPlayingUi fill the title from the service, and without a binding the same
	 * intent binds the service so onServiceConnected updates the UI.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(position);
		if (item != null)
		{
			if (audioService == null)
				return;
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Radio61837.this, audioService.getClass());
			intent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			}
			else
				updateNowPlayingUi();
		}
	}

	// The shuffle mode of this playlist, else of the service's, else sequential
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
		}
		if (mode == null)
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		return mode;
	}

	/**
	 * The mode goes to this playlist, to the service's playlist and to the "PLAYLIST_MODE"
	 * preference, which commit writes synchronously. The toast shows only for a non-empty message,
	 * so menu calls pass null to stay silent.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMsg)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist audioServicePlaylist = null;
		if (audioService != null)
			audioServicePlaylist = audioService.getPlaylist();
		if (audioServicePlaylist != null)
			audioServicePlaylist.shuffleMode = mode;
		SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * Same pattern as setPlaylistMode, with the service told through setRepeatMode and the
	 * preference key "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * Private preferences file for the shuffle and repeat modes, separate from getPreferences,
	 * which holds the list position and playback state.
	 */
	private SharedPreferences getPlaylistPrefs()
	{
		return getSharedPreferences("quavonix.arabic.ws.AudioActivity", MODE_PRIVATE);
	}

	private void showToast(String msg)
	{
		if (msg == null || msg.length() < 1)
			return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(msg);
			toast.show();
		}
	}

	/**
	 * Yields "radio_event".
	 */
	private static String analyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	private boolean isServicePlayingThisPlaylist()
	{
		// False whenever the service or the playlist is missing. Playlists are compared with
		// isSamePlaylist, not by identity.
		boolean result = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		return result;
	}

	/**
	 * False for null and for the url that last failed; for example, after a -1 error on url U,
	 * isNewUrl(U) is false and the dialog shows the item without stats.
	 */
	private boolean isNewUrl(String url)
	{
		final boolean result = (url != null && !url.equals(lastBadUrl));
		return result;
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * saved list position. A pending auto play starts only when the service is stopped, or paused
	 * on another playlist, but is cleared either way; without a service it waits for
	 * onServiceConnected.
	 */
	private void setupPlaylistAdapter()
	{
		if (playlistView == null)
			return;

		if (playlistView.getAdapter() == null)
		{
			AudioListAdapter adapter = new AudioListAdapter(this,
				this,
				this,
				playlist,
				quavonix.arabic.ws.R.layout.audio_list_row_radio61837
				);
			playlistView.setAdapter(adapter);
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int scrollPos = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(scrollPos);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				startFromBeginning = false;
			}
			else if (startFromBeginning)
			{
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying))
					playTrack(0);
				startFromBeginning = false;
			}
			else
				return;
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, as "listIndex", which
	 * setupPlaylistAdapter reads back, plus the playlist's state name and current index.
	 */
	private void savePlaybackState()
	{
		if (layoutManager == null)
			return;

		int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listPosition == -1)
			listPosition = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putInt("listIndex", listPosition);

		if (playlist != null)
		{
			editor.putString("playerState", playlist.playbackState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}

		editor.commit();
	}

	/**
	 * Binds the service with a START intent carrying the player type, registers the three
	 * receivers on the local broadcast manager, and refreshes the controls, which does nothing
	 * until a service is known.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			final Intent service = new Intent("quavonix.arabic.ws.audio.action.START", null, this, AudioService.class);
			service.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
			bindService(service, playbackConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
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

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET");
			filter.addAction("quavonix.arabic.ws.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("quavonix.arabic.ws.Radio61837.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("quavonix.arabic.ws.Radio61837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quavonix.arabic.ws.Radio61837.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quavonix.arabic.ws.Radio61837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quavonix.arabic.ws.Radio61837.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		updateNowPlayingUi();
	}

	/**
	 * Mirrors onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache task, unbinds, unregisters the receivers and drops the cached
	 * views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio61837_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Stops any running info lookup before the activity goes away.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position is stored on every pause, so it is current even if the activity is
		// destroyed later.
		savePlaybackState();

		retainingConfig = false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable playlist is refreshed on return: after an EXPANDED status it is
		// expanded again, after SAVED it is loaded with a maximum age of 86400000 ms, and other
		// statuses leave it as is.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Radio61837_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Back from the write-settings screen: with the permission now granted, a pending request
		// moves on to the storage permission step; otherwise it is dropped.
		if (requestCode == AUDIO_FOCUS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingMediaType != -1)
					requestRingtonePermission(pendingRequestCode, pendingMediaType);
			}
			else
			{
				pendingRequestCode = -1;
				pendingMediaType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Codes 1, 2 and 3 map to ringtone, notification and alarm; on a grant the pending index
		// is set as that sound. The pending values are cleared afterwards for every code.
		switch (requestCode)
		{
			case 1:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
						setRingtone(pendingMediaType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
						setRingtone(pendingMediaType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
						setRingtone(pendingMediaType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingMediaType = -1;
	}

	/**
	 * Records the request, then needs the storage permission: a rationale dialog comes first when
	 * the platform asks for one, otherwise the system request, and the answer returns to
	 * onRequestPermissionsResult with the same code. With the permission already held, the sound
	 * is set at once.
	 */
	private void requestRingtonePermission(int requestCode, int typeCode)
	{
		pendingRequestCode = requestCode;
		pendingMediaType = typeCode;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface dialog, int button)
						{
							switch (button)
							{
								case DialogInterface.BUTTON_POSITIVE:
									{
										// The dialog's OK makes the system request with
										// pendingRequestCode, which still holds the code recorded
										// above.
										ActivityCompat.requestPermissions(
											Radio61837.this,
											new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
											pendingRequestCode
											);
									}
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingMediaType = -1;
									break;
								default:
									pendingRequestCode = -1;
									pendingMediaType = -1;
							}
						}
					};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
					{
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingMediaType = -1;
						}
					};
				showConfirmDialog(getString(quavonix.arabic.ws.R.string.file_save_permission_request), clickListener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		switch (requestCode)
		{
			case 1: setRingtone(typeCode, RingtoneManager.TYPE_RINGTONE); break;
			case 2: setRingtone(typeCode, RingtoneManager.TYPE_NOTIFICATION); break;
			case 3: setRingtone(typeCode, RingtoneManager.TYPE_ALARM); break;
		}
		pendingRequestCode = -1;
		pendingMediaType = -1;
	}

	/**
	 * Adds entries only for a valid index, each with the index as its item id for
	 * onContextItemSelected to read back; the ringtone entry also needs a phone.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index)
	{
		String label = null;
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				label = item.title;
				menu.setHeaderTitle(label);
				menu.add(CONTEXT_MENU_INFO, index, 0, quavonix.arabic.ws.R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(quavonix.arabic.ws.R.string.audio_context_menu_title);
			if (ringtoneAllowed && hasCellularPhone())
				menu.add(CONTEXT_MENU_RINGTONE, index, 0, quavonix.arabic.ws.R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(CONTEXT_MENU_NOTIFICATIONSOUND, index, 0, quavonix.arabic.ws.R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(CONTEXT_MENU_ALARMSOUND, index, 0, quavonix.arabic.ws.R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(CONTEXT_MENU_SHARE, index, 0, quavonix.arabic.ws.R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// An item id of -1 carries no playlist index, so the base class handles it.
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			case CONTEXT_MENU_INFO:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// The progress dialog's preparation reads trackInfoItem and starts the
						// lookup.
						trackInfoItem = audioItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			case CONTEXT_MENU_SHARE:
				Intent shareIntent = null;
				if (shareAllowed)
				{
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null)
						{
							String trackTitle = buildListeningText(item2);
							if (trackTitle.length() == 0)
								trackTitle = getString(quavonix.arabic.ws.R.string.listening_to, ColorUtils.getColorName(this, themeColor));
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
						}
						else
							Toast.makeText(this, quavonix.arabic.ws.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, quavonix.arabic.ws.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			case CONTEXT_MENU_RINGTONE:
				// Write settings comes first; without it the settings dialog records the request,
				// and onActivityResult continues to the storage step.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						requestRingtonePermission(1, index);
					else
						requestWriteSettingsPermission(1, index);
					return true;
				}
				break;
			case CONTEXT_MENU_NOTIFICATIONSOUND:
				if (notificationAllowed)
				{
					if (canWriteSettings())
						requestRingtonePermission(2, index);
					else
						requestWriteSettingsPermission(2, index);
					return true;
				}
				break;
			case CONTEXT_MENU_ALARMSOUND:
				if (alarmAllowed)
				{
					if (canWriteSettings())
						requestRingtonePermission(3, index);
					else
						requestWriteSettingsPermission(3, index);
					return true;
				}
				break;
			case CONTEXT_MENU_DOWNLOAD_CACHE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					// Only downloadable, non-live items are queued; without a bound cache service,
					// a DOWNLOAD intent to AudioCacheService does the same without auto play.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
							audioCacheService.queueDownload(audioItem.uri);
						else
						{
							Intent download_intent = new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							download_intent.putExtra("quavonix.arabic.ws.extra.FROM_URI", audioItem.uri);
							download_intent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", false);
							startService(download_intent);
						}
						return true;
					}
				}
				break;
			case CONTEXT_MENU_CANCEL_CACHED:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			case CONTEXT_MENU_DELETE_CACHED:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (audioCacheService != null)
							audioCacheService.deleteCached(audioItem.uri);
						else
						{
							Intent cache_intent = new Intent("quavonix.arabic.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cache_intent.putExtra("quavonix.arabic.ws.extra.FROM_URI", audioItem.uri);
							startService(cache_intent);
						}
						return true;
					}
				}
				break;
			case CONTEXT_MENU_MARK_UNPLAYED:
				if (audioService != null && playlist != null)
				{
					// Counts only when this row is the service's current track of this playlist,
					// and then playback also seeks to 0. The rows redraw only if a cache service
					// reset the progress.
					boolean playlistPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					boolean cachePlayed = false;
					if (playlistPlaying)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
							cachePlayed = true;
						}
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
						cachePlayed = true;
					}
					if (cachePlayed)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case CONTEXT_MENU_PAUSE:
				if (audioService != null && playlist != null)
				{
					// Pause and stop act only on the track the service is playing from this
					// playlist; other rows fall through and still report handled.
					boolean playlistPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					if (playlistPlaying)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, Radio61837.this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null)
				{
					boolean playlistPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					if (playlistPlaying)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, Radio61837.this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			case CONTEXT_MENU_PLAY_WITHCACHE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// The play intent is wrapped in a PendingIntent with a fresh request code
						// and the playlist load intent in another with a second code, so neither
						// matches an earlier PendingIntent for an equal intent. The extras give
						// AudioService the track, player type, playlist id, manager prefix, title
						// and a way to reload the playlist.
						int requestCode = RequestCodes.next();
						Playlist audioPlaylist = playlist;
						String title = audioItem.title;
						Intent play = new Intent("quavonix.arabic.ws.audio.action.PLAY", null, Radio61837.this, AudioService.class);
						play.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", index);
						play.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
						if (audioPlaylist != null)
							play.putExtra("quavonix.arabic.ws.extra.PLAYLIST_ID", audioPlaylist.id);
						play.putExtra("quavonix.arabic.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio61837_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							play.putExtra("quavonix.arabic.ws.extra.TITLE", title);
						Intent playlistLoadIntent = Radio61837_PlaylistManager.createLoadIntent(Radio61837.this, "Radio61837_playlist.json");
						play.putExtra("quavonix.arabic.ws.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio61837.this, RequestCodes.next(), playlistLoadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(Radio61837.this, requestCode, play, 0);
						if (pendingIntent != null)
						{
							// the cache service starts playback once the download completes
							if (audioCacheService != null)
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							else
							{
								Intent download_intent = new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								download_intent.putExtra("quavonix.arabic.ws.extra.FROM_URI", audioItem.uri);
								download_intent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", true);
								download_intent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(download_intent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(Radio61837.this, quavonix.arabic.ws.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			// Both play groups start the track through playTrack.
			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_PLAY_SINGLE:
				{
					playTrack(index);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}

		// Groups that fell through end here and still report the item as handled.
		return true;
	}

	/**
	 * Records the request, then explains the need; OK opens the system write-settings screen for
	 * this package, whose return arrives in onActivityResult under AUDIO_FOCUS, and cancel or
	 * dismissal drops the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int typeCode)
	{
		pendingRequestCode = requestCode;
		pendingMediaType = typeCode;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
			{
				public final void onClick(DialogInterface dialog, int button)
				{
					switch (button)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:quavonix.arabic.ws"));
							startActivityForResult(intent, AUDIO_FOCUS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingMediaType = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingMediaType = -1;
					}
				}
			};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingMediaType = -1;
				}
			};
		showConfirmDialog(getString(quavonix.arabic.ws.R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	/**
	 * Both buttons share one listener, which tells them apart by its button argument.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder.setMessage(msg)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create();
		dialog.show();
	}

	/**
	 * Below API 23 there is no separate write-settings permission, so it counts as granted.
	 */
	private boolean canWriteSettings()
	{
		boolean result = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);
		else
			result = true;

		return result;
	}

	/**
	 * Assumes a phone unless the telephony service reports PHONE_TYPE_NONE; a missing telephony
	 * service also counts as a phone.
	 */
	private boolean hasCellularPhone()
	{
		boolean hasPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			hasPhone = false;
		}
		return hasPhone;
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
	 * for the ringtone type, a phone, each failure with its own toast. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setRingtone(int index, int ringToneType)
	{
		String rt;
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			rt = getRingtoneTypeName(ringToneType);
			String noExternalStorage = getString(quavonix.arabic.ws.R.string.unable_to_set_no_external_storage, rt);
			Toast.makeText(this, noExternalStorage, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null)
		{
			Toast.makeText(this, quavonix.arabic.ws.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(index))
			item = playlist.getItem(index);
		if (item != null)
		{
			boolean streamUri = item.type.isLiveStream();
			if (streamUri)
			{
				rt = getRingtoneTypeName(ringToneType);
				Toast.makeText(this, getString(quavonix.arabic.ws.R.string.unable_to_set_live_stream, rt), Toast.LENGTH_LONG).show();
				return;
			}
			if (!hasCellularPhone() && ringToneType == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(this, quavonix.arabic.ws.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
			Intent ringTriggerService = new Intent(this, SetRingtoneService.class);
			ringTriggerService.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_ITEM", item);
			ringTriggerService.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			ringTriggerService.putExtra("quavonix.arabic.ws.SetRingtoneService.RINGTONE_TYPE", ringToneType);
			startService(ringTriggerService);
		}
		else
		{
			Toast.makeText(this, quavonix.arabic.ws.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * Only the three RingtoneManager types are valid; any other value throws.
	 */
	private String getRingtoneTypeName(int ringToneType)
	{
		int rnameId = -1;
		switch (ringToneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				rnameId = quavonix.arabic.ws.R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				rnameId = quavonix.arabic.ws.R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				rnameId = quavonix.arabic.ws.R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringToneType);
		}
		return getString(rnameId);
	}

	/**
	 * With managed dialogs each id is created once and reused until removeDialog, while
	 * onPrepareDialog runs on every show; this is why DIALOG_PROGRESS is removed after each
	 * lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll.
				trackInfoView = factory.inflate(quavonix.arabic.ws.R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(quavonix.arabic.ws.R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public final void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					});
				Dialog dialog = builder.create();
				return dialog;
			}
			case DIALOG_PROGRESS:
			{
				ProgressDialog dialog2 = new ProgressDialog(this);
				dialog2.setMessage(getString(quavonix.arabic.ws.R.string.getting_track_info));
				dialog2.setIndeterminate(true);
				// Cancelling stops a running lookup and removes the dialog so the next show
				// creates a fresh one.
				dialog2.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public final void onCancel(DialogInterface dialogInterface)
						{
							if (infoTask != null)
							{
								infoTask.cancel(true);
								infoTask = null;
								trackInfoItem = null;
								removeDialog(DIALOG_PROGRESS);
							}
						}
					});
				return dialog2;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			// Each of the five sections shows its heading, line and text when its value is
			// non-empty and hides all three otherwise; the title always shows, with
			// track_has_no_title when empty.
			case TRACK_INFO_DIALOG:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(quavonix.arabic.ws.R.id.title_text);
					if (textView != null)
					{
						textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(quavonix.arabic.ws.R.string.track_has_no_title)));
					}
					View heading = trackInfoView.findViewById(quavonix.arabic.ws.R.id.artist_heading);
					View line = trackInfoView.findViewById(quavonix.arabic.ws.R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(quavonix.arabic.ws.R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(quavonix.arabic.ws.R.id.album_heading);
					line = trackInfoView.findViewById(quavonix.arabic.ws.R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(quavonix.arabic.ws.R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(quavonix.arabic.ws.R.id.year_heading);
					line = trackInfoView.findViewById(quavonix.arabic.ws.R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(quavonix.arabic.ws.R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(quavonix.arabic.ws.R.id.shoutcast_heading);
					line = trackInfoView.findViewById(quavonix.arabic.ws.R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(quavonix.arabic.ws.R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(quavonix.arabic.ws.R.id.description_heading);
					line = trackInfoView.findViewById(quavonix.arabic.ws.R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(quavonix.arabic.ws.R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(quavonix.arabic.ws.R.id.scrollview);
							if (scrollView != null)
							{
								// restore the saved scroll position once laid out
								Runnable scroller = new Runnable()
									{
										public final void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									};
								scrollView.post(scroller);
							}
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_PROGRESS:
				// Preparing the progress dialog starts the fetch for trackInfoItem. A missing item
				// removes the dialog again, with a toast.
				final AudioItem audioItem = trackInfoItem;
				if (audioItem != null)
				{
					// Live streams are asked for stream stats unless their url failed last time,
					// in which case the dialog opens without stats.
					boolean streamUri = audioItem.type.isLiveStream();
					if (streamUri)
					{
						String uri = audioItem.uri;
						if (isNewUrl(uri))
						{
							trackInfoItem = audioItem;
							StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener()
								{
									public void onError(String url, int code)
									{
										// Only an unreachable page (-1) or one that is no status
										// page (-3) marks the url; a timeout may be retried.
										if (code == -1 || code == -3)
											lastBadUrl = url;
									}

									public void onResult(StreamStats stats)
									{
										showTrackInfo(audioItem, stats);
									}
								};
							StreamInfoTask task = new StreamInfoTask(listener);
							infoTask = task;
							task.execute(new String[] {audioItem.uri});
						}
						else
						{
							StreamStats statObj = StreamStats.empty();
							showTrackInfo(audioItem, statObj);
						}
					}
					else
					{
						trackInfoItem = audioItem;
						TrackInfoCallback listener = new TrackInfoCallback()
							{
								// The results are posted through handler so the dialogs are
								// changed on the UI thread.
								public void onTrackInfo(final TrackInfo info)
								{
									infoTask = null;
									trackInfoItem = null;
									Handler h = handler;
									if (h != null)
									{
										h.post(new Runnable()
											{
												public final void run()
												{
													removeDialog(DIALOG_PROGRESS);
													String title = (info != null ? info.title : null);
													// An empty tag title falls back to the playlist
													// title; a null info gives blank artist, album and
													// year.
													trackInfoTitle = (title != null && title.length() > 0 ? title : audioItem.title);
													trackInfoArtist = (info != null ? info.artist : "");
													trackInfoAlbum = (info != null ? info.album : "");
													trackInfoYear = (info != null ? info.year : "");
													trackInfoShoutcast = "";
													trackInfoDescription = audioItem.description;
													trackInfoScrollY = 0;
													showingTrackInfo = true;
													showDialog(TRACK_INFO_DIALOG);
												}
											});
									}
								}
							};
						// Assets are opened under the playlist folder: folder "music" and uri
						// "a.mp3" give "music/a.mp3", and a null or empty folder uses the uri
						// alone. Other items are read by FileInfoTask from their uri.
						if (audioItem.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							infoTask = task;
							try
							{
								String item_path = audioItem.uri;
								String folder = (playlist != null ? playlist.folder : null);
								String assetPath = (folder != null && !"".equals(folder) ? folder + "/" + item_path : item_path);
								AssetFileDescriptor afd = getAssets().openFd(assetPath);
								task.execute(new AssetFileDescriptor[] {afd});
							}
							catch (IOException e)
							{
								e.printStackTrace();
								infoTask = null;
								trackInfoItem = null;
								Handler h = handler;
								if (h != null)
								{
									Runnable action = new Runnable()
										{
											public final void run()
											{
												removeDialog(DIALOG_PROGRESS);
												// The dialog still opens, with the item's own title and description.
												showTrackInfo(audioItem, StreamStats.empty());
											}
										};
									h.post(action);
								}
							}
						}
						else
						{
							FileInfoTask task = new FileInfoTask(listener);
							infoTask = task;
							task.execute(new String[] {audioItem.uri});
						}
					}
				}
				else
				{
					// With no item to look up, the progress dialog is removed again right after
					// this preparation, with a toast.
					Handler h = handler;
					if (h != null)
					{
						Runnable action = new Runnable()
							{
								public final void run()
								{
									removeDialog(DIALOG_PROGRESS);
									Toast.makeText(Radio61837.this, quavonix.arabic.ws.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
								}
							};
						h.post(action);
					}
				}
		}
	}

	/**
	 * Clears the lookup at once, then posts the UI work: remove the progress dialog, fill the
	 * fields and show the info dialog. Only the title, stats and description come from here;
	 * artist, album and year are blanked.
	 */
	private void showTrackInfo(AudioItem audioItem, StreamStats statObj)
	{
		final AudioItem item = audioItem;
		final StreamStats stats = statObj;
		infoTask = null;
		trackInfoItem = null;
		Handler h = handler;
		if (h != null)
		{
			Runnable action = new Runnable()
				{
					public final void run()
					{
						removeDialog(DIALOG_PROGRESS);
						String statsText = "";
						// With usable stats, the title gets the current song after two line
						// breaks, and the stats lines follow. A nonzero status shows online.
						if (stats != null && stats != StreamStats.empty())
						{
							String newLine = System.getProperty("line.separator");
							String trackTitle = item.title;
							if (stats.getSongTitle().length() > 0)
								trackTitle += newLine + newLine + stats.getSongTitle();
							trackInfoTitle = trackTitle;
							statsText = getString(stats.status != 0 ? quavonix.arabic.ws.R.string.metadata_status_online : quavonix.arabic.ws.R.string.metadata_status_offline);
							statsText += newLine;
							statsText += getString(quavonix.arabic.ws.R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners));
							statsText += newLine;
							statsText += getString(quavonix.arabic.ws.R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners));
							statsText += newLine;
							statsText += getString(quavonix.arabic.ws.R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners));
							statsText += newLine;
							statsText += getString(quavonix.arabic.ws.R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
						}
						else
							trackInfoTitle = item.title;
						trackInfoShoutcast = statsText;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
						isNewUrl(item.uri);
					}
				};
			h.post(action);
		}
	}

	/**
	 * -1 takes the text color from the toolbar theme, keeping the current one when the theme
	 * attribute is missing; any other value is used as is. The theme's selected color then gives
	 * toolbarTextColor, and the play, pause and stop icons and both text views are tinted with
	 * textColor.
	 */
	private void applyToolbarColor(int newColor)
	{
		if (newColor == -1)
		{
			int theme_id = ThemeUtils.resolveAttr(this, quavonix.arabic.ws.R.attr.toolbar_theme);
			if (theme_id != 0)
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, theme_id));
		}
		else
		{
			textColor = newColor;
		}
		toolbarTextColor = textColor;
		int theme_id = ThemeUtils.resolveAttr(this, quavonix.arabic.ws.R.attr.toolbar_theme);
		if (theme_id != 0)
			toolbarTextColor = ThemeUtils.getSelectedColor(ThemeUtils.getThemeStyle(this, theme_id), textColor);
		ImageView imageView = (ImageView)findViewById(quavonix.arabic.ws.R.id.play);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(quavonix.arabic.ws.R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(quavonix.arabic.ws.R.id.track_title);
		if (textView != null)
			textView.setTextColor(textColor);
		textView = (TextView)findViewById(quavonix.arabic.ws.R.id.time_current);
		if (textView != null)
			textView.setTextColor(textColor);
		imageView = (ImageView)findViewById(quavonix.arabic.ws.R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * -1 means no common color was found, so the controls keep their background; the contrasting
	 * color, or the theme color when it is -1, then tints the icons and text.
	 */
	@Override
	protected void onToolbarSwatchReady(int mostCommonColor, int contrastingColor)
	{
		if (mostCommonColor != -1)
		{
			toolbarColor = mostCommonColor;
			LinearLayout linearLayout = (LinearLayout)findViewById(quavonix.arabic.ws.R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(contrastingColor);
	}
}
