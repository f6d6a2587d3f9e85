package com.cydevia.lagukangenband;

/**
 * Receives a track's tags on the main thread; a tag the track doesn't have is null.
 */
interface TrackTagsListener {
    void onTagsRead(String title, String artist, String album, String year);
}
