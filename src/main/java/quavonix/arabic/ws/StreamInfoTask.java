/*
 * doInBackground turns the stream URL into the status URL and fetches it with timeouts and a
 * browser-like User-Agent. It then passes the body through read, parse and unescape. The url and
 * code fields are written on the background thread and read in onPostExecute on the main thread,
 * which AsyncTask orders after doInBackground. code starts each run at -1 and is changed only on a
 * timeout or a page that does not parse.
 */
package quavonix.arabic.ws;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Reads the SHOUTcast v1 status page of a live stream: {@code /7.html} on the stream's scheme, host
 * and port. Between {@code <body>} and {@code </body>} it holds seven comma-separated values:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * the song title (which may itself hold commas).
 *
 * <p>The listener is called on the main thread: on success {@code onResult(stats)} only; on failure
 * {@code onError(url, code)} and then {@code onResult(null)}; after {@code cancel} nothing. The url
 * is the string passed to {@code execute}. Codes: -1 the page is unreachable (bad URL, refused,
 * HTTP status other than 200), -2 timeout or interruption (worth a retry), -3 a page came back but
 * it is not a status page.
 */
final class StreamInfoTask extends TrackInfoTask<String, StreamStats> {

    /** Receives the outcome of a {@link StreamInfoTask}. */
    interface DownloadListener {

        /** The status page of {@code url} could not be read; {@code onResult(null)} follows. */
        void onError(String url, int code);

        /** The stats, or null after {@link #onError}. */
        void onResult(StreamStats stats);
    }

    private static final int UNREACHABLE = -1;
    private static final int TIMEOUT = -2;
    private static final int NOT_STATUS_PAGE = -3;

    private static final int TIMEOUT_MS = 10000;
    /**
     * Bytes past this cap are never read. A body whose </body> lies beyond it fails to parse and
     * reports -3.
     */
    private static final int MAX_PAGE_BYTES = 8192;
    /** v1 servers send the audio stream itself, not the page, to agents that are not browsers. */
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/74.0 Mobile Safari/537.36";

    private final DownloadListener listener;
    private String url;
    private int code;

    StreamInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStats doInBackground(String... urls) {
        // With no argument the URL is null, and the exception from new URL is caught and reported
        // as -1.
        url = urls.length > 0 ? urls[0] : null;
        code = UNREACHABLE;
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URLConnection c = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")
                    .openConnection();
            // A scheme that does not give an HTTP connection, such as file, reports -1.
            if (!(c instanceof HttpURLConnection)) {
                return null;
            }
            connection = (HttpURLConnection) c;
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // code is still -1 here, so a non-200 status is reported as unreachable.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            String page = read(connection);
            StreamStats stats = parse(page);
            if (stats == null) {
                code = NOT_STATUS_PAGE;
            }
            return stats;
        } catch (InterruptedIOException e) {
            code = TIMEOUT;
            return null;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            // Runs on every path, including early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamStats stats) {
        // AsyncTask calls onCancelled instead of this method after cancel, which is why a
        // cancelled task reports nothing.
        if (stats == null) {
            listener.onError(url, code);
        }
        listener.onResult(stats);
    }

    /** The first {@link #MAX_PAGE_BYTES} of the body, in the charset the server names (else UTF-8). */
    private static String read(HttpURLConnection connection) throws IOException {
        byte[] buffer = new byte[MAX_PAGE_BYTES];
        int length = 0;
        InputStream in = connection.getInputStream();
        try {
            int n;
            // Stops when the buffer is full or the stream ends.
            while (length < buffer.length && (n = in.read(buffer, length, buffer.length - length)) > 0) {
                length += n;
            }
        } finally {
            in.close();
        }
        Charset charset = Charset.forName("UTF-8");
        String type = connection.getContentType();
        // Lowercasing only finds the key. The name is cut from the original: "text/html;
        // charset=\"ISO-8859-1\"; x" yields "ISO-8859-1", with 8 being the length of "charset=".
        int at = type == null ? -1 : type.toLowerCase(Locale.US).indexOf("charset=");
        if (at >= 0) {
            try {
                // An illegal or unsupported charset name throws a RuntimeException, so UTF-8 stays
                // in effect.
                charset = Charset.forName(type.substring(at + 8).replace("\"", "").split(";")[0].trim());
            } catch (RuntimeException e) {
                // Unknown charset: keep UTF-8.
            }
        }
        // Undecodable bytes, such as a character cut at the cap, become replacement characters.
        return new String(buffer, 0, length, charset);
    }

    /** The stats of a status page, or null when the page is not one. */
    private static StreamStats parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // The search for </body> starts after <body>, so a closing tag earlier in the page is not
        // taken. The 6 below is the length of "<body>".
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            return null;
        }
        // The limit of 7 keeps commas in the title: "5,1,10,100,4,128,Song, Part 2" gives a last
        // value of "Song, Part 2". Fewer than seven values returns null.
        String[] values = page.substring(start + 6, end).split(",", 7);
        if (values.length != 7) {
            return null;
        }
        StreamStats stats = new StreamStats();
        try {
            // Any of the first six values that is not an integer makes the whole page count as not
            // a status page.
            stats.currentListeners = Integer.parseInt(values[0].trim());
            stats.status = Integer.parseInt(values[1].trim());
            stats.peakListeners = Integer.parseInt(values[2].trim());
            stats.maxListeners = Integer.parseInt(values[3].trim());
            stats.uniqueListeners = Integer.parseInt(values[4].trim());
            stats.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        stats.songTitle = unescape(values[6]).trim();
        return stats;
    }

    /** Replaces the HTML entities {@code &amp; &lt; &gt; &quot; &apos; &#NN; &#xNN;}. */
    private static String unescape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i);
            // An entity needs a ';' within ten characters of '&'. "R&amp;B" becomes "R&B", while
            // "A & B; C" keeps its '&' because "& B" is not a known entity.
            int semi = ch == '&' ? text.indexOf(';', i) : -1;
            String replacement = semi > i && semi - i <= 10 ? entity(text.substring(i + 1, semi)) : null;
            if (replacement == null) {
                out.append(ch);
                i++;
            } else {
                out.append(replacement);
                // Skips past the ';' so the entity's name is not copied.
                i = semi + 1;
            }
        }
        return out.toString();
    }

    private static String entity(String name) {
        switch (name) {
            case "amp":
                return "&";
            case "lt":
                return "<";
            case "gt":
                return ">";
            case "quot":
                return "\"";
            case "apos":
                return "'";
            default:
                break;
        }
        // Numeric references: "#65" and "#x41" both give "A". A bare "#" is refused by the length
        // check.
        if (name.length() < 2 || name.charAt(0) != '#') {
            return null;
        }
        try {
            boolean hex = name.charAt(1) == 'x' || name.charAt(1) == 'X';
            int codePoint = Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10);
            return new String(Character.toChars(codePoint));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
