package com.cydevia.lagukangenband;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL.
 */
class UrlTagReaderTask extends TagReaderTask<String> {
    UrlTagReaderTask(TrackTagsListener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
