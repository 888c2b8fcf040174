/*
 * Loads one named cache file per request on the IntentService worker thread through
 * AudioCacheMap.load, registers the map with AudioCacheService under that same name, and always
 * answers with one local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package quavonix.arabic.ws;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 ******************************************************************************
 * Loads an audio cache file, registers its map with AudioCacheService and
 * broadcasts the outcome with the request's FILENAME and MERGE_AND_DELETE.
 ******************************************************************************
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "quavonix.arabic.ws.extra.";
    private static final String BROADCAST = "quavonix.arabic.ws.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        // A missing or empty name skips loading, but the broadcast still goes out, with ERROR and
        // that null or empty FILENAME.
        if ((filename == null) || (filename.length() == 0)) {
            result = "ERROR";
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.load(this, filename);
                // Registered before the broadcast, since the service looks the map up by name.
                AudioCacheService.registerCacheMap(filename, map);
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The request's MERGE_AND_DELETE is echoed unchanged, false when absent; this service does
        // not act on it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(EXTRA + "FILENAME", filename)
            .putExtra(EXTRA + "MERGE_AND_DELETE",
                intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)));
    }
}
