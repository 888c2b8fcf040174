/*
 * Each start intent is handled on the IntentService worker thread, one intent at a time in arrival
 * order. onHandleIntent passes the extras to setSound, which chooses the directory, checks the
 * item and the storage, then calls open and copy. It then writes the copy's MediaStore row and
 * makes that row the default sound for the type. Whatever happens, onHandleIntent sends exactly
 * one local broadcast per intent. A false return, an IOException and a RuntimeException all become
 * BROADCAST_ERROR.
 */
package quavonix.arabic.ws;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a playlist item the phone's ringtone, notification sound or alarm sound. The screens start
 * it with an explicit intent that carries the item, the playlist's asset folder and the
 * {@link RingtoneManager} type. It copies the item's audio into the public Ringtones,
 * Notifications or Alarms directory, adds the copy to the MediaStore as that kind of sound and
 * makes it the default one. It then broadcasts {@link #BROADCAST_RINGTONE_SET}, or
 * {@link #BROADCAST_ERROR} when any step fails, locally with category DEFAULT. Live streams are
 * refused by the screens before they start the service, and here as well.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "quavonix.arabic.ws.SetRingtoneService.";
    /** Parcelable {@link AudioItem}. */
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** String: the playlist's asset folder, may be empty. */
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** int: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    /**
     * Applies to connecting and to each read separately, so a slow download may take longer than
     * 15 s overall as long as data keeps arriving.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent leaves this false and still yields an error broadcast, so a waiting screen
        // is always answered.
        boolean done = false;
        if (intent != null) {
            try {
                // The default -1 matches no RingtoneManager type, so a missing type extra makes
                // setSound return false before any storage is touched.
                done = setSound((AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
                        intent.getStringExtra(EXTRA_AUDIO_FOLDER), intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1));
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Unable to set the sound", e);
            }
        }
        Intent result = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // LocalBroadcastManager matches by IntentFilter, which needs every category of the intent
        // in the filter, so receivers must list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** False when the item, the type or the storage does not allow it; IOException when a step fails. */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // The type picks the public directory. The flags set further down repeat the same choice,
        // so the row always describes the directory the file was written to.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        // Item is checked for null before its fields are read. An empty uri is refused because
        // open and fileName both need one, and a live stream has no end to copy.
        if (item == null || item.uri == null || item.uri.length() == 0 || item.type.isLiveStream()
                || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // isDirectory is tested first because mkdirs also returns false when the directory already
        // exists.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // The same item always maps to the same name, so setting it again overwrites the earlier
        // copy in place.
        File file = new File(dir, fileName(item));
        // copy closes the stream from open even when it fails, and deletes a partial file, so a
        // failed run leaves no half-written sound behind.
        copy(open(item, folder), file);

        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // Without a title the file name is used, e.g. "My Song_.mp3".
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(file.getName()));
        // Read after copy has closed the file, so the size is final.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        if (item.artist != null && item.artist.length() > 0) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        // Exactly one of the three flags is true for any type that got past the switch.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A copy set earlier under the same name would otherwise leave a second row for one file.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        // The returned row uri is what setActualDefaultRingtoneUri stores. A null return means no
        // row was made and is turned into an error.
        Uri sound = resolver.insert(table, values);
        if (sound == null) {
            throw new IOException("MediaStore refused " + path);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        return true;
    }

    /** The source of the item: an asset under the folder, a web address, a content uri or a file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Folder "songs" and uri "a.mp3" open the asset "songs/a.mp3". A null or empty folder
            // opens "a.mp3" from the asset root.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isRemote()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
            }
            // The connection stays open until copy closes this stream.
            return connection.getInputStream();
        }
        // Anything neither asset nor remote is parsed as a Uri. A content uri goes through the
        // resolver, a file uri is opened by its path, and any other string is opened as a plain
        // path, e.g. "/sdcard/a.mp3", which has no scheme.
        Uri uri = Uri.parse(item.uri);
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("Cannot open " + item.uri);
            }
            return in;
        }
        return new FileInputStream("file".equals(uri.getScheme()) ? uri.getPath() : item.uri);
    }

    /** Copies and closes {@code in}; a partial copy is deleted. */
    private static void copy(InputStream in, File file) throws IOException {
        // Set only after the output stream has closed without error, so a failing close also
        // deletes the file.
        boolean done = false;
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Copies until read signals the end of the stream.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
            done = true;
        } finally {
            // Runs even when FileOutputStream could not be created. Deleting a file that was never
            // made just returns false.
            in.close();
            if (!done) {
                file.delete();
            }
        }
    }

    /** The last segment of the uri (without a query), else the title, made safe as a file name. */
    static String fileName(AudioItem item) {
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = item.title != null && item.title.length() > 0 ? item.title : "sound";
        }
        // The character class is ASCII only. "My Song!.mp3" becomes "My Song_.mp3", and a
        // four-letter non-Latin title becomes "____".
        name = name.replaceAll("[^A-Za-z0-9._ -]", "_");
        // Keeps the name from beginning with a dot: ".mp3" becomes "sound.mp3".
        return name.startsWith(".") ? "sound" + name : name;
    }

    private static String mimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // The extension is lowercased before lookup, so "A.MP3" looks up "mp3". A name with no dot
        // skips the lookup.
        String type = dot < 0 ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US));
        // Unknown extensions and types outside audio/ both fall back to audio/mpeg.
        return type != null && type.startsWith("audio/") ? type : "audio/mpeg";
    }
}
