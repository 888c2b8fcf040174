/*
 * Runs a radio playlist screen: a RecyclerView of tracks with play, pause and stop controls, a
 * context menu per row and a track info dialog, most of them driving a bound AudioService. The
 * playlist comes from one of two places. Radio61827_PlaylistManager can load it from a saved JSON
 * file or expand it from resource arrays, answering with local broadcasts; otherwise the activity
 * builds it directly from those arrays. The activity and the service each hold a Playlist, and
 * isCurrentPlaylistPlaying decides whether commands and incoming state broadcasts concern this
 * screen. onStart binds the service and registers the receivers, and onStop undoes both and saves
 * an expandable playlist.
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

public class Radio61827 extends AndromoActivity implements View.OnClickListener,
            AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean defaultFlag = true;
    /**
     * Static, so every instance shares it. isParentReachable asks it whether the parent screen can
     * be reached, passing the key "material".
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /**
     * Last usable toolbar swatch colour. onToolbarSwatchReady stores it when the swatch is not -1
     * and paints the controls bar with it.
     */
    private int toolbarColor;
    /**
     * Text last given to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and restored in onCreate. The Stopped and now-playing branches of
     * AudioServiceReceiver compare it with the no_track string before blanking the title.
     */
    private String statusText;
    /**
     * Service taken from the binder's serviceRef on connect. It is null before the first
     * connection and is cleared in onDestroy, so playback paths test it before use.
     */
    private AudioService audioService;
	/**
	 * Registered with broadcastManager in onStart, and unregistered and nulled in onStop. The null
	 * test in onStart keeps it from being registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Cache service set by cacheConnection. When it is null, the download, queue and delete
     * context actions start AudioCacheService with an intent instead, while cancel does nothing.
     */
    private AudioCacheService audioCacheService;
	/**
	 * Listens for the ringtone-set and ringtone-error broadcasts of SetRingtoneService between
	 * onStart and onStop.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Receives the load, save, expand and error broadcasts of Radio61827_PlaylistManager only
	 * between onStart and onStop. For that reason onRestart checks the manager's stored status and
	 * reruns the matching step.
	 */
	private PlaylistManagerReceiver playlistReceiver;
    /**
     * Process-local broadcast manager obtained in onCreate. All three receivers go through it, so
     * the services must send these actions locally for the activity to hear them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog for dialog 2.
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. It is saved while the dialog is shown,
     * reapplied by a posted scrollTo after the text is set, and reset to 0 for each new fetch.
     */
    int trackInfoScrollY;
    /**
     * Dialog text fields. Each is saved in onSaveInstanceState and restored in onCreate, so a
     * recreated activity can redraw the same dialog without fetching again. A null or empty field
     * hides its section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value is saved as "GettingTrackInfo" and makes
     * onCreate treat the fetch as pending. It is cleared once a result is shown or the fetch is
     * cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task of whichever kind, stream, asset or file. Cancelling the progress dialog
     * cancels it, and so does onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of a stream whose status request failed with code -1 or -3. isNewHtml returns false for
     * it, so a later info request for the same stream shows the basic info at once. It is saved as
     * "LastBad7Html"; volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding. The list
     * then comes from Radio61827_PlaylistManager, onStop saves it and onRestart reloads or
     * re-expands it. Saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the service and the playlist exist. The service connection
     * and refreshPlaylistView consume it and set it back to false.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands back a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Track list built in onCreate. playTrack, the click handlers and the receivers call
     * getAdapter on it without a null test, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    /**
     * Vertical layout manager. savePlaybackState reads the first fully visible row from it, and
     * refreshPlaylistView scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, kept only while refreshPending is true. It is null before the menu exists
     * or when refresh was removed, and updateRefreshProgress then records the request in
     * progressPending instead.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before the refresh item existed. onCreateOptionsMenu
     * replays it, and it survives recreation as "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and saved as "NeedRefreshAction".
     */
    private boolean refreshPending;
    /**
     * True from the showing of the info dialog until its OK button or cancel. While true, onCreate
     * loads the playlist with a zero maximum age instead of one day, and onSaveInstanceState
     * stores the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Activity's playlist, shared with the adapter and handed to the service. The manager's list
     * replaces it on load or expansion. The service's own object replaces it when both describe
     * the same list, keeping index and state in step.
     */
    private Playlist playlist;
    /**
     * Only cleared, when the cache service disconnects.
     */
    private PlaylistLoader playlistLoader;

    /**
     * Playback views, found lazily by findViewById and cached. onStop drops trackTitleView and
     * seekBar so the next use looks them up again, and updatePlaybackUi takes a null
     * trackTitleView as the cue to reload the title.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not resolved yet; onCreate fills it from ColorUtils.getAccentColor.
     */
    int themeColor = -1;
    /**
     * Sound request in progress, with -1 for none. It carries the request code (1 ringtone, 2
     * notification, 3 alarm) and the row position across the rationale dialog, the system
     * permission prompt and the write-settings screen. Each exit path resets both fields to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single reused toast, so a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast toast = null;

	/**
	 * Colour that tints the play, pause and stop icons and the title and time text.
	 * applyThemeColor replaces the initial value with the swatch or the toolbar theme colour.
	 */
	private int primaryColor = -536870913;
	/**
	 * Derived from primaryColor through the toolbar theme's selected colour when that theme
	 * attribute resolves, otherwise equal to primaryColor.
	 */
	private int secondaryColor = -536870913;

    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect. serviceBinding is
     * set before each bindService call, so onStart does not bind again while a connection is
     * pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu. While they are false, the ringtone, notification and
     * alarm entries are neither added nor acted on; sharing starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true the share item is shown as an action with its icon; when false it is removed from
     * the options menu.
     */
    private boolean shareMenuVisible = true;
	/**
	 * Visibility that the next blink tick applies to the time text; each tick flips it.
	 */
	private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     * showTrackInfo and the info error paths use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track to play from the "AutoPlayTrack" extra, read only on a fresh start, with -1 for none.
     * The service connection or refreshPlaylistView, whichever first sees both service and
     * playlist, plays it and resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding to AudioService. On connect it stores the service, refreshes the controls and
     * restarts the blink if this list is paused. It then reconciles playlists before any pending
     * auto-play, so the play request uses the agreed list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;

            // The binder only holds a reference to the service; get may yield null, which the
            // checks below allow for.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist hand-over below, so it reflects whatever list the service
            // held when bound.
            updatePlaybackUi();
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty or missing service list means nothing is loaded there yet, so this
                // screen's list is handed over without auto-start.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    // For the same list the service's object is adopted instead, so current index,
                    // modes and state match what is playing, and the adapter is pointed at it.
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A specific track wins over the generic first-track request; both flags are
                // cleared so the play happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect the cache is opened on "audio_cache.dat" and
     * then "Radio61827_cache.dat" is loaded, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            audioCacheService.open("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio61827_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Disconnect drops the flag and the loader reference, but audioCacheService keeps its
            // last value.
            cacheBound = false;
            playlistLoader = null;
        }
    };
    /**
     * Blinks the elapsed time while paused: each tick applies blinkVisible and flips it. It starts
     * on Paused and stops on Playing, Preparing and Stopped, where the time is forced visible
     * again.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second while playing. It reposts through the seek bar when
     * one is cached, otherwise through the time view, and stops rescheduling once isPlaying is
     * false. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share sentence from an item. With a title, the present artist, album and year
     * follow in brackets joined by ", ", and a remote item adds a space and its uri; without a
     * title the uri alone is used. Example: title "Song", artist "A", no album and year "1999"
     * give "Song (A, 1999)". The result is wrapped in the listening_to string even for a null
     * item.
     */
    private String describeItem(AudioItem item) {
        String itemDesc = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Only non-empty parts count, so a title with none of them is used bare, without
                // empty brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    String desc = itemTitle + " (";
                    if (hasArtist) {
                        desc = desc + artist;
                        if (hasAlbum) {
                            desc = desc + ", " + album;
                        }
                        if (hasYear) {
                            desc = desc + ", " + year;
                        }
                    } else if (hasAlbum) {
                        desc = desc + album;
                        if (hasYear) {
                            desc = desc + ", " + year;
                        }
                    } else if (hasYear) {
                        desc = desc + year;
                    }
                    itemTitle = desc + ")";
                }
                itemDesc = itemTitle;
                if (item.isRemote()) {
                    if (itemDesc.length() > 0) {
                        itemDesc += ' ';
                    }
                    itemDesc += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    itemDesc = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemDesc);
    }

    /**
     * Storage step of setting a sound, reached once write-settings access is known. It stores the
     * request. If storage write permission is missing it asks for it, through a rationale dialog
     * when the platform advises one; if granted, it calls setAsSound at once and clears the
     * request. A system prompt answers in onRequestPermissionsResult with the same request code.
     */
    private void handleSoundPermission(int soundType, int trackIndex) {
        permissionRequestCode = soundType;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // OK in the rationale dialog starts the system prompt with the stored code;
                // Cancel, back or any other button abandons the request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio61827.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // deny
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                        soundType);
            }
        }
        else {
            // Request codes map to sound types 1 to 1, 2 to 2 and 3 to 4, the value
            // getSoundTypeName knows as the alarm sound; passing 3 on would make it throw.
            switch (soundType) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved "Radio61827_playlist.json" with a
     * maximum age in milliseconds. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter triggers a fresh expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("quavonix.arabic.ws.Radio61827.PlaylistManager.action.LOAD", null,
                this, Radio61827_PlaylistManager.class);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61827_playlist.json");
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
	/**
	 * OK and Cancel share one listener and are told apart by the which argument; dismissing by
	 * back goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}
    /**
     * Shows the info dialog for an item plus optional stream statistics. The task and pending item
     * are cleared first, so a state save during the hand-off does not restart the fetch. The rest
     * is posted to the main-thread handler, which removes the progress dialog before showing
     * dialog 2.
     */
    private void showTrackInfo(AudioItem item, StreamStats stats) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String streamInfo = "";
                    // With stream figures the title gains the current song after a blank line. The
                    // info text then lists online state, listeners, peak, maximum and bitrate, one
                    // per line. Without figures only the item title is shown.
                    if (stats != null && stats != StreamStats.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline
                                    + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero status counts as online.
                        streamInfo = getString(stats.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline
                        );
                        streamInfo += newline;
                        streamInfo += getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners
                        );
                        streamInfo += newline;
                        streamInfo += getString(R.string.metadata_peak_listeners,
                                stats.peakListeners
                        );
                        streamInfo += newline;
                        streamInfo += getString(R.string.metadata_max_listeners,
                                stats.maxListeners
                        );
                        streamInfo += newline;
                        streamInfo += getString(R.string.metadata_bitrate,
                                stats.bitrate
                        );
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = streamInfo;
                    // Artist, album and year are filled only from file tags, so here they are
                    // emptied and their sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    /**
     * Shows exactly one of play and pause. Pause appears only when the argument is true and the
     * service holds this screen's playlist; a false argument always shows play.
     */
    private void updatePlayPauseButtons(boolean updateForService) {
        boolean isPlaying = updateForService && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies the shuffle mode to both the activity's playlist and the service's, which may be
     * separate objects, then persists its name under "PLAYLIST_MODE". The toast appears only for a
     * non-empty message, so menu callers pass null to stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String mode) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist()
                : null;
        if (serviceList != null)
            serviceList.shuffleMode = shuffleMode;
        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (mode != null && mode.length() > 0)
            showToast(mode);
    }
    /**
     * Same pattern for repeat: the service gets it through its setter, the local playlist
     * directly, and the name is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String mode) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (mode != null && mode.length() > 0)
            showToast(mode);
    }

    /**
     * False for a null uri and for the uri recorded in lastBadHtml; any other uri may be queried
     * for stream info.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }
    /**
     * Used when the app may not write system settings. It stores the request and, on OK, opens the
     * system write-settings screen for this package with request code 50. onActivityResult then
     * resumes with handleSoundPermission if access was granted.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        permissionRequestCode = soundType;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:quavonix.arabic.ws"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                // deny
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Ignores null and empty messages. The toast is created once with empty text and reused
     * afterwards.
     */
    private void showToast(final String message) {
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

    // Points the service at the new playlist, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // Index carry-over happens only when the service list is not equal to the
                // activity's playlist. A service list of a different playlist is left in place,
                // and the method returns without handing anything over.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept unless it is -1 or no longer points at the item
                    // being played. In that case the playing item is searched in the new list,
                    // first as an item and then by uri. Example: service index -1, and the playing
                    // item's uri sits at position 6 of the new list, so 6 becomes current.
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state so the rows show it, even when no index work
                // was done.
                newPlaylist.playbackState = audioService.getState();
            }
            // Runs whenever the service exists, also when it had no list yet.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Chooses the tint for the controls. -1 asks for the toolbar theme's text colour; if the theme
     * attribute does not resolve, primaryColor keeps its previous value. secondaryColor is then
     * derived from the theme where possible, and five control views are tinted or recoloured.
     */
    private void applyThemeColor(int selectedColor) {
        if (selectedColor == -1) {
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                selectedColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, attr));
                primaryColor = selectedColor;
            }
        }
        else {
            primaryColor = selectedColor;
        }
        secondaryColor = primaryColor;
        int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            secondaryColor = ThemeUtils.getSelectedColor(ThemeUtils.getThemeStyle(this, attr),
                    primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryColor);
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(primaryColor);
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    /**
     * Starts SetRingtoneService for the chosen row after a chain of checks, each with its own long
     * toast on failure. The checks are mounted external storage, a playlist, a valid item, not a
     * live stream, and a phone when the type is 1. The result arrives as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // Live streams are refused, with the sound type named through
                    // getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("quavonix.arabic.ws.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Finds the time view once and caches it; nothing happens if the layout has no such view.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * Plays a row. It marks the index current, hands the whole playlist to the service and sends
     * the play action with the index. trackTitleView is dropped so the next updatePlaybackUi
     * reloads the now-playing text. An unbound service is bound, and the connection callback then
     * refreshes the controls. Without a service or an item at that position nothing starts.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Stores the text before touching the view, so statusText is right even when no title view
     * exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }
    /**
     * Accepts only the sound types 1, 2 and 4; anything else, including request code 3, throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int stringId;
        switch (soundType) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringId);
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        String code = "Radio";
        return code.toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resources through the manager. A blank playlist carrying path,
     * modes and owner is published with setCurrentPlaylist before the service starts. The resource
     * array ids tell the manager what to expand, and it is asked to save the result to the JSON
     * file. The refresh progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
     * it.
     */
    private void startPlaylistExpansion() {
        Intent intent = new Intent("quavonix.arabic.ws.Radio61827.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio61827_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio61827/radio_playlist_347786_271569_61827";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // Repeat is reset to OFF on every rebuild, while shuffle keeps the current mode.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio61827_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio61827_track_files
        );
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio61827_track_titles
        );
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio61827_track_descriptions
        );
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio61827_track_types
        );
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61827_playlist.json");
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshProgress();
    }
    /**
     * Binds the current playlist to the list, restores the scroll row saved by savePlaybackState
     * and starts any pending auto-play. The adapter is created once and afterwards only given the
     * new playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio61827);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // Row 0 when nothing was saved.
            int scrollIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollIndex);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts when the service is stopped, or paused on another list. It does
                // not restart a list that is already paused in the service.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when playback was skipped, so a later refresh does not start it.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                            (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing pending, so the flag reset below is skipped.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file under "quavonix.arabic.ws.AudioActivity". getPreferences, used for
     * the scroll and track state, is private to this activity instead.
     */
    private SharedPreferences getSettings() {
        return getSharedPreferences("quavonix.arabic.ws.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Takes the shuffle mode from the local playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, in the activity's own preferences.
     * With a playlist present it also stores the state name and current index. It runs on pause
     * and before a refresh, so refreshPlaylistView can scroll back.
     */
    private void savePlaybackState() {
        if (layoutManager == null)
            return;
        int firstVisReading = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisReading == RecyclerView.NO_POSITION)
            firstVisReading = 0;
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisReading);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    /**
     * True whenever the service holds the same playlist, whatever its playback state. Commands and
     * state broadcasts are tied to this screen through it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    /**
     * Before API level M there is no runtime check and this returns true; from M on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this));
    }
    /**
     * A missing telephony manager counts as having a phone; otherwise any phone type other than
     * none does.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        int type = (manager != null) ? manager.getPhoneType() : TelephonyManager.PHONE_TYPE_NONE;
        return (manager == null || type != TelephonyManager.PHONE_TYPE_NONE);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * Expands the refresh item's action view to show progress. Before the menu exists it instead
     * remembers the request in progressPending for onCreateOptionsMenu.
     */
    private void updateRefreshProgress() {
        boolean needProgress = (refreshItem == null);
        if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);
        progressPending = needProgress;
    }
    /**
     * Collapses the action view and drops any remembered request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }
    /**
     * Refreshes title, elapsed time and buttons only when the service holds this playlist. The
     * title is reloaded only if the cached title view was dropped, and position polling is
     * scheduled while playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int timeValue = audioService.getPosition();
                setTimeText((timeValue != -1) ? TimeFormatter.format(timeValue) : "0:00");
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null)
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the activity's playlist through the manager's static slot, then starts the SAVE
     * action for "Radio61827_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent("quavonix.arabic.ws.Radio61827.PlaylistManager.action.SAVE", null,
                this, Radio61827_PlaylistManager.class);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61827_playlist.json");
        Radio61827_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Title and type that this screen reports for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio61827_activity_title);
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
     * Parent screens come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Handles the control bar. Play, pause and stop need the service. Previous and next go to the
     * service when it holds this list and otherwise just move the local index and redraw the rows.
     * The shuffle and repeat indicators cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist first, so play starts the current local
                    // track, or track 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Only when the service holds this list does the command go to it; otherwise the
                // local selection moves and the rows redraw.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Two-way toggle: SEQUENTIAL becomes SHUFFLE, and anything else goes back to
                // SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a missing playlist or
                // mode counted as OFF. Example: ONE_TRACK becomes ALL_TRACKS with the
                // repeating_all_songs toast.
                switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode
                        : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    /**
     * Request 50 returns from the write-settings screen. If access now exists and a request is
     * pending, the flow continues with the storage permission step; otherwise the pending request
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        handleSoundPermission(permissionRequestCode, permissionTrackIndex);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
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
     * Context-menu handler. The group id selects the action and the item id is the track position,
     * as set in onCreateContextMenu. Groups 1, 2 and 3 are the sound types, 4 is share, 6 is track
     * info, 11 to 13 are download, queue and cancel, 14 and 15 play, 16 pause, 17 stop, 18 restart
     * from 0 and 19 delete the cached copy.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no row position, so the item is left to the base class.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // Set by the download and play actions.
        boolean logEvent = false;
        switch (item.getGroupId()) {
            // Shows the progress dialog; its onPrepareDialog starts the fetch for trackInfoItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Sound actions work only while their feature is enabled, and they first make sure
            // system settings may be written.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleSoundPermission(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleSoundPermission(2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleSoundPermission(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Shares a plain-text sentence about the chosen row through an ACTION_SEND intent. A
            // missing playlist or item shows a toast instead, and nothing is sent.
            case 4:
                if (shareEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String infoString = describeItem(audioItem);
                            if (infoString.length() == 0) {
                                String colorName = ColorUtils.getColorName(this, themeColor);
                                infoString = getString(R.string.listening_to, colorName);
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, infoString);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            // Downloads a downloadable, non-live item and plays it afterwards. The play intent
            // carries index, playlist id, manager prefix and title, plus a pending intent that
            // loads the saved playlist. Each PendingIntent gets a fresh code from
            // RequestCodes.next, so the two do not replace each other.
            case 11:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int autoPlayCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String itemTitle = audioItem.title;
                            Intent autoPlayIntent = new Intent("quavonix.arabic.ws.audio.action.PLAY", null,
                                    this, AudioService.class
                            );
                            autoPlayIntent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", itemId);
                            autoPlayIntent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
                            if (playlist != null)
                                autoPlayIntent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_ID", playlist.id);
                            autoPlayIntent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio61827_PlaylistManager.getActionPrefix()
                            );
                            if (itemTitle != null && !itemTitle.isEmpty())
                                autoPlayIntent.putExtra("quavonix.arabic.ws.extra.TITLE", itemTitle);
                            Intent fetchPlaylistIntent = Radio61827_PlaylistManager.createLoadIntent(this,
                                    "Radio61827_playlist.json"
                            );
                            autoPlayIntent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                        fetchPlaylistIntent, 0
                                    )
                            );
                            PendingIntent autoPlayPending = PendingIntent.getService(this, autoPlayCode,
                                    autoPlayIntent, 0
                            );
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent with the autoplay extras starts the
                            // service. A null PendingIntent ends with a toast.
                            if (autoPlayPending != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, autoPlayPending);
                                } else {
                                    Intent downloadIntent = new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("quavonix.arabic.ws.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY_INTENT", autoPlayPending);
                                    startService(downloadIntent);
                                }
                                logEvent = true;
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                // Returns at once, so the event step below is not reached.
                                return true;
                            }
                        }
                    }
                }
                break;
            // Queues the download without auto-play, under the same downloadable and non-live
            // rules.
            case 12:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("quavonix.arabic.ws.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            case 13:
                {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                logEvent = true;
                break;
            // Pause and stop apply only when the row is the current track of the service's list;
            // the service gets auto-start turned off first.
            case 16:
                if (audioService != null && playlist != null
                        && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Restart from zero. For the playing row the service seeks to 0 and the cached
            // progress is reset. For other rows only the cached progress is reset, which needs the
            // cache service. The rows redraw only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean pendingUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        pendingUpdate = true;
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                    }
                    else if (audioCacheService != null) {
                        pendingUpdate = true;
                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                    }
                    if (pendingUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly through the bound service or with a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("quavonix.arabic.ws.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("quavonix.arabic.ws.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class.
                return super.onContextItemSelected(item);
        }
        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Builds the screen and decides where the playlist comes from. Controls are inflated from the
     * stub before the buttons are looked up, and saved dialog and menu state is restored. The
     * playlist is then loaded or expanded by the manager, taken over from a manager already at
     * work, or built directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio61827_activity_title);

        // The stub is swapped for the radio_controls layout; if inflation yields nothing, the stub
        // is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated layout with its own id.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = ColorUtils.getAccentColor(this);

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // On restore, an item with a fetch in progress also counts as pending info, which
            // later keeps the playlist load from using the one-day maximum age.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                trackInfoPending = true;
            // These keys must stay identical to those written in onSaveInstanceState.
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // Auto-play is read only on a fresh start, so recreation after a configuration change
            // does not replay the track.
            autoPlayTrack = (savedInstanceState == null) ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle the activity starts the work itself. When the manager is
        // already loading or expanding, its result broadcast delivers the playlist.
        if (!Radio61827_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio61827_track_types,
                    R.array.Radio61827_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // Maximum age of one day, 86400000 ms = 24 × 60 × 60 × 1000, or 0 when track info
                // is showing or pending.
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // the same path, modes and owner as the expansion path, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio61827/radio_playlist_347786_271569_61827";
                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this,
                        R.array.Radio61827_track_files,
                        R.array.Radio61827_track_titles,
                        R.array.Radio61827_track_descriptions,
                        R.array.Radio61827_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // On restore the saved flags are kept; only a fresh start recomputes expandability.
            if (savedInstanceState == null) {
                refreshPending = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio61827_track_types, R.array.Radio61827_track_files);
            }
            // Only expansion, not loading, shows the refresh progress.
            if (Radio61827_PlaylistManager.isExpanding(this))
                updateRefreshProgress();
        }

        setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 makes applyThemeColor use the toolbar theme's text colour until a swatch arrives.
        applyThemeColor(-1);
    }

    /**
     * Builds dialog 2, the track info view with an OK button, and dialog 3, an indeterminate
     * progress dialog. OK or cancel on the info dialog ends showingTrackInfo. Cancelling the
     * progress dialog cancels the running task and removes the dialog, so the next showing builds
     * it fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final int INFO_TASK = 3;
        final int SHOW_INFO = 2;
        switch (id) {
            case SHOW_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case INFO_TASK:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // A cancel with no task running leaves the cached dialog in place.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(INFO_TASK);
                        }
                    }
                });
                return dialog;
            }
            default:
                break;
        }
        return super.onCreateDialog(id);
    }
    /**
     * Inflates the options, then shows or removes share and keeps refresh only when
     * refreshPending. A progress request made earlier is replayed once the refresh item is known.
     * The base call receives the inflater and false as extra arguments.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Adds one entry per enabled action, with the action as group id and the row position as item
     * id, the pairing onContextItemSelected decodes. Invalid positions get no menu, and the
     * ringtone entry also needs a phone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // A null item still gets the sound and share entries, but no info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone
                );
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound
                );
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound
                );
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share
                );
            }
        }
    }

    /**
     * Reloads the content ad into the same layout when the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference, so later checks against
     * audioService fail.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Handles the options menu. Items that leave idHandled false are passed on to the base class,
     * whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean idHandled = true;
        switch (id) {
            case R.id.share:
            {
                String infoString = "";
                // Sharing prefers the service's now-playing text, ignoring the no_track
                // placeholder, plus the uri for remote items. Without a current service track it
                // describes the playlist's current item.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        infoString = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (infoString.length() > 0)
                            infoString += ' ';
                        infoString += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    infoString = describeItem(playlist.getCurrentItem());
                }
                // An empty sentence falls back to listening_to with the theme colour's name.
                if (infoString.length() == 0) {
                    String colorName = ColorUtils.getColorName(this, themeColor);
                    infoString = getString(R.string.listening_to, colorName);
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, infoString);
                startActivity(share);
                idHandled = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                idHandled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the rebuild so refreshPlaylistView can
                // restore it.
                savePlaybackState();
                startPlaylistExpansion();
                getEventName();
                getActivityTitleForAnalytics();
                idHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                idHandled = true;
                break;
            // Shuffle changes stay silent and are also passed to the base class; repeat items are
            // handled here only when a playlist exists.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                idHandled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                idHandled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    idHandled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    idHandled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    idHandled = false;
                break;
            default:
                idHandled = false;
                break;
        }
        if (!idHandled) {
            if (super.onOptionsItemSelected(item))
                return true;
            idHandled = false;
        }
        return idHandled;
    }
    /**
     * Saves scroll and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }
    /**
     * Refreshes a cached dialog before each showing. For dialog 2 the title falls back to
     * track_has_no_title, and each of the artist, album, year, stream and description sections is
     * hidden when empty. For dialog 3 it starts the right info task for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        final int INFO_TASK = 3;
        final int SHOW_INFO = 2;
        if (id == SHOW_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title)
                    );
                }
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView finalScrollView = scrollView;
                            // Posted so the scroll runs after the new text is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    finalScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == INFO_TASK) {
            // A live stream is queried for its status unless its uri already failed; other items
            // have their tags read from an asset or a file.
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask.DownloadListener callback = new StreamInfoTask.DownloadListener() {
                            // -1 (no status page) or -3 (not a status page): the uri is not
                            // queried again.
                            @Override
                            public void onError(String url, int code) {
                                if (code == -1 || code == -3) {
                                    lastBadHtml = url;
                                }
                            }

                            @Override
                            public void onResult(StreamStats stats) {
                                showTrackInfo(item, stats);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                    else {
                        // A uri known to fail goes straight to the basic dialog.
                        showTrackInfo(item, StreamStats.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        // The file's tags fill artist, album and year; a null result (unreadable
                        // file) leaves them empty. Title and description come from the item.
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            removeDialog(INFO_TASK);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            trackInfoTitle = item.title;
                            trackInfoArtist = (info != null) ? info.artist : "";
                            trackInfoAlbum = (info != null) ? info.album : "";
                            trackInfoYear = (info != null) ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(SHOW_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            // Asset paths are relative to the playlist folder when it is set; for
                            // example folder "a" and uri "b.mp3" open "a/b.mp3".
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException exc) {
                            // If the asset cannot be opened, the pending state is cleared and the
                            // basic info is shown through the handler.
                            exc.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(INFO_TASK);
                                        showTrackInfo(item, StreamStats.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Any other item is read as a file by its uri.
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {
                // With no item there is nothing to fetch, so the progress dialog is dropped once
                // preparation finishes, and the user is told.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(INFO_TASK);
                        Toast.makeText(Radio61827.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage prompts started with codes 1, 2 and 3. A grant runs setAsSound with the
     * stored row, code 3 becoming type 4. A denial or empty result does nothing, and the pending
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(permissionTrackIndex, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(permissionTrackIndex, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(permissionTrackIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

	/**
	 * Back from the background, an expandable playlist may have changed while the receivers were
	 * off. An EXPANDED status reruns expansion, SAVED reloads with a one-day maximum age, and the
	 * ad is refreshed in the same case.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio61827_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpansion();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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

    /**
     * Marks that the activity is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds AudioService once, registers the three local receivers, then redraws the controls. The
     * START action with player type 3 is the bind intent, and serviceBinding blocks a second bind
     * until onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("quavonix.arabic.ws.audio.action.START", null,
                    this,AudioService.class
            );
            intent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("quavonix.arabic.ws.broadcast.STATE_CHANGED");
            audioFilter.addAction("quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("quavonix.arabic.ws.broadcast.POSITION_CHANGED");
            audioFilter.addAction("quavonix.arabic.ws.broadcast.TRACK_CHANGED");
            audioFilter.addAction("quavonix.arabic.ws.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("quavonix.arabic.ws.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("quavonix.arabic.ws.Radio61827.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("quavonix.arabic.ws.Radio61827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("quavonix.arabic.ws.Radio61827.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("quavonix.arabic.ws.Radio61827.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("quavonix.arabic.ws.Radio61827.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        updatePlaybackUi();
    }
    /**
     * Writes the dialog, menu and title state that onCreate reads back. The scroll offset is taken
     * from the live view only while the dialog is showing; otherwise no TrackInfoScrollY is
     * written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds and unregisters the receivers. It also forgets
     * cached views and stops the refresh progress.
     */
    @Override
	protected void onStop() {
		super.onStop();
        if (playlistExpandable && !Radio61827_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
		if (serviceBound) {
			unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
		}
		if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
		if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
	}
    /**
     * Layout the base class uses when it sets the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * A swatch of -1 leaves the controls background alone. The body text colour always goes to
     * applyThemeColor, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchBodyTextColor) {
        if (swatchColor != -1) {
			toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(swatchBodyTextColor);
	}
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Updates the controls from AudioService broadcasts. Every action is ignored unless the
	 * service holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
                return;
            if ("quavonix.arabic.ws.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("quavonix.arabic.ws.extra.STATE");
                intent.getIntExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; Enum.valueOf throws for null
                // or any other text.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);

                switch (state) {
                    // Paused keeps the time visible but blinking; Playing restarts polling through
                    // updatePlaybackUi and stops the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Preparing shows the new title and the pause button and resets the time to
                    // 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Stopped resets progress and buttons, and blanks the title unless it already
                    // shows no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Each state change redraws the rows so their state marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // A missing position extra counts as 0.
            if ("quavonix.arabic.ws.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("quavonix.arabic.ws.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text is blanked while the service is
                // stopped and the title is not already no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if ("quavonix.arabic.ws.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // An error replaces the title with its message when one is given.
            if ("quavonix.arabic.ws.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("quavonix.arabic.ws.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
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
			}
			else if ("quavonix.arabic.ws.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Applies results from Radio61827_PlaylistManager. Loaded and expanded lists replace the
	 * activity's playlist, with repeat reset to OFF and shuffle kept. A failed load starts
	 * expansion, and both expansion results and expansion errors end the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent arg) {
            final String action = arg.getAction();
            if ("quavonix.arabic.ws.Radio61827.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no list or
                // holds the old one, so the service should follow the new object.
                boolean samePlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))
                );
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read while the old playlist is still in place, so its shuffle mode carries over.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio61827_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is written back through savePlaylist.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkController != null)
                                    blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("quavonix.arabic.ws.Radio61827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpansion();
            }
            else if ("quavonix.arabic.ws.Radio61827.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a load, without saving here, because the expansion request
                // already asked the manager to save.
                boolean samePlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))
                );
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio61827_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            }
            else if ("quavonix.arabic.ws.Radio61827.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("quavonix.arabic.ws.Radio61827.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = arg.getStringExtra("quavonix.arabic.ws.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws; of
                    // the statuses, only ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
	}

    /**
     * Background pass that brings cache entries in line with the playlist and the service. It
     * returns whether any entry changed, and onPostExecute then redraws the rows. All data is read
     * through radio, and the loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Radio61827 radio;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean itemsChanged = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                // onWifi decides whether a cached file may count as usable, and onMobile whether
                // queued entries are queued again.
                boolean onWifi = NetworkState.isCacheAvailable();
                boolean onMobile = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean samePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When another list is playing, the empty item keeps any row from matching as
                    // current.
                    AudioItem currentTrack = (samePlaylist) ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = radio.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = (item.isSameAs(currentTrack));
                            if (radio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                // A pinned entry stays pinned only with readable storage and
                                // its cached file present; otherwise it is unpinned.
                                if (cacheItem.flagged) {
                                    boolean canCache;
                                    if (onWifi && radio.audioCacheService != null) {
                                        canCache = (cacheItem.filename != null && cacheItem.filename.length() > 0
                                            && new File(radio.audioCacheService.getItemPath(cacheItem.filename)).exists()
                                        );
                                    }
                                    else {
                                        canCache = false;
                                    }
                                    if (!canCache) {
                                        radio.audioCacheService.setItemFlag(uri, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry becomes pinned if its file is usable and
                                    // is reset to NONE otherwise; either way it counts as a
                                    // change.
                                    boolean canCache;
                                    if (onWifi && radio.audioCacheService != null) {
                                        canCache = (cacheItem.filename != null && cacheItem.filename.length() > 0
                                            && new File(radio.audioCacheService.getItemPath(cacheItem.filename)).exists()
                                        );
                                    }
                                    else {
                                        canCache = false;
                                    }
                                    if (canCache) {
                                        radio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // While downloads are allowed, queued entries are queued again,
                                // but only for downloadable non-live items.
                                if (onMobile && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // Playing or streaming marks left on any row other than the
                                    // service's current track become STOPPED.
                                    if (!samePlaylist || !isCurrentTrack) {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        itemsChanged = true;
                                    }
                                }
                            }
                            // The current row takes its mark from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, unchanged when stopped.
                            if (samePlaylist && isCurrentTrack) {
                                CacheItem.CacheState state;
                                AudioCacheService cache = radio.audioCacheService;
                                if (radio.audioService.isPlaying()) {
                                    state = (radio.audioService.isStreaming())
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                    cache.setItemStatus(uri, state);
                                    itemsChanged = true;
                                }
                                else if (radio.audioService.isPaused()) {
                                    cache.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only pinning is reconciled. Pinned entries with
                    // usable files and entries in other states are skipped, and any entry that is
                    // unpinned, pinned or reset counts as a change.
                    int listSize = radio.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    boolean canCache;
                                    if (onWifi && radio.audioCacheService != null) {
                                        canCache = (cacheItem.filename != null && cacheItem.filename.length() > 0
                                                && new File(radio.audioCacheService.getItemPath(cacheItem.filename)).exists());
                                    }
                                    else {
                                        canCache = false;
                                    }
                                    if (!canCache) {
                                        radio.audioCacheService.setItemFlag(uri, false);
                                    }
                                    else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canCache;
                                    if (onWifi && radio.audioCacheService != null) {
                                        canCache = (cacheItem.filename != null && cacheItem.filename.length() > 0
                                            && new File(radio.audioCacheService.getItemPath(cacheItem.filename)).exists());
                                    }
                                    else {
                                        canCache = false;
                                    }
                                    if (canCache) {
                                        radio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                itemsChanged = true;
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                AudioCacheService cache = radio.audioCacheService;
            }
            return itemsChanged;
        }
        @Override
        protected final void onCancelled() {
        }
        /**
         * Redraws only when the task finished uncancelled, something changed and the list still
         * exists.
         */
        @Override
        protected final void onPostExecute(Boolean itemsChanged) {
            if (!isCancelled()) {
                if (itemsChanged && radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A row tap plays the tapped position; negative positions such as RecyclerView.NO_POSITION are
     * ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

}
