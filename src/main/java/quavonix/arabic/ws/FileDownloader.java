/*
 * Each start intent becomes a Job that is added to the jobs list and submitted to a single-thread
 * executor, so downloads run one by one in arrival order. The worker streams the body into a
 * ".part" file and renames it onto the target only when complete. DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR are sent as local broadcasts that carry a copy of the request's
 * extras. After every job and every cancel request, stopIfIdle runs on the main thread and stops
 * the service once the list is empty.
 */
package quavonix.arabic.ws;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 ******************************************************************************
 * Service that downloads files over HTTP, one at a time in the order asked.
 * Each result is broadcast locally with all the extras of its request.
 ******************************************************************************
 */
public class FileDownloader extends Service {
    private static final String PREFIX = "quavonix.arabic.ws.";
    /**
     * Extra names are built from this prefix, so the source URI travels as PREFIX +
     * "extra.FROM_URI".
     */
    private static final String EXTRA = PREFIX + "extra.";
    /**
     * A broadcast action is this prefix plus the outcome, for example PREFIX +
     * "FileDownloader.broadcast.DOWNLOADED".
     */
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

    /** Least time between two progress broadcasts, in milliseconds */
    private static final long PROGRESS_INTERVAL = 500;

    /** The one worker thread */
    private ExecutorService executor;

    /** Handler of the main thread, where the service stops itself */
    private Handler mainHandler;

    /** Queued and running jobs; guarded by itself */
    private final List<Job> jobs = new ArrayList<Job>();

    /** Identifier of the latest start request */
    private int lastStartId;

    /** A download request on its way through the queue. */
    private class Job implements Runnable {
        /**
         * Kept whole so that every broadcast about this job can copy all of its extras.
         */
        final Intent request;
        final String fromUri;
        final long timestamp;
        /**
         * Set under the jobs lock by cancel but read without the lock in the download loop, so it
         * must be volatile.
         */
        volatile boolean cancelled;
        /**
         * Guarded by jobs; together with cancelled it decides whether cancel or the job itself
         * reports the outcome.
         */
        boolean started;
        /**
         * Assigned inside the jobs lock right after submit, so cancel, which holds the same lock,
         * always sees it set.
         */
        Future<?> future;

        Job(Intent request) {
            this.request = request;
            this.fromUri = request.getStringExtra(EXTRA + "FROM_URI");
            // A missing timestamp becomes 0, so every cancel with a timestamp of 0 or more matches
            // the job.
            this.timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        }

        @Override
        public void run() {
            // Checking cancelled and setting started under the same lock as cancel means each job
            // is either dropped and reported by cancel or run and reported by itself, never both.
            synchronized (jobs) {
                if (cancelled) {
                    return;
                }
                started = true;
            }
            try {
                download(this);
            } finally {
                // Removal happens in finally, so the list empties even if download throws; the
                // stop check is then posted to the main thread.
                synchronized (jobs) {
                    jobs.remove(this);
                }
                mainHandler.post(stopIfIdle);
            }
        }
    }

