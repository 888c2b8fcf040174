package quavonix.arabic.ws;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Radio61822 titles a file's track info with the file's title tag, else with the row's title. */
@RunWith(RobolectricTestRunner.class)
public class Radio61822Test {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    @SuppressWarnings("unchecked")
    public void fileTrackInfoTakesTheTitleTag() throws Exception {
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent()));
        StationListActivity launcher = Robolectric.buildActivity(StationListActivity.class).setup().get();
        int position = Arrays.asList(app.getResources().getStringArray(R.array.station_screens))
                .indexOf(Radio61822.class.getName());
        ((ListView) launcher.findViewById(R.id.station_list)).performItemClick(null, position, position);
        ActivityController<Radio61822> controller = Robolectric.buildActivity(Radio61822.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
        Radio61822 screen = controller.get();
        shadowOf(getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idle()) {
            Class<?> service = Class.forName(next.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService((Class<IntentService>) service, next).create().handleIntent();
            }
        }
        assertEquals(app.getResources().getStringArray(R.array.Radio61822_track_titles)[1], infoTitle(screen));
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(app.getResources().getStringArray(R.array.Radio61822_track_files)[1]),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        assertEquals("Tagged", infoTitle(screen));
        // Its receivers would otherwise outlive the test.
        controller.pause().stop().destroy();
        audio.onDestroy();
    }

    /** Chooses "track info" on row 1 and waits for dialog 2's title. */
    private String infoTitle(Radio61822 screen) throws Exception {
        RoboMenuItem info = new RoboMenuItem(1);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof android.support.v7.app.AlertDialog && d.isShowing()) {
                screen.removeDialog(2);
                return ((TextView) d.findViewById(R.id.title_text)).getText().toString();
            }
        }
        throw new AssertionError("no track info");
    }
}
