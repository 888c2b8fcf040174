/*
 * Checks the app's custom views in Robolectric inside a StationListActivity, which supplies the
 * theme and resources. RecordingCanvas captures every drawn rectangle so the scrim layouts and the
 * selective divider can be verified by their exact rectangles. AspectRatioImageView is measured
 * against a 2:1 drawable, and ScrollingTextView is checked for reporting focus after focus-loss
 * callbacks.
 */
package quavonix.arabic.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    /**
     * Built once per test instance and set up, so its content view can host the RecyclerView.
     */
    private final Activity activity = Robolectric.buildActivity(StationListActivity.class).setup().get();

    /** Records the rectangles drawn on it. */
    static class RecordingCanvas extends Canvas {
        /**
         * Copies each rectangle, because callers may reuse the object they pass in.
         */
        final List<Rect> rects = new ArrayList<Rect>();

        @Override
        public void drawRect(Rect r, Paint paint) {
            rects.add(new Rect(r));
        }

        @Override
        public void drawRect(RectF r, Paint paint) {
            // Routes float rectangles through the float overload so every form ends up recorded.
            drawRect(r.left, r.top, r.right, r.bottom, paint);
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            // Coordinates are truncated to int, so a float rectangle compares equal to a Rect with
            // whole edges.
            rects.add(new Rect((int) left, (int) top, (int) right, (int) bottom));
        }
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewScalesTheOtherSideFromItsDrivingSide() {
        ShapeDrawable d = new ShapeDrawable();
        // A 200 by 100 drawable gives a 2:1 ratio; a width of 300 therefore yields a height of
        // 150.
        d.setIntrinsicWidth(200);
        d.setIntrinsicHeight(100);

        AspectRatioImageView byWidth = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "width").build());
        byWidth.setImageDrawable(d);
        byWidth.measure(exactly(300), exactly(1000));
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView both = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "width|height").build());
        both.setImageDrawable(d);
        // In "width|height" mode, an exact 300 by 300 space still gives 300 by 150, so the 2:1
        // ratio overrides the exact height.
        both.measure(exactly(300), exactly(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void scrimInsetsLayoutsDrawTheScrimOverEachInset() {
        List<View> layouts = new ArrayList<View>();
        layouts.add(new ScrimInsetsFrameLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#80000000").build()));
        layouts.add(new ScrimInsetsLinearLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#80000000").build()));
        layouts.add(new ScrimInsetsRelativeLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#80000000").build()));
        for (View layout : layouts) {
            layout.layout(0, 0, 100, 200);
            RecordingCanvas before = new RecordingCanvas();
            layout.draw(before);
            // Before any insets arrive, nothing is drawn.
            assertTrue(before.rects.isEmpty());

            // Left 10, top 20, right 0, bottom 30 on a 100 by 200 layout.
            Rect insets = new Rect(10, 20, 0, 30);
            // Each type is cast to reach its own fitSystemWindows, which View declares protected.
            if (layout instanceof ScrimInsetsFrameLayout) {
                ((ScrimInsetsFrameLayout) layout).fitSystemWindows(insets);
            } else if (layout instanceof ScrimInsetsLinearLayout) {
                ((ScrimInsetsLinearLayout) layout).fitSystemWindows(insets);
            } else {
                ((ScrimInsetsRelativeLayout) layout).fitSystemWindows(insets);
            }
            RecordingCanvas canvas = new RecordingCanvas();
            layout.draw(canvas);
            // Top strip is 20 high, bottom strip runs from 200 - 30 = 170 to 200, and the left
            // strip fills the 10 px between them.
            assertTrue(canvas.rects.contains(new Rect(0, 0, 100, 20)));
            assertTrue(canvas.rects.contains(new Rect(0, 170, 100, 200)));
            assertTrue(canvas.rects.contains(new Rect(0, 20, 10, 170)));
        }
    }

    static class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerVisibility {
        Row(View v) {
            super(v);
        }

        @Override
        public boolean isDividerVisible() {
            // Only the row at adapter position 2 asks for a divider.
            return getAdapterPosition() == 2;
        }
    }

    @Test
    public void selectiveDividerOffsetsAndDrawsOnlyBeforeTheRowsItSelects() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<Row>() {
            @Override
            public Row onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView v = new TextView(parent.getContext());
                v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                return new Row(v);
            }

            @Override
            public void onBindViewHolder(Row holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        SelectiveDividerItemDecoration divider = new SelectiveDividerItemDecoration(activity, null,
                LinearLayoutManager.VERTICAL);
        list.addItemDecoration(divider);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(list);
        // Four rows of 50 px fit in 1000 px, so all four are laid out as children.
        list.measure(exactly(100), exactly(1000));
        list.layout(0, 0, 100, 1000);
        assertEquals(4, list.getChildCount());

        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        Rect offsets = new Rect();
        divider.getItemOffsets(offsets, list.getChildAt(1), list, null);
        // A row without a divider gets the material padding on top; row 2 must get more than that
        // to also fit the divider, and the last row gets padding at the bottom instead.
        assertEquals(new Rect(0, padding, 0, 0), offsets);
        divider.getItemOffsets(offsets, list.getChildAt(2), list, null);
        assertTrue(offsets.top > padding);
        divider.getItemOffsets(offsets, list.getChildAt(3), list, null);
        assertEquals(new Rect(0, 0, 0, padding), offsets);

        RecordingCanvas canvas = new RecordingCanvas();
        divider.onDraw(canvas, list, null);
        assertEquals(1, canvas.rects.size());
        // The single divider is drawn directly above row 2, ending at its top edge.
        assertEquals(list.getChildAt(2).getTop(), canvas.rects.get(0).bottom);
    }

    @Test
    public void scrollingTextViewKeepsItsMarqueeWithoutFocus() {
        ScrollingTextView view = new ScrollingTextView(activity);
        // The view claims focus at all times so its marquee keeps scrolling, even after focus and
        // window-focus losses.
        assertTrue(view.isFocused());
        view.onFocusChanged(false, View.FOCUS_DOWN, null);
        view.onWindowFocusChanged(false);
        assertTrue(view.isFocused());
    }
}
