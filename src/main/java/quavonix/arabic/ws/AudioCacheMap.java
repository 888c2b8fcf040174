/*
 * Keeps the per-URI state of the audio download cache as CacheItem entries in a ConcurrentHashMap,
 * each with a file name, state, cached flag, progress and timestamp. Setters create entries on
 * demand through obtain, stamp them and notify the status listener. File paths are stored relative
 * to the cache directory when they lie under it and resolved against it on read. load and save
 * move the map to and from a JSON private app file, and merge folds a newer map in, deleting
 * superseded files through FileDeleter.
 */
package quavonix.arabic.ws;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache map: cache items by source URI, the directory that holds their files,
 * and the private app file the map is saved to.
 */
public class AudioCacheMap {

    /** Hears about files the map deletes itself (when a merge drops a file). */
    public interface CacheListener {
        void onFileDeleted(String fromUri, String path, boolean deleted);
    }

    /** A map that stands for "no map". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int VERSION = 1;

    /** Directory of maps that name none of their own. */
    private static volatile String defaultDirectory;

    /**
     * Called from the FileDeleter callback inside merge; null means deletions go unreported.
     */
    public CacheListener deletionListener;

    /**
     * Read once per change in changed(); gets the key and state after setStatus, setCached or
     * setProgress, but not after setPath.
     */
    public StatusListener statusListener;

    /** Directory read from the map's file, or null. */
    private volatile String directory;

    /** Items by key; the saver and updater read maps on worker threads. */
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(CacheListener deletionListener) {
        this.deletionListener = deletionListener;
    }

    /** Sets the cache directory of maps that were not loaded from a file naming one. */
    public static void setDefaultDirectory(String dir) {
        defaultDirectory = dir;
    }

    /** This map's own directory or, failing that, the default one. */
    public String getDirectory() {
        // An empty own directory counts as none, so a file saved with an empty "directory" falls
        // back to the default.
        if ((directory != null) && (directory.length() > 0)) {
            return directory;
        }
        return (defaultDirectory == null) ? "" : defaultDirectory;
    }

    public boolean hasItem(String key) {
        return (key != null) && items.containsKey(key);
    }

    /** The live entry, or {@link CacheItem#empty()}. */
    public CacheItem getItem(String key) {
        CacheItem item = (key == null) ? null : items.get(key);
        return (item == null) ? CacheItem.empty() : item;
    }

    public boolean isCached(String key) {
        return getItem(key).flagged;
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        // obtain returns null only for a null or empty key, so such keys are ignored without
        // error.
        CacheItem item = obtain(key);
        if (item != null) {
            item.state = status;
            changed(item);
        }
    }

