package com.cydevia.lagukangenband;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Holds the analytics client once analytics has been enabled.
 */
final class Analytics {
    static volatile FirebaseAnalytics firebaseAnalytics;

    private Analytics() {
    }
}
