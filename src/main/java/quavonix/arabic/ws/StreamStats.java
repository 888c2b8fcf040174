/*
 * A plain holder whose package-private fields parse sets one by one. Because empty() returns one
 * shared instance, writing to its fields would change what every caller of empty() sees.
 */
package quavonix.arabic.ws;

/**
 * The figures of a stream's SHOUTcast v1 status page ({@code /7.html}), as read by
 * {@link StreamInfoTask}. {@link #empty()} stands for "no stats": the track dialog then shows the
 * title only.
 */
final class StreamStats {

    private static final StreamStats EMPTY = new StreamStats();

    /** Stream status: 0 offline, anything else online. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbit/s. */
    int bitrate;
    String songTitle = "";

    StreamStats() {
    }

    /** The title now playing; {@code ""} when the page gave none, never null. */
    String getSongTitle() {
        // songTitle starts as "", but the field can be assigned null, so the getter still guards.
        return songTitle == null ? "" : songTitle;
    }

    /** The one shared all-zero instance; callers compare with it by identity. */
    static StreamStats empty() {
        return EMPTY;
    }
}
