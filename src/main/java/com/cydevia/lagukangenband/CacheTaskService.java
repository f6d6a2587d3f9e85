package com.cydevia.lagukangenband;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the cache's worker services. Each handles its requests one at a time on a worker thread
 * and reports as local broadcasts named after the service, which carry the request's extras.
 */
abstract class CacheTaskService extends IntentService {
    private final String broadcastPrefix;

    CacheTaskService(String name) {
        super(name);
        broadcastPrefix = "com.cydevia.lagukangenband." + name + ".broadcast.";
    }

    /** A broadcast of the given name for a request, with the request's extras. */
    Intent reply(String name, Intent request) {
        return new Intent(broadcastPrefix + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * A service started with startForegroundService has to enter the foreground at once from
     * Android O on; it leaves it when it is destroyed.
     */
    void enterForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.status_saving))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .build());
        }
    }
}
