/*
 * Stand-in for the rating-prompt library, which no registry here serves. It holds the settings the
 * app gives it; showing the prompt is not rebuilt.
 */
package rate.prompt.core;

import android.content.Context;

public final class RatePrompt {
    public final Context context;
    public final DialogOptions dialogOptions = new DialogOptions();
    public int installDays;
    public int launchTimes;
    public int remindInterval;

    private RatePrompt(Context context) {
        this.context = context.getApplicationContext();
    }

    public static RatePrompt with(Context context) {
        return new RatePrompt(context);
    }

    public static final class DialogOptions {
        public int messageResId;
    }
}
