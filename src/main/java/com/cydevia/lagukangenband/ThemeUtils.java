package com.cydevia.lagukangenband;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    static int resolveColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }

    /** The resource an attribute names, or 0 when the theme does not set it. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The active colour at the theme's disabled alpha. */
    static int getInactiveColor(Context context, int activeColor) {
        TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        try {
            int alpha = Math.round(array.getFloat(0, 0.5f) * Color.alpha(activeColor));
            return (activeColor & 0x00FFFFFF) | (alpha << 24);
        } finally {
            array.recycle();
        }
    }
}
