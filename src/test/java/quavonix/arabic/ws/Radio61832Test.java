package quavonix.arabic.ws;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio61832's own file-info rules, through the launcher as in StationScreenTest: the dialog shows
 * the file's title tag, and a file whose tags can't be read gives a toast naming the track instead
 * of the dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio61832Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private final StationScreenTest screen = new StationScreenTest(Radio61832.class.getName());

    @Before
    public void setUp() throws Exception {
        screen.setUp();
    }

    @After
    public void tearDown() throws Exception {
        screen.tearDown();
    }

    @Test
    public void fileInfoShowsTheTitleTagAndNamesATrackItCannotRead() throws Exception {
        DataSource file = DataSource.toDataSource(app.getResources().getStringArray(R.array.Radio61832_track_files)[1]);
        String title = app.getResources().getStringArray(R.array.Radio61832_track_titles)[1];
        screen.open(new Intent());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Tagged", screen.infoText(R.id.title_text));
        ShadowMediaMetadataRetriever.addException(file, new IllegalArgumentException("unreadable"));
        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        assertEquals(app.getString(R.string.unable_to_get_track_info_for, title), screen.toastText());
    }
}
