/*
 * Preference screen that inflates its XML preferences and then passes itself to PreferenceSetup,
 * which therefore sees the inflated preferences.
 */
package com.cydevia.lagukangenband;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.one_signal_preferences);
        PreferenceSetup.attach(this);
    }
}
