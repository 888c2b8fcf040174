/*
 * Checks the launcher. Its list shows one row per entry in R.array.station_screens, labelled with
 * that activity's manifest label, and tapping a row starts exactly that activity.
 */
package quavonix.arabic.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StationListActivityTest {

    @Test
    public void listsTheStationsByTitleAndOpensTheOneChosen() throws Exception {
        StationListActivity launcher = Robolectric.buildActivity(StationListActivity.class).setup().get();
        String[] screens = launcher.getResources().getStringArray(R.array.station_screens);
        ListView list = launcher.findViewById(R.id.station_list);
        assertTrue(screens.length > 0);
        assertEquals(screens.length, list.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            // The label is read through the package manager, so every entry must be a declared
            // activity; getActivityInfo throws NameNotFoundException for one that is not.
            CharSequence label = launcher.getPackageManager()
                    .getActivityInfo(new android.content.ComponentName(launcher, screens[i]), 0)
                    .loadLabel(launcher.getPackageManager());
            assertEquals(label, list.getAdapter().getItem(i));

            // Each click queues one started intent, and it is read back at once so the next row's
            // check sees only its own intent.
            list.performItemClick(list.getChildAt(i), i, i);
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(screens[i], started.getComponent().getClassName());
        }
    }
}
