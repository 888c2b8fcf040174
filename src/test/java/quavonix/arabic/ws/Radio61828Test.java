package quavonix.arabic.ws;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** What only Radio61828 does: a file whose tags can't be read is named in a toast, with no dialog. */
@RunWith(RobolectricTestRunner.class)
public class Radio61828Test {

    @Test
    public void unreadableFileIsReportedByAToast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String file = app.getResources().getStringArray(R.array.Radio61828_track_files)[1];
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file), new IllegalArgumentException());
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent()));
        Activity launcher = Robolectric.buildActivity(StationListActivity.class).setup().get();
        int position = Arrays.asList(app.getResources().getStringArray(R.array.station_screens))
                .indexOf(Radio61828.class.getName());
        ((ListView) launcher.findViewById(R.id.station_list)).performItemClick(null, position, position);
        Activity screen = Robolectric.buildActivity(Radio61828.class, shadowOf(launcher).getNextStartedActivity())
                .setup().get();
        // The playlist manager loads (finds no file) and expands the station's playlist.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idle()) {
            if (next.getComponent().getClassName().equals(Radio61828_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Radio61828_PlaylistManager.class, next).create().handleIntent();
            }
        }
        RoboMenuItem trackInfo = new RoboMenuItem(1);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        String expected = app.getString(R.string.unknown_audio_file_format, file);
        for (long end = System.currentTimeMillis() + 5000;
                !expected.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end;
                Thread.sleep(20)) {
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing());
    }
}
