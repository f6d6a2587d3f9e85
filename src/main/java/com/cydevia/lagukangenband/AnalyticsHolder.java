package com.cydevia.lagukangenband;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends app events to the analytics client, only while analytics is enabled.
 */
final class AnalyticsHolder {
    private AnalyticsHolder() {
    }

    /**
     * The event is named after the category, as "audio_event" for "Audio", and carries the
     * category, action and label.
     */
    static void logEvent(String category, String action, String label) {
        FirebaseAnalytics analytics = Analytics.firebaseAnalytics;
        if (!AnalyticsControl.isEnabled() || analytics == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("category", category);
        params.putString("action", action);
        params.putString("label", label);
        analytics.logEvent(category.toLowerCase() + "_event", params);
    }
}
