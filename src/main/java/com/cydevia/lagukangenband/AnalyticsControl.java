package com.cydevia.lagukangenband;

import android.content.Context;

/**
 * The analytics switch: events are sent only while it is on.
 */
final class AnalyticsControl {
    private static volatile boolean enabled;

    private AnalyticsControl() {
    }

    static void enable(Context context) {
        enabled = true;
    }

    static void disable() {
        enabled = false;
    }

    static boolean isEnabled() {
        return enabled;
    }
}
