package com.cydevia.lagukangenband;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL.
 */
class UrlTagReaderTask extends TrackInfoTask<String, String[]> {
    private final TrackTagsListener listener;

    UrlTagReaderTask(TrackTagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return new String[4];
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTagsRead(tags[0], tags[1], tags[2], tags[3]);
    }
}
