package quavonix.arabic.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** What only Radio61828 does: a file whose tags can't be read is named in a toast, with no dialog. */
@RunWith(RobolectricTestRunner.class)
public class Radio61828Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private final StationScreenTest screen = new StationScreenTest(Radio61828.class.getName());

    @Before
    public void setUp() throws Exception {
        screen.setUp();
    }

    @After
    public void tearDown() throws Exception {
        screen.tearDown();
    }

    @Test
    public void unreadableFileIsReportedByAToast() throws Exception {
        String file = app.getResources().getStringArray(R.array.Radio61828_track_files)[1];
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file), new IllegalArgumentException());
        screen.open(new Intent());
        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        assertEquals(app.getString(R.string.unknown_audio_file_format, file), screen.toastText());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing());
    }
}
