package com.cydevia.lagukangenband;

import android.content.Context;

/**
 * The app's name, as the manifest gives it.
 */
final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the app's label. */
    static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getName(Context context, int nameResId) {
        return nameResId != 0 ? context.getString(nameResId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
