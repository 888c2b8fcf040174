/*
 * A TextView that always reports itself as focused, so focus-dependent TextView behaviour such as
 * marquee scrolling keeps running.
 */
package quavonix.arabic.ws;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ScrollingTextView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only focus gains reach TextView; a loss is dropped so the view never acts as unfocused.
        if(focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean windowFocused) {
        // Window focus losses are dropped for the same reason.
        if(windowFocused)
            super.onWindowFocusChanged(windowFocused);
    }
}
