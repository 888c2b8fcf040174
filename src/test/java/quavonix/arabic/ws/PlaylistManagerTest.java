/*
 * Runs every screen's playlist manager as an IntentService in Robolectric, each driven by action
 * intents built from the screen's prefix and read back through its local broadcasts. run registers
 * a receiver for the screen's broadcast names, handles one intent on a fresh manager and returns
 * the names broadcast. The current playlist each manager keeps in static state is read and set by
 * reflection, so one test can cover all screens, while the others use the Radio61811 manager
 * directly. Tests cover expand then save then load, missing and stale files, and cancelling an
 * expansion midway.
 */
package quavonix.arabic.ws;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import quavonix.arabic.ws.Playlist.PlaylistExpander;
import quavonix.arabic.ws.Playlist.RepeatMode;
import quavonix.arabic.ws.Playlist.ShuffleMode;

/** The playlist managers, driven with their own intents as IntentServices; results read from their local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String EXTRA = "quavonix.arabic.ws.PlaylistManager.extra.";
    /**
     * Each name is both the manager class prefix (name + "_PlaylistManager") and the action
     * prefix, and must have matching resource arrays.
     */
    private static final String[] SCREENS = {"Radio61811", "Radio61813", "Radio61815", "Radio61818", "Radio61819",
        "Radio61822", "Radio61823", "Radio61824", "Radio61827", "Radio61828", "Radio61829", "Radio61830", "Radio61831",
        "Radio61832", "Radio61833", "Radio61834", "Radio61835", "Radio61836", "Radio61837", "Radio61838", "Radio61839",
        "Radio61840", "Audio535612"};

    private final Context ctx = RuntimeEnvironment.getApplication();
    /** The broadcasts of the last {@link #run}. */
    private final List<Intent> sent = new ArrayList<Intent>();

    private static Intent action(String screen, String name) {
        return new Intent("quavonix.arabic.ws." + screen + ".PlaylistManager.action." + name);
    }

    private Intent expand(String screen, String file) {
        Intent intent = action(screen, "EXPAND").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // Each extra takes the id of the array named after the screen, such as screen +
        // "_track_titles"; getIdentifier returns 0 when no such array exists.
        String[] keys = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        String[] arrays = {"files", "titles", "descriptions", "types"};
        for (int i = 0; i < 4; i++) {
            intent.putExtra(EXTRA + keys[i] + "_RES_ID",
                    ctx.getResources().getIdentifier(screen + "_track_" + arrays[i], "array", ctx.getPackageName()));
        }
        return intent;
    }

    private static Intent load(String screen, String file, long maxAge) {
        return action(screen, "LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Runs the intent on a new manager (created, handled, destroyed); returns the broadcasts' names. */
    private List<String> run(IntentService manager, String screen, Intent intent) {
        String prefix = "quavonix.arabic.ws." + screen + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + name);
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        };
        // Registered before the handler runs and removed after, so only this run's broadcasts for
        // this screen are captured in sent.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, filter);
        sent.clear();
        IntentServiceController.of(manager, intent).create().handleIntent().destroy();
        // Local broadcasts are delivered through the main looper, so it must be drained before
        // sent is read.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
        List<String> names = new ArrayList<String>();
        for (Intent i : sent) {
            names.add(i.getAction().substring(prefix.length()));
        }
        return names;
    }

    private static Class<?> manager(String screen) throws ClassNotFoundException {
        return Class.forName("quavonix.arabic.ws." + screen + "_PlaylistManager");
    }

    /** Calls the manager's own static getter (no argument) or setter (a Playlist) of its current playlist. */
    private static Playlist current(Class<?> manager, Playlist... set) throws Exception {
        for (Method m : manager.getDeclaredMethods()) {
            Class<?>[] params = m.getParameterTypes();
            // The first static method matching the shape is used; a void setter makes invoke
            // return null.
            if (Modifier.isStatic(m.getModifiers()) && (set.length == 0 ? params.length == 0 && m.getReturnType() == Playlist.class
                    : params.length == 1 && params[0] == Playlist.class)) {
                m.setAccessible(true);
                return (Playlist) m.invoke(null, (Object[]) set);
            }
        }
        throw new AssertionError("no current playlist accessor in " + manager);
    }

    private static Playlist skeleton(String screen) {
        // No context is given; the expander only carries the header fields that the save and load
        // must preserve.
        PlaylistExpander e = new PlaylistExpander((Context) null);
        e.path = screen + "/radio_playlist";
        e.shuffleMode = ShuffleMode.SHUFFLE;
        e.repeatMode = RepeatMode.ALL_TRACKS;
        e.ownerClassName = "quavonix.arabic.ws." + screen;
        return e.build();
    }

    /** Every manager expands its screen's arrays, saves them, and loads the same items and header back (R19P/R32P took every load for failed/cancelled). */
    @Test
    public void everyManagerExpandsSavesAndLoadsItsStation() throws Exception {
        for (String screen : SCREENS) {
            Class<?> cls = manager(screen);
            // The skeleton is set as current before expanding, so the expanded playlist carries
            // its id, modes and owner.
            current(cls, skeleton(screen));
            assertEquals(screen, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                    run((IntentService) cls.newInstance(), screen, expand(screen, screen + "_playlist.json")));
            // Clearing the current playlist makes the following load the only source of what is
            // checked next.
            current(cls, (Playlist) null);

            assertEquals(screen, Arrays.asList("PLAYLIST_LOADED"),
                    run((IntentService) cls.newInstance(), screen, load(screen, screen + "_playlist.json", 0L)));
            Playlist p = current(cls);
            assertEquals(screen + "/radio_playlist", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(screen + "/radio_playlist", p.id);
            assertEquals(2, p.size());
            assertEquals("http://localhost:8765/" + screen, p.getItem(0).uri);
            // The first item must come back as a live stream and the second as a file, so track
            // types survive the round trip.
            assertTrue(p.getItem(0).type.isLiveStream());
            assertEquals("http://localhost:8765/files/station.mp3", p.getItem(1).uri);
            assertFalse(screen, p.getItem(1).type.isLiveStream());
            assertEquals(ShuffleMode.SHUFFLE, p.shuffleMode);
            assertEquals(RepeatMode.ALL_TRACKS, p.repeatMode);
            assertEquals("quavonix.arabic.ws." + screen, p.ownerClassName);
        }
    }

    /** A missing file or one older than the max age is not loaded; the status outlives the service. */
    @Test
    public void missingOrStaleFileIsNotLoaded() throws Exception {
        // Cleared first because the current playlist is static and may hold a value from an
        // earlier test.
        Radio61811_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"),
                run(new Radio61811_PlaylistManager(), "Radio61811", load("Radio61811", "none.json", 86400000L)));
        assertEquals("NOT_FOUND", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        // Status is read through a new context wrapper, after the service is destroyed, so it is
        // persisted rather than kept in the instance.
        assertEquals(PlaylistStatus.NOT_FOUND, Radio61811_PlaylistManager.readStatus(new ContextWrapper(ctx)));

        new Playlist.PlaylistLoader(skeleton("Radio61811")).save(ctx, "old.json");
        // Sleeping 5 ms makes the file older than the 1 ms max age used next.
        Thread.sleep(5);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"),
                run(new Radio61811_PlaylistManager(), "Radio61811", load("Radio61811", "old.json", 1L)));
        assertEquals(PlaylistStatus.STALE, Radio61811_PlaylistManager.readStatus(new ContextWrapper(ctx)));
        assertNull(Radio61811_PlaylistManager.getCurrentPlaylist());

        // The manager's own load intent is expected to accept the same few-milliseconds-old file.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"),
                run(new Radio61811_PlaylistManager(), "Radio61811", Radio61811_PlaylistManager.createLoadIntent(ctx, "old.json")));
    }

    /** Sends itself CANCEL (as the system would, on the main thread) while the expansion reads its arrays. */
    public static class CancelledManager extends Radio61811_PlaylistManager {
        @Override
        public Resources getResources() {
            final Resources resources = super.getResources();
            // Wraps the real resources so that each array read first sends CANCEL through
            // onStartCommand, the entry point the system uses, then returns the real array, so the
            // cancel arrives while the expansion is in progress.
            return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    onStartCommand(action("Radio61811", "CANCEL"), 0, 2);
                    return resources.getStringArray(id);
                }
            };
        }
    }

    @Test
    public void cancelStopsAnExpansion() throws Exception {
        Playlist before = skeleton("Radio61811");
        Radio61811_PlaylistManager.setCurrentPlaylist(before);
        assertEquals(Arrays.asList("ERROR"), run(new CancelledManager(), "Radio61811", expand("Radio61811", "cancelled.json")));
        assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        // A cancelled expansion must keep the very same current playlist instance and must not
        // save a file.
        assertSame(before, Radio61811_PlaylistManager.getCurrentPlaylist());
        assertFalse(ctx.getFileStreamPath("cancelled.json").exists());
    }
}
