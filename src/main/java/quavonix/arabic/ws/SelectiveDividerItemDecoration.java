/*
 * RecyclerView decoration that reserves space at the leading side of each item after adapter
 * position 0 and paints the theme's list divider there. It does so only for items whose ViewHolder
 * implements DividerVisibility and returns true, or otherwise according to defaultVisible.
 * getItemOffsets sizes the gap, adding edge padding to the first item after any leading divider
 * and to the last item. onDraw then paints a divider against the leading edge of each visible
 * child after the first.
 */
package quavonix.arabic.ws;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Theme attribute whose drawable becomes the divider.
     */
    private static final int[] ATTRIBUTES = new int[] { android.R.attr.listDivider };

    private Drawable divider;
    private int orientation;

    /*
     * Controls if the divider should be drawn when the view does not implement {@see DividerVisibility}
     */
    private boolean defaultVisible;
    private int dividerPadding;
    private int edgePadding;
    /**
     * Set to true in the constructor, which moves the leading edge padding from position 0 to
     * position 1.
     */
    private boolean leadingDivider;

    /**
     * Interface to determine if the divider should be displayed.
     * Implement this interface in your layouts ViewHolder, then this will allow RecyclerView to
     * query the divider to check whether it should be drawn.
     */
    public interface DividerVisibility {
        /**
         * Determines whether the divider should be displayed
         *
         * @return <code>true</code> if the divider should be displayed, <code>false</code> otherwise.
         */
        boolean isDividerVisible();
    }

    /**
     * Constructor
     *
     * @param context the current context.
     * @param attrs the attributes of the AttributeSet.
     * @param orientation the divider's orientation.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Read the theme's list divider
        final TypedArray a = context.obtainStyledAttributes(attrs, ATTRIBUTES);
        divider = a.getDrawable(0);
        a.recycle();

        // Only the two LinearLayoutManager orientations are accepted; anything else throws before
        // any field except the divider is set.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL)
            throw new IllegalArgumentException("invalid orientation");

        this.orientation = orientation;
        this.leadingDivider = true;

        Resources res = context.getResources();
        // Divider padding and edge padding both start from the same dimension.
        dividerPadding = res.getDimensionPixelOffset(R.dimen.material_padding);
        edgePadding = dividerPadding;
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        final RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        // A holder's own answer overrides defaultVisible.
        if(viewHolder instanceof DividerVisibility)
            return ((DividerVisibility) viewHolder).isDividerVisible();
        return defaultVisible;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        parent.getAdapter().getItemCount();

        int leadingEdgePadding = 0;
        int trailingEdgePadding = 0;

        // The first check wins, so a list whose only item is position 1 gets leading padding but
        // no trailing padding.
        if(position == (leadingDivider ? 1 : 0))
            leadingEdgePadding = edgePadding;
        else if(position == parent.getAdapter().getItemCount() - 1)
            trailingEdgePadding = edgePadding;

        if(position > 0 && shouldDrawDivider(view, parent)) {
            int paddingStart = leadingEdgePadding + dividerPadding;
            int paddingEnd = trailingEdgePadding;

            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // Example: vertical, divider height 1, both paddings 16, at position 1 with a
                // visible divider gives top 1+16+16 = 33 and bottom 0; the last of several items
                // gives top 1+0+16 = 17 and bottom 16.
                outRect.set(0, divider.getIntrinsicHeight() + paddingStart, 0, paddingEnd);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + paddingStart, 0, paddingEnd, 0);
            }
        } else {
            // Without a divider only edge padding remains; in a one-item list, position 0 is also
            // the last position and gets trailing padding.
            if (orientation == LinearLayoutManager.VERTICAL)
                outRect.set(0, leadingEdgePadding, 0, trailingEdgePadding);
            else
                outRect.set(leadingEdgePadding, 0, trailingEdgePadding, 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // ItemDecoration.onDraw runs before the children are drawn, so the divider sits beneath
        // item content.
        if(orientation == LinearLayoutManager.VERTICAL) drawVertical(canvas, parent);
        else drawHorizontal(canvas, parent);
    }

    private void drawVertical(Canvas canvas, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        final int thickness = divider.getIntrinsicHeight();

        // Starts at child index 1, which skips the first attached child instead of checking its
        // adapter position.
        for (int i = 1; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (shouldDrawDivider(child, parent)) {
                final android.support.v7.widget.RecyclerView.LayoutParams params =
                        (android.support.v7.widget.RecyclerView.LayoutParams) child.getLayoutParams();
                // Adding the rounded translation makes the divider follow items while they
                // animate.
                final int offset = (int) (child.getTranslationY() + 0.5f);

                // The divider's bottom edge meets the child's top outside its margin, so the
                // padding reserved in getItemOffsets lies above the divider.
                final int bottom = child.getTop() - params.topMargin + offset;
                final int top = bottom - thickness;

                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        }
    }

    private void drawHorizontal(Canvas canvas, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        final int thickness = divider.getIntrinsicHeight();

        for (int i = 1; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (shouldDrawDivider(child, parent)) {
                final android.support.v7.widget.RecyclerView.LayoutParams params =
                        (android.support.v7.widget.RecyclerView.LayoutParams) child.getLayoutParams();
                // Rounded horizontal translation keeps the divider with items as they animate.
                final int offset = (int) (child.getTranslationX() + 0.5f);

                // The divider's right edge meets the child's left outside its margin.
                final int right = child.getLeft() - params.leftMargin + offset;
                final int left = right - thickness;

                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        }
    }
}
