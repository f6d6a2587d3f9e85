package com.cydevia.lagukangenband;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track.
 */
class AssetTagReaderTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final TrackTagsListener listener;

    AssetTagReaderTask(TrackTagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return new String[4];
        } finally {
            release(retriever);
            try {
                files[0].close();
            } catch (IOException e) {
                // Nothing more to release.
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTagsRead(tags[0], tags[1], tags[2], tags[3]);
    }
}
