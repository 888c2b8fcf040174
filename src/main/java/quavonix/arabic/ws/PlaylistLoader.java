/*
 * Declares the operations the screens use on the audio cache map, where every entry is keyed by
 * its source URI. Lookups give the item, its file path and whether its file is stored. Setters
 * change an entry's state, progress value and cached flag, and a whole cache file can be merged
 * in.
 */
package quavonix.arabic.ws;

/**
 * Store of the audio cache map as the screens see it: items keyed by their source URI.
 * Not to be confused with {@code Playlist.PlaylistLoader}, which reads and writes playlist files.
 */
public interface PlaylistLoader {

    /** The live item for the key, or {@link CacheItem#empty()}. */
    CacheItem getItem(String key);

    /** Absolute path of the item's file, or of the given file name inside the cache directory. */
    String getItemPath(String keyOrFileName);

    /**
     * Whether the map holds an entry for the key. This is separate from isCached, which is about
     * the stored file.
     */
    boolean hasItem(String key);

    /** The item's file is stored in the cache. */
    boolean isCached(String key);

    /**
     * Sets the entry's CacheItem.CacheState, such as NONE, STOPPED or PLAYING.
     */
    void setItemStatus(String key, CacheItem.CacheState status);

    /** Stores a progress value (the screens keep their playback position there). */
    void setItemProgress(String key, int progress);

    /** Marks whether the item's file is stored in the cache. */
    void setItemFlag(String key, boolean cached);

    /** Merges the given cache file into the current map, unless it is known to be missing. */
    void loadIfNotMissing(String cacheFileName);
}
