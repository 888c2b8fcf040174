package quavonix.arabic.ws;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Radio61835 alone tells the user when a station's status page cannot be read. */
@RunWith(RobolectricTestRunner.class)
public class Radio61835Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private final StationScreenTest screen = new StationScreenTest(Radio61835.class.getName());

    @Before
    public void setUp() throws Exception {
        screen.setUp();
    }

    @After
    public void tearDown() throws Exception {
        screen.tearDown();
    }

    @Test
    public void unreadableStatusPageIsTold() throws Exception {
        // No station server runs: the live stream's status page (row 0) is unreachable.
        screen.server.stop();
        screen.open(new Intent());
        screen.contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals(app.getString(R.string.error_getting_track_info), screen.toastText());
    }
}
