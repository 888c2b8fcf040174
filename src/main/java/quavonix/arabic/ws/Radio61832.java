/*
 * Activity that lists a radio playlist, drives an AudioService for playback and mirrors the
 * service's state in a controls bar and in the list. On create it either builds the playlist
 * directly from resource arrays or asks Radio61832_PlaylistManager to load a saved JSON copy,
 * expanding it from resources when the load reports nothing. PlaylistManagerReceiver then adopts
 * the manager's current playlist and hands it to the service. onStart binds the AudioService and
 * registers three local broadcast receivers, and onStop unregisters them, so service broadcasts
 * update the UI only between those two calls. Context-menu actions cover track info dialogs
 * (asset, file or stream metadata fetched by background tasks), sharing, cache downloads and
 * setting a track as a ringtone, notification or alarm sound after write-settings and storage
 * permission checks.
 */
package quavonix.arabic.ws;

import android.Manifest;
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * List rows report through the adapter's item-click and context-menu callbacks, and the control
 * buttons through View.OnClickListener, all to this activity. The instance state below is shared
 * between those callbacks, the service connection and the receivers.
 */
@SuppressWarnings("deprecation")
public class Radio61832 extends AndromoActivity implements
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener,
		View.OnClickListener {
	/**
	 * Shared by all instances and consulted only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean flagEnabled = true;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Ids for the managed-dialog API. showDialog(DLG_GETTING_INFO) starts a metadata fetch from
	 * onPrepareDialog, and the fetch's result opens DLG_TRACK_INFO.
	 */
	private static final int DLG_TRACK_INFO = 2;
	private static final int DLG_GETTING_INFO = 3;

	// Context menu groups
	private static final int CONTEXT_MENU_RINGTONE = 1;
	/**
	 * These values serve as menu group ids, while each item id carries the playlist position.
	 * onContextItemSelected switches on the group, but onCreateContextMenu adds only the track
	 * info, ringtone, notification, alarm and share groups.
	 */
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_PLAY_THIS_TRACK = 11;
	private static final int CONTEXT_MENU_QUEUE_DOWNLOAD_TRACK = 12;
	private static final int CONTEXT_MENU_ABORT_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_START_THIS_TRACK = 14;
	private static final int CONTEXT_MENU_RESUME_THIS_TRACK = 15;
	private static final int CONTEXT_MENU_PAUSE_THIS_TRACK = 16;
	private static final int CONTEXT_MENU_STOP_THIS_TRACK = 17;
	private static final int CONTEXT_MENU_RESET_POSITION = 18;
	private static final int CONTEXT_MENU_DELETE_CACHE_FILE = 19;

	// Permission request codes
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	/**
	 * The sound codes go to ActivityCompat.requestPermissions and come back in
	 * onRequestPermissionsResult. PERMISSION_REQUEST_WRITE_SETTINGS comes back instead through
	 * onActivityResult, from the system write-settings screen.
	 */
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	// Sound types passed to SetRingtoneService
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	/**
	 * Sent as the RINGTONE_TYPE extra to SetRingtoneService and turned into a label by
	 * ringtoneTypeName, which throws for any other value.
	 */
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	/**
	 * Stamped onto audioService.playerType and onto the PLAYER_TYPE extra whenever this activity
	 * hands the service a playlist or a command.
	 */
	private static final int PLAYER_TYPE_RADIO = 3;
	/**
	 * Maximum age, in milliseconds, of the saved playlist file that a load accepts; 86,400,000 ms
	 * is 24 hours. onCreate passes 0 instead when track info is showing or was being fetched.
	 */
	private static final long PLAYLIST_MAX_AGE = 86400000L;

	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistReceiver;
	private Playlist playlist;
	private PlaylistLoader playbackDialog;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * Track whose info is being fetched. It is set before showDialog(DLG_GETTING_INFO) and saved
	 * as the GettingTrackInfo parcelable, so a recreated activity restarts the fetch. It is
	 * cleared when a result, a failure or a cancel arrives.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Stream URL whose status fetch last failed with code -1 or -3. A later info request for the
	 * same live stream skips the fetch and shows empty stats. It is written from
	 * StreamInfoListener and saved across recreation.
	 */
	volatile String lastBadHtml;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The running info fetch (stream, asset or file task). It is cancelled when the progress
	 * dialog is cancelled or the activity is destroyed, and nulled by the result callbacks.
	 */
	TrackInfoTask activeTask;
	/**
	 * Toggled on each blinkTimer tick to alternate the elapsed-time view between visible and
	 * invisible.
	 */
	private boolean titleBlinkVisible = false;
	private final Handler uiHandler = new Handler();
	/**
	 * serviceBound is set only by the connection callback. serviceBinding marks a bind in flight
	 * so that onStart does not bind twice. onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * Text for DLG_TRACK_INFO. showTrackInfo or TrackInfoListener fills these fields just before
	 * showDialog, and onSaveInstanceState carries them across recreation so the rebuilt dialog
	 * shows the same values. A null or empty field hides its row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * When true, whichever of refreshPlaylistView or onServiceConnected first has both a playlist
	 * and a service plays track 0, then clears the flag.
	 */
	private boolean autoPlayPending;
	/**
	 * The last text put in the track title, recorded even when no title view exists. It is saved
	 * and restored, and compared with the no_track string when playback stops.
	 */
	private String statusText;
	private boolean retainingInstance;
	/**
	 * Scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it and
	 * onPrepareDialog reapplies it; each new info result resets it to 0.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * Track index from the AutoPlayTrack extra on a fresh start, or -1 for none. It is consumed
	 * once, by refreshPlaylistView or onServiceConnected, whichever has both playlist and service
	 * first.
	 */
	private int autoPlayTrack = -1;
	private boolean shareVisible = true;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is requested before the options menu exists, so that
	 * onCreateOptionsMenu starts the spinner later. Saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; onCreate sets it only for an expandable
	 * playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the playlist goes through Radio61832_PlaylistManager (loaded, expanded and saved
	 * as JSON) rather than being built in place from resources. It decides whether onStop saves
	 * the playlist and whether onRestart re-syncs it.
	 */
	private boolean playlistExpandable;
	/**
	 * Enable flags for the share and sound actions. Ringtone, notification and alarm start false,
	 * so their context-menu entries are not added and their handlers in onContextItemSelected do
	 * nothing.
	 */
	private boolean shareEnabled = true;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private int lastRotation = -1;
	//for shoutcast
	private PlayerType playerType = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private View trackInfoView;

	/**
	 * The accent colour, read once in onCreate. Its colour name fills the share text when no track
	 * text could be built.
	 */
	int accentColorTheme = -1;
	/**
	 * A sound request waiting on a permission: the request code and the playlist position. Both
	 * are -1 when nothing is pending. The decline, cancel and result paths reset them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingType = -1;
	private int toolbarColor;
	/**
	 * White masked down to alpha 0xDF (223 of 255), giving slightly translucent white until
	 * applyToolbarTheme replaces it with a colour from the theme or the swatch.
	 */
	private int toolbarTextColor = Color.WHITE & 0xDFFFFFFF;
	private int toolbarIconColor = Color.WHITE & 0xDFFFFFFF;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio61832_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Builds "title (album, artist, year)" from the non-empty fields. For example, title "News"
	 * with artist "X" and no album or year gives "News (X)". Remote tracks also get their URI
	 * appended. An empty title falls back to the bare URI. The result is always passed through the
	 * listening_to format string, even when the description is empty.
	 */
	private String describeTrack(AudioItem track) {
		String description = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					if (hasAlbum) {
						title = title + album;
						if (hasArtist)
							title = title + ", " + artist;
						if (hasYear)
							title = title + ", " + year;
					} else if (hasArtist) {
						title = title + artist;
						if (hasYear)
							title = title + ", " + year;
					} else if (hasYear)
						title = title + year;
					title = title + ")";
				}

				// Remote tracks get their URI, separated from the title part by a space.
				if (track.isRemote() == true) {
					if (title.length() > 0)
						title = title + " ";
					title = title + track.uri;
				}

				description = title;
			}
			else if (track.uri != null && track.uri.length() > 0)
				description = track.uri;
		} else {
			description = "";
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * A preferences file shared under the AudioActivity name, holding REPEAT_MODE and
	 * PLAYLIST_MODE. It is separate from getPreferences, which this activity uses for list
	 * position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("quavonix.arabic.ws.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Asks Radio61832_PlaylistManager to read the saved JSON playlist, accepting it only if it is
	 * younger than maxAge. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("quavonix.arabic.ws.Radio61832.PlaylistManager.action.LOAD", null, this,
				Radio61832_PlaylistManager.class);
		intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61832_playlist.json");
		intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// Activity Result
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the return from the system write-settings screen. If writing is now allowed, the
		// saved sound request resumes through requestSoundPermission; otherwise the request is
		// dropped.
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingType != -1)
					requestSoundPermission(pendingRequestCode, pendingType);
			} else {
				pendingRequestCode = -1;
				pendingType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// User leaving activity
	@Override
	protected void onUserLeaveHint() {
	}

	// Back key pressed
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Both buttons share clickListener, which tells them apart by its which argument
	 * (BUTTON_POSITIVE against the rest). Dismissing with back or an outside touch goes to
	 * cancelListener instead.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dlg = new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create();

		dlg.show();
	}

	/**
	 * Stores the first fully visible row (0 when no row is fully visible), plus the playlist's
	 * playback state and current index, in the activity's private preferences. refreshPlaylistView
	 * reads listIndex back to restore the scroll position.
	 */
	private void savePlaybackState() {
		if (layoutManager == null)
			return;

		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION)
			index = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;

		editor.putInt("listIndex", index);

		if (playlist != null) {
			editor.putString("playerState", playlist.playbackState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		editor.commit();
	}

	/**
	 * Expands the refresh action view as a spinner. If the menu has not been created yet, the
	 * request is recorded in progressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * True only when the service's playlist is the same list as this activity's, as judged by
	 * Playlist.isSamePlaylist. The UI sync and the receivers ignore the service otherwise.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}

	/**
	 * Pulls the title, position and play state from the service when it is playing this playlist.
	 * The title is written only while the title view is still unresolved; playTrack and onStop
	 * null that view to force a rewrite. While the service is playing, progressUpdater is posted
	 * and then ticks every second.
	 */
	private void syncPlaybackUi() {
		if (audioService != null) {
			if (isPlayingThisPlaylist() == true) {
				if (audioService.hasCurrentTrack()) {
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int progress = audioService.getPosition();
					// getPosition gives -1 when no position is known, and that case is shown as
					// 0:00.
					if (progress != -1)
						setTimeCurrent(TimeFormatter.format(progress));
					else
						setTimeCurrent("0:00");
					if (audioService.isPlaying() == true && timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				} else {
					setTimeCurrent("0:00");
				}

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	// Save the current playlist
	private void savePlaylist() {
		// The playlist reaches the manager through the static setCurrentPlaylist rather than
		// through intent extras, and it is set before the SAVE intent is started.
		Intent intent = new Intent("quavonix.arabic.ws.Radio61832.PlaylistManager.action.SAVE", null,
				this, Radio61832_PlaylistManager.class);
		intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61832_playlist.json");
		Radio61832_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Refresh the list view
	private void refreshPlaylistView() {
		// Creates the adapter on first use and otherwise swaps in the current playlist, then
		// restores the saved scroll row. When a service is available, it consumes one pending
		// auto-play: autoPlayTrack first, otherwise autoPlayPending with track 0.
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio61832));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int i = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(i);
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playThis = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or is paused on a different
				// playlist. If the service is playing, or paused on this same playlist, nothing
				// starts, and autoPlayTrack is cleared anyway.
				if (audioService.isStopped() || (audioService.isPaused() && !playThis))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				// Without a pending request the method returns here and autoPlayPending keeps its
				// value.
				if (autoPlayPending == false)
					return;
				boolean playThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playThis))
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Pause is shown and play hidden only while playing and while the service holds this playlist;
	 * otherwise it is the reverse. The buttons are looked up lazily because they come from the
	 * inflated controls layout.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean show = isPlaying == true && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (show == true)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (show == true)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks the view up on first use and does nothing if the layout lacks it.
	 */
	private void setTimeCurrent(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * statusText is updated even when no title view exists, so the text can still be saved and
	 * restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * A textColor of -1 means the text colour is read from the style named by the toolbar_theme
	 * attribute; if that attribute resolves to 0, the current value is kept. The icon colour is
	 * derived from the text colour through the theme's selected colour. Play, pause, stop, title
	 * and time are then tinted with the text colour.
	 */
	private void applyToolbarTheme(int textColor) {
		if (textColor == -1) {
			final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				textColor = toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
		} else {
			toolbarTextColor = textColor;
		}

		toolbarIconColor = toolbarTextColor;
		final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			toolbarIconColor = ThemeUtils.getSelectedColor(ThemeUtils.getThemeStyle(this, toolbarTheme), toolbarTextColor);

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(toolbarTextColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(toolbarTextColor);

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * A colour of -1 keeps the controls' current background. The text colour is passed on
	 * unchanged, and -1 again means it is taken from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(textColor);
	}

	/**
	 * Saves the pending sound request and asks the user to open the system write-settings screen
	 * for this package. A positive answer starts that screen for
	 * PERMISSION_REQUEST_WRITE_SETTINGS, and onActivityResult resumes the request. A negative
	 * answer or a cancel clears it.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingType = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:quavonix.arabic.ws"));
								startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
								break;
							default:
								pendingRequestCode = -1;
								pendingType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingType = -1;
					}
				}
		);
	}

	/**
	 * Setting a sound needs WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog is shown when
	 * the system asks for one; otherwise the permission is requested directly, and
	 * onRequestPermissionsResult finishes the job. With it, setAsSound runs at once and the
	 * pending values are cleared.
	 */
	private void requestSoundPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingType = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Reads pendingRequestCode at click time. It still equals
										// requestCode unless another request replaced it before
										// the click.
										ActivityCompat.requestPermissions(Radio61832.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingType = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Maps a request code to its sound type. For example, PERMISSION_REQUEST_ALARM (3)
			// becomes RINGTONE_TYPE_ALARM (4). Unknown codes set nothing.
			switch (requestCode) {
				case PERMISSION_REQUEST_RINGTONE:
					setAsSound(position, RINGTONE_TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION:
					setAsSound(position, RINGTONE_TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM:
					setAsSound(position, RINGTONE_TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingType = -1;
		}
	}

	/**
	 * Applies the mode to both the service and the local playlist and persists it as REPEAT_MODE.
	 * A null or empty msg shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	// Get playlist shuffle mode
	private Playlist.ShuffleMode getPlaylistMode() {
		// Takes the mode from the local playlist, else from the service, else SEQUENTIAL when
		// neither exists.
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	// Set playlist shuffle mode
	private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
		// The mode is written both to the local playlist and to the service's playlist object,
		// which may be different instances, and is then saved as PLAYLIST_MODE.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist serviceList = null;
		if (audioService != null)
			serviceList = audioService.getPlaylist();
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * One Toast is created lazily and reused, with its text replaced for each message. Empty or
	 * null messages show nothing.
	 */
	void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	// Is the device a phone?
	private boolean hasTelephony() {
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no
		// telephony. setAsSound and onCreateContextMenu use this check to keep ringtones off
		// devices without telephony.
		final TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return (telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Before API 23 there is no runtime write-settings check, so this reports true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23)
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}

	/**
	 * Receives a live stream's stats from StreamInfoListener, or empty stats for a URL that
	 * already failed, and fills the info fields on the UI thread before opening DLG_TRACK_INFO.
	 * With null or empty stats only the track title is shown. Otherwise the song title is appended
	 * after a blank line, and a block of status, listener and bitrate lines is built.
	 */
	void showTrackInfo(final AudioItem pendingTrack, final StreamStats streamStats) {
		// Cleared before posting, so the fetch already counts as finished while the posted
		// runnable is still waiting to run.
		activeTask = null;
		pendingTrackItem = null;
		if (uiHandler != null)
			uiHandler.post(new Runnable() {
				public void run() {
					removeDialog(DLG_GETTING_INFO);

					if (streamStats == null || streamStats == StreamStats.empty()) {
						trackInfoTitle = pendingTrack.title;
						trackInfoShoutcast = "";
					} else {
						String newLine = System.getProperty("line.separator");
						if (streamStats.getSongTitle().length() > 0)
							trackInfoTitle = pendingTrack.title + newLine + newLine + streamStats.getSongTitle();
						else
							trackInfoTitle = pendingTrack.title;
						// A status of 0 reads as offline; any other value reads as online.
						trackInfoShoutcast = getString(streamStats.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners, streamStats.currentListeners, streamStats.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, streamStats.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, streamStats.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, streamStats.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = pendingTrack.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);

					differsFromLastBad(pendingTrack.uri);
				}
			});
	}

	/**
	 * False for a null URL, so a live stream without a URI goes straight to empty stats.
	 */
	private boolean differsFromLastBad(String url) {
		return (url != null && url.equals(lastBadHtml) == false);
	}

	// Checks that a cached file exists on disk
	private boolean cacheFileExists(String fileName) {
		// False when the cache service is not bound or the name is null or empty. Otherwise it
		// checks that a file exists at the path the service gives for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Passes StreamInfoTask callbacks back to the activity. Results go through showTrackInfo,
	 * which posts its work to the UI handler.
	 */
	private class StreamInfoListener implements StreamInfoTask.DownloadListener {
		private Radio61832 activity;
		private AudioItem pendingTrack;

		public StreamInfoListener(Radio61832 activity, AudioItem pendingTrack) {
			this.activity = activity;
			this.pendingTrack = pendingTrack;
		}

		// On -1 (unreachable) or -3 (not a status page) the URL is kept in lastBadHtml, so the next
		// request for it skips the fetch.
		public void onError(String url, int code) {
			if (code == -1 || code == -3)
				activity.lastBadHtml = url;
		}

		public void onResult(StreamStats streamStats) {
			activity.showTrackInfo(pendingTrack, streamStats);
		}
	}

	/**
	 * Posted to the UI handler when an asset or file info fetch fails. It dismisses the progress
	 * dialog and shows a toast naming the track.
	 */
	private class TrackInfoFailure implements Runnable {
		private Radio61832 activity;
		private AudioItem pendingTrack;

		public TrackInfoFailure(Radio61832 activity, AudioItem pendingTrack) {
			this.activity = activity;
			this.pendingTrack = pendingTrack;
		}

		public void run() {
			activity.removeDialog(DLG_GETTING_INFO);
			activity.showToast(getString(R.string.unable_to_get_track_info_for, pendingTrack.title));
		}
	}

	/**
	 * Posted when DLG_GETTING_INFO is prepared with no pending track. It dismisses the dialog with
	 * a generic toast.
	 */
	private class TrackInfoNotFound implements Runnable {
		private Radio61832 activity;

		public TrackInfoNotFound(Radio61832 activity) {
			this.activity = activity;
		}

		public void run() {
			activity.removeDialog(DLG_GETTING_INFO);
			activity.showToast(getString(R.string.unable_to_get_track_info));
		}
	}

	/**
	 * Receives tag info for assets and local files. A null info means failure. Otherwise the
	 * fields are copied on the UI thread, using the track's own title when the tag title is empty
	 * and clearing the stream-stats field.
	 */
	private class TrackInfoListener implements TrackInfoCallback {
		private Radio61832 activity;
		private AudioItem pendingTrack;

		public TrackInfoListener(Radio61832 activity, AudioItem pendingTrack) {
			this.activity = activity;
			this.pendingTrack = pendingTrack;
		}

		public void onTrackInfo(final TrackInfo info) {
			activity.activeTask = null;
			activity.pendingTrackItem = null;
			if (activity.uiHandler != null) {
				if (info == null)
					activity.uiHandler.post(new TrackInfoFailure(activity, pendingTrack));
				else {
					activity.uiHandler.post(new Runnable() {
						public void run() {
							activity.removeDialog(DLG_GETTING_INFO);

							activity.trackInfoTitle = info.title.length() > 0 ? info.title : pendingTrack.title;
							activity.trackInfoArtist = info.artist;
							activity.trackInfoAlbum = info.album;
							activity.trackInfoYear = info.year;
							activity.trackInfoShoutcast = "";
							activity.trackInfoDescription = pendingTrack.description;

							activity.trackInfoScrollY = 0;
							activity.showingTrackInfo = true;
							activity.showDialog(DLG_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Gives "radio_event": "Radio" in lower case plus "_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Handles the control bar. Play hands this playlist to the service and starts the play action
	 * at the playlist's current index, or 0 with no playlist. Prev and next go to the service only
	 * when it is playing this playlist; otherwise they just move the local current index and
	 * redraw the list. Shuffle toggles between its two modes. Repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		Intent intent;

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_RADIO;

				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// A missing playlist or repeat mode counts as OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
			if (playlist != null && playlist.repeatMode != null)
				repeat = playlist.repeatMode;
			switch (repeat) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Checks, in order: external storage is mounted, a playlist exists, the position is valid, the
	 * item is not a live stream, and telephony exists when the type is ringtone. The first failing
	 * check shows a toast. Otherwise SetRingtoneService receives the item, the playlist folder and
	 * the type.
	 */
	private void setAsSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position))
					audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioItem.type.isLiveStream() == true) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (hasTelephony() == false && type == RINGTONE_TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("quavonix.arabic.ws.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RINGTONE_TYPE values; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		int typeNameId;
		switch (type) {
			case RINGTONE_TYPE_RINGTONE:
				typeNameId = R.string.ringtone;
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				typeNameId = R.string.notification_sound;
				break;
			case RINGTONE_TYPE_ALARM:
				typeNameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(typeNameId);
	}

	/**
	 * Shuffle items set the mode without a toast and still fall through to the base class. Repeat
	 * items apply only when a playlist exists. Refresh saves the scroll state and re-expands from
	 * resources. Share builds its text from the service's now-playing text and URI, else from the
	 * playlist's current item, else from the accent colour name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = true;
		if (itemId == R.id.shuffle_mode_off) {
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
		}
		else if (itemId == R.id.shuffle_mode_on) {
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
		}
		else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else
				handled = false;
		}
		else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else
				handled = false;
		}
		else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else
				handled = false;
		}
		else if (itemId == R.id.refresh) {
			savePlaybackState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
		}
		else if (itemId == R.id.share) {
			String title = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				// The no_track placeholder is never shared as a title.
				if (trackTitle != null && trackTitle.length() > 0 && (trackTitle.equals(getString(R.string.no_track)) == false))
					title = getString(R.string.listening_to, trackTitle);

				AudioItem track = audioService.getCurrentItem();
				if (track != null && track.isRemote() == true) {
					if (title.length() > 0)
						title = title + " ";
					title = title + track.uri;
				}

			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				title = describeTrack(playlist.getCurrentItem());
			}

			if (title.length() == 0) {
				title = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColorTheme));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(shareIntent);
		}
		else if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else
			handled = false;

		// Anything not handled here, including the shuffle items, is passed to the base class.
		if (handled == false)
			return super.onOptionsItemSelected(item) == true;

		return true;
	}

	/**
	 * Sets up the controls, the list and the saved state, then obtains the playlist in one of
	 * three ways. If the manager is idle and the playlist is expandable, it is loaded
	 * asynchronously. If it is not expandable, it is built synchronously from the resource arrays
	 * and shown at once. If the manager is already loading, only the flags are refreshed, and the
	 * spinner is shown while it is expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio61832_activity_title);
		// The controls come from a ViewStub. setInflatedId(-1) lets the inflated layout keep its
		// own id, and the stub is hidden if inflation yields nothing.
		ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
		if (controlsView != null) {
			controlsView.setLayoutResource(R.layout.radio_controls);
			controlsView.setInflatedId(-1);
			if (controlsView.inflate() == null)
				controlsView.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// layoutManager is kept in a field because savePlaybackState and refreshPlaylistView use
		// it to save and restore the scroll row.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColorTheme == -1) {
			accentColorTheme = ColorUtils.getAccentColor(this);
		}

		boolean trackInfoRequested;
		// On recreation, this restores the info dialog state, the failed stream URL, the status
		// text and the menu flags. A saved GettingTrackInfo track means a fetch was interrupted,
		// and it also counts as track info being requested.
		if (savedInstanceState != null) {
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Shoutcast Station Information
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoRequested = true;
			}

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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoRequested = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Auto-play is taken from the launching intent only on a fresh start. A recreated
			// activity keeps -1, so recreation does not restart playback.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// With the manager idle, an expandable playlist is loaded through it. Otherwise the
		// playlist is expanded in place from the track resource arrays and displayed immediately.
		if (!Radio61832_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio61832_track_types,
					R.array.Radio61832_track_files);

			if (playlistExpandable == true) {
				needRefreshAction = true;
				// Ignore the cached playlist's age while track info is involved
				loadPlaylist(!showingTrackInfo && !trackInfoRequested ? PLAYLIST_MAX_AGE : 0L);
			}
			else {
				// Fills the playlist from the files, titles, descriptions and types arrays, with
				// repeat off, the saved shuffle mode, and this class's name as owner.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio61832/radio_playlist_347786_271569_61832";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio61832_track_files,
						R.array.Radio61832_track_titles, R.array.Radio61832_track_descriptions,
						R.array.Radio61832_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is already busy, so its result arrives by broadcast to the receiver that
			// onStart registers. On a fresh start the expandable flags are recomputed; after
			// recreation the restored values stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio61832_track_types,
						R.array.Radio61832_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio61832_PlaylistManager.isExpanding(this))
				showRefreshSpinner();
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 makes applyToolbarTheme read the text colour from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the two managed dialogs. The info view is kept in trackInfoView so that
	 * onPrepareDialog and onSaveInstanceState can reach its fields, and closing that dialog clears
	 * showingTrackInfo. Cancelling the progress dialog stops the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int dlg) {
		Dialog dialog;

		switch (dlg) {
			case DLG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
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
				break;

			case DLG_GETTING_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Acts only while a fetch is running. It also drops the pending track, so
						// the track is not saved for recreation.
						if (activeTask != null) {
							activeTask.cancel(true);
							activeTask = null;
							pendingTrackItem = null;
							removeDialog(DLG_GETTING_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(dlg);
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog. For DLG_TRACK_INFO it fills each field and hides any heading,
	 * divider and text trio whose value is empty. For DLG_GETTING_INFO it starts the fetch: stream
	 * status for live streams, tag reading for bundled assets, and tag reading of the file
	 * otherwise.
	 */
	@Override
	protected void onPrepareDialog(int dlg, Dialog dialog) {
		super.onPrepareDialog(dlg, dialog);

		if (dlg == DLG_TRACK_INFO) {
			// Nothing is filled when the dialog is not meant to be showing or its view is missing.
			if (showingTrackInfo == false || trackInfoView == null)
				return;

			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null)
				textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so that it runs after the ScrollView has laid out
						// the new text.
						scrollView.post(new Runnable() {
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
		} else if (dlg == DLG_GETTING_INFO) {
			// Each fetch path records its task in activeTask, so cancelling the dialog or
			// destroying the activity can stop it.
			AudioItem pendingTrack = pendingTrackItem;
			if (pendingTrack == null) {
				if (uiHandler != null)
					uiHandler.post(new TrackInfoNotFound(this));
				return;
			}

			if (pendingTrack.type.isLiveStream() == true) { //if this is a live stream...
				if (differsFromLastBad(pendingTrack.uri) == true) {
					//...and we haven't already failed to get metadata for it
					pendingTrackItem = pendingTrack;
					StreamInfoListener listener = new StreamInfoListener(this, pendingTrack);
					StreamInfoTask streamTask = new StreamInfoTask(listener);
					activeTask = streamTask;
					streamTask.execute(new String[] { pendingTrack.uri });
				} else {
					// A URL that already failed skips the network, and the dialog opens with empty
					// stats.
					showTrackInfo(pendingTrack, StreamStats.empty());
				}
			} else {
				pendingTrackItem = pendingTrack;
				TrackInfoListener listener = new TrackInfoListener(this, pendingTrack);
				if (pendingTrack.isAsset() == true) {
					AssetInfoTask task = new AssetInfoTask(listener);
					activeTask = task;
					try {
						String fileName = pendingTrack.uri;
						String folder = playlist != null ? playlist.folder : null;
						// A null or empty folder means the file name is used as the asset
						// path on its own, e.g. folder "a" and file "b.mp3" give "a/b.mp3".
						if (folder != null && !"".equals(folder))
							fileName = folder + "/" + fileName;
						// If the asset cannot be opened, the catch block clears the fetch state
						// and posts TrackInfoFailure.
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
					} catch (IOException e) {
						e.printStackTrace();
						activeTask = null;
						pendingTrackItem = null;
						if (uiHandler != null)
							uiHandler.post(new TrackInfoFailure(this, pendingTrack));
					}
				} else {
					FileInfoTask task = new FileInfoTask(listener);
					activeTask = task;
					task.execute(new String[] { pendingTrack.uri });
				}
			}
		}
	}

	/**
	 * Parent class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * When share is enabled it becomes a permanent action with its icon. The refresh item is kept
	 * only when needRefreshAction is set, and it starts the spinner if one was requested before
	 * the menu existed. The base class's three-argument onCreateOptionsMenu completes the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareVisible == true) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshSpinner();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		result = super.onCreateOptionsMenu(inflater, menu, false);

		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Reloads the content ad into contentAdLayout after the base class's delayed-load handling.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The group id picks the action and the item id is the playlist position set in
	 * onCreateContextMenu. Sound actions pass the write-settings check first and then the storage
	 * permission. Pause, stop and reset affect the service only when it holds this playlist and
	 * that position is its current track.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int which = item.getItemId();
		// An item id of -1 carries no position, so the base class handles it.
		if (which == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Only records the track and shows the progress dialog; onPrepareDialog starts the actual
		// fetch.
		if (groupId == CONTEXT_MENU_TRACK_INFO) {
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(which);
				if (trackItem != null) {
					trackItem.type.isLiveStream();
					pendingTrackItem = trackItem;
					showDialog(DLG_GETTING_INFO);
				}
			}
			return true;
		}

		switch (groupId) {
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneEnabled == true) {
					if (canWriteSettings()) {
						requestSoundPermission(PERMISSION_REQUEST_RINGTONE, which);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, which);
					}
				}
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (notificationEnabled == true) {
					if (canWriteSettings()) {
						requestSoundPermission(PERMISSION_REQUEST_NOTIFICATION, which);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, which);
					}
				}
				break;
			case CONTEXT_MENU_ALARM_SOUND:
				if (alarmEnabled == true) {
					if (canWriteSettings()) {
						requestSoundPermission(PERMISSION_REQUEST_ALARM, which);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, which);
					}
				}
				break;
			case CONTEXT_MENU_SHARE:
				if (shareEnabled == true) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(which);
						if (track != null) {
							String shareTitle = describeTrack(track);
							if (shareTitle.length() == 0) {
								shareTitle = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColorTheme));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			// Downloads first and plays afterwards, for downloadable non-live items only. The play
			// command is wrapped in a PendingIntent and handed to the cache service with autoplay
			// on. That command carries the track index, the playlist id, the manager's action
			// prefix, the title and a PendingIntent that reloads the playlist JSON.
			case CONTEXT_MENU_PLAY_THIS_TRACK:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(which);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						int autoPlayRequestCode = RequestCodes.next();
						Playlist currentList = playlist;
						String trackTitle = trackItem.title;
						Intent playIntent = new Intent("quavonix.arabic.ws.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", which);
						playIntent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
						if (currentList != null)
							playIntent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_ID", currentList.id);
						playIntent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_MANAGER_PREFIX",
								Radio61832_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
							playIntent.putExtra("quavonix.arabic.ws.extra.TITLE", trackTitle);
						Intent loadIntent = Radio61832_PlaylistManager.createLoadIntent(this, "Radio61832_playlist.json");
						playIntent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayRequestCode, playIntent, 0);
						if (autoPlayIntent != null) {
							// A bound cache service takes the request directly; otherwise the same
							// request is sent as a DOWNLOAD intent.
							if (audioCacheService != null) {
								audioCacheService.download(trackItem.uri, false, true, autoPlayIntent);
							} else {
								Intent downloadIntent = new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("quavonix.arabic.ws.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", true);
								downloadIntent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case CONTEXT_MENU_QUEUE_DOWNLOAD_TRACK:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(which);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						// Queues the download without autoplay, through the bound service or
						// through a DOWNLOAD intent.
						if (audioCacheService != null) {
							audioCacheService.queueDownload(trackItem.uri);
						} else {
							Intent intent = new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("quavonix.arabic.ws.extra.FROM_URI", trackItem.uri);
							intent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case CONTEXT_MENU_ABORT_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem trackItem = playlist.getItem(which);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			// Start and resume both play the chosen position.
			case CONTEXT_MENU_START_THIS_TRACK:
			case CONTEXT_MENU_RESUME_THIS_TRACK:
				playTrack(which);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_PAUSE_THIS_TRACK:
				// Turns off auto-start before sending pause, and only when this position is the
				// current track of the service's playlist.
				if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) == true && playlist.isCurrentIndex(which) == true)) {
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case CONTEXT_MENU_STOP_THIS_TRACK:
				if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) == true && playlist.isCurrentIndex(which) == true)) {
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case CONTEXT_MENU_RESET_POSITION:
				if (audioService != null && playlist != null) {
					// For the current track of this playlist, the service seeks to 0 and the cache
					// progress is reset. For any other track only the cache progress is reset,
					// which needs the cache service. The list redraws only when something changed.
					boolean restart = playlist.isSamePlaylist(audioService.getPlaylist()) == true && playlist.isCurrentIndex(which) == true;
					boolean setPosition = false;
					if (restart == true) {
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getItemUri(which), 0);
						setPosition = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(which), 0);
						setPosition = true;
					}
					if (setPosition == true) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case CONTEXT_MENU_DELETE_CACHE_FILE:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(which);
					if (trackItem != null) {
						// Deletes the cached file through the bound service, or through a DELETE
						// intent when the service is not bound.
						if (audioCacheService != null) {
							audioCacheService.deleteCached(trackItem.uri);
						} else {
							Intent intent = new Intent("quavonix.arabic.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("quavonix.arabic.ws.extra.FROM_URI", trackItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Makes the position current, hands the playlist to the service and sends the play action for
	 * that index. The title view is forgotten so the next sync rewrites it. If the service is not
	 * bound yet, the same intent binds it and onServiceConnected syncs the UI; otherwise the UI is
	 * synced now. Nothing is sent when the adapter has no item there or the service is null.
	 */
	private void playTrack(int which) {
		if (playlist != null)
			playlist.setCurrentIndex(which);
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ? adapter.getItem(which) : null;
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_RADIO;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", which);
			startService(intent);

			trackTitleView = null;

			if (serviceBound == false) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else
				syncPlaybackUi();
		}
	}

	/**
	 * Stops any running info fetch and drops the service reference; the binding itself is released
	 * in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (activeTask != null) {
			activeTask.cancel(true);
			activeTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	// Pause
	@Override
	protected void onPause() {
		// The scroll row and player state are saved on every pause, not only when the activity
		// finishes.
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Finishes a storage permission request. On grant, setAsSound runs with the saved position; on
	 * denial nothing is set. Unknown codes go to the base class. The pending values are cleared in
	 * every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingType, RINGTONE_TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingType, RINGTONE_TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingType, RINGTONE_TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingType = -1;
	}

	/**
	 * On return from being stopped, the ad is refreshed and an expandable playlist is re-synced
	 * with the manager. It is re-expanded if the manager reports EXPANDED, or reloaded with the
	 * 24-hour limit if it reports SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio61832_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE);
			}
		}
	}

	// Activity Resumed
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks that the instance is being retained across a configuration change; onPause sets the
	 * flag back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the values onCreate reads back: the pending info track, the failed stream URL, the
	 * info fields and scroll offset, the menu flags and the status text. The scroll offset is read
	 * from the live dialog only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo == true && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the AudioService with a START intent unless it is already bound or binding. It then
	 * registers the service, ringtone and playlist receivers, each only if it is not registered
	 * yet. The final sync updates the controls when a service reference is already held.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// for shoutcast - getting player type
		playerType = PodcastPreferences.getPlayerType(this);

		// for shoutcast - binding audioService
		if (serviceBound == false && serviceBinding == false) {
			serviceBinding = true;

			Intent playIntent = new Intent("quavonix.arabic.ws.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("quavonix.arabic.ws.broadcast.STATE_CHANGED");
			intentFilter.addAction("quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("quavonix.arabic.ws.broadcast.POSITION_CHANGED");
			intentFilter.addAction("quavonix.arabic.ws.broadcast.TRACK_CHANGED");
			intentFilter.addAction("quavonix.arabic.ws.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("quavonix.arabic.ws.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("quavonix.arabic.ws.Radio61832.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("quavonix.arabic.ws.Radio61832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("quavonix.arabic.ws.Radio61832.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("quavonix.arabic.ws.Radio61832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("quavonix.arabic.ws.Radio61832.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		syncPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds, and unregisters everything onStart registered. It also forgets views that will be
	 * looked up again. audioService stays set until onDestroy.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio61832_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound == true) {
			unbindService(audioServiceConnection);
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

		trackTitleView = null;
		seekBar = null;

		hideRefreshSpinner();
	}

	/**
	 * Gives the manager, through setCurrentPlaylist, a playlist built with only the path, modes
	 * and owner set. It then starts EXPAND with the four resource array ids and asks for a save
	 * afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("quavonix.arabic.ws.Radio61832.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio61832_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio61832/radio_playlist_347786_271569_61832";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio61832_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio61832_track_files);
		intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio61832_track_titles);
		intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio61832_track_descriptions);
		intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio61832_track_types);
		intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61832_playlist.json");
		intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshSpinner();
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Negative positions are ignored; any other tap plays that row.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Only valid positions get a menu. Each entry uses the position as its item id and the action
	 * as its group, for onContextItemSelected to read back. The ringtone entry also needs
	 * telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position) == true) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				String title = track.title;
				menu.setHeaderTitle(title);
				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled == true && hasTelephony() == true) {
				menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled == true) {
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled == true) {
				menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled == true) {
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// Hands the newly loaded playlist to the audio service, keeping its current track
	private void updateServicePlaylist(Playlist newList) {
		// If the service's list differs from this.playlist and is not the same playlist as
		// newList, the service is left untouched. If it is the same playlist as newList, the
		// service's current track is found in newList and made current there. The service's
		// playback state is copied over before the swap.
		if (audioService == null || newList == null)
			return;

		Playlist serviceList = audioService.getPlaylist();
		if (serviceList != null) {
			Playlist.prepare();
			if (serviceList.isEqualTo(playlist) == false) {
				if (serviceList.isSamePlaylist(newList) == false)
					return;
				int serviceIndex = serviceList.getCurrentIndex();
				// The service's own index is kept when it still holds the service's current item;
				// for example, an index of 3 holding the playing item stays 3. Otherwise the item
				// is searched for, by identity first and then by URI.
				if (serviceIndex == -1 || AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem()) == false) {
					// Find the service's current item in the new list, by item and then by file name
					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null) {
						serviceIndex = newList.indexOf(serviceItem);

						if (serviceIndex == -1)
							serviceIndex = newList.indexOfUri(serviceItem.uri);
					} else
						serviceIndex = -1;
				}
				// A -1 result leaves newList's current index as it was.
				if (newList.isValidIndex(serviceIndex) == true)
					newList.setCurrentIndex(serviceIndex);
			}
			newList.playbackState = audioService.getState();
		}
		audioService.setPlaylist(newList);
		audioService.playerType = PLAYER_TYPE_RADIO;
	}

	/**
	 * Turns service broadcasts into UI updates and ignores all of them unless the service is
	 * playing this playlist. State changes set the buttons and the time display and then redraw
	 * the list. Position changes move the seek bar and the time.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String event = intent.getAction();

			if (isPlayingThisPlaylist() == false)
				return;

			if ("quavonix.arabic.ws.broadcast.STATE_CHANGED".equals(event)) {
				String stateString = intent.getStringExtra("quavonix.arabic.ws.extra.STATE");
				intent.getIntExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 0);
				// valueOf throws on a null or unknown STATE extra.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						// update play/pause buttons
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeCurrent("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeCurrent("0:00");

						// update play/pause buttons
						updatePlayPauseButtons(false);

						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// On stop the title is cleared unless it already shows the no_track text.
						if (statusText != null
								&& statusText.equals(getString(R.string.no_track)) == false)
							setTrackTitle("");
						break;
					case Playing:
						syncPlaybackUi();
						// update play/pause buttons
						updatePlayPauseButtons(true);

						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						// update play/pause buttons
						updatePlayPauseButtons(false);
						// While paused the elapsed time blinks; the other states stop the blinker
						// and leave the time visible.
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			}
			else if ("quavonix.arabic.ws.broadcast.POSITION_CHANGED".equals(event)) {
				if (seekBar != null) {
					int seekProgress = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekProgress);
					setTimeCurrent(TimeFormatter.format(seekProgress));
				} else {
					int seekProgress = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);

					setTimeCurrent(TimeFormatter.format(seekProgress));
				}
			}
			else if ("quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event)) {

				// update playing text view
				String newTextForNowPlaying = intent.getStringExtra("quavonix.arabic.ws.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty text is blanked while the service is
				// stopped and the current title holds something other than no_track.
				if (newTextForNowPlaying == null || newTextForNowPlaying.length() == 0) {
					newTextForNowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& statusText.equals(getString(R.string.no_track)) == false)
							newTextForNowPlaying = "";
					}

				}

				setTrackTitle(newTextForNowPlaying);
			}
			else if ("quavonix.arabic.ws.broadcast.TRACK_CHANGED".equals(event)) {
			}
			else if ("quavonix.arabic.ws.broadcast.ERROR".equals(event)) {
				// An error message replaces the title; a missing message changes nothing.
				String message = intent.getStringExtra("quavonix.arabic.ws.extra.ERROR_MESSAGE");

				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while the activity is
	 * started.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String event = intent.getAction();

			if ("quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET".equals(event)) {
			}
			else if ("quavonix.arabic.ws.SetRingtoneService.ERROR".equals(event)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to the manager's results. LOADED and EXPANDED both adopt the manager's current
	 * playlist with repeat OFF and the current shuffle mode, hand it to the service and redraw.
	 * LOADED also saves the playlist back and restarts the pause blink. NOT_LOADED falls back to
	 * expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String event = intent.getAction();
			boolean restorePlayback;

			// loading the Radio61832_playlist.json
			if ("quavonix.arabic.ws.Radio61832.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(event)) {
				// Decided before playlist is replaced: the service takes the new list if it holds
				// no playlist or holds the old local one.
				restorePlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) == true);

				// Get play settings
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// getPlaylistMode still reads the old local playlist here, so its shuffle mode
				// carries over to the new list.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Get the current playlist
				Playlist newList = Radio61832_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;

					// Restore playlist settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (restorePlayback == true) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
					syncPlaybackUi();
					// after loading the Radio61832_playlist.json
					if (audioService != null && isPlayingThisPlaylist() == true && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			// extracting the playlist from the resources
			else if ("quavonix.arabic.ws.Radio61832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(event)) {
				expandPlaylist();
			}
			else if ("quavonix.arabic.ws.Radio61832.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(event)) {
				restorePlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) == true);

				// Get play settings
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Get the current playlist
				Playlist newList = Radio61832_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;

					// Restore playlist settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);
					refreshPlaylistView();
					if (restorePlayback == true) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
				}
				hideRefreshSpinner();
			}
			else if ("quavonix.arabic.ws.Radio61832.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(event)) {
			}
			else if ("quavonix.arabic.ws.Radio61832.PlaylistManager.broadcast.ERROR".equals(event)) {
				String errorExtra = intent.getStringExtra("quavonix.arabic.ws.PlaylistManager.extra.STATUS");
				if (errorExtra != null) {
					// valueOf throws on an unknown status string. Only ERROR_EXPANDING changes the
					// UI, by stopping the spinner.
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorExtra);
					switch (errorStatus) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache entry with storage and playback.
	 * The radio field must be set before execute, since doInBackground reads through it. The
	 * result says whether the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
		Radio61832 radio;

		@Override
		protected Boolean doInBackground(Object... objects) {
			Playlist playlist = radio.playlist;
			boolean refresh = false;
			if (playlist != null && radio.audioCacheService != null) {
				boolean hasConnection = NetworkState.isCacheAvailable();
				boolean onWifi = NetworkState.isDownloadAllowed();
				if (radio.audioService != null) {
					boolean targetingService = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					// When the service holds another playlist, targetingService is false, so the
					// now-playing marking below is skipped for every item.
					AudioItem nowPlayingItem = targetingService ? radio.audioService.getCurrentItem() : AudioItem.empty();

					int count = radio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = radio.playlist.getItem(i);
						if (item == null)
							continue;

						String filename = item.uri;
						boolean isNowPlaying = item.isSameAs(nowPlayingItem);
						if (radio.audioCacheService.hasItem(filename)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(filename);
							if (cacheItem.flagged) {
								// A complete entry loses its flag when the storage cannot be read
								// (hasConnection is the storage flag) as well as when its file is
								// missing.
								if ((hasConnection && radio.cacheFileExists(cacheItem.filename)) == false) {
									radio.audioCacheService.setItemFlag(filename, false);
									refresh = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A downloaded entry whose file exists on readable storage is
								// marked complete. Otherwise it goes back to NONE.
								if (hasConnection && radio.cacheFileExists(cacheItem.filename))
									radio.audioCacheService.setItemFlag(filename, true);
								else
									radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
								refresh = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Requeuing needs downloads to be allowed (onWifi) and a downloadable,
							// non-live item. Leftover PLAYING or STREAMING states on items that
							// are not now playing become STOPPED.
							if (onWifi && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream())
									radio.audioCacheService.queueDownload(item.uri);
							} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!targetingService || !isNowPlaying)) {
								radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
								refresh = true;
							}
						}
						// The service's current item is marked STREAMING or PLAYING while it
						// plays, and PAUSED while it is paused.
						if (targetingService && isNowPlaying) {
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming())
									radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
								else
									radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
								refresh = true;
							} else if (radio.audioService.isPaused()) {
								radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
								refresh = true;
							}
						}
					}
				} else {
					// Without a service only the flag and DOWNLOADED reconciliation runs. The
					// continue statements skip entries that need no change, so refresh stays false
					// for them.
					int count = radio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = radio.playlist.getItem(i);
						if (item == null)
							continue;

						String filename = item.uri;
						if (radio.audioCacheService.hasItem(filename)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(filename);
							if (cacheItem.flagged) {
								if (hasConnection && radio.cacheFileExists(cacheItem.filename))
									continue;
								radio.audioCacheService.setItemFlag(filename, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (hasConnection && radio.cacheFileExists(cacheItem.filename))
									radio.audioCacheService.setItemFlag(filename, true);
								else
									radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
							}
							refresh = true;
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService service = radio.audioCacheService;
			}

			return refresh;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean refresh) {
			// A cancelled task never redraws; otherwise the list redraws only when an entry
			// changed.
			if (isCancelled() == false) {
				if (refresh == true && radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * On connect it takes the service reference, syncs the UI, and restarts the blink if the
	 * service is paused on this playlist. If the service already has a non-empty list that is the
	 * same playlist, the activity adopts the service's instance, so both hold one object. If the
	 * service has no list or an empty one, it gets the local playlist. One pending auto-play is
	 * then consumed.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is expected to be a ServiceBinder whose serviceRef field yields the
			// AudioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			serviceBound = true;
			// Initial UI Update
			syncPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() == true && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist playPlaylist = audioService.getPlaylist();
				if (playPlaylist != null && playPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(playPlaylist) == true) {
						playlist = playPlaylist;
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(playPlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoStart(false);
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	// Bind/Unbind for AudioCacheService
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Opens audio_cache.dat and then loads Radio61832_cache.dat through the bound cache
			// service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.open("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Radio61832_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playbackDialog = null;
		}
	};

	/**
	 * Each tick flips the elapsed-time view between visible and invisible, and titleBlinkVisible
	 * records which comes next. The receivers start it on pause and stop it in the other states.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable() {
				public void run() {
					if (timeCurrentView != null) {
						if (titleBlinkVisible == true)
							timeCurrentView.setVisibility(View.VISIBLE);
						else
							timeCurrentView.setVisibility(View.INVISIBLE);
						titleBlinkVisible = !titleBlinkVisible;
					}
				}
			}
	);

	/**
	 * Refreshes the position once and reposts itself every 1000 ms while the service keeps
	 * playing, so the loop ends on its own after a pause or stop. With a seek bar it also moves
	 * the bar. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekProgress = audioService.getPosition();

					if (seekProgress != -1) {
						seekBar.setProgress(seekProgress);

						setTimeCurrent(TimeFormatter.format(seekProgress));
					} else {
						seekBar.setProgress(seekProgress);
						setTimeCurrent("0:00");
					}

					if (audioService.isPlaying() == true)
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					int seekProgress = audioService.getPosition();
					if (seekProgress != -1) {
						setTimeCurrent(TimeFormatter.format(seekProgress));
					} else {
						setTimeCurrent("0:00");
					}

					if (audioService.isPlaying() == true)
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
}