    public void setCached(String key, boolean cached) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.flagged = cached;
            changed(item);
        }
    }

    public void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.progress = progress;
            changed(item);
        }
    }

    /** Stores the item's file, relative to the cache directory when it lies inside it. */
    public void setPath(String key, String absPath) {
        CacheItem item = obtain(key);
        if (item != null) {
            // Relativized against the directory in force now; a path outside it is stored
            // absolute.
            item.filename = relativize(getDirectory(), absPath);
            // Unlike the other setters, this stamps the time but does not call the status
            // listener.
            item.timestamp = System.currentTimeMillis();
        }
    }

    /**
     * Absolute path of the file of the item keyed {@code keyOrFileName} ("" if the item has
     * no file) or, where no such item exists, of that file name in the cache directory.
     */
    public String getPath(String keyOrFileName) {
        if ((keyOrFileName == null) || (keyOrFileName.length() == 0)) {
            return "";
        }
        // The string is first tried as a key; only if no item has that key is it taken as a file
        // name.
        CacheItem item = items.get(keyOrFileName);
        if (item != null) {
            return (item.filename.length() == 0) ? "" : resolve(getDirectory(), item.filename);
        }
        return resolve(getDirectory(), keyOrFileName);
    }

    /**
     * A new path in the cache directory for the file of {@code key}: a hash of the URI with
     * the URI's extension, and "-1", "-2"… while that name is taken.
     */
    public String createPath(String key) {
        // Example: a key ending in track.mp3?x=1 whose hash gives 16 hex digits h yields h.mp3,
        // then h-1.mp3, h-2.mp3 while each is taken.
        String base = hash(key);
        String extension = extension(key);
        File dir = new File(getDirectory());
        File file = new File(dir, base + extension);
        // isTaken also counts a ".part" file of the same name and any item of this map already
        // naming the file, so such names are skipped.
        for (int n = 1; isTaken(file); n++) {
            file = new File(dir, base + "-" + n + extension);
        }
        // The path is only computed; no file is created, so nothing reserves it until setPath
        // records it on an item.
        return file.getAbsolutePath();
    }

    /**
     * Merges a newer map into this one. Each entry of {@code other} replaces this map's entry,
     * except that an unflagged entry never replaces a flagged one. Where both are flagged and
     * name different files, this map's file is deleted and reported to the deletion listener.
     */
    public void merge(AudioCacheMap other) {
        if ((other == null) || (other == this)) {
            return;
        }
        // Entries found only in this map are kept untouched; entries of other overwrite by key, so
        // merging is not symmetric.
        for (CacheItem theirs : other.items.values()) {
            CacheItem mine = items.get(theirs.key);
            // Their file name is resolved against their own directory first, so it can be
            // re-relativized against ours below.
            String theirPath = (theirs.filename.length() == 0)
                ? "" : resolve(other.getDirectory(), theirs.filename);
            // Cases: mine absent or unflagged, take theirs; mine flagged and theirs unflagged,
            // keep mine; both flagged, take theirs and delete my file if it differs.
            if ((mine != null) && mine.flagged) {
                if (!theirs.flagged) {
                    continue;
                }
                // getPath reads this map's live entry, before the put below replaces it.
                final String myPath = getPath(mine.key);
                if ((myPath.length() > 0) && !myPath.equals(theirPath)) {
                    final String key = mine.key;
                    // The key and path are captured as finals so the callback can report them to
                    // the listener.
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean deleted) {
                            if (deletionListener != null) {
                                deletionListener.onFileDeleted(key, myPath, deleted);
                            }
                        }
                    }).execute(myPath);
                }
            }
            CacheItem copy = theirs.copy();
            // Example: their file /a/x.mp3 with our directory /a is stored as x.mp3; outside /a it
            // stays absolute.
            copy.filename = (theirPath.length() == 0) ? "" : relativize(getDirectory(), theirPath);
            items.put(copy.key, copy);
        }
    }

    /**
     * Reads a map from a private app file.
     *
     * @throws java.io.FileNotFoundException  if the file does not exist
     * @throws IOException                    if it cannot be read or parsed
     */
    public static AudioCacheMap load(Context context, String fileName) throws IOException {
        // openFileInput throws FileNotFoundException when the file is absent; AudioCacheLoader and
        // AudioCacheUpdater rely on that type.
        InputStream in = context.openFileInput(fileName);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the stream, and with a non-empty buffer it does not
            // return 0, so the loop ends only there.
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            // Any JSON fault, including an entry without "key", becomes an IOException, so callers
            // see one failure type.
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            map.directory = json.optString("directory", "");
            JSONArray array = json.optJSONArray("items");
            for (int i = 0; (array != null) && (i < array.length()); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = new CacheItem(entry.getString("key"));
                if (item.isEmpty()) {
                    continue;
                }
                item.filename = entry.optString("file", "");
                item.state = parseState(entry.optString("state", ""));
                item.flagged = entry.optBoolean("cached", false);
                item.progress = entry.optInt("progress", 0);
                item.timestamp = entry.optLong("time", 0);
                map.items.put(item.key, item);
            }
        } catch (JSONException e) {
            throw new IOException("Bad audio cache file " + fileName, e);
        }
        return map;
    }

    /** Writes the map to a private app file: first to {@code fileName + ".tmp"}, then renamed. */
    public void save(Context context, String fileName) throws IOException {
        String text;
        try {
            JSONArray array = new JSONArray();
            for (CacheItem item : items.values()) {
                array.put(new JSONObject()
                    .put("key", item.key)
                    .put("file", item.filename)
                    .put("state", item.state.name())
                    .put("cached", item.flagged)
                    .put("progress", item.progress)
                    .put("time", item.timestamp));
            }
            text = new JSONObject()
                .put("version", VERSION)
                .put("directory", getDirectory())
                .put("items", array)
                .toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        String tmpName = fileName + ".tmp";
        // Writing under a temporary name first leaves the previous file in place if the write
        // fails; only the rename replaces it.
        OutputStream out = context.openFileOutput(tmpName, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        // renameTo reports failure by returning false rather than throwing, so it is turned into
        // an IOException here.
        if (!context.getFileStreamPath(tmpName).renameTo(context.getFileStreamPath(fileName))) {
            throw new IOException("Unable to rename " + tmpName + " to " + fileName);
        }
    }

    // Helpers -----------------------------------------------------------------

    private CacheItem obtain(String key) {
        if ((key == null) || (key.length() == 0)) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            // putIfAbsent keeps one entry per key when two threads create it at once; the loser
            // uses the winner's item.
            CacheItem previous = items.putIfAbsent(key, item);
            if (previous != null) {
                item = previous;
            }
        }
        return item;
    }

    private void changed(CacheItem item) {
        item.timestamp = System.currentTimeMillis();
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(item.key, item.state);
        }
    }

    private boolean isTaken(File file) {
        // A ".part" sibling counts, so a name still being downloaded into is not handed out again.
        if (file.exists() || new File(file.getPath() + ".part").exists()) {
            return true;
        }
        // Items store relative names, so the candidate is relativized the same way before
        // comparing.
        String name = relativize(getDirectory(), file.getAbsolutePath());
        for (CacheItem item : items.values()) {
            if (name.equals(item.filename)) {
                return true;
            }
        }
        return false;
    }

    private static CacheItem.CacheState parseState(String name) {
        try {
            return CacheItem.CacheState.valueOf(name);
        } catch (IllegalArgumentException e) {
            return CacheItem.CacheState.NONE;
        }
    }

    private static String resolve(String dir, String name) {
        File file = new File(name);
        return file.isAbsolute() ? name : new File(dir, name).getAbsolutePath();
    }

    private static String relativize(String dir, String path) {
        if (path == null) {
            return "";
        }
        // The trailing separator stops /cache2/x from matching directory /cache; /cache/a.mp3
        // under /cache gives a.mp3.
        String prefix = new File(dir).getAbsolutePath() + File.separator;
        return path.startsWith(prefix) ? path.substring(prefix.length()) : path;
    }

    private static String hash(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"));
            StringBuilder text = new StringBuilder();
            // Only the first 8 digest bytes are used, giving 16 hex characters.
            for (int i = 0; i < 8; i++) {
                text.append(String.format("%02x", digest[i] & 0xff));
            }
            return text.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // Used if SHA-1 or UTF-8 is unavailable: the key's hashCode in hex.
            return Integer.toHexString(key.hashCode());
        }
    }

    /** ".mp3" for ".../track.mp3?x=1"; "" when the last path segment has no short extension. */
    private static String extension(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        if (segment == null) {
            return "";
        }
        int dot = segment.lastIndexOf('.');
        // The extension, dot included, may be at most 6 characters: ".flac" passes, ".ab1234" (7)
        // gives "".
        if ((dot < 0) || (segment.length() - dot > 6)) {
            return "";
        }
        String extension = segment.substring(dot);
        return extension.matches("\\.[A-Za-z0-9]+") ? extension.toLowerCase(Locale.US) : "";
    }
}
