package quavonix.arabic.ws;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 ******************************************************************************
 * Service that downloads audio files into a local cache and keeps the audio
 * cache maps that describe the cached items.
 ******************************************************************************
 */
public class AudioCacheService extends Service implements PlaylistLoader {
    /**
     * Download bookkeeping in this service keeps two rules. activeDownloads never stays below
     * zero, and pendingDownloads is null rather than empty, so every reader checks for null. When
     * the count returns to zero, the cache is saved if it changed and the foreground notification
     * is removed.
     */
    private static final String TAG = "AudioCacheService";

    /** Shared preference key for storing missing files */
    private static final String PREFS_KEY = TAG;

    /** Receiver of audio cache loader broadcasts */
    private AudioCacheLoaderReceiver loaderReceiver;

    /** Receiver of audio cache saver broadcasts */
    private AudioCacheSaverReceiver saverReceiver;

    /** Receiver of file downloader broadcasts */
    private FileDownloaderReceiver downloaderReceiver;

    /** Receiver of audio cache updater broadcasts */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /** Local broadcast manager */
    LocalBroadcastManager localBroadcastManager;

    /** Notification manager */
    private NotificationManager notificationManager;

    /** Download notification builder */
    private NotificationCompat.Builder notificationBuilder;

    /** Name of the current audio cache file */
    private String currentFilename = "";

    /** Name of the file that load is queued with save */
    private String queuedFilename = "";

    /** Name of the file being loaded */
    private String loadingFilename;

    /** Name of the file being saved */
    private String savingFilename;

    /** External status change listener */
    private StatusListener externalListener;

    /** Time of the last audio cache status change */
    private long lastChangeTime;

    /** Time of the last audio cache save */
    private long lastSaveTime;

    /** Number of downloads in progress */
    private int activeDownloads;

    /** Pending audio cache downloads */
    private Set<String> pendingDownloads;

    /** Registered audio cache maps by file name */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     ****************************************
     * An audio cache updater receiver applies the results of stored
     * downloads, possibly initiates playing the item and broadcasts the
     * results of the file download(s).
     ****************************************
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        // Listener ------------------------------------------------------------

