/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService and AudioCacheService,
 * keeping the play/pause controls, the track title and the elapsed time in step with the service's
 * local broadcasts. The playlist is either built at once from four resource arrays or loaded or
 * expanded by the Radio61818_PlaylistManager service. That service's result broadcasts hand the
 * playlist back through its static last-playlist slot. onStart binds the audio service and
 * registers three local receivers, and onStop saves the playlist, cancels the cache task, unbinds
 * and unregisters them, so receiver callbacks run only between those two calls. Ringtone,
 * notification and alarm requests pass through a write-settings step and a storage-permission
 * step, with the pending request kept in two fields until a result arrives. The track info dialog
 * (id 2) is filled by a progress dialog (id 3) that runs a background task for a stream, an asset
 * or a file.
 */
package quavonix.arabic.ws;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for AudioListAdapter, so a tapped or long-pressed row comes back into
 * onItemClick or onCreateContextMenu as a list position.
 */
public class Radio61818 extends AndromoActivity
   implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
   /**
    * Turns AudioService broadcasts into UI updates: state changes switch the play/pause buttons
    * and the blinking elapsed time, position updates move the seek bar and time text, and text and
    * error broadcasts replace the title line.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // Every broadcast, including position and error updates, is dropped unless the bound
         // service is playing this screen's playlist, so playback started from another screen
         // never moves these controls.
         if (!isPlayingThisPlaylist())
            return;

         if ("quavonix.arabic.ws.broadcast.STATE_CHANGED".equals(action))
         {
            // The extra has to name an AudioService.PlaybackState constant: Enum.valueOf throws
            // IllegalArgumentException for an unknown name and NullPointerException when the extra
            // is missing.
            String stateName = intent.getStringExtra("quavonix.arabic.ws.extra.STATE");
            intent.getIntExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 0);
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

            switch (state)
            {
            case Paused:
               // Paused shows the play button and starts the blinker, which toggles the
               // elapsed-time view on and off until playback resumes or stops.
               updatePlayPauseButtons(false);
               if (progressBlinker != null)
                  progressBlinker.start();
               break;

            case Playing:
               // Playing re-syncs the title and time and restarts the one-second progress updater,
               // then forces the time view visible because the blinker may have left it INVISIBLE.
               syncPlaybackUi();
               updatePlayPauseButtons(true);
               if (progressBlinker != null && currentTimeView != null)
               {
                  progressBlinker.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
               }
               break;

            case Preparing:
               // While the next track prepares, the pause button is already offered and the
               // counters reset to 0:00, so the old track's position does not linger during
               // loading.
               if (audioService != null)
                  setTrackTitle(audioService.getNowPlayingText());
               updatePlayPauseButtons(true);
               if (progressBlinker != null && currentTimeView != null)
               {
                  progressBlinker.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
               }
               if (seekBar != null)
                  seekBar.setProgress(0);
               setCurrentTime("0:00");
               break;

            case Stopped:
               // onStop sets seekBar to null, so the view is looked up again here before it is
               // reset.
               if (seekBar == null)
                  seekBar = (SeekBar)findViewById(R.id.seekbar);
               if (seekBar != null)
                  seekBar.setProgress(0);
               setCurrentTime("0:00");
               updatePlayPauseButtons(false);
               if (progressBlinker != null && currentTimeView != null)
               {
                  progressBlinker.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
               }

               // Don't clear the text area if we are displaying an
               // explanatory title (e.g., "No track").
               if (statusText == null || statusText.equals(getString(R.string.no_track)))
                  ;
               else
                  setTrackTitle("");

               break;

            default:
               break;
            }

            // After any state change the whole list is redrawn so that row indicators reflect the
            // new playback state; recyclerView is set in onCreate before any receiver is
            // registered.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("quavonix.arabic.ws.broadcast.POSITION_CHANGED".equals(action))
         {
            // The position extra, 0 when absent, feeds both the seek bar and TimeFormatter in the
            // same units, so the bar and the text always agree.
            if (seekBar != null)
            {
               int position = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
               int position = intent.getIntExtra("quavonix.arabic.ws.extra.SEEK_POSITION", 0);
               setCurrentTime(TimeFormatter.format(position));
            }
         }
         else if ("quavonix.arabic.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            // An empty or missing text becomes the no_track label. When the service is stopped,
            // any other text is blanked instead, unless the title area is empty or already shows
            // no_track, which is the same rule the Stopped case applies.
            String text = intent.getStringExtra("quavonix.arabic.ws.extra.NOW_PLAYING_TEXT");
            if (text == null || text.length() == 0)
               text = getString(R.string.no_track);
            else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
            {
               // See note above:
               if (statusText == null || statusText.equals(getString(R.string.no_track)))
                  ;
               else
                  text = "";
            }
            setTrackTitle(text);
         }
         else if ("quavonix.arabic.ws.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("quavonix.arabic.ws.broadcast.ERROR".equals(action))
         {
            // An error message replaces the title text; a broadcast without a message leaves the
            // title unchanged.
            String text = intent.getStringExtra("quavonix.arabic.ws.extra.ERROR_MESSAGE");
            if (text != null)
               setTrackTitle(text);
         }
      }
   }


   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            ;
         }
         else if ("quavonix.arabic.ws.SetRingtoneService.ERROR".equals(action))
         {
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
    * Receives the playlist manager's results. LOADED and EXPANDED both adopt the playlist left in
    * the manager's static slot, reset repeat to OFF, keep the current shuffle mode and pass the
    * playlist to the service. NOT_LOADED falls back to expanding from resources. ERROR hides the
    * refresh spinner only for expansion failures.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("quavonix.arabic.ws.Radio61818.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before the playlist field is replaced, so it compares the service's list
            // with the old playlist. It is also true when the service has no playlist at all, so
            // an idle service picks up the loaded list.
            boolean isPlayingThis = false;
            if (audioService != null)
               isPlayingThis = (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist));

            Playlist.RepeatMode rmode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode smode = getPlaylistMode();

            // The loaded playlist comes back through the manager's static slot rather than through
            // the broadcast intent; a null slot leaves the current playlist and view untouched.
            Playlist pl = Radio61818_PlaylistManager.getLastPlaylist();

            if (pl != null)
            {
               playlist = pl;
               playlist.repeatMode = rmode;
               playlist.shuffleMode = smode;
               // The service is synced before the view refreshes, so the service's current index
               // and playback state are carried into the new list before rows are drawn from it.
               syncServicePlaylist(playlist);

               refreshPlaylistView();

               // A freshly loaded playlist is saved again, which also puts it back in the
               // manager's static slot.
               savePlaylist();
               if (isPlayingThis)
               {
                  // isPlayingThis can be true only when audioService was non-null, so this
                  // dereference is guarded by the check above.
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               syncPlaybackUi();
               // A paused service restarts the blinker here, because adopting the new list re-ran
               // syncPlaybackUi without touching the blink state.
               if (audioService != null && isPlayingThisPlaylist())
               {
                  if (audioService.getState() == AudioService.PlaybackState.Paused)
                  {
                     if (progressBlinker != null)
                        progressBlinker.start();
                  }
               }
            }
         }
         else if ("quavonix.arabic.ws.Radio61818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No usable saved copy exists, so the playlist is rebuilt by expanding the resource
            // arrays; the result arrives later as PLAYLIST_EXPANDED.
            loadExpandedPlaylist();
         }
         else if ("quavonix.arabic.ws.Radio61818.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean isPlayingThis = false;
            if (audioService != null)
               isPlayingThis = (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist));

            Playlist.RepeatMode rmode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode smode = getPlaylistMode();

            Playlist pl = Radio61818_PlaylistManager.getLastPlaylist();

            if (pl != null)
            {
               playlist = pl;
               playlist.repeatMode = rmode;
               playlist.shuffleMode = smode;
               // Unlike LOADED, this branch does not call savePlaylist, because the expand request
               // already asked the manager to save after expanding.
               syncServicePlaylist(playlist);

               refreshPlaylistView();

               if (isPlayingThis)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            // The refresh spinner is hidden whether or not the expansion produced a playlist.
            hideRefreshAction();
         }
         else if ("quavonix.arabic.ws.Radio61818.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("quavonix.arabic.ws.Radio61818.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String text = intent.getStringExtra("quavonix.arabic.ws.PlaylistManager.extra.STATUS");
            if (text != null)
            {
               // The status string has to name a PlaylistStatus constant or valueOf throws. Only
               // ERROR_EXPANDING changes the UI, by stopping the refresh spinner that
               // loadExpandedPlaylist started.
               PlaylistStatus status = PlaylistStatus.valueOf(text);

               switch (status)
               {
               case ERROR_EXPANDING:
                  hideRefreshAction();
                  break;

               case ERROR_LOADING:
                  break;

               case ERROR_SAVING:
                  break;

               default:
                  break;
               }
            }
         }
      }
   }


   /**
    * Background pass that reconciles each playlist item's cache record with the files on disk and
    * with the track the service is playing. It reads and updates the activity's playlist and cache
    * service through the activity field, which has to be set before execute.
    */
   final class CacheSyncTask extends AsyncTask<Object, Void, Object>
   {
      Radio61818 activity;


      /**
       * Brings the cache states of the playlist items in line with the
       * cached files and with the track that is currently being played.
       */
      @Override
      protected final Object doInBackground(Object... params)
      {
         // Set whenever any item's cache record changes, so onPostExecute redraws the list only
         // when something changed.
         boolean refresh = false;

         // Without both a playlist and a cache service there is nothing to reconcile, and the task
         // returns false.
         if (activity.playlist != null && activity.cacheService != null)
         {
            boolean validMobile = NetworkState.isCacheAvailable();
            boolean validStream = NetworkState.isDownloadAllowed();

            if (activity.audioService != null)
            {
               boolean isPlayingThis = activity.playlist.isSamePlaylist(
                  activity.audioService.getPlaylist());

               // When the service plays another playlist, AudioItem.empty() stands in as the
               // current item, so item-to-current matching below runs against that item instead of
               // the service's track.
               AudioItem current = isPlayingThis ?
                  activity.audioService.getCurrentItem() : AudioItem.empty();

               int n = activity.playlist.size();

               for (int i = 0; i < n; ++i)
               {
                  // Checked at every item so that onStop's cancel(true) ends the pass early
                  // instead of finishing the whole list.
                  if (isCancelled())
                     break;

                  AudioItem item = activity.playlist.getItem(i);
                  if (item == null)
                     continue;
                  String uri = item.uri;
                  boolean isCurrent = item.isSameAs(current);

                  if (activity.cacheService.hasItem(uri))
                  {
                     CacheItem cacheItem = activity.cacheService.getItem(uri);

                     // A flagged (auto-cached) item keeps its flag only while caching is available
                     // and its cached file still exists; otherwise the flag is cleared and the
                     // list is marked for a redraw.
                     if (cacheItem.flagged) // if marked for auto-caching
                     {
                        boolean cacheOK = validMobile && activity.isCachedFileValid(cacheItem.filename);

                        if (cacheOK)
                           ;
                        else
                        {
                           activity.cacheService.setItemFlag(uri, false);
                           refresh = true;
                        }
                     }
                     else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        // A downloaded but unflagged item is flagged when its file is valid, or
                        // reset to NONE when the file is gone or caching is unavailable; either
                        // outcome marks a redraw.
                        boolean cacheOK = validMobile && activity.isCachedFileValid(cacheItem.filename);

                        if (cacheOK)
                           activity.cacheService.setItemFlag(uri, true);
                        else
                           activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        refresh = true;
                     }

                     // The state is read from the cacheItem fetched above, after any flag or
                     // status changes made for it in this pass.
                     CacheItem.CacheState cacheState = cacheItem.state;

                     // Queued items are handed back to the download queue only while downloads are
                     // allowed, and never for live streams or items that are not downloadable.
                     if (validStream &&
                         cacheState == CacheItem.CacheState.QUEUED)
                     {
                        if (item.isDownloadable() && !item.type.isLiveStream())
                           activity.cacheService.queueDownload(item.uri);
                     }
                     else if (cacheState == CacheItem.CacheState.PLAYING ||
                            cacheState == CacheItem.CacheState.STREAMING)
                     {
                        // A PLAYING or STREAMING mark left on a row that is not the service's
                        // current track of this playlist is turned into STOPPED.
                        if (!isPlayingThis || !isCurrent)
                        {
                           activity.cacheService.setItemStatus(uri,
                              CacheItem.CacheState.STOPPED);
                           refresh = true;
                        }
                     }
                  }

                  // The current track's state is taken from the live service: STREAMING or PLAYING
                  // while it plays, PAUSED while paused; a stopped service leaves the record as it
                  // is.
                  if (isPlayingThis && isCurrent)
                  {
                     if (activity.audioService.isPlaying())
                     {
                        if (activity.audioService.isStreaming())
                        {
                           activity.cacheService.setItemStatus(uri,
                              CacheItem.CacheState.STREAMING);
                        }
                        else
                        {
                           activity.cacheService.setItemStatus(uri,
                              CacheItem.CacheState.PLAYING);
                        }
                        refresh = true;
                     }
                     else if (activity.audioService.isPaused())
                     {
                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                        refresh = true;
                     }
                  }
               }
            }
            else
            {
               // Without the audio service only the flag and DOWNLOADED checks run; no play-state
               // marks are set or cleared.
               int n = activity.playlist.size();

               for (int i = 0; i < n; ++i)
               {
                  if (isCancelled())
                     break;

                  AudioItem item = activity.playlist.getItem(i);
                  if (item == null)
                     continue;
                  String uri = item.uri;

                  if (activity.cacheService.hasItem(uri))
                  {
                     CacheItem cacheItem = activity.cacheService.getItem(uri);

                     if (cacheItem.flagged) // if marked for auto-caching
                     {
                        boolean cacheOK = validMobile && activity.isCachedFileValid(cacheItem.filename);

                        // A valid flagged file needs no change, and continue skips the refresh
                        // flag so unchanged rows do not trigger a redraw.
                        if (cacheOK)
                           continue;

                        activity.cacheService.setItemFlag(uri, false);
                     }
                     else
                     {
                        // Only DOWNLOADED records are revisited here; every other state is left
                        // untouched.
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                           continue;

                        boolean cacheOK = validMobile && activity.isCachedFileValid(cacheItem.filename);

                        if (cacheOK)
                           activity.cacheService.setItemFlag(uri, true);
                        else
                           activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                     }
                     refresh = true;
                  }
               }
            }
         }
         else if (activity.playlist != null)
         {
            AudioCacheService cacheService = activity.cacheService;
         }

         // Boxed to fit the task's Object result type; onPostExecute casts it back.
         return new Boolean(refresh);
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Object result)
      {
         // doInBackground returns a Boolean on every path, so this cast holds.
         Boolean refresh = (Boolean)result;

         // Runs on the main thread, so the adapter can be notified directly; a cancelled task
         // leaves the list as it is.
         if (!isCancelled() && refresh.booleanValue() == true)
         {
            if (activity.recyclerView != null)
            {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
         }
      }
   }

   private static boolean defaultEnabled = true;

   private AudioServiceReceiver audioReceiver;
   private CacheSyncTask cacheTask;
   private PlaylistManagerReceiver playlistReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private LocalBroadcastManager broadcastManager;

   private AudioService audioService;
   private AudioCacheService cacheService;
   /**
    * audioBound is true between onServiceConnected and unbinding or disconnection; bindRequested
    * stops onStart from binding a second time while a first bind is still pending. onStop resets
    * both.
    */
   private boolean audioBound = false;
   private boolean bindRequested = false;
   private boolean cacheBound;
   /**
    * Remembers that the refresh spinner should start once the refresh menu item exists; it is
    * saved across recreation so a rotation during expansion keeps the spinner.
    */
   private boolean progressActive;
   /**
    * With these defaults the context menu offers track info and share entries but no ringtone,
    * notification or alarm entries.
    */
   private boolean shareAllowed = true;
   private boolean shareMenuVisible = true;
   private boolean notificationAllowed = false;
   private boolean ringtoneAllowed = false;
   private boolean alarmAllowed = false;

   /**
    * -1 means not yet resolved; onCreate fills it from ColorUtils, and the share action uses its
    * color name as fallback message text.
    */
   int accentColor = -1;

   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;

   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType streamMode = PlayerType.STREAM;

   /**
    * Display rotation recorded at creation; -1 until then.
    */
   private int lastRotation = -1;
   /**
    * True while the track info dialog is up; saved across recreation and cleared by its OK button
    * or by cancelling it.
    */
   boolean showingTrackInfo;
   /**
    * Last text written to the title area. It is saved in instance state and compared with the
    * no_track label to decide whether a stop clears the title.
    */
   private String statusText;
   private View trackInfoView;
   /**
    * The track info strings are filled by applyTrackInfo and by the tag callback and read by
    * onPrepareDialog, which hides a row when its string is null or empty.
    */
   String trackInfoDescription;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoTitle;
   String trackInfoYear;
   String trackInfoShoutcast;
   /**
    * Vertical scroll of the track info dialog, captured in onSaveInstanceState and reapplied after
    * the dialog's text is laid out.
    */
   int trackInfoScrollY;
   /**
    * Item whose information dialog 3 is fetching; it survives recreation, so a pending fetch is
    * started again after a rotation.
    */
   AudioItem gettingTrackItem;
   /**
    * The running info task, cancelled when the progress dialog is cancelled and in onDestroy.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Stream URI of the last status fetch that failed with code -1 or -3; isDifferentHtml refuses a
    * new fetch for that same URI. It is volatile because the stream info listener writes it.
    */
   volatile String lastBadHtml;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Non-null only while the menu has been created with a refresh entry, that is while
    * refreshNeeded is true.
    */
   private MenuItem refreshMenuItem;

   /**
    * True for expandable playlists; decides whether the options menu keeps its refresh entry.
    */
   private boolean refreshNeeded;
   private boolean playlistExpandable;
   /**
    * Request to start track 0 once both the playlist and the service are ready; cleared after one
    * attempt.
    */
   private boolean autoPlayPending;
   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause.
    */
   private boolean configChanging;
   /**
    * Track to auto-play, taken from the launch intent's AutoPlayTrack extra on first creation
    * only; -1 means none, and it is reset to -1 after one attempt.
    */
   private int autoPlayTrack = -1;
   /**
    * The pending ringtone request survives the permission dialogs in these two fields: the code is
    * the context group (1 ringtone, 2 notification, 3 alarm) and the value the row position. Both
    * return to -1 when the request finishes or is refused.
    */
   private int pendingRequestCode = -1;
   private int pendingRequestValue = -1;
   private int toolbarColor;

   /**
    * One Toast is reused, so repeated mode changes replace its text instead of queueing several
    * messages.
    */
   private Toast toast = null;

   /**
    * Shared by all instances; isParentReachable asks it about the "material" parent.
    */
   private static AndromoActivity.ParentChecker themeHelper =
      new AndromoActivity.ParentChecker();

   /**
    * Evaluates to "radio_event".
    */
   private static String analyticsEventName()
   {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Private preferences file holding the PLAYLIST_MODE and REPEAT_MODE entries; it is separate
    * from getPreferences, which stores the list scroll and playback state.
    */
   private SharedPreferences getPrefs()
   {
      return getSharedPreferences("quavonix.arabic.ws.AudioActivity",
         Context.MODE_PRIVATE);
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * Before Android M writing system settings needs no runtime grant, so the result is true; from
    * M on Settings.System.canWrite decides.
    */
   @SuppressLint("NewApi")
   private boolean canWriteSettings()
   {
      boolean ok = true;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         ok = Settings.System.canWrite(this);
      }

      return ok;
   }

   /**
    * Maps a RingtoneManager type to its label for the error toasts; any other type throws, so
    * callers may pass only ALARM, NOTIFICATION or RINGTONE.
    */
   private String ringtoneTypeName(int ringtoneType)
   {
      int rid = 0;

      switch (ringtoneType)
      {
      case RingtoneManager.TYPE_ALARM:
         rid = R.string.alarm_sound;
         break;

      case RingtoneManager.TYPE_NOTIFICATION:
         rid = R.string.notification_sound;
         break;

      case RingtoneManager.TYPE_RINGTONE:
         rid = R.string.ringtone;
         break;

      default:
         throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return getString(rid);
   }

   /**
    * Only a TelephonyManager reporting PHONE_TYPE_NONE makes this false; a missing manager counts
    * as a phone.
    */
   private boolean isPhoneAvailable()
   {
      boolean available = true;
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
         available = false;
      return available;
   }

   /**
    * Responsibility of caller to make sure all necessary permissions
    * have been granted before coming here.
    */
   private void setRingtone(int position, int ringtoneType)
   {
      String text;
      // Checks in order: external storage mounted, a playlist present, a valid row with an item,
      // not a live stream, and a phone for the ringtone type. The first failing check shows its
      // own toast and nothing is started.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         AudioItem item = null;
         Playlist audioList = playlist;
         if (audioList != null)
         {
            // An out-of-range position leaves item null, which leads to the
            // could-not-get-selected-item toast.
            if (audioList.isValidIndex(position))
               item = audioList.getItem(position);
            if (item != null)
            {
               if (item.type.isLiveStream())
               {
                  text = getString(R.string.unable_to_set_live_stream,
                     ringtoneTypeName(ringtoneType));
                  Toast.makeText(this, text, Toast.LENGTH_LONG).show();
               }
               else
               {
                  boolean telephonyAvailable = isPhoneAvailable();
                  // Without telephony only the ringtone type is refused; notification and alarm
                  // sounds still go ahead.
                  if (!telephonyAvailable &&
                     ringtoneType == RingtoneManager.TYPE_RINGTONE)
                  {
                     text = getString(R.string.unable_to_set_ringtone_on_wifi);
                     Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                  }
                  else
                  {
                     // The work runs in SetRingtoneService, which receives the item, the
                     // playlist's asset folder and the ringtone type as extras.
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("quavonix.arabic.ws.SetRingtoneService.AUDIO_FOLDER", audioList.folder);
                     intent.putExtra("quavonix.arabic.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(intent);
                  }
               }
            }
            else
            {
               text = getString(R.string.error_could_not_get_selected_item);
               Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            text = getString(R.string.error_no_playlist);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         text = getString(R.string.unable_to_set_no_external_storage,
            ringtoneTypeName(ringtoneType));
         Toast.makeText(this, text, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Asks the playlist manager to rebuild the playlist from the resource arrays. It puts a
    * playlist built from the expander's path, source, modes and owner into the manager's static
    * slot, sends an EXPAND request with the four array ids and the save filename, and shows the
    * refresh spinner; the result comes back as PLAYLIST_EXPANDED.
    */
   private void loadExpandedPlaylist()
   {
      Intent intent = new Intent("quavonix.arabic.ws.Radio61818.PlaylistManager.action.EXPAND",
         null, getApplicationContext(), Radio61818_PlaylistManager.class);

      Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
      pe.path = "Radio61818/radio_playlist_347786_271569_61818";
      pe.source = Playlist.PlaylistSource.AUTOMATIC;
      pe.shuffleMode = getPlaylistMode();
      pe.repeatMode = Playlist.RepeatMode.OFF;
      pe.ownerClassName = getClass().getName();

      // The slot is filled before the request is started.
      Radio61818_PlaylistManager.setLastPlaylist(pe.build());

      intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILES_RES_ID",
         R.array.Radio61818_track_files);

      intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Radio61818_track_titles);

      intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Radio61818_track_descriptions);

      intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Radio61818_track_types);

      intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME",
         "Radio61818_playlist.json");

      // Asks for a save after expansion, which is why the EXPANDED branch of
      // PlaylistManagerReceiver does not call savePlaylist.
      intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
         true);

      startService(intent);
      updateRefreshAction();
   }

   /**
    * Creates the adapter on first use or hands the current playlist to the existing one, restores
    * the list scroll from the saved listIndex (0 when absent), then runs any one-shot auto-play
    * once a service and a playlist exist.
    */
   private void refreshPlaylistView()
   {
      if (recyclerView == null)
         return;
      if (recyclerView.getAdapter() == null)
         recyclerView.setAdapter(new AudioListAdapter(this, this, this,
            playlist, R.layout.audio_list_row_radio61818));
      else
      {
         AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
         int position = prefs.getInt("listIndex", 0);

         if (layoutManager != null)
            layoutManager.scrollToPosition(position);
      }

      if (playlist == null || audioService == null)
         return;

      // The requested track starts only when the service is stopped, or paused on another
      // playlist, so playback already running is never interrupted; the request is consumed either
      // way.
      if (autoPlayTrack >= 0)
      {
         boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
         if (audioService.isStopped() ||
            (audioService.isPaused() && !isPlayingThis))
         {
            playTrack(autoPlayTrack);
         }

         autoPlayTrack = -1;
      }
      else if (autoPlayPending)
      {
         // Same rule as above for the pending start of track 0.
         boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
         if (audioService.isStopped() ||
            (audioService.isPaused() && !isPlayingThis))
         {
            playTrack(0);
         }
      }
      else
         return;

      // Reached after either auto-play branch, so a pending start is attempted at most once;
      // without any request the method returned above.
      autoPlayPending = false;
   }

   /**
    * Shuffle mode taken from the screen's playlist first, then from the service, and SEQUENTIAL
    * when neither exists.
    */
   private Playlist.ShuffleMode getPlaylistMode()
   {
      Playlist.ShuffleMode smode = null;
      if (smode == null)
      {
         if (playlist != null)
            smode = playlist.shuffleMode;
         else if (audioService != null)
            smode = audioService.getShuffleMode();
         else
            smode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return smode;
   }

   /**
    * With the refresh item present the spinner starts now and nothing stays pending; without it
    * progressActive is set so onCreateOptionsMenu starts the spinner once the menu exists.
    */
   private void updateRefreshAction()
   {
      boolean activate;

      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         activate = false;
      }
      else
         activate = true; // activate when ready

      progressActive = activate;
   }

   /**
    * Collapses the spinner if the item exists and clears the pending flag, so a later menu
    * creation does not restart it.
    */
   private void hideRefreshAction()
   {
      if (refreshMenuItem != null)
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      progressActive = false;
   }

   /**
    * Dialog 2 is the track info alert, whose inflated view is kept in trackInfoView for
    * onPrepareDialog and onSaveInstanceState. Dialog 3 is an indeterminate progress dialog whose
    * preparation starts the info fetch.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      switch (id)
      {
      case 2:
         LayoutInflater inflater = LayoutInflater.from(this);
         trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

         return
            new AlertDialog.Builder(this).
               setTitle(R.string.track_info_dialog_title).
               setView(trackInfoView).
                  setPositiveButton(android.R.string.ok,
                     new DialogInterface.OnClickListener()
                     {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                           // Dismissing by OK or by cancel clears the flag, so the dialog is
                           // neither refilled nor restored after recreation.
                           Radio61818.this.showingTrackInfo = false;
                        }
                     }).
                     setOnCancelListener(new DialogInterface.OnCancelListener()
                     {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                           Radio61818.this.showingTrackInfo = false;
                        }
                     }).
                     create();

      case 3:
         ProgressDialog pdialog;

         pdialog = new ProgressDialog(this);
         pdialog.setMessage(getString(R.string.getting_track_info));
         pdialog.setIndeterminate(true);

         pdialog.setOnCancelListener(
            new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  // Cancelling stops the fetch and removes dialog 3, so the next showDialog(3)
                  // builds and prepares it anew and starts a new fetch.
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     gettingTrackItem = null;
                     removeDialog(3);
                  }
               }
            });

         return pdialog;

      default:
         return super.onCreateDialog(id);
      }
   }

   /**
    * For dialog 2 it copies the track info strings into the view; for dialog 3 it starts fetching
    * information for gettingTrackItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
      case 2:
         // Skipped unless the info is meant to be shown and the view has been inflated by
         // onCreateDialog.
         if (!showingTrackInfo || trackInfoView == null)
            break;

         TextView textView;

         // A missing or empty title shows the track_has_no_title label instead of an empty line.
         textView = (TextView)trackInfoView.findViewById(R.id.title_text);
         if (textView != null)
         {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
               textView.setText(trackInfoTitle);
            else
               textView.setText(getString(R.string.track_has_no_title));
         }

         // Each optional field has a heading, a divider line and a text view that are shown or
         // hidden together: a non-empty artist shows all three, an empty one sets all three to
         // GONE. Album, year, stream stats and description follow the same pattern.
         View lv1 = trackInfoView.findViewById(R.id.artist_heading);
         View lv2 = trackInfoView.findViewById(R.id.artist_line);
         textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
         if (trackInfoArtist != null && trackInfoArtist.length() > 0)
         {
            if (lv1 != null)
               lv1.setVisibility(View.VISIBLE);
            if (lv2 != null)
               lv2.setVisibility(View.VISIBLE);
            if (textView != null)
            {
               textView.setText(trackInfoArtist);
               textView.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (lv1 != null)
               lv1.setVisibility(View.GONE);
            if (lv2 != null)
               lv2.setVisibility(View.GONE);
            if (textView != null)
               textView.setVisibility(View.GONE);
         }

         lv1 = trackInfoView.findViewById(R.id.album_heading);
         lv2 = trackInfoView.findViewById(R.id.album_line);
         textView = (TextView)trackInfoView.findViewById(R.id.album_text);
         if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
         {
            if (lv1 != null)
               lv1.setVisibility(View.VISIBLE);
            if (lv2 != null)
               lv2.setVisibility(View.VISIBLE);
            if (textView != null)
            {
               textView.setText(trackInfoAlbum);
               textView.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (lv1 != null)
               lv1.setVisibility(View.GONE);
            if (lv2 != null)
               lv2.setVisibility(View.GONE);
            if (textView != null)
               textView.setVisibility(View.GONE);
         }

         lv1 = trackInfoView.findViewById(R.id.year_heading);
         lv2 = trackInfoView.findViewById(R.id.year_line);
         textView = (TextView)trackInfoView.findViewById(R.id.year_text);
         if (trackInfoYear != null && trackInfoYear.length() > 0)
         {
            if (lv1 != null)
               lv1.setVisibility(View.VISIBLE);
            if (lv2 != null)
               lv2.setVisibility(View.VISIBLE);
            if (textView != null)
            {
               textView.setText(trackInfoYear);
               textView.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (lv1 != null)
               lv1.setVisibility(View.GONE);
            if (lv2 != null)
               lv2.setVisibility(View.GONE);
            if (textView != null)
               textView.setVisibility(View.GONE);
         }

         lv1 = trackInfoView.findViewById(R.id.shoutcast_heading);
         lv2 = trackInfoView.findViewById(R.id.shoutcast_line);
         textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
         if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
         {
            if (lv1 != null)
               lv1.setVisibility(View.VISIBLE);
            if (lv2 != null)
               lv2.setVisibility(View.VISIBLE);
            if (textView != null)
            {
               textView.setText(trackInfoShoutcast);
               textView.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (lv1 != null)
               lv1.setVisibility(View.GONE);
            if (lv2 != null)
               lv2.setVisibility(View.GONE);
            if (textView != null)
               textView.setVisibility(View.GONE);
         }

         lv1 = trackInfoView.findViewById(R.id.description_heading);
         lv2 = trackInfoView.findViewById(R.id.description_line);
         textView = (TextView)trackInfoView.findViewById(R.id.description_text);
         if (trackInfoDescription != null && trackInfoDescription.length() > 0)
         {
            if (lv1 != null)
               lv1.setVisibility(View.VISIBLE);
            if (lv2 != null)
               lv2.setVisibility(View.VISIBLE);
            if (textView != null)
            {
               textView.setText(trackInfoDescription);
               textView.setVisibility(View.VISIBLE);

               // Scroll after text has been laid out
               final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
               if (scrollView != null)
               {
                  // The scroll is posted so it runs after the new text is laid out; scrolling at
                  // once could clamp to the old content height and lose the restored position.
                  scrollView.post(
                     new Runnable()
                     {
                        @Override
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
            if (lv1 != null)
               lv1.setVisibility(View.GONE);
            if (lv2 != null)
               lv2.setVisibility(View.GONE);
            if (textView != null)
               textView.setVisibility(View.GONE);
         }

         break;

      case 3:
         // Nothing to fetch, for example after a restore without a pending item; the dialog is
         // removed and a toast shown from a posted runnable, so the removal runs after preparation
         // returns.
         if (gettingTrackItem == null)
         {
            if (uiHandler != null)
            {
               uiHandler.post(
                  new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        removeDialog(3);
                        Toast.makeText(Radio61818.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                     }
                  });
            }

            break;
         }

         final AudioItem item = gettingTrackItem;

         if (item.type.isLiveStream())
         {
            // A live stream's status is fetched with StreamInfoTask unless its URI matches the
            // last failed one, in which case the dialog opens at once with empty stats.
            boolean newHtml = isDifferentHtml(item.uri);

            if (newHtml)
            {
               gettingTrackItem = item;
               StreamInfoTask.DownloadListener infoListener = new StreamInfoTask.DownloadListener()
               {
                  @Override
                  public void onError(String url, int code)
                  {
                     // Only codes -1 and -3 record the URL as bad; other errors leave the URI open
                     // for a later fetch.
                     if (code == -1 || code == -3)
                        lastBadHtml = url;
                  }

                  @Override
                  public void onResult(StreamStats stats)
                  {
                     // Results go through showTrackInfo, which clears the task fields and posts
                     // the dialog switch to uiHandler.
                     showTrackInfo(item, stats);
                  }
               };
               StreamInfoTask task = new StreamInfoTask(infoListener);
               trackInfoTask = task;
               task.execute(new String[] { item.uri });
            }
            else
               showTrackInfo(item, StreamStats.empty());
         }
         else
         {
            gettingTrackItem = item;
            // For files and assets the callback first applies the item's own fields, which blanks
            // artist, album and year, and then replaces those three with the file's tags when any
            // were read.
            TrackInfoCallback infoListener = new TrackInfoCallback()
            {
               @Override
               public void onTrackInfo(TrackInfo info)
               {
                  // Called on the main thread: the item's own fields first, then the file's tags.
                  trackInfoTask = null;
                  gettingTrackItem = null;
                  removeDialog(3);
                  // Called with null stats, so the stream stats text is empty and the description
                  // comes from the item.
                  applyTrackInfo(item, null);
                  if (info != null)
                  {
                     trackInfoArtist = info.artist;
                     trackInfoAlbum = info.album;
                     trackInfoYear = info.year;
                  }
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
               }
            };

            // Asset items are opened through AssetFileDescriptor with the playlist folder in
            // front: uri "a.mp3" in folder "x" opens "x/a.mp3"; an empty or null folder uses the
            // uri alone.
            if (item.isAsset())
            {
               AssetInfoTask task = new AssetInfoTask(infoListener);
               trackInfoTask = task;

               try
               {
                  String filename = item.uri;
                  String folder = playlist != null ? playlist.folder : null;
                  if (folder != null && !"".equals(folder))
                     filename = folder + '/' + filename;
                  task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
               }
               catch (IOException e)
               {
                  // If the asset cannot be opened, the dialog still opens, showing only the item's
                  // own fields.
                  e.printStackTrace();
                  trackInfoTask = null;
                  gettingTrackItem = null;

                  if (uiHandler != null)
                  {
                     uiHandler.post(
                        new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              showTrackInfo(item, null);
                           }
                        });
                  }
               }
            }
            else
            {
               // Other items hand their uri to FileInfoTask.
               FileInfoTask task = new FileInfoTask(infoListener);
               trackInfoTask = task;
               task.execute(new String[] { item.uri }); // file path/uri
            }
         }

         break;
      }
   }

   /**
    * A swatch of -1 takes the primary color from the toolbar theme's text color, otherwise the
    * swatch itself; the secondary color is derived from it through the theme's selected color. The
    * primary color then tints the play, pause and stop icons and colors the title and time texts.
    */
   private void applyToolbarColors(int swatchColor)
   {
      ImageView imageView = null;
      TextView textView = null;

      if (swatchColor == -1)
      {
         int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0)
         {
            int rid = ThemeUtils.getThemeStyle(this, toolbarTheme);
            primaryColor = ThemeUtils.getTextColor(rid);
         }
      }
      else
         primaryColor = swatchColor;

      secondaryColor = primaryColor;

      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
         int rid = ThemeUtils.getThemeStyle(this, toolbarTheme);
         secondaryColor = ThemeUtils.getSelectedColor(rid, primaryColor);
      }

      imageView = (ImageView)findViewById(R.id.play);
      if (imageView != null)
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      imageView = (ImageView)findViewById(R.id.pause);
      if (imageView != null)
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      textView = (TextView)findViewById(R.id.track_title);
      if (textView != null)
         textView.setTextColor(primaryColor);

      textView = (TextView)findViewById(R.id.time_current);
      if (textView != null)
         textView.setTextColor(primaryColor);

      imageView = (ImageView)findViewById(R.id.stop);
      if (imageView != null)
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
   }


   /**
    * A toolbar color of -1 leaves the control strip's background alone; the accent goes to
    * applyToolbarColors, which falls back to the theme when it too is -1.
    */
   @Override
   protected void onToolbarSwatchReady(int colorToolbar, int colorAccent)
   {
      if (colorToolbar != -1)
      {
         toolbarColor = colorToolbar;

         LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
         if (layout != null)
            layout.setBackgroundColor(toolbarColor);
      }

      applyToolbarColors(colorAccent);
   }

   /**
    * The share entry is pinned to the action bar when sharing is shown, and removed otherwise. The
    * refresh entry is kept only when refreshNeeded, and a spinner requested before the menu
    * existed is started now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.radio_list_options_menu, menu);

      if (shareMenuVisible)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
         menu.removeItem(R.id.share);

      if (refreshNeeded)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);

         if (progressActive)
            updateRefreshAction();
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }
   
   /**
    * Reloads the content ad into its layout once the delayed ad load fires.
    */
   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      AdHelper.loadContentAd(this, 
         (LinearLayout)findViewById(R.id.contentAdLayout));
   }
   
   /**
    * Code 50 is the return from the system write-settings screen opened by
    * requestWriteSettingsPermission. If the grant is now in place the pending ringtone request
    * resumes at the storage-permission step; otherwise it is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            if (pendingRequestCode != -1 && pendingRequestValue != -1)
               requestRingtonePermission(pendingRequestCode, pendingRequestValue);
         }
         else
         {
            pendingRequestCode = -1;
            pendingRequestValue = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio61818_activity_title);

      // The control strip is inflated from radio_controls into the stub; View.NO_ID keeps the
      // inflated root's own id instead of overriding it.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.radio_controls);
         stub.setInflatedId(View.NO_ID);
         View controlView = stub.inflate();
         if (controlView == null)
            stub.setVisibility(View.GONE);
      }

      // Buttons are looked up only when not yet found and routed to this activity's onClick.
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      if (stopButton == null)
         stopButton = (ImageButton)findViewById(R.id.stop);
      if (stopButton != null)
         stopButton.setOnClickListener(this);

      // The recycler view is expected in the audio_main layout, and later code uses it without
      // null checks.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (accentColor == -1)
         accentColor = ColorUtils.getAccentColor(this);

      long loadTimeMillis;
      boolean trackInfoPending = false;

      // Restores the dialog state, the track info strings, the title text and the refresh and
      // expansion flags, so a recreated screen looks as it did.
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         // A pending info fetch marks trackInfoPending, which changes the maximum age used when
         // loading the saved playlist below.
         gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (gettingTrackItem != null)
            trackInfoPending = true;

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
            setTrackTitle(statusText); // screen is starting from onCreate()

         progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");

         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();

      if (intent != null)
      {
         // The auto-play extra counts only on first creation; a recreated screen ignores it so
         // that a rotation does not restart a track.
         autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;

      // If the manager is already loading or expanding, no new request is sent; on first creation
      // expandability is computed here, and the spinner restarts while an expansion runs.
      if (Radio61818_PlaylistManager.isLoadingOrExpanding(this))
      {
         if (savedInstanceState == null)
         {
            refreshNeeded = playlistExpandable =
               Playlist.isExpandable(this,
                  R.array.Radio61818_track_types,
                  R.array.Radio61818_track_files);
         }

         if (Radio61818_PlaylistManager.isExpanding(this))
         {
            updateRefreshAction();
         }
      }
      else
      {
         playlistExpandable =
            Playlist.isExpandable(this,
               R.array.Radio61818_track_types,
               R.array.Radio61818_track_files);

         // Expandable playlists are loaded from the saved file with a maximum age of 0 when a
         // track info dialog is showing or pending, and of 86400000 ms (24 × 60 × 60 × 1000, one
         // day) otherwise.
         if (playlistExpandable)
         {
            refreshNeeded = true;
            loadTimeMillis = 0L;

            if (!(showingTrackInfo || trackInfoPending))
               loadTimeMillis = 86400000L;

            loadPlaylist(loadTimeMillis);
         }
         else
         {
            // A playlist that cannot be expanded is built at once from the four resource arrays,
            // with no manager round trip.
            Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
            pe.path = "Radio61818/radio_playlist_347786_271569_61818";

            pe = pe.fromResources(this,
               R.array.Radio61818_track_files,
               R.array.Radio61818_track_titles,
               R.array.Radio61818_track_descriptions,
               R.array.Radio61818_track_types);
            pe.source = Playlist.PlaylistSource.AUTOMATIC;
            pe.shuffleMode = getPlaylistMode();
            pe.repeatMode = Playlist.RepeatMode.OFF;
            pe.ownerClassName = getClass().getName();

            playlist = pe.build();
            refreshPlaylistView();
         }
      }

      // The hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadContentAd(this,
         (LinearLayout)findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
         lastRotation = display.getRotation();

      // Initial colors come from the theme until onToolbarSwatchReady supplies a swatch.
      applyToolbarColors(-1);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);

   }

   /**
    * Cancels any running info fetch and drops the service reference; unbinding has already
    * happened in onStop.
    */
   @Override
   protected void onDestroy()
   {
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      gettingTrackItem = null;

      audioService = null;

      super.onDestroy();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }


   /**
    * Play hands the playlist to the service and sends a play request for the current index (0
    * without a playlist). Pause and stop send their actions. Previous and next go through the
    * service when it plays this list, otherwise they only move the local current index and redraw.
    * Shuffle toggles and repeat cycles.
    */
   @Override
   public void onClick(View view)
   {
      if (view == null)
         return;

      Intent intent;
      boolean isPlayingThis;

      int id = view.getId();
      if (id == R.id.play)
      {
         if (audioService != null)
         {
            // The playlist is handed over before the play request, so the service starts on this
            // list even if it was playing another.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            intent = new Intent(audioService.getPlayAction(),
               null, this, audioService.getClass());
            intent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX",
               playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
            startService(intent);

            analyticsEventName();
            getActivityTitleForAnalytics();
         }
      }
      else if (id == R.id.pause)
      {
         if (audioService != null)
         {
            intent = new Intent(audioService.getPauseAction(),
               null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.stop)
      {
         if (audioService != null)
         {
            intent = new Intent(audioService.getStopAction(),
               null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.prev)
      {
         isPlayingThis = isPlayingThisPlaylist();

         if (isPlayingThis)
         {
            intent = new Intent(audioService.getPreviousAction(),
               null, this, audioService.getClass());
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
            String text = getString(R.string.error_no_playlist);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();

         }
      }
      else if (id == R.id.next)
      {
         isPlayingThis = isPlayingThisPlaylist();

         if (isPlayingThis)
         {
            intent = new Intent(audioService.getNextAction(),
               null, this, audioService.getClass());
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
            String text = getString(R.string.error_no_playlist);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.indicator_shuffle)
      {
         // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
         // SEQUENTIAL.
         Playlist.ShuffleMode smode = getPlaylistMode();
         if (smode == Playlist.ShuffleMode.SEQUENTIAL)
         {
            smode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(smode, getString(R.string.audio_shuffle_is_on));
         }
         else
         {
            smode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(smode, getString(R.string.audio_shuffle_is_off));
         }
      }
      else if (id == R.id.indicator_repeat)
      {
         // A missing playlist or a null repeat mode counts as OFF, so the cycle OFF → ONE_TRACK →
         // ALL_TRACKS → OFF starts at ONE_TRACK.
         Playlist.RepeatMode rmode = (playlist != null && playlist.repeatMode != null) ?
            playlist.repeatMode : Playlist.RepeatMode.OFF;
         switch (rmode)
         {
         case OFF:
            rmode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(rmode, getString(R.string.repeating_current_song));
            break;

         case ONE_TRACK:
            rmode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(rmode, getString(R.string.repeating_all_songs));
            break;

         case ALL_TRACKS:
            rmode = Playlist.RepeatMode.OFF;
            setRepeatMode(rmode, getString(R.string.repeat_is_off));
            break;

         default:
            break;
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Radio61818_activity_title);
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

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      return themeHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   public final void onItemClick(int position)
   {
      // Negative positions, such as a row no longer bound to the adapter, are ignored.
      if (position < 0)
         return;

      playTrack(position);

      analyticsEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Each entry stores the row position as its item id and the action as its group id (6 info, 1
    * ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected reads both back. The info
    * entry is added only when the row has an item.
    */
   @Override
   public final void onCreateContextMenu(ContextMenu menu, int position)
   {
      AudioItem item;

      if (playlist != null && playlist.isValidIndex(position))
      {
         item = playlist.getItem(position);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneAllowed && isPhoneAvailable())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

         if (notificationAllowed)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

         if (alarmAllowed)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

         if (shareAllowed)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
   }

   /**
    * Builds the share text. A title gets the available album, artist and year in brackets: title
    * "Song", album "A", year "1999" gives "Song (A, 1999)". Remote items append their uri, and an
    * item without a title uses its uri alone; the result is wrapped in the listening_to string.
    */
   private String buildNowPlayingText(AudioItem item)
   {
      String trackTitle = "";

      if (item != null)
      {
         String title = item.title;
         if (title != null && title.length() > 0)
         {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            if (hasAlbum || hasArtist || hasYear)
            {
               StringBuilder buffer = new StringBuilder();
               buffer.append(title);
               buffer.append(" (");

               if (hasAlbum)
               {
                  buffer.append(album);
                  if (hasArtist)
                     buffer.append(", ").append(artist);
                  if (hasYear)
                     buffer.append(", ").append(year);
               }
               else if (hasArtist)
               {
                  buffer.append(artist);
                  if (hasYear)
                     buffer.append(", ").append(year);
               }
               else if (hasYear)
                  buffer.append(year);

               buffer.append(")");

               title = buffer.toString();
            }

            if (item.isRemote())
            {
               if (title.length() > 0)
                  title = title + " ";
               title = title + item.uri;
            }

            trackTitle = title;
         }
         else
         {
            String url = item.uri;
            if (url != null && url.length() > 0)
               trackTitle = item.uri;
         }
      }

      return getString(R.string.listening_to, trackTitle);
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int position = item.getItemId();

      // An id of -1 carries no row position, so the item goes to the superclass.
      if (position == -1)
         return super.onContextItemSelected(item);

      switch (item.getGroupId())
      {
      // Ringtone, notification and alarm entries check the write-settings grant first; without it
      // the user is sent to the system settings screen, and the request resumes in
      // onActivityResult.
      case 1:
         if (ringtoneAllowed)
         {
            if (canWriteSettings())
               requestRingtonePermission(1, position);
            else
               requestWriteSettingsPermission(1, position);
         }
         return true;

      case 2:
         if (notificationAllowed)
         {
            if (canWriteSettings())
               requestRingtonePermission(2, position);
            else
               requestWriteSettingsPermission(2, position);
         }
         return true;

      case 3:
         if (alarmAllowed)
         {
            if (canWriteSettings())
               requestRingtonePermission(3, position);
            else
               requestWriteSettingsPermission(3, position);
         }
         return true;

      case 4:
         if (shareAllowed)
         {
            String messageText = null;
            Intent intent = null;

            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);

               if (audioItem != null)
               {
                  messageText = buildNowPlayingText(audioItem);
                  if (messageText.length() == 0)
                     messageText = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor));
                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, messageText);
               }
               else
               {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null)
               startActivity(intent);
         }
         return true;

      case 6:
         if (playlist != null)
         {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
               audioItem.type.isLiveStream();
               gettingTrackItem = audioItem;
               // The item is recorded first, because preparing dialog 3 starts the fetch for
               // gettingTrackItem.
               showDialog(3);
            }
         }
         return true;

      // Download and then play: a PendingIntent that plays this position, carrying the playlist
      // id, the manager prefix, the title and a nested pending load intent, is given to the cache
      // service, or to a DOWNLOAD intent when the service is not bound. Each PendingIntent takes a
      // new request code from RequestCodes.next(), so two requests never resolve to the same
      // PendingIntent.
      case 11:
         if (playlist != null)
         {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
            {
               final int requestCode = RequestCodes.next();

               Playlist audioList = playlist;
               String title = audioItem.title;

               Intent intent = new Intent(
                  "quavonix.arabic.ws.audio.action.PLAY",
                  null, this, AudioService.class);

               intent.putExtra(
                  "quavonix.arabic.ws.extra.TRACK_INDEX",
                  position);
               intent.putExtra(
                  "quavonix.arabic.ws.extra.PLAYER_TYPE",
                  3);

               if (audioList != null)
                  intent.putExtra(
                     "quavonix.arabic.ws.extra.PLAYLIST_ID",
                     audioList.id);

               intent.putExtra(
                  "quavonix.arabic.ws.extra.PLAYLIST_MANAGER_PREFIX",
                  Radio61818_PlaylistManager.getPrefix());

               if (title != null && !title.isEmpty())
               {
                  intent.putExtra("quavonix.arabic.ws.extra.TITLE",
                     title);
               }

               Intent loadIntent = Radio61818_PlaylistManager.createLoadIntent(this, "Radio61818_playlist.json");
               intent.putExtra("quavonix.arabic.ws.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

               PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);

               if (playIntent != null)
               {
                  if (cacheService != null)
                     cacheService.download(audioItem.uri, false, true, playIntent);
                  else
                  {
                     Intent downloadIntent = new Intent(
                        "quavonix.arabic.ws.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                     downloadIntent.putExtra("quavonix.arabic.ws.extra.FROM_URI",
                        audioItem.uri);
                     downloadIntent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", true);
                     downloadIntent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY_INTENT", playIntent);
                     startService(downloadIntent);
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                     Toast.LENGTH_LONG).show();
                  return true;
               }

               // break rather than return, so this path and cases 14 and 15 reach the analytics
               // calls after the switch.
               break;
            }
         }
         return true;

      // Queues a download without playing, through the bound cache service or a DOWNLOAD intent
      // with AUTOPLAY false; live streams and items that are not downloadable are skipped.
      case 12:
         if (playlist != null)
         {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
            {
               if (cacheService != null)
               {
                  cacheService.queueDownload(audioItem.uri);
               }
               else
               {
                  Intent intent = new Intent(
                     "quavonix.arabic.ws.AudioCache.action.DOWNLOAD",
                     null,
                     getApplicationContext(),
                     AudioCacheService.class);
                  intent.putExtra("quavonix.arabic.ws.extra.FROM_URI",
                     audioItem.uri);
                  intent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", false);
                  startService(intent);
               }
            }
         }
         return true;

      case 13:
         if (playlist != null && cacheService != null)
         {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
               cacheService.cancelDownload(audioItem.uri);
         }
         return true;

      case 14:
      case 15:
         playTrack(position);
         break;

      // Pause acts only when the row is the current track of the playlist the service plays;
      // setAutoStart(false) is applied before the pause request.
      case 16:
         if (audioService != null &&
            playlist != null)
         {
            boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
            if (isPlayingThis && playlist.isCurrentIndex(position))
            {
               audioService.playerType = 3;
               audioService.setAutoStart(false);
               Intent intent = new Intent(audioService.getPauseAction(),
                  null, this, audioService.getClass());
               startService(intent);
            }
         }
         return true;

      case 17:
         if (audioService != null &&
            playlist != null)
         {
            boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
            if (isPlayingThis && playlist.isCurrentIndex(position))
            {
               audioService.playerType = 3;
               audioService.setAutoStart(false);
               Intent intent = new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass());
               startService(intent);
            }
         }
         return true;

      // Replay seeks the service to 0 when the row is the service's current track, and otherwise
      // only resets the cached playback progress of the row to 0; either way the list redraws.
      case 18:
         if (audioService != null &&
            playlist != null)
         {
            boolean currentTrack = false;
            boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
            if (isPlayingThis)
               currentTrack = playlist.isCurrentIndex(position);

            boolean replayed = false;

            if (isPlayingThis && currentTrack)
            {
               audioService.playerType = 3;
               audioService.setAutoStart(false);
               audioService.seekTo(0);
               if (cacheService != null)
                  cacheService.setItemProgress(playlist.getItemUri(position), 0);
               replayed = true;
            }
            else if (cacheService != null)
            {
               cacheService.setItemProgress(playlist.getItemUri(position), 0);
               replayed = true;
            }

            if (replayed)
            {
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
         }
         return true;

      // Deletes the row's cached file through the bound cache service, or through a DELETE intent
      // when it is not bound.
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
                  Intent intent = new Intent(
                     "quavonix.arabic.ws.AudioCache.action.DELETE",
                     null,
                     getApplicationContext(),
                     AudioCacheService.class);
                  intent.putExtra("quavonix.arabic.ws.extra.FROM_URI",
                     audioItem.uri);
                  startService(intent);
               }
            }
         }
         return true;

      default:
         return super.onContextItemSelected(item);
      }

      analyticsEventName();
      getActivityTitleForAnalytics();

      return true;
   }

   /**
    * Saves the list scroll, the playback state and the current track before leaving, and ends the
    * configuration-change window opened by onRetainCustomNonConfigurationInstance.
    */
   @Override
   protected void onPause()
   {
      super.onPause();
      savePlaybackState();
      configChanging = false;
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean ok = true;

      switch (item.getItemId())
      {
      // The shuffle entries change the mode but leave ok false, so the superclass also sees the
      // item; the repeat entries reach the superclass only when there is no playlist.
      case R.id.shuffle_mode_on:
         setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
         ok = false;
         break;
      case R.id.shuffle_mode_off:
         setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         ok = false;
         break;
      case R.id.repeat_mode_all:
         if (playlist != null)
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
         else
            ok = false;
         break;
      case R.id.repeat_mode_off:
         if (playlist != null)
            setRepeatMode(Playlist.RepeatMode.OFF, null);
         else
            ok = false;
         break;
      case R.id.repeat_mode_single:
         if (playlist != null)
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
         else
            ok = false;
         break;
      case R.id.stop:
         if (audioService != null)
         {
            startService(new Intent(audioService.getStopAction(),
               null, this, audioService.getClass()));
         }
         break;
      case R.id.refresh:
         // The list position is saved before the playlist is rebuilt, so refreshPlaylistView can
         // scroll back to it.
         savePlaybackState();
         loadExpandedPlaylist();

         analyticsEventName();
         getActivityTitleForAnalytics();
         break;

      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         break;

      case R.id.share:
         String messageText = "";
         // When the service has a current track, its now-playing text (unless it is the no_track
         // label) and, for remote items, its URL form the message: text "X" with URL "u" gives the
         // listening_to string for "X" followed by " u". Otherwise the playlist's current item is
         // formatted with buildNowPlayingText.
         if (audioService != null &&
            audioService.hasCurrentTrack())
         {
            String text = audioService.getNowPlayingText();
            if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
               messageText = getString(R.string.listening_to, text);
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.isRemote())
            {
               String url = audioItem.uri;
               if (messageText.length() > 0)
                  messageText += " ";
               messageText += url;
            }
         }
         else
         {
            int position = -1;
            if (playlist != null)
               position = playlist.getCurrentIndex();
            if (position != -1)
            {
               AudioItem audioItem = playlist.getCurrentItem();
               messageText = buildNowPlayingText(audioItem);
            }
         }

         if (messageText.length() == 0)
            messageText = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor));
         Intent intent = new Intent(Intent.ACTION_SEND);
         intent.setType("text/plain");
         intent.putExtra(Intent.EXTRA_TEXT, messageText);

         startActivity(intent);
         break;

      default:
         ok = false;
         break;
      }

      // Unhandled items return whatever the superclass decides.
      if (!ok)
      {
         if (super.onOptionsItemSelected(item))
            return true;
         else
            return false;
      }

      return true;
   }

   /**
    * True only for a non-null URI that differs from the last failed stream URI; a null URI gives
    * false.
    */
   private boolean isDifferentHtml(String streamUri)
   {
      boolean newHtml = false;
      if (streamUri == null)
         ;
      else
      {
         if (lastBadHtml == null || !streamUri.equals(lastBadHtml))
            newHtml = true;
      }
      return newHtml;
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Returning to an expandable playlist rereads the manager's status: EXPANDED triggers a new
    * expansion, and SAVED reloads the file with a one-day maximum age.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdHelper.refresh();

         PlaylistStatus status = Radio61818_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            loadExpandedPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks that the activity is being recreated for a configuration change; onPause clears the
      // flag again.
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      if (gettingTrackItem != null)
         outState.putParcelable("GettingTrackInfo", gettingTrackItem);

      outState.putString("LastBad7Html", lastBadHtml);

      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The dialog's scroll is captured only while it is showing; otherwise the last stored value
      // is not written.
      if (showingTrackInfo)
      {
         if (trackInfoView != null)
         {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
               trackInfoScrollY = view.getScrollY();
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

      // Save if we are expanding the playlist and don't currently have an options menu
      outState.putBoolean("StartProgressWhenActionReady", progressActive);

      outState.putBoolean("NeedRefreshAction", refreshNeeded);

      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onStart()
   {
      // Binds the audio service once per start, registers the three local receivers if they are
      // missing and then syncs the UI; the receivers stay registered until onStop.
      super.onStart();

      streamMode = PodcastPreferences.getPlayerType(this);

      if (!audioBound && !bindRequested)
      {
         bindRequested = true;

         // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
         // the service if it is not running, and the playback state arrives in onServiceConnected.
         Intent i = new Intent("quavonix.arabic.ws.audio.action.START", null,
            this, AudioService.class);
         i.putExtra("quavonix.arabic.ws.extra.PLAYER_TYPE", 3);
         bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
         // Playback state is received in onServiceConnected()
      }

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
         IntentFilter radio = new IntentFilter("quavonix.arabic.ws.SetRingtoneService.RINGTONE_SET");
         radio.addAction("quavonix.arabic.ws.SetRingtoneService.ERROR");
         radio.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
            broadcastManager.registerReceiver(ringtoneReceiver, radio);
      }

      if (playlistReceiver == null)
      {
         IntentFilter podcast =
             new IntentFilter("quavonix.arabic.ws.Radio61818.PlaylistManager.broadcast.PLAYLIST_LOADED");
         podcast.addAction("quavonix.arabic.ws.Radio61818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         podcast.addAction("quavonix.arabic.ws.Radio61818.PlaylistManager.broadcast.PLAYLIST_SAVED");
         podcast.addAction("quavonix.arabic.ws.Radio61818.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         podcast.addAction("quavonix.arabic.ws.Radio61818.PlaylistManager.broadcast.ERROR");
         podcast.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();

         if (playlistReceiver != null)
            broadcastManager.registerReceiver(playlistReceiver, podcast);
      }

      // Has no effect until the service is connected, since syncPlaybackUi returns without a
      // service.
      syncPlaybackUi();
   }

   @Override
   protected void onStop()
   {
      // An expandable playlist is saved unless the manager is already saving or expanding. The
      // cache task is cancelled, the service unbound and all receivers unregistered, and the
      // cached title and seek bar references are dropped so they are looked up again on the next
      // start.
      super.onStop();

      if (playlistExpandable && !Radio61818_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }

      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      if (audioBound)
      {
         unbindService(playerConnection);
         audioBound = false;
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

      trackTitleView = null;
      seekBar = null;

      hideRefreshAction();
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * True only when a service is bound, a playlist exists and the service's playlist is the same
    * playlist.
    */
   private boolean isPlayingThisPlaylist()
   {
      return audioService != null && playlist != null &&
         playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Hands the given playlist to the audio service, carrying over the
    * service's current track and playback state where the service already
    * plays an equivalent playlist.
    */
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      // Without a service or a new list there is nothing to hand over.
      if (audioService == null || newPlaylist == null)
         return;

      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
         Playlist.prepare();
         // Compared with the playlist field, not with newPlaylist: if the service list equals it,
         // the index is left as it is. A service list that is not the same playlist ends the
         // method without any handover.
         if (!servicePlaylist.isEqualTo(playlist))
         {
            if (!servicePlaylist.isSamePlaylist(newPlaylist))
               return;

            // The service list's index is kept when its item still matches the service's current
            // item; otherwise the current item is looked up in the new list by identity and then
            // by uri. For example, if index 3 no longer matches and the current item sits at 5 in
            // the new list, index 5 is set.
            int index = servicePlaylist.getCurrentIndex();
            if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
            {
               AudioItem current = audioService.getCurrentItem();
               if (current != null)
               {
                  index = newPlaylist.indexOf(current);
                  if (index == -1)
                     index = newPlaylist.indexOfUri(current.uri);
               }
               else
                  index = -1;
            }

            if (newPlaylist.isValidIndex(index))
               newPlaylist.setCurrentIndex(index);
         }
         // The new list takes the service's playback state, so savePlaybackState stores what the
         // service is really doing.
         newPlaylist.playbackState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
   }

   private boolean isCachedFileValid(String path)
   {
      // Valid only when a cache service exists, the name is non-empty and the file resolved by the
      // cache service exists on disk.
      return cacheService != null && path != null && path.length() > 0 &&
         new File(cacheService.getItemPath(path)).exists();
   }

   /**
    * Asks the manager to load the saved playlist file if it is no older than limitMillis; the
    * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long limitMillis)
   {
      Intent intent = new Intent("quavonix.arabic.ws.Radio61818.PlaylistManager.action.LOAD",
         null, this, Radio61818_PlaylistManager.class);
      intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61818_playlist.json");
      intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", limitMillis);
      startService(intent);
   }

   private void savePlaylist()
   {
      Intent intent = new Intent("quavonix.arabic.ws.Radio61818.PlaylistManager.action.SAVE",
         null, this, Radio61818_PlaylistManager.class);
      intent.putExtra("quavonix.arabic.ws.PlaylistManager.extra.FILENAME", "Radio61818_playlist.json");
      // The manager saves the playlist from its static slot, so the slot is updated before the
      // request is started.
      Radio61818_PlaylistManager.setLastPlaylist(playlist);
      startService(intent);
   }

   private void playTrack(int position)
   {
      // The local current index moves even when no service is bound, so the row is marked before
      // playback starts.
      if (playlist != null)
         playlist.setCurrentIndex(position);

      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      // The adapter's item confirms the position is playable; without an item or a service nothing
      // else happens.
      AudioItem item = adapter != null ? adapter.getItem(position) : null;
      if (item != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoStart(false);

         Intent intent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
         intent.putExtra("quavonix.arabic.ws.extra.TRACK_INDEX", position);
         startService(intent);

         // Clearing the cached view makes syncPlaybackUi rewrite the title, since it sets the
         // title only when this reference is null.
         trackTitleView = null; // force refresh

         // If the service is not bound yet, it is bound with the same play intent, and
         // onServiceConnected performs the UI sync.
         if (!audioBound)
         {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // syncPlaybackUi is called when onServiceConnected
         }
         else
            syncPlaybackUi();
      }
   }

   private void syncPlaybackUi()
   {
      if (audioService == null)
         return;

      // Only the playlist the service plays updates the controls. A prepared track shows its title
      // (when the view was reset), its position or 0:00 when the position is -1, and schedules
      // progressUpdater one second later while playing.
      boolean isPlayingThis = isPlayingThisPlaylist();
      if (isPlayingThis)
      {
         boolean isPrepared = audioService.hasCurrentTrack();

         if (isPrepared)
         {
            if (trackTitleView == null)
               setTrackTitle(audioService.getNowPlayingText());

            int position = audioService.getPosition();
            if (position == -1)
               setCurrentTime("0:00");
            else
               setCurrentTime(TimeFormatter.format(position));

            if (audioService.isPlaying() && currentTimeView != null)
               currentTimeView.postDelayed(progressUpdater, 1000);
         }
         else
         {
            setCurrentTime("0:00");
         }

         updatePlayPauseButtons(audioService.isPlaying());
      }
   }


   /**
    * Records the request, then checks the storage permission. If it is missing, either a rationale
    * dialog or the system request is shown with the request code, and the answer arrives in
    * onRequestPermissionsResult. If it is granted, setRingtone runs now and the pending fields are
    * cleared.
    */
   private void requestRingtonePermission(int requestCode, int position)
   {
      pendingRequestCode = requestCode;
      pendingRequestValue = position;

      if (ContextCompat.checkSelfPermission(this, 
         Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showConfirmDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dlg, int result)
                  {
                     switch (result)
                     {
                     case DialogInterface.BUTTON_POSITIVE:
                        // The system request uses the stored pending code, which equals the
                        // requestCode passed in, so onRequestPermissionsResult picks the matching
                        // ringtone type.
                        ActivityCompat.requestPermissions(Radio61818.this, new String[]
                           {
                              Manifest.permission.WRITE_EXTERNAL_STORAGE
                           },
                           pendingRequestCode);
                        break;

                     default:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     pendingRequestCode = -1;
                     pendingRequestValue = -1;
                  }
               });
         }
         else
         {
            ActivityCompat.requestPermissions(this, new String[]
               {
                  Manifest.permission.WRITE_EXTERNAL_STORAGE
               },
               requestCode);
         }
      }
      else
      {
         switch (requestCode)
         {
         case 1:
            setRingtone(position, RingtoneManager.TYPE_RINGTONE);
            break;

         case 2:
            setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case 3:
            setRingtone(position, RingtoneManager.TYPE_ALARM);
            break;

         default:
            break;
         }

         pendingRequestCode = -1;
         pendingRequestValue = -1;
      }
   }

   /**
    * Records the request and asks for confirmation; OK opens the system write-settings screen for
    * this package with request code 50, and onActivityResult continues from there.
    */
   private void requestWriteSettingsPermission(int requestCode, int position)
   {
      pendingRequestCode = requestCode;
      pendingRequestValue = position;

      showConfirmDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dlg, int result)
            {
               switch (result)
               {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:quavonix.arabic.ws"));
                  startActivityForResult(intent, 50);
                  break;

               default:
                  pendingRequestCode = -1;
                  pendingRequestValue = -1;
                  break;
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               pendingRequestCode = -1;
               pendingRequestValue = -1;
            }
         });
   }

   /**
    * The same click listener serves OK and Cancel, so each listener tells them apart by
    * BUTTON_POSITIVE; the cancel listener covers back presses and taps outside.
    */
   private void showConfirmDialog(String message,
      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener listener2)
   {
      new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(listener2)
         .create()
         .show();
   }

   private void showToast(String text)
   {
      // Empty or null text shows nothing.
      if (text != null && text.length() > 0)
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

   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
   {
      // Codes 1 to 3 match the requests made by requestRingtonePermission; an empty result array,
      // as when the request is interrupted, grants nothing. The pending fields are cleared after
      // every result.
      switch (requestCode)
      {
      case 1:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            setRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
         break;

      case 2:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            setRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
         break;

      case 3:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            setRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
         break;

      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }

      pendingRequestCode = -1;
      pendingRequestValue = -1;
   }

   /**
    * Applies the mode to the screen's playlist and to the service's playlist, which may be
    * different objects, persists it under PLAYLIST_MODE, and shows a toast when a message is
    * given.
    */
   private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
   {
      if (playlist != null)
         playlist.shuffleMode = mode;

      Playlist audioList = null;
      if (audioService != null)
         audioList = audioService.getPlaylist();

      if (audioList != null)
         audioList.shuffleMode = mode;

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
         showToast(message);
   }

   /**
    * Sets the mode on the service and on the screen's playlist, persists it under REPEAT_MODE and
    * shows a toast when a message is given.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message)
   {
      if (audioService != null)
         audioService.setRepeatMode(mode);

      if (playlist != null)
         playlist.repeatMode = mode;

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

   private void updatePlayPauseButtons(boolean playing)
   {
      // Pause shows only when playback is reported and the service plays this list; in every other
      // case play shows, so exactly one of the two buttons is visible once both are found.
      boolean ok = playing && isPlayingThisPlaylist() ? true : false;

      int visibility;

      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);

      if (playButton != null)
      {
         if (ok)
            visibility = View.GONE;
         else
            visibility = View.VISIBLE;

         playButton.setVisibility(visibility);
      }

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);

      if (pauseButton != null)
      {
         if (ok)
            visibility = View.VISIBLE;
         else
            visibility = View.GONE;

         pauseButton.setVisibility(visibility);
      }
   }


   /**
    * The text is stored in statusText even when the view is missing, so it is saved and restored
    * with the instance state.
    */
   private void setTrackTitle(String statusText)
   {
      this.statusText = statusText;

      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(statusText);
   }

   private void setCurrentTime(String text)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(text);
   }

   /**
    * Saves the first fully visible row (0 when none is fully visible), and with a playlist also
    * its playback state name and current index, into the activity's own preferences.
    */
   private void savePlaybackState()
   {
      if (layoutManager == null)
         return;
      
      int position = 0;
      position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1)
         position = 0;

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putInt("listIndex", position);

            if (playlist != null)
            {
               editor.putString("playerState",
                  playlist.playbackState.name());

               position = playlist.getCurrentIndex();
               editor.putInt("currentTrack",
                  position);
            }

            editor.commit();
         }
      }
   }

   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   /**
    * Each tick flips the elapsed-time view between VISIBLE and INVISIBLE. It is started while
    * paused, and stopped for Playing, Preparing and Stopped, with the view forced visible again.
    */
   private BlinkTimer progressBlinker = new BlinkTimer(
      new Runnable()
      {
         @Override
         public void run()
         {
            if (currentTimeView != null)
            {
               if (blinkVisible)
                  currentTimeView.setVisibility(View.VISIBLE);
               else
                  currentTimeView.setVisibility(View.INVISIBLE);
               blinkVisible = !blinkVisible;
            }
         }
      });

   /**
    * Updates the seek bar and time text from the service position, showing 0:00 for -1, and
    * reposts itself every second only while the service is playing, so the loop ends by itself
    * when playback stops or pauses.
    */
   private Runnable progressUpdater = new Runnable()
      {
         @Override
         public void run()
         {
            if (audioService == null)
               return;

            if (seekBar != null)
            {
               int position = audioService.getPosition();
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }

               if (audioService.isPlaying())
                  seekBar.postDelayed(this, 1000L);
               return;
            }

            int position = audioService.getPosition();
            if (position != -1)
               setCurrentTime(TimeFormatter.format(position));
            else
               setCurrentTime("0:00");

            if (audioService.isPlaying())
               currentTimeView.postDelayed(this, 1000L);
         }
      };

   private Playlist playlist;
   private PlaylistLoader cacheLoader;

   private TextView currentTimeView;
   private TextView trackTitleView;

   private SeekBar seekBar;
   private boolean blinkVisible = false;

   /**
    * On connection the service is read from the binder's serviceRef. An empty service playlist
    * receives this screen's list. If the service already holds the same playlist, the screen
    * adopts the service's instance. A pending auto-play then runs.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
      {
         @Override
         public final void onServiceConnected(ComponentName className, IBinder service)
         {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            audioBound = true;

            syncPlaybackUi();

            // A service found paused on this playlist starts the blinker, as a Paused broadcast
            // would.
            if (audioService != null && isPlayingThisPlaylist())
            {
               if (audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  if (progressBlinker != null)
                     progressBlinker.start();
               }
            }

            if (playlist != null && audioService != null)
            {
               Playlist audioList = audioService.getPlaylist();

               if (audioList == null || audioList.size() == 0)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);
               }
               else if (playlist.isSamePlaylist(audioList))
               {
                  // After this the screen and the service share one Playlist object, so local
                  // index and mode changes affect the service's list directly.
                  playlist = audioList;
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);
                  AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.setPlaylist(audioList);
               }

               if (autoPlayTrack >= 0)
               {
                  playTrack(autoPlayTrack);
                  autoPlayTrack = -1;
                  autoPlayPending = false;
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
            // Only the flag is cleared; the service reference stays until onDestroy.
            audioBound = false;
         }
      };

   /**
    * On connection the cache service opens audio_cache.dat and then loads this screen's own cache
    * file; disconnection clears the bound flag and the loader.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
      {
         @Override
         public final void onServiceConnected(ComponentName className, IBinder service)
         {
            ServiceBinder binder = (ServiceBinder)service;
            Radio61818.this.cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            Radio61818.this.cacheService.open("audio_cache.dat");

            Radio61818.this.cacheService.loadIfNotMissing("Radio61818_cache.dat");
         }

         @Override
         public final void onServiceDisconnected(ComponentName arg0)
         {
            cacheBound = false;
            cacheLoader = null;
         }
      };

   /**
    * Created during activity construction on the main thread, so posted runnables run on the main
    * thread and may touch dialogs.
    */
   private final Handler uiHandler = new Handler();

   /**
    * Clears the task fields at once and posts the switch from the progress dialog to the info
    * dialog, so it may be called from a background callback.
    */
   private void showTrackInfo(final AudioItem item, final StreamStats stats)
   {
      trackInfoTask = null;
      gettingTrackItem = null;

      if (uiHandler == null)
         return;
      uiHandler.post(
         new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(3);
               applyTrackInfo(item, stats);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isDifferentHtml(item.uri);
            }
         });
   }

   private void applyTrackInfo(AudioItem item, StreamStats stats)
   {
      String shoutcast;

      // StreamStats.empty() is compared by identity, so only that exact instance counts as having
      // no stats. With stats, a song title from the stream is appended below the item title after
      // a blank line: "Station" and "Song" give "Station", a blank line, then "Song".
      if (stats != null && stats != StreamStats.empty())
      {
         String newline = System.getProperty("line.separator");

         boolean hasMetaData = (stats.getSongTitle().length() > 0);

         if (hasMetaData)
            trackInfoTitle = item.title + newline +
               newline + stats.getSongTitle();
         else
            trackInfoTitle = item.title;

         // A non-zero status is shown as online.
         boolean online = (stats.status != 0);

         // The stats text lists the online or offline status, current and unique listeners, peak
         // and maximum listeners and the bitrate, one per line.
         shoutcast = getString(online ? R.string.metadata_status_online :
                     R.string.metadata_status_offline) + newline +

         getString(R.string.metadata_current_listeners,
            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)) + newline +

         getString(R.string.metadata_peak_listeners,
            Integer.valueOf(stats.peakListeners)) + newline +

         getString(R.string.metadata_max_listeners,
            Integer.valueOf(stats.maxListeners)) + newline +

         getString(R.string.metadata_bitrate,
            Integer.valueOf(stats.bitrate));
      }
      else
      {
         trackInfoTitle = item.title;
         shoutcast = "";
      }

      trackInfoShoutcast = shoutcast;
      // Artist, album and year are blanked here; for files and assets the tag callback fills them
      // in afterwards.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

}
