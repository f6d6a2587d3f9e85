package com.cydevia.lagukangenband;

import android.app.Application;
import android.support.v7.preference.PreferenceManager;

/**
 * Start-up steps that depend on the user's settings.
 */
final class AppSetup {
    private AppSetup() {
    }

    /**
     * Applies the saved analytics choice; analytics is on until the user turns it off.
     */
    static void initialize(Application application) {
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(application)
                .getBoolean("enable_analytics_fa", true);
        AndromoApplication.configureAnalytics(!enabled);
    }
}
