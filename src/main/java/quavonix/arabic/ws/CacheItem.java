/*
 * Holds the state of one cached file in volatile fields, so a write on one thread is visible to
 * readers on others. Copy takes a field-by-field snapshot to work on apart from the shared item.
 */
package quavonix.arabic.ws;

/** One entry of an audio cache map, keyed by the source URI of its audio file. */
public class CacheItem {

    /** States of a cache item: download states, and playback states set by the screens. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Returned to every caller of empty(), so its public mutable fields are common to all of them.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    /** Source URI, the key of the map entry. */
    public final String key;

    /** File name relative to the cache directory (absolute if outside it); "" if none. */
    public volatile String filename = "";

    public volatile CacheState state = CacheState.NONE;

    /** The file is stored in the cache. */
    public volatile boolean flagged;

    /** Progress value; the screens keep the saved playback position here. */
    public volatile int progress;

    /** Time of the last change, in milliseconds. */
    public volatile long timestamp;

    public CacheItem(String key) {
        // A null key becomes "", so items built with null or "" both report isEmpty() as true.
        this.key = (key == null) ? "" : key;
    }

    /** The shared empty item (no key, NONE, not flagged); never null. */
    public static CacheItem empty() {
        return EMPTY;
    }

    public boolean isEmpty() {
        return key.length() == 0;
    }

    public CacheItem copy() {
        // Each volatile field is read separately, so a copy taken while another thread writes may
        // mix old and new values.
        CacheItem item = new CacheItem(key);
        item.filename = filename;
        item.state = state;
        item.flagged = flagged;
        item.progress = progress;
        item.timestamp = timestamp;
        return item;
    }
}
