/*
 * Handles each save request by looking up the map registered under the intent's file name and
 * writing it through AudioCacheMap.save. It then sends back a reply built from the request, SAVED
 * on success or ERROR with the exception's message.
 */
package com.cydevia.lagukangenband;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files folder, and
 * reports SAVED or ERROR.
 */
public class AudioCacheSaver extends CacheTaskService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enterForeground();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        try {
            if (map == null) {
                // An unregistered name is turned into an IOException, so it gets the same ERROR
                // reply as a failed write.
                throw new IOException("No cache map is registered as " + fileName);
            }
            // The map is written to a temporary file that is then renamed, so a write that fails
            // leaves any earlier file whole.
            map.save(this, fileName);
            send(reply("SAVED", intent));
        } catch (IOException e) {
            send(reply("ERROR", intent).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
        }
    }
}
