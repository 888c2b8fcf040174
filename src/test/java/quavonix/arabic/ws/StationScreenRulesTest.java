/*
 * Checks track-info behaviour that only certain station screens have, each screen opened through
 * the launcher with StationScreenTest's helpers. screen() creates and sets up a StationScreenTest
 * for one screen class and keeps it so that tearDown can release its server, service and activity.
 * A file's title tag, or a failure to read it, is registered on ShadowMediaMetadataRetriever under
 * that file's data source. The row's context menu then asks for track info, and the resulting
 * dialog text or toast is read back.
 */
package quavonix.arabic.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track-info rules that only one station screen has, each through that screen as the launcher
 * opens it, with StationScreenTest's player, station server and dialog helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class StationScreenRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until a test calls screen(). tearDown checks it so that a test which never set up a
     * screen has nothing to undo.
     */
    private StationScreenTest screen;

    /** Sets up the player and the station server for this screen; the test opens it. */
    private StationScreenTest screen(Class<?> screenClass) throws Exception {
        // The constructor takes the screen's fully qualified class name, the same form used in the
        // station_screens entries.
        screen = new StationScreenTest(screenClass.getName());
        screen.setUp();
        return screen;
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) {
            screen.tearDown();
        }
    }

    /**
     * Looks up the string array <screenName>_track_<suffix> by name and returns element 1, the
     * file row. For example, "Radio61822" with "files" reads Radio61822_track_files[1].
     */
    private String track(String screenName, String suffix) {
        return app.getResources().getStringArray(
                app.getResources().getIdentifier(screenName + "_track_" + suffix, "array", app.getPackageName()))[1];
    }

    /** Radio61822 titles a file's track info with the file's title tag, else with the row's title. */
    @Test
    public void radio61822FileTrackInfoTakesTheTitleTag() throws Exception {
        // Opened before any tag is registered, so the first request falls back to the row's title.
        screen(Radio61822.class).open(new Intent());
        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        assertEquals(track("Radio61822", "titles"), screen.infoText(R.id.title_text));
        // A title tag registered after the screen is open still changes the next request, so the
        // tags are read on every request and not only when the screen opens.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(track("Radio61822", "files")),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Tagged", screen.infoText(R.id.title_text));
    }

    /** Radio61828 names a file whose tags can't be read in a toast, with no dialog. */
    @Test
    public void radio61828UnreadableFileIsReportedByAToast() throws Exception {
        String file = track("Radio61828", "files");
        // Registered before the screen opens, so every read of this file's tags throws.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file), new IllegalArgumentException());
        screen(Radio61828.class).open(new Intent());
        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        // For this screen the toast names the file path.
        assertEquals(app.getString(R.string.unknown_audio_file_format, file), screen.toastText());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No support AlertDialog may be showing. The context menu is an android.app.AlertDialog,
        // so it does not count against this check.
        assertFalse(dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing());
    }

    /**
     * Radio61832's dialog shows the file's title tag, and a file whose tags can't be read gives a
     * toast naming the track instead of the dialog.
     */
    @Test
    public void radio61832FileInfoShowsTheTitleTagAndNamesATrackItCannotRead() throws Exception {
        DataSource file = DataSource.toDataSource(track("Radio61832", "files"));
        screen(Radio61832.class).open(new Intent());
        // Here the tag is registered only after opening, and the dialog still shows it.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Tagged", screen.infoText(R.id.title_text));
        // A later exception for the same source makes the next request fail. Here the toast names
        // the row's title, not the path.
        ShadowMediaMetadataRetriever.addException(file, new IllegalArgumentException("unreadable"));
        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        assertEquals(app.getString(R.string.unable_to_get_track_info_for, track("Radio61832", "titles")),
                screen.toastText());
    }

    /** Radio61835 alone tells the user when a station's status page cannot be read. */
    @Test
    public void radio61835UnreadableStatusPageIsTold() throws Exception {
        // No station server runs: the live stream's status page (row 0) is unreachable.
        screen(Radio61835.class).server.stop();
        screen.open(new Intent());
        screen.contextMenu(0, R.string.audio_context_menu_track_info);
        // This screen's signal is the generic error_getting_track_info toast, not the
        // unable_to_get_track_info toast that infoText watches for.
        assertEquals(app.getString(R.string.error_getting_track_info), screen.toastText());
    }

    /** Radio61837 titles a file's track info by the file's title tag, not the playlist's. */
    @Test
    public void radio61837FileTrackInfoIsTitledByItsTitleTag() throws Exception {
        // Registered before the screen opens, so the very first request reads the tag.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(track("Radio61837", "files")),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        screen(Radio61837.class).open(new Intent());
        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Tagged title", screen.infoText(R.id.title_text));
    }
}