        /**
         ****************************************
         * Handles an audio cache updater broadcast.
         *
         * @param  context  The context that calls this method
         * @param  intent   The intent that is received
         ****************************************
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("quavonix.arabic.ws.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Every branch ignores broadcasts without a key, since pendingDownloads and the
                // result broadcast are both indexed by it.
                String key = intent.getStringExtra("quavonix.arabic.ws.extra.KEY");
                if ((key == null) || (key.length() == 0)) {
                    return;
                }
                String path = intent.getStringExtra("quavonix.arabic.ws.extra.PATH");

                // The autoplay intent is sent before the bookkeeping, so playback is triggered
                // whether or not the key was pending here.
                if (intent.getBooleanExtra("quavonix.arabic.ws.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent =
                        (PendingIntent) intent.getParcelableExtra(
                            "quavonix.arabic.ws.extra.AUTOPLAY_INTENT"
                        );
                    if (pendingIntent != null) {
                        try {
                            // A cancelled pending intent is ignored; the result is still recorded.
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {}
                    }
                }

                // Only keys this service marked pending change the counters; a save for any other
                // key is only rebroadcast below.
                if (isPending(key)) {
                    pendingDownloads.remove(key);
                    if ((pendingDownloads != null) &&
                        (pendingDownloads.isEmpty())
                    ) {
                        pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    // Lowered once per finished pending download. Clamping at zero keeps more
                    // completions than counted starts from driving it negative. At zero, a changed
                    // map is saved and the download notification is dropped.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return;
                }
                broadcastDownloaded(key, path);
            } else if ("quavonix.arabic.ws.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("quavonix.arabic.ws.extra.KEY");
                if ((key == null) || (key.length() == 0)) {
                    return;
                }

                // Cancellation and failure only settle the counters; unlike a save, they send no
                // AudioCache broadcast from here.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("quavonix.arabic.ws.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("quavonix.arabic.ws.extra.KEY");
                if ((key == null) || (key.length() == 0)) {
                    return;
                }

                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     ****************************************
     * A file downloader receiver updates the cache map and hands downloads
     * for other cache files to the audio cache updater.  It broadcasts the
     * results of the file download(s).
     ****************************************
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        // Listener ------------------------------------------------------------

        /**
         ****************************************
         * Handles a file downloader broadcast.
         *
         * @param  context  The context that calls this method
         * @param  intent   The intent that is received
         ****************************************
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The cache file name travels with each download intent, set from currentFilename in
            // download. This lets a result be matched to the map that was current when the
            // download began. A missing name is never treated as current.
            String filename = intent.getStringExtra(
                "quavonix.arabic.ws.extra.AUDIO_CACHE_FILENAME"
            );
            boolean isCurrentFilename =
                ((filename != null) &&
                (filename.equals(currentFilename)));

            if ("quavonix.arabic.ws.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "quavonix.arabic.ws.extra.FROM_URI"
                );
                if ((fromUri == null) || (fromUri.length() == 0)) {
                    return;
                }
                // Broadcasts for a file that is not current are still handled when the current map
                // already holds the URI.
                if (isCurrentFilename || (cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra(
                        "quavonix.arabic.ws.extra.TO_PATH"
                    );
                    cacheMap.setStatus(
                        fromUri, CacheItem.CacheState.DOWNLOADING
                    );
                    // The URI becomes pending here as well as in download, so a DOWNLOADING
                    // broadcast alone is enough to track it. Adding it twice is harmless because
                    // the set ignores duplicates.
                    addPendingDownload(fromUri);
                    localBroadcastManager.sendBroadcast(new Intent()
                        .setAction("quavonix.arabic.ws.AudioCache.broadcast.DOWNLOADING")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("quavonix.arabic.ws.extra.FROM_URI", fromUri)
                        .putExtra("quavonix.arabic.ws.extra.TO_PATH", toPath));
                }
            } else if ("quavonix.arabic.ws.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "quavonix.arabic.ws.extra.FROM_URI"
                );
                if ((fromUri == null) || (fromUri.length() == 0)) {
                    return;
                }
                // When the cache file is not current but the current map holds the URI, both this
                // block and the hand-off below run.
                if (isCurrentFilename || cacheMap.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra(
                        "quavonix.arabic.ws.extra.TO_PATH"
                    );
                    cacheMap.setCached(fromUri, true);
                    cacheMap.setStatus(
                        fromUri, CacheItem.CacheState.DOWNLOADED
                    );

                    if (intent.getBooleanExtra("quavonix.arabic.ws.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent =
                            (PendingIntent) intent.getParcelableExtra(
                                "quavonix.arabic.ws.extra.AUTOPLAY_INTENT"
                            );
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // Pending must be read before the URI is removed from the set, or isPending
                    // would always be false below. A download for the current file counts even if
                    // it was never added to the set.
                    boolean pending =
                        (isCurrentFilename || isPending(fromUri));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);
                    if (pending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Downloads for another cache file are stored by the updater
                if (!isCurrentFilename) {
                    // Reached only for another cache file. The hand-off needs a non-empty file
                    // name, URI and target path, and a broadcast missing any of them is dropped
                    // here.
                    String toPath = intent.getStringExtra(
                        "quavonix.arabic.ws.extra.TO_PATH"
                    );
                    if (filename != null) {
                        if (filename.isEmpty()) {
                            return;
                        }
                    } else {
                        return;
                    }
                    if (fromUri != null) {
                        if (fromUri.isEmpty()) {
                            return;
                        }
                    } else {
                        return;
                    }
                    if (toPath != null) {
                        if (toPath.isEmpty()) {
                            return;
                        }
                    } else {
                        return;
                    }
                    // AudioCacheUpdater is started as a foreground service, so on API 26 and later
                    // it must post its own foreground notification shortly after starting.
                    Intent downloaderIntent = new Intent(
                        "quavonix.arabic.ws.AudioCacheUpdater.action.SET_DOWNLOADED",
                        null,
                        getApplicationContext(),
                        AudioCacheUpdater.class
                    );
                    if (intent != null) {
                        // All extras from the downloader broadcast are copied first, including
                        // AUTOPLAY and AUTOPLAY_INTENT. The three puts below then add the name,
                        // key and path under the updater's extra names.
                        downloaderIntent.putExtras(intent.getExtras());
                    }
                    downloaderIntent.putExtra(
                        "quavonix.arabic.ws.extra.AUDIO_CACHE_FILENAME", filename
                    );
                    downloaderIntent.putExtra("quavonix.arabic.ws.extra.KEY", fromUri);
                    downloaderIntent.putExtra("quavonix.arabic.ws.extra.PATH", toPath);

                    ContextCompat.startForegroundService(
                        AudioCacheService.this, downloaderIntent
                    );
                }
            } else if ("quavonix.arabic.ws.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "quavonix.arabic.ws.extra.FROM_URI"
                );
                if ((fromUri == null) || (fromUri.length() == 0)) {
                    return;
                }
                if (isCurrentFilename || cacheMap.hasItem(fromUri)) {
                    long progressBytes = intent.getLongExtra(
                        "quavonix.arabic.ws.extra.PROGRESS_BYTES", 0
                    );
                    long totalBytes = intent.getLongExtra(
                        "quavonix.arabic.ws.extra.TOTAL_BYTES", 0
                    );
                    String path = intent.getStringExtra(
                        "quavonix.arabic.ws.extra.TO_PATH"
                    );
                    // Only the last path segment is shown, e.g. "/a/b/track.mp3" gives
                    // "track.mp3". A backslash is tried only when no forward slash exists, a path
                    // with no separator is shown whole, and a missing path shows empty text.
                    String fileName = (path != null)
                        ? path
                        : "";
                    if (path != null) {
                        int slashIndex = path.lastIndexOf('/');
                        if (slashIndex < 0) {
                            slashIndex = path.lastIndexOf('\\');
                        }
                        if (slashIndex >= 0) {
                            fileName = path.substring(slashIndex + 1);
                        }
                    }
                    // setProgress takes int values, so byte counts of 2^31 or more wrap when
                    // narrowed. The id matches the one given to startForeground in download, so
                    // progress replaces the foreground notification instead of adding a second
                    // one.
                    Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress(
                            (int) totalBytes, (int) progressBytes, false
                        )
                        .build();
                    notificationManager.notify(
                        R.id.audio_download_notification, notification
                    );
                }
            } else if ("quavonix.arabic.ws.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "quavonix.arabic.ws.extra.FROM_URI"
                );
                if ((fromUri == null) || (fromUri.length() == 0)) {
                    return;
                }
                if (isCurrentFilename || cacheMap.hasItem(fromUri)) {
                    cacheMap.setStatus(
                        fromUri, CacheItem.CacheState.CANCELLED
                    );
                    // Same order as for DOWNLOADED: pending is read before the URI is removed.
                    boolean pending =
                        (isCurrentFilename || isPending(fromUri));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (pending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("quavonix.arabic.ws.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "quavonix.arabic.ws.extra.FROM_URI"
                );
                if ((fromUri == null) || (fromUri.length() == 0)) {
                    return;
                }
                if (isCurrentFilename || cacheMap.hasItem(fromUri)) {
                    cacheMap.setStatus(
                        fromUri, CacheItem.CacheState.ERROR
                    );
                    // A downloader message is forwarded in the FILE extra. Without one, the
                    // general error with an empty FILE is sent.
                    String errorString =
                        intent.getStringExtra("quavonix.arabic.ws.extra.ERROR_MESSAGE");
                    if (errorString != null && errorString.length() > 0) {
                        localBroadcastManager.sendBroadcast(new Intent()
                            .setAction("quavonix.arabic.ws.AudioCache.broadcast.ERROR")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("quavonix.arabic.ws.extra.FILE", errorString));
                    } else {
                        broadcastError();
                    }
                    boolean pending =
                        (isCurrentFilename || isPending(fromUri));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (pending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /** Listener for the results of cache item deletions */
    private AudioCacheMap.CacheListener cacheListener =
        new AudioCacheMap.CacheListener() {
            // Deletions started by the cache map end in the same DELETED or item ERROR broadcasts
            // that deleteCached sends.
            @Override
            public void onFileDeleted(
                String fromUri, String path, boolean deleted
            ) {
                if (deleted) {
                    broadcastDeleted(fromUri, path);
                } else {
                    broadcastItemError(fromUri, getString(R.string.unable_to_delete_file, path));
                }
            }
        };

