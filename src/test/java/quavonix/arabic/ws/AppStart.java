/*
 * Starts a StationServer on stubs/station.mp3 and makes one AudioService instance answer the app's
 * binds. It then builds the launcher and prints every visible text. With a screen name set, it
 * clicks the matching row and builds the started screen with that intent. It then runs the
 * services the screen started on the main thread until none are left, advances the clock two
 * seconds and prints again. The server is stopped in finally, even when a step fails.
 */
package quavonix.arabic.ws;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as the host would: the stand-in station server, then the
 * launcher, printing what each screen shows. {@code -Dscreen=Radio61811} opens that screen from the
 * launcher's list. Run it with {@code mvn -B -q test -Dtest=AppStart -Dscreen=Radio61811}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The path is relative to the working directory.
        StationServer server = new StationServer(new File("stubs/station.mp3"));
        server.start(StationServer.DEFAULT_PORT);
        try {
            // Robolectric runs no service by itself: bound screens get this AudioService.
            Application app = RuntimeEnvironment.getApplication();
            // The same instance serves binds and start commands, so the screen and its started
            // intents share one service state.
            AudioService audio = Robolectric.buildService(AudioService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                    audio.onBind(null));
            Activity launcher = Robolectric.buildActivity(StationListActivity.class).setup().get();
            print(launcher);
            // An empty property stops after the launcher is printed.
            String screen = System.getProperty("screen", "");
            if (screen.isEmpty()) {
                return;
            }
            String[] screens = launcher.getResources().getStringArray(R.array.station_screens);
            ListView list = launcher.findViewById(R.id.station_list);
            for (int i = 0; i < screens.length; i++) {
                // Matching on "." plus the name stops "Radio61811" from matching a class whose
                // simple name only ends with it. Every match is clicked, but only the first
                // started intent is used.
                if (screens[i].endsWith("." + screen)) {
                    list.performItemClick(list.getChildAt(i), i, i);
                }
            }
            Intent started = shadowOf(launcher).getNextStartedActivity();
            if (started == null) {
                System.out.println("No screen named " + screen);
                return;
            }
            // Passing the started intent lets the screen see the extras the launcher set.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
                    .setup().get();
            // What the screen started (its playlist manager, AudioService) runs here, in turn.
            shadowOf(Looper.getMainLooper()).idle();
            // Each round idles the main looper afterwards, so services started by a previous
            // service are picked up by the next round until the queue is empty.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                Class<?> service = Class.forName(next.getComponent().getClassName());
                if (service == AudioService.class) {
                    // Every start command uses startId 1.
                    audio.onStartCommand(next, 0, 1);
                } else if (IntentService.class.isAssignableFrom(service)) {
                    // handleIntent runs onHandleIntent at once on this thread instead of a worker
                    // thread.
                    Robolectric.buildIntentService(service.asSubclass(IntentService.class), next).create().handleIntent();
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Advances the clock two seconds so that delayed posts run before the screen is
            // printed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            print(activity);
        } finally {
            server.stop();
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // GONE and INVISIBLE views are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass with text, such as a Button, is printed indented.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
