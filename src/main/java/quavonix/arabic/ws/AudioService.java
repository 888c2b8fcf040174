package quavonix.arabic.ws;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays a screen's playlist. */
public class AudioService extends Service {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /** Called by a playlist manager's worker thread after a fresh load. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called by a playlist manager's worker thread after an expansion, with the playlist before it. */
    public static void onPlaylistExpanded(Playlist source) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
