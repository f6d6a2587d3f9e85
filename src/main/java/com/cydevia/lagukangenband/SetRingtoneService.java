/*
 * The Android 10 and later path inserts the media store entry first and streams the track into it,
 * while older versions write a plain file and then insert an entry that points at its path. Either
 * way the entry's URI becomes the default sound, and both outcomes are broadcast locally with the
 * item and type attached so a receiver can tell which request they answer.
 */
package com.cydevia.lagukangenband;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: it copies the track into the
 * matching public folder as a media store entry and hands the entry to RingtoneManager, then
 * reports RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.cydevia.lagukangenband.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_URI = PREFIX + "URI";
    static final String EXTRA_MESSAGE = PREFIX + "MESSAGE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an intent there is nothing to copy and nothing to report.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing type extra means ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        Uri uri = null;
        try {
            String name = item.url.substring(item.url.lastIndexOf('/') + 1);
            // Type 2 picks the notifications folder, 4 the alarms folder, and any other value the
            // ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            String extension = MimeTypeMap.getFileExtensionFromUrl(name);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // An extension the map doesn't know still gets a type, e.g. xyz gives audio/xyz.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/" + extension);
            // Exactly one of the three flags is true for types 1, 2 and 4; any other value leaves
            // all three false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 on, shared storage is written through the media store.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // A null URI here skips the copy and is turned into an error at the check below.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    copy(open(item, folder), getContentResolver().openOutputStream(uri));
                }
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The result of mkdirs is not checked; a folder that already exists is fine, and a
                // failed one shows up when the stream opens.
                file.getParentFile().mkdirs();
                copy(open(item, folder), new FileOutputStream(file));
                // The entry names the already-written file, so the bytes must be in place before
                // the insert.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(RINGTONE_SET).putExtra(EXTRA_URI, uri.toString());
        } catch (IOException | RuntimeException e) {
            // From Android 10 on the URI is set before the copy, so a failed copy removes the
            // entry; on older versions it is set only after the file is written.
            if (uri != null) {
                // No empty or half-copied sound is left for the system's pickers.
                getContentResolver().delete(uri, null, null);
            }
            // String.valueOf turns a message-less exception into the text "null" rather than a
            // missing extra.
            result = new Intent(ERROR).putExtra(EXTRA_MESSAGE, String.valueOf(e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_AUDIO_ITEM, item).putExtra(EXTRA_RINGTONE_TYPE, type));
    }

    /**
     * Both streams are resources, so they are closed even when a read or write throws, and callers
     * need not close them.
     */
    private static void copy(InputStream from, OutputStream to) throws IOException {
        try (InputStream in = from; OutputStream out = to) {
            byte[] buffer = new byte[16384];
            // The loop ends at end of stream, where read returns -1; it can't return 0 with a
            // non-empty buffer.
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
        }
    }

    /** The track's bytes: the bundled asset, the downloaded copy, or the remote file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(item.assetPath(folder));
        }
        // A downloaded copy is read from disk in preference to fetching the URL again.
        String cachedFile = AudioService.getCachedFile(item.url);
        return cachedFile != null ? new FileInputStream(cachedFile) : new URL(item.url).openStream();
    }
}
