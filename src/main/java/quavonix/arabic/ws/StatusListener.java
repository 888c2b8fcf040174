package quavonix.arabic.ws;

/** Hears the status changes of audio cache items. */
public interface StatusListener {

    /**
     * Called after an item's status, cached flag or progress has changed.
     *
     * @param  key     Key (source URI) of the item
     * @param  status  The item's status after the change
     */
    void onStatusChanged(String key, CacheItem.CacheState status);
}
