/*
 * Reads the accent colour from the context's theme, and gives the application label as a share
 * text.
 */
package quavonix.arabic.ws;

import android.content.Context;
import android.content.res.TypedArray;

/** The theme's accent colour and the app's name for share texts. */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** The theme's colorAccent, or -1. */
    public static int getAccentColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.colorAccent });
        // The fallback -1 is also the value of opaque white (0xFFFFFFFF), so callers cannot tell
        // an unset attribute from white.
        int color = a.getColor(0, -1);
        // The colour is read before recycle, since the array must not be used after it is
        // recycled.
        a.recycle();
        return color;
    }

    /** The default share text: the application's label. The colour is not used. */
    public static String getColorName(Context context, int color) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
