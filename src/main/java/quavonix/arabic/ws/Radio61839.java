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
 * The activity is its own click listener for the play, pause and stop buttons, which onCreate
 * wires up. It is also the item-click and context-menu listener for AudioListAdapter, because
 * refreshPlaylistView passes this to the adapter's constructor. Row taps therefore arrive in
 * onItemClick and long presses in onCreateContextMenu.
 */
public class Radio61839 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set in onServiceConnected from the binder and set back to null in onDestroy. It is not
     * cleared on disconnect, so every use first checks it for null, and isPlayingThisPlaylist is
     * the usual gate before acting on it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled by cacheConnection when the cache service connects. Download, delete and progress
     * actions use it directly when it is set, and fall back to starting AudioCacheService with an
     * intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so a background sync does not outlive the visible screen.
     */
    private CacheSyncTask syncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog's ScrollView. It is read from the view in
     * onSaveInstanceState and reapplied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields hold what dialog 2 shows. Each row of that dialog is visible only
     * when its field is non-empty, and every field is written to and read back from the saved
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. Non-null means a fetch is pending: onPrepareDialog
     * for dialog 3 reads it to start the task, and onSaveInstanceState stores it as
     * "GettingTrackInfo" so onCreate can tell that a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, kept so cancelling the progress dialog or destroying the activity can
     * call cancel(true) on it.
     */
    TrackInfoTask infoTask;
    /**
     * Last stream URI whose info fetch reported error code -1 or -3. isNewErrorHtml compares new
     * URIs against it, so that stream is not fetched again and gets empty stats instead. It is
     * kept across recreation under "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * True when Playlist.isExpandable says the track arrays need expanding. In that case the
     * playlist goes through the manager's load, expand and save actions, and onRestart and onStop
     * act on it.
     */
    private boolean playlistExpandable;
    /**
     * Reset to false in onCreate. When true, the first track starts once the service connects or
     * the playlist view is refreshed, and it is cleared after use.
     */
    private boolean playOnConnect;
    /**
     * Set when a configuration change retains a non-config instance and cleared again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null when the refresh item was removed or the menu has not been created yet;
     * startRefreshAnimation and stopRefreshAnimation check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner request made before the menu existed, so onCreateOptionsMenu can
     * start the spinner once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open. The OK and cancel handlers clear it, and onCreate uses it to
     * load the playlist with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader playbackState;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved; onCreate replaces it with ColorUtils.getAccentColor. The share
     * text falls back to a string built from its colour name.
     */
    int accentColor = -1;
    /**
     * Together with pendingTrackIndex, -1 means no sound request is waiting. Values 1, 2 and 3
     * pick ringtone, notification or alarm, and also serve as the permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another toast.
     */
    private Toast toast = null;
    private int themeColor = -536870913;
    private int themeAccent = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and unbinding. serviceBindRequested
     * also covers the gap after bindService, which stops onStart and playTrack from binding twice
     * before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags choose which context-menu entries appear and which groups onContextItemSelected
     * acts on. As initialised, only sharing is on, both as a menu entry and as a toolbar action.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Flipped on every blink tick; its value decides whether the tick shows or hides the time
     * text.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the UI thread. Background callbacks post their dialog work
     * through it so showDialog and removeDialog run on that thread.
     */
    private final Handler uiHandler = new Handler();
    private int initialRotationValue = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh create.
     * It is consumed by the first of onServiceConnected or refreshPlaylistView that has both a
     * playlist and a service, then reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Binding callbacks for AudioService. On connect, the activity and the service agree on one
     * playlist, the controls are refreshed, and any pending auto-play request is carried out.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the checks below allow for get()
            // returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service that is already paused on this playlist gets the blinking time display
            // straight away, matching what the Paused broadcast would do.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty copy of this same playlist, the
                // activity adopts the service's instance so both share one current index and
                // state. A different non-empty playlist in the service is left alone, and an empty
                // or missing one is replaced by the activity's.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter listAdapter = (AudioListAdapter) playlistView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // An explicit auto-play index wins over playOnConnect. Both are cleared so a later
                // reconnect does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playOnConnect = false;
                    return;
                }
                if (playOnConnect) {
                    playTrack(0);
                    playOnConnect = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService. On connect the service gets its cache file opened,
     * then the per-screen cache data loaded.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Radio61839.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio61839.this.cacheBound = true;
            // open runs before loadIfNotMissing, so the shared cache file is ready before this
            // screen's own file is loaded into it.
            Radio61839.this.audioCacheService.open("audio_cache.dat");
            Radio61839.this.audioCacheService.loadIfNotMissing("Radio61839_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio61839.this.cacheBound = false;
            // Losing the cache service also drops playbackState, which depends on it.
            Radio61839.this.playbackState = null;
        }
    };

    /**
     * Each tick toggles the time text between visible and invisible, which makes a paused position
     * blink. stopBlinking stops the timer and leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
     * Shows the service's position on the seek bar and time text, then posts itself again 1000 ms
     * later while the service is still playing. Once playback stops the chain ends on its own. A
     * position of -1 means none and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Reposting on the view ties the callback to its message queue; one post
                        // per second keeps the display within a second of the true position.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the repost goes through
                // currentTimeView instead.
                position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text as title plus whichever of album, artist and year are present, in brackets
     * and comma-separated. For example, title "Song", album "Alb" and artist "Art" give "Song
     * (Alb, Art)", and a title alone gives "Song". The result is placed inside the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem trackItem) {
        String trackName = "";
        if (trackItem != null) {
            String trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Album, then artist, then year, each joined by ", " only after something before
                // it; a missing album starts the bracket with artist or year.
                if (hasAlbum || hasArtist || hasYear) {
                    trackName = trackTitle + " (";
                    if (hasAlbum) {
                        trackName += album;
                        if (hasArtist) {
                            trackName += ", " + artist;
                        }
                        if (hasYear) {
                            trackName = trackName + ", " + year;
                        }
                    } else if (hasArtist) {
                        trackName += artist;
                        if (hasYear) {
                            trackName = trackName + ", " + year;
                        }
                    } else if (hasYear) {
                        trackName = trackName + year;
                    }

                    trackName = trackName + ")";
                } else {
                    trackName = trackTitle;
                }

                // Remote items also get their URI after a space, so the shared text carries the
                // stream address, for example "Song (Alb) " followed by the URI.
                if (trackItem.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName = trackName + " ";
                    }

                    trackName = trackName + trackItem.uri;
                }
            } else {
                // With no title, the URI alone is used; a null or empty URI leaves an empty name.
                trackName = trackItem.uri;
                if ((trackName == null) || (trackName.length() <= 0)) {
                    trackName = "";
                }
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    /**
     * Stores the request first, because every later path (rationale dialog, permission prompt,
     * settings screen) finishes it from the pending fields. If storage write permission is already
     * granted, the sound is set now and the pending fields are cleared.
     */
    private void requestSoundPermission(int requestCode, final int trackIndex) {
        this.pendingPermissionType = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Codes 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types;
            // any other code sets nothing but still clears the pending request.
            switch (requestCode) {
                case 1: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        } else {
            // When Android says a rationale should be shown, the user first sees an explanation.
            // OK (which == -1, BUTTON_POSITIVE) opens the system prompt with the stored type as
            // request code. Cancel (-2) or dismissing drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case -1: {
                                        ActivityCompat.requestPermissions(Radio61839.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    }
                                    case -2:
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The answer comes back in onRequestPermissionsResult with requestCode as its
                // code, where the pending track index is used.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, treating copies older
     * than maxPlaylistAge milliseconds according to its own rules. The outcome comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxPlaylistAge) {
        Intent loadIntent = new Intent("quavonix.arabic.ws.Radio61839.PlaylistManager.action.LOAD", null, this,
                Radio61839_PlaylistManager.class);
        loadIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61839_playlist.json");
        loadIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(loadIntent);
    }

    /**
     * One listener handles both buttons, so callers tell OK from Cancel by the which argument.
     * Back or outside-tap dismissals go to onCancelListener instead.
     */
    private void showConfirmDialog(String aboutMessage, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder aboutDialogBuilder = new AlertDialog.Builder(this);
        aboutDialogBuilder.setMessage(aboutMessage).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Called with stream stats, or with StreamStats.empty() when none are available. It fills the
     * info fields for dialog 2 and swaps the progress dialog for it. The work is posted to
     * uiHandler because the callers include a background task's listener.
     */
    void showTrackInfoDialog(final AudioItem trackItem, final StreamStats result) {
        // Clearing these first marks the fetch as finished, so a later save of the instance state
        // does not restart it.
        infoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String trackInfo;
                    // The check is by reference against StreamStats.empty(), so any other stats
                    // object, even an empty one, is formatted.
                    if (result != null && result != StreamStats.empty()) {
                        String lineEnd = System.getProperty("line.separator");
                        // The song title from the stream is placed two line breaks under the
                        // item's title; with no song title only the item's title is used.
                        trackInfoTitle = result.getSongTitle().length() > 0
                                ? trackItem.title + lineEnd + lineEnd + result.getSongTitle() : trackItem.title;
                        // A non-zero status selects the online text, zero the offline text,
                        // followed one per line by current and unique listeners, peak, maximum and
                        // bitrate.
                        StringBuilder builder = new StringBuilder(getString(result.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline));

                        builder.append(lineEnd).append(getString(R.string.metadata_current_listeners,
                                Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                                .append(lineEnd).append(getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(result.peakListeners)))
                                .append(lineEnd).append(getString(R.string.metadata_max_listeners,
                                Integer.valueOf(result.maxListeners)))
                                .append(lineEnd).append(getString(R.string.metadata_bitrate,
                                Integer.valueOf(result.bitrate)));
                        trackInfo = builder.toString();
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfo = "";
                    }

                    // Stream stats go into the shoutcast row. Artist, album and year are blanked
                    // so that rows left over from an earlier file track stay hidden.
                    trackInfoShoutcast = trackInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // dialog's rows.
                    showDialog(2);
                    isNewErrorHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, which may be
     * separate objects. It stores the mode's name under "PLAYLIST_MODE" and shows infoMessage only
     * when it is non-empty; menu callers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String infoMessage) {
        Playlist serviceList;
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = playlistMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes synchronously, so the value is on disk before the method returns.
                editor.commit();
            }
        }

        if (infoMessage != null && infoMessage.length() > 0) {
            showToast(infoMessage);
        }
    }

    /**
     * The service and the local playlist both get the new mode, and "REPEAT_MODE" keeps its name.
     * The repeat button passes a message for each step of its cycle, while the menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String infoMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (infoMessage != null && infoMessage.length() > 0) {
            showToast(infoMessage);
        }
    }

    /**
     * Shows the pause button only when the argument is true and the service holds this playlist;
     * otherwise the play button shows. This keeps another screen's playback from flipping these
     * controls.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null URI that differs from the last one whose info fetch failed; null
     * gives false.
     */
    private boolean isNewErrorHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadUrl);
    }

    /**
     * True only when the cache service is bound, a non-empty name is given and the file at the
     * cache service's path for it exists.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Used on Android M and later when writing system settings is not yet allowed. OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * resumes the stored request from there. Cancel or dismissal clears it.
     */
    private void requestWriteSettingsPermission(int reqType, int selectedTrack) {
        pendingPermissionType = reqType;
        pendingTrackIndex = selectedTrack;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1: {
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:quavonix.arabic.ws"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    }
                    case -2:
                    default: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Null or empty text is ignored. The toast is created once with empty text and then reused
     * through setText.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Only acts when the service exists and a new playlist arrived. A service without a
        // playlist skips straight to receiving the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A service still holding the activity's current playlist object just takes the
                // new one. Otherwise the service is left alone unless its playlist is the same
                // playlist as the new one.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if it still points at the
                    // service's current item. Otherwise the item is looked up in the new playlist,
                    // first as an item, then by URI. For example, a playing item at index 4 that
                    // moved to index 2 in the new list is found at 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's own
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist carries the service's playback state, so the list rows show the
                // state the service is really in.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * An argument of -1 means the colour comes from the toolbar theme's text colour; if that theme
     * attribute cannot be resolved, themeColor keeps its previous value. themeAccent is the
     * theme's selected colour derived from it, falling back to themeColor itself.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, resId));
                this.themeColor = accentColor;
            }
        } else {
            this.themeColor = accentColor;
        }

        themeAccent = this.themeColor;

        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            themeAccent = ThemeUtils.getSelectedColor(ThemeUtils.getThemeStyle(this, resId), this.themeColor);
        }
        // The play, pause and stop icons are tinted with SRC_IN, so only their opaque pixels take
        // the colour, and the title and time text get the same colour.
        ImageView imageview = (ImageView) findViewById(R.id.play);
        if (imageview != null) {
            imageview.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageview = (ImageView) findViewById(R.id.pause);
        if (imageview != null) {
            imageview.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textViewView = (TextView) findViewById(R.id.track_title);
        if (textViewView != null) {
            textViewView.setTextColor(this.themeColor);
        }
        textViewView = (TextView) findViewById(R.id.time_current);
        if (textViewView != null) {
            textViewView.setTextColor(this.themeColor);
        }
        imageview = (ImageView) findViewById(R.id.stop);
        if (imageview != null) {
            imageview.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The second argument is a RingtoneManager type. The method refuses with a toast when external
     * storage is not mounted, there is no playlist, the index is invalid, the item is a live
     * stream, or a ringtone is requested on a device without phone service. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int idx, int QUESTION_DEFAULT_TRACK_INDEX) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedTrackAudioItem = null;
                if (playlist.isValidIndex(idx)) {
                    selectedTrackAudioItem = playlist.getItem(idx);
                }

                if (selectedTrackAudioItem != null) {
                    if (selectedTrackAudioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(QUESTION_DEFAULT_TRACK_INDEX)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && (QUESTION_DEFAULT_TRACK_INDEX == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_ITEM", selectedTrackAudioItem);
                        intent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("quavonix.arabic.ws.SetRingtoneService.RINGTONE_TYPE", QUESTION_DEFAULT_TRACK_INDEX);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(QUESTION_DEFAULT_TRACK_INDEX)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the time view lazily, because onStop does not clear it but the layout may still be
     * inflating at first use. A missing view means the call does nothing.
     */
    private void setCurrentTimeText(String inString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(inString);
        }
    }

    /**
     * Selects the track in the activity's playlist, gives that playlist to the service and starts
     * the service with the play action and TRACK_INDEX. Nothing is sent when the adapter has no
     * item there or the service is not bound yet.
     */
    private void playTrack(final int trackIndex) {
        final AudioItem trackItem;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter listAdapter = (AudioListAdapter) playlistView.getAdapter();
        if (listAdapter != null) {
            trackItem = listAdapter.getItem(trackIndex);
        } else {
            trackItem = null;
        }

        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio61839.this, audioService.getClass());
            intent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi fetch and set the service's
            // now-playing text again, since it only sets the title when this view is null.
            trackTitleView = null;
            // startService keeps the service running past unbinding. Binding is requested only if
            // not already bound, and the binding callback then refreshes the UI instead.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText keeps the text so onSaveInstanceState can restore it, and the Stopped and
     * now-playing handlers check it against the no_track string.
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

    /**
     * Accepts RingtoneManager types 1 (ringtone), 2 (notification) and 4 (alarm) and returns their
     * display name; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String result;
        switch (soundType) {
            case 4: {
                result = getString(R.string.alarm_sound);
                return result;
            }
            case 2: {
                result = getString(R.string.notification_sound);
                return result;
            }
            case 1: {
                result = getString(R.string.ringtone);
                return result;
            }
        }

        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Hands the manager a freshly built playlist through the static setCurrentPlaylist, then asks
     * it to expand that playlist from the track resource arrays and save the result to the
     * playlist file. The spinner runs until the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast
     * stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("quavonix.arabic.ws.Radio61839.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio61839_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio61839/radio_playlist_347786_271569_61839";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist playlst = expander.build();
        Radio61839_PlaylistManager.setCurrentPlaylist(playlst);
        expandIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio61839_track_files);
        expandIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio61839_track_titles);
        expandIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio61839_track_descriptions);
        expandIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio61839_track_types);
        expandIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61839_playlist.json");
        expandIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first call and otherwise hands it the current playlist, then scrolls
     * to the list position saved by savePlaybackPosition. Does nothing when the list view is
     * missing.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio61839));
        } else {
            AudioListAdapter listAdapter = (AudioListAdapter) playlistView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prevLinePrefs = getPreferences(Context.MODE_PRIVATE);
        if (prevLinePrefs != null) {
            int listIndex = prevLinePrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Auto-play only starts when the service is stopped, or paused on another playlist, so
            // current playback is not cut off. For example, with the service paused on another
            // playlist and index 2 requested, track 2 starts; if the service is playing, nothing
            // starts. Either way the request is used up.
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else {
                // Without an auto-play index, only a pending playOnConnect can start track 0,
                // under the same stopped-or-paused rule.
                if (!playOnConnect) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            playOnConnect = false;
        }
    }

    /**
     * A named private preferences file for shuffle and repeat modes, separate from the activity's
     * own getPreferences file that holds list position and track.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("quavonix.arabic.ws.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The activity's playlist is asked first, then the service, and SEQUENTIAL is used when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible list row, with -1 (none fully visible) stored as 0, so
     * refreshPlaylistView can scroll back to it. With a playlist it also stores its playback state
     * name and current index. Without a layout manager nothing is saved.
     */
    private void savePlaybackPosition() {
        int firstVisibleItem;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        if (layoutManager != null) {
            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * True only when both objects exist and the service's playlist is the same playlist as this
     * screen's. Most UI updates from the service check this first.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stopping the timer may leave the text hidden mid-blink, so it is made visible again.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android M there is no write-settings toggle, so writing is taken as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE rules it
     * out, which hides and refuses the ringtone option.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a spinner. If the menu has not been built yet,
     * startProgressWhenReady stays true so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean refreshProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgress = false;
        }
        startProgressWhenReady = refreshProgress;
    }

    /**
     * Looks up the seek bar again when needed, since onStop clears the field.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Also clears the pending-start flag so a later menu creation does not restart a finished
     * spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this playlist. With a current track, it sets the title
     * (only when the title view is not cached), shows the position and schedules progressUpdater
     * while playing; without one, it shows "0:00". The buttons are updated in both cases.
     */
    private void updatePlaybackUi() {
        int currentPosition;
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                currentPosition = audioService.getPosition();
                setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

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
     * The playlist reaches the manager through the static setCurrentPlaylist rather than the
     * intent, so that call must come before the SAVE request is started.
     */
    private void savePlaylistToDisk() {
        Intent saveIntent = new Intent("quavonix.arabic.ws.Radio61839.PlaylistManager.action.SAVE", null, this,
                Radio61839_PlaylistManager.class);
        saveIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61839_playlist.json");
        Radio61839_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Negative indexes from the adapter are ignored; any other index is played through playTrack.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry is added with its action as group id and the track index as item id, which is how
     * onContextItemSelected decodes it. Track info needs a real item, and the ringtone entry also
     * needs phone service. An invalid index adds nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio61839_activity_title);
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
        // The parent classes come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed and a request is pending, it goes on to the storage permission step;
     * otherwise the request is dropped. Other codes pass straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop are forwarded to the service as action intents. Previous and next go to
     * the service only when it plays this playlist; otherwise they move the local selection and
     * redraw the list. The shuffle and repeat indicators step through their modes.
     */
    @Override
    public void onClick(final View clickedView) {
        if (clickedView != null) {
            switch (clickedView.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // Play first makes sure the service holds this playlist, then resumes at
                        // the playlist's current index, or 0 without a playlist. A missing service
                        // does nothing.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent audioIntent = new Intent(audioService.getPlayAction(), null, Radio61839.this, audioService.getClass());
                        audioIntent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        audioIntent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
                        startService(audioIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    return;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    return;
                }
                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(previousIntent);
                    } else if (playlist != null) {
                        // With the service on another playlist, only the highlighted row moves;
                        // nothing starts playing.
                        playlist.previous();
                        RecyclerView.Adapter listAdapter = playlistView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter listAdapter = playlistView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                case R.id.indicator_shuffle: {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    return;
                }
                case R.id.indicator_repeat: {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a missing
                    // playlist or mode treated as OFF.
                    Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                        default:
                            break;
                    }
                    return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index and the group id holds the action, as set in
        // onCreateContextMenu. An item id of -1 carries no track and goes to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info stores the item and opens progress dialog 3. onPrepareDialog for that dialog
        // starts the fetch from trackInfoItem, so the field must be set before showDialog.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null) {
                    trackItem.type.isLiveStream();
                    trackInfoItem = trackItem;
                    showDialog(3);
                }
            }
            return true;
        }

        AudioItem audioItem;
        Intent intent = null;
        switch (groupId) {
            // Sound entries go straight to the storage permission step when system settings can be
            // written. Otherwise the user is first sent to the write-settings screen, and the
            // request resumes in onActivityResult.
            case 1: {
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            }
            case 2: {
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            }
            case 3: {
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            }
            // Share sends buildNowPlayingText for the chosen item through ACTION_SEND as plain
            // text. Missing playlist or item gives an error toast instead.
            case 4: {
                if (showShareOption) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            }
            // Download-and-play, for downloadable items that are not live streams only. It wraps a
            // play intent for this track and playlist in a PendingIntent and gives it to the cache
            // download so playback starts when the file is ready. A second PendingIntent carries a
            // playlist load request.
            case 11: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // because PendingIntents that differ only in extras would otherwise be
                        // treated as the same one.
                        int requestId = RequestCodes.next();
                        Playlist plst = playlist;
                        String title = track.title;
                        Intent audioIntent = new Intent("quavonix.arabic.ws.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", itemId);
                        audioIntent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
                        if (plst != null) {
                            audioIntent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_ID", plst.id);
                        }

                        audioIntent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio61839_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("quavonix.arabic.ws.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio61839_PlaylistManager.buildLoadIntent(this, "Radio61839_playlist.json");
                        audioIntent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent audioPendingIntent = PendingIntent.getService(this, requestId, audioIntent, 0);
                        if (audioPendingIntent != null) {
                            // With the cache service bound the download is started directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                            // PendingIntent to AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, audioPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("quavonix.arabic.ws.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY_INTENT", audioPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            // Queues a background download with no autoplay, under the same downloadable and
            // not-live checks as download-and-play.
            case 12: {
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("quavonix.arabic.ws.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the menu entry falls through as
            // handled with no effect.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the chosen row is the service's current track in this
            // same playlist.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            }
            // Restart seeks the playing track to 0 and resets its saved cache progress. For a
            // track that is not current, only the saved progress is reset, and only when the cache
            // service is bound. The list is redrawn when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly through the bound cache service, or through a
            // DELETE intent when it is not bound.
            case 19: {
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("quavonix.arabic.ws.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("quavonix.arabic.ws.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Groups that break out without acting still report the selection as handled.
        return true;
    }

    /**
     * Builds the controls and list, restores the saved dialog and refresh state, then chooses how
     * the playlist arrives: a manager load or expansion for expandable arrays, or an immediate
     * build from resources otherwise. Theme colours are applied last, once the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio61839_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated controls layout keep the id it
            // declares.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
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
        // The list view is not null-checked here; playTrack and the receivers later call
        // getAdapter on it.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ColorUtils.getAccentColor(this);
        }

        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState stored. A non-null "GettingTrackInfo" item means a
        // fetch was pending, which onPrepareDialog will restart when dialog 3 is recreated.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is honoured only on a fresh create, so a rotation does not start
            // the track again.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        playOnConnect = false;
        // A manager that is already loading or expanding is not asked again; its broadcast will
        // deliver the playlist.
        if (!Radio61839_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio61839_track_types, R.array.Radio61839_track_files);
            if (playlistExpandable) {
                boolean loadFromWeb = false;
                needRefreshAction = true;
                // The load uses a max age of 86400000 ms (24 hours) in the normal case, and 0 when
                // the track-info dialog is showing or its fetch is pending.
                if (!this.showingTrackInfo && !gettingTrackInfo) {
                    loadFromWeb = true;
                }
                startPlaylistLoad(loadFromWeb ? 86400000L : 0L);
            } else {
                // Non-expandable arrays are turned straight into a playlist with the current
                // shuffle mode and repeat OFF, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio61839/radio_playlist_347786_271569_61839";
                Playlist.PlaylistExpander expander2 = expander.fromResources(this, R.array.Radio61839_track_files,
                        R.array.Radio61839_track_titles, R.array.Radio61839_track_descriptions,
                        R.array.Radio61839_track_types);
                expander2.source = Playlist.PlaylistSource.AUTOMATIC;
                expander2.shuffleMode = getPlaylistMode();
                expander2.repeatMode = Playlist.RepeatMode.OFF;
                expander2.ownerClassName = getClass().getName();
                playlist = expander2.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh create while the manager is busy, the expandable flag is still worked out
            // so the refresh action appears; a pending expansion also starts the spinner.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Radio61839_track_types, R.array.Radio61839_track_files);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }

            if (Radio61839_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotationValue = display.getRotation();
        }
        // -1 asks applyThemeColors to take the colour from the toolbar theme; onToolbarSwatchReady
        // calls it again later with a real colour.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 holds the inflated track-info layout, whose view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Dialog 3 is an indeterminate progress dialog. Other
     * ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        ProgressDialog progress;
        Dialog result;
        switch (dialogId) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3: {
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and forgets the pending
                // item, so its result no longer opens dialog 2.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = progress;
                break;
            }
            default: {
                result = super.onCreateDialog(dialogId);
            }
        }
        return result;
    }

    /**
     * The share item is shown as an action (2 is MenuItem.SHOW_AS_ACTION_ALWAYS) or removed. The
     * refresh item is kept only when needRefreshAction is set, and a spinner requested earlier
     * starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem menuShare = menu.findItem(R.id.share);
            if (menuShare != null) {
                menuShare.setShowAsAction(2);
                menuShare.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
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
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Menu items set handled when they acted; unhandled items, and the shuffle items which leave
     * it false, are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Refresh saves the list position, then expands the playlist again from resources,
            // replacing the loaded copy when PLAYLIST_EXPANDED arrives.
            case R.id.refresh: {
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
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
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // Share prefers the service's now-playing text, skipping empty text and the no_track
            // string, and appends the URI for remote items. Without a current service track it
            // uses the playlist's current item, and with neither it falls back to the listening_to
            // string with the accent colour's name.
            case R.id.share: {
                String str = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        str = getString(R.string.listening_to, trackName);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (str.length() > 0) {
                            str = str + " ";
                        }

                        str = str + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    str = buildNowPlayingText(playlist.getCurrentItem());
                }

                String sharedText = (str.length() == 0)
                        ? getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor)) : str;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio61839.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * The list position and track are saved on every pause so refreshPlaylistView can restore
     * them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        configChanging = false;
    }

    /**
     * For dialog 2 the stored info fields are copied into five sections (title, artist, album,
     * year, stream stats, description), each heading, divider and text shown only when its text is
     * non-empty. For dialog 3 the background fetch for trackInfoItem starts.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
        } else if (dialogId == 3) {
            // A local copy is captured so the async callbacks keep the item even after
            // trackInfoItem is cleared.
            final AudioItem pendingItem = this.trackInfoItem;
            if (pendingItem != null) {
                // Live streams fetch stream stats unless their URI is the last one that failed, in
                // which case dialog 2 opens straight away with empty stats.
                if (pendingItem.type.isLiveStream()) {
                    if (isNewErrorHtml(pendingItem.uri)) {
                        this.trackInfoItem = pendingItem;
                        StreamInfoTask.DownloadListener streamListener = new StreamInfoTask.DownloadListener() {
                            @Override
                            public void onError(String url, int code) {
                                // Only error codes -1 and -3 mark the URI as bad; other errors
                                // leave it eligible for another try.
                                if (code == -1 || code == -3) {
                                    lastBadUrl = url;
                                }
                            }

                            @Override
                            public void onResult(StreamStats stats) {
                                showTrackInfoDialog(pendingItem, stats);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        // The task is kept in infoTask before execute, so cancelling the progress
                        // dialog can stop it.
                        infoTask = streamTask;
                        streamTask.execute(new String[]{pendingItem.uri});
                        return;
                    }
                    showTrackInfoDialog(pendingItem, StreamStats.empty());
                    return;
                }
                this.trackInfoItem = pendingItem;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // The tags fill artist, album and year; without them those rows stay
                        // hidden. Title and description come from the item.
                        removeDialog(3);
                        infoTask = null;
                        trackInfoItem = null;
                        trackInfoTitle = pendingItem.title;
                        trackInfoArtist = (info != null) ? info.artist : "";
                        trackInfoAlbum = (info != null) ? info.album : "";
                        trackInfoYear = (info != null) ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = pendingItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Asset tracks are opened through the asset manager, prefixed by the playlist's
                // audio folder when one is set. For example, folder "audio" and uri "a.mp3" give
                // "audio/a.mp3". Other tracks go to FileInfoTask with the plain URI.
                if (pendingItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String fileName = pendingItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        this.trackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    showTrackInfoDialog(pendingItem, StreamStats.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset tracks, for example files or remote URIs, are read by FileInfoTask
                // with the item's URI.
                FileInfoTask fileTask = new FileInfoTask(listener);
                infoTask = fileTask;
                fileTask.execute(new String[]{pendingItem.uri});
                return;
            }
            // A progress dialog with no pending item, as after a restore without one, is dismissed
            // and the user is told.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Radio61839.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 match requestSoundPermission and set the pending track as ringtone,
     * notification or alarm when the first result is a grant. Other codes go to the superclass.
     * The pending request is cleared in all cases, including a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, the manager's saved status decides the next step: EXPANDED expands
     * again, SAVED reloads with a max age of one day, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playStatus = Radio61839_PlaylistManager.readStatus(this);
            if (playStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playStatus == PlaylistStatus.SAVED) {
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
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is read from the live dialog view only while it is showing; otherwise
     * the last stored value is written with the other fields.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with the START action unless a binding exists or is already requested.
     * Each of the three local receivers is registered once and set back to null in onStop, so a
     * restart registers it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("quavonix.arabic.ws.audio.action.START", null, this, AudioService.class);
            intent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quavonix.arabic.ws.broadcast.STATE_CHANGED");
            intentFilter.addAction("quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("quavonix.arabic.ws.broadcast.POSITION_CHANGED");
            intentFilter.addAction("quavonix.arabic.ws.broadcast.TRACK_CHANGED");
            intentFilter.addAction("quavonix.arabic.ws.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("quavonix.arabic.ws.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quavonix.arabic.ws.Radio61839.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("quavonix.arabic.ws.Radio61839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("quavonix.arabic.ws.Radio61839.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("quavonix.arabic.ws.Radio61839.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("quavonix.arabic.ws.Radio61839.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Refreshes the controls from a service that is already connected; on a first start this
        // does nothing until onServiceConnected.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases everything onStart set up. Cached views are dropped so they are looked up again on
     * the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio61839_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToDisk();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding clears both flags so onStart binds again; the service keeps running if
        // playTrack started it.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        stopRefreshAnimation();
    }

    /**
     * A vibrant swatch of -1 leaves the controls background unchanged; the accent colour is
     * applied to the icons and text either way.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantSwatch, int accentColor) {
        if (vibrantSwatch != -1) {
            toolbarColor = vibrantSwatch;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * Empty body, and super is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    /**
     * Receives the playlist manager's broadcasts. Loaded and expanded playlists replace the
     * screen's playlist and are passed to the service; NOT_LOADED falls back to expanding from
     * resources; ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean syncPlaylist;
            String action = intent.getAction();
            if ("quavonix.arabic.ws.Radio61839.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is given the new playlist
                // too when it has none or holds the same playlist as the old one.
                syncPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read from the old playlist before the swap, so it carries
                // over, while repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist plst = Radio61839_PlaylistManager.getCurrentPlaylist();
                if (plst != null) {
                    playlist = plst;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded playlist is written back to the file at once; the expanded one is
                    // not, since EXPAND already asked the manager to save after expanding.
                    savePlaylistToDisk();
                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // As in onServiceConnected, a service already paused on this playlist starts
                    // the blinking time display.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("quavonix.arabic.ws.Radio61839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("quavonix.arabic.ws.Radio61839.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                syncPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist plst = Radio61839_PlaylistManager.getCurrentPlaylist();
                if (plst != null) {
                    playlist = plst;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if (!"quavonix.arabic.ws.Radio61839.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "quavonix.arabic.ws.Radio61839.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus value; valueOf throws
                // IllegalArgumentException for a name that is not one. Only ERROR_EXPANDING stops
                // the spinner.
                String status = intent.getStringExtra("quavonix.arabic.ws.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling on this screen.
        }
    }

    /**
     * Broadcasts from AudioService are dropped unless the service plays this playlist. State
     * changes update buttons, title, progress and blinking and redraw the list; position,
     * now-playing text and error broadcasts update the time or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int position;
            String text;
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("quavonix.arabic.ws.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("quavonix.arabic.ws.extra.STATE");
                intent.getIntExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState value, because valueOf
                // throws on an unknown name or on null.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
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
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping clears a real track title but leaves the no_track text in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // The list is redrawn after every state change so the rows can show the new
                // playback state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("quavonix.arabic.ws.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    position = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                // Without a seek bar only the time text shows the broadcast position, with 0 when
                // the extra is missing.
                position = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            if ("quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("quavonix.arabic.ws.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track string. Once the service is stopped, a
                // new title is blanked if a real title is currently shown.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
                return;
            }
            if (!"quavonix.arabic.ws.broadcast.TRACK_CHANGED".equals(action)
                    && "quavonix.arabic.ws.broadcast.ERROR".equals(action)) {
                // Error broadcasts put their message in the title line when one is supplied.
                text = intent.getStringExtra("quavonix.arabic.ws.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Everything is read through host, the activity whose playlist, services and list view the
         * task works on.
         */
        Radio61839 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = host.playlist;
            boolean changed = false;
            if (currentPlaylist != null && host.audioCacheService != null) {
                // cacheUsable decides whether cached files may count as present, and autoDownload
                // whether QUEUED items are requeued.
                boolean cacheUsable = NetworkState.isCacheAvailable();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (host.audioService != null) {
                    // With the service bound, the current item is looked up only if the service
                    // holds this playlist; otherwise an empty item is used so no row matches as
                    // current.
                    boolean playlistIsCurrent = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    AudioItem currentItem = playlistIsCurrent ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = host.playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (host.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(url);
                                // A flagged item is unflagged when its cached file is missing or
                                // the cache is unusable. An unflagged DOWNLOADED item is flagged
                                // if its file is present and usable, and otherwise reset to NONE.
                                if (cacheItem.flagged) {
                                    if (!(cacheUsable && host.cacheFileExists(cacheItem.filename))) {
                                        host.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && host.cacheFileExists(cacheItem.filename)) {
                                        host.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state read here is the one taken before the updates above.
                                // QUEUED items are requeued when downloads are allowed; PLAYING or
                                // STREAMING rows that are no longer the service's current item
                                // become STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        host.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsCurrent || !isCurrent)) {
                                    host.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the live service. If it is neither playing nor paused, its row is
                            // left unchanged.
                            if (playlistIsCurrent && isCurrent) {
                                CacheItem.CacheState playState;
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!host.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                host.audioCacheService.setItemStatus(url, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the flag checks run, since no row can be current.
                    // Items in other states are skipped, and any change found sets changed.
                    int playlistSize = host.playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (host.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(url);
                                if (cacheItem.flagged) {
                                    if (cacheUsable && host.cacheFileExists(cacheItem.filename)) {
                                        continue;
                                    }
                                    host.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && host.cacheFileExists(cacheItem.filename)) {
                                        host.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService cacheService = host.audioCacheService;
            }
            // The result tells onPostExecute whether any cache entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task finished without cancellation, something changed and
         * the list view still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && host.playlistView != null) {
                RecyclerView.Adapter adapter = host.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
