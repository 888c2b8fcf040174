/*
 * Shows a list of radio tracks with play, pause and stop controls, sends playback commands to a
 * bound audio service as start intents, and mirrors that service's state from local broadcasts.
 * The playlist is either built straight from resource arrays in onCreate, or loaded, expanded and
 * saved by a separate playlist manager service that passes the result back through its static
 * current-playlist slot and a broadcast. onStart binds the audio service and registers three
 * receivers, and onStop saves an expandable playlist, unbinds and unregisters them, so the cached
 * views and service reference are only reliable between those two calls. Context-menu actions set
 * a track as ringtone, notification or alarm sound through a chain of permission steps, share a
 * track, manage cached downloads, or open a track-info dialog whose data is gathered by background
 * tasks.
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

public class Radio61828 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Uri of the last live stream whose info lookup returned no result. isNewBadHtml compares
     * against it so the same stream is not queried again, and onSaveInstanceState and onCreate
     * carry it across recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it from the theme's accent color, and the share
     * actions fall back to that color's name when they have no track text.
     */
    int accentColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * True when the track resources need expanding by the playlist manager. It decides whether
     * onStop saves the playlist and whether onRestart reloads it, and it is kept in the saved
     * bundle because onCreate skips the resource check while the manager is busy.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service are ready. It is
     * cleared after any auto-play attempt so that a notification request and this request never
     * both start playback.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private Toast toast = null;
    /**
     * Color used to tint the playback controls and their texts; applyToolbarColors overwrites it,
     * so the initial value only applies if no theme color can be resolved.
     */
    private int toolbarThemeColor = 0xDFFFFFFF;
    private int themeAccentColor = 0xDFFFFFFF;
    /**
     * True while the track-info dialog (id 2) is meant to be showing. onPrepareDialog only fills
     * the dialog when it is set, and onCreate loads the playlist with a max age of 0 when a
     * recreated activity restores it as true.
     */
    boolean showingTrackInfo;
    /**
     * Last text handed to setTrackTitle. The Stopped state and the now-playing handler compare it
     * with the no-track string to decide whether to blank the title.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected; bindRequested stops onStart and
     * playTrack from issuing a second bind while one is still pending. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioReceiver;
    /**
     * Adopts the service once bound: shows its state, then reconciles playlists. A service with no
     * list takes this one without auto-starting, and a service already holding the same playlist
     * hands its own instance back so both share one current index.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service; get() returns the instance that this
            // activity then calls directly.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A paused service playing this playlist makes the elapsed-time view blink, the same
            // cue the Paused broadcast gives.
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkHandler != null)
                        blinkHandler.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(serviceList))
                {
                    // From here on the activity and the service point at one Playlist object, so
                    // index changes by either side are seen by both.
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }

                // A track index from the launching notification wins over autoPlayPending;
                // clearing both makes sure only one play request is made.
                if (autoPlayTrack >= 0)
                {
                  // Play track requested by notification
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;    // Don't want to do both!
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is dropped; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };
    /**
     * The trackInfo fields hold the contents of the info dialog, so onPrepareDialog can fill it
     * and onSaveInstanceState can keep it across recreation; the scroll offset lets a long
     * description reopen where it was.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 shows. It is saved as a parcelable,
     * and a restored non-null value makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task. Cancelling progress dialog 3 or destroying the activity cancels it, and
     * each task callback clears it before posting its result.
     */
    TrackInfoTask pendingTask;
    /**
     * The control views are looked up lazily on first use and seekBar and titleView are set to
     * null in onStop, so each start looks them up again from the current layout.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * ringtoneType and pendingTrackIndex carry a set-as request across permission dialogs and the
     * system settings screen; -1 means none pending. ringtoneType 1, 2 and 3 doubles as the
     * permission request code, which onRequestPermissionsResult maps to ringtone, notification and
     * alarm.
     */
    private int ringtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playMode = PlayerType.STREAM;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * On connection the cache service opens its working file and then loads the per-activity cache
     * file if it exists; a disconnect also drops playlistLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.open("audio_cache.dat");
            cacheService.loadIfNotMissing("Radio61828_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            playlistLoader = null;
        }
    };
    private CacheUpdateTask cacheTask;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * These flags decide which set-as and share entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them; the ringtone entry also needs a phone radio.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * needRefreshAction keeps the refresh item in the options menu. progressActive records that
     * the refresh animation was asked for before the menu item existed, so onCreateOptionsMenu
     * starts it later; it is also saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean progressActive;
    private MenuItem refreshMenuItem;
    /**
     * Current phase of the blink; each blink tick applies it to the elapsed-time view and then
     * flips it.
     */
    private boolean titleVisible = false;
    /**
     * Created on the main thread with the activity, so task callbacks post their dialog and toast
     * work through it onto the UI thread.
     */
    private final Handler handler = new Handler();
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only when there is no
     * saved state; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Each tick alternates the elapsed-time view between visible and invisible while playback is
     * paused; stopBlinking stops the timer and makes the view visible again.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Updates the seek bar and elapsed time from the service, then reposts itself after 1000 ms
     * only while the service reports playing, so the loop ends on its own after a pause or stop. A
     * position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                // Repeat once per second
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    final int pos = audioService.getPosition();
                    if (pos != -1)
                        setCurrentTimeText(TimeFormatter.format(pos));
                    else
                        setCurrentTimeText("0:00");
                // Repeat once per second
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * Listens for the two result actions of the set-as service; onStart registers it and onStop
     * removes it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "quavonix.arabic.ws.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager service's broadcasts, registered in onStart and removed in
     * onStop. The manager passes the playlist through its static getCurrentPlaylist, not through
     * intent extras.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("quavonix.arabic.ws.Radio61828.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // True when the service has no playlist or holds the same one; in that case it is
                // handed the freshly loaded instance below.
                boolean wasPlaying = false;
                if (audioService != null)
                {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSamePlaylist(playlist))
                        wasPlaying = true;
                }

                // Repeat mode is reset to OFF whenever a playlist arrives, while shuffle keeps the
                // mode already in use, or SEQUENTIAL when there is none.
                Playlist.RepeatMode loopMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist intentList = Radio61828_PlaylistManager.getCurrentPlaylist();
                if (intentList != null)
                {
                    playlist = intentList;
                    playlist.repeatMode = loopMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track is carried into the new list before the adapter
                    // shows it, so the highlighted row matches what is playing; the list is then
                    // saved back through the manager.
                    restoreServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    // Same pause cue as on service connection: blink when the service is paused on
                    // this playlist.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkHandler != null)
                                blinkHandler.start();
                        }
                    }
                }
            }
            else if ("quavonix.arabic.ws.Radio61828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved copy exists, so the playlist is rebuilt from resources through
                // the manager's expand action.
                expandPlaylist();
            }
            else if ("quavonix.arabic.ws.Radio61828.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like PLAYLIST_LOADED, except that nothing is saved here, because the
                // expand request itself asks the manager to save afterwards, and the refresh
                // animation is stopped even if no playlist came back.
                boolean wasPlaying = false;
                if (audioService != null)
                {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSamePlaylist(playlist))
                        wasPlaying = true;
                }

                Playlist.RepeatMode loopMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist intentList = Radio61828_PlaylistManager.getCurrentPlaylist();
                if (intentList != null)
                {
                    playlist = intentList;
                    playlist.repeatMode = loopMode;
                    playlist.shuffleMode = shuffleMode;
                    restoreServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("quavonix.arabic.ws.Radio61828.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            // No processing required
            }
            else if ("quavonix.arabic.ws.Radio61828.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds an enum name; valueOf throws IllegalArgumentException for
                // a name that PlaylistStatus does not define. Only ERROR_EXPANDING needs the
                // refresh animation stopped.
                String txtMessage = intent.getStringExtra("quavonix.arabic.ws.PlaylistManager.extra.STATUS");
                if (txtMessage != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(txtMessage);
                    switch (status)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies the audio service's broadcasts to the controls; each one is dropped unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("quavonix.arabic.ws.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("quavonix.arabic.ws.extra.STATE");
                intent.getIntExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                // Preparing shows the new title and the pause button and resets progress to zero
                // before any position arrives.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                // Stopped blanks the title, except when it already shows the no-track text.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Paused keeps the play button visible and blinks the elapsed time until playback
                // resumes or stops.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                // The whole list is redrawn after every state change so that the row indicators
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("quavonix.arabic.ws.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Without a seek bar only the elapsed-time text follows the broadcast
                    // position.
                    int position = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // A missing or empty text shows the no-track string. A real text is blanked while
                // the service is stopped, unless the title already shows no-track.
                String nowPlaying = intent.getStringExtra("quavonix.arabic.ws.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }
                else
                {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            }
            else if (!"quavonix.arabic.ws.broadcast.TRACK_CHANGED".equals(action)
                && "quavonix.arabic.ws.broadcast.ERROR".equals(action))
            {
                String errMessage = intent.getStringExtra("quavonix.arabic.ws.extra.ERROR_MESSAGE");
                if (errMessage != null)
                    setTrackTitle(errMessage);
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's entries with the files on disk and with
     * the service's playback. It returns whether any entry changed so that onPostExecute redraws
     * the list. It reads the activity's playlist and service fields from the worker thread.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        Radio61828 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean changed = false;
            if (playlist != null && cacheService != null)
            {
                // wifi (the storage flag) and download are sampled once, so the whole pass uses the
                // same view.
                boolean wifi = NetworkState.isCacheAvailable();
                boolean download = NetworkState.isDownloadAllowed();
                // With the audio service available, each row is also compared against the
                // service's current item to keep the PLAYING, STREAMING and PAUSED states on a
                // single entry.
                if (audioService != null)
                {
                    boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is active, the empty item is used so that no row
                    // counts as the active one.
                    AudioItem activeItem = isActivePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int nItems = playlist.size();
                    for (int k = 0; k < nItems; ++k)
                    {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(k);
                        if (item == null)
                            continue;
                        String assetPath = item.uri;
                        boolean isActiveItem = item.isSameAs(activeItem);
                        // Only items that already have a cache entry are checked against disk;
                        // items without one can still reach the playback-state update further
                        // down.
                        if (cacheService.hasItem(assetPath))
                        {
                            CacheItem cacheItem = cacheService.getItem(assetPath);
                        // Check that preferred download is available
                            if (cacheItem.flagged)
                            {
                                // An entry counts as present only if isCacheAvailable() is true,
                                // filePath is non-empty, and the resolved file exists. Any other
                                // combination clears the available flag.
                                boolean exists = wifi && cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && new File(cacheService.getItemPath(cacheItem.filename)).exists();
                                if (!exists)
                                {
                                    cacheService.setItemFlag(assetPath, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean exists = wifi && cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && new File(cacheService.getItemPath(cacheItem.filename)).exists();
                                if (exists)
                                    cacheService.setItemFlag(assetPath, true);
                                else
                                    cacheService.setItemStatus(assetPath, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            // The state checked here is the one read into cacheItem at the start
                            // of this iteration, before the updates above.
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued entries start downloading only when downloads are currently
                            // allowed and the item is a downloadable file rather than a live
                            // stream.
                            if (download && status == CacheItem.CacheState.QUEUED)
                            {
                                boolean downloadable = item.isDownloadable() && !item.type.isLiveStream();
                                if (downloadable)
                                {
                                // Start download of this item in background
                                    cacheService.queueDownload(item.uri);
                                }
                            }
                            else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                            {
                            // If it's not the active item or it's not playing, make it stopped
                                if (!isActivePlaylist || !isActiveItem)
                                {
                                    cacheService.setItemStatus(assetPath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // Only the row the service is on reaches this step. Playing gives
                        // STREAMING or PLAYING depending on isStreaming, paused gives PAUSED, and
                        // any other state leaves the entry as it is.
                        if (!isActivePlaylist || !isActiveItem)
                            continue;

                        CacheItem.CacheState status = CacheItem.CacheState.NONE;
                        if (audioService.isPlaying())
                        {
                            if (audioService.isStreaming())
                                status = CacheItem.CacheState.STREAMING;
                            else
                                status = CacheItem.CacheState.PLAYING;
                        }
                        else if (audioService.isPaused())
                        {
                            status = CacheItem.CacheState.PAUSED;
                        }
                        else
                        {
                            continue;
                        }

                        cacheService.setItemStatus(assetPath, status);
                        changed = true;
                    }
                }
                else
                {
                    // Without the audio service only the file checks run. Entries that are neither
                    // flagged nor downloaded are skipped and do not count as a change.
                    int nItems = playlist.size();
                    for (int k = 0; k < nItems; ++k)
                    {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(k);
                        if (item == null)
                            continue;
                        String assetPath = item.uri;
                        if (!cacheService.hasItem(assetPath))
                            continue;

                        CacheItem cacheItem = cacheService.getItem(assetPath);
                        if (cacheItem.flagged)
                        {
                            boolean exists = wifi && cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && new File(cacheService.getItemPath(cacheItem.filename)).exists();
                            // A flagged entry whose file exists needs no change.
                            if (exists)
                                continue;
                            cacheService.setItemFlag(assetPath, false);
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            boolean exists = wifi && cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && new File(cacheService.getItemPath(cacheItem.filename)).exists();
                            if (exists)
                                cacheService.setItemFlag(assetPath, true);
                            else
                                cacheService.setItemStatus(assetPath, CacheItem.CacheState.NONE);
                        }
                        else
                        {
                            continue;
                        }
                        changed = true;
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = cacheService;
            }
            // The result is boxed because the task is declared with raw Object types.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread; the redraw is skipped when the task was cancelled or nothing
         * changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the share text for a track. With a title, any artist, album and year are appended in
     * brackets in that order and separated by commas; for example title "Song", artist "A" and
     * year "1999" give "Song (A, 1999)". A remote item also gets its uri after a space, an item
     * without a title uses only its uri, and the result is always passed through the listening_to
     * format string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String txtNowPlaying = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else
                    {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                txtNowPlaying = title;

            }
            else
            {
                String path = item.uri;
                if (path != null && path.length() > 0)
                    txtNowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, txtNowPlaying);
    }

    private boolean isPlayingThisPlaylist()
    {
        // Gate used by the UI updates: true only when a service is bound and holds a playlist that
        // isSamePlaylist accepts as this one.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Hands newList to the service, first carrying over the track the service is on. If the
     * service holds a different playlist, the method returns without touching it. When the service
     * has no list at all, newList is handed over as it is.
     */
    private void restoreServicePlaylist(Playlist newList)
    {
        if (audioService != null && newList != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepare();
                // The comparison is against the activity's current playlist field; when the
                // service's list is equal to it, the index is left alone and only the playback
                // state is copied.
                if (!serviceList.isEqualTo(playlist))
                {
                    if (!serviceList.isSamePlaylist(newList))
                        return;
                // Same playlist: keep the track that the service is playing
                    int currentIndex = serviceList.getCurrentIndex();
                    // The service list's own index is trusted only if it still points at the
                    // service's current item. Otherwise the item is searched in newList, first as
                    // an item and then by uri; for example a track that moved from row 4 to row 2
                    // ends up at index 2.
                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                    // Look for serviceItem in new playlist and set it to current selection
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            currentIndex = newList.indexOf(serviceItem);
                            if (currentIndex == -1)
                                currentIndex = newList.indexOfUri(serviceItem.uri);
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one outside newList, leaves newList's own current index
                    // unchanged.
                    if (newList.isValidIndex(currentIndex))
                        newList.setCurrentIndex(currentIndex);
                }
                // The service's playback state is copied whenever the service has a list, so the
                // new list reports playing or paused correctly.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Second step of a set-as request, run once writing system settings is allowed. Without
     * storage permission it asks for it, showing a rationale dialog first when the system says so,
     * and uses type as the request code so onRequestPermissionsResult can finish the job. With
     * permission it maps 1, 2 and 3 to the ringtone, notification and alarm types and clears the
     * pending request.
     */
    private void requestStorageAndSetAs(final int type, final int trackIndex)
    {
        ringtoneType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(Radio61828.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio61828.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
            //Show an explanation to the user *asynchronously* -- don't block
            //this thread waiting for the user's response! After the user
            //closes the dialog, try again.
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                  case DialogInterface.BUTTON_POSITIVE:   //  Yes button clicked
                            // ringtoneType still holds the type passed in, so it serves as the
                            // request code here.
                            ActivityCompat.requestPermissions(Radio61828.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
                            break;
                        default:
                            // The negative button and a cancel both drop the pending request so
                            // that a later permission result cannot act on it.
                            ringtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        ringtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
            //We can request the permission.
                ActivityCompat.requestPermissions(Radio61828.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
        // We already have read/write permission
            switch (type)
            {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            ringtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist; the result arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAge is in milliseconds, and callers
     * pass 0 or 24 * 60 * 60 * 1000 = 86,400,000, which is one day.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("quavonix.arabic.ws.Radio61828.PlaylistManager.action.LOAD", null, this, Radio61828_PlaylistManager.class);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61828_playlist.json");
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the button code; dismissing the
     * dialog without a button goes to the cancel listener instead.
     */
    private void showPermissionDialog(String musg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener clistener)
    {
        AlertDialog dlg = new AlertDialog.Builder(Radio61828.this)
            .setMessage(musg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(clistener)
            .create();
        dlg.show();
    }

    /**
     * Fills the info fields from a stream lookup and swaps progress dialog 3 for info dialog 2.
     * The work is posted to the handler because task callbacks may arrive off the UI thread.
     * Stream statistics are used only when stats is not the shared empty instance, which is
     * compared by identity.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats)
    {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    if (stats != null && stats != StreamStats.empty())
                    {
                        String sep = System.getProperty("line.separator");

                        // A current song title goes below the station title after a blank line;
                        // for example "Station" and "Tune" give "Station", an empty line, then
                        // "Tune".
                        if (stats.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + sep + sep + stats.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Online or offline status, current and unique listeners, peak, maximum
                        // and bitrate, one per line, using the platform line separator.
                        trackInfoShoutcast =
                            (stats.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + sep +
                            getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + sep +
                            getString(R.string.metadata_peak_listeners, stats.peakListeners) + sep +
                            getString(R.string.metadata_max_listeners, stats.maxListeners) + sep +
                            getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to both the activity's playlist and the service's playlist, which
     * can be different objects, stores it under PLAYLIST_MODE, and shows the message unless it is
     * null or empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null)
            serviceList.shuffleMode = mode;
    // Save new mode as default
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is stored before the toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern as setPlaylistMode, but the service receives the mode through setRepeatMode and
     * the value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
    // Save new mode as default
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * True for a non-null uri that differs from the last failed stream. A null uri returns false,
     * which sends such a stream straight to the plain info view.
     */
    private boolean isNewBadHtml(String assetPath)
    {
        boolean isNew = (assetPath != null && !assetPath.equals(lastBadHtml));

        return isNew;
    }

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private void showToast(String txtMessage)
    {
        if (txtMessage != null && txtMessage.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(txtMessage);
                toast.show();
            }
        }
    }

    /**
     * The argument is ANDed with isPlayingThisPlaylist, so while another playlist plays this
     * screen shows the play button. Exactly one of play and pause is visible whenever both views
     * are found.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * First step of a set-as request when system settings cannot be written. The OK button opens
     * the system screen that grants write-settings permission to this package with request code
     * 50, and onActivityResult then moves on to the storage step.
     */
    private void requestWriteSettingsAndSetAs(final int type, final int trackIndex)
    {
        ringtoneType = type;
        pendingTrackIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
            case DialogInterface.BUTTON_POSITIVE:   //  Yes button clicked
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:quavonix.arabic.ws"));
                    startActivityForResult(intent, 50);
                    break;
            default:
                    ringtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                ringtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The view is looked up on first use and kept until onStop clears the cached views.
     */
    private void setCurrentTimeText(String txt)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(txt);
    }

    private void startBlinking()
    {
        if (blinkHandler != null)
            blinkHandler.start();
    }

    /**
     * The view is set back to visible because the blink may have stopped on its hidden phase.
     */
    private void stopBlinking()
    {
        if (blinkHandler != null && timeCurrentView != null)
        {
            blinkHandler.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Colors the playback controls to match the toolbar. navColor -1 means take the text color of
     * the theme's toolbar style; the accent is then taken from that style's selected color, with
     * toolbarThemeColor as its fallback. If the theme attribute does not resolve, the previous
     * toolbarThemeColor is kept.
     */
    private void applyToolbarColors(int navColor)
    {
        if (navColor == -1)
        {
        // No color given, so get the theme color instead
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                navColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeResId));
                toolbarThemeColor = navColor;
            }
        }
        else
        {
            toolbarThemeColor = navColor;
        }
        themeAccentColor = toolbarThemeColor;
        int accentResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (accentResId != 0)
            themeAccentColor = ThemeUtils.getSelectedColor(ThemeUtils.getThemeStyle(this, accentResId), toolbarThemeColor);

        // Play, pause and stop are tinted with SRC_IN so only the icon shapes take the color; the
        // title and elapsed-time texts get the same color.
        ImageView tintButton = (ImageView)findViewById(R.id.play);
        if (tintButton != null)
            tintButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);

        tintButton = (ImageView)findViewById(R.id.pause);
        if (tintButton != null)
        tintButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);

        TextView textButton = (TextView)findViewById(R.id.track_title);
        if (textButton != null)
            textButton.setTextColor(toolbarThemeColor);

        textButton = (TextView)findViewById(R.id.time_current);
        if (textButton != null)
            textButton.setTextColor(toolbarThemeColor);

        tintButton = (ImageView)findViewById(R.id.stop);
        if (tintButton != null)
            tintButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Final step of a set-as request. It needs mounted external storage, a playlist, a valid index
     * and an item that is not a live stream, and a ringtone also needs a phone radio. Each failure
     * shows a toast; on success the item, the playlist's asset folder and the type go to
     * SetRingtoneService, which reports back through SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        String txtMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(Radio61828.this, txtMessage, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Radio61828.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_ITEM", audioItem);
                        service.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("quavonix.arabic.ws.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(service);
                    }
                }
                else
                {
                    Toast.makeText(Radio61828.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Radio61828.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Radio61828.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Selects and plays a track. The item is taken from the adapter, so with no adapter the index
     * changes but nothing is sent to the service. The service gets this playlist and a play intent
     * with the index, and it is bound if needed so broadcasts and the UI follow it.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null)
        {
    // Attempt to play the selected item
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio61828.this, audioService.getClass());
                intent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing titleView makes refreshPlaybackUi reload the title, because it only
                // sets the title when the view has not been looked up.
                titleView = null;
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * The text is stored in statusText even when the view is missing, so it can be saved and
     * compared later.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(trackTitle);
    }

    @Override
    public void onItemClick(final int position)
    {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action and the item id encodes the track index, which
     * onContextItemSelected decodes: 6 is info, 1 ringtone, 2 notification sound, 3 alarm sound
     * and 4 share. An invalid index leaves the menu without header or items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, final int trackIndex)
    {
        AudioItem item = null;
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio61828_activity_title);
    }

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
     * Display name used in the set-as error toasts; any type other than alarm, notification or
     * ringtone throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String defName = null;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_ALARM:
            defName = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            defName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            defName = getString(R.string.ringtone);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return defName;
    }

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
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. The manager's static
     * slot is first seeded with a playlist built from the expander's path, modes and owner class,
     * and the intent then passes the resource array ids and asks for a save afterwards. The result
     * arrives as PLAYLIST_EXPANDED, and the refresh animation runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("quavonix.arabic.ws.Radio61828.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio61828_PlaylistManager.class);
        Playlist.RepeatMode loopMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio61828/radio_playlist_347786_271569_61828";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = loopMode;
        expander.ownerClassName = Radio61828.this.getClass().getName();
        Radio61828_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio61828_track_files);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio61828_track_titles);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio61828_track_descriptions);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio61828_track_types);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61828_playlist.json");
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Shows the current playlist, creating the adapter on first use with this activity as its
     * click, context-menu and owner listener, then restores the saved scroll row. It also runs any
     * pending auto-play once the service is known.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
        // Create it
            recyclerView.setAdapter(new AudioListAdapter(Radio61828.this, Radio61828.this, Radio61828.this, playlist, R.layout.audio_list_row_radio61828));
        }
        else
        {
        // Update it
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

// Restore scroll position from saved state
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
        // Restore scroll index
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist serviceList = audioService.getPlaylist();
                boolean isWorkingList = playlist.isSamePlaylist(serviceList);
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist. A service that is playing, or paused
                // on this playlist, is left alone.
                boolean mustPlay = audioService.isStopped() || audioService.isPaused() && !isWorkingList;
                if (mustPlay)
                {
              // Play track requested by notification
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false; // Don't process both notification and service connection
            }
            else if (autoPlayPending)
            {
                Playlist serviceList = audioService.getPlaylist();
                boolean isWorkingList = playlist.isSamePlaylist(serviceList);
                boolean mustPlay = audioService.isStopped() || audioService.isPaused() && !isWorkingList;
                if (mustPlay)
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat defaults; the scroll row and track
     * state go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("quavonix.arabic.ws.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of preference: the mode of this activity's playlist, then the service's mode, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode()
    {
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null)
        {
            if (playlist != null)
        // Get mode already in use for current media
                playlistMode = playlist.shuffleMode;
            else if (audioService != null)
        // Get mode already in use by current playback service
                playlistMode = audioService.getShuffleMode();
            else
        // Get default mode
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Saves the scroll row and the current track and playback state to the activity's preferences.
     * -1 from the layout manager, when no row is fully visible, is stored as 0.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
        // Store current scroll position
                editor.putInt("listIndex", listIndex);

        // Store current track
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service is treated as having a phone; only PHONE_TYPE_NONE counts as
        // no phone.
        boolean hasPhone = telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }

    private boolean canWriteSettings()
    {
        // Write-settings permission is checked at runtime only from API 23; on earlier versions it
        // is taken as granted.
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(Radio61828.this);
        return true;
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator. Without the menu item
     * yet, progressActive records the request so onCreateOptionsMenu can start it.
     */
    private void updateRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        }
        else
            progressActive = true;
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressActive = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        // On return from the write-settings screen the permission is checked again. If it was
        // granted and a request is still pending, the storage step runs; otherwise the request is
        // dropped.
        case 50:
            {
                boolean canSetRingtone = canWriteSettings();
                if (canSetRingtone)
                {
                    if (ringtoneType != -1 && pendingTrackIndex != -1)
                        requestStorageAndSetAs(ringtoneType, pendingTrackIndex);
                }
                else
                {
                    ringtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        // Play resumes the playlist's current index, or index 0 without a playlist, after handing
        // the playlist to the service.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio61828.this, audioService.getClass());
                intent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, Radio61828.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio61828.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next go to the service while it plays this playlist; otherwise they
            // only move the local selection and redraw the list.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Radio61828.this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(Radio61828.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, Radio61828.this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(Radio61828.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches back
            // to SEQUENTIAL.
            if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or repeat mode
            // counts as OFF.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
            {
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int position;
        Intent intent;

        // The item id carries the track index set in onCreateContextMenu; -1 marks an entry that
        // is not tied to a track and is left to the superclass.
        position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId())
        {
    case 1:
        // Each set-as group checks its feature flag, then goes straight to the storage step when
        // settings can be written, or asks for write-settings first.
        if (ringtoneEnabled)
        {
            if (canWriteSettings())
                requestStorageAndSetAs(1, position);
            else
                requestWriteSettingsAndSetAs(1, position);
        }
        break;
    case 2:
        if (notificationEnabled)
        {
            if (canWriteSettings())
                requestStorageAndSetAs(2, position);
            else
                requestWriteSettingsAndSetAs(2, position);
        }
        break;
    case 3:
        if (alarmEnabled)
        {
            if (canWriteSettings())
                requestStorageAndSetAs(3, position);
            else
                requestWriteSettingsAndSetAs(3, position);
        }
        break;
    case 4:
        if (shareEnabled)
        {
            intent = null;
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    // The share text for one row uses the same builder as the share action, with
                    // the accent color's name as a fallback.
                    String message = buildNowPlayingText(audioItem);
                    if (message.length() == 0)
                        message = getString(R.string.listening_to, ColorUtils.getColorName(Radio61828.this, accentColor));
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                }
                else
                    Toast.makeText(Radio61828.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(Radio61828.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            if (intent != null)
                startActivity(intent);
        }
        break;
    case 11:
        // Downloads a non-live item and plays it when the file is ready. The play intent carries
        // the index, playlist id, manager action prefix, title and a pending intent that reloads
        // the saved playlist file, and it is wrapped in a pending intent for the cache service to
        // fire.
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
            {
            // Download the item and play it once it is available
                int requestCode = RequestCodes.next();
                String title = audioItem.title;
                Intent play = new Intent("quavonix.arabic.ws.audio.action.PLAY", null, this, AudioService.class);
                play.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", position);
                play.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
                if (playlist != null)
                    play.putExtra("quavonix.arabic.ws.extra.PLAYLIST_ID", playlist.id);
                play.putExtra("quavonix.arabic.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio61828_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                    play.putExtra("quavonix.arabic.ws.extra.TITLE", title);
                Intent loadIntent = Radio61828_PlaylistManager.createLoadIntent(this, "Radio61828_playlist.json");
                play.putExtra("quavonix.arabic.ws.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent autoPlay = PendingIntent.getService(this, requestCode, play, 0);
                if (autoPlay == null)
                {
                    Toast.makeText(Radio61828.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // A bound cache service receives the request directly; otherwise a DOWNLOAD intent
                // starts the cache service with the same uri and auto-play pending intent.
                if (cacheService != null)
                {
                    cacheService.download(audioItem.uri, false, true, autoPlay);
                }
                else
                {
                    Intent download = new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("quavonix.arabic.ws.extra.FROM_URI", audioItem.uri);
                    download.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", true);
                    download.putExtra("quavonix.arabic.ws.extra.AUTOPLAY_INTENT", autoPlay);
                    startService(download);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        break;
    case 14:
    case 15:
        // Groups 14 and 15 both play the chosen track.
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
    case 16:
        // Pause and stop act only when the chosen row is the service's current track in this
        // playlist.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
        {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            intent = new Intent(audioService.getPauseAction(), null, Radio61828.this, audioService.getClass());
            startService(intent);
        }
        break;
    case 17:
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
        {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            intent = new Intent(audioService.getStopAction(), null, Radio61828.this, audioService.getClass());
            startService(intent);
        }
        break;
    case 18:
        if (audioService != null && playlist != null)
        {
            boolean changed = false;
            // Restart seeks the service to 0 when the row is its current track, and resets the
            // cached progress for the row either way; the list is redrawn only when something
            // changed.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                audioService.seekTo(0);
                if (cacheService != null)
                {
                    String assetPath = playlist.getItemUri(position);
                    cacheService.setItemProgress(assetPath, 0);
                }
                changed = true;
            }
            else if (cacheService != null)
            {
                String assetPath = playlist.getItemUri(position);
                cacheService.setItemProgress(assetPath, 0);
                changed = true;
            }
            if (changed)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        break;
    case 12:
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(position);
            // Queues a download of a non-live item, directly through a bound cache service or by
            // starting it with a DOWNLOAD intent and no auto-play.
            if (audioItem != null && audioItem.isDownloadable())
            {
                boolean downloadUri = !audioItem.type.isLiveStream();
                if (downloadUri)
                {
                    if (cacheService != null)
                    {
                        cacheService.queueDownload(audioItem.uri);
                    }
                    else
                    {
                        Intent download = new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        download.putExtra("quavonix.arabic.ws.extra.FROM_URI", audioItem.uri);
                        download.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", false);
                        startService(download);
                    }
                }
            }
        }
        break;
    case 19:
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                if (cacheService != null)
                {
                    cacheService.deleteCached(audioItem.uri);
                }
                else
                {
                    Intent delete = new Intent("quavonix.arabic.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    delete.putExtra("quavonix.arabic.ws.extra.FROM_URI", audioItem.uri);
                    startService(delete);
                }
            }
        }
        break;
    case 13:
        if (playlist != null && cacheService != null)
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                // Cancelling needs the bound cache service; without it nothing happens.
                cacheService.cancelDownload(audioItem.uri);
            }
        }
        break;
    case 6:
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                audioItem.type.isLiveStream();
                // Showing dialog 3 triggers onPrepareDialog, which starts the info lookup for
                // pendingTrackItem.
                pendingTrackItem = audioItem;
                showDialog(3);
            }
        }
        break;
    default:
        return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen and chooses the playlist source. Saved state is restored before the
     * playlist is requested because showingTrackInfo and a pending lookup decide the load's max
     * age. While the manager is busy, no new request is made and only the flags and refresh
     * animation are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio61828_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID (-1) the inflated root keeps the id from its own layout instead of taking
            // one from the stub.
            musicControls.setInflatedId(-1);
            View musicView = musicControls.inflate();
            if (musicView == null)
                musicControls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(Radio61828.this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(Radio61828.this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(Radio61828.this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(Radio61828.this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = ColorUtils.getAccentColor(Radio61828.this);

        boolean startProgress = false;
        if (savedInstanceState != null)
        {
        // Restore instance state from saved bundle
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys used here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                startProgress = true;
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
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // The auto-play extra is honoured only on a fresh start, so a recreated activity does
            // not replay the track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Radio61828_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio61828_track_types, R.array.Radio61828_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A restored info dialog or pending lookup forces a fresh load with max age 0;
                // otherwise a saved copy up to one day old is accepted.
                loadPlaylist(showingTrackInfo || startProgress ? 0 : 24 * 60 * 60 * 1000);
            }
            else
            {
        // Static playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio61828/radio_playlist_347786_271569_61828";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio61828_track_files, R.array.Radio61828_track_titles, R.array.Radio61828_track_descriptions, R.array.Radio61828_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = Radio61828.this.getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio61828_track_types, R.array.Radio61828_track_files);
            if (Radio61828_PlaylistManager.isExpanding(this))
                updateRefreshAction();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Theme colors apply until onToolbarSwatchReady supplies palette colors.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info, and its view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach it. Dialog 3 is the indeterminate progress shown during a
     * lookup; cancelling it cancels the running task and removes the dialog so the next request
     * builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
    case 2:
        {
            LayoutInflater li = LayoutInflater.from(this);
            trackInfoView = li.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface arg0, int arg1)
                {
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface arg0)
                {
                    showingTrackInfo = false;
                }
            })
            .create();
        }

    case 3:
        {
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    if (pendingTask != null)
                    {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            return pd;
        }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share is always shown as an action. Refresh is kept only when the playlist can be expanded,
     * and an animation requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null)
            {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null)
                {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive)
            {
                updateRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }

    /**
     * Cancels any running info lookup so its callback does not show dialogs for this finished
     * activity.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.RepeatMode loopMode;
        Playlist.ShuffleMode shuffleMode;
        Intent intent;
        boolean handled = false;

        switch (item.getItemId())
        {
   case R.id.refresh:
        // The scroll row is saved before the playlist is rebuilt so refreshPlaylistAdapter can
        // restore it.
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
   case R.id.goto_current_track:
        Toast.makeText(Radio61828.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
   case R.id.share:
        {
            // The share text prefers the service's now-playing text unless it is the no-track
            // string, adding the uri for a remote item. Otherwise it is built from the playlist's
            // current track, and the accent color's name is the last fallback.
            String message = "";
            if (audioService != null && audioService.hasCurrentTrack())
            {
                String serviceTitle = audioService.getNowPlayingText();
                if (serviceTitle != null && serviceTitle.length() > 0)
                {
                    final String NO_TRACK = getString(R.string.no_track);
                    if (!serviceTitle.equals(NO_TRACK))
                        message = getString(R.string.listening_to, serviceTitle);
                }
                AudioItem serviceItem = audioService.getCurrentItem();
                if (serviceItem != null && serviceItem.isRemote())
                {
                    if (message.length() > 0)
                       message += " ";
                    message += serviceItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                message = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (message.length() == 0)
                message = getString(R.string.listening_to, ColorUtils.getColorName(Radio61828.this, accentColor));

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            handled = true;
        }
        break;
   // The shuffle items leave handled false, so after changing the mode the call also reaches the
   // superclass.
   case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setPlaylistMode(shuffleMode, null);
        break;
   case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setPlaylistMode(shuffleMode, null);
        break;
   case R.id.repeat_mode_single:
        if (playlist != null)
        {
            loopMode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(loopMode, null);
            handled = true;
        }
        break;
   case R.id.repeat_mode_all:
        if (playlist != null)
        {
            loopMode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(loopMode, null);
            handled = true;
        }
        break;
   case R.id.repeat_mode_off:
        if (playlist != null)
        {
            loopMode = Playlist.RepeatMode.OFF;
            setRepeatMode(loopMode, null);
            handled = true;
        }
        break;
   case R.id.stop:
        if (audioService != null)
        {
            intent = new Intent(audioService.getStopAction(), null, Radio61828.this, audioService.getClass());
            startService(intent);
        }
        handled = true;
        break;
   default:
        break;
        }
        if (handled)
            return true;
        // If we got here, the user's action was not recognized.
        // Invoke the superclass to handle it.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the scroll row and track on every pause, so the values are current whenever the
     * activity may be stopped.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * The request code is the set-as type that requestStorageAndSetAs passed in. On a grant the
     * stored track is set, and any other request code goes to the superclass; in every case the
     * pending request is then cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
    case 1:
        {
      // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
        // Do the operation that required this permission
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
        }
        break;

    case 2:
        {
      // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
        // Do the operation that required this permission
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        break;

    case 3:
        {
      // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
        // Do the operation that required this permission
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
        }
        break;

    default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        ringtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For dialog 2 each section is filled from the trackInfo fields, and a null or empty value
     * hides its heading, divider line and text. Dialog 3 starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
    case 2:
        {
            if (!showingTrackInfo || trackInfoView == null)
                return;
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistView != null)
                {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistView != null)
                {
                    artistView.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumView != null)
                {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumView != null)
                {
                    albumView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearView != null)
                {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearView != null)
                {
                    yearView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastView != null)
                {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastView != null)
                {
                    shoutcastView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionView != null)
                {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // The scroll is posted so it runs after the new description has been laid
                        // out; scrolling at once could be clamped to the old content height.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionView != null)
                {
                    descriptionView.setVisibility(View.GONE);
                }
            }
        }
        return;

    case 3:
        {
            final AudioItem audioItem = pendingTrackItem;
            // When no item is pending, as after a recreation where none was saved, the dialog is
            // removed in a posted step, once it has finished showing, and the user is told.
            if (audioItem == null)
            {
                if (handler != null)
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Radio61828.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                return;
            }
            // Live streams are queried for stream statistics unless this uri failed last time, in
            // which case the plain info is shown at once.
            if (audioItem.type.isLiveStream())
            {
        // Streaming item - get current playlist info. Skip if we already know it's a bad html page.
                if (isNewBadHtml(audioItem.uri))
                {
                    pendingTrackItem = audioItem;
                    // The listener's onResult clears the pending fields and posts the outcome back
                    // to the UI thread.
                    StreamInfoTask.DownloadListener streamInfoListener = new StreamInfoTask.DownloadListener()
                    {
                        @Override
                        public final void onError(final String url, final int code)
                        {
                            // onResult(null) follows and marks the uri as failing.
                        }

                        @Override
                        public final void onResult(final StreamStats streamInfo)
                        {
                            final AudioItem item = audioItem;
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        // A null result marks this uri as failing and tells the
                                        // user that no track info could be had.
                                        if (streamInfo == null)
                                        {
                                  // Don't try to load this page again
                                            lastBadHtml = item.uri;
                                            Toast.makeText(Radio61828.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                        else
                                        {
                                            showTrackInfo(item, streamInfo);
                                        }
                                    }
                                });
                        }
                    };
                    StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                    pendingTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{audioItem.uri});
                }
                else
                {
                  // HTML previously found to be incompatible. Just show regular info
                    showTrackInfo(audioItem, StreamStats.empty());
                }
            }
            else
            {
          // Local file item - get file info
                pendingTrackItem = audioItem;
                // Local items are read for their tags; a null TrackInfo means the format was not
                // recognised and is reported with the item's uri.
                final TrackInfoCallback fileInfoListener = new TrackInfoCallback()
                {
                    @Override
                    public final void onTrackInfo(final TrackInfo fileInfo)
                    {
                        final AudioItem item = audioItem;
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    if (fileInfo == null)
                                    {
                                        Toast.makeText(Radio61828.this, String.format(getString(R.string.unknown_audio_file_format), item.uri), Toast.LENGTH_LONG).show();
                                    }
                                    else
                                    {
                                        trackInfoTitle = item.title;
                                        String year = "";
                                        // The year tag is read as yyyyMMdd and reduced to its
                                        // year, for example "20050317" gives "2005". A value that
                                        // does not parse, such as a plain year, is shown unchanged.
                                        String dateStr = fileInfo.year;
                                        if (dateStr != null)
                                        {
                                            try
                                            {
                                                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMdd");
                                                java.util.Date parsedDate = sdf.parse(dateStr);
                                                java.util.Calendar cal = java.util.Calendar.getInstance();
                                                cal.setTime(parsedDate);
                                                year = String.format("%d", cal.get(java.util.Calendar.YEAR));
                                            }
                                            catch (java.text.ParseException e)
                                            {
                                                year = "";
                                            }
                                            // A year that formats as empty is replaced by the raw
                                            // tag text.
                                            if (year == null || year.length() == 0)
                                                year = dateStr;
                                        }
                                        trackInfoArtist = fileInfo.artist;
                                        trackInfoAlbum = fileInfo.album;
                                        trackInfoYear = year;
                                        String description = item.description;
                                        if (description == null)
                                            description = "";
                                        trackInfoDescription = description;
                                        trackInfoShoutcast = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                }
                            });
                    }
                };

                // Asset items are read from the APK assets; other items are read from their uri by
                // FileInfoTask.
                if (audioItem.isAsset())
                {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoListener);
                    pendingTask = assetInfoTask;
                    try
                    {
                        String assetPath = audioItem.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder is prefixed to the asset name; for example
                        // folder "radio" and uri "a.mp3" open "radio/a.mp3".
                        if (assetFolder != null && !"".equals(assetFolder))
                            assetPath = assetFolder + "/" + assetPath;

                        AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                        assetInfoTask.execute(new AssetFileDescriptor[]{assetFd});
                    }
                    catch (IOException e)
                    {
                        // A missing asset clears the pending lookup and reports the unknown format
                        // after the progress dialog is removed.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                                Toast.makeText(Radio61828.this, String.format(getString(R.string.unknown_audio_file_format), audioItem.uri), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                else
                {
                    final FileInfoTask fileInfoTask = new FileInfoTask(fileInfoListener);
                    pendingTask = fileInfoTask;
                    fileInfoTask.execute(new String[]{audioItem.uri});
                }
            }
        }
        return;

        }
    }

    /**
     * For an expandable playlist the manager's status decides the reload on return: EXPANDED
     * expands again, SAVED loads a copy up to one day old, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Radio61828_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag stays set until the next onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The info dialog's scroll offset is read live from its
     * scroll view, but only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type preference is read on every start.
        playMode = PodcastPreferences.getPlayerType(this);
        // The service is bound with a START action and player type 3; bindRequested keeps a second
        // start from binding again before the connection arrives.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("quavonix.arabic.ws.audio.action.START", null, Radio61828.this, AudioService.class);
            intent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if onStop has removed the previous one, so
        // it is never registered twice.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("quavonix.arabic.ws.broadcast.STATE_CHANGED");
            filter.addAction("quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quavonix.arabic.ws.broadcast.POSITION_CHANGED");
            filter.addAction("quavonix.arabic.ws.broadcast.TRACK_CHANGED");
            filter.addAction("quavonix.arabic.ws.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quavonix.arabic.ws.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("quavonix.arabic.ws.Radio61828.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.arabic.ws.Radio61828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.arabic.ws.Radio61828.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.arabic.ws.Radio61828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.arabic.ws.Radio61828.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

    // Restore button visibility and progress bar
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds and unregisters everything registered in onStart, and drops cached views
     * so they are looked up again on the next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio61828_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are cleared after unbinding so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * navColor becomes the control bar's background when given; actionColor, or -1 for the theme
     * color, tints the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int navColor, int actionColor)
    {
        if (navColor != -1)
        {
    // Use the nav color as our control bar background
            toolbarColor = navColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(actionColor);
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

    /**
     * Brings the controls in line with the service while it plays this playlist. The title is
     * loaded only when titleView has not been looked up yet, the time is set from the current
     * position, and the progress loop is started while playing.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (titleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position  = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressRunnable, 1000);
            }
            else
            {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist travels to the manager through its static current-playlist slot rather than the
     * intent, so the slot is set before the save is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("quavonix.arabic.ws.Radio61828.PlaylistManager.action.SAVE", null, this, Radio61828_PlaylistManager.class);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61828_playlist.json");
        Radio61828_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