    /** Current audio cache map */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);

    /**
     ****************************************
     * An audio cache loader receiver updates the internal cache map
     * and broadcasts the results of the loading operation.
     ****************************************
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        // Listener ------------------------------------------------------------

        /**
         ****************************************
         * Handles an audio cache loader broadcast.
         *
         * @param  context              The context that calls this method
         * @param  intent               The intent that is received
         ****************************************
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("quavonix.arabic.ws.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename =
                    intent.getStringExtra("quavonix.arabic.ws.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    // A merge load combines the loaded file with the current map and then discards
                    // that file. A normal load is accepted only for the current file, so results
                    // for a file switched away from are ignored.
                    if (intent.getBooleanExtra(
                        "quavonix.arabic.ws.extra.MERGE_AND_DELETE", false
                    )) {
                        boolean fileDeleted = false;
                        if ((filename.length() > 0) &&
                            (!filename.equals(currentFilename))) {
                            // Without a map registered under the file name, nothing is merged,
                            // deleted or broadcast.
                            AudioCacheMap map = AudioCacheService.getCacheMap(
                                filename
                            );
                            if (map != null) {
                                // Listeners are attached so that status changes and deletions on
                                // the adopted map reach this service.
                                map.deletionListener = cacheListener;
                                map.statusListener = statusListener;
                                if ((map != cacheMap) &&
                                    (cacheMap != null)) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                // The adopted map is registered under the current file name, so a
                                // later save of the current file writes the merged contents.
                                AudioCacheService.registerCacheMap(
                                    currentFilename, cacheMap
                                );
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously and its result
                                // is not used.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter deleter = new FileDeleter(
                                        new FileDeleter.
                                            DeleteCallback() {
                                                @Override
                                                public void onDeleted(
                                                    boolean deleted
                                                ) {
                                                    // Nothing to do once the merged file is deleted
                                                }
                                        });
                                    deleter.execute(path);
                                }
                                // Flagging the file stops loadIfNotMissing from loading it for
                                // merging again. Dropping its registration leaves only the current
                                // name pointing at the merged map.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                fileDeleted = true;
                            }
                        }
                        if (fileDeleted) {
                            // Marking a change makes the next saveIfChanged write the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // setCurrentFile may call startLoader for this same name. loadingFilename
                        // still equals it at this point, so that call returns at once. Clearing
                        // loadingFilename only afterwards keeps that order; clearing it first
                        // would start a second load.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("quavonix.arabic.ws.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename =
                    intent.getStringExtra("quavonix.arabic.ws.extra.FILENAME");
                // Cancel and error results only count for the file this service is loading; stale
                // results for an earlier name are ignored.
                if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("quavonix.arabic.ws.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename =
                    intent.getStringExtra("quavonix.arabic.ws.extra.FILENAME");
                if (intent.getBooleanExtra(
                    "quavonix.arabic.ws.extra.MERGE_AND_DELETE", false
                )) {
                    // A merge source that does not exist is flagged so it is not tried again, and
                    // no error is broadcast for it.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("quavonix.arabic.ws.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename =
                    intent.getStringExtra("quavonix.arabic.ws.extra.FILENAME");
                // Errors while loading a file for merging are ignored. The file is not flagged, so
                // a later loadIfNotMissing call tries it again.
                if (!intent.getBooleanExtra(
                    "quavonix.arabic.ws.extra.MERGE_AND_DELETE", false
                )) {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     ****************************************
     * An audio cache saver receiver records completed saves, starts a queued
     * load and broadcasts the results of the saving operation.
     ****************************************
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        // Listener ------------------------------------------------------------

        /**
         ****************************************
         * Handles an audio cache saver broadcast.
         *
         * @param  context  The context that calls this method
         * @param  intent   The intent that is received
         ****************************************
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("quavonix.arabic.ws.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename =
                    intent.getStringExtra("quavonix.arabic.ws.extra.FILENAME");
                // Only the save this service started is acted on. savingFilename both identifies
                // it and blocks a second save of the same name while it runs.
                if ((filename != null) && (filename.equals(savingFilename))) {
                    // Only a successful save advances lastSaveTime. After a cancel or error,
                    // hasUnsavedChanges stays true and saveIfChanged will try again.
                    lastSaveTime = System.currentTimeMillis();
                    localBroadcastManager.sendBroadcast(new Intent()
                        .setAction("quavonix.arabic.ws.AudioCache.broadcast.SAVED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("quavonix.arabic.ws.extra.FILENAME", filename));
                    savingFilename = "";
                    // A load queued behind the save starts once the save has finished, whatever
                    // its outcome.
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("quavonix.arabic.ws.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename =
                    intent.getStringExtra("quavonix.arabic.ws.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("quavonix.arabic.ws.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename =
                    intent.getStringExtra("quavonix.arabic.ws.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastError();
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     ****************************************
     * Called by the system when a component attempts to bind to the service.
     *
     * @param  intent   The intent being bound to the service
     *
     * @return          The interface from the service
     ****************************************
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     ****************************************
     * Called by the system when the service is first created, and initializes
     * the state of the receivers.
     ****************************************
     */
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
        AudioCacheMap.setDefaultDirectory((getExternalFilesDir(Environment.DIRECTORY_MUSIC) != null)
            ? getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath()
            : new File(getFilesDir(), "audio_cache").getAbsolutePath());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
            (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE
            );
        // Notification channels exist from API 26 on. The id "audio_cache" must match the one in
        // getNotificationBuilder. Creating an existing channel again does not replace it, so
        // repeated onCreate calls are harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(
                    R.string.audio_manager_notification_channel
                ),
                NotificationManager.IMPORTANCE_LOW
            );
            // Low importance, no badge, lights or vibration, and hidden on the lock screen, so
            // download progress stays silent.
            channel.setLockscreenVisibility(
                Notification.VISIBILITY_SECRET
            );
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The EMPTY sentinel is replaced by a real map so that items can be stored.
        if ((cacheMap == null) ||
            (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(cacheListener);
        }
        // The map built in the field initializer was created before statusListener was assigned.
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only once per instance and unregistered in onDestroy.
        // CATEGORY_DEFAULT is added to every filter because LocalBroadcastManager matches only
        // when each category of the intent is in the filter.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                new IntentFilter(
                    "quavonix.arabic.ws.FileDownloader.broadcast.DOWNLOADED"
                );
            filter.addAction(
                "quavonix.arabic.ws.FileDownloader.broadcast.DOWNLOADING"
            );
            filter.addAction(
                "quavonix.arabic.ws.FileDownloader.broadcast.PROGRESS"
            );
            filter.addAction(
                "quavonix.arabic.ws.FileDownloader.broadcast.CANCELLED"
            );
            filter.addAction(
                "quavonix.arabic.ws.FileDownloader.broadcast.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter =
                new IntentFilter("quavonix.arabic.ws.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("quavonix.arabic.ws.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("quavonix.arabic.ws.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save is in progress when the receiver is first registered.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter =
                new IntentFilter("quavonix.arabic.ws.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("quavonix.arabic.ws.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("quavonix.arabic.ws.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("quavonix.arabic.ws.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.arabic.ws.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("quavonix.arabic.ws.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("quavonix.arabic.ws.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     ****************************************
     * Called by the system when all clients have unbound from the service.
     *
     * @param  intent   The intent
     *
     * @return          _true_, so that onRebind must be called
     ****************************************
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind rather than onBind when clients bind
        // again.
        return true;
    }

    /**
     ****************************************
     * Called by the system when the service is about to be destroyed
     ****************************************
     */
    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so this instance does not handle the SAVED
        // broadcast for that save.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map may still be held in the static registry after this instance is gone. Clearing
        // its listeners stops it from calling back into the destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deletionListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     ****************************************
     * Called by the system upon low memory conditions.
     ****************************************
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     ****************************************
     * Called by the system when a component starts the service by calling
     * _startService_ or _startForegroundService_, and processes supplied
     * intents.
     *
     * @param  intent   The intent
     * @param  flags    The flags
     * @param  startId  An identifier for the invocation request
     *
     * @return          _START_NOT_STICKY_, so that the service is not recreated
     *                  automatically when the system runs low on memory
     ****************************************
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("quavonix.arabic.ws.AudioCache.action.START")) {
            // Starting the service needs no further work
        } else if (action.equals("quavonix.arabic.ws.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("quavonix.arabic.ws.extra.FILENAME");
            // An empty or missing name falls back to the current file. With no current file
            // either, startSaver ignores the request.
            if (((filename == null) || (filename.length() == 0)) &&
                (currentFilename != null) &&
                (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED, the save is skipped unless a change came after the last
            // completed save.
            boolean onlyIfChanged =
                intent.getBooleanExtra("quavonix.arabic.ws.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCacheFile(filename);
            }
        } else if (action.equals("quavonix.arabic.ws.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("quavonix.arabic.ws.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) &&
                (currentFilename != null) &&
                (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // startLoader ignores an empty name and a name already being loaded.
            startLoader(filename);
        } else if (action.equals("quavonix.arabic.ws.AudioCache.action.SET_ITEM")) {
            // Setting items through a start command is ignored
        } else if (action.equals("quavonix.arabic.ws.AudioCache.action.DOWNLOAD")) {
            String path = intent.getStringExtra("quavonix.arabic.ws.extra.FROM_URI");
            // OVERWRITE only decides whether an existing cached copy is reused; the downloader
            // itself is always told not to overwrite.
            boolean overwrite = intent.getBooleanExtra(("quavonix.arabic.ws.extra.OVERWRITE"), false);
            boolean autoplay = intent.getBooleanExtra(("quavonix.arabic.ws.extra.AUTOPLAY"), false);
            PendingIntent pendingIntent =
                (PendingIntent) intent.getParcelableExtra(
                    "quavonix.arabic.ws.extra.AUTOPLAY_INTENT"
                );
            download(path, overwrite, autoplay, pendingIntent);
        } else if (action.equals("quavonix.arabic.ws.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("quavonix.arabic.ws.extra.FROM_URI");
            deleteCached(fromUri);
        }
        // If the process is killed, the service is not restarted until another start request
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     ****************************************
     * Method that is called when the application is cleared from the recent
     * apps list
     *
     * @param  rootIntent   The intent supplied to Context.startService(Intent),
     *                      as given
     ****************************************
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // Audio cache notification builder
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused for every download and progress notification, so each caller sets
        // the content text it needs. setOnlyAlertOnce keeps progress updates from alerting again.
        if (notificationBuilder == null) {
            Context context = getApplicationContext();
            notificationBuilder =
                new NotificationCompat.Builder(context, "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     ****************************************
     * Saves the audio cache file if it has changed.
     ****************************************
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     ****************************************
     * Saves the audio cache file.
     *
     * @param  filename  Name of the file to save
     ****************************************
     */
    private void saveCacheFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     ****************************************
     * Stores the audio cache map to persistent store.
     *
     * @param  filename The name of the file to save
     * @param  cacheMap The cache map to save
     ****************************************
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        // A save needs a name and a map. A second request for the name already being saved is
        // dropped, not queued.
        if ((filename == null) ||
            (filename.length() == 0) ||
            (cacheMap == null)) {
            return;
        }
        if (filename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the file name, so the map is registered under that name first,
        // where getCacheMap can find it.
        AudioCacheService.registerCacheMap(filename, cacheMap);
        intent.putExtra("quavonix.arabic.ws.extra.FILENAME", filename);
        savingFilename = filename;

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     ****************************************
     * Starts loading the audio cache for the specified file.
     *
     * @param  filename Name of the audio cache file
     ****************************************
     */
    final void startLoader(String filename) {
        // Repeating the load already in progress does nothing. A different name replaces
        // loadingFilename, after which cancel and error results for the previous name are ignored.
        if ((filename == null) ||
            (filename.length() == 0) ||
            (filename.equals(loadingFilename))) {
            return;
        }
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("quavonix.arabic.ws.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        // A queued load for this name is satisfied by this call.
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     ****************************************
     * Sets the current audio cache map.
     *
     * @param  filename            Name of the new file
     * @param  registerCurrentMap  If _true_, merges the current cache map
     *                             into the map registered for the new file
     ****************************************
     */
    private void setCurrentFile(
        String filename, boolean registerCurrentMap
    ) {
        // A registered map is reused. Otherwise a new map, holding the current items when
        // registerCurrentMap is set, is registered at once and filled by the loader, so lookups by
        // name find a map while the load runs.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap == null) {
            AudioCacheMap previousMap = this.cacheMap;
            this.cacheMap = new AudioCacheMap(cacheListener);
            if ((registerCurrentMap) && (previousMap != null)) {
                this.cacheMap.merge(previousMap);
            }
            this.cacheMap.statusListener = statusListener;
            AudioCacheService.registerCacheMap(filename, this.cacheMap);
            startLoader(filename);
        } else {
            // Listeners are attached again because a registered map may have had them cleared in
            // onDestroy of an earlier instance.
            cacheMap.deletionListener = cacheListener;
            cacheMap.statusListener = statusListener;
            // open passes false when switching between two named files, since the outgoing map has
            // just been saved under its own name.
            if ((registerCurrentMap) && (this.cacheMap != null) &&
                (cacheMap != this.cacheMap)) {
                cacheMap.merge(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        currentFilename = filename;
    }

    /**
     ****************************************
     * Returns the status of the audio cache map.
     *
     * @return  _true_ if cache has unsaved changes
     ****************************************
     */
    private boolean hasUnsavedChanges() {
        // Both stamps are wall-clock milliseconds. A change counts as unsaved only when it is
        // stamped later than the last completed save.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     ****************************************
     * Registers the cache map for the given file name; a _null_ map removes
     * the registration.
     *
     * @param pathname  Name of the cache map file
     * @param cacheMap  The cache map to register
     ****************************************
     */
    public static void registerCacheMap(String pathname, AudioCacheMap cacheMap) {
        if ((pathname == null) || (pathname.length() == 0)) {
            return;
        }
        // The registry is static, so it outlives service instances and is shared by every caller
        // in the process. It is created on first registration.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
        }
        if (cacheMaps == null) {
            return;
        }
        // ConcurrentHashMap rejects null values, so a null map removes the entry instead of
        // storing it.
        if (cacheMap != null) {
            cacheMaps.put(pathname, cacheMap);
        } else {
            cacheMaps.remove(pathname);
        }
    }

    /**
     ****************************************
     * Returns the cache map registered for the given file name.
     *
     * @param cacheMapName  Name of the cache map file
     *
     * @return  The registered cache map, or _null_
     ****************************************
     */
    public static AudioCacheMap getCacheMap(String cacheMapName) {
        // Empty names and a registry that was never created both give null.
        if ((cacheMapName == null) ||
            (cacheMapName.length() == 0) ||
            (cacheMaps == null)) {
            return null;
        }
        return cacheMaps.get(cacheMapName);
    }

    /**
     ****************************************
     * Stores the name of missing files in persistent store, so that they are
     * not loaded for merging again.
     *
     * @param  context   Application context
     * @param  filename  Name of the missing file
     ****************************************
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename == null) || (filename.length() == 0)) {
            return;
        }
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences sharedPreferences =
            context.getSharedPreferences(PREFS_KEY, 0);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {
            return;
        }
        // For example, "old.cache" gives the key "notfound_old.cache", the same key
        // loadIfNotMissing reads. apply() updates memory at once and writes to disk in the
        // background.
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     ****************************************
     * Broadcasts a successful file load.
     *
     * @param  filename  The name of the loaded file
     ****************************************
     */
    final void broadcastLoaded(String filename) {
        localBroadcastManager.sendBroadcast(
            new Intent("quavonix.arabic.ws.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("quavonix.arabic.ws.extra.FILENAME", filename)
        );
    }

    /**
     ****************************************
     * Broadcast a cancelled operation.
     *
     * @param  filename The name of the file
     ****************************************
     */
    final void broadcastCancelled(String filename) {
        localBroadcastManager.sendBroadcast(
            new Intent("quavonix.arabic.ws.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("quavonix.arabic.ws.extra.FILENAME", filename)
        );
    }

    /**
     ****************************************
     * Broadcasts a general error.
     ****************************************
     */
    final void broadcastError() {
        // The empty FILE extra marks an error not tied to an item; broadcastItemError puts the
        // item key there instead.
        localBroadcastManager.sendBroadcast(
            new Intent("quavonix.arabic.ws.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("quavonix.arabic.ws.extra.FILE", "")
        );
    }

    /**
     ****************************************
     * Broadcasts an error related to a specific cache item.
     *
     * @param  key    Key of the cache item that resulted in an error.
     * @param  error  Error description
     ****************************************
     */
    final void broadcastItemError(String key, String error) {
        localBroadcastManager.sendBroadcast(
            new Intent("quavonix.arabic.ws.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("quavonix.arabic.ws.extra.ERROR_MESSAGE", error)
                .putExtra("quavonix.arabic.ws.extra.FILE", key)
        );
    }

    /**
     ****************************************
     * Broadcast that an item has been deleted from the cache.
     *
     * @param fromUri   URI of the cache item
     * @param path      Item local file pathname
     ****************************************
     */
    final void broadcastDeleted(String fromUri, String path) {
        localBroadcastManager.sendBroadcast(
            new Intent("quavonix.arabic.ws.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("quavonix.arabic.ws.extra.FROM_URI", fromUri)
                .putExtra("quavonix.arabic.ws.extra.TO_PATH", path)
        );
    }

    /**
     ****************************************
     * Broadcast that an item has been downloaded.
     *
     * @param  filename The URI of the downloaded item
     * @param  path     Path to the downloaded file
     ****************************************
     */
    final void broadcastDownloaded(String filename, String path) {
        localBroadcastManager.sendBroadcast(
            new Intent("quavonix.arabic.ws.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("quavonix.arabic.ws.extra.FROM_URI", filename)
                .putExtra("quavonix.arabic.ws.extra.TO_PATH", path)
        );
    }

    /**
     ****************************************
     * Returns the cache item for the requested file.
     *
     * @param  filename  The filename
     *
     * @return  The cache map entry
     ****************************************
     */
    @Override
    public CacheItem getItem(String filename) {
        // After onDestroy cacheMap is null, so these accessors return empty results instead of
        // throwing.
        if (cacheMap != null) {
            return cacheMap.getItem(filename);
        }
        return CacheItem.empty();
    }

    /**
     ****************************************
     * Returns the local path of the requested cache item.
     *
     * @param  filename  The filename
     *
     * @return  Local path of the cache item
     ****************************************
     */
    @Override
    public String getItemPath(String filename) {
        if (cacheMap != null) {
            return cacheMap.getPath(filename);
        }
        return "";
    }

    /**
     ****************************************
     * Indicates whether an entry exists for the requested file.
     *
     * @param  filename  The filename
     *
     * @return  _true_, if an entry exists for the requested file
     ****************************************
     */
    @Override
    public boolean hasItem(String filename) {
        if (cacheMap != null) {
            return cacheMap.hasItem(filename);
        }
        return false;
    }

    /**
     ****************************************
     * Indicates whether the file is cached.
     *
     * @param  filename  The filename
     *
     * @return  _true_, if the file exists in cache
     ****************************************
     */
    @Override
    public boolean isCached(String filename) {
        if (cacheMap != null) {
            return cacheMap.isCached(filename);
        }
        return false;
    }

    /**
     ****************************************
     * Sets the status of the item.
     *
     * @param  filename  File pathname or filename
     * @param  status    Cache item status
     ****************************************
     */
    @Override
    public void setItemStatus(
        String filename, CacheItem.CacheState status
    ) {
        if (cacheMap != null) {
            cacheMap.setStatus(filename, status);
        }
    }

    /**
     ****************************************
     * Sets the progress of the item.
     *
     * @param filename      Pathname of the item
     * @param progress      Download progress
     ****************************************
     */
    @Override
    public void setItemProgress(
        String filename, int progress
    ) {
        if (cacheMap != null) {
            cacheMap.setProgress(filename, progress);
        }
    }

    /**
     ****************************************
     * Sets whether the item is stored in the cache.
     *
     * @param filename  Pathname of the item
     * @param enabled   _true_ if the item is cached
     ****************************************
     */
    @Override
    public void setItemFlag(
        String filename, boolean enabled
    ) {
        if (cacheMap != null) {
            cacheMap.setCached(filename, enabled);
        }
    }

    /**
     ****************************************
     * Starts downloading a file into the cache.
     *
     * @param  fromUri        URI of the file to download
     * @param  overwrite      Whether an already cached file is downloaded again
     * @param  autoplay       Whether to play the file back once downloaded
     * @param  autoplayIntent Intent that will perform autoplay operation
     *
     * @return  _true_ if the file is cached, pending or queued for download
     ****************************************
     */
    public boolean download(
        final String fromUri,
        boolean overwrite,
        boolean autoplay,
        PendingIntent autoplayIntent
    ) {
        // A URI already pending returns true without counting a second download or changing its
        // status.
        if (isPending(fromUri)) {
            return true; // Already being downloaded
        }
        Notification notification =
            getNotificationBuilder()
                .setContentText("")
                .build();
        // The count is raised and the foreground started before any check below. Every call that
        // gets past isPending adds one. A call that returns without starting a download lowers it
        // again at once; otherwise only a completion, cancel or error broadcast for a pending
        // download lowers it.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if ((cacheMap == null) || fromUri == null || fromUri.length() == 0) {
            finishUnstartedDownload();
            return false;
        }
        // A cached entry is reused only if its file still exists. An entry whose file has gone is
        // downloaded again.
        if (!overwrite) {
            if (cacheMap.isCached(fromUri)) {
                String toUri = cacheMap.getPath(fromUri);
                File file = new File(toUri);
                if (file.exists()) {
                    cacheMap.setStatus(
                        fromUri, CacheItem.CacheState.READY
                    );
                    localBroadcastManager.sendBroadcast(
                        new Intent()
                            .setAction("quavonix.arabic.ws.AudioCache.broadcast.ALREADY_IN_CACHE")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("quavonix.arabic.ws.extra.FROM_URI", fromUri)
                            .putExtra("quavonix.arabic.ws.extra.TO_PATH", toUri)
                    );
                    finishUnstartedDownload();
                    return true;
                }
            }
        }
        // Without a network, the item's status is left as it was.
        if (!NetworkState.isAvailable()) {
            finishUnstartedDownload();
            return false;
        }
        cacheMap.setStatus(
            fromUri, CacheItem.CacheState.QUEUED
        );
        // mkdirs returns false when the directory already exists, so its result is not checked.
        File dir = new File(cacheMap.getDirectory());
        dir.mkdirs();
        // The path is stored in the map before the downloader starts, and TO_PATH is read back
        // from the map so the two agree.
        final String toUri = cacheMap.createPath(fromUri);
        cacheMap.setPath(fromUri, toUri);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("quavonix.arabic.ws.extra.FROM_URI", fromUri);
        intent.putExtra("quavonix.arabic.ws.extra.TO_PATH", cacheMap.getPath(fromUri));
        intent.putExtra("quavonix.arabic.ws.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("quavonix.arabic.ws.extra.AUTOPLAY", autoplay);
        // The current file name lets FileDownloaderReceiver tell whether the result belongs to the
        // current map or must go to AudioCacheUpdater.
        intent.putExtra(("quavonix.arabic.ws.extra.AUDIO_CACHE_FILENAME"), currentFilename);
        intent.putExtra(("quavonix.arabic.ws.extra.TIMESTAMP"), System.currentTimeMillis());

        if (autoplayIntent != null) {
            intent.putExtra(("quavonix.arabic.ws.extra.AUTOPLAY_INTENT"), autoplayIntent);
        }
        // The overwrite argument only decided whether the cached copy above was reused; the
        // downloader always gets false.
        intent.putExtra(("quavonix.arabic.ws.extra.OVERWRITE"), false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        // Responses declared as text/html are listed as unacceptable for an audio download.
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra(
            "quavonix.arabic.ws.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes
        );
        startService(intent);
        // Marked pending so that the completion, cancel or error broadcast lowers activeDownloads.
        addPendingDownload(fromUri);
        return true;
    }

    /**
     ****************************************
     * Downloads the specified URI.
     *
     * @param  fromUri  URI pathname for the file to download
     *
     * @return  _true_ if valid URI download specified
     ****************************************
     */
    public boolean queueDownload(String fromUri) {
        // Neither overwrite nor autoplay. Returns false for an empty URI or when no network is
        // available.
        return download(fromUri, false, false, null);
    }

    /**
     ****************************************
     * Cancels a queued or ongoing download operation.
     *
     * @param  fromUri  URI pathname for the file to cancel
     ****************************************
     */
    public void cancelDownload(String fromUri) {
        if ((cacheMap == null) || (fromUri == null) || (fromUri.length()== 0)) {
            return;
        }
        CacheItem.CacheState status = cacheMap.getStatus(fromUri);
        // Only queued or running downloads are cancelled. Status and counters change when the
        // CANCELLED broadcast comes back.
        if ((status == CacheItem.CacheState.QUEUED) ||
            (status == CacheItem.CacheState.DOWNLOADING)) {
            Intent intent = new Intent(
                "quavonix.arabic.ws.FileDownloader.action.CANCEL",
                null,
                getApplicationContext(),
                FileDownloader.class
            );
            intent.putExtra("quavonix.arabic.ws.extra.FROM_URI", fromUri);
            intent.putExtra(("quavonix.arabic.ws.extra.TIMESTAMP"), System.currentTimeMillis());
            intent.putExtra(("quavonix.arabic.ws.extra.AUDIO_CACHE_FILENAME"), currentFilename);
            startService(intent);
        }
    }

    /**
     ****************************************
     * Requests deletion of a cached file.
     *
     * @param  fromUri  URI pathname for the file to delete from cache
     *
     * @return  _true_ if valid URI deletion request specified
     ****************************************
     */
    public boolean deleteCached(final String fromUri) {
        if (cacheMap == null) {
            return false;
        }
        // Deletion is refused while no network is available, and for items not marked cached.
        if ((fromUri == null) ||
            (fromUri.length() == 0) ||
            !NetworkState.isAvailable() ||
            (!cacheMap.isCached(fromUri))) {
            return false;
        }
        final String path = cacheMap.getPath(fromUri);
        // A cached item without a stored path is reported as handled, with nothing deleted.
        if ((path == null) || (path.length() == 0)) {
            return true;
        }
        File file = new File(path);
        // A file that is already gone is only marked uncached, and no DELETED broadcast is sent
        // for it.
        if (!file.exists()) {
            cacheMap.setCached(fromUri, false);
            cacheMap.setStatus(
                fromUri, CacheItem.CacheState.READY
            );
        } else {
            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onDeleted(boolean deleted) {
                    // The callback uses the cacheMap field as it stands when the deletion
                    // finishes.
                    if (deleted) {
                        cacheMap.setCached(fromUri, false);
                        cacheMap.setStatus(
                            fromUri, CacheItem.CacheState.READY
                        );
                        broadcastDeleted(fromUri, path);
                    } else {
                        broadcastItemError(fromUri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            deleter.execute(path);
        }
        // true means the request was accepted. The outcome arrives as a DELETED or ERROR
        // broadcast, except for a file that was already gone.
        return true;
    }

    /**
     ****************************************
     * Starts loading the given cache file for merging, unless it is known to
     * be missing.
     *
     * @param  filename  Name of the cache file to merge
     ****************************************
     */
    @Override
    public void loadIfNotMissing(String filename) {
        // Files flagged by markNotFound and the current file are never loaded for merging. The
        // loader gets MERGE_AND_DELETE, so a successful load ends with the file merged and
        // deleted.
        if (filename.length() > 0) {
            boolean notFound = false;
            String pathname = filename;
            if (pathname != null) {
                if (pathname.length() > 0) {
                    SharedPreferences sharedPreferences =
                        getSharedPreferences(PREFS_KEY, 0);
                    if (sharedPreferences != null) {
                        notFound = sharedPreferences.getBoolean(
                            "notfound_" + pathname, false
                        );
                    }
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(
                    AudioCacheService.this, AudioCacheLoader.class
                );
                intent.putExtra("quavonix.arabic.ws.extra.FILENAME", filename);
                intent.putExtra("quavonix.arabic.ws.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     ****************************************
     * Opens the cache map of the given file.
     *
     * @param  filename  The filename that corresponds to the audio cache
     ****************************************
     */
    public void open(String filename) {
        // An empty name is ignored, and opening the current file again does nothing.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                // Before any file is named, the map in use is merged into the file's map so its
                // items are kept.
                if ((currentFilename == null) ||
                    (currentFilename.length() <= 0)) {
                    setCurrentFile(filename, true);
                    return;
                }
                // The outgoing map is registered and saved under its own name before the switch,
                // so it is reused if that file is opened again.
                AudioCacheService.registerCacheMap(currentFilename, cacheMap);
                saveCacheFile(currentFilename);
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     ****************************************
     * A listener for cache item status changes.
     ****************************************
     */
    private StatusListener statusListener = new StatusListener() {
        // Listener ------------------------------------------------------------

        /**
         ****************************************
         * Notifies the system that a cache item status change has taken place.
         *
         * @param filename  Relative pathname of the cache item
         * @param status    New item status
         ****************************************
         */
        @Override
        public void onStatusChanged(
            String filename, CacheItem.CacheState status
        ) {
            // Every item status change marks the cache as changed, which the next saveIfChanged
            // picks up.
            lastChangeTime = System.currentTimeMillis();
            localBroadcastManager.sendBroadcast(new Intent()
                .setAction("quavonix.arabic.ws.AudioCache.broadcast.STATUS_CHANGE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("quavonix.arabic.ws.extra.STATUS", status.name())
                .putExtra("quavonix.arabic.ws.extra.FILE", filename)
            );
            if (externalListener != null) {
                externalListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     ****************************************
     * Returns _true_ if a download is pending for this file, _false_ otherwise.
     *
     * @param  filename  The filename to check
     *
     * @return  _true_ if a download is pending for this file, _false_ otherwise
     ****************************************
     */
    final boolean isPending(String filename) {
        // A null set means nothing is pending.
        return ((pendingDownloads != null) &&
            (filename != null) &&
            pendingDownloads.contains(filename));
    }

    private void finishUnstartedDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     ****************************************
     * Adds the requested file to pending download set.
     *
     * @param  filename  Name of the file with pending download status
     ****************************************
     */
    private void addPendingDownload(String filename) {
        if (pendingDownloads == null) {
            // Created on first use; removals that empty the set put it back to null.
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(filename);
    }
}
