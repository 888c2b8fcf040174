/*
 * Runs a radio playlist screen: it gets a playlist of tracks, shows it in a RecyclerView, and
 * drives playback by sending intents to a bound AudioService, then mirrors that service's local
 * broadcasts in the play, pause, time and title views. Loading, expanding and saving the playlist
 * run in Radio61834_PlaylistManager, which hands playlists back through its static loaded-playlist
 * slot and PLAYLIST_* broadcasts. onStart binds the audio service and registers three local
 * receivers, and onStop undoes both, so broadcast-driven UI updates arrive only while the activity
 * is started. Context-menu actions cover a track info dialog, setting a ringtone, notification or
 * alarm sound after permission steps, sharing, and downloads through AudioCacheService. Many
 * handlers first check that the service holds the same playlist as this screen before they touch
 * playback state.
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

public class Radio61834
        extends AndromoActivity
        implements View.OnClickListener,
                   AudioListAdapter.ItemClickListener,
                   AudioListAdapter.ContextMenuListener {

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces the
     * activity's playlist, goes to the audio service, and is shown in the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quavonix.arabic.ws.Radio61834.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so it compares against the old
                // playlist. The service counts as ours when it has no playlist yet or holds the
                // same one, and only then is the new playlist forced onto it.
                boolean ours = false;
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                         (audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    ours = true;
                }
                // Repeat mode always starts OFF on a reloaded playlist. Shuffle mode is read now,
                // while the playlist field still holds the old playlist, so that playlist's
                // shuffle setting carries over.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode =
                        getPlaylistMode();

                // The manager passes its result through a static slot rather than the intent. A
                // null result leaves the screen unchanged.
                Playlist saved = Radio61834_PlaylistManager.getLoadedPlaylist();
                if (saved != null) {
                    playlist = saved;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced first so the new playlist takes the service's current
                    // track index before the adapter draws it. The playlist is then written back
                    // through the manager with savePlaylist.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (ours) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // If the service was left paused on this playlist, the elapsed time starts
                    // blinking again to show the paused state.
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("quavonix.arabic.ws.Radio61834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the playlist is rebuilt from the resource
                // arrays through the manager's EXPAND action.
                expandPlaylist();
            }
            else if ("quavonix.arabic.ws.Radio61834.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the LOADED branch, but without savePlaylist. expandPlaylist
                // already passes SAVE_AFTER_EXPANDING to the manager.
                boolean ours = false;
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                         (audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    ours = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode =
                        getPlaylistMode();

                Playlist saved = Radio61834_PlaylistManager.getLoadedPlaylist();
                if (saved != null) {
                    playlist = saved;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (ours) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist came back, so the refresh action view always
                // collapses once expanding ends.
                stopRefreshAnimation();
            }
            else if ("quavonix.arabic.ws.Radio61834.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do...
            }
            else if ("quavonix.arabic.ws.Radio61834.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must hold a PlaylistStatus name, because valueOf throws on
                // unknown names. Only ERROR_EXPANDING changes the UI, by stopping the refresh
                // animation that expandPlaylist started.
                String status_string =
                        intent.getStringExtra("quavonix.arabic.ws.PlaylistManager.extra.STATUS");
                if (status_string != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(status_string);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            // No error message at the moment...
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reflects the audio service's playback broadcasts in the controls. Every action is ignored
     * unless the service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Keeps another playlist's state changes from altering this screen's buttons, time or
            // title.
            if (! isPlayingThisPlaylist())
                return;
            if ("quavonix.arabic.ws.broadcast.STATE_CHANGED".equals(action)) {
                String state_string =
                        intent.getStringExtra("quavonix.arabic.ws.extra.STATE");
                int player_type =
                        intent.getIntExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an AudioService.PlaybackState name, because valueOf
                // throws on a null or unknown string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(state_string);
                switch (state) {
                    // A new track is starting. The title comes from the service, the pause button
                    // shows, blinking stops with the time left visible, and the position resets to
                    // 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Shows the play button and starts the blink timer, so the frozen time flashes
                    // while paused.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    case Stopped:
                        // onStop clears the seekBar field, so it is looked up again here before
                        // the position is reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Blanks the title only when it shows something other than the no-track
                        // text, so the no-track message stays after a stop.
                        if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Redrawn after every state change so rows that mark the current or playing track
                // stay in step. recyclerView is set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("quavonix.arabic.ws.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0. The seek bar moves only when one is
                // cached, but the time text is updated either way.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                }
                else {
                    int position =
                        intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);
                    String text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                }
            }
            else if ("quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("quavonix.arabic.ws.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. A non-empty text is
                // blanked when the service is stopped and the title already shows something else,
                // which matches the blanking done on the Stopped state.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("quavonix.arabic.ws.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do...
            }
            else if ("quavonix.arabic.ws.broadcast.ERROR".equals(action)) {
                String error_message =
                        intent.getStringExtra("quavonix.arabic.ws.extra.ERROR_MESSAGE");
                // Service errors replace the track title. A broadcast without a message changes
                // nothing.
                if (error_message != null) {
                    setTrackTitle(error_message);
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's result broadcasts. Both outcomes are received and
     * ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do...
            }
            else if ("quavonix.arabic.ws.SetRingtoneService.ERROR".equals(action)) {
                // No error message at the moment...
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds the share or now-playing line from an item's metadata. For example, title "Intro"
     * with album "Live" and artist "Band" gives "Intro (Live, Band)", and with only artist "Band"
     * it gives "Intro (Band)". A remote item then gets a space and its uri appended. With no title
     * the uri alone is used, and a null item gives an empty part. The result is always passed
     * through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean has_album = ((album != null) && (album.length() > 0));
                boolean has_artist = ((artist != null) && (artist.length() > 0));
                boolean has_year = ((year != null) && (year.length() > 0));
                if (has_album || has_artist || has_year) {
                    // The parenthesis opens only when at least one of album, artist or year is
                    // present, so a bare title gets no empty "()".
                    title = title + " (";
                    if (has_album) {
                        title = title + album;
                        if (has_artist) {
                            title = title + ", " + artist;
                        }
                        if (has_year) {
                            title = title + ", " + year;
                        }
                    }
                    else {
                        if (has_artist) {
                            title = title + artist;
                            if (has_year) {
                                title = title + ", " + year;
                            }
                        }
                        else if (has_year) {
                            title = title + year;
                        }
                    }
                    title = title + ")";
                }
                // Remote items also carry their uri, so a shared line names the stream itself.
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
            }
            else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    title = item.uri;
                }
                else
                    title = "";
            }
            result = title;
        }
        // The listening_to text is returned even when result is empty, so callers always get a
        // non-empty string.
        return getString(R.string.listening_to, result);
    }

    /**
     * Second permission step for setting a sound: it makes sure external-storage writing is
     * granted and then starts the ringtone service. requestCode is 1, 2 or 3 for ringtone,
     * notification or alarm. It is kept with the track index in the pending fields so the
     * asynchronous answers in the dialog, onRequestPermissionsResult and onActivityResult can
     * resume the right action.
     */
    private void handleStoragePermission(int requestCode, int playlistIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = playlistIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
               android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When Android says an explanation is due, a dialog asks first. Only its OK button
            // goes on to the system permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending request code is reused as the permission
                                        // request code, so onRequestPermissionsResult can tell the
                                        // sound kind from it.
                                        ActivityCompat.requestPermissions(Radio61834.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        // The same listener serves both buttons, so the negative
                                        // button lands here and clears the pending request, and a
                                        // later result cannot resume it.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // The result arrives in onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission already held. The codes map to RingtoneManager types the same way as in
            // onRequestPermissionsResult, and any other code does nothing.
            switch (requestCode) {
                case 1:
                    startSetRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after starting, because nothing asynchronous is left to resume.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON. maxAge goes in
     * milliseconds under MAX_AGE_MILLISECS; onCreate passes 0 when track info is showing or
     * pending and one day otherwise. PlaylistManagerReceiver listens for the manager's
     * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAge) {
        Intent load_intent =
                new Intent("quavonix.arabic.ws.Radio61834.PlaylistManager.action.LOAD",
                        null,
                        Radio61834.this,
                        Radio61834_PlaylistManager.class);
        load_intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME",
                "Radio61834_playlist.json");
        load_intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load_intent);
    }

    /**
     * Shows an OK/Cancel dialog in which both buttons call the same listener, which must tell them
     * apart by the which argument. cancelListener covers dismissal by back press or a touch
     * outside.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private static boolean enabled = true;
    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * True while the track info dialog is meant to be visible. onPrepareDialog fills the dialog
     * only when it is set, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * These trackInfo strings are the values the track info dialog shows. Each is saved in
     * onSaveInstanceState and read back in onCreate, and an empty or null value hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description ScrollView, captured while saving state and reapplied after
     * the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * The running info lookup, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched. Non-null means a lookup is pending; it is saved as a
     * parcelable so a recreated activity knows about it.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;

    /**
     * Filled from ColorUtils.getAccentColor in onCreate when still -1, and passed to
     * ColorUtils.getColorName for the fallback share text.
     */
    int stationIndex = -1;
    /**
     * Mirrors the last text given to the title view so it can be saved and compared with the
     * no-track string.
     */
    private String statusText;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheSyncTask cacheTask;
    private PlaylistLoader cacheRequest;
    /**
     * Url of the last stream whose info lookup failed with code -1 or -3. isNewUrl compares
     * against it so the same failing url is not fetched again. It is written from StreamInfoTask's
     * error callback, hence volatile.
     */
    volatile String lastBadUrl;
    /**
     * Set while a configuration change retains this instance and cleared again in onPause.
     */
    private boolean wasRetained;
    /**
     * The pending request code and track index are set and cleared together, and -1 in both means
     * no sound-setting action is waiting for a permission answer.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * True when the resource track list must be expanded by the playlist manager. Only then is the
     * playlist loaded, saved and refreshed through the manager.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether the refresh item stays in the options menu.
     */
    private boolean needRefresh;
    /**
     * Remembers that the refresh spinner should start. refreshItem is null until the options menu
     * exists, so onCreateOptionsMenu starts it then.
     */
    private boolean progressWhenReady;
    private MenuItem refreshItem;
    private Toast toast = null;
    private int toolbarColor;
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean cacheConnected;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. Checking both stops a second bind while one is in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Blinks the elapsed time while playback is paused. The state broadcasts start it on Paused
     * and stop it on Preparing, Playing and Stopped, always leaving the time visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        // Toggles the current time text on and off while paused.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // Alternates each tick: with blinkVisible false the view hides, and the next tick
                // shows it again.
                blinkVisible = ! blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    private TextView trackTitleView;
    /**
     * Created on the UI thread with the activity, and used to post dialog and track info work back
     * onto it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * playFirstPending and autoPlayTrack hold a play request until both the playlist and the
     * service are ready. autoPlayTrack is -1 when no track was asked for. Whichever of
     * onServiceConnected and refreshPlaylistView finds both ready first consumes the request.
     */
    private boolean playFirstPending;
    private int autoPlayTrack = -1;

    /**
     * On connect, adopts the service's playlist when it is the same list, so the screen and the
     * service share one Playlist object. When the service has no playlist, or an empty one, it
     * gets this screen's playlist instead. Then any pending auto-play runs.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds the service through serviceRef, which is read here; the result is
            // checked for null before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if ((audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist aplaylist = audioService.getPlaylist();
                if ((aplaylist != null) && (aplaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(aplaylist)) {
                        // From here on, index and mode changes made by either side are seen by the
                        // other, since both hold the same object.
                        playlist = aplaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                }
                else {
                    // Also reached when the service has an empty playlist. If the service holds a
                    // different non-empty playlist, neither branch hands this one over.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the launching intent wins over the play-first request,
                // and both are cleared so they run once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                    return;
                }
                else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        // Called when the connection with the service is disconnected
        // unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            // Only called on an unexpected loss. serviceBinding stays set, so onStart will not
            // bind again until onStop resets it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Opens the shared cache and then loads this screen's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheConnected = true;
            audioCacheService.open("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio61834_cache.dat");
        }

        // Called when the connection with the service is disconnected
        // unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            cacheConnected = false;
            cacheRequest = null;
        }

    };

    /**
     * Keeps the seek bar and time text in step with the service. It reposts itself every 1000 ms
     * while the service reports playing and stops rescheduling otherwise. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling through the view ties the repeat to that view's handler. The
                    // other branch posts on currentTimeView because no seek bar is cached.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                        setCurrentTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as a row with no position, are ignored.
        if (index < 0)
            return;
        playTrack(index);

        String event = getEventName();
        String location = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Each item's id is the track index and its group is the action, which
        // onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        if ((playlist == null) || (! playlist.isValidIndex(index)))
            return;
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0,
                    R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, since a ringtone needs a phone.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio61834_activity_title);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen. If the user granted it, the stored action moves on to the storage permission
        // step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) &&
                        (pendingTrackIndex != -1))
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Pass the result to the base class.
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
        int id = view.getId();
        // Play hands this playlist to the service and starts its play action at the playlist's
        // current index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent play_intent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                play_intent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                play_intent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
                startService(play_intent);

                String event = getEventName();
                String location = getActivityTitleForAnalytics();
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
            // While the service holds this playlist it moves tracks itself. Otherwise only the
            // local current index moves and the list is redrawn, so nothing starts playing.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE. getPlaylistMode falls back to the service's
            // mode when there is no playlist.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles repeat modes on each tap: OFF to ONE_TRACK, then ALL_TRACKS, then back to
            // OFF, with a toast for each. Without a playlist the cycle starts from OFF.
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index. An id of -1 belongs to no track, so it goes to the
        // base class.
        int index = item.getItemId();
        if (index == -1) {
            return (super.onContextItemSelected(item));
        }
        else {
            int group_id = item.getGroupId();
            switch (group_id) {
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The lookup itself starts in onPrepareDialog for the progress dialog,
                            // which reads trackInfoItem.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                }
                case 1: {
                    if (ringtoneEnabled) {
                        // Sound-setting needs two permissions in order: system settings write
                        // access first, then external storage. The codes 1, 2 and 3 carry the
                        // sound kind through both steps.
                        if (canWriteSettings()) {
                            handleStoragePermission(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    return true;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    return true;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    return true;
                }
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(index);
                            if (item1 != null) {
                                // buildNowPlayingText always wraps its text in listening_to; the
                                // station-name fallback below applies only when the built string
                                // is empty.
                                String title = buildNowPlayingText(item1);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            ColorUtils.getColorName(this, stationIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        // Downloads a track and plays it afterwards. Live streams and items that
                        // are not downloadable are skipped.
                        if ((item1 != null) && item1.isDownloadable() && (! item1.type.isLiveStream())) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), so the play and reload intents do not replace
                            // each other.
                            int requestCode = RequestCodes.next();
                            Playlist current = playlist;
                            String title = item1.title;
                            Intent play_intent =
                                    new Intent("quavonix.arabic.ws.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);
                            play_intent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", index);
                            play_intent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
                            if (current != null)
                                play_intent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_ID", current.id);
                            play_intent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio61834_PlaylistManager.actionPrefix());
                            if ((title != null) && (! title.isEmpty()))
                                play_intent.putExtra("quavonix.arabic.ws.extra.TITLE", title);
                            // Nested in the play intent as a PendingIntent, so the playlist can be
                            // reloaded from its JSON file when the play intent later fires.
                            Intent load_intent =
                                    Radio61834_PlaylistManager.createLoadIntent(this, "Radio61834_playlist.json");
                            play_intent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), load_intent, 0));
                            PendingIntent intent = PendingIntent.getService(this, requestCode, play_intent, 0);
                            if (intent != null) {
                                // When bound, the cache service is called directly. Otherwise a
                                // DOWNLOAD intent carries the uri, the autoplay flag and the play
                                // intent to it.
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                            item1.uri, false, true, intent);
                                }
                                else {
                                    Intent download_intent =
                                            new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    download_intent.putExtra(
                                            "quavonix.arabic.ws.extra.FROM_URI",
                                            item1.uri);
                                    download_intent.putExtra(
                                            "quavonix.arabic.ws.extra.AUTOPLAY",
                                            true);
                                    download_intent.putExtra(
                                            "quavonix.arabic.ws.extra.AUTOPLAY_INTENT",
                                            intent);
                                    startService(download_intent);
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            String event = getEventName();
                            String location = getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if ((item1 != null) && item1.isDownloadable() && (! item1.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                // Queues a download without autoplay, using the direct call when
                                // the cache service is bound and a DOWNLOAD intent otherwise.
                                audioCacheService.queueDownload(item1.uri);
                            }
                            else {
                                Intent download_intent =
                                        new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                download_intent.putExtra("quavonix.arabic.ws.extra.FROM_URI",
                                        item1.uri);
                                download_intent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY",
                                        false);
                                startService(download_intent);
                            }
                        }
                    }
                    return true;
                }
                case 13: {
                    // Cancelling needs the bound cache service; without it the request is dropped.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    return true;
                }
                case 14:
                case 15: {
                    playTrack(index);
                    String event = getEventName();
                    String location = getActivityTitleForAnalytics();
                    return true;
                }
                case 16: {
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause acts only when the service holds this playlist and the chosen
                            // row is its current track. The stop entry below uses the same rule.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    return true;
                }
                case 17: {
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    return true;
                }
                case 18: {
                    boolean restarted = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            // Restart: for the current track of this playlist the player seeks to
                            // 0 and the saved progress resets. For any other track only the
                            // cache's saved progress resets, which needs the cache service. Rows
                            // are redrawn only when one of these ran, and nothing runs without a
                            // bound audio service.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null)
                                    audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                                restarted = true;
                            }
                            else {
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                                    restarted = true;
                                }
                            }
                            if (restarted) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    return true;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            // Deletes the cached file, directly when the cache service is bound or
                            // through a DELETE intent otherwise.
                            if (audioCacheService != null)
                                audioCacheService.deleteCached(item1.uri);
                            else {
                                Intent delete_intent =
                                        new Intent("quavonix.arabic.ws.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                delete_intent.putExtra("quavonix.arabic.ws.extra.FROM_URI",
                                        item1.uri);
                                startService(delete_intent);
                            }
                        }
                    }
                    return true;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        }
    }

    @SuppressWarnings("all")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the screen in a fixed order: controls, list, restored state, launch request,
        // then the playlist source. The playlist either comes later from the manager or is built
        // here at once.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio61834_activity_title);
        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ids from their own layout.
            musicControls.setInflatedId(-1);
            View root = musicControls.inflate();
            if (root == null) {
                musicControls.setVisibility(View.GONE);
            }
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

        boolean getting_track_info = false;

        if (stationIndex == -1)
            stationIndex = ColorUtils.getAccentColor(this);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key strings must match onSaveInstanceState exactly, or the value silently comes
            // back null.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo");
            // A lookup was pending when the old instance died. This forces a fresh playlist load
            // with max age 0 below.
            getting_track_info = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a first launch, so recreating the activity after rotation does not
            // start the track again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // If the manager is already loading, no second load starts. The receiver picks up its
        // result.
        if (! Radio61834_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                             R.array.Radio61834_track_types,
                                             R.array.Radio61834_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long max_age;
                // Max age is 0 when track info is involved and otherwise 24*60*60*1000 =
                // 86,400,000 ms, one day.
                if (getting_track_info || showingTrackInfo)
                    max_age = 0;
                else
                    max_age = 24 * 60 * 60 * 1000;
                loadPlaylist(max_age);
            }
            else {
                // Non-expandable playlists are built directly from the resource arrays, with no
                // manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio61834/radio_playlist_347786_271569_61834";
                expander = expander.fromResources(this,
                                       R.array.Radio61834_track_files,
                                       R.array.Radio61834_track_titles,
                                       R.array.Radio61834_track_descriptions,
                                       R.array.Radio61834_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // Restored instances already have these flags from the bundle, so they are worked out
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio61834_track_types, R.array.Radio61834_track_files);
                needRefresh = playlistExpandable;
            }
            // Restarts the refresh spinner, or marks it to start once the menu exists, for an
            // expansion that is still running.
            if (Radio61834_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyThemeColor for the toolbar theme's text color; the real accent may arrive
        // later through onToolbarSwatchReady.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track info and keeps its inflated view in trackInfoView so
        // onPrepareDialog and onSaveInstanceState can reach its children. Dialog 3 is the progress
        // dialog shown during a lookup.
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dlg, int which) {
                            // Clearing the flag stops onPrepareDialog from refilling the dialog
                            // and is saved as false on the next state save.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        public void onCancel(DialogInterface dlg) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the lookup and removes the dialog so a later request
                        // builds a new one. Without a running task the cancel leaves these fields
                        // alone.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is forced into the toolbar when visible and removed from the menu otherwise.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured so updateRefreshProgress and stopRefreshAnimation can expand or
        // collapse its action view. A spinner requested before the menu existed starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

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

    @SuppressWarnings("all")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                // The repeat entries need a playlist; without one they fall through to the base
                // class.
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }
                else
                    handled = false;
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = false;
                break;
            case R.id.refresh: {
                // The list position is saved before expanding so the refreshed list can scroll
                // back to it.
                savePlaybackState();
                expandPlaylist();

                String event = getEventName();
                String location = getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                String title = "";
                // With a current track in the service, the share text comes from the service's
                // now-playing text plus the uri of a remote item. The no-track placeholder is
                // never shared. Otherwise the playlist's current item is used, and with neither,
                // the station name from ColorUtils.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String t = audioService.getNowPlayingText();
                    if ((t != null) && (t.length() > 0) && (! t.equals(getString(R.string.no_track))))
                        title = getString(R.string.listening_to, t);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (title.length() > 0)
                            title += " ";
                        title += audioItem.uri;
                    }
                }
                else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        title = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            ColorUtils.getColorName(this, stationIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                break;
            }
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            default:
                handled = false;
                break;
        }
        if (handled)
            return true;
        if (super.onOptionsItemSelected(item))
            return true;
        return false;
    }

    @Override
    protected void onPause() {
        // Saves the list position and playback fields every time the screen leaves the foreground.
        super.onPause();

        savePlaybackState();

        wasRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each field follows the same pattern: heading, divider line and value are shown
                // when the value is non-empty and hidden when it is empty or null. A lookup that
                // found no artist, for example, shows no artist row.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView headerText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (headerText != null) {
                        String title = trackInfoTitle;
                        if ((title == null) || (title.length() == 0)) {
                            title = getString(R.string.track_has_no_title);
                        }
                        // An empty title falls back to the track_has_no_title string.
                        headerText.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoArtist);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoAlbum);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoYear);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoShoutcast);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoDescription);
                            valueText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog lays out; scrolling
                                // before layout would have nothing to scroll.
                                scrollView.post(
                                        new Runnable() {

                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }

                                        });
                            }
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams are queried with StreamInfoTask unless the url is the last one
                    // that failed. Other items use AssetInfoTask or FileInfoTask, and each path
                    // ends in showTrackInfo or the callback below.
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask.DownloadListener callback = new StreamInfoTask.DownloadListener() {

                                @Override
                                public void onError(String url, int code) {
                                    // Only -1 and -3 mark the url as bad.
                                    if ((code == -1) || (code == -3))
                                        lastBadUrl = url;
                                }

                                @Override
                                public void onResult(StreamStats result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            StreamInfoTask trackTask = new StreamInfoTask(callback);
                            trackInfoTask = trackTask;
                            trackTask.execute(new String[]{item.uri});
                        }
                        else {
                            // A url that failed before skips the network and shows just what the
                            // item itself holds.
                            showTrackInfo(item, StreamStats.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {

                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // Clears the lookup state and swaps the progress dialog for the
                                // info dialog. Only the description comes from the item itself.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                                trackInfoTitle = item.title;
                                // A null info leaves these empty, which hides their rows.
                                trackInfoAlbum = (info != null) ? info.album : "";
                                trackInfoArtist = (info != null) ? info.artist : "";
                                trackInfoYear = (info != null) ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask trackTask = new AssetInfoTask(callback);
                            trackInfoTask = trackTask;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset items are read relative to the playlist's folder: folder
                                // "music" and uri "a.mp3" open "music/a.mp3". An empty or null
                                // folder leaves the uri as it is.
                                if ((folder != null) && (! "".equals(folder)))
                                    filename = folder + "/" + filename;
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                trackTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // Posted rather than run inline because this code is still inside
                                // onPrepareDialog for the dialog being removed.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            // Dialog 2 then shows what the item itself holds.
                                            showTrackInfo(item, StreamStats.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            FileInfoTask localTask = new FileInfoTask(callback);
                            trackInfoTask = localTask;
                            localTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else {
                    // Nothing to look up, so the progress dialog is removed after this prepare
                    // call returns and an error toast shows.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Radio61834.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ones handleStoragePermission requests. The track index comes from
        // the pending field set before the request. The pending fields are cleared afterwards for
        // every code, including ones passed to the base class.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist, the manager's status decides what to do: EXPANDED
        // runs the expansion again and SAVED reloads with a one-day max age. Other statuses do
        // nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio61834_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long max_age = 24 * 60 * 60 * 1000;
                loadPlaylist(max_age);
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
        // Flags that this instance is being kept across a configuration change; onPause clears it
        // again.
        wasRetained = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Written only when a lookup is pending, so onCreate reads null and treats no lookup as
        // pending otherwise.
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is open; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Refreshes the stored player type from preferences at each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once. serviceBinding blocks repeat binds until onStop unbinds; BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (! serviceBound) {
            if (! serviceBinding) {
                serviceBinding = true;
                Intent serviceIntent = new Intent("quavonix.arabic.ws.audio.action.START", null, this, AudioService.class);
                serviceIntent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered only if its field is null, and onStop unregisters it and
        // nulls the field, so registrations stay paired.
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
            IntentFilter filter = new IntentFilter("quavonix.arabic.ws.Radio61834.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.arabic.ws.Radio61834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.arabic.ws.Radio61834.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.arabic.ws.Radio61834.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.arabic.ws.Radio61834.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Brings the controls up to date now, since broadcasts missed while stopped are not
        // replayed.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Expandable playlists are written back on stop unless the manager is already saving.
        if (playlistExpandable && (! Radio61834_PlaylistManager.isSaving(this)))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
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

        // Dropping the cached views makes them be looked up again. A null trackTitleView also lets
        // updatePlaybackUi reset the title from the service on the next update.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        // -1 means no primary color was found, so the controls keep their background. The accent
        // is applied either way.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyThemeColor(int color) {
        // With -1, the accent becomes the toolbar theme's text color when that theme attribute
        // resolves, and otherwise keeps its current value. secondaryColor is then worked out from
        // the accent and the same theme.
        if (color == -1) {
            int style = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (style != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, style));
                this.accentColor = color;
            }
        }
        else
            this.accentColor = color;
        secondaryColor = accentColor;
        int style = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (style != 0) {
            secondaryColor = ThemeUtils.getSelectedColor(ThemeUtils.getThemeStyle(this, style), accentColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView playTitle = (TextView) findViewById(R.id.track_title);
        if (playTitle != null)
            playTitle.setTextColor(accentColor);
        TextView playTime = (TextView) findViewById(R.id.time_current);
        if (playTime != null)
            playTime.setTextColor(accentColor);
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Takes the shuffle mode from this screen's playlist first, then from the audio service, and
     * falls back to SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            else if (audioService != null)
                return audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Sets the mode on both the local and the service playlist, which may be the same object, and
     * stores it under PLAYLIST_MODE in the shared audio preferences. commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist aplaylist;
        if (audioService != null)
            aplaylist = audioService.getPlaylist();
        else
            aplaylist = null;
        if (aplaylist != null)
            aplaylist.shuffleMode = mode;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * The service gets the mode through its own setter and the local playlist through its field.
     * The mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    // Hands the new playlist to the audio service, keeping the current
    // track selected if the service is already playing the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist aplaylist = audioService.getPlaylist();
            if (aplaylist != null) {
                Playlist.prepare();
                // Compares the service's playlist with the playlist field, which the receiver has
                // already set to newPlaylist before calling. If they differ and the service holds
                // some other playlist, this returns without handing the new one over.
                if (! aplaylist.isEqualTo(playlist)) {
                    if (! aplaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's index is kept only if the item at that index is the service's
                    // current item. Otherwise the current item is searched in the new playlist,
                    // first as an item and then by uri. If the service was on index 4 but the
                    // track now sits at 6, the new current index becomes 6.
                    int index = aplaylist.getCurrentIndex();
                    if ((index == -1) ||
                        (! AudioItem.areSame(
                                aplaylist.getItem(index),
                                audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copies the service's playback state so a later savePlaybackState records it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True whenever the service holds this same playlist, whether or not it is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * With the menu built, the refresh action view expands now. Otherwise progressWhenReady stays
     * true so onCreateOptionsMenu starts it later.
     */
    private void updateRefreshProgress() {
        boolean animating = true;
        if (refreshItem != null) {
            animating = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        progressWhenReady = animating;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Checks in turn that external storage is mounted, that a playlist exists and the index is
     * valid, that the item is not a live stream, and that a ringtone has telephony. Then it sends
     * the item, the playlist folder and the RingtoneManager type to SetRingtoneService. Each
     * failed check shows its own toast.
     */
    private void startSetRingtone(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if ((! hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("quavonix.arabic.ws.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        int currentPosition = -1;
        // The adapter is created once. Later calls only swap its playlist, so scroll state and row
        // views are kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_radio61834));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restores the scroll position that savePlaybackState stored as listIndex, or the top
            // when none is stored.
            currentPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(currentPosition);
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean ours = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play runs only when the service is stopped, or paused on another playlist,
                // so a session already running is not restarted. The request is cleared either
                // way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (! ours))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            }
            else if (playFirstPending) {
                boolean ours = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (! ours))) {
                    playTrack(0);
                }
                playFirstPending = false;
            }
        }
    }

    private void playTrack(int trackIndex) {
        // The index is set on the playlist first, but the item is read through the adapter, so
        // nothing plays until the adapter exists.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent play_intent =
                        new Intent(audioService.getPlayAction(), null,
                                this,
                                audioService.getClass());
                play_intent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX",
                        trackIndex);
                startService(play_intent);
                // Clears the cached title view so updatePlaybackUi fetches the new now-playing
                // text.
                trackTitleView = null;
                // If the service was not yet bound, the play intent is reused to bind it, and the
                // UI updates when the connection arrives.
                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(play_intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updatePlaybackUi();
            }
        }
    }

    /**
     * Named preferences shared with other audio screens, holding shuffle and repeat modes. The
     * list position uses this activity's private getPreferences instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("quavonix.arabic.ws.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Keeps statusText in step with the view so it can be saved and compared even while the view
     * is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Maps a RingtoneManager type to its display name. Any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int strid;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                strid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }
        return getString(strid);
    }

    private static String getEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        Intent expand_intent =
                new Intent("quavonix.arabic.ws.Radio61834.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Radio61834_PlaylistManager.class);
        // Puts a playlist built only from the expander's path, modes and owner class in the
        // manager's static slot. The resource arrays go to the manager in the intent for it to
        // expand.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio61834/radio_playlist_347786_271569_61834";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio61834_PlaylistManager.setLoadedPlaylist(expander.build());
        expand_intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio61834_track_files);
        expand_intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio61834_track_titles);
        expand_intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio61834_track_descriptions);
        expand_intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio61834_track_types);
        expand_intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61834_playlist.json");
        expand_intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand_intent);
        // Starts the spinner, or marks it to start once the menu exists; the EXPANDED or ERROR
        // broadcast stops it.
        updateRefreshProgress();
    }

    private void savePlaylist() {
        Intent save_intent =
                new Intent("quavonix.arabic.ws.Radio61834.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Radio61834_PlaylistManager.class);
        save_intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61834_playlist.json");
        // The manager reads what it saves from the static slot, so the slot must be set before the
        // service starts.
        Radio61834_PlaylistManager.setLoadedPlaylist(playlist);
        startService(save_intent);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible, such as on an
            // empty list.
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == -1)
                currentPosition = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
                    if (playlist != null) {
                        // With a playlist, its playback state name and current index are saved
                        // next to the scroll position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updatePlaybackUi() {
        // Acts only when the service holds this playlist, so another playlist's playback never
        // shows here.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is set only when the title view is not cached, which onStop and
                // playTrack arrange by clearing it.
                if ((trackTitleView == null)) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                    setCurrentTimeText("0:00");
                // While playing, progressUpdater is scheduled one second ahead and then keeps
                // itself running.
                if (audioService.isPlaying())
                    if (currentTimeView != null)
                        currentTimeView.postDelayed(progressUpdater, 1000);
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only for this playlist, so another playlist's playback leaves the play
        // button shown.
        boolean was_playing = (playing && isPlayingThisPlaylist());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (was_playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (was_playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isNewUrl(String url) {
        // Null is never new, and the url that last failed with -1 or -3 is not new either.
        return ((url != null) && (! url.equals(lastBadUrl)));
    }

    private boolean cachedFileExists(String fileName) {
        // True only when the cache service is bound, the name is non-empty, and the cache path for
        // it exists on disk.
        return ((audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(audioCacheService.getItemPath(fileName)).exists());
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private boolean canWriteSettings() {
        // Runtime write-settings permission exists from Android M on, so earlier versions always
        // pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First permission step for setting a sound. It stores the action, explains in a dialog, and
     * on OK opens the system write-settings page for this package with request code 50, which
     * onActivityResult handles. Any other answer clears the stored action.
     */
    private void requestWriteSettingsPermission(int requestCode, int playlistIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = playlistIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:quavonix.arabic.ws"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One Toast is reused, so quick repeated mode changes replace its text instead of queueing
     * toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final StreamStats stats) {
        // Cleared at once so a cancel of the progress dialog no longer has a task to cancel. The
        // dialog work is posted to the UI thread because the stream lookup calls in through its
        // listener.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    String s = "";
                    // Real stats are anything other than the StreamStats.empty() object. For them
                    // the title gains a blank line and the song title, for example "Station", a
                    // blank line, then "Tune". The stream text lists online or offline status from
                    // a non-zero status field, then listener counts and bitrate.
                    if ((stats != null) && (stats != StreamStats.empty())) {
                        String br = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + br + br + stats.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        int status = stats.status;
                        s = getString((status != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + br +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + br +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    } else
                        trackInfoTitle = item.title;
                    // Stream info has no artist, album or year, so those rows hide. The stream
                    // text goes in the shoutcast row.
                    trackInfoShoutcast = s;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    // Brings the cache states of the playlist's items in line with the
    // files on disk and the audio service's playback state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; both the background work and onPostExecute read the activity
         * through it.
         */
        Radio61834 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            // Needs both a playlist and a bound cache service. The loop stops early once the task
            // is cancelled.
            if ((list != null) && (activity.audioCacheService != null)) {
                boolean storageReadable = NetworkState.isCacheAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean ours = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is the current
                    // item for the isSameAs checks.
                    AudioItem current = ours ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && ! isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(current);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A flagged item whose file is gone, or whose storage cannot be
                                // read, loses its flag. An unflagged DOWNLOADED item is flagged if
                                // its file exists and reset to NONE if not.
                                if (cacheItem.flagged) {
                                    if (! (storageReadable && activity.cachedFileExists(cacheItem.filename))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.filename))
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are queued again only when downloading is allowed
                                // now, and only if downloadable and not live.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (! ours || ! isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's cache state follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other state it is
                            // left alone.
                            if (ours && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (! activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the flag and file checks run, since no item
                    // can be known as current.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && ! isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.filename))
                                        continue;
                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (storageReadable && activity.cachedFileExists(cacheItem.filename))
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Reports whether any cache entry changed, so onPostExecute knows whether to redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for an uncancelled run that changed something and while the
            // list view exists.
            if (! isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
