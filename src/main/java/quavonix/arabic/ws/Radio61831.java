/*
 * Runs a radio-station screen: it lists a playlist in a RecyclerView, drives playback by binding
 * to AudioService and sending it action intents, and keeps per-item download state in line through
 * AudioCacheService. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by Radio61831_PlaylistManager, whose
 * local broadcasts replace the activity's list. onStart binds the player and registers the
 * receivers, and onStop saves, unbinds and unregisters them. Track details load behind progress
 * dialog 3 and appear in dialog 2, while ringtone requests carry their type and row through
 * permission callbacks in two pending fields.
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

public class Radio61831 extends AndromoActivity implements
        View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Joined after "package:" to build the data URI of the write-settings screen in
     * requestWriteSettingsPermission, so that screen opens for this package.
     */
    private final static String PACKAGE_NAME = "quavonix.arabic.ws";

    /**
     * Assigned to every PlaylistExpander this class builds, both in onCreate and in
     * expandPlaylist.
     */
    private final static String PLAYLIST_FILE_PATH = "Radio61831/radio_playlist_347786_271569_61831";

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static AndromoActivity.ParentChecker sharedState = new AndromoActivity.ParentChecker();

    /**
     * Background colour of the music controls, set only by onToolbarSwatchReady when a palette
     * colour other than -1 arrives.
     */
    private int toolbarColor;
    private int toolbarTextColor = -536870913;
    /**
     * Tint for the play, pause and stop icons and for the title and time texts. applyThemeColors
     * overwrites it from the palette or the toolbar theme; if neither supplies a colour, this
     * starting value stays.
     */
    private int textColor = -536870913;
    /**
     * Last text passed to setTitleText. It is saved with the instance state and restored in
     * onCreate, and the Stopped handling compares it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;

    // Player Service interface objects.
    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop;
     * serviceBinding is set just before bindService is called. onStart binds only when both are
     * false, so overlapping starts do not request a second binding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Auto-play requests: autoPlayTrack holds a row index from the launching intent, -1 meaning
     * none, and autoPlayPending asks for row 0. Whichever of onServiceConnected or
     * refreshPlaylistView first has both a playlist and a service consumes and clears them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Flipped by each blink tick; it decides whether the next tick shows or hides the time text.
     */
    private boolean blinkVisible = false;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    // Cache Service interface objects.
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * -1 until onCreate stores the accent colour index; the share fallback text names that colour
     * through ColorUtils.getColorName.
     */
    int themeIndex = -1;

    /**
     * Carry a ringtone request across the asynchronous permission steps. pendingPermissionRequest
     * holds the set type 1, 2 or 3 and is reused as the permission request code;
     * pendingPermissionType holds the playlist row. Both are -1 when nothing is pending, and the
     * permission callbacks reset them once a request is finished or declined.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    // Playlist interface objects.
    private boolean needRefreshAction;
    private boolean refreshSpinning;
    /**
     * Null while the menu has not been created or the refresh item was removed; the refresh
     * animation helpers check it before touching the item.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown by the adapter. It can be replaced by the service's own copy in
     * onServiceConnected or by the manager's copy when PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * arrives, so code reads the field each time rather than holding an older reference.
     */
    private Playlist playlist;
    /**
     * Set to null when the cache service disconnects.
     */
    private PlaylistLoader cachedTrackInfo;
    /**
     * True when Playlist.isExpandable reports that the track resources need expanding; such
     * playlists go through the manager's load, expand and save actions instead of being built
     * directly in onCreate, and onRestart and onStop act only for them.
     */
    private boolean playlistIsExpandable;
    /**
     * Set when the system retains state for a configuration change and reset in onPause.
     */
    private boolean retainedInstance;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    // Audio cache sync task.
    private CacheSyncTask cacheTask;

    // Track info interface objects.
    AudioItem pendingTrackInfoItem;
    /**
     * trackInfoTask is the running details task, kept so the progress dialog's cancel and
     * onDestroy can stop it. The field above it, pendingTrackInfoItem, is the item being fetched;
     * it is parcelled under "GettingTrackInfo" so the fetch can resume after recreation, and it is
     * cleared when results arrive or the fetch is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while details dialog 2 is meant to be visible; saved with the instance state, and it
     * also makes onCreate load the playlist with a zero cache age.
     */
    boolean showingTrackInfo;
    /**
     * Root of dialog 2's inflated layout; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Text for dialog 2's sections, filled by showTrackInfo, the details listener or the asset
     * fallback, and each saved and restored with the instance state. An empty or null value hides
     * that section along with its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    /**
     * Last stream URI whose stats fetch failed as unreachable or not a status page;
     * shouldLoadTrackInfo skips fetching it again. Declared volatile so a write is visible to
     * every thread that reads it.
     */
    volatile String lastBadHtml;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of dialog 2's scroll view, captured on save and reapplied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Looked up lazily by the methods that use them. onStop clears trackTitleText and seekBar, and
     * playTrack clears trackTitleText, so the next update looks them up again and updatePlaybackUi
     * then takes a fresh title from the service.
     */
    private TextView trackTitleText;
    private TextView timeCurrentText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Bus for the receivers registered in onStart and removed in onStop; the broadcasts this
     * screen handles arrive through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    // UI interface objects.
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * One Toast reused by showToast, so a new message replaces the shown one instead of queueing
     * another.
     */
    private Toast toast = null;

    // Handler used to execute code on the UI thread
    private final Handler handler = new Handler();

    /**
     * The main player connection.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Adopts the bound service, then reconciles playlists and honours a pending auto-play. If
        // the service already holds a list that isSamePlaylist accepts, the activity switches to
        // the service's object so both share one current index and state; if the service has none
        // or an empty one, it receives this list. A non-empty different list is left alone.
        // Auto-play runs last, after the service has a list, and autoPlayTrack wins over
        // autoPlayPending.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // The binder must be a ServiceBinder; its serviceRef may yield null, which the null
            // checks below and in updatePlaybackUi handle.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so it only takes effect when the activity's
            // list already matches the service's.
            updatePlaybackUi();

            // A paused service starts the time blink at once, so a paused track shows the blinking
            // time right after binding.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkRunnable != null) {
                    blinkRunnable.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already has this playlist, so use its copy.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The adapter is switched to the same object too, so the rows reflect the
                        // shared list's state.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has no playlist. Send this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // An explicit row from the launching intent is played and the row-0 flag is
                // cleared as well; the return skips the branch below.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    // Cache service connection.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Opens the shared cache index, then loads this screen's cache file into it if
            // present. Once this field is set, the context menu and CacheSyncTask call the cache
            // service directly instead of sending it intents.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.open("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio61831_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The cache service reference itself is kept; only the flag and cachedTrackInfo are
            // reset.
            cacheBound = false;
            cachedTrackInfo = null;
        }
    };

    // Toggles the visibility of the current time text.
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        // Started when playback pauses and stopped on Preparing, Playing and Stopped; those stop
        // paths force the time visible so it does not stay hidden mid-blink.
        @Override
        public final void run() {

            if (timeCurrentText != null) {
                // Shows the text when blinkVisible is true and then flips the flag, so successive
                // ticks alternate between visible and invisible; with no time view yet, a tick
                // does nothing and the flag does not flip.
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE
                        : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * This runnable runs on the UI thread. During audio playback we repeatedly
     * start it, then run it a second later to update the seek bar and the
     * current position text.
     */
    private Runnable progressRunnable = new Runnable() {

        // Returns at once without a service. Each run reads the position, where -1 means no
        // position and shows "0:00", updates the seek bar when one is cached, and reposts itself
        // one second later only while isPlaying holds, so the loop ends by itself when playback
        // stops.
        @Override
        public final void run() {

            if (audioService == null) {
                return;
            }

            if (seekBar != null) {

                int seek = audioService.getPosition();
                if (seek != -1) {
                    seekBar.setProgress(seek);
                    setTimeText(TimeFormatter.format(seek));
                } else {
                    // The seek bar receives the -1 as well; a SeekBar clamps progress to its own
                    // range.
                    seekBar.setProgress(seek);
                    setTimeText("0:00");
                }
                // If music is still playing, run again in a second. Otherwise,
                // stop running.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                // Without a seek bar the loop posts through the time text view, which setTimeText
                // has looked up just before.
                int seek = audioService.getPosition();
                if (seek != -1) {
                    setTimeText(TimeFormatter.format(seek));
                } else {
                    setTimeText("0:00");
                }
                // If music is still playing, run again in a second. Otherwise,
                // stop running.
                if (audioService.isPlaying()) {
                    timeCurrentText.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    // Builds the "listening to" text for an item.
    private String buildNowPlayingText(AudioItem item) {

        // Title first, then artist, album and year in parentheses joined by ", " and skipping
        // empty parts, then the URI for remote items, all passed as the argument of
        // R.string.listening_to. Example: title "Song", artist "A", no album, year "1999" gives
        // "Song (A, 1999)". A null item still yields the formatted string with "" as its argument.
        String text = "";
        if (item != null) {

            String title = item.title;
            if (title != null && title.length() > 0) {
                // Add the artist, album and year, if they're not empty.
                String artists = (item.artist);
                String album = (item.album);
                String year = (item.year);
                final boolean gotArtist = (artists != null && artists.length() > 0);
                final boolean gotAlbum = (album != null && album
                        .length() > 0);
                final boolean gotYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of the three parts exists. Example:
                // album "B" and year "2001" without an artist give "Song (B, 2001)".
                if (gotArtist || gotAlbum || gotYear) {

                    title += " (";
                    if (gotArtist) {

                        title = (title + artists);
                        if (gotAlbum) {
                            title += (", " + album);
                        }
                        if (gotYear) {
                            title += (", " + year);
                        }
                    } else if (gotAlbum) {
                        title += album;
                        if (gotYear) {
                            title += (", " + year);
                        }
                    } else if (gotYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Remote items get their URI appended after a space even when no metadata was
                // added, e.g. "Song (A)" followed by a space and the URI.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += (" ");
                    }

                    title += (item.uri);
                }

                text = title;
            } else {
                // With no title the metadata is dropped entirely and the URI stands alone; an
                // empty or null URI leaves the text as "".
                title = (item.uri);
                if (title != null && title.length() > 0) {
                    text = (item.uri);
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Request ringtone-setting permissions, as necessary.
     */
    private void requestRingtonePermission(final int setType, int itemIndex) {

        // Second permission step for setting a sound, after WRITE_SETTINGS. Type and row are
        // parked in the pending fields first because the answer may come later through the dialog
        // or onRequestPermissionsResult, which read them. Without storage permission it either
        // explains and asks or asks directly; with it, type 1, 2 or 3 maps to TYPE_RINGTONE,
        // TYPE_NOTIFICATION or TYPE_ALARM and the sound is set at once.
        pendingPermissionRequest = setType;
        pendingPermissionType = itemIndex;

        // Writing external storage requires a permission.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // shouldShowRequestPermissionRationale is true after an earlier refusal, so the user
            // first sees why storage access is needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Display a UI element that explains the feature and requests
                // permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The set type doubles as the request code, so cases 1 to
                                        // 3 in onRequestPermissionsResult recover which sound to
                                        // set.
                                        ActivityCompat.requestPermissions(
                                                Radio61831.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel, and any other button, abandons the request and
                                    // resets both pending fields.
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {

                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });

            } else {

                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingPermissionRequest);
            }
        } else {
            // File access is already granted.
            switch (setType) {
                case 1:
                    setRingtone(pendingPermissionType,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingPermissionType,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingPermissionType,
                            RingtoneManager.TYPE_ALARM);
                    break;
                // Other types do nothing here but still reset the pending fields below.
                default:
                    break;
            }

            // Reset after use so a later onActivityResult or permission result does not repeat the
            // request.
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, with MAX_AGE_MILLISECS
     * set to cacheMillis; onCreate passes 0 while track details are shown or restored. The answer
     * is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
     * PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylist(long cacheMillis) {

        Intent intent = new Intent(
                "quavonix.arabic.ws.Radio61831.PlaylistManager.action.LOAD",
                null, this, Radio61831_PlaylistManager.class);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME",
                "Radio61831_playlist.json");
        intent.putExtra(
                "quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
                cacheMillis);
        this.startService(intent);
    }

    /**
     * Shows a message with OK and Cancel buttons.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Shows stream stats in dialog 2. The fetch markers are cleared first, so a later save does
     * not parcel the item and the progress dialog's cancel finds no task; the rest is posted to
     * the handler. With stats, the title gains the current song after a blank line, e.g.
     * "Station", two separators, then "Song", and the stats text gets five lines: status, current
     * and unique listeners, peak, maximum and bit rate. Any non-zero status reads as online.
     */
    private void showTrackInfo(final AudioItem audioItem,
                               final StreamStats streamStats) {

        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // Post to UI thread.
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {

                    // Removing rather than dismissing dialog 3 discards it, so the next
                    // showDialog(3) creates a new progress dialog.
                    removeDialog(3);

                    String info = "";
                    // Null, or a stats object identical by reference to what StreamStats.empty()
                    // returns, takes the title-only branch with an empty stats section.
                    if (streamStats != null
                            && streamStats != StreamStats.empty()) {
                        String nl = System
                                .getProperty("line.separator");

                        trackInfoTitle = streamStats.getSongTitle().length() > 0 ? audioItem.title
                                + nl + nl + streamStats.getSongTitle()
                                : audioItem.title;

                        String status = getString(streamStats.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        String currentListeners = getString(
                                R.string.metadata_current_listeners,
                                streamStats.currentListeners, streamStats.uniqueListeners);
                        String peakListeners = getString(
                                R.string.metadata_peak_listeners,
                                streamStats.peakListeners);
                        String maxListeners = getString(
                                R.string.metadata_max_listeners,
                                streamStats.maxListeners);
                        String bitRate = getString(
                                R.string.metadata_bitrate,
                                streamStats.bitrate);

                        info = status + nl + currentListeners + nl
                                + peakListeners + nl + maxListeners + nl
                                + bitRate;
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = info;

                    // Artist, album and year are blanked so dialog 2 hides those sections for a
                    // stream.
                    trackInfoArtist = ("");
                    trackInfoAlbum = ("");
                    trackInfoYear = ("");
                    trackInfoDescription = (audioItem.description);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldLoadTrackInfo(audioItem.uri);
                }

            });
        }
    }

    /**
     * Sets the mode on the activity's list and on the service's list, which may be the same
     * object, then stores the mode's name under PLAYLIST_MODE and shows the toast. The options
     * menu passes null to skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode,
                                String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }

        // The mode is stored in the named "quavonix.arabic.ws.AudioActivity" file, not the
        // activity's own preferences. commit writes synchronously.
        SharedPreferences pp = getPreferences2();
        if (pp != null) {
            SharedPreferences.Editor editor = pp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern as setShuffleMode for repeat: the service takes the mode through its setter,
     * the activity's list takes it directly, and the name is stored under REPEAT_MODE in the same
     * preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode,
                               String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences pp = getPreferences2();
        if (pp != null) {
            SharedPreferences.Editor editor = pp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Checks whether the cached file of an item exists.
     */
    static boolean isCachedFile(Radio61831 activity, String itemPath) {

        // Static and given the activity explicitly so CacheSyncTask can call it from its
        // background thread. The cache file name is resolved through the cache service; the result
        // is false without a bound cache service or with a null or empty name.
        AudioCacheService audioCacheService = activity.audioCacheService;
        if (audioCacheService != null && itemPath != null && itemPath.length() > 0) {
            File dataFile = new File(audioCacheService.getItemPath(itemPath));
            return dataFile.exists();
        }
        return false;
    }

    // Whether the URI differs from the last one that gave a bad HTML response.
    private boolean shouldLoadTrackInfo(String element) {

        // A null URI returns false, which sends a stream straight to showTrackInfo with empty
        // stats instead of fetching.
        return (element != null && !element.equals(lastBadHtml));
    }

    /**
     * Named file used by setShuffleMode and setRepeatMode; mode 0 is Context.MODE_PRIVATE. The
     * scroll and playback data in savePlaybackState go to the activity's own getPreferences file
     * instead.
     */
    private SharedPreferences getPreferences2() {

        return getSharedPreferences("quavonix.arabic.ws.AudioActivity", 0);
    }

    /**
     * Lookup order: the activity's playlist, then the service, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null) {

            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    playlistMode = audioService.getShuffleMode();
                } else {
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return playlistMode;
    }

    /**
     * Stores the first fully visible row as listIndex, 0 when no row is fully visible, plus the
     * playlist's playback state name and current index, in the activity's private preferences.
     * refreshPlaylistView reads listIndex back to restore the scroll. Nothing is written before
     * the layout manager exists.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {

            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            visiblePosition = (visiblePosition == RecyclerView.NO_POSITION ? 0 : visiblePosition);

            SharedPreferences pp = getPreferences(Context.MODE_PRIVATE);
            if (pp != null) {
                SharedPreferences.Editor editor = pp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visiblePosition);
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
     * True only when the service's list is the same playlist as the activity's by isSamePlaylist;
     * most control updates and the whole AudioServiceReceiver are gated on it.
     */
    private boolean isPlayingThisPlaylist() {

        return (audioService != null && playlist != null && playlist
                .isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); on older systems the method reports true
     * and callers skip the write-settings screen.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony. Example: a device reporting PHONE_TYPE_NONE
     * returns false, which hides the ringtone context entry and makes setRingtone refuse
     * TYPE_RINGTONE.
     */
    private boolean hasTelephony() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // The menu retrieval and icon animation must happen on the UI thread.
    private void stopRefreshAnimation() {

        // Expands the refresh action view when the item exists; otherwise refreshSpinning becomes
        // true so onCreateOptionsMenu calls this again once the item is found. Example: an
        // expansion already running during onCreate calls this before the menu exists, leaving
        // refreshSpinning true.
        boolean startSpinnerNow = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshSpinning = startSpinnerNow;
    }

    // The menu retrieval and icon animation must happen on the UI thread.
    private void startRefreshAnimation() {

        // Collapses the refresh action view and clears refreshSpinning, so a recreated menu does
        // not expand it again. Called after an expansion finishes or fails, and in onStop.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Refreshes the controls from the service and does nothing unless the service plays this
     * playlist. The title is taken from the service only when the title view has not been looked
     * up since it was last cleared. The position is shown, -1 as "0:00", and while playing the
     * one-second progress loop is started through the time view. The play and pause buttons are
     * updated last.
     */
    private void updatePlaybackUi() {

        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.hasCurrentTrack()) {
            if (trackTitleText == null) {
                setTitleText(audioService.getNowPlayingText());
            }

            int pos = audioService.getPosition();
            if (pos != -1) {
                this.setTimeText(TimeFormatter.format(pos));
            } else {
                this.setTimeText("0:00");
            }

            // Start the 1-second timer that updates the seek
            // bar and current track time.
            if (audioService.isPlaying() && timeCurrentText != null) {
                timeCurrentText.postDelayed(progressRunnable,
                        1000L);
            }
        } else {
            this.setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Sends the activity's playlist to the manager to be saved under the JSON file name. The list
     * travels through the static setCurrentPlaylist, which is set before startService since the
     * intent carries only the file name.
     */
    private void savePlaylist() {

        Intent intent = new Intent(
                "quavonix.arabic.ws.Radio61831.PlaylistManager.action.SAVE",
                null, this, Radio61831_PlaylistManager.class);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME",
                "Radio61831_playlist.json");
        Radio61831_PlaylistManager.setCurrentPlaylist(playlist);

        this.startService(intent);
    }

    // Click on a table row.
    @Override
    public final void onItemClick(int position) {

        // Negative positions are ignored; any other position plays that row.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * details) and its item id is the row, which onContextItemSelected decodes. Rows outside the
     * playlist get no menu, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int rowSerialId) {

        // Sanity check.
        if (playlist == null || !playlist.isValidIndex(rowSerialId)) {
            return;
        }

        // Build the context menu.
        AudioItem audioItem = playlist.getItem(rowSerialId);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, rowSerialId, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, rowSerialId, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, rowSerialId, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, rowSerialId, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, rowSerialId, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Radio61831_activity_title);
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

        return sharedState.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    /**
     * Handle activities started with StartActivityForResult().
     *
     * @param requestCode the request code that was passed to
     *                    startActivityForResult().
     * @param resultCode  the result code returned by the target activity.
     * @param data        an Intent containing the result data from the target
     *                    activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        // Request code 50 comes back from the write-settings screen opened by
        // requestWriteSettingsPermission. If writing is now allowed and a request is pending, the
        // flow continues to the storage permission step with the stored type and row; otherwise
        // the pending request is dropped. Every request code is also passed to the superclass.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {

                    if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                        requestRingtonePermission(pendingPermissionRequest,
                                pendingPermissionType);
                    }
                } else {

                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Routes the control bar buttons. Next and previous go to the service when it plays this
     * playlist; otherwise they only move the activity's list and redraw it. Play hands the list to
     * the service with the current row, while pause and stop need a connected service. Shuffle
     * toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, with a
     * missing playlist treated as OFF so the next mode is ONE_TRACK.
     */
    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        int viewId = v.getId();
        if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.play) {
            if (audioService != null) {
                // The service receives this list before the play intent, so the play request
                // applies to this screen's playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService
                        .getPlayAction(), null, this, audioService
                        .getClass());
                // Without a playlist the track index falls back to 0.
                intent.putExtra(
                        "quavonix.arabic.ws.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(
                        "quavonix.arabic.ws.extra.PLAYER_TYPE",
                        3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    // Handle context menu item selections.
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the row, and -1 goes to the superclass. Ringtone, notification and alarm
        // first need WRITE_SETTINGS, then storage access. Group 4 shares, 6 opens details, 11
        // downloads then plays, 12 queues a download, 13 cancels it, 14 and 15 play, 16 pauses, 17
        // stops, 18 rewinds and 19 deletes the cached file; unknown groups go to the superclass.
        int rowSerialId = item.getItemId();
        if (rowSerialId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            default:
                return super.onContextItemSelected(item);

            case 1:
                if (ringtoneEnabled) {
                    // With WRITE_SETTINGS granted the flow goes straight to the storage permission
                    // check; otherwise the system screen opens first and the flow resumes in
                    // onActivityResult.
                    if (canWriteSettings()) {

                        requestRingtonePermission(1, rowSerialId);
                    } else {

                        requestWriteSettingsPermission(1, rowSerialId);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {

                        requestRingtonePermission(2, rowSerialId);
                    } else {

                        requestWriteSettingsPermission(2, rowSerialId);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {

                        requestRingtonePermission(3, rowSerialId);
                    } else {

                        requestWriteSettingsPermission(3, rowSerialId);
                    }
                }
                break;

            case 4:
                if (!shareEnabled) {
                    break;
                }

                Intent shareIntent = null;
                if (playlist != null) {

                    // Get the selected item.
                    AudioItem item2 = playlist.getItem(rowSerialId);
                    if (item2 != null) {

                        String text = buildNowPlayingText(item2);
                        // An empty share text falls back to a listening_to sentence naming the
                        // theme colour.
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                    ColorUtils.getColorName(this, themeIndex));
                        }

                        shareIntent = new Intent(
                                Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(
                                Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;

            case 6:
                // Request track information. It is shown from
                // onPrepareDialog().
                if (playlist != null) {

                    // Get the selected item.
                    AudioItem item2 = playlist.getItem(rowSerialId);
                    if (item2 != null) {

                        item2.type.isLiveStream();

                        // Stored before showDialog because onPrepareDialog for dialog 3 reads it
                        // to choose and start the fetch, and onSaveInstanceState keeps it across
                        // recreation.
                        pendingTrackInfoItem = item2;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // Play track with cache
                if (playlist != null) {

                    // Get the selected item.
                    AudioItem item2 = playlist.getItem(rowSerialId);
                    // Only downloadable items that are not live streams are cached; other items
                    // fall through with no action.
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {

                        // A fresh request code keeps each PendingIntent distinct: with flags 0,
                        // getService returns an existing matching PendingIntent and keeps its old
                        // extras, so a new code makes this one carry the current row and playlist
                        // id.
                        int downloadId = RequestCodes.next();
                        Playlist loadPlaylist = playlist;
                        String title = item2.title;

                        // This PLAY intent is not sent now; it is wrapped below and handed to the
                        // cache service as the intent to run for autoplay, carrying row, playlist
                        // id, manager prefix and title.
                        Intent intent = new Intent(
                                "quavonix.arabic.ws.audio.action.PLAY",
                                null, this, AudioService.class);

                        intent.putExtra(
                                "quavonix.arabic.ws.extra.TRACK_INDEX",
                                rowSerialId);
                        intent.putExtra(
                                "quavonix.arabic.ws.extra.PLAYER_TYPE",
                                3);
                        if (loadPlaylist != null) {
                            intent.putExtra(
                                    "quavonix.arabic.ws.extra.PLAYLIST_ID",
                                    loadPlaylist.id);
                        }
                        intent.putExtra(
                                "quavonix.arabic.ws.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio61831_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra(
                                    "quavonix.arabic.ws.extra.TITLE",
                                    title);
                        }

                        // A second PendingIntent is included so whoever runs the PLAY intent can
                        // also start a manager load of this screen's playlist file.
                        Intent loadIntent = Radio61831_PlaylistManager
                                .createLoadIntent(this, "Radio61831_playlist.json");
                        PendingIntent pendIntent = PendingIntent
                                .getService(this, RequestCodes.next(),
                                        loadIntent, 0);
                        intent.putExtra(
                                "quavonix.arabic.ws.extra.PLAYLIST_LOAD_INTENT",
                                pendIntent);

                        PendingIntent serviceIntent = PendingIntent
                                .getService(this, downloadId, intent, 0);
                        if (serviceIntent == null) {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            // The pick is reported as consumed even though nothing started.
                            return true;
                        }

                        // With a bound cache service the download is requested directly; otherwise
                        // a DOWNLOAD intent starts the cache service with the same URI and
                        // autoplay intent.
                        if (audioCacheService != null) {

                            audioCacheService
                                    .download(item2.uri, false,
                                            true, serviceIntent);
                        } else {

                            Intent downloadIntent = new Intent(
                                    "quavonix.arabic.ws.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent
                                    .putExtra(
                                            "quavonix.arabic.ws.extra.FROM_URI",
                                            item2.uri);
                            downloadIntent
                                    .putExtra(
                                            "quavonix.arabic.ws.extra.AUTOPLAY",
                                            true);
                            downloadIntent
                                    .putExtra(
                                            "quavonix.arabic.ws.extra.AUTOPLAY_INTENT",
                                            serviceIntent);
                            startService(downloadIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    // Get the selected item.
                    AudioItem item2 = playlist.getItem(rowSerialId);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {

                        if (audioCacheService != null) {

                            audioCacheService
                                    .queueDownload(item2.uri);
                        } else {

                            Intent downloadIntent = new Intent(
                                    "quavonix.arabic.ws.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent
                                    .putExtra(
                                            "quavonix.arabic.ws.extra.FROM_URI",
                                            item2.uri);
                            downloadIntent
                                    .putExtra(
                                            "quavonix.arabic.ws.extra.AUTOPLAY",
                                            false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without one the pick does nothing.
                if (playlist != null
                        && audioCacheService != null) {
                    // Get the selected item.
                    AudioItem item2 = playlist.getItem(rowSerialId);
                    if (item2 != null) {

                        audioCacheService
                                .cancelDownload(item2.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(rowSerialId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only on the row the service is currently playing from this
                // playlist.
                if (audioService != null
                        && playlist != null
                        && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
                        .isCurrentIndex(rowSerialId))) {

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService
                            .getPauseAction(), null, this, audioService
                            .getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                if (audioService != null
                        && playlist != null
                        && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
                        .isCurrentIndex(rowSerialId))) {

                    // We're already playing this playlist, so send the stop
                    // intent.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService
                            .getStopAction(), null, this, audioService
                            .getClass());
                    startService(stopIntent);
                }
                break;

            case 18:
                if (audioService != null
                        && playlist != null) {

                    boolean refresh = false;
                    // For the current row the player seeks to 0 and the stored progress resets;
                    // for other rows only the stored progress resets, which needs the cache
                    // service. The list is redrawn when either happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
                            .isCurrentIndex(rowSerialId)) {

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {

                            audioCacheService.setItemProgress(
                                    playlist.getItemUri(rowSerialId), 0);
                        }

                        refresh = true;
                    } else if (audioCacheService != null) {

                        audioCacheService.setItemProgress(
                                playlist.getItemUri(rowSerialId), 0);

                        refresh = true;
                    }

                    if (refresh) {

                        // Refresh list
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    // Get the selected item.
                    AudioItem item2 = playlist.getItem(rowSerialId);
                    if (item2 != null) {

                        if (audioCacheService != null) {

                            audioCacheService.deleteCached(item2.uri);
                        } else {

                            Intent deleteIntent = new Intent(
                                    "quavonix.arabic.ws.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "quavonix.arabic.ws.extra.FROM_URI",
                                    item2.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
        }

        // Every listed group reports the pick as consumed, even when its preconditions failed.
        return true;
    }

    /**
     * Sets up the screen in a fixed order: controls stub and buttons, list view, theme index,
     * restored state, auto-play request, then the playlist itself, which is loaded through the
     * manager, built directly from resources, or left to a manager job already running. Restored
     * fields are read before the playlist step because showingTrackInfo and restoreDialog choose
     * the cache age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager
                .getInstance(this);
        setToolbarTitle(R.string.Radio61831_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {

            // Inflated id -1 is View.NO_ID, so the inflated controls keep the id from their own
            // layout; a null result hides the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so content updates need no relayout of the container.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = ColorUtils.getAccentColor(this);
        }

        boolean restoreDialog = false;
        // Keys must match those written in onSaveInstanceState. A parcelled pending item also
        // counts as a dialog to restore, which forces a zero cache age below.
        if (savedInstanceState != null) {
            restoreDialog = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreDialog;
            lastBadHtml = savedInstanceState
                    .getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoreDialog = true;
            }
            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshSpinning = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Only a fresh creation reads AutoPlayTrack, so recreation after rotation does not play
        // the track again.
        if (intent != null) {
            // Track to play when started from a notification.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Get the playlist if the manager isn't working on it.
        if (!Radio61831_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandable resources mean the list comes from the manager's saved file; otherwise it
            // is built from the four resource arrays right away.
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio61831_track_types , R.array.Radio61831_track_files);
            if (playlistIsExpandable) {

                needRefreshAction = true;

                // Don't use the cache when track info is being shown or
                // fetched.
                long age = (!showingTrackInfo && !restoreDialog) ? 86400000L
                        : 0L;
                // 86400000 ms equals 24 hours (24 × 60 × 60 × 1000).
                loadPlaylist(age);
            } else {

                // The expander reads files, titles, descriptions and types from parallel resource
                // arrays; repeat starts OFF and shuffle follows getPlaylistMode, which falls back
                // to the service or SEQUENTIAL because the playlist field is still null on this
                // path.
                Playlist.PlaylistExpander plExpander = new Playlist.PlaylistExpander(
                        this);
                plExpander.path = (PLAYLIST_FILE_PATH);
                plExpander = plExpander.fromResources(this,
                        R.array.Radio61831_track_files,
                        R.array.Radio61831_track_titles,
                        R.array.Radio61831_track_descriptions,
                        R.array.Radio61831_track_types );
                plExpander.source = (Playlist.PlaylistSource.AUTOMATIC);
                plExpander.shuffleMode = (getPlaylistMode());
                plExpander.repeatMode = (Playlist.RepeatMode.OFF);
                plExpander.ownerClassName = (this.getClass().getName());
                playlist = plExpander.build();
                // Builds the adapter and applies any saved scroll; with no service bound yet,
                // auto-play waits for onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // The manager is working on the playlist.
            if (savedInstanceState == null) {
                // On a fresh start the expandable flag is recomputed here; after recreation the
                // restored flag is kept.
                playlistIsExpandable = Playlist
                        .isExpandable(this, R.array.Radio61831_track_types,
                                R.array.Radio61831_track_files );
                needRefreshAction = playlistIsExpandable;
            }

            // A running expansion shows the refresh spinner; before the menu exists this only sets
            // refreshSpinning.
            if (Radio61831_PlaylistManager.isExpanding(this)) {
                stopRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        WindowManager window = (WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors for the toolbar theme's text colour.
        applyThemeColors(-1);

    }

    /**
     * Builds dialog 2, the details dialog, and dialog 3, the indeterminate progress shown while
     * details load. Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and its OK and cancel both clear showingTrackInfo. Dialog 3's cancel
     * stops the running task, clears the pending item and removes itself so a later request builds
     * a fresh one; with no task, cancel leaves the pending item in place.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            case 2:
                // Create the track info dialog
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public final void onClick(
                                            DialogInterface dialog,
                                            int which) {

                                        showingTrackInfo = false;
                                    }

                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                            }

                        }).create();
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);

                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // Called when Cancel key is pressed
                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });

                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, pins the share item to the action bar or removes it, and keeps
     * the refresh item only when needRefreshAction is set. If an expansion was started before the
     * menu existed, refreshSpinning is true and the spinner is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction((MenuItem.SHOW_AS_ACTION_ALWAYS));
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Set up the refresh menu item.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                stopRefreshAnimation();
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
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Cancels a running details task so its result does not reach this finished activity, and
     * drops the pending item and service reference before the superclass runs.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Share builds text from the service's now-playing text unless it equals no_track, adds the
     * URI of a remote current item, else uses the local current item, and finally falls back to
     * the theme colour sentence. Shuffle items report unhandled after applying, while repeat items
     * count as handled only with a playlist. Refresh saves scroll and playback state, then
     * re-expands the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                String path = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {

                        path = getString(R.string.listening_to,
                                title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null
                            && currentItem.isRemote()) {

                        // Example: now-playing text "Station" with a remote current item gives the
                        // listening_to sentence, a space, then the item's URI.
                        if (path.length() > 0) {
                            path += " ";
                        }
                        path += currentItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    path = buildNowPlayingText(playlist
                            .getCurrentItem());
                }

                if (path.length() == 0) {
                    path = getString(R.string.listening_to,
                            ColorUtils.getColorName(this,
                                    themeIndex));
                }

                Intent shareIntent = new Intent(
                        Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        path);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                // Left false, so the item also reaches super.onOptionsItemSelected below.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items return whatever the superclass reports.
        if (handled == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground, so
     * refreshPlaylistView can restore the row later.
     */
    @Override
    protected void onPause() {

        super.onPause();

        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Dialog callback. Update the content of the dialog before it's displayed,
     * once it's been created.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Dialog 3 starts the fetch that fits the pending item and dialog 2 fills its sections
        // from the trackInfo fields. The fetch paths end in showTrackInfo, TrackInfoListener or
        // the asset fallback, which remove dialog 3 and show dialog 2.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:

                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {

                    // Live streams fetch server stats unless this URI failed before, in which case
                    // dialog 2 opens at once with empty stats.
                    if (audioItem.type.isLiveStream()) {
                        if (shouldLoadTrackInfo(audioItem.uri)) {
                            // Get stream stats via HTTP.
                            pendingTrackInfoItem = audioItem;

                            StreamInfoTask streamTask = new StreamInfoTask(
                                    new StreamStatsListener(audioItem));
                            trackInfoTask = streamTask;

                            // The URI is the task's only parameter; results come back through
                            // StreamStatsListener.
                            streamTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem,
                                    StreamStats.empty());
                        }

                    } else {

                        pendingTrackInfoItem = audioItem;
                        TrackInfoListener listener = new TrackInfoListener(
                                audioItem);

                        // Asset items are read from the package assets; the path is the playlist
                        // folder joined with the item URI. Example: folder "music" and URI "a.mp3"
                        // give "music/a.mp3", while an empty or missing folder uses the URI alone.
                        if (audioItem.isAsset()) {

                            // Get track information from the asset file.
                            AssetInfoTask assetTask = new AssetInfoTask(
                                    listener);
                            trackInfoTask = assetTask;
                            try {

                                String uri = audioItem.uri;
                                String path = playlist != null ? playlist.folder : null;
                                if (path == null
                                        || "".equals(path)) {

                                    path = uri;
                                } else {
                                    path += ("/" + uri);
                                }

                                // openFd works only for assets stored uncompressed in the package;
                                // a compressed or absent asset throws and lands in the fallback
                                // below.
                                AssetFileDescriptor afd = getAssets()
                                        .openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {

                                // Fallback: the task is dropped and dialog 2 opens with the item's
                                // own title, album, artist, year and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                // Post to UI thread.
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public final void run() {

                                            removeDialog(3);

                                            AudioItem item = audioItem;
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = item.album;
                                            trackInfoArtist = item.artist;
                                            trackInfoYear = item.year;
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
                            // Get track information from the file.
                            FileInfoTask fileTask = new FileInfoTask(
                                    listener);
                            trackInfoTask = fileTask;

                            // Other items are probed from their URI by FileInfoTask, and
                            // TrackInfoListener takes the result.
                            fileTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else if (handler != null) {

                    // With nothing to fetch, for example when the dialog comes back after the
                    // fetch already ended, the progress dialog is removed and the user told. It is
                    // posted so the removal runs after this prepare step returns.
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {

                            removeDialog(3);
                            Toast.makeText(Radio61831.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }

                    });
                }
                break;
            case 2:

                // Dialog 2 is filled only while showingTrackInfo is true. Each of the artist,
                // album, year, stream stats and description sections shows its heading, divider
                // and text only when its value is non-empty; otherwise all three are GONE.
                if (showingTrackInfo) {

                    if (trackInfoView != null) {

                        TextView textView = (TextView) trackInfoView
                                .findViewById(R.id.title_text);
                        if (textView != null) {
                            // An empty or null title shows the track_has_no_title string instead.
                            textView.setText((trackInfoTitle != null && trackInfoTitle
                                    .length() > 0 ? trackInfoTitle
                                    : getString(R.string.track_has_no_title)));
                        }

                        View heading = (View) trackInfoView
                                .findViewById(R.id.artist_heading);
                        View line = (View) trackInfoView
                                .findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView
                                .findViewById(R.id.artist_text);
                        if (trackInfoArtist != null
                                && trackInfoArtist.length() > 0) {

                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {

                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = (View) trackInfoView
                                .findViewById(R.id.album_heading);
                        line = (View) trackInfoView
                                .findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView
                                .findViewById(R.id.album_text);
                        if (trackInfoAlbum != null
                                && trackInfoAlbum.length() > 0) {

                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {

                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = (View) trackInfoView
                                .findViewById(R.id.year_heading);
                        line = (View) trackInfoView
                                .findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView
                                .findViewById(R.id.year_text);
                        if (trackInfoYear != null
                                && trackInfoYear.length() > 0) {

                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {

                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = (View) trackInfoView
                                .findViewById(R.id.shoutcast_heading);
                        line = (View) trackInfoView
                                .findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView
                                .findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null
                                && trackInfoShoutcast.length() > 0) {

                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {

                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = (View) trackInfoView
                                .findViewById(R.id.description_heading);
                        line = (View) trackInfoView
                                .findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView
                                .findViewById(R.id.description_text);
                        if (trackInfoDescription != null
                                && trackInfoDescription.length() > 0) {

                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView
                                        .findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the dialog's layout;
                                    // ScrollView clamps scrollTo to its content, so an earlier
                                    // call would be cut short by the unmeasured height.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView
                                                    .scrollTo(
                                                            0,
                                                            trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {

                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from requestRingtonePermission, which uses the set type as the
     * code; a grant sets the matching sound for the stored row. Other codes go to the superclass.
     * The pending fields are reset afterwards in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingPermissionType,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingPermissionType,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingPermissionType,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Re-checks the manager when returning to an expandable playlist: an EXPANDED status triggers
     * a new expansion and SAVED a load with a 24-hour maximum age; other states do nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistIsExpandable) {

            AdHelper.refresh();
            PlaylistStatus status = Radio61831_PlaylistManager
                    .readStatus(this);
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

    /**
     * Marks the instance as retained across a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys read back in onCreate, including "LastBad7Html", whose spelling must match
     * the read there. The pending item is written only when one exists, and the details scroll
     * offset only while dialog 2 is showing and its scroll view is found.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView
                        .findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView
                            .getScrollY();
                    savedInstanceState
                            .putInt("TrackInfoScrollY",
                                    trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle",
                trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum",
                trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist",
                trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear",
                trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);
        savedInstanceState.putBoolean(
                "StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean(
                "NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean(
                "PlaylistIsExpandable", playlistIsExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type preference, binds the player service once, registers the three local
     * receivers, then refreshes the controls. Binding is asynchronous, so updatePlaybackUi here
     * only acts when a reference from an earlier connection is still set; onServiceConnected
     * repeats the update.
     */
    @Override
    protected void onStart() {

        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {

            // if the service isn't running yet, bind to it, which starts it
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 3 travel with the binding intent.
            Intent intent = new Intent(
                    "quavonix.arabic.ws.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE",
                    3);
            this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect up our broadcast receivers.
        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null, and onStop unregisters it
            // and nulls the field, keeping registrations paired with onStart.
            IntentFilter audioServiceFilter = new IntentFilter(
                    "quavonix.arabic.ws.broadcast.STATE_CHANGED");
            audioServiceFilter
                    .addAction("quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");

            audioServiceFilter
                    .addAction("quavonix.arabic.ws.broadcast.POSITION_CHANGED");
            audioServiceFilter
                    .addAction("quavonix.arabic.ws.broadcast.TRACK_CHANGED");
            audioServiceFilter
                    .addAction("quavonix.arabic.ws.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter actionFilter = new IntentFilter(
                    "quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET");
            actionFilter.addAction("quavonix.arabic.ws.SetRingtoneService.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        actionFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "quavonix.arabic.ws.Radio61831.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter
                    .addAction("quavonix.arabic.ws.Radio61831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            playlistManagerFilter
                    .addAction("quavonix.arabic.ws.Radio61831.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter
                    .addAction("quavonix.arabic.ws.Radio61831.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter
                    .addAction("quavonix.arabic.ws.Radio61831.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, playlistManagerFilter);
            }
        }

        updatePlaybackUi();

    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding it, cancels the cache sync, unbinds the player and unregisters the receivers. The
     * title view and seek bar references are dropped so they are looked up again, and the refresh
     * spinner is collapsed.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistIsExpandable && !Radio61831_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect the player service.
        if (serviceBound) {
            // Both flags reset here, so the next onStart binds again.
            this.unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Disconnect our broadcast receivers.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleText = null;
        seekBar = null;
        startRefreshAnimation();
    }

    /**
     * Applies the colors of the toolbar swatch to the music controls.
     *
     * @param paletteColor     the toolbar color, or -1 if there is none.
     * @param paletteTextPaint the text color, or -1 to use the theme's.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int paletteTextPaint) {

        if (paletteColor != -1) {
            toolbarColor = paletteColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(paletteTextPaint);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Supplies audio_main, the layout holding the music_controls stub, the recycler and the ad
     * container that onCreate looks up.
     */
    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * Attaches a new adapter on first use, with this activity as click and context menu listener,
     * or swaps the playlist into the existing one. Then it restores the saved listIndex scroll
     * and, once a service is present, runs a pending auto-play only when the service is stopped or
     * paused on another playlist, so current playback of this list is not interrupted. The
     * auto-play flags are cleared whether or not a track started.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_radio61831
            ));
        } else {

            AudioListAdapter adapter = (AudioListAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences pp = getPreferences(Context.MODE_PRIVATE);
        if (pp != null) {
            int pos = pp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                boolean alreadyInPlaylist = playlist
                        .isSamePlaylist(audioService.getPlaylist());

                // Play the track the notification was for.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !alreadyInPlaylist)) {

                    // Example: service paused on this same playlist with autoPlayTrack 2: nothing
                    // plays and autoPlayTrack becomes -1.
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {

                boolean alreadyInPlaylist = playlist
                        .isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !alreadyInPlaylist)) {

                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    private void showToast(String toast) {

        // Null or empty text shows nothing.
        if (toast != null && toast.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toast);
                this.toast.show();
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping its current track.
    private void syncPlaylist(Playlist newPlaylist) {

        // Without a service or a new list nothing happens. Callers have already assigned the new
        // list to the playlist field, so the isEqualTo check below compares the service's list
        // with that new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // Reached when the service's list is another object than the activity's.
                    // If the new list is a different playlist, the service is left alone and keeps
                    // playing its own list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keeps the service's current track in the new list. Example: index 4 of the
                    // service list matches the service's current item, so 4 is kept; if the index
                    // is -1 or no longer matches, the item is searched in the new list with
                    // indexOf, then indexOfUri, giving -1 when absent.
                    int trackId = servicePlaylist.getCurrentIndex();
                    if (trackId == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(trackId), audioService.getCurrentItem())) {
                        AudioItem serviceLocalTrack = audioService
                                .getCurrentItem();
                        if (serviceLocalTrack != null) {
                            trackId = newPlaylist.indexOf(serviceLocalTrack);
                            if (trackId == -1) {
                                trackId = newPlaylist
                                        .indexOfUri(serviceLocalTrack.uri);
                            }
                        } else {
                            trackId = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackId)) {
                        newPlaylist.setCurrentIndex(trackId);
                    }
                }
                // The new list takes over the service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }

            // Any service that has a list and was not sent back above gets the new list here. That
            // includes the case where its list is the activity's own object.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * First permission step: stores the type and row, then asks the user to open the system
     * write-settings screen for this package with request code 50, which onActivityResult handles.
     * Cancel or back resets the pending fields.
     */
    private void requestWriteSettingsPermission(final int setType,
                                                int itemIndex) {

        pendingPermissionRequest = setType;
        pendingPermissionType = itemIndex;

        // Display a UI element that explains the feature and requests
        // permission.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Open the system settings screen.
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                // Opens the write-settings screen for this package only, built
                                // from PACKAGE_NAME. Example: "package:quavonix.arabic.ws".
                                intent.setData(Uri.parse("package:"
                                        + PACKAGE_NAME));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Looks the time view up once and caches it; silent when the view does not exist.
     */
    private void setTimeText(String text) {

        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    /**
     * With -1 the text colour comes from the toolbar theme when that attribute resolves, else the
     * previous colour stays; other values are used as given. toolbarTextColor derives from the
     * theme's selected colour. Play, pause and stop are tinted with SRC_IN, which replaces each
     * icon's colour while keeping its alpha, and the title and time texts are recoloured.
     */
    private void applyThemeColors(int paletteTextColor) {

        if (paletteTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(
                    this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            textColor = paletteTextColor;
        }

        toolbarTextColor = textColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTextColor = ThemeUtils.getSelectedColor(
                    ThemeUtils.getThemeStyle(this, toolbarTheme), textColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {

            textView.setTextColor(textColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {

            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets one playlist row as ringtone, notification or alarm sound through SetRingtoneService.
     * It requires mounted external storage, a playlist, a valid row and a non-stream item, and a
     * ringtone also needs telephony; each failed check shows a toast instead. setType must be one
     * of the three RingtoneManager types, since getRingtoneTypeName throws for any other.
     */
    private void setRingtone(int itemIndex, int setType) {

        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {

                // Get the selected item.
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Display error.
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(setType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony()
                            && setType == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {

                        Intent soundIntent = new Intent(this,
                                SetRingtoneService.class);
                        soundIntent.putExtra(
                                "quavonix.arabic.ws.SetRingtoneService.AUDIO_ITEM",
                                item);
                        soundIntent.putExtra(
                                "quavonix.arabic.ws.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        soundIntent
                                .putExtra(
                                        "quavonix.arabic.ws.SetRingtoneService.RINGTONE_TYPE",
                                        setType);
                        startService(soundIntent);
                    }
                } else {

                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {

                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // Display error.
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(setType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * The text is recorded in statusText even when no title view exists, so it is saved and
     * restored with the instance state.
     */
    private void setTitleText(String text) {

        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * Shows exactly one of play and pause; playback of another playlist counts as not playing, so
     * this screen offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean playing = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {

            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {

            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Selects the row, then asks the service to play it. The item is read through the adapter, so
     * with no adapter or an invalid row the method returns after only moving the current index.
     * Without a connected service no play intent is sent.
     */
    private void playTrack(int pos) {

        // Get the selected item.
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView
                .getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(pos)
                : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // Play the selected file. Update the UI when the title is
            // received from the service.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX",
                    pos);
            startService(intent);
            // Clearing the title view reference makes the next updatePlaybackUi take the new
            // now-playing text from the service.
            trackTitleText = null;

            // A service that is not currently bound is bound here with the same play intent;
            // otherwise the controls refresh at once.
            if (!serviceBound) {
                // If the service isn't running yet, bind to it, which starts
                // it.
                serviceBinding = true;
                this.bindService(intent,
                        playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int setType) {

        int typeStringId = -1;
        switch (setType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + setType);

            case RingtoneManager.TYPE_RINGTONE:
                typeStringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeStringId = R.string.alarm_sound;
                break;
        }

        return getString(typeStringId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {

        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts an EXPAND job in the manager: a playlist built without track resources, carrying
     * path, modes and owner, is handed over through setCurrentPlaylist, and the intent names the
     * four resource arrays to fill it from plus the file to save to afterwards. The local playlist
     * variable shadows the field, so the activity's list stays untouched until PLAYLIST_EXPANDED
     * arrives. The refresh spinner is shown last.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(
                "quavonix.arabic.ws.Radio61831.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio61831_PlaylistManager.class);
        Playlist.PlaylistExpander plExpander = new Playlist.PlaylistExpander(
                this);
        plExpander.path = (PLAYLIST_FILE_PATH);
        plExpander.source = (Playlist.PlaylistSource.AUTOMATIC);
        plExpander.shuffleMode = (getPlaylistMode());
        plExpander.repeatMode = (Playlist.RepeatMode.OFF);
        plExpander.ownerClassName = (this.getClass().getName());
        Playlist playlist = plExpander.build();
        Radio61831_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra(
                "quavonix.arabic.ws.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio61831_track_files);
        intent.putExtra(
                "quavonix.arabic.ws.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio61831_track_titles);
        intent.putExtra(
                "quavonix.arabic.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio61831_track_descriptions);
        intent.putExtra(
                "quavonix.arabic.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio61831_track_types );
        intent.putExtra(
                "quavonix.arabic.ws.PlaylistManager.extra.FILENAME",
                "Radio61831_playlist.json");
        intent.putExtra(
                "quavonix.arabic.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        this.startService(intent);

        stopRefreshAnimation();

    }

    /**
     * Background pass over the playlist that brings each item's cache record in line with the
     * files on disk and with playback. owner must be set before execute, since doInBackground
     * reads the activity through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio61831 owner;

        @Override
        protected final void onCancelled() {

        }

        // Brings the cache state of the playlist items up to date.
        @Override
        protected final Object doInBackground(Object[] param) {

            // Per item with a cache record: flagged but absent on disk, or with caching
            // unavailable, is unflagged; DOWNLOADED is flagged if its file exists, else reset to
            // NONE; QUEUED is re-queued when downloads are allowed and the item qualifies; PLAYING
            // or STREAMING on a non-current item becomes STOPPED. Without a player service only
            // the first two rules run. The result tells whether anything changed.
            boolean dirty = false;

            if (owner.playlist != null
                    && owner.audioCacheService != null) {
                boolean canCache = NetworkState.isCacheAvailable();
                boolean canDownload = NetworkState.isDownloadAllowed();

                if (owner.audioService != null) {

                    boolean playingThisPlaylist = owner.playlist
                            .isSamePlaylist(owner.audioService
                                    .getPlaylist());

                    // When the service plays another list the comparison target is
                    // AudioItem.empty(); the active-state step further down also requires
                    // playingThisPlaylist, so no item is marked active in that case.
                    AudioItem currentItem = !playingThisPlaylist ? AudioItem
                            .empty() : owner.audioService
                            .getCurrentItem();

                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked per item so cancel(true) from onStop stops the pass between
                        // items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {

                            String uri = item.uri;
                            boolean isPlaying = item.isSameAs(currentItem);

                            // Update the cached state, if necessary.
                            if (owner.audioCacheService
                                    .hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService
                                        .getItem(uri);
                                // Flagged items stay flagged only while caching is available and
                                // the file exists.
                                if (cacheItem.flagged) {
                                    boolean lbl = (canCache && isCachedFile(
                                            owner, cacheItem.filename));
                                    if (!lbl) {
                                        owner.audioCacheService
                                                .setItemFlag(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean lbl = (canCache && isCachedFile(
                                            owner, cacheItem.filename));
                                    if (lbl) {
                                        owner.audioCacheService
                                                .setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService
                                                .setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }

                                // Update the item state, if necessary.
                                CacheItem.CacheState status = cacheItem.state;
                                if (canDownload
                                        && status == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService
                                                .queueDownload(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {

                                    if (!playingThisPlaylist
                                            || !isPlaying) {
                                        owner.audioCacheService
                                                .setItemStatus(
                                                        uri,
                                                        CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // Update the active state, if necessary.
                            if (playingThisPlaylist && isPlaying) {
                                // The current item is marked STREAMING or PLAYING while playing
                                // and PAUSED while paused, and a stopped service leaves it as is.
                                // Both writes set dirty, so a playing or paused current item marks
                                // every pass as changed.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService
                                                .setItemStatus(
                                                        uri,
                                                        CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService
                                                .setItemStatus(
                                                        uri,
                                                        CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (owner.audioService
                                        .isPaused()) {
                                    owner.audioCacheService
                                            .setItemStatus(
                                                    uri,
                                                    CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without a player service only the file-presence rules apply.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {

                            String uri = item.uri;

                            // Update the cached state, if necessary.
                            if (owner.audioCacheService
                                    .hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService
                                        .getItem(uri);
                                if (cacheItem.flagged) {
                                    boolean lbl = (canCache && isCachedFile(
                                            owner, cacheItem.filename));
                                    if (!lbl) {
                                        owner.audioCacheService
                                                .setItemFlag(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean lbl = (canCache && isCachedFile(
                                            owner, cacheItem.filename));
                                    if (lbl) {
                                        owner.audioCacheService
                                                .setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService
                                                .setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(dirty);
        }

        /**
         * Redraws the list only for an uncancelled pass that changed something.
         */
        @Override
        protected final void onPostExecute(Object output) {

            Boolean dirty = (Boolean) output;
            if (!isCancelled()) {
                if (dirty.booleanValue()) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

    }

    /**
     * Accepts the RINGTONE_SET and ERROR broadcasts registered in onStart without changing the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("quavonix.arabic.ws.SetRingtoneService.ERROR"
                    .equals(action)) {
                // nothing to do
            }
        }
    }

    // Receives playlist changes.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED swaps in the manager's list, keeps the shuffle mode, resets repeat to OFF, syncs
         * the service, redraws, saves and resumes the blink if paused. NOT_LOADED starts an
         * expansion from resources. EXPANDED does the same swap without saving, then collapses the
         * spinner. ERROR collapses the spinner only for ERROR_EXPANDING.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("quavonix.arabic.ws.Radio61831.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the swap, while playlist still holds the old list: hand over when
                // the service has no list or is playing the old one.
                boolean syncPlaylist = (audioService != null && (audioService
                        .getPlaylist() == null || audioService.getPlaylist()
                        .isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the new list inherits the old list's shuffle mode.
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                // Update the playlist from the persistent store.
                Playlist loadPlaylist = Radio61831_PlaylistManager
                        .getCurrentPlaylist();
                if (loadPlaylist != null) {

                    playlist = loadPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    // Writes the swapped-in list back through the manager with the modes set here.
                    savePlaylist();

                    if (syncPlaylist) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                    }
                }
            } else if ("quavonix.arabic.ws.Radio61831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved copy could be loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("quavonix.arabic.ws.Radio61831.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do
            } else if ("quavonix.arabic.ws.Radio61831.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean syncPlaylist = (audioService != null && (audioService
                        .getPlaylist() == null || audioService.getPlaylist()
                        .isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                // Update the playlist from the persistent store.
                Playlist newPlaylist = Radio61831_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = (newPlaylist);
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();

                    if (syncPlaylist) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                startRefreshAnimation();
            } else if ("quavonix.arabic.ws.Radio61831.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent
                        .getStringExtra("quavonix.arabic.ws.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name outside PlaylistStatus,
                    // so the STATUS extra must be a valid name.
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            startRefreshAnimation();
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

    // Receives cache service status changes.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    // Receives player service status changes.
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {

        }

        /**
         * Every broadcast is ignored unless the service plays this playlist. State changes update
         * buttons, blink, seek bar and title and then redraw the rows; position changes update the
         * seek bar and time; now-playing changes update the title; errors show their message as
         * the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("quavonix.arabic.ws.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String stateString = intent
                        .getStringExtra("quavonix.arabic.ws.extra.STATE");
                intent.getIntExtra(
                        "quavonix.arabic.ws.extra.PLAYER_TYPE",
                        0);
                // The STATE extra must be a PlaybackState name; valueOf throws on null or an
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        // Show the pause button instead of the play button.
                        updatePlayPauseButtons(true);

                        // Stop blinking the current time.
                        if (blinkRunnable != null
                                && timeCurrentText != null) {
                            blinkRunnable.stop();
                            timeCurrentText
                                    .setVisibility(View.VISIBLE);
                        }

                        // Reset the seek bar.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // updatePlaybackUi also restarts the one-second progress loop while playing.
                    case Playing:
                        // Refresh the elapsed time.
                        updatePlaybackUi();
                        // Show the pause button instead of the play button.
                        updatePlayPauseButtons(true);

                        // Stop blinking the current time.
                        if (blinkRunnable != null
                                && timeCurrentText != null) {

                            blinkRunnable.stop();
                            timeCurrentText
                                    .setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused:
                        // Show the play button instead of the pause button.
                        updatePlayPauseButtons(false);

                        // Blink the current time.
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;

                    case Stopped:
                        // The seek bar is looked up here, in the Stopped branch.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        // Show the play button instead of the pause button.
                        updatePlayPauseButtons(false);

                        // Stop blinking the current time.
                        if (blinkRunnable != null
                                && timeCurrentText != null) {
                            blinkRunnable.stop();
                            timeCurrentText
                                    .setVisibility(View.VISIBLE);
                        }

                        // Blanks the title after stopping unless it already shows no_track.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after any state change so they reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("quavonix.arabic.ws.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // Update the seek bar and the elapsed time.
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent
                            .getIntExtra(
                                    "quavonix.arabic.ws.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter
                            .format(seekPosition));
                } else {
                    int seekPosition = intent
                            .getIntExtra(
                                    "quavonix.arabic.ws.extra.SEEK_POSITION",
                                    0);
                    setTimeText(TimeFormatter
                            .format(seekPosition));
                }

            } else if ("quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // Update the song title.
                String text = intent
                        .getStringExtra("quavonix.arabic.ws.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, any other incoming text becomes ""
                // unless the title already shows no_track. Example: stopped with title "Song" and
                // incoming "Song" gives an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {

                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText
                                .equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTitleText(text);

            } else if ("quavonix.arabic.ws.broadcast.TRACK_CHANGED"
                    .equals(action)) {
                // nothing to do

            } else if ("quavonix.arabic.ws.broadcast.ERROR"
                    .equals(action)) {
                // Show the error.
                String message = intent
                        .getStringExtra("quavonix.arabic.ws.extra.ERROR_MESSAGE");
                // A null message leaves the title as it was.
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    // Shows the stream stats once they are loaded.
    private class StreamStatsListener implements StreamInfoTask.DownloadListener {
        private final AudioItem audioItem;

        public StreamStatsListener(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        // On -1 (unreachable) or -3 (not a status page) the url is kept, so the next request for
        // it skips the fetch.
        @Override
        public void onError(String url, int code) {
            // Other codes do not record the URL, so a later request fetches it again.
            if (code == -1 || code == -3) {
                lastBadHtml = url;
            }
        }

        /**
         * Stats, including an empty set, go straight to showTrackInfo, which clears the fetch
         * markers.
         */
        @Override
        public void onResult(StreamStats stats) {
            showTrackInfo(audioItem, stats);
        }
    }

    // Shows the track information once it is loaded.
    private class TrackInfoListener implements TrackInfoCallback {
        private final AudioItem audioItem;

        public TrackInfoListener(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        /**
         * Clears the fetch markers, then fills dialog 2: the title always comes from the playlist
         * item; album, artist and year come from the probe result or, when it is null, from the
         * item; the description comes from the item. The stats section is emptied so it stays
         * hidden, and dialog 3 is removed before dialog 2 is shown.
         */
        @Override
        public void onTrackInfo(TrackInfo result) {
            trackInfoTask = null;
            pendingTrackInfoItem = null;

            trackInfoTitle = audioItem.title;
            if (result != null) {
                trackInfoAlbum = (result.album);
                trackInfoArtist = (result.artist);
                trackInfoYear = (result.year);
                trackInfoDescription = (audioItem.description);
            } else {
                trackInfoAlbum = (audioItem.album);
                trackInfoArtist = (audioItem.artist);
                trackInfoYear = (audioItem.year);
                trackInfoDescription = (audioItem.description);
            }
            trackInfoShoutcast = "";
            trackInfoScrollY = 0;

            removeDialog(3);
            showingTrackInfo = true;
            showDialog(2);
        }
    }

}
