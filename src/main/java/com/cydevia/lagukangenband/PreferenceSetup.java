/*
 * Hooks a listener onto the settings screen's enable_analytics_fa preference, so each new value is
 * passed, negated, to AndromoApplication.configureAnalytics.
 */
package com.cydevia.lagukangenband;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Connects the settings screen's preferences to the parts of the app they control.
 */
final class PreferenceSetup {
    private PreferenceSetup() {
    }

    static void attach(PreferenceFragmentCompat fragment) {
        Preference analytics = fragment.findPreference("enable_analytics_fa");
        // A screen without this key gets no listener.
        if (analytics != null) {
            analytics.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The argument is true for any new value but Boolean.TRUE, null included;
                    // returning true lets the preference keep the change.
                    AndromoApplication.configureAnalytics(!Boolean.TRUE.equals(newValue));
                    return true;
                }
            });
        }
    }
}
