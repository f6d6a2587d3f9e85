package com.cydevia.lagukangenband;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of tracks, by URL. Past its capacity the oldest entry is dropped, and its
 * downloaded file deleted. Safe to use from several threads.
 */
class AudioCacheMap {
    /** The map that stands for none. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    volatile CacheStatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                if (item.cached && item.filePath.length() > 0) {
                    boolean deleted = new File(item.filePath).delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDeleted(eldest.getKey(), item.filePath, deleted);
                    }
                }
                return true;
            }
        };
    }

    /** Takes the other map's entries; where both hold a key, the other map's entry wins. */
    synchronized void merge(AudioCacheMap other) {
        if (other != this) {
            items.putAll(other.copyItems());
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        return new LinkedHashMap<>(items);
    }

    synchronized boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /** The entry for the key, or an empty entry when there is none. */
    synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    /** The path of the key's file, or "" when it has none. */
    synchronized String getLocalPath(String key) {
        return getItem(key).filePath;
    }

    synchronized String getFilePath(String key) {
        return getLocalPath(key);
    }

    synchronized void setLocalPath(String key, String path) {
        obtain(key).filePath = path;
    }

    /** The folder of the downloaded files, on external storage when there is some. */
    String getCachePath() {
        Context context = AndromoApplication.getContext();
        File base = context.getExternalFilesDir(null);
        return new File(base != null ? base : context.getFilesDir(), "audio_cache").getPath();
    }

    /** A path in the cache folder for a URL's file, named after the file and the whole URL. */
    String makeLocalPath(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCachePath(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /** Sets the status and tells the status listener when it changed. */
    void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).cached = downloaded;
    }

    synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** Writes the map to a new file in the app's files folder that then takes the name's place. */
    synchronized void save(Context context, String fileName) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("cached", item.cached).put("status", item.status.name())
                        .put("filePath", item.filePath).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        File file = context.getFileStreamPath(fileName);
        File temporary = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temporary)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        if (!temporary.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Reads a map from the app's files folder; FileNotFoundException when there is no such file,
     * IOException when it isn't a cache map.
     */
    static AudioCacheMap load(Context context, String fileName, int capacity, DeleteListener deleteListener) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(context.getFileStreamPath(fileName))) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, count);
            }
        }
        AudioCacheMap map = new AudioCacheMap(capacity, deleteListener);
        try {
            JSONObject json = new JSONObject(text.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = map.obtain(key);
                item.cached = entry.getBoolean("cached");
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.filePath = entry.getString("filePath");
                item.progress = entry.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache map: " + fileName, e);
        }
        return map;
    }
}