    /** Stops the service once no job is left. */
    private final Runnable stopIfIdle = new Runnable() {
        @Override
        public void run() {
            synchronized (jobs) {
                if (jobs.isEmpty()) {
                    // stopSelf(int) stops the service only when lastStartId is the newest start
                    // id, so a start that arrived in between keeps the service alive.
                    stopSelf(lastStartId);
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A single worker is what gives the one-at-a-time, in-order downloads.
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     ****************************************
     * Queues a download request, or cancels the matching jobs for
     * _FileDownloader.action.CANCEL_.
     ****************************************
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Updated on the main thread, the same thread stopIfIdle runs on, so the check never sees
        // a stale id.
        lastStartId = startId;
        if (intent == null) {
            mainHandler.post(stopIfIdle);
        } else if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            cancel(intent.getStringExtra(EXTRA + "FROM_URI"),
                intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
            mainHandler.post(stopIfIdle);
        } else {
            Job job = new Job(intent);
            synchronized (jobs) {
                jobs.add(job);
                job.future = executor.submit(job);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Queued jobs get CANCELLED broadcasts now. shutdown does not interrupt the running job,
        // which stops when it next checks its flag.
        cancel(null, Long.MAX_VALUE);
        executor.shutdown();
        super.onDestroy();
    }

    /**
     ****************************************
     * Cancels the jobs for a URI (every job for _null_) that were requested
     * no later than the given time. Queued jobs are dropped and reported at
     * once; a running job stops at its next read and reports itself.
     ****************************************
     */
    private void cancel(String fromUri, long timestamp) {
        synchronized (jobs) {
            for (Iterator<Job> it = jobs.iterator(); it.hasNext(); ) {
                Job job = it.next();
                // For example, cancel("u", 100) matches jobs for "u" stamped 50 or 100 but not
                // 150.
                if (((fromUri == null) || fromUri.equals(job.fromUri)) &&
                    (job.timestamp <= timestamp)) {
                    job.cancelled = true;
                    // A started job stays in the list until its own finally block removes it;
                    // cancel(false) does not interrupt, and run would return on the flag anyway.
                    if (!job.started) {
                        it.remove();
                        job.future.cancel(false);
                        broadcast("CANCELLED", job.request);
                    }
                }
            }
        }
    }

    /** Runs one job on the worker thread. */
    private void download(Job job) {
        Intent request = job.request;
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        if ((job.fromUri == null) || (job.fromUri.length() == 0) ||
            (toPath == null) || (toPath.length() == 0)) {
            error(request, "Nothing to download");
            return;
        }
        // Sent before connecting, so listeners learn of the start even when the connection then
        // fails.
        broadcast("DOWNLOADING", request);
        File target = new File(toPath);
        // Writing to a sibling ".part" file means the target path only ever holds a complete
        // download.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            URLConnection urlConnection = new URL(job.fromUri).openConnection();
            // A non-HTTP URI, such as a file: URI, opens another kind of connection and is
            // rejected here.
            if (!(urlConnection instanceof HttpURLConnection)) {
                error(request, "Not an HTTP URI: " + job.fromUri);
                return;
            }
            connection = (HttpURLConnection) urlConnection;
            // A connect or read timeout throws an IOException, which the catch below reports as an
            // error.
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Redirects are followed before this point, so only the final status is checked, and
            // only 2xx counts as success.
            if ((code < 200) || (code > 299)) {
                error(request, "HTTP " + code + " " + connection.getResponseMessage() + ": " + job.fromUri);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable =
                request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((type != null) && (unacceptable != null)) {
                for (String prefix : unacceptable) {
                    // This is a case-insensitive prefix match: a "text/" entry rejects "Text/HTML;
                    // charset=utf-8".
                    if (type.toLowerCase(Locale.US).startsWith(prefix.toLowerCase(Locale.US))) {
                        error(request, "Unacceptable content type " + type + ": " + job.fromUri);
                        return;
                    }
                }
            }
            // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES can be -1.
            long totalBytes = connection.getContentLength();
            File parent = part.getParentFile();
            if (parent != null) {
                // The mkdirs result is ignored; if the folder is missing, FileOutputStream throws
                // and the catch reports it.
                parent.mkdirs();
            }
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always send a progress broadcast.
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int count;
                // The flag is checked before each read, so a cancel takes effect after at most one
                // more read or a read timeout.
                while (!job.cancelled && ((count = in.read(buffer)) >= 0)) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // With a chunk every 100 ms, only about every fifth chunk sends a progress
                    // broadcast.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL) {
                        lastProgressTime = now;
                        localBroadcast(new Intent(BROADCAST + "PROGRESS")
                            .putExtras(request)
                            .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                            .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                    }
                }
            } finally {
                // The streams are closed before the rename, so the written data has been passed to
                // the file first.
                out.close();
                in.close();
            }
            if (job.cancelled) {
                part.delete();
                broadcast("CANCELLED", request);
                return;
            }
            // Without OVERWRITE the existing file is kept and the new data is discarded.
            if (target.exists()) {
                if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                    part.delete();
                    error(request, "File exists: " + toPath);
                    return;
                }
                target.delete();
            }
            // renameTo reports failure by returning false rather than throwing, so it is checked
            // here.
            if (!part.renameTo(target)) {
                part.delete();
                error(request, "Unable to store " + toPath);
                return;
            }
            broadcast("DOWNLOADED", request);
        } catch (IOException | RuntimeException e) {
            part.delete();
            error(request, e.toString() + ": " + job.fromUri);
        } finally {
            if (connection != null) {
                // The connection is disconnected on every path after it was opened, including the
                // early returns.
                connection.disconnect();
            }
        }
    }

    private void error(Intent request, String message) {
        localBroadcast(new Intent(BROADCAST + "ERROR")
            .putExtras(request)
            .putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(String name, Intent request) {
        localBroadcast(new Intent(BROADCAST + name).putExtras(request));
    }

    private void localBroadcast(Intent intent) {
        // Adding CATEGORY_DEFAULT means a receiver's intent filter must list that category to
        // match these broadcasts.
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
