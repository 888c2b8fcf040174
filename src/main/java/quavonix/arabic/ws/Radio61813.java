/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a play/pause/stop bar above the list. The track list comes from one of two places. onCreate
 * either builds it from resource arrays or asks Radio61813_PlaylistManager to load a saved JSON
 * file. In the second case PlaylistManagerReceiver adopts the result and syncs it into the
 * service. onStart binds the service and registers three local broadcast receivers, and onStop
 * unbinds and unregisters them, so service calls and UI updates from broadcasts happen only
 * between those two calls. Buttons, list taps, the options menu and the context menu send action
 * intents to the service, and its state, position and title broadcasts update the controls. The
 * context menu also covers sharing, a track info dialog filled by background tasks, and setting a
 * track as a ringtone, notification or alarm sound through a write-settings and storage-permission
 * sequence.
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

public class Radio61813 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Codes 1 to 3 do double duty. They are the request codes given to
     * ActivityCompat.requestPermissions, and they are the action values switched on in
     * requestStoragePermission and onRequestPermissionsResult, so each one maps to one
     * RingtoneManager type. REQUEST_WRITE_SETTINGS is the separate code for the system
     * write-settings screen opened with startActivityForResult and matched in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means the accent colour has not been resolved yet. onCreate fills it from ColorUtils only
     * in that case, and the share fallback text names this colour through ColorUtils.getColorName.
     */
    int accentColor = -1;
    /**
     * Pending permission request: permissionRequestCode holds the action (one of the
     * PERMISSION_REQUEST_ constants) and permissionRequestType holds the playlist position of the
     * chosen track. Both are -1 when nothing is pending and are always set or cleared together,
     * because the write-settings and storage-permission steps resume from them after the system UI
     * returns.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * The playlist this screen shows. It is replaced when the playlist manager broadcasts a loaded
     * or expanded playlist. It may also be swapped for the service's own instance when both
     * describe the same playlist, so other code should read this field rather than keep its own
     * reference.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader cacheInfoHolder;

    /**
     * One Toast reused by showToast, so a new mode message replaces the visible one instead of
     * queuing behind it.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarBackgroundColor;
    /**
     * Defaults used until applyThemeColors derives colours from the toolbar theme or from
     * onToolbarSwatchReady.
     */
    private int toolbarIconColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and unbinding. serviceStarting is set just
     * before bindService, so onStart and playTrack do not bind a second time while the connection
     * is still pending. onStop resets both, but only when the service was bound.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags decide which entries onCreateContextMenu adds, and onContextItemSelected checks
     * them again. A selection for a disallowed action falls through to break and is still reported
     * as handled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the share item is pinned to the action bar; when false onCreateOptionsMenu removes
     * it.
     */
    private boolean showShareAction = true;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the track list is expanded by the playlist manager service rather than built
     * directly from resources. It selects the load path in onCreate, triggers a save in onStop and
     * a reload in onRestart, and is kept across recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Phase of the paused-time blink; the BlinkTimer runnable flips it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread. Posting to it
     * moves callbacks from the track info tasks onto the UI thread before they touch views or
     * managed dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int autoPlayTrack = -1;  // If > -1 then track this to autoplay
    /**
     * The refresh action view. It is set only while the options menu contains the refresh item and
     * is null otherwise, which makes startRefreshProgress defer through progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * progressPending records a spinner request made before the menu existed, so
     * onCreateOptionsMenu can replay it. refreshNeeded keeps the refresh item in the menu. Both
     * survive recreation through the saved instance state.
     */
    private boolean progressPending;
    private boolean refreshNeeded;
    /**
     * Playback service binding. On connect it takes the service instance and redraws the controls.
     * It then reconciles the activity's playlist with the one the service holds, and finally runs
     * any autoplay request that was waiting for the service.
     */
    private ServiceConnection playServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service. Later code checks audioService for
            // null before use, so an empty reference leaves the screen acting as if there were no
            // service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // Restores the blinking time display when the service is already paused on this
            // playlist, since no Paused broadcast arrives for a state that existed before binding.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() ==
                    AudioService.PlaybackState.Paused)
                startBlinking();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is handed this screen's playlist
                // with auto start off, so binding alone does not begin playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // If service has no playlist, then initialize it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // If we have an updated playlist, then switch the service over to it
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // Set the player mode of the service's player before rebuilding any
                        // players
                        // Otherwise a mode mismatch error may occur
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Autoplay runs here once if refreshPlaylistAdapter could not run it earlier
                // because the service was not yet bound. An explicit track index from the
                // launching intent wins over the play-first-track request, and both are cleared
                // afterwards so reconnecting does not replay them. For example, AutoPlayTrack=4
                // plays track 4 and resets autoPlayTrack to -1.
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

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps the last instance it was given.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Opens the shared "audio_cache.dat" store first, then asks the service to load this
            // screen's "Radio61813_cache.dat" if it is present.
            audioCacheService.open("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio61813_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Dropping cacheInfoHolder here ties its life to the cache connection.
            cacheInfoHolder = null;
        }
    };
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Blink tick: applies the current phase and then flips it. blinkVisible starts false, so the
     * first tick hides the time, the second shows it, and so on. stopBlinking forces the view back
     * to visible so stopping never leaves it hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
     * Polls the service once a second while it plays. A position of -1 means no position is known
     * and shows as "0:00"; any other value is formatted by TimeFormatter and also moved onto the
     * seek bar when one exists. The runnable reposts itself only while isPlaying() is true, so the
     * loop ends on its own when playback stops or pauses, and refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Track info dialog contents. They are fields rather than locals because onPrepareDialog reads
     * them when dialog 2 is shown. onSaveInstanceState also stores them, so the dialog can be
     * rebuilt with the same text and scroll offset after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the track whose info is being fetched while progress dialog 3 is up, and
     * pendingTask is the background task doing the fetch. Both are cleared when the result is
     * delivered or the dialog is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * URL of the last live stream whose statistics request failed with code -1 or -3. It is
     * written from the StreamInfoTask error callback, hence volatile. A matching URL makes
     * onPrepareDialog skip the network request and show the info with empty statistics.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be visible; set before showDialog(2) and cleared by the
     * dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Shuffle mode sources in priority order: the activity's playlist, then the service's mode,
     * and finally SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }
    /**
     * Redraws the playback bar only when the service holds this screen's playlist. The title is
     * set only when trackTitleView is null, which happens after onStop or playTrack clear it, so a
     * normal refresh keeps a title set by broadcasts. A position of -1 shows "0:00", and the
     * once-a-second updater starts when playback is running.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String sPosition = "0:00";
                if (position != -1) {
                    sPosition = TimeFormatter.format(position);
                }
                setCurrentTimeText(sPosition);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // Runs in both branches, so the buttons follow the service's playing flag even when it
            // has no current track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    /**
     * Request to start the first track once both the playlist and the service are ready.
     * refreshPlaylistAdapter or the service connection consumes it and resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Expanding the refresh action view is how the progress indicator is shown. Before
     * onCreateOptionsMenu has run there is no item yet, so the request is remembered and replayed
     * there.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }
    /**
     * Collapses the action view if present and always clears the deferred request, so a stop
     * issued before the menu exists cancels an earlier start.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }
    /**
     * Set when the system asks for a retained non-configuration instance and cleared on the next
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Treats a device as having telephony unless a TelephonyManager exists and reports
     * PHONE_TYPE_NONE; a missing manager counts as telephony present. The result gates the
     * ringtone menu entry and the ringtone check in setMediaAs.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }
        return hasTelephony;
    }
    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the result is
     * true. From then on it is whatever Settings.System.canWrite reports for this app.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check the settings
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }
        return canWrite;
    }
    /**
     * App-wide preference file that holds the shuffle and repeat modes under "PLAYLIST_MODE" and
     * "REPEAT_MODE". The list position and playback state go to getPreferences instead, which is
     * private to this activity.
     */
    private SharedPreferences getPreferencesForApp() {
        SharedPreferences prefs = getSharedPreferences("quavonix.arabic.ws.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }
    /**
     * Compares playlists only. It is true when the service exists and its playlist is the same
     * playlist as this screen's, whether or not audio is playing right now. Most UI updates and
     * the whole service broadcast receiver are gated on it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stores the first fully visible row, the playback state name and the current index in this
     * activity's preferences; refreshPlaylistAdapter reads "listIndex" back to restore scrolling.
     * NO_POSITION, returned when no row is completely visible, is stored as 0. commit() writes
     * synchronously, so the values are on disk before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Save index of first visible track
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Get playlist values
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
     * The playlist reaches the manager through a static setter rather than the intent.
     * setCurrentPlaylist therefore has to be called before startService for the SAVE action to see
     * the right playlist. The file name tells the manager where to write.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("quavonix.arabic.ws.Radio61813.PlaylistManager.action.SAVE", null, this,
                Radio61813_PlaylistManager.class);
        playlistIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61813_playlist.json");
        Radio61813_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Plays the track at the given list position. The playlist index moves even when no adapter
     * item exists, but the service is contacted only when the adapter has an item there and the
     * service is known. The playlist is installed in the service before the PLAY intent is sent,
     * so TRACK_INDEX refers to it.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);    // use shuffle mode previously set in playlist
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached view makes refreshPlaybackUi look it up again and set the new
            // now-playing title.
            trackTitleView = null;
            // When not yet bound, the play intent also serves for binding, and onServiceConnected
            // then redraws the controls. refreshPlaybackUi is therefore called directly only when
            // already bound.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }
    private String statusText;
    private void setTrackTitle(String trackTitle) {
        // statusText keeps the last title so onSaveInstanceState can restore it. The view is
        // looked up lazily because onStop clears the cached reference.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }
    private void setCurrentTimeText(String timeText) {
        // Lazy lookup keeps this callable before the controls are inflated; with no view the text
        // is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }
    private void stopBlinking() {
        // Requires the time view to be known. The final setVisibility undoes a blink phase that
        // left the time hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    private void resetProgress() {
        // Moves the seek bar to 0 and shows "0:00", used when playback stops.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    private boolean cachedFileExists(String filename) {
        // Returns false without touching storage when the cache service is not connected or the
        // filename is null or empty. Otherwise it checks that the cache service's path for the
        // file exists on disk.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getItemPath(filename)).exists();
    }
    private static String getEventName() {
        // Lower-cases the type name and adds a suffix: "Radio" becomes "radio_event".
        return "Radio".toLowerCase() + "_event";
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    public void onClick(View view) {
        // Dispatches the playback bar buttons by view id. Play, pause and stop do nothing until
        // the service is bound, because their intents are built from the service's action names
        // and class.
        if(view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play resumes at the playlist's current index, or at 0 without a playlist.
                    // The service is handed this playlist first, so the index refers to it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackPosition = 0;
                    if (playlist != null) {
                        trackPosition = playlist.getCurrentIndex();
                    }
                    intent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", trackPosition);
                    intent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service only when it holds this playlist. Otherwise
                // only the local index moves and the list is redrawn, so the choice takes effect
                // on the next play. Without a playlist the user gets an error toast.
                if (isPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
                if (isPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                // Toggle: SEQUENTIAL turns shuffle on, and any other mode turns it off.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
                // current mode counts as OFF, so the first click selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Attaches the adapter on first use or hands the existing one the new playlist, restores the
     * saved scroll row, and then consumes any autoplay request. Autoplay starts only when the
     * service is stopped or paused on a different playlist, so it never interrupts this playlist.
     * Without a recycler view nothing happens. Without the playlist or the service, the autoplay
     * request is left for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as context, item click listener and context menu listener,
            // which routes taps to onItemClick and long presses to onCreateContextMenu.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio61813));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        int listIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // If autoplay track number was passed via intent extra then play it
                // when the player is stopped, or paused on another playlist
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track request is dropped even when playback could not start, so it
                // is tried at most once here.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // Play the first track when the player is stopped, or paused on another playlist
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }
    @Override
    public void onItemClick(int position) {
        if (position < 0) {               // Only if real track selected
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry stores the track position as its item id and the action as its group id, and
        // onContextItemSelected decodes both. Positions outside the playlist get no entries. The
        // track info entry needs a non-null item, and the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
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
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry the list position from onCreateContextMenu; an id of -1 is not one of
        // those and goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 only records the item and opens progress dialog 3. onPrepareDialog starts the
        // actual lookup, which ties the request to the managed dialog across rotation.
        if (groupId == 6) {                         // Track info on clicked track
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);                  // show progress while loading
                }
            }
            return true;
        }
        Intent intent;
        switch (groupId) {
            // Ringtone, notification and alarm share one flow. If the app may write system
            // settings, the storage permission step runs directly. Otherwise the write-settings
            // screen is requested first, and onActivityResult resumes with the stored action and
            // position.
            case 1:                     // Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_RINGTONE, position);
                        return true;
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                        return true;
                    }
                }
                break;

            case 2:                     // Notification
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, position);
                        return true;
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                        return true;
                    }
                }
                break;

            case 3:                     // Alarm
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_ALARM, position);
                        return true;
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, position);
                        return true;
                    }
                }
                break;

            // Share builds "listening to" text for the long-pressed track and sends it as plain
            // text through ACTION_SEND; a missing playlist or item shows an error toast instead.
            case 4:                     // Share
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = buildListeningText(audioItem);
                            if (message.length() == 0) {
                                // Default to the generic share message if none available
                                message = getString(R.string.listening_to,
                                        ColorUtils.getColorName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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

            // Play from cache, for downloadable tracks that are not live streams. A PendingIntent
            // to the audio service's PLAY action is built carrying the track index, player type,
            // playlist id, manager prefix, title, and a nested PendingIntent that reloads the
            // playlist file. It is given to the cache service, which fires it after downloading.
            // Each PendingIntent gets its own request code from RequestCodes.next().
            case 11:                    // Play from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Create play intent for audio service
                        int requestCode = RequestCodes.next();
                        Playlist playlistCopy = playlist;
                        String trackTitle = audioItem.title;
                        Intent audioServiceIntent =
                                new Intent("quavonix.arabic.ws.audio.action.PLAY", null, this,
                                        AudioService.class);
                        audioServiceIntent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", position);
                        audioServiceIntent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
                        if (playlistCopy != null) {
                            // Add the playlist ID for convenience
                            audioServiceIntent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_ID",
                                    playlistCopy.id);
                        }
                        audioServiceIntent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio61813_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            audioServiceIntent.putExtra("quavonix.arabic.ws.extra.TITLE", trackTitle);
                        }
                        // Create load intent for playlist manager
                        Intent playlistIntent = Radio61813_PlaylistManager.createLoadIntent(this,
                                "Radio61813_playlist.json");
                        audioServiceIntent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                        PendingIntent audioServicePendingIntent =
                                PendingIntent.getService(this, requestCode, audioServiceIntent, 0);
                        if (audioServicePendingIntent != null) {
                            // With a connected cache service the download starts directly;
                            // otherwise the same request goes to AudioCacheService as a DOWNLOAD
                            // intent with autoplay on.
                            if (audioCacheService != null) {
                                // url, use device cache if able, autoplay, use intent to start
                                // service
                                audioCacheService.download(audioItem.uri, false, true,
                                        audioServicePendingIntent);
                            } else {
                                intent = new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("quavonix.arabic.ws.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", true);
                                intent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY_INTENT",
                                        audioServicePendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only if PendingIntent.getService returned null; the item is
                        // still reported as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 12:                    // Cache
                // Queues a download without autoplay, using the same split between a direct call
                // and an intent as play from cache.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("quavonix.arabic.ws.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 13:                    // Cancel download
                // Cancelling needs a connected cache service; otherwise it falls through to break
                // and is reported as handled.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Groups 14 and 15 both start playback of the chosen row.
            case 14:
            case 15:                    // Play now
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:                    // Pause
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing, so they cannot stop a different playlist.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17:                    // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 18:                    // Restart
                // Restart: for the current track of the playing playlist the service seeks to 0
                // and the stored cache progress is reset. For any other track only the stored
                // progress is reset, which needs the cache service. The list is then redrawn so
                // row progress updates.
                if (audioService != null && playlist != null) {
                    boolean doUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        doUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        doUpdate = true;
                    }
                    if (doUpdate) {
                        // Refresh player UI
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:                    // Delete cached data
                // Deletes cached data directly through the connected service, or by sending a
                // DELETE intent when not connected.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("quavonix.arabic.ws.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("quavonix.arabic.ws.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                // Unknown groups go to the superclass; every known group returns true even when
                // its preconditions failed.
                return super.onContextItemSelected(item);
        }
        return true;
    }
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager to load the saved playlist file. maxAgeMillis sets how old the
        // file may be: 0 in onCreate while track info is pending, and 86400000 (24 hours)
        // otherwise.
        Intent playlistIntent = new Intent("quavonix.arabic.ws.Radio61813.PlaylistManager.action.LOAD", null, this,
                Radio61813_PlaylistManager.class);
        playlistIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61813_playlist.json");
        playlistIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }
    private void showPermissionDialog(String message, DialogInterface.OnClickListener callback,
                                      DialogInterface.OnCancelListener onCancel) {
        // Shared explanation dialog. OK and Cancel call the same listener, which tells them apart
        // by the which argument; dismissing with back or an outside touch goes to onCancel.
        AlertDialog dialog = new AlertDialog.Builder(Radio61813.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(onCancel).create();
        dialog.show();
    }
    private void requestWriteSettingsPermission(final int action, final int position) {
        // First step of the set-as flow on devices that need a write-settings grant. It stores the
        // action and position and explains why. On OK it opens the system screen for this package
        // with REQUEST_WRITE_SETTINGS; Cancel or dismissal clears the stored request, so
        // onActivityResult does nothing.
        permissionRequestCode = action;
        permissionRequestType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:quavonix.arabic.ws"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear all permission check flags
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
    }
    private void requestStoragePermission(final int action, final int position) {
        // Second step of the set-as flow. If storage write permission is missing, either an
        // explanation comes before the system request or the request is made directly, and the
        // answer arrives in onRequestPermissionsResult, which reads the stored position. If the
        // permission is already held, setMediaAs runs at once and the stored request is cleared.
        permissionRequestCode = action;
        permissionRequestType = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user sees it,
                // the permission is requested again.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        //Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Radio61813.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear all permission check flags
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        action);
            }
        } else {
            // Permission previously granted
            switch (action) {
                case PERMISSION_REQUEST_RINGTONE:
                    setMediaAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION:
                    setMediaAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM:
                    setMediaAs(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Clear request codes
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    /**
     * Show a toast.
     * @param message the message to display in the toast
     */
    private void showToast(String message) {
        // Null or empty text shows nothing. The single Toast is created on first use and updated
        // in place after that.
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
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String playlistModeText) {
        // Sets the shuffle mode on the activity's playlist and on the service's playlist, which
        // may be the same object. It saves the mode name under "PLAYLIST_MODE" and shows the text
        // only when non-empty; options menu callers pass null and get no toast.
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
        }
        // Save the new player preferences
        SharedPreferences prefs = getPreferencesForApp();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        // Display mode string
        if (playlistModeText != null && playlistModeText.length() > 0) {
            showToast(playlistModeText);
        }
    }
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatModeText) {
        // Like setPlaylistMode but for repeat: the service is told through its setter, the local
        // playlist field is set, and the name is saved under "REPEAT_MODE".
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Save the new player preferences
        SharedPreferences prefs = getPreferencesForApp();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Display mode string
        if (repeatModeText != null && repeatModeText.length() > 0) {
            showToast(repeatModeText);
        }
    }
    private String buildListeningText(AudioItem item) {
        // Formats track details into the listening_to string. With a title, the album, artist and
        // year follow in parentheses, skipping empty ones: title "Song", album "Live", artist "",
        // year "1999" gives "Song (Live, 1999)". Remote items add a space and their URI. Without a
        // title the URI alone is used, and a null item formats an empty string.
        String message = "";
        boolean hasArtistName = false;
        if (item != null && item.title != null && item.title.length() > 0) {
            message = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            hasArtistName = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasAlbum || hasArtistName || hasYear) {
                message += " (";
                if (hasAlbum) {
                    message += album;
                    if (hasArtistName) {
                        message += ", " + artist;
                    }
                    if (hasYear) {
                        message += ", " + year;
                    }
                } else if (hasArtistName) {
                    message += artist;
                    if (hasYear) {
                        message += ", " + year;
                    }
                } else if (hasYear) {
                    message += year;
                }
                message += ")";
            }
            if (item.isRemote()) {
                if (message.length() > 0) {
                    message += " ";
                }
                message += item.uri;
            }
        } else if (item != null &&
                item.uri != null && item.uri.length() > 0) {
            message = item.uri;
        }
        return getString(R.string.listening_to, message);
    }
    private boolean isDifferentFromLastBad(String contentUrl) {
        // True only for a non-null URL that differs from the last failed one; a null URL counts as
        // not different.
        boolean result = false;
        if (contentUrl != null && !contentUrl.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }
    private void showTrackInfo(final AudioItem item, final StreamStats streamStats) {
            // task is done
            pendingTask = null;         // helps with screen rotation
            pendingItem = null;         // helps with screen rotation
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        String extraInfo = "";
                        // StreamStats.empty() is compared by reference, so only that exact
                        // instance counts as no statistics.
                        if (streamStats != null && streamStats != StreamStats.empty()) {
                            String lineSeparator = System.getProperty("line.separator");
                            trackInfoTitle = item.title;
                            if (streamStats.getSongTitle().length() > 0) {
                                trackInfoTitle += lineSeparator + lineSeparator + streamStats.getSongTitle();
                            }
                            // A non-zero status selects the online text.
                            extraInfo = getString(streamStats.status != 0 ? R.string.metadata_status_online :
                                    R.string.metadata_status_offline) + lineSeparator +
                                    getString(R.string.metadata_current_listeners,
                                            streamStats.currentListeners,
                                            streamStats.uniqueListeners) + lineSeparator +
                                    getString(R.string.metadata_peak_listeners,
                                            streamStats.peakListeners) + lineSeparator +
                                    getString(R.string.metadata_max_listeners,
                                            streamStats.maxListeners) + lineSeparator +
                                    getString(R.string.metadata_bitrate,
                                            streamStats.bitrate);
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = extraInfo;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription  = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        isDifferentFromLastBad(item.uri);
                    }
                });
            }
    }
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Installs a new playlist in the service while keeping its current track. When the service
        // already has a different copy of the same playlist, the track index is kept if the item
        // at it matches the service's current item. Otherwise it is looked up by item and then by
        // URI, and an index of -1 is not applied. A service holding another playlist is left
        // untouched. Callers assign playlist = newPlaylist first, so isEqualTo compares the
        // service's copy with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackPosition = servicePlaylist.getCurrentIndex();
                    // A missing index, or an item at it that is not the service's current item,
                    // means the stored index cannot be trusted, so the current item is searched
                    // for in the new list.
                    if (trackPosition == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackPosition),
                                    audioService.getCurrentItem())) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            trackPosition = newPlaylist.indexOf(currentTrackItem);
                            // The URI lookup finds the track when the item objects differ but
                            // point to the same address.
                            if (trackPosition == -1) {
                                trackPosition = newPlaylist.indexOfUri(currentTrackItem.uri);
                            }
                        } else {
                            trackPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackPosition)) {
                        newPlaylist.setCurrentIndex(trackPosition);
                    }
                }
                // The service's state is copied onto the new playlist so the list shows the
                // correct playing or paused marker.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached both when the service had no playlist and after reconciling, so a service
            // without a playlist always receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title used for analytics; it is the same resource as the toolbar title.
        return getString(R.string.Radio61813_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean trackInfoPending;
        // The setup order matters. Controls are inflated and buttons wired before views are looked
        // up. The recycler view and layout manager exist before refreshPlaylistAdapter may run.
        // Saved state is read before the playlist source is chosen, because the track info flags
        // decide the cache age.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio61813_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated controls keep the id declared in the radio_controls layout.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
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
        // Declares that adapter changes do not change the RecyclerView's own size, so it need not
        // re-measure itself on each update.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ColorUtils.getAccentColor(this);
        }
        // Get configuration
        if (savedInstanceState != null) {
            // A saved pendingItem means a track info lookup was running when the activity was
            // destroyed. It counts as pending, so the cached playlist is reloaded with no age
            // allowance.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // Get intent data
        Intent intent = getIntent();
        if (intent != null) {
            // The intent's AutoPlayTrack extra is honoured only on a fresh start. After recreation
            // it is ignored, so rotating the screen does not restart a track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
        }
        autoPlayPending = false;
        // If the manager is not already loading, an expandable playlist is loaded from the saved
        // file and a fixed one is built from resource arrays right away. If it is loading, the
        // result arrives by broadcast, so only the flags are set and the spinner is shown when an
        // expansion is in progress.
        if (!Radio61813_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio61813_track_types,
                    R.array.Radio61813_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Load cached playlist; it expires after 24 hours unless track info is being shown
                long maxAgeMillis;
                if (showingTrackInfo || trackInfoPending) {
                    maxAgeMillis = 0L;
                } else {
                    maxAgeMillis = 86400000L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Initialize playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio61813/radio_playlist_347786_271569_61813";
                // Builds the list from parallel resource arrays of files, titles, descriptions and
                // types, with repeat off and the current shuffle mode.
                Playlist.PlaylistExpander populated = expander.fromResources(this, R.array.Radio61813_track_files,
                        R.array.Radio61813_track_titles, R.array.Radio61813_track_descriptions,
                        R.array.Radio61813_track_types);
                populated.source = Playlist.PlaylistSource.AUTOMATIC;
                populated.shuffleMode = getPlaylistMode();
                populated.repeatMode = Playlist.RepeatMode.OFF;
                populated.ownerClassName = getClass().getName();
                playlist = populated.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio61813_track_types,
                        R.array.Radio61813_track_files);
            }
            if (Radio61813_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Set up ads
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Save screen rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so refreshPlaylistAdapter can restore the scroll row later.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys here must match those read in onCreate. The scroll offset is taken from the live
        // scroll view only while dialog 2 is showing; otherwise the key is left out and onCreate
        // falls back to 0.
        super.onSaveInstanceState(outState);
        View view;
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            view = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        // Binding is guarded, so repeated onStart calls before the connection completes bind only
        // once. The START intent carries player type 3 as an extra.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // Explicitly start the service and send it the player type so it
            // knows which service it is to launch
            Intent audioServiceIntent =
                    new Intent("quavonix.arabic.ws.audio.action.START", null, this,
                            AudioService.class);
            audioServiceIntent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
            bindService(audioServiceIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only when null, and onStop unregisters and nulls them, so each
        // registration pairs with one unregistration. All three use the local broadcast manager,
        // so only broadcasts sent through it within this app arrive.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.arabic.ws.broadcast.STATE_CHANGED");
            // Add other predefined service messages to filter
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET");
            // Add other predefined service messages to filter
            filter.addAction("quavonix.arabic.ws.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "quavonix.arabic.ws.Radio61813.PlaylistManager.broadcast.PLAYLIST_LOADED");
            // Add other predefined service messages to filter
            filter.addAction("quavonix.arabic.ws.Radio61813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.arabic.ws.Radio61813.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.arabic.ws.Radio61813.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.arabic.ws.Radio61813.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Redraws immediately in case the service connection is already up.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Mirror of onStart. It saves an expandable playlist unless the manager is already saving,
        // cancels the cache task, unbinds the service and unregisters all three receivers. It also
        // drops cached views so they are looked up again, and stops the refresh spinner.
        super.onStop();
        if (playlistExpandable) {
            if (!Radio61813_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playServiceConnection);
            serviceBound = false;
            serviceStarting = false;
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
        stopRefreshProgress();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the action bar or removed. The refresh item is kept only when the
        // playlist can be refreshed, and keeping a reference to it lets a spinner request deferred
        // in progressPending start now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            final MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the superclass overload that takes the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for handled items; anything left unhandled, including the shuffle items, is
        // passed to the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Save state in case refresh fails
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // Shuffle items change the mode without a toast but leave handled false, so the
                // superclass also sees the selection.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists to apply them to.
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                // Show share intent so user can send the current track to others
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(
                                    getString(R.string.no_track))) {
                        message = getString(
                                R.string.listening_to,
                                nowPlayingText);
                    }
                    // Also append shareable stream URI
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildListeningText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            ColorUtils.getColorName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    private void expandPlaylist() {
        // Start expansion service
        Intent playlistIntent =
                new Intent("quavonix.arabic.ws.Radio61813.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Radio61813_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio61813/radio_playlist_347786_271569_61813";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio61813_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio61813_track_files);
        playlistIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio61813_track_titles);
        playlistIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio61813_track_descriptions);
        playlistIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio61813_track_types);
        playlistIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61813_playlist.json");
        playlistIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshProgress();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen the grant is checked again. If it was granted
        // and a request is pending, the storage permission step continues with the stored action
        // and position; otherwise the request is cleared.
        switch (requestCode) {

            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 &&
                            permissionRequestType != -1) {
                        requestStoragePermission(permissionRequestCode,
                                permissionRequestType);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the system is retaining an instance across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: onCreateDialog runs once per id until removeDialog, and onPrepareDialog
        // runs on every show. Id 2 is the track info dialog, whose view is kept in trackInfoView
        // for filling and for saving its scroll position. Id 3 is the indeterminate progress
        // dialog shown while info loads; cancelling it cancels the task.
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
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
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling does nothing if no task is pending.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:                        // Default to superclass
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2 it copies the saved track info into the view. Each section's heading, line
        // and text show only when that field is non-empty and are hidden with GONE otherwise. For
        // dialog 3 it starts the fetch for pendingItem, which is why the lookup restarts after
        // recreation.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the no-title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset is applied after the dialog has
                            // laid out its content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // There are three sources of info. Live streams are asked for statistics, assets are
            // read through a file descriptor, and anything else is fetched from its URI. A null
            // pendingItem closes the progress dialog with a toast.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URL that failed before skips the request and shows the dialog with empty
                    // statistics.
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.DownloadListener() {
                            @Override
                            public void onError(String url, int code) {
                                // Only codes -1 and -3 mark the URL as failed; other errors leave
                                // it open for another attempt.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = url;
                                }
                            }

                            @Override
                            public void onResult(StreamStats streamStats) {
                                showTrackInfo(item, streamStats);
                            }
                        });
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamStats.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoCallback fileInfoListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo fileInfo) {
                        // Clears pending state and posts to the handler because the callback may
                        // come from a background thread. An empty file title falls back to the
                        // item's title. With no info at all, only the item's title is shown and
                        // the other fields are emptied.
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    if (fileInfo != null) {
                                        trackInfoTitle = fileInfo.title.length() > 0 ? fileInfo.title : item.title;
                                        trackInfoAlbum = fileInfo.album;
                                        trackInfoArtist = fileInfo.artist;
                                        trackInfoYear = fileInfo.year;
                                    } else {
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                    }
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileInfoListener);
                    pendingTask = assetTask;
                    try {
                        String fileName = item.uri;
                        // The asset path is the playlist folder plus the URI: folder "audio" and
                        // URI "a.mp3" open "audio/a.mp3". A null or empty folder opens the URI as
                        // given.
                        String audioFolder = playlist != null ? playlist.folder : null;
                        String assetPath = audioFolder != null && !"".equals(audioFolder)
                                ? audioFolder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened the dialog is still shown, with the item's
                        // title and description and empty statistics.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, StreamStats.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask remoteTask = new FileInfoTask(fileInfoListener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the progress dialog closes and the user is told.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Radio61813.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int swatch, final int textColor) {
        // Tint the toolbar widgets with the text color as they are normally the accent color
        if (swatch != -1) {
            // A swatch of -1 means no colour was extracted, so the background stays as it is; the
            // text colour is always applied to the playback controls.
            toolbarBackgroundColor = swatch;
            LinearLayout musicBarLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicBarLayout != null) {
                musicBarLayout.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyThemeColors(textColor);
    }
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows, and play hides, only when playback is running and the service holds this
        // playlist; otherwise play shows. Buttons are looked up lazily in case they were not found
        // earlier.
        boolean playingPlaylist = (playing && isPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    private String getRingtoneTypeName(int ringtoneType) {
        // Maps a RingtoneManager type to its display name for error messages; any other type
        // throws IllegalArgumentException.
        int typeResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        String typeName = getString(typeResId);
        return typeName;
    }

    private void setMediaAs(int position, int ringtoneType) {
        // Check for external storage availability
        String state = Environment.getExternalStorageState();
        boolean error = true;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            error = false;
        }
        if (!error) {
            // External storage is present
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("quavonix.arabic.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not available
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Empty grantResults means the request was cancelled. The position comes from
        // permissionRequestType, stored when the request started. Both stored values are cleared
        // after every result, including codes passed on to the superclass.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Let superclass handle
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear request codes
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // When the activity returns from the stopped state, an expandable playlist is refreshed
        // according to the manager's status. An expanded playlist is expanded again, and a saved
        // one is reloaded if it is under 24 hours old.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio61813_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    // Return whether activity is a detail activity
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    private void applyThemeColors(int textColor) {
        // With textColor -1 the icon colour is read from the toolbar theme, keeping the previous
        // value if the theme attribute does not resolve; any other value is used directly. The
        // text colour starts equal to the icon colour and is replaced by the theme's selected
        // colour when the theme resolves. Play, pause, stop, title and time are then tinted.
        if (textColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarThemeResId));
                toolbarIconColor = textColor;
            }
        } else {
            toolbarIconColor = textColor;
        }
        toolbarTextColor = toolbarIconColor;
        int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            toolbarTextColor = ThemeUtils.getSelectedColor(ThemeUtils.getThemeStyle(this, toolbarThemeResId),
                    toolbarIconColor);
        }
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(
                    toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(
                    toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        // These locals shadow the fields of the same name, so the cached views are not changed
        // here.
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarIconColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(toolbarIconColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(
                    toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Reconciles cache records for every track with the files on disk and with the player state,
     * in the background. The activity field must be set before execute(). Without a service only
     * the on-device flag is corrected. With one, queued downloads are restarted, stale playing
     * states become STOPPED, and the current track gets its live status. It returns whether any
     * record changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio61813 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean preferCached = NetworkState.isCacheAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Reset cache statuses based on the state of the player
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, the comparison uses AudioItem.empty(), so
                    // no row counts as the playing one.
                    AudioItem currentAudioItem = playlistIsPlaying ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled() on each item, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String streamUrl = audioItem.uri;
                            boolean isPlayingTrack = audioItem.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.hasItem(streamUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(streamUrl);
                                // A record marked as on the device is cleared when the file is
                                // gone or storage is unreadable.
                                if (cacheItem.flagged) {
                                    // If cache file does not exist then change status to not cached.
                                    if (!(preferCached && activity.cachedFileExists(cacheItem.filename))) {
                                        activity.audioCacheService.setItemFlag(streamUrl, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes on-device only if the file
                                    // exists and storage is readable. Otherwise it drops
                                    // back to NONE.
                                    if (preferCached && activity.cachedFileExists(cacheItem.filename)) {
                                        activity.audioCacheService.setItemFlag(streamUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(streamUrl, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued records restart their download only when downloads are
                                // allowed and the track is downloadable and not live.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!playlistIsPlaying || !isPlayingTrack)) {
                                    activity.audioCacheService.setItemStatus(streamUrl, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state it is left
                            // unchanged by continue.
                            if (playlistIsPlaying && isPlayingTrack) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(streamUrl, newStatus);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the on-device flag is reconciled. Flagged records
                    // stay when caching is available and the file exists; finished downloads gain
                    // the flag under the same test or drop to NONE. Other records are skipped.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String streamUrl = audioItem.uri;
                            if (activity.audioCacheService.hasItem(streamUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(streamUrl);
                                if (cacheItem.flagged) {
                                    if (preferCached && activity.cachedFileExists(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(streamUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (preferCached && activity.cachedFileExists(cacheItem.filename)) {
                                        activity.audioCacheService.setItemFlag(streamUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(streamUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(modified);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean modified) {
            // The list is redrawn only for a completed, uncancelled run that changed something.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onDestroy()  {
        // Cancel pending track info task
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Receives service broadcasts while the activity is started, and ignores all of them unless
     * the service holds this playlist. STATE_CHANGED maps the state name with Enum.valueOf, which
     * throws for a missing or unknown name. It then updates the title, buttons, blinking and
     * progress, and redraws the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("quavonix.arabic.ws.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("quavonix.arabic.ws.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped clears the title unless it already shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused freezes the time display and makes it blink until the next state
                    // change.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("quavonix.arabic.ws.broadcast.POSITION_CHANGED".equals(action)) {
                // Set the progress
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Real text that arrives while the service is stopped
                // and a title is displayed clears the title instead, so a stopped player does not
                // keep showing a track name.
                String nowPlaying = intent.getStringExtra("quavonix.arabic.ws.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() ==
                        AudioService.PlaybackState.Stopped && statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("quavonix.arabic.ws.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignored, the now playing text broadcast is used instead
            } else if ("quavonix.arabic.ws.broadcast.ERROR".equals(action)) {
                // Set status text to error detail
                String message = intent.getStringExtra("quavonix.arabic.ws.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    /**
     * Recognises both ringtone service actions registered in onStart but does no work for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("quavonix.arabic.ws.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's playlist with
     * repeat off and the shuffle mode in force, sync it into the service, and redraw. LOADED also
     * saves the playlist again and restores the paused blink. NOT_LOADED starts an expansion
     * instead. ERROR_EXPANDING stops the refresh spinner, and other statuses are ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quavonix.arabic.ws.Radio61813.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares against the previous
                // playlist; a service with no playlist counts as current. It stays false without a
                // service, which guards the audioService calls below.
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    isCurrentPlaylist = (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the assignment below, so the shuffle mode carries over from the
                // previous playlist.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist =
                        Radio61813_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // Save any updated playlist items
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("quavonix.arabic.ws.Radio61813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("quavonix.arabic.ws.Radio61813.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    isCurrentPlaylist = (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio61813_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("quavonix.arabic.ws.Radio61813.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("quavonix.arabic.ws.Radio61813.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status =
                        intent.getStringExtra("quavonix.arabic.ws.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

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
