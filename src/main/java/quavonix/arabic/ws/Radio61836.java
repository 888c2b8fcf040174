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

public class Radio61836
	extends AndromoActivity
	implements View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener
{
	@Override
	public void onItemClick(int index)
	{
		// A negative index is ignored. Any other index goes to playTrack, which makes it the
		// playlist's current index and asks the service to start it.
		if (index < 0)
			return;

		playTrack(index);

		String eventName = getAnalyticsEventName();
		String paramName = getActivityTitleForAnalytics();
	}

	/**
	 * onCreateContextMenu
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int trackIndex)
	{
		// The menu is built only for a valid index. Each entry's group id picks the action (1
		// ringtone, 2 notification, 3 alarm, 4 share, 6 track info) and its item id carries the
		// track index; onContextItemSelected reads both back with getGroupId and getItemId.
		if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry also needs a phone radio. hasTelephony returns false only when
			// the telephony service reports PHONE_TYPE_NONE.
			if ((canSetRingtone) && (hasTelephony()))
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			if (canSetNotificationSound)
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			if (canSetAlarmSound)
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

			if (canShare)
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio61836_activity_title);
	}

	/** getActivityTypeForAnalytics */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Reads the parent class names from a string array resource instead of hard-coding them.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/** onActivityResult */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Handles the return from the system write-settings screen. If the permission is now held
		// and requestWriteSettingsPermission parked a request, that request goes on to the
		// storage-permission step. If the permission is still missing, the parked request is
		// dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		// The base class receives every result, including this one.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
    public void onClick(View v)
    {
    	if (v != null) {
    		int id = v.getId();

    		// Play hands this playlist to the service and asks it to start the playlist's current
    		// index, or index 0 when there is no playlist. Player type 3 is set both on the
    		// service field and in the intent.
    		if (id == R.id.play) {
    			if (audioService != null) {
    				audioService.setPlaylist(playlist);
					audioService.playerType = 3;

		        	Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentTrack = 0;
					if (playlist != null)
						currentTrack = playlist.getCurrentIndex();
					playIntent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", currentTrack);
					playIntent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					String eventName = getAnalyticsEventName();
					String paramName = getActivityTitleForAnalytics();
				}
    		}
    		else if (id == R.id.pause) {
    			if (audioService != null)
    				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    		}
    		else if (id == R.id.stop) {
    			if (audioService != null)
    				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    		}
    		else if (id == R.id.prev) {
    			// While the service holds this playlist, previous goes through the service so the
    			// player changes track. Otherwise only the local selection moves, and the list is
    			// redrawn to mark the new current row. isPlaylistPlaying is true only with a
    			// non-null service, so the service call is safe from null here.
    			if (isPlaylistPlaying() == true) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
    		else if (id == R.id.next) {
    			// Next follows the same rule as previous. A local move uses the MANUAL advance
    			// reason.
    			if (isPlaylistPlaying() == true) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
    		else if (id == R.id.indicator_shuffle) {
    			// Toggles between sequential and shuffle play. setPlaylistMode also stores the
    			// choice and shows the matching toast.
    			Playlist.ShuffleMode listShuffleMode = getPlaylistMode();
    			if (listShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
    				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    			else
    				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    		}
    		else if (id == R.id.indicator_repeat) {
    			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no
    			// playlist the cycle starts from OFF, so the first press selects ONE_TRACK.
    			Playlist.RepeatMode listRepeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    			if (listRepeatMode != null) {
    				switch (listRepeatMode) {
    					case ALL_TRACKS: {
    						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
    						break;
    					}
    					case OFF: {
    						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
    						break;
    					}
    					case ONE_TRACK: {
    						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
    						break;
    					}
    				}
    			}
    		}
    	}
    }

    /** onContextItemSelected */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
		// The item id is the track index set in onCreateContextMenu, and the group id selects the
		// action. An id of -1 goes to the base class.
		int selectedTrack = item.getItemId();
		if (selectedTrack != -1) {
			Intent intent;
			String eventName;
			String paramName;

    		switch (item.getGroupId()) {
    			// Ringtone, notification and alarm share a two-step permission path. Where the app
    			// may not change system settings, the user is first sent to the write-settings
    			// screen, and storage permission is requested only afterwards. Both steps park the
    			// request code and track index in pendingRequestCode and pendingTrackIndex.
    			case 1: { // set as ringtone
    				if (canSetRingtone) {
						if (canWriteSettings())
	    					requestRingtonePermission(SET_RINGTONE_REQUEST_CODE, selectedTrack);
						else
							requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE, selectedTrack);

    					return true;
    				}
    				break;
    			}

    			case 2: { // set as notification sound
    				if (canSetNotificationSound) {
						if (canWriteSettings())
	    					requestRingtonePermission(SET_NOTIFICATION_REQUEST_CODE, selectedTrack);
						else
							requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST_CODE, selectedTrack);

    					return true;
    				}
    				break;
    			}

    			case 3: { // set as alarm sound
    				if (canSetAlarmSound) {
						if (canWriteSettings())
	    					requestRingtonePermission(SET_ALARM_REQUEST_CODE, selectedTrack);
						else
							requestWriteSettingsPermission(SET_ALARM_REQUEST_CODE, selectedTrack);

    					return true;
    				}
    				break;
    			}

		    	case 4: { // share
		    		// Sends the item's listening-to text as plain text, or a message naming the
		    		// theme color if that text is empty. When the playlist or item is missing, a
		    		// toast is shown, nothing is started, and the break leads to the true returned
		    		// at the end of the method.
		    		if (canShare) {
					    intent = null;
		    			if (playlist != null) {
		    				AudioItem audioItem = playlist.getItem(selectedTrack);
		    				if (audioItem != null) {
		    					String nowPlaying = nowPlayingText(audioItem);
		    					if (nowPlaying.length() == 0)
		    						nowPlaying = getString(R.string.listening_to, ColorUtils.getColorName(this, themeColor));

					    		intent = new Intent(Intent.ACTION_SEND);
				   				intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				}

				// Only records the item and shows the progress dialog. The lookup itself starts in
				// onPrepareDialog for DIALOG_GETTING_TRACK_INFO_PROGRESS, which reads
				// trackInfoItem.
				case 6: { // track info
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(selectedTrack);
						if (item2 != null) {
							boolean isStream = item2.type.isLiveStream();
							trackInfoItem = item2;
							showDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
						}
					}
					return true;
				}

    			// Only downloadable items that are not live streams qualify. A PLAY intent for
    			// AudioService carries the track, player type, playlist id, manager prefix, an
    			// optional title and a pending intent that reloads the playlist file. That intent
    			// is wrapped in a PendingIntent and given to the cache service as the action to
    			// run after the download. Each PendingIntent gets its own request code from
    			// RequestCodes.next().
    			case 11: { // download, then play
    				if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selectedTrack);
						if ((audioItem != null) && (audioItem.isDownloadable() == true) && (audioItem.type.isLiveStream() == false)) {
							int requestCode = RequestCodes.next();
							intent = new Intent("quavonix.arabic.ws.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", selectedTrack);
							intent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
    						intent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_ID", playlist.id);
    						intent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio61836_PlaylistManager.getActionPrefix());
    						if ((audioItem.title != null) && (audioItem.title.isEmpty() == false))
								intent.putExtra("quavonix.arabic.ws.extra.TITLE", audioItem.title);
							Intent playlistLoadIntent = Radio61836_PlaylistManager.createLoadIntent(this, "Radio61836_playlist.json");
							PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);
							intent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
							PendingIntent service = PendingIntent.getService(this, requestCode, intent, 0);
							if (service != null) {
								// With the cache service bound, the download is requested
								// directly. Otherwise the same request goes as a DOWNLOAD intent
								// to AudioCacheService with autoplay on and the pending play
								// intent attached.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, service);
								}
								else {
									intent = new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("quavonix.arabic.ws.extra.FROM_URI", audioItem.uri);
									intent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", true);
									intent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY_INTENT", service);
									startService(intent);
								}

								eventName = getAnalyticsEventName();
								paramName = getActivityTitleForAnalytics();
								return true;
							}
							else
						    	Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					return true;
				}

    			// Queues a download with no autoplay, either on the bound cache service or through
    			// a DOWNLOAD intent with AUTOPLAY false. Live streams and items that cannot be
    			// downloaded are skipped.
    			case 12: { // download without autoplay
    				if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selectedTrack);
						if ((audioItem != null) && (audioItem.isDownloadable() == true) && (audioItem.type.isLiveStream() == false)) {
							if (audioCacheService != null) {
    							audioCacheService.queueDownload(audioItem.uri);
    							return true;
							}
							else {
								intent = new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("quavonix.arabic.ws.extra.FROM_URI", audioItem.uri);
								intent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					return true;
				}

    			// Cancelling needs the bound cache service. Without it nothing is cancelled, but
    			// the selection is still reported as handled.
    			case 13: { // cancel caching
    				if (playlist != null) {
			    		if (audioCacheService != null) {
		    				AudioItem audioItem = playlist.getItem(selectedTrack);
		    				if (audioItem != null)
		    					audioCacheService.cancelDownload(audioItem.uri);
						}
					}

					return true;
				}

    			// Both group ids start the selected track through playTrack.
    			case 14:
    			case 15: { // play track
    				playTrack(selectedTrack);

					eventName = getAnalyticsEventName();
					paramName = getActivityTitleForAnalytics();
    				return true;
    			}

    			// Pause and stop act only when the service holds this playlist and the chosen row
    			// is its current index. Autostart is turned off before the intent is sent.
    			case 16: { // pause playback
    				if (audioService != null) {
    					if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) == true) && (playlist.isCurrentIndex(selectedTrack) == true)) {
    						audioService.playerType = 3;
    						audioService.setAutoStart(false);

    						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        					startService(intent);

        					return true;
        				}
    				}
					return true;
				}

    			case 17: { // stop playback
    				if (audioService != null) {
    					if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) == true) && (playlist.isCurrentIndex(selectedTrack) == true)) {
    						audioService.playerType = 3;
    						audioService.setAutoStart(false);

	            			intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            			startService(intent);

	            			return true;
	            		}
    				}
					return true;
				}

    			// If the row is the track loaded in the service, the player seeks to 0 and its
    			// cached progress is cleared. For any other row only the cached progress is
    			// cleared, which needs the cache service. The list is redrawn only when one of
    			// these changes was made.
    			case 18: { // reset progress
    				if ((audioService != null) && (playlist != null)) {
    					boolean updateDisplay = false;

    					if ((playlist.isSamePlaylist(audioService.getPlaylist()) == true) && (playlist.isCurrentIndex(selectedTrack) == true)) {
    						audioService.playerType = 3;
    						audioService.setAutoStart(false);
    						audioService.seekTo(0);
    						if (audioCacheService != null)
								audioCacheService.setItemProgress(playlist.getItemUri(selectedTrack), 0);
							updateDisplay = true;
    					}
    					else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(selectedTrack), 0);
							updateDisplay = true;
						}

						if (updateDisplay == true) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					return true;
				}

    			// A bound cache service deletes the cached file directly. Otherwise a DELETE
    			// intent for the item's URI is sent to AudioCacheService.
    			case 19: { // remove from cache
    				if (playlist != null) {
	    				AudioItem audioItem = playlist.getItem(selectedTrack);
	    				if (audioItem != null) {
				    		if (audioCacheService != null) {
		    					audioCacheService.deleteCached(audioItem.uri);
		    					return true;
							}

							intent = new Intent("quavonix.arabic.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("quavonix.arabic.ws.extra.FROM_URI", audioItem.uri);
							startService(intent);
							return true;
						}
					}

					return true;
				}

				// Group ids not listed above, such as other menus' items, go to the base class.
				default: {
					return super.onContextItemSelected(item);
				}
    		}

    		return true;
	    }

	    return super.onContextItemSelected(item);
    }

    /**
	 * onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The broadcast manager must exist before onStart registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio61836_activity_title);

		// inflate the music controls
		ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
		// Replaces the music_controls stub with the radio_controls layout. With an inflated id of
		// -1 the inflated root keeps the id its layout gives it. The stub is hidden if inflation
		// yields no view.
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.radio_controls);
			controlStub.setInflatedId(-1);
			View inflated = controlStub.inflate();
			if (inflated == null) {
				controlStub.setVisibility(View.GONE);
			}
		}

		// The control buttons exist only after the stub is inflated, so they are looked up here
		// and wired to onClick.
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

		// playlistView is used without a null check here and in playTrack, so the layout must
		// contain R.id.recycler.
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// A themeColor of -1 means no color has been set yet, so the accent color is used.
		if (themeColor == -1)
			themeColor = ColorUtils.getAccentColor(this);

		// needTrackInfo notes a lookup that recreation interrupted. Together with showingTrackInfo
		// it decides the maximum playlist age used below.
		boolean needTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtmlUrl = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				needTrackInfo = true;

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);

			refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// load playlist data
		Intent intent = getIntent();
		if (intent != null) {
			// The auto-play index is read from the launching intent only on a first start. A
			// recreated activity gets -1, so the track is not started a second time.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra(EXTRA_AUTO_PLAY, -1) : -1;
			boolean fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		autoPlayPending = false;
		// If the manager is not already loading, the playlist is requested from the manager when
		// it is expandable, or built at once from the resource arrays when it is not. While the
		// manager is loading, only the refresh state is set here, and the list arrives later
		// through PlaylistManagerReceiver.
		if (Radio61836_PlaylistManager.isLoading(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio61836_track_types, R.array.Radio61836_track_files);
			if (playlistExpandable == true) {
				needRefresh = true;
				// A maximum age of 0 forces a fresh load. The other value is 24 × 60 × 60 × 1000 =
				// 86,400,000 ms, which is one day.
				long maxPlaylistAge = 0; // force an update
				if ((showingTrackInfo == false) && (needTrackInfo == false))
					maxPlaylistAge = 24 * 60 * 60 * 1000; // load only if the list is more than 1 day old

				loadPlaylist(maxPlaylistAge);
			}
			else {
				// build the playlist from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio61836/radio_playlist_347786_271569_61836";
				// The four resource arrays give each track's file, title, description and type.
				// The resulting list is owned by this class and starts with repeat off and the
				// current shuffle mode.
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio61836_track_files, R.array.Radio61836_track_titles, R.array.Radio61836_track_descriptions, R.array.Radio61836_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();

				refreshTrackList();
			}
		}
		else { // if Radio61836_PlaylistManager.isLoading(this) == true
			// After recreation, playlistExpandable and needRefresh have already been restored from
			// the bundle, so they are computed here only on a first start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio61836_track_types, R.array.Radio61836_track_files);
				needRefresh = playlistExpandable;
			}

			if (Radio61836_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

	    // Makes the volume keys change the music stream while this screen is shown.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adContainer);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 means there is no content swatch yet, so applyToolbarColor takes its color from the
		// toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * onCreateDialog
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog retVal = null;
		switch (id) {
        	// Cancelling the progress dialog cancels the running lookup and removes the dialog, so
        	// the next showDialog builds a new one. If no task is running, the cancel leaves the
        	// fields unchanged.
        	case DIALOG_GETTING_TRACK_INFO_PROGRESS: {
        		ProgressDialog infoProgressDialog = new ProgressDialog(this);
        		infoProgressDialog.setMessage(getString(R.string.getting_track_info));
        		infoProgressDialog.setIndeterminate(true);
        		infoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
						}
					}
				});
        		retVal = infoProgressDialog;
        		break;
        	}

        	// The result dialog is created once around an empty layout, and its fields are filled
        	// in onPrepareDialog each time it is shown. Both ways of closing it clear
        	// showingTrackInfo, so a closed dialog is not brought back after recreation.
        	case DIALOG_TRACK_INFO: {
        		trackInfoView = LayoutInflater.from(this)
        			.inflate(R.layout.audio_track_info, null);

        		android.support.v7.app.AlertDialog dialog = (new android.support.v7.app.AlertDialog.Builder(this))
        			.setTitle(R.string.track_info_dialog_title)
        			.setView(trackInfoView)
        			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dlg)
						{
							showingTrackInfo = false;
						}
					})
        			.create();
        		retVal = dialog;
        		break;
        	}

        	default:{
        		retVal = super.onCreateDialog(id);
        		break;
        	}
        }

        return retVal;
	}

	/**
	 * onCreateOptionsMenu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share entry is either pinned as a toolbar action with its icon or removed from the
		// menu.
		if (showShareAction == true) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh entry exists only while the list can be refreshed. Its reference is kept so
		// that startRefreshAnimation and stopRefreshAnimation can expand or collapse it. A refresh
		// started before the menu existed leaves refreshProgress set, and the animation starts
		// here.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgress)
				startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

    	return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/** onDelayedAdLoad */
	@Override
	public void onDelayedAdLoad()
	{
		// Reloads the content ad into the same container onCreate used.
		super.onDelayedAdLoad();

		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adContainer);
	}

	/**
	 * onDestroy
	 */
	@Override
	protected void onDestroy()
	{
		// Cancels a running track-info lookup and drops the item and service references before the
		// base class is torn down.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;

		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * onOptionsItemSelected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean itemHandled = false;
		switch (itemId) {
			case R.id.stop: {
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				itemHandled = true;
				break;
			}

			// The shuffle entries keep itemHandled false, so the base class also receives them
			// after the mode is set.
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				itemHandled = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				itemHandled = false;
				break;
			}

			// Repeat entries count as handled only when there is a playlist to change. Otherwise
			// they go to the base class.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemHandled = true;
				}
				break;
			}

			// Uses the service's now-playing text when the service has a current track, skipping
			// the no-track placeholder, and appends the URI of a remote item. For example, text
			// "Song" with a remote item at URI u gives the listening-to text for "Song", a space,
			// then u. Without a current track in the service, the playlist's current item is used,
			// and with neither, a theme-color message.
			case R.id.share: {
   				String nowPlaying = "";
   				if ((audioService != null) && (audioService.hasCurrentTrack() == true)) {
   					String itemTitle = audioService.getNowPlayingText();
					if ((itemTitle != null) && (itemTitle.length() > 0) && (itemTitle.equals(getString(R.string.no_track)) == false))
						nowPlaying = getString(R.string.listening_to, itemTitle);

					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && (audioItem.isRemote() == true)) {
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					nowPlaying = nowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0)
					nowPlaying = getString(R.string.listening_to, ColorUtils.getColorName(this, themeColor));

	    		Intent intent = new Intent(Intent.ACTION_SEND);
	   			intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);

				itemHandled = true;
				break;
			}

			// Saves the scroll position and playback state, then asks the manager to rebuild the
			// list from the resource arrays.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();

				String eventName = getAnalyticsEventName();
				String paramName = getActivityTitleForAnalytics();

				itemHandled = true;
				break;
			}

			case R.id.goto_current_track: {
				itemHandled = true;

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;
			}

			default: {
				break;
			}
		}

		// Handled entries return true at once. Other entries go to the base class, and false is
		// returned if it does not handle them either.
		if (itemHandled == false) {
	    	if (super.onOptionsItemSelected(item) == true)
	    		return true;
		}
		else
			return true;

    	return false;
	}

	/** onPause */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the first fully visible row and the playback state each time the screen is paused.
		savePlaybackState();

		// retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared on every
		// pause.
		retainingInstance = false;
	}

	/**
	 * onPrepareDialog
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Fills the result dialog from the track fields. Each optional section (artist,
				// album, year, stream statistics and description) has a heading, a divider line
				// and a text view. All three are shown when the value is non-empty and hidden
				// otherwise. A missing title shows a placeholder instead.
				if ((showingTrackInfo == true) && (trackInfoView != null)) {
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						String newTitle = (trackTitle != null) && (trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title);
						titleTextView.setText(newTitle);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackArtist != null) && (trackArtist.length() > 0)) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(trackArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(trackAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackYear != null) && (trackYear.length() > 0)) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackDescription != null) && (trackDescription.length() > 0)) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// The saved scroll offset is applied in a posted runnable so that it
							// takes effect after the new description text has been laid out.
							ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								final ScrollView scrollViewRef = scrollView;
								scrollViewRef.post(new Runnable() {
									public void run()
									{
										scrollViewRef.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
			}

			// Starts the lookup for trackInfoItem. For a live stream, StreamInfoTask fetches the
			// stream's status page, unless its URL equals lastHtmlUrl, in which case empty stats
			// are shown at once. Other items have their tags read from an asset or a file.
			case DIALOG_GETTING_TRACK_INFO_PROGRESS: {
				if (trackInfoItem != null) {
					AudioItem item = trackInfoItem;
					final AudioItem itemRef = item;

					if (item.type.isLiveStream() == true) {
						if (hasNewHtml(item.uri) == true) {
							trackInfoItem = item;

							StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.DownloadListener() {
								public void onError(String url, int code)
								{
									// An unreachable page (-1) or one that is no status page (-3)
									// is not fetched again.
									if ((code == -1) || (code == -3))
										lastHtmlUrl = url;
								}

								public void onResult(StreamStats stats)
								{
									showTrackInfo(itemRef, stats);
								}
							});
							trackInfoTask = streamTask;
							streamTask.execute(new String[] {item.uri});
						}
						else {
							showTrackInfo(item, StreamStats.empty());
						}
					}
					else {
						trackInfoItem = item;

						TrackInfoCallback listener = new TrackInfoCallback() {
							public void onTrackInfo(TrackInfo info)
							{
								// Title and description come from the item, the rest from the
								// tags. A null info (unreadable file) leaves artist, album and
								// year empty, which hides their rows.
								removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
								trackInfoTask = null;
								trackInfoItem = null;
								trackTitle = itemRef.title;
								trackArtist = (info != null) ? info.artist : "";
								trackAlbum = (info != null) ? info.album : "";
								trackYear = (info != null) ? info.year : "";
								trackShoutcast = "";
								trackDescription = itemRef.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						};

						// Asset paths are relative to the playlist's folder. For example,
						// "track.mp3" in folder "music" opens "music/track.mp3", and an empty or
						// null folder leaves the name unchanged.
						if (item.isAsset() == true) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								String filename = item.uri;

								String folder = playlist != null ? playlist.folder : null;
				    			if ((folder != null) && (folder.equals("") == false))
				    				filename = folder + "/" + filename;

								assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
							}
							catch (IOException e) {
								// If the asset cannot be opened, the dialog shows only the item's
								// own title and description. This is posted to the handler because
								// the progress dialog is still being prepared.
								e.printStackTrace();
								trackInfoTask = null;
				 				trackInfoItem = null;

				 				if (handler != null) {
					 				handler.post(new Runnable() {
						 				public void run()
						 				{
						 					showTrackInfo(itemRef, StreamStats.empty());
										}
									});
								}
							}
						}
						else {
							FileInfoTask fileTask = new FileInfoTask(listener);
							trackInfoTask = fileTask;
							fileTask.execute(new String[] {item.uri});
						}
					}
				}
				else { // if trackInfoItem == null
					// With nothing to look up, the progress dialog removes itself and a toast tells
					// the user so. The removal is posted because the dialog is still being shown.
					if (handler != null) {
						handler.post(new Runnable() {
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
								Toast.makeText(Radio61836.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
			}

			default: {
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * onRequestPermissionResult
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 match the sound type chosen in the context menu. A grant performs
		// the parked request for pendingTrackIndex, and a denial does nothing. The parked values
		// are cleared afterwards for every code, including codes handed to the base class.
		switch (requestCode) {
			case SET_RINGTONE_REQUEST_CODE: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case SET_NOTIFICATION_REQUEST_CODE: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case SET_ALARM_REQUEST_CODE: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * onRestart
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For an expandable list, the manager's status decides what happens. An EXPANDED list is
		// expanded again, and a SAVED one is reloaded only if it is older than 86,400,000 ms (one
		// day).
		if (playlistExpandable == true) {
			AdHelper.refresh();

			final PlaylistStatus playlistStatus = Radio61836_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(86400000L); // only if the playlist is more than a day old
		}
	}

	/** onRestoreInstanceState */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

	}

	/** onResume */
	@Override
	protected void onResume()
	{
		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		Object retVal = super.onRetainCustomNonConfigurationInstance();

		return retVal;
	}

	/** onSaveInstanceState */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// Only an unfinished lookup leaves an item to save. onCreate reads it back into
		// trackInfoItem and forces a fresh playlist load.
		if (trackInfoItem != null)
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		bundle.putString("LastBad7Html", lastHtmlUrl);

		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog's scroll offset is read only while the dialog is showing. Otherwise the last
		// stored offset is saved.
		if ((showingTrackInfo == true) && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackTitle);
		bundle.putString("TrackInfoAlbum", trackAlbum);
		bundle.putString("TrackInfoArtist", trackArtist);
		bundle.putString("TrackInfoYear", trackYear);
		bundle.putString("TrackInfoShoutcast", trackShoutcast);
		bundle.putString("TrackInfoDescription", trackDescription);

		bundle.putBoolean("StartProgressWhenActionReady", refreshProgress);
		bundle.putBoolean("NeedRefreshAction", needRefresh);

		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/** onStart */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Reads the player type preference on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// audioBinding stops a second bind from starting while one is pending. Once a bind
		// succeeds, onStop unbinds and clears both flags.
		if ((audioBound == false) && (audioBinding == false)) {
			audioBinding = true;

        	Intent playIntent = new Intent("quavonix.arabic.ws.audio.action.START", null, this, AudioService.class);
        	playIntent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
			bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// Each receiver field is null exactly while that receiver is unregistered, so every start
		// registers the receivers once and onStop undoes it.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.arabic.ws.broadcast.STATE_CHANGED");
			filter.addAction("quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quavonix.arabic.ws.broadcast.POSITION_CHANGED");
			filter.addAction("quavonix.arabic.ws.broadcast.TRACK_CHANGED");
			filter.addAction("quavonix.arabic.ws.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET");
			filter.addAction("quavonix.arabic.ws.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.arabic.ws.Radio61836.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("quavonix.arabic.ws.Radio61836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quavonix.arabic.ws.Radio61836.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quavonix.arabic.ws.Radio61836.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quavonix.arabic.ws.Radio61836.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Brings the control bar up to date in case the service was already bound and playing.
		updatePlaybackUi();
	}

	/** onStop */
	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding it.
		if (playlistExpandable == true) {
			if (Radio61836_PlaylistManager.isSavingOrExpanding(this) == false)
				savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// unbind from the services
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these view references makes setTitleText and the Stopped handler look the views
		// up again after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int contentSwatch)
	{
		// A swatch of -1 means none was found, so the music controls keep their background.
		if (toolbarSwatch != -1) {
			toolbarColor = toolbarSwatch;
		    LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		applyToolbarColor(contentSwatch);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this activity's playlist, so
			// playback started elsewhere does not change this control bar.
			if (isPlaylistPlaying() == false)
				return;

			if ("quavonix.arabic.ws.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("quavonix.arabic.ws.extra.STATE");
				intent.getIntExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 0);
				// The state extra must name an AudioService.PlaybackState constant. valueOf throws
				// if the name is missing or unknown.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					// Preparing shows the new title, shows the pause button, stops the blinking,
					// and resets the seek bar and time to 0:00.
					case Preparing: {
						if (audioService != null)
							setTitleText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					}

					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}

					// Paused makes the current time blink through the BlinkTimer.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					}

					// Stopped resets the position and buttons. The title is cleared unless it
					// already shows the no-track message.
					case Stopped: {
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// if the status text is set, and it isn't equal to the default "no track" message
						if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
							setTitleText("");
						break;
					}

					default: {
						break;
					}
				}

				// Redraws the list after every state change so each row shows its current play
				// state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("quavonix.arabic.ws.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra in seconds moves the seek bar when there is one and always
				// updates the time text. For example, 75 is shown as TimeFormatter's form of 75
				// seconds.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);

					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no-track message. Non-empty text is replaced by a blank
				// title while the service is stopped, unless the status already shows no track.
				String nowPlayingText = intent.getStringExtra("quavonix.arabic.ws.extra.NOW_PLAYING_TEXT");
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
					nowPlayingText = getString(R.string.no_track);
				else if ((audioService != null)
						&& (audioService.getState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
					nowPlayingText = "";

				setTitleText(nowPlayingText);
			}
			else if ("quavonix.arabic.ws.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("quavonix.arabic.ws.broadcast.ERROR".equals(action)) {
				// A broadcast with no message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("quavonix.arabic.ws.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist in the background and returns
	 * whether any record changed. onPostExecute then redraws the list when the task was not
	 * cancelled.
	 */
	final class CacheSyncTask
		extends AsyncTask<Object, Integer, Object>
	{
		/**
		 * The activity whose playlist and services the task reads. It is read from the background
		 * thread.
		 */
		Radio61836 radio;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean itemsChanged = false;

			// Both services must be present for any work. Each pass checks isCancelled before
			// every row.
			if ((radio.playlist != null) && (radio.audioCacheService != null)) {
				// Both flags (storage and Wi-Fi) are read once per pass, so a change while the pass
				// runs takes effect on the next run.
				boolean allowCaching = NetworkState.isCacheAvailable();
				boolean allowDownloads = NetworkState.isDownloadAllowed();

				if (radio.audioService != null) { // also marks the item being played
					boolean isCurrentPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					// isCurrentItem matters only together with isCurrentPlaylist. Both must be
					// true before a row is treated as the track being played.
					AudioItem currentTrack = isCurrentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int count = radio.playlist.size();
					for (int trackIndex = 0; trackIndex < count; trackIndex++) {
						if (isCancelled() == true)
							break;

						AudioItem item = radio.playlist.getItem(trackIndex);
						if (item != null) {
							String itemUri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentTrack);

							if (radio.audioCacheService.hasItem(itemUri) == true) {
								CacheItem cacheItem = radio.audioCacheService.getItem(itemUri);

								// A flagged record whose file is gone, or whose file cannot be
								// checked because caching is unavailable, loses its flag. A
								// DOWNLOADED record is flagged when its file exists and reset to
								// NONE when it does not.
								if (cacheItem.flagged == true) {
									boolean fileExists = (allowCaching
										&& (radio.audioCacheService != null)
										&& (cacheItem.filename != null) && (cacheItem.filename.length() > 0)
										&& (new File(radio.audioCacheService.getItemPath(cacheItem.filename)).exists()));
									if (fileExists == false) {
										radio.audioCacheService.setItemFlag(itemUri, false);
										itemsChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = (allowCaching
										&& (radio.audioCacheService != null)
										&& (cacheItem.filename != null) && (cacheItem.filename.length() > 0)
										&& (new File(radio.audioCacheService.getItemPath(cacheItem.filename)).exists()));
									if (fileExists == true)
										radio.audioCacheService.setItemFlag(itemUri, true);
									else
										radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									itemsChanged = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Rows still QUEUED are queued again when downloads are allowed.
								// PLAYING or STREAMING marks left on any row other than the
								// service's current track are changed to STOPPED.
								if ((allowDownloads == true) && (cacheState == CacheItem.CacheState.QUEUED)) {
									if ((item.isDownloadable() == true)
											&& (item.type.isLiveStream() == false))
										radio.audioCacheService.queueDownload(item.uri);
								}
								else if (
									(cacheState == CacheItem.CacheState.PLAYING)
									|| (cacheState == CacheItem.CacheState.STREAMING)
									) {
									if ((isCurrentPlaylist == false) || (isCurrentItem == false)) {
										radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
										itemsChanged = true;
									}
								}
							}

							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the service's live state. A stopped service leaves the record as it
							// is.
							if ((isCurrentPlaylist == true) && (isCurrentItem == true)) {
								AudioCacheService cacheService = radio.audioCacheService;
								CacheItem.CacheState cacheState;

								if (radio.audioService.isPlaying() == true) {
									if (radio.audioService.isStreaming() == true)
										cacheState = CacheItem.CacheState.STREAMING;
									else
										cacheState = CacheItem.CacheState.PLAYING;

									cacheService.setItemStatus(itemUri, cacheState);

									itemsChanged = true;
								}
								else if (radio.audioService.isPaused() == true) {
									cacheState = CacheItem.CacheState.PAUSED;

									cacheService.setItemStatus(itemUri, cacheState);

									itemsChanged = true;
								}
							}
						}
					}
				}
				else { // if radio.audioService == null
					// Without the audio service only the file checks run. Rows that are flagged
					// with an existing file, or not DOWNLOADED, are skipped, so itemsChanged is
					// set only by rows that actually changed.
					int count = radio.playlist.size();
					for (int trackIndex = 0; trackIndex < count; trackIndex++) {
						if (isCancelled() == true)
							break;

						AudioItem item = radio.playlist.getItem(trackIndex);
						if (item != null) {
							String itemUri = item.uri;

							if (radio.audioCacheService.hasItem(itemUri) == false)
								continue;

							CacheItem cacheItem = radio.audioCacheService.getItem(itemUri);

							if (cacheItem.flagged == true) {
								boolean fileExists = (allowCaching
									&& (radio.audioCacheService != null)
									&& (cacheItem.filename != null) && (cacheItem.filename.length() > 0)
									&& (new File(radio.audioCacheService.getItemPath(cacheItem.filename)).exists()));
								if (fileExists == false) {
									radio.audioCacheService.setItemFlag(itemUri, false);
								}
								else
									continue;
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								boolean fileExists = (allowCaching
									&& (radio.audioCacheService != null)
									&& (cacheItem.filename != null) && (cacheItem.filename.length() > 0)
									&& (new File(radio.audioCacheService.getItemPath(cacheItem.filename)).exists()));
								if (fileExists == true)
									radio.audioCacheService.setItemFlag(itemUri, true);
								else
									radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
							}
							itemsChanged = true;
						}
					}
				} // end if (radio.audioService != null) {} else {}
			} // end if ((radio.playlist != null) && (radio.audioCacheService != null))
			else if (radio.playlist != null) {
				AudioCacheService cacheService = radio.audioCacheService;
			}

			return new Boolean(itemsChanged);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The result is the Boolean returned by doInBackground.
			boolean itemsUpdated = ((Boolean)result).booleanValue();

			if ((isCancelled() == false) && (itemsUpdated == true) && (radio.playlistView != null)) {
				RecyclerView.Adapter adapter = radio.playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("quavonix.arabic.ws.Radio61836.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updatePlayer is computed before playlist is replaced, so it compares the
				// service's list with the old local one. It is true when the service has no list
				// or holds this one.
				boolean updatePlayer = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist) == true)));

				// A loaded list always starts with repeat off and keeps the shuffle mode currently
				// in effect.
				Playlist.RepeatMode listRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode listShuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio61836_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = listRepeatMode;
					playlist.shuffleMode = listShuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();
					// After a load the list is saved back. The expand intent asks the manager to
					// save on its own.
					savePlaylist();

					if (updatePlayer == true) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if ((audioService != null) && (isPlaylistPlaying() == true) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("quavonix.arabic.ws.Radio61836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved list to load, the list is rebuilt from the resource arrays
				// instead.
				expandPlaylist();
			}
			else if ("quavonix.arabic.ws.Radio61836.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updatePlayer = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist) == true)));

				Playlist.RepeatMode listRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode listShuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio61836_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = listRepeatMode;
					playlist.shuffleMode = listShuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();

					if (updatePlayer == true) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The refresh animation stops whether or not the expanded list could be read.
				stopRefreshAnimation();
			}
			else if ("quavonix.arabic.ws.Radio61836.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("quavonix.arabic.ws.Radio61836.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error stops the refresh animation. Load and save errors are
				// ignored.
				String statusStr = intent.getStringExtra("quavonix.arabic.ws.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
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

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("quavonix.arabic.ws.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	private CacheSyncTask cacheTask;

	private boolean cacheBound;
	private LocalBroadcastManager broadcastManager;

	/**
	 * On connect, takes the service from the binder's reference, opens "audio_cache.dat", then
	 * loads this screen's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		/** onServiceConnected */
        public void onServiceConnected(ComponentName name, IBinder service)
        {
        	ServiceBinder binder = (ServiceBinder)service;
        	final AudioCacheService cacheService = (AudioCacheService)binder.serviceRef.get();
        	audioCacheService = cacheService;
  			cacheBound = true;

  			audioCacheService.open("audio_cache.dat");
  			final String cacheFilename = "Radio61836_cache.dat";
  			audioCacheService.loadIfNotMissing(cacheFilename);
		}

      	/** onServiceDisconnected */
      	public void onServiceDisconnected(ComponentName name)
      	{
      		cacheBound = false;
      		trackInfoCallback = null;
      	}
    };

	private boolean playlistExpandable;

	/**
	 * A swatch of -1 means the text color of the toolbar theme is used, and any other value is
	 * used as given. The chosen color tints the play, pause and stop buttons and colors the title
	 * and time text.
	 */
	private void applyToolbarColor(int contentSwatchColor)
	{
		TextView text;

		if (contentSwatchColor == -1) {
			final int contentThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (contentThemeResId != 0) {
				final int primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, contentThemeResId));
				toolbarThemeColor = primaryColor;
			}
		}
		else
			toolbarThemeColor = contentSwatchColor;

		toolbarTextColor = toolbarThemeColor;
		final int textThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (textThemeResId != 0)
			toolbarTextColor = ThemeUtils.getSelectedColor(ThemeUtils.getThemeStyle(this, textThemeResId), toolbarThemeColor);

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(toolbarThemeColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(toolbarThemeColor);
		}

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Lower-cases the activity type and adds a suffix, giving "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		String activity = "Radio";
		String eventName = activity.toLowerCase() + "_event";

		return eventName;
	}

	/**
	 * Shuffle and repeat choices are stored in this private preferences file under PLAYLIST_MODE
	 * and REPEAT_MODE.
	 */
	private SharedPreferences getPlaybackPreferences()
	{
		SharedPreferences retVal = getSharedPreferences("quavonix.arabic.ws.AudioActivity", Context.MODE_PRIVATE);

        return retVal;
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType)
	{
		String retVal = "";

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				retVal = getString(R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				retVal = getString(R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				retVal = getString(R.string.alarm_sound);
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return retVal;
	}

	/**
	 * These codes double as permission request codes and as the sound types in the context menu's
	 * switch.
	 */
	private static final int SET_RINGTONE_REQUEST_CODE = 1;
	private static final int SET_NOTIFICATION_REQUEST_CODE = 2;
	private static final int SET_ALARM_REQUEST_CODE = 3;
	/**
	 * Used only for the write-settings screen, so onActivityResult can tell it apart from the
	 * permission codes 1 to 3.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 0x32;

	/**
	 * -1 in either field means no ringtone request is parked.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private static final String EXTRA_AUTO_PLAY = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Managed dialog ids passed to showDialog and removeDialog.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO_PROGRESS = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private boolean retainingInstance;
	private static boolean enabled = true;

	private boolean autoPlayPending;
	/**
	 * -1 means no track is waiting to be played automatically.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView playlistView;

	private Playlist playlist;

	private boolean refreshProgress;
	private boolean needRefresh;
	private MenuItem refreshMenuItem;

    int themeColor = -1;
	private int toolbarColor;
	private int toolbarThemeColor = -0x20000001;
	private int toolbarTextColor = -0x20000001;

	/**
	 * These fields hold the contents of the result dialog and the lookup in progress, and all are
	 * written to the saved instance state.
	 */
	boolean showingTrackInfo;
	private PlaylistLoader trackInfoCallback;
	private View trackInfoView;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL whose status page last failed with -1 or -3. hasNewHtml skips fetching that page again.
	 */
	volatile String lastHtmlUrl;

	private String statusText;

	private PlayerType playerType = PlayerType.STREAM;
    private boolean audioBound = false;
    private boolean audioBinding = false;
    private ServiceConnection audioConnection = new ServiceConnection() {
        /** onServiceConnected */
       	public void onServiceConnected(ComponentName className, IBinder ibinder)
         {
           	ServiceBinder binder = (ServiceBinder)ibinder;
           	audioService = (AudioService)binder.serviceRef.get();
           	audioBound = true;

           	// Connecting brings the control bar up to date, and a paused track for this list
           	// starts the time display blinking.
           	updatePlaybackUi();

			if ((audioService != null) && (isPlaylistPlaying() == true) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinker != null)
					blinker.start();
			}

			// if the activity was launched with a playlist
			if ((playlist != null) && (audioService != null)) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
					// if the service already holds this playlist, use its copy
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;

						audioService.playerType = 3;
						audioService.setAutoStart(false);

						AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(currentPlaylist);
					}
				}
				else {
					// hand the playlist to the service
					audioService.setPlaylist(playlist);

					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// A requested auto-play track takes precedence and ends the callback. Otherwise a
				// pending auto-play starts track 0.
				if (autoPlayTrack >= 0) {
					// start playback at the requested track
					playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}

				if (autoPlayPending == true) {
					playTrack(0);

					autoPlayPending = false;
				}
			}
      	}

      	/** onServiceDisconnected */
        public void onServiceDisconnected(ComponentName name)
        {
           	// Only the bound flag is cleared. The service reference stays until onDestroy.
           	audioBound = false;
        }
    };

    private BlinkTimer blinker;
    private TextView currentTimeView;
	private SeekBar seekBar;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

	private boolean progressVisible = false;
	private final Handler handler = new Handler();
	private Runnable progressUpdater;

	public Radio61836()
	{
		super();

		// toggles the current time display while playback is paused
		blinker = new BlinkTimer(new Runnable() {
			public void run()
			{
				if (currentTimeView != null) {
					currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
					// Each tick flips progressVisible, so the time view alternates between shown
					// and hidden.
					progressVisible = !progressVisible;
				}
			}
		});

		// Updates the seek bar and time text from the service and, while playing, posts itself
		// again after 1000 ms. A position of -1 shows 0:00.
		progressUpdater = new Runnable() {
			public void run()
			{
				if (audioService != null) {
					if (seekBar != null) {
						int seekPosSecs = audioService.getPosition();
						if (seekPosSecs != -1) {
							seekBar.setProgress(seekPosSecs);

							String positionText = TimeFormatter.format(seekPosSecs);
							setTimeText(positionText);
						}
						else {
							seekBar.setProgress(seekPosSecs);

							String positionText = "0:00";
							setTimeText(positionText);
						}

						if (audioService.isPlaying() == true)
							seekBar.postDelayed(progressUpdater, 1000);
					}
					else {
						int seekPosSecs = audioService.getPosition();
						if (seekPosSecs != -1) {
							String positionText = TimeFormatter.format(seekPosSecs);
							setTimeText(positionText);
						}
						else {
							String positionText = "0:00";
							setTimeText(positionText);
						}

						if (audioService.isPlaying() == true)
							currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		};
	}

	/**
	 * Builds "title (album, artist, year)" from the non-empty parts. For example, title "Song",
	 * album "Album" and artist "Band" give "Song (Album, Band)", and a title alone gives "Song". A
	 * remote item also gets a space and its URI, and an item with no title uses its URI. The
	 * result is always wrapped in the listening-to string.
	 */
	private String nowPlayingText(AudioItem audioItem)
	{
		String nowPlaying = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				String albumName = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = ((albumName != null) && (albumName.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying = title + " (";
					if (hasAlbum) {
						nowPlaying += albumName;
						if (hasArtist)
							nowPlaying += ", " + artist;
						if (hasYear)
							nowPlaying += ", " + year;
					}
					else if (hasArtist) {
						nowPlaying += artist;
						if (hasYear)
							nowPlaying += ", " + year;
					}
					else if (hasYear)
						nowPlaying += year;
					nowPlaying += ")";
				}
				else
					nowPlaying = title;

				if (audioItem.isRemote() == true) {
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += audioItem.uri;
				}
			}
			else {
				String itemUri = audioItem.uri;
				if ((itemUri != null) && (itemUri.length() > 0))
					nowPlaying = audioItem.uri;
			}
		}
		String retVal = "";
		String listeningToString = getString(R.string.listening_to, nowPlaying);
		retVal = listeningToString;

		return retVal;
	}

	/**
	 * Parks the request, then checks storage permission. If it is missing, either a rationale
	 * dialog leads to the system request or the request is made at once, and the answer reaches
	 * onRequestPermissionsResult. If the permission is already granted, the sound is set
	 * immediately and the parked values are cleared.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int button)
					{
						switch (button) {
							case Dialog.BUTTON_POSITIVE: {
								// The dialog answers later, so the parked request code is read
								// from the field.
								ActivityCompat.requestPermissions(Radio61836.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}

							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
		else {
			switch (requestCode) {
    			case SET_RINGTONE_REQUEST_CODE: {
    				setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
    				break;
    			}

    			case SET_NOTIFICATION_REQUEST_CODE: {
    				setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
    				break;
    			}

    			case SET_ALARM_REQUEST_CODE: {
    				setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
    				break;
    			}
    		}

    		pendingRequestCode = -1;
    		pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * gives an item, that the item is not a live stream and, for ringtones, that the device has a
	 * phone radio. Each failure shows its own toast. Otherwise SetRingtoneService receives the
	 * item, the playlist folder and the type.
	 */
	private void setRingtoneFor(int trackIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if ((hasTelephony() == false) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("quavonix.arabic.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Asks the manager to load the saved playlist file if it is older than maxAgeMillis. The
	 * result arrives as a broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("quavonix.arabic.ws.Radio61836.PlaylistManager.action.LOAD", null, this, Radio61836_PlaylistManager.class);
		intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61836_playlist.json");
		intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The same listener handles both buttons, so callers tell them apart by BUTTON_POSITIVE.
	 */
	private void showPermissionDialog(String rationaleMessage, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder dlgBuilder = (new android.support.v7.app.AlertDialog.Builder(this))
			.setMessage(rationaleMessage)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);

		android.support.v7.app.AlertDialog dialog = dlgBuilder.create();
		dialog.show();
	}

	/**
	 * Clears the lookup state at once, then posts the dialog swap to the handler, since the
	 * callers include task callbacks and the asset failure path.
	 */
	private void showTrackInfo(final AudioItem item, final StreamStats stats)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
					setTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, StreamStats stats)
	{
		String shoutcastText;
		// The stats are compared by reference with StreamStats.empty(). With stats, the title is
		// the item title, two line breaks, then the stream's song title. A status of 0 reads as
		// offline and any other value as online.
		if ((stats != null) && (stats != StreamStats.empty())) {
			String newln = System.getProperty("line.separator");

			trackTitle = (stats.getSongTitle().length() > 0) ? item.title + newln + newln + stats.getSongTitle() : item.title;

			// set the shoutcast text
			StringBuilder sb = new StringBuilder();
			if (stats.status != 0)
				sb.append(getString(R.string.metadata_status_online)).append(newln);
			else
				sb.append(getString(R.string.metadata_status_offline)).append(newln);
			sb.append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)).append(newln);
			sb.append(getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(newln);
			sb.append(getString(R.string.metadata_max_listeners, stats.maxListeners)).append(newln);
			sb.append(getString(R.string.metadata_bitrate, stats.bitrate));

			shoutcastText = sb.toString();
		}
		else {
			trackTitle = item.title;
			shoutcastText = "";
		}
		trackShoutcast = shoutcastText;
		// Streams have no tags, so artist, album and year are always blank and their rows hidden.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Gives the service the new list while keeping its place. If the service's list differs from
	 * the local one and belongs to another playlist, nothing changes. Otherwise the current index
	 * is taken from the service's list, or found in the new list by item and then by URI when that
	 * index does not match the service's current item. The new list also takes the service's
	 * playback state.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		if ((audioService != null) && (loadedPlaylist != null)) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				if (currentPlaylist.isEqualTo(playlist) == false) {
					if (currentPlaylist.isSamePlaylist(loadedPlaylist) == false)
						return;

					int currentIndex = currentPlaylist.getCurrentIndex();
					if ((currentIndex == -1) || (AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem()) == false)) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = loadedPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
						}
						else
							currentIndex = -1;
					}
					if (loadedPlaylist.isValidIndex(currentIndex))
						loadedPlaylist.setCurrentIndex(currentIndex);
				}
				loadedPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Sets the mode on both the local list and the service's list, stores it, and shows a toast
	 * only for a non-empty message.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String statusMessage)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (currentPlaylist != null)
			currentPlaylist.shuffleMode = mode;

		SharedPreferences settings = getPlaybackPreferences();
	    if (settings != null) {
	    	SharedPreferences.Editor editor = settings.edit();
	    	if (editor != null) {
		    	editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((statusMessage != null) && (statusMessage.length() > 0))
			showToast(statusMessage);
	}

	/**
	 * Repeat mode is set through the service and on the local list, stored, and announced like the
	 * shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences settings = getPlaybackPreferences();
	    if (settings != null) {
	    	SharedPreferences.Editor editor = settings.edit();
	    	if (editor != null) {
		    	editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((statusMessage != null) && (statusMessage.length() > 0))
			showToast(statusMessage);
	}

	/**
	 * A null URL gives false. Otherwise the result is true unless the URL equals lastHtmlUrl, so
	 * after a failed fetch of a page, the same URL gives false.
	 */
	private boolean hasNewHtml(String htmlUrl)
	{
		boolean hasNew = ((htmlUrl != null) && (htmlUrl.equals(lastHtmlUrl) == false));

		return hasNew;
	}

	private Toast toast = null;

	/**
	 * One Toast object is reused, so quick repeated presses replace its text instead of queueing
	 * new toasts.
	 */
	private void showToast(String statusMessage)
	{
		if ((statusMessage != null) && (statusMessage.length() > 0)) {
			if (toast == null)
		    	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		    if (toast != null) {
		    	toast.setText(statusMessage);
				toast.show();
		    }
		}
    }

	/**
	 * Parks the request and, if the user agrees, opens the system write-settings screen for this
	 * package. The answer returns to onActivityResult with REQUEST_CODE_WRITE_SETTINGS, and any
	 * other button or a cancel drops the parked request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int button)
			{
				switch (button) {
					case Dialog.BUTTON_POSITIVE: {
						final String action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
						Intent settingsintent = new Intent(action);
						Uri uri = Uri.parse("package:quavonix.arabic.ws");
						settingsintent.setData(uri);
						startActivityForResult(settingsintent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					}

					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dlg)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * The time view is looked up once and then reused. Nothing happens if the layout lacks it.
	 */
	private void setTimeText(String positionText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(positionText);
	}

	/**
	 * statusText keeps the last title for the receivers' no-track checks and for the saved
	 * instance state.
	 */
	private void setTitleText(String title)
	{
    	statusText = title;

    	if (trackTitleView == null)
    		trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * The pause button is shown only when playing and the service holds this list. The play button
	 * is shown in every other case.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isPlaying = playing && isPlaylistPlaying();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

    /**
     * The index is always set on the local list, but playback starts only with an adapter item and
     * a service. If the service is not bound yet, it is bound with the same intent and the
     * connection callback updates the screen.
     */
    private void playTrack(int trackIndex)
    {
	    if (playlist != null)
	    	playlist.setCurrentIndex(trackIndex);

		AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
    	AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

        	Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        	playIntent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", trackIndex);
        	startService(playIntent);

			trackTitleView = null;

            if (audioBound == false) {
            	audioBinding = true;
            	bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            	return;
            }

            updatePlaybackUi();
		}
    }

	/**
	 * The adapter is created on first use and later only given the new list. The scroll position
	 * restores the "listIndex" saved by savePlaybackState, defaulting to 0.
	 */
	private void refreshTrackList()
    {
		if (playlistView == null)
			return;

		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio61836));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
	    if (settings != null) {
	    	int currentIndex = settings.getInt("listIndex", 0);
	    	if (layoutManager != null)
	    		layoutManager.scrollToPosition(currentIndex);
		}

		if ((playlist != null) && (audioService != null)) {
			// An auto-play track, or track 0 when auto-play is pending, starts only if the service
			// is stopped or paused on another list. Either request is then cleared.
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if ((audioService.isStopped() == true) || ((audioService.isPaused() == true) && (isCurrentPlaylist == false)))
    				playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else if (autoPlayPending == false)
				return;
			else {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if ((audioService.isStopped() == true) || ((audioService.isPaused() == true) && (isCurrentPlaylist == false)))
					playTrack(0);
			}

			autoPlayPending = false;
		}
    }

    /**
     * The manager reads the list from setCurrentPlaylist, so it must be set before the save intent
     * is sent.
     */
    private void savePlaylist()
	{
		Intent intent = new Intent("quavonix.arabic.ws.Radio61836.PlaylistManager.action.SAVE", null, this, Radio61836_PlaylistManager.class);
		intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61836_playlist.json");
		Radio61836_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Uses the local list's mode, then the service's, then SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

    /**
     * Stores the first fully visible row, with -1 for an empty or scrolled-off view turned into 0,
     * plus the list's playback state and current index.
     */
    private void savePlaybackState()
	{
		if (layoutManager != null) {
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentIndex == -1)
				currentIndex = 0;

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		    if (settings != null) {
		    	SharedPreferences.Editor editor = settings.edit();
		    	if (editor != null) {
			    	editor.putInt("listIndex", currentIndex);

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
     * Does nothing unless the service holds this list. Without a prepared track the time shows
     * 0:00, and with one the progress updater is scheduled while playing.
     */
    private void updatePlaybackUi()
	{
		if ((audioService != null) && (isPlaylistPlaying() == true)) {
			boolean isPrepared = audioService.hasCurrentTrack();
			if (isPrepared) {
				if (trackTitleView == null) {
					String title = audioService.getNowPlayingText();
					setTitleText(title);
				}
				int seekPosSecs = audioService.getPosition();
				String positionText = "0:00";
				if (seekPosSecs != -1)
					positionText = TimeFormatter.format(seekPosSecs);
				setTimeText(positionText);

				if (audioService.isPlaying() && (currentTimeView != null))
					currentTimeView.postDelayed(progressUpdater, 1000);
			}
			else {
				String positionText = "0:00";
				setTimeText(positionText);
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private boolean isPlaylistPlaying()
	{
		// True only when the service is bound and holds the same playlist as this screen.
		boolean retVal = ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) == true));

		return retVal;
	}

    /**
     * Before Android M no special permission is needed, so this returns true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

	private boolean hasTelephony()
	{
		// Defaults to true when no telephony service is available.
		boolean hasTelephony = true;

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
			hasTelephony = false;

		return hasTelephony;
	}

	private void startRefreshAnimation()
	{
		// With no refresh item yet, refreshProgress stays true so that onCreateOptionsMenu starts
		// the animation later.
		refreshProgress = true;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgress = false;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshProgress = false;
	}

	/**
	 * The manager is given an empty expander-built list and the resource ids, then expands it,
	 * saves it and broadcasts PLAYLIST_EXPANDED. The refresh animation runs until that broadcast
	 * or an ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("quavonix.arabic.ws.Radio61836.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio61836_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio61836/radio_playlist_347786_271569_61836";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio61836_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio61836_track_files);
		intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio61836_track_titles);
		intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio61836_track_descriptions);
		intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio61836_track_types);
		intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61836_playlist.json");
		intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}
}
