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

/** Radio61837's own rule: a file's track info is titled by the file's title tag, not the playlist's. */
@RunWith(RobolectricTestRunner.class)
public class Radio61837Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private final StationScreenTest screen = new StationScreenTest(Radio61837.class.getName());

    @Before
    public void setUp() throws Exception {
        screen.setUp();
    }

    @After
    public void tearDown() throws Exception {
        screen.tearDown();
    }

    @Test
    public void fileTrackInfoIsTitledByItsTitleTag() throws Exception {
        String file = app.getResources().getStringArray(R.array.Radio61837_track_files)[1];
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        screen.open(new Intent());
        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Tagged title", screen.infoText(R.id.title_text));
    }
}
