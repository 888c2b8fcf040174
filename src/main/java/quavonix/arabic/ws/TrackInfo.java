/*
 * Built once from a retriever whose data source is already set. Every field is trimmed and never
 * null, because tag turns a missing key into "".
 */
package quavonix.arabic.ws;

import android.media.MediaMetadataRetriever;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The tags of an audio file; a missing tag is {@code ""}, never null. */
final class TrackInfo {

    /**
     * Finds the first run of four digits anywhere: "12/06/2019" gives "2019", and "20190612" also
     * gives "2019".
     */
    private static final Pattern YEAR = Pattern.compile("\\d{4}");

    final String title;
    final String artist;
    final String album;
    final String year;

    /**
     * Reads the tags from a retriever whose data source is set. The artist falls back to the album
     * artist, then the author; the year falls back to the first four digits of the date.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        String a = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // Each fallback is read only while the previous tag is still empty, so a non-empty artist
        // tag wins.
        if (a.isEmpty()) {
            a = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        if (a.isEmpty()) {
            a = tag(retriever, MediaMetadataRetriever.METADATA_KEY_AUTHOR);
        }
        artist = a;
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String y = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (y.isEmpty()) {
            Matcher m = YEAR.matcher(tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE));
            y = m.find() ? m.group() : "";
        }
        year = y;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata returns null for a key the file lacks.
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value.trim();
    }
}
