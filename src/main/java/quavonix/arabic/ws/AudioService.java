/*
 * Owns one MediaPlayer at a time and drives it through the Stopped, Preparing, Playing and Paused
 * states, which setState mirrors into the shared Playlist, the notification and a STATE_CHANGED
 * broadcast. Start intents reach onStartCommand, which routes them to handlePlay, pause, stop or
 * the playlist's previous and next; player callbacks then move the state on. Each new track gets a
 * fresh player, and every callback checks that it still comes from the current one. A PLAY for a
 * playlist the service does not hold keeps its index in the pending fields until onPlaylistLoaded
 * or a manager broadcast supplies that playlist.
 */
package quavonix.arabic.ws;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays a screen's playlist with a {@link MediaPlayer}. The screens bind to it (START intent),
 * hand it their {@link Playlist} instance with {@link #setPlaylist}, and drive it with the PLAY,
 * PAUSE, STOP, PREVIOUS and NEXT intents; it answers with local broadcasts. The service moves the
 * playlist's current index in place, so the screen that shares the instance sees the track change.
 * At the end of a track the playlist's repeat and shuffle modes pick the next one.
 * <p>
 * All playback work runs on the main thread. The getters only read volatile fields, so the
 * screens' cache sync task may call them from its worker thread.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String TAG = "AudioService";

    private static final String ACTION_PREFIX = "quavonix.arabic.ws.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String BROADCAST_PREFIX = "quavonix.arabic.ws.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "quavonix.arabic.ws.extra.";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * The channel is created again on every notification build on Android O and up.
     */
    private static final String CHANNEL_ID = "quavonix.arabic.ws.audio.playback";
    /** Volume while another app briefly speaks over us. */
    private static final float DUCK_VOLUME = 0.2f;

    /** Guards {@link #instance}, which the playlist managers' worker threads read. */
    private static final Object LOCK = new Object();
    /**
     * The last created service; onDestroy clears it only if it still points to that service.
     */
    private static AudioService instance;

    /** Set by the screens after every setPlaylist; echoed in STATE_CHANGED. */
    public int playerType;

    private volatile Playlist playlist;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile AudioItem currentItem;
    private volatile String nowPlayingText = "";
    private volatile boolean streaming;
    /**
     * Starts true, so a transient focus loss resumes playback until a screen turns it off.
     */
    private volatile boolean autoStart = true;

    /** Written on the main thread only. */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private volatile MediaPlayer player;
    /** The player has finished preparing, so it can start, pause, seek and tell its position. */
    private volatile boolean prepared;
    /** Paused by a transient loss of audio focus; resumed on regaining it if auto start is on. */
    private boolean pausedByFocusLoss;

    /** Id of the playlist a PLAY intent with PLAYLIST_LOAD_INTENT waits for, else null. */
    private volatile String pendingPlaylistId;
    /**
     * The index the waiting PLAY asked for; playPending uses it.
     */
    private int pendingTrackIndex;
    /**
     * Registered only while waiting and only if the PLAY named a manager prefix; clearPendingLoad
     * always unregisters it.
     */
    private BroadcastReceiver pendingLoadReceiver;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // A released player may still deliver a callback; comparing with the current player
            // drops it.
            if (mp != player) {
                return;
            }
            // Set even while paused, so a later resume starts at once instead of going back to
            // Preparing.
            prepared = true;
            // A PAUSE that came while preparing leaves the track paused at its start.
            if (state == PlaybackState.Preparing) {
                startPlayer();
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            Playlist p = playlist;
            // next with COMPLETED applies the repeat and shuffle modes; false means the list is
            // done, which stops the service.
            if (p != null && p.next(Playlist.AdvanceReason.COMPLETED)) {
                playCurrent();
            }
            else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                // fail releases the player and stops; errors from an older player are ignored.
                fail("MediaPlayer error " + what + "/" + extra);
            }
            // Handled: no completion callback follows.
            return true;
        }
    };

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Gain restores the volume a duck lowered; the mark is cleared either way so an old
            // loss cannot resume a later pause.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (player != null) {
                    player.setVolume(1f, 1f);
                }
                if (pausedByFocusLoss && autoStart && state == PlaybackState.Paused) {
                    resume();
                }
                pausedByFocusLoss = false;
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                if (player != null) {
                    player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
                }
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // Only a playing or preparing track is paused and marked, so a track already
                // paused is not resumed on regain.
                if (isPlaying()) {
                    pause();
                    pausedByFocusLoss = true;
                }
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // Permanent loss pauses without the mark, so regaining focus later does not
                // resume.
                pausedByFocusLoss = false;
                pause();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Main-looper handler: onPlaylistLoaded and the pending receiver post through it to keep
        // playback work on the main thread.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Published under LOCK for onPlaylistLoaded, which reads it from a manager's worker
        // thread.
        synchronized (LOCK) {
            instance = this;
        }
    }

    @Override
    public void onDestroy() {
        synchronized (LOCK) {
            // A newer instance may already have replaced this one; only our own reference is
            // cleared.
            if (instance == this) {
                instance = null;
            }
        }
        clearPendingLoad();
        releasePlayer();
        // The Stopped broadcast tells the screens playback ended even when the system destroys the
        // service.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        super.onDestroy();
    }

    /** Binding only hands out the service (any action); START may carry the player type. */
    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            // Keeps the old player type when the bind intent carries none.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            // PAUSE and STOP cancel a PLAY still waiting for its playlist, so a late load does not
            // start playback.
            clearPendingLoad();
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            clearPendingLoad();
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            Playlist p = playlist;
            // previous and next move the shared playlist's index; false leaves playback as it is.
            if (p != null && p.previous()) {
                playCurrent();
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            Playlist p = playlist;
            if (p != null && p.next(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        }
        // Nothing to redo after a restart: the screens hand over a playlist again.
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes this very instance (or none); playback does not start. */
    public void setPlaylist(Playlist p) {
        // State and player are untouched, so a track already playing goes on even if the new
        // playlist lacks it.
        playlist = p;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    /** Position in milliseconds, or -1 while no prepared track is playing or paused. */
    public int getPosition() {
        MediaPlayer mp = player;
        PlaybackState s = state;
        // Before onPrepared or while stopped there is no valid position, so -1 is reported.
        if (mp == null || !prepared || (s != PlaybackState.Playing && s != PlaybackState.Paused)) {
            return -1;
        }
        try {
            // The player may be released between the checks and this call; the
            // IllegalStateException is then reported as -1.
            return mp.getCurrentPosition();
        }
        catch (IllegalStateException e) {
            return -1;
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Playing or preparing to play. */
    public boolean isPlaying() {
        PlaybackState s = state;
        return s == PlaybackState.Playing || s == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    /** The current track comes from the network, not from a local file or asset. */
    public boolean isStreaming() {
        return streaming;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist p = playlist;
        return p != null ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist p = playlist;
        if (p != null) {
            p.repeatMode = mode;
        }
    }

    /** Seeks the prepared track (milliseconds) and broadcasts the position. */
    public void seekTo(int position) {
        // Seeks before the track is prepared are dropped, not queued.
        if (player != null && prepared) {
            player.seekTo(position);
            broadcastPosition(position);
        }
    }

    /** Whether playback may resume by itself after an interruption (a call, another app's sound). */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Called by a playlist manager's worker thread after a fresh load. A service waiting for this
     * playlist (a PLAY intent that carried PLAYLIST_LOAD_INTENT) adopts it on the main thread
     * and plays the waiting track; otherwise nothing happens, as the screens hand playlists over
     * themselves.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service;
        synchronized (LOCK) {
            service = instance;
        }
        // Checked here off the main thread to skip posting for playlists nobody waits for, and
        // again in the Runnable since a PAUSE or STOP may have cleared the wait meanwhile.
        if (service == null || playlist == null || playlist.id == null
                || !playlist.id.equals(service.pendingPlaylistId)) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                if (playlist.id.equals(service.pendingPlaylistId)) {
                    // The service adopts the manager's instance, and the waiting track plays from
                    // it.
                    service.playlist = playlist;
                    service.playPending();
                }
            }
        });
    }

    /**
     * Called by a playlist manager's worker thread after an expansion, with the playlist before
     * it. Nothing to adopt: the expanded playlist reaches the service from the screen, whose
     * PLAYLIST_EXPANDED receiver calls setPlaylist (a waiting PLAY then goes on, see
     * {@link #waitForPlaylist}).
     */
    public static void onPlaylistExpanded(Playlist source) {
    }

    /**
     * PLAY: the track TRACK_INDEX (default: the current one, else the first) of the service's
     * playlist. The paused current track resumes; the playing or preparing one goes on. A PLAY
     * for another playlist (the cache's auto-play) first loads that playlist.
     */
    private void handlePlay(Intent intent) {
        // A PLAY may change the player type echoed in STATE_CHANGED.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        Playlist p = playlist;
        // Example: the service holds playlist "a" and PLAY names "b", so the play waits until "b"
        // arrives; a PLAY naming "a" or no playlist plays now.
        if (playlistId != null && (p == null || !playlistId.equals(p.id))) {
            waitForPlaylist(intent, playlistId);
            return;
        }
        // A PLAY that can go ahead ends any earlier wait.
        clearPendingLoad();
        if (p == null || p.size() == 0) {
            // An empty playlist stops the service only when nothing plays; otherwise the current
            // track goes on.
            if (state == PlaybackState.Stopped) {
                stopSelf();
            }
            return;
        }
        // Without TRACK_INDEX the playlist's current index is used; playIndex deals with -1 and
        // other invalid values.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, p.getCurrentIndex());
        playIndex(p, index);
    }

    private void playIndex(Playlist p, int index) {
        if (!p.isValidIndex(index)) {
            // An invalid index is reset to -1 and Playlist.next picks the track, as for a manual
            // advance.
            p.setCurrentIndex(-1);
            p.next(Playlist.AdvanceReason.MANUAL);
        }
        else {
            p.setCurrentIndex(index);
        }
        // The same track as the current one is not restarted: a paused one resumes, a playing or
        // preparing one only rebroadcasts its state.
        if (player != null && AudioItem.areSame(currentItem, p.getCurrentItem())) {
            if (state == PlaybackState.Paused) {
                resume();
                return;
            }
            if (isPlaying()) {
                broadcastState();
                return;
            }
        }
        // Otherwise, including a stopped service whose last track matches, the track is prepared
        // afresh.
        playCurrent();
    }

    /** Fires the PLAYLIST_LOAD_INTENT and waits for the playlist (hook or LOADED broadcast). */
    private void waitForPlaylist(Intent intent, String playlistId) {
        // A new wait replaces an older one and unregisters its receiver.
        clearPendingLoad();
        pendingPlaylistId = playlistId;
        // Defaults to 0 here rather than to a current index.
        pendingTrackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        // Shown now only if nothing else plays; otherwise that goes on until the playlist comes.
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null && state == PlaybackState.Stopped) {
            setNowPlayingText(title);
        }
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            pendingLoadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    // After the screens' receivers, which may have handed the playlist over.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The broadcast only signals that a screen may have called
                            // setPlaylist; if the held playlist is still not the one waited for,
                            // the wait goes on.
                            Playlist p = playlist;
                            if (p != null && p.id != null && p.id.equals(pendingPlaylistId)) {
                                playPending();
                            }
                        }
                    });
                }
            };
            // The manager's prefix builds both actions, so either a fresh load or an expansion of
            // that manager's playlist can end the wait.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(pendingLoadReceiver, filter);
        }
        PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Without a load intent, only onPlaylistLoaded or a manager broadcast can end the wait.
        if (load != null) {
            try {
                load.send();
            }
            catch (PendingIntent.CanceledException e) {
                Log.w(TAG, "Playlist load intent cancelled", e);
                // A cancelled load will never arrive, so the wait and its receiver are dropped.
                clearPendingLoad();
            }
        }
    }

    private void playPending() {
        // The index is taken first; clearPendingLoad then ends the wait, so a second signal for
        // the same playlist does nothing.
        int index = pendingTrackIndex;
        clearPendingLoad();
        Playlist p = playlist;
        if (p != null) {
            playIndex(p, index);
        }
    }

    private void clearPendingLoad() {
        pendingPlaylistId = null;
        if (pendingLoadReceiver != null) {
            // unregisterReceiver needs the same object that was registered, so the field is kept
            // until here.
            broadcastManager.unregisterReceiver(pendingLoadReceiver);
            pendingLoadReceiver = null;
        }
    }

    /** Prepares the playlist's current track and plays it once prepared. */
    private void playCurrent() {
        Playlist p = playlist;
        AudioItem item = p != null ? p.getCurrentItem() : null;
        if (item == null) {
            // No current item, such as an empty list or index -1, stops the service.
            stop();
            return;
        }
        // The old player is released before the new one exists, so its late callbacks fail the mp
        // != player checks.
        releasePlayer();
        currentItem = item;
        streaming = item.isRemote();
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // TRACK_CHANGED goes out before preparing, so screens update as soon as the track is
        // chosen.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));

        MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The partial wake lock keeps the CPU running while the screen is off during playback.
        mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mp.setOnPreparedListener(preparedListener);
        mp.setOnCompletionListener(completionListener);
        mp.setOnErrorListener(errorListener);
        try {
            setDataSource(mp, p, item);
        }
        catch (IOException | RuntimeException e) {
            // A bad source fails before focus is requested or the state turns Preparing.
            fail(e.toString());
            return;
        }
        requestFocus();
        setState(PlaybackState.Preparing);
        // prepareAsync returns at once; onPrepared starts playback and onError reports failure.
        mp.prepareAsync();
    }

    /** An asset under the playlist's folder, a local path, or any other URI (http, file, content). */
    private void setDataSource(MediaPlayer mp, Playlist p, AudioItem item) throws IOException {
        if (item.isAsset()) {
            // Example: folder "music" and uri "a.mp3" open the asset music/a.mp3; with no folder
            // the uri itself is the asset name.
            String name = p.folder != null && p.folder.length() > 0 ? p.folder + "/" + item.uri : item.uri;
            AssetFileDescriptor fd = getAssets().openFd(name);
            try {
                mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
            finally {
                // The descriptor is closed whether or not setDataSource succeeds.
                fd.close();
            }
        }
        else if (item.isRemote() || item.uri.startsWith("/")) {
            // http and https addresses and absolute paths go in as path strings.
            mp.setDataSource(item.uri);
        }
        else {
            // Any other scheme, such as content: or file:, goes through the Context and Uri
            // overload.
            mp.setDataSource(this, Uri.parse(item.uri));
        }
    }

    private void startPlayer() {
        // Called only once prepared is true; starting an unprepared player is an illegal state.
        player.start();
        pausedByFocusLoss = false;
        setState(PlaybackState.Playing);
    }

    private void resume() {
        if (player == null) {
            return;
        }
        requestFocus();
        if (prepared) {
            startPlayer();
        }
        else {
            // A resume before preparing ends sets Preparing again, so onPrepared then starts the
            // track.
            setState(PlaybackState.Preparing);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            // The player is paused only while Playing; a Preparing track just changes state, and
            // onPrepared then leaves it unstarted.
            player.pause();
        }
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service; bound screens keep it alive until they unbind.
        stopSelf();
    }

    /** The track cannot be played: stop, then report (after Stopped, which clears the title). */
    private void fail(String reason) {
        Log.w(TAG, "Cannot play " + (currentItem != null ? currentItem.uri : null) + ": " + reason);
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.playback_error_cannot_play, nowPlayingText));
        broadcast(intent);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            // After release the player cannot be reused, so a new one is built per track.
            player.release();
            player = null;
        }
        // Reset even with no player, so getPosition and seekTo stay inactive until the next
        // onPrepared.
        prepared = false;
    }

    private void requestFocus() {
        // Asked for on every new track and every resume, always with the same listener.
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Records the state in the service and in its playlist, updates the notification and
     * broadcasts STATE_CHANGED.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        Playlist p = playlist;
        if (p != null) {
            // Mirrored into the playlist so the screen sharing that instance sees the state too.
            p.playbackState = newState;
        }
        updateForeground();
        broadcastState();
    }

    /**
     * Foreground with the notification while preparing or playing; paused, the notification
     * stays (it can resume) but the service may go; stopped, it goes. Also holds audio focus
     * while not stopped.
     */
    private void updateForeground() {
        PlaybackState s = state;
        if (s == PlaybackState.Stopped) {
            stopForeground(true);
            audioManager.abandonAudioFocus(focusListener);
            pausedByFocusLoss = false;
            return;
        }
        android.app.Notification notification = buildNotification();
        if (s == PlaybackState.Paused) {
            // stopForeground(false) keeps the notification shown; notify then replaces it with the
            // paused version.
            stopForeground(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(R.id.playback_notification, notification);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q on, the media playback type is passed to startForeground.
            startForeground(R.id.playback_notification, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        }
        else {
            startForeground(R.id.playback_notification, notification);
        }
    }

    private android.app.Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating an existing channel only updates its name and similar fields, so it can
            // run on every build.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        Playlist p = playlist;
        boolean paused = state == PlaybackState.Paused;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(p != null ? p.name : null)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDeleteIntent(serviceIntent(ACTION_STOP))
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.playback_previous),
                        serviceIntent(ACTION_PREVIOUS))
                .addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
                        getString(paused ? R.string.cd_play : R.string.cd_pause),
                        serviceIntent(paused ? ACTION_PLAY : ACTION_PAUSE))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.playback_next),
                        serviceIntent(ACTION_NEXT));
        // A tap reopens the screen that owns the playlist.
        if (p != null && p.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, p.ownerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of any earlier open
            // intent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag()));
        }
        return builder.build();
    }

    private PendingIntent serviceIntent(String action) {
        // The action's hashCode is the request code, which keeps the PendingIntents of the
        // different actions apart.
        return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, AudioService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());
    }

    private static int immutableFlag() {
        // FLAG_IMMUTABLE exists from API 23 (M); earlier versions get no flag.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    private void setNowPlayingText(String text) {
        // null becomes "", so neither the broadcast extra nor the getter ever holds null.
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcastState() {
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // CATEGORY_DEFAULT is added so receivers whose filters list that category match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
