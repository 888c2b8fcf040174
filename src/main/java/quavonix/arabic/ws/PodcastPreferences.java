/*
 * Gives the player type for a screen. The shown code always returns STREAM, whatever context is
 * passed.
 */
package quavonix.arabic.ws;

import android.content.Context;

/** The player settings of a screen. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
