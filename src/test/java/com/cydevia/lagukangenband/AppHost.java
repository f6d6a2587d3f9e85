package com.cydevia.lagukangenband;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part for the app's services, which the test host leaves out: binds go to
 * running AudioService and AudioCacheService instances, and started intents are handed to their
 * services, an IntentService's on the calling thread.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();

    AppHost() {
        ShadowApplication shadow = shadowOf(app);
        for (String action : new String[]{AudioService.ACTION_START, AudioService.ACTION_PLAY}) {
            shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), audioService.onBind(null));
        }
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /** Hands every started intent to its service, and what those start in turn, until none is left. */
    void deliverStartedIntents() throws Exception {
        ShadowApplication shadow = shadowOf(app);
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; idle()) {
            deliver(intent);
        }
        idle();
    }

    void deliver(Intent intent) throws Exception {
        Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
        if (serviceClass == AudioService.class) {
            audioService.onStartCommand(intent, 0, 1);
        } else if (serviceClass == AudioCacheService.class) {
            cacheService.onStartCommand(intent, 0, 1);
        } else {
            Service service = Robolectric.buildService(serviceClass.asSubclass(Service.class), intent).create().get();
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
            service.onDestroy();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
