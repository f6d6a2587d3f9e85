package com.cydevia.lagukangenband;

/**
 * A track's entry in the cache: whether its file is downloaded, where it is, and what is
 * happening to the track.
 */
final class CacheItem {
    enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The file at filePath holds the whole track. */
    boolean cached;
    Status status = Status.NONE;
    String filePath = "";
    /** The playback position kept for the track, in milliseconds. */
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
