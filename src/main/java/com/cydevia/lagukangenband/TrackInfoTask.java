package com.cydevia.lagukangenband;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A lookup of a track's info, run off the main thread: its tags, or a stream's server status.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Title, artist, album and year from a retriever whose source is set; an entry is null where
     * the track has no such tag.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing more to release.
        }
    }
}
