/*
 * Runs AudioCacheService end to end in Robolectric against a local HTTP server that answers any
 * path ending in .mp3 with "audio of " plus the path, and 404 otherwise. Each test opens the
 * service on its own cache file, sends it an action intent, then pumps the services it starts in
 * turn: FileDownloader runs until it stops itself, the AudioCache helper IntentServices get their
 * intent handled, and any other started service is only recorded. Results are checked through the
 * service's item accessors, the cache map reloaded from disk, the files on disk and the local
 * DOWNLOADED, DELETED and ERROR broadcasts.
 */
package quavonix.arabic.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * A is the shared package prefix for actions and class names; X adds the segment that every
     * extra key carries.
     */
    private static final String A = "quavonix.arabic.ws.";
    private static final String X = A + "extra.";

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Every local AudioCache broadcast, in arrival order; lastBroadcast searches this.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every intent pump took from the started-service queue, whether it was run or only recorded;
     * startedAny searches this.
     */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which base then reads back, so tests never
        // clash over a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = ("audio of " + path).getBytes();
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of -1 tells HttpServer there is no body, so a 404 sends headers only; a 200
            // declares the exact body length written just below.
            ex.sendResponseHeaders(path.endsWith(".mp3") ? 200 : 404, path.endsWith(".mp3") ? body.length : -1);
            if (path.endsWith(".mp3")) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "DELETED", "ERROR"}) {
            filter.addAction(A + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent command(String action, String uri) {
        return new Intent(A + "AudioCache.action." + action).putExtra(X + "FROM_URI", uri);
    }

    /** Creates the service on the given cache file, sends it the command and runs what it starts. */
    private ServiceController<AudioCacheService> run(String cacheFile, Intent intent) throws Exception {
        // open must come before startCommand so the DOWNLOAD command applies to the given cache
        // file rather than to whatever the service would otherwise use.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        controller.get().open(cacheFile);
        controller.startCommand(0, 1);
        pump();
        return controller;
    }

    /** Runs each service started so far through its own controller; records the others. */
    private void pump() throws Exception {
        // Each round first idles the main looper, because idle() always returns true, and then
        // takes the next started service, so services started while earlier ones ran are also
        // picked up; the loop ends when the queue is empty.
        for (Intent next; idle() && (next = shadowOf(app).getNextStartedService()) != null; ) {
            String name = next.getComponent().getClassName();
            started.add(next);
            if (name.equals(FileDownloader.class.getName())) {
                ServiceController<FileDownloader> c = Robolectric.buildService(FileDownloader.class, next).create().startCommand(0, 1);
                // The download completes outside startCommand, so this polls, idling the looper
                // each round, until the downloader has called stopSelf; destroy then ends its
                // lifecycle.
                waitFor(() -> shadowOf(c.get()).isStoppedBySelf());
                c.destroy();
            } else if (name.startsWith(A + "AudioCache")) {
                // Every other service whose class name starts with the AudioCache prefix, for
                // example AudioCacheSaver or AudioCacheUpdater, is run as an IntentService;
                // asSubclass throws if one is not an IntentService.
                handle(Class.forName(name).asSubclass(IntentService.class), next);
            }
        }
    }

    private <S extends IntentService> void handle(Class<S> type, Intent intent) {
        Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
    }

    /**
     * Returns true only so it can be chained into loop conditions.
     */
    private static boolean idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for at most 10 seconds, draining the main looper before each check so
        // posted callbacks can make the condition true.
        for (long end = System.currentTimeMillis() + 10000; idle() && !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private boolean startedAny(String className, String action) {
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(className)
                && (action == null || action.equals(intent.getAction()))) {
                return true;
            }
        }
        return false;
    }

    private Intent lastBroadcast(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            // Keeps overwriting on each match, so the result is the latest broadcast of that name,
            // or null if none arrived.
            found = intent.getAction().equals(A + "AudioCache.broadcast." + name) ? intent : found;
        }
        return found;
    }

    @Test
    public void downloadCachesFileSavesMapAndAutoplays() throws Exception {
        String uri = base + "/one.mp3";
        // The service is expected to fire this on completion; it targets AudioService by class
        // name, so pump records the start without running it.
        PendingIntent play = PendingIntent.getService(app, 1,
            new Intent(A + "audio.action.PLAY").setClassName(app, A + "AudioService"), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService service = run("t1.dat", command("DOWNLOAD", uri)
            .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play)).get();

        CacheItem item = service.getItem(uri);
        assertTrue(item.flagged);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        String path = service.getItemPath(uri);
        assertEquals("audio of /one.mp3", new String(Files.readAllBytes(new File(path).toPath())));
        assertTrue(path.endsWith(".mp3"));
        assertTrue(startedAny(AudioCacheSaver.class.getName(), null));
        assertTrue(startedAny(A + "AudioService", A + "audio.action.PLAY"));

        // Reading the map back from the file shows the saver wrote the downloaded path and cached
        // flag to disk.
        AudioCacheMap saved = AudioCacheMap.load(app, "t1.dat");
        assertTrue(saved.isCached(uri));
        assertEquals(path, saved.getPath(uri));

        // Asking again for an already cached URI is expected to end with the service out of the
        // foreground without starting a new download.
        service.onStartCommand(command("DOWNLOAD", uri), 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFileAndCachedFlag() throws Exception {
        String uri = base + "/two.mp3";
        ServiceController<AudioCacheService> controller = run("t2.dat", command("DOWNLOAD", uri));
        AudioCacheService service = controller.get();
        File file = new File(service.getItemPath(uri));
        assertTrue(file.exists());

        controller.withIntent(command("DELETE", uri)).startCommand(0, 2);
        // Deletion is only known to have finished once the DELETED broadcast arrives, so the file
        // checks wait for it.
        waitFor(() -> lastBroadcast("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(uri, lastBroadcast("DELETED").getStringExtra(X + "FROM_URI"));
    }

    @Test
    public void failedDownloadLeavesItemUncachedAndBroadcastsError() throws Exception {
        // Binding to a free port and closing it at once leaves a port with no listener, so
        // connecting to it is refused.
        ServerSocket closed = new ServerSocket(0, 1, server.getAddress().getAddress());
        closed.close();
        // The .ogg path gets a 404 from the server; the second URI fails with a refused
        // connection; errors[i] is the text each ERROR broadcast must contain.
        String[] uris = {base + "/missing.ogg", "http://127.0.0.1:" + closed.getLocalPort() + "/refused.mp3"};
        String[] errors = {"404", "ConnectException"};
        for (int i = 0; i < uris.length; i++) {
            // Both cases reuse t3.dat, so the second run starts on the map the first one left
            // behind.
            AudioCacheService service = run("t3.dat", command("DOWNLOAD", uris[i])).get();
            assertFalse(service.isCached(uris[i]));
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(uris[i]).state);
            assertFalse(new File(service.getItemPath(uris[i])).exists());
            assertTrue(lastBroadcast("ERROR").getStringExtra(X + "FILE").contains(errors[i]));
        }
    }

    @Test
    public void noNetworkLeavesItemQueued() throws Exception {
        // A null active network makes the device appear offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String uri = base + "/three.mp3";
        ServiceController<AudioCacheService> controller =
            Robolectric.buildService(AudioCacheService.class, command("DOWNLOAD", uri)).create();
        // No cache file is opened here; the item is set to QUEUED directly before the command
        // arrives.
        controller.get().setItemStatus(uri, CacheItem.CacheState.QUEUED);
        controller.startCommand(0, 1);
        pump();
        assertEquals(CacheItem.CacheState.QUEUED, controller.get().getItem(uri).state);
        assertFalse(startedAny(FileDownloader.class.getName(), null));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void itemsSetBeforeAnyFileIsOpenedAreKeptByTheFirstFile() throws Exception {
        String uri = base + "/six.mp3";
        // The service is created without an intent and without a cache file, so the item set next
        // has no file to live in yet.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setItemStatus(uri, CacheItem.CacheState.QUEUED);
        service.open("t7.dat");
        pump();
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(uri).state);
    }

    @Test
    public void downloadForEarlierCacheFileIsRecordedByUpdater() throws Exception {
        String uri = base + "/four.mp3";
        ServiceController<AudioCacheService> controller =
            Robolectric.buildService(AudioCacheService.class, command("DOWNLOAD", uri)).create();
        AudioCacheService service = controller.get();
        service.open("t5a.dat");
        // The download is started while t5a.dat is open, and t5b.dat is opened before pump runs
        // the downloader, so the download finishes after the switch.
        controller.startCommand(0, 1);
        service.open("t5b.dat");
        pump();

        assertTrue(startedAny(AudioCacheUpdater.class.getName(), A + "AudioCacheUpdater.action.SET_DOWNLOADED"));
        // The finished item belongs to t5a.dat, so it never appears in the now-open map;
        // AudioCacheUpdater writes it to the earlier file instead.
        assertFalse(service.hasItem(uri));
        AudioCacheMap saved = AudioCacheMap.load(app, "t5a.dat");
        assertTrue(saved.isCached(uri));
        assertTrue(new File(saved.getPath(uri)).exists());
        assertEquals(uri, lastBroadcast("DOWNLOADED").getStringExtra(X + "FROM_URI"));
    }

    @Test
    public void legacyCacheFileIsMergedKeepingItsCachedItemsThenDeleted() throws Exception {
        String uri = base + "/five.mp3";
        // The legacy map holds the URI as cached with a path outside the service's own cache
        // folder.
        AudioCacheMap legacy = new AudioCacheMap(null);
        legacy.setPath(uri, "/elsewhere/five.mp3");
        legacy.setCached(uri, true);
        legacy.save(app, "t6old.dat");
        ServiceController<AudioCacheService> controller = run("t6.dat", new Intent(A + "AudioCache.action.START"));
        AudioCacheService service = controller.get();
        // Setting progress puts the URI into the current map as a not-yet-cached item, so the
        // merge must let the legacy cached state and path win over it.
        service.setItemProgress(uri, 42);

        service.loadIfNotMissing("t6old.dat");
        pump();
        assertTrue(service.isCached(uri));
        assertEquals("/elsewhere/five.mp3", service.getItemPath(uri));
        // The legacy file is removed asynchronously after the merge, hence the wait.
        waitFor(() -> !app.getFileStreamPath("t6old.dat").exists());
    }
}
