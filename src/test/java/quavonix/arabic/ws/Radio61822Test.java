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

/** Radio61822 titles a file's track info with the file's title tag, else with the row's title. */
@RunWith(RobolectricTestRunner.class)
public class Radio61822Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private final StationScreenTest screen = new StationScreenTest(Radio61822.class.getName());

    @Before
    public void setUp() throws Exception {
        screen.setUp();
    }

    @After
    public void tearDown() throws Exception {
        screen.tearDown();
    }

    @Test
    public void fileTrackInfoTakesTheTitleTag() throws Exception {
        screen.open(new Intent());
        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        assertEquals(app.getResources().getStringArray(R.array.Radio61822_track_titles)[1],
                screen.infoText(R.id.title_text));
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(app.getResources().getStringArray(R.array.Radio61822_track_files)[1]),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Tagged", screen.infoText(R.id.title_text));
    }
}
