/*
 * Writes the map AudioCacheService holds under the requested file name with AudioCacheMap.save, on
 * the IntentService worker thread while running as a foreground service, and always sends one
 * local broadcast ending in SAVED or ERROR. Its notification comes from savingNotification, which
 * AudioCacheUpdater reuses for its own foreground notification.
 */
package quavonix.arabic.ws;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 ******************************************************************************
 * Saves the audio cache map registered under a file name to that file, as a
 * foreground service, and broadcasts the outcome with the FILENAME.
 ******************************************************************************
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "quavonix.arabic.ws.extra.";
    private static final String BROADCAST = "quavonix.arabic.ws.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Goes foreground at once, as a service started with startForegroundService must. */
    @Override
    public void onCreate() {
        super.onCreate();
        // Its own id: AudioCacheService shows its download notification under its own id.
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
    }

    /** The notification the saver and the updater show while they write a cache file. */
    static Notification savingNotification(Context context) {
        // Ongoing, so the user cannot dismiss it while a cache file is written.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.status_saving_cache))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build();
    }

    @Override
    public void onDestroy() {
        // Removes the notification once the request queue is done and the service ends.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // A name with no registered map gives ERROR; unlike the updater, the saver never loads the
        // file itself.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // Sent on failure as well, so every handled request gets exactly one answer.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(EXTRA + "FILENAME", filename));
    }
}
