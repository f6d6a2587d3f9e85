/*
 * Stand-in for the rating-prompt library's preference access: it reads and writes the
 * "android_rate_pref_file" preferences for real.
 */
package rate.prompt.core;

import android.content.Context;
import android.content.SharedPreferences;

public final class RatePreferences {
    private static final String PREF_FILE = "android_rate_pref_file";

    private RatePreferences() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    public static int getLaunchTimes(Context context) {
        return getPreferences(context).getInt("android_rate_launch_times", 0);
    }
}
