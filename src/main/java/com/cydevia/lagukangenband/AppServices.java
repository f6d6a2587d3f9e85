package com.cydevia.lagukangenband;

import android.app.Application;
import android.content.Intent;

/**
 * Brings up the app's background services at start.
 */
final class AppServices {
    private AppServices() {
    }

    static void start(Application application) {
        application.startService(new Intent(AudioCacheService.ACTION_START, null, application, AudioCacheService.class));
    }
}
