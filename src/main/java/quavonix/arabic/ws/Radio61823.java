/*
 * Shows a radio station's track list and plays it through a bound audio service, keeping the list,
 * the play and pause buttons, the time text and the title in step with that service. onCreate
 * either builds the playlist straight from resource arrays or asks a playlist manager service to
 * load or expand it. The playlist manager, the audio service and the ringtone service answer
 * through local broadcasts; their receivers are registered in onStart and removed in onStop,
 * together with the service binding. When the activity and the service hold the same playlist, one
 * instance is adopted or handed over so the current index and playback state agree. A track's
 * context menu uses the group id as the action and the item id as the track index. Its actions
 * are: track info, fetched by background tasks into managed dialogs; sharing; setting a sound
 * after settings and storage permission steps; and cache operations.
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
 * Radio screen: lists the station's tracks and hosts the playback controls.
 */
public class Radio61823 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Ids for the two managed dialogs. Showing TRACK_INFO_PROGRESS_DIALOG makes onPrepareDialog
     * start fetching details for pendingTrack. The fetch's callback then fills the trackInfo
     * fields and shows TRACK_INFO_DIALOG, whose own onPrepareDialog pass copies those fields into
     * its views.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    private static boolean featureEnabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Context menu groups for tracks
     */
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    /**
     * Each group id becomes the group of a context menu item whose item id is the track index.
     * onContextItemSelected switches on the group, so a new action needs a distinct value here and
     * a matching case there.
     */
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    /**
     * Context menu groups for audio caching
     */
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_TRACK = 11;
    /**
     * Download and queue act only on downloadable tracks that are not live streams. Cancel needs
     * the bound cache service, while queue, download and delete fall back to starting
     * AudioCacheService with an intent when it is not bound.
     */
    private static final int CONTEXT_MENU_GROUP_QUEUE_TRACK = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_DELETE_CACHED = 19;
    /**
     * Manual playback controls
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_PLAY = 14;
    /**
     * Play and play-pause both simply play the chosen track. Pause and stop act only when the
     * track is the service's current one in this playlist. Clear-progress either rewinds playback
     * or resets the stored progress.
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_PLAYPAUSE = 15;
    private static final int CONTEXT_MENU_GROUP_TRACK_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_TRACK_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_CLEAR_PROGRESS = 18;
    /**
     * Permission request codes. They double as the values of pendingPermissionRequest, so
     * applyRingtoneWithPermission and onRequestPermissionsResult can map a code straight back to a
     * RingtoneManager sound type.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound change.
     */
    private static final int REQUEST_WRITE_SETTINGS_RINGTONE = 50;

    /**
     * -1 means no accent colour has been resolved yet; onCreate fills it from the theme. The share
     * fallbacks pass it to ColorUtils.getColorName.
     */
    int accentColor = -1;
    /**
     * pendingPermissionRequest and pendingPermissionTrack carry the sound type code and the track
     * index across a permission prompt or the settings screen. -1 in either means nothing is
     * pending, and every outcome path resets both.
     */
    private int pendingPermissionRequest = -1;
    private int toolbarColor;
    private int pendingPermissionTrack = -1;
    /**
     * Last text given to setTrackTitle. It is saved with the instance state and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it
     * only when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The app's playlist
     */
    private Playlist playlist;
    private PlaylistLoader loader;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; a disconnection clears serviceBound
     * but leaves this reference in place.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. While it is null, cache actions fall back to starting
     * AudioCacheService with intents, and cancel does nothing.
     */
    private AudioCacheService audioCacheService;
    /**
     * This handles updating the cache item statuses
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * These trackInfo fields hold what the track info dialog shows. showTrackInfo or the file
     * callback writes them and onPrepareDialog reads them. They are saved and restored with the
     * instance state, so a recreated dialog keeps the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is set before the progress dialog appears and
     * cleared when the fetch finishes or is cancelled. It is saved as a parcelable, so onCreate
     * can tell that a fetch was under way.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it with interruption.
     */
    TrackInfoTask metadataTask;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused Toast, so a new message replaces the text on screen instead of queueing another
     * toast behind it.
     */
    private Toast toast = null;
    /**
     * Stream URL whose status page failed with error code -1 or -3; isNewUrl makes later info
     * requests skip fetching it again. It is written from the stream task's error callback. It is
     * volatile, so a write on any thread is seen by the others. It survives recreation under the
     * LastBad7Html key.
     */
    volatile String lastFailedUrl;
    /**
     * The adapter is attached only once a playlist exists, in refreshList.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item. It is null before the menu is built or when refresh is not offered;
     * startRefreshProgress and stopRefreshProgress expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the track resource arrays must be expanded by the playlist manager rather than
     * used as they are. It decides how onCreate obtains the playlist, whether onRestart reloads it
     * and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready. onCreate sets it
     * false; the connection callback and refreshList consume it.
     */
    private boolean autoPlayPending;
    private boolean configurationChanging;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True when refresh progress was requested before the refresh item existed;
     * onCreateOptionsMenu starts the progress once it finds the item. The flag is saved, so this
     * also works after recreation.
     */
    private boolean refreshProgressActive;
    /**
     * True while the track info dialog is open; its OK and cancel handlers reset it.
     * onSaveInstanceState reads the dialog's scroll offset only while this is true.
     */
    boolean trackInfoShowing;
    /**
     * View references are looked up lazily with findViewById and cached. onStop drops
     * trackTitleView and seekBar so they are looked up afresh after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested marks that bindService
     * was already called, so onStart and playTrack do not bind twice before the connection
     * arrives. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both adding and handling the ringtone, notification, alarm and share
     * actions; as initialised, only share is on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, the share item is forced to show as a toolbar action; when false, it is removed
     * from the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blink timer applies on its next tick; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper.
     * Task callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is read only when
     * there is no saved state, so recreation does not play it again, and it is cleared after one
     * attempt.
     */
    private int pendingAutoPlayTrack = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is taken from the binder's serviceRef. The cast relies on the
            // bound service handing out a ServiceBinder for AudioService, which the bind intent in
            // onStart targets.
            Radio61823.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio61823.this.serviceBound = true;
            isRadio();
            Radio61823.this.updatePlaybackUi();
            // A service that is paused on this playlist is shown by blinking the time text.
            if (Radio61823.this.audioService != null && Radio61823.this.isPlayingThisPlaylist() &&
                    Radio61823.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Radio61823.this.blinkTimer != null) {
                    Radio61823.this.blinkTimer.start();
                }
            }

            // Reconciles the two playlists. A service with no playlist or an empty one receives
            // this one. A service holding the same playlist keeps its instance, and this activity
            // adopts it so the index and playback state are shared. A service holding a different
            // playlist is left alone.
            if (Radio61823.this.playlist != null && Radio61823.this.audioService != null) {
                Playlist servicePlaylist = Radio61823.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio61823.this.audioService.setPlaylist(Radio61823.this.playlist);
                    Radio61823.this.audioService.playerType = 3;
                    Radio61823.this.audioService.setAutoStart(isCacheEnabled());
                } else if (Radio61823.this.playlist.isSamePlaylist(servicePlaylist)) {
                    // the service already holds this playlist, use its instance
                    Radio61823.this.playlist = servicePlaylist;
                    Radio61823.this.audioService.playerType = 3;
                    Radio61823.this.audioService.setAutoStart(isCacheEnabled());
                    isCacheEnabled();

                    // now get an adapter ready to show the playlist
                    AudioListAdapter adapter = (AudioListAdapter) Radio61823.this.recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                isCacheEnabled();

                // An explicit auto-play index wins over the plain auto-play flag, which plays the
                // first track. Both are cleared, so the auto-play happens only once.
                if (Radio61823.this.pendingAutoPlayTrack >= 0) {
                    // an auto-play is pending, do that
                    Radio61823.this.playTrack(Radio61823.this.pendingAutoPlayTrack);
                    Radio61823.this.pendingAutoPlayTrack = -1;
                    Radio61823.this.autoPlayPending = false;
                } else if (Radio61823.this.autoPlayPending) {
                    Radio61823.this.playTrack(0);
                    Radio61823.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService stays set until onDestroy.
            Radio61823.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Once the cache service is bound, it opens the shared cache data file and loads this
            // screen's own cache file. A disconnection clears the bound flag and the loader.
            Radio61823.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef
                    .get();
            Radio61823.this.cacheServiceBound = true;
            Radio61823.this.audioCacheService.open("audio_cache.dat");
            Radio61823.this.audioCacheService.loadIfNotMissing("Radio61823_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio61823.this.cacheServiceBound = false;
            Radio61823.this.loader = null;
            isCacheEnabled();
        }
    };
    private boolean cacheServiceBound;
    /**
     * Tick handler for the blink timer. Starting with blinkVisible false, the first tick hides the
     * time text, the second shows it, and so on. Code that stops the timer sets the text VISIBLE
     * itself, because the timer may stop right after a hiding tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio61823.this.currentTimeView != null) {
                Radio61823.this.currentTimeView.setVisibility(Radio61823.this.blinkVisible ? View
                        .VISIBLE : View.INVISIBLE);
                Radio61823.this.blinkVisible = !Radio61823.this.blinkVisible;
            }
        }
    });
    // updates the seek bar and time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The runnable reposts itself after 1000 ms only while the service reports playing, so
            // it ends by itself on pause or stop. A position of -1 shows 0:00. Posting goes
            // through the seek bar when one exists and through the time text view otherwise.
            if (Radio61823.this.audioService != null) {
                if (Radio61823.this.seekBar != null) {
                    int position = Radio61823.this.audioService.getPosition();
                    if (position != -1) {
                        Radio61823.this.seekBar.setProgress(position);
                        Radio61823.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio61823.this.seekBar.setProgress(position);
                        Radio61823.this.setCurrentTimeText("0:00");
                    }
                    if (Radio61823.this.audioService.isPlaying()) {
                        Radio61823.this.seekBar.postDelayed(Radio61823.this.progressUpdater, 1000L);
                    }
                    return;
                }
                isRadio();
                int position = Radio61823.this.audioService.getPosition();
                if (position != -1) {
                    Radio61823.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Radio61823.this.setCurrentTimeText("0:00");
                }
                if (Radio61823.this.audioService.isPlaying()) {
                    Radio61823.this.currentTimeView.postDelayed(Radio61823.this.progressUpdater, 1000L);
                }
            }
        }
    };

    // fixed feature switches of this screen
    private static boolean isPodcast() {
        return false;
    }

    private static boolean isRadio() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Because this returns false, every setAutoStart call that takes its value passes false.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Applied to each playlist the playlist manager delivers, replacing whatever repeat mode it
     * carried.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Builds the text to share. It is the title followed by whichever of album, artist and year
     * are present, in parentheses, then the URI for remote items; with no title, it is the URI
     * alone. Example: title Song, empty album, artist Band, year 1999, local item gives Song
     * (Band, 1999). The result is always wrapped in the listening_to string. A null item, or one
     * with neither title nor URI, therefore yields that string with an empty name.
     */
    private String describeTrack(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of the three fields is
                // non-empty, so a bare title gets no empty brackets. Commas go only between fields
                // that are present.
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                // For remote items the URI follows after a space, so the shared text also carries
                // the stream's location.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackName = title;
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Second step of setting a sound, after write-settings access; it first records the sound type
     * and the track. If storage write permission is missing, it asks the system, first through a
     * confirmation dialog when a rationale should be shown. The answer then arrives in
     * onRequestPermissionsResult. If the permission is already granted, it applies the sound at
     * once and clears the pending values. Declining or cancelling the dialog also clears them.
     */
    private void applyRingtoneWithPermission(int type, int which) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = which;
        int permissionCheck =
                ContextCompat.checkSelfPermission(this, android.Manifest
                        .permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest
                    .permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new
                        DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the recorded type, so
                                // onRequestPermissionsResult can tell which sound to set.
                                ActivityCompat.requestPermissions(Radio61823.this, new String[]{
                                        android
                                                .Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // type is expected to be one of the PERMISSION_REQUEST codes. Any other value sets
            // nothing but still clears the pending values.
            switch (type) {
                case PERMISSION_REQUEST_RINGTONE:
                    applyAsSound(which, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    applyAsSound(which, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    applyAsSound(which, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load this screen's saved playlist JSON, passing a maximum age
     * in milliseconds. Callers pass 86,400,000 (one day) or 0. The outcome comes back as a LOADED
     * or NOT_LOADED broadcast. On NOT_LOADED, PlaylistManagerReceiver expands the playlist from
     * resources instead.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("quavonix.arabic.ws.Radio61823.PlaylistManager.action.LOAD", null, this,
                Radio61823_PlaylistManager.class);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61823_playlist.json");
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share buttonListener, which must therefore switch on the button id.
     * cancelListener covers the back key or a touch outside the dialog, which fire neither button.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(
                android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Accepts only the three RingtoneManager types this screen uses. Any other value throws
     * IllegalArgumentException, so callers must pass one of those.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int stringResID;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringResID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringResID);
    }

    /**
     * Fills the dialog fields for a live stream and shows the dialog. metadataTask and
     * pendingTrack are cleared at once so the fetch counts as finished. The dialog work is posted
     * to the handler, so callers on other threads can use this method. A null result, or the
     * StreamStats.empty() instance compared by reference, means there are no stats; the dialog
     * then shows only the item title and description.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats result) {
        // clear the pending request and show the track info dialog
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    String shoutcast = "";
                    if (result != null && result != StreamStats.empty()) {
                        String crlf = System.getProperty("line.separator");
                        // With a current song title, the dialog title becomes the item title, a
                        // blank line, then the song title. The stats block lists online status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, one per line.
                        trackInfoTitle = result.getSongTitle().length() > 0 ?
                                item.title + crlf + crlf + result.getSongTitle() :
                                item.title;
                        shoutcast =
                                getString(result.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                        crlf +
                                        getString(R.string.metadata_current_listeners, result.currentListeners,
                                                result.uniqueListeners) +
                                        crlf +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                        crlf +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) +
                                        crlf +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Streams have no artist, album or year here, so those fields are blanked and
                    // onPrepareDialog hides their rows. The scroll offset restarts at the top.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    Radio61823.this.showDialog(TRACK_INFO_DIALOG);
                    Radio61823.this.isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on this screen's playlist and, separately, on the service's playlist,
     * since they can be different objects. It then stores the mode name under PLAYLIST_MODE in the
     * app preferences with a synchronous commit. A null or empty message skips the toast; the menu
     * items use this to change the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Works like setShuffleMode but for the repeat mode. The service applies it through
     * setRepeatMode, this playlist gets it directly, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Default ARGB text colour for the control bar. applyToolbarTheme replaces it with a colour
     * from the toolbar theme or from the toolbar swatch.
     */
    private int textColor = 0xdfffffff;
    private int secondaryColor = textColor;
    /**
     * Colours the control bar. An argument of -1 means no colour was supplied: the text colour
     * then comes from the toolbar_theme attribute when that resolves, and otherwise the argument
     * is used. The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's
     * shape and replaces its colour. The title and time texts get the same colour. secondaryColor
     * is derived from the theme background and the text colour.
     */
    private void applyToolbarTheme(int cachedToastTextColor) {
        if (cachedToastTextColor == -1) {
            // no color given, derive one from the toolbar theme
            int themeResID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResID != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeResID));
            }
        } else {
            textColor = cachedToastTextColor;
        }

        secondaryColor = textColor;
        int themeResID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResID != 0) {
            int backgroundColor = ThemeUtils.getThemeStyle(this, themeResID);
            secondaryColor = ThemeUtils.getSelectedColor(backgroundColor, textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        View view = findViewById(R.id.track_title);
        if (view != null) {
            ((TextView) view).setTextColor(textColor);
        }
        view = findViewById(R.id.time_current);
        if (view != null) {
            ((TextView) view).setTextColor(textColor);
        }
        view = findViewById(R.id.stop);
        if (view != null) {
            ((ImageView) view).setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * statusText is updated even when the title view is not found, so the text is still saved and
     * restored with the instance state.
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
     * Expands the refresh item's action view when the menu already has that item, and sets the
     * flag to false because the progress is then showing. Otherwise the flag becomes true, so
     * onCreateOptionsMenu starts the progress once the item exists.
     */
    private void startRefreshProgress() {
        boolean needProgressOnActionBar = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needProgressOnActionBar = false;
        }

        refreshProgressActive = needProgressOnActionBar;
    }

    /**
     * Collapses the refresh item's action view when there is one, and drops any pending progress
     * request so a later menu build does not restart it.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressActive = false;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Created once with empty text; later messages only change its text and show it
                // again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Plays track number which of this playlist. The item is looked up through the adapter, so
     * nothing happens before refreshList has created an adapter or for an index the adapter cannot
     * resolve. The service gets this playlist and a play intent carrying TRACK_INDEX.
     * trackTitleView is cleared because updatePlaybackUi fetches the now-playing title only while
     * that view is null. When the service is not yet bound, it binds with the same intent, and the
     * connection callback updates the UI.
     */
    private void playTrack(int which) {
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(which) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
                    .getClass());
            intent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", which);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when isOnAir is true and the service
     * holds this playlist, play otherwise. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isOnAir) {
        boolean canChange = isOnAir && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(canChange ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(canChange ? View.VISIBLE : View.GONE);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The playlist is handed over through the manager's static current-playlist slot, so it must
     * be set before the SAVE intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("quavonix.arabic.ws.Radio61823.PlaylistManager.action.SAVE", null, this,
                Radio61823_PlaylistManager.class);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61823_playlist.json");
        Radio61823_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Has the playlist manager rebuild the playlist from the track resource arrays. The expander
     * passes the path, the shuffle mode, repeat OFF and the owner class through the static slot.
     * The array resource ids and the file name travel as extras, and SAVE_AFTER_EXPANDING asks the
     * manager to save the result. Refresh progress shows until the EXPANDED broadcast or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("quavonix.arabic.ws.Radio61823.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio61823_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio61823/radio_playlist_347786_271569_61823";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio61823_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio61823_track_files);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio61823_track_titles);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio61823_track_descriptions);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio61823_track_types);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61823_playlist.json");
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows the current playlist. The adapter is created on first use and afterwards only given
     * the new playlist. The list then scrolls to the listIndex stored by savePlaybackState,
     * defaulting to 0.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio61823));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play starts only when the service is stopped, or paused on another playlist, so it
        // does not interrupt running playback. The index request is dropped after one check
        // whether or not it played. With nothing pending, the method returns early. Without a
        // playlist or a service, the requests wait for the connection callback.
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean isOnService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isOnService)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isOnService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isOnService)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Current shuffle mode, taken from this playlist if there is one, else from the service, else
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * True for a non-null URL other than the one whose status page last failed; the progress
     * dialog uses it to skip refetching stats.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Stores the first fully visible row, using 0 when NO_POSITION says there is none. When a
     * playlist exists, it also stores the playlist's playback state name and current index. These
     * go in this activity's own preferences, and refreshList reads listIndex back from there.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == RecyclerView.NO_POSITION) {
                currentPosition = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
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
     * Preferences file named quavonix.arabic.ws.AudioActivity, which holds the shuffle and repeat
     * modes. It is separate from the per-activity file that holds the list position.
     */
    private SharedPreferences getAppPreferences() {
        SharedPreferences settings = getSharedPreferences("quavonix.arabic.ws.AudioActivity", MODE_PRIVATE);
        return settings;
    }

    /**
     * True only with a service and a playlist that isSamePlaylist matches against the service's
     * playlist. The broadcast receiver, the buttons and the previous and next controls all depend
     * on this check.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingMyPlayList = audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return isPlayingMyPlayList;
    }

    /**
     * From API 23 (M), changing system sounds needs write-settings access that the user grants in
     * system settings. Earlier versions grant it at install, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE counts as a
     * device without a phone, which rules out setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context
                .TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE;
    }

    // syncs the service's current track into the new playlist and hands it to the service
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Acts only when both the service and the new playlist exist. If the service has no
        // playlist, the new one is handed to it without changes.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The current track is carried over only when the service's playlist differs in
                // content from this one but isSamePlaylist matches the new one. If the service
                // holds a different playlist, the method returns without touching the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept when it still points at the service's
                    // current item. Otherwise the item is searched in the new playlist, first by
                    // item and then by URI. Example: after a reload, index 4 names another item,
                    // and the current item sits at 2 in the new list, so the new playlist gets
                    // index 2. An index of -1 or an invalid index sets nothing.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            trackIndex = newPlaylist.indexOf(serviceTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Playback state is copied from the service whenever it had a playlist, so the
                // list rows show the right state for the carried-over track.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False without a cache service or a non-empty file name. Otherwise it checks the path the
     * cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Final step of setting a sound. It needs mounted external storage, a playlist and a valid
     * track index. Live streams are refused, and so is a ringtone on a device without telephony;
     * notification and alarm sounds are still allowed there. Otherwise SetRingtoneService receives
     * the item, the playlist folder and the RingtoneManager type, and reports back by local
     * broadcast. Each refusal shows a long toast naming the reason.
     */
    private void applyAsSound(int which, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(which)) {
                    item = playlist.getItem(which);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // live streams can't be used as sounds
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)), Toast
                                .LENGTH_LONG).show();
                    } else {
                        // ringtones need a phone, warn the user
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast
                                    .LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_FOLDER", playlist
                                    .folder);
                            intent.putExtra("quavonix.arabic.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                            .LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The system write-settings screen reports back through onActivityResult, which needs the type
     * and the track. The package URI opens that screen for this app. Declining or cancelling the
     * dialog clears the pending values.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int which) {
        // save these as pending request in case the user gives us the setting
        pendingPermissionRequest = ringtoneType;
        pendingPermissionTrack = which;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:quavonix.arabic.ws"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_RINGTONE);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Does nothing unless the service holds this playlist. With a current track, it shows the
     * position (0:00 for -1) and fetches the now-playing title only while trackTitleView is null.
     * If the service is playing, it also starts the one-second progress updater. It then sets the
     * play and pause buttons from the playing state.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored. A valid tap plays that
     * track at once.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id carries the track index and the group carries the action. Track info is offered
     * only for a non-null item. The ringtone item also needs telephony, matching the refusal in
     * applyAsSound. An invalid index adds nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                String trackTitle = item.title;
                menu.setHeaderTitle(trackTitle);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string
                        .audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, trackIndex, 0, R.string
                        .audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION, trackIndex, 0, R.string
                        .audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SET_ALARM, trackIndex, 0, R.string
                        .audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio61823_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from write-settings: if access is now granted and a sound change is pending, it
     * continues with the storage permission step. Otherwise it drops the pending request. Other
     * request codes only reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_RINGTONE) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    applyRingtoneWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control bar buttons. Play hands this playlist to the service and plays its
     * current index, or 0 without a playlist. Pause and stop go to the service whatever it is
     * playing.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // With the service on this playlist, previous and next go to the service. Otherwise
            // only the local playlist's index moves and the list redraws, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast
                        .LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast
                        .LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string
                        .audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string
                        .audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast. Without a
            // playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
            switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string
                            .repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string
                            .repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string
                            .repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Context items carry the track index as their item id and the action as their group id, as
     * set in onCreateContextMenu. An id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        Intent intent = null;
        switch (group) {
            // Track info only records the item and shows the progress dialog; the fetch itself
            // starts in onPrepareDialog, from pendingTrack.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrack = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            // Setting a sound takes up to three steps: write-settings access (API 23 and later),
            // then storage permission, then applyAsSound. Each sound type also needs its allow
            // flag.
            case CONTEXT_MENU_GROUP_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND,
                                trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(PERMISSION_REQUEST_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND,
                                trackIndex);
                    }
                }
                break;
            // Share sends the describeTrack text as a text/plain ACTION_SEND intent. A missing
            // playlist or item shows a toast and leaves intent null, so no activity starts.
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String stringToShare = describeTrack(audioItem);
                            if (stringToShare.length() == 0) {
                                String appName = ColorUtils.getColorName(this, accentColor);
                                stringToShare = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, stringToShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // A queued track goes to the bound cache service. Without that service, it goes to
            // AudioCacheService as a DOWNLOAD intent with AUTOPLAY false.
            case CONTEXT_MENU_GROUP_QUEUE_TRACK:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type
                            .isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            intent = new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("quavonix.arabic.ws.extra.FROM_URI", audioItem
                                    .uri);
                            intent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_DOWNLOAD_TRACK:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type
                            .isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // The system treats PendingIntents with equal request codes and matching
                        // intents as the same one, ignoring extras.
                        int trackPlayRequestCode = RequestCodes.next();
                        String title = audioItem.title;
                        // This play intent goes to the cache service as its autoplay intent. It
                        // names the track index, player type 3, the playlist id, the manager's
                        // action prefix and the title when present. It also carries a nested
                        // PendingIntent that loads the playlist JSON through the playlist manager.
                        Intent trackPlayIntent = new Intent("quavonix.arabic.ws.audio.action.PLAY", null, this,
                                AudioService.class);
                        trackPlayIntent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", trackIndex);
                        trackPlayIntent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            trackPlayIntent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        trackPlayIntent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio61823_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            trackPlayIntent.putExtra("quavonix.arabic.ws.extra.TITLE", title);
                        }

                        // set up an intent to get the playlist and notify the service
                        Intent loadIntent = Radio61823_PlaylistManager.createLoadIntent(this,
                                "Radio61823_playlist.json");
                        trackPlayIntent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));
                        PendingIntent trackPlayPendingIntent = PendingIntent.getService(this,
                                trackPlayRequestCode, trackPlayIntent, 0);
                        // If the PendingIntent cannot be created, a toast is shown and the case
                        // ends early, skipping the analytics calls.
                        if (trackPlayPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true,
                                        trackPlayPendingIntent);
                            } else {
                                intent = new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("quavonix.arabic.ws.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", true);
                                intent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY_INTENT",
                                        trackPlayPendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string
                                            .error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Cancel needs the bound cache service; unlike queue and delete, it has no intent
            // fallback.
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_DELETE_CACHED:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            intent = new Intent("quavonix.arabic.ws.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("quavonix.arabic.ws.extra.FROM_URI", audioItem
                                    .uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_TRACK_PLAY:
            case CONTEXT_MENU_GROUP_TRACK_PLAYPAUSE:
                playTrack(trackIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the service's current track within this playlist; a
            // request for any other track does nothing.
            case CONTEXT_MENU_GROUP_TRACK_PAUSE:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_GROUP_TRACK_STOP:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                }
                break;
            // For the service's current track, the service seeks to 0 and the cached progress is
            // reset. For any other track only the cached progress can be reset, which needs the
            // cache service. The list redraws only when something was cleared.
            case CONTEXT_MENU_GROUP_CLEAR_PROGRESS:
                if (audioService != null && playlist != null) {
                    boolean progressCleared = false;
                    boolean clearAudioServiceProgress = playlist.isSamePlaylist(audioService
                            .getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (clearAudioServiceProgress) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        progressCleared = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                            progressCleared = true;
                        }
                    }
                    if (progressCleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Unknown groups go to the superclass. Every handled group returns true, even when its
            // checks led to no action.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Order matters here. The control stub is inflated before the buttons are looked up. The
        // recycler gets only a layout manager. Saved state is restored before the playlist is
        // built or requested, and the adapter follows later in refreshList.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio61823_activity_title);

        // The control bar is a ViewStub filled with radio_controls. setInflatedId(-1), which is
        // View.NO_ID, keeps the inflated root's own id. If inflation returns nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View controls = stub.inflate();
            if (controls == null) {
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

        // get the recycler view going, give it a layout manager... that's all, the adapter
        // will be created after we read the playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // get an accent color to use here
        if (accentColor == -1) {
            accentColor = ColorUtils.getAccentColor(this);
        }

        boolean trackInfoPending = false;

        // Restores the dialog, title and refresh state. trackInfoPending becomes true when the
        // info dialog was open or a fetch was under way.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = trackInfoShowing;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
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
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            pendingAutoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the playlist manager is already loading or expanding, no new request is made: the
        // broadcast delivers the result, and refresh progress resumes when it is expanding.
        // Otherwise an expandable playlist is loaded from the saved JSON, with a one-day maximum
        // age, or 0 when track info was showing or pending. A fixed playlist is built from the
        // resource arrays and shown at once.
        if (!Radio61823_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array
                    .Radio61823_track_types, R.array.Radio61823_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                startPlaylistLoad(!trackInfoShowing && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio61823/radio_playlist_347786_271569_61823";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio61823_track_files, R
                        .array.Radio61823_track_titles, R.array.Radio61823_track_descriptions,
                        R.array.Radio61823_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                // The playlist field is still unset here, so getPlaylistMode falls back to the
                // service's mode or SEQUENTIAL.
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // On a fresh start, refreshNeeded is derived here; after recreation it already came
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array
                        .Radio61823_track_types, R.array.Radio61823_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio61823_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id
                .contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Colours come first from the toolbar theme; onToolbarSwatchReady may recolour the bar
        // later.
        applyToolbarTheme(-1);
    }

    /**
     * Creates each managed dialog once, until removeDialog drops it. The info dialog keeps its
     * inflated view in trackInfoView, for onPrepareDialog and onSaveInstanceState. Its OK and
     * cancel handlers clear trackInfoShowing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch with interruption and
                // removes the dialog, so the next request creates a fresh one. With no task
                // running, the dialog is only dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is forced to show as an always-visible action with its icon. The refresh item is kept
     * only when refreshNeeded is set. Keeping it also starts refresh progress that was requested
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // if a refresh progress is pending, start it now that the item exists
            if (refreshProgressActive) {
                startRefreshProgress();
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
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id
                .contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here set consumed. Anything not consumed goes to the superclass, and the
     * superclass's answer decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            // Go-to-current-track always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // Refresh saves the list position first, then re-expands from resources; the expansion
            // also saves the result.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            // With a current service track, the text is listening_to around the now-playing text,
            // unless that text is the no_track string, plus the URI for a remote track. Otherwise
            // it is the describeTrack text of this playlist's current track. If the text is still
            // empty, it is listening_to with ColorUtils.getColorName of the accent colour.
            case R.id.share: {
                // the message depends on whether the service has a track
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    message = describeTrack(currentTrack);
                }

                if (message.length() == 0) {
                    String appName = ColorUtils.getColorName(this, accentColor);
                    message = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass()));
                }
                consumed = true;
                break;
            default:
                break;
        }
        if (!consumed) {
            boolean super_result = super.onOptionsItemSelected(item);
            if (super_result) {
                consumed = true;
            }
        }
        return consumed;
    }

    /**
     * The list position and playback state are saved on every pause, so refreshList can restore
     * them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configurationChanging = false;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog, it writes the stored fields
     * into the views. For the progress dialog, it starts the fetch for pendingTrack, or removes
     * the dialog when nothing is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (trackInfoShowing && trackInfoView != null) {
                TextView textUI = (TextView) trackInfoView.findViewById(R
                        .id.title_text);
                if (textUI != null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    textUI.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View headingUI = trackInfoView.findViewById(R.id.artist_heading);
                View lineUI = trackInfoView.findViewById(R.id.artist_line);
                textUI = (TextView) trackInfoView.findViewById(R.id
                        .artist_text);
                // Each optional section (artist, album, year, stream stats, description) hides its
                // heading, divider and text together when its value is null or empty, so no blank
                // rows remain.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingUI != null) {
                        headingUI.setVisibility(View.VISIBLE);
                    }
                    if (lineUI != null) {
                        lineUI.setVisibility(View.VISIBLE);
                    }
                    if (textUI != null) {
                        textUI.setText(trackInfoArtist);
                        textUI.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingUI != null) {
                        headingUI.setVisibility(View.GONE);
                    }
                    if (lineUI != null) {
                        lineUI.setVisibility(View.GONE);
                    }
                    if (textUI != null) {
                        textUI.setVisibility(View.GONE);
                    }
                }

                headingUI = trackInfoView.findViewById(R.id.album_heading);
                lineUI = trackInfoView.findViewById(R.id.album_line);
                textUI = (TextView) trackInfoView.findViewById(R.id
                        .album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingUI != null) {
                        headingUI.setVisibility(View.VISIBLE);
                    }
                    if (lineUI != null) {
                        lineUI.setVisibility(View.VISIBLE);
                    }
                    if (textUI != null) {
                        textUI.setText(trackInfoAlbum);
                        textUI.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingUI != null) {
                        headingUI.setVisibility(View.GONE);
                    }
                    if (lineUI != null) {
                        lineUI.setVisibility(View.GONE);
                    }
                    if (textUI != null) {
                        textUI.setVisibility(View.GONE);
                    }
                }

                headingUI = trackInfoView.findViewById(R.id.year_heading);
                lineUI = trackInfoView.findViewById(R.id.year_line);
                textUI = (TextView) trackInfoView.findViewById(R.id
                        .year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingUI != null) {
                        headingUI.setVisibility(View.VISIBLE);
                    }
                    if (lineUI != null) {
                        lineUI.setVisibility(View.VISIBLE);
                    }
                    if (textUI != null) {
                        textUI.setText(trackInfoYear);
                        textUI.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingUI != null) {
                        headingUI.setVisibility(View.GONE);
                    }
                    if (lineUI != null) {
                        lineUI.setVisibility(View.GONE);
                    }
                    if (textUI != null) {
                        textUI.setVisibility(View.GONE);
                    }
                }

                headingUI = trackInfoView.findViewById(R.id
                        .shoutcast_heading);
                lineUI = trackInfoView.findViewById(R.id.shoutcast_line);
                textUI = (TextView) trackInfoView.findViewById(R.id
                        .shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingUI != null) {
                        headingUI.setVisibility(View.VISIBLE);
                    }
                    if (lineUI != null) {
                        lineUI.setVisibility(View.VISIBLE);
                    }
                    if (textUI != null) {
                        textUI.setText(trackInfoShoutcast);
                        textUI.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingUI != null) {
                        headingUI.setVisibility(View.GONE);
                    }
                    if (lineUI != null) {
                        lineUI.setVisibility(View.GONE);
                    }
                    if (textUI != null) {
                        textUI.setVisibility(View.GONE);
                    }
                }

                headingUI = trackInfoView.findViewById(R.id
                        .description_heading);
                lineUI = trackInfoView.findViewById(R.id.description_line);
                textUI = (TextView) trackInfoView.findViewById(R.id
                        .description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingUI != null) {
                        headingUI.setVisibility(View.VISIBLE);
                    }
                    if (lineUI != null) {
                        lineUI.setVisibility(View.VISIBLE);
                    }
                    if (textUI != null) {
                        textUI.setText(trackInfoDescription);
                        textUI.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the description is laid
                        // out and the saved offset can be reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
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
                    if (headingUI != null) {
                        headingUI.setVisibility(View.GONE);
                    }
                    if (lineUI != null) {
                        lineUI.setVisibility(View.GONE);
                    }
                    if (textUI != null) {
                        textUI.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // For a stream, the status page is fetched unless its URL last failed; after a
            // failure, the dialog opens at once with title and description only.
            final AudioItem audioItem = pendingTrack;
            if (audioItem != null) {
                boolean isStream = audioItem.type.isLiveStream();
                if (isStream) {
                    boolean isNew = isNewUrl(audioItem.uri);
                    if (isNew) {
                        pendingTrack = audioItem;
                        StreamInfoTask.DownloadListener streamCallback = new StreamInfoTask.DownloadListener() {
                            // -1 (no status page) or -3 (not a status page): the URI is not
                            // fetched again.
                            @Override
                            public void onError(String url, int code) {
                                if (code == -1 || code == -3) {
                                    lastFailedUrl = url;
                                }
                            }

                            @Override
                            public void onResult(StreamStats result) {
                                showTrackInfo(audioItem, result);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamStats.empty());
                    }
                } else {
                    pendingTrack = audioItem;
                    TrackInfoCallback fileCallback = new TrackInfoCallback() {
                        // The file's tags fill artist, album and year; a null result (unreadable
                        // file) leaves them empty. Title and description come from the item.
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            metadataTask = null;
                            pendingTrack = null;
                            trackInfoTitle = audioItem.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            trackInfoShowing = true;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    };
                    // For an asset track, a descriptor is opened under the playlist folder: folder
                    // music and URI a.mp3 give music/a.mp3, and a null or empty folder uses the
                    // URI alone. If opening fails, the dialog opens without extra details, posted
                    // to the handler.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
                        metadataTask = assetTask;
                        try {
                            String fileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ?
                                    folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, StreamStats.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other track passes its URI to FileInfoTask, which reports through
                        // the same callback.
                        FileInfoTask urlTask = new FileInfoTask(fileCallback);
                        metadataTask = urlTask;
                        urlTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending track, the progress dialog is removed in a posted task, so the
                // removal runs after this prepare call returns, and the user is told.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            Toast.makeText(Radio61823.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps the request code back to a sound type. The sound is applied to pendingPermissionTrack
     * only when the first result is a grant; an empty result array counts as a denial. The pending
     * values are cleared on every path, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[]
            grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    applyAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    applyAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    applyAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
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
     * When an expandable playlist comes back into view, the manager's stored status decides what
     * happens. EXPANDED re-expands from resources, SAVED reloads the JSON with a one-day maximum
     * age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio61823_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
     * Marks this instance as being recreated for a configuration change; onPause sets the flag
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match the ones onCreate reads. The info dialog's scroll offset is
     * read from its live view only while the dialog is showing. Otherwise TrackInfoScrollY is not
     * written, and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service at most once per start and registers the three local receivers
     * only when they are not already registered; onStop undoes both. A bind started earlier by
     * playTrack sets bindRequested, which also prevents a second bind here.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // start and bind the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed. The START action and player type 3
            // travel in the bind intent.
            Intent intent = new Intent("quavonix.arabic.ws.audio.action.START", null, this, AudioService.class);
            intent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // listen to the audio service's local broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.arabic.ws.broadcast.STATE_CHANGED");
            filter.addAction("quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quavonix.arabic.ws.broadcast.POSITION_CHANGED");
            filter.addAction("quavonix.arabic.ws.broadcast.TRACK_CHANGED");
            filter.addAction("quavonix.arabic.ws.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        // use the SetRingtoneService local broadcaster to handle success and failure results
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quavonix.arabic.ws.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "quavonix.arabic.ws.Radio61823.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.arabic.ws.Radio61823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.arabic.ws.Radio61823.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.arabic.ws.Radio61823.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.arabic.ws.Radio61823.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }

        // update the seek bar progress, if we have one
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync task, unbinds, unregisters all three receivers and forgets the cached
     * views, so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // make sure we always save our playlist if we use one
        if (playlistExpandable && !Radio61823_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // if we're handling cache state, make sure we stop that
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // now unbind from the audio service
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // and remove the local broadcast listener from the audio service
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // and remove the local broadcast listener from the SetRingtoneService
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

        stopRefreshProgress();
    }

    /**
     * -1 means no primary colour, so the control bar background stays as it is. The secondary
     * colour goes to applyToolbarTheme, where -1 means the colour is derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarPrimaryColor, int toolbarSecondaryColor) {
        if (toolbarPrimaryColor != -1) {
            toolbarColor = toolbarPrimaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(toolbarSecondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns radio_event: the activity type lower-cased, followed by _event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // handles the local broadcast from the Audio Service
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service holds this playlist, so playback of
            // another screen's playlist does not touch these controls.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("quavonix.arabic.ws.broadcast.STATE_CHANGED".equals(action)) {
                String sStatus = intent.getStringExtra("quavonix.arabic.ws.extra.STATE");
                intent.getIntExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an exact PlaybackState name; valueOf throws for a null
                // or unknown name.
                AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(sStatus);
                switch (status) {
                    // Preparing shows the new title and the pause button and resets the time and
                    // seek bar. Stopped resets them too, shows play, and blanks the title unless
                    // it already says no_track. Playing refreshes everything through
                    // updatePlaybackUi. Paused shows play and starts the blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isPodcast();
                        isRadio();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // make sure the list adapter knows what's going on
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the list, so the rows reflect the new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("quavonix.arabic.ws.broadcast.POSITION_CHANGED".equals(action)) {
                // got a new position, show it
                if (seekBar != null) {
                    // The seek position extra defaults to 0 when missing, which shows as the start
                    // of the track.
                    int newPosition = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                } else {
                    isRadio();
                    int newPosition = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION",
                            0);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String text = intent.getStringExtra("quavonix.arabic.ws.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A non-empty text arriving while the
                // service is stopped becomes empty, unless the title already shows no_track, so a
                // stale title does not reappear after a stop.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() ==
                            AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("quavonix.arabic.ws.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("quavonix.arabic.ws.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String text = intent.getStringExtra("quavonix.arabic.ws.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }

        }
    }

    // handles the local broadcast from the SetRingtoneService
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
            isCacheEnabled();
        }
    }

    // handles the local broadcast from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quavonix.arabic.ws.Radio61823.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, because it compares the service's
                // playlist with the old one. The service gets the new playlist when it had none or
                // was playing this one.
                boolean replaceAudioServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The repeat mode resets to the default. The shuffle mode is read before the swap,
                // so it carries over from the old playlist or the service.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio61823_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // we need to update the audio service if we're sharing a playlist with it
                    syncWithServicePlaylist(playlist);

                    // refresh our list
                    refreshList();

                    // A freshly loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    if (replaceAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isPodcast();
                    isRadio();
                    // update the seek bar progress, if we have one
                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    isCacheEnabled();
                }
            } else if ("quavonix.arabic.ws.Radio61823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist available, the playlist is expanded from resources
                // instead.
                expandPlaylist();
            } else if ("quavonix.arabic.ws.Radio61823.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like LOADED but without saving, since the expansion already asked the
                // manager to save. Refresh progress stops afterwards, even when no playlist came
                // back.
                boolean replaceAudioServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio61823_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // we need to update the audio service if we're sharing a playlist with it
                    syncWithServicePlaylist(playlist);

                    // update the UI
                    refreshList();

                    if (replaceAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }

                stopRefreshProgress();
            } else if ("quavonix.arabic.ws.Radio61823.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("quavonix.arabic.ws.Radio61823.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the refresh progress; load and save errors change
                // nothing here.
                String sStatus = intent.getStringExtra("quavonix.arabic.ws.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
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
     * Asynchronous task that brings the cache item statuses in line with the files on disk
     * and the audio service's current track.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services are checked; it must be set before the task
         * runs, since doInBackground dereferences it.
         */
        Radio61823 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Tracks whether any cache entry changed, so onPostExecute redraws only when needed.
            // The loops check isCancelled before each track and stop early.
            boolean dataChanged = false;
            // Nothing is checked without both a playlist and a cache service. A file counts as
            // present only while storage is readable and found on disk.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean online = NetworkState.isCacheAvailable();
                boolean connected = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // The service's current item is compared only when the service holds this
                    // playlist; otherwise AudioItem.empty() is used as the current track.
                    boolean isOnService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isOnService ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < playlistSize && !isCancelled();
                         trackIndex++) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Flagged entries lose their flag when their file is missing.
                                // Unflagged DOWNLOADED entries are flagged when the file is
                                // present and reset to NONE otherwise.
                                if (cacheItem.flagged) {
                                    if (!(online && activity.cachedFileExists(cacheItem.filename))) {
                                        // the file is flagged as cached, but it's not there
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem
                                        .CacheState.DOWNLOADED) {
                                    if (online && activity.cachedFileExists(cacheItem.filename)) {
                                        // it's downloaded, and it's there
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem
                                                .CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem
                                        .state;
                                // QUEUED entries are requeued only while downloads are allowed, and only
                                // for cacheable tracks that are not live streams.
                                if (connected && state == CacheItem.CacheState
                                        .QUEUED) {
                                    if (track.isDownloadable() && !track.type
                                            .isLiveStream()) {
                                        activity.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem
                                        .CacheState.STREAMING) {
                                    // the audio service isn't playing this item, mark it stopped
                                    if (!isOnService || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem
                                                .CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // mirror the audio service's state onto the current track
                            if (isOnService && isCurrentTrack) {
                                // For the service's current track, the cache status follows the
                                // service: STREAMING or PLAYING while playing, PAUSED while
                                // paused, and unchanged in any other state.
                                CacheItem.CacheState newStatus = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                if (newStatus != null) {
                                    activity.audioCacheService.setItemStatus(uri, newStatus);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; queued and playback statuses
                    // are left as they are.
                    int playlistSize = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < playlistSize && !isCancelled();
                         trackIndex++) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (!cacheItem.flagged) {
                                    if (cacheItem.state == CacheItem
                                            .CacheState.DOWNLOADED) {
                                        if (online && activity.cachedFileExists(cacheItem.filename)) {
                                            // it's downloaded, and it's there
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem
                                                    .CacheState.NONE);
                                        }
                                        dataChanged = true;
                                    }
                                } else {
                                    if (!(online && activity.cachedFileExists(cacheItem.filename))) {
                                        // the file is flagged as cached, but it's not there
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list redraws only for a run that was not cancelled and changed something.
            Boolean dataChanged = (Boolean) result;
            if (!isCancelled() && dataChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
