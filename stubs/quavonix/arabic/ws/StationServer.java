package quavonix.arabic.ws;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stands in for the stations' streaming servers (SHOUTcast v1), which can't be had here. It loops
 * one audio file as every station's live stream and answers the status page from its own state.
 *
 * <pre>
 * Usage: java stubs/quavonix/arabic/ws/StationServer.java &lt;audio-file&gt; [port]   (port 8765 by default)
 *   GET /7.html          status page: &lt;body&gt;current,1,peak,max,unique,bitrate,title&lt;/body&gt;
 *   GET /files/&lt;name&gt;    the audio file itself (name = the file's name), for download
 *   GET any other path   the file's audio looped as an endless stream, audio/mpeg, paced at its bitrate
 * </pre>
 *
 * Listening only on the loopback address. Current listeners are
 * the open stream connections, unique the distinct client addresses among them, peak the most seen
 * at once, max {@link #MAX_LISTENERS} (further stream requests get 503). The bitrate comes from the
 * first MPEG audio Layer III frame header ({@link #DEFAULT_BITRATE} when there is none), the title
 * from the ID3v2 TIT2 tag, else the file name.
 *
 * <p>{@code stubs/station.mp3} is a 1.5 s 440 Hz tone, written once as a WAV file by a few lines of
 * Python and encoded with {@code lame -t -m m -b 32 --cbr --id3v2-only --tt "Tone, 440 Hz & Co"
 * --ta Stand-in --ty 2024}.
 */
public final class StationServer {

    public static final int DEFAULT_PORT = 8765;
    public static final int MAX_LISTENERS = 32;
    /** The bitrate (kbit/s) reported when the file has no Layer III frame header. */
    public static final int DEFAULT_BITRATE = 128;

    private static final int[] MPEG1_L3 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_L3 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    private final File file;
    private final byte[] bytes;
    /** Where the audio frames start, after any ID3v2 tag; the stream loops from here. */
    private final int audioStart;
    private final String title;
    private final int bitrate;
    private final List<Socket> listeners = new ArrayList<Socket>();
    private int peak;
    private ServerSocket server;

    public StationServer(File file) throws IOException {
        this.file = file;
        bytes = Files.readAllBytes(file.toPath());
        if (bytes.length == 0) {
            throw new IOException(file + " is empty");
        }
        audioStart = id3Length();
        String tagged = tit2();
        title = tagged == null || tagged.isEmpty() ? file.getName() : tagged;
        bitrate = frameBitrate();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("Usage: java stubs/quavonix/arabic/ws/StationServer.java <audio-file> [port]");
            System.exit(2);
        }
        StationServer station = new StationServer(new File(args[0]));
        int port = station.start(args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
        System.out.println("Streaming \"" + station.title + "\" (" + station.bitrate + " kbit/s) on http://localhost:"
                + port + "/<any path>; status /7.html; download /files/" + station.file.getName());
        Thread.currentThread().join();
    }

    /** Listens on the loopback address ({@code 0} = any free port) and returns the port. */
    public synchronized int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        final ServerSocket s = server;
        daemon(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket client = s.accept();
                        daemon(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        });
                    }
                } catch (IOException e) {
                    // Closed by stop().
                }
            }
        });
        return server.getLocalPort();
    }

    /** Stops listening and drops every stream. */
    public synchronized void stop() throws IOException {
        server.close();
        for (Socket listener : listeners) {
            listener.close();
        }
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket client) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            // Request headers are read and dropped, so an Icy-MetaData: 1 header has no effect. A
            // SHOUTcast v1 server would then insert title metadata into the stream every
            // icy-metaint bytes, which this class never does.
            for (String line = request; line != null && !line.isEmpty(); ) {
                line = in.readLine();
            }
            String[] parts = request == null ? new String[0] : request.split(" ");
            String path = parts.length > 1 ? parts[1].split("\\?")[0] : "/";
            OutputStream out = client.getOutputStream();
            if (path.equals("/7.html")) {
                String body = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                        + status() + "</body></html>";
                respond(out, "200 OK", "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/files/" + file.getName())) {
                respond(out, "200 OK", "audio/mpeg", bytes);
            } else if (path.startsWith("/files/")) {
                respond(out, "404 Not Found", "text/plain", "No such file".getBytes(StandardCharsets.UTF_8));
            } else if (!register(client)) {
                respond(out, "503 Service Unavailable", "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
            } else {
                try {
                    stream(out);
                } finally {
                    unregister(client);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The client went away.
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** Sends the audio frames round and round: two seconds at once, then at the bitrate. */
    private void stream(OutputStream out) throws IOException, InterruptedException {
        // This sends an HTTP/1.0 status line and no icy-metaint header, whereas a SHOUTcast v1
        // server answers stream requests with an "ICY 200 OK" status line.
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-br: " + bitrate + "\r\nicy-name: "
                + title + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        long bytesPerSecond = bitrate * 1000L / 8;
        long started = System.currentTimeMillis();
        long sent = 0;
        int at = audioStart;
        while (true) {
            long allowed = bytesPerSecond * (2000 + System.currentTimeMillis() - started) / 1000;
            if (sent >= allowed) {
                Thread.sleep(100);
                continue;
            }
            int n = (int) Math.min(allowed - sent, bytes.length - at);
            out.write(bytes, at, n);
            out.flush();
            sent += n;
            at += n;
            if (at == bytes.length) {
                at = audioStart == bytes.length ? 0 : audioStart;
            }
        }
    }

    private synchronized boolean register(Socket client) {
        if (listeners.size() >= MAX_LISTENERS) {
            return false;
        }
        listeners.add(client);
        peak = Math.max(peak, listeners.size());
        return true;
    }

    private synchronized void unregister(Socket client) {
        listeners.remove(client);
    }

    /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    private synchronized String status() {
        Set<InetAddress> addresses = new HashSet<InetAddress>();
        for (Socket listener : listeners) {
            addresses.add(listener.getInetAddress());
        }
        String escaped = title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // STREAMSTATUS is always 1 here, because the file is always there to play. A SHOUTcast v1
        // server reports 0 while no source is connected.
        return listeners.size() + ",1," + peak + "," + MAX_LISTENERS + "," + addresses.size() + "," + bitrate + ","
                + escaped;
    }

    /** The length of the ID3v2 tag at the start of the file, 0 when there is none. */
    private int id3Length() {
        if (bytes.length < 10 || bytes[0] != 'I' || bytes[1] != 'D' || bytes[2] != '3') {
            return 0;
        }
        int footer = (bytes[5] & 0x10) != 0 ? 10 : 0;
        return Math.min(bytes.length, 10 + syncsafe(6) + footer);
    }

    private int syncsafe(int at) {
        return (bytes[at] & 0x7f) << 21 | (bytes[at + 1] & 0x7f) << 14 | (bytes[at + 2] & 0x7f) << 7 | bytes[at + 3] & 0x7f;
    }

    private int int32(int at) {
        return (bytes[at] & 0xff) << 24 | (bytes[at + 1] & 0xff) << 16 | (bytes[at + 2] & 0xff) << 8 | bytes[at + 3] & 0xff;
    }

    /** The text of the ID3v2.3/2.4 TIT2 (title) frame, or null. */
    private String tit2() {
        int end = audioStart;
        if (end == 0 || bytes[3] < 3) {
            return null;
        }
        int at = 10;
        if ((bytes[5] & 0x40) != 0) {
            at += bytes[3] == 4 ? syncsafe(10) : 4 + int32(10);
        }
        while (at + 10 <= end && bytes[at] != 0) {
            String id = new String(bytes, at, 4, StandardCharsets.ISO_8859_1);
            int size = bytes[3] == 4 ? syncsafe(at + 4) : int32(at + 4);
            at += 10;
            if (size < 1 || at + size > end) {
                return null;
            }
            if (id.equals("TIT2")) {
                String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
                int encoding = bytes[at];
                String text = new String(bytes, at + 1, size - 1,
                        Charset.forName(charsets[encoding >= 0 && encoding < 4 ? encoding : 0]));
                int nul = text.indexOf('\0');
                return (nul >= 0 ? text.substring(0, nul) : text).trim();
            }
            at += size;
        }
        return null;
    }

    /** The bitrate in the first MPEG audio Layer III frame header, else {@link #DEFAULT_BITRATE}. */
    private int frameBitrate() {
        for (int at = audioStart; at + 4 <= bytes.length; at++) {
            int header = int32(at);
            int version = header >>> 19 & 3;
            int layer = header >>> 17 & 3;
            int index = header >>> 12 & 15;
            if ((header & 0xffe00000) == 0xffe00000 && version != 1 && layer == 1 && index > 0 && index < 15) {
                return (version == 3 ? MPEG1_L3 : MPEG2_L3)[index];
            }
        }
        return DEFAULT_BITRATE;
    }
}
