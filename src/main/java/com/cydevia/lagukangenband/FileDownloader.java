/*
 * Downloads a remote file on the IntentService worker thread, one queued request at a time, and
 * reports each step as a local broadcast carrying the request's extras. Cancellation spans two
 * threads: onStartCommand marks the URI in a concurrent set on the main thread, so a running copy
 * loop sees the mark between reads. onHandleIntent clears the mark when the CANCEL request's own
 * turn comes. Data goes to a .part file beside the target, which is renamed to the target only
 * once it is complete.
 */
package com.cydevia.lagukangenband;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, reporting DOWNLOADING, PROGRESS and then DOWNLOADED, CANCELLED or
 * ERROR. The file is written beside TO_PATH first and takes its name only when it is whole. A
 * CANCEL for the same FROM_URI stops the download, running or queued.
 */
public class FileDownloader extends CacheTaskService {
    static final String ACTION_CANCEL = "com.cydevia.lagukangenband.FileDownloader.action.CANCEL";
    static final String EXTRA_ACCEPT_HEADER = "com.cydevia.lagukangenband.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.cydevia.lagukangenband.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Throttles PROGRESS broadcasts to one per half second; because lastReport starts at 0, the
     * first chunk is always reported.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500L;

    /** URIs cancelled before or while they download, until the CANCEL request itself is handled. */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        // Fixes the broadcast names, for example
        // com.cydevia.lagukangenband.FileDownloader.broadcast.DOWNLOADED.
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Marked here, on the main thread, so that the download already running sees it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI) != null) {
            cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        // The CANCEL intent is queued too, behind every request started before it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (fromUri != null) {
                // Requests queued before this CANCEL have already been handled, so dropping the
                // mark lets a later request for the same URI download again.
                cancelled.remove(fromUri);
            }
            return;
        }
        if (fromUri == null || cancelled.contains(fromUri)) {
            send(reply("CANCELLED", intent));
            return;
        }
        send(reply("DOWNLOADING", intent));
        File target = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        File partial = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Integer division accepts only 2xx codes: 206 / 100 is 2, while 304 / 100 is 3 and
            // fails.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            for (int i = 0; type != null && unacceptable != null && i < unacceptable.size(); i++) {
                // Prefix match on the lowercased type, so a listed text/html also catches
                // text/html; charset=utf-8.
                if (type.toLowerCase().startsWith(unacceptable.get(i))) {
                    throw new IOException(getString(R.string.error_not_audio, type));
                }
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as the
            // total.
            long total = connection.getContentLength();
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                long done = 0;
                long lastReport = 0;
                for (int count; (count = in.read(buffer)) > 0 && !cancelled.contains(fromUri); ) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (System.currentTimeMillis() - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = System.currentTimeMillis();
                        send(reply("PROGRESS", intent).putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done)
                                .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            // Checked after the streams are closed, so the partial file is deleted only once it is
            // no longer open.
            if (cancelled.contains(fromUri)) {
                partial.delete();
                send(reply("CANCELLED", intent));
                return;
            }
            if (!partial.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
            send(reply("DOWNLOADED", intent));
        } catch (IOException | RuntimeException e) {
            partial.delete();
            // String.valueOf turns a missing message into the text null.
            send(reply("ERROR", intent).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage())));
        } finally {
            // Runs on every path, including the cancelled return.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
