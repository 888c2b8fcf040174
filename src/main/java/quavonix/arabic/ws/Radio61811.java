/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives a bound
 * AudioService by sending it action intents while mirroring its state back onto the screen.
 * onStart binds the service and registers three local broadcast receivers; AudioServiceReceiver
 * turns state, position, now-playing and error broadcasts into control and title updates, and
 * PlaylistManagerReceiver takes load, expand and error results from Radio61811_PlaylistManager.
 * The playlist is either built at once from resource arrays or, when expandable, requested from
 * that manager, then handed to the audio service and the list adapter. Track info uses two managed
 * dialogs: preparing dialog 3 starts a background fetch whose callbacks fill the trackInfo fields
 * and open dialog 2. onStop undoes the binding and registrations and drops cached views, and
 * onPause stores list position and playback state in preferences.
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

public class Radio61811 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is sent as MAX_AGE_MILLISECS
     * when onCreate or onRestart asks the playlist manager to load the saved playlist; onCreate
     * sends 0 instead while track info is showing or being fetched.
     */
    private static final long MIN_EXPANSION_INTERVAL_MILLISECS = 86400000L;
    @SuppressWarnings("unused")
    private static boolean initialized = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Package-private and starts as Color.WHITE, which as a Java int is 0xFFFFFFFF, that is -1.
     * onCreate treats -1 as unset, so on a new instance the test there passes and the theme accent
     * from ColorUtils replaces it; getDefaultShareDescription then names this color for share
     * text.
     */
    int accentColor = Color.WHITE;
    /**
     * The mask keeps the RGB bytes and lowers alpha from 0xFF to 0xDF, 223 of 255, so both colors
     * start as white at about 87% opacity. applyThemeColors overwrites them once a toolbar or
     * theme color is known.
     */
    private int controlColor = Color.WHITE & 0xdfffffff;
    private int selectedControlColor = Color.WHITE & 0xdfffffff;

    /**
     * Inflated each time onCreateDialog builds dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset. Null until dialog 2 has been created once.
     */
    private View trackInfoView;

    /**
     * The list this screen shows. onServiceConnected may swap it for the audio service's own
     * instance when both hold the same playlist, after which index and state changes made by the
     * service are seen here too.
     */
    private Playlist playlist;
    private PlaylistLoader cacheWatcher;
    /**
     * Last text given to setTrackTitle. Saved under "StatusText" and restored in onCreate; the
     * Stopped and now-playing handlers compare it with R.string.no_track to decide whether to
     * blank the title.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Keeps or removes the refresh menu item in onCreateOptionsMenu. Set when the playlist is
     * expandable and saved across recreation, so the item survives rotation.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment dialog 2 is opened with fresh fields until its OK button or cancel
     * clears it. Saved so a recreated activity knows the info dialog was open and skips the
     * day-long load age.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState captures it while the
     * dialog shows, and onPrepareDialog posts a scrollTo with it once the description is laid out;
     * the result callbacks reset it to 0 for a new item.
     */
    int trackInfoScrollY;
    /**
     * Item whose info dialog 3 is to fetch. Set by context menu group 6 just before showDialog(3),
     * saved as a Parcelable under "GettingTrackInfo", and cleared when a result arrives, when the
     * fetch is cancelled or fails, and in onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * Background info fetch in progress, if any. Dialog 3's cancel listener and onDestroy cancel
     * it; the result paths null it out.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url of the last status page that could not be reached or read. Written by
     * StreamInfoCallback.onError, checked through hasNewTrackHtml before a new stream fetch, and
     * carried across recreation under "LastBad7Html"; volatile makes a write from any thread
     * visible to later reads.
     */
    volatile String lastBadHtml;
    private boolean retainedInstance;
    /**
     * Remembers a spinner request made while refreshItem was still null; onCreateOptionsMenu
     * starts the spinner once the item exists, and stopRefreshSpinner clears it.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    /**
     * Result of Playlist.isExpandable on the track type and file arrays. It selects between
     * building the playlist directly and asking the manager in onCreate, and gates the reload in
     * onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the service and the playlist are ready.
     * onServiceConnected and refreshPlaylistAdapter handle it and clear it; autoPlayTrack wins
     * when both are set.
     */
    private boolean pendingAutoPlay;

    /**
     * Taken from the ServiceBinder in onServiceConnected and nulled in onDestroy, so most callers
     * check it before use.
     */
    private AudioService audioService;

    /**
     * Taken from the ServiceBinder in cacheConnection; when it is null, the context menu cache
     * actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;

    private boolean cacheBound;

    /**
     * Each receiver is non-null only between its registration in onStart and its removal in
     * onStop; the null checks keep onStart from registering a second copy.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop so its background pass stops early.
     */
    private CacheSyncTask cacheTask;

    /**
     * Both -1 when no ringtone request is pending. Otherwise they carry the context menu group (1,
     * 2 or 3) and the track position through the write-settings screen and the storage permission
     * request; every outcome path resets them to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on first creation;
     * -1 means nothing to start.
     */
    private int autoPlayTrack = -1;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * serviceBound turns true in onServiceConnected; bindRequested stops onStart from calling
     * bindService again while a bind is still pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Ringtone, notification and alarm actions start disabled and sharing enabled; each flag
     * controls both whether onCreateContextMenu adds the entry and whether onContextItemSelected
     * acts on it.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    private boolean blinkState = false;
    /**
     * Created with no Looper argument, so it posts to the thread that built the activity, the main
     * thread; the track info paths use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * On connect, takes the service, refreshes the controls, and restarts the pause blink if this
     * playlist is paused in the service. Then it reconciles playlists: an empty service receives
     * this playlist, and a service holding the same playlist lends its instance to this screen and
     * the adapter. A pending auto-play runs last, so it uses the reconciled playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; its serviceRef is read with get(), which may
            // give null, so the code below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();
            if (audioService != null) {
                if (isPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    // No usable playlist in the service: hand it this one, with the player type
                    // set and auto-start turned off.
                    if ((p == null) || (p.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }
                    else {
                        // Same playlist: adopt the service's instance so its current index and
                        // state drive this list. A different non-empty playlist in the service is
                        // left untouched.
                        if (playlist.isSamePlaylist(p)) {
                            playlist = p;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            @SuppressWarnings("unchecked")
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(p);
                            }
                        }
                    }
                    // autoPlayTrack takes precedence over pendingAutoPlay; clearing both
                    // afterwards keeps a later rebind from starting the track again.
                    if (autoPlayTrack >= 0){
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay){
                        playTrackAt(0);
                        pendingAutoPlay = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache index is opened before this screen's own cache file is loaded into it.
            cacheService.open("audio_cache.dat");
            cacheService.loadIfNotMissing("Radio61811_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheWatcher = null;
        }
    };
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Reads the service position and shows it on the seek bar and time view, then reposts itself
     * after 1000 ms while the service reports playing, so the loop ends on its own after pause or
     * stop. A position of -1 shows "0:00". Without a seek bar it runs on the time view alone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Each tick applies blinkState to the time view and then flips it, so the view alternates
     * between visible and invisible while paused. Whoever stops the blink sets the view back to
     * VISIBLE, since the last tick may have hidden it.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles cache entries for this playlist with the files on disk and,
     * when the audio service is known, with what it is playing. It returns true when any entry
     * changed, and onPostExecute then refreshes the list rows. The pass stops early once
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio61811 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((radio.playlist != null) && (radio.cacheService != null)) {
                // Storage and Wi-Fi state are read once per pass, not once per item.
                boolean online = NetworkState.isCacheAvailable();
                boolean wifi = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    // The service's current item is used only when it plays this playlist;
                    // otherwise every playlist item is compared with AudioItem.empty().
                    boolean isPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem current = (isPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty());
                    int count = radio.playlist.size();
                    // Checking isCancelled on each step lets onStop's cancel(true) end a long pass
                    // between items.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem playlistItem = radio.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isCurrent = playlistItem.isSameAs(current);
                            if (radio.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(uri);
                                // A flagged entry is unflagged when its file is gone. Unreadable
                                // storage also counts as gone, because exists is false whenever
                                // online (the storage flag) is false.
                                if (cacheItem.flagged) {
                                    boolean exists = online && radio.cachedFileExists(cacheItem.filename);
                                    if (!exists) {
                                        radio.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // An unflagged DOWNLOADED entry is flagged if its file exists,
                                    // otherwise reset to NONE. Without readable storage it is
                                    // always reset to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = online && radio.cachedFileExists(cacheItem.filename);
                                        if (exists) {
                                            radio.cacheService.setItemFlag(uri, true);
                                        }
                                        else {
                                            radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // QUEUED entries are queued again only when NetworkState allows
                                // downloads and the item is downloadable and not a live stream;
                                // without that they keep waiting.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (wifi && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (playlistItem.isDownloadable() && (!playlistItem.type.isLiveStream())) {
                                        radio.cacheService.queueDownload(playlistItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if ((!isPlaylist) || (!isCurrent)) {
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item is then stamped from live service state, STREAMING
                            // or PLAYING by isStreaming, or PAUSED. This runs even when the cache
                            // had no entry for it; any other service state leaves the entry as it
                            // is.
                            if (isPlaylist) {
                                if (isCurrent) {
                                    if (radio.audioService.isPlaying()) {
                                        if (radio.audioService.isStreaming()) {
                                            radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        }
                                        else {
                                            radio.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    }
                                    else if (radio.audioService.isPaused()) {
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // With no audio service only the file checks run; playback states are left as
                    // they are.
                    int count = radio.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem playlistItem = radio.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (radio.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    boolean exists = online && radio.cachedFileExists(cacheItem.filename);
                                    if (!exists) {
                                        radio.cacheService.setItemFlag(uri, false);
                                    }
                                    else {
                                        // A flagged entry whose file still exists needs no change,
                                        // so the loop skips the changed flag for it.
                                        continue;
                                    }
                                    changed = true;
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = online && radio.cachedFileExists(cacheItem.filename);
                                        if (exists) {
                                            radio.cacheService.setItemFlag(uri, true);
                                        }
                                        else {
                                            radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                AudioCacheService service = radio.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. A cancelled pass or one that changed nothing leaves the list
         * alone; otherwise the whole adapter is refreshed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean update = (Boolean) result;
            if (!isCancelled() && update) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Ignores every broadcast while the service holds some other playlist, so playback started
     * elsewhere never changes these controls.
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
                intent.getIntExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 0);
                // Enum.valueOf needs the extra to name a PlaybackState constant exactly; a missing
                // or unknown name throws instead of falling to the default case.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // The seek bar is looked up again because onStop drops it. Position and time
                    // reset to zero, the play button returns, the blink stops with the time
                    // visible, and the title is blanked unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkHandler != null) && (timeCurrentView != null)) {
                            blinkHandler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // The title switches to the service's now-playing text and the pause button
                    // appears before audio starts, with progress reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinkHandler != null) && (timeCurrentView != null)) {
                            blinkHandler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // syncPlaybackUi also restarts the once-a-second progressUpdater while
                    // playing.
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinkHandler != null) && (timeCurrentView != null)) {
                            blinkHandler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // The play button returns and the time view starts blinking until another
                    // state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so their per-track indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("quavonix.arabic.ws.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("quavonix.arabic.ws.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                    (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("quavonix.arabic.ws.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("quavonix.arabic.ws.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("quavonix.arabic.ws.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }

            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("quavonix.arabic.ws.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Reacts to the playlist manager's results: a loaded or expanded playlist replaces this
     * screen's list and goes to the service and adapter, a failed load triggers expansion, and
     * expansion results or errors stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quavonix.arabic.ws.Radio61811.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced, so the service's playlist is compared with
                // the list this screen showed until now; only a service with no playlist or the
                // same one receives the new one.
                boolean setAudioServicePlaylist = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if ((p == null) || (p.isSamePlaylist(playlist))) {
                        setAudioServicePlaylist = true;
                    }
                }
                // Repeat always resets to OFF, while shuffle keeps the current mode:
                // getPlaybackMode still reads the old playlist here, since the field is replaced
                // only below.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist loadedPlaylist = Radio61811_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    // A loaded playlist is written back through savePlaylist; the expanded one is
                    // not, because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();
                    if (setAudioServicePlaylist) {
                        // setAudioServicePlaylist can only be true when audioService was non-null
                        // above, so this call needs no extra check.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkHandler != null) {
                                    blinkHandler.start();
                                }
                            }
                        }
                    }
                }
            } else if ("quavonix.arabic.ws.Radio61811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing loaded, so the playlist is built by expansion; that call also shows the
                // spinner.
                expandPlaylist();
            } else if ("quavonix.arabic.ws.Radio61811.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setAudioServicePlaylist = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if ((p == null) || (p.isSamePlaylist(playlist))) {
                        setAudioServicePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist loadedPlaylist = Radio61811_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    if (setAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not an expanded playlist came back.
                stopRefreshSpinner();
            } else if ("quavonix.arabic.ws.Radio61811.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("quavonix.arabic.ws.Radio61811.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field, which keeps the title text.
                String statusText = intent.getStringExtra("quavonix.arabic.ws.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra must name a PlaylistStatus constant; an unknown name throws
                    // from valueOf.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only expansion errors stop the spinner; load and save errors change
                        // nothing on screen.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Inflates the options menu, pins the share action to the toolbar or removes it, and keeps the
     * refresh item only when needRefreshAction is set, starting its spinner if a request arrived
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // refreshItem is the handle startRefreshSpinner and stopRefreshSpinner use; when the
            // item is removed it is nulled, so those calls only record the flag.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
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
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Looks the view up only while the cached reference is null, and does nothing when the layout
     * has no time view.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it records the
     * request in startProgressWhenReady. For example expandPlaylist from onCreate runs before the
     * menu is built, so the flag is set and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        boolean showWhenReady = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            showWhenReady = false;
        }
        startProgressWhenReady = showWhenReady;
    }

    /**
     * Also clears any recorded request, so a later menu build does not restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The intent names only the target file; the playlist itself is handed to
     * Radio61811_PlaylistManager through setCurrentPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("quavonix.arabic.ws.Radio61811.PlaylistManager.action.SAVE", null, Radio61811.this, Radio61811_PlaylistManager.class);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61811_playlist.json");
        Radio61811_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty playlist shell with path, source, modes and owner class, stores it in the
     * manager, and passes the ids of the four track resource arrays with a request to save after
     * expanding. The answer comes back as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver,
     * which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("quavonix.arabic.ws.Radio61811.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio61811_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio61811/radio_playlist_347786_271569_61811";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaybackMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio61811_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio61811_track_files);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio61811_track_titles);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio61811_track_descriptions);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio61811_track_types);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61811_playlist.json");
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second makes
     * PlaylistManagerReceiver fall back to expandPlaylist. maxAge is one day from onCreate and
     * onRestart, or 0 from onCreate while track info is open.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("quavonix.arabic.ws.Radio61811.PlaylistManager.action.LOAD", null, Radio61811.this, Radio61811_PlaylistManager.class);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61811_playlist.json");
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Carries the service's current track over to a replacement playlist before handing it to the
     * service. If the service's playlist equals this screen's list, only the playback state is
     * copied. A different playlist in the service makes the method return without touching the
     * service. Otherwise the service's index is kept when its item matches the service's current
     * item, else the current item is searched in the new list, first as an item and then by uri.
     */
    private void applyPlaylistToService(Playlist playlist) {
        if (audioService != null) {
            if (playlist != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null) {
                    Playlist.prepare();
                    if (!svcPlaylist.isEqualTo(this.playlist)) {
                        if (!svcPlaylist.isSamePlaylist(playlist)) {
                            return;
                        }
                        int index = svcPlaylist.getCurrentIndex();
                        // Example: the service index is 4 but the list was reordered, so item 4 is
                        // no longer the current item; the search finds the current item at 2 and
                        // the new playlist starts at index 2. An index of -1 fails isValidIndex
                        // and leaves the new list's index alone.
                        if ((index == -1) || (!AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem()))) {
                            index = -1;
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = playlist.indexOf(currentItem);
                                if (index == -1) {
                                    index = playlist.indexOfUri(currentItem.uri);
                                }
                            }
                        }
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }
                    playlist.playbackState = audioService.getState();
                }
                // Reached also when the service had no playlist at all, which simply hands the new
                // one over.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
            }
        }
    }

    /**
     * Fills the info dialog fields. With stream stats, the title gets the current song after a
     * blank line, e.g. "Station", two line separators, "Song". The stats section lists status,
     * current and unique listeners, peak, max and bitrate, one per line. A status of 0 reads
     * as offline and any other value as online. getSongTitle() must not return null. Artist, album
     * and year are always empty here, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, StreamStats stats) {
        String shoutcast;
        if ((stats != null) && (stats != StreamStats.empty())) {
            // On Android this property is "\n", so a song title adds two newlines between station
            // and song.
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(stats.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(stats.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item right away, so a recreation no longer treats the fetch as
     * running, and posts the dialog swap to the main thread, so callbacks from any thread can call
     * it. Dialog 3 is removed rather than dismissed, so the next showDialog(3) builds a fresh one.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewTrackHtml(item.uri);
                }
            });
        }
    }

    // True when the stream's status page differs from the last one that could not be parsed.
    private boolean hasNewTrackHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Receives the status page of a live item. On -1 (unreachable) or -3 (not a status page) the
     * url is stored in lastBadHtml, so the next request for it skips the fetch. The result, null
     * after an error, goes to showTrackInfo, which swaps dialog 3 for dialog 2.
     */
    static final class StreamInfoCallback implements StreamInfoTask.DownloadListener {
        private final Radio61811 radio;
        private final AudioItem item;

        StreamInfoCallback(Radio61811 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public void onError(String url, int code) {
            // Other error codes leave lastBadHtml unchanged, so the same url is fetched again next
            // time.
            if ((code == -1) || (code == -3)) {
                radio.lastBadHtml = url;
            }
        }

        @Override
        public void onResult(StreamStats stats) {
            radio.showTrackInfo(item, stats);
        }
    }

    /**
     * Receives the tags of a file or asset item, on the main thread, and swaps dialog 3 for dialog
     * 2. Title and description come from the item. A null result (unreadable file) leaves artist,
     * album and year empty, which hides their rows.
     */
    static final class LocalInfoCallback implements TrackInfoCallback {
        private final Radio61811 radio;
        private final AudioItem item;

        LocalInfoCallback(Radio61811 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            // Dialog 3 is removed first so the next info request creates it again and runs
            // onPrepareDialog anew.
            radio.removeDialog(3);
            radio.trackInfoTask = null;
            radio.pendingTrackItem = null;
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = (info != null) ? info.artist : "";
            radio.trackInfoAlbum = (info != null) ? info.album : "";
            radio.trackInfoYear = (info != null) ? info.year : "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }

    /** The asset could not be opened: dialog 2 shows what the item itself holds. */
    static final class AssetErrorRunnable implements Runnable {
        private final Radio61811 radio;
        private final AudioItem item;

        AssetErrorRunnable(Radio61811 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public void run() {
            radio.showTrackInfo(item, StreamStats.empty());
        }
    }

    /** Dialog 3 was shown with no pending item: it is closed and the user told. */
    static final class NoItemRunnable implements Runnable {
        private final Radio61811 radio;

        NoItemRunnable(Radio61811 radio) {
            this.radio = radio;
        }

        @Override
        public void run() {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks the
     * path the cache service gives for that name.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getItemPath(filename)).exists();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio61811_activity_title);
        // The stub in audio_main is replaced by radio_controls; NO_ID keeps the inflated root's
        // own id. If inflation gives nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Only play, pause and stop get this activity as click listener here; onClick dispatches
        // on the view id.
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
        // The layout must provide the recycler; it is used without a null check here and in
        // several handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ColorUtils.getAccentColor(this);
        }
        boolean trackInfoPending = false;
        // Restores what onSaveInstanceState stored under the same keys. trackInfoPending is true
        // when dialog 2 was open or a fetch was under way, which makes the playlist load below use
        // an age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
            // The restored title is shown at once, before the service is bound.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Read only on first creation, so rotating the screen does not start the track again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is idle, a non-expandable playlist is built here from the resource
        // arrays and shown at once, while an expandable one is requested with loadPlaylist and
        // arrives through PlaylistManagerReceiver.
        if (!Radio61811_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(Radio61811.this, R.array.Radio61811_track_types, R.array.Radio61811_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio61811/radio_playlist_347786_271569_61811";
                playlistExpander = playlistExpander.fromResources(Radio61811.this, R.array.Radio61811_track_files, R.array.Radio61811_track_titles, R.array.Radio61811_track_descriptions, R.array.Radio61811_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaybackMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistAdapter();
            } else {
                needRefreshAction = true;
                // Example: a fresh launch asks for a playlist at most one day old; a recreation
                // with the info dialog open asks with 0.
                long maxAge = (!showingTrackInfo) && (!trackInfoPending) ? MIN_EXPANSION_INTERVAL_MILLISECS : 0;
                loadPlaylist(maxAge);
            }
        } else {
            // The manager is busy, so no new request is sent. On a fresh launch expandability is
            // computed here; on recreation the restored flags stand. A running expansion gets its
            // spinner back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Radio61811.this, R.array.Radio61811_track_types, R.array.Radio61811_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio61811_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * toolbarColor -1 means no explicit color, so the toolbar theme's text color is used when the
     * theme attribute resolves; if neither applies, controlColor keeps its previous value. Because
     * Color.WHITE is also -1, passing white behaves the same as passing nothing. Play, pause and
     * stop icons are tinted with SRC_IN and the title and time text take the same color.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor != -1) {
            controlColor = toolbarColor;
        }
        else {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeResId));
                controlColor = toolbarColor;
            }
        }
        // The selected color starts as the control color and is replaced by the theme's selected
        // color when the theme resolves.
        selectedControlColor = controlColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            selectedControlColor = ThemeUtils.getSelectedColor(ThemeUtils.getThemeStyle(this, themeResId), controlColor);
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(controlColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(controlColor);
        }
        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. Restores the list scroll to
     * the "listIndex" saved by savePlaybackState. A pending auto-play runs only when the service
     * is stopped, or is paused on a different playlist. autoPlayTrack is cleared either way, while
     * pendingAutoPlay is cleared only when one of the auto-play cases was handled.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only hand it the new playlist, so the adapter's
        // setup stays in place.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio61811));
        } else {
            @SuppressWarnings("unchecked")
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (pendingAutoPlay) {
                    boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
                        playTrackAt(0);
                    }
                }
                else {
                    // No auto-play requested, so nothing more to do.
                    return;
                }
                pendingAutoPlay = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates the two managed dialogs. Dialog 3 is an indeterminate wait dialog whose cancel stops
     * the running fetch and removes it; dialog 2 is the info view, whose OK and cancel clear
     * showingTrackInfo so a recreated activity does not reopen it. onPrepareDialog fills both on
     * every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3:
                ProgressDialog trackInfoWaitDialog = new ProgressDialog(this);
                trackInfoWaitDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoWaitDialog.setIndeterminate(true);
                trackInfoWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        // Without a running task the cancel does nothing beyond closing the
                        // dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return trackInfoWaitDialog;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                AlertDialog.Builder titleBuilder = dialogBuilder.setTitle(R.string.track_info_dialog_title);
                AlertDialog.Builder viewBuilder = titleBuilder.setView(trackInfoView);
                AlertDialog.Builder okBuilder = viewBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                });
                AlertDialog.Builder cancelBuilder = okBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }
                });
                AlertDialog trackInfoDialog = cancelBuilder.create();
                return trackInfoDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Case 2 copies the trackInfo fields into dialog 2: each of the five sections shows its
     * heading, divider and text only for a non-empty value and is GONE otherwise, and an empty
     * title shows the no-title string. Case 3 starts the fetch for pendingTrackItem, choosing a
     * stream, asset or file task, or closes the dialog when no item is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (title != null) {
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                title.setText(trackInfoTitle);
                            } else {
                                title.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View headerView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        headerView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        headerView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        headerView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the new text is laid out;
                                // the saved offset is restored only when a description exists.
                                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scroll != null) {
                                    scroll.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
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
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                if (pendingTrackItem != null) {
                    if (pendingTrackItem.type.isLiveStream()) {
                        // A url that failed before is not fetched again; the dialog opens at once
                        // with empty stats.
                        if (hasNewTrackHtml(pendingTrackItem.uri)) {
                            AudioItem audioItem = pendingTrackItem;
                            pendingTrackItem = audioItem;
                            StreamInfoCallback callback = new StreamInfoCallback(this, pendingTrackItem);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(pendingTrackItem.uri);
                        }
                        else {
                            showTrackInfo(pendingTrackItem, StreamStats.empty());
                        }
                    }
                    else {
                        AudioItem audioItem = pendingTrackItem;
                        pendingTrackItem = audioItem;
                        LocalInfoCallback callback = new LocalInfoCallback(this, pendingTrackItem);
                        // Assets are opened from the playlist's folder when it has one; for
                        // example folder "music" and uri "a.mp3" open "music/a.mp3".
                        if (pendingTrackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String assetName = pendingTrackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder))) {
                                    assetName = folder + "/" + assetName;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetName);
                                task.execute(assetFileDescriptor);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new AssetErrorRunnable(this, audioItem));
                                }
                            }
                        }
                        else {
                            FileInfoTask task = new FileInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(pendingTrackItem.uri);
                        }
                    }
                }
                else {
                    // Posted so the dialog is removed after the current showDialog call has
                    // finished.
                    if (handler != null) {
                        handler.post(new NoItemRunnable(this));
                    }
                }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding itself happens in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle choices change the mode but leave handled false, so they are also passed to super
     * and its result is returned. Repeat choices count as handled only with a playlist; stop and
     * share are always handled. Refresh saves the list position and then re-expands the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String toastText = "";
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always reports that there is no current track, whatever is playing.
                toastText = getString(R.string.no_current_track);
                Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // Share text comes from the service when it has a current track, with the uri
                // added for remote items; otherwise from the playlist's current item; if still
                // empty, from the accent color's name. Example: title "News" on a remote stream
                // gives the listening_to text for "News" followed by a space and the stream uri.
                String nowPlaying = "";
                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (current.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += current.uri;
                        }
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, getDefaultShareDescription());
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            boolean result = super.onOptionsItemSelected(item);
            if (result) {
                return true;
            }
        }
        else {
            return true;
        }
        return false;
    }


    /**
     * Names the accent color through ColorUtils; used as a last resort for share text.
     */
    private String getDefaultShareDescription() {
        return ColorUtils.getColorName(this, accentColor);
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, then wraps it in
     * R.string.listening_to. Examples: artist and year only give "T (A, Y)"; album only gives "T
     * (B)"; no extras give "T". A remote item adds a space and its uri. Without a title only the
     * uri is used, without the remote check; a null item gives the wrapper around "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if ((artist != null) && (artist.length() > 0)) {
                    hasArtist = true;
                }
                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                }
                if ((year != null) && (year.length() > 0)) {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo = title + " (";
                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackInfo += album;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                } else {
                    trackInfo = title;
                }
                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            } else {
                String addr = item.uri;
                if ((addr != null) && (addr.length() > 0)) {
                    trackInfo = item.uri;
                }
                else {
                    trackInfo = "";
                }
            }
        } else {
            trackInfo = "";
        }
        String nowPlaying = getString(R.string.listening_to, trackInfo);
        return nowPlaying;
    }

    /**
     * One click listener serves both buttons, and its which argument tells them apart; back or an
     * outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Writes the mode into this screen's playlist and into the service's playlist, which may be
     * the same object, persists it as PLAYLIST_MODE in the settings file, and shows message only
     * when it is non-empty. Menu calls pass null, so they change the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null) {
                playlist.shuffleMode = mode;
            }
        }
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Sets the service's repeat mode through its setter and this screen's playlist directly, then
     * persists it as REPEAT_MODE. Loaded and expanded playlists start with OFF regardless, since
     * PlaylistManagerReceiver and expandPlaylist set it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * A named preferences file, unlike getPreferences, which savePlaybackState and
     * refreshPlaylistAdapter use and which is private to this activity class.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("quavonix.arabic.ws.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Prefers this screen's playlist, then the service, and falls back to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode playbackMode = null;
        if (playbackMode == null) {
            if (playlist != null) {
                playbackMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playbackMode = audioService.getShuffleMode();
            } else {
                playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playbackMode;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here means list position and playback state reach preferences whenever the screen
        // loses focus, before onStop.
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * On return to a stopped screen with an expandable playlist, an EXPANDED status from the
     * manager triggers a fresh expansion and a SAVED status a load of at most one day's age; other
     * statuses send nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio61811_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MIN_EXPANSION_INTERVAL_MILLISECS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * True when the service's playlist is the same playlist as this screen's, whether or not audio
     * is playing; false when either is missing.
     */
    private boolean isPlaylistPlaying() {
        if (audioService != null) {
            if (playlist != null) {
                Playlist aPlaylist = audioService.getPlaylist();
                boolean playing = playlist.isSamePlaylist(aPlaylist);
                return playing;
            }
        }
        return false;
    }

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0) as "listIndex", plus the
     * playlist's playback state name and current index, in this activity's preferences. commit
     * writes synchronously. Nothing is stored before layoutManager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set during configuration-change retention and cleared again in onPause.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match the reads in onCreate. The dialog scroll offset is written only while
     * dialog 2 is showing; otherwise no offset is stored and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshed from PodcastPreferences on each start.
        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                // Binding uses a START action intent carrying player type 3, with BIND_AUTO_CREATE
                // so the service is created if needed; the result arrives in audioConnection.
                Intent intent = new Intent("quavonix.arabic.ws.audio.action.START", null, this, AudioService.class);
                intent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // All receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
        // reach them.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.arabic.ws.broadcast.STATE_CHANGED");
            filter.addAction("quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quavonix.arabic.ws.broadcast.POSITION_CHANGED");
            filter.addAction("quavonix.arabic.ws.broadcast.TRACK_CHANGED");
            filter.addAction("quavonix.arabic.ws.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quavonix.arabic.ws.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.arabic.ws.Radio61811.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.arabic.ws.Radio61811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.arabic.ws.Radio61811.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.arabic.ws.Radio61811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.arabic.ws.Radio61811.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the controls up to date when the service is already bound from earlier.
        syncPlaybackUi();
    }

    /**
     * Updates title, time and buttons from the service, but only when it holds this screen's
     * playlist. The title is rewritten only while trackTitleView is null, which onStop and
     * playTrackAt arrange, so a broadcast-driven title is not overwritten on every call. The
     * progress loop is started only while playing.
     */
    private void syncPlaybackUi() {
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                int position = -1;
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Records the text in statusText even when no title view exists, so it is saved and restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio61811_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds only after a successful connection; afterwards onStart will bind again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping cached views forces fresh lookups after restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Dispatches the control buttons. Play hands this playlist to the service and asks it to play
     * from the current index, 0 without a playlist. Previous and next go to the service when it
     * holds this playlist, otherwise they just move this list's cursor and redraw. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast for each.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
        } else {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio61811.this, audioService.getClass());
                    intent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio61811.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio61811.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Radio61811.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    @SuppressWarnings("unchecked")
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Radio61811.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Radio61811.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    @SuppressWarnings("unchecked")
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Radio61811.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode playbackMode = getPlaybackMode();
                if (playbackMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
    }

    /**
     * Shows pause only when playing is requested and the service holds this playlist; otherwise
     * shows play. Exactly one of the two is visible after each call when both buttons exist.
     */
    private void updatePlayPauseButtons(boolean playing1) {
        boolean playing = playing1;
        if (playing) {
            if (audioService != null) {
                if (isPlaylistPlaying()) {
                } else {
                    playing = false;
                }
            } else {
                playing = false;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Sets the playlist index first, then takes the item from the adapter; a null item, for
     * example from an index the adapter lacks, sends nothing. The service gets this playlist, and
     * playback starts through a play intent carrying the index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        @SuppressWarnings("unchecked")
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio61811.this, audioService.getClass());
                intent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view lets syncPlaybackUi rewrite the title for the new
                // track.
                trackTitleView = null;
                // Not yet bound: bind with the same play intent, and onServiceConnected will sync
                // the controls.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlaybackUi();
                }
            }
        }
    }

    /**
     * Needs mounted external storage and a non-live item. Ringtones, type 1, also need a phone;
     * notification and alarm sounds go ahead on any device. The item, the playlist folder and the
     * type go to SetRingtoneService, whose results reach SetRingtoneReceiver.
     */
    private void setAsMedia(int index, int mediaType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            CharSequence textForToast = getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(mediaType));
            Toast.makeText(this, textForToast, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    CharSequence textForToast = getString(R.string.unable_to_set_live_stream, getMediaTypeName(mediaType));
                    Toast.makeText(this, textForToast, Toast.LENGTH_LONG).show();
                    return;
                }
                if (isPhoneDevice() || (mediaType != 1)) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("quavonix.arabic.ws.SetRingtoneService.RINGTONE_TYPE", mediaType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by requestWriteSettingsPermission. When
        // access was granted and a request is pending, the flow continues with the storage
        // permission check; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                    checkRingtonePermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 map to media types 1, 2 and 4. An empty grant array, as after
        // an interrupted request, does nothing. The pending request is cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void checkRingtonePermission(final int requestCode, final int index) {
        // Records the request, then asks for storage permission, first explaining why with a
        // confirm dialog when the system suggests a rationale. With the permission already granted
        // it goes straight to setAsMedia, mapping request 3 to media type 4, and clears the
        // pending state.
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored permissionRequestCode, which equals requestCode
                                // unless another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Radio61811.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setAsMedia(index, 1);
                    break;
                case 2:
                    setAsMedia(index, 2);
                    break;
                case 3:
                    setAsMedia(index, 4);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below API 23 this system-settings check does not exist, so the answer is true.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        // Explains the need in a confirm dialog; OK opens the system write-settings screen for
        // this app's package with request code 50, and cancel or back clears the pending request.
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:quavonix.arabic.ws"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    private String getMediaTypeName(int mediaType) {
        int resId;
        // Maps media types 1, 2 and 4 to their display names; 3 or any other value throws
        // IllegalArgumentException, so callers convert request 3 to type 4 first.
        switch (mediaType) {
            case 4:
                resId = R.string.alarm_sound;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 1:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + mediaType);
        }
        String name = getString(resId);
        return name;
    }

    /**
     * The item id carries the track position and the group id selects the action.
     * onCreateContextMenu adds groups 6 (info), 1, 2 and 3 (ringtone, notification, alarm) and 4
     * (share). An id of -1 goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // The three sound types first make sure system settings may be written, then go
            // through the storage permission check with the group as request code.
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Shares the built text for the chosen row; a missing playlist or item gives a toast
            // instead.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    AudioItem audioItem = null;
                    String textToShare = "";
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            textToShare = buildNowPlayingText(audioItem);
                            if (textToShare.length() == 0) {
                                textToShare = getString(R.string.listening_to, getDefaultShareDescription());
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Only records the item and opens dialog 3; its onPrepareDialog starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Groups 14 and 15 both start the chosen track.
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row that is the service's current track of this
            // playlist.
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = matchingPlaylist && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Radio61811.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = matchingPlaylist && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Radio61811.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Force track to start from beginning now
                if ((audioService != null) && (playlist != null)) {
                    // For another row only the stored progress is reset, and only when the cache
                    // service is bound.
                    boolean progressReset = false;
                    boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = matchingPlaylist && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        progressReset = true;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                            progressReset = true;
                        }
                    }
                    if (progressReset) {
                        @SuppressWarnings("unchecked")
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Starts a download that plays when done. The service intent carries index, player
            // type, playlist id, the manager's action prefix, the title when present and a pending
            // load intent, and is wrapped in a PendingIntent. Each PendingIntent gets its own code
            // from RequestCodes.next(); PendingIntents with the same code and an equal intent,
            // extras aside, would be treated by the system as one. Live streams and
            // non-downloadable items are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        boolean isStreaming = audioItem.type.isLiveStream();
                        if (audioItem.isDownloadable() && !isStreaming) {
                            int autoPlayRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent intent = new Intent("quavonix.arabic.ws.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", position);
                            intent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                intent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio61811_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                intent.putExtra("quavonix.arabic.ws.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio61811_PlaylistManager.createLoadIntent(this, "Radio61811_playlist.json");
                            intent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                    autoPlayRequestCode,
                                    intent,
                                    0);
                            if (autoPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("quavonix.arabic.ws.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheIntent);
                                }
                            } else {
                                // A null PendingIntent ends the handler with a toast and true.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            // Queues without auto-play, through the bound cache service or else through a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        boolean isStreaming = audioItem.type.isLiveStream();
                        if (audioItem.isDownloadable() && !isStreaming) {
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("quavonix.arabic.ws.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly or through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent = new Intent("quavonix.arabic.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("quavonix.arabic.ws.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // The row title heads the menu when the item exists, together with the track info entry in
        // group 6. Each entry uses the track index as item id, which onContextItemSelected reads
        // back as the position. The ringtone entry appears only on phones.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    if (isPhoneDevice()) {
                        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    private boolean isPhoneDevice() {
        boolean isPhone;
        // A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE does not.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null) {
            isPhone = true;
        }
        else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = false;
        }
        else {
            isPhone = true;
        }
        return isPhone;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean handled = false;
        return handled;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int defaultSolidColor) {
        // A primary color of -1 leaves the controls background alone; the default solid color
        // still goes to applyThemeColors, where -1 means read the theme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(defaultSolidColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio61811_activity_title);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        String name = "Radio";
        return name.toLowerCase() + "_" + "event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
}
