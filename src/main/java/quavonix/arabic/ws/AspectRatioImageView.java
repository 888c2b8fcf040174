/*
 * An ImageView that sizes itself during measurement to keep its drawable's intrinsic proportions.
 * The constructor reads fixed scaling flags, an ancestor id and two ratios from styled attributes.
 * onMeasure first works out the space inside the padding. It may shrink that space to a fraction
 * of a matching ancestor's size, then picks a scaling mode from the flags and passes the resulting
 * specs to ImageView's own measurement.
 */
package quavonix.arabic.ws;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean widthDriven;
    private final boolean heightDriven;
    /**
     * Stays -1 when the attribute is absent, which turns off the ancestor cap in onMeasure.
     */
    private final int relativeToId;
    /**
     * Both ratios default to 1, and when both are 1 the ancestor lookup is skipped even if an id
     * is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet, int style) {
        super(context, attributeSet, style);

        TypedArray a = context.obtainStyledAttributes(attributeSet, quavonix.arabic.ws.AppStyleables.StyleableSet.AspectRatioImageView,
                style, 0);

        // Bit 1 of the first attribute: width drives the size; bit 2: height drives it
        widthDriven = (a.getInt(0, 0) & 1) == 1;

        heightDriven = (a.getInt(0, 0) & 2) == 2;

        relativeToId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1f);
        heightRatio = a.getFloat(1, 1f);
        // The fields are final, so the styled attributes are read only here, before the array is
        // recycled.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int padding = getPaddingLeft() + getPaddingRight();
        int padding2 = getPaddingTop() + getPaddingBottom();
        // width and height are the content box: the spec sizes with horizontal and vertical
        // padding removed.
        double width = MeasureSpec.getSize(widthMeasureSpec) - padding;
        double height = MeasureSpec.getSize(heightMeasureSpec) - padding2;

        if ((relativeToId != -1)
                && ((widthRatio != 1) || (heightRatio != 1))) {
            ViewParent viewParent = getParent();

            // Walks up the parent chain and stops at the first ancestor whose id matches, even if
            // its layout params are null.
            while (viewParent != null) {
                View view = (View) viewParent;

                if (view.getId() == relativeToId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

                    if (layoutParams != null) {
                        // A positive explicit layout width wins; MATCH_PARENT (-1), WRAP_CONTENT
                        // (-2) and 0 fall back to the measured width.
                        int relativeToWidth = (layoutParams.width > 0) ? layoutParams.width
                                : view.getMeasuredWidth();

                        // Example: ancestor 1000 px wide, widthRatio 0.5, horizontal padding 20
                        // gives a cap of 480.
                        double docFrameWidth = (relativeToWidth * widthRatio)
                                - padding;

                        double docFrameHeight;
                        if (layoutParams.height > 0) {
                            docFrameHeight = (layoutParams.height * heightRatio)
                                    - padding2;
                        } else {
                            docFrameHeight = (view.getMeasuredHeight() * heightRatio)
                                    - padding2;
                        }

                        // The cap only shrinks the space and never grows it. A non-positive cap,
                        // such as the one an unmeasured ancestor gives, is ignored.
                        if ((docFrameWidth > 0) && (width > docFrameWidth)) {
                            width = docFrameWidth;
                        }

                        if ((docFrameHeight > 0) && (height > docFrameHeight)) {
                            height = docFrameHeight;
                        }
                    }

                    break;
                }

                viewParent = view.getParent();
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            // With both flags set, the drawable is fitted inside the box at the smaller
            // magnification. Example: a 200x100 drawable in 300x300 gives 1.5 and 3, so 1.5, which
            // yields 300x150 plus padding, both EXACTLY.
            if (widthDriven && heightDriven) {
                double originalWidth = d.getIntrinsicWidth();
                double originalHeight = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so they fall back to the incoming
                // specs.
                if ((originalWidth > 0) && (originalHeight > 0)) {
                    double maxXMagnification = Math.abs(width
                            / originalWidth);
                    double maxYMagnification = Math.abs(height / originalHeight);
                    double magnificationFactor = Math.min(maxXMagnification,
                            maxYMagnification);

                    int widthMeasureSpec2 = MeasureSpec.makeMeasureSpec(
                            (int) ((originalWidth * magnificationFactor) + 0.5) + padding,
                            MeasureSpec.EXACTLY);
                    int heightMeasureSpec2 = MeasureSpec.makeMeasureSpec(
                            (int) ((originalHeight * magnificationFactor) + 0.5) + padding2,
                            MeasureSpec.EXACTLY);

                    super.onMeasure(widthMeasureSpec2, heightMeasureSpec2);
                    return;
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // Width-driven: the width keeps its original spec mode and the height is derived
            // exactly. Example: width 300 with a 200x100 drawable gives 0.5 + 150, so 150.
            if (widthDriven) {
                double originalWidth = d.getIntrinsicWidth();

                if (originalWidth > 0) {
                    double originalHeight = d.getIntrinsicHeight();
                    double scaledHeight = 0.5 + width * originalHeight / originalWidth;

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) width + padding, wSpecMode),
                            MeasureSpec.makeMeasureSpec(
                            (int) scaledHeight + padding2, MeasureSpec.EXACTLY));

                    return;
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // Mirror of the width-driven case: the height keeps its spec mode and the width is
            // derived from the aspect ratio.
            if (heightDriven) {
                double originalHeight = d.getIntrinsicHeight();

                if (originalHeight > 0) {
                    double originalWidth = d.getIntrinsicWidth();
                    double scaledWidth = 0.5 + height * originalWidth / originalHeight;

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) scaledWidth
                            + padding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) height + padding2, hSpecMode));

                    return;
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // No flag set: plain ImageView measurement with the original specs.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
