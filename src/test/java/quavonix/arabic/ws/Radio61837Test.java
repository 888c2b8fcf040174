package quavonix.arabic.ws;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Radio61837's own rule: a file's track info is titled by the file's title tag, not the playlist's. */
@RunWith(RobolectricTestRunner.class)
public class Radio61837Test {

    @Test
    public void fileTrackInfoIsTitledByItsTitleTag() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String file = app.getResources().getStringArray(R.array.Radio61837_track_files)[1];
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(new Intent()));
        StationListActivity launcher = Robolectric.buildActivity(StationListActivity.class).setup().get();
        int position = Arrays.asList(app.getResources().getStringArray(R.array.station_screens))
                .indexOf(Radio61837.class.getName());
        ((ListView) launcher.findViewById(R.id.station_list)).performItemClick(null, position, position);
        Radio61837 screen = Robolectric.buildActivity(Radio61837.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        // The playlist manager expands the station's playlist.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idle()) {
            Robolectric.buildIntentService(Radio61837_PlaylistManager.class, next).create().handleIntent();
        }
        RoboMenuItem trackInfo = new RoboMenuItem(1);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof android.support.v7.app.AlertDialog && d.isShowing()) {
                assertEquals("Tagged title", ((TextView) d.findViewById(R.id.title_text)).getText().toString());
                return;
            }
        }
        throw new AssertionError("no track info");
    }
}
