/*
 * Reads a track's tags away from the caller and reports them back. The scheme of the given string
 * chooses which MediaMetadataRetriever data-source form is used. TrackInfo is built from the open
 * retriever, and the retriever is always released before doInBackground returns. onPostExecute
 * passes that result, possibly null, to the callback given at construction.
 */
package quavonix.arabic.ws;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the tags of a track given by path or URL ({@code http(s)://}, {@code file://} or a plain
 * path) and hands them, or null when the file can't be read, to the callback on the main thread.
 */
class FileInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... sources) {
        // Only sources[0] is read, inside the try. An empty array or a null source throws a
        // RuntimeException there, so the task yields null instead of failing.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String source = sources[0];
            String lower = source.toLowerCase(Locale.US);
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                // The overload that takes a header map is the one given network URLs; here the map
                // is empty.
                retriever.setDataSource(source, new HashMap<String, String>());
            } else if (lower.startsWith("file://")) {
                retriever.setDataSource(Uri.parse(source).getPath());
            } else {
                retriever.setDataSource(source);
            }
            // The tags must be taken from the retriever here, because the finally block releases
            // it right after.
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // release() declares IOException only on newer SDKs; nothing to do either way.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
