package com.cydevia.lagukangenband;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a() {
        // The preference XML is loaded before PreferenceSetup attaches to it.
        a(R.xml.one_signal_preferences);
        PreferenceSetup.attach(this);
    }
}
