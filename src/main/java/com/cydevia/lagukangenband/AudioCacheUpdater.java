package com.cydevia.lagukangenband;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stores a finished download in a cache map file other than the one in use: SET_DOWNLOADED marks
 * KEY downloaded at PATH in AUDIO_CACHE_FILENAME, and reports SAVED or ERROR with the request's
 * extras.
 */
public class AudioCacheUpdater extends CacheTaskService {
    static final String ACTION_SET_DOWNLOADED = "com.cydevia.lagukangenband.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.cydevia.lagukangenband.extra.AUDIO_CACHE_FILENAME";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enterForeground();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        try {
            // The map in memory when it is registered, else the one in its file, else a new one.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName, AudioCacheService.defaultCapacity(), null);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            map.setLocalPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, fileName);
            send(reply("SAVED", intent));
        } catch (IOException e) {
            send(reply("ERROR", intent).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
        }
    }
}
