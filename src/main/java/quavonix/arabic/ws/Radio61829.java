/*
 * Shows a radio playlist in a list with playback controls, and drives a bound AudioService through
 * start-service intents for play, pause, stop, skip, shuffle and repeat. The playlist is either
 * built straight from resource arrays or loaded, expanded and saved by Radio61829_PlaylistManager.
 * That manager's result broadcasts replace the playlist field, merge it with the service's
 * playlist and rebuild the list. The service connection, a once-per-second progress runnable, a
 * blink timer and AudioServiceReceiver keep the title, time, seek bar and play/pause buttons in
 * step, and they ignore service state while the service holds another playlist. Row context menus
 * set a track as a sound after a write-settings then storage permission chain, share a
 * description, manage cache entries, or fetch track information in a background task behind a
 * progress dialog. onStart binds the service and registers the receivers, and onStop saves the
 * playlist and undoes both.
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

public class Radio61829 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Item whose track info the progress dialog (id 3) is fetching. The context menu sets it
     * before showDialog(3), onPrepareDialog consumes it, and it is cleared once the info is shown
     * or the dialog is cancelled. It is saved under "GettingTrackInfo", so after recreation
     * onCreate treats a fetch as still pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running stream, asset or file info task, held so that cancelling the progress dialog or
     * destroying the activity can cancel it; showTrackInfo and the track-info callback reset it to
     * null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose status fetch failed with code -1 or -3. It is written from the
     * StreamInfoTask error callback and compared by differsFromLastBad, so that URL is not fetched
     * again. It survives recreation through the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog (id 2) should be showing; the dialog's OK and cancel
     * handlers clear it. onPrepareDialog fills the dialog only while it is set, and onCreate uses
     * it to request an immediate playlist load.
     */
    boolean showingTrackInfo;
    /**
     * These six strings are the content onPrepareDialog copies into the track-info dialog; a null
     * or empty one hides its heading, divider and text. All six are saved and restored with the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view. It is captured in onSaveInstanceState
     * and reapplied after the description is set; new track info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * When true the refresh item stays in the options menu; it follows playlistExpandable in
     * onCreate and is saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * Records that a refresh animation was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean progressStarted;
    /**
     * Null until the options menu keeps the refresh item, and null again when the item is removed;
     * the refresh animation helpers check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet resolved; onCreate replaces it with the theme's accent colour, whose name
     * becomes the fallback share text.
     */
    int accentColor = -1;
    /**
     * Permission flow state: the request code (1 ringtone, 2 notification, 3 alarm) and the track
     * index, held while the write-settings and storage permission dialogs are answered. Both
     * return to -1 whenever the flow ends, whether it succeeds, is refused or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private View trackInfoView;
    /**
     * Whether the track resources describe a playlist the playlist manager can expand. It decides
     * between loading through the manager and building the playlist directly, and whether onStop
     * saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * The playlist this screen lists. Service-connection and playlist-manager callbacks can swap
     * in another instance, so code should not keep an older reference across those callbacks.
     */
    private Playlist playlist;
    private PlaylistLoader playlistSource;
    private AudioService audioService;
    /**
     * Null until audioCacheServiceConnection delivers the service. Every cache action checks it
     * and, when it is null, sends an equivalent intent to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    /**
     * A single Toast reused by showToast, so each new message replaces the text of the same toast
     * instead of creating another one.
     */
    private Toast toast;
    /**
     * Icon and text tint for the playback controls; applyThemeColors overwrites the constructor
     * value with a theme-derived or swatch-derived colour.
     */
    private int toolbarColor;
    private int toolbarTextColor;
    private int swatchColor;
    /**
     * audioBound is true only between onServiceConnected and onServiceDisconnected or onStop.
     * audioBinding is raised when bindService is called and stops onStart from binding a second
     * time before the connection arrives.
     */
    private boolean audioBound;
    private boolean audioCacheBound;
    private boolean audioBinding;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuVisible;
    /**
     * Asks for track 0 to start once both a playlist and the service are available; refreshList
     * and onServiceConnected clear it after use, and onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean configurationChanging;
    /**
     * Last text passed to setTrackTitle; it is saved as "StatusText" and compared with the
     * no_track string when the service stops or reports new text.
     */
    private String statusText;
    /**
     * Created in the constructor, so it posts to the looper of the thread that constructs the
     * activity; it moves track-info dialog work onto that thread.
     */
    private final Handler handler;
    /**
     * Rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. It is consumed once, either when the service connects or in refreshList.
     */
    private int autoPlayTrackIndex;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection audioCacheServiceConnection;
    /**
     * Repeatedly runs the runnable built in the constructor, toggling the current-time text while
     * this playlist is paused; the service connection and AudioServiceReceiver start and stop it.
     */
    private BlinkTimer blinkHandler;
    private boolean textBlinkState;
    /**
     * Updates the seek bar and time text and re-posts itself every second for as long as the
     * service reports playing.
     */
    private Runnable progressUpdater;

    /**
     * Sets field defaults and builds the connection, blink and progress callbacks; all of them
     * read and write the activity's fields and look up views, so they are meant to run after
     * onCreate.
     */
    public Radio61829() {
        streamType = PlayerType.STREAM;
        toast = null;
        toolbarColor = -536870913;
        toolbarTextColor = -536870913;
        audioBound = false;
        audioBinding = false;
        shareEnabled = true;
        shareMenuVisible = true;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrackIndex = -1;
        // Binds this screen to AudioService. On connect it refreshes the controls, restarts the
        // paused blink, reconciles the two playlists and performs any pending autoplay.
        audioServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(
					final ComponentName name,
					final IBinder service) {
				// cast the IBinder and get AudioService instance
				final ServiceBinder binder = (ServiceBinder)service;
				// binder.serviceRef supplies the service instance; the later steps check
				// audioService for null before using it.
				audioService = (AudioService)binder.serviceRef.get();
				audioBound = true;
				refreshPlaybackUi();
				// blink the time display while this playlist is paused
				if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
					if (blinkHandler != null) {
						blinkHandler.start();
					}
				}
				// merge current playlist with audio service playlist
				if ((playlist != null) && (audioService != null)) {
					final Playlist currentPlaylist = audioService.getPlaylist();
					if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(false);
					}
					else if (playlist.isSamePlaylist(currentPlaylist)) {
						// replace playlist reference in activity for new version that can have more tracks
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
					// autoPlayTrackIndex takes priority over autoPlayPending, and both are cleared
					// after one use. Unlike refreshList, this path plays without checking whether
					// the service is busy: an intent with AutoPlayTrack 2 starts track 2 as soon
					// as the connection arrives.
					if (autoPlayTrackIndex >= 0) {
						playTrack(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						autoPlayPending = false;
					}
					else {
						if (autoPlayPending) {
							playTrack(0);
							autoPlayPending = false;
						}
					}
				}
			}
			@Override
			public final void onServiceDisconnected(final ComponentName name) {
				// Only the flag is cleared here; the audioService field keeps its value.
				audioBound = false;
			}
        };
        // Connection for AudioCacheService. On connect it opens the shared "audio_cache.dat" store
        // and then loads this screen's "Radio61829_cache.dat" through loadIfNotMissing; on
        // disconnect it clears the bound flag and playlistSource.
        audioCacheServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(
					final ComponentName name,
					final IBinder service) {
				// cast the IBinder and get AudioCacheService instance
				final ServiceBinder binder = (ServiceBinder)service;
				audioCacheService = (AudioCacheService)binder.serviceRef.get();
				audioCacheBound = true;
				audioCacheService.open("audio_cache.dat");
				audioCacheService.loadIfNotMissing("Radio61829_cache.dat");
			}
			@Override
			public final void onServiceDisconnected(final ComponentName name) {
				audioCacheBound = false;
				playlistSource = null;
			}
        };
        // Each tick flips the time view. textBlinkState starts false, so the first tick hides the
        // text and sets the flag, the next tick shows it again, and so on. Stop paths set the view
        // back to VISIBLE after stopping the timer so it never stays hidden.
        blinkHandler = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(textBlinkState ? View.VISIBLE : View.INVISIBLE);
					textBlinkState = !textBlinkState;
				}
			}
        });
        textBlinkState = false;
        // A position of -1 from the service shows "0:00". The runnable re-posts itself only while
        // isPlaying() is true, so a pause or stop ends the loop until refreshPlaybackUi posts it
        // again.
        progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						final int position = audioService.getPosition();
						if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.format(position));
						}
						else {
							seekBar.setProgress(position);
							setCurrentTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(this, 1000);
						}
					}
					else {
						final int position = audioService.getPosition();
						if (position != -1) {
							setCurrentTimeText(TimeFormatter.format(position));
						}
						else {
							setCurrentTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							currentTimeView.postDelayed(this, 1000);
						}
					}
				}
			}
        };
    }

    /**
     * Builds the share text for one item. With a title, it appends whichever of artist, album and
     * year are non-empty, comma-separated in parentheses: title "Song", no artist, album "Live",
     * year "1999" gives "Song (Live, 1999)". Remote items then get a space and their URI. Without
     * a title only the URI is used. The result is always wrapped by the listening_to string, even
     * when the description is empty.
     */
    private String describeTrack(final AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            boolean hasArtist = false;
            boolean hasAlbum = false;
            boolean hasYear = false;
            final String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                trackDescription = title;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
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
                    trackDescription += " (";
                    if (hasArtist) {
                        trackDescription += artist;
                        if (hasAlbum) {
                            trackDescription = trackDescription + ", " + album;
                        }
                        if (hasYear) {
                            trackDescription = trackDescription + ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            trackDescription += album;
                            if (hasYear) {
                                trackDescription = trackDescription + ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                trackDescription += year;
                            }
                        }
                    }
                    trackDescription += ")";
                }
                // The URI is appended only on the titled branch; the untitled branch already
                // consists of the URI alone.
                if (item.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            }
            else {
                final String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    trackDescription = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Starts or finishes the storage-permission step for setting a sound. The code and index are
     * parked in the pending fields first, because the answer comes later, in a dialog or in
     * onRequestPermissionsResult. When the permission is already granted (checkSelfPermission
     * returns 0), codes 1, 2 and 3 map to the ringtone, notification and alarm types, and the
     * pending fields are cleared at once.
     */
    private void requestStoragePermissionAndSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale should be shown, a dialog explains the request
            // first. OK asks for the permission using the parked code, while Cancel, back or any
            // other button abandons the flow by resetting both fields to -1.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio61829.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
                }, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
                });
            }
            else {
                // The result arrives in onRequestPermissionsResult under the same request code,
                // which reads the track index from pendingTrackIndex.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        }
        else {
            switch (requestCode) {
            case 1:
                // ringtone
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                // notification
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                // alarm
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load "Radio61829_playlist.json", passing
     * fileAgeMaxMillis as the maximum-age extra. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(final long fileAgeMaxMillis) {
        final Intent loadIntent = new Intent("quavonix.arabic.ws.Radio61829.PlaylistManager.action.LOAD", null, this, Radio61829_PlaylistManager.class);
        loadIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61829_playlist.json");
        loadIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", fileAgeMaxMillis);
        startService(loadIntent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing by back or an outside touch goes to the separate cancel listener.
     */
    private void showPermissionDialog(final String messageText, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener onCancelListener) {
        final AlertDialog dialog = (new AlertDialog.Builder(this)).setMessage(messageText).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(onCancelListener).create();
        dialog.show();
    }

    /**
     * Fills the track-info fields and swaps the progress dialog for the info dialog. The work is
     * posted through handler, so the dialog calls run on the handler's thread whatever thread
     * reports the result. Null stats, or stats that are the StreamStats.empty() instance (compared
     * by reference), leave only the item title. Otherwise the song title follows two line
     * separators, and trackInfoShoutcast lists status, listeners, peak, maximum and bitrate, one
     * per line.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats) {
        // Clearing these first marks the fetch as finished, so a later cancel of the progress
        // dialog finds no task to cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					if ((stats == null) || (stats == StreamStats.empty())) {
						trackInfoTitle = item.title;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoShoutcast = "";
					}
					else {
						final String separator = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						if (stats.getSongTitle().length() > 0) {
							trackInfoTitle += separator;
							trackInfoTitle += separator;
							trackInfoTitle += stats.getSongTitle();
						}
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoShoutcast = getString((stats.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, new Object[] { stats.currentListeners, stats.uniqueListeners }) + separator + getString(R.string.metadata_peak_listeners, new Object[] { stats.peakListeners }) + separator + getString(R.string.metadata_max_listeners, new Object[] { stats.maxListeners }) + separator + getString(R.string.metadata_bitrate, new Object[] { stats.bitrate });
					}
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBad(item.uri);
				}
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, which may
     * be the same object. It stores the mode's name under "PLAYLIST_MODE" in the player
     * preferences and shows the toast only when text is given; the options menu passes null for a
     * silent change.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode playlistMode, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = playlistMode;
        }
        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern as setPlaylistMode, for repeat: the service is told through setRepeatMode, the
     * activity's playlist gets the field, and the name is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * @param url The URL to check
     * @return True if the URL is not null and differs from the one last recorded as bad.
     */
    private boolean differsFromLastBad(final String url) {
        // onPrepareDialog uses this to skip a new fetch for a stream URL that failed last time; a
        // null URL counts as not differing, so it also takes the no-fetch branch.
        return ((url != null) && !url.equals(lastBadHtml));
    }


    /**
     * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult then continues with the storage step
     * using the parked code and index. Any other answer clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:quavonix.arabic.ws"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
        }, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
        });
    }

    /**
     * Empty or null messages are ignored. The toast is made once with empty text and then reused,
     * so every call shows the latest message.
     */
    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
     * and the item is not a live stream, and, for the ringtone type only, that the device has
     * telephony. Each failure shows a long toast naming the problem. If all checks pass, the item,
     * the playlist folder and the type are handed to SetRingtoneService.
     */
    private void setAsRingtone(final int itemIndex, final int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        // Environment.MEDIA_MOUNTED is the string "mounted", so storage that is mounted read-only
        // fails this test.
        if ("mounted".equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("quavonix.arabic.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is found lazily because onStop clears currentTimeView; a layout without
     * time_current makes the call do nothing.
     */
    private void setCurrentTimeText(final String format) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(format);
        }
    }

    /**
     * A toolbarColor of -1 asks for the toolbar theme's text colour; if the theme attribute is
     * missing, the previous toolbarColor stays. toolbarTextColor starts from that colour and is
     * replaced by the theme's selected colour when a theme exists. Only toolbarColor is applied
     * below: it tints the play, pause and stop icons and colours the title and time text.
     */
    private void applyThemeColors(final int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        }
        else {
            this.toolbarColor = toolbarColor;
        }
        toolbarTextColor = this.toolbarColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTextColor = ThemeUtils.getSelectedColor(ThemeUtils.getThemeStyle(this, toolbarTheme), this.toolbarColor);
        }
        final ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.toolbarColor);
        }
        final TextView timeTextView = (TextView)findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(this.toolbarColor);
        }
        final ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The pause button shows only when the service is playing and holds the same playlist as this
     * screen. playing=true with another playlist still shows play, so the controls reflect this
     * playlist only.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean thisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(thisPlaylist ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(thisPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stores the text in statusText before displaying it, so the title survives recreation and the
     * receiver can test for the no_track text even when the view is missing.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Moves the playlist cursor, then starts the track only if the adapter has an item at that
     * index and the service is known. The service receives this playlist with autostart off, plus
     * a play intent carrying TRACK_INDEX. trackTitleView is cleared so that refreshPlaybackUi,
     * which sets the title only when that field is null, reads the new now-playing text. An
     * unbound service is bound now, and onServiceConnected refreshes the UI.
     */
    private void playTrack(final int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(itemIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", itemIndex);
            startService(playIntent);
            trackTitleView = null;
            if (!audioBound) {
                audioBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // audio service is already bound: refresh UI for playlist
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for toasts. Any other value
     * throws IllegalArgumentException, so callers must pass only those constants.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int nameResourceId = 0;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
            nameResourceId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameResourceId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            nameResourceId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResourceId);
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A skeleton
     * playlist is handed over first as the loaded playlist, with this path, the current shuffle
     * mode, repeat OFF and this class as owner. The EXPAND intent then names the resource arrays
     * and the JSON file and asks for a save after expanding. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("quavonix.arabic.ws.Radio61829.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio61829_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio61829/radio_playlist_347786_271569_61829";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio61829_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio61829_track_files);
        expandIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio61829_track_titles);
        expandIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio61829_track_descriptions);
        expandIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio61829_track_types);
        expandIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61829_playlist.json");
        expandIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row that savePlaybackState stored as "listIndex". It returns at once when onCreate has not
     * yet set recyclerView.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio61829));
        }
        else {
            final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            // scroll to the last saved list position
            final int row = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(row);
            }
        }
        // Autoplay starts only when the service is stopped, or is paused on a different
        // playlist. autoPlayTrackIndex is consumed either way. The trailing reset of
        // autoPlayPending runs only when one of the two autoplay branches was taken.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                // For example, with autoPlayTrackIndex 3 and the service paused on this same
                // playlist, nothing plays, yet the index is still set to -1 and autoPlayPending is
                // cleared.
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Private preferences file holding the shuffle and repeat mode names written by
     * setPlaylistMode and setRepeatMode.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("quavonix.arabic.ws.AudioActivity", MODE_PRIVATE);
    }

    /**
     * mode starts null, so the first check always passes. The result is the activity playlist's
     * mode, else the service's mode, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row as "listIndex", using 0 when none is fully visible. It
     * also saves the playlist's playback state name and current index, all into this activity's
     * private preferences. Nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int top = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == RecyclerView.NO_POSITION) {
                top = 0;
            }
            final SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", top);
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
     * True whenever the service holds the same playlist as this screen, whether it is playing,
     * paused or stopped; the UI and the audio receiver use it to ignore other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API level 23 there is no runtime write-settings permission, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE makes this false; a missing manager is
     * treated as having telephony. The result hides and blocks the ringtone option on devices
     * without a phone.
     */
    private boolean hasTelephony() {
        boolean result = true;
        final TelephonyManager tm = (TelephonyManager)getSystemService("phone");
        if ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            result = false;
        }
        return result;
    }

    /**
     * With the menu item present, its action view is expanded as the busy indicator and
     * progressStarted stays false. Without it, progressStarted becomes true, so
     * onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean needRefresh = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needRefresh = false;
        }
        progressStarted = needRefresh;
    }

    /**
     * Collapses the action view if the item exists and always clears the deferred flag, so a menu
     * rebuilt later does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStarted = false;
    }

    /**
     * Updates UI to indicate current track when service becomes bound
     */
    private void refreshPlaybackUi() {
        // Does nothing unless the service holds this playlist. With a current track, it sets the
        // title only when trackTitleView is null, shows the position ("0:00" for -1) and, when
        // playing, schedules progressUpdater one second later. Without a track it shows "0:00".
        // The play/pause buttons are updated in both cases.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                String titleText = null;
                if (trackTitleView == null) {
                    titleText = audioService.getNowPlayingText();
                    setTrackTitle(titleText);
                }
                final int position = audioService.getPosition();
                setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager as its loaded playlist and asks it to write
     * "Radio61829_playlist.json"; completion arrives as a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("quavonix.arabic.ws.Radio61829.PlaylistManager.action.SAVE", null, this, Radio61829_PlaylistManager.class);
        saveIntent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61829_playlist.json");
        // the loaded playlist is the playlist to save
        Radio61829_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Negative positions are ignored; any other tap starts that track.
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
     * Each menu item's group id encodes the action and its item id the row position;
     * onContextItemSelected decodes both. Track info is offered only when the row has an item, and
     * ringtone only when enabled and the device has telephony. Notification, alarm and share each
     * appear only when enabled.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            final AudioItem selectedItem = playlist.getItem(position);
            final int ringtoneSubYarn = 1;
            final int notificationSub = 2;
            final int alarmSub = 3;
            final int shareSub = 4;
            final int cancelCacheSub = 6;
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(cancelCacheSub, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(ringtoneSubYarn, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(notificationSub, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(alarmSub, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(shareSub, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio61829_activity_title);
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
        // Class names of possible parent screens, read from the activity_000_classes array.
        final String[] parentNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentNames;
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
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 is the return from the write-settings screen opened by
        // requestWriteSettingsPermission. If writing is now allowed and a pending request
        // survives, the flow continues with the storage step; otherwise the pending state is
        // dropped. handled stays false, so the superclass also sees every result.
        boolean handled = false;
        switch (requestCode) {
        case 50:
            // returning from permission required by request to change settings
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop talk to the service through
     * start intents. Previous and next do the same when the service holds this playlist; otherwise
     * they only move this playlist's cursor and redraw the list. The shuffle and repeat indicators
     * toggle modes and show a toast.
     */
    @Override
    public void onClick(final View whichView) {
        if (whichView == null) {
            return;
        }
        final int buttonId = whichView.getId();
        if (buttonId == R.id.play) {
            // Play hands this playlist to the service and starts its current index, or index 0
            // without a playlist; with no service the click is ignored.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            else {
                return;
            }
        }
        else {
            if (buttonId == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else {
                if (buttonId == R.id.stop) {
                    if (audioService != null) {
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                else {
                    if (buttonId == R.id.prev) {
                        if (isPlayingThisPlaylist()) {
                            final Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                            startService(previousIntent);
                        }
                        else {
                            if (playlist != null) {
                                playlist.previous();
                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    else {
                        if (buttonId == R.id.next) {
                            if (isPlayingThisPlaylist()) {
                                final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                startService(nextIntent);
                            }
                            else {
                                if (playlist != null) {
                                    // The local step uses MANUAL as the advance reason; neither
                                    // local path starts playback.
                                    playlist.next(Playlist.AdvanceReason.MANUAL);
                                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        else {
                            if (buttonId == R.id.indicator_shuffle) {
                                // toggle playlist play mode
                                final Playlist.ShuffleMode mode = getPlaylistMode();
                                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                }
                                else {
                                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                }
                            }
                            else {
                                if (buttonId == R.id.indicator_repeat) {
                                    // toggle repeat mode
                                    Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                                    switch (mode) {
                                    case ALL_TRACKS:
                                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                        break;
                                    case OFF:
                                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                        break;
                                    case ONE_TRACK:
                                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the row position and the group id the action. Groups 1, 2, 3, 4 and 6 are
        // the ones onCreateContextMenu adds; groups 11 to 19 are handled in the nested switch, and
        // unknown groups go to the superclass. Most paths end by returning true.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        final int subMenu = item.getGroupId();
        final int ringtoneSub = 1;
        final int notificationSub = 2;
        final int alarmSub = 3;
        final int shareSub = 4;
        final int cancelCacheSub = 6;
        final int playCachedNowSub = 11;
        final int cacheNowSub = 12;
        final int cancelCacheNowSub = 13;
        final int tapSub = 14;
        final int longTapSub = 15;
        final int pauseNowSub = 16;
        final int stopNowSub = 17;
        final int resetToBeginningSub = 18;
        final int deleteCachedFileSub = 19;
        Intent shareInfoIntent = null;
        switch(subMenu) {
        // Setting a sound needs the write-settings permission first and storage second, so
        // canWriteSettings picks which step to start, and request codes 1, 2 and 3 carry the type
        // through both steps. A disabled option falls through to return true.
        case ringtoneSub:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(1, position);
                }
                else {
                    requestWriteSettingsPermission(1, position);
                }
                return true;
            }
            break;
        case notificationSub:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(2, position);
                }
                else {
                    requestWriteSettingsPermission(2, position);
                }
                return true;
            }
            break;
        case alarmSub:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(3, position);
                }
                else {
                    requestWriteSettingsPermission(3, position);
                }
                return true;
            }
            break;
        case shareSub:
            // Shares the row's description through ACTION_SEND as plain text; when no intent was
            // built, the failure has already been shown in a toast.
            if (shareEnabled) {
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        String shareTextText = describeTrack(selectedItem);
                        if (shareTextText.length() == 0) {
                            shareTextText = getString(R.string.listening_to, new Object[] { ColorUtils.getColorName(this, accentColor) });
                        }
                        shareInfoIntent = new Intent(Intent.ACTION_SEND);
                        shareInfoIntent.setType("text/plain");
                        shareInfoIntent.putExtra(Intent.EXTRA_TEXT, shareTextText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareInfoIntent != null) {
                    startActivity(shareInfoIntent);
                    return true;
                }
            }
            break;
        // Group 6 opens the track-info progress dialog; onPrepareDialog for id 3 then starts the
        // fetch for pendingTrackInfoItem.
        case cancelCacheSub:
            // track info
            if (playlist != null) {
                final AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingTrackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            break;
        default:
            switch(subMenu) {
            case tapSub:
            case longTapSub:
                // tap or double-tap: play selected track
                playTrack(position);
                break;
            // Each cache action uses the bound cache service when present and otherwise sends an
            // intent to AudioCacheService; all of them return true, even when the item is missing.
            case cancelCacheNowSub:
                if ((playlist != null) && (audioCacheService != null)) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                return true;
            case cacheNowSub:
                if ((playlist != null)) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams are queued; the fallback
                    // intent asks for a download without autoplay.
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(selectedItem.uri);
                            return true;
                        }
                        else {
                            final Intent queueIntent = new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("quavonix.arabic.ws.extra.FROM_URI", selectedItem.uri);
                            queueIntent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", false);
                            startService(queueIntent);
                            return true;
                        }
                    }
                }
                return true;
            // Downloads the item and plays it when done. The play intent carries the track index,
            // playlist id, manager action prefix, optional title and a PendingIntent that reloads
            // the playlist file. Each PendingIntent gets a fresh request code from
            // RequestCodes.next, because PendingIntents that differ only in extras are otherwise
            // treated as the same one.
            case playCachedNowSub:
                if ((playlist != null)) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        final int statusCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String selectedTitle = selectedItem.title;
                        final Intent intent = new Intent("quavonix.arabic.ws.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", position);
                        intent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio61829_PlaylistManager.getActionPrefix());
                        if ((selectedTitle != null) && !selectedTitle.isEmpty()) {
                            intent.putExtra("quavonix.arabic.ws.extra.TITLE", selectedTitle);
                        }
                        final Intent loadIntent = Radio61829_PlaylistManager.createLoadIntent(this, "Radio61829_playlist.json");
                        final PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        intent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        final PendingIntent pendingIntent = PendingIntent.getService(this, statusCode, intent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                            }
                            else {
                                final Intent autoplayIntent = new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                autoplayIntent.putExtra("quavonix.arabic.ws.extra.FROM_URI", selectedItem.uri);
                                autoplayIntent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", true);
                                autoplayIntent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(autoplayIntent);
                            }
                            break;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                return true;
            // Deletes the cached copy of the row's URI, either directly or through a DELETE intent
            // to the cache service.
            case deleteCachedFileSub:
                if ((playlist != null)) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(selectedItem.uri);
                            return true;
                        }
                        else {
                            final Intent deleteIntent = new Intent("quavonix.arabic.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("quavonix.arabic.ws.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                }
                return true;
            // If the row is the service's current track on this playlist, playback seeks to 0 and
            // its stored cache progress is reset. For other rows only the cache progress is reset,
            // which needs the cache service. The list is redrawn when anything changed.
            case resetToBeginningSub:
                if ((audioService != null) && (playlist != null)) {
                    boolean needUpdateList = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // rewind the current track to the beginning
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        needUpdateList = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            needUpdateList = true;
                        }
                    }
                    if (needUpdateList) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Stop and pause act only on the row that is the service's current track on this
            // playlist; other rows return true without any effect.
            case stopNowSub:
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // stop playback without changing the user's ability to start playback
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                return true;
            case pauseNowSub:
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // pause/resume playback without changing the user's ability to start playback
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                return true;
            default:
                return super.onContextItemSelected(item);
            }
            // Reached only by the tap and play-cached paths, since the other cases have already
            // returned.
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Sets up the screen: inflates the control overlay, wires the buttons, prepares the list,
        // restores the saved track-info and menu state, and reads the autoplay extra before
        // obtaining a playlist. If the playlist manager is idle, an expandable playlist is loaded
        // through it and a fixed one is built straight from the resource arrays. If the manager is
        // already busy, its broadcast will supply the playlist, and only the refresh state is
        // restored here.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio61829_activity_title);
        // inflate the overlay layout for music controls
        ViewStub overlayView = (ViewStub)findViewById(R.id.music_controls);
        if (overlayView != null) {
            overlayView.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated layout with its own id instead of giving it the stub's.
            overlayView.setInflatedId(View.NO_ID);
            final View inflatedView = overlayView.inflate();
            if (inflatedView == null) {
                // could not inflate: hide the stub
                overlayView.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = ColorUtils.getAccentColor(this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // restore saved properties
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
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
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // did the activity get invoked with parameters?
        final Intent intent = getIntent();
        if (intent != null) {
            // The autoplay extra is honoured only on a fresh start, so recreation after a rotation
            // does not restart playback.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Radio61829_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio61829_track_types, R.array.Radio61829_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A pending or open track-info view asks for a maximum age of 0. Otherwise a
                // playlist file up to 24*60*60*1000 = 86,400,000 ms (one day) old is accepted.
                final long delay = (showingTrackInfo || gettingTrackInfo) ? 0 : (24 * 60 * 60 * 1000);
                loadPlaylist(delay);
            }
            else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio61829/radio_playlist_347786_271569_61829";
                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio61829_track_files, R.array.Radio61829_track_titles, R.array.Radio61829_track_descriptions, R.array.Radio61829_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            // Here the manager is already loading or expanding. On a fresh start the expandable
            // flag is computed again, while after recreation the saved flag stays. A running
            // expansion restarts the busy indicator.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio61829_track_types, R.array.Radio61829_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio61829_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The content ad loads now and is loaded again when onDelayedAdLoad fires.
        AdHelper.loadContentAd(this, adLayout);
        // save current screen orientation
        final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors for the toolbar theme's colour until onToolbarSwatchReady
        // supplies a real one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2 inflates the track-info layout and keeps it in trackInfoView for
        // onPrepareDialog to fill; its OK and cancel handlers clear showingTrackInfo. Dialog 3 is
        // an indeterminate progress dialog whose cancel stops the running task, forgets the item
        // and removes the dialog, so the next request builds a fresh one.
        switch (id) {
        case 2: {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialog, final int id) {
					showingTrackInfo = false;
				}
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					showingTrackInfo = false;
				}
            }).create();
        }
		case 3: {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return dialog;
		}
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Shows the share item as an always-visible action with its icon when shareMenuVisible is
        // set, and removes it otherwise. The refresh item is kept only while refreshNeeded, and a
        // deferred animation is started now that the item exists.
        boolean handled = false;
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        handled = super.onCreateOptionsMenu(inflater, menu, false);
        return handled;
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout when the superclass signals a delayed ad
        // load.
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info task and clears the pending item and the service reference
        // before the superclass destroys the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handles the options menu. handled stays false for the shuffle items, and for the repeat
        // items when there is no playlist, so those also go to the superclass, whose answer is
        // returned.
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.stop:
            // stop playback without changing the user's ability to start playback
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.share:
            // send an intent so the OS can find a way to share music info
            String shareTextText = "";
            // does the underlying service have a track loaded?
            if ((audioService != null) && audioService.hasCurrentTrack()) {
                // player active: use the currently-cued track
                final String shareSongName = audioService.getNowPlayingText();
                // The service's now-playing text is used unless it is empty or equals the no_track
                // string; a remote current item then appends its URI after a space.
                if ((shareSongName != null) && (shareSongName.length() > 0) && !shareSongName.equals(getString(R.string.no_track))) {
                    shareTextText = getString(R.string.listening_to, new Object[] { shareSongName });
                }
                final AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.isRemote()) {
                    if (shareTextText.length() > 0) {
                        shareTextText += " ";
                    }
                    shareTextText += currentItem.uri;
                }
            }
            else {
                // player not active: use current playlist item
                final int selectedTrackIndex = ((playlist != null) ? playlist.getCurrentIndex() : -1);
                if (selectedTrackIndex != -1) {
                    shareTextText = describeTrack(playlist.getCurrentItem());
                }
            }
            // When nothing describes a track, the accent colour's name is shared inside the
            // listening_to text.
            if (shareTextText.length() == 0) {
                shareTextText = getString(R.string.listening_to, new Object[] { ColorUtils.getColorName(this, accentColor) });
            }
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareTextText);
            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.goto_current_track:
            // This item only reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // reload playlist
            savePlaybackState();
            // The list position is saved first, so refreshList can scroll back to it once the
            // expanded playlist arrives.
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Persists the list position and the playback cursor each time the screen leaves the
        // foreground.
        super.onPause();
        savePlaybackState();
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs before each showDialog. For id 2 it copies the track-info fields into the kept
        // view, hiding every section whose text is empty. For id 3 it starts the fetch for
        // pendingTrackInfoItem: a stream status task for live streams, an asset task for bundled
        // files, or a file task otherwise. Each route ends by showing dialog 2.
        super.onPrepareDialog(id, dialog);
        // note that view must be looked up again every time
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                }
                else {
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
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                }
                else {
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
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                }
                else {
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
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                }
                else {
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
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after this pass, once the new
                            // description text is in place.
                            sv.post(new Runnable() {
								@Override
								public final void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
                            });
                        }
                    }
                }
                else {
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
        }
        else {
            if (id == 3) {
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    if (item.type.isLiveStream()) {
                        // launch task to get description of stream from URL
                        final boolean proceed = differsFromLastBad(item.uri);
                        if (proceed) {
                            pendingTrackInfoItem = item;
                            final StreamInfoTask.DownloadListener trackInfoListener = new StreamInfoTask.DownloadListener() {
								@Override
								public final void onError(final String url, final int code) {
									// An unreachable page (-1) or one that is no status page (-3)
									// is not fetched again.
									if ((code == -1) || (code == -3)) {
										lastBadHtml = url;
									}
								}
								@Override
								public final void onResult(final StreamStats stats) {
									// onResult goes through showTrackInfo, which also removes the
									// progress dialog and clears the task fields.
									showTrackInfo(item, stats);
								}
                            };
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { item.uri });
                        }
                        else {
                            // URL was the last one recorded as bad
                            showTrackInfo(item, StreamStats.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = item;
                        final TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
							@Override
							public final void onTrackInfo(final TrackInfo info) {
								// The tags fill artist, album and year; an unreadable file (null)
								// leaves them empty. Title and description come from the item.
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(3);
								trackInfoTitle = item.title;
								trackInfoArtist = (info != null) ? info.artist : "";
								trackInfoAlbum = (info != null) ? info.album : "";
								trackInfoYear = (info != null) ? info.year : "";
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
                        };
                        // Bundled assets are opened by a path relative to the playlist folder:
                        // with folder "songs" and URI "a.mp3" the asset "songs/a.mp3" is opened.
                        // An empty or missing folder leaves the URI unchanged.
                        if (item.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                // get path to asset resource
                                final String assetPath = item.uri;
                                String path = assetPath;
                                final String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                final AssetFileDescriptor afd = getAssets().openFd(path);
                                assetInfoTask.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (final IOException e) {
                                // On failure the task and item are cleared, the progress dialog is
                                // removed on the main thread, and the item's own title and
                                // description are shown.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
										@Override
										public final void run() {
											// got an IOException while getting asset
											removeDialog(3);
											showTrackInfo(item, StreamStats.empty());
										}
                                    });
                                }
                            }
                        }
                        else {
                            // Other items are read from their URI string by FileInfoTask, which
                            // reports through the same callback.
                            final FileInfoTask fileInfoTask = new FileInfoTask(trackInfoListener);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else {
                    // handle case when pendingTrackInfoItem is null
                    if (handler != null) {
                        // With no item to describe, the progress dialog is removed and a toast
                        // reports the failure; posting defers this until the current showDialog
                        // call has finished.
                        handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
								Toast.makeText(Radio61829.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
                        });
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
    		final int requestCode,
            final String[] permissions,
            final int[] grantResults) {
        // Completes the storage step: a first grant result of 0 (PERMISSION_GRANTED) sets the
        // sound for pendingTrackIndex, using the type that matches code 1, 2 or 3. Other codes go
        // to the superclass. The pending fields are cleared in every case.
        boolean handled = false;
        switch (requestCode) {
        case 1:
            if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            handled = true;
            break;
        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            handled = true;
            break;
        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            handled = true;
            break;
        }
        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // On return from the background, an expandable playlist is refreshed according to the
        // manager's status. EXPANDED triggers a new expansion, and SAVED triggers a load accepting
        // a file up to one day old; other states leave the playlist alone.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Radio61829_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        // Writes the keys that onCreate reads back. The info dialog's scroll offset is captured
        // only while the dialog is showing and its view exists; otherwise no TrackInfoScrollY is
        // written and onCreate falls back to 0.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            // save this object
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // update class attribute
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStarted);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the audio service with a START intent unless a binding exists or is in progress,
        // and registers the three local receivers once each, a null field meaning not registered.
        // It then refreshes the controls; onStop undoes each step.
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            final Intent playIntent = new Intent("quavonix.arabic.ws.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("quavonix.arabic.ws.broadcast.STATE_CHANGED");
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
            final IntentFilter filter = new IntentFilter("quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quavonix.arabic.ws.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("quavonix.arabic.ws.Radio61829.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.arabic.ws.Radio61829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.arabic.ws.Radio61829.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.arabic.ws.Radio61829.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.arabic.ws.Radio61829.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding. It then
        // cancels the cache sync, unbinds the audio service, and unregisters the receivers,
        // nulling their fields so onStart registers them again. The time and seek views are
        // dropped so they are looked up again, and the refresh animation stops.
        super.onStop();
        if (playlistExpandable && !Radio61829_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound) {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBinding = false;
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
        currentTimeView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int contrastColor) {
        // A swatch of -1 leaves the overlay background as it is; the contrast colour goes to
        // applyThemeColors, where -1 again means the toolbar theme's colour.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            final LinearLayout overlayLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (overlayLayout != null) {
                overlayLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(contrastColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = null;
            action = intent.getAction();
            // Every broadcast is dropped unless the service holds this screen's playlist, so
            // events from another playlist never touch these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("quavonix.arabic.ws.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("quavonix.arabic.ws.extra.STATE");
                intent.getIntExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 0);
                // valueOf throws when STATE is missing or is not a PlaybackState name, so the
                // sender must always supply a valid name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                // Stopped resets the seek bar and time, shows play, stops the blinking with the
                // time left visible, and blanks the title unless it already shows no_track.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkHandler != null) {
                        if (currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                // Preparing shows the now-playing text and the pause button at once, before
                // playback starts, and zeroes the position.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinkHandler != null) {
                        if (currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // Playing restarts the progress loop through refreshPlaybackUi, while Paused
                // starts the blinking time.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinkHandler != null) {
                        if (currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                    break;
                default:
                    break;
                }
                // Every state change, including an unlisted state, redraws the whole list.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("quavonix.arabic.ws.broadcast.POSITION_CHANGED".equals(action)) {
                // Applies the broadcast SEEK_POSITION (0 when absent) to the seek bar if one has
                // been found, and always to the time text.
                if (seekBar != null) {
                    final int milestone = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(milestone);
                    setCurrentTimeText(TimeFormatter.format(milestone));
                }
                else {
                    final int milestone = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(milestone));
                }
            }
            else if ("quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text received while the service is
                // stopped becomes blank unless the title currently shows no_track. So a stopped
                // player reporting "Song" blanks a title that shows something else, but replaces a
                // no_track title with "Song".
                String nowPlayingText = intent.getStringExtra("quavonix.arabic.ws.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if ((audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null)) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                // clear the title while stopped
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("quavonix.arabic.ws.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do here
            }
            else if ("quavonix.arabic.ws.broadcast.ERROR".equals(action)) {
                // error was reported by the audio service
                final String errorText = intent.getStringExtra("quavonix.arabic.ws.extra.ERROR_MESSAGE");
                // Error text, when present, replaces the title; a missing message leaves the title
                // unchanged.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = null;
            action = intent.getAction();
            // A loaded playlist replaces this screen's playlist, merges with the service, rebuilds
            // the list and is saved back.
            if ("quavonix.arabic.ws.Radio61829.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlist was loaded: merge with current playlist
                boolean playlistSame = false;
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or holds the same one as the old field, and always false without a
                // service, which keeps the later setPlaylist call from running on null.
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistSame = true;
                }
                // A loaded playlist always starts with repeat OFF and inherits the current shuffle
                // mode.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist loadedPlaylist = Radio61829_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // use loaded playlist for ongoing audio service
                    do {
                        if ((audioService == null) || (playlist == null)) {
                            break;
                        }
                        final Playlist basePlaylist = audioService.getPlaylist();
                        if (basePlaylist != null) {
                            Playlist.prepare();
                            if (!basePlaylist.isEqualTo(playlist)) {
                                if (!basePlaylist.isSamePlaylist(playlist)) {
                                    break;
                                }
                                // get current index from playlist
                                int currentIndex = basePlaylist.getCurrentIndex();
                                if ((currentIndex == -1) || !AudioItem.areSame(basePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                                    // get the current track from audio service
                                    final AudioItem currentItem = audioService.getCurrentItem();
                                    // get index of same track in selected playlist
                                    if (currentItem != null) {
                                        currentIndex = playlist.indexOf(currentItem);
                                        if (currentIndex == -1) {
                                            // not found by exact key: try matching URL
                                            currentIndex = playlist.indexOfUri(currentItem.uri);
                                        }
                                    }
                                    else {
                                        currentIndex = -1;
                                    }
                                }
                                if (playlist.isValidIndex(currentIndex)) {
                                    playlist.setCurrentIndex(currentIndex);
                                }
                            }
                            // The loaded playlist takes on the service's playback state before the
                            // service switches to it.
                            playlist.playbackState = audioService.getState();
                        }
                        // switch audio service to use new playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    } while (false);
                    // reset list (force adapter replacement)
                    refreshList();
                    // Writes the merged playlist back to the JSON file.
                    savePlaylist();
                    if (playlistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // If the service is paused on this playlist, the time display starts blinking
                    // again.
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        final AudioService.PlaybackState playerState = audioService.getState();
                        if (playerState == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            }
            else if ("quavonix.arabic.ws.Radio61829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was found, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("quavonix.arabic.ws.Radio61829.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same merge as PLAYLIST_LOADED but without the save and the blink restart; the
                // refresh animation stops even when no playlist arrived.
                boolean playlistSame = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistSame = true;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist loadedPlaylist = Radio61829_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // use loaded playlist for ongoing audio service
                    do {
                        if ((audioService == null) || (playlist == null)) {
                            break;
                        }
                        final Playlist basePlaylist = audioService.getPlaylist();
                        if (basePlaylist != null) {
                            Playlist.prepare();
                            if (!basePlaylist.isEqualTo(playlist)) {
                                if (!basePlaylist.isSamePlaylist(playlist)) {
                                    break;
                                }
                                // get current index from playlist
                                int currentIndex = basePlaylist.getCurrentIndex();
                                if ((currentIndex == -1) || !AudioItem.areSame(basePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                                    // get the current track from audio service
                                    final AudioItem currentItem = audioService.getCurrentItem();
                                    // get index of same track in selected playlist
                                    if (currentItem != null) {
                                        currentIndex = playlist.indexOf(currentItem);
                                        if (currentIndex == -1) {
                                            // not found by exact key: try matching URL
                                            currentIndex = playlist.indexOfUri(currentItem.uri);
                                        }
                                    }
                                    else {
                                        currentIndex = -1;
                                    }
                                }
                                if (playlist.isValidIndex(currentIndex)) {
                                    playlist.setCurrentIndex(currentIndex);
                                }
                            }
                            playlist.playbackState = audioService.getState();
                        }
                        // switch audio service to use new playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    } while (false);
                    // reset list (force adapter replacement)
                    refreshList();
                    if (playlistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("quavonix.arabic.ws.Radio61829.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // playlist was saved
            }
            else if ("quavonix.arabic.ws.Radio61829.PlaylistManager.broadcast.ERROR".equals(action)) {
                // try to get error text
                final String statusString = intent.getStringExtra("quavonix.arabic.ws.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // STATUS names a PlaylistStatus, and valueOf throws on any other name. Only
                    // ERROR_EXPANDING changes the UI, by stopping the refresh animation.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = null;
            action = intent.getAction();
            if ("quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("quavonix.arabic.ws.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with playback in the background, then
     * redraws the list if any record changed. radio must be assigned before execute, since
     * doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio61829 radio;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            if ((radio.playlist != null) && (radio.audioCacheService != null)) {
                // Cached files count as present only while storage is readable; queued downloads
                // are resumed only on Wi-Fi.
                final boolean canCache = NetworkState.isCacheAvailable();
                final boolean canQueue = NetworkState.isDownloadAllowed();
                // With a service, each item's record is also checked against playback. Queued
                // records are requeued when downloads are allowed, and PLAYING or STREAMING
                // records of items other than the current track become STOPPED. The current track
                // is marked STREAMING, PLAYING or PAUSED.
                if (radio.audioService != null) {
                    boolean samePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is the comparison
                    // item for isSameAs.
                    AudioItem currentItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = radio.playlist.size();
                    // The loop stops early once the task is cancelled, leaving later items
                    // unchecked.
                    for (int index = 0; (index < itemCount) && !isCancelled(); ++index) {
                        final AudioItem item = radio.playlist.getItem(index);
                        if (item != null) {
                            final String key = item.uri;
                            final boolean selected = item.isSameAs(currentItem);
                            if (radio.audioCacheService.hasItem(key)) {
                                final CacheItem cacheItem = radio.audioCacheService.getItem(key);
                                // A flagged record loses its flag when its file is missing or
                                // storage is unreadable. A DOWNLOADED record gains the flag if its file
                                // exists; otherwise it falls back to NONE.
                                if (cacheItem.flagged) {
                                    final boolean wroteFile = (canCache && (radio.audioCacheService != null) && (cacheItem.filename != null) && (cacheItem.filename.length() > 0) && new File(radio.audioCacheService.getItemPath(cacheItem.filename)).exists());
                                    if (!wroteFile) {
                                        radio.audioCacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean wroteFile = (canCache && (radio.audioCacheService != null) && (cacheItem.filename != null) && (cacheItem.filename.length() > 0) && new File(radio.audioCacheService.getItemPath(cacheItem.filename)).exists());
                                        if (wroteFile) {
                                            radio.audioCacheService.setItemFlag(key, true);
                                        }
                                        else {
                                            radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // canQueue gates only the requeue; live streams and
                                // non-downloadable items are never requeued.
                                if (canQueue && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!samePlaylist || !selected) {
                                        radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status is set from the player even when the item
                            // had no cache record; a stopped player changes nothing here.
                            if (samePlaylist && selected) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; queue and playback states are
                    // left as they are.
                    final int itemCount = radio.playlist.size();
                    for (int index = 0; (index < itemCount) && !isCancelled(); ++index) {
                        final AudioItem item = radio.playlist.getItem(index);
                        if (item != null) {
                            final String key = item.uri;
                            if (radio.audioCacheService.hasItem(key)) {
                                final CacheItem cacheItem = radio.audioCacheService.getItem(key);
                                if (cacheItem.flagged) {
                                    final boolean wroteFile = (canCache && (radio.audioCacheService != null) && (cacheItem.filename != null) && (cacheItem.filename.length() > 0) && new File(radio.audioCacheService.getItemPath(cacheItem.filename)).exists());
                                    if (!wroteFile) {
                                        radio.audioCacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean wroteFile = (canCache && (radio.audioCacheService != null) && (cacheItem.filename != null) && (cacheItem.filename.length() > 0) && new File(radio.audioCacheService.getItemPath(cacheItem.filename)).exists());
                                        if (wroteFile) {
                                            radio.audioCacheService.setItemFlag(key, true);
                                        }
                                        else {
                                            radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (radio.playlist != null) {
                    if (radio.audioCacheService != null) {
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed && (radio.recyclerView != null)) {
                    final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
