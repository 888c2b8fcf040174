/*
 * Runs SetRingtoneService's intent handler directly and checks both outcomes through what can be
 * observed from outside. On success there is a byte-identical copy in the public Ringtones
 * directory, a row in the media provider, a new default in RingtoneManager and one success
 * broadcast; on a missing source there is only an error broadcast. setUp mounts external storage,
 * registers MediaProvider under the "media" authority, and listens on LocalBroadcastManager for
 * both actions. start() runs the service on the test thread, then drains the main looper so the
 * broadcasts arrive before the asserts.
 */
package quavonix.arabic.ws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** Stands in for the MediaStore: keeps the inserted rows, all of them audio/mpeg. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The inserted ContentValues in insert order. Tests read them back to check exactly what
         * the service stored.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Actions received, in delivery order, so a test can assert both which broadcasts were sent
     * and how many.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * A new provider with each test instance, so rows always start empty.
     */
    private final MediaProvider media = new MediaProvider();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Binds this exact instance to the "media" authority, so the service's inserts land in
        // rows.
        ShadowContentResolver.registerProviderInternal("media", media);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void start(String uri, int type) {
        // The item's URI is the source path itself, and the folder extra is empty.
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(uri, "Tone", "", AudioItem.TrackType.FILE))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // handleIntent runs the service's work synchronously on this thread. Idling the main
        // looper afterwards delivers the local broadcasts it sent.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copiesFileAddsItToMediaStoreAndSetsDefaultRingtone() throws Exception {
        // A real file under the working directory, so the copy can be compared with it byte for
        // byte.
        File source = new File("stubs/station.mp3").getAbsoluteFile();
        start(source.getPath(), RingtoneManager.TYPE_RINGTONE);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "station.mp3");
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals(1, media.rows.size());
        // Checks _data, is_ringtone and is_alarm in a single string. For TYPE_RINGTONE the row
        // points at the copy and is marked as a ringtone and not as an alarm.
        assertEquals(copy.getAbsolutePath() + " true false", media.rows.get(0).getAsString("_data") + " "
                + media.rows.get(0).getAsBoolean("is_ringtone") + " " + media.rows.get(0).getAsBoolean("is_alarm"));
        assertEquals("content://media/external/audio/media/1",
                String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)));
        // Exactly one broadcast, and it is the success action.
        assertEquals("[" + SetRingtoneService.BROADCAST_RINGTONE_SET + "]", broadcasts.toString());
    }

    @Test
    public void missingSourceBroadcastsError() {
        // A path with no file behind it: nothing is inserted and only the error action is
        // broadcast.
        start(new File("stubs/missing.mp3").getAbsolutePath(), RingtoneManager.TYPE_ALARM);
        assertEquals(0, media.rows.size());
        assertEquals("[" + SetRingtoneService.BROADCAST_ERROR + "]", broadcasts.toString());
    }
}
