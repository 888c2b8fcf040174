package quavonix.arabic.ws;

/** Receives the tags read by {@link FileInfoTask} or {@link AssetInfoTask}, on the main thread. */
interface TrackInfoCallback {

    /** @param info the tags, or null when the file could not be read */
    void onTrackInfo(TrackInfo info);
}
