/*
 * Drives StreamInfoTask and FileInfoTask under Robolectric and logs every callback in calls, in
 * the order it arrives, so each test checks both which callbacks fired and their order. The stream
 * tests point the task at real local sockets: StationServer for a working status page, a JDK
 * HttpServer for a page that is not a status page, and a port that was just freed for no server at
 * all. The file tests seed ShadowMediaMetadataRetriever with tags, or with an exception, for a
 * path before running the task. Every execute must be followed by finish, because results reach
 * the listeners only once the main looper runs.
 */
package quavonix.arabic.ws;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The callback log: onError adds "url code", onResult adds "result" and onTrackInfo adds
     * "info". The tests compare it through List.toString, for example "[result]". JUnit makes a
     * new instance for each test, so this list starts empty and stats and info start null.
     */
    private final List<String> calls = new ArrayList<>();
    private StreamStats stats;
    private TrackInfo info;

    /** Runs the task on its background thread, then delivers its result on the main looper. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // The wait is bounded, so a hung task fails after 20 s instead of blocking the run. get
        // also rethrows a failure in doInBackground, wrapped in ExecutionException.
        task.get(20, TimeUnit.SECONDS);
        // onPostExecute is queued on the main looper, and idle runs it, so the listener calls
        // happen before the asserts.
        shadowOf(getMainLooper()).idle();
    }

    private StreamInfoTask streamTask() {
        return new StreamInfoTask(new StreamInfoTask.DownloadListener() {
            @Override
            public void onError(String url, int code) {
                calls.add(url + " " + code);
            }

            @Override
            public void onResult(StreamStats s) {
                calls.add("result");
                stats = s;
            }
        });
    }

    @Test
    public void readsStatusPageOfStationServer() throws Exception {
        // This is a relative path, so the test run's working directory must be the project root.
        StationServer server = new StationServer(new File("stubs/station.mp3"));
        // Port 0 lets the system pick a free port.
        int port = server.start(0);
        try (Socket listener = new Socket(InetAddress.getLoopbackAddress(), port)) {
            listener.getOutputStream().write("GET /Radio61811 HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // Reading one byte waits until the stream's headers arrive, and by then register has
            // run. The status page therefore counts exactly this one listener rather than possibly
            // 0.
            listener.getInputStream().read();
            // The server returns status fields only at /7.html, so the asserts below can pass only
            // if the task reads that page on the stream's host and port.
            finish(streamTask().execute("http://localhost:" + port + "/Radio61811"));
        } finally {
            // Closes the listener socket too, which ends the stream thread.
            server.stop();
        }
        assertEquals("[result]", calls.toString());
        // One open stream, a status that is always 1, a peak of 1, the fixed maximum, one loopback
        // address, and 32 kbit/s from the first frame header of station.mp3.
        assertEquals("1,1,1," + StationServer.MAX_LISTENERS + ",1,32", stats.currentListeners + "," + stats.status + ","
                + stats.peakListeners + "," + stats.maxListeners + "," + stats.uniqueListeners + "," + stats.bitrate);
        // The page sends "Tone, 440 Hz &amp; Co" after the sixth comma. The task must therefore
        // take everything after that comma, including the title's own comma, and turn &amp; back
        // into &.
        assertEquals("Tone, 440 Hz & Co", stats.getSongTitle());
    }

    @Test
    public void pageThatIsNotStatusPageGivesMinus3() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The same page is served for every path, so whatever status URL the task derives gets a
        // page without the comma-separated fields.
        server.createContext("/", x -> {
            byte[] page = "<html><body>Now playing: a song</body></html>".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, page.length);
            x.getResponseBody().write(page);
            x.close();
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/stream";
        try {
            finish(streamTask().execute(url));
        } finally {
            server.stop(0);
        }
        // An unparseable page gives onError with -3 first, then onResult with null.
        assertEquals("[" + url + " -3, result]", calls.toString());
        assertNull(stats);
    }

    @Test
    public void unreachableServerGivesMinus1ThenNull() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Once the socket is closed, nothing listens on this port, so the connection is
            // refused.
            port = closed.getLocalPort();
        }
        String url = "http://localhost:" + port + "/Radio61811";
        finish(streamTask().execute(url));
        // A refused connection reports -1, still followed by a null result.
        assertEquals("[" + url + " -1, result]", calls.toString());
        assertNull(stats);
    }

    private void readFile(String path) throws Exception {
        finish(new FileInfoTask(new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo i) {
                calls.add("info");
                info = i;
            }
        }).execute(path));
    }

    @Test
    public void fileTaskReadsTagsWithFallbacks() throws Exception {
        String path = "/sdcard/Music/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_AUTHOR, "Writer");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DATE, "19991231T000000.000Z");
        readFile("file://" + path);
        // Artist is "Band" although AUTHOR is also set, so the album artist wins. Album is never
        // set, yet it shows as an empty string; a null would print as "null". The year is the
        // first four digits of the date.
        assertEquals("Song|Band||1999", info.title + "|" + info.artist + "|" + info.album + "|" + info.year);
    }

    @Test
    public void unreadableFileGivesNull() throws Exception {
        // setDataSource on this path will throw IllegalArgumentException.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"), new IllegalArgumentException());
        readFile("/sdcard/bad.mp3");
        // The task must catch the failure and still call back exactly once, passing null.
        assertEquals("[info]", calls.toString());
        assertNull(info);
    }
}
