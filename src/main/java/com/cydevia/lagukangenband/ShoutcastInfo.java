package com.cydevia.lagukangenband;

/**
 * A SHOUTcast server's status figures, as its /7.html page gives them.
 */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int currentListeners;
    /** 1 while the stream is up, 0 when the server has no source. */
    int serverStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    /** In kbps. */
    int bitrate;
    private String songTitle = "";

    /** The instance that stands for no figures at all. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the page's body: current listeners, stream status, peak listeners, maximum
     * listeners, unique listeners, bitrate and song title, comma-separated; the song title may
     * hold commas itself.
     *
     * @throws IllegalArgumentException when the page holds no such figures
     */
    static ShoutcastInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 6) {
            throw new IllegalArgumentException("Not a status page: " + page);
        }
        ShoutcastInfo info = new ShoutcastInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.serverStatus = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return info;
    }
}
