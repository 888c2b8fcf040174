/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * sending it play, pause, stop, previous and next actions as intents. The playlist is either built
 * straight from resource arrays or loaded and expanded by Radio61840_PlaylistManager, which
 * answers through local broadcasts that PlaylistManagerReceiver turns into a new playlist, a sync
 * with the service and a list refresh. AudioServiceReceiver and a one-second polling runnable keep
 * the title, the elapsed time and the play/pause buttons in step with the service. Context menu
 * actions set ringtones, share, download and show a track info dialog that background tasks fill;
 * ringtone requests are parked in pendingRequestCode and pendingRequestTrack while permission
 * dialogs run. Binding and receiver registration happen in onStart and are undone in onStop, so
 * most code first checks audioService for null.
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
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for the AudioListAdapter rows, which is why the adapter is constructed
 * with this three times in refreshPlaylistView.
 */
public class Radio61840 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Codes 1 to 3 do three jobs: they are the context menu group ids, the values parked in
	 * pendingRequestCode, and the permission request codes that onRequestPermissionsResult maps
	 * back to a RingtoneManager type.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;

	private static final int REQUEST_CODE_NOTIFICATION = 2;

	private static final int REQUEST_CODE_ALARM = 3;

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult looks for it to resume the parked ringtone request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private static boolean enabled = true;

	/**
	 * Static, so one checker serves every instance; isParentReachable passes it this activity and
	 * a theme name.
	 */
	private static AndromoActivity.ParentChecker andromoHelper = new AndromoActivity.ParentChecker();

	/**
	 * Set from onToolbarSwatchReady only when a real status colour (not -1) arrives, and used as
	 * the music controls background.
	 */
	private int toolbarColor;

	/**
	 * Holds the last text given to setTrackTitle even when the title view is missing, so it can be
	 * saved in onSaveInstanceState and shown again in onCreate; the Stopped and now-playing
	 * handlers compare it with the no-track string.
	 */
	private String statusText;
	
	/**
	 * Set when playbackConnection connects and cleared in onDestroy; binding is asynchronous, so
	 * callers test it for null before sending any action.
	 */
	private AudioService audioService;
			
	/**
	 * Like the other two receivers below, a non-null value means it is registered: onStart
	 * registers only when null and onStop unregisters and nulls it.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private boolean cacheBound;
	
	/**
	 * When this is null, the download, delete and download-and-play actions fall back to sending
	 * intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Cancelled and cleared in onStop so the background pass does not outlive the visible
	 * activity.
	 */
	private PlaylistCacheTask cacheTask;

    /**
     * Inflated each time dialog 2 is created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Reset to 0 for every new track info and restored from saved state, so a rotated dialog
     * scrolls its description back to where it was.
     */
    int trackInfoScrollY;
    
    /**
     * These six strings back the track info dialog: setTrackInfo and the metadata callback fill
     * them, onPrepareDialog hides any section whose string is null or empty, and all six go
     * through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Non-null while a track info request is in flight; it is saved as a parcelable, and when
     * onCreate finds it restored, the playlist is loaded with a max age of 0 instead of one day.
     */
    AudioItem pendingTrackItem;
    
    /**
     * Kept so the progress dialog's cancel listener and onDestroy can cancel the running info
     * task.
     */
    TrackInfoTask trackInfoTask;

	/**
	 * Written by the stream info error callback and read by isNewUri; saved and restored with the
	 * instance state so a stream whose status page failed is not asked again after recreation.
	 */
	volatile String lastUri;

	/**
	 * Decided in onCreate from the track type and file arrays; when true the playlist goes through
	 * the playlist manager, onRestart reloads or re-expands it and onStop saves it.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, track 0 is started once both playlist and service are available;
	 * refreshPlaylistView and onServiceConnected clear it after their attempt.
	 */
	private boolean autoPlayPending;

	/**
	 * Raised in onRetainCustomNonConfigurationInstance and lowered in onPause.
	 */
	private boolean configChanging;

    protected RecyclerView recyclerView;
	
    protected LinearLayoutManager layoutManager;

	/**
	 * Stays null until onCreateOptionsMenu finds the refresh item, and is also null when the
	 * refresh action is removed; the refresh animation helpers check it.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Remembers a refresh-animation start asked for before the menu existed, so
	 * onCreateOptionsMenu can start it; it is also saved across recreation.
	 */
	private boolean progressPending;
	
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept or removed from the menu.
	 */
	private boolean needRefreshAction;
	
	boolean showingTrackInfo;
	
	/**
	 * The activity's own playlist; it may be swapped for the service's copy in onServiceConnected
	 * or for a loaded or expanded one in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	
	private PlaylistLoader pendingLoader;
	
	/**
	 * Cleared in onStop and looked up again only in the Stopped branch of AudioServiceReceiver;
	 * while it is null, position updates go to the time label alone.
	 */
	private SeekBar seekBar;
    
    private TextView currentTimeView;
    
    private TextView trackTitleView;
    
    private ImageButton playButton;
    
    private ImageButton pauseButton;
    
    private ImageButton stopButton;
    
	/**
	 * -1 means not yet resolved; onCreate fills it from the theme, and the share fallbacks put its
	 * colour name into the shared text.
	 */
	int accentColor = -1;
	
	/**
	 * Together with pendingRequestTrack, -1 means no ringtone request is waiting; both are set
	 * before any permission dialog or settings screen and cleared once the request runs or is
	 * refused.
	 */
	private int pendingRequestCode = -1;

	private int pendingRequestTrack = -1;
	
	/**
	 * Refreshed from preferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	
	/**
	 * One Toast is kept and re-texted, so a quick series of mode changes replaces the message
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;
	
	/**
	 * Both colours start as this default and are replaced by applyToolbarTheme;
	 * defaultToolbarColor tints the player icons and text.
	 */
	private int defaultToolbarColor = 0xdfffffff;
	
	private int toolbarTextColor = 0xdfffffff;
	
	/**
	 * serviceBound is set in onServiceConnected, while serviceBinding is set just before
	 * bindService so onStart does not bind a second time while a connection is still pending;
	 * onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	
	private boolean serviceBinding = false;

	/**
	 * These four flags gate both the context menu entries and their handlers in
	 * onContextItemSelected; the ringtone, notification and alarm entries start disabled and share
	 * starts enabled.
	 */
	private boolean ringtoneAllowed = false;
	
	private boolean notificationAllowed = false;
	
	private boolean alarmAllowed = false;

	private boolean shareAllowed = true;
	
	private boolean shareMenuVisible = true;
	
	/**
	 * Flipped on each blink tick to alternate the time label's visibility.
	 */
	private boolean timeBlinkVisible = false;
	
	/**
	 * Created while the activity is constructed, so its posts run on the main thread; dialog work
	 * from task callbacks is posted through it.
	 */
	private final Handler uiHandler = new Handler();
	
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;
	
	/**
	 * Track index from the launching Intent's AutoPlayTrack extra, read only on a fresh start; -1
	 * means no request, and it is reset to -1 once a play attempt is made.
	 */
	private int autoPlayTrack = -1;
	
	/****************************************************************************
	 * Service Connections
	 ****************************************************************************/
	private ServiceConnection playbackConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The service comes from the binder's serviceRef; the checks below still test
			// audioService for null before touching the playlist.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// The controls are refreshed first, before the playlist hand-over below, using
			// whatever playlist the service already has.
			updatePlaybackUi();					
			// A paused track of this playlist keeps the time blinking after reconnecting.
			if (audioService != null && isPlayingCurrentPlaylist() && 
					audioService.getState() == AudioService.PlaybackState.Paused) {
		        if (progressBlinker != null) {
		        	progressBlinker.start();
		        }
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Service has no playlist or has an empty playlist. Give it ours. 
					audioService.setPlaylist(playlist);
					// Wherever this activity hands a playlist to the service it also writes player
					// type 3 and, in most places, turns auto start off.
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else {
					// See if the activity's playlist matches the one that the service is holding.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Adopting the service's object means the activity and service share one
						// playlist from here on, so its current index and playback state show in
						// the list.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}					
					}
				}
				// Auto play runs after the playlist hand-over so the index refers to the playlist
				// the service now holds; an explicit track from the Intent wins over the generic
				// start-at-0 request.
				if (autoPlayTrack >= 0) {
					// The Intent has a request for us to play a certain track.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
		
	};	
			
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Binder unwrapping mirrors the playback connection; cacheBound records the live
			// connection.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The shared cache store is opened before this activity's own cache file is loaded,
			// and that order is kept on every connect.
			audioCacheService.open("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Radio61840_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// A loader waiting on the cache is dropped with the connection.
			pendingLoader = null;
		}
		
	};	
	
	/****************************************************************************
	 * Progress Updaters
	 ****************************************************************************/
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
			@Override 
			public final void run() {
		        // Each tick flips the time label between visible and hidden, so a paused track's
		        // time blinks; the Preparing, Stopped and Playing branches of AudioServiceReceiver
		        // stop the blinker and force the label visible.
		        if (currentTimeView != null) {
		        	currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
		        	timeBlinkVisible = !timeBlinkVisible;
		        }		
	    	}
	    });
	
    private Runnable progressRunnable = new Runnable() {
    		// Reads the service position once, shows it on the seek bar when there is one and
    		// always on the time label, then reposts itself one second later only while the
    		// service reports playing, so the loop ends by itself on pause or stop.
    		@Override
    		public final void run() {
	    		if (audioService != null) {
	    			if (seekBar != null) {
		    			int pos = audioService.getPosition();
		    			// A position of -1 means the service has none, and the label shows 0:00
		    			// rather than a formatted -1.
		    			if (pos != -1) {
		    				seekBar.setProgress(pos);
		    				setCurrentTime(TimeFormatter.format(pos));
		    			} else {
		    				seekBar.setProgress(pos);
		    				setCurrentTime("0:00");
		    			}
		    			if (audioService.isPlaying()) {
		    				seekBar.postDelayed(progressRunnable, 1000L);
		    			}
	    			} else {
		    			int pos = audioService.getPosition();
		    			if (pos != -1) {
		    				setCurrentTime(TimeFormatter.format(pos));
		    			} else {
		    				setCurrentTime("0:00");
		    			}
		    			if (audioService.isPlaying()) {
		    				// Without a seek bar the loop is carried by posts on the time label
		    				// instead.
		    				currentTimeView.postDelayed(progressRunnable, 1000L);
		    			}
	    			}
	    		}
    		}
     	};

	/****************************************************************************
	 * View Controllers
	 ****************************************************************************/
    private void updatePlaybackUi() {
		// Does nothing unless the service holds this activity's playlist. The title is refreshed
		// only when trackTitleView is null, which happens after playTrack or onStop cleared it;
		// the time shows the position or 0:00, and the one-second progress loop starts while
		// playing.
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				if (pos != -1) {
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressRunnable, 1000L);
					}
				}
			} else {
				setCurrentTime("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
    }
    
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when the caller says playing and the service holds this
		// playlist; otherwise play shows. For example, playing true while the service runs another
		// playlist still shows play. Both buttons are looked up lazily.
		boolean visible = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    @Override
    public final void onItemClick(int position) {
    	// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
    	// ignored.
    	if (position < 0) {
    		return;
    	}
    	playTrack(position);
    	getAnalyticsEventName();
    	getActivityTitleForAnalytics();
    }    

    @Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid index. Each entry's group id names the action and its
        // item id carries the track position, which onContextItemSelected reads back with
        // getItemId; the ringtone entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
	        AudioItem item = playlist.getItem(position);
	        if (item != null) {
	            menu.setHeaderTitle(item.title);
	            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	        } else {
	            menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
	        if (ringtoneAllowed && hasTelephony()) {
	        	menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
	        }
	        if (notificationAllowed) {
	        	menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
	        }
	        if (alarmAllowed) {
	        	menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
	        }
	        if (shareAllowed) {
	        	menu.add(4, position, 0, R.string.audio_context_menu_share);
	        }
        }
    }
	
	/****************************************************************************
	 * Permission Requests
	 ****************************************************************************/
    private void setRingtoneWithPermission(int type, int position) {
    	
		// The request is parked before any permission check so the dialog buttons and
		// onRequestPermissionsResult can finish it later; the type value is also the request code
		// sent with the permission request.
		pendingRequestCode = type;
		pendingRequestTrack = position;
		
		if (ContextCompat.checkSelfPermission(this, 
											  Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			
			// When a rationale is due, the permission request is sent only from the dialog's OK
			// button; cancel, back or touching outside clears the parked request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user first; the request is made
				// when the user accepts it.
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio61840.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingRequestTrack = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestTrack = -1;
							}
						}
				);
			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingRequestCode);
			}
		} else {
			// With storage access already granted the work runs at once: 1, 2 and 3 map to
			// ringtone, notification and alarm, and the parked request is cleared afterwards.
			switch (pendingRequestCode) {
			case (1) :
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case (2) :
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case (3) :
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingRequestTrack = -1;
		}
	}

	private void loadPlaylist(long maxAge) {
		// Asks the playlist manager service to load the saved JSON playlist. maxAge is in
		// milliseconds; onCreate and onRestart pass 86400000, which is 24 × 60 × 60 × 1000, one
		// day. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
		// starts expandPlaylist.
		Intent loadPlaylist = new Intent("quavonix.arabic.ws.Radio61840.PlaylistManager.action.LOAD", null, this,
				Radio61840_PlaylistManager.class);
		loadPlaylist.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61840_playlist.json");
		loadPlaylist.putExtra("quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadPlaylist);
	}

    private void showPermissionDialog(String message, 
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        
		// One listener handles both buttons and tells them apart by the which argument; back or
		// touching outside goes to the cancel listener instead.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
		
	}
    
	/****************************************************************************
	 * Getters and Setters
	 ****************************************************************************/
    private SharedPreferences getPreferences3() {
	   	// Shuffle and repeat modes live in this named preferences file, while the list position
	   	// and playback state go to the activity's own getPreferences file.
	   	return getSharedPreferences("quavonix.arabic.ws.AudioActivity", Context.MODE_PRIVATE);
    }

	private void setTrackTitle(String title) {
		// statusText is updated before the view lookup so the text survives recreation even when
		// the title view is absent.
		statusText = title;
        if (trackTitleView == null) {
        	trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
        	trackTitleView.setText(title);
        }
	}

	private void setCurrentTime(String time) {
        // The time label is looked up lazily and cached; with no label in the layout the call does
        // nothing.
        if (currentTimeView == null) {
        	currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
	}

    /****************************************************************************
     * Actions
     ****************************************************************************/
	private void setAsRingtone(int position, int type) {
		// Checks run in order: external storage mounted, a playlist, an item at the position, not
		// a live stream, and a phone radio when the type is ringtone. Each failure shows a long
		// toast and stops; on success SetRingtoneService receives the item, the playlist folder
		// and the type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		if (playlist != null) {
    			AudioItem item = null;
    			if (playlist.isValidIndex(position)) {
    				item = playlist.getItem(position);
    			}
    	        if (item != null ) {

					if (item.type.isLiveStream()) {
	    		        Toast.makeText(this, 
						       getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
						       Toast.LENGTH_LONG).show();
						return;
					}

					// On a device without telephony only notification and alarm sounds can be set.
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
	    		        Toast.makeText(this, 
	    		        		R.string.unable_to_set_ringtone_on_wifi,
	    					   Toast.LENGTH_LONG).show();
						return;
					}

					Intent serviceIntent =new Intent(this, SetRingtoneService.class);
	    	    	serviceIntent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_ITEM", item);
					serviceIntent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("quavonix.arabic.ws.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
    	        } else {
			        Toast.makeText(this, 
			        		R.string.error_could_not_get_selected_item,
						   Toast.LENGTH_LONG).show();
    	        }
    		} else {
		        Toast.makeText(this, 
		        		R.string.error_no_playlist,
					   Toast.LENGTH_LONG).show();
    		}
		} else {
	        Toast.makeText(this, 
	        			   getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					   Toast.LENGTH_LONG).show();
		}		
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 (API 23) there is no runtime write-settings grant, so writing is
		// treated as allowed.
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			 canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}
	
	private void requestWriteSettingsPermission(int type, int position) {
		// Parked first because the system settings screen returns through onActivityResult, which
		// resumes the request only if both values are still set.
		this.pendingRequestCode = type;
		this.pendingRequestTrack = position;
		
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system screen for this package's write-settings grant; the
							// result comes back with REQUEST_CODE_WRITE_SETTINGS.
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:quavonix.arabic.ws"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRequestTrack = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestTrack = -1;
					}
				}
				);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// Precedence is the activity's playlist, then the service, then SEQUENTIAL when neither
		// exists.
		Playlist.ShuffleMode result = null;
		if (result == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) { 
				return audioService.getShuffleMode();
			}
			result = Playlist.ShuffleMode.SEQUENTIAL;
		}		
		return result;
	}

	private String getRingtoneTypeName(int type) {
		// Maps a RingtoneManager type to its display name; any other value throws
		// IllegalArgumentException, so callers pass only the three types handled here.
		int nameId = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}
	
	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) {
		
		// The mode is written to both the local and the service playlist, which may be the same
		// object, then persisted under PLAYLIST_MODE with a synchronous commit; the options menu
		// passes a null message, so no toast appears there.
		if (playlist != null) {
	    	playlist.shuffleMode = newShuffleMode;
		}
    	Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newShuffleMode;
		}
		SharedPreferences props = getPreferences3();
		if (props != null) {
			SharedPreferences.Editor sp = props.edit();
			if (sp != null) {
				sp.putString("PLAYLIST_MODE", newShuffleMode.name());
				sp.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
    }

	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
		// The service gets the mode through setRepeatMode rather than a field write; it is
		// persisted under REPEAT_MODE, though a loaded or expanded playlist is reset to OFF by
		// PlaylistManagerReceiver.
		if (audioService != null) {
	    	audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}
		SharedPreferences props = getPreferences3();
		if (props != null) {
			SharedPreferences.Editor sp = props.edit();
			if (sp != null) {
				sp.putString("REPEAT_MODE", newRepeatMode.name());
				sp.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
    }

	private void startRefreshAnimation() {
		// Expanding the refresh item's action view shows progress; before the menu exists the
		// start is deferred through progressPending and replayed in onCreateOptionsMenu.
		if (refreshMenuItem != null) {
		    android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		    progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
		    android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// progressPending is cleared even without a menu item, so a deferred start is dropped too.
		progressPending = false;
	}
    
	private void applyToolbarTheme(int textColor) {
		// -1 means resolve the text colour from the toolbar theme; if that attribute resolves to
		// 0, defaultToolbarColor keeps its previous value (0xdfffffff at first). toolbarTextColor
		// then takes the theme's selected-colour variant of that default.
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
				defaultToolbarColor = textColor;
			}
		} else {
			defaultToolbarColor = textColor;
		}
		toolbarTextColor = defaultToolbarColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarTextColor = ThemeUtils.getSelectedColor(ThemeUtils.getThemeStyle(this, toolbarTheme),
					defaultToolbarColor);
		}
        
        // The player icons and labels are tinted with defaultToolbarColor, not the selected
        // variant.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
        	play.setColorFilter(defaultToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
        	pause.setColorFilter(defaultToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
        	title.setTextColor(defaultToolbarColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
        	time.setTextColor(defaultToolbarColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
        	stop.setColorFilter(defaultToolbarColor, PorterDuff.Mode.SRC_IN);
        }

    }
    
    /****************************************************************************
     * General Purpose
     ****************************************************************************/
    private static String getAnalyticsEventName() {
    	// Lower-casing gives "radio", so the result is always "radio_event".
    	return "Radio".toLowerCase() + "_event";
    }

	private String formatTrackTitle(AudioItem item) {
		// Builds "title (album, artist, year)" leaving out empty parts, then appends the uri for
		// remote items. For example title "Song", no album, artist "X" and year "1999" give "Song
		// (X, 1999)". A missing title falls back to the uri alone, and the result is always passed
		// through the listening_to string.
		String result = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					trackTitle += " (";
					if (haveAlbum) {
						trackTitle += album;
						if (haveArtist) {
							trackTitle += ", " + artist;
						}
						if (haveYear) {
							trackTitle += ", " + year;
						}
					} else {
						if (haveArtist) {
							trackTitle += artist;
							if (haveYear) {
								trackTitle += ", " + year;
							}
						} else {
							if (haveYear) {
								trackTitle += year;
							}
						}
					}
					trackTitle += ")";
				}
				if (item.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
				result = trackTitle;
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					result = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	private void showToast(String message) {
		// Null and empty messages are ignored; one Toast is created on first use and re-texted
		// afterwards.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			} 
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}		
	}

	/**
	 * Null is never new. The comparison is with the last uri whose status page failed.
	 */
	private boolean isNewUri(String uri) {
		return uri != null && !uri.equals(lastUri);
	}

	private boolean cachedFileExists(String path) {
		// The cache entry's filename is turned into a full path by the cache service; false when
		// the service is unbound or the name is null or empty.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getItemPath(path)).exists();
	}

	private void showTrackInfo(final AudioItem trackItem, final StreamStats stats) {
		// The task and pending item are cleared at once so the progress dialog's cancel listener
		// and onSaveInstanceState no longer see a request in flight.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					// Closes the progress dialog before showing the info dialog with freshly set
					// values and the scroll reset to the top.
					removeDialog(3);
					setTrackInfo(trackItem, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUri(trackItem.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem trackItem, StreamStats ss) {
		String shoutcast;
		// StreamStats.empty() is compared by reference, so only that exact object counts as no
		// stats. With stats, a non-empty song title goes below the item title after a blank line;
		// for example "Radio A" and "B" give "Radio A", an empty line, then "B". status 0 reads as
		// offline.
		if (ss != null && ss != StreamStats.empty()) {
			String nl = System.getProperty("line.separator");
			trackInfoTitle = ss.getSongTitle().length() > 0 ? trackItem.title + nl + nl + ss.getSongTitle()
					: trackItem.title;
			shoutcast = getString(ss.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline) + nl +
					getString(R.string.metadata_current_listeners,
							Integer.valueOf(ss.currentListeners), Integer.valueOf(ss.uniqueListeners)) + nl +
					getString(R.string.metadata_peak_listeners, Integer.valueOf(ss.peakListeners)) + nl +
					getString(R.string.metadata_max_listeners, Integer.valueOf(ss.maxListeners)) + nl +
					getString(R.string.metadata_bitrate, Integer.valueOf(ss.bitrate));
		} else {
			trackInfoTitle = trackItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are cleared here; the file metadata callback fills them
		// afterwards when tags exist.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service while keeping its current track. If the service's
		// playlist differs from the activity's old one and is not the same playlist as
		// newPlaylist, nothing changes. Otherwise the service's index is kept when it still points
		// at its current item; if not, that item is searched in newPlaylist by item and then by
		// uri. For example, index 2 no longer matching and the item found at 4 gives 4.
		if (audioService != null && newPlaylist != null) {
	        Playlist servicePlaylist = audioService.getPlaylist();
	        if (servicePlaylist != null) {
	        	Playlist.prepare();
		        if (!servicePlaylist.isEqualTo(playlist)) {
		        	if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
		        		return;
		        	}
		        	int pos = servicePlaylist.getCurrentIndex();
		        	if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos), audioService.getCurrentItem())) {
		        		AudioItem currentItem = audioService.getCurrentItem();
		        		if (currentItem != null) {
		        			pos = newPlaylist.indexOf(currentItem);
		        			if (pos == -1) {
		        				pos = newPlaylist.indexOfUri(currentItem.uri);
		        			}
		        		} else {
		        			pos = -1;
		        		}
		        	}
	        		if (newPlaylist.isValidIndex(pos)) {
		        		newPlaylist.setCurrentIndex(pos);
	        		}
	        	}
	   			// The playback state is copied whenever the service already had a playlist, even
	   			// when no index was mapped.
	   			newPlaylist.playbackState = audioService.getState();
	        }
	        audioService.setPlaylist(newPlaylist);
	        audioService.playerType = 3;
		}
	}

	private void playTrack(int index) {

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
	    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		
	    AudioItem item = adapter != null ? adapter.getItem(index) : null;
		
		if (item != null && audioService != null) {
                
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
    		
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            
            startIntent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", index);
            
            startService(startIntent);
            // Clearing the cached title view makes the next updatePlaybackUi fetch the now-playing
            // text again.
            trackTitleView = null;
			// If not bound yet, the same intent is used to bind and the UI refresh waits for
			// onServiceConnected.
			if (!serviceBound) {
				this.serviceBinding = true;
		        bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		        return;
			}
            updatePlaybackUi();
		}
	
	}

	private void savePlaylist() {
		// The playlist is handed over through the manager's static holder before the service
		// starts, so the save action has it when it runs.
		Intent savePlaylist = new Intent("quavonix.arabic.ws.Radio61840.PlaylistManager.action.SAVE", null, this,
				Radio61840_PlaylistManager.class);
		savePlaylist.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61840_playlist.json");
		Radio61840_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylist);	
	}

	private void savePlaybackState() {
		// Stores the first fully visible row, with -1 (none visible) stored as 0;
		// refreshPlaylistView scrolls back to it. Without a layout manager nothing is saved at
		// all.
		if (layoutManager != null) {
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentIndex == -1) {
				currentIndex = 0;
			}
	        SharedPreferences props = getPreferences(Context.MODE_PRIVATE);
	        if (props != null) {
	        	SharedPreferences.Editor sp = props.edit();
	        	if (sp != null) {
	        		sp.putInt("listIndex", currentIndex);
			        if (playlist != null) {
			        	sp.putString("playerState", playlist.playbackState.name());
				        sp.putInt("currentTrack", playlist.getCurrentIndex());
			        }
		        	sp.commit();
	        	}
	        }
		}
	}
	
	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
	 * list position and handles any auto-play request.
	 */
	private void refreshPlaylistView() {	
		if (recyclerView == null) {
			return;
		}
        if  (recyclerView.getAdapter() == null) {
        	recyclerView.setAdapter(
        			new AudioListAdapter(
        					this, 
        					this, 
        					this, 
        					playlist, 
        					R.layout.audio_list_row_radio61840));
        } else {
     	   AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
     	   if (adapter != null) {
     		   adapter.setPlaylist(playlist);
     	   }
        }
        SharedPreferences props = getPreferences(Context.MODE_PRIVATE);
        if (props != null) {
        	int listIndex = props.getInt("listIndex", 0);
        	if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
        	}
        }
		// Auto play is settled only when playlist and service both exist; otherwise the request
		// stays set for onServiceConnected to handle.
		if (playlist != null && audioService != null) {
	        if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads "stopped, or paused on a different
				// playlist". A service paused on this same playlist is left alone and no track is
				// started.
				if (audioService.isStopped() || audioService.isPaused() && !isSame) {
					// The Intent has a request for us to play a certain track.
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
	        } else {
	        	// With no request of either kind the method ends here and autoPlayPending is left
	        	// untouched.
	        	if (!autoPlayPending) {
	        		return;
	        	}
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSame) {
					playTrack(0);
				}
	        }
	        autoPlayPending = false;
		}
	}

	/**
	 * Uses the application context so the manager's work is not tied to this activity instance.
	 */
	private void expandPlaylist() {
		Intent expandPlaylist = new Intent("quavonix.arabic.ws.Radio61840.PlaylistManager.action.EXPAND", null, 
			getApplicationContext(), Radio61840_PlaylistManager.class);
		// The skeleton playlist carries the path, modes and owner class; the manager fills it from
		// the four resource arrays, saves it to the JSON file because SAVE_AFTER_EXPANDING is set,
		// and answers with a broadcast.
		Playlist.PlaylistExpander expander = 
			new Playlist.PlaylistExpander(this);
		expander.path = "Radio61840/radio_playlist_347786_271569_61840";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio61840_PlaylistManager.setCurrentPlaylist(expander.build());
		expandPlaylist.putExtra(
				"quavonix.arabic.ws.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Radio61840_track_files);
		expandPlaylist.putExtra(
				"quavonix.arabic.ws.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Radio61840_track_titles);
		expandPlaylist.putExtra(
				"quavonix.arabic.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Radio61840_track_descriptions);
		expandPlaylist.putExtra(
				"quavonix.arabic.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Radio61840_track_types);
		expandPlaylist.putExtra(
				"quavonix.arabic.ws.PlaylistManager.extra.FILENAME", 
				"Radio61840_playlist.json");
		expandPlaylist.putExtra(
				"quavonix.arabic.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandPlaylist);
		// The animation is stopped by PlaylistManagerReceiver on PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status.
		startRefreshAnimation();
	}

    
	private boolean isPlayingCurrentPlaylist() {
		// True whenever the service holds the same playlist, whether it is playing, paused or
		// stopped.
		return audioService != null && playlist != null && 
				playlist.isSamePlaylist(audioService.getPlaylist());
	}
    
    
	private boolean hasTelephony() {
		// No TelephonyManager counts as having telephony; only PHONE_TYPE_NONE makes this false.
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean isTelephonyEnabled = true;
		if (telephony != null) {
			isTelephonyEnabled = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return isTelephonyEnabled;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String n = getString(R.string.Radio61840_activity_title);
		return n;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		boolean result = false;
		return result;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity classes come from the resource array rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// The shared checker decides reachability from this activity and the "material" name.
		return andromoHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	 
	/****************************************************************************
	 * CLASS OVERRIDES
	 ****************************************************************************/
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only the write-settings result is handled here; super still sees every result.
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS : {

				// With the settings grant in hand the parked request goes through
				// setRingtoneWithPermission, which next checks storage permission; refusing the
				// grant drops the parked request.
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
						// A request is pending and we have settings permission.
						setRingtoneWithPermission(pendingRequestCode, pendingRequestTrack);
					}
				} else {
					pendingRequestCode = -1;
					pendingRequestTrack = -1;
				}
				
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// The switch runs on view ids, so the same handler serves the play, pause, stop, previous,
		// next, shuffle and repeat views.
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.play : 
				if (audioService != null) {
					// Play hands the playlist over and starts at its current index, or 0 without a
					// playlist; unlike playTrack it also sends PLAYER_TYPE and does not bind when
					// the service is missing.
					audioService.setPlaylist(playlist);
		            audioService.playerType = 3;
		            
		            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		            
		            startIntent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		            startIntent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
		            
					startService(startIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause :
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.stop :
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.prev : 
				// When the service holds this playlist it moves the track itself; otherwise only
				// the local index moves and the list redraws, and nothing starts playing.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
				    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    	if (adapter != null) {
				    		adapter.notifyDataSetChanged();
				    	}
					} else {
				        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next :
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
				    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    	if (adapter != null) {
				    		adapter.notifyDataSetChanged();
				    	}
					} else {
				        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				// Shuffle is a toggle between SEQUENTIAL and SHUFFLE with a confirming toast.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}				
				break;
			case R.id.indicator_repeat:
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
				// mode reads as OFF, so the next is ONE_TRACK.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF :
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id is the track position set in onCreateContextMenu; -1 marks items that do not
		// belong to a track and go to super.
		int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1:
				// Set Ringtone
				if (ringtoneAllowed) {
					// The system write-settings grant is asked for first; storage permission
					// follows inside setRingtoneWithPermission.
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_CODE_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, position);
					}
					return true;
				}
				break;
			case 2:
				// Set Notification Sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_CODE_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, position);
					}
					return true;
				}
				break;
			case 3:
				// Set Alarm
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_CODE_ALARM, position);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_ALARM, position);
					}
					return true;
				}
				break;
			case 4: {
				// Share
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							// The share text is built with the same formatting as the listening_to
							// line, with the accent colour's name as the fallback when it is
							// empty.
							String quote = formatTrackTitle(item2);
							if (quote.length() == 0) {
								quote = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor));
							}				    	
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain"); 
							shareIntent.putExtra(Intent.EXTRA_TEXT, quote);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			}
			case 6: {
				// Show track info
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						// The item is parked and the progress dialog shown; its onPrepareDialog
						// branch starts the actual fetch.
						trackItem.type.isLiveStream();
						pendingTrackItem = trackItem;
						showDialog(3);
					}
				}
				break;
			}
			case 11: {
				// Download and play when done
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						// Fresh request codes keep each PendingIntent distinct, because
						// PendingIntent matching ignores extras and flags 0 would otherwise reuse
						// an earlier one with old extras.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = item2.title;
						Intent playIntent = new Intent("quavonix.arabic.ws.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", position);
						playIntent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_MANAGER_PREFIX",
								Radio61840_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("quavonix.arabic.ws.extra.TITLE", title);
						}
						// The nested PendingIntent lets the play request reload this playlist's
						// JSON file first, and PLAYLIST_ID ties the request to the current
						// playlist.
						Intent loadIntent = Radio61840_PlaylistManager.createLoadIntent(this,
								"Radio61840_playlist.json");
						playIntent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// The autoplay intent goes to the cache either by a direct download()
							// call or, when the cache service is unbound, inside a DOWNLOAD
							// intent.
							if (audioCacheService != null) {
								audioCacheService.download(item2.uri, false, true, autoplayIntent);
							} else {
							    Intent downloadIntent = new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD", 
							    					null, 
							    					getApplicationContext(), 
							    					AudioCacheService.class);
							    downloadIntent.putExtra("quavonix.arabic.ws.extra.FROM_URI", item2.uri);
							    downloadIntent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", true);
							    downloadIntent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY_INTENT", autoplayIntent);
							    startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			}
			case 12: {
				// Download
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						// Downloadable, non-live items are queued directly when the cache is
						// bound, or sent as a DOWNLOAD intent with AUTOPLAY false otherwise.
						if (audioCacheService != null) {
							audioCacheService.queueDownload(item2.uri);
							return true;
						}
					    Intent downloadIntent = new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD", 
								null, 
								getApplicationContext(), 
								AudioCacheService.class);
					    downloadIntent.putExtra("quavonix.arabic.ws.extra.FROM_URI", item2.uri);
					    downloadIntent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", false);
					    startService(downloadIntent);
					    return true;
					}
				}
				break;
			}
			case 13: {
				// Cancel
				if (playlist != null && audioCacheService != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						audioCacheService.cancelDownload(item2.uri);
				        return true;
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case 16: { // pause now
				// Pause and stop act only when the service holds this playlist and the position is
				// its current track.
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
    				audioService.playerType = 3;
	    			audioService.setAutoStart(false);
        			Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        			startService(pauseIntent);
    		        return true;
        		}
				break;
			}
			case 17: { // stop now
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
    				audioService.playerType = 3;
	    			audioService.setAutoStart(false);
        			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        			startService(stopIntent);
        			return true;
        		}
				break;
			}
			case 18: { // Restart Now
				
				boolean canDoIt = false;

				if (audioService != null && playlist != null) {
					// A current track is sought to 0 and its stored progress reset; any other
					// track only has its stored progress reset, which needs the cache. The list
					// redraws so progress indicators update.
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
        				playlist.isCurrentIndex(position);
	    			if (isPlaying) {
						audioService.playerType = 3;
		    			audioService.setAutoStart(false);
		    			audioService.seekTo(0);
				        if (audioCacheService != null) {
				        	audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
				        }
		    			canDoIt = true;
	        		} else if (audioCacheService != null) {
				        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
						canDoIt = true;
	        		}
					if (canDoIt) {
				    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    	if (adapter != null) {
				    		adapter.notifyDataSetChanged();
					        return true;
				    	}
					}
				}				
				break;
			}
			case 19: {
				// Delete offline file for song
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						// The cached file is deleted through the bound cache service or, when
						// unbound, through a DELETE intent.
						if (audioCacheService != null) {
							audioCacheService.deleteCached(item2.uri);
							return true;
						}
					    Intent deleteIntent = new Intent("quavonix.arabic.ws.AudioCache.action.DELETE", 
								null, 
								getApplicationContext(), 
								AudioCacheService.class);
					    deleteIntent.putExtra("quavonix.arabic.ws.extra.FROM_URI", item2.uri);
					    startService(deleteIntent);
					    return true;
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}		
		
		// Reached after any break, so a recognised group returns true even when its checks failed
		// and nothing happened.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Fetched before anything else since the receivers registered in onStart use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);		
		setToolbarTitle(R.string.Radio61840_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			
		    stub.setLayoutResource(R.layout.radio_controls);
		    // With the inflated id set to NO_ID the inflated controls keep the id from their own
		    // layout.
		    stub.setInflatedId(View.NO_ID);
		    
		    View inflated = stub.inflate();
		    		  
		    if (inflated == null) {
		    	stub.setVisibility(View.GONE);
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
        // setHasFixedSize tells RecyclerView that content changes do not alter its own size, so
        // redraws need not re-measure it.
        recyclerView.setHasFixedSize(true);
 
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
        	accentColor = ColorUtils.getAccentColor(this);
        }
		
		boolean gettingMetadata = false;
		// Restores the track info dialog contents, the failed-stream uri, a pending info request
		// and the refresh state; gettingMetadata records whether a request was in flight.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastUri = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingMetadata = pendingTrackItem != null ? true : false;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// The auto-play extra is ignored on recreation, so a rotation does not restart the
			// requested track.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		
		// While the manager is busy no second load is started; the playlist arrives by broadcast.
		// needRefreshAction is worked out again only on a fresh start because saved state restores
		// it otherwise.
		if (Radio61840_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this, 
						R.array.Radio61840_track_types, 
						R.array.Radio61840_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio61840_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(
					this, 
					R.array.Radio61840_track_types, 
					R.array.Radio61840_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A one-day max age is normal; 0 is passed when a track info dialog or its fetch
				// is being restored.
				long maxAge = (!showingTrackInfo && !gettingMetadata) ?
						86400000L : 
							0L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = 
						new Playlist.PlaylistExpander(this);
				expander.path = "Radio61840/radio_playlist_347786_271569_61840";
				// A non-expandable playlist is built synchronously from the resource arrays, so
				// the list is filled right away with no broadcast.
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(
						this,
						R.array.Radio61840_track_files,
						R.array.Radio61840_track_titles,
						R.array.Radio61840_track_descriptions,
						R.array.Radio61840_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
	            refreshPlaylistView();
			}
		}
		
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme resolve the text colour from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case (2) : // Show Track Info Dialog
				// The view is recreated with each dialog; onPrepareDialog fills it each time the
				// dialog is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
                            }
                         }
                      )
                      .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                              	showingTrackInfo = false;
                            }   
					   }
					  )
                      .create();
			case (3) : // Request in progress
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog stops a running info task and forgets the pending
				// item, so the info dialog never appears.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {           
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                    	if (trackInfoTask != null) {
	                    	trackInfoTask.cancel(true);
                    		trackInfoTask = null;
                            pendingTrackItem = null;
                    		removeDialog(3);
                    	}
                    }
                });
				return pd;
		}
		return super.onCreateDialog(id);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
 		// The share item is forced to show as an action with its icon; otherwise it is removed.
 		if (shareMenuVisible) {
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
		// When kept, the refresh item is captured for the animation helpers and a deferred start
		// is replayed now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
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
		
        // A running info task is cancelled so its callback cannot show dialogs on a destroyed
        // activity.
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        
		audioService = null;
		
		super.onDestroy();		
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Repeat items count as handled only with a playlist; the shuffle items are not marked
        // handled, so super also receives them.
        switch (item.getItemId()) {
        	case R.id.repeat_mode_all :
        		if (playlist != null) {
        			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        			handled = true;
        		}
        		break;
        	case R.id.repeat_mode_off :
        		if (playlist != null) {
        			setRepeatMode(Playlist.RepeatMode.OFF, null);
        			handled = true;
        		}
        		break;
        	case R.id.repeat_mode_single :
        		if (playlist != null) {
        			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        			handled = true;
        		}
        		break;
        	case R.id.shuffle_mode_off :
       			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        		break;
        	case R.id.shuffle_mode_on : 
       			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        		break;
    		case R.id.goto_current_track:
    			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    			handled = true;
    			break;
    		case R.id.refresh:
    			// The list position is saved before re-expanding so the view can scroll back after
    			// the new playlist arrives.
    			savePlaybackState();
    			expandPlaylist();
    			getAnalyticsEventName();
    			getActivityTitleForAnalytics();
				handled = true;
				break;
    		case R.id.share:
    			String quote = "";
		        // Share text prefers the service's now-playing text unless it is the no-track
		        // string, then appends the uri of a remote item; without a current service track
		        // it formats the local current item, and the accent colour name is the last
		        // fallback.
		        if (audioService != null && audioService.hasCurrentTrack()) {
		        	String titleText = audioService.getNowPlayingText();
		    		if (titleText != null && titleText.length() > 0 && 
	    					!titleText.equals(getString(R.string.no_track))) {
		    				quote = getString(R.string.listening_to, titleText);
	    			}
		        	AudioItem item2 = audioService.getCurrentItem();
		    		if (item2 != null && item2.isRemote()) {
		    			if (quote.length() > 0) {
		    				quote += " ";
		    			}
		    			quote += item2.uri;
		    		}		    		
		        } else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						quote = formatTrackTitle(playlist.getCurrentItem());
					}
				}		    	
		    	if (quote.length() == 0) {
		    		quote = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor));
		    	}
				Intent shareIntent =new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain"); 
				shareIntent.putExtra(Intent.EXTRA_TEXT, quote);
				startActivity(shareIntent);
		        handled = true;		    	    			
    			break;
    		case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}	
				handled = true;
				break;
    		
    		default : 
    			break;
		}
    	if (!handled) {
    		// Unhandled items go to super, whose result is returned.
    		return super.onOptionsItemSelected(item) ? true : false;
    	}
    	return true;
    }

	@Override
    protected void onPause() {
		
		super.onPause();	
		
		// Saved on every pause so refreshPlaylistView can restore the list position the next time
		// it runs.
		savePlaybackState();

		configChanging = false;

    }

	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	switch (id) {
    		case (2) : 
	    		// Each section (artist, album, year, stream stats, description) shows its heading,
	    		// divider and text only when its string is non-empty and is hidden otherwise.
	    		if (showingTrackInfo && trackInfoView != null) {
	    			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
	    			if (titleText != null) {
    					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
    							trackInfoTitle : 
    						getString(R.string.track_has_no_title));

	    			}
					View headerView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}		
					headerView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}		
					headerView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}		
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
					headerView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
	                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	                        if (scrollView != null) {
			        			final ScrollView scrollView2 = scrollView;
			        			// The scroll is posted so it runs after layout, when the
			        			// description's height is known.
			        			scrollView2.post(new Runnable() {
			        				@Override
			        				public void run() {					
	            						scrollView2.scrollTo(0, trackInfoScrollY);
			        				}
			        			});
	                        }
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}		
	    		}
	    		break;
    		case (3) : 
    			// Start task and show dialog
    			final AudioItem trackItem = pendingTrackItem;
    			// With a pending item the right fetch is started and the method returns; the
    			// fall-through below covers no pending item.
    			if (trackItem != null) {
    				if (trackItem.type.isLiveStream()) {
						// A live stream is queried only when its uri differs from the last one
						// whose status page failed. Asking again for that stream shows the dialog
						// at once with empty stats, so the stream section is hidden.
						if (isNewUri(trackItem.uri)) {
		    				pendingTrackItem = trackItem;
		    				// Stream track
		    				StreamInfoTask.DownloadListener callback = new StreamInfoTask.DownloadListener() {
		        	    		@Override
		        	    		public void onError(String uri, int code) {
		        	    			// lastUri is set only when the status page is unreachable (-1)
		        	    			// or is not one (-3), so that stream is not asked again.
		        	    			if (code == -1 || code == -3) {
		        	    				lastUri = uri;
		        	    			}
		        	    		}

		        	    		@Override
		        	    		public void onResult(StreamStats stats) {			
		        	    			showTrackInfo(trackItem, stats);
		        	    		}
		        	    	};
	    					StreamInfoTask task = new StreamInfoTask(callback);
			    			trackInfoTask = task;
		    				task.execute(new String[]{trackItem.uri});
		    				return;
						}
	    	    		showTrackInfo(trackItem, StreamStats.empty());
	    	    		return;
    				}
    				// Non-stream tracks read tags in the background; asset tracks through an
    				// AssetFileDescriptor, the rest by uri.
    				pendingTrackItem = trackItem;
					TrackInfoCallback metadataCallback = new TrackInfoCallback() {
						
						@Override
						public void onTrackInfo(TrackInfo info) {
							// Called on the UI thread. The file's tags fill artist, album and year;
							// without them those sections stay hidden.
							removeDialog(3);
							trackInfoTask = null;
							pendingTrackItem = null;
							setTrackInfo(trackItem, StreamStats.empty());
							if (info != null) {
								trackInfoArtist = info.artist;
								trackInfoAlbum = info.album;
								trackInfoYear = info.year;
							}
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
						
					};
		    		if (trackItem.isAsset()) {
						AssetInfoTask task2 = new AssetInfoTask(metadataCallback);
						trackInfoTask = task2;
			    		try {
			    			String filepath = trackItem.uri;
							// The asset path is the uri prefixed with the playlist folder when
							// there is one; for example folder "a" and uri "b.mp3" open "a/b.mp3".
							String folderpath = playlist != null ? playlist.folder : null;
							if (folderpath != null && !"".equals(folderpath)) {
				        		filepath = folderpath + "/" + filepath;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(filepath);
							task2.execute(new AssetFileDescriptor[]{descriptor});
							return;
						} catch (IOException e) {
							// If the asset cannot be opened, the dialog still shows with the
							// item's own fields and empty stats, posted to the UI thread.
							e.printStackTrace();
							trackInfoTask = null;
		                    pendingTrackItem = null;
		        			if (uiHandler != null) {
		        				uiHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(trackItem, StreamStats.empty());
									}
		        				});
		        			}
		        			return;
						}
		            }
	            	FileInfoTask task = new FileInfoTask(metadataCallback);
					trackInfoTask = task;
				    task.execute(new String[]{trackItem.uri});
				    return;
    			}
                // With nothing pending, the progress dialog is removed rather than left spinning,
                // and the user is told. This is posted so it runs after onPrepareDialog returns.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Radio61840.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
                    });
                }
    			break;
    	}
  	
    }
	
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
	public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Codes 1 to 3 map back to the three ringtone types and run with the parked track when the
        // first result is granted; other codes go to super.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION: 
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM: 
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
           default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
		// Any result, granted or not, clears the parked request.
		pendingRequestCode = -1;
		pendingRequestTrack = -1;
    }

    @Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists the manager's last status decides: EXPANDED re-expands, SAVED
		// reloads with a one-day max age, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio61840_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
    
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
    	super.onRestoreInstanceState(inState);    	
    }
    
    @Override
	protected void onResume() {
		super.onResume();
    }

    @Override
	public Object onRetainCustomNonConfigurationInstance() {
    	// Marks a configuration change in progress; onPause clears the mark.
    	configChanging = true;
   		return super.onRetainCustomNonConfigurationInstance();
    }
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Keys here must match those read in onCreate; the pending item is written only while a
    	// request is in flight.
    	if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    	}
		outState.putString("LastBad7Html", lastUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing, since only then
		// does its view hold a live position.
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		
		// The player type is re-read on every start so a change made elsewhere takes effect.
		this.playerMode = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBinding) {
			// The service is not bound. We need to bind it.
			serviceBinding = true;
			// Binds with the START action and player type 3; serviceBinding blocks a second bind
			// until onStop resets it.
			Intent startIntent = new Intent("quavonix.arabic.ws.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			
			// Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
			// reach them.
			IntentFilter filter = new IntentFilter("quavonix.arabic.ws.broadcast.STATE_CHANGED");
			filter.addAction("quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quavonix.arabic.ws.broadcast.POSITION_CHANGED");
			filter.addAction("quavonix.arabic.ws.broadcast.TRACK_CHANGED");
			filter.addAction("quavonix.arabic.ws.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
			
		}
		
		if (setRingtoneReceiver == null) {
			
			IntentFilter filter = new IntentFilter("quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET");
			filter.addAction("quavonix.arabic.ws.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
			
		}

		if (playlistManagerReceiver == null) {
			
			IntentFilter filter = new IntentFilter("quavonix.arabic.ws.Radio61840.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("quavonix.arabic.ws.Radio61840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quavonix.arabic.ws.Radio61840.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quavonix.arabic.ws.Radio61840.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quavonix.arabic.ws.Radio61840.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
			
		}
		
		// Without a bound service this does nothing yet; onServiceConnected refreshes the controls
		// once the connection exists.
		updatePlaybackUi();
	}
    
    @Override
    protected void onStop() {
    	super.onStop();
		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding.
		if (playlistExpandable && !Radio61840_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
        if (serviceBound) {
            // Disconnect from the playback service
        	unbindService(playbackConnection);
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
    	// Views are dropped so they are looked up again after restart, and the refresh animation
    	// is stopped, clearing any deferred start.
    	trackTitleView = null;
    	seekBar = null;
		stopRefreshAnimation();
    }
    
	@Override
	protected void onToolbarSwatchReady(int statusColor, int textColor) {
		// -1 leaves the controls background unchanged, while the text colour is always passed on,
		// where -1 means resolve from the theme.
		if (statusColor != -1) {
	    	toolbarColor = statusColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}		
		applyToolbarTheme(textColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Reconciles this playlist's cache entries with files on disk and with the service's playback
	 * state on a background thread. activity must be assigned before execute, since doInBackground
	 * dereferences it directly.
	 */
	final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
		
		Radio61840 activity;
		
		@Override
		protected final void onCancelled() {
			
		}
		
		@Override
		protected final Boolean doInBackground(Void... unused) {
			boolean result = false;
			Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Both network flags are read once for the whole pass.
				boolean wifi = NetworkState.isCacheAvailable();
				boolean online = NetworkState.isDownloadAllowed();
	        	if (activity.audioService != null) {
					boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
		        	// When the service runs another playlist the current item is
		        	// AudioItem.empty(), and the PLAYING/STREAMING check below resets those
		        	// entries to STOPPED because playlistIsPlaying is false.
		        	AudioItem currentItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

			        int trackCount = activity.playlist.size();
			        for (int position = 0; position < trackCount && !isCancelled(); position++) {
			        	AudioItem trackItem = activity.playlist.getItem(position);
			        	if (trackItem == null) {
			        		continue;
			        	}
			        	String uri = trackItem.uri;
						boolean isCurrentItem = trackItem.isSameAs(currentItem);
			        	if (activity.audioCacheService.hasItem(uri)) {
	        				CacheItem cacheItem = activity.audioCacheService.getItem(uri);
		        			if (cacheItem.flagged) {
								// A file entry keeps its flag only while storage is readable and
								// while its cached file exists. Otherwise the flag is cleared.
								if (!(wifi && activity.cachedFileExists(cacheItem.filename))) {
		    						activity.audioCacheService.setItemFlag(uri, false);
					                result = true;
								}
		                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A downloaded entry is flagged when storage is readable and its file
								// exists. Otherwise it falls back to NONE.
								if (wifi && activity.cachedFileExists(cacheItem.filename)) {
		    						activity.audioCacheService.setItemFlag(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								result = true;
		                    }
		                    CacheItem.CacheState cacheState = cacheItem.state;
							// Queued entries are requeued only when downloads are allowed; stale
							// PLAYING or STREAMING entries for tracks other than the service's
							// current one go back to STOPPED.
							if (online && cacheState == CacheItem.CacheState.QUEUED) {
								// Don't start a download if the item is a live stream
								if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
									activity.audioCacheService.queueDownload(trackItem.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!playlistIsPlaying || !isCurrentItem)) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								result = true;
							}	
						}
						// The service's current track gets its live state: STREAMING or PLAYING
						// while playing, PAUSED when paused, and no change when it is neither.
						if (playlistIsPlaying && isCurrentItem) {
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								} else {
									newState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setItemStatus(uri, newState);
    						result = true;
						}
			        }
	        	} else {
			        // Without a service only the flag and downloaded-state checks run, with no
			        // playback states touched.
			        int trackCount = activity.playlist.size();
			        for (int position = 0; position < trackCount && !isCancelled(); position++) {
			        	AudioItem trackItem = activity.playlist.getItem(position);
			        	if (trackItem == null) {
			        		continue;
			        	}
			        	String uri = trackItem.uri;
			        	if (activity.audioCacheService.hasItem(uri)) {
	        				CacheItem cacheItem = activity.audioCacheService.getItem(uri);
		        			if (cacheItem.flagged) {
								if (wifi && activity.cachedFileExists(cacheItem.filename)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(uri, false);								
		                    } else {						
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (wifi && activity.cachedFileExists(cacheItem.filename)) {
									activity.audioCacheService.setItemFlag(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
		                    }
			        		result = true;
			        	}
					}					
	        	}
			}
			// true when any entry changed, which makes onPostExecute redraw the list.
			return new Boolean(result);
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled task or an unchanged cache leaves the list alone.
			if (!isCancelled() && result && activity.recyclerView != null) {
		    	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
		    	if (adapter != null) {
		    		adapter.notifyDataSetChanged();
		    	}
			}
		}
		
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("quavonix.arabic.ws.SetRingtoneService.ERROR".equals(action)) {
			}
		}
		
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this activity's playlist.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("quavonix.arabic.ws.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("quavonix.arabic.ws.extra.STATE");
				intent.getIntExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 0);
				// PlaybackState.valueOf throws on a null or unknown state name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
			        	// Preparing shows the pause button and resets the seek bar and time to
			        	// zero while the new track loads.
			        	if (audioService != null) {
			        		setTrackTitle(audioService.getNowPlayingText());
			        	}
			        	updatePlayPauseButtons(true);
			            if (progressBlinker != null && currentTimeView != null) {
			            	progressBlinker.stop();
			            	currentTimeView.setVisibility(View.VISIBLE);
			            }
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
			        	if (seekBar != null) {
			        		seekBar.setProgress(0);
			        	}
						setCurrentTime("0:00");
			        	updatePlayPauseButtons(false);
			            if (progressBlinker != null && currentTimeView != null) {
			            	progressBlinker.stop();
			            	currentTimeView.setVisibility(View.VISIBLE);
			            }
			            // A stopped player clears the title, unless it already shows the no-track
			            // text.
			            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
			            	setTrackTitle("");
			            }
						break;
					case Playing:
						// Playing restarts the progress loop through updatePlaybackUi and keeps
						// the time steady.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
			            if (progressBlinker != null && currentTimeView != null) {
			            	progressBlinker.stop();
			            	currentTimeView.setVisibility(View.VISIBLE);
			            }
			        	break;
					case Paused:
						updatePlayPauseButtons(false);
			            if (progressBlinker != null) {
			            	progressBlinker.start();
			            }
						break;
					default:
						break;
				}
				// Every state change redraws the list so row indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("quavonix.arabic.ws.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int newPos = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPos);
					setCurrentTime(TimeFormatter.format(newPos));
				} else {
					int newPos = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(newPos));
				}
			} else if ("quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("quavonix.arabic.ws.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string; a real text is blanked while the
				// service is stopped and a real title is shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}						
					}
				}	
				setTrackTitle(nowPlayingText);
			} else if ("quavonix.arabic.ws.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("quavonix.arabic.ws.broadcast.ERROR".equals(action)) {
				// A service error message replaces the track title.
				String error = intent.getStringExtra("quavonix.arabic.ws.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				} 
			}
		}
		
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}
		
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("quavonix.arabic.ws.Radio61840.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: the service counts as playing this
				// playlist when it holds none or holds the same one.
				boolean currentPlaylistWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)); 
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Shuffle is read before the swap so the old playlist's mode carries over; repeat
				// is reset to OFF.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio61840_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The new playlist is synced to the service, shown, and saved again through
					// the manager.
					playlist = loadedPlaylist;
			        playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (currentPlaylistWasPlaying) {
						audioService.setPlaylist(playlist);
			            audioService.playerType = 3;
					}
        			updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && 
							audioService.getState() == AudioService.PlaybackState.Paused) {
				        if (progressBlinker != null) {
				        	progressBlinker.start();
				        }
					}
				}
			} else if ("quavonix.arabic.ws.Radio61840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	expandPlaylist();
			} else if ("quavonix.arabic.ws.Radio61840.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as a load, except no save here since the expand request already
				// asked for SAVE_AFTER_EXPANDING; the refresh animation is stopped afterwards.
				boolean currentPlaylistWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)); 
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio61840_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
			        playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (currentPlaylistWasPlaying) {
						audioService.setPlaylist(playlist);
			            audioService.playerType = 3;
					}
				}
	        	stopRefreshAnimation();				
			} else if ("quavonix.arabic.ws.Radio61840.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("quavonix.arabic.ws.Radio61840.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("quavonix.arabic.ws.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only an expanding error stops the refresh animation; load and save errors
					// are ignored here.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
			        	stopRefreshAnimation();				
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
		
	}	

}
