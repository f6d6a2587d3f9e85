package com.cydevia.lagukangenband;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.support.v7.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;

import rate.prompt.core.RatePreferences;
import rate.prompt.core.RatePrompt;

/**
 * Application subclass that keeps the resources and the application context in static fields, so
 * code without a Context can reach them.
 */
public class AndromoApplication extends AirBopApplication {
    private static Resources resources;
    private static Context appContext;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return appContext;
    }

    /**
     * Disabling persists enable_analytics_fa=false in the default preferences; without a context
     * the preference is silently not written. Enabling never writes the preference back.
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
        // MultiDex.install has to follow super.attachBaseContext, before classes from secondary
        // dex files are loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        resources = getResources();
        // Static fields are set before AppSetup and the rating setup, so getContext() is non-null
        // for them.
        appContext = getApplicationContext();
        AppSetup.initialize(this);
        RatePrompt appRater = RatePrompt.with(this);
        // Rating prompt thresholds: 1 install day, 0 launches, 7 as the remind interval.
        appRater.installDays = 1;
        appRater.launchTimes = 0;
        appRater.remindInterval = 7;
        appRater.dialogOptions.messageResId = R.string.rate_popup_text;
        // Store the install date on first launch and count every launch for the rating prompt
        if (appRater.context.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0L) == 0L) {
            SharedPreferences.Editor editor = RatePreferences.getEditor(appRater.context);
            editor.putLong("android_rate_install_date", new Date().getTime());
            editor.apply();
        }
        // Counted once per process start, since Application.onCreate runs once per process.
        int launchCount = RatePreferences.getLaunchTimes(appRater.context) + 1;
        SharedPreferences.Editor editor = RatePreferences.getEditor(appRater.context);
        editor.putInt("android_rate_launch_times", launchCount);
        editor.apply();
        AppServices.start(this);
    }
}
