/*
 * Holds one playlist track's text fields and TrackType, decides from the uri alone whether it is
 * an asset, a web address or downloadable, and compares tracks by uri, title and type. It travels
 * between components as a Parcelable; the type is written as its token and read back through
 * fromToken, so an unknown token becomes FILE.
 */
package quavonix.arabic.ws;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Pattern;

/**
 * One track of a playlist: a live stream, a remote file, a local file or an asset under the
 * playlist's folder. The uri is also the key of the download cache.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, read from the station's {@code *_track_types} array: the token {@code live}
     * for a live stream and {@code file} for any other track.
     */
    public enum TrackType {
        FILE("file"), LIVE("live");

        /** The token used in the resource arrays and in the playlist file. */
        final String token;

        TrackType(String token) {
            this.token = token;
        }

        /** A live stream cannot be downloaded or used as a ringtone, and it has stream stats. */
        public boolean isLiveStream() {
            return this == LIVE;
        }

        /** {@code live} (any case, spaces ignored) gives LIVE; anything else, null included, FILE. */
        static TrackType fromToken(String token) {
            // Example: " LIVE " gives LIVE; "stream" or null gives FILE.
            return token != null && LIVE.token.equalsIgnoreCase(token.trim()) ? LIVE : FILE;
        }
    }

    /** A URI scheme such as "http:" or "file:" at the start of a string. */
    private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*:");

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /**
     * Defaults to FILE, so an item built without a type is downloadable when remote.
     */
    public TrackType type = TrackType.FILE;

    public AudioItem() {
    }

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder with no uri. It is the same as no other item, itself included. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /** The uri has no scheme and is not an absolute path, so it names an asset under the playlist folder. */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.startsWith("/") && !SCHEME.matcher(uri).find();
    }

    /** The uri is a web address (http or https), which share texts include. */
    public boolean isRemote() {
        if (uri == null) {
            return false;
        }
        String lower = uri.trim().toLowerCase(java.util.Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** A remote file that is not a live stream, so the cache can download it. */
    public boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    /**
     * Same track: same uri, title and type. An item without a uri (such as {@link #empty()}) is
     * the same as nothing.
     */
    public boolean isSameAs(AudioItem other) {
        // A null uri makes the result false, so two empty items never match; description, artist,
        // album and year are ignored.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type
                && (title == null ? other.title == null : title.equals(other.title));
    }

    /** Null-safe {@link #isSameAs}: false when either is null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null b is handled by isSameAs, which returns false for it.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The order of writes must match the reads in createFromParcel exactly; a new field has to
        // be added to both in the same place.
        dest.writeString(type.token);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // fromToken turns a missing or unknown token into FILE instead of failing.
            item.type = TrackType.fromToken(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
