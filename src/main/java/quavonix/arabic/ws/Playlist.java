/*
 * Holds one screen's fixed track list and moves a current index through it in list order or in a
 * cached shuffle order, according to the shuffle and repeat modes. PlaylistExpander builds a
 * Playlist from parallel string arrays: expand may be called several times and build comes last.
 * PlaylistLoader saves a Playlist as JSON, or loads one back, in private storage: call load before
 * createPlaylist, and create it with a Playlist before calling save. Both helpers have a cancel
 * state that another thread may set, and their loops check it as they run.
 */
package quavonix.arabic.ws;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The track list of one station screen, with its play modes and current track. The items never
 * change once built; the current index, the modes and the playback state do. A screen and the
 * AudioService share one instance, so the index is read and moved under the playlist's lock.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /** Why {@link #next} is called. */
    public enum AdvanceReason {
        /** The user asked for the next track: it moves on even under ONE_TRACK. */
        MANUAL,
        /** The current track played to its end (the service): ONE_TRACK plays it again. */
        COMPLETED
    }

    /** Key of the playlist: the screen's playlist path, e.g. "Radio61811/radio_playlist_…". */
    public String id;
    public String name;
    /** Folder of the asset items: the asset name is {@code folder + "/" + item.uri}. */
    public String folder;
    public PlaylistSource source;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    /** Class name of the screen that owns the playlist. */
    public String ownerClassName;
    /** Last state copied from the AudioService; never null. */
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * Only the synchronized setCurrentIndex, next and previous write this field. It is volatile so
     * the unsynchronized getters see the latest value.
     */
    private volatile int currentIndex = -1;
    /** The shuffled play order, or null when it must be drawn again. Guarded by this. */
    private int[] shuffleOrder;
    /**
     * Used only by drawOrder, which is reached only from synchronized methods, so it is never used
     * by two threads at once.
     */
    private final Random random = new Random();

    Playlist(String id, String name, String folder, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = folder;
        // The caller's list is copied, so items an expander adds later never reach this playlist.
        this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
    }

    /** No state needs setting up before playlists are compared; kept for the screens' reconcile code. */
    public static void prepare() {
    }

    /**
     * True when the screen's track list goes through its playlist manager (EXPAND on the worker
     * thread, saved as JSON, reloaded while younger than a day, refresh action offered); false when
     * the screen builds it at once with {@link PlaylistExpander#fromResources} and never saves it.
     * The screens call the second kind "fixed" and Radio61824 calls the test "isCached": the saved,
     * refreshable copy is for tracks on the web. So a list is expandable when at least one track is
     * a live stream or a remote (http/https) file; a list of bundled assets or local files, or an
     * empty one, is built directly.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        return isExpandable(resources.getStringArray(typesArrayId), resources.getStringArray(filesArrayId));
    }

    /**
     * An empty files array gives false. A types array shorter than files gives null tokens for the
     * extra entries. Title and description play no part in the test, so they are passed as null.
     */
    static boolean isExpandable(String[] types, String[] files) {
        for (int i = 0; i < files.length; i++) {
            AudioItem item = new AudioItem(files[i], null, null, AudioItem.TrackType.fromToken(entry(types, i)));
            if (item.type.isLiveStream() || item.isRemote()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return items.get(index);
    }

    public String getItemUri(int index) {
        return items.get(index).uri;
    }

    /** Index of the current track, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list clears the current track (-1). Picking another track starts a
     * new shuffle round from it.
     */
    public synchronized void setCurrentIndex(int index) {
        // For example, index 5 on a three-item list clears the current track to -1.
        int newIndex = isValidIndex(index) ? index : -1;
        // The shuffle round is reset only on a real change, so picking the current track again
        // keeps the rest of the round.
        if (newIndex != currentIndex) {
            shuffleOrder = null;
        }
        currentIndex = newIndex;
    }

    /** The current track, or null. */
    public AudioItem getCurrentItem() {
        // The index is read once, so the value that was checked is the one used even if next runs
        // at the same time.
        int index = currentIndex;
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** Index of the first item that {@link AudioItem#isSameAs} the given one, else -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first item with this uri, else -1. */
    public int indexOfUri(String uri) {
        // A null uri returns -1 without scanning the list.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same logical playlist: the same id. False for null. */
    public boolean isSamePlaylist(Playlist other) {
        // Two instances with the same id count as the same playlist. With a null id, only the
        // instance itself matches.
        return other == this || (other != null && id != null && id.equals(other.id));
    }

    /** This very instance. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * Moves to the next track of the play order (list order, or the shuffle order under
     * SHUFFLE, in which every track comes once per round). After the last one, ALL_TRACKS (and a
     * MANUAL skip under ONE_TRACK) starts a new round (reshuffled); OFF stays put. A track that
     * COMPLETED under ONE_TRACK stays current, to be played again. With no current track the
     * first of the order becomes current.
     *
     * @return false when there is no next track (empty list, or the end under OFF): the service
     *         then stops
     */
    public synchronized boolean next(AdvanceReason reason) {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        // Only a natural end with a valid current track replays it. A MANUAL skip under ONE_TRACK
        // falls through and moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] order = playOrder();
        // With no current track, position is -1, so position + 1 selects the first entry of the
        // order.
        int position = positionOf(order, currentIndex);
        // For example, in list order with n = 3: current 1 moves to 2. At current 2, 3 < 3 fails,
        // so the playlist either wraps or stops.
        if (position + 1 < n) {
            currentIndex = order[position + 1];
            return true;
        }
        // Under OFF at the end, currentIndex stays on the last track and the caller is told to
        // stop.
        if (!isRepeating()) {
            return false;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The new round keeps the finished track from leading and is stored, so later calls
            // walk this round.
            order = shuffleOrder = drawOrder(-1, currentIndex);
        }
        // Under SEQUENTIAL, order[0] is 0, so ALL_TRACKS starts again from the first item.
        currentIndex = order[0];
        return true;
    }

    /**
     * Moves to the previous track of the play order. Before the first one, a repeat mode other
     * than OFF goes to the last one, and OFF stays put. With no current track the first of the
     * order becomes current.
     *
     * @return false when the current track did not change
     */
    public synchronized boolean previous() {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        int[] order = playOrder();
        // A position of -1 means there is no current track.
        int position = positionOf(order, currentIndex);
        if (position > 0) {
            currentIndex = order[position - 1];
        }
        else if (isRepeating()) {
            // Wrapping backwards: with n = 3 at position 0 under ALL_TRACKS, the current track
            // becomes order[2].
            currentIndex = order[n - 1];
        }
        else if (position < 0) {
            currentIndex = order[0];
        }
        else {
            // At the first track under OFF, nothing changes.
            return false;
        }
        return true;
    }

    private boolean isRepeating() {
        // The volatile field is read once, so both comparisons test the same value.
        RepeatMode mode = repeatMode;
        return mode == RepeatMode.ALL_TRACKS || mode == RepeatMode.ONE_TRACK;
    }

    /** The list order, or the shuffle order (drawn with the current track first when missing). */
    private int[] playOrder() {
        int n = items.size();
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            // A later switch to SHUFFLE draws a new order starting at the then current track.
            shuffleOrder = null;
            // A new identity array is built on every call; it is not cached like the shuffle
            // order.
            int[] order = new int[n];
            for (int i = 0; i < n; i++) {
                order[i] = i;
            }
            return order;
        }
        if (shuffleOrder == null || shuffleOrder.length != n) {
            // The current track leads the new order, so next continues from order[1]. With no
            // current track, the order is fully random.
            shuffleOrder = drawOrder(currentIndex, -1);
        }
        return shuffleOrder;
    }

    /**
     * A random order of all indexes. {@code first}, when valid, leads; {@code notFirst}, when
     * valid and there is a choice, does not lead (so a new round does not repeat the last track).
     */
    private int[] drawOrder(int first, int notFirst) {
        int n = items.size();
        List<Integer> indexes = new ArrayList<Integer>(n);
        for (int i = 0; i < n; i++) {
            indexes.add(i);
        }
        // The instance's own Random is used, so the draws depend on that generator alone.
        Collections.shuffle(indexes, random);
        if (isValidIndex(first)) {
            // Integer.valueOf makes this remove(Object), which removes that value. remove(int)
            // would drop whatever sits at that position.
            indexes.remove(Integer.valueOf(first));
            indexes.add(0, first);
        }
        else if (isValidIndex(notFirst) && n > 1 && indexes.get(0) == notFirst) {
            // Swaps notFirst with a random later slot. The inner set puts notFirst at position
            // 1..n-1 and returns the value it replaced, which the outer set puts at position 0.
            // Example: [2,0,1] with notFirst 2 and slot 2 becomes [1,0,2].
            indexes.set(0, indexes.set(1 + random.nextInt(n - 1), notFirst));
        }
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = indexes.get(i);
        }
        return order;
    }

    /**
     * Returns -1 when the index is absent from the order, which includes index -1.
     */
    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private static String entry(String[] array, int index) {
        // A null array, or one shorter than the index, gives null.
        return array != null && index < array.length ? array[index] : null;
    }

    /**
     * Builds a playlist from the four parallel resource arrays of a screen: on the screen itself
     * ({@link #PlaylistExpander(Context)}, header fields then set by hand) or on the playlist
     * manager's worker thread ({@link #PlaylistExpander(String, String)}, from the current
     * playlist). {@link #cancel} may be called from any thread; expand and build then stop.
     */
    public static class PlaylistExpander {

        /**
         * expand goes PENDING to RUNNING and back to PENDING, and build goes RUNNING to DONE.
         * CANCELLED is final: moveTo never leaves it.
         */
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;
        private static final int CANCELLED = 3;

        /** Becomes the playlist's id (and its folder). */
        public String path;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final String name;
        /**
         * Collects items across every expand call. build copies them into the playlist.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private int state = PENDING;

        /** Screen side. The owner defaults to the context's class. */
        public PlaylistExpander(Context context) {
            this.name = null;
            // A null context leaves the owner null.
            this.ownerClassName = context != null ? context.getClass().getName() : null;
        }

        /** Manager side: the new playlist keeps this id and name. */
        public PlaylistExpander(String id, String name) {
            this.path = id;
            this.name = name;
        }

        /** Adds one item per entry of the four string arrays with these ids. */
        public PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        /**
         * Adds one item per file; the other arrays give its title, description and type token
         * (a missing entry gives null, or a file). Stops at a cancel.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Once cancelled, expand adds nothing and returns at once.
            if (!moveTo(RUNNING)) {
                return this;
            }
            for (int i = 0; files != null && i < files.length; i++) {
                // Checked before each item. A cancel mid-loop leaves some items added and the
                // state CANCELLED, so a later build returns null.
                if (isCancelled()) {
                    return this;
                }
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.fromToken(entry(trackTypes, i))));
            }
            // If a cancel arrived after the last check, this move fails and the state stays
            // CANCELLED.
            moveTo(PENDING);
            return this;
        }

        /** The playlist of the items added so far (maybe none), or null once cancelled. */
        public Playlist build() {
            if (!moveTo(RUNNING)) {
                return null;
            }
            // The header fields are copied at this point, so setting them on the expander
            // afterwards has no effect on this playlist.
            Playlist playlist = new Playlist(path, name, path, items);
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // A cancel that lands between the two moves discards the finished playlist and returns
            // null.
            return moveTo(DONE) ? playlist : null;
        }

        public synchronized void cancel() {
            state = CANCELLED;
        }

        public synchronized boolean isCancelled() {
            return state == CANCELLED;
        }

        /** Created or expanded, not yet built. */
        public synchronized boolean isPending() {
            return state == PENDING;
        }

        public synchronized boolean isRunning() {
            return state == RUNNING;
        }

        /** Moves to a state unless cancelled. */
        private synchronized boolean moveTo(int newState) {
            if (state == CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }
    }

    /**
     * Reads ({@link #PlaylistLoader()}) or writes ({@link #PlaylistLoader(Playlist)}) a playlist
     * file in the app's private storage. The file is JSON: the save time, the header and the items.
     * Another thread may set {@link #state} to CANCELLED; a load then stops. A save always
     * completes, so the file is never left half written.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING, READING, WRITING, DONE, FAILED, CANCELLED
        }

        private static final String TIMESTAMP = "timestamp";
        private static final String ITEMS = "items";

        /**
         * Volatile so that a cancel set by another thread is seen by the read loops.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Epoch milliseconds at which the file was saved. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** The last load or save failed (it also threw). */
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            LoaderState s = state;
            return s == LoaderState.READING || s == LoaderState.WRITING;
        }

        /**
         * Reads the file: its timestamp, header and items. Returns early, leaving the state
         * CANCELLED, when cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a playlist file
         */
        public void load(Context context, String fileName) throws IOException {
            // A loader that is already cancelled never opens the file.
            if (!moveTo(LoaderState.READING)) {
                return;
            }
            try {
                // A missing file makes openFileInput throw FileNotFoundException. That is an
                // IOException, so the state becomes FAILED and the exception is rethrown.
                String text = readText(context.openFileInput(fileName));
                if (text == null) {
                    // Null means the load was cancelled. Nothing is thrown, the state stays
                    // CANCELLED, and the playlist is left as it was.
                    return;
                }
                JSONObject json = new JSONObject(text);
                // A missing timestamp throws JSONException, and an unknown enum name in fromJson
                // throws IllegalArgumentException. Both are reported as "Not a playlist file".
                timestamp = json.getLong(TIMESTAMP);
                Playlist p = fromJson(json);
                // Null here also means a cancel arrived while the items were being read.
                if (p != null) {
                    playlist = p;
                    moveTo(LoaderState.DONE);
                }
            }
            catch (JSONException | IllegalArgumentException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Not a playlist file: " + fileName, e);
            }
            catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist read by {@link #load}. */
        public Playlist createPlaylist(Context context) throws IOException {
            // This happens when no load succeeded on a loader created without a playlist. A loader
            // built with a playlist returns that playlist.
            if (playlist == null) {
                throw new IOException("No playlist was loaded (" + state + ")");
            }
            return playlist;
        }

        /** Writes the playlist with the current time as its timestamp, replacing the file whole. */
        public void save(Context context, String fileName) throws IOException {
            if (playlist == null) {
                throw new IOException("No playlist to save");
            }
            // Set directly rather than through moveTo, so a save runs even on a cancelled loader.
            // Its final moveTo(DONE) then fails and the state stays CANCELLED.
            state = LoaderState.WRITING;
            // Writing to a temporary name and then renaming means the real file holds either the
            // old content or the new content, never part of the new.
            String tempName = fileName + ".tmp";
            try {
                timestamp = System.currentTimeMillis();
                // Encoded as UTF-8 to match the reader in readText.
                byte[] bytes = toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8);
                OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                }
                finally {
                    // Closed even when the write throws; that IOException then sets FAILED.
                    out.close();
                }
                File temp = context.getFileStreamPath(tempName);
                if (!temp.renameTo(context.getFileStreamPath(fileName))) {
                    // The temporary file is deleted, so a failed rename leaves nothing behind.
                    temp.delete();
                    throw new IOException("Cannot replace " + fileName);
                }
                // A cancel that came during the write leaves the state CANCELLED, even though the
                // file was written.
                moveTo(LoaderState.DONE);
            }
            catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            }
            catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /** Moves to a state unless cancelled (a cancel racing this write counts as coming after it). */
        private boolean moveTo(LoaderState newState) {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }

        /** The whole stream as text, or null when cancelled meanwhile. */
        private String readText(InputStream in) throws IOException {
            try {
                Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
                StringBuilder text = new StringBuilder();
                // Reads in chunks of 8192 characters and checks for a cancel after each one.
                char[] buffer = new char[8192];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return null;
                    }
                    text.append(buffer, 0, count);
                }
                // A cancel after the last read still discards the text.
                return isCancelled() ? null : text.toString();
            }
            finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put(TIMESTAMP, timestamp);
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("folder", p.folder);
            // Enums are stored by name() and read back with valueOf. Renaming a constant makes
            // older files fail with IllegalArgumentException.
            json.put("source", p.source != null ? p.source.name() : null);
            json.put("shuffleMode", p.shuffleMode != null ? p.shuffleMode.name() : null);
            json.put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
            json.put("ownerClassName", p.ownerClassName);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                // With org.json, putting a null value removes the key. string() reads an absent
                // key back as null, so null fields survive the round trip.
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("type", item.type.token);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                items.put(o);
            }
            json.put(ITEMS, items);
            return json;
        }

        /** The playlist in the file, or null when cancelled meanwhile. */
        private Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray(ITEMS);
            List<AudioItem> items = new ArrayList<AudioItem>(array.length());
            for (int i = 0; i < array.length(); i++) {
                // Checked once per item, so a cancel stops a long list midway.
                if (isCancelled()) {
                    return null;
                }
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
                        AudioItem.TrackType.fromToken(string(o, "type")));
                item.artist = string(o, "artist");
                item.album = string(o, "album");
                item.year = string(o, "year");
                items.add(item);
            }
            Playlist p = new Playlist(string(json, "id"), string(json, "name"), string(json, "folder"), items);
            String source = string(json, "source");
            // A missing source stays null, while missing modes fall back to SEQUENTIAL and OFF.
            p.source = source != null ? PlaylistSource.valueOf(source) : null;
            String shuffle = string(json, "shuffleMode");
            p.shuffleMode = shuffle != null ? ShuffleMode.valueOf(shuffle) : ShuffleMode.SEQUENTIAL;
            String repeat = string(json, "repeatMode");
            p.repeatMode = repeat != null ? RepeatMode.valueOf(repeat) : RepeatMode.OFF;
            p.ownerClassName = string(json, "ownerClassName");
            return p;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            // isNull is true both for an absent key and for a JSON null, so both give null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
