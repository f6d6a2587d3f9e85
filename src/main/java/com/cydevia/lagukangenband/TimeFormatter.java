package com.cydevia.lagukangenband;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on; a negative time gives "0:00". */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
