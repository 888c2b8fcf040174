/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService by starting it with
 * play, pause, stop, previous and next intents. onStart binds the service and registers local
 * receivers for playback, ringtone and playlist-manager broadcasts, and onStop unbinds and
 * unregisters them. The playlist is either built at once from resource arrays or, when expandable,
 * loaded and expanded by Radio61824_PlaylistManager, whose broadcasts replace the shared playlist
 * field, hand it to the service and refresh the adapter. Track details are fetched by background
 * tasks that fill the trackInfo fields and show dialog 2, with dialog 3 as the progress step.
 * Context-menu entries route ringtone, share and cache actions, and some of them ask for
 * permissions first.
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
 * Activity that shows a radio playlist together with its playback controls.
 */
public class Radio61824 extends AndromoActivity
implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Last text put in the track title. It is saved under "StatusText", and the stop handling
     * compares it with the no_track string to decide whether the title should be blanked.
     */
    private String                     statusText;
    private static boolean             firstRun        = true;
    /**
     * A single Toast is created on first use and reused by showToast, so quick mode changes
     * replace the visible text instead of queuing one toast after another.
     */
    private Toast                      toast           = null;
    private int                        toolbarColor;
    /**
     * Kept until applyToolbarColor replaces it with the toolbar theme's text color or a swatch
     * color; secondaryColor is derived from it there.
     */
    private int                        textColor       = -536870913;
    private int                        secondaryColor  = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding is set when bindService is
     * requested, so onStart does not issue a second bind while one is pending. onStop clears both
     * after unbinding.
     */
    private boolean                    serviceBound    = false;
    private boolean                    serviceBinding  = false;
    /**
     * These flags gate both the context-menu entries added in onCreateContextMenu and the matching
     * actions in onContextItemSelected; only sharing starts enabled.
     */
    private boolean                    ringtoneAllowed = false;
    private boolean                    notificationAllowed = false;
    private boolean                    alarmAllowed    = false;
    private boolean                    shareAllowed    = true;
    private boolean                    showShareAction = true;
    /**
     * Toggled by blinkTicker on each tick to make the paused time label blink.
     */
    private boolean                    blinkVisible    = false;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Created when the activity is constructed, so posted runnables run on the main thread; task
     * callbacks use it to show or dismiss dialogs after the current callback returns.
     */
    private final Handler              handler         = new Handler();

    /**
     * While a write-settings or storage permission is being asked, pendingRequestCode keeps the
     * menu group (1 ringtone, 2 notification, 3 alarm) and pendingSoundType keeps the playlist
     * position of the chosen track. Both go back to -1 once the request ends.
     */
    private int                        pendingRequestCode = -1;
    private int                        pendingSoundType = -1;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int                        displayRotation = -1;
    /**
     * Track index taken from the "AutoPlayTrack" extra on a fresh start only. Whichever of
     * onServiceConnected or refreshPlaylistAdapter first has both a playlist and a service plays
     * it and resets this to -1.
     */
    private int                        autoPlayTrack   = -1;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; callers check it
     * for null because broadcasts and clicks can arrive before the connection.
     */
    private AudioService               audioService;
    private PlayerType                 playerType = PlayerType.STREAM;
    /**
     * Set only by cacheServiceConnection. While it is null, cache actions fall back to starting
     * AudioCacheService with DOWNLOAD or DELETE intents.
     */
    private AudioCacheService          audioCacheService;
    private AudioServiceReceiver       audioServiceReceiver;
    private SetRingtoneReceiver        setRingtoneReceiver;
    private PlaylistManagerReceiver    playlistManagerReceiver;
    private LocalBroadcastManager      broadcastManager;
    /**
     * Cancelled and dropped in onStop so its loop stops at the next item check.
     */
    private CacheSyncTask              cacheSyncTask;
    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it before each showing and
     * onSaveInstanceState reads its scroll position.
     */
    private View                       trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 displays. Callbacks and showTrackInfo fill them
     * before showDialog(2), and they are saved and restored so a dialog shown again after
     * recreation still has its text.
     */
    int                                trackInfoScrollY;
    String                             trackInfoTitle;
    String                             trackInfoAlbum;
    String                             trackInfoArtist;
    String                             trackInfoYear;
    String                             trackInfoShoutcast;
    String                             trackInfoDescription;
    /**
     * The item whose details are being fetched. It is non-null from the moment dialog 3 is
     * requested until the fetch ends or is cancelled, and it is saved as a Parcelable across
     * recreation.
     */
    AudioItem                          gettingTrackInfo;
    /**
     * The running detail task; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask                      currentTrackTask;
    /**
     * URL of a stream whose status page failed with code -1 or -3; isNewTrackInfoHtml skips
     * fetching for it. It is volatile so a write from another thread is seen by the main thread.
     */
    volatile String                    lastBadHtml;
    /**
     * True when the track list comes from the playlist manager rather than being built at once; it
     * decides whether onStop saves and onRestart reloads.
     */
    private boolean                    playlistExpandable;
    /**
     * When true and no autoPlayTrack is set, track 0 is played once both the playlist and the
     * service are available.
     */
    private boolean                    autoPlayPending;
    /**
     * Set when the instance is retained for a configuration change and cleared again in onPause.
     */
    private boolean                    retainingInstance;
    protected RecyclerView             recyclerView;
    protected LinearLayoutManager      layoutManager;
    /**
     * The refresh menu item, whose action view is expanded to show progress; it is null when the
     * menu has not been built or the item was removed.
     */
    private MenuItem                   refreshMenuItem;
    /**
     * Records a progress request made before the menu existed, so onCreateOptionsMenu can show the
     * progress once the item is there.
     */
    private boolean                    progressPending;
    /**
     * Whether the refresh item stays in the options menu; it is true only for expandable
     * playlists.
     */
    private boolean                    refreshPending;
    /**
     * -1 means not resolved yet; onCreate resolves it once, and sharing uses its color name as
     * fallback text.
     */
    int                                accentColor     = -1;
    /**
     * True while dialog 2 is meant to be on screen; both dialog buttons and cancel clear it, and
     * it is saved across recreation.
     */
    boolean                            showingTrackInfo;
    /**
     * The playlist shown in the list. onServiceConnected can replace it with the service's own
     * instance so that both sides share one current index.
     */
    private Playlist                   playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader             playlistRequest;
    private SeekBar                    progressBar;
    private TextView                   timeCurrentView;
    private TextView                   trackTitleView;

    private ImageButton                playButton;
    private ImageButton                pauseButton;
    private ImageButton                stopButton;

    /**
     * Class that receives the result of attempting to set an audio file as the device's ringtone or as a sound.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("quavonix.arabic.ws.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Class that receives broadcasts sent by the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds the same playlist as this screen, so
            // playback started from another playlist does not move these controls.
            if (!isPlaybackActive())
                return;

            if ("quavonix.arabic.ws.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("quavonix.arabic.ws.extra.STATE");
                intent.getIntExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the state extra is missing or names no constant, so the
                // service must always send a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    // A new track is being prepared: the title comes from the service, the pause
                    // button shows, blinking stops and the position restarts at zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            String title = audioService.getNowPlayingText();

                            setTrackTitle(title);
                        }
                        // Passing true shows the pause button, because isPlaybackActive already
                        // held at the top of onReceive.
                        updatePlayPauseButtons(true);

                        // Stopping the ticker can leave the label hidden in the middle of a blink,
                        // so it is made visible again each time the ticker stops.
                        if ((blinkTicker != null) && (timeCurrentView != null))
                        {
                            blinkTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        // updatePlaybackUi refreshes the time text and schedules progressUpdater,
                        // which then keeps the seek bar moving once per second.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if ((blinkTicker != null) && (timeCurrentView != null))
                        {
                            blinkTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // While paused the play button returns and the time label blinks until the
                        // next state change stops the ticker.
                        updatePlayPauseButtons(false);

                        if (blinkTicker != null)
                            blinkTicker.start();
                        break;

                    case Stopped:
                        // onStop sets progressBar to null, so it is looked up again before being
                        // reset.
                        if (progressBar == null)
                            progressBar = (SeekBar)findViewById(quavonix.arabic.ws.R.id.seekbar);
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if ((blinkTicker != null) && (timeCurrentView != null))
                        {
                            blinkTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked only when it holds real text; if it already shows
                        // the no_track placeholder, that placeholder stays. For example, "Station
                        // A" becomes "", while no_track is kept.
                        if ((statusText != null) && (!statusText.equals(getString(quavonix.arabic.ws.R.string.no_track))))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }
                // The list is redrawn after each state change so rows can reflect the current
                // track and state; recyclerView is set in onCreate and assumed present here.
                RecyclerView.Adapter _adapter = recyclerView.getAdapter();
                if (_adapter != null)
                    _adapter.notifyDataSetChanged();
            }
            else if ("quavonix.arabic.ws.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressBar != null)
                {
                    // The seek position goes to the seek bar when it exists and always to the time
                    // label.
                    int position = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("quavonix.arabic.ws.extra.NOW_PLAYING_TEXT");

                // A missing or empty text becomes the no_track placeholder. A real text that
                // arrives while the service is stopped and a real title is shown becomes "", so a
                // late update does not bring back the title of a stopped track.
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                    nowPlaying = getString(quavonix.arabic.ws.R.string.no_track);
                else
                {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!statusText.equals(getString(quavonix.arabic.ws.R.string.no_track))))
                        nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("quavonix.arabic.ws.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("quavonix.arabic.ws.broadcast.ERROR".equals(action))
            {
                // The error message replaces the track title; a broadcast without a message leaves
                // the title unchanged.
                String error = intent.getStringExtra("quavonix.arabic.ws.extra.ERROR_MESSAGE");

                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * Class that receives the result of services started to load, expand or save the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("quavonix.arabic.ws.Radio61824.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field is replaced: serviceSync is true when the
                // service has no playlist or holds the same one as the old field, and the new
                // playlist is then also handed to the service directly.
                boolean serviceSync = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist == null) || (servicePlaylist.isSamePlaylist(playlist)))
                        serviceSync = true;
                }
                // Repeat is reset to OFF, while shuffle is read before the field is replaced, so
                // the mode of the old playlist carries over to the loaded one.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager keeps the loaded playlist in a static holder; when it is null, the
                // old playlist and list are kept.
                Playlist pl = Radio61824_PlaylistManager.getCurrentPlaylist();

                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced first so the new playlist takes over the index of the
                    // track being played; then the adapter shows it and the manager writes it back
                    // to the JSON file.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();

                    if (serviceSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // If the service is paused on this playlist, the time label starts blinking
                    // again because the reload did not go through a Paused broadcast.
                    if ((audioService != null) && (isPlaybackActive()))
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTicker != null)
                                blinkTicker.start();
                        }
                    }
                }
            }
            else if ("quavonix.arabic.ws.Radio61824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist was found, so it is built again from the resource
                // arrays; expandPlaylist also shows the refresh progress.
                expandPlaylist();
            }
            else if ("quavonix.arabic.ws.Radio61824.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like a load, but no save is started here because the expand request
                // already asked the manager to save afterwards; progress is hidden even when no
                // playlist came back.
                boolean serviceSync = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist == null) || (servicePlaylist.isSamePlaylist(playlist)))
                        serviceSync = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Radio61824_PlaylistManager.getCurrentPlaylist();

                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (serviceSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            }
            else if ("quavonix.arabic.ws.Radio61824.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("quavonix.arabic.ws.Radio61824.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an expand error changes the screen, by hiding the refresh progress; load
                // and save errors leave it as it is. An unknown status name makes valueOf throw.
                String status = intent.getStringExtra("quavonix.arabic.ws.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    PlaylistStatus _status = PlaylistStatus.valueOf(status);

                    switch (_status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Class that receives broadcasts sent by the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Class to invoke the retrieve and display track info task.
     */
    class FileInfoCallback implements TrackInfoCallback
    {
        /**
         * Holds the activity and the item so the callback can clear the activity's task fields and
         * build the dialog for this item.
         */
        private Radio61824 _activity;
        private AudioItem  _item;

        /**
         * Creates a new retriever from an audio item.
         * @param activity the calling activity
         * @param item the track  to retrieve info for
         */
        public FileInfoCallback(Radio61824 activity, AudioItem item)
        {
            _activity = activity;
            _item = item;
        }

        /**
         * Called when the task of retrieving the track information has completed.
         * @param info the track's metadata, or <code>null</code> if it could not be read
         */
        @Override
        public void onTrackInfo(TrackInfo info)
        {
            final AudioItem item = _item;
            boolean success = info != null;
            // Both outcomes end in the same dialog. Success shows the file's artist, album and
            // year; a failure only clears the task fields first and posts the fallback.
            if (success)
            {
                // Dialog 3 is closed and discarded before dialog 2 appears; on failure,
                // showTrackInfo removes it later through the posted runnable.
                removeDialog(3);
                _activity.currentTrackTask = null;
                _activity.gettingTrackInfo = null;
                trackInfoTitle = item.title;
                trackInfoArtist = info.artist;
                trackInfoAlbum = info.album;
                trackInfoYear = info.year;
                // An empty stream section hides the stream rows in dialog 2, because file tracks
                // have no station statistics.
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                // A new dialog starts scrolled to the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
            }
            else
            {
                _activity.currentTrackTask = null;
                _activity.gettingTrackInfo = null;
                if (handler != null)
                    handler.post(new FileInfoFailedRunnable(_activity, item));
            }
        }

    }

    /**
     * Class to invoke the retrieve and display track info task for a live stream.
     */
    class StreamTrackInfoCallback implements StreamInfoTask.DownloadListener
    {
        private Radio61824 _activity;
        private AudioItem  _item;

        /**
         * Creates a new retriever from an audio item.
         *
         * @param activity the calling activity
         * @param item     the track  to retrieve info for
         */
        public StreamTrackInfoCallback(Radio61824 activity, AudioItem item)
        {
            _activity = activity;
            _item = item;
        }

        /**
         * Called when the stream's status page is unreachable (-1) or not a status page (-3): its
         * URL is not queried again.
         */
        @Override
        public void onError(String url, int code)
        {
            // Any other error code leaves lastBadHtml unchanged, so the same URL is tried again
            // next time.
            if ((code == -1) || (code == -3))
                lastBadHtml = url;
        }

        /**
         * Called when the task of retrieving the track information has completed.
         *
         * @param stats   the stream's statistics, or <code>null</code> if they could not be read
         */
        @Override
        public void onResult(StreamStats stats)
        {
            final AudioItem item = _item;
            boolean success = stats != null;
            if (success)
            {
                // showTrackInfo clears the task fields and posts the dialog work to the handler,
                // so it runs on the main thread.
                showTrackInfo(item, stats);
            }
            else
            {
                _activity.currentTrackTask = null;
                _activity.gettingTrackInfo = null;
                if (handler != null)
                    handler.post(new FileInfoFailedRunnable(_activity, item));
            }
        }
    }

    /**
     * A runnable task that is invoked if there is no track to get information for.
     */
    class NoTrackRunnable implements Runnable
    {
        private Radio61824 _activity;

        /**
         * Creates a new task for this activity.
         *
         * @param activity the owner activity.
         */
        public NoTrackRunnable(Radio61824 activity)
        {
            _activity = activity;
        }

        @Override
        public void run()
        {
            // The progress dialog is closed and the user told that no track info could be got.
            _activity.dismissDialog(3);
            Toast.makeText(_activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A runnable task that shows the basic track information if the track information cannot be read.
     */
    class FileInfoFailedRunnable implements Runnable
    {
        private AudioItem  _item;
        private Radio61824 _activity;

        /**
         * Creates a new task for this activity and audio item.
         *
         * @param activity the owner activity.
         * @param item the track that could not be read
         */
        public FileInfoFailedRunnable(Radio61824 activity, AudioItem item)
        {
            _activity = activity;
            _item = item;
        }

        @Override
        public void run()
        {
            // StreamStats.empty() sends showTrackInfo into its fallback branch: the item's title
            // and description with no stream section.
            _activity.showTrackInfo(_item, StreamStats.empty());
        }
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState pre-existing state
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the local receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(quavonix.arabic.ws.R.string.Radio61824_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(quavonix.arabic.ws.R.id.music_controls);

        if (musicControls != null)
        {
            // The stub is replaced by radio_controls. With NO_ID the inflated root keeps the id it
            // has in that layout, which onToolbarSwatchReady later looks up as a LinearLayout.
            musicControls.setLayoutResource(quavonix.arabic.ws.R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();

            if (controlsView == null)
                musicControls.setVisibility(View.GONE);
        }

        // The buttons live in the inflated controls, so they can only be found after inflation; a
        // layout without a button leaves that button unbound.
        if (playButton == null)
            playButton = (ImageButton)findViewById(quavonix.arabic.ws.R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(quavonix.arabic.ws.R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(quavonix.arabic.ws.R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        // Used without a null check here and in later handlers, so audio_main must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(quavonix.arabic.ws.R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = ColorUtils.getAccentColor(this);

        // wasShowing joins the saved showing flag with a fetch in progress, and it decides the
        // cache age of the playlist load below.
        boolean wasShowing = false;

        if (savedInstanceState != null)
        {
            wasShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowing;
            // The same "LastBad7Html" key is written in onSaveInstanceState; both sides must keep
            // it in step.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackInfo != null)
                wasShowing = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service connects and supplies its own
            // text.
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null)
        {
            // The extra is honored only on a fresh start; after recreation it is -1, so a rotation
            // does not restart the track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is not loading already, the screen either asks it to load an expandable
        // playlist or builds a fixed playlist right away.
        if (!Radio61824_PlaylistManager.isLoading(this))
        {
            playlistExpandable = (Playlist.isExpandable(this, quavonix.arabic.ws.R.array.Radio61824_track_types, quavonix.arabic.ws.R.array.Radio61824_track_files));

            if (playlistExpandable)
            {
                refreshPending = true;
                long maxCacheAge = 86400000; // 1 day
                // While track details were showing or being fetched, a maximum age of 0 is sent to
                // the manager instead of one day.
                if (showingTrackInfo || wasShowing)
                    maxCacheAge = 0;
                scheduleLoadPlaylist(maxCacheAge);
            }
            else
            {
                // A playlist that cannot be expanded is built at once from the four resource
                // arrays and shown, so no load broadcast is needed and no refresh item is offered.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio61824/radio_playlist_347786_271569_61824";
                expander = expander.fromResources(this, quavonix.arabic.ws.R.array.Radio61824_track_files, quavonix.arabic.ws.R.array.Radio61824_track_titles,
                        quavonix.arabic.ws.R.array.Radio61824_track_descriptions, quavonix.arabic.ws.R.array.Radio61824_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // The manager is already working and its result will arrive as a broadcast after
            // onStart registers the receiver. Only a fresh start recomputes the refresh flags; a
            // recreated activity keeps its restored values.
            if (savedInstanceState == null)
            {
                playlistExpandable = (Playlist.isExpandable(this, quavonix.arabic.ws.R.array.Radio61824_track_types, quavonix.arabic.ws.R.array.Radio61824_track_files));
                refreshPending = playlistExpandable;
            }

            // If the menu is not built yet, showRefreshProgress records the request in
            // progressPending and onCreateOptionsMenu shows it later.
            if (Radio61824_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // The hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout)findViewById(quavonix.arabic.ws.R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 tells applyToolbarColor to take the text color from the toolbar theme until a swatch
        // color is ready.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // Dialog 2 shows track details. Both OK and cancel clear showingTrackInfo so the
            // dialog is not reopened after recreation.
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(this);

                // Kept in a field so onPrepareDialog can fill it before each showing and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(quavonix.arabic.ws.R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(quavonix.arabic.ws.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            // Dialog 3 is the indeterminate progress shown while details load; cancelling it stops
            // the running task and discards the dialog, and without a task cancelling only closes
            // it.
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(quavonix.arabic.ws.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (currentTrackTask != null)
                        {
                            currentTrackTask.cancel(true);
                            currentTrackTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Creates the options menu.
     *
     * @param menu the menu to fill
     * @return the result of the base implementation
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(quavonix.arabic.ws.R.menu.radio_list_options_menu, menu);

        // When sharing is shown, the item always sits on the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(quavonix.arabic.ws.R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(quavonix.arabic.ws.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(quavonix.arabic.ws.R.id.share);

        // The refresh item is kept only for refreshable playlists, and a progress request made
        // before the menu existed is shown now.
        if (refreshPending)
        {
            refreshMenuItem = menu.findItem(quavonix.arabic.ws.R.id.refresh);
            if (progressPending)
                showRefreshProgress();
        }
        else
        {
            // Clearing the field stops show and hide progress from touching an item that is no
            // longer in the menu.
            refreshMenuItem = null;
            menu.removeItem(quavonix.arabic.ws.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Attaches the banner ad once the delayed ads are loaded.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout that onCreate used.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(quavonix.arabic.ws.R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * Override this to do stuff when the activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        // Cancelling keeps a late task callback from showing dialogs on a destroyed activity.
        if (currentTrackTask != null)
        {
            currentTrackTask.cancel(true);
            currentTrackTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handle user interaction with items on an options menu.
     *
     * @param item the activated menu item
     * @return <code>true</code> if the item was processed successfully, <code>false</code> otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId)
        {
            case quavonix.arabic.ws.R.id.share:
            {
                // Share text comes from the service when it has a current track, otherwise from
                // the playlist's current item, and otherwise from the accent color name.
                String nowPlaying = "";

                if ((audioService != null) && (audioService.hasCurrentTrack()))
                {
                    String trackName = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as a title.
                    if ((trackName != null) && (trackName.length() > 0) && (!trackName.equals(getString(quavonix.arabic.ws.R.string.no_track))))
                        nowPlaying = getString(quavonix.arabic.ws.R.string.listening_to, trackName);

                    AudioItem item1 = audioService.getCurrentItem();

                    // For a remote item its uri is appended after a space, so a shared title reads
                    // as listening_to of the title followed by the uri.
                    if ((item1 != null) && (item1.isRemote()))
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += item1.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem item1 = playlist.getCurrentItem();

                    nowPlaying = getNowPlayingText(item1);
                }

                if (nowPlaying.length() == 0)
                    nowPlaying = getString(quavonix.arabic.ws.R.string.listening_to, ColorUtils.getColorName(this, accentColor));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            case quavonix.arabic.ws.R.id.stop:
            {
                // Stopping is requested by starting the service with its own stop action, even
                // though it is bound.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            }

            case quavonix.arabic.ws.R.id.shuffle_mode_on:
                // handled stays false for the shuffle items, so the base class below also receives
                // the selection.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case quavonix.arabic.ws.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case quavonix.arabic.ws.R.id.repeat_mode_off:
                // The repeat items count as handled only when a playlist exists; otherwise the
                // base class gets them.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case quavonix.arabic.ws.R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case quavonix.arabic.ws.R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case quavonix.arabic.ws.R.id.refresh:
            {
                // The list position and current track are saved first, then the playlist is
                // rebuilt from resources with refresh progress shown until EXPANDED or an expand
                // error arrives.
                savePlaybackState();
                expandPlaylist();

                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case quavonix.arabic.ws.R.id.goto_current_track:
                // This screen only reports that there is no current track to go to.
                Toast.makeText(this, quavonix.arabic.ws.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled)
        {
            // Unhandled items go to the base class, and its answer becomes the result.
            if (!super.onOptionsItemSelected(item))
                handled = false;
            else
                handled = true;
        }
        return handled;
    }

    /**
     * Override this to do stuff when the activity is paused.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list scroll position and playback index to this activity's preferences each
        // time the screen is paused.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Allows for the dialog to be changed before being shown.
     *
     * @param id     the dialog id
     * @param dialog the dialog instance to be modified
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            // Each of the five sections has a heading, a line and a text. They are shown only when
            // the value is non-empty and set to GONE otherwise, so blank fields take no space.
            // Nothing is filled unless showingTrackInfo is set.
            case 2:
            {
                if ((showingTrackInfo) && (trackInfoView != null))
                {
                    TextView textView = (TextView)trackInfoView.findViewById(quavonix.arabic.ws.R.id.title_text);

                    if (textView != null)
                    {
                        // An empty or missing title is shown as track_has_no_title.
                        String title = (((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(quavonix.arabic.ws.R.string.track_has_no_title));
                        textView.setText(title);
                    }

                    View titleTextHeading = trackInfoView.findViewById(quavonix.arabic.ws.R.id.artist_heading);
                    View titleTextLine = trackInfoView.findViewById(quavonix.arabic.ws.R.id.artist_line);

                    textView = (TextView)trackInfoView.findViewById(quavonix.arabic.ws.R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (titleTextHeading != null)
                            titleTextHeading.setVisibility(View.VISIBLE);
                        if (titleTextLine != null)
                            titleTextLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (titleTextHeading != null)
                            titleTextHeading.setVisibility(View.GONE);
                        if (titleTextLine != null)
                            titleTextLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    titleTextHeading = trackInfoView.findViewById(quavonix.arabic.ws.R.id.album_heading);
                    titleTextLine = trackInfoView.findViewById(quavonix.arabic.ws.R.id.album_line);

                    textView = (TextView)trackInfoView.findViewById(quavonix.arabic.ws.R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (titleTextHeading != null)
                            titleTextHeading.setVisibility(View.VISIBLE);
                        if (titleTextLine != null)
                            titleTextLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (titleTextHeading != null)
                            titleTextHeading.setVisibility(View.GONE);
                        if (titleTextLine != null)
                            titleTextLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    titleTextHeading = trackInfoView.findViewById(quavonix.arabic.ws.R.id.year_heading);
                    titleTextLine = trackInfoView.findViewById(quavonix.arabic.ws.R.id.year_line);

                    textView = (TextView)trackInfoView.findViewById(quavonix.arabic.ws.R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (titleTextHeading != null)
                            titleTextHeading.setVisibility(View.VISIBLE);
                        if (titleTextLine != null)
                            titleTextLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (titleTextHeading != null)
                            titleTextHeading.setVisibility(View.GONE);
                        if (titleTextLine != null)
                            titleTextLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    titleTextHeading = trackInfoView.findViewById(quavonix.arabic.ws.R.id.shoutcast_heading);
                    titleTextLine = trackInfoView.findViewById(quavonix.arabic.ws.R.id.shoutcast_line);

                    textView = (TextView)trackInfoView.findViewById(quavonix.arabic.ws.R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (titleTextHeading != null)
                            titleTextHeading.setVisibility(View.VISIBLE);
                        if (titleTextLine != null)
                            titleTextLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (titleTextHeading != null)
                            titleTextHeading.setVisibility(View.GONE);
                        if (titleTextLine != null)
                            titleTextLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    titleTextHeading = trackInfoView.findViewById(quavonix.arabic.ws.R.id.description_heading);
                    titleTextLine = trackInfoView.findViewById(quavonix.arabic.ws.R.id.description_line);

                    textView = (TextView)trackInfoView.findViewById(quavonix.arabic.ws.R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (titleTextHeading != null)
                            titleTextHeading.setVisibility(View.VISIBLE);
                        if (titleTextLine != null)
                            titleTextLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after the description is laid out;
                            // the saved position is restored only when there is a description to
                            // scroll.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(quavonix.arabic.ws.R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (titleTextHeading != null)
                            titleTextHeading.setVisibility(View.GONE);
                        if (titleTextLine != null)
                            titleTextLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // Each showDialog(3) runs this again and starts a fresh fetch for gettingTrackInfo.
            // Live streams go to StreamInfoTask, assets to AssetInfoTask and other items to
            // FileInfoTask.
            case 3:
            {
                AudioItem item = gettingTrackInfo;

                // With no item to inspect, the progress dialog is closed with a toast through the
                // handler. A direct dismiss here would run before showDialog goes on to show
                // dialog 3.
                if (item == null)
                {
                    if (handler != null)
                        handler.post(new NoTrackRunnable(this));
                }
                else
                {
                    if (item.type.isLiveStream())
                    {
                        // A URL that failed before is not fetched again; the dialog shows only the
                        // item's own details.
                        if (isNewTrackInfoHtml(item.uri))
                        {
                            gettingTrackInfo = item;
                            StreamTrackInfoCallback callback = new StreamTrackInfoCallback(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            currentTrackTask = streamInfoTask;

                            streamInfoTask.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, StreamStats.empty());
                        }
                    }
                    else
                    {
                        gettingTrackInfo = item;
                        FileInfoCallback callback = new FileInfoCallback(this, item);

                        // Asset names get the playlist folder as prefix, so folder "music" and uri
                        // "a.mp3" open "music/a.mp3"; an empty or missing folder leaves the name
                        // as it is.
                        if (item.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);

                            currentTrackTask = assetInfoTask;

                            try
                            {
                                String assetName = item.uri;
                                String assetFolderName = playlist != null ? playlist.folder : null;

                                if ((assetFolderName != null) && (!"".equals(assetFolderName)))
                                    assetName = assetFolderName + "/" + assetName;
                                AssetFileDescriptor afd = getAssets().openFd(assetName);

                                assetInfoTask.execute(afd);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                currentTrackTask = null;
                                gettingTrackInfo = null;
                                if (handler != null)
                                    handler.post(new FileInfoFailedRunnable(this, item));
                            }
                        }
                        else
                        {
                            // Non-asset items pass their uri string to FileInfoTask.
                            FileInfoTask fileInfoTask = new FileInfoTask(callback);

                            currentTrackTask = fileInfoTask;
                            fileInfoTask.execute(item.uri);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Perform any final cleanup before an activity becomes invisible.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved when the screen stops, unless the manager is already
        // saving, so two saves never overlap from here.
        if ((playlistExpandable) && (!Radio61824_PlaylistManager.isSaving(this)))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The service is unbound and the receivers removed so no broadcast reaches a stopped
        // screen; each onStart binds and registers again.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so they are looked up again after a restart;
        // hideRefreshProgress also clears any pending progress request.
        trackTitleView = null;
        progressBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handle a click event for one of the playback control buttons.
     *
     * @param v the invoking view
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == quavonix.arabic.ws.R.id.play)
            {
                // The service is given this playlist before playing, and it plays the current
                // index; without a playlist the index stays 0, and a playlist with no current
                // track passes its own index.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();

                    i.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
                    startService(i);
                    String eventName = getEventName();
                    String screenName = getActivityTitleForAnalytics();
                }
            }
            else if (id == quavonix.arabic.ws.R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == quavonix.arabic.ws.R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == quavonix.arabic.ws.R.id.prev)
            {
                // When the service plays this playlist it moves to the previous track; otherwise
                // only the local current index moves and the list is redrawn, without starting
                // playback.
                if (isPlaybackActive())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter _adapter = recyclerView.getAdapter();
                        if (_adapter != null)
                            _adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, quavonix.arabic.ws.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == quavonix.arabic.ws.R.id.next)
            {
                // Mirrors the previous button: the service skips when it plays this playlist,
                // otherwise the local index advances as a manual step.
                if (isPlaybackActive())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter _adapter = recyclerView.getAdapter();
                        if (_adapter != null)
                            _adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, quavonix.arabic.ws.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == quavonix.arabic.ws.R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Shuffle toggles between two modes, and the toast names the new one.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                String shuffleModeName = getString(quavonix.arabic.ws.R.string.audio_shuffle_is_on);

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    shuffleModeName = getString(quavonix.arabic.ws.R.string.audio_shuffle_is_off);
                setShuffleMode(shuffleMode, shuffleModeName);
            }
            else if (id == quavonix.arabic.ws.R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist
                // counts as OFF, so the first click selects ONE_TRACK. For example, from ONE_TRACK
                // a click sets ALL_TRACKS and shows repeating_all_songs.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(quavonix.arabic.ws.R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(quavonix.arabic.ws.R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(quavonix.arabic.ws.R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handle user interaction with items on a context menu.
     *
     * @param item the activated menu item
     * @return <code>true</code> if the item was processed successfully, <code>false</code> otherwise
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // onCreateContextMenu puts the playlist position in the item id and the action in the
        // group id, so the item id serves as the position; an item id of -1 goes to the base
        // class.
        int retval = item.getItemId();

        if (retval != -1)
        {
            AudioItem audioItem;
            int position = retval;
            int id = item.getGroupId();
            String eventName = null;
            Intent intent = null;
            boolean needToRefreshList = false;

            switch (id)
            {
                // Track info only records the item and shows dialog 3, whose onPrepareDialog
                // starts the fetch.
                case 6:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;

                // Ringtone, notification and alarm share one flow: the write-settings permission
                // is checked first, then storage permission. Group and position are stored so a
                // result can resume the request, and groups 1, 2 and 3 become sound types 1, 2 and
                // 4.
                case 1:
                    if (ringtoneAllowed)
                    {
                        if (!canWriteSettings())
                        {
                            requestWriteSettingsPermission(1, position);
                            return true;
                        }
                        requestSoundPermission(1, position);
                    }
                    return true;

                case 2:
                    if (notificationAllowed)
                    {
                        if (!canWriteSettings())
                        {
                            requestWriteSettingsPermission(2, position);
                            return true;
                        }
                        requestSoundPermission(2, position);
                    }
                    return true;

                case 3:
                    if (alarmAllowed)
                    {
                        if (!canWriteSettings())
                        {
                            requestWriteSettingsPermission(3, position);
                            return true;
                        }
                        requestSoundPermission(3, position);
                    }

                    return true;

                // Share sends the item's now-playing text. Whether or not an intent is started,
                // the method ends by returning true.
                case 4:
                    if (shareAllowed)
                    {
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String nowPlaying = "";
                                nowPlaying = getNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0)
                                    nowPlaying = getString(quavonix.arabic.ws.R.string.listening_to, ColorUtils.getColorName(this, accentColor));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                                Toast.makeText(this, quavonix.arabic.ws.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, quavonix.arabic.ws.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                // Download then play: a PLAY intent for AudioService with position, playlist id,
                // manager prefix, title and a pending playlist load is wrapped in a PendingIntent
                // and handed to the cache, so playback can start once the download ends. Only
                // downloadable items that are not live streams qualify.
                case 11:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
                            {
                                // Each of the two PendingIntents gets its own code from
                                // RequestCodes.next().
                                int requestCode = RequestCodes.next();
                                Playlist playlist = this.playlist;
                                String filePath = audioItem.uri;
                                String title = audioItem.title;
                                intent = new Intent("quavonix.arabic.ws.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", position);
                                intent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
                                if (playlist != null)
                                    intent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_ID", playlist.id);
                                intent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio61824_PlaylistManager.getActionPrefix());

                                if ((title != null) && (!title.isEmpty()))
                                    intent.putExtra("quavonix.arabic.ws.extra.TITLE", title);
                                Intent loadIntent = Radio61824_PlaylistManager.createLoadIntent(this, "Radio61824_playlist.json");
                                intent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                if (pendingIntent != null)
                                {
                                    // A bound cache service is called directly; otherwise
                                    // AudioCacheService is started with a DOWNLOAD intent carrying
                                    // the autoplay extras.
                                    if (audioCacheService != null)
                                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                    else
                                    {
                                        Intent downloadIntent = new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("quavonix.arabic.ws.extra.FROM_URI", filePath);
                                        downloadIntent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    eventName = getEventName();
                                    String screenName = getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this, quavonix.arabic.ws.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                    }
                    return true;

                // Queues a download without autoplay, for downloadable items that are not live
                // streams only.
                case 12:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
                            {
                                if (audioCacheService != null)
                                    audioCacheService.queueDownload(audioItem.uri);
                                else
                                {
                                    intent = new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("quavonix.arabic.ws.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                    }
                    return true;

                case 13:
                    // Cancelling a download needs the bound cache service; without it nothing is
                    // done.
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    return true;

                case 14:
                case 15:
                    // Both play entries start the track at this position.
                    playTrack(position);
                    eventName = getEventName();
                    String screenName = getActivityTitleForAnalytics();
                    return true;

                // Pause acts only when the service holds this playlist and the position is its
                // current track; auto-start is turned off before pausing.
                case 16:
                    if (audioService != null)
                    {
                        if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())))
                        {
                            if (playlist.isCurrentIndex(position))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    return true;

                // Stop follows the same rule as pause: only the current track of the shared
                // playlist is stopped.
                case 17:
                    if (audioService != null)
                    {
                        if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())))
                        {
                            if (playlist.isCurrentIndex(position))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    return true;

                // Restart: for the track being played the service seeks to 0 and the cached
                // progress is reset; for another track only the cached progress is reset, which
                // needs the bound cache. The list is redrawn only if something changed.
                case 18:
                    if (audioService != null)
                    {
                        needToRefreshList = false;
                        if (playlist != null)
                        {
                            if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null)
                                    audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                                needToRefreshList = true;
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                                needToRefreshList = true;
                            }
                            if (needToRefreshList)
                            {
                                RecyclerView.Adapter _adapter = recyclerView.getAdapter();
                                if (_adapter != null)
                                    _adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;

                // Deletes the item's cached copy, directly through the bound service or by
                // starting AudioCacheService with DELETE.
                case 19:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                                audioCacheService.deleteCached(audioItem.uri);
                            else
                            {
                                intent = new Intent("quavonix.arabic.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("quavonix.arabic.ws.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
            return super.onContextItemSelected(item);

        return true;
    }

    /**
     * Override this to handle the result of a permission request.
     *
     * @param requestCode  the request code
     * @param permissions  the permissions
     * @param grantResults the permission results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the menu group passed to requestPermissions and maps to sound types
        // 1, 2 and 4, while pendingSoundType carries the track position. Empty or denied results
        // set nothing, and the pending fields are cleared for any code.
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtoneOrSound(pendingSoundType, 1);
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtoneOrSound(pendingSoundType, 2);
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtoneOrSound(pendingSoundType, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Override this to handle the result of an activity that requires write settings permission.
     *
     * @param requestCode the activity request code
     * @param resultCode  the activity result code
     * @param data        any returned data
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        // Code 50 is the one requestWriteSettingsPermission uses for the system settings screen.
        // The permission is checked again with canWriteSettings rather than through resultCode,
        // and if it was granted the stored group and position go on to the storage permission
        // step.
        if (requestCode == 50)
        {
            if (!canWriteSettings())
            {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
            else if ((pendingRequestCode != -1) && (pendingSoundType != -1))
                requestSoundPermission(pendingRequestCode, pendingSoundType);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Colors the music controls when the toolbar swatch is ready.
     *
     * @param color     the swatch foreground color
     * @param bodyColor the swatch body color
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyColor)
    {
        // -1 means the swatch has no foreground color, so the controls keep their background.
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)findViewById(quavonix.arabic.ws.R.id.music_controls);

            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        // The body color goes to applyToolbarColor, where -1 again falls back to the toolbar
        // theme.
        applyToolbarColor(bodyColor);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Override this to do stuff when the activity becomes visible.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceBinding))
        {
            // BIND_AUTO_CREATE creates the service if it is not running; serviceBinding stays set
            // until onStop, so a second onStart before the connection does not bind twice.
            serviceBinding = true;

            Intent i = new Intent("quavonix.arabic.ws.audio.action.START", null, this, AudioService.class);

            i.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
            bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is set to null in onStop, so every onStart registers it exactly once with
        // the local broadcast manager.
        if (audioServiceReceiver == null)
        {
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

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET");

            filter.addAction("quavonix.arabic.ws.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("quavonix.arabic.ws.Radio61824.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("quavonix.arabic.ws.Radio61824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.arabic.ws.Radio61824.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.arabic.ws.Radio61824.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.arabic.ws.Radio61824.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // On a first start this does nothing until onServiceConnected sets audioService and calls
        // it again.
        updatePlaybackUi();
    }

    /**
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the next destruction is a configuration change; onPause clears it again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Does nothing when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable playlists the manager's last status decides the refresh after a restart:
        // EXPANDED rebuilds from resources, SAVED reloads the JSON file with a one-day maximum
        // age, and any other status does nothing.
        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Radio61824_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                long maxCacheAge = 86400000; // 1 day
                scheduleLoadPlaylist(maxCacheAge);
            }
        }
    }

    /**
     * Restores the saved instance state.
     *
     * @param savedInstanceState pre-existing state
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Gives the activity a chance to save the current instance state.
     *
     * @param outState the state transfer bundle
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A progress dialog restored after recreation runs onPrepareDialog again, which starts a
        // new fetch for this item.
        if (gettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the detail dialog is meant to show; otherwise
        // the last stored value is saved.
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(quavonix.arabic.ws.R.id.scrollview);

            if (scrollView != null)
            {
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

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder gives direct access to the service instance.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            // serviceBinding is left as it is and is cleared together with serviceBound in onStop.
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null)
            {
                // If the service is already paused on this playlist, the time label starts
                // blinking right away.
                if (isPlaybackActive())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTicker != null)
                            blinkTicker.start();
                    }
                }
            }

            // Three cases: a service with no playlist or an empty one receives this playlist
            // without auto-start; a service holding the same playlist gives its instance to this
            // screen and the adapter, so both share one current index; a service on another
            // playlist is left alone, and isPlaybackActive then stays false.
            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }
                    else
                    {
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            AudioListAdapter _adapter = (AudioListAdapter)recyclerView.getAdapter();
                            if (_adapter != null)
                                _adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A pending auto-play runs once, after the playlists have been reconciled.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if ((autoPlayPending))
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private boolean audioCacheBound;

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder gives direct access to the service instance.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            // The shared cache file is opened first, then this screen's cache data is loaded into
            // it.
            audioCacheService.open("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio61824_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            audioCacheBound = false;
            // The playlist request is dropped together with the cache connection.
            playlistRequest = null;
        }
    };

    /**
     * Brings the cache states of the playlist's items in line with the cached files and the player state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity reference gives the background loop access to the playlist, the services
         * and the list.
         */
        Radio61824 activity;

        public CacheSyncTask(Radio61824 activity)
        {
            this.activity = activity;
        }

        /**
         * Runs off the main thread and returns whether any cache record changed, so onPostExecute
         * redraws the list only when needed.
         */
        @Override
        protected final Object doInBackground(Object params[])
        {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                boolean wifi = false, mobile = false;
                // wifi gates the file-existence checks and mobile gates re-queuing of QUEUED
                // items; both are read once per run.
                wifi = NetworkState.isCacheAvailable();
                mobile = NetworkState.isDownloadAllowed();

                // With a service, the loop also matches PLAYING, STREAMING and PAUSED states to
                // what the service is doing; without one only the file checks run.
                if (activity.audioService != null)
                {
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, playing is false, so the
                    // playing-state updates below are skipped for each item.
                    AudioItem currentItem = (playing ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++)
                    {
                        // Checked before each item so a cancel from onStop ends the loop early.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String id = item.uri;
                            boolean sameTrack = item.isSameAs(currentItem);

                            // If it has a cache item, check status and file presence
                            if (activity.audioCacheService.hasItem(id))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(id);
                                // If the item is pinned, make sure the file exists
                                if (cacheItem.flagged)
                                {
                                    boolean fileExists = false;

                                    // Without readable storage the file is not looked at, and
                                    // fileExists stays false. A pinned item then loses its flag,
                                    // and a DOWNLOADED item drops to NONE.
                                    if (wifi)
                                    {
                                        if ((activity.audioCacheService != null) &&
                                                (cacheItem.filename != null) &&
                                                (cacheItem.filename.length() > 0))
                                        {
                                            String path = activity.audioCacheService.getItemPath(cacheItem.filename);
                                            File file = new File(path);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setItemFlag(id, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = false;

                                    if (wifi)
                                    {
                                        if ((activity.audioCacheService != null) &&
                                                (cacheItem.filename != null) &&
                                                (cacheItem.filename.length() > 0))
                                        {
                                            String path = activity.audioCacheService.getItemPath(cacheItem.filename);
                                            File file = new File(path);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (fileExists)
                                        activity.audioCacheService.setItemFlag(id, true);
                                    else
                                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // While downloads are allowed, rows still QUEUED are handed to
                                // the cache service again, but only if they are cacheable and not
                                // live.
                                if (mobile && (status == CacheItem.CacheState.QUEUED))
                                {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                                        activity.audioCacheService.queueDownload(item.uri);
                                }
                                else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                {
                                    if (!playing || !sameTrack)
                                    {
                                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The track the service is on gets STREAMING or PLAYING while it plays
                            // and PAUSED while it is paused; a stopped service leaves its state as
                            // it is.
                            if (playing && sameTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else
                                {
                                    if (activity.audioService.isPaused())
                                    {
                                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the pinned and downloaded records are checked against
                    // files; playback states are not touched.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String id = item.uri;

                            // If it has a cache item, check status and file presence
                            if (activity.audioCacheService.hasItem(id))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(id);
                                // If the item is pinned, make sure the file exists
                                if (cacheItem.flagged)
                                {
                                    boolean fileExists = false;

                                    if (wifi)
                                    {
                                        if ((activity.audioCacheService != null) &&
                                                (cacheItem.filename != null) &&
                                                (cacheItem.filename.length() > 0))
                                        {
                                            String path = activity.audioCacheService.getItemPath(cacheItem.filename);
                                            File file = new File(path);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setItemFlag(id, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = false;

                                    if (wifi)
                                    {
                                        if ((activity.audioCacheService != null) &&
                                                (cacheItem.filename != null) &&
                                                (cacheItem.filename.length() > 0))
                                        {
                                            String path = activity.audioCacheService.getItemPath(cacheItem.filename);
                                            File file = new File(path);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (fileExists)
                                        activity.audioCacheService.setItemFlag(id, true);
                                    else
                                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread and redraws only when the run was not cancelled and something
         * changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            if ((!isCancelled()) && (changed) && (activity.recyclerView != null))
            {
                RecyclerView.Adapter _adapter = activity.recyclerView.getAdapter();
                if (_adapter != null)
                    _adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Started when playback pauses and stopped on Preparing, Playing and Stopped; each stop is
     * followed by making the label visible.
     */
    private BlinkTimer blinkTicker = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (timeCurrentView != null)
            {
                // Each tick flips the time label between visible and invisible, so a paused
                // clock blinks.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the service position and posts itself again after 1000 ms while the service plays, so
     * the chain ends on the first run after playback stops. A position of -1 means none, which
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                int position = 0;

                if (progressBar != null)
                {
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Gets whether the parent activity can be reached.
     *
     * @return <code>true</code> if the parent activity can be reached, <code>false</code> otherwise
     */
    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared checker whether the parent screen can be reached.
        boolean parentReachable = parentChecker.isReachable(this, "material");

        return parentReachable;
    }

    /**
     * Gets the activity's parent class names.
     *
     * @return a list of one or more parent class names
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string-array resource.
        String[] parentClasses = getResources().getStringArray(quavonix.arabic.ws.R.array.activity_000_classes);

        return parentClasses;
    }

    /**
     * Gets the activity title. This is also used as the screen name for analytics tracking.
     *
     * @return the screen title string
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(quavonix.arabic.ws.R.string.Radio61824_activity_title);
    }

    /**
     * Gets the activity type used for analytics tracking.
     *
     * @return the activity "type" (category)
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Gets whether this is a detail activity of a master-detail pair.
     * <pre>This always returns <b>false</b> because Radio61824 is not part of a master-detail pair.</pre>
     *
     * @return <code>false<code>
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Gets whether the toolbar is enabled.
     *
     * @return <code>true<code>
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Gets whether the owner activity handles custom window colors.
     *
     * @return <code>false<code>
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Gets the event name for analytics tracking.
     *
     * @return the event name for this activity type
     */
    private static String getEventName()
    {
        // Yields "radio_event", the lower-cased activity type plus a suffix.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Sets the main content view for this activity.
     */
    @Override
    protected void setContentView()
    {
        setContentView(quavonix.arabic.ws.R.layout.audio_main);
    }

    /**
     * The text is stored before the view is touched, so it is saved with the instance even when
     * the view is missing; the view is looked up lazily because onStop and playTrack drop it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(quavonix.arabic.ws.R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible as with an empty
     * list, plus the playlist's state name and current index; commit writes synchronously.
     * refreshPlaylistAdapter reads listIndex back.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The mode goes to this playlist and to the service's playlist, which may be the same object,
     * and is kept under "PLAYLIST_MODE"; a null name, as from the options menu, changes it without
     * a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String modeName)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist = null;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences settings = getSettingsPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((modeName != null) && (modeName.length() > 0))
            showToast(modeName);
    }

    /**
     * The service gets the mode through its setter, the local playlist through its field, and the
     * mode is kept under "REPEAT_MODE"; a toast appears only when a name is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String modeName)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences settings = getSettingsPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((modeName != null) && (modeName.length() > 0))
            showToast(modeName);
    }

    private SharedPreferences getSettingsPreferences()
    {
        SharedPreferences s = null;

        // A named preferences file, unlike getPreferences used for the list position, which is
        // tied to this activity class.
        s = getSharedPreferences("quavonix.arabic.ws.AudioActivity", MODE_PRIVATE);

        return s;
    }

    /**
     * Shuffle comes from this playlist, else from the service, else SEQUENTIAL; mode starts as
     * null, so the branch below always runs.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void scheduleLoadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("quavonix.arabic.ws.Radio61824.PlaylistManager.action.LOAD", null, this, Radio61824_PlaylistManager.class);

        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61824_playlist.json");
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("quavonix.arabic.ws.Radio61824.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio61824_PlaylistManager.class);
        // An empty shell playlist with path, shuffle, repeat OFF and owner is set as the manager's
        // current playlist before the service starts; the intent carries the resource ids the
        // manager fills it from.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio61824/radio_playlist_347786_271569_61824";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio61824_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILES_RES_ID", quavonix.arabic.ws.R.array.Radio61824_track_files);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TITLES_RES_ID", quavonix.arabic.ws.R.array.Radio61824_track_titles);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", quavonix.arabic.ws.R.array.Radio61824_track_descriptions);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", quavonix.arabic.ws.R.array.Radio61824_track_types);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61824_playlist.json");
        // Saving after expansion is why the EXPANDED handler does not start a save of its own.
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("quavonix.arabic.ws.Radio61824.PlaylistManager.action.SAVE", null, this, Radio61824_PlaylistManager.class);

        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61824_playlist.json");
        // The manager saves its current playlist, so this playlist is set there before the service
        // starts; the save runs asynchronously.
        Radio61824_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track where the service already plays it.
     *
     * @param pl the newly loaded playlist
     */
    private void syncServicePlaylist(Playlist pl)
    {
        if ((audioService != null) && (pl != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                // If the service already has a playlist, the new one is compared with the field,
                // which callers have already set to pl. A different playlist identity returns
                // early, so the service keeps what it plays.
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(pl))
                        return;

                    // When the service's index no longer points to the item it plays, the new list
                    // is searched for that item, first as an item and then by uri. For example, a
                    // track at index 4 of the old list that sits at index 2 of the new one makes
                    // pl's current index 2.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    if ((currentIndex == -1) ||
                            (!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            currentIndex = pl.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = pl.indexOfUri(currentItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }
                    // An index of -1 or one outside the new list leaves pl's current index
                    // unchanged.
                    if (pl.isValidIndex(currentIndex))
                        pl.setCurrentIndex(currentIndex);
                }
                // The new playlist takes over the service's playback state before the service
                // receives it.
                pl.playbackState = audioService.getState();
            }
            audioService.setPlaylist(pl);
            audioService.playerType = 3;
        }
    }

    private void refreshPlaylistAdapter()
    {
        // Creates the adapter once and afterwards only swaps its playlist, so the RecyclerView
        // keeps its adapter.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, quavonix.arabic.ws.R.layout.audio_list_row_radio61824));
        else
        {
            AudioListAdapter _adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (_adapter != null)
                _adapter.setPlaylist(playlist);
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null)
        {
            {
                // Scrolls to the row saved by savePlaybackState, or to row 0 when nothing is
                // saved.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play starts only when the service is stopped, or paused on another playlist, so it
        // never interrupts this playlist's paused track; the pending flags are cleared either way.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && !isSame))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
            }
            else if ((autoPlayPending))
            {
                {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

                    if ((audioService.isStopped()) || ((audioService.isPaused()) && !isSame))
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
    }

    private void playTrack(int track)
    {
        // The index is set first, and the item is then looked up through the adapter, so without
        // an adapter nothing plays.
        if (playlist != null)
            playlist.setCurrentIndex(track);
        AudioListAdapter _adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (_adapter != null)
            item = _adapter.getItem(track);
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", track);
                startService(i);
                // Dropping the title view makes updatePlaybackUi fetch the new now-playing text,
                // because it sets the title only when the view is unset.
                trackTitleView = null;
                // If the service is not bound, the same play intent is used to bind;
                // onServiceConnected then refreshes the screen.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
                }
                else
                    updatePlaybackUi();
            }
        }
    }

    /**
     * Only refreshes when the service plays this playlist: title, position text, the progress
     * chain while playing, and the play or pause button.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null)
        {
            if (isPlaybackActive())
            {
                if (audioService.hasCurrentTrack())
                {
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();

                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                    {
                        if (timeCurrentView != null)
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * force asks to show the playing state, which holds only while isPlaybackActive; exactly one
     * of play and pause is visible. For example, force true while the service plays another
     * playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean force)
    {
        boolean _isPlaying = false;

        if (force && isPlaybackActive())
            _isPlaying = true;
        if (playButton == null)
            playButton = (ImageButton)findViewById(quavonix.arabic.ws.R.id.play);
        if (playButton != null)
        {
            if (_isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(quavonix.arabic.ws.R.id.pause);
        if (pauseButton != null)
        {
            if (_isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The label is looked up lazily and kept; a missing label makes the call do nothing.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(quavonix.arabic.ws.R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void applyToolbarColor(int color)
    {
        // -1 means take the text color from the toolbar theme; if the theme attribute resolves to
        // 0, textColor keeps its previous value.
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveAttr(this, quavonix.arabic.ws.R.attr.toolbar_theme);

            if (themeId != 0)
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
        }
        else
            textColor = color;
        secondaryColor = textColor;
        // secondaryColor starts as the text color and becomes the theme's selected color when a
        // toolbar theme exists.
        int themeId = ThemeUtils.resolveAttr(this, quavonix.arabic.ws.R.attr.toolbar_theme);

        if (themeId != 0)
            secondaryColor = ThemeUtils.getSelectedColor(ThemeUtils.getThemeStyle(this, themeId), textColor);

        ImageView play = (ImageView)findViewById(quavonix.arabic.ws.R.id.play);
        // SRC_IN replaces the icon's color and keeps its shape, so play, pause and stop take the
        // text color.
        if (play != null)
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(quavonix.arabic.ws.R.id.pause);
        if (pause != null)
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView)findViewById(quavonix.arabic.ws.R.id.track_title);
        if (title != null)
            title.setTextColor(textColor);

        TextView time = (TextView)findViewById(quavonix.arabic.ws.R.id.time_current);
        if (time != null)
            time.setTextColor(textColor);

        ImageView stop = (ImageView)findViewById(quavonix.arabic.ws.R.id.stop);
        if (stop != null)
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    private void showTrackInfo(final AudioItem item, final StreamStats stats)
    {
        // The task fields are cleared at once; the dialog work is posted so it runs on the main
        // thread after the current callback returns.
        currentTrackTask = null;
        gettingTrackInfo = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String separator = System.getProperty("line.separator");
                    StringBuilder details = new StringBuilder();

                    // Real statistics add the song title under the item title, with a blank line
                    // between them, and five lines of station data; empty stats, compared by
                    // reference with StreamStats.empty(), show only the item title.
                    if ((stats != null) && (stats != StreamStats.empty()))
                    {
                        if (stats.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + separator + separator + stats.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A non-zero status shows the station as online, zero as offline.
                        int resId = (stats.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        details.append(getString(resId));
                        details.append(separator);
                        details.append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners));
                        details.append(separator);
                        details.append(getString(R.string.metadata_peak_listeners, stats.peakListeners));
                        details.append(separator);
                        details.append(getString(R.string.metadata_max_listeners, stats.maxListeners));
                        details.append(separator);
                        details.append(getString(R.string.metadata_bitrate, stats.bitrate));
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        details.setLength(0);
                    }
                    trackInfoShoutcast = details.toString();
                    // Stream details leave artist, album and year empty, so those sections are
                    // hidden in dialog 2.
                    trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfoHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from the last failed one; null yields false, so a
     * stream without a URL is not fetched.
     */
    private boolean isNewTrackInfoHtml(String html)
    {
        boolean retval = false;
        if ((html != null) && (!html.equals(lastBadHtml)))
            retval = true;
        return retval;
    }

    /**
     * Builds "title (album, artist, year)", leaving out missing parts and the parentheses when all
     * are missing, adds the uri for remote items, and uses the uri alone when there is no title.
     * For example, an empty album, artist "A" and year "1999" give "Song (A, 1999)". The result is
     * wrapped in listening_to.
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        String nowPlaying = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if ((title != null) && (title.length() > 0))
            {
                boolean haveAlbum = false, haveArtist = false, haveYear = false;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                if ((album != null) && (album.length() > 0))
                    haveAlbum = true;
                if ((artist != null) && (artist.length() > 0))
                    haveArtist = true;
                if ((year != null) && (year.length() > 0))
                    haveYear = true;

                if (!((haveAlbum) || (haveArtist) || (haveYear)))
                {
                    nowPlaying = title;
                }
                else
                {
                    nowPlaying = title + " (";
                    if (haveAlbum)
                    {
                        nowPlaying += album;
                        if (haveArtist)
                            nowPlaying += ", " + artist;
                        if (haveYear)
                            nowPlaying += ", " + year;
                    }
                    else
                    {
                        if (haveArtist)
                        {
                            nowPlaying += artist;
                            if (haveYear)
                                nowPlaying += ", " + year;
                        }
                        else if (haveYear)
                        {
                            nowPlaying += year;
                        }
                    }
                    nowPlaying += ")";
                }

                if (audioItem.isRemote())
                {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += audioItem.uri;
                }
            }
            else
            {
                String url = audioItem.uri;

                if ((url != null) && (url.length() > 0))
                    nowPlaying = audioItem.uri;
            }
        }
        return getString(quavonix.arabic.ws.R.string.listening_to, nowPlaying);
    }

    private void requestSoundPermission(int type, int position)
    {
        // The group and position are stored before anything else so a later permission result or
        // rationale choice can resume this request.
        pendingRequestCode = type;
        pendingSoundType = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
        {
            // With storage permission already granted, groups 1, 2 and 3 go straight to sound
            // types 1, 2 and 4.
            switch (type)
            {
                case 1:
                    setAsRingtoneOrSound(pendingSoundType, 1);
                    break;

                case 2:
                    setAsRingtoneOrSound(pendingSoundType, 2);
                    break;

                case 3:
                    setAsRingtoneOrSound(pendingSoundType, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
        else
        {
            // After an earlier refusal the rationale is shown first, and OK requests the
            // permission with the stored group as request code; the plain request uses the group
            // too, so onRequestPermissionsResult can map it back.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Radio61824.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };
                showPermissionRationale(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(
                        Radio61824.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
    }

    /**
     * Requires mounted external storage, a valid position, an item that is not a live stream and,
     * for a ringtone, a phone device; the item, folder and type then go to SetRingtoneService,
     * whose answer comes back as a broadcast.
     */
    private void setAsRingtoneOrSound(int position, int type)
    {
        boolean mExternalStorageWriteable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (mExternalStorageWriteable)
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(quavonix.arabic.ws.R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if ((!isPhoneDevice()) && (type == 1))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_ITEM", item);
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
            Toast.makeText(this, getString(quavonix.arabic.ws.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only types 1, 2 and 4 are valid; callers map the menu groups to these, and any other value
     * throws.
     */
    private String getSoundTypeName(int type)
    {
        String typeName = "";

        switch (type)
        {
            case 1:
                typeName = getString(quavonix.arabic.ws.R.string.ringtone);
                break;

            case 2:
                typeName = getString(quavonix.arabic.ws.R.string.notification_sound);
                break;

            case 4:
                typeName = getString(quavonix.arabic.ws.R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, as RecyclerView reports for a row without a position, are ignored.
        if (position >= 0)
        {
            playTrack(position);
            String eventName = getEventName();
            String screenName = getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        // Each entry uses the playlist index as item id and its action as group id, matching
        // onContextItemSelected. The track info entry appears only when the item exists, and the
        // ringtone entry also needs a phone device.
        if ((playlist) != null)
        {
            if (playlist.isValidIndex(index))
            {
                AudioItem item = playlist.getItem(index);

                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                if ((ringtoneAllowed) && (isPhoneDevice()))
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                if (notificationAllowed)
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                if (alarmAllowed)
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                if (shareAllowed)
                    menu.add(4, index, 0, R.string.audio_context_menu_share);

            }
        }
    }

    /**
     * Collapses the refresh action view if the item exists and drops any pending progress request.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    /**
     * Without a refresh item the request is only remembered, and onCreateOptionsMenu shows it once
     * the menu is built.
     */
    private void showRefreshProgress()
    {
        boolean progressNeeded = true;

        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressNeeded = false;
        }

        progressPending = progressNeeded;
    }

    /**
     * Before Android M no special permission is needed to write settings, so the result is true
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean writeSettingsAllowed = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this))
                writeSettingsAllowed = false;
        }
        return writeSettingsAllowed;
    }

    private void requestWriteSettingsPermission(int type, int position)
    {
        pendingRequestCode = type;
        pendingSoundType = position;
        // OK opens the system screen for this package with request code 50, handled in
        // onActivityResult; cancel or dismiss drops the stored request.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "quavonix.arabic.ws"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        };
        showPermissionRationale(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * The core test used by the receivers and controls: the service exists, this screen has a
     * playlist, and the service holds that same playlist.
     */
    private boolean isPlaybackActive()
    {
        boolean active = false;

        active = ((audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
        return active;
    }

    private boolean isPhoneDevice()
    {
        // A missing telephony manager counts as a phone, so only a device reporting no phone type
        // is treated as a non-phone.
        TelephonyManager phoneService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (phoneService == null) || (phoneService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

}
