/*
 * Shows a playlist of radio tracks and drives playback through a bound AudioService, updating its
 * controls from local broadcasts the service sends. onCreate builds the playlist directly from
 * resource arrays, or asks Radio61822_PlaylistManager to load or expand it; the manager's
 * broadcasts then install the result, refresh the list adapter and hand the playlist to the
 * service. onStart binds the service and registers three local receivers, and onStop saves an
 * expandable playlist, unbinds and unregisters them, so service-driven UI work happens only
 * between those two calls. Context-menu rows lead to a track-info dialog pair (a spinner, id 3,
 * then details, id 2), sound-setting behind permission checks, sharing and cache actions. Shuffle
 * and repeat choices are stored in shared preferences and applied to both the local and the
 * service playlist.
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
 * Acts as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so the AudioListAdapter created in refreshList reports taps and
 * long-presses back here as a row index.
 */
public class Radio61822 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Static, so one checker instance serves every instance of this activity; only
     * isParentReachable consults it, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet resolved; onCreate replaces it with the accent color, which the share
     * actions later pass to ColorUtils.getColorName for their fallback text.
     */
    int themeColor = -1;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * These trackInfo* fields hold the content of the details dialog (id 2) between the fetch that
     * fills them and onPrepareDialog that displays them; onSaveInstanceState writes each one and
     * onCreate reads them back, so an open dialog survives recreation with the same text and
     * scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while the spinner dialog (id 3) is waiting on a fetch for this item; it is saved as
     * a parcelable, and onCreate treats its presence as a fetch in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, if any; the spinner's cancel listener and onDestroy cancel it, and
     * each completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the details dialog should be on screen; the OK button and cancel listener clear
     * it so recreation does not bring the dialog back.
     */
    boolean showingTrackInfo;
    /**
     * The last live-stream URL whose status fetch failed with code -1 or -3; isDifferentHtml
     * compares against it so that URL is not fetched again. volatile makes a write from any thread
     * visible to the next read.
     */
    volatile String lastBadHtml;
    /**
     * Set only by the connection callback; serviceBinding marks a bind already requested so
     * onStart does not bind twice, and onStop resets both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    private PlayerType playerMode = PlayerType.STREAM;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Reused by showToast so a new message replaces the text of the one already showing instead of
     * queuing another toast.
     */
    private Toast toast = null;
    private Radio61822.CacheSyncTask cacheSyncTask;
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    /**
     * Records that the refresh spinner should be showing while the menu item does not exist yet;
     * onCreateOptionsMenu consumes it, and it is saved across recreation.
     */
    private boolean refreshProgressActive;
    private PlaylistLoader pendingCacheTask;
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when there is none; the
     * service connection or refreshList plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the tracks are not stored as app resources and must be loaded or expanded by the
     * playlist manager; it decides the refresh menu item and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both playlist and service exist; onCreate clears it, and
     * it is reset whenever a play is issued on its behalf.
     */
    private boolean pendingAutoPlay;
    private int toolbarColor;
    /**
     * Placeholder start values; applyThemeColor, run by onCreate with -1, replaces both before any
     * view is tinted.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarIconColor = -536870913;
    /**
     * Whether the options menu keeps the refresh item; only an expandable playlist sets it, and it
     * is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Pending sound request: code 1, 2 or 3 for ringtone, notification or alarm, and the playlist
     * row it applies to; both are -1 when nothing is pending and persist across the settings
     * screen and the permission dialog.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;
    private boolean retainingInstance;
    /**
     * Last text written to the track title view; kept even when the view is missing so onCreate
     * can restore it after recreation.
     */
    private String statusText;
    /**
     * Feature switches for the context menu: the three sound options start disabled, so
     * onCreateContextMenu and onContextItemSelected skip them, while sharing is on from a row and
     * from the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Next visibility the blink runnable applies to the elapsed-time text; each run flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; the fetch callbacks use it to touch dialogs and fields safely.
     */
    private final Handler handler = new Handler();
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to ServiceBinder and its serviceRef read; the null checks that
            // follow guard against that reference yielding no service.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // Refreshes the title, time and buttons first; refreshPlaybackUi does nothing unless
            // the service is already on this playlist.
            refreshPlaybackUi();
            // A service paused on this playlist starts the time-text blinking here, matching what
            // a Paused broadcast would do if the activity had been listening then.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this activity's playlist without auto-starting; a
                // service on a different playlist keeps its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // When both describe the same playlist, the service's instance is adopted so
                    // the activity and service share one current index and playback state, and the
                    // adapter is repointed to it.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A track from the launching intent takes precedence over pendingAutoPlay; both
                // are cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference remains until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Opens the shared cache file before loading this activity's own cache file; the order
            // matters because the second call works on the service already opened.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.open("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio61822_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Drops any pending playlist loader tied to the cache service that just went away.
            pendingCacheTask = null;
        }
    };
    /**
     * Each run toggles the elapsed-time text between visible and invisible, so the time flashes
     * while paused; Stopped, Preparing and Playing broadcasts stop the timer and force the text
     * visible again.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(Radio61822.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio61822.this.blinkVisible = !Radio61822.this.blinkVisible;
            }
        }
    });
    /**
     * Shows the service position in the seek bar and time text, with -1 meaning no position and
     * shown as 0:00, and reposts itself every 1000 ms only while the service reports playing, so
     * the loop ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Result path for live-stream status: it clears the fetch state at once, then on the UI thread
     * removes the spinner (id 3), fills the trackInfo fields and shows the details dialog (id 2),
     * whose onPrepareDialog copies the fields into views.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats data) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";

                    // With no data, or the shared empty stats instance, only the item title is
                    // shown and the status section stays empty, which hides it in the dialog.
                    if (data == null || data == StreamStats.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        // Report the status of the station.
                        String lineSeparator = System.getProperty("line.separator");

                        // The song title goes below the station name after a blank line; for a
                        // station "News" playing "Song" the title becomes "News", two line
                        // separators, then "Song".
                        String name = item.title;
                        if (data.getSongTitle().length() > 0) {
                            name += lineSeparator + lineSeparator + data.getSongTitle();
                        }
                        trackInfoTitle = name;

                        String status = "";

                        // Get whether it is online or not
                        int online = data.status;
                        // Any nonzero status counts as online; only 0 selects the offline text.
                        if (online != 0) {
                            // Station is online
                            status += getString(R.string.metadata_status_online);
                        } else {
                            // Station is offline
                            status += getString(R.string.metadata_status_offline);
                        }

                        // The status block is five lines in fixed order: online state, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, each
                        // formatted from a string resource.
                        status += lineSeparator;

                        // Get current number of listeners
                        status += getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners);

                        status += lineSeparator;

                        // Reports the peak number of listeners
                        status += getString(R.string.metadata_peak_listeners, data.peakListeners);

                        status += lineSeparator;

                        // Get the maximum allowed listeners
                        status += getString(R.string.metadata_max_listeners, data.maxListeners);

                        status += lineSeparator;

                        // Report the average bit rate for this stream
                        status += getString(R.string.metadata_bitrate, data.bitrate);

                        shoutcast = status;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Stream info never has artist, album or year, so those sections are emptied
                    // and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog(2) makes onPrepareDialog fill the inflated view from the fields
                    // set just above, so they must be assigned before this call.
                    showDialog(2);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored, so a tap that the adapter cannot resolve to a row starts
        // nothing.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each menu entry carries the action as its group id and the row position as its item id,
     * which onContextItemSelected reads back; group 6 is track info, 1 to 3 the sound types and 4
     * sharing. Nothing is added for an invalid position.
     */
    @Override public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone option also requires telephony hardware, as reported by hasPhone.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio61822_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the system write-settings screen opened by
     * requestWriteSettingsPermission; if writing is now allowed the stored sound request moves on
     * to the storage check, otherwise it is dropped. The base class still receives every result.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override public void onClick(View target) {
        if (target != null) {
            int id = target.getId();

            // Play hands this playlist to the service and sends its play action with the
            // playlist's current index, or 0 without a playlist, and the same player type 3 used
            // throughout this class.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                Intent serviceIntent = null;

                // When the service plays this playlist it moves tracks itself; otherwise only the
                // local cursor moves and the list is redrawn so the highlighted row changes
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio61822.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                Intent serviceIntent = null;

                if (isPlayingThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio61822.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, with a toast naming the new state.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
                // the mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Item id -1 carries no row position, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info only records the item and shows the spinner; onPrepareDialog for id 3 starts
        // the actual fetch from trackInfoItem.
        if (groupId == 6) {
            // Show the track info of the selected item.
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    trackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 3 each need system-settings write access first, then storage permission;
        // both steps record the request code and row so the flow can resume after the user leaves
        // for a permission screen. The item is consumed even when the feature is off.
        switch (groupId) {
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            }

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            }

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            }

            // Sharing builds a plain-text send intent from the row's item; a missing item or
            // playlist shows a toast and nothing is sent.
            case 4: {
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String nowPlaying = buildNowPlayingText(selected);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, ColorUtils.getColorName(this, themeColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                return true;
            }

            // Downloads a non-live, downloadable item and plays it when ready. The play intent
            // carries the track index, playlist id, manager prefix, optional title and a nested
            // pending intent that reloads the playlist file, so the service can rebuild the
            // playlist even if this activity is gone.
            case 11: {
                // Download the item and play it when it is ready.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each pending intent gets a fresh request code; extras are not part of
                        // intent matching, so reusing a code with the same action could return an
                        // older PendingIntent carrying stale extras such as a different track
                        // index.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("quavonix.arabic.ws.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio61822_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("quavonix.arabic.ws.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio61822_PlaylistManager.createLoadIntent(this, "Radio61822_playlist.json");
                        playIntent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service downloads directly; otherwise a DOWNLOAD intent
                        // with the autoplay extras starts the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.download(selected.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("quavonix.arabic.ws.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        // Leaves the switch to the shared tail below; only this case, 14 and 15
                        // reach it.
                        break;
                    }
                }
                return true;
            }

            // Queues a download without playback: through the bound cache service if there is one,
            // otherwise by starting the service with AUTOPLAY false. Live or non-downloadable
            // items are ignored.
            case 12: {
                // Download the item without playing it.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(selected.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("quavonix.arabic.ws.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }

            // Cancelling needs a bound cache service; without one the request is silently
            // consumed.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                return true;
            }

            // Both ids simply play the chosen row.
            case 14:
            case 15: {
                playTrack(itemId);
                break;
            }

            // Pause applies only when this row is the service's current track on this playlist;
            // other rows are ignored.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            }

            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            }

            // Resets progress: the current track on this playlist seeks to 0 and, with a bound
            // cache, its stored progress is cleared; any other row is reset only through the cache
            // service. The list is redrawn only if something was reset.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }

            // Deletes the cached file through the bound cache service, or through a DELETE intent
            // to the cache service when it is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(selected.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("quavonix.arabic.ws.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("quavonix.arabic.ws.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Records the request code and row, then acts: without storage permission it shows a rationale
     * dialog or asks the system directly, and the answer arrives in onRequestPermissionsResult
     * under the same code; with permission it applies the sound at once and clears the pending
     * state. For example code 2 with row 5 sets row 5 as the notification sound.
     */
    private void requestStoragePermission(final int requestCode, final int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored request code so onRequestPermissionsResult can
                                // map the answer back to ringtone, notification or alarm.
                                ActivityCompat.requestPermissions(Radio61822.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                            }

                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: {
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Applies the mode to the service and the local playlist, stores its enum name under
     * REPEAT_MODE with a synchronous commit, and toasts only a non-empty message; the options menu
     * passes null, so it changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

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

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio61822_activity_title);

        // The controls layout must be inflated before the buttons below are looked up; an inflated
        // id of -1 lets the inflated root keep the id it has in its own layout.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Initialize the play click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Initialize the pause click listener.
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Initialize the stop click listener.
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Initialize the RecyclerView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's own size does not change with adapter content, which lets RecyclerView skip
        // full relayouts when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Initialize the theme color.
        if (themeColor == -1) {
            themeColor = ColorUtils.getAccentColor(this);
        }

        // Restore the track info states.
        boolean restoreTrackInfo = false;
        // Restores the track-info state and flags saved by onSaveInstanceState; a saved
        // trackInfoItem means a fetch was under way when the activity was destroyed.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoreTrackInfo = true;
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
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the auto-play track number through the intent.
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // Auto-play is read only on a fresh start, so recreation after rotation does not
            // restart the track.
            autoPlayTrack = (savedInstanceState == null) ? startingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // Handle the playlist.
        boolean isBusy = Radio61822_PlaylistManager.isLoadingOrExpanding(this);
        if (!isBusy) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio61822_track_types, R.array.Radio61822_track_files);
            if (playlistExpandable) {
                // The tracks are not stored in the app as resources and therefore have
                // to be loaded or expanded.
                needRefreshAction = true;
                // A fetch in progress or an open info dialog asks for a max age of 0; otherwise a
                // saved playlist file up to 86,400,000 ms, one day, old is accepted.
                loadPlaylist(restoreTrackInfo || showingTrackInfo ? 0 : 86400000L);
            } else {
                // Resource-backed playlists are built here from the four parallel arrays, with
                // repeat OFF and the shuffle mode from getPlaylistMode, which falls back to
                // SEQUENTIAL when neither playlist nor service exists yet.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio61822/radio_playlist_347786_271569_61822";
                expander = expander.fromResources(this, R.array.Radio61822_track_files, R.array.Radio61822_track_titles,
                        R.array.Radio61822_track_descriptions, R.array.Radio61822_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio61822_track_types, R.array.Radio61822_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio61822_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load an ad into the banner view.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // Get the display rotation.
        @SuppressWarnings("deprecation")
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Initialize the UI components with the theme color.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: id 2 inflates the details view once and keeps it in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and id 3 is an indeterminate spinner. Other ids go
     * to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Set the variable so the dialog is not restored next time.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Set the variable so the dialog is not restored next time.
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }

            case 3: {
                ProgressDialog spinner = new ProgressDialog(this);
                spinner.setMessage(getString(R.string.getting_track_info));
                spinner.setIndeterminate(true);
                spinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner aborts the fetch and forgets the item;
                        // removeDialog discards the dialog so the next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = spinner;
                break;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon, or removed when sharing from
        // the menu is off.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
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

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is applied now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any info fetch and drops the service reference so late callbacks find nothing to act
     * on.
     */
    @Override protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        switch (id) {
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(Radio61822.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Saves the scroll position and playback state before asking the manager to expand the
            // playlist again.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // The share text prefers the service's now-playing text, ignoring the "no track" text,
            // and appends the URI of a remote item; without a current service track it uses the
            // local current item, and with no text at all it falls back to the theme color name.
            case R.id.share: {
                String nowPlaying = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }

                if (nowPlaying.length() == 0) {
                    String colorDescription = ColorUtils.getColorName(this, themeColor);
                    nowPlaying = getString(R.string.listening_to, colorDescription);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);

                handled = true;
                break;
            }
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

    /**
     * Saves the list scroll position and playback state on every pause so onCreate and refreshList
     * can restore them.
     */
    @Override protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Each optional section, artist, album, year, stream status and description, is shown
            // only when its text is non-empty, with heading, divider and text switched together;
            // the title falls back to a "no title" string.
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String titleString = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(titleString);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until the newly set description has
                                // been laid out, so the restored offset is not applied to an empty
                                // view.
                                scrollView.post(new Runnable() {
                                    @Override public void run() {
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
                break;
            }

            // Starts the fetch for trackInfoItem: live streams fetch station stats unless their
            // URL last failed, assets are read through an asset file descriptor, and anything else
            // is read as a file path. A null item removes the spinner and shows a toast.
            case 3: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String url = item.uri;
                        boolean different = isDifferentHtml(url);
                        if (different) {
                            trackInfoItem = item;

                            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.DownloadListener() {
                                @Override
                                public void onError(String url, int code) {
                                    // Only codes -3 and -1 mark the URL as failed; other errors
                                    // leave it eligible for another fetch.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                }

                                @Override
                                public void onResult(StreamStats stats) {
                                    showTrackInfo(item, stats);
                                }
                            });
                            trackInfoTask = task;
                            task.execute(new String[]{url});
                        } else {
                            // A URL that failed before skips the network and shows just the item
                            // title and description.
                            showTrackInfo(item, StreamStats.empty());
                        }
                    } else {
                        // Not a live stream.
                        trackInfoItem = item;

                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);

                                            // An empty tag title falls back to the playlist title;
                                            // missing info leaves album, artist and year empty so
                                            // their sections are hidden.
                                            trackInfoTitle = info != null && info.title.length() > 0 ? info.title : item.title;
                                            trackInfoAlbum = info != null ? info.album : "";
                                            trackInfoArtist = info != null ? info.artist : "";
                                            trackInfoYear = info != null ? info.year : "";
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
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String fileName = item.uri;
                                // Assets live under the playlist folder when one is set; folder
                                // "music" with uri "a.mp3" opens "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);

                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            trackInfoTask = task;

                            String fileName = item.uri;
                            task.execute(new String[]{fileName});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Radio61822.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 map to ringtone, notification and alarm, using the row saved before the
     * request; the pending state is cleared after every result, granted or not.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Returning to an expandable playlist refreshes ads and re-runs whichever step the manager
     * last recorded: EXPANDED expands again, SAVED reloads with a one-day max age, and other
     * states do nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio61822_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog view here, since the stored field is only
     * updated at save time; every key written matches one read in onCreate.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service once per start with the START action and player type 3, and registers each
     * receiver only if onStop has cleared it, so repeated starts never double-register.
     */
    @Override protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("quavonix.arabic.ws.audio.action.START", null, this, AudioService.class);
            intent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter("quavonix.arabic.ws.Radio61822.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.arabic.ws.Radio61822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.arabic.ws.Radio61822.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.arabic.ws.Radio61822.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.arabic.ws.Radio61822.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then unbinds
     * and unregisters every receiver; the cached title and seek bar views are dropped so they are
     * looked up again on the next start.
     */
    @Override protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio61822_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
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

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 means none is available, so the controls keep their background; the text
        // color is applied either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Looks up the time view lazily because onCreate does not cache it and onStop does not clear
     * it.
     */
    private void setCurrentTimeText(final String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * With the menu item present the spinner is shown at once; otherwise the request is remembered
     * for onCreateOptionsMenu. For example, expanding during onCreate sets the flag, and the menu
     * built later expands the action view.
     */
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressActive = false;
        } else {
            refreshProgressActive = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshProgressActive = false;
    }

    /**
     * -1 resolves the text color from the toolbar_theme attribute, keeping the previous color when
     * the attribute is missing (resource id 0); the icon color is then derived from the same
     * theme. Play, pause, stop, title and time are tinted with the text color.
     */
    private void applyThemeColor(int textColor) {
        int theme = textColor;

        if (theme == -1) {
            int colorThemeAttributeResID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (colorThemeAttributeResID != 0) {
                theme = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, colorThemeAttributeResID));

                toolbarThemeColor = theme;
            }
        } else {
            toolbarThemeColor = theme;
        }

        toolbarIconColor = toolbarThemeColor;

        int colorThemeAttributeResID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (colorThemeAttributeResID != 0) {
            toolbarIconColor = ThemeUtils.getSelectedColor(
                    ThemeUtils.getThemeStyle(this, colorThemeAttributeResID), toolbarThemeColor);
        }

        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is absent so onSaveInstanceState still has the
        // latest title.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * A fixed file name, unlike the per-activity getPreferences used by savePlaybackState and
     * refreshList, so shuffle and repeat settings are stored in a file separate from the list
     * position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("quavonix.arabic.ws.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of precedence: the local playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be the same
     * object, then stores its enum name under PLAYLIST_MODE and toasts a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The local cursor moves even without a service, but playback needs both a service and an
     * adapter row at that index. trackTitleView is cleared so refreshPlaybackUi, which sets the
     * title only when that view is unknown, writes the new track's title; when not bound, the same
     * intent is reused to bind.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean writeable;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeable = Settings.System.canWrite(this);
        } else {
            writeable = true;
        }

        return writeable;
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no phone; if no telephony manager is returned, a
     * phone is assumed.
     */
    private boolean hasPhone() {
        boolean hasPhone;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            hasPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            hasPhone = true;
        }
        return hasPhone;
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameResID;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameResID = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                nameResID = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                nameResID = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(nameResID);
    }

    /**
     * Requires mounted external storage, a playlist and a valid row; live streams are refused, and
     * ringtones are refused without a phone. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type, and reports back through SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int position, int type) {
        String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position)
                        ? playlist.getItem(position) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("quavonix.arabic.ws.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeMessage = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeMessage);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * False for null or for the URL that last failed, so only a new, non-null URL triggers a
     * network fetch.
     */
    private boolean isDifferentHtml(String html) {
        boolean different = html != null && !html.equals(lastBadHtml);

        return different;
    }

    /**
     * Lower-cases the fixed type and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        String eventName = "Radio";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Seeds the manager's current playlist with this playlist's path, source, modes and owner,
     * then passes the four resource array ids and the file name; SAVE_AFTER_EXPANDING makes the
     * manager save the result, and PLAYLIST_EXPANDED hides the spinner shown here.
     */
    private void expandPlaylist() {
        Intent expanderIntent = new Intent("quavonix.arabic.ws.Radio61822.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio61822_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio61822/radio_playlist_347786_271569_61822";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio61822_PlaylistManager.setCurrentPlaylist(expander.build());

        expanderIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio61822_track_files);
        expanderIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio61822_track_titles);
        expanderIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio61822_track_descriptions);
        expanderIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio61822_track_types);
        expanderIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME",
                "Radio61822_playlist.json");
        expanderIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);

        updateRefreshMenu();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
     * saved listIndex. A pending auto-play runs only when the service is stopped, or paused on
     * another playlist; with autoPlayTrack 3 and a stopped service, track 3 plays and the value
     * resets to -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio61822));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Load the list index.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a playlist or service the auto-play flags are kept, so onServiceConnected can
        // act on them later.
        if (playlist != null && audioService != null) {
            // Play the autoplay track number, if there is one.
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's playback
     * state name and current index, in this activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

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
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("quavonix.arabic.ws.Radio61822.PlaylistManager.action.LOAD",
                null, this, Radio61822_PlaylistManager.class);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61822_playlist.json");
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("quavonix.arabic.ws.Radio61822.PlaylistManager.action.SAVE",
                null, this, Radio61822_PlaylistManager.class);

        saveIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61822_playlist.json");
        // The manager reads the static current playlist, so it has to be set before the save
        // request starts.
        Radio61822_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * True only when a service is bound and its playlist is the same playlist as this activity's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Acts only when the service plays this playlist: the title is written only if no title view
     * is cached yet, the time shows the position or 0:00, the progress loop starts while playing,
     * and the play or pause button is chosen.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    String currentText = currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00";
                    setCurrentTimeText(currentText);

                    if (audioService.isPlaying() && timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing this playlist; any other case shows play.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The title gets its non-empty details in parentheses in the order artist, album, year; "Song"
     * with artist "A" and year "1999" becomes "Song (A, 1999)". Remote items append a space and
     * their URI, and a missing title falls back to the URI. The result is always wrapped in the
     * listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    String details = "";

                    details += "(";
                    if (haveArtist) {
                        details += artist;
                        if (haveAlbum) {
                            details += ", ";
                            details += album;
                        }
                        if (haveYear) {
                            details += ", ";
                            details += year;
                        }
                    } else if (haveAlbum) {
                        details += album;
                        if (haveYear) {
                            details += ", ";
                            details += year;
                        }
                    } else if (haveYear) {
                        details += year;
                    }
                    details += ")";
                    title += " " + details;
                }

                if (item.isRemote()) {
                    nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    nowPlaying = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    private void showToast(String message) {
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
     * Records the request, then on confirmation opens the system write-settings screen for this
     * package with request code 50, which onActivityResult uses to continue; declining or
     * cancelling clears the pending state.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = position;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:quavonix.arabic.ws"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                    }

                    default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        // Both buttons share one listener, which tells them apart by the which argument.
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Makes sure the audio service's playlist matches the given playlist and
     * keeps its current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service playlist that is not equal to this one but is the same playlist passes its
        // position on: the service index is kept if it still points at the service's current item,
        // otherwise that item is searched in the new list by identity, then by URI. A different
        // playlist ends the call without touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            trackIndex = newPlaylist.indexOf(serviceItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied so the new list shows the same playing or
                // paused state before it replaces the service's playlist.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Background reconciliation of each item's cache entry with the files on disk and, when a
     * service exists, with the player's state; it returns whether anything changed, and
     * onPostExecute redraws the list only for a changed, uncancelled run.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio61822 radio;

        @Override
        protected Boolean doInBackground(Void... params) {

            boolean changed = false;

            // Sync the cache states of the items in this activity's playlist.
            if (radio.playlist != null) {
                if (radio.audioCacheService != null) {
                    // Storage and download availability are read once before the loop; the loop
                    // checks isCancelled on every item so cancelling in onStop stops it early.
                    boolean hasCache = NetworkState.isCacheAvailable();
                    boolean canDownload = NetworkState.isDownloadAllowed();
                    if (radio.audioService != null) {
                        boolean playlistIsActive = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                        AudioItem audioItem = playlistIsActive ? radio.audioService.getCurrentItem() : AudioItem.empty();
                        int itemCount = radio.playlist.size();

                        for (int i = 0; i < itemCount && !isCancelled(); i++) {
                            AudioItem item = radio.playlist.getItem(i);
                            if (item != null) {
                                // Get the URI for this audio item.
                                String uri = item.uri;

                                boolean currentItem = item.isSameAs(audioItem);

                                if (radio.audioCacheService.hasItem(uri)) {
                                    CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                    // A flagged entry whose file is gone is unflagged; a
                                    // DOWNLOADED entry is flagged when its file exists and reset
                                    // to NONE otherwise. A file counts as present only when
                                    // storage is available and the entry has a non-empty file
                                    // name.
                                    if (cacheItem.flagged) {
                                        // Uncache the item if its cached file no longer exists.
                                        boolean cachedFileExists = hasCache && radio.audioCacheService != null &&
                                                (cacheItem.filename != null) && (cacheItem.filename.length() > 0) &&
                                                new File(radio.audioCacheService.getItemPath(cacheItem.filename)).exists();

                                        if (!cachedFileExists) {
                                            radio.audioCacheService.setItemFlag(uri, false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // The file is already downloaded. Make sure the file still exists.
                                        boolean cachedFileExists = hasCache && radio.audioCacheService != null &&
                                                (cacheItem.filename != null) && (cacheItem.filename.length() > 0) &&
                                                new File(radio.audioCacheService.getItemPath(cacheItem.filename)).exists();
                                        if (cachedFileExists) {
                                            radio.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }

                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // Queued entries are queued again when downloads are allowed
                                    // and the item is downloadable and not live; entries marked
                                    // PLAYING or STREAMING that are not the active current item
                                    // are set to STOPPED.
                                    if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                                            // Requeue queued items that can be cached.
                                            radio.audioCacheService.queueDownload(item.uri);
                                        }
                                    } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                            (!playlistIsActive || !currentItem)) {
                                        // This item is marked as playing but is not the current item.
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }

                                // The current item of the active playlist mirrors the player:
                                // STREAMING or PLAYING while playing, PAUSED while paused.
                                if (playlistIsActive && currentItem){
                                    // Keep the current item's cache state in line with the player.
                                    if (radio.audioService.isPlaying()) {
                                        if (radio.audioService.isStreaming()) {
                                            radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (radio.audioService.isPaused()) {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a service only the file checks run; playback states are left as
                        // they are.
                        int itemCount = radio.playlist.size();

                        for (int i = 0; i < itemCount && !isCancelled(); i++) {
                            boolean hasCacheFile;
                            AudioItem item = radio.playlist.getItem(i);
                            if (item != null) {
                                // Get the URI for this audio item.
                                String uri = item.uri;

                                if (radio.audioCacheService.hasItem(uri)) {
                                    CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                    if (cacheItem.flagged) {
                                        // Uncache the item if its cached file no longer exists.
                                        hasCacheFile = hasCache && radio.audioCacheService != null &&
                                                (cacheItem.filename != null) && (cacheItem.filename.length() > 0) &&
                                                new File(radio.audioCacheService.getItemPath(cacheItem.filename)).exists();
                                        if (!hasCacheFile) {
                                            radio.audioCacheService.setItemFlag(uri, false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // The file is downloaded. Make sure the file still exists.
                                        hasCacheFile = hasCache && radio.audioCacheService != null &&
                                                (cacheItem.filename != null) && (cacheItem.filename.length() > 0) &&
                                                new File(radio.audioCacheService.getItemPath(cacheItem.filename)).exists();
                                        if (hasCacheFile) {
                                            radio.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override protected void onCancelled() {
        }

        @Override protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles service broadcasts only while the service plays this playlist, so updates for
     * another playlist never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("quavonix.arabic.ws.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("quavonix.arabic.ws.extra.STATE");
                intent.getIntExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 0);
                // The STATE extra must be an exact PlaybackState constant name, since valueOf
                // accepts nothing else.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Stopped resets the seek bar and time, shows play, stops the blinking with
                    // the time visible, and blanks the title unless it already shows the "no
                    // track" text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Preparing shows the new title and the pause button with the time reset to
                    // 0:00 before any position arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Paused shows play and starts the blink timer; the next Playing, Preparing or
                    // Stopped broadcast stops it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    }
                }

                // The list is redrawn for every state change so the row highlights and icons
                // follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("quavonix.arabic.ws.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0, shown as 0:00.
                    int position = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("quavonix.arabic.ws.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" string; when the service is stopped and the
                // title shows anything other than that string, the new text is replaced by an
                // empty title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("quavonix.arabic.ws.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("quavonix.arabic.ws.broadcast.ERROR".equals(action)) {
                // Error messages take the place of the track title; a broadcast without a message
                // changes nothing.
                String error = intent.getStringExtra("quavonix.arabic.ws.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("quavonix.arabic.ws.Radio61822.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to hand over is decided before the field is replaced, comparing the
                // service playlist against the old one; the shuffle mode is likewise read from the
                // old playlist so it carries over, while repeat is reset to OFF.
                boolean syncAudioPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio61822_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    // A freshly loaded playlist is saved back through the manager; the expanded
                    // case below skips this because SAVE_AFTER_EXPANDING already saves it.
                    savePlaylist();
                    if (syncAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    // Restarts blinking when the service is paused on the newly installed
                    // playlist, since no Paused broadcast will arrive for it.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("quavonix.arabic.ws.Radio61822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A file that could not be loaded, for example one older than the requested max
                // age, is rebuilt by expansion.
                expandPlaylist();
            } else if ("quavonix.arabic.ws.Radio61822.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncAudioPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio61822_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    if (syncAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("quavonix.arabic.ws.Radio61822.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("quavonix.arabic.ws.Radio61822.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusProp = intent.getStringExtra("quavonix.arabic.ws.PlaylistManager.extra.STATUS");
                if (statusProp != null) {
                    // Only an expansion error hides the spinner; saving and loading errors leave
                    // the UI unchanged.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusProp);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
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
    }
}
