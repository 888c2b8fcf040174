package quavonix.arabic.ws;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Radio61835 alone tells the user when a station's status page cannot be read. */
@RunWith(RobolectricTestRunner.class)
public class Radio61835Test {

    @Test
    public void unreadableStatusPageIsTold() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent()));
        Activity launcher = Robolectric.buildActivity(StationListActivity.class).setup().get();
        int position = Arrays.asList(app.getResources().getStringArray(R.array.station_screens))
                .indexOf(Radio61835.class.getName());
        ((ListView) launcher.findViewById(R.id.station_list)).performItemClick(null, position, position);
        Activity screen = Robolectric.buildActivity(Radio61835.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        // The playlist manager expands the station's list.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idle()) {
            if (next.getComponent().getClassName().equals(Radio61835_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Radio61835_PlaylistManager.class, next).create().handleIntent();
            }
        }
        // No station server runs: the live stream's status page (row 0) is unreachable.
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        String error = app.getString(R.string.error_getting_track_info);
        for (long end = System.currentTimeMillis() + 10000;
                !error.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        audio.onDestroy();
    }
}
