/*
 * Tests application start-up and the analytics switch on the settings screen. The AppHost built
 * for each test is expected to have started the application once already. The first test starts it
 * again and checks the rate-prompt preferences and the queued cache-service start. The second test
 * opens the settings through the options menu and flips the analytics switch twice. It counts INFO
 * log entries to check that a track tap is logged only while the switch is on, including after a
 * restart.
 */
package com.cydevia.lagukangenband;

import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start and its settings screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh host.
     */
    private final AppHost host = new AppHost();

    /**
     * Counts only INFO-level entries that ShadowLog captured under the FirebaseAnalytics tag, one
     * per logged event. Callers compare two counts, so entries from before the test step cancel
     * out.
     */
    private int analyticsEvents() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            count += item.type == Log.INFO ? 1 : 0;
        }
        return count;
    }

    @Test
    public void eachStartCountsALaunchAndTheInstallDateIsKept() {
        // The host's first start must already have stored an install date greater than zero.
        long installDate = host.app.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0);
        assertTrue(installDate > 0);
        host.app.onCreate();
        // Two launches: one from building the host and one from the explicit onCreate call.
        assertEquals(2, host.app.getSharedPreferences("android_rate_pref_file", 0).getInt("android_rate_launch_times", 0));
        // A later start must leave the first install date unchanged.
        assertEquals(installDate, host.app.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0));
        // getNextStartedService removes the oldest queued start intent, which must be the cache
        // service's start action.
        assertEquals(AudioCacheService.ACTION_START, shadowOf(host.app).getNextStartedService().getAction());
    }

    @Test
    public void theSettingsAnalyticsSwitchStopsAndLetsThroughEventsAndIsKept() throws Exception {
        Audio499886 activity = Robolectric.buildActivity(Audio499886.class).setup().get();
        host.deliverStartedIntents();
        // The settings item must launch SettingsActivity, checked through the intent's component
        // class name.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.settings));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        SettingsActivity settingsActivity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        AndromoPreferencesFragment fragment = (AndromoPreferencesFragment)
                settingsActivity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        SwitchPreferenceCompat analytics = (SwitchPreferenceCompat) fragment.findPreference("enable_analytics_fa");

        // The first click turns the switch off. Reading with a default of true makes the check
        // fail if the key was never written.
        analytics.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("enable_analytics_fa", true));
        // Taken after the toggle, so any event from the toggle itself is not counted.
        int before = analyticsEvents();
        activity.onTrackClick(0);
        assertEquals(before, analyticsEvents());

        // A fresh onCreate must read the stored off state and keep dropping events.
        host.app.onCreate();
        activity.onTrackClick(0);
        assertEquals(before, analyticsEvents());

        analytics.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("enable_analytics_fa", false));
        activity.onTrackClick(0);
        // One tap with the switch back on adds exactly one event.
        assertEquals(before + 1, analyticsEvents());
    }
}
