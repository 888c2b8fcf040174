/*
 * resolveAttr yields a style id, getThemeStyle reads that style's primary text colour, and
 * getTextColor or getSelectedColor apply a fallback. Each step passes 0 on to mean "none".
 */
package quavonix.arabic.ws;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads the toolbar theme that the app theme names, and the control colours taken from it. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id a theme attribute points to, or 0. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId is the final style.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The style's android:textColorPrimary as a colour, or 0. */
    public static int getThemeStyle(Context context, int styleResId) {
        if (styleResId == 0) {
            return 0;
        }
        TypedArray a = context.obtainStyledAttributes(styleResId, new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, 0);
        // The TypedArray must be recycled once read.
        a.recycle();
        return color;
    }

    /** The control colour: the style's colour, or translucent white when it has none. */
    public static int getTextColor(int styleColor) {
        // Alpha 0xDF is about 87% opaque. A genuine colour of 0 (fully transparent) is taken as
        // "none" here as well.
        return styleColor != 0 ? styleColor : 0xDFFFFFFF;
    }

    /**
     * Same rule as getTextColor, with the caller's fallback.
     */
    public static int getSelectedColor(int styleColor, int fallback) {
        return styleColor != 0 ? styleColor : fallback;
    }
}
