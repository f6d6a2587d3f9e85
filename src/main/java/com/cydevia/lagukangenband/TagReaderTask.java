package com.cydevia.lagukangenband;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's title, artist, album and year with the platform's MediaMetadataRetriever and
 * hands them to the listener; a tag the track doesn't have, or can't be read, is null.
 */
abstract class TagReaderTask<Source> extends TrackInfoTask<Source, String[]> {
    private final TrackTagsListener listener;

    TagReaderTask(TrackTagsListener listener) {
        this.listener = listener;
    }

    /** Points the retriever at the track. */
    abstract void setSource(MediaMetadataRetriever retriever, Source source);

    @Override
    protected String[] doInBackground(Source... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, sources[0]);
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } catch (RuntimeException e) {
            return new String[4];
        } finally {
            try {
                retriever.release();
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
