/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio. The constructor reads the
 * styled attributes once. onMeasure takes the space from the measure specs minus padding and may
 * shrink it to a fraction of a chosen ancestor. It then picks a sizing mode from the adjust bits
 * and passes EXACTLY specs for the derived sides to ImageView.
 */
package com.cydevia.lagukangenband;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustBounds;
    private final boolean adjustHeight;
    private final int ratioViewId;
    /**
     * These are fractions of the ancestor's size. When both are 1.0, the ancestor cap is skipped
     * even if ratioViewId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit set. Bit 1 alone derives height from width. Bit 2 alone
        // derives width from height. Both together scale uniformly to fit both limits.
        this.adjustBounds = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // NO_ID means no ancestor cap.
        this.ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        double capWidth;
        double capHeight;
        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();
        // The spec mode is ignored, so the spec size is always treated as the limit. Padding
        // larger than the size gives a negative limit.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
        if (this.ratioViewId != View.NO_ID && (this.widthRatio != 1.0d || this.heightRatio != 1.0d)) {
            // Limit the size to a fraction of the ancestor view with the configured id
            for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
                View parentView = (View) parent;
                if (parentView.getId() == this.ratioViewId) {
                    ViewGroup.LayoutParams layout = parentView.getLayoutParams();
                    if (layout == null) {
                        break;
                    }
                    // A fixed layout size is used first. MATCH_PARENT and WRAP_CONTENT are
                    // negative, so they fall back to the measured size, which is 0 before the
                    // ancestor has been measured. Example: width 1000, ratio 0.5 and paddingX 20
                    // give a cap of 480.
                    if (layout.width > 0) {
                        capWidth = layout.width;
                    } else {
                        capWidth = parentView.getMeasuredWidth();
                    }
                    capWidth *= this.widthRatio;
                    capWidth -= paddingX;
                    if (layout.height > 0) {
                        capHeight = layout.height;
                    } else {
                        capHeight = parentView.getMeasuredHeight();
                    }
                    capHeight *= this.heightRatio;
                    capHeight -= paddingY;
                    // A cap of zero or less, as from an unmeasured ancestor, is ignored. A cap
                    // only ever lowers a limit.
                    if (capWidth > 0.0d) {
                        if (maxWidth > capWidth) {
                            maxWidth = capWidth;
                        }
                    }
                    if (capHeight > 0.0d && maxHeight > capHeight) {
                        maxHeight = capHeight;
                    }
                    break;
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            double width;
            double height;
            if (this.adjustBounds && this.adjustHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                // Drawables with no intrinsic size, such as colors, report -1. In that case this
                // branch falls through to the plain measure at the end.
                if (intrinsicWidth > 0.0d && intrinsicHeight > 0.0d) {
                    // The smaller ratio keeps both sides within their limits. Example: a 200x100
                    // drawable with limits 480x300 gives ratios 2.4 and 3, so the scale is 2.4 and
                    // the size is 480x240. The 0.5 rounds to nearest on the int cast. Math.abs
                    // keeps a negative limit from producing a negative size.
                    double scale = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
                    width = (intrinsicWidth * scale) + 0.5d;
                    height = (intrinsicHeight * scale) + 0.5d;
                    // Padding is added back so the content box matches the computed size.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) width) + paddingX, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) height) + paddingY, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (this.adjustBounds) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0.0d) {
                    // The height follows the width limit. Example: 200x100 with maxWidth 480 gives
                    // 240.5, cast to 240, plus paddingY. The width spec is passed on unchanged, so
                    // an ancestor cap affects only the derived height.
                    height = ((drawable.getIntrinsicHeight() * maxWidth) / intrinsicWidth) + 0.5d;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) height) + paddingY, MeasureSpec.EXACTLY));
                    return;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (this.adjustHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0.0d) {
                    // This mirrors the branch above: the width is derived from the height limit,
                    // and the height spec is passed on unchanged.
                    width = ((drawable.getIntrinsicWidth() * maxHeight) / intrinsicHeight) + 0.5d;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) width) + paddingX, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        }
        // This is reached when there is no drawable, or when both bits are set but the intrinsic
        // size is invalid.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
