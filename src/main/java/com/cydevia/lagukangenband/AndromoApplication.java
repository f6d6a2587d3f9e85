/*
 * Runs process-wide setup when the app starts: onCreate stores the resources and application
 * context in static fields, runs app setup, sets up the rating prompt and then starts app
 * services. configureAnalytics reads that stored context, so it depends on onCreate having run
 * first. Disabling turns analytics control off and saves a false "enable_analytics_fa" preference.
 * Enabling turns control on and caches a FirebaseAnalytics instance in Analytics.
 */
package com.cydevia.lagukangenband;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.support.v7.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import hotchemi.android.rate.AppRate;

public class AndromoApplication extends AirBopApplication {
    private static Resources resources;
    private static Context appContext;

    public static Context getContext() {
        return appContext;
    }

    /**
     * If the context is still null when disabling, the preference write is skipped without notice.
     * Enabling never writes the preference back to true.
     */
    static void configureAnalytics(boolean disabled) {
        Context ctx;
        if (disabled) {
            AnalyticsControl.disable();
            ctx = getContext();
            if (ctx != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("enable_analytics_fa", false);
                    editor.apply();
                    return;
                }
                return;
            }
            return;
        }
        ctx = AndromoApplication.getContext();
        AnalyticsControl.enable(ctx);
        Analytics.firebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // load during startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        resources = getResources();
        // The static fields stay null until this point, so getContext returns null before
        // onCreate.
        appContext = getApplicationContext();
        AppSetup.initialize(this);
        AppRate appRater = AppRate.with(this);
        // The prompt can show one day after install, with no minimum launch count, and returns
        // seven days after the user picks remind-later.
        appRater.setInstallDays(1);
        appRater.setLaunchTimes(0);
        appRater.setRemindInterval(7);
        appRater.setMessage(R.string.rate_popup_text);
        // Store the install date on first launch and count every launch for the rating prompt.
        // Counted once per process start, since Application.onCreate runs once per process.
        appRater.monitor();
        // Services start only after setup and the rating monitor are in place.
        AppServices.start(this);
    }
}
