/*
 * Runs once for each station screen and opens it from the launcher, as a user would. Each test
 * drives rows, buttons, menus and context menus, then checks the real AudioService and the views.
 * setUp starts StationServer on port 8765, gives every track file a 600-second length with a 500
 * ms preparation delay, and binds the one AudioService instance so the screen's bindService
 * reaches it. Started services do not run by themselves here, so pump() replays each started
 * intent and then advances the main looper; every helper that acts ends with a pump.
 */
package quavonix.arabic.ws;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of every station screen in R.array.station_screens, each reached through the launcher,
 * with the real AudioService, the screen's playlist manager and the stand-in station server on the
 * port the station arrays name. Row 0 of each station is its live stream, row 1 a file.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenTest {

    /** R.array.station_screens, read from its source: the runner needs it before Android is up. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() throws Exception {
        // The lazy match takes the body of station_screens up to its first closing tag. If the
        // array is absent, the item search runs over an empty string and the runner gets no
        // parameters.
        String xml = new String(Files.readAllBytes(new File("src/main/res/values/arrays.xml").toPath()), "UTF-8");
        Matcher list = Pattern.compile("\"station_screens\">(.*?)</string-array>", Pattern.DOTALL).matcher(xml);
        List<Object[]> screens = new ArrayList<>();
        // Each <item> body, trimmed of whitespace, becomes one parameter: the screen's fully
        // qualified class name.
        for (Matcher item = Pattern.compile("<item>\\s*(.*?)\\s*</item>").matcher(list.find() ? list.group(1) : "");
                item.find(); ) {
            screens.add(new Object[] {item.group(1)});
        }
        return screens;
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of every intent pump() has replayed, in order, so tests can check whether the screen
     * asked for EXPAND.
     */
    private final List<String> actions = new ArrayList<>();
    /**
     * Package-private so that StationScreenRulesTest can stop it before opening a screen.
     */
    StationServer server;
    private AudioService audio;
    private String[] files;
    private String[] titles;
    /**
     * Non-null only while a screen is open. tearDown uses it to tell whether leave() still needs
     * to run.
     */
    private ActivityController<? extends Activity> controller;

    public StationScreenTest(String screen) {
        this.screen = screen;
    }

    private String[] array(String suffix) {
        // Uses the simple class name. For quavonix.arabic.ws.Radio61811 with "files", the array is
        // Radio61811_track_files.
        String name = screen.substring(screen.lastIndexOf('.') + 1) + "_track_" + suffix;
        return app.getResources().getStringArray(app.getResources().getIdentifier(name, "array", app.getPackageName()));
    }

    @Before
    public void setUp() throws Exception {
        server = new StationServer(new File("stubs/station.mp3"));
        server.start(8765);
        files = array("files");
        titles = array("titles");
        for (String f : files) {
            // Each file gets a 600_000 ms length and a 500 ms preparation delay, which is why tap
            // and menu pump for 600 ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f), new ShadowMediaPlayer.MediaInfo(600_000, 500));
        }
        audio = Robolectric.buildService(AudioService.class).create().get();
        // bindService from the screen then returns this same service's binder, so the bound
        // service and the started service are one object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent()));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        if (controller != null) {
            // A screen that is still open is taken through its lifecycle before the service is
            // destroyed beneath it.
            leave();
        }
        audio.onDestroy();
    }

    /** Runs what the screen started (AudioService, the playlist manager), then lets time pass. */
    @SuppressWarnings("unchecked")
    private void pump(long millis) throws Exception {
        // Drains the main looper first so that services started during the last step are queued.
        shadowOf(getMainLooper()).idle();
        // Takes each started intent once and replays it. The looper is idled after every intent,
        // so intents started by that work are picked up within the same loop.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idle()) {
            actions.add(next.getAction());
            Class<?> service = Class.forName(next.getComponent().getClassName());
            if (service == AudioService.class) {
                // Goes to the already-created instance with startId 1, so the bound and started
                // service stay one object.
                audio.onStartCommand(next, 0, 1);
            } else if (IntentService.class.isAssignableFrom(service)) {
                // Any IntentService, such as the playlist manager, is built fresh and handles the
                // intent on this thread. Intents for other services are recorded but not run.
                Robolectric.buildIntentService((Class<IntentService>) service, next).create().handleIntent();
            }
        }
        // Then advances the looper clock by millis, which fires delayed work such as progress
        // updates.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the screen from the launcher, as a user does, with these extras. */
    @SuppressWarnings("unchecked")
    void open(Intent extras) throws Exception {
        ActivityController<StationListActivity> launcher = Robolectric.buildActivity(StationListActivity.class).setup();
        // The screen's index in station_screens is its row position in the launcher list.
        int position = Arrays.asList(app.getResources().getStringArray(R.array.station_screens)).indexOf(screen);
        ((ListView) launcher.get().findViewById(R.id.station_list)).performItemClick(null, position, position);
        // The launcher's own intent, with the extras added, starts the screen, so the screen sees
        // what a user's tap would give it.
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity().putExtras(extras);
        controller = Robolectric.buildActivity((Class<Activity>) Class.forName(screen), intent).setup();
        pump(0);
    }

    private void leave() throws Exception {
        // Full lifecycle teardown, then a pump so that unbinding and any service work it triggers
        // can finish.
        controller.pause().stop().destroy();
        controller = null;
        pump(0);
    }

    private View row(int position) {
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        // RecyclerView creates its children only after measure and layout. getChildAt counts
        // attached children, so position matches adapter position only while the list is at the
        // top.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.getChildAt(position);
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Taps a control and lets the player prepare. */
    private void tap(View v) throws Exception {
        v.performClick();
        // 600 ms covers the 500 ms preparation delay set in setUp.
        pump(600);
    }

    private void menu(int id) throws Exception {
        shadowOf(controller.get()).clickMenuItem(id);
        pump(600);
    }

    /** Long-presses a row and picks the context-menu item with this title. */
    void contextMenu(int position, int title) throws Exception {
        row(position).performLongClick();
        shadowOf(getMainLooper()).idle();
        // The context menu appears as an android.app.AlertDialog whose list holds the item titles.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        int i = 0;
        // Scans the titles with no upper bound, so the title asked for must be in the menu.
        while (!menu.getListView().getAdapter().getItem(i).toString().equals(app.getString(title))) {
            i++;
        }
        shadowOf(menu).clickOnItem(i);
        pump(0);
    }

    /**
     * Waits for the track-info dialog (2): its text of this id, or null when that section is hidden
     * or the screen tells with a toast, instead of the dialog, that it got no track info.
     */
    String infoText(int id) throws Exception {
        // Polls against wall-clock time for up to 15 s, idling the looper every 20 ms, so work
        // done off the looper has time to finish.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(getMainLooper()).idle();
            // This toast means no dialog will follow. It is reset so that a later call does not
            // see it again.
            if (app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast())) {
                ShadowToast.reset();
                return null;
            }
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a support AlertDialog counts, which keeps the context menu, an
            // android.app.AlertDialog, from being mistaken for the info dialog.
            if (d instanceof android.support.v7.app.AlertDialog && d.isShowing()) {
                TextView v = d.findViewById(id);
                // Closed for good: Robolectric prepares a managed dialog only when it creates it.
                controller.get().removeDialog(2);
                // A hidden section yields null rather than its stale text.
                return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
            }
        }
        throw new AssertionError("no track info");
    }

    /** Waits for a toast and returns its text. */
    String toastText() throws Exception {
        // Returns the latest toast once one exists, or null after 15 s. Earlier toasts are not
        // cleared here, so one left over from the same test returns at once.
        for (long end = System.currentTimeMillis() + 15000; ShadowToast.getLatestToast() == null
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private String sharedText() {
        // Takes the next activity the app started, requires a plain ACTION_SEND, and returns its
        // text.
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listsPlaylistExpandedFirstThenLoadedFromItsFile() throws Exception {
        open(new Intent());
        // On the first open the screen asks for EXPAND.
        assertTrue(actions.toString(), actions.toString().contains("action.EXPAND"));
        assertEquals(titles[1], ((TextView) row(1)).getText().toString());
        leave();
        actions.clear();
        open(new Intent());
        // The second open must not ask for EXPAND, so the list comes from what the first open
        // saved, and it must still hold every title.
        assertFalse(actions.toString(), actions.toString().contains("action.EXPAND"));
        assertEquals(titles.length, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(titles[0], ((TextView) row(0)).getText().toString());
    }

    @Test
    public void rowAndControlsDriveAudioService() throws Exception {
        open(new Intent());
        tap(row(1));
        assertEquals(files[1], audio.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        // 2100 ms on the looper clock puts the shown time at 0:02.
        pump(2100);
        assertEquals("0:02", text(R.id.time_current));
        tap(view(R.id.pause));
        assertEquals(AudioService.PlaybackState.Paused, audio.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // While paused, the time view is INVISIBLE, and 500 ms later it is VISIBLE again, so it
        // toggles on a timer.
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        pump(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        tap(view(R.id.play));
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        tap(view(R.id.prev));
        assertEquals(files[0], audio.getCurrentItem().uri);
        tap(view(R.id.next));
        assertEquals(files[1], audio.getCurrentItem().uri);
        pump(2100);
        // Seeking: "play from the start" of the current track.
        RoboMenuItem restart = new RoboMenuItem(1);
        restart.setGroupId(18);
        // Built by hand and passed straight to onContextItemSelected, with no long-press involved.
        controller.get().onContextItemSelected(restart);
        pump(0);
        assertEquals("0:00", text(R.id.time_current));
        tap(view(R.id.stop));
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void optionsMenu() throws Exception {
        open(new Intent());
        menu(R.id.share);
        // With nothing played, share names only the app. After row 0 is played it names the track
        // title and its URI.
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), sharedText());
        tap(row(0));
        menu(R.id.share);
        assertEquals(app.getString(R.string.listening_to, titles[0]) + " " + files[0], sharedText());
        // Modes are stored in this preferences file as enum names under PLAYLIST_MODE and
        // REPEAT_MODE.
        SharedPreferences modes = app.getSharedPreferences("quavonix.arabic.ws.AudioActivity", 0);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        actions.clear();
        menu(R.id.refresh);
        // Refresh makes the screen ask for EXPAND again.
        assertTrue(actions.toString(), actions.toString().contains("action.EXPAND"));
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
    }

    @Test
    public void contextMenuShowsTrackInfoAndShares() throws Exception {
        open(new Intent());
        contextMenu(0, R.string.audio_context_menu_track_info);
        // Row 0's info is read from the station server's status page, and its text starts with the
        // online status.
        assertTrue(infoText(R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(files[1]),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in");
        contextMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Stand-in", infoText(R.id.artist_text));
        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals(app.getString(R.string.listening_to, titles[1]) + " " + files[1], sharedText());
    }

    @Test
    public void leavingAndComingBackKeepsPlaylistTrackAndShuffle_AutoPlayTrackPlays() throws Exception {
        open(new Intent());
        tap(row(1));
        menu(R.id.shuffle_mode_on);
        leave();
        open(new Intent());
        // Re-opening must restore shuffle, the current track and the playing controls from the
        // running AudioService.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        assertEquals(files[1], audio.getCurrentItem().uri);
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        tap(view(R.id.stop));
        leave();
        // AutoPlayTrack 0 makes the screen start row 0 on open. The extra pump covers preparation.
        open(new Intent().putExtra("AutoPlayTrack", 0));
        pump(600);
        assertEquals(files[0], audio.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
    }

    @Test
    public void upLeadsBackToTheLauncher() throws Exception {
        open(new Intent());
        shadowOf(controller.get()).clickMenuItem(android.R.id.home);
        assertEquals(StationListActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Home starts the launcher and finishes this screen.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void badStatusPageIsNotFetchedAgain() throws Exception {
        // With the server down, row 0's status page fails and the info section is hidden.
        server.stop();
        open(new Intent());
        contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals(null, infoText(R.id.shoutcast_text));
        server.start(8765);
        contextMenu(0, R.string.audio_context_menu_track_info);
        // With the server back up, the section stays hidden, so the failed page is not requested
        // again.
        assertEquals(null, infoText(R.id.shoutcast_text));
    }
}
