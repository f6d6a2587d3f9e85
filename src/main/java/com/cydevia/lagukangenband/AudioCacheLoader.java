package com.cydevia.lagukangenband;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME from the app's files folder, registers the map under that
 * name, and reports LOADED, FILE_NOT_FOUND or ERROR; MERGE_AND_DELETE goes back with the report.
 */
public class AudioCacheLoader extends CacheTaskService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        try {
            AudioCacheMap map = AudioCacheMap.load(this, fileName, AudioCacheService.defaultCapacity(), null);
            AudioCacheService.registerCacheMap(fileName, map);
            send(reply("LOADED", intent));
        } catch (FileNotFoundException e) {
            send(reply("FILE_NOT_FOUND", intent));
        } catch (IOException e) {
            send(reply("ERROR", intent).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
        }
    }
}
