package com.cydevia.lagukangenband;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's aspect ratio, optionally capped at a fraction of
 * an ancestor view with a configured id.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean adjustBounds;
    private final boolean adjustHeight;
    private final int ratioViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Attribute 0 is a bit set. Bit 1 alone derives height from width. Bit 2 alone derives
        // width from height. Both together scale uniformly to fit both limits.
        boolean adjustBoundsFlag = (a.getInt(0, 0) & 1) == 1;
        this.adjustBounds = adjustBoundsFlag;
        this.adjustHeight = (a.getInt(0, 0) & 2) == 2;
        // -1 means no ancestor cap.
        this.ratioViewId = a.getResourceId(2, -1);
        // Both ratios default to 1.0, and the ancestor cap applies only when one of them differs
        // from 1.
        this.widthRatio = (double) a.getFloat(3, 1.0f);
        this.heightRatio = (double) a.getFloat(1, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        double offsetWidth;
        double offsetHeight;
        double offsetWidth2;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();
        double maxWidth = (double) (MeasureSpec.getSize(widthMeasureSpec) - paddingX);
        double maxHeight = (double) (MeasureSpec.getSize(heightMeasureSpec) - paddingY);
        if (this.ratioViewId != -1 && (this.widthRatio != 1.0d || this.heightRatio != 1.0d)) {
            // Limit the size to a fraction of the ancestor view with the configured id
            for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
                View parentView = (View) parent;
                if (parentView.getId() == this.ratioViewId) {
                    ViewGroup.LayoutParams layout = parentView.getLayoutParams();
                    if (layout == null) {
                        break;
                    }
                    // A fixed layout size is preferred over the last measured size. Example: width
                    // 400, ratio 0.5, padding 20 gives a cap of 180.
                    if (layout.width > 0) {
                        offsetWidth = (double) layout.width;
                    } else {
                        offsetWidth = (double) parentView.getMeasuredWidth();
                    }
                    offsetWidth *= this.widthRatio;
                    double offsetWidth3 = (double) paddingX;
                    Double.isNaN(offsetWidth3);
                    offsetWidth -= offsetWidth3;
                    if (layout.height > 0) {
                        offsetHeight = (double) layout.height;
                        offsetWidth2 = this.heightRatio;
                        Double.isNaN(offsetHeight);
                        offsetHeight *= offsetWidth2;
                        offsetWidth2 = (double) paddingY;
                        Double.isNaN(offsetWidth2);
                    } else {
                        offsetHeight = (double) parentView.getMeasuredHeight();
                        offsetWidth2 = this.heightRatio;
                        Double.isNaN(offsetHeight);
                        offsetHeight *= offsetWidth2;
                        offsetWidth2 = (double) paddingY;
                        Double.isNaN(offsetWidth2);
                    }
                    offsetHeight -= offsetWidth2;
                    // The cap only ever shrinks the limit. Non-positive results are ignored.
                    if (offsetWidth > 0.0d) {
                        if (maxWidth > offsetWidth) {
                            maxWidth = offsetWidth;
                        }
                    }
                    if (offsetHeight > 0.0d && maxHeight > offsetHeight) {
                        maxHeight = offsetHeight;
                    }
                    // Only the nearest ancestor with the id is used.
                    break;
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            double width;
            double height;
            // Example: a 200x100 drawable with a 300x300 limit gives scale min(1.5, 3) = 1.5, so
            // 300x150.
            if (this.adjustBounds && this.adjustHeight) {
                double intrinsicWidth = (double) drawable.getIntrinsicWidth();
                double intrinsicHeight = (double) drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size fall through to the default measure at the
                // end.
                if (intrinsicWidth > 0.0d && intrinsicHeight > 0.0d) {
                    Double.isNaN(intrinsicWidth);
                    double widthScale = Math.abs(maxWidth / intrinsicWidth);
                    Double.isNaN(intrinsicHeight);
                    double scale = Math.min(widthScale, Math.abs(maxHeight / intrinsicHeight));
                    Double.isNaN(intrinsicWidth);
                    // Adding 0.5 rounds to the nearest pixel when the int cast truncates.
                    width = (intrinsicWidth * scale) + 0.5d;
                    Double.isNaN(intrinsicHeight);
                    height = (intrinsicHeight * scale) + 0.5d;
                    // 1073741824 is MeasureSpec.EXACTLY. Padding is added back so the content box
                    // matches the computed size.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) width) + paddingX, 1073741824), MeasureSpec.makeMeasureSpec(((int) height) + paddingY, 1073741824));
                    return;
                }
            } else if (this.adjustBounds) {
                double width2 = (double) drawable.getIntrinsicWidth();
                double height2;
                if (width2 > 0.0d) {
                    // The width spec passes through unchanged. Example: a 200x100 drawable in a
                    // 300 px width gets a 150 px height.
                    height2 = (((double) drawable.getIntrinsicHeight()) * maxWidth) / width2;
                    height = height2 + 0.5d;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) height) + paddingY, 1073741824));
                    return;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (this.adjustHeight) {
                double height3 = (double) drawable.getIntrinsicHeight();
                double intrinsicWidth;
                if (height3 > 0.0d) {
                    // The height spec passes through unchanged, and the width follows from the
                    // drawable's aspect ratio.
                    intrinsicWidth = (((double) drawable.getIntrinsicWidth()) * maxHeight) / height3;
                    height = intrinsicWidth + 0.5d;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) height) + paddingX, 1073741824), heightMeasureSpec);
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
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
