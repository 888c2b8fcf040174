/*
 * Handles SET_DOWNLOADED requests on the IntentService worker thread as a foreground service: it
 * takes the map registered under AUDIO_CACHE_FILENAME or loads and registers it, a new empty map
 * when the file is absent. It then gives the item its path, the cached flag and the DOWNLOADED
 * state and saves the file.
 */
package quavonix.arabic.ws;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 ******************************************************************************
 * Records a finished download in an audio cache file that is not the current
 * one: the item becomes cached and DOWNLOADED and the file is saved. The
 * outcome is broadcast with all the extras of the request.
 ******************************************************************************
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "quavonix.arabic.ws.extra.";
    private static final String BROADCAST = "quavonix.arabic.ws.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** Goes foreground at once, as a service started with startForegroundService must. */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or another action returns before the broadcast, so those requests get no
        // answer.
        if ((intent == null) ||
            !"quavonix.arabic.ws.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        if ((filename != null) && (filename.length() > 0) &&
            (key != null) && (key.length() > 0) &&
            (path != null) && (path.length() > 0)) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        // A missing file starts a fresh map; an unreadable or corrupt one throws
                        // IOException and ends in ERROR with nothing registered.
                        map = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                    // Later requests for the same file then reuse this map instead of reading the
                    // file again.
                    AudioCacheService.registerCacheMap(filename, map);
                }
                // setPath comes first so the item already names its file when setCached and
                // setStatus notify any status listener.
                map.setPath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtras(intent));
    }
}
