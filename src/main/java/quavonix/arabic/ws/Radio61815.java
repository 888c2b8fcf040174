/*
 * Drives a radio-style playlist screen: it builds or loads a playlist, shows it in a RecyclerView,
 * and controls playback through a bound AudioService. Playlists come either directly from resource
 * arrays or from the Radio61815_PlaylistManager service, which loads a saved JSON file or expands
 * the resource arrays and answers with local broadcasts. AudioServiceReceiver and
 * PlaylistManagerReceiver keep the title, time, seek bar and play/pause buttons in step with the
 * service, but only while the service is playing this screen's playlist. Row context menus show
 * track info through a progress dialog and a detail dialog, share a track, start cache downloads,
 * or set a track as a system sound after a chain of permission checks. Lifecycle callbacks bind,
 * register, save and tear down this shared state in matching pairs.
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
 * Receives clicks from the transport buttons, and row taps and context-menu requests from
 * AudioListAdapter, which is constructed with this activity as both listeners in refreshList.
 */
public class Radio61815 extends AndromoActivity 
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate resolves the theme accent colour; the share actions pass it to
     * ColorUtils.getColorName for their fallback text when no track text is available.
     */
    int accentColor = -1;

    /**
     * Set from the palette swatch in onToolbarSwatchReady and used as the background of the
     * music_controls bar.
     */
    private int toolbarColor;
    /**
     * Starting value only; applyToolbarColor replaces it with the toolbar theme's text colour or
     * with the text colour delivered alongside the swatch, then tints the play, pause and stop
     * icons and the title and time texts with it.
     */
    private int controlColor = -536870913;
    /**
     * Derived from controlColor in applyToolbarColor through the theme's selected-colour lookup
     * whenever the toolbar_theme attribute resolves.
     */
    private int controlTint = -536870913;

    /**
     * Mirrors the last text passed to setTrackTitle, is saved in the instance bundle, and is
     * compared with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * Null until playbackConnection connects; almost every control path checks it and otherwise
     * does nothing, and onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * Filled only by cacheConnection; while it is null the download and delete menu actions fall
     * back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    /**
     * Receiver references double as registration markers: onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * All service and playlist-manager broadcasts this screen listens for are registered through
     * this in-process broadcast manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Together with serviceBinding this stops a second bindService call: onStart binds only when
     * both are false, serviceBinding is set before the bind, serviceBound is set when the
     * connection arrives, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheConnected;
    /**
     * Feature switches read by onCreateContextMenu and onContextItemSelected; an action group is
     * offered and acted on only while its switch is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean shareAvailable = true;
    /**
     * Blink phase for the current-time label; each timer tick shows the label when this is true
     * and hides it otherwise, then flips the value.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog for the track info dialog, then filled by onPrepareDialog
     * and read by onSaveInstanceState for the scroll offset.
     */
    private View trackInfoView;

    /**
     * True while the track info dialog is meant to be visible; it is cleared by the dialog's OK
     * button or cancel, saved in the bundle, and makes onCreate request the saved playlist with a
     * max age of 0 instead of one day.
     */
    boolean showingTrackInfo;

    /**
     * The track info fields hold the dialog's contents so a recreated activity can rebuild the
     * same dialog from the bundle without a new lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Non-null while a track info lookup is pending; it is saved as "GettingTrackInfo" so a
     * restored activity knows a lookup was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Kept so the progress dialog's cancel and onDestroy can cancel the running lookup.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last stream URL whose info request failed with one of the error codes the listener checks;
     * volatile so a write from the lookup's error callback is seen by later isNewBadUrl checks,
     * whatever thread made it.
     */
    volatile String lastBadUrl;

    /**
     * When true, refreshList and onServiceConnected start track 0; onCreate sets it to false.
     */
    private boolean autoPlayFirst;
    /**
     * Set when the framework asks for a non-configuration instance and reset in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null whenever that item was
     * removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the options menu existed, so
     * onCreateOptionsMenu can start it once the item is available.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh item stays in the menu; it is set when the playlist can be
     * expanded from resources and is kept across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * Pending system-sound request kept across the permission dialogs and the settings screen:
     * action 1 is ringtone, 2 notification and 3 alarm, with permissionTrack as the row position;
     * -1 in either field means nothing is pending.
     */
    private int permissionRequest = -1;
    private int permissionTrack = -1;

    /**
     * Views are looked up lazily and cached; onStop drops titleView and seekBar, and a null
     * titleView is what lets updatePlaybackUi write the service's now-playing text again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Created while the activity is constructed, so it posts to that thread's looper; lookup
     * callbacks use it to change dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start; it
     * is reset to -1 once it has been used.
     */
    private int autoPlayTrack = -1;
    /**
     * The list this screen displays; it can be replaced by the service's own instance when both
     * describe the same playlist, so they then share current index and state.
     */
    private Playlist playlist;
    private PlaylistLoader pendingDialogTask;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One Toast is reused so a new message replaces the text of the last one instead of queueing
     * another.
     */
    private Toast toast = null;

    // toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // VISIBLE (0) and INVISIBLE (4) alternate; INVISIBLE keeps the label's space, so the
            // controls row does not shift while it blinks.
            if (Radio61815.this.currentTimeView != null) {
                TextView textview;
                int visibility;
                if (Radio61815.this.timeBlinkVisible) {
                    textview = Radio61815.this.currentTimeView;
                    visibility = 0;
                } else {
                    textview = Radio61815.this.currentTimeView;
                    visibility = 4;
                }
                textview.setVisibility(visibility);
                Radio61815.this.timeBlinkVisible = !Radio61815.this.timeBlinkVisible;
            }
        }
    });

    /**
     * Rotation of the default display recorded at creation; -1 means no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Builds the share text for one row. With title "Song", artist "A", no album and year "1999"
     * the inner text is "Song (A, 1999)"; for a remote item a space and the URI are appended, and
     * an item with no title uses its URI alone. The result is always wrapped in the listening_to
     * format, so a null item still yields that format around an empty string.
     */
    private String formatNowPlaying(AudioItem audioitem) {
        String nowPlaying;
        nowPlaying = "";
        if (audioitem != null) {
            String itemTitle = audioitem.title;
            if (itemTitle == null || itemTitle.length() <= 0) {
                String itemUri = audioitem.uri;
                if (itemUri != null && itemUri.length() > 0)
                    nowPlaying = audioitem.uri;
            } else {
                String itemArtist = audioitem.artist;
                String itemAlbum = audioitem.album;
                String itemYear = audioitem.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if (itemArtist != null && itemArtist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                if (itemAlbum != null && itemAlbum.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                if (itemYear != null && itemYear.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;
                // Only the present extras go inside the brackets, joined by ", "; with album "B"
                // alone the result is "Song (B)", and with no extras no brackets are added.
                if (hasArtist || hasAlbum || hasYear) {
                    String withExtras = itemTitle + " (";
                    if (hasArtist) {
                        withExtras = withExtras + itemArtist;
                        if (hasAlbum)
                            withExtras = withExtras + ", " + itemAlbum;
                        if (hasYear)
                            withExtras = withExtras + ", " + itemYear;
                    } else if (hasAlbum) {
                        withExtras = withExtras + itemAlbum;
                        if (hasYear)
                            withExtras = withExtras + ", " + itemYear;
                    } else if (hasYear)
                        withExtras = withExtras + itemYear;
                    itemTitle = withExtras + ")";
                }
                nowPlaying = itemTitle;
                if (audioitem.isRemote()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying = nowPlaying + " ";
                    nowPlaying = nowPlaying + audioitem.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[] {
            nowPlaying
        });
    }

    /**
     * Before API 23 the write-settings right is granted at install, so only newer devices need
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Most UI updates and every broadcast handled by AudioServiceReceiver are gated on this, so
     * this screen does not react to playback started from another playlist.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns true when no TelephonyManager is available or when the phone type is anything other
     * than PHONE_TYPE_NONE (0); setAsRingtone and the context menu use it to allow the ringtone
     * action.
     */
    private boolean isTabletDevice() {
        TelephonyManager telephonymanager;
        return (telephonymanager = (TelephonyManager) getSystemService("phone")) == null
            || telephonymanager.getPhoneType() != 0;
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing maxAge in milliseconds; the
     * outcome arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
     * receiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("quavonix.arabic.ws.Radio61815.PlaylistManager.action.LOAD", null, this,
            Radio61815_PlaylistManager.class);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61815_playlist.json");
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * True for a non-null URI that is not the last URL whose info request failed, so a failed
     * stream is not queried again and gets empty stats instead.
     */
    private boolean isNewBadUrl(String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * Needs the bound cache service to turn the cache file name into a path; a null service or an
     * empty name counts as not available.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) turned into 0, plus the
     * playback state name and current index; refreshList scrolls back to listIndex. commit writes
     * synchronously, so the values are on disk before the activity goes further into the
     * background.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences preferences;
            if ((preferences = getPreferences(0)) != null) {
                SharedPreferences.Editor editor;
                if ((editor = preferences.edit()) != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent;
        intent = new Intent("quavonix.arabic.ws.Radio61815.PlaylistManager.action.SAVE", null, this, Radio61815_PlaylistManager.class);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61815_playlist.json");
        // The playlist itself is handed over through a static setter because the intent only
        // carries the file name, so it must be set before startService for the manager to save the
        // right list.
        Radio61815_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Refuses live streams and, for type 1, devices where isTabletDevice is false; otherwise
     * SetRingtoneService receives the item, the playlist folder and the type. External storage
     * must be mounted before anything else is checked.
     */
    private void setAsRingtone(int trackPosition, int ringtoneType) {
        Intent intent;
        AudioItem item;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackPosition)) {
                    item = playlist.getItem(trackPosition);
                } else {
                    item = null;
                }
                
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                                getSoundTypeName(ringtoneType)
                            }), 1).show();
                    } else if (!isTabletDevice() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("quavonix.arabic.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getSoundTypeName(ringtoneType)
            }), 1).show();
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * The mode is written to both this screen's playlist and the service's playlist, because they
     * can be separate objects, and persisted as PLAYLIST_MODE in the shared audio preferences; an
     * empty or null message shows no toast.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode shufflemode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
        }
        
        // This local variable shadows the field, so the following lines touch only the service's
        // playlist.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
        }
        
        SharedPreferences sharedpreferences = getAudioPreferences();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to the local playlist directly, then
     * is persisted as REPEAT_MODE next to the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }
        
        if (playlist != null) {
            playlist.repeatMode = repeatmode;
        }
        
        SharedPreferences sharedpreferences = getAudioPreferences();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }    
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button code it receives;
     * cancelListener covers back presses and taps outside, which trigger neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this))
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Expanding the refresh action view shows its progress indicator; without a menu item yet,
     * progressWhenReady records the request so onCreateOptionsMenu can replay it.
     */
    private void startRefreshAnimation() {
        boolean waitForMenu;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            waitForMenu = false;
        } else {
            waitForMenu = true;
        }
        
        progressWhenReady = waitForMenu;
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Makes the label visible after stopping the timer, because the last tick may have left it
     * invisible; nothing happens if the label has not been looked up.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(0);
        }
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // brings the service's playlist position in line with a newly loaded playlist and hands it to the service
    private void matchPlaylistToService(Playlist newPlaylist) {
        // Without a service or a new playlist nothing is handed over; when the service has no
        // playlist the new one is given to it directly without adjusting any index.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service still holds this screen's previous playlist only the playback
                // state is copied; if it holds a different playlist altogether the method returns
                // without touching the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only when it points at the item the service is
                    // actually playing; otherwise the current item is looked up in the new list,
                    // first as an item and then by URI. For example, service index 4 with a
                    // different current item found at row 2 makes row 2 current in the new list.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every hand-off of a playlist to the service in this class sets player type 3, the
            // same value the play intents carry.
            audioService.playerType = 3;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio61815_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used when opening the system write-settings screen. If the right
        // is still missing, the pending request is dropped; otherwise the stored action and track
        // resume through setTrackAsSound, which still checks storage permission.
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                permissionRequest = -1;
                permissionTrack = -1;
            } else if (permissionRequest != -1 && permissionTrack != -1) {
                setTrackAsSound(permissionRequest, permissionTrack);
            }
        }
        
        super.onActivityResult(requestCode, resultCode, intent);     
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons act through service intents; prev and next only move the local selection
     * and repaint rows when the service is not playing this playlist, and they show an error when
     * there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is pushed to the service before the play intent so the service
                    // plays this list; the index is the playlist's current one, or 0 when no
                    // playlist exists.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else {
                if (id == R.id.prev) {
                    if (isServicePlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    
                } else if (id == R.id.next) {
                    if (isServicePlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.indicator_shuffle) {
                    if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                } else if (id == R.id.indicator_repeat) {
                    // Each tap moves the cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF;
                    // without a playlist the current mode counts as OFF, so the first tap selects
                    // ONE_TRACK.
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        // onCreateContextMenu puts the row position in each item's id and the action in its group
        // id, so both are read back here.
        int position = menuitem.getItemId();
        
        if (position == -1) {
            return super.onContextItemSelected(menuitem);
        }

        int groupId = menuitem.getGroupId();
        // Group 6 starts a track info lookup: it stores the item and opens dialog 3, whose
        // onPrepareDialog picks and runs the lookup task.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioitem = playlist.getItem(position);
                if (audioitem != null) {
                    audioitem.type.isLiveStream();
                    trackInfoItem = audioitem;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent intent = null;
        boolean changed = false;

        groupSwitch:
        switch (groupId) {
        case 1: 
            // Groups 1 to 3 share one path: with write-settings access the action proceeds,
            // otherwise the user is first sent through requestWriteSettingsPermission, which keeps
            // the action and track pending.
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setTrackAsSound(1, position);
                    return true;
                }
                requestWriteSettingsPermission(1, position);
                return true;
            }
            break;
            
        case 2: 
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setTrackAsSound(2, position);
                    return true;
                }
                requestWriteSettingsPermission(2, position);
                return true;
            }
            break;
            
        case 3: 
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setTrackAsSound(3, position);
                    return true;
                }
                requestWriteSettingsPermission(3, position);
                return true;
            }
            break;
            
        case 4: 
            if (shareEnabled) {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // formatNowPlaying wraps its text in the listening_to format, and the
                        // accent colour name is used when that text is empty.
                        String shareText = formatNowPlaying(item);

                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, new Object[] {
                                    ColorUtils.getColorName(this, accentColor)
                            });
                        }
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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

        default:
            switch (groupId) {
            // Group 11 downloads a non-live, downloadable track and plays it when done: a
            // PendingIntent carrying the play request, the playlist id, the manager prefix, the
            // optional title and a pending load intent is handed to the cache service.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next,
                        // because PendingIntents to the same component that differ only in extras
                        // would otherwise be treated as the same one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("quavonix.arabic.ws.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", position);
                        playIntent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio61815_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("quavonix.arabic.ws.extra.TITLE", title);
                        }
                        // The load intent lets the receiver of the play intent reload this
                        // screen's playlist file before playing position.
                        Intent loadIntent = Radio61815_PlaylistManager.createLoadIntent(this, "Radio61815_playlist.json");
                        playIntent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // With a bound cache service the download is started directly;
                            // otherwise the same request goes to AudioCacheService as a DOWNLOAD
                            // intent with AUTOPLAY and the play PendingIntent attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, service);
                                break;
                            }
                            Intent downloadIntent = new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("quavonix.arabic.ws.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break groupSwitch;

            // Group 12 queues a download without autoplay, using the bound service when present
            // and a DOWNLOAD intent with AUTOPLAY false otherwise.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("quavonix.arabic.ws.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("quavonix.arabic.ws.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break groupSwitch;

            // Group 13 cancels a download and does nothing unless the cache service is bound.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break groupSwitch;

            case 14:
            case 15:
                playTrack(position);
                break;

            // Pause and stop from the menu apply only when the row is the current track of the
            // playlist the service is playing; autostart is turned off first.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break groupSwitch;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break groupSwitch;

            // Group 18 restarts a track: for the service's current track it seeks to 0 and clears
            // the stored progress; for another row it only clears the stored progress, which needs
            // the cache service. Rows are repainted only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break groupSwitch;

            // Group 19 deletes a cached file, through the bound service or through a DELETE intent
            // to AudioCacheService.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("quavonix.arabic.ws.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("quavonix.arabic.ws.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break groupSwitch;

            default:
                return super.onContextItemSelected(menuitem);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        boolean restoringTrackInfo;
        Intent intent;
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio61815_activity_title);

        // The controls are inflated from radio_controls into the music_controls stub; an inflated
        // id of -1 (View.NO_ID) leaves the inflated root with its own id, and the stub is hidden
        // if inflation returns nothing.
        ViewStub viewstub;
        if((viewstub = (ViewStub)findViewById(R.id.music_controls)) != null)
        {
            viewstub.setLayoutResource(R.layout.radio_controls);
            viewstub.setInflatedId(-1);
            if(viewstub.inflate() == null)
                viewstub.setVisibility(8);
        }

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        if(stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);

        // instantiate recycler and set layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(accentColor == -1)
            accentColor = ColorUtils.getAccentColor(this);
        
        // A saved bundle restores track info, status text and menu flags; a saved in-flight item
        // also counts as restoring track info so the playlist is not requested with the one-day
        // max age.
        if(bundle != null)
        {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            
            lastBadUrl = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            restoringTrackInfo = false;
        }
        
        // automatically selects the autoplay track if set 
        intent = getIntent();
        if(intent != null)
        {
            // The autoplay extra is honoured only on a fresh start, so recreating the activity,
            // for example after rotation, does not start the track again.
            autoPlayTrack = (bundle == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is not already busy, an expandable playlist is loaded from its saved
        // file with a max age of one day (86,400,000 ms), or 0 while track info is shown or being
        // restored; a non-expandable one is built synchronously from the resource arrays and shown
        // at once.
        if(!Radio61815_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio61815_track_types, R.array.Radio61815_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                long maxAge;
                if(!showingTrackInfo && !restoringTrackInfo)
                    maxAge = 86400000L;
                else
                    maxAge = 0L;
                loadPlaylist(maxAge);
            } else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio61815/radio_playlist_347786_271569_61815";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio61815_track_files,
                        R.array.Radio61815_track_titles, R.array.Radio61815_track_descriptions,
                        R.array.Radio61815_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // The manager is already loading or expanding: flags are recomputed only on a fresh
            // start because a restored bundle already holds them, and the refresh animation
            // resumes if an expansion is running.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio61815_track_types, R.array.Radio61815_track_files);
            }
            
            if (Radio61815_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } 
        
        // set stream volume to music 
        setVolumeControlStream(3);
        
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // store display rotation
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();
        // -1 asks applyToolbarColor to take the colours from the toolbar theme until a palette
        // swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            default:
            { 
                return super.onCreateDialog(id);
            }
            
            case 3: // '\003'
            {
                
                // Dialog 3 is the indeterminate "getting track info" progress. Cancelling it
                // cancels the running task, clears the pending item and removes the dialog so it
                // is built fresh next time; with no task running the cancel only dismisses it.
                ProgressDialog progressdialog;
                (progressdialog = new ProgressDialog(this)).setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialoginterface)
                    {
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
                return progressdialog;
            }

            case 2:
            {
                // Dialog 2 shows the track info; its view is kept in trackInfoView so
                // onPrepareDialog can fill it. OK and cancel both clear showingTrackInfo so a
                // recreated activity does not show it again.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialoginterface)
                    {
                        showingTrackInfo = false;
                    }

                }).create();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        
        // Show-as-action value 2 is SHOW_AS_ACTION_ALWAYS, so the share action sits on the toolbar
        // rather than in the overflow.
        if (shareAvailable) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(2);
                if (menuitem != null) {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
            
        } else {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item exists only for expandable playlists; keeping its reference here lets a
        // deferred refresh animation start now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menuinflater, menu, false);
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

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {

        boolean handled;
        switch (menuitem.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh stores the scroll position and playback state, then asks the manager to
            // rebuild the playlist from resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();  
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatAll = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatAll, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                Playlist.RepeatMode repeatOff;
                if (playlist != null) {
                    repeatOff = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatOff, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                Playlist.RepeatMode repeatOne;
                if (playlist != null) {
                    repeatOne = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatOne, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                String shareText; 
                Intent intent;
                shareText = "";
                // Share text prefers the service's now-playing text, skipping it when it is the
                // no_track placeholder, and appends the URI of a remote item; without a current
                // service track it comes from the local playlist's current item, and finally from
                // the accent colour name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, new Object[] {
                                nowPlaying
                        });
                    }
                    AudioItem audioitem = audioService.getCurrentItem();
                    if (audioitem != null && audioitem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioitem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1){
                    shareText = formatNowPlaying(playlist.getCurrentItem());
                }
                
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[] {
                            ColorUtils.getColorName(this, accentColor)
                    });
                }
                
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                
                handled = true;
                break;

            // The shuffle items return false after changing the mode, so the superclass also sees
            // the selection.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaybackOrder(shuffleOff, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
                setPlaybackOrder(shuffleOn, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        
        if (!handled) {
            if(super.onOptionsItemSelected(menuitem))
                return true;
            else
                return false;    
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps listIndex, state and current track in preferences each time the screen
        // leaves the foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            // Each section is shown when its text is non-empty and set to GONE (8), heading and
            // divider included, when it is empty.
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(0);
                    if(artistLine != null)
                        artistLine.setVisibility(0);
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(8);
                    if(artistLine != null)
                        artistLine.setVisibility(8);
                    if(artistText != null)
                        artistText.setVisibility(8);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(0);
                    if(albumLine != null)
                        albumLine.setVisibility(0);
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(8);
                    if(albumLine != null)
                        albumLine.setVisibility(8);
                    if(albumText != null)
                        albumText.setVisibility(8);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(0);
                    if(yearLine != null)
                        yearLine.setVisibility(0);
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(8);
                    if(yearLine != null)
                        yearLine.setVisibility(8);
                    if(yearText != null)
                        yearText.setVisibility(8);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(0);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(0);
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(8);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(8);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(8);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(0);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(0);
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The scroll is posted because the ScrollView has not been laid out yet
                        // during prepare, so scrolling immediately would not keep the saved
                        // offset.
                        final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollview != null)
                            scrollview.post(new Runnable() {

                                @Override
                                public void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        return;
                    }
                } else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(8);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(8);
                    if(descriptionText != null)
                        descriptionText.setVisibility(8);
                }
                return;
            }
        } else
        if(id == 3)
        {
            // Dialog 3 chooses the lookup: live streams use StreamInfoTask unless their URL
            // already failed, assets use AssetInfoTask on an opened descriptor, and any other item
            // uses FileInfoTask on its URI. Every result path removes dialog 3 and opens dialog 2
            // on the handler.
            final AudioItem audioitem = trackInfoItem;
            if(audioitem != null)
            {
                if(audioitem.type.isLiveStream())
                {
                    if(isNewBadUrl(audioitem.uri))
                    {
                        trackInfoItem = audioitem;
                        StreamInfoTask.DownloadListener streamInfoListener = new StreamInfoTask.DownloadListener() {

                            @Override
                            public void onError(String url, int code)
                            {
                                // Only these two error codes mark the URL as bad; any other error
                                // leaves it eligible for another request.
                                if(code == -1 || code == -3)
                                    lastBadUrl = url;
                            }

                            @Override
                            public void onResult(StreamStats streamstats)
                            {
                                showTrackInfo(audioitem, streamstats);
                            }

                        };
                        StreamInfoTask streaminfotask = new StreamInfoTask(streamInfoListener);
                        trackInfoTask = streaminfotask;
                        streaminfotask.execute(new String[] {
                            audioitem.uri
                        });
                        return;
                    }
                    // A stream whose URL has already failed skips the network and shows the item's
                    // own details with empty stats.
                    showTrackInfo(audioitem, StreamStats.empty());
                    return;
                }
                trackInfoItem = audioitem;
                TrackInfoCallback fileInfoListener = new TrackInfoCallback() {

                    @Override
                    public void onTrackInfo(final TrackInfo info)
                    {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if(handler != null)
                            handler.post(new Runnable() {

                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    // Metadata replaces the item's title only when it has a
                                    // non-empty title; artist, album and year become empty strings
                                    // when no info came back.
                                    trackInfoTitle = info != null && info.title.length() > 0 ? info.title : audioitem.title;
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioitem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }

                            });
                    }

                };
                if(audioitem.isAsset())
                {
                    AssetInfoTask assetinfotask = new AssetInfoTask(fileInfoListener);
                    trackInfoTask = assetinfotask;
                    try
                    {
                        String assetUri = audioitem.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        // The playlist folder is prefixed when non-empty: folder "radio" and URI
                        // "a.mp3" open "radio/a.mp3", while a null or empty folder opens the URI
                        // as is.
                        String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetUri : assetUri;
                        assetinfotask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch(IOException ioexception)
                    {
                        // If the asset cannot be opened the dialog still appears, filled by
                        // setTrackInfo with null stats, that is with the item's title and
                        // description only.
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if(handler != null)
                            handler.post(new Runnable() {

                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    setTrackInfo(audioitem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }

                            });
                        return;
                    }
                }
                FileInfoTask fileinfotask = new FileInfoTask(fileInfoListener);
                trackInfoTask = fileinfotask;
                fileinfotask.execute(new String[] {
                    audioitem.uri
                });
                return;
            }
            // A null pending item cannot be looked up, so the progress dialog is removed and an
            // error toast is shown instead.
            if(handler != null)
                handler.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        removeDialog(3);
                        Toast.makeText(Radio61815.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }

                });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        switch(requestCode)
        {
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;

        // Request codes are the action numbers set in setTrackAsSound. An empty result array,
        // which Android sends when the request is interrupted, is treated as a denial.
        case 1: // '\001'
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(permissionTrack, 1);
            break;

        case 2: // '\002'
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(permissionTrack, 2);
            break;

        case 3: // '\003'
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(permissionTrack, 4);
            break;
        }
        // The pending request is cleared after every result, including codes this screen did not
        // start.
        permissionRequest = -1;
        permissionTrack = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an expanded status triggers a new
        // expansion and a saved status reloads the file with the one-day max age.
        if(playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Radio61815_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if(trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing, because otherwise the
        // view's position is not meaningful; the other track info fields are saved either way.
        if(showingTrackInfo && trackInfoView != null)
        {
            View view;
            if((view = trackInfoView.findViewById(R.id.scrollview)) != null)
            {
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
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        // Binding uses the START action with player type 3 and flag 1 (BIND_AUTO_CREATE), so the
        // service is created if it is not running.
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("quavonix.arabic.ws.audio.action.START", null, this, AudioService.class);
            intent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, 1);
        }
        if(audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("quavonix.arabic.ws.broadcast.STATE_CHANGED");
            audioFilter.addAction("quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("quavonix.arabic.ws.broadcast.POSITION_CHANGED");
            audioFilter.addAction("quavonix.arabic.ws.broadcast.TRACK_CHANGED");
            audioFilter.addAction("quavonix.arabic.ws.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("quavonix.arabic.ws.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if(playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("quavonix.arabic.ws.Radio61815.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("quavonix.arabic.ws.Radio61815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("quavonix.arabic.ws.Radio61815.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("quavonix.arabic.ws.Radio61815.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("quavonix.arabic.ws.Radio61815.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        // Refreshes title, time and buttons from the service state; nothing changes unless a
        // service reference is held and it is playing this list.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is saved on leaving only when the manager is not already saving or
        // expanding, so two writes of the same file do not overlap.
        if(playlistExpandable && !Radio61815_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding here pairs with the bind in onStart; clearing both flags lets the next onStart
        // bind again.
        if(serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping cached views makes the next update look them up again and lets updatePlaybackUi
        // rewrite the title.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch colour, in which case the controls bar keeps its background and only
        // the text colour is applied.
        if(swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout linearlayout;
            if((linearlayout = (LinearLayout)findViewById(R.id.music_controls)) != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private void applyToolbarColor(int color)
    {
        // With -1 the theme's text colour is used when toolbar_theme resolves; if it does not
        // resolve, controlColor keeps its previous value.
        if(color == -1)
        {
            int themeId;
            if((themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme)) != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
                controlColor = color;
            }
        } else
        {
            controlColor = color;
        }
        controlTint = controlColor;
        int tintThemeId;
        if((tintThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme)) != 0)
            controlTint = ThemeUtils.getSelectedColor(ThemeUtils.getThemeStyle(this, tintThemeId), controlColor);
        ImageView imageview;
        if((imageview = (ImageView)findViewById(R.id.play)) != null)
            imageview.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        if((imageview = (ImageView)findViewById(R.id.pause)) != null)
            imageview.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        TextView textview;
        if((textview = (TextView)findViewById(R.id.track_title)) != null)
            textview.setTextColor(controlColor);
        if((textview = (TextView)findViewById(R.id.time_current)) != null)
            textview.setTextColor(controlColor);
        if((imageview = (ImageView)findViewById(R.id.stop)) != null)
            imageview.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Records the pending action and track first, so both the permission dialog and the system
     * result callback can find them. With storage permission granted, action 3 maps to sound type
     * 4 (alarm) while 1 and 2 map unchanged; any other action does nothing, and the pending fields
     * are cleared.
     */
    private void setTrackAsSound(int action, int track) {
        permissionRequest = action;
        permissionTrack = track;
    
        // When Android asks for a rationale, a confirm dialog is shown before the request.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                        // The fields are kept, because the result callback still needs the
                        // track. Negative, cancel and any other choice clear the pending request.
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is the stored action, 1 to 3, which
                            // onRequestPermissionsResult maps back to a sound type.
                            ActivityCompat.requestPermissions(Radio61815.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, permissionRequest);
                            break;

                        default:
                            permissionRequest = -1;
                            permissionTrack = -1;
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequest = -1;
                            permissionTrack = -1;
                            break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialoginterface)
                    {
                        permissionRequest = -1;
                        permissionTrack = -1;
                    }

                });
            } else
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, action);
        } else {
            int soundType;
            switch (action) {
            default:
                break;
                
            case 1: 
                soundType = 1;
                setAsRingtone(track, soundType);
                break;
            
            case 2: 
                soundType = 2;
                setAsRingtone(track, soundType);
                break;
            
            case 3: 
                soundType = 4;
                setAsRingtone(track, soundType);
                break;
            }
            
            permissionRequest = -1;
            permissionTrack = -1;
        }
    }

    /**
     * Opens the system write-settings screen for this package; the answer comes back through
     * onActivityResult with request code 50, which resumes the pending action if access was
     * granted.
     */
    private void requestWriteSettingsPermission(final int action, final int track)
    {
        permissionRequest = action;
        permissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent;
                    (intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS")).setData(Uri.parse("package:quavonix.arabic.ws"));
                    startActivityForResult(intent, 50);
                    break;

                default:
                    permissionRequest = -1;
                    permissionTrack = -1;
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    permissionRequest = -1;
                    permissionTrack = -1;
                    break;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialoginterface)
            {
                permissionRequest = -1;
                permissionTrack = -1;
            }

        });
    }

    /**
     * In-flight state is cleared at once, while the dialog swap is posted so it runs on the
     * handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats2)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if(handler != null)
            handler.post(new Runnable() {

                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, stats2);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(item.uri);
                }
            });
    }

    /**
     * StreamStats.empty() is compared by reference, so only real stats build the extended text. A
     * title of "Station" with song "Track X" becomes "Station", two line separators and "Track X";
     * the status line reads online for any non-zero status, followed by current and unique
     * listeners, peak, maximum and bitrate, one per line.
     */
    private void setTrackInfo(AudioItem item, StreamStats stats)
    {
        String shoutcast;
        if(stats != null && stats != StreamStats.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
            shoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + lineSeparator + getString(R.string.metadata_current_listeners, new Object[] {
                    Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)
                }) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[] {
                    Integer.valueOf(stats.peakListeners)
                }) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[] {
                    Integer.valueOf(stats.maxListeners)
                }) + lineSeparator + getString(R.string.metadata_bitrate, new Object[] {
                    Integer.valueOf(stats.bitrate)
                });
        } else
        {
            // Without stats only the title and description are kept and the stream section stays
            // empty, so onPrepareDialog hides it.
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Stream and asset-failure paths carry no artist, album or year, so those sections are
        // hidden in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        // Pause shows only when playback is running for this screen's playlist; otherwise play
        // shows. Exactly one of the two buttons is visible after each call, as far as both are
        // found.
        if (playing && isServicePlayingPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);    
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(0);
            } else {
                pauseButton.setVisibility(8);
            }
        } 
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // fixed settings of this player screen
    private static boolean isPodcastMode() {
        return false;
    }

    private static boolean isLiveRadio() {
        return true;
    }

    private static boolean showsNowPlaying() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Order of precedence is the local playlist's mode, then the service's mode, and SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode playbackOrderStored = null;
        
        if (playbackOrderStored == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            
            playbackOrderStored = Playlist.ShuffleMode.SEQUENTIAL;
        }
        
        return playbackOrderStored;
    }

    /**
     * The manager first receives a seed playlist carrying path, modes and owner class; the intent
     * then supplies the resource array ids and file name and asks for a save after expanding. The
     * result returns as PLAYLIST_EXPANDED or as an ERROR broadcast, both of which stop the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        Intent intent;
        Playlist.PlaylistExpander playlistbuilder;
        intent = new Intent("quavonix.arabic.ws.Radio61815.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Radio61815_PlaylistManager.class);
        playlistbuilder = new Playlist.PlaylistExpander(this);
        playlistbuilder.path = "Radio61815/radio_playlist_347786_271569_61815";
        playlistbuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistbuilder.shuffleMode = getPlaybackOrder();
        playlistbuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistbuilder.ownerClassName = getClass().getName();
        Radio61815_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio61815_track_files);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio61815_track_titles);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio61815_track_descriptions);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio61815_track_types);
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61815_playlist.json");
        intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * A named preferences file holds the shuffle and repeat modes, separate from the per-activity
     * preferences that hold the list position and playback state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("quavonix.arabic.ws.AudioActivity", 0);
    }

    private void refreshList()
    {

        if(recyclerView == null)
        {
            return;
        } else
        {
            // The adapter is created once with this activity as click and context-menu listener;
            // later calls only swap in the current playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio61815));
            } else {
                AudioListAdapter audiolistadapter = (AudioListAdapter)recyclerView.getAdapter();
                if (audiolistadapter != null) {
                    audiolistadapter.setPlaylist(playlist);
                }
            }
            
            SharedPreferences sharedpreferences = getPreferences(0);
            if (sharedpreferences != null) {
                // Restores the row saved by savePlaybackState, defaulting to the top.
                int savedPosition = sharedpreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedPosition);
                }
            }

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Precedence is isStopped() || (isPaused() && !samePlaylist). An autoplay request
                    // starts the track while the service is stopped, or while it is paused on
                    // some other playlist. It never interrupts a paused session of this same list.
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    
                    autoPlayTrack = -1;
                } else {
                    // Without a pending autoplay track and with autoPlayFirst false, this returns
                    // early, before autoPlayFirst is reset.
                    if (!autoPlayFirst) {
                        return;
                    }
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                } 
                
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Position must be valid for the adapter: the item is read through it, and a null item stops
     * before anything is sent. The playlist goes to the service, then a play intent with the
     * index; if the service is not bound yet the same intent is used to bind.
     */
    private void playTrack(int position) {
        int trackIndex = position;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        
        AudioListAdapter audiolistadapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item;
        if (audiolistadapter != null) {
            item = audiolistadapter.getItem(trackIndex);
        } else {
            item = null;
        }
        
        if (item == null) {
            return;
        }
        
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi write the service's
            // now-playing text.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, 1);
                return;
            }
            
            updatePlaybackUi();
        }
    }

    /**
     * Maps 1 to ringtone, 2 to notification sound and 4 to alarm sound; any other value, such as
     * 3, throws IllegalArgumentException, which is why callers turn alarm action 3 into type 4
     * first.
     */
    private String getSoundTypeName(int soundType) {
        
        int nameResId;
        
        if (soundType != 4) {
            switch (soundType) {
            case 1:
                nameResId = R.string.ringtone;
                break;
            
            case 2: 
                nameResId = R.string.notification_sound;
                break;
                
            default: 
                throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(soundType).toString());
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        
        return getString(nameResId);
    }

    private void updatePlaybackUi()
    {
        if(audioService != null && isServicePlayingPlaylist())
        {
            // The title is written only when titleView was dropped, leaving titles set by
            // broadcasts alone. A position of -1 shows "0:00"; while playing, progressRunnable is
            // scheduled one second later and then repeats itself.
            if(audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    String nowPlaying = audioService.getNowPlayingText(); 
                    setTrackTitle(nowPlaying);
                }

                int position = audioService.getPosition();
                String timeText;
                if(position != -1) {
                    timeText = TimeFormatter.format(position);
                } else {
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }

            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Empty or null text is ignored; otherwise the reused toast's text is replaced and it is shown
     * again.
     */
    private void showToast(final String text) {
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

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();  
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each item stores the row position as its id and the action as its group: 6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share. Nothing is added for an invalid position,
        // and the ringtone entry also needs isTabletDevice.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioitem = playlist.getItem(position);

            if (audioitem != null) {
                menu.setHeaderTitle(audioitem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (isTabletDevice()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
                
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
                
            } else
            if("quavonix.arabic.ws.SetRingtoneService.ERROR".equals(action));
        }
    }
    
    /**
     * Handles the manager's answers to load, expand and error requests; PLAYLIST_SAVED needs no
     * action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist playlist;
            String action = intent.getAction();
            if ("quavonix.arabic.ws.Radio61815.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to push the new list to the service is decided before the field is
                // replaced, comparing the service's list with the old one; shuffle mode is also
                // read first, so it comes from the old playlist.
                boolean updateService = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio61815.this.playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                playlist = Radio61815_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio61815.this.playlist = playlist;
                    Radio61815.this.playlist.repeatMode = repeatMode;
                    Radio61815.this.playlist.shuffleMode = shuffleMode;
                    // After the index match the list is shown, saved back to file, given to the
                    // service when it had none or had this playlist, and the time blinks again if
                    // the service is paused on it.
                    matchPlaylistToService(Radio61815.this.playlist);
                    refreshList();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(Radio61815.this.playlist);
                        audioService.playerType = 3;
                    }
                    
                    isPodcastMode();
                    isLiveRadio();
                    updatePlaybackUi();
                    
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    
                    isCacheEnabled();
                }
                return;
            }
            if ("quavonix.arabic.ws.Radio61815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved file falls back to expanding the playlist from
                // resources.
                expandPlaylist();
                return;
            }
            if ("quavonix.arabic.ws.Radio61815.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = false;
                // Same replacement as for a load, but without the save, because the expansion
                // request already asked the manager to save.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio61815.this.playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                playlist = Radio61815_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio61815.this.playlist = playlist;
                    Radio61815.this.playlist.repeatMode = repeatMode;
                    Radio61815.this.playlist.shuffleMode = shuffleMode;
                    matchPlaylistToService(Radio61815.this.playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(Radio61815.this.playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                
                stopRefreshAnimation();
                return;
            }
            if (!"quavonix.arabic.ws.Radio61815.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "quavonix.arabic.ws.Radio61815.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed as a PlaylistStatus name; only ERROR_EXPANDING stops
                // the refresh animation.
                String statusName = intent.getStringExtra("quavonix.arabic.ws.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    
                    switch(status)
                    {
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
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    { 
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }
    
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // The binder exposes the service through serviceRef; only after this point do the
            // control paths that check audioService act.
            audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
            serviceBound = true;
            
            isLiveRadio();
            updatePlaybackUi();
            
            // A paused service playing this playlist resumes the time blink as soon as the
            // connection arrives.
            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service holds a non-empty list that is the same playlist, this screen
                // adopts the service's instance so both share index and state; when it holds an
                // empty or no list it receives this screen's list. A different non-empty list is
                // left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio61815.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio61815.this.playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isCacheEnabled());
                        isCacheEnabled();
                        AudioListAdapter audiolistadapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (audiolistadapter != null) {
                            audiolistadapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(Radio61815.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCacheEnabled());
                }
                isCacheEnabled();
                
                // A pending autoplay track takes precedence over autoPlayFirst, and both are
                // cleared once one of them has been used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentname) {
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // Opens the shared cache index file, then loads this screen's own cache data file.
            audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
            cacheConnected = true;
            audioCacheService.open("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio61815_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentname) {
            cacheConnected = false;
            pendingDialogTask = null;
            isCacheEnabled();
        }
        
    };

    // refreshes the seek bar and current time every second while playing
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {

            if(audioService != null)
            {
                // With a seek bar both it and the time label are updated; -1 puts the bar at -1
                // and shows "0:00". The runnable reposts itself only while playing, so the loop
                // ends once playback pauses or stops.
                if(seekBar != null)
                {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                    return;
                }
                // Without a seek bar only the time label is updated, on the same one-second cycle.
                isLiveRadio();
                int position = audioService.getPosition();
                if(position != -1) {
                    setCurrentTimeText(formatTime(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if(audioService.isPlaying())
                    currentTimeView.postDelayed(progressRunnable, 1000L);
            }
        }
        
    };

    /**
     * Reconciles each playlist row's cache entry with the files on disk and the service state in
     * the background, returning whether anything changed; cancellation is checked before each row,
     * and onPostExecute repaints the list only for a changed, uncancelled pass.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio61815 activity;

        @Override
        protected final Object doInBackground(Object params[]) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Work needs both a playlist and the cache service; without them the result is false.
            if(currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean cacheAvailable = NetworkState.isCacheAvailable();
                boolean connected = NetworkState.isDownloadAllowed();
                if(activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist an empty item is used, so no row
                    // counts as current.
                    AudioItem item = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    changed = false;
                    for(int k = 0; k < itemCount && !isCancelled(); k++)
                    {
                        AudioItem listItem = activity.playlist.getItem(k);
                        if(listItem != null)
                        {
                            String itemUri = listItem.uri;
                            boolean isCurrent = listItem.isSameAs(item);
                            if(activity.audioCacheService.hasItem(itemUri))
                            {
                                CacheItem cacheitem = activity.audioCacheService.getItem(itemUri);
                                // Pinned entries stay pinned only while storage is readable and
                                // the cached file exists. Unpinned downloaded entries are pinned
                                // under the same condition, and otherwise reset to NONE.
                                if(cacheitem.flagged)
                                {
                                    if(!(cacheAvailable && activity.isCachedFileAvailable(cacheitem.filename)))
                                    {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else
                                if(cacheitem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(cacheAvailable && activity.isCachedFileAvailable(cacheitem.filename))
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState itemState = cacheitem.state;
                                // Queued entries are queued again only on Wi-Fi, and never
                                // for live streams or items that cannot be downloaded.
                                if(connected && itemState == CacheItem.CacheState.QUEUED)
                                {
                                    if(listItem.isDownloadable() && !listItem.type.isLiveStream())
                                        activity.audioCacheService.queueDownload(listItem.uri);
                                } else
                                if((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; when the service is
                            // neither, the row is skipped.
                            if(samePlaylist && isCurrent)
                            {
                                CacheItem.CacheState cacheState;
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    else
                                        cacheState = CacheItem.CacheState.PLAYING;
                                } else
                                {
                                    if(!activity.audioService.isPaused())
                                        continue;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(itemUri, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without a service only the pin flags are reconciled, following the same file
                    // checks as above.
                    int itemCount = activity.playlist.size();
                    changed = false;
                    for(int index = 0; index < itemCount && !isCancelled(); index++)
                    {
                        AudioItem listItem = activity.playlist.getItem(index);
                        if(listItem != null)
                        {
                            String itemUri = listItem.uri;
                            if(activity.audioCacheService.hasItem(itemUri))
                            {
                                CacheItem cacheEntry = activity.audioCacheService.getItem(itemUri);
                                if(cacheEntry.flagged)
                                {
                                    if(cacheAvailable && activity.isCachedFileAvailable(cacheEntry.filename))
                                        continue;
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                } else
                                {
                                    if(cacheEntry.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if(cacheAvailable && activity.isCachedFileAvailable(cacheEntry.filename))
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else
            if(activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed;
            changed = (Boolean)result;
            // The adapter is repainted only for an uncancelled pass that changed something, and
            // only while the RecyclerView exists.
            if(!isCancelled() && changed.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter;
                if((adapter = activity.recyclerView.getAdapter()) != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another list's playback cannot change these controls.
            if(!isServicePlayingPlaylist())
                return;
            if("quavonix.arabic.ws.broadcast.STATE_CHANGED".equals(action)) {
                
                String stateName = intent.getStringExtra("quavonix.arabic.ws.extra.STATE");
                intent.getIntExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and resets the time; Stopped resets progress
                // and blanks a title that is not the no_track text; Playing refreshes from the
                // service; Paused shows play and starts the blink. The list is repainted after
                // each state change.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    isPodcastMode();
                    isLiveRadio();
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;
                    
                case Paused:
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                    break;

                default:
                    break;
                }
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            
            if ("quavonix.arabic.ws.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                
                // The seek position extra defaults to 0; without a seek bar only the time label
                // shows it.
                if (seekBar != null) {
                    position = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
                isLiveRadio();
                position = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);
                setCurrentTimeText(formatTime(position));
                return;
            }
            
            if ("quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlaying();
                String nowPlaying = intent.getStringExtra("quavonix.arabic.ws.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; non-empty text is blanked while the
                // service is stopped and the current title is not the placeholder.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            
            if (!"quavonix.arabic.ws.broadcast.TRACK_CHANGED".equals(action)
                    && "quavonix.arabic.ws.broadcast.ERROR".equals(action)) {
                // The error message, when present, replaces the track title.
                action = intent.getStringExtra("quavonix.arabic.ws.extra.ERROR_MESSAGE");
                if(action != null)
                    setTrackTitle(action);
            }
        }
    }

}
