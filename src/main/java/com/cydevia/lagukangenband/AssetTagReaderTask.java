package com.cydevia.lagukangenband;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track.
 */
class AssetTagReaderTask extends TagReaderTask<AssetFileDescriptor> {
    AssetTagReaderTask(TrackTagsListener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
        try (AssetFileDescriptor fd = file) {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } catch (IOException e) {
            // Closing failed; the retriever has what it needs.
        }
    }
}
