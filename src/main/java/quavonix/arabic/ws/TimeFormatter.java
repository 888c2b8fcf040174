/*
 * Truncates to whole seconds: 3725000 ms gives 3725 s, so "1:02:05", and 59999 ms gives "0:59".
 */
package quavonix.arabic.ws;

import java.util.Locale;

/** Formats a playback position. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from one hour up; negative values count as 0. */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
