/*
 * Drives a radio-station list screen: it builds or loads a Playlist of stations, shows it in a
 * RecyclerView, and controls playback by sending intents to AudioService while bound to it.
 * onCreate either builds the playlist directly from four resource arrays or asks
 * Radio61838_PlaylistManager to load or expand it. The manager answers by local broadcast to
 * PlaylistManagerReceiver, which swaps the new playlist in and hands it to the service. onStart
 * binds the service and registers the receivers, onServiceConnected reconciles the activity's
 * playlist with the service's, and AudioServiceReceiver keeps the buttons, title and time display
 * in step; onStop saves, unbinds and unregisters. Row context menus open a two-stage track-info
 * dialog and set ringtones after a permission detour, with the pending request held in shared
 * fields.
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
 * The activity is its own listener for the control buttons, row clicks and row context menus of
 * AudioListAdapter. Its state lives in instance fields shared by the lifecycle callbacks, the two
 * service connections, the broadcast receivers and the managed dialogs, so most methods read or
 * write the same playlist, audioService and track-info fields.
 */
public class Radio61838 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Shared by every instance because it is static; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean defaultEnabled = true;
    /**
     * -1 means the tint has not been resolved yet; onCreate replaces it with the theme accent
     * color, and the share actions turn it into a color name as the fallback share text.
     */
    int appColor = -1;
    /**
     * The trackInfo fields hold the text of track-info dialog 2. They are filled by fillTrackInfo
     * for streams or by the TrackInfoCallback for files, saved and restored through the
     * instance-state bundle, and any that is null or empty hides its section when onPrepareDialog
     * runs.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched while progress dialog 3 is up. It is saved as the
     * "GettingTrackInfo" parcelable so that a recreated activity re-runs the fetch when the
     * restored dialog is prepared again; it is cleared once a result is shown or the fetch is
     * cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Background task for the pending track; cancelling progress dialog 3 or destroying the
     * activity cancels it and drops the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of a stream whose status page failed with code -1 or -3; shouldRefreshTrackInfo compares
     * against it so that stream is not queried again. Declared volatile, so a write from one
     * thread is visible to reads on another.
     */
    volatile String lastTrackInfoHtml;
    /**
     * True from the moment dialog 2 is shown until its OK button or a cancel clears it;
     * onPrepareDialog fills nothing while it is false, and it decides whether the dialog's scroll
     * offset is saved.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track-info text, captured in onSaveInstanceState and reapplied
     * after the dialog is prepared; reset to 0 for each newly shown track.
     */
    int trackInfoScrollY;
    /**
     * Created in onCreate; playTrack, onClick and the receivers call getAdapter on it without a
     * null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when playbackConnection connects and nulled in onDestroy; every use checks for null
     * because broadcasts, clicks and the playlist manager can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Local broadcast manager that onStart registers the three receivers with and onStop
     * unregisters them from, so broadcasts are delivered only while the activity is started.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheConnection; cacheBound follows the connect and disconnect callbacks. The
     * download, cancel, restart and delete menu actions talk to it directly when set and fall back
     * to intents otherwise.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * One Toast is created lazily and reused, so a new shuffle or repeat message replaces the one
     * on screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Kept only while the options menu has a refresh entry; expanding its action view shows
     * refresh progress and collapsing it ends the progress.
     */
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    /**
     * True when the track arrays need expansion by the playlist manager. It chooses between
     * loading through the manager and building from resources in onCreate, and gates the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; saved across recreation as
     * "NeedRefreshAction".
     */
    private boolean needRefresh;
    private CacheSyncTask cacheTask;
    /**
     * Records that refresh progress was requested before the options menu existed, so
     * onCreateOptionsMenu can start the progress once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    private PlaylistLoader trackInfoLoader;
    /**
     * Starting values for the toolbar icon and tint colors; applyToolbarColors replaces them from
     * the theme or from the swatch callback.
     */
    private int toolbarIconColor = -536870913;
    private int toolbarTintColor = -536870913;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved as "StatusText" and compared against the no-track string by the receivers.
     */
    private String statusText;
    /**
     * The control views are looked up lazily; onStop nulls seekBar and trackTitleView so they are
     * searched for again after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Pending ringtone request: the type (1 ringtone, 2 notification sound, 3 alarm) and the
     * playlist row it targets, both -1 when nothing is pending. They carry the request across the
     * permission dialog or system settings screen and are reset whenever the request finishes, is
     * refused or is cancelled.
     */
    private int permissionRequestType = -1;
    private int permissionRequestId = -1;
    /**
     * serviceBound follows the connection callbacks, while bindRequested is set before bindService
     * is called; onStart binds only when both are false, which prevents a second bind while the
     * first is still connecting. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches read by onCreateContextMenu and onContextItemSelected: with ringtone,
     * notification and alarm off, those menu entries are neither added nor acted on, while sharing
     * stays available.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;
    /**
     * Requests that the first track be played once both the service and playlist exist; onCreate
     * sets it to false, so only a later assignment would trigger it.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    private int toolbarColor;
    private int displayRotation = -1;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on first creation. It is
     * consumed once by refreshList or onServiceConnected, whichever first finds both the playlist
     * and the service, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Once the service is connected, the UI is synced, and then the two playlists are reconciled:
     * a service with no tracks receives the activity's playlist, and a service holding the same
     * playlist has its instance adopted by the activity so both share one current index and
     * playback state. A service playing a different playlist keeps it untouched.
     */
    private android.content.ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder)
        {
            // The binder is this app's ServiceBinder, whose serviceRef yields the running
            // AudioService instance.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            isRadioPlayer();
            syncPlaybackUi();
            // A paused service on this playlist makes the time display blink from the start,
            // matching what the Paused broadcast would have done.
            if ( audioService != null && isCurrentPlaylistPlaying() &&
                 audioService.getState() == AudioService.PlaybackState.Paused )
            {
                startBlinking();
            }
            if ( playlist != null && audioService != null )
            {
                final Playlist audioPlaylist = audioService.getPlaylist();
                if ( audioPlaylist == null || audioPlaylist.size() == 0 )
                {
                    // Set Activity playlist into audio service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(shouldAutoStart());
                }
                else if ( playlist.isSamePlaylist(audioPlaylist) )
                {
                    // Adopting the service's object means later index changes made by the service
                    // show in the list without copying, and the adapter is pointed at the same
                    // object.
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(shouldAutoStart());
                    shouldAutoStart();
                    final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.setPlaylist(audioPlaylist);
                }
                shouldAutoStart();
                // An explicit track from the intent takes priority over a generic pending start at
                // index 0; both flags are cleared so the start happens only once.
                if ( autoPlayTrack >= 0 )
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if ( autoPlayPending )
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it opens the shared cache store and loads this screen's cache file; on disconnect
     * it drops the bound flag and the loader reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.open("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio61838_cache.dat");
            shouldAutoStart();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            cacheBound = false;
            trackInfoLoader = null;
            shouldAutoStart();
        }
    };
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the UI
     * thread; the track-info callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick of the blinker flips the time view between visible and invisible; titleBlinking
     * holds the state to apply next, so starting from false the first tick hides the view.
     * Blinking marks a paused track, and stopBlinking restores visibility.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {

        @Override
        public final void run()
        {
            if ( currentTimeView != null )
            {
                currentTimeView.setVisibility(titleBlinking ? View.VISIBLE : View.INVISIBLE);
                titleBlinking = !titleBlinking;
            }
        }
    });
    /**
     * Polls the service once per second while it is playing: it moves the seek bar when one exists
     * and always updates the time text. It reschedules itself only while isPlaying is true, so the
     * loop ends by itself on pause or stop; syncPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {

        @Override
        public final void run()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    final int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has no position to report, so the text
                    // shows "0:00" instead of a formatted time.
                    if ( seekPosition != -1 )
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if ( audioService.isPlaying() )
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    // Without a seek bar only the time text changes, and the next tick is posted
                    // through currentTimeView instead.
                    isRadioPlayer();
                    final int seekPosition = audioService.getPosition();
                    if ( seekPosition != -1 )
                    {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if ( audioService.isPlaying() )
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Next visibility for the blinker: true makes the following tick show the time view.
     */
    private boolean titleBlinking = false;

    // Builds the "listening to" text for a track, with its details in parentheses
    private String nowPlayingText(final AudioItem track)
    {
        String text = "";
        if ( track != null )
        {
            String title = track.title;
            if ( title != null && title.length() > 0 )
            {
                final String artist = track.artist;
                final String album = track.album;
                final String year = track.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if ( hasArtist || hasAlbum || hasYear )
                {
                    // Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
                    // 1999)"; with album "B" as well it gives "Song (A, B, 1999)". Without an
                    // artist, album "B" and year "1999" give "Song (B, 1999)", and a year alone
                    // gives "Song (1999)".
                    String details = title + " (";
                    if ( hasArtist )
                    {
                        details = details + artist;
                        if ( hasAlbum )
                            details = details + ", " + album;
                        if ( hasYear )
                            details = details + ", " + year;
                    }
                    else if ( !hasAlbum )
                    {
                        if ( hasYear )
                            details = details + year;
                    }
                    else
                    {
                        details = details + album;
                        if ( hasYear )
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // A remote track also appends its URI after a space, so a streamed station shares
                // both its name and its address; a local track shares the title text alone.
                text = track.isRemote() ?
                       (title.length() > 0 ? title + " " : title) + track.uri :
                       title;
            }
            else
            {
                // With no title the URI stands in, and with neither the "listening to" text is
                // formatted around an empty string.
                final String url = track.uri;
                if ( url != null && url.length() > 0 )
                    text = track.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * requestType selects ringtone (1), notification sound (2) or alarm (3) and doubles as the
     * permission request code, so onRequestPermissionsResult can map the answer back to the type
     * and read the row from permissionRequestId. When storage write access is already granted it
     * acts at once and clears the pending fields.
     */
    private void setRingtoneWithPermission(final int requestType, final int listIndex)
    {
        permissionRequestType = requestType;
        permissionRequestId = listIndex;
        if ( android.support.v4.content.ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED )
        {
            // If the platform says a rationale should be shown, the user must confirm first; the
            // pending fields are kept until the dialog is answered.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE") )
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which)
                            {
                                switch ( which )
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The same listener serves both buttons of
                                        // showConfirmDialog, so only the positive button goes on
                                        // to the system permission request; the negative button
                                        // lands in the default branch and drops the pending
                                        // request.
                                        ActivityCompat.requestPermissions(Radio61838.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestType);
                                        break;
                                    default:
                                        permissionRequestType = -1;
                                        permissionRequestId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(final DialogInterface dialog)
                            {
                                permissionRequestType = -1;
                                permissionRequestId = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // An unknown type does nothing but still clears the pending fields below.
        switch ( requestType )
        {
            case 1:
                setRingtoneForType(listIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneForType(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneForType(listIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestType = -1;
        permissionRequestId = -1;
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist file, giving the
     * maximum acceptable age in milliseconds (86400000 ms is 24 hours). The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver; the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(final long maxAge)
    {
        final Intent intent = new Intent(
                "quavonix.arabic.ws.Radio61838.PlaylistManager.action.LOAD",
                null,
                this,
                Radio61838_PlaylistManager.class);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME",
                "Radio61838_playlist.json");
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * OK and Cancel share one click listener, so callers switch on the button code; the cancel
     * listener covers dismissal by back press or by touching outside.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                                              .setPositiveButton(android.R.string.ok, listener)
                                              .setNegativeButton(android.R.string.cancel, listener)
                                              .setOnCancelListener(cancelListener)
                                              .create()
                                              .show();
    }

    /**
     * Called with a fetch result, possibly from a task callback, so all dialog work is posted to
     * the UI thread. It clears the task and pending track first, so a later save of state does not
     * restart the fetch, then replaces the progress dialog with the info dialog.
     */
    private void showTrackInfo(final AudioItem track, final StreamStats stats)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if ( handler != null )
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog discards the managed progress dialog, so it is neither shown
                    // again nor restored after a configuration change.
                    removeDialog(3);
                    fillTrackInfo(track, stats);
                    // A new track always opens at the top of the info text.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldRefreshTrackInfo(track.uri);
                }
            });
        }
    }

    /**
     * The mode goes to the activity's playlist and, separately, to the service's playlist, since
     * the two can be different objects. It is stored by enum name under "PLAYLIST_MODE" in the
     * shared audio preferences; a null or empty message, as passed by the options menu, skips the
     * toast.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message)
    {
        if ( playlist != null )
            playlist.shuffleMode = mode;
        final Playlist servicePlaylist;
        if ( audioService != null )
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if ( servicePlaylist != null )
            servicePlaylist.shuffleMode = mode;
        final SharedPreferences prefs = getAudioPreferences();
        if ( prefs != null )
        {
            final SharedPreferences.Editor prefsEdit = prefs.edit();
            if ( prefsEdit != null )
            {
                prefsEdit.putString("PLAYLIST_MODE", mode.name());
                prefsEdit.commit();
            }
        }
        if ( message != null && message.length() > 0 )
            showToast(message);
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode, except that the service is told through
     * its own setRepeatMode call; the name is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
    {
        if ( audioService != null )
            audioService.setRepeatMode(mode);
        if ( playlist != null )
            playlist.repeatMode = mode;
        final SharedPreferences prefs = getAudioPreferences();
        if ( prefs != null )
        {
            final SharedPreferences.Editor prefsEdit = prefs.edit();
            if ( prefsEdit != null )
            {
                prefsEdit.putString("REPEAT_MODE", mode.name());
                prefsEdit.commit();
            }
        }
        if ( message != null && message.length() > 0 )
            showToast(message);
    }

    private void fillTrackInfo(final AudioItem track, final StreamStats stats)
    {
        final String shoutcast;
        // StreamStats.empty() is compared by identity, so only the shared empty instance counts as
        // "no statistics".
        if ( stats != null && stats != StreamStats.empty() )
        {
            final String newline = System.getProperty("line.separator");
            // With a current song from the stream the title gains two line breaks and the song,
            // e.g. "Station" then a blank line then "Artist - Song"; otherwise it is the station
            // title alone.
            trackInfoTitle = stats.getSongTitle().length() > 0 ?
                             track.title + newline + newline + stats.getSongTitle() :
                             track.title;
            // The statistics text has five lines: online when status is non-zero and offline
            // otherwise, current and unique listeners, peak listeners, maximum listeners, and
            // bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(stats.status != 0 ?
                                      R.string.metadata_status_online :
                                      R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners),
                            Integer.valueOf(stats.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(stats.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(stats.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(stats.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = track.title;
            // An empty statistics text hides the statistics section of the dialog.
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // sections for a stream; a file's tags are filled in by its TrackInfoCallback instead.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * The pause button is shown only when the service is playing and is playing this screen's
     * playlist; in every other case the play button is shown. Exactly one of the two is visible
     * afterwards, and missing views are looked up on demand.
     */
    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        final boolean playing = isPlaying && isCurrentPlaylistPlaying();
        if ( playButton == null )
            playButton = (ImageButton)findViewById(R.id.play);
        if ( playButton != null )
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if ( pauseButton == null )
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if ( pauseButton != null )
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Fixed answer for this screen: it is not a podcast player.
     */
    private static boolean isPodcastPlayer()
    {
        return false;
    }

    /**
     * True for a non-null URL that differs from the last one recorded as failing, so a null URL
     * never starts a fetch and a failed station is shown without statistics.
     */
    private boolean shouldRefreshTrackInfo(final String url)
    {
        return url != null && !url.equals(lastTrackInfoHtml);
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the cache
     * service maps the name to a path whose existence decides the result.
     */
    private boolean cachedFileExists(final String file)
    {
        return audioCacheService != null && file != null && file.length() > 0 &&
               new File(audioCacheService.getItemPath(file)).exists();
    }

    /**
     * Used when the app may not modify system settings. It keeps the pending request, asks the
     * user, and on OK opens the system screen for this package with request code 50;
     * onActivityResult checks the grant again and resumes with the stored type and row.
     */
    private void requestWriteSettingsPermission(final int requestType, final int listIndex)
    {
        permissionRequestType = requestType;
        permissionRequestId = listIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        switch ( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                final Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:quavonix.arabic.ws"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                permissionRequestType = -1;
                                permissionRequestId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        permissionRequestType = -1;
                        permissionRequestId = -1;
                    }
                });
    }

    /**
     * Empty or null messages are ignored; otherwise the single reused toast gets the new text.
     */
    private void showToast(final String message)
    {
        if ( message != null && message.length() > 0 )
        {
            if ( toast == null )
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if ( toast != null )
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        if ( audioService != null && newPlaylist != null )
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                // The shared preparation step runs before the playlists are compared.
                Playlist.prepare();
                // When the service already holds a playlist equal to the activity's, the current
                // index is left as it is and only the state is copied. A service playing some
                // other list is left alone entirely.
                if ( !servicePlaylist.isEqualTo(playlist) )
                {
                    if ( !servicePlaylist.isSamePlaylist(newPlaylist) )
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only while it still points to the item actually
                    // playing. Example: index 3 holding the playing item is applied to the new
                    // playlist as 3; if it does not match, the playing item is searched for in the
                    // new list, first as the same item and then by URI, so an item found at 5
                    // makes 5 current.
                    if ( index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()) )
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null )
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if ( index == -1 )
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's current
                    // index unchanged.
                    if ( newPlaylist.isValidIndex(index) )
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes over the service's playback state before it replaces the
                // old one in the service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Fixed answer for this screen: it is a radio player.
     */
    private static boolean isRadioPlayer()
    {
        return true;
    }

    /**
     * An iconColor of -1 means "take the text color of the toolbar theme"; if that theme attribute
     * does not resolve, the previous icon color is kept. The tint color is derived from the icon
     * color through the theme's selected color. The play, pause and stop icons are tinted with
     * SRC_IN, which keeps their shapes and replaces their color, and the title and time texts take
     * the same color.
     */
    private void applyToolbarColors(int iconColor)
    {
        if ( iconColor == -1 )
        {
            final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if ( themeId != 0 )
            {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
                toolbarIconColor = iconColor;
            }
        }
        else
            toolbarIconColor = iconColor;
        toolbarTintColor = toolbarIconColor;
        final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if ( themeId != 0 )
            toolbarTintColor = ThemeUtils.getSelectedColor(
                    ThemeUtils.getThemeStyle(this, themeId), toolbarIconColor);
        final ImageView playView = (ImageView)findViewById(R.id.play);
        if ( playView != null )
            playView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        final ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if ( pauseView != null )
            pauseView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        final TextView titleView = (TextView)findViewById(R.id.track_title);
        if ( titleView != null )
            titleView.setTextColor(toolbarIconColor);
        final TextView timeView = (TextView)findViewById(R.id.time_current);
        if ( timeView != null )
            timeView.setTextColor(toolbarIconColor);
        final ImageView stopView = (ImageView)findViewById(R.id.stop);
        if ( stopView != null )
            stopView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The checks run in a fixed order, each ending with a long toast: external storage mounted,
     * playlist present, row valid, not a live stream, and, for ringtones only, a phone radio
     * present. When all pass, SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtoneForType(final int listIndex, final int ringtoneType)
    {
        if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) )
        {
            if ( playlist != null )
            {
                final AudioItem track;
                if ( playlist.isValidIndex(listIndex) )
                    track = playlist.getItem(listIndex);
                else
                    track = null;
                if ( track != null )
                {
                    // A live stream has no file that could become a ringtone, so it is refused for
                    // all three types.
                    if ( track.type.isLiveStream() )
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed on devices without telephony; only
                    // the call ringtone needs a phone radio.
                    if ( !hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                             .show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("quavonix.arabic.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The time view is looked up once and reused until onStop clears the cached views.
     */
    private void setTimeText(final String text)
    {
        if ( currentTimeView == null )
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if ( currentTimeView != null )
            currentTimeView.setText(text);
    }

    /**
     * Fixed answer for this screen: the now-playing text is shown.
     */
    private static boolean showsNowPlayingText()
    {
        return true;
    }

    /**
     * The playlist's current index moves even without a service, but playback starts only when the
     * adapter has an item at the index and a service is connected. The service then gets the
     * activity's playlist, auto-start switched off and a play intent with TRACK_INDEX.
     */
    private void playTrack(final int index)
    {
        if ( playlist != null )
            playlist.setCurrentIndex(index);
        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if ( (adapter != null ? adapter.getItem(index) : null) != null && audioService != null )
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            final Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes syncPlaybackUi fill the title from the
            // service's now-playing text again.
            trackTitleView = null;
            // If the connection has dropped, the same play intent is used to bind again, and
            // onServiceConnected syncs the screen later.
            if ( !serviceBound )
            {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    /**
     * statusText is kept even if the title view is missing, so it can be saved and restored with
     * the instance state.
     */
    private void setTrackTitle(final String title)
    {
        statusText = title;
        if ( trackTitleView == null )
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if ( trackTitleView != null )
            trackTitleView.setText(title);
    }

    /**
     * Always false, so the setAutoStart calls in the connection callback tell the service not to
     * start by itself.
     */
    private static boolean shouldAutoStart()
    {
        return false;
    }

    /**
     * Only the three RingtoneManager types used by this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(final int ringtoneType)
    {
        final int nameId;
        switch ( ringtoneType )
        {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * Each loaded or expanded playlist starts with repeat off.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Before the EXPAND request, a placeholder playlist built with this screen's path, automatic
     * source, current shuffle mode, repeat off and owner class is stored as the manager's current
     * playlist, so the service has it when the intent arrives. The four resource arrays describe
     * the tracks, the result is saved to the playlist file, and progress shows until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent(
                "quavonix.arabic.ws.Radio61838.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio61838_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio61838/radio_playlist_347786_271569_61838";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio61838_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio61838_track_files);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio61838_track_titles);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio61838_track_descriptions);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio61838_track_types);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME",
                "Radio61838_playlist.json");
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Creates the adapter on first call and otherwise swaps in the current playlist, then scrolls
     * to the row stored as "listIndex" by savePlaybackState, defaulting to 0. Finally it consumes
     * a pending auto-play once both the playlist and the service exist.
     */
    private void refreshList()
    {
        if ( recyclerView == null )
            return;
        if ( recyclerView.getAdapter() == null )
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio61838));
        }
        else
        {
            final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if ( adapter != null )
                adapter.setPlaylist(playlist);
        }
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if ( prefs != null )
        {
            final int listIndex = prefs.getInt("listIndex", 0);
            if ( layoutManager != null )
                layoutManager.scrollToPosition(listIndex);
        }
        if ( playlist != null && audioService != null )
        {
            if ( autoPlayTrack >= 0 )
            {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so audio already running is not interrupted. Example: service paused
                // on this same playlist, no start, but autoPlayTrack still resets to -1.
                if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // With nothing pending there is nothing to consume.
                if ( !autoPlayPending )
                    return;
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * A preferences file shared by name across the audio screens, unlike getPreferences, which is
     * private to this activity.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("quavonix.arabic.ws.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The activity's playlist decides first, then the service's shuffle mode, and SEQUENTIAL is
     * used when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        if ( mode == null )
        {
            if ( playlist != null )
                mode = playlist.shuffleMode;
            else if ( audioService != null )
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Called from onPause and before a refresh. The first fully visible row is stored, with -1 (no
     * row fully visible) saved as 0, along with the playlist's playback state name and current
     * index when a playlist exists.
     */
    private void savePlaybackState()
    {
        if ( layoutManager != null )
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listIndex == -1 )
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if ( prefs != null )
            {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if ( prefsEdit != null )
                {
                    prefsEdit.putInt("listIndex", listIndex);
                    if ( playlist != null )
                    {
                        prefsEdit.putString("playerState", playlist.playbackState.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this screen, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The blinker can stop while the view is hidden, so visibility is forced back on.
     */
    private void stopBlinking()
    {
        if ( titleBlinker != null && currentTimeView != null )
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this returns
     * true there.
     */
    private boolean canWriteSettings()
    {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having a radio; only a reported phone type of NONE
     * counts as no radio.
     */
    private boolean hasCellularRadio()
    {
        TelephonyManager tele = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        return (tele == null ||
                tele.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With the refresh item available its action view is expanded to show progress and the
     * deferred flag is cleared; without it the request is remembered in progressWhenReady for
     * onCreateOptionsMenu.
     */
    private void updateRefreshAction()
    {
        boolean inflate = true;
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            inflate = false;
        }
        progressWhenReady = inflate;
    }

    /**
     * Puts the seek bar at 0 and the time text at "0:00", looking up the seek bar if needed.
     */
    private void resetProgress()
    {
        if ( seekBar == null )
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ( seekBar != null )
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Collapses the refresh progress if shown and drops any deferred request.
     */
    private void stopRefreshAnimation()
    {
        if ( refreshMenuItem != null )
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this screen's playlist. With a current track it fills
     * the title only when the title view was not cached yet, shows the position, and starts the
     * one-second updater while playing; without a track it shows "0:00". The play and pause
     * buttons follow the service state either way.
     */
    private void syncPlaybackUi()
    {
        if ( audioService != null && isCurrentPlaylistPlaying() )
        {
            if ( audioService.hasCurrentTrack() )
            {
                if ( trackTitleView == null )
                    setTrackTitle(audioService.getNowPlayingText());
                final int seekPosition = audioService.getPosition();
                setTimeText(seekPosition != -1 ? TimeFormatter.format(
                        seekPosition) : "0:00");
                if ( audioService.isPlaying() && currentTimeView != null )
                    currentTimeView.postDelayed(progressUpdater, 1000);
            }
            else
                setTimeText("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is stored as the manager's current playlist before the SAVE intent, because the
     * service writes that object to the playlist file.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent(
                "quavonix.arabic.ws.Radio61838.PlaylistManager.action.SAVE",
                null,
                this,
                Radio61838_PlaylistManager.class);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME",
                "Radio61838_playlist.json");
        Radio61838_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Makes the time display blink to mark a paused track.
     */
    private void startBlinking()
    {
        if ( titleBlinker != null )
            titleBlinker.start();
    }

    /**
     * Negative positions are ignored; any other row starts playing at once.
     */
    @Override
    public final void onItemClick(final int position)
    {
        if ( position < 0 )
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action (6 track info, 1 ringtone, 2 notification sound, 3
     * alarm, 4 share) and its item id carries the row index, which is how onContextItemSelected
     * recovers both. A row whose item is null gets a generic header and no info entry, but can
     * still get the other entries.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu,
                                          final int listIndex)
    {
        if ( playlist == null )
            return;
        if ( playlist.isValidIndex(listIndex) )
        {
            final AudioItem track = playlist.getItem(listIndex);
            if ( track != null )
            {
                contextMenu.setHeaderTitle(track.title);
                contextMenu.add(
                        6,
                        listIndex,
                        0,
                        R.string.audio_context_menu_track_info);
            }
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also needs telephony, matching the check in setRingtoneForType.
            if ( ringtoneEnabled && hasCellularRadio() )
            {
                contextMenu.add(
                        1,
                        listIndex,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if ( notificationEnabled )
            {
                contextMenu.add(
                        2,
                        listIndex,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if ( alarmEnabled )
            {
                contextMenu.add(
                        3,
                        listIndex,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if ( shareEnabled )
            {
                contextMenu.add(
                        4,
                        listIndex,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio61838_activity_title);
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
     * The allowed parent screens come from an array resource.
     */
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

    /**
     * Reachability is decided by the shared static checker for the "material" parent.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. If the grant is now present and a request is pending, the
     * flow continues with the storage-permission step; otherwise the pending request is dropped.
     * The superclass is called for every request code.
     */
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent intent)
    {

        switch ( requestCode )
        {
            case 50:
                if ( canWriteSettings() )
                {
                    if ( permissionRequestType != -1 &&
                         permissionRequestId != -1 )
                        setRingtoneWithPermission(
                                permissionRequestType, permissionRequestId);
                }
                else
                {
                    permissionRequestType = -1;
                    permissionRequestId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches on the id of the tapped control; views with other ids do nothing.
     */
    @Override
    public void onClick(final View view)
    {
        if ( view == null )
            return;

        final int id = view.getId();
        if ( id == R.id.play )
        {
            // The activity's playlist is handed to the service before every play, and the play
            // intent carries its current index, or 0 without a playlist, plus player type 3.
            if ( audioService != null )
            {
                // Set Activity playlist into audio service
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                final Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra(
                        "quavonix.arabic.ws.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if ( id == R.id.pause )
        {
            if ( audioService != null )
            {
                final Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if ( id == R.id.stop )
        {
            if ( audioService != null )
            {
                final Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if ( id == R.id.prev )
        {
            // When the service holds this playlist the previous or next command goes to the
            // service. Otherwise only the list's selection moves and the rows are redrawn, with no
            // playback started; without a playlist a toast reports it.
            if ( isCurrentPlaylistPlaying() )
            {
                final Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else if ( playlist != null )
            {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(
                        this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                     .show();
            }
        }
        else if ( id == R.id.next )
        {
            if ( isCurrentPlaylistPlaying() )
            {
                final Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else if ( playlist != null )
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(
                        this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                     .show();
            }
        }
        else if ( id == R.id.indicator_shuffle )
        {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL.
            final Playlist.ShuffleMode mode = getPlaylistMode();
            if ( mode == Playlist.ShuffleMode.SEQUENTIAL )
            {
                setPlaylistMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                );
            }
            else
            {
                setPlaylistMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                );
            }
        }
        else if ( id == R.id.indicator_repeat )
        {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; without a
            // playlist the current mode counts as OFF, so the first tap selects ONE_TRACK.
            final Playlist.RepeatMode mode = ( playlist != null ) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch ( mode )
            {
                case OFF:
                {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                    );
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                    );
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row index and the group id the action; an id of -1 goes to the
     * superclass. Actions that are switched off or whose item is missing break out and still
     * report the item as handled.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final int menuIndex = item.getItemId();
        if ( menuIndex == -1 )
            return super.onContextItemSelected(item);
        switch ( item.getGroupId() )
        {
            case 1:
            {
                if ( ringtoneEnabled )
                {
                    // With settings access the flow goes straight to the storage-permission step;
                    // without it the settings screen is requested first and the same type and row
                    // continue from onActivityResult.
                    if ( canWriteSettings() )
                        setRingtoneWithPermission(1, menuIndex);
                    else
                        requestWriteSettingsPermission(1, menuIndex);
                    return true;
                }
                break;
            }
            case 2:
            {
                if ( notificationEnabled )
                {
                    if ( canWriteSettings() )
                        setRingtoneWithPermission(2, menuIndex);
                    else
                        requestWriteSettingsPermission(2, menuIndex);
                    return true;
                }
                break;
            }
            case 3:
            {
                if ( alarmEnabled )
                {
                    if ( canWriteSettings() )
                        setRingtoneWithPermission(3, menuIndex);
                    else
                        requestWriteSettingsPermission(3, menuIndex);
                    return true;
                }
                break;
            }
            case 4:
            {
                if ( shareEnabled )
                {
                    Intent sendIntent = null;
                    if ( this.playlist != null )
                    {
                        final AudioItem selectedTrack = this.playlist.getItem(
                                menuIndex);
                        if ( selectedTrack != null )
                        {
                            // An empty share text is replaced by the "listening to" text formatted
                            // with the accent color's name.
                            String nowPlayingText = nowPlayingText(
                                    selectedTrack);
                            if ( nowPlayingText.length() == 0 )
                                nowPlayingText = getString(
                                        R.string.listening_to,
                                        ColorUtils.getColorName(
                                                this, appColor)
                                );
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(
                                    Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                            Toast.makeText(
                                    this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                 .show();
                    }
                    else
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    if ( sendIntent != null )
                    {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            }
            case 6:
            {
                if ( this.playlist != null )
                {
                    final AudioItem selectedTrack = this.playlist.getItem(
                            menuIndex);
                    if ( selectedTrack != null )
                    {
                        // Streams and files both start dialog 3 with the row as the pending track;
                        // onPrepareDialog then picks the fetch method from the track type.
                        if ( selectedTrack.type.isLiveStream() )
                        {
                            pendingTrackItem = selectedTrack;
                            showDialog(3);
                        }
                        else
                        {
                            pendingTrackItem = selectedTrack;
                            showDialog(3);
                        }
                    }
                }
                return true;
            }
            // Downloads the track and then plays it. The play request is wrapped in a
            // PendingIntent carrying the row, player type, playlist id, manager action prefix,
            // title and a second PendingIntent that reloads the playlist file, so the service can
            // rebuild the playlist later. Each PendingIntent gets its own request code from
            // RequestCodes.next() so the two are not merged.
            case 11:
            {
                if ( this.playlist != null )
                {
                    final AudioItem downloadItem = this.playlist.getItem(
                            menuIndex);
                    if ( downloadItem != null )
                    {
                        if ( downloadItem.isDownloadable() &&
                             !downloadItem.type.isLiveStream() )
                        {
                            final int requestCode = RequestCodes.next();
                            final Playlist trackPlaylist = this.playlist;
                            final String desiredTitle = downloadItem.title;
                            final Intent playIntent = new Intent("quavonix.arabic.ws.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                            );
                            playIntent.putExtra(
                                    "quavonix.arabic.ws.extra.TRACK_INDEX",
                                    menuIndex);
                            playIntent.putExtra(
                                    "quavonix.arabic.ws.extra.PLAYER_TYPE",
                                    3);
                            if ( trackPlaylist != null )
                                playIntent.putExtra(
                                        "quavonix.arabic.ws.extra.PLAYLIST_ID",
                                        trackPlaylist.id);
                            playIntent.putExtra(
                                    "quavonix.arabic.ws.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio61838_PlaylistManager.getActionPrefix());
                            if ( desiredTitle != null && !desiredTitle.isEmpty() )
                                playIntent.putExtra(
                                        "quavonix.arabic.ws.extra.TITLE", desiredTitle);
                            final Intent loadIntent = Radio61838_PlaylistManager.createLoadIntent(
                                    this, "Radio61838_playlist.json");
                            playIntent.putExtra(
                                    "quavonix.arabic.ws.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent autoPlayIntent = PendingIntent.getService(
                                    this, requestCode, playIntent, 0
                            );
                            if ( autoPlayIntent != null )
                            {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the URI, auto-play flag and play PendingIntent
                                // starts the cache service.
                                if ( audioCacheService != null )
                                {
                                    audioCacheService.download(
                                            downloadItem.uri,
                                            false,
                                            true,
                                            autoPlayIntent
                                    );
                                }
                                else
                                {
                                    final Intent intent = new Intent(
                                            "quavonix.arabic.ws.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra(
                                            "quavonix.arabic.ws.extra.FROM_URI",
                                            downloadItem.uri);
                                    intent.putExtra(
                                            "quavonix.arabic.ws.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra(
                                            "quavonix.arabic.ws.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(
                                        this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                     .show();
                            return true;
                        }
                    }
                }
                break;
            }
            // Queues the download only, with no auto-play, for downloadable non-stream items.
            case 12:
            {
                if ( this.playlist != null )
                {
                    final AudioItem downloadItem = this.playlist.getItem(
                            menuIndex);
                    if ( downloadItem != null )
                    {
                        if ( downloadItem.isDownloadable() &&
                             !downloadItem.type.isLiveStream() )
                        {
                            if ( audioCacheService != null )
                            {
                                audioCacheService.queueDownload(downloadItem.uri);
                            }
                            else
                            {
                                final Intent intent = new Intent(
                                        "quavonix.arabic.ws.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra(
                                        "quavonix.arabic.ws.extra.FROM_URI",
                                        downloadItem.uri
                                );
                                intent.putExtra(
                                        "quavonix.arabic.ws.extra.AUTOPLAY",
                                        false
                                );
                                startService(intent);
                            }
                            return true;
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing is sent.
            case 13:
            {
                if ( this.playlist != null && audioCacheService != null )
                {
                    final AudioItem downloadItem = this.playlist.getItem(
                            menuIndex);
                    if ( downloadItem != null )
                    {
                        audioCacheService.cancelDownload(downloadItem.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15:
            {
                playTrack(menuIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16:
            {
                if ( audioService != null && this.playlist != null )
                {
                    // Pause, stop and restart act only when the service plays this same playlist
                    // and the chosen index is its current track.
                    if ( this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
                         this.playlist.isCurrentIndex(menuIndex) )
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        final Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 17:
            {
                if ( audioService != null && this.playlist != null )
                {
                    if ( this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
                         this.playlist.isCurrentIndex(menuIndex) )
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        final Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 18:
            {
                if ( audioService != null && this.playlist != null )
                {
                    // For the current track of this playlist, restart seeks the service to 0 and
                    // also resets the saved progress in the cache. For any other row only the
                    // cache's progress is reset, which needs the cache service. The rows are
                    // redrawn when either happened.
                    boolean restart = false;
                    if ( this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
                         this.playlist.isCurrentIndex(menuIndex) )
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if ( audioCacheService != null )
                            audioCacheService.setItemProgress(this.playlist.getItemUri(menuIndex), 0);
                        restart = true;
                    }
                    else if ( audioCacheService != null )
                    {
                        audioCacheService.setItemProgress(this.playlist.getItemUri(menuIndex), 0);
                        restart = true;
                    }
                    if ( restart )
                    {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, directly through the bound cache service or with a DELETE
            // intent carrying the URI.
            case 19:
            {
                if ( this.playlist != null )
                {
                    final AudioItem downloadItem = this.playlist.getItem(
                            menuIndex);
                    if ( downloadItem != null )
                    {
                        if ( audioCacheService != null )
                        {
                            audioCacheService.deleteCached(downloadItem.uri);
                            return true;
                        }
                        final Intent intent = new Intent(
                                "quavonix.arabic.ws.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                        );
                        intent.putExtra(
                                "quavonix.arabic.ws.extra.FROM_URI",
                                downloadItem.uri
                        );
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls, list and colors, restores dialog and status state from a saved bundle,
     * reads the auto-play extra on first creation, and then either starts a playlist load through
     * the manager or builds the playlist from resources and fills the list at once.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio61838_activity_title);

        // Configure the main content section
        final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if ( controlsStub != null )
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 (View.NO_ID) leaves the inflated layout's own root id in place.
            controlsStub.setInflatedId(-1);
            final View container = controlsStub.inflate();
            if ( container == null )
                controlsStub.setVisibility(View.GONE);
        }
        if ( playButton == null )
            playButton = (ImageButton)findViewById(R.id.play);
        if ( playButton != null )
            playButton.setOnClickListener(this);
        if ( pauseButton == null )
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if ( pauseButton != null )
            pauseButton.setOnClickListener(this);
        if ( stopButton == null )
            stopButton = (ImageButton)findViewById(R.id.stop);
        if ( stopButton != null )
            stopButton.setOnClickListener(this);

        // Configure the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the icon tint color
        if ( appColor == -1 )
            appColor = ColorUtils.getAccentColor(this);

        // Check if we need to reload data
        boolean getTrackInfo = false;
        if ( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            // The restored pending track re-runs its fetch when the restored progress dialog is
            // prepared; getTrackInfo records that such a fetch is pending.
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if ( pendingTrackItem != null )
                getTrackInfo = true;
            else
                getTrackInfo = false;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null )
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }
        // Load the playlist if not loading
        final Intent loadIntent = getIntent();
        if ( loadIntent != null )
        {
            // The extra is read only on fresh creation, so a rotation does not start the requested
            // track again.
            autoPlayTrack = (savedInstanceState == null) ? loadIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            loadIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading, no second load is started; otherwise expandable
        // track lists are loaded through the manager and fixed lists are built here.
        if ( !Radio61838_PlaylistManager.isLoading(this) )
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio61838_track_types, R.array.Radio61838_track_files);
            if ( playlistExpandable )
            {
                needRefresh = true;
                // Example: with no info dialog open or pending, the load accepts a saved playlist
                // up to 86400000 ms (24 hours) old; with one open or pending the maximum age
                // passed is 0.
                final long maxPlaylistAge = !showingTrackInfo &&
                                            !getTrackInfo ?
                                            86400000L :
                                            0L;
                loadPlaylist(maxPlaylistAge);

            }
            else
            {
                // A fixed track list is built synchronously from the four resource arrays, with
                // the current shuffle mode and repeat off, and shown at once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);
                expander.path = "Radio61838/radio_playlist_347786_271569_61838";
                final Playlist.PlaylistExpander resources = expander.fromResources(this,
                        R.array.Radio61838_track_files,
                        R.array.Radio61838_track_titles,
                        R.array.Radio61838_track_descriptions,
                        R.array.Radio61838_track_types
                );
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getPlaylistMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.ownerClassName = getClass().getName();
                playlist = resources.build();
                refreshList();
            }
        }
        else
        {
            // On fresh creation during a running load the flags are worked out again; after
            // recreation they came from the bundle.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio61838_track_types, R.array.Radio61838_track_files);
                needRefresh = playlistExpandable;
            }
            if ( Radio61838_PlaylistManager.isExpanding(this) )
            {
                updateRefreshAction();
            }
        }

        // Configure system volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the adBar
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The display rotation at creation is recorded.
        final Display display = ((WindowManager)getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null )
            displayRotation = display.getRotation();
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track information and dialog 3 is the indeterminate progress shown while it
     * is fetched. Both are managed dialogs, so onPrepareDialog runs before each showing and fills
     * or starts them.
     */
    @Override
    protected Dialog onCreateDialog(final int whichDialog)
    {
        switch ( whichDialog )
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this)
                                              .inflate(
                                                      R.layout.audio_track_info,
                                                      null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                                                    .setView(trackInfoView)
                                                    .setPositiveButton(
                                                            android.R.string.ok,
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public final void onClick(
                                                                        final DialogInterface dialog,
                                                                        final int whichButton) {
                                                                    showingTrackInfo = false;
                                                                }
                                                            }
                                                    )
                                                    .setOnCancelListener(
                                                            new DialogInterface.OnCancelListener() {
                                                                @Override
                                                                public final void onCancel(
                                                                        final DialogInterface dialog) {
                                                                    showingTrackInfo = false;
                                                                }
                                                            }
                                                    )
                                                    .create();
            }
            case 3:
            {
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    final DialogInterface dlg) {
                                // Cancelling progress cancels a running task and clears the
                                // pending track so it is not fetched again after recreation; with
                                // no task running nothing is cleared.
                                if ( trackInfoTask != null ) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                return progress;
            }
            default:
                break;
        }
        return super.onCreateDialog(whichDialog);
    }

    /**
     * Share is pinned to the toolbar with its icon when shareMenuVisible is set and removed
     * otherwise. The refresh entry is kept only when needRefresh is set, and a refresh requested
     * before the menu existed starts its progress now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater menus = this.getMenuInflater();
        menus.inflate(R.menu.radio_list_options_menu, menu);
        if ( shareMenuVisible )
        {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if ( shareItem != null )
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( shareItem != null )
                {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if ( this.needRefresh )
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if ( progressWhenReady )
                updateRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menus, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the running fetch keeps its callback from acting on a destroyed activity; the
     * pending track and service reference are dropped.
     */
    @Override
    protected void onDestroy()
    {
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat choices need a playlist and are silent, unlike the toolbar toggle; stop goes to the
     * service; refresh saves the list position and expands the playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {

        final int menuId = item.getItemId();
        boolean handled = false;
        switch ( menuId )
        {
            case R.id.repeat_mode_all:
            {
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.stop:
            {
                if ( audioService != null )
                {
                    final Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share:
            {
                String nowPlayingText = "";
                // The service's now-playing text is used unless it is empty or the "no track"
                // text; a remote current item adds its URI after a space. Without a service track
                // the activity's current item is described, and an empty result falls back to the
                // accent color name.
                if ( audioService != null && audioService.hasCurrentTrack() )
                {
                    final String title = audioService.getNowPlayingText();
                    if ( title != null && title.length() > 0 && !title.equals(
                            getString(R.string.no_track)) )
                        nowPlayingText = getString(R.string.listening_to, title
                        );
                    final AudioItem selectedTrack = audioService.getCurrentItem();
                    if ( selectedTrack != null && selectedTrack.isRemote() )
                    {
                        if ( nowPlayingText.length() > 0 )
                            nowPlayingText += " ";
                        nowPlayingText += selectedTrack.uri;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 )
                    nowPlayingText = nowPlayingText(playlist.getCurrentItem());
                if ( nowPlayingText.length() == 0 )
                    nowPlayingText = getString(
                            R.string.listening_to,
                            ColorUtils.getColorName(this, appColor)
                    );
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // Always reports that there is no current track.
            case R.id.goto_current_track:
            {
                Toast.makeText(
                        this, R.string.no_current_track, Toast.LENGTH_LONG)
                     .show();
                handled = true;
                break;
            }
        }

        if ( !handled )
        {
            handled = super.onOptionsItemSelected(item);
            if ( handled )
                return true;
            return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // State is saved on every pause, so the list position survives the activity being killed
        // in the background.
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Runs before each showing of a managed dialog: for dialog 2 it fills the views from the
     * trackInfo fields, and for dialog 3 it starts the fetch of pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(final int whichDialog, final Dialog dialog)
    {
        super.onPrepareDialog(whichDialog, dialog);
        TextView text;
        View header;
        View line;
        switch ( whichDialog )
        {
            case 2:
            {
                // Without a visible track-info flag or an inflated view there is nothing to fill.
                if ( !showingTrackInfo || trackInfoView == null )
                    return;
                text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if ( text != null )
                {
                    if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                        text.setText(trackInfoTitle);
                    else
                        text.setText(getString(R.string.track_has_no_title));
                }
                // Artist, album, year, statistics and description each hide their heading,
                // separator line and text when the value is null or empty, and show all three with
                // the value otherwise.
                header = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ( trackInfoArtist == null || trackInfoArtist.length() <= 0 )
                {
                    if ( header != null )
                        header.setVisibility(View.GONE);
                    if ( line != null )
                        line.setVisibility(View.GONE);
                    if ( text != null )
                        text.setVisibility(View.GONE);
                }
                else
                {
                    if ( header != null )
                        header.setVisibility(View.VISIBLE);
                    if ( line != null )
                        line.setVisibility(View.VISIBLE);
                    if ( text != null )
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ( trackInfoAlbum == null || trackInfoAlbum.length() <= 0 )
                {
                    if ( header != null )
                        header.setVisibility(View.GONE);
                    if ( line != null )
                        line.setVisibility(View.GONE);
                    if ( text != null )
                        text.setVisibility(View.GONE);
                }
                else
                {
                    if ( header != null )
                        header.setVisibility(View.VISIBLE);
                    if ( line != null )
                        line.setVisibility(View.VISIBLE);
                    if ( text != null )
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ( trackInfoYear == null || trackInfoYear.length() <= 0 )
                {
                    if ( header != null )
                        header.setVisibility(View.GONE);
                    if ( line != null )
                        line.setVisibility(View.GONE);
                    if ( text != null )
                        text.setVisibility(View.GONE);
                }
                else
                {
                    if ( header != null )
                        header.setVisibility(View.VISIBLE);
                    if ( line != null )
                        line.setVisibility(View.VISIBLE);
                    if ( text != null )
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ( trackInfoShoutcast == null || trackInfoShoutcast.length()
                                                   <= 0 )
                {
                    if ( header != null )
                        header.setVisibility(View.GONE);
                    if ( line != null )
                        line.setVisibility(View.GONE);
                    if ( text != null )
                        text.setVisibility(View.GONE);
                }
                else
                {
                    if ( header != null )
                        header.setVisibility(View.VISIBLE);
                    if ( line != null )
                        line.setVisibility(View.VISIBLE);
                    if ( text != null )
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ( trackInfoDescription == null ||
                     trackInfoDescription.length() <= 0 )
                {
                    if ( header != null )
                        header.setVisibility(View.GONE);
                    if ( line != null )
                        line.setVisibility(View.GONE);
                    if ( text != null )
                        text.setVisibility(View.GONE);
                }
                else
                {
                    if ( header != null )
                        header.setVisibility(View.VISIBLE);
                    if ( line != null )
                        line.setVisibility(View.VISIBLE);
                    if ( text != null )
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                                R.id.scrollview);
                        if ( scrollView != null )
                        {
                            // The scroll is posted so it runs after layout, once the view has
                            // content to scroll within; only a visible description triggers it.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(
                                                    0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                }
                return;
            }
            case 3:
            {
                final AudioItem selectedTrack = pendingTrackItem;
                if ( selectedTrack != null )
                {
                    // Streams query their status page unless it failed before; a failed one is
                    // shown at once with empty statistics, i.e. title and description only.
                    if ( selectedTrack.type.isLiveStream() )
                    {
                        if ( shouldRefreshTrackInfo(selectedTrack.uri) )
                        {
                            pendingTrackItem = selectedTrack;
                            final StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener()
                            {
                                @Override
                                public void onError(final String url, final int code)
                                {
                                    // An unreachable page (-1) or one that is no status page (-3)
                                    // is not fetched again.
                                    if ( code == -1 || code == -3 )
                                        lastTrackInfoHtml = url;
                                }

                                @Override
                                public void onResult(final StreamStats stats)
                                {
                                    showTrackInfo(selectedTrack, stats);
                                }
                            };
                            final StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            // The result arrives in onResult and goes through showTrackInfo, which
                            // replaces dialog 3 with dialog 2.
                            streamTask.execute(new String[]{selectedTrack.uri});
                            return;
                        }
                        showTrackInfo(selectedTrack, StreamStats.empty());
                        return;
                    }
                    pendingTrackItem = selectedTrack;
                    final TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo info)
                        {
                            // Title and description come from the track, the rest from the tags.
                            // A null info (unreadable file) leaves artist, album and year empty,
                            // which hides their sections.
                            removeDialog(3);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            trackInfoTitle = selectedTrack.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = selectedTrack.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Files read their tags in the background: assets through AssetInfoTask from
                    // an asset file descriptor, anything else through FileInfoTask from the URI.
                    if ( selectedTrack.isAsset() )
                    {
                        final AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try
                        {
                            final String assetFile = selectedTrack.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            final String path;
                            // Example: folder "music" and asset "a.mp3" give "music/a.mp3"; a null
                            // or empty folder uses the asset name alone.
                            if ( folder != null && !"".equals(folder) )
                                path = folder + "/" + assetFile;
                            else
                                path = assetFile;
                            final AssetFileDescriptor afd = getAssets().openFd(
                                    path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch ( final IOException e )
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if ( handler != null )
                                handler.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(3);
                                                // The dialog still opens, with the track's own
                                                // title and description.
                                                showTrackInfo(selectedTrack, StreamStats.empty());
                                            }
                                        }
                                );
                        }
                        return;
                    }
                    final FileInfoTask fileTask = new FileInfoTask(listener);
                    trackInfoTask = fileTask;
                    fileTask.execute(new String[]{selectedTrack.uri});
                    return;
                }
                // Without a pending track, for example after a restore with no saved item, the
                // progress dialog is closed again and a toast tells the user.
                if ( handler != null )
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Radio61838.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types passed by setRingtoneWithPermission. A grant
     * sets the sound for the stored row, a refusal does nothing, and the pending request is
     * cleared in every branch, including other codes.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults)
    {
        switch ( requestCode )
        {
            case 1:
            {
                if ( grantResults.length > 0 && grantResults[0] ==
                                                PackageManager.PERMISSION_GRANTED )
                {
                    setRingtoneForType(
                            permissionRequestId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if ( grantResults.length > 0 && grantResults[0] ==
                                                PackageManager.PERMISSION_GRANTED )
                    setRingtoneForType(permissionRequestId,
                            RingtoneManager.TYPE_NOTIFICATION
                    );
                break;
            }
            case 3:
            {
                if ( grantResults.length > 0 && grantResults[0] ==
                                                PackageManager.PERMISSION_GRANTED )
                    setRingtoneForType(permissionRequestId,
                            RingtoneManager.TYPE_ALARM
                    );
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }
        permissionRequestType = -1;
        permissionRequestId = -1;
    }

    /**
     * Only expandable playlists are revisited on restart: a manager status of EXPANDED runs
     * expansion again, and SAVED reloads the file with the 24-hour maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if ( playlistExpandable )
        {
            AdHelper.refresh();
            final PlaylistStatus status = Radio61838_PlaylistManager.readStatus(
                    this);
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Called when the activity is recreated for a configuration change; onPause sets the flag back
     * to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The scroll offset is taken from the live view only while
     * dialog 2 is showing, and the pending track is stored only when one exists.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if ( pendingTrackItem != null )
            savedInstanceState.putParcelable(
                    "GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastTrackInfoHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ( showingTrackInfo && trackInfoView != null )
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if ( view != null )
            {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString(
                "TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString(
                "TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean(
                "StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean(
                "PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with a START intent and player type 3 unless bound or already binding,
     * registers each of the three local receivers once, and syncs the controls with whatever the
     * service already holds.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ( !serviceBound && !bindRequested )
        {
            bindRequested = true;
            final Intent startServiceIntent = new Intent("quavonix.arabic.ws.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            startServiceIntent.putExtra(
                    "quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
            bindService(
                    startServiceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The audio receiver listens for state, now-playing text, position, track change and error
        // broadcasts.
        if ( audioReceiver == null )
        {
            IntentFilter filter = new IntentFilter(
                    "quavonix.arabic.ws.broadcast.STATE_CHANGED");
            filter.addAction(
                    "quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quavonix.arabic.ws.broadcast.POSITION_CHANGED");
            filter.addAction("quavonix.arabic.ws.broadcast.TRACK_CHANGED");
            filter.addAction("quavonix.arabic.ws.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null )
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if ( ringtoneReceiver == null )
        {
            final IntentFilter filter = new IntentFilter(
                    "quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quavonix.arabic.ws.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if ( playlistReceiver == null )
        {
            final IntentFilter filter = new IntentFilter(
                    "quavonix.arabic.ws.Radio61838.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "quavonix.arabic.ws.Radio61838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "quavonix.arabic.ws.Radio61838.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "quavonix.arabic.ws.Radio61838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.arabic.ws.Radio61838.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Update the UI
        syncPlaybackUi();
    }

    /**
     * An expandable playlist is saved unless a save is already running. The cache task is
     * cancelled, the service unbound, all receivers removed so no broadcast reaches a stopped
     * screen, and cached views dropped so they are found again on restart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if ( playlistExpandable && !Radio61838_PlaylistManager.isSaving(
                this) )
            savePlaylist();
        if ( cacheTask != null )
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if ( serviceBound )
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if ( audioReceiver != null )
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if ( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A card color of -1 leaves the controls background as it is; the icon color is applied either
     * way, with -1 meaning the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(final int cardColor,
                                        final int iconColor)
    {
        if ( cardColor != -1 )
        {
            toolbarColor = cardColor;
            final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if ( controls != null )
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(iconColor);
    }

    /**
     * Overridden with an empty body, so nothing happens when the user leaves the screen.
     */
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
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ( !"quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET".equals(action) )
                "quavonix.arabic.ws.SetRingtoneService.ERROR".equals(action);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            boolean updateService = false;
            // The manager has loaded the playlist file, so the loaded playlist replaces the
            // activity's, is reconciled with the service, shown and saved back.
            if ( "quavonix.arabic.ws.Radio61838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
            {
                // Evaluated before the playlist is replaced, so the service is compared with the
                // previous activity playlist; a service without a playlist also receives the new
                // one.
                if ( audioService != null &&
                     (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) )
                    updateService = true;
                final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                // Read before the replacement, so the previous playlist's shuffle mode carries
                // over to the loaded one, while repeat is reset to the default.
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist loadedPlaylist = Radio61838_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if ( updateService )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isPodcastPlayer();
                    isRadioPlayer();
                    syncPlaybackUi();
                    if ( audioService != null && isCurrentPlaylistPlaying() &&
                         audioService.getState() == AudioService.PlaybackState.Paused )
                        startBlinking();
                    shouldAutoStart();
                }
                return;
            }
            // No usable saved playlist exists, so the resource track list is expanded instead.
            if ( "quavonix.arabic.ws.Radio61838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
            {
                expandPlaylist();
                return;
            }
            // Same swap as for a loaded playlist, without saving, because the expansion request
            // already asked the manager to save; the refresh progress ends either way.
            if ( "quavonix.arabic.ws.Radio61838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
            {
                if ( audioService != null &&
                     (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) )
                    updateService = true;
                final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist expandedPlaylist = Radio61838_PlaylistManager.getCurrentPlaylist();
                if ( expandedPlaylist != null )
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if ( updateService )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    shouldAutoStart();
                }
                stopRefreshAnimation();
                return;
            }
            if ( !"quavonix.arabic.ws.Radio61838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                 "quavonix.arabic.ws.Radio61838.PlaylistManager.broadcast.ERROR".equals(action) )
            {
                final String statusName = intent.getStringExtra(
                        "quavonix.arabic.ws.PlaylistManager.extra.STATUS");
                if ( statusName != null )
                {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not one of its constants; only an expansion error changes the screen, by
                    // ending the refresh progress.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch ( status )
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            shouldAutoStart();
        }
    }

    /**
     * Broadcasts are ignored unless the service holds this screen's playlist, so another screen's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ( !isCurrentPlaylistPlaying() )
                return;
            if ( "quavonix.arabic.ws.broadcast.STATE_CHANGED".equals(
                    action) )
            {
                final String stateStr = intent.getStringExtra(
                        "quavonix.arabic.ws.extra.STATE");
                intent.getIntExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 0);
                // The state extra is parsed by enum name and drives the title, buttons, blinking
                // and time display; afterwards every row is redrawn so per-row state follows.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch ( state )
                {
                    case Preparing:
                    {
                        if ( audioService != null )
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if ( seekBar != null )
                            seekBar.setProgress(0);
                        Radio61838.this.setTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        // A stop resets the position and clears the title, unless it already shows
                        // the "no track" text.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ( statusText != null && !statusText.equals(
                                getString(R.string.no_track)) )
                            setTrackTitle("");
                        break;
                    }
                    case Playing:
                    {
                        isPodcastPlayer();
                        isRadioPlayer();
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else if ( "quavonix.arabic.ws.broadcast.POSITION_CHANGED".equals(
                    action) )
            {
                // The position extra defaults to 0 and updates the seek bar when one exists and
                // the time text in both cases.
                if ( seekBar != null )
                {
                    final int seekPosition = intent.getIntExtra(
                            "quavonix.arabic.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    Radio61838.this.setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    isRadioPlayer();
                    final int seekPosition = intent.getIntExtra(
                            "quavonix.arabic.ws.extra.SEEK_POSITION", 0);
                    Radio61838.this.setTimeText(
                            TimeFormatter.format(seekPosition));
                }
            }
            else if ( "quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action) )
            {
                showsNowPlayingText();
                String noTrack = intent.getStringExtra(
                        "quavonix.arabic.ws.extra.NOW_PLAYING_TEXT");
                // If there's no track, then set the status text
                if ( noTrack == null || noTrack.length() == 0 )
                    noTrack = getString(R.string.no_track);
                else if ( audioService != null &&
                          audioService.getState() ==
                          AudioService.PlaybackState.Stopped && statusText != null &&
                          !statusText.equals(getString(R.string.no_track)) )
                {
                    noTrack = "";
                }
                setTrackTitle(noTrack);
            }
            else if ( "quavonix.arabic.ws.broadcast.TRACK_CHANGED".equals(
                    action) )
            {
            }
            else if ( "quavonix.arabic.ws.broadcast.ERROR".equals(action) )
            {
                // A service error message replaces the title text; a missing message changes
                // nothing.
                String message = intent.getStringExtra(
                        "quavonix.arabic.ws.extra.ERROR_MESSAGE");
                if ( message != null )
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Reconciles the cache records of every playlist item in the background: flagged items whose
     * file is unavailable lose the flag, downloaded ones are flagged or reset depending on whether
     * the file exists, and queued ones are queued again when downloads are allowed. It returns
     * whether any record changed, and onPostExecute redraws the rows in that case. The radio field
     * must point at the activity before execution.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {

        Radio61838 radio;

        @Override
        protected final Object doInBackground(final Object[] unused) {
            boolean cacheUpdated = false;
            if ( radio.playlist != null && radio.audioCacheService != null ) {
                final boolean allowCache = NetworkState.isCacheAvailable();
                final boolean allowDownload = NetworkState.isDownloadAllowed();
                if ( radio.audioService != null ) {
                    final boolean currentPlaylist = radio.playlist
                            .isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service plays another playlist the current track is the empty item,
                    // so no row counts as the playing one.
                    final AudioItem currentTrack =
                            currentPlaylist ? radio.audioService.getCurrentItem() : AudioItem
                                    .empty();
                    final int playlistSize = radio.playlist.size();
                    cacheUpdated = false;
                    for ( int idx = 0; idx < playlistSize && !isCancelled(); ++idx ) {
                        final AudioItem playlistItem = radio.playlist.getItem(idx);
                        if ( playlistItem != null ) {
                            final String itemUrl = playlistItem.uri;
                            final boolean sameTrack =
                                    playlistItem.isSameAs(currentTrack);
                            if ( radio.audioCacheService.hasItem(itemUrl) ) {
                                final CacheItem cacheItem =
                                        radio.audioCacheService.getItem(itemUrl);
                                // A flagged item loses its flag when the cache storage is not
                                // available or its file is gone.
                                if ( cacheItem.flagged ) {
                                    if ( !(allowCache && radio.cachedFileExists(cacheItem.filename)) ) {
                                        radio.audioCacheService
                                                .setItemFlag(itemUrl, false);
                                        cacheUpdated = true;
                                    }
                                }
                                else if ( cacheItem.state ==
                                          CacheItem.CacheState.DOWNLOADED ) {
                                    // Downloaded but unflagged: an available file gets the flag, a
                                    // missing one returns the item to NONE; both count as a
                                    // change.
                                    if ( allowCache && radio.cachedFileExists(cacheItem.filename) )
                                        radio.audioCacheService
                                                .setItemFlag(itemUrl, true);
                                    else
                                        radio.audioCacheService.setItemStatus(
                                                itemUrl, CacheItem.CacheState.NONE);
                                    cacheUpdated = true;
                                }
                                final CacheItem.CacheState itemState = cacheItem.state;
                                if ( allowDownload &&
                                     itemState == CacheItem.CacheState.QUEUED ) {
                                    if ( playlistItem.isDownloadable() &&
                                         !playlistItem.type.isLiveStream() )
                                        radio.audioCacheService.queueDownload(
                                                playlistItem.uri);
                                }
                                else if ( (itemState == CacheItem.CacheState.PLAYING ||
                                           itemState == CacheItem.CacheState.STREAMING) &&
                                          (!currentPlaylist || !sameTrack) ) {
                                    radio.audioCacheService.setItemStatus(
                                            itemUrl, CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }
                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged when
                            // stopped.
                            if ( currentPlaylist && sameTrack ) {
                                if ( radio.audioService.isPlaying() ) {
                                    if ( radio.audioService.isStreaming() )
                                        radio.audioCacheService.setItemStatus(
                                                itemUrl, CacheItem.CacheState.STREAMING);
                                    else
                                        radio.audioCacheService.setItemStatus(
                                                itemUrl, CacheItem.CacheState.PLAYING);
                                    cacheUpdated = true;
                                }
                                else if ( radio.audioService
                                        .isPaused() ) {
                                    radio.audioCacheService.setItemStatus(
                                            itemUrl, CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the flag and downloaded checks run, with no playback
                    // states.
                    final int playlistSize = radio.playlist.size();
                    cacheUpdated = false;
                    for ( int idx = 0; idx < playlistSize && !isCancelled(); ++idx ) {
                        final AudioItem playlistItem = radio.playlist.getItem(idx);
                        if ( playlistItem != null ) {
                            final String itemUrl = playlistItem.uri;
                            if ( radio.audioCacheService.hasItem(itemUrl) ) {
                                final CacheItem cacheItem =
                                        radio.audioCacheService.getItem(itemUrl);
                                if ( cacheItem.flagged ) {
                                    if ( allowCache && radio.cachedFileExists(cacheItem.filename) )
                                        continue;
                                    radio.audioCacheService
                                            .setItemFlag(itemUrl, false);
                                }
                                else {
                                    if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
                                        continue;
                                    if ( allowCache && radio.cachedFileExists(cacheItem.filename) )
                                        radio.audioCacheService
                                                .setItemFlag(itemUrl, true);
                                    else
                                        radio.audioCacheService.setItemStatus(
                                                itemUrl, CacheItem.CacheState.NONE);
                                }
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            }
            else if ( radio.playlist != null ) {
                final AudioCacheService service = radio.audioCacheService;
            }
            // The flag is returned boxed because the task's result type is Object.
            return new Boolean(cacheUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean doUpdate = (Boolean)result;
            // A cancelled task or an unchanged cache skips the redraw.
            if ( !isCancelled() && doUpdate && radio.recyclerView != null ) {
                final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
